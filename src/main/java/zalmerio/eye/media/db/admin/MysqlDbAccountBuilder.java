/*
 * MySQL account builder: the parent's defaults with port 3306, user root and empty extra info,
 * plus a sample extra-info description of connection options.
 */
package zalmerio.eye.media.db.admin;

public class MysqlDbAccountBuilder extends SimpleDBAccountBuilder {

	public MysqlDbAccountBuilder() {
		super();
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		setPort("3306");
		setUserName("root");
		setExtraInfo("");
	}

	@Override
	public String getExtraInfoDescription() {
		return "example: useUnicode=true&amp;characterEncoding=ISO8859_8";
	}
}
