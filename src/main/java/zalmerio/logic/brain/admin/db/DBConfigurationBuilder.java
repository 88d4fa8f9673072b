/*
 * Base for builders that load and save one configuration section over a DBMedia connection.
 * getMedia prefers the media LogicMediaManager holds for the repository's master data account and
 * otherwise opens a new connection with that account. Change detection passes a per-builder
 * counter, together with an SQL module and key, to LogicDBUtil.isConfigurationChanged.
 * resetCounter sets that counter back to zero.
 */
package zalmerio.logic.brain.admin.db;

import java.sql.SQLException;

import org.apache.log4j.Logger;

import zalmerio.eye.media.db.DBAccount;
import zalmerio.eye.media.db.DBMedia;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.util.LogicDBUtil;
import zalmerio.logic.util.LogicMediaManager;

public abstract class DBConfigurationBuilder {

	protected Logger log = Logger.getLogger(getClass());
	/**
	 * Value handed to LogicDBUtil in every change check; it is zero at construction and after
	 * resetCounter.
	 */
	protected int counter = 0;

	public abstract void loadConfiguration(DBMedia db);

	public abstract void saveConfiguration(DBMedia db);

	protected DBMedia getAdminMedia() {
		return LogicMediaManager.getInstance().getDBMedia(
				BrainConfigurationRepository.getRepository().getDbDataAccount());
	}

	/**
	 * Returns null when the data account is null or the new connection fails.
	 */
	protected DBMedia getMedia() {
		DBMedia result = getAdminMedia();
		if (result != null) {
			return result;
		}
		DBAccount account = BrainConfigurationRepository.getRepository()
				.getDbDataAccount();
		if (account != null) {
			result = new DBMedia();
			if (!result.connect(account)) {
				return null;
			}
		}

		return result;
	}

	/**
	 * Whatever media was obtained is closed after the check, including one returned by
	 * getAdminMedia; if none was obtained, the result is false.
	 */
	public boolean isConfigurationChanged() {
		boolean result = false;
		DBMedia db = getMedia();
		if (db != null) {
			result = isConfigurationChanged(db);
			db.close();
		}
		return result;
	}

	public boolean isConfigurationChanged(DBMedia db) {
		return false;
	}

	/**
	 * An SQLException is logged with the module, key and counter, and reported as no change.
	 */
	public boolean isConfigurationChanged(DBMedia db, String sqlModuleName,
			String sqlKey) {
		try {
			return LogicDBUtil.isConfigurationChanged(db, sqlModuleName,
					sqlKey, counter);
		} catch (SQLException e) {
			log.error("Failed to check if configuration was changed for sql ("
					+ sqlModuleName + "," + sqlKey + ") and counter " + counter,
					e);
			return false;
		}

	}

	public void resetCounter() {
		counter = 0;
	}
}
