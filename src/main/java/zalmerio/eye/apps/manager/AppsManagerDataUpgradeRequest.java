package zalmerio.eye.apps.manager;

/**
 * Options of a layout upgrade run by AppsManagerDataUpgrade: whether each upgraded dashboard is
 * written back to its configuration file.
 */
public class AppsManagerDataUpgradeRequest {

	protected boolean save;

	public AppsManagerDataUpgradeRequest() {
	}

	public AppsManagerDataUpgradeRequest(boolean save) {
		this.save = save;
	}

	public boolean isSave() {
		return save;
	}

	public void setSave(boolean save) {
		this.save = save;
	}
}
