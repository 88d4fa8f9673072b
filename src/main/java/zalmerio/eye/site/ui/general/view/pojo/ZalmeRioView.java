package zalmerio.eye.site.ui.general.view.pojo;

/**
 * Base of the general views sent to the client as JSON; the type tells the client how to draw the
 * view.
 */
public class ZalmeRioView {

	protected String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
