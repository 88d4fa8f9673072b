/*
 * PostgreSQL account builder: the parent's defaults with port 5432, an empty user name and empty
 * extra info.
 */
package zalmerio.eye.media.db.admin;

public class PostgresDbAccountBuilder extends SimpleDBAccountBuilder {

	public PostgresDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("5432");
		setUserName("");
		setExtraInfo("");
	}
}
