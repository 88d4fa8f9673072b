/*
 * Interbase account builder: the parent's defaults with port 3050, user sysdba and empty extra
 * info.
 */
package zalmerio.eye.media.db.admin;

public class InterbaseDbAccountBuilder extends SimpleDBAccountBuilder {

	public InterbaseDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("3050");
		setUserName("sysdba");
        setExtraInfo("");
	}
}
