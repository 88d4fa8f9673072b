/*
 * DB2 account builder: the parent's defaults with only the port changed, to 50000.
 */
package zalmerio.eye.media.db.admin;

public class DB2DbAccountBuilder extends SimpleDBAccountBuilder {

	public DB2DbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("50000");
	}
}
