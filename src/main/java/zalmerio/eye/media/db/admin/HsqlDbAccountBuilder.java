/*
 * HSQL account builder: the parent's defaults with port 9001, user sa and empty extra info.
 */
package zalmerio.eye.media.db.admin;

public class HsqlDbAccountBuilder extends SimpleDBAccountBuilder {

	public HsqlDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("9001");
		setUserName("sa");
		setExtraInfo("");
	}
}
