package zalmerio.logic.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBMedia;
import zalmerio.eye.util.SQLManager;

/**
 * Shared queries of the logic configuration builders. Each statement is taken from the sql module
 * of the media's database type by its key.
 */
public class LogicDBUtil {

	static Logger log = Logger.getLogger(LogicDBUtil.class);

	/**
	 * Runs the module's "last id" query and returns its first column as text, or null when the
	 * query returns no row.
	 */
	public static String getLastId(DBMedia db, String sqlModuleName, String sqlKey) throws SQLException {
		String result = null;
		PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
		try {
			ResultSet rs = stat.executeQuery();
			if (rs.next()) {
				result = String.valueOf(rs.getLong(1));
			}
			rs.close();
		}
		finally {
			stat.close();
		}
		return result;
	}

	/**
	 * Runs the module's "max counter" query; 0 when the table holds no row (SQL NULL reads as 0).
	 */
	public static int getMaxCounter(DBMedia db, String sqlModuleName, String sqlKey) throws SQLException {
		int result = 0;
		PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
		try {
			ResultSet rs = stat.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
			rs.close();
		}
		finally {
			stat.close();
		}
		return result;
	}

	/**
	 * Runs the module's "is changed" query with the last seen counter as its parameter; the
	 * configuration changed when it counts at least one row stamped past that counter.
	 */
	public static boolean isConfigurationChanged(DBMedia db, String sqlModuleName, String sqlKey, int counter) throws SQLException {
		boolean result = false;
		PreparedStatement stat = db.getConnection().prepareStatement(SQLManager.getInstance().getSql(db, sqlModuleName, sqlKey));
		try {
			stat.setLong(1, counter);
			ResultSet rs = stat.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}
			rs.close();
		}
		finally {
			stat.close();
		}
		if (result && log.isDebugEnabled()) {
			log.debug("Configuration changed (" + sqlModuleName + "," + sqlKey + ") after counter " + counter);
		}
		return result;
	}
}
