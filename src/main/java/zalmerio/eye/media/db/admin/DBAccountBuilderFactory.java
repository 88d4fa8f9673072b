/*
 * Chooses and prepares the DBAccountBuilder for a driver or a database type. Class names come from
 * the driver's own builder setting or from a fixed table keyed by type, and are instantiated by
 * name through ClassResourceManager; SimpleDBAccountBuilder is the fallback when no class is named
 * or creation yields null.
 */
package zalmerio.eye.media.db.admin;

import java.util.HashMap;

import zalmerio.config.ClassResourceManager;
import zalmerio.eye.media.db.XpoDriverInfo;

public class DBAccountBuilderFactory {

	protected static final HashMap buildersMap = new HashMap();
	
	static {
        buildersMap.put("mysql", "zalmerio.eye.media.db.admin.MysqlDbAccountBuilder");
        buildersMap.put("oracle", "zalmerio.eye.media.db.admin.OracleDbAccountBuilder");
        buildersMap.put("sqlserver", "zalmerio.eye.media.db.admin.SQLServerDbAccountBuilder");
        buildersMap.put("odbc", "zalmerio.eye.media.db.admin.OdbcDbAccountBuilder");
        buildersMap.put("postgresql", "zalmerio.eye.media.db.admin.PostgresDbAccountBuilder");
        buildersMap.put("hsql", "zalmerio.eye.media.db.admin.HsqlDbAccountBuilder");
        buildersMap.put("interbase", "zalmerio.eye.media.db.admin.InterbaseDbAccountBuilder");
        buildersMap.put("sybase", "zalmerio.eye.media.db.admin.SybaseDbAccountBuilder");
        buildersMap.put("db2", "zalmerio.eye.media.db.admin.DB2DbAccountBuilder");
	}

	/**
	 * The driver's explicit builder wins over the type table. Driver info is set before
	 * initDefaults because the defaults read the driver's names.
	 */
	public static DBAccountBuilder createDBAccountBuilder(XpoDriverInfo info) {
		String builderStr = info.getBuilder();
		if (builderStr == null || builderStr.length() == 0) {
			builderStr = (String) buildersMap.get(info.getType());
		}
		DBAccountBuilder result = null;
		if (builderStr != null) {
			result = (DBAccountBuilder) ClassResourceManager.createObject(builderStr);
		}
		if (result == null) {
			result = new SimpleDBAccountBuilder();
		}
		result.setDriverInfo(info);
		result.initDefaults();
		return result;
	}

	/**
	 * Looks up by type only and never sets driver info, so initDefaults leaves the name fields
	 * empty.
	 */
	public static DBAccountBuilder createDbAccountBuilder(String dbType) {
        DBAccountBuilder result = null;
        if (dbType != null) {
        	result = (DBAccountBuilder) ClassResourceManager.createObject((String)buildersMap.get(dbType));
        }
        if (result == null) {
            result = new SimpleDBAccountBuilder();
        }
        result.initDefaults();
        return result;
	}
}
