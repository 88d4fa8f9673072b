/*
 * Computes data, analytics and metadata folders for logs and hosts, always rooted at the
 * configured data root. A lazily created singleton with a private constructor serves the path
 * getters. Unlike ZalmerioDataStoreManager, it makes no per-log lookup, so a log's base is always
 * <root>/logs/<id> and a host's is <root>/hosts/<id>.
 */
package zalmerio.eye.data.store;

import java.io.File;

import zalmerio.config.Configuration;

public class _ZalmerioDataManager {
	public static final String LOGS_DIRECTORY_NAME = "logs";
	public static final String HOSTS_DIRECTORY_NAME = "hosts";
	public static final String ZALMERIO_DATA_DIRECTORY_NAME = "data";
	public static final String ZALMERIO_ANALYTICS_DIRECTORY_NAME = "analytics";
	public static final String ZALMERIO_META_DATA_DIRECTORY_NAME = "metaData";

	private static _ZalmerioDataManager current;

	/**
	 * Double-checked lazy creation: the inner check under the class lock stops two threads that
	 * both saw null from each building an instance.
	 */
	public static _ZalmerioDataManager getInstance() {
		if (current == null) {
			synchronized (_ZalmerioDataManager.class) {
				if (current == null) {
					current = new _ZalmerioDataManager();
				}
			}
		}
		return current;
	}

	private _ZalmerioDataManager() {
	}

	public String getZalmerioDataDirectory() {
		return Configuration.ZALMERIO_DATA_ROOT_PATH;
	}

	/**
	 * Example: data root R and id web1 give R/logs/web1; a null id makes the File constructor
	 * throw NullPointerException.
	 */
	public File getZalmerioDataLogsBaseDirectory(final String id) {
		return new File(new File(getZalmerioDataDirectory(), LOGS_DIRECTORY_NAME), id);
	}

	public File getZalmerioDataHostsBaseDirectory(final String id) {
		return new File(new File(getZalmerioDataDirectory(), HOSTS_DIRECTORY_NAME), id);
	}

	public String getZalmerioLogDataDirectory(final String id) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_DATA_DIRECTORY_NAME).getAbsolutePath();
	}

	/**
	 * Case-sensitive dispatch on Log or Host; a null or unmatched type returns null.
	 */
	public String getAnalyticsDirectory(final String type, final String id) {
		String dir = null;
		if (type != null) {
			if (type.equals("Log")) {
				dir = getZalmerioLogAnalyticsDirectory(id);
			} else if (type.equals("Host")) {
				dir = getZalmerioHostAnalyticsDirectory(id);
			}
		}
		return dir;
	}
	

	public String getZalmerioLogAnalyticsDirectory(final String id) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_ANALYTICS_DIRECTORY_NAME).getAbsolutePath();

	}

	public String getZalmerioHostAnalyticsDirectory(final String id) {
		File dir = getZalmerioDataHostsBaseDirectory(id);
		return new File(dir, ZALMERIO_ANALYTICS_DIRECTORY_NAME).getAbsolutePath();
	}

	/**
	 * Returns a File, not an absolute path string, unlike the other sub-folder getters here.
	 */
	public File getZalmerioLogMetaDataDirectory(final String id) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_META_DATA_DIRECTORY_NAME);
	}

}
