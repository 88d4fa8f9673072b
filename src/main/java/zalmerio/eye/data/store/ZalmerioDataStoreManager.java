/*
 * Resolves on-disk folders for a log's or host's stored data, and holds two enable flags read from
 * configuration. A lazily created singleton answers the path queries. A log's base folder comes
 * from its LogInfo when that names one. Otherwise it is taken from the default file location of
 * the log collection policy tied to the log's browsing manager, or else from the configured data
 * root, plus logs/<id>. Host bases always sit under the data root's hosts folder. The other
 * getters append a fixed child folder (data, index, analytics, consumer, metaData, forwarding) to
 * these bases.
 */
package zalmerio.eye.data.store;

import com.zalmerio.logcollection.locations.files.FileLocationInfo;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;

public class ZalmerioDataStoreManager {

	/**
	 * Set once, by getInstance.
	 */
	private static ZalmerioDataStoreManager current;
	/**
	 * Evaluated once at class initialization with default true. Runtime changes go through
	 * setEnabled on the instance, not this constant.
	 */
	public static final boolean DATA_STORE_ENABLED = Configuration
			.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.enabled", true);
	/**
	 * Evaluated once at class initialization with default false.
	 */
	public static final boolean USE_FOR_USER_COLLECTION = Configuration
			.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.useForUserCollection", false);

	public static final String LOGS_DIRECTORY_NAME = "logs";
	public static final String HOSTS_DIRECTORY_NAME = "hosts";
	public static final String ZALMERIO_DATA_DIRECTORY_NAME = "data";
	public static final String ZALMERIO_DATA_TEMP_DIRECTORY_NAME = "temp";
	public static final String ZALMERIO_DATA_BACKUP_DIRECTORY_NAME = "backup";
	public static final String ZALMERIO_INDEX_DIRECTORY_NAME = "index";
	public static final String ZALMERIO_ANALYTICS_DIRECTORY_NAME = "analytics";
	public static final String ZALMERIO_DATA_CONSUMER_DIRECTORY_NAME = "consumer";
	public static final String ZALMERIO_META_DATA_DIRECTORY_NAME = "metaData";
	public static final String ZALMERIO_DATA_FORWARDING_DIRECTORY_NAME = "forwarding";

	/**
	 * Instance copies of the static defaults, so the setters can change behaviour without touching
	 * the constants.
	 */
	protected boolean enabled = DATA_STORE_ENABLED;
	protected boolean useForUserCollection = USE_FOR_USER_COLLECTION;

	protected static final Logger log = Logger
			.getLogger(ZalmerioDataStoreManager.class);

	/**
	 * Double-checked lazy creation. The outer check skips locking once the instance exists. The
	 * inner check, made under the class lock, stops two threads that both saw null from each
	 * building a manager.
	 */
	public static ZalmerioDataStoreManager getInstance() {
		if (current == null) {
			synchronized (ZalmerioDataStoreManager.class) {
				if (current == null) {
					current = new ZalmerioDataStoreManager();
				}
			}
		}
		return current;
	}

	/**
	 * Always returns false; nothing is loaded.
	 */
	protected boolean load() {

		return false;
	}

	public String getZalmerioDataDirectory() {
		return Configuration.ZALMERIO_DATA_ROOT_PATH;
	}

	/**
	 * Three-tier lookup of a log's base folder: LogInfo directory first, then the policy's default
	 * path plus logs/<id>, then the data root plus logs/<id>.
	 */
	public File getZalmerioDataLogsBaseDirectory(final String id) {
		// Null, empty or whitespace-only ids skip all lookups and return null.
		if (id != null && id.trim().length() != 0) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(id);
			if (logInfo != null) {
				File logBaseDirectory = logInfo.getLogBaseDirectory();
				// A base folder recorded on the LogInfo is returned as is, with no logs/<id>
				// appended.
				if (logBaseDirectory != null) {
					return logBaseDirectory;
				}
			}
			// Fallback path: start from the configured data root, then replace it with the
			// policy's default file location path when one is found.
			String defaultDataDirectory = getZalmerioDataDirectory();
			LbmRequest lbmRequest = LogsManager.getInstance()
					.getLoadInfoOnlyLbmRequest();
			// The request from getLoadInfoOnlyLbmRequest is given this id, so the manager lookup
			// targets this log.
			lbmRequest.setLbmId(id);

			SiteManagment mgmt = SiteManagment.getInstance();
			try {
				LogBrowsingManager lbm = mgmt.getLogBrowserManager(id,
						lbmRequest);
				if (lbm != null) {
					String logCollectionPolicyId = lbm
							.getLogCollectionPolicyId();
					if (logCollectionPolicyId != null
							&& logCollectionPolicyId.length() > 0) {

						LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager
								.getInstance().getLogCollectionPolicy(
										logCollectionPolicyId);
						if (logCollectionPolicy != null) {
							FileLocationInfo fileLocationInfo = logCollectionPolicy
									.getDefaultFileLocationInfo();
							if (fileLocationInfo != null
									&& fileLocationInfo.getPath() != null) {
								String path = fileLocationInfo.getPath();
								if (path != null) {
									defaultDataDirectory = path;
								}
							}

						}

					}

				}
			} catch (Exception e) {
				// Any lookup failure is logged and the data root is still used, so the method
				// returns a path instead of throwing.
				log.error("Failed to lbm from id " + id, e);
			}
			// Example: with data root R and no LogInfo folder or policy path, id web1 gives
			// R/logs/web1. With a policy path P it gives P/logs/web1.
			return new File(new File(defaultDataDirectory, LOGS_DIRECTORY_NAME),
					id);
		}
		return null;
	}
	
	/**
	 * Overload for callers that already know the policy id. It skips the LogInfo and
	 * browsing-manager steps and does not catch lookup exceptions. It also does not check id: a
	 * null id makes the File constructor throw NullPointerException.
	 */
	public File getZalmerioDataLogsBaseDirectory(final String id, String logCollectionPolicyId) {
			String defaultDataDirectory = getZalmerioDataDirectory();
					
			if (logCollectionPolicyId != null && logCollectionPolicyId.length() > 0) {

				LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager
						.getInstance().getLogCollectionPolicy(
								logCollectionPolicyId);
				if (logCollectionPolicy != null) {
					FileLocationInfo fileLocationInfo = logCollectionPolicy
							.getDefaultFileLocationInfo();
					if (fileLocationInfo != null
							&& fileLocationInfo.getPath() != null) {
						String path = fileLocationInfo.getPath();
						if (path != null) {
							defaultDataDirectory = path;
						}
					}

				}
				

			}	
		return new File(new File(defaultDataDirectory, LOGS_DIRECTORY_NAME),
				id);
	}	

	/**
	 * Hosts always resolve under the configured data root, with no per-host or policy override; a
	 * null id throws NullPointerException from the File constructor.
	 */
	public File getZalmerioDataHostsBaseDirectory(final String id) {
		return new File(new File(getZalmerioDataDirectory(), HOSTS_DIRECTORY_NAME), id);
	}

	public String getZalmerioLogDataDirectory(final String id) {
		// For a null or blank id the base is null, and new File(null, "data") resolves against the
		// working directory instead of the data root.
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_DATA_DIRECTORY_NAME).getAbsolutePath();
	}
	
	public String getZalmerioLogDataDirectory(final String id, String logCollectionPolicyId) {
		File dir = getZalmerioDataLogsBaseDirectory(id, logCollectionPolicyId);
		return new File(dir, ZALMERIO_DATA_DIRECTORY_NAME).getAbsolutePath();
	}

	public String getZalmerioLogIndexDirectory(final String id) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_INDEX_DIRECTORY_NAME).getAbsolutePath();
	}

	/**
	 * Dispatches on the exact, case-sensitive strings Log and Host; a null or any other type
	 * returns null.
	 */
	public String getAnalyticsDirectory(final String type, final String id) {
		String dir = null;
		if (type != null) {
			if (type.equals("Log")) {
				dir = getZalmerioLogAnalyticsDirectory(id);
			} else if (type
					.equals("Host")) {
				dir = getZalmerioHostAnalyticsDirectory(id);
			}
		}
		return dir;
	}
	
	public String getZalmerioLogDataConsumerDirectory(final String id) {

		File dir =  getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZalmerioDataStoreManager.ZALMERIO_DATA_CONSUMER_DIRECTORY_NAME).getAbsolutePath();
	
	}

	public String getZalmerioLogAnalyticsDirectory(final String id) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_ANALYTICS_DIRECTORY_NAME).getAbsolutePath();

	}

	public String getZalmerioHostAnalyticsDirectory(final String id) {
		File dir = getZalmerioDataHostsBaseDirectory(id);
		return new File(dir, ZalmerioDataStoreManager.ZALMERIO_ANALYTICS_DIRECTORY_NAME).getAbsolutePath();
	}

	/**
	 * Returns a File rather than an absolute path string, unlike the data, index and analytics
	 * getters.
	 */
	public File getZalmerioLogMetaDataDirectory(final String id) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_META_DATA_DIRECTORY_NAME);
	}

	public File getZalmerioLogDataForwardingDirectory(final String id) {
		File dir =  getZalmerioDataLogsBaseDirectory(id);
		return new File(dir, ZALMERIO_DATA_FORWARDING_DIRECTORY_NAME);
	}

	public File getZalmerioLogDataForwardingDirectory(final String id, String metaDir) {
		File dir = getZalmerioDataLogsBaseDirectory(id);
		// Example: metaDir m1 gives <log base>/forwarding/dataForwarding/m1. A null metaDir
		// becomes the literal segment null through string concatenation.
		return new File(dir, ZALMERIO_DATA_FORWARDING_DIRECTORY_NAME + "/dataForwarding/" + metaDir );
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Changes only this instance's flag, not DATA_STORE_ENABLED.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isUseForUserCollection() {
		return useForUserCollection;
	}

	/**
	 * Changes only this instance's flag, not USE_FOR_USER_COLLECTION.
	 */
	public void setUseForUserCollection(boolean useForUserCollection) {
		this.useForUserCollection = useForUserCollection;
	}



}
