/*
 * Receives system alerts, filters them against the ignore exceptions and the per type and key
 * timestamp metadata, fills their subject and content from templates, and sends them by email,
 * SNMP and the handlers built from the handler factory XML. Alerts that pass are put on an
 * in-memory queue that a listener thread drains into the alerts repository files. Per key alert
 * timestamps and per policy execution data are kept as gzipped serialized objects, written to a
 * temp file and renamed, under a lock file when the node runs in a cluster. On the master node a
 * generator thread sends the alerts of scheduled policies in batch emails. checkForUpdate rereads
 * the properties and, in a cluster, reloads any shared file another node changed.
 */
package zalmerio.eye.system.alerts;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.config.MailConfig;
import zalmerio.config.SNMPConfig;
import zalmerio.eye.automation.tasks.snmp.SNMPTaskVariable;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.media.mail.MailAccount;
import zalmerio.eye.media.mail.PostOffice;
import zalmerio.eye.media.snmp.SNMPAccount;
import zalmerio.eye.media.snmp.SNMPAgent;
import zalmerio.eye.media.snmp.SNMPAgentResult;
import zalmerio.eye.media.snmp.SNMPConfiguration;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.system.alerts.data.SystemAlertMetaData;
import zalmerio.eye.system.alerts.data.SystemAlertsMetaData;
import zalmerio.eye.system.alerts.data.SystemAlertsRepository;
import zalmerio.eye.system.alerts.data.SystemAlertsRepositoryResponse;
import zalmerio.eye.system.alerts.data.ZalmeRioSystemAlertFileHandler;
import zalmerio.eye.system.alerts.exceptions.SystemAlertsExceptionsManager;
import zalmerio.eye.system.alerts.plugins.SystemAlertPluginHandlerFactory;
import zalmerio.eye.system.alerts.policies.SystemAlertsHandlerPolicy;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesManager;
import zalmerio.eye.system.alerts.policies.SystemAlertsPoliciesMetaData;
import zalmerio.eye.system.alerts.policies.SystemAlertsPolicy;
import zalmerio.eye.system.alerts.snmp.SystemAlertSNMPVariable;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateRequest;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplateResult;
import zalmerio.eye.system.alerts.templates.SystemAlertsTemplatesManager;
import zalmerio.eye.system.alerts.templates.handlers.SystemAlertsTemplateHandler;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.system.health.ui.alerts.SystemHealthSystemAlertsUIRequestFilter;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;

/**
 * The SystemAlertsManager updates and persists data of system alerts meta data,
 * it handles alerts policies and sending alerts by email, SNMP and the configured
 * alerts handlers. It stores alerts in the alerts repository.
 * It is a singleton class and should be used by it's getInstance() method.
 * There are 4 severity levels for alerts: INFO, WARN, ERROR or FATAL and there are
 * 13 defined alerts types. Specific alert is identified by type and key.
 * Alerts of a policy that is not scheduled are sent when they are added, alerts of
 * a scheduled policy are sent periodically by the alerts generator thread.
 */
public class SystemAlertsManager {

	/**
	 * Name of the logger that writeMessageToAlertLog writes each alert's text to, at a log level
	 * that matches the alert level.
	 */
	public static final String SYSTEM_ALERTS_LOGGER = "systemalerts";
	/**
	 * -1 stands for every level; it is private, but callers still see it as the first entry of
	 * SYSTEM_ALERT_LEVELS and get "All" from getAlertLevelDisplayString.
	 */
	private static final int SYSTEM_ALERT_LEVEL_ALL = -1;
	public static final int SYSTEM_ALERT_LEVEL_INFO = 0;
	public static final int SYSTEM_ALERT_LEVEL_WARN = 1;
	public static final int SYSTEM_ALERT_LEVEL_ERROR = 2;
	public static final int SYSTEM_ALERT_LEVEL_FATAL = 3;
	/**
	 * The ALL value comes first, followed by the levels in ascending order, so the array can serve
	 * as the full list of choices for a level filter.
	 */
	public static final int SYSTEM_ALERT_LEVELS[] = { SYSTEM_ALERT_LEVEL_ALL, SYSTEM_ALERT_LEVEL_INFO, SYSTEM_ALERT_LEVEL_WARN, SYSTEM_ALERT_LEVEL_ERROR, SYSTEM_ALERT_LEVEL_FATAL };

	/**
	 * -1 selects both kinds. A positive alert reports that a condition recorded by an earlier
	 * negative alert for the same type and key has ended.
	 */
	public static final int SYSTEM_ALERT_POSITIVE_TYPE_ALL = -1;
	public static final int SYSTEM_ALERT_POSITIVE_TYPE_NEGATIVE = 0;
	public static final int SYSTEM_ALERT_POSITIVE_TYPE_POSITIVE = 1;
	/**
	 * The ALL value comes first, as in SYSTEM_ALERT_LEVELS.
	 */
	public static final int SYSTEM_ALERT_POSITIVE_TYPES[] = { SYSTEM_ALERT_POSITIVE_TYPE_ALL, SYSTEM_ALERT_POSITIVE_TYPE_NEGATIVE, SYSTEM_ALERT_POSITIVE_TYPE_POSITIVE };

	/**
	 * The constructor creates this folder when it is missing. Both metadata files and their .tmp
	 * and .lck siblings live here.
	 */
	public static final String SYSTEM_ALERTS_FOLDER = Configuration.ZALMERIO_ROOT_PATH + "platform/systemAlerts/";
	/**
	 * Holds one serialized SystemAlertsMetaData in a gzip stream. Saves go to a ".tmp" sibling
	 * that is then renamed over this name, and a ".lck" sibling guards access in a cluster.
	 */
	public static final String SYSTEM_ALERTS_METADATA_FILE = SYSTEM_ALERTS_FOLDER + "systemAlertsMetaData.ser.gz";
	/**
	 * Same format and the same temp and lock file scheme as the alerts metadata file, but it holds
	 * the per policy execution timestamp and latest alert id.
	 */
	public static final String SYSTEM_ALERTS_POLICIES_METADATA_FILE = SYSTEM_ALERTS_FOLDER + "systemAlertsPoliciesMetaData.ser.gz";

	/**
	 * XML file with one AlertsHandlerFactory element per handler factory.
	 * loadAlertsHandlerFactories reads it, and the plugin saver appends elements to it.
	 */
	public static final String ALERTS_HANDLER_FACTORIES_CONFIG_PATH = Configuration.ZALMERIO_ROOT_PATH + "conf/general/alertsHandlers.xml";

	private static final Logger systemAlertsLog = Logger.getLogger(SYSTEM_ALERTS_LOGGER);
	private static final Logger log = Logger.getLogger(SystemAlertsManager.class);

	/**
	 * The singleton. getInstance assigns it once, inside a lock on the class.
	 */
	private static SystemAlertsManager current = null;

	/**
	 * Created by the constructor and handed out by getPluginSaver.
	 */
	private SystemAlertPluginSaver pluginSaver;
	
	private SystemAlertsPoliciesManager systemAlertsPoliciesManager = SystemAlertsPoliciesManager.getInstance();
	private SystemAlertsTemplatesManager systemAlertsTemplatesManager = SystemAlertsTemplatesManager.getInstance();
	private SystemAlertsExceptionsManager systemAlertsExceptionsManager = SystemAlertsExceptionsManager.getInstance();

	private SystemAlertsGenerator systemAlertsGenerator;

	/**
	 * Starts empty and is replaced when loadSystemAlertsMetaData reads a file, so a missing or
	 * unreadable file leaves empty metadata.
	 */
	private SystemAlertsMetaData systemAlertsMetaData = new SystemAlertsMetaData();
	private SystemAlertsPoliciesMetaData systemAlertsPoliciesMetaData = new SystemAlertsPoliciesMetaData();

	/**
	 * After this manager writes a file it calls updateLastChanged on that file's watcher. In a
	 * cluster, isFileChanged(true) on the watcher decides whether the file is loaded again before
	 * an update or in checkForUpdate.
	 */
	private FileWatcher systemAlertsMetaDataFileWatcher = new FileWatcher(SYSTEM_ALERTS_METADATA_FILE);
	private FileWatcher systemAlertsPoliciesMetaDataFileWatcher = new FileWatcher(SYSTEM_ALERTS_POLICIES_METADATA_FILE);
	private FileWatcher systemAlertsFactoriesConfigFileWatcher = new FileWatcher(ALERTS_HANDLER_FACTORIES_CONFIG_PATH);

	/**
	 * Milliseconds the store listener sleeps between passes; checkForUpdate rereads it. A value of
	 * zero or below switches the listener from sleeping to waiting on the queue.
	 */
	private long blockingQueueInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("alerts.system.blockingQueueInterval", 5000);
	/**
	 * Shared by addAlert, which appends, and the listener thread, which drains it. Every access
	 * synchronizes on the list itself.
	 */
	private ArrayList<SystemAlert> systemAlertsToStoreQueue = new ArrayList<SystemAlert>();
	private SystemAlertsToStoreQueueListener systemAlertsToStoreQueueListener;

	/**
	 * When false, addAlert returns at once, so nothing is sent, recorded or stored. checkForUpdate
	 * rereads it.
	 */
	private boolean addAlerts = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.addAlerts", true);
	/**
	 * Besides turning off immediate emails, the constructor reads this flag to decide whether
	 * handler factories are loaded and the generator is started. checkForUpdate starts or stops
	 * the generator when the flag flips.
	 */
	private boolean sendAlertsEmail = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.sendAlertsEmail", true);
	private boolean sendAlertsSNMP = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.sendAlertsSNMP", true);

	/**
	 * Built from the factories in loadAlertsHandlerFactories. A null or empty array means addAlert
	 * dispatches to no handler.
	 */
	protected SystemAlertsHandler[] alertsHandlers;
	/**
	 * Keyed by factory id. Plugin factories are also put under their plugin key's JSON string, so
	 * one factory can sit under two keys.
	 */
	protected HashMap<String, SystemAlertsHandlerFactory> alertsHandlerFactoriesMap;

	/**
	 * Always false here; it only guards console traces.
	 */
	private boolean print = false;

	/**
	 * Integer codes of the alert types, as stored in SystemAlert type and matched against the
	 * ignore list property.
	 */
	public static class SystemAlertsTypes {
		public static final int ALL = -1;
		public static final int GENERAL = 0;
		public static final int CONFIGURATION = 1;
		public static final int LOG_COLLECTION = 2;
		public static final int LICENSE = 3;
		public static final int PERFORMANCE = 4;
		public static final int MEMORY = 5;
		public static final int DISK_SPACE = 6;
		public static final int CONFIGURATION_RESPONSE_TIME = 7;
		public static final int HOSTS = 8;
		public static final int JOBS = 9;
		public static final int SYSTEM_INFORMATION = 10;
		public static final int DATA_INFORMATION = 11;
		public static final int LISTENERS = 12;
		/**
		 * Lists ALL first and the rest in display order, not in numeric order.
		 */
		public static final int SYSTEM_ALERT_TYPES[] = { ALL, CONFIGURATION, DATA_INFORMATION, DISK_SPACE, GENERAL, LICENSE, LISTENERS, LOG_COLLECTION, MEMORY, HOSTS, PERFORMANCE,
				CONFIGURATION_RESPONSE_TIME, SYSTEM_INFORMATION, JOBS };
	}

	/**
	 * Maps a type code to its UI label. Any code not listed gives an empty string.
	 */
	public static String getAlertTypeDisplayString(int type) {
		String displayString = "";
		switch (type) {
			case SystemAlertsTypes.ALL:
				displayString = "All";
				break;
			case SystemAlertsTypes.GENERAL:
				displayString = "General";
				break;
			case SystemAlertsTypes.CONFIGURATION:
				displayString = "Configuration";
				break;
			case SystemAlertsTypes.LOG_COLLECTION:
				displayString = "Log Collection";
				break;
			case SystemAlertsTypes.LICENSE:
				displayString = "License";
				break;
			case SystemAlertsTypes.PERFORMANCE:
				displayString = "Performance";
				break;
			case SystemAlertsTypes.MEMORY:
				displayString = "Memory Usage";
				break;
			case SystemAlertsTypes.DISK_SPACE:
				displayString = "Disk Space Usage";
				break;
			case SystemAlertsTypes.CONFIGURATION_RESPONSE_TIME:
				displayString = "Storage Response Time";
				break;
			case SystemAlertsTypes.HOSTS:
				displayString = "Network";
				break;
			case SystemAlertsTypes.JOBS:
				displayString = "System Tasks";
				break;
			case SystemAlertsTypes.SYSTEM_INFORMATION:
				displayString = "System Information";
				break;
			case SystemAlertsTypes.DATA_INFORMATION:
				displayString = "Data";
				break;
			case SystemAlertsTypes.LISTENERS:
				displayString = "Listeners";
				break;
		}

		return displayString;
	}

    /**
     * Maps a level code, including -1, to its label. Unknown codes give an empty string.
     */
    public static String getAlertLevelDisplayString(int level) {
	String displayString = "";
	switch (level) {
	    case SYSTEM_ALERT_LEVEL_ALL:
		displayString = "All";
		break;

	    case SYSTEM_ALERT_LEVEL_INFO:
		displayString = "Information";
		break;

	    case SYSTEM_ALERT_LEVEL_WARN:
		displayString = "Warning";
		break;

	    case SYSTEM_ALERT_LEVEL_ERROR:
		displayString = "Error";
		break;

	    case SYSTEM_ALERT_LEVEL_FATAL:
		displayString = "Fatal";
		break;
	}

	return displayString;
    }

    /**
     * Maps -1, 0 or 1 to its label. Any other value gives an empty string.
     */
    public static String getAlertPositiveTypeDisplayString(int positiveType) {
	String displayString = "";
	switch (positiveType) {
	    case SYSTEM_ALERT_POSITIVE_TYPE_ALL:
		displayString = "All";
		break;

	    case SYSTEM_ALERT_POSITIVE_TYPE_NEGATIVE:
		displayString = "Negative";
		break;

	    case SYSTEM_ALERT_POSITIVE_TYPE_POSITIVE:
		displayString = "Positive";
		break;
	}
	return displayString;
  }

    /**
     * The order matters: the folder must exist before the metadata files are read, and the
     * policies metadata is loaded with isInit true so that scheduled policies get their last
     * execution time before the generator can start. The generator needs both email sending and
     * the master role.
     */
    private SystemAlertsManager() {
	File systemAlertsFolder = new File(SYSTEM_ALERTS_FOLDER);
	if (!systemAlertsFolder.exists()) {
	    // A failed mkdirs is only logged; later loads find no file, and saves fail and are logged.
	    if (!systemAlertsFolder.mkdirs()) {
		log.error("Failed to create system alerts folder " + systemAlertsFolder.getAbsolutePath());
	    }
	}

	// The store listener exists only where scheduled tasks may run. Only the listener drains
	// systemAlertsToStoreQueue.
	if (Configuration.canRunScheduledTasks()) {
	    systemAlertsToStoreQueueListener = new SystemAlertsToStoreQueueListener();
	    systemAlertsToStoreQueueListener.start();
	}

	pluginSaver = new SystemAlertPluginSaver();
	
	loadSystemAlertsMetaData();
	// isInit true copies the persisted execution timestamps into the scheduled policies, or sets
	// them to -1 when no file exists yet.
	loadSystemAlertsPoliciesMetaData(true);

	if (sendAlertsEmail) {
	    loadAlertsHandlerFactories();
	    if (Configuration.getInstance().isMaster()) {
		initSystemAlertsGenerator();
	    }
	}
    }

    /**
     * For each thread, cancel sets its loop flag and interrupt breaks its current sleep or wait;
     * both run loops swallow the exception and then see the flag. The fields are nulled so that
     * initSystemAlertsGenerator can start a new generator later.
     */
    public void dispose() {
	if (systemAlertsToStoreQueueListener != null) {
	    systemAlertsToStoreQueueListener.cancel();
	    systemAlertsToStoreQueueListener.interrupt();
	    systemAlertsToStoreQueueListener = null;
	}

	if (systemAlertsGenerator != null) {
	    systemAlertsGenerator.cancel();
	    systemAlertsGenerator.interrupt();
	    systemAlertsGenerator = null;
	}
    }

    /**
     * Double-checked creation: the second null test inside the class lock keeps two racing callers
     * from building two managers.
     */
    public static SystemAlertsManager getInstance() {
	if (current == null) {
	    synchronized (SystemAlertsManager.class) {
		if (current == null) {
		    current = new SystemAlertsManager();
		}
	    }
	}

	return current;
    }

    /**
     * Holds the object's monitor, like the other load and save methods, so a load and a save in
     * this process never overlap. The cluster lock file covers other nodes.
     */
    private synchronized void loadSystemAlertsMetaData() {
	File systemAlertsMetaDataFile = new File(SYSTEM_ALERTS_METADATA_FILE);
	File systemAlertsMetaDataTempFile = new File(SYSTEM_ALERTS_METADATA_FILE + ".tmp");
	// With neither file present, the in-memory metadata stays as it is.
	if (!systemAlertsMetaDataFile.exists() && !systemAlertsMetaDataTempFile.exists()) {
	    return;
	}

	String lockFile = SYSTEM_ALERTS_METADATA_FILE + ".lck";
	ZalmerioFileLock zalmerioFileLock = null;
	// Only in a cluster is the lock taken. If it cannot be had, the load is skipped and the
	// current in-memory data stays in use.
	if (Configuration.getInstance().isCluster()) {
	    try {
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		if (!zalmerioFileLock.createFileLock()) {
		    zalmerioFileLock.releaseFileLock();
		    return;
		}
	    } catch (Exception e) {
		log.error("Failed to created lock file " + lockFile, e);
		return;
	    }
	}

	File fileToLoad = null;
	// The temp file is read only when the main file is missing and the temp file exists, which is
	// the state a save leaves after writing the temp file but before renaming it.
	if (!systemAlertsMetaDataFile.exists() && systemAlertsMetaDataTempFile.exists()) {
	    fileToLoad = systemAlertsMetaDataTempFile;
	} else {
	    fileToLoad = systemAlertsMetaDataFile;
	}

	FileInputStream fis = null;
	ObjectInputStream in = null;

	try {
	    fis = new FileInputStream(fileToLoad);
	    in = new ObjectInputStream(new GZIPInputStream(fis));
	    // The field is assigned only after a whole object was read, so a failed read keeps the
	    // previous metadata.
	    systemAlertsMetaData = (SystemAlertsMetaData) in.readObject();
	} catch (Exception e) {
	    log.error("Failed to read system alerts metadata file " + fileToLoad.getAbsolutePath(), e);
	} finally {
	    // Closing the ObjectInputStream also closes the gzip stream and the file under it; the
	    // bare file stream is closed only when the wrapper was never built.
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		}
	    } else if (fis != null) {
		try {
		    fis.close();
		} catch (IOException e) {
		}
	    }

	    // The lock is released and its file deleted even after a failed read. A lock file that is
	    // still there is only logged.
	    if (zalmerioFileLock != null) {
		zalmerioFileLock.releaseFileLock();
		File f = new File(lockFile);
		try {
		    FileUtil.deleteFile(f);
		} catch (IOException e) {
		}
		if (f.exists()) {
		    log.error("Failed to delete lock file " + lockFile);
		}
	    }
	}
    }

    /**
     * The whole metadata object is written to the temp file and then renamed onto the main file,
     * so readers on other nodes look at a complete file rather than one being written.
     */
    private synchronized void saveSystemAlertsMetaData() {
	String lockFile = SYSTEM_ALERTS_METADATA_FILE + ".lck";
	ZalmerioFileLock zalmerioFileLock = null;
	if (Configuration.getInstance().isCluster()) {
	    try {
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		if (!zalmerioFileLock.createFileLock()) {
		    zalmerioFileLock.releaseFileLock();
		    return;
		}
	    } catch (Exception e) {
		log.error("Failed to created lock file " + lockFile, e);
		return;
	    }
	}

	File tempFile = new File(SYSTEM_ALERTS_METADATA_FILE + ".tmp");
	FileOutputStream fos = null;
	ObjectOutputStream out = null;

	try {
	    // An old temp file is deleted first. If that delete returns false, no new data is written.
	    if (!tempFile.exists() ? true : FileUtil.deleteFile(tempFile)) {
		fos = new FileOutputStream(tempFile);
		out = new ObjectOutputStream(new GZIPOutputStream(fos));
		out.writeObject(systemAlertsMetaData);
		// Marks this write as known to the watcher before the file is renamed into place.
		systemAlertsMetaDataFileWatcher.updateLastChanged();
	    }
	} catch (Exception e) {
	    log.error("Failed to write system alerts metadata file " + tempFile.getAbsolutePath(), e);
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException e) {
		}
	    } else if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e) {
		}
	    }

	    // The rename runs in the finally block, whenever a temp file exists.
	    if (tempFile.exists()) {
		try {
		    FileUtil.rename(tempFile, new File(SYSTEM_ALERTS_METADATA_FILE), true);
		} catch (Exception e) {
		    log.error("Failed to rename system alerts metadata file from " + tempFile.getAbsolutePath() + " to " + new File(SYSTEM_ALERTS_METADATA_FILE).getAbsolutePath());
		}
	    }

	    if (zalmerioFileLock != null) {
		zalmerioFileLock.releaseFileLock();
		File f = new File(lockFile);
		try {
		    FileUtil.deleteFile(f);
		} catch (IOException e) {
		}
		if (f.exists()) {
		    log.error("Failed to delete lock file " + lockFile);
		}
	    }
	}
    }

    /**
     * -1 is the value for "no alert recorded". shouldSendAlert and shouldSendPositiveAlert read it
     * that way.
     */
    public long getLatestAlertTimestamp(int type, String key) {
	long latestAlertTimestamp = -1;
	String alertKey = SystemAlertsMetaData.getAlertKey(type, key);
	synchronized (alertKey) {
	    latestAlertTimestamp = systemAlertsMetaData.getLatestAlertTimestamp(type, key);
	}

	return latestAlertTimestamp;
    }

    /**
     * In a cluster the file is loaded again first if another node changed it, so that the save
     * below does not overwrite that node's entries with stale data. Each call writes the whole
     * metadata file. addAlert passes -1 for positive alerts, and for forced alerts before the real
     * update.
     */
    public void updateLatestAlertTimestamp(int type, String key, long timestamp) {
	if (Configuration.getInstance().isCluster()) {
	    synchronized (systemAlertsMetaDataFileWatcher) {
		if (systemAlertsMetaDataFileWatcher.isFileChanged(true)) {
		    loadSystemAlertsMetaData();
		}
	    }
	}

	if (print) {
	    System.out.println("updateLatestAlertTimestamp, type=" + type + ", key=" + key + ", timestamp=" + new Date(timestamp));
	}

	String alertKey = SystemAlertsMetaData.getAlertKey(type, key);
	synchronized (alertKey) {
	    systemAlertsMetaData.updateLatestAlertTimestamp(type, key, timestamp);
	}

	saveSystemAlertsMetaData();
    }

    /**
     * Read by addAlert before it updates the timestamp, to decide whether the alert is the first
     * one for its key.
     */
    public int getAlertsCount(int type, String key) {
	int alertsCount = 0;
	String alertKey = SystemAlertsMetaData.getAlertKey(type, key);
	synchronized (alertKey) {
	    alertsCount = systemAlertsMetaData.getAlertsCount(type, key);
	}

	return alertsCount;
    }

    /**
     * isInit is true only from the constructor; reloads triggered by file changes pass false, so
     * they leave the in-memory policy timestamps alone.
     */
    private synchronized void loadSystemAlertsPoliciesMetaData(boolean isInit) {
	File systemAlertsPoliciesMetaDataFile = new File(SYSTEM_ALERTS_POLICIES_METADATA_FILE);
	File systemAlertsPoliciesMetaDataTempFile = new File(SYSTEM_ALERTS_POLICIES_METADATA_FILE + ".tmp");

	if (!systemAlertsPoliciesMetaDataFile.exists() && !systemAlertsPoliciesMetaDataTempFile.exists()) {
	    // With no file yet, every scheduled policy gets -1 as its last execution time.
	    if (isInit) {
		initAlertsPoliciesLatestExecutionTimestamp(false);
	    }

	    return;
	}

	String lockFile = SYSTEM_ALERTS_POLICIES_METADATA_FILE + ".lck";
	ZalmerioFileLock zalmerioFileLock = null;
	if (Configuration.getInstance().isCluster()) {
	    try {
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		if (!zalmerioFileLock.createFileLock()) {
		    zalmerioFileLock.releaseFileLock();
		    return;
		}
	    } catch (Exception e) {
		log.error("Failed to created lock file " + lockFile, e);
		return;
	    }
	}

	File fileToLoad = null;
	if (!systemAlertsPoliciesMetaDataFile.exists() && systemAlertsPoliciesMetaDataTempFile.exists()) {
	    fileToLoad = systemAlertsPoliciesMetaDataTempFile;
	} else {
	    fileToLoad = systemAlertsPoliciesMetaDataFile;
	}

	FileInputStream fis = null;
	ObjectInputStream in = null;

	try {
	    fis = new FileInputStream(fileToLoad);
	    in = new ObjectInputStream(new GZIPInputStream(fis));
	    // Like the alerts metadata, the field changes only after a complete read.
	    systemAlertsPoliciesMetaData = (SystemAlertsPoliciesMetaData) in.readObject();

	    if (isInit) {
		initAlertsPoliciesLatestExecutionTimestamp(true);
	    }
	} catch (Exception e) {
	    log.error("Failed to read system alerts policies metadata file " + fileToLoad.getAbsolutePath(), e);
	} finally {
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		}
	    } else if (fis != null) {
		try {
		    fis.close();
		} catch (IOException e) {
		}
	    }

	    if (zalmerioFileLock != null) {
		zalmerioFileLock.releaseFileLock();
		File f = new File(lockFile);
		try {
		    FileUtil.deleteFile(f);
		} catch (IOException e) {
		}
		if (f.exists()) {
		    log.error("Failed to delete lock file " + lockFile);
		}
	    }
	}
    }

    /**
     * Only scheduled policies are touched. With useMetaData false, or for a policy with no entry,
     * the timestamp comes from the -1 default or from the metadata's own default.
     */
    private void initAlertsPoliciesLatestExecutionTimestamp(boolean useMetaData) {
	HashMap<String, SystemAlertsPolicy> systemAlertsPolicies = systemAlertsPoliciesManager.getSystemAlertsPolicies();
	if (systemAlertsPolicies != null) {
	    Iterator<Map.Entry<String, SystemAlertsPolicy>> it = systemAlertsPolicies.entrySet().iterator();
	    Map.Entry<String, SystemAlertsPolicy> entry = null;
	    SystemAlertsPolicy policy = null;
	    while (it.hasNext()) {
		entry = it.next();
		String alertsPolicyId = entry.getKey();
		policy = entry.getValue();

		if (policy.isScheduled()) {
		    long latestAlertsPolicyExecutionTimestamp = -1;
		    if (useMetaData) {
			latestAlertsPolicyExecutionTimestamp = systemAlertsPoliciesMetaData.getLatestAlertsPolicyExecutionTimestamp(alertsPolicyId);
		    }
		    policy.updateLatestExecutionTimestamp(latestAlertsPolicyExecutionTimestamp);
		}
	    }
	}

    }

    /**
     * Uses the same temp file, rename and lock file steps as saveSystemAlertsMetaData, on the
     * policies file.
     */
    private synchronized void saveSystemAlertsPoliciesMetaData() {
	String lockFile = SYSTEM_ALERTS_POLICIES_METADATA_FILE + ".lck";
	ZalmerioFileLock zalmerioFileLock = null;
	if (Configuration.getInstance().isCluster()) {
	    try {
		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		if (!zalmerioFileLock.createFileLock()) {
		    zalmerioFileLock.releaseFileLock();
		    return;
		}
	    } catch (Exception e) {
		log.error("Failed to created lock file " + lockFile, e);
		return;
	    }
	}

	File tempFile = new File(SYSTEM_ALERTS_POLICIES_METADATA_FILE + ".tmp");
	FileOutputStream fos = null;
	ObjectOutputStream out = null;

	try {
	    if (!tempFile.exists() ? true : FileUtil.deleteFile(tempFile)) {
		fos = new FileOutputStream(tempFile);
		out = new ObjectOutputStream(new GZIPOutputStream(fos));
		out.writeObject(systemAlertsPoliciesMetaData);
		systemAlertsPoliciesMetaDataFileWatcher.updateLastChanged();
	    }
	} catch (Exception e) {
	    log.error("Failed to write system alerts policies metadata file " + tempFile.getAbsolutePath(), e);
	} finally {
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException e) {
		}
	    } else if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e) {
		}
	    }

	    if (tempFile.exists()) {
		try {
		    FileUtil.rename(tempFile, new File(SYSTEM_ALERTS_POLICIES_METADATA_FILE), true);
		} catch (Exception e) {
		    log.error("Failed to rename system alerts policies metadata file from " + tempFile.getAbsolutePath() + " to " + new File(SYSTEM_ALERTS_POLICIES_METADATA_FILE).getAbsolutePath());

		}
	    }

	    if (zalmerioFileLock != null) {
		zalmerioFileLock.releaseFileLock();
		File f = new File(lockFile);
		try {
		    FileUtil.deleteFile(f);
		} catch (IOException e) {
		}
		if (f.exists()) {
		    log.error("Failed to delete lock file " + lockFile);
		}
	    }
	}
    }

    /**
     * Updates the persisted data first, then the live policy object. The second step lets the
     * policy's scheduling check see the new execution time without a reload. A policy id that no
     * longer exists is still written to the metadata.
     */
    public void updateLatestAlertsPolicyMetaData(String alertsPolicyId, long timestamp, long alertId) {
	if (Configuration.getInstance().isCluster()) {
	    synchronized (systemAlertsPoliciesMetaDataFileWatcher) {
		if (systemAlertsPoliciesMetaDataFileWatcher.isFileChanged(true)) {
		    loadSystemAlertsPoliciesMetaData(false);
		}
	    }
	}

	if (print) {
	    System.out.println("updateLatestAlertsPolicyMetaData, alertsPolicyId=" + alertsPolicyId + ", timestamp=" + new Date(timestamp) + ", alertId=" + alertId);
	}

	// Synchronizes on the id string object passed by the caller.
	synchronized (alertsPolicyId) {
	    systemAlertsPoliciesMetaData.updateLatestAlertsPolicyMetaData(alertsPolicyId, timestamp, alertId);
	}

	saveSystemAlertsPoliciesMetaData();

	SystemAlertsPolicy policy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alertsPolicyId);
	if (policy != null) {
	    policy.updateLatestExecutionTimestamp(timestamp);
	}
    }

    /**
     * Answers from the in-memory data only and never checks the file watcher.
     */
    public long getLatestAlertsPolicyExecutionTimestamp(String alertsPolicyId) {
	long latestAlertsPolicyExecutionTimestamp = -1;

	synchronized (alertsPolicyId) {
	    latestAlertsPolicyExecutionTimestamp = systemAlertsPoliciesMetaData.getLatestAlertsPolicyExecutionTimestamp(alertsPolicyId);
	}

	return latestAlertsPolicyExecutionTimestamp;
    }

    /**
     * The generator uses this id as the starting point of its next read, so only alerts after it
     * are batched.
     */
    public long getLatestAlertsPolicyAlertId(String alertsPolicyId) {
	long latestAlertsPolicyAlertId = -1;

	synchronized (alertsPolicyId) {
	    latestAlertsPolicyAlertId = systemAlertsPoliciesMetaData.getLatestAlertsPolicyAlertId(alertsPolicyId);
	}

	return latestAlertsPolicyAlertId;
    }

    /**
     * Uses the default of sending immediate email when the policy allows it.
     */
    public void addAlert(SystemAlert alert) {
	addAlert(alert, true);
    }

    /**
     * Steps: return for a multi alert or an ignored key, check the resend or positive rules, stamp
     * the time, log, apply the template, dispatch to email, SNMP and handlers, update the per key
     * timestamp, and queue the alert for storage when it is the first one for its key or is
     * positive. sendEmail false only blocks the email channel.
     */
    public void addAlert(SystemAlert alert, boolean sendEmail) {
	if (!addAlerts) {
	    return;
	}

	// Each child alert goes through the full path with sendEmail false, so no child sends its own
	// email. At most one combined email covering all the children is sent afterwards.
	if (alert instanceof MultiSystemAlert) {
	    List<SystemAlert> systemAlerts = ((MultiSystemAlert) alert).getSystemAlerts();
	    if (systemAlerts != null) {
		for (int i = 0; i < systemAlerts.size(); i++) {
		    addAlert(systemAlerts.get(i), false);
		}

		if (sendEmail && sendAlertsEmail) {
		    SystemAlertsPolicy systemAlertsPolicy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alert.getAlertsPolicyId());
		    // Scheduled policies get no immediate email; their alerts wait for the generator's
		    // batch.
		    if (systemAlertsPolicy != null && !systemAlertsPolicy.isScheduled()) {
			// With the default setting, the general health option decides. Otherwise a negative
			// multi alert needs isSendEmailAlert and a positive one needs
			// isSendPositiveEmailAlert; for example, a positive multi alert under a policy with
			// only isSendEmailAlert true gets no email.
			if (systemAlertsPolicy.isSendEmailAlertUseDefault() ? ZalmeRioSystemHealth.getInstance().isGeneralAlertsSendEmail()
				: ((!alert.isPositive() && systemAlertsPolicy.isSendEmailAlert()) || alert.isPositive() && systemAlertsPolicy.isSendPositiveEmailAlert())) {
			    // maxAlertId -1 with updateFile false: no repository files are touched, and the
			    // returned response is discarded.
			    sendSystemAlertsEmail(systemAlerts, systemAlertsPolicy, -1l, false);
			}
		    }
		}
	    }

	    return;
	}

	if (shouldIgnoreAlert(alert.getType(), alert.getAlertKey())) {
	    return;
	}

	// A positive alert goes on only if a negative alert is still recorded for its type and key. A
	// negative alert goes through the policy's resend rules.
	if (alert.isPositive()) {
	    if (!shouldSendPositiveAlert(alert.getType(), alert.getKey())) {
		return;
	    }
	} else {
	    if (!shouldSendAlert(alert.getType(), alert.getKey(), alert.getAlertsPolicyId())) {
		return;
	    }
	}

	// -1 means the caller set no creation time. The time is set before logging, templating and
	// sending so that every channel sees the same value.
	if (alert.getCreatedTimestamp() == -1) {
	    alert.setCreatedTimestamp(System.currentTimeMillis());
	}

	if (alert.isWriteToLog()) {
	    writeMessageToAlertLog(alert);
	}

	// Template output replaces the subject, content and basic content only where it is non-empty.
	// Without extra data no template runs, and sendSystemAlertEmail then sends nothing.
	HashMap<String, Object> extraData = alert.getExtraData();
	if (extraData != null) {
	    SystemAlertsTemplateRequest request = new SystemAlertsTemplateRequest();
	    request.setExtraData(extraData);
	    request.setTemplateId(alert.getAlertsTemplateId());

	    SystemAlertsTemplateResult templateResult = generateTemplateResult(request);
	    if (templateResult != null) {
		String subject = templateResult.getSubject();
		String content = templateResult.getContent();
		String basicContent = templateResult.getBasicContent();
		if (subject != null && subject.length() > 0) {
		    alert.setSubject(subject);
		}

		if (content != null && content.length() > 0) {
		    alert.setContent(content);
		}

		if (basicContent != null && !basicContent.isEmpty()) {
		    alert.setBasicContent(basicContent);
		}
	    }
	}

	// Dispatch needs at least one enabled channel and an alert that allows sending. When the
	// alert's policy id has no policy, nothing is dispatched, but the timestamp update and queuing
	// below still happen.
	if ((sendAlertsEmail || sendAlertsSNMP || (alertsHandlers != null && alertsHandlers.length > 0)) && alert.isSendAlert()) {
	    SystemAlertsPolicy systemAlertsPolicy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alert.getAlertsPolicyId());
	    if (systemAlertsPolicy != null) {
		if (sendAlertsEmail && alert.isSendEmail() && sendEmail) {
		    // Starts as false for scheduled policies, which skips every email check that follows.
		    boolean shouldSendEmail = !systemAlertsPolicy.isScheduled();
		    if (shouldSendEmail) {
			if (systemAlertsPolicy.isSendEmailAlertUseDefault()) {
			    shouldSendEmail = ZalmeRioSystemHealth.getInstance().isGeneralAlertsSendEmail();
			} else {
			    if (alert.isPositive()) {
				shouldSendEmail = systemAlertsPolicy.isSendPositiveEmailAlert();
			    } else {
				shouldSendEmail = systemAlertsPolicy.isSendEmailAlert();
			    }
			}
		    }
		    if (shouldSendEmail) {
			sendSystemAlertEmail(alert);
		    }
		}

		// Unlike email, SNMP does not look at whether the policy is scheduled; a scheduled
		// policy's alerts still go out by SNMP at once.
		if (sendAlertsSNMP && alert.isSendSNMP()) {
		    boolean shouldSendSnmp = true;
		    if (systemAlertsPolicy.isSendSNMPAlertUseDefault()) {
			shouldSendSnmp = ZalmeRioSystemHealth.getInstance().isGeneralAlertsSendSNMP();
		    } else {
			if (alert.isPositive()) {
			    shouldSendSnmp = systemAlertsPolicy.isSendPositiveSNMPAlert();
			} else {
			    shouldSendSnmp = systemAlertsPolicy.isSendSNMPAlert();
			}

		    }

		    if (shouldSendSnmp) {
			sendSystemAlertSNMP(alert);
		}
		}

		if (alertsHandlers != null && alertsHandlers.length > 0) {
		    for (int i = 0; i < alertsHandlers.length; i++) {
			SystemAlertsHandler systemAlertsHandler = alertsHandlers[i];
			// A handler is matched to its handler policy by handler id. When the policy holds no
			// entry for a handler, that handler gets every alert, positive or negative.
			SystemAlertsHandlerPolicy systemAlertsHandlerPolicy = systemAlertsPolicy.getSystemAlertsHandlerPolicy(systemAlertsHandler.getId());
			if (systemAlertsHandlerPolicy != null) {
			    if ((!alert.isPositive() && systemAlertsHandlerPolicy.isSendAlert()) || (alert.isPositive() && systemAlertsHandlerPolicy.isSendPositiveAlert())) {
				systemAlertsHandler.sendAlert(alert);
			    }
			} else {
			    systemAlertsHandler.sendAlert(alert);
			}
		    }
		}
	    }
	}
	// A positive alert writes -1, which clears the key. The next negative alert for it then counts
	// as new, because shouldSendAlert returns true for -1.
	long timestamp = alert.getCreatedTimestamp();

	if (alert.isPositive()) {
	    timestamp = -1;
	} else {
	    // A forced alert clears the key first, so the count read below may start over. The real
	    // timestamp is written right after that.
	    if (alert.isForceCreateAlert()) {
		// reset latest alert timestamp
		updateLatestAlertTimestamp(alert.getType(), alert.getKey(), -1);
	    }
	}

	// The count is read before the timestamp update so that the check below sees the state from
	// before this alert.
	int alertsCount = getAlertsCount(alert.getType(), alert.getKey());
	updateLatestAlertTimestamp(alert.getType(), alert.getKey(), timestamp);

	if ((alertsCount <= 0) || alert.isPositive()) {
	    // store only the first alert of the specific type and key, and positive alerts
	    synchronized (systemAlertsToStoreQueue) {
		if (print) {
		    System.out.println("add alert to queue");
		}
		systemAlertsToStoreQueue.add(alert);
		// A value of zero or below makes the listener wait instead of sleeping, so waiters are woken here,
		// also after the interval turned positive while the listener was waiting; a sleeping listener
		// picks the alert up on the next timed pass.
		systemAlertsToStoreQueue.notifyAll();
	    }
	}
    }

    /**
     * Levels outside the four constants are not logged.
     */
    private void writeMessageToAlertLog(SystemAlert alert) {

	switch (alert.getLevel()) {
	case SystemAlertsManager.SYSTEM_ALERT_LEVEL_INFO:
	    systemAlertsLog.info(alert.toString());
	    break;

	case SystemAlertsManager.SYSTEM_ALERT_LEVEL_WARN:
	    systemAlertsLog.warn(alert.toString());
	    break;

	case SystemAlertsManager.SYSTEM_ALERT_LEVEL_ERROR:
	    systemAlertsLog.error(alert.toString());
	    break;

	case SystemAlertsManager.SYSTEM_ALERT_LEVEL_FATAL:
	    systemAlertsLog.fatal(alert.toString());
	    break;
	}

    }

    /**
     * Sends only when a mail configuration exists, the SMTP host is non-empty and is not the
     * placeholder value checked below, and the alert has extra data and a non-empty subject and
     * content. Ignored types count as sent without any mail going out. A successful send marks the
     * alert object sent with the current time.
     */
    private boolean sendSystemAlertEmail(SystemAlert alert) {
	boolean sent = false;

	if (alert != null && alert.isSendEmail()) {
	    MailConfig mailConfig = Configuration.getInstance().getMailConfigurationManager();

	    if (mailConfig != null) {
		String smtpHost = mailConfig.getSmtpHost();
		boolean smtpHostOk = smtpHost.length() > 0 && !smtpHost.equals("my.domain.com");

		if (smtpHostOk) {
		    String subject = alert.getSubject();
		    String content = alert.getContent();
		    HashMap<String, Object> extraData = alert.getExtraData();
		    if (extraData != null && subject != null && subject.length() > 0 && content != null && content.length() > 0) {
			String adminMail = Configuration.getInstance().getMailConfigurationManager().getAdminMail();
			List emailAddresses = new ArrayList();

			populateEmailAddressesList(alert, emailAddresses, adminMail);

			if (emailAddresses.size() > 0) {
                            // The ignore list is checked only after recipients are found, so an
                            // alert with no recipients is never marked sent.
                            HashSet<Integer> alertTypesToIgnore = getAlertTypesToIgnore();
                            if (alertTypesToIgnore.contains(new Integer(alert.getType()))) {
                                // pretend as sent
                                sent = true;
                            } else {
                                if (print) {
				    System.out.println("send alert email, subject=" + subject);
				}

				// The template of the alert decides whether the body is sent as HTML.
				boolean isHtml = systemAlertsTemplatesManager.isHtml(alert.getAlertsTemplateId());

				sent = sendEmailToAddresses(subject, content, emailAddresses, isHtml);
			    }
			}

			if (sent) {
			    alert.setSent(true);
			    alert.setSentTimestamp(System.currentTimeMillis());
			}
		    }
		}
	    }
	}

	return sent;
    }

    /**
     * Adds to the list it is given, in this order: admin, extra data, then policy recipients,
     * skipping addresses already present. The batch email calls it once per alert on one shared
     * list, so every recipient gets a single mail.
     */
    private void populateEmailAddressesList(SystemAlert alert, List emailAddresses, String adminMail) {

	// The property is read on each call, so changes apply without a restart.
	boolean sendToAdmin = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.sendToAdmin", true);
	if ((sendToAdmin && alert.isSendToAdmin()) && adminMail != null && adminMail.length() > 0 && !emailAddresses.contains(adminMail)) {
	    emailAddresses.add(adminMail);
	}

	// add recipients from extra data
	if (alert.getExtraData() != null) {
	    Object emailAddressesObj = alert.getExtraData().get("ALERT_EMAIL_ADDRESSES");

	    List tmp = null;
	    if (emailAddressesObj instanceof List) {
		tmp = (List) emailAddressesObj;
	    } else if (emailAddressesObj instanceof String) {
		// The string is split on ";" without trimming, so a string of two addresses joined by "; "
		// gives a second entry that begins with a space.
		String[] emailAddressesArr = ((String) emailAddressesObj).split(";");
		tmp = new ArrayList<String>();
		for (int i = 0; i < emailAddressesArr.length; i++) {
		    tmp.add(emailAddressesArr[i]);
		}
	    }

	    if (tmp != null) {
		String mailRecipient = null;
		for (int i = 0; i < tmp.size(); i++) {
		    // The cast needs every element of a List value to be a String.
		    mailRecipient = (String) tmp.get(i);
		    if (!emailAddresses.contains(mailRecipient)) {
			emailAddresses.add(mailRecipient);
		    }
		}
	    }
	}

	SystemAlertsPolicy systemAlertsPolicy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alert.getAlertsPolicyId());
	if (systemAlertsPolicy != null) {
	    // add recipients from policy
	    List<String> mailRecipientsList = systemAlertsPolicy.getMailRecipientsList();
	    if (mailRecipientsList != null && mailRecipientsList.size() > 0) {
		String mailRecipient = null;
		for (int i = 0; i < mailRecipientsList.size(); i++) {
		    mailRecipient = mailRecipientsList.get(i);
		    if (!emailAddresses.contains(mailRecipient)) {
			emailAddresses.add(mailRecipient);
		    }
		}
	    }
	}
    }

    /**
     * Sends one mail per recipient. The sender is the configured system address; if that is blank,
     * the first recipient becomes the sender of every mail in the loop, since fromAccount is set
     * only while it is null.
     */
    private boolean sendEmailToAddresses(String subject, String content, List emailAddresses, boolean isHtml) {
	boolean sent = false;
	if (emailAddresses != null && emailAddresses.size() > 0) {
	    String to = null;

	    String systemMailAddress = Configuration.getInstance().getMailConfigurationManager().getSystemMailAddress();
	    MailAccount fromAccount = null;
	    if (systemMailAddress != null && systemMailAddress.trim().length() > 0) {
		fromAccount = new MailAccount();
		fromAccount.setMailAddress(systemMailAddress);
	    }

	    for (int i = 0; i < emailAddresses.size(); i++) {
		to = (String) emailAddresses.get(i);
		MailAccount toAccount = new MailAccount();
		toAccount.setMailAddress(to);

		if (fromAccount == null) {
		    fromAccount = toAccount;
		}
		// Send failures are logged; sent is true when at least one recipient was sent to.
		try {
		    PostOffice.sendMail(fromAccount, toAccount, subject, content, isHtml);
		    sent = true;
		} catch (Exception e) {
		    log.error("Failed to send system alerts email to " + to, e);
		}
	    }
	}

	return sent;
    }

    /**
     * A null template id becomes the default template. In a cluster a handler registered under the
     * id plus "_cluster" wins over the plain one. Returns null when neither id has a handler.
     */
    public SystemAlertsTemplateResult generateTemplateResult(SystemAlertsTemplateRequest request) {
	if (request.getTemplateId() == null) {
	    request.setTemplateId("DefaultSystemAlertsTemplate");
	}

	String systemAlertsTemplateId = request.getTemplateId();

	SystemAlertsTemplateHandler handler = null;
	if (Configuration.getInstance().isCluster()) {
	    handler = systemAlertsTemplatesManager.getSystemAlertsTemplateHandler(systemAlertsTemplateId + "_cluster");
	}
	if (handler == null) {
	    handler = systemAlertsTemplatesManager.getSystemAlertsTemplateHandler(systemAlertsTemplateId);
	}

	if (handler != null) {
	    return handler.generateTemplateResult(request);
	}

	return null;
    }

    /**
     * Returns true when the type is on the ignore list or when the agent reports ok. A null agent,
     * meaning no SNMP configuration or account, gives false.
     */
    private boolean sendSystemAlertSNMP(SystemAlert alert) {
	boolean sent = false;
	if (alert != null && alert.isSendSNMP()) {
	    HashSet<Integer> alertTypesToIgnore = getAlertTypesToIgnore();
	    if (alertTypesToIgnore.contains(new Integer(alert.getType()))) {
		// pretend as sent
		sent = true;
	    } else {
		// The agent is built fresh for each alert, so its variables carry that alert's values.
		SNMPAgent snmpAgent = createSNMPAgent(alert);
		if (snmpAgent != null) {
		    SNMPAgentResult result = snmpAgent.execute();
		    if (result.isOk()) {
			sent = true;
		    }
		}
	    }
	}
	return sent;
    }

    /**
     * Returns null without an SNMP configuration or account. Without a "systemAlerts" SNMP
     * configuration it still returns an agent, but sets no OID, community or variables on it.
     */
    private SNMPAgent createSNMPAgent(SystemAlert alert) {
	SNMPConfig snmpConfig = Configuration.getInstance().getSNMPConfigurationManager();
	if (snmpConfig == null) {
	    return null;
	}

	SNMPAccount snmpAccount = snmpConfig.getSnmpAccount();
	if (snmpAccount == null) {
	    return null;
	}

	SNMPAgent snmpAgent = new SNMPAgent(snmpAccount);
	SNMPConfiguration snmpConfiguration = snmpConfig.getSnmpConfiguration("systemAlerts");
	if (snmpConfiguration != null) {
	    snmpAgent.setSnmpOid(snmpConfiguration.getOid());
	    snmpAgent.setSnmpCommunity(snmpConfiguration.getCommunity());

	    SNMPTaskVariable[] snmpTaskVariables = snmpConfiguration.getPredefinedSnmpTaskVariables();
	    updateSNMPAgentTaskVariables(alert, snmpAgent, snmpTaskVariables);
	}

	return snmpAgent;
    }

    /**
     * Only enabled SystemAlertSNMPVariable entries are used, and each is copied, so the predefined
     * variables keep their configured messages. A known key takes its text from the alert; an
     * unknown key, or a value that is null, falls back to the configured message.
     */
    private void updateSNMPAgentTaskVariables(SystemAlert alert, SNMPAgent snmpAgent, SNMPTaskVariable[] snmpTaskVariables) {
	List<SNMPTaskVariable> list = new ArrayList<SNMPTaskVariable>();

	if (snmpTaskVariables != null) {
	    for (int i = 0; i < snmpTaskVariables.length; i++) {

		SNMPTaskVariable snmpTaskVariable = snmpTaskVariables[i];
		if ((snmpTaskVariable instanceof SystemAlertSNMPVariable) && ((SystemAlertSNMPVariable) snmpTaskVariable).isEnabled()) {
		    SystemAlertSNMPVariable systemAlertVariable = (SystemAlertSNMPVariable) snmpTaskVariable;
		    SystemAlertSNMPVariable variable = new SystemAlertSNMPVariable(systemAlertVariable);

		    String message = null;

		    String key = variable.getKey();
		    if (key != null) {
			if (key.equals("alertKey")) {
			    message = alert.getKey();
			} else if (key.equals("alertTime")) {
			    SimpleDateFormat sdf = new SimpleDateFormat(SNMPAgent.DEFAULT_DATE_FORMAT);
			    // The created time, as a date string in the agent's default format. A creation
			    // time still at -1 formats as one millisecond before the epoch.
			    message = sdf.format(new Date(alert.getCreatedTimestamp()));
			} else if (key.equals("alertLevel")) {
			    message = getAlertLevelDisplayString(alert.getLevel());
			} else if (key.equals("alertType")) {
			    message = getAlertTypeDisplayString(alert.getType());
			} else if (key.equals("alertPositiveType")) {
			    // The positive flag is turned into the positive type code first, then into its
			    // label.
			    int positiveType = (alert.isPositive() ? SYSTEM_ALERT_POSITIVE_TYPE_POSITIVE : SYSTEM_ALERT_POSITIVE_TYPE_NEGATIVE);
			    message = getAlertPositiveTypeDisplayString(positiveType);
			} else if (key.equals("alertMachineNameUid")) {
			    message = alert.getMachineNameUid();
			} else if (key.equals("alertSubject")) {
			    message = alert.getSubject();
			}
		    }

		    if (message == null) {
			message = variable.getMessage();
		    }
		    variable.setMessage(message);
		    list.add(variable);
		}

	    }
	}
	// Set even when the list is empty, so the agent then has an empty variable array.
	snmpAgent.setSnmpTaskVariables(list.toArray(new SNMPTaskVariable[list.size()]));
    }

    /**
     * One file handler serves the whole batch, and only the last write commits; with three alerts,
     * storeSystemAlert commits at index 2. If init fails, the batch is logged and dropped, because
     * the listener has already cleared it from the queue.
     */
    private void storeSystemAlerts(List<SystemAlert> systemAlerts) {
	int numberOfAlerts = systemAlerts.size();

	FilePersistencyFactory factory = FilePersistencyFactory.getFilePersistencyFactory("SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE");
	ZalmeRioSystemAlertFileHandler fileHandler = new ZalmeRioSystemAlertFileHandler();
	fileHandler.setDirectory(SystemAlertsRepository.SYSTEM_ALERTS_FILES_FOLDER);
	fileHandler.setFactory(factory);
	boolean isInit = fileHandler.init();

	if (isInit) {
	    for (int i = 0; i < numberOfAlerts; i++) {
		SystemAlert alert = systemAlerts.get(i);
		boolean commitAfterWrite = (i == numberOfAlerts - 1);
		storeSystemAlert(alert, fileHandler, commitAfterWrite);
	    }
	} else {
	    log.error("Failed to init ZalmeRioSystemAlertFileHandler");
	}
    }

    private void storeSystemAlert(SystemAlert alert, ZalmeRioSystemAlertFileHandler fileHandler, boolean commitAfterWrite) {
	SystemAlertsRepository systemAlertsRepository = new SystemAlertsRepository();
	systemAlertsRepository.storeAlert(alert, fileHandler, commitAfterWrite);
    }

    public SystemAlertsRepositoryResponse getAlerts(SystemAlertsFilter filter) {
	SystemAlertsRepository systemAlertsRepository = new SystemAlertsRepository();
	return systemAlertsRepository.getSystemAlerts(filter);
    }

    /**
     * Builds a read-last filter. A UI date string of the form value, underscore, unit becomes a
     * relative date filter; for "3_x", value 3 and unit "x" are parsed. A value that fails to
     * parse stays -1 and no date filter is set. Returns null when the unit has a length but no
     * time type.
     */
    public SystemAlertsRepositoryResponse getLatestAlerts(int numberOfAlerts, boolean readData, SystemHealthSystemAlertsUIRequestFilter uiFilter) {
	SystemAlertsFilter filter = new SystemAlertsFilter();

	filter.setReadLast(true);
	filter.setNumberOfAlerts(numberOfAlerts);

	if (uiFilter != null) {
	    String dateFilterStr = uiFilter.getDateFilterStr();
	    if (dateFilterStr != null && dateFilterStr.length() > 0) {
		DateFilter df = null;

		// The underscore must come after at least one character; at index 0 or when missing, no
		// date filter is built.
		int index = dateFilterStr.indexOf("_");
		if (index > 0) {
		    String valueStr = dateFilterStr.substring(0, index);
		    long value = -1;
		    try {
			value = Long.parseLong(valueStr);
		    } catch (Throwable e) {

		    }

		    String unitStr = dateFilterStr.substring(index + 1);
		    long timeUnit = DateUtil.getTimeUnitByDesc(unitStr);

		    if (value > 0 && timeUnit > 0) {
			df = new DateFilter();
			df.setTimeOpType(1);

			int timeType = getDateFilterTimeType(unitStr);
			if (timeType == -1) {
			    return null;
			}
			df.setTimeType(timeType);

			df.setTimeGap(value);

			df.updateMinTime();
			filter.setDateFilter(df);
		    }
		}
	    }

	    filter.setLevel(uiFilter.getLevel());
	    filter.setPositiveType(uiFilter.getPositiveType());
	    filter.setSubject(uiFilter.getSubject());
	    filter.setReverse(uiFilter.isReverse());
	    filter.setAlertTypes(uiFilter.getAlertTypes());
	    filter.setExcludeClosedAlerts(uiFilter.isExcludeClosedAlerts());
	    filter.setExcludeIgnoredAlerts(uiFilter.isExcludeIgnoredAlerts());
	}

	filter.setReadData(readData);

	return getLatestAlerts(filter);
    }

    /**
     * Maps a unit name to a DateFilter time type by comparing the unit's length in milliseconds
     * with the DateUtil constants. Unknown units, and lengths that match none of them, give -1.
     */
    protected int getDateFilterTimeType(String timeUnit) {
	long timeUnitMs = DateUtil.getTimeUnitByDesc(timeUnit);
	if (timeUnitMs == -1) {
	    return -1;
	} else if (timeUnitMs == DateUtil.DAY) {
	    return 0;
	} else if (timeUnitMs == DateUtil.MINUTE) {
	    return 1;
	} else if (timeUnitMs == DateUtil.HOUR) {
	    return 2;
	} else if (timeUnitMs == DateUtil.WEEK) {
	    return DateFilter.TIME_TYPE_WEEKS;
	} else if (timeUnitMs == DateUtil.MONTH) {
	    return DateFilter.TIME_TYPE_MONTHS;
	} else if (timeUnitMs == DateUtil.YEAR) {
	    return DateFilter.TIME_TYPE_YEARS;
	}

	return -1;
    }

    /**
     * Each call reads through a new repository object.
     */
    public SystemAlertsRepositoryResponse getLatestAlerts(SystemAlertsFilter filter) {
	SystemAlertsRepository systemAlertsRepository = new SystemAlertsRepository();
	return systemAlertsRepository.getSystemAlerts(filter);
    }

    /**
     * Resolves the policy from the filter's numeric id; without a policy nothing happens.
     * Otherwise the current time is always stored as the policy's execution time, even when
     * nothing was read or sent, along with maxAlertId, which stays -1 unless the batch email went
     * out.
     */
    private void sendAlertsByPolicy(SystemAlertsFilter filter) {
	int alertsPolicyIdInt = filter.getAlertsPolicyIdInt();
	String alertsPolicyId = systemAlertsPoliciesManager.getSystemAlertsPolicyId(alertsPolicyIdInt);
	SystemAlertsPolicy alertsPolicy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alertsPolicyId);
	if (alertsPolicy == null) {
	    return;
	}

	boolean sent = false;
	long maxAlertId = -1;
	SystemAlertsRepository repository = getAlertsRepository(filter);
	if (repository != null) {
	    SystemAlertsRepositoryResponse response = repository.getSystemAlerts();
	    if (response != null) {
		List<SystemAlert> systemAlerts = response.getSystemAlerts();
		// updateFile true makes the batch send mark the included alerts as sent in the repository
		// files.
		SendSystemAlertsResponse sendResponse = sendSystemAlertsEmail(systemAlerts, alertsPolicy, response.getMaxAlertId(), true);
		if (sendResponse != null) {
		    sent = sendResponse.sent;
		    maxAlertId = sendResponse.maxAlertId;
		}
	    }
	}

	updateLatestAlertsPolicyMetaData(alertsPolicyId, System.currentTimeMillis(), maxAlertId);
    }

    /**
     * Renders every given alert into one HTML mail through the "ScheduledSystemAlertsTemplate"
     * template and sends it to the union of the qualifying alerts' recipients. The response
     * reports sent only when at least one recipient was sent to, and carries maxAlertId only when
     * it was sent and the id given was not -1.
     */
    private SendSystemAlertsResponse sendSystemAlertsEmail(List<SystemAlert> systemAlerts, SystemAlertsPolicy alertsPolicy, long maxAlertId, boolean updateFile) {
	SendSystemAlertsResponse response = new SendSystemAlertsResponse();
	if (systemAlerts != null) {
	    HashMap<String, Object> extraData = new HashMap<String, Object>();
	    // The policy name is handed to the template wrapped in single quotes.
	    extraData.put("POLICY_NAME", "'" + alertsPolicy.getName() + "'");
	    extraData.put("systemAlerts", systemAlerts);

	    SystemAlertsTemplateRequest request = new SystemAlertsTemplateRequest();
	    request.setExtraData(extraData);
	    request.setTemplateId("ScheduledSystemAlertsTemplate");

	    SystemAlertsTemplateResult templateResult = generateTemplateResult(request);
	    if (templateResult != null) {
		String subject = templateResult.getSubject();
		String content = templateResult.getContent();

		if (subject != null && subject.length() > 0 && content != null && content.length() > 0) {
		    boolean isInit = false;
		    ZalmeRioSystemAlertFileHandler fileHandler = null;
		    // With updateFile false no file handler is built, so alerts are never marked sent in
		    // the files.
		    if (updateFile) {
			FilePersistencyFactory factory = FilePersistencyFactory.getFilePersistencyFactory("SYSTEM_ALERT_FILE_PERSISTENCY_FACTORY_TYPE");
			fileHandler = new ZalmeRioSystemAlertFileHandler();
			fileHandler.setDirectory(SystemAlertsRepository.SYSTEM_ALERTS_FILES_FOLDER);
			fileHandler.setFactory(factory);
			isInit = fileHandler.init();

			if (!isInit) {
			    log.error("Failed to init ZalmeRioSystemAlertFileHandler");
			}
		    } else {
			isInit = true;
		    }

		    if (isInit) {
			String adminMail = Configuration.getInstance().getMailConfigurationManager().getAdminMail();
			List emailAddresses = new ArrayList();

			SystemAlert systemAlert = null;
			HashSet<Integer> alertTypesToIgnore = getAlertTypesToIgnore();

			for (int i = 0; i < systemAlerts.size(); i++) {
			    systemAlert = systemAlerts.get(i);
			    // Alerts of ignored types, or ones already marked sent, add no recipients, but
			    // they still appear in the rendered content.
			    if (systemAlert.isSendAlert() && systemAlert.isSendEmail() && !systemAlert.isSent() && !alertTypesToIgnore.contains(new Integer(systemAlert.getType()))) {
				populateEmailAddressesList(systemAlert, emailAddresses, adminMail);
			    }
			}

			// If no alert qualifies the address list is empty and nothing is sent, and no alert is
			// marked sent.
			boolean sent = sendEmailToAddresses(subject, content, emailAddresses, true);
			if (sent && fileHandler != null) {
			    for (int i = 0; i < systemAlerts.size(); i++) {
				systemAlert = systemAlerts.get(i);
				// Alerts are marked sent in the files only after the mail is sent, so a failed send is
				// retried.
				if (systemAlert.isSendAlert() && systemAlert.isSendEmail() && !systemAlert.isSent()) {
				    updateSystemAlertSent(systemAlert, System.currentTimeMillis(), fileHandler);
				}
			    }
			}
			if (sent && maxAlertId != -1) {
			    response.maxAlertId = maxAlertId;
			}

			response.sent = sent;
		    }
		}
	    }
	}

	return response;
    }

    /**
     * Defaults mean not sent and no alert id.
     */
    static class SendSystemAlertsResponse {
	boolean sent = false;
	long maxAlertId = -1;
    }

    /**
     * Read from the properties on each call. Entries are split on commas and parsed as integers,
     * and any that fail to parse are skipped: "5,6" gives {5, 6}, but "5, 6" gives only {5},
     * because " 6" does not parse.
     */
    private HashSet<Integer> getAlertTypesToIgnore() {
	HashSet<Integer> alertTypesToIgnore = new HashSet<Integer>();

	String alertTypesToIgnoreStr = Configuration.getInstance().getPropertiesManager().getProperty("alerts.system.alertTypesToIgnore");
	if (alertTypesToIgnoreStr != null) {
	    String[] alertTypesToIgnoreArr = alertTypesToIgnoreStr.split(",");
	    String tmp = null;
	    for (int i = 0; i < alertTypesToIgnoreArr.length; i++) {
		tmp = alertTypesToIgnoreArr[i];
		try {
		    Integer alertTypesToIgnoreInteger = new Integer(tmp);
		    alertTypesToIgnore.add(alertTypesToIgnoreInteger);
		} catch (Exception e) {

		}
	    }
	}

	return alertTypesToIgnore;
    }

    private SystemAlertsRepository getAlertsRepository(SystemAlertsFilter filter) {
	return new SystemAlertsRepository(filter);
    }

    /**
     * Writes the sent flag and time through the given file handler, which the batch sender opened.
     */
    private void updateSystemAlertSent(SystemAlert alert, long sentTimestamp, ZalmeRioSystemAlertFileHandler fileHandler) {
	if (print) {
	    System.out.println("updateSystemAlertSent, alertId=" + alert.getId());
	}
	SystemAlertsRepository systemAlertsRepository = new SystemAlertsRepository();
	systemAlertsRepository.updateSystemAlertSent(alert, sentTimestamp, fileHandler);
    }

    /**
     * First deletes the stored alerts through the repository, then drops each metadata key whose
     * latest alert is older than timeToKeep milliseconds. For example, with a keep time of one
     * day, a key last alerted two days ago is removed and can alert again as new. The file is
     * saved only if some key was removed.
     */
    public void deleteAlerts(long timeToKeep) {
	SystemAlertsRepository systemAlertsRepository = new SystemAlertsRepository();
	systemAlertsRepository.deleteAlerts(timeToKeep); // deletes the actual alerts

	HashMap<String, SystemAlertMetaData> allSystemAlertMetaDatas = systemAlertsMetaData.getAllSystemAlertMetaDatas();
	Iterator<SystemAlertMetaData> it = allSystemAlertMetaDatas.values().iterator();
	SystemAlertMetaData alertMetaData = null;
	long now = System.currentTimeMillis();
	boolean needToSave = false;
	while (it.hasNext()) {
	    alertMetaData = it.next();
	    if ((now - alertMetaData.getMaxAlertTimestamp()) > timeToKeep) {
		systemAlertsMetaData.removeLatestAlertTimestamp(alertMetaData.getKey());
		needToSave = true;
	    }
	}

	if (needToSave) {
	    saveSystemAlertsMetaData();
	}
    }

    /**
     * Ignored keys give false and keys with no recorded alert give true. A missing policy also
     * gives true, with an error logged. Otherwise the policy decides from the last alert time, but
     * only if it allows resending.
     */
    public boolean shouldSendAlert(int type, String key, String alertsPolicyId) {

	if (shouldIgnoreAlert(type, key)) {
	    return false;
	}

	long latestAlertTimestamp = getLatestAlertTimestamp(type, key);
	if (latestAlertTimestamp == -1) {
	    return true;
	}

	SystemAlertsPolicy policy = systemAlertsPoliciesManager.getSystemAlertsPolicy(alertsPolicyId);
	if (policy == null) {
	    log.error("System alerts policy doesn't exist for id " + alertsPolicyId + ", shouldSendAlert will return true");
	    return true;
	}

	if (policy.isAllowResendAlert()) {
	    return policy.shouldSendAlert(latestAlertTimestamp);
	}

	return false;
    }

    /**
     * A positive alert is worth sending only while a negative one is recorded for the same type
     * and key.
     */
    public boolean shouldSendPositiveAlert(int type, String key) {
	if (shouldIgnoreAlert(type, key)) {
	    return false;
	}

	// if there was an alert then it we should send the postive alert
	long latestAlertTimestamp = getLatestAlertTimestamp(type, key);
	return latestAlertTimestamp != -1;
    }

    /**
     * An exception for the type and key silences that key in addAlert and in both should-send
     * checks.
     */
    public boolean shouldIgnoreAlert(int type, String key) {
	return systemAlertsExceptionsManager.isExceptionExists(type, key);
    }

    /**
     * The exception is saved at once, and both add and remove persist before returning.
     */
    public void addIgnoreAlert(int type, String key, String description) {
	systemAlertsExceptionsManager.addSystemAlertsException(type, key, description);
	systemAlertsExceptionsManager.save();
    }

    public void removeIgnoreAlert(int type, String key) {
	systemAlertsExceptionsManager.removeSystemAlertsException(type, key);
	systemAlertsExceptionsManager.save();
    }

    /**
     * Rereads the properties on every call. A change of the email flag starts the generator, when
     * the node is master, or stops it. File reloads and the policy and exception manager checks
     * run only in a cluster; a single node reloads nothing here.
     */
    public synchronized void checkForUpdate() {
	blockingQueueInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("alerts.system.blockingQueueInterval", 5000);
	addAlerts = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.addAlerts", true);

	boolean prevSndAlertsEmail = sendAlertsEmail;

	sendAlertsEmail = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.sendAlertsEmail", true);
	if (sendAlertsEmail != prevSndAlertsEmail) {
	    if (sendAlertsEmail && Configuration.getInstance().isMaster()) {
		initSystemAlertsGenerator();
	    } else {
		disposeSystemAlertsGenerator();
	    }
	}

	sendAlertsSNMP = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("alerts.system.sendAlertsSNMP", true);

	if (Configuration.getInstance().isCluster()) {
	    if (systemAlertsFactoriesConfigFileWatcher.isFileChanged(true)) {
		loadAlertsHandlerFactories();
	    }

	    if (systemAlertsMetaDataFileWatcher.isFileChanged(true)) {
		loadSystemAlertsMetaData();
	    }

	    if (systemAlertsPoliciesMetaDataFileWatcher.isFileChanged(true)) {
		loadSystemAlertsPoliciesMetaData(false);
	    }

	    systemAlertsPoliciesManager.checkForUpdate();
	    systemAlertsExceptionsManager.checkForUpdate();
	}
    }
    
    /**
     * Follows only the master role: a master without a generator starts one, and any other node
     * stops its own. The email flag is not consulted.
     */
    public void updateSystemAlertsScheduler() {
	if(Configuration.getInstance().isMaster()) {
	    if(systemAlertsGenerator == null) {
		initSystemAlertsGenerator();
	    }
	} else {
	    if(systemAlertsGenerator != null) {
		disposeSystemAlertsGenerator();
	    }
	}
    }
    
    /**
     * Reloads the factories from the XML and then records this reload on the config watcher.
     */
    public void resetHandlers() {
	loadAlertsHandlerFactories();
	systemAlertsFactoriesConfigFileWatcher.updateLastChanged();
    }
    
    /**
     * A missing file is only created empty. An existing file is overwritten with a new root
     * element that holds one element per saveable factory, built by each factory's
     * getConfiguration.
     */
    private void saveAlertHandlerFactories() {
	File file = new File(ALERTS_HANDLER_FACTORIES_CONFIG_PATH);
	if (!file.exists()) {
	    try {
		boolean created = file.createNewFile();
		if (!created) {
		    log.error("Could not create 'alertsHandlers.xml' file");
		}
	    } catch (IOException e) {
		log.error("Could not create 'alertsHandlers.xml' file", e);
	    }
	} else {
	    try {
		Document doc = XMLUtil.buildXml();
		Element elem = doc.createElement("Zalmerio");
		SystemAlertsHandlerFactory[] factories = getAlertsHandlerFactories();

		for (SystemAlertsHandlerFactory factory : factories) {
		    if (!factory.isSaveable()) {
			continue;
		    }
		    Element alertElem = doc.createElement("AlertsHandlerFactory");
		    Element resElem = factory.getConfiguration(alertElem);
		    if (resElem != null) {
			elem.appendChild(resElem);
		    }
		}

		doc.appendChild(elem);
		XMLUtil.saveXml(doc, file);
	    } catch (Exception e) {
		log.error("Error occuer while trying to create 'alertsHandler.xml'", e);
	    }
	}
    }

    /**
     * Builds the new handlers and map in local collections and assigns both fields at the end, so
     * readers see either the old set or the new one. A missing file, a missing root element or no
     * factory elements leave the current handlers unchanged.
     */
    private void loadAlertsHandlerFactories() {
	File file = new File(ALERTS_HANDLER_FACTORIES_CONFIG_PATH);
	if (file.exists()) {
	    Document doc = XMLUtil.parseXML(file.getAbsolutePath());

	    Element elem = doc.getDocumentElement();
	    if (elem != null) {
		List<Element> list = XMLUtil.getChildsElementsByTagName(elem, "AlertsHandlerFactory");
		if (list != null && list.size() > 0) {
		    List<SystemAlertsHandlerFactory> factoriesList = new ArrayList<SystemAlertsHandlerFactory>();
		    for (int i = 0; i < list.size(); i++) {
		        Element e = list.get(i);
			// Elements whose created object is not a SystemAlertsHandlerFactory are skipped.
			Object o = Configurator.createInstance(e);
			if (o instanceof SystemAlertsHandlerFactory) {
			    SystemAlertsHandlerFactory systemAlertsHandlerFactory = (SystemAlertsHandlerFactory) o;
			    systemAlertsHandlerFactory.setConfiguration(e);
			    factoriesList.add(systemAlertsHandlerFactory);
			}
		    }

		    SystemAlertsHandlerFactory[] alertsHandlerFactories = factoriesList.toArray(new SystemAlertsHandlerFactory[factoriesList.size()]);

		    HashMap<String, SystemAlertsHandlerFactory> alertsHandlerFactoriesMapTmp = new HashMap<String, SystemAlertsHandlerFactory>();
		    List<SystemAlertsHandler> alertsHandlersList = new ArrayList<SystemAlertsHandler>();

		    for (int i = 0; i < alertsHandlerFactories.length; i++) {
			// A factory that creates no handler still goes into the map, so it can be looked up by
			// id even though it never receives alerts.
			SystemAlertsHandler systemAlertsHandler = alertsHandlerFactories[i].createSystemAlertsHandler();
			if (systemAlertsHandler != null) {
			    alertsHandlersList.add(systemAlertsHandler);
			}

			alertsHandlerFactoriesMapTmp.put(alertsHandlerFactories[i].getId(), alertsHandlerFactories[i]);
			if(alertsHandlerFactories[i] instanceof SystemAlertPluginHandlerFactory) {
			    SystemAlertPluginHandlerFactory systemAlertPluginHandlerFactory = (SystemAlertPluginHandlerFactory) alertsHandlerFactories[i];
			    alertsHandlerFactoriesMapTmp.put(systemAlertPluginHandlerFactory.getPluginKey().toJsonString(), systemAlertPluginHandlerFactory);
			}
		    }

		    alertsHandlers = alertsHandlersList.toArray(new SystemAlertsHandler[alertsHandlersList.size()]);
		    alertsHandlerFactoriesMap = alertsHandlerFactoriesMapTmp;
		}
	    }
	}
    }

    /**
     * Installs only this factory's handler, then reloads from the XML, which replaces both fields
     * again whenever the file holds factory elements. The result tells only whether the factory
     * created a handler.
     */
    public boolean addSystemAlertsHandlerFactory(SystemAlertsHandlerFactory systemAlertsHandlerFactory) {
	boolean result = false;
	HashMap<String, SystemAlertsHandlerFactory> alertsHandlerFactoriesMapTmp = new HashMap<String, SystemAlertsHandlerFactory>();
	List<SystemAlertsHandler> alertsHandlersList = new ArrayList<SystemAlertsHandler>();
	SystemAlertsHandler systemAlertsHandler = systemAlertsHandlerFactory.createSystemAlertsHandler();

	if (systemAlertsHandler != null) {
	    alertsHandlersList.add(systemAlertsHandler);
	    alertsHandlerFactoriesMapTmp.put(systemAlertsHandlerFactory.getId(), systemAlertsHandlerFactory);
	    if (systemAlertsHandlerFactory instanceof SystemAlertPluginHandlerFactory) {
		SystemAlertPluginHandlerFactory systemAlertPluginHandlerFactory = (SystemAlertPluginHandlerFactory) systemAlertsHandlerFactory;
		alertsHandlerFactoriesMapTmp.put(systemAlertPluginHandlerFactory.getPluginKey().toJsonString(), systemAlertPluginHandlerFactory);
	    }

	    alertsHandlers = alertsHandlersList.toArray(new SystemAlertsHandler[alertsHandlersList.size()]);
	    alertsHandlerFactoriesMap = alertsHandlerFactoriesMapTmp;
	    result = true;
	}
	
	loadAlertsHandlerFactories();
	return result;
    }

    /**
     * Looks each handler up in the map by the handler's id, so a handler appears here only if its
     * id matches a factory key. Returns null when there are no handlers.
     */
    public SystemAlertsHandlerFactory[] getAlertsHandlerFactories() {
	if (alertsHandlers != null && alertsHandlers.length > 0) {
	    List<SystemAlertsHandlerFactory> list = new ArrayList<SystemAlertsHandlerFactory>();
	    SystemAlertsHandlerFactory systemAlertsHandlerFactory = null;

	    for (int i = 0; i < alertsHandlers.length; i++) {
		systemAlertsHandlerFactory = getSystemAlertsHandlerFactory(alertsHandlers[i].getId());
		if (systemAlertsHandlerFactory != null) {
		    list.add(systemAlertsHandlerFactory);
		}
	    }

	    return list.toArray(new SystemAlertsHandlerFactory[list.size()]);
	}

	return null;
    }

    public SystemAlertsHandlerFactory getSystemAlertsHandlerFactory(String id) {
	if (alertsHandlerFactoriesMap != null) {
	    return alertsHandlerFactoriesMap.get(id);
	}

	return null;
    }
    
    /**
     * Does nothing when a generator is already running or scheduled tasks may not run, so repeated
     * calls start at most one thread.
     */
    private void initSystemAlertsGenerator() {
	    if (systemAlertsGenerator == null) {
		if (Configuration.canRunScheduledTasks()) {
		    systemAlertsGenerator = new SystemAlertsGenerator();
		    systemAlertsGenerator.start();
		}
	    }
    }
    
    private void disposeSystemAlertsGenerator() {
	if (systemAlertsGenerator != null) {
	    systemAlertsGenerator.cancel();
	    systemAlertsGenerator.interrupt();
	    systemAlertsGenerator = null;
	}	
    }
    
    public SystemAlertPluginSaver getPluginSaver() {
    	return pluginSaver;
    }
    
    /**
     * Appends a plugin handler factory to the handler XML and makes the manager reload its
     * handlers.
     */
    public class SystemAlertPluginSaver {

	private final Logger log = Logger.getLogger(SystemAlertPluginSaver.class);
	/**
	 * Kept as a field and opened again on each save; the finally block closes it.
	 */
	private FileInputStream fis;
	
	
	/**
	 * The reload runs only after the XML was parsed and saved. A missing file is logged and
	 * nothing changes.
	 */
	public void savePluginAlertFactory(String id, String name, String desc, PluginKey key, String userData) {
	       
	    SystemAlertPluginHandlerFactory pluginFactory = new SystemAlertPluginHandlerFactory();
	    pluginFactory.setUserData(userData);
	    pluginFactory.setPluginKey(key);
	    pluginFactory.setId(id);
	    pluginFactory.setName(name);
	    pluginFactory.setDesc(desc);
	    boolean success = false;
	    try {
		// read XML to Document 
		File alertsFile = new File(ALERTS_HANDLER_FACTORIES_CONFIG_PATH);
		Document doc = null;
		fis = new FileInputStream(alertsFile);
		doc = XMLUtil.parseXML(fis);
		Element mainElem = doc.getDocumentElement();
		
		
		Element elem = doc.createElement("AlertsHandlerFactory");
		// The factory writes its configuration into the new element, which is then appended under
		// the existing root.
		pluginFactory.getConfiguration(elem);
		mainElem.appendChild(elem);
		
		XMLUtil.saveXml(doc, alertsFile);
		success = true;
		
	    } catch (FileNotFoundException e) {
		log.error("System alerts handler configuration file was not found", e);
	    } catch (Exception e) {
		log.error("Error occur while trying to save " + ALERTS_HANDLER_FACTORIES_CONFIG_PATH + " file", e);
	    } finally {
		try {
		    if (fis != null) {
			fis.close();
		    }
		} catch (IOException e) {
		    log.error("Could not close FileInputStream for " + ALERTS_HANDLER_FACTORIES_CONFIG_PATH, e);
		}
	    }
	    if (success) {
		SystemAlertsManager.getInstance().resetHandlers();
	    }
	    
	}	
	
	public void delete(String id) {
	}
	
    }
    
    /**
     * Drains the queue in batches. The queue is cloned and cleared while its lock is held, and the
     * slow file writes run outside the lock, so addAlert is not blocked while they run.
     */
    class SystemAlertsToStoreQueueListener extends Thread {
	boolean cancel = false;

	public void run() {
	    while (!cancel) {
		List<SystemAlert> systemAlerts = null;
		synchronized (systemAlertsToStoreQueue) {
		    if (!systemAlertsToStoreQueue.isEmpty()) {
			systemAlerts = (List<SystemAlert>) systemAlertsToStoreQueue.clone();
			systemAlertsToStoreQueue.clear();
		    }
		}

		if (systemAlerts != null) {
		    storeSystemAlerts(systemAlerts);
		}

		try {
		    // The interval is read on each pass, so a change made by checkForUpdate applies after
		    // the current sleep.
		    if (blockingQueueInterval > 0) {
			Thread.sleep(blockingQueueInterval);
		    } else {
			// With an interval of zero or below the listener waits on the queue until addAlert
			// queues an alert.
			synchronized (systemAlertsToStoreQueue) {
			    if (systemAlertsToStoreQueue.isEmpty()) {
				systemAlertsToStoreQueue.wait();
			    }
			}
		    }
		} catch (Exception e) {
		}
	    }
	}

	public void cancel() {
	    this.cancel = true;
	}
    }

    /**
     * Runs only on the master, started by the constructor, checkForUpdate or
     * updateSystemAlertsScheduler. Each pass checks every scheduled policy and sends batches for
     * those due.
     */
    class SystemAlertsGenerator extends Thread {
	boolean cancel = false;

	public void run() {
	    while (!cancel) {
		generateAlerts();

		try {
		    // Reread each pass, with a default of one minute. A value of zero or below skips the
		    // sleep, so passes run back to back.
		    long systemAlertsGeneratorInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("alerts.system.systemAlertsGeneratorInterval", DateUtil.MINUTE); // 1min

		    if (systemAlertsGeneratorInterval > 0) {
			Thread.sleep(systemAlertsGeneratorInterval);
		    }
		} catch (Exception e) {
		}
		
	    }
	}

	private void generateAlerts() {
	    HashMap<String, SystemAlertsPolicy> systemAlertsPolicies = systemAlertsPoliciesManager.getSystemAlertsPolicies();

	    if (systemAlertsPolicies != null) {
		Iterator<Map.Entry<String, SystemAlertsPolicy>> it = systemAlertsPolicies.entrySet().iterator();
		Map.Entry<String, SystemAlertsPolicy> entry = null;
		SystemAlertsPolicy policy = null;
		// Checking cancel inside the loop lets a stopped generator quit partway through the
		// policies.
		while (it.hasNext() && !cancel) {
		    entry = it.next();
		    String alertsPolicyId = entry.getKey();
		    policy = entry.getValue();

		    if (policy.isScheduled()) {
			if (policy.shouldGenerateAlerts()) {
			    if (print) {
				System.out.println(new Date() + ": generate alerts for policy " + policy.getId());
			    }

			    // send the alerts of the policy added since its latest sent alert
			    SystemAlertsFilter filter = new SystemAlertsFilter();
			    // Reads every alert of this policy after its latest recorded alert id that still
			    // needs sending, oldest first.
			    filter.setNumberOfAlerts(Integer.MAX_VALUE);
			    filter.setReadNext(true);
			    filter.setAlertsPolicyIdInt(policy.getIdInt());

			    long latestAlertId = getLatestAlertsPolicyAlertId(alertsPolicyId);
			    filter.setAlertId(latestAlertId);
			    filter.setNeedToSend((byte) 1);
			    filter.setReverse(false);

			    sendAlertsByPolicy(filter);
			}
		    }
		}
	    }
	}

	public void cancel() {
	    this.cancel = true;
	}
    }

    /**
     * Sends one negative error-level memory alert straight through SNMP, skipping addAlert and all
     * policy checks. getInstance still runs the constructor's side effects: the folder, the
     * threads and the metadata loads.
     */
    public static void main(String args[]) {

	SystemAlert alert = new SystemAlert();
	alert.setCreatedTimestamp(System.currentTimeMillis());
	alert.setLevel(SystemAlertsManager.SYSTEM_ALERT_LEVEL_ERROR);
	alert.setType(SystemAlertsTypes.MEMORY);
	alert.setPositive(false);
	alert.setMachineNameUid("TEST-MACHINE");
	alert.setSubject("THIS IS A TEST MESSAGE");

	SystemAlertsManager.getInstance().sendSystemAlertSNMP(alert);
    }

}
