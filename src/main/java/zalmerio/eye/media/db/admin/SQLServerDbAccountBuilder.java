/*
 * SQL Server account builder: the parent's defaults with port 1433 and user sa.
 */
package zalmerio.eye.media.db.admin;

public class SQLServerDbAccountBuilder extends SimpleDBAccountBuilder {

	public SQLServerDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("1433");
		setUserName("sa");
	}
}
