/*
 * ODBC account builder that keeps the parent's defaults with nothing added.
 */
package zalmerio.eye.media.db.admin;

public class OdbcDbAccountBuilder extends SimpleDBAccountBuilder {

	public OdbcDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
	}
}
