/*
 * Oracle account builder: the parent's defaults with port 1521 and user root.
 */
package zalmerio.eye.media.db.admin;

public class OracleDbAccountBuilder extends SimpleDBAccountBuilder {

	public OracleDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("1521");
		setUserName("root");
	}
}
