/*
 * Keeps the registry of listener account infos, grouped by account type and keyed by account id,
 * loads it from and saves it to an XML file, and runs one listener instance per account, built by
 * reflection from a type-to-class table. The singleton constructor loads the file, indexes
 * existing listener logs in listenerLogs, starts the instances and launches a thread that
 * publishes the statuses of runnable instances. getInstance and checkForUpdate rerun the load
 * through reInit when the file changes. Add and remove callbacks update the registry, the
 * scheduler, the instances and, outside initialization, the file. Internal ids of the form
 * "*internal*;*listener*;*type*;*id" link each account to its system log and its data.
 */
package zalmerio.eye.media.listeners;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.log4j.Logger;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.quartz.CronTrigger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteAdministrator;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.LogAdminHelper;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.log.listeners.ListenerDataSource;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.media.Account;
import zalmerio.eye.media.AccountAdministrationRequest;
import zalmerio.eye.media.AddressBook;
import zalmerio.eye.media.httplistener.HttpListenerAccount;
import zalmerio.eye.media.syslog.SyslogServerAccount;
import zalmerio.eye.media.plugins.PluginListenerInstance;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.plugin.PluginKey;
import zalmerio.eye.plugin.PluginManager;
import zalmerio.eye.plugin.PluginNotFoundException;
import zalmerio.eye.plugin.ZalmerioListener;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.FileWatcher;
import zalmerio.eye.util.LbmCompareRequest;
import zalmerio.eye.util.LbmCompareResult;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.naming.ColumnNamePattern;
import zalmerio.eye.util.naming.FixedNamePattern;
import zalmerio.eye.util.naming.LogNameExtractor;
import zalmerio.eye.util.naming.LogNamePattern;
import zalmerio.middleware.bl.homepage.pojo.OobListenersAccounts;

/**
 * Manages the listener accounts (syslog, HTTP, ZalmeRio, NetFlow and other
 * listener types) and their running listener instances. The account infos are
 * held in a map of account type keys to maps of account info id and the
 * corresponding ListenerAccountInfo values.
 */
public class ListenersManager {

	/**
	 * These TYPE_ values are the account type keys used in listenerAccountInfos, systemLogNames
	 * and instancesClassKeys; a type string found in neither table gets the plugin instance class
	 * when its first account is added and the plugin pattern name as its system log id.
	 */
	public static final String TYPE_SYSLOG_UDP_SERVER = "syslogUdpServer";
	public static final String TYPE_SYSLOG_TCP_SERVER = "syslogTcpServer";
	public static final String TYPE_HTTP_LISTENER = "httpListener";
	public static final String TYPE_WEBAPP_LISTENER = "webappListener";
	public static final String TYPE_ZALMERIO_LISTENER = "zalmerioListener";
	public static final String TYPE_NETFLOW_LISTENER = "netflowServer";
	public static final String TYPE_KAFKA_LISTENER = "kafkaListener";
	public static final String TYPE_SAP_LISTENER = "sapListener";
	public static final String TYPE_PLUGIN_LISTENER = "listenerPlugin";

	public static final String DISPLAY_NAME_SYSLOG_UDP_SERVER = "Syslog UDP";
	public static final String SHORT_DISPLAY_NAME_SYSLOG_UDP_SERVER = "Syslog UDP";
	public static final String DEFAULT_SYSLOG_UDP_SERVER_NAME = "Syslog UDP";
	public static final String DEFAULT_SYSLOG_UDP_SERVER_LOG_NAME = "Syslog UDP";

	public static final String DISPLAY_NAME_SYSLOG_TCP_SERVER = "Syslog TCP";
	public static final String SHORT_DISPLAY_NAME_SYSLOG_TCP_SERVER = "Syslog TCP";
	public static final String DEFAULT_SYSLOG_TCP_SERVER_NAME = "Syslog TCP";
	public static final String DEFAULT_SYSLOG_TCP_SERVER_LOG_NAME = "Syslog TCP";

	public static final String DISPLAY_NAME_NETFLOW = "NetFlow";
	public static final String DEFAULT_NETFLOW_SERVER_LOG_NAME = "NetFlow";

	public static final String DISPLAY_NAME_KAFKA = "Kafka";
	public static final String DEFAULT_KAFKA_SERVER_LOG_NAME = "Kafka";

	public static final String DISPLAY_NAME_HTTP_LISTENER = "HTTP Listener";
	public static final String SHORT_DISPLAY_NAME_HTTP_LISTENER = "HTTP Listener";
	public static final String DEFAULT_HTTP_LISTENER_NAME = "HTTP Listener";
	public static final String DEFAULT_HTTP_LISTENER_LOG_NAME = "HTTP JSON";

	public static final String DISPLAY_NAME_SAP_LISTENER = "SAP Listener";
	public static final String SHORT_DISPLAY_NAME_SAP_LISTENER = "SAP Listener";
	public static final String DEFAULT_SAP_LISTENER_NAME = "SAP Listener";
	public static final String DEFAULT_SAP_LISTENER_LOG_NAME = "SAP JSON";

	public static final String DISPLAY_NAME_WEBAPP_LISTENER = "WebApp Listener";
	public static final String SHORT_DISPLAY_NAME_WEBAPP_LISTENER = "WebApp Listener";
	public static final String DEFAULT_WEBAPP_LISTENER_NAME = "WebApp Listener";
	public static final String DEFAULT_WEBAPP_LISTENER_LOG_NAME = "WebApp Listener";

	public static final String DISPLAY_NAME_ZALMERIO_LISTENER = "ZalmeRio Listener";
	public static final String SHORT_DISPLAY_NAME_ZALMERIO_LISTENER = "ZalmeRio Listener";
	public static final String DEFAULT_ZALMERIO_LISTENER_NAME = "Zalmerio Listener";

	public enum LOAD_SPLIT_TYPE {
		NONE, BY_SERVER, BY_LOGS
	}

	/**
	 * Maps an account type to the prefix of its system log id. Both syslog types share "syslog"
	 * and TYPE_SAP_LISTENER shares the HTTP prefix, so for the same version they resolve to one
	 * system log. Types missing here resolve to PLUGIN_LISTENER_SYSTEM_LOG_PATTERN_FILE_NAME.
	 */
	static HashMap<String, String> systemLogNames = new HashMap();
	/**
	 * Types whose infos must be built as a ListenerAccountInfo subclass by
	 * createListenerAccountInfo; every other type gets the base class.
	 */
	static HashMap<String, String> accountInfoClasses;

	public static final String SYSLOG_DIRECTORY_NAME = "syslog";

	public static final String HTTP_LISTENER_DIRECTORY_NAME = "http";

	public static final String ZALMERIO_LISTENER_DIRECTORY_NAME = "zalmerio";

	public static final String NETFLOW_LISTENER_DIRECTORY_NAME = "netflow";

	/**
	 * Second token of every internal listener log id; getListenerAccountLogInfoFromLbmId rejects
	 * ids without it.
	 */
	public static final String LISTENER_LOG_ID_KEY_TOKEN = "listener";
	public static final String LISTENER_SYSTEM_LOG_NAME_VERSION_STRING = "Ver";
	public static final String PLUGIN_LISTENER_SYSTEM_LOG_PATTERN_FILE_NAME = "pluginLogPattern";

	public static final String SYSLOG_LOG_REMOTE_SERVER_COLUMN_NAME = "Source Device";
	public static final String SYSLOG_LOG_FACILITY_COLUMN_NAME = "Facility";
	public static final String SYSLOG_LOG_MESSAGE_COLUMN_NAME = "Message";
	public static final String SYSLOG_LOG_APPLICATION_NAME_COLUMN_NAME = "Application Name";

	public static final String HTTP_LISTENER_LOG_REMOTE_SERVER_COLUMN_NAME = "Remote Host";
	public static final String HTTP_LISTENER_LOG_MESSAGE_COLUMN_NAME = "Message";
	public static final String HTTP_LISTENER_LOG_APPLICATION_NAME_COLUMN_NAME = "Application Name";
	public static final String HTTP_LISTENER_LOG_MESSAGE_FORMAT_COLUMN_NAME = "Format";
	public static final String HTTP_LISTENER_LOG_LOG_NAME_COLUMN_NAME = "Log Name";

	public static final String ZALMERIO_LISTENER_LOG_SOURCE_COLUMN_NAME = "Source";
	public static final String ZALMERIO_LISTENER_LOG_MESSAGE_COLUMN_NAME = "Message";
	public static final String ZALMERIO_LISTENER_LOG_APPLICATION_NAME_COLUMN_NAME = "Application Name";
	public static final String ZALMERIO_LISTENER_LOG_LOG_NAME_COLUMN_NAME = "Log Name";
	public static final String ZALMERIO_LISTENER_LOG_LOG_KEY_COLUMN_NAME = "Source Key";

	public static final String NETFLOW_LOG_REMOTE_SERVER_COLUMN_NAME = "Message";

	/**
	 * File name that saveListenerLogsDataVerificationFile creates or touches in an internal log's
	 * data directory.
	 */
	public static final String LISTENER_LOGS_DATA_VERFICATION_FILE = "verlogs";

	private static final Logger log = Logger.getLogger(ListenersManager.class);

	static {
		systemLogNames.put(TYPE_SYSLOG_UDP_SERVER, "syslog");
		systemLogNames.put(TYPE_SYSLOG_TCP_SERVER, "syslog");
		systemLogNames.put(TYPE_HTTP_LISTENER, "httpListener");
		systemLogNames.put(TYPE_SAP_LISTENER, "httpListener");
		systemLogNames.put(TYPE_WEBAPP_LISTENER, "webappListener");
		systemLogNames.put(TYPE_ZALMERIO_LISTENER, "zalmerioListener");
		systemLogNames.put(TYPE_NETFLOW_LISTENER, "netflow");

		accountInfoClasses = new HashMap<String, String>();
		accountInfoClasses.put(TYPE_WEBAPP_LISTENER,
				"zalmerio.eye.media.listeners.LogloudWebappListenerAccountInfo");

	}

	/**
	 * Singleton held by getInstance; reload sets it to null so that the next getInstance call
	 * builds a fresh manager.
	 */
	private static ListenersManager current;

	public static final String LISTENER_ACCOUNT_INFOS_TAG = "ListenerAccountInfos";

	public static final String LISTENER_ACCOUNT_INFOS_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/listeners/listenerAccountInfos.xml";

	public static final String DEFAULT_LOGLOUD_JSON_INTIALIZATION_FILE = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/listeners/logloud.json";

	/**
	 * Maps an account type to the class name of its ListenerInstance, which must have a
	 * constructor taking (ListenerAccountInfo, ListenerAccount). The map is static and grows at
	 * run time, because addListenerAccountInfo adds PLUGIN_INSTANCE_CLASS for each new unknown
	 * type.
	 */
	static final HashMap<String, String> instancesClassKeys;

	/**
	 * Polled by getInstance and checkForUpdate; saveListenerAccountInfos and reInit call
	 * updateLastChanged after their own work, so a write made by this manager is recorded as the
	 * known file state.
	 */
	protected FileWatcher listenerAccountInfosFileWatcher = new FileWatcher(
			LISTENER_ACCOUNT_INFOS_FILE);
	/**
	 * Milliseconds the status dumper thread sleeps between publishing rounds; defaults to 10000.
	 */
	protected int listenerInstancesStatusDumpInterval = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("listeners.listenerInstancesStatusDumpInterval",
					10000);
	protected int listenerInstancesKeepAliveInterval = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("listeners.listenerInstancesKeepAliveInterval",
					60000);

	// map(accountType,map(accountInfos))
	protected HashMap<String, HashMap<String, ListenerAccountInfo>> listenerAccountInfos = new HashMap<String, HashMap<String, ListenerAccountInfo>>();

	/**
	 * Listener instances, running or not, keyed by account info id. Writes and full scans
	 * synchronize on this map; single lookups do not.
	 */
	protected HashMap<String, ListenerInstance> listenerInstances = new HashMap<String, ListenerInstance>();

	/**
	 * Account info id to a map from log key (a source key or a getLbmKey result) to the
	 * ListenerLogInfo of each listener log fed by that account. initListenerLogs assigns it, so it
	 * stays null if that scan fails before the assignment.
	 */
	protected HashMap<String, HashMap<String, ListenerLogInfo>> listenerLogs;

	/**
	 * Publishes instance statuses until shutdown sets its cancel flag.
	 */
	protected InstancesStatusDumperThread dumperThread = null;

	/**
	 * Lifecycle values kept in status. While it is STATUS_INITIALIZING, the add and remove
	 * callbacks skip saving and publishing, and reInit returns at once.
	 */
	public static final int STATUS_NA = 0;
	public static final int STATUS_STOPPED = 1;
	public static final int STATUS_INITIALIZING = 2;
	public static final int STATUS_INITIALIZED = 3;
	public static final int STATUS_RUNNING = 4;
	public static final int STATUS_SHUTTING_DOWN = 5;
	public static final int STATUS_ERROR = 6;
	protected int status = STATUS_NA;

	protected boolean doPrint = true;

	/**
	 * Set by loadListenerAccountInfos when reading the file throws; reInit checks it and keeps the
	 * current registry rather than a partly read one.
	 */
	private boolean lastLoadFailed = false;

	protected static final String PLUGIN_INSTANCE_CLASS = "zalmerio.eye.media.plugins.PluginListenerInstance";

	static {
		// Webapp listeners reuse the HTTP instance class and both syslog types share one class;
		// types added later without an entry are mapped to PLUGIN_INSTANCE_CLASS by
		// addListenerAccountInfo.
		instancesClassKeys = new HashMap<String, String>();
		instancesClassKeys.put(TYPE_SYSLOG_UDP_SERVER,
				"zalmerio.eye.media.syslog.SyslogInstance");
		instancesClassKeys.put(TYPE_SYSLOG_TCP_SERVER,
				"zalmerio.eye.media.syslog.SyslogInstance");
		instancesClassKeys.put(TYPE_HTTP_LISTENER,
				"zalmerio.eye.media.httplistener.HttpListenerInstance");
		instancesClassKeys.put(TYPE_SAP_LISTENER,
				"zalmerio.eye.media.sap.SapListenerInstance");
		instancesClassKeys.put(TYPE_WEBAPP_LISTENER,
				"zalmerio.eye.media.httplistener.HttpListenerInstance");
		instancesClassKeys.put(TYPE_ZALMERIO_LISTENER,
				"zalmerio.eye.media.xpologlistener.ZalmerioListenerInstance");
		instancesClassKeys.put(TYPE_NETFLOW_LISTENER,
				"zalmerio.eye.media.netflow.NetFlowInstance");
	}

	/** constructor */
	private ListenersManager() {
		// Status stays INITIALIZING for the whole build, so any add or remove callback running
		// meanwhile skips saving and publishing. Instances are started from the registry that load
		// fills, and listener logs are indexed before any instance is started.
		setInitializing();
		load();
		initListenerLogs();
		startInstances();

		dumperThread = new InstancesStatusDumperThread();
		dumperThread.start();
		setInitialized();
	}

	/**
	 * get the listeners manager singleton instance
	 */
	public synchronized static ListenersManager getInstance() {
		// The first call builds the manager. Each later call checks the configuration file and
		// runs reInit on the existing manager when it changed, so every caller pays for one file
		// check.
		if (current == null) {
			if (current != null)
				current.shutdown();
			current = new ListenersManager();
		} else if (fileHasChanged()) {
			current.reInit();
		}
		return current;
	}

	private static boolean fileHasChanged() {
		return current.listenerAccountInfosFileWatcher.isFileChanged(true);
	}

	private synchronized void load() {
		// Loads into a fresh map and only then swaps the field, so readers never see a map while
		// it is being filled; after a read failure the swapped-in map holds whatever was read
		// before the error.
		HashMap<String, HashMap<String, ListenerAccountInfo>> listenerAccountInfos = new HashMap<String, HashMap<String, ListenerAccountInfo>>();
		loadListenerAccountInfos(listenerAccountInfos);
		this.listenerAccountInfos = listenerAccountInfos;
	}

	private synchronized void loadListenerAccountInfos(
			HashMap<String, HashMap<String, ListenerAccountInfo>> listenerAccountInfos) {
		// Locks the map passed in by the caller, not the manager's field. A missing file is not a
		// failure and leaves the map empty.
		synchronized (listenerAccountInfos) {
			lastLoadFailed = false;
			File f = new File(LISTENER_ACCOUNT_INFOS_FILE);
			try {
				if (f.exists()) {
					Document doc = XMLUtil.parseXML(f.getAbsolutePath());
					Element elem = doc.getDocumentElement();
					if (elem != null) {
						setConfiguration(elem, listenerAccountInfos);
					}
				}
			} catch (Exception e) {
				lastLoadFailed = true;
				log.error("Failed to load listener account infos configuration from "
						+ f.getAbsolutePath(), e);
			}
		}
		// Runs whether or not the read succeeded.
		listenerAccountInfosFileWatcher.setDefaultCheckForChangePeriod();
	}

	public ZalmerioListener getPluginListener(String accountId, PluginKey key)
			throws PluginNotFoundException {

		// With no instance for the account, the listener is taken from PluginManager by key; an
		// instance of any class other than PluginListenerInstance yields null.
		ListenerInstance listenerInstance = listenerInstances.get(accountId);
		if (listenerInstance == null) {
			return PluginManager.getInstance().getListenerByKey(key);
		}

		if (listenerInstance instanceof PluginListenerInstance) {
			PluginListenerInstance pluginListenerInstance = (PluginListenerInstance) listenerInstance;
			return pluginListenerInstance.getZalmerioListener();
		}
		return null;
	}

	/**
	 * set object configurations using the given xml DOM element
	 */
	public void setConfiguration(Element elem,
			HashMap<String, HashMap<String, ListenerAccountInfo>> listenerAccountInfos) {
		// Reads each ListenerAccountInfo child of the ListenerAccountInfos element. Elements with
		// a classKey attribute are built by Configurator and the rest as the base class; an
		// element that yields null is skipped. Each info is then configured from its element,
		// adjusted by ListenersManagerHelper and added, which also updates its schedule.
		Element listenerAccountInfosElem = XMLUtil.getFirstElementByTagName(
				elem, LISTENER_ACCOUNT_INFOS_TAG);
		if (listenerAccountInfosElem != null) {
			List list = XMLUtil.getChildsElementsByTagName(
					listenerAccountInfosElem, "ListenerAccountInfo");
			if (list != null) {
				ListenerAccountInfo info = null;
				for (int i = 0; i < list.size(); i++) {
					Element e = (Element) list.get(i);
					if (e.hasAttribute("classKey")) {
						info = (ListenerAccountInfo) Configurator
								.createInstance(e);
					} else {
						info = new ListenerAccountInfo();
					}
					if (info != null) {
						info.setConfiguration(e);
						ListenersManagerHelper
								.updateListenerAccountInfo(info);
						addListenerAccountInfo(info, listenerAccountInfos);
					}
				}
			}
		}
	}

	/**
	 * add the given listener account to manage it listeners records
	 */
	public void addListenerAccountInfo(ListenerAccountInfo listenerAccountInfo) {
		// Adds to the live registry of this manager, scheduling included.
		addListenerAccountInfo(listenerAccountInfo, listenerAccountInfos);
	}

	public List<ListenerInstance> getPluginListenerInstancesByAccountType(
			String type) {
		// Returns every instance, whatever its class, whose account info type equals type; a null
		// type throws a NullPointerException from the equals call.
		return listenerInstances.values().stream()
				.filter(instance -> instance != null
						&& type.equals(instance.getListenerAccountInfo()
								.getType()))
				.collect(Collectors.toList());
	}

	/**
	 * add the given listener account to manage it listeners records
	 */
	public void addListenerAccountInfo(
			ListenerAccountInfo listenerAccountInfo,
			HashMap<String, HashMap<String, ListenerAccountInfo>> listenerAccountInfos) {
		// Infos without a type are ignored. A missing id is filled with System.currentTimeMillis()
		// as a string, and an info whose id is already present under its type replaces the earlier
		// one.
		String type = listenerAccountInfo.getType();
		if (type != null) {
			if (listenerAccountInfo.getId() == null) {
				listenerAccountInfo.setId(String.valueOf(System
						.currentTimeMillis()));
			}
			HashMap<String, ListenerAccountInfo> infosMap = listenerAccountInfos
					.get(type);
			if (infosMap == null) {
				infosMap = new HashMap<String, ListenerAccountInfo>();
				listenerAccountInfos.put(type, infosMap);
				// The first info of a type with no known instance class maps that type to
				// PLUGIN_INSTANCE_CLASS, so startListenerInstance later builds a plugin instance
				// for it; the static mapping survives reInit.
				if (!instancesClassKeys.containsKey(type)) {
					instancesClassKeys.put(type, PLUGIN_INSTANCE_CLASS);
				}
			}
			infosMap.put(listenerAccountInfo.getId(), listenerAccountInfo);
			updateListenerAccountInfoScheduler(listenerAccountInfo);
		}
	}

	protected void updateListenerAccountInfoScheduler(
			ListenerAccountInfo listenerAccountInfo) {
		// Collects the info's operations for the scheduler: a MultiScheduledOperation contributes
		// its members (none when its list is null), any other operation contributes itself, and an
		// info with no operation contributes an empty list.
		if (listenerAccountInfo == null)
			return;

		// will hold all operations that needs to be scheduled
		List scheduledOpsList = new ArrayList();

		if (listenerAccountInfo.getSchedOp() != null) {

			XpoScheduledOperation op = listenerAccountInfo.getSchedOp();

			if (op instanceof MultiScheduledOperation) {
				MultiScheduledOperation multi = (MultiScheduledOperation) op;

				List schedOps = multi.getSchedOps();
				if (schedOps != null) {
					scheduledOpsList.addAll(schedOps);
				}
			} else {
				scheduledOpsList.add(op);
			}
		}
		updateListenerAccountInfoScheduler(listenerAccountInfo.getId(),
				scheduledOpsList);
	}

	protected void removeListenerAccountInfoScheduler(
			String listenerAccountInfoId) {
		updateListenerAccountInfoScheduler(listenerAccountInfoId,
				new ArrayList());
	}

	protected void updateListenerAccountInfoScheduler(
			String listenerAccountInfoId, List scheduledOpsList) {
		// Acts only when the address book holds a ListenerAccount for the id. An enabled account
		// whose indexer is runnable gets the given operations under its id; otherwise its
		// scheduled operations are removed.
		Account account = AddressBook.getInstance().getAccountById(
				listenerAccountInfoId);
		if (account instanceof ListenerAccount) {
			ListenerAccount listenerAccount = (ListenerAccount) account;
			SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
			String id = listenerAccountInfoId;
			if (listenerAccount.isEnabled()
					&& listenerAccount.isIndexerRunnable()) {
				mgr.setScheduledOps(id, scheduledOpsList);
			} else {
				mgr.removeScheduleOp(id);
			}
		}
	}

	/**
	 * start all listener accounts instances according to the current
	 * configurations
	 */
	protected void startInstances() {
		// Starts every registered account, then waits one second before reading each instance's
		// status, which also updates its schedule; an interrupt only cuts the wait short.
		ListenerAccountInfo listenerAccountInfo = null;
		ListenerAccount listenerAccount = null;
		for (Iterator it = listenerAccountInfos.values().iterator(); it
				.hasNext();) {
			HashMap infosMap = (HashMap) it.next();
			for (Iterator it1 = infosMap.values().iterator(); it1.hasNext();) {
				listenerAccountInfo = (ListenerAccountInfo) it1.next();
				listenerAccount = listenerAccountInfo.getListenerAccount();
				startListenerInstance(listenerAccountInfo, listenerAccount);
			}
		}
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {

		}
		updateListenerInstancesStatuses();
	}

	/** stop the listener manager */
	public void shutdown() {
		// Stops and drops every instance, then flags the dumper thread, which exits after
		// finishing its current sleep of up to listenerInstancesStatusDumpInterval. The finally
		// block marks the manager stopped and clears the singleton even if stopping threw.
		try {
			setShuttingDown();
			stopInstances();
			if (dumperThread != null) {
				dumperThread.cancel = true;
			}
		} catch (Throwable e) {
			log.error("Error occurred during shutdown", e);
		} finally {
			setStopped();
			try {
				reload();
			} catch (Throwable e1) {
			}
		}
	}

	/** clear the singleton so the next getInstance call creates a new manager */
	public synchronized void reload() {
		current = null;
	}

	/**
	 * stop all listener account instances
	 */
	protected void stopInstances() {
		// Each account's instance is stopped and removed from listenerInstances.
		ListenerAccountInfo listenerAccountInfo = null;
		for (Iterator it = listenerAccountInfos.values().iterator(); it
				.hasNext();) {
			HashMap infosMap = (HashMap) it.next();
			for (Iterator it1 = infosMap.values().iterator(); it1.hasNext();) {
				listenerAccountInfo = (ListenerAccountInfo) it1.next();
				stopListenerInstance(listenerAccountInfo, true);
			}
		}
	}

	/**
	 * event call-back for adding or updating a listener account
	 */
	public void onAddListenerAccount(ListenerAccount listenerAccount,
			HashMap extraData, boolean isNew) {
		// The info is looked up by the account's type and id. A cron expression that is null or
		// "none" in any letter case counts as unscheduled.
		String type = listenerAccount.getType();
		ListenerAccountInfo listenerAccountInfo = getListenerAccountInfo(type,
				listenerAccount.getId());
		String cronExpression = listenerAccount.getIndexingInterval();
		boolean isScheduled = cronExpression != null
				&& !cronExpression
						.equalsIgnoreCase("none");

		boolean updateScheduler = false;
		// New account: builds an info of the type's class, fills it from the account and the extra
		// data, attaches an operation when createScheduler returns one for the non-empty
		// expression, and registers the info. The operation of an account with a non-blank
		// processing node is marked multi-processor.
		if (listenerAccountInfo == null) {
			listenerAccountInfo = createListenerAccountInfo(type);
			listenerAccountInfo.updateFromListenerAccount(listenerAccount);
			listenerAccountInfo.updateFromExtraData(extraData);

			if (cronExpression != null && cronExpression.length() > 0) {
				XpoScheduledOperation schedOp = ListenersManagerHelper
						.createScheduler(listenerAccountInfo.getType(),
								listenerAccount.getId(), cronExpression);
				if (schedOp != null) {
					String processingNode = listenerAccount
							.getProcessingNode();
					if (processingNode != null
							&& processingNode.trim().length() > 0) {
						schedOp.setMultiProcessor(true);
					}
					listenerAccountInfo.setSchedOp(schedOp);
				}
			}
			addListenerAccountInfo(listenerAccountInfo);

			// Saves metadata whose id is the account id and whose name is the account name, only
			// when the account has no application tags.
			if (StringUtil.isEmpty(listenerAccount.getAppTags())) {
				// add default application tag only if there none
				MetaDataManager metaDataMgr = SiteManagment.getInstance()
						.getMetaDataMgr();
				MetaData md = new MetaData();
				md.setId(listenerAccount.getId());
				md.setName(listenerAccount.getAccountName());
				md.setDescription(listenerAccount.getAccountName()
						+ " Application");
				metaDataMgr.saveMetaData(md);
			}
			updateScheduler = true;
		} else {
			// Existing account: an info without an operation gains one when the account is now
			// scheduled. An info with an operation has the expression set on its first trigger,
			// which must be a CronTrigger, and is reactivated, or loses the operation when the
			// account is no longer scheduled. An expression rejected with ParseException is logged
			// and leaves the old schedule in place.
			listenerAccountInfo.updateFromListenerAccount(listenerAccount);
			listenerAccountInfo.updateFromExtraData(extraData);

			XpoScheduledOperation schedOp = listenerAccountInfo.getSchedOp();
			if (schedOp == null) {
				if (isScheduled) {
					schedOp = ListenersManagerHelper.createScheduler(type,
							listenerAccount.getId(), cronExpression);
					if (schedOp != null) {
						String processingNode = listenerAccount
								.getProcessingNode();
						if (processingNode != null
								&& processingNode.trim().length() > 0) {
							schedOp.setMultiProcessor(true);
						}
					}
					listenerAccountInfo.setSchedOp(schedOp);
					updateScheduler = true;
				}
			} else {
				if (isScheduled) {
					try {
						((CronTrigger) schedOp.getTriggers().get(0))
								.setCronExpression(cronExpression);
						schedOp.setActive();
						updateScheduler = true;
					} catch (ParseException e) {
						String accountInfo = listenerAccount.getAccountName()
								+ " (" + listenerAccount.getId() + ")";
						log.error("Failed to update cron expression "
								+ cronExpression
								+ " for listener account "
								+ accountInfo);
					}
				} else {
					listenerAccountInfo.setSchedOp(null);
					updateScheduler = true;
				}
			}
		}
		if (listenerAccountInfo != null) {
			listenerAccountInfo.setTemplateId(listenerAccount.getTemplateId());
		}

		// Starts, restarts or stops the instance according to the account's enabled flag.
		onAddListenerAccount(listenerAccountInfo, listenerAccount, extraData,
				isNew);

		// After a schedule change, waits one second and refreshes the instance status, which
		// through updateListenerInstanceStatus also pushes the info's schedule to the scheduler;
		// nothing is pushed when the account has no instance.
		if (updateScheduler) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {

			}
			updateListenerInstanceStatus(listenerAccountInfo);
		}

		// Outside initialization each change is saved to the file and the info is published by id.
		if (!isInitializing()) {
			saveListenerAccountInfos();
			ListenersManagerHelper
					.publishListenerAccountInfo(listenerAccountInfo.getId());
		}
	}

	protected ListenerAccountInfo createListenerAccountInfo(String type) {
		// Builds the subclass named in accountInfoClasses through Configurator, e.g. for
		// TYPE_WEBAPP_LISTENER; all other types get the base class.
		if (accountInfoClasses.containsKey(type)) {
			String cls = accountInfoClasses.get(type);
			return (ListenerAccountInfo) Configurator.createInstance(cls);

		} else {
			return new ListenerAccountInfo();
		}
	}

	protected void onAddSyslogServerAccount(
			ListenerAccountInfo listenerAccountInfo,
			ListenerAccount listenerAccount) {
		onAddListenerAccount(listenerAccountInfo, listenerAccount, null, false);
	}

	/*
	 * onAddListenerAccount helper method
	 */
	protected void onAddListenerAccount(
			ListenerAccountInfo listenerAccountInfo,
			ListenerAccount listenerAccount, HashMap extraData, boolean isNew) {

		// A disabled account only has its instance stopped, and the instance stays in
		// listenerInstances; an enabled one goes through startListenerInstance.
		if (!listenerAccount.isEnabled()) {
			ListenerInstance listenerInstance = listenerInstances
					.get(listenerAccountInfo.getId());
			if (listenerInstance != null) {
				listenerInstance.stop();
			}
		} else {
			startListenerInstance(listenerAccountInfo, listenerAccount);
		}
	}

	/**
	 * start the listener instance
	 */
	protected void startListenerInstance(
			ListenerAccountInfo listenerAccountInfo,
			ListenerAccount listenerAccount) {
		// A new instance is needed when none exists, when the existing one reports shouldReInit
		// for this account (it is stopped first), or when the existing one is not running (it is
		// also stopped). Only an enabled account gets one.
		if (listenerAccountInfo == null || listenerAccount == null) {
			return;
		}

		String id = listenerAccountInfo.getId();
		ListenerInstance listenerInstance = listenerInstances.get(id);

		boolean createInstance = false;
		if (listenerInstance == null) {
			createInstance = true;
		} else if (listenerInstance.shouldReInit(listenerAccount)) {
			listenerInstance.stop();
			createInstance = true;

			ListenerAccountInfo currentAccountInfo = listenerInstance
					.getListenerAccountInfo();
			ListenerAccount currentAccount = listenerInstance
					.getListenerAccount();

			// On re-initialization the data follows the account: when the persistence path, after
			// environment variable expansion, differs between the old and new settings, the old
			// directory is moved to the new one. A failed move is only logged.
			if (currentAccount != null) {
				String currentPath = ListenersManagerHelper
						.getListenerAccountInfoPersistencyPath(
								currentAccountInfo, currentAccount);
				String listenerPath = ListenersManagerHelper
						.getListenerAccountInfoPersistencyPath(
								listenerAccountInfo, listenerAccount);
				if (currentPath != null && listenerPath != null) {
					currentPath = ZalmerioUtil.replaceWithEnvVariables(currentPath);
					listenerPath = ZalmerioUtil.replaceWithEnvVariables(listenerPath);
					if (!currentPath.equals(listenerPath)) {
						File currentDir = new File(currentPath);
						File listenerDir = new File(listenerPath);
						if (!currentDir.equals(listenerDir)) {
							if (!listenerDir.exists()) {
								listenerDir.mkdirs();
							}
							try {
								FileUtil.moveDir(currentDir, listenerDir);
							} catch (IOException e) {
								log.error("Failed to move data files of "
										+ listenerAccountInfo.getName()
										+ " from "
										+ currentDir
										+ " to "
										+ listenerDir);
							}
						}
					}
				}
			}
		} else if (!listenerInstance.isRunning()) {
			listenerInstance.stop();
			createInstance = true;
		}

		createInstance = createInstance && listenerAccount.isEnabled();
		if (createInstance) {
			String type = listenerAccountInfo.getType();
			// The class comes from instancesClassKeys and is built through its
			// (ListenerAccountInfo, ListenerAccount) constructor; a type with no class gets no
			// instance. A new instance is initialized, put in the map in place of any stopped one
			// under the same id, and only then started.
			String cls = instancesClassKeys.get(type);
			if (cls != null) {
				Class paramTypes[] = new Class[] { ListenerAccountInfo.class,
						ListenerAccount.class };
				Object initArgs[] = new Object[] { listenerAccountInfo,
						listenerAccount };
				listenerInstance = (ListenerInstance) Configurator
						.createInstance(cls, initArgs, paramTypes);
				if (listenerInstance != null) {

					listenerInstance.init();
					synchronized (listenerInstances) {
						listenerInstances.put(id, listenerInstance);
					}
					listenerInstance.start();
				}
			}
		} else if (listenerInstance == null) {
			// A disabled account with no instance still gets one built and stored, neither
			// initialized nor started, so listenerInstances has an entry for it.
			String type = listenerAccountInfo.getType();
			String cls = instancesClassKeys.get(type);
			if (cls != null) {
				Class paramTypes[] = new Class[] { ListenerAccountInfo.class,
						ListenerAccount.class };
				Object initArgs[] = new Object[] { listenerAccountInfo,
						listenerAccount };
				listenerInstance = (ListenerInstance) Configurator
						.createInstance(cls, initArgs, paramTypes);
				synchronized (listenerInstances) {
					listenerInstances.put(id, listenerInstance);
				}
			}
		} else if (!listenerAccount.isEnabled()) {
			// A disabled account with an existing instance has it stopped, and the instance stays
			// in the map.
			listenerInstance.stop();
		}
	}

	/**
	 * returns the listener instance for the listener accout info
	 */
	public ListenerInstance getListenerInstance(
			ListenerAccountInfo listenerAccountInfo) {
		if (listenerAccountInfo == null)
			return null;
		String id = listenerAccountInfo.getId();
		return listenerInstances.get(id);
	}

	/**
	 * returns the listener instance for the listener accout info
	 */
	public ListenerInstance getListenerInstance(String listenerAccountInfoId) {
		if (listenerAccountInfoId == null)
			return null;
		return listenerInstances.get(listenerAccountInfoId);
	}

	/**
	 * stop the given listener account instance
	 */
	protected void stopListenerInstance(
			ListenerAccountInfo listenerAccountInfo, boolean doRemove) {
		// The instance is taken from the map under the lock and stopped after the lock is
		// released; with doRemove false it is stopped but stays in the map.
		if (listenerAccountInfo == null) {
			return;
		}
		ListenerInstance listenerInstance;
		synchronized (listenerInstances) {
			String id = listenerAccountInfo.getId();
			listenerInstance = listenerInstances.get(id);
			if (listenerInstance != null && doRemove) {
				listenerInstances.remove(id);
			}
		}
		if (listenerInstance != null) {
			listenerInstance.stop();
		}
	}

	/**
	 * update status for all listener instances
	 */
	protected void updateListenerInstancesStatuses() {
		String listenerAccountInfoId;
		ListenerAccountInfo listenerAccountInfo;
		// Holds the instance map lock for the whole pass. Each id is matched to its info across
		// all types, and each status update also reapplies that info's schedule.
		synchronized (listenerInstances) {
			for (Iterator it = listenerInstances.keySet().iterator(); it
					.hasNext();) {
				listenerAccountInfoId = (String) it.next();
				listenerAccountInfo = getListenerAccountInfo(listenerAccountInfoId);
				updateListenerInstanceStatus(listenerAccountInfo);
			}
		}
	}

	/**
	 * update status for the given listener instance
	 */
	protected void updateListenerInstanceStatus(
			ListenerAccountInfo listenerAccountInfo) {
		// Does nothing when the info has no instance; a null info also finds none.
		ListenerInstance listenerInstance = getListenerInstance(listenerAccountInfo);
		if (listenerInstance != null) {
			listenerInstance.updateStatus();
			updateListenerAccountInfoScheduler(listenerAccountInfo);
		}
	}

	/**
	 * event call-back for removing a listener account
	 */
	public void onRemoveListenerAccount(
			AccountAdministrationRequest accountAdminRequest) {
		// Requests without an account, and accounts with no registered info, are ignored. When the
		// request asks for it, the account's listener logs are removed first, then the info, its
		// instance and its internal data; outside initialization the file is saved and the id
		// published.
		Account acc = accountAdminRequest.getAccount();
		if (acc == null) {
			return;
		}
		String type = acc.getType();
		String listenerAccountInfoId = acc.getId();
		ListenerAccountInfo listenerAccountInfo = getListenerAccountInfo(type,
				listenerAccountInfoId);
		if (listenerAccountInfo != null) {
			if (accountAdminRequest.isRemoveListenerLbms()) {
				removeListenerAccountLogs(acc);
			}
			removeListenerAccountInfo(listenerAccountInfo);
			if (!isInitializing()) {
				saveListenerAccountInfos();
				ListenersManagerHelper
						.publishListenerAccountInfo(listenerAccountInfo.getId());
			}
		}
	}

	/**
	 * Takes the account's entry out of listenerLogs and removes each of its log browsers through
	 * the site administrator. A failure on one log is logged and the remaining logs are still
	 * removed.
	 */
	protected void removeListenerAccountLogs(Account acc) {
		ListenersQuery listenersQuery = new ListenersQuery();
		listenersQuery.setType(acc.getType());
		listenersQuery.setAccount(acc);
		HashMap<String, ListenerLogInfo> accountListenerLogs = removeListenerLogs(acc
				.getId());
		if (accountListenerLogs != null && accountListenerLogs.size() > 0) {
			SiteAdministrator siteAdmin = SiteManagment.getAdminInstance();
			ListenerLogInfo listenerLogInfo = null;
			String lbmId = null;
			for (Iterator<ListenerLogInfo> it = accountListenerLogs.values()
					.iterator(); it.hasNext();) {
				listenerLogInfo = it.next();
				lbmId = listenerLogInfo.getLogId();
				try {
					siteAdmin.removeLogBrowser(lbmId);
				} catch (Exception e) {
					log.error("Failed to remove log " + lbmId
							+ " of GAE account " + acc.getAccountName(), e);
				}
			}
		}
	}

	/**
	 * remove the given listener account from the listeners manager listeners
	 * list
	 */
	public void removeListenerAccountInfo(
			ListenerAccountInfo listenerAccountInfo) {
		// Drops the info from its type map, stops and removes its instance, then deletes the base
		// directory of its internal log when the logs manager knows that log and the directory
		// exists.
		String id = listenerAccountInfo.getId();
		String type = listenerAccountInfo.getType();
		HashMap<String, ListenerAccountInfo> infosMap = listenerAccountInfos
				.get(type);
		if (infosMap != null) {
			infosMap.remove(listenerAccountInfo.getId());
		}
		stopListenerInstance(listenerAccountInfo, true);

		String internalLbmId = getInternalListenerLbmId(listenerAccountInfo);
		if (internalLbmId != null) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(
					internalLbmId);
			if (logInfo != null) {
				File logDir = logInfo.getLogBaseDirectory();
				if (logDir.exists()) {
					try {
						FileUtil.deleteFile(logDir);
					} catch (IOException e) {
						log.error("Failed to delete internal " + type
								+ " account log data directory " + logDir, e);
					}
				}
			}
		}

		ListenerAccountLogInfo listenerAccountLogInfo = getListenerAccountLogInfo(
				id, type);
		if (listenerAccountLogInfo != null) {
			String dataPath = listenerAccountLogInfo.getPath();
			if (dataPath != null) {
				// Environment variables in the stored path are expanded before it becomes a file.
				dataPath = ZalmerioUtil.replaceWithEnvVariables(dataPath);
				File path = new File(dataPath);
				if (path.exists()) {
					try {
						FileUtil.deleteFile(path);
					} catch (IOException e) {
						log.error("Failed to delete " + type
								+ " account data directory " + path, e);
					}
				}
			}
		}
	}

	public ListenerAccountInfo getListenerAccountInfo(String listenerAccountId) {
		String type;
		HashMap infosMap;
		ListenerAccountInfo result;
		// Searches every type for the id and returns the first match. The iteration order of the
		// type map is not defined, so an id repeated under two types may resolve to either.
		for (Iterator<String> it = listenerAccountInfos.keySet().iterator(); it
				.hasNext();) {
			type = it.next();
			infosMap = listenerAccountInfos.get(type);
			if (infosMap != null) {
				result = (ListenerAccountInfo) infosMap.get(listenerAccountId);
				if (result != null)
					return result;
			}
		}
		return null;
	}

	/**
	 * returns listener account info by it's id
	 */
	public ListenerAccountInfo getListenerAccountInfo(String type,
			String listenerAccountId) {
		// Null when the type has no infos or the id is absent under it.
		HashMap infosMap = listenerAccountInfos.get(type);
		ListenerAccountInfo info = null;
		if (infosMap != null) {
			info = (ListenerAccountInfo) infosMap.get(listenerAccountId);
		}
		return info;
	}

	/**
	 * saves the listeners manager configuration in file
	 */
	public synchronized void saveListenerAccountInfos() {
		// In a cluster the write is guarded by a lock file next to the configuration file. After a
		// failed first attempt the lock is released and creation is retried every 100 ms for up to
		// 5000 ms, about 50 tries; if all fail, an error is logged and nothing is saved.
		File f = new File(LISTENER_ACCOUNT_INFOS_FILE);
		Document doc = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (isCluster) {
				String lockFile = LISTENER_ACCOUNT_INFOS_FILE + ".lock";
				zalmerioFileLock = new ZalmerioFileLock(lockFile);
				boolean lockFileCreated = zalmerioFileLock.createFileLock();
				if (!lockFileCreated) {
					zalmerioFileLock.releaseFileLock();

					long start = System.currentTimeMillis();
					while (!lockFileCreated
							&& System.currentTimeMillis() - start < 5000l) {
						try {
							Thread.sleep(100l);
						} catch (InterruptedException e) {

						}
						lockFileCreated = zalmerioFileLock.createFileLock();
					}
					if (!lockFileCreated) {
						log.error("Failed to lock listener account infos");
						return;
					}
				}
			}
			// Builds the whole document from the live registry and writes it, then records the new
			// file state in the watcher. The finally block releases the lock and deletes the lock
			// file.
			doc = XMLUtil.buildXml();
			Element elem = getConfiguration(doc);
			if (elem != null) {
				doc.appendChild(elem);
			}
			XMLUtil.saveXml(doc, f);
			listenerAccountInfosFileWatcher.updateLastChanged();
		} catch (Exception e) {
			log.error("Failed to save listener account infos to "
					+ f.getAbsolutePath(), e);
		} finally {
			if (isCluster && zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				f = new File(zalmerioFileLock.getFileName());
				if (!f.delete()) {
					log.error("failed to delete lock file "
							+ f.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Nests one element per info, in map iteration order, inside a ListenerAccountInfos element
	 * under the root element; infos that return no element are left out. On an exception the root
	 * built so far, or null, is returned.
	 */
	public Element getConfiguration(Document doc) {
		Element elem = null;
		try {
			elem = XMLUtil.createZalmerioElement(doc);
			Element listenerAccountInfosElem = doc
					.createElement(LISTENER_ACCOUNT_INFOS_TAG);
			Iterator it = listenerAccountInfos.values().iterator();
			HashMap infosMap;
			ListenerAccountInfo info;
			Element infoElement;
			Iterator it1;
			while (it.hasNext()) {
				infosMap = (HashMap) it.next();
				info = null;
				for (it1 = infosMap.values().iterator(); it1.hasNext();) {
					info = (ListenerAccountInfo) it1.next();
					infoElement = info.getConfiguration(doc);
					if (infoElement != null)
						listenerAccountInfosElem.appendChild(infoElement);
				}
			}
			elem.appendChild(listenerAccountInfosElem);
		} catch (Exception e) {
			log.error("Failed to get listener account infos configuration", e);
		}
		return elem;
	}

	public List<ListenerAccountInfo> getListenerAccountInfos(
			UserContext userContext, String type) {
		// Returns null, not an empty list, when nothing matches. An account found in the address
		// book is included only when the user context sees its id, while an info with no address
		// book account is always included. Two or more results are sorted with
		// ListenerAccountInfosComparator.
		List<ListenerAccountInfo> infosList = null;
		HashMap<String, ListenerAccountInfo> tmp = listenerAccountInfos
				.get(type);
		if (tmp != null) {
			String listenerAccountId = null;
			ListenerAccountInfo info = null;
			AddressBook addressBook = AddressBook.getInstance();
			Iterator it = tmp.entrySet().iterator();
			Map.Entry entry = null;
			Account listenerAccount;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				listenerAccountId = (String) entry.getKey();
				info = (ListenerAccountInfo) entry.getValue();
				listenerAccount = addressBook
						.getAccountById(listenerAccountId);
				if (listenerAccount != null) {
					if (!userContext.isAccountVisible(listenerAccountId)) {
						continue;
					}
				}
				if (infosList == null) {
					infosList = new ArrayList<ListenerAccountInfo>();
				}
				infosList.add(info);
			}
		}

		if (infosList != null && infosList.size() > 1) {
			Collections.sort(infosList, new ListenerAccountInfosComparator());
		}

		return infosList;
	}

	/**
	 * check if the listeners accounts manager configuration file has been
	 * changed, in order to reinitialize the manager if it did
	 */
	public void checkForUpdate() {
		// Same change test as getInstance.
		if (listenerAccountInfosFileWatcher.isFileChanged(true))
			reInit();
	}

	/** reinitialize the manager */
	public synchronized void reInit() {
		// A call during initialization, including a nested one, returns at once.
		if (isInitializing()) {
			return;
		}
		setInitializing();
		try {
			// update listener accounts info from file
			// synchronize the listener manager to new configuration (remove
			// accounts that removed, initialize new accounts)
			HashMap<String, HashMap<String, ListenerAccountInfo>> newListenerAccountInfos = new HashMap<String, HashMap<String, ListenerAccountInfo>>();
			// The new configuration is read into its own map; a failed read throws here, so the
			// running registry, instances and schedules stay as they were.
			loadListenerAccountInfos(newListenerAccountInfos);
			if (lastLoadFailed) {
				throw new IllegalStateException("Listener account infos configuration could not be loaded");
			}

			// Flattened by id across types, so accounts are matched by id only.
			HashMap<String, ListenerAccountInfo> newListenerAccountInfosMap = getAllListenerAccountInfosMap(newListenerAccountInfos);

			Iterator<ListenerAccountInfo> it1 = newListenerAccountInfosMap
					.values().iterator();
			ListenerAccountInfo listenerAccountInfo = null;
			ListenerAccount listenerAccount = null;
			// Each account in the new file goes through the same add-or-update callback used for
			// live edits; because status is INITIALIZING these calls neither save nor publish.
			while (it1.hasNext()) {
				listenerAccountInfo = it1.next();
				listenerAccount = listenerAccountInfo.getListenerAccount();
				if (listenerAccount != null) {
					onAddListenerAccount(listenerAccount, null, false);
				}
			}
			// Any current info whose id is missing from the new file is removed with its instance
			// and data. The inner loop runs over a copy of each type map because
			// removeListenerAccountInfo deletes from that map.
			for (Iterator<HashMap<String, ListenerAccountInfo>> it2 = listenerAccountInfos
					.values().iterator(); it2.hasNext();) {
				HashMap<String, ListenerAccountInfo> map = it2.next();
				for (Iterator<Map.Entry<String, ListenerAccountInfo>> it3 = new HashMap<String, ListenerAccountInfo>(map)
						.entrySet().iterator(); it3.hasNext();) {
					Map.Entry<String, ListenerAccountInfo> e = it3.next();
					String listenerAccountInfoId = e.getKey();
					ListenerAccountInfo prevListenerAccountInfo = e.getValue();
					if (!newListenerAccountInfosMap
							.containsKey(listenerAccountInfoId)) {
						removeListenerAccountInfo(prevListenerAccountInfo);
					}
				}
			}
			// The new map becomes the registry only after both passes.
			listenerAccountInfos = newListenerAccountInfos;
		} catch (Throwable e) {
			// The error is logged, and in every case the status returns to initialized and the
			// file state is recorded, so the same file content is not picked up again.
			log.error("Error occurred duing re-initialization", e);
		}
		setInitialized();
		listenerAccountInfosFileWatcher.updateLastChanged();
	}

	public List<ModuleMember> getInternalListenerLbmsIds() {
		return getInternalListenerLbmsIds(true);
	}

	/**
	 * returns internal listener log browsers ids
	 */
	public List<ModuleMember> getInternalListenerLbmsIds(boolean idsOnly) {

		// One entry per registered info, named by the account's log name when it is non-empty and
		// otherwise by the info name. With idsOnly the raw list holds the id strings, not
		// ModuleMember objects, so callers must read it that way.
		List listenerLbmIds = new ArrayList();
		ListenerAccountInfo listenerAccountInfo = null;
		ListenerAccount listenerAccount = null;
		String listenerLbmId = null;
		String name;

		HashMap infosMap;
		for (Iterator it = listenerAccountInfos.values().iterator(); it
				.hasNext();) {
			infosMap = (HashMap) it.next();
			for (Iterator it1 = infosMap.values().iterator(); it1.hasNext();) {
				listenerAccountInfo = (ListenerAccountInfo) it1.next();
				name = listenerAccountInfo.getName();
				listenerAccount = listenerAccountInfo.getListenerAccount();
				if (listenerAccount != null) {
					String logName = listenerAccount.getLogName();
					if (logName != null && logName.length() > 0) {
						name = logName;
					}
				}
				listenerLbmId = getInternalListenerLbmId(listenerAccountInfo);
				if (listenerLbmId != null) {
					if (idsOnly) {
						listenerLbmIds.add(listenerLbmId);
					} else {
						ModuleMember mm = new ModuleMember();
						mm.setType("Log");
						mm.setId(listenerLbmId);
						mm.setName(name);
						listenerLbmIds.add(mm);
					}
				}
			}
		}
		return listenerLbmIds;
	}

	/**
	 * returns the system listener log browser id for the listener account type
	 */
	public String getSystemListenerLbmId(
			ListenerAccountInfo listenerAccountInfo) {
		// E.g. type TYPE_SYSLOG_UDP_SERVER with version 2 gives "syslogVer2". A type missing from
		// systemLogNames gives PLUGIN_LISTENER_SYSTEM_LOG_PATTERN_FILE_NAME whatever its version,
		// and a null type gives null.
		String type = listenerAccountInfo.getType();
		if (type != null) {
			String logPrefix = systemLogNames.get(type);
			if (logPrefix != null) {
				int version = listenerAccountInfo.getVersion();
				return logPrefix + LISTENER_SYSTEM_LOG_NAME_VERSION_STRING + version;
			} else {
				return PLUGIN_LISTENER_SYSTEM_LOG_PATTERN_FILE_NAME;
			}
		}
		return null;
	}

	/**
	 * Same rule with the literal "Ver"; addLogNamePattern calls it with version 1, e.g.
	 * "httpListenerVer1" for TYPE_HTTP_LISTENER or TYPE_SAP_LISTENER.
	 */
	public String getSystemListenerLbmId(String type, int version) {

		String logPrefix = systemLogNames.get(type);
		if (logPrefix != null) {
			return logPrefix + "Ver" + version;
		} else if (type != null) {
			return PLUGIN_LISTENER_SYSTEM_LOG_PATTERN_FILE_NAME;
		}
		return null;
	}

	/**
	 * returns the internal listener log browser id holds the data for the given
	 * listener account
	 */
	public String getInternalListenerLbmId(String listenerAccountInfoId) {
		ListenerAccountInfo listenerAccountInfo = getListenerAccountInfo(listenerAccountInfoId);
		// Searches all types for the id; null when it is unknown.
		if (listenerAccountInfo != null)
			return getInternalListenerLbmId(listenerAccountInfo);
		return null;
	}

	/**
	 * returns all the listener record logs for the account info
	 */
	public String[] getAllInternalListenerLbmId(
			ListenerAccountInfo listenerAccountInfo) {
		// Returns the internal log id followed by one id per entry in the "hosts" folder of the
		// account's persistence directory, or null when the info has no type.
		String directory = listenerAccountInfo == null ? null
				: ListenersManagerHelper
						.getListenerAccountInfoPersistencyPath(listenerAccountInfo);

		ArrayList<String> list = new ArrayList<>();
		String id = getInternalListenerLbmId(listenerAccountInfo);
		if (id == null) {
			return null;
		}
		list.add(id);
		if (directory != null && directory.length() > 0) {
			directory = ZalmerioUtil.replaceWithEnvVariables(directory);
			File f = new File(directory, "hosts");
			if (f.exists()) {
				File[] files = f.listFiles();
				if (files != null) {
					// With host filtering on (the default), a host name is kept when there is no
					// include filter or it matches an include pattern, and there is no exclude
					// filter or it matches no exclude pattern.
					boolean listenersFilterEnabled = Configuration
							.getInstance()
							.getPropertiesManager()
							.getPropertyAsBoolean("listeners.hostsFilter.enabled", true);
					HostsNameFilter includeFilter = null, excludeFilter = null;
					if (listenersFilterEnabled) {
						includeFilter = getHostsFilter("listeners.hostsFilter.include", "");
						excludeFilter = getHostsFilter("listeners.hostsFilter.exclude", "");
					}

					for (File hostFile : files) {
						String name = hostFile.getName();
						if (StringUtil.isNotEmpty(name)
								&& (!listenersFilterEnabled
								|| (
										(includeFilter == null || includeFilter.accept(name))
										&&
										(excludeFilter == null || !excludeFilter.accept(name))
								))) {	
							// The part after the fourth "*;*" is read back by
							// getListenerAccountLogInfoFromLbmId as a subfolder: for id X and host
							// "web01" this gives X + "*;*hosts/web01", whose path becomes the
							// persistence path plus "/hosts/web01".
							String hostId = id + "*;*" + f.getName() + "/" + name;
							list.add(hostId);
						}
					}
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Builds a filter from a comma-separated property of regular expressions. Empty entries are
	 * skipped, and expressions are lower-cased when listeners.hostsFilter.useLowerCase is on (the
	 * default). Null means no filter: an empty property name or value, no usable pattern, or a
	 * failure such as an invalid expression, which is logged at debug level.
	 */
	public static HostsNameFilter getHostsFilter(String propName, String defaultValue) {
		if (StringUtil.isEmpty(propName)) {
			return null;
		}
		try {
			String propertyVal = Configuration
					.getInstance()
					.getPropertiesManager()
					.getProperty(propName, defaultValue);
			if (StringUtil.isEmpty(propertyVal)) {
				return null;
			}
			String[] patternsAsStrs = propertyVal.split(",");
			if (ArrayUtils.isEmpty(patternsAsStrs)) {
				return null;
			}

			boolean useLowerCase = Configuration
					.getInstance()
					.getPropertiesManager()
					.getPropertyAsBoolean("listeners.hostsFilter.useLowerCase", true);

			List<Pattern> patterns = new ArrayList<>();
			for (String patternAsStr : patternsAsStrs) {
				if (!StringUtil.isEmpty(patternAsStr)) {
					if (useLowerCase) {
						patternAsStr = patternAsStr.toLowerCase();
					}
					Pattern pattern = Pattern.compile(patternAsStr);
					patterns.add(pattern);
				}
			}
			if (patterns.isEmpty()) {
				return null;
			}
			return new HostsNameFilter(patterns);
		} catch (Exception e) {
			log.debug("Could not build skip list for " + propName, e);
		}
		return null;
	}
	
	public static class HostsNameFilter {
		/**
		 * Compiled patterns; a name passes when any one of them matches.
		 */
		protected List<Pattern> patterns = null;
		/**
		 * Read again from configuration in the constructor, independent of how the patterns were
		 * prepared.
		 */
		protected boolean useLowerCase = true;

		public HostsNameFilter(List<Pattern> patterns) {
			this.patterns = patterns;
			useLowerCase = Configuration
					.getInstance()
					.getPropertiesManager()
					.getPropertyAsBoolean("listeners.hostsFilter.useLowerCase", true);
		}

		/**
		 * An empty pattern list or an empty name is accepted. Otherwise the name is lower-cased
		 * when configured and must match a whole pattern: with "web.*", "WEB01" becomes "web01"
		 * and is accepted, while "xweb01" is not.
		 */
		public boolean accept(String hostName) {
			if (CollectionUtils.isEmpty(patterns) 
			|| StringUtil.isEmpty(hostName)) {
				return true;
			}
			
			if (useLowerCase) {
				hostName = hostName.toLowerCase();
			}
			for (Pattern pattern : patterns) {
				if (pattern.matcher(hostName).matches()) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * returns the internal listener log browser id holds the data for the given
	 * listener account
	 */
	public String getInternalListenerLbmId(
			ListenerAccountInfo listenerAccountInfo) {
		// E.g. type TYPE_SYSLOG_TCP_SERVER and id "42" give
		// "*internal*;*listener*;*syslogTcpServer*;*42"; getListenerAccountLogInfoFromLbmId reads
		// this format back.
		String type = listenerAccountInfo.getType();
		if (type == null) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append("*internal");
		sb.append("*;*");
		sb.append(LISTENER_LOG_ID_KEY_TOKEN);
		sb.append("*;*");
		sb.append(type);
		sb.append("*;*");
		sb.append(listenerAccountInfo.getId());

		return sb.toString();
	}

	/**
	 * get listener account info from listener log id
	 */
	public ListenerAccountLogInfo getListenerAccountLogInfoFromLbmId(
			String listenerLbmId) {
		// The id must split on "*;*" into at least four parts: "*internal", the listener token, a
		// type that has registered infos, and the account id. An optional fifth part is a path
		// suffix.
		String idTokens[] = ZalmerioUtil.split(listenerLbmId, "*;*");
		if (idTokens == null || idTokens.length < 4) {
			return null;
		}

		if (idTokens[0] == null
				|| !idTokens[0].equals("*internal")) {
			return null;
		}

		// check if holds the listener key token
		if (idTokens[1] == null
				|| !idTokens[1].equals(LISTENER_LOG_ID_KEY_TOKEN)) {
			return null;
		}

		String type = idTokens[2];
		if (type != null) {
			HashMap<String, ListenerAccountInfo> map = listenerAccountInfos
					.get(type);
			if (map != null) {
				String listenerAccountInfoId = idTokens[3];
				String suffix = null;
				if (idTokens.length > 4) {
					suffix = idTokens[4];
				}
				return getListenerAccountLogInfo(listenerAccountInfoId, type,
						suffix);
			}
		}
		return null;
	}

	public ListenerAccountLogInfo getListenerAccountLogInfo(
			String listenerAccountInfoId) {
		// The type is found by scanning all type maps; an unknown id leads to a null result.
		String type = getListenerType(listenerAccountInfoId);
		return getListenerAccountLogInfo(listenerAccountInfoId, type);
	}

	public ListenerAccountLogInfo getListenerAccountLogInfo(
			String listenerAccountInfoId, String type) {
		return getListenerAccountLogInfo(listenerAccountInfoId, type, null);
	}

	public ListenerAccountLogInfo getListenerAccountLogInfo(
			String listenerAccountInfoId, String type, String suffix) {
		// Builds the description only when the type, the info and its address book account all
		// exist. It carries the account's log settings, the type's system log id and the
		// persistence path, to which a non-empty suffix is appended after "/".
		if (type != null) {
			HashMap<String, ListenerAccountInfo> map = listenerAccountInfos
					.get(type);
			if (map != null) {
				ListenerAccountInfo listenerAccountInfo = map
						.get(listenerAccountInfoId);
				if (listenerAccountInfo != null) {

					String systemLogId = getSystemListenerLbmId(listenerAccountInfo);

					ListenerAccount listenerAccount = listenerAccountInfo
							.getListenerAccount();
					if (listenerAccount != null) {
						ListenerAccountLogInfo listenerAccountLogInfo = new ListenerAccountLogInfo(
								listenerAccountInfoId);
						listenerAccountLogInfo.setName(listenerAccount
								.getLogName());
						listenerAccountLogInfo.setParentFolder(listenerAccount
								.getParentFolder());
						listenerAccountLogInfo.setSystemLogId(systemLogId);
						String path = ListenersManagerHelper
								.getListenerAccountInfoPersistencyPath(listenerAccountInfo);
						if (suffix != null && suffix.length() > 0) {
							path = path + "/" + suffix;
						}
						listenerAccountLogInfo.setPath(path);
						listenerAccountLogInfo
								.setFilePattern(listenerAccount
										.getFilePattern());
						listenerAccountLogInfo
								.setZalmerioFilePattern(listenerAccount
										.getZalmerioFilePattern());
						listenerAccountLogInfo
								.setLogCollectionPolicyId(listenerAccount
										.getCollectionPolicy());
						listenerAccountLogInfo.setAppTags(listenerAccount
								.getAppTags());
						listenerAccountLogInfo
								.setLogNameExtractor(listenerAccount
										.getLogNameExtractor());

						return listenerAccountLogInfo;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first type whose map holds the id, or null when none does.
	 */
	protected String getListenerType(String listenerAccountInfoId) {
		for (Iterator<Map.Entry<String, HashMap<String, ListenerAccountInfo>>> it = listenerAccountInfos
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, HashMap<String, ListenerAccountInfo>> entry = it
					.next();
			HashMap<String, ListenerAccountInfo> map = entry.getValue();
			if (map.containsKey(listenerAccountInfoId)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Log managers of internal listener logs, keyed by internal listener log id;
	 * getInternalListenerLbm fills it on first use and entries stay for the manager's life.
	 */
	protected Map<String, LogManager> internalLbms = new HashMap<String, LogManager>();

	/*
	 * get internal listening log browser
	 */
	public LogBrowsingManager getInternalListenerLbm(String listenerLbmId,
			LbmRequest lbmRequest) throws Exception {

		// Resolves the internal id to its account's system log and loads that log, with the
		// request redirected to it as internal and not cached. An unresolved id, a missing system
		// log id or a log that cannot be loaded gives null.
		if (listenerLbmId != null) {
			ListenerAccountLogInfo listenerAccountLogInfo = getListenerAccountLogInfoFromLbmId(listenerLbmId);
			if (listenerAccountLogInfo != null) {

				String systemLogId = listenerAccountLogInfo.systemLogId;
				if (systemLogId != null) {

					lbmRequest.setLbmId(systemLogId);
					lbmRequest.setInternal(true);
					lbmRequest.setUseCachedLbm(false);

					SiteManagment mgmt = SiteManagment.getInstance();

					LogBrowsingManager lbm = null;
					// Internal log managers are cached per listener log id; a cached one is reused
					// without updating.
					LogManager logMgr = internalLbms.get(listenerLbmId);
					if (logMgr != null && logMgr.getLbm() != null) {
						lbmRequest.setDoUpdate(false);
						lbm = logMgr.getLbm(lbmRequest);
					} else {
						lbm = mgmt
								.getLogBrowserManager(systemLogId, lbmRequest);
						if (lbm != null) {
							logMgr = new LogManager(lbm.getId());
							logMgr.setLbm(lbm);
							internalLbms.put(listenerLbmId, logMgr);
						}
					}

					if (lbm != null) {
						// Info-only requests get the cached log back before the account-specific
						// policy, ids and paths are set on it.
						if (lbmRequest.isInfoOnly()) {
							return lbm;
						}
						// For a full request, the log is tied to the account's collection policy,
						// account info id and internal id, then pointed at the account's data
						// directory and file patterns with forced new lines. The result is null
						// unless the path, the file pattern and the zalmerio file pattern are all
						// set.
						String logCollectionPolicyId = listenerAccountLogInfo.logCollectionPolicyId;
						lbm.setLogCollectionPolicyId(logCollectionPolicyId);
						lbm.setListenerAccountInfoId(listenerAccountLogInfo.listenerAccountInfoId);
						lbm.setListenerLogSourceId(listenerLbmId);
						String path = listenerAccountLogInfo.getPath();
						String pattern = listenerAccountLogInfo
								.getFilePattern();
						String zalmerioPattern = listenerAccountLogInfo
								.getZalmerioFilePattern();
						if (path != null && pattern != null
								&& zalmerioPattern != null) {
							LogAdminHelper.updateLogDirectoryAndPattern(lbm,
									path, pattern, zalmerioPattern);
							LogAdminHelper.addForceNewLine(lbm, Boolean.TRUE);
							return lbm;
						}
					}
				}
			}
		}
		return null;
	}

	/** Returns the listener information as a ModuleMember according to it's id */
	public ModuleMember getListenerModuleMember(String listenerLbmId) {
		// Only the id and the account's log name are filled in.
		if (listenerLbmId != null) {
			ListenerAccountLogInfo listenerAccountLogInfo = getListenerAccountLogInfoFromLbmId(listenerLbmId);
			if (listenerAccountLogInfo != null) {
				ModuleMember mm = new ModuleMember();
				mm.setId(listenerLbmId);
				mm.setName(listenerAccountLogInfo.name);
				return mm;
			}
		}
		return null;
	}

	/** Returns the listener log name extractor according to it's id */
	public LogNameExtractor getLogNameExtractor(String listenerLbmId) {
		// Works on a clone of the account's extractor and attaches the system log's record mask to
		// each of its ColumnNamePattern entries. When the system log cannot be loaded, the error
		// is logged and the clone is returned without masks; null when the id does not resolve or
		// the account has no extractor.
		if (listenerLbmId != null) {
			ListenerAccountLogInfo listenerAccountLogInfo = getListenerAccountLogInfoFromLbmId(listenerLbmId);
			if (listenerAccountLogInfo != null) {
				LogNameExtractor logNameExtractor = listenerAccountLogInfo
						.getLogNameExtractor();
				if (logNameExtractor != null) {
					logNameExtractor = (LogNameExtractor) logNameExtractor
							.clone();
					String systemLbmId = listenerAccountLogInfo
							.getSystemLogId();
					try {
						LogBrowsingManager lbm = SiteManagment.getInstance()
								.getLogBrowserManager(systemLbmId, true);
						if (lbm != null) {
							RecordMask recordMask = lbm.getRecordMask();
							HashMap<String, List<LogNamePattern>> logNamePatterns = logNameExtractor
									.getLogNamePatterns();
							if (logNamePatterns != null) {
								for (Iterator<List<LogNamePattern>> it = logNamePatterns
										.values().iterator(); it.hasNext();) {
									List<LogNamePattern> patternsList = it
											.next();
									if (patternsList != null) {
										for (int i = 0; i < patternsList.size(); i++) {
											LogNamePattern logNamePattern = patternsList
													.get(i);
											if (logNamePattern instanceof ColumnNamePattern) {
												((ColumnNamePattern) logNamePattern)
														.setRecordMask(recordMask);
											}
										}
									}
								}
							}
						}
					} catch (Exception e) {
						log.error("Failed to fetch listener lbm from id "
								+ systemLbmId, e);
					}
				}
				return logNameExtractor;
			}
		}
		return null;
	}

	/*
	 * Add listener log to map
	 */
	public void addListenerLog(String listenerAccountInfoId,
			LogBrowsingManager lbm) {
		// Adds to the live listenerLogs map, with no shared system log cache.
		addListenerLog(null, listenerAccountInfoId, lbm);
	}

	public void addListenerLog(String sourceKey,
			String listenerAccountInfoId, LogBrowsingManager lbm) {
		addListenerLog(listenerLogs, sourceKey, listenerAccountInfoId, lbm, null);
	}

	public void addListenerLog(
			HashMap<String, HashMap<String, ListenerLogInfo>> listenerLogs,
			String sourceKey, String listenerAccountInfoId,
			LogBrowsingManager lbm,
			HashMap<String, LogBrowsingManager> internalListenerLbms) {

		// Creates the account's entry on first use. The key is the source key when one is given,
		// otherwise the log id and folder path run through getLbmKey.
		HashMap<String, ListenerLogInfo> accountInfoListenerLogs = listenerLogs
				.get(listenerAccountInfoId);
		if (accountInfoListenerLogs == null) {
			synchronized (listenerLogs) {
				if (accountInfoListenerLogs == null) {
					accountInfoListenerLogs = new HashMap<String, ListenerLogInfo>();
					listenerLogs.put(listenerAccountInfoId,
							accountInfoListenerLogs);
				}
			}
		}

		String lbmId = lbm.getId();
		String lbmKey = sourceKey != null?sourceKey:getLbmKey(lbmId, listenerAccountInfoId);
		LogBrowsingManager internalListenerLbm = null;

		boolean useOwnParser = false;
		boolean usePartialPattern = false;

		// During initListenerLogs each account's system log is loaded once and kept in
		// internalListenerLbms; on a single add it is loaded here and disposed after the
		// comparison.
		if (internalListenerLbms != null) {
			internalListenerLbm = internalListenerLbms
					.get(listenerAccountInfoId);
		}

		if (internalListenerLbm == null) {

			String type = getListenerType(listenerAccountInfoId);
			// HTTP, ZalmeRio and SAP listener logs always use their own parser; others do only when
			// their structure differs from the system log.
			if (type != null && (type.equals(TYPE_HTTP_LISTENER)
					|| type.equals(TYPE_ZALMERIO_LISTENER)
					|| type.equals(TYPE_SAP_LISTENER))) {
				useOwnParser = true;
			}

			ListenerAccountLogInfo info = getListenerAccountLogInfo(listenerAccountInfoId);
			if (info != null) {

				String systemLogId = info.getSystemLogId();
				LbmRequest lbmRequest = LogsManager.getInstance()
						.getLoadInfoOnlyLbmRequest();
				try {

					internalListenerLbm = SiteManagment
							.getInstance().getLogBrowserManager(systemLogId,
									lbmRequest);
				} catch (Exception e) {
					log.error("Failed to get system lbm from id " + systemLogId,
							e);
				}

			}
		}
		if (internalListenerLbm != null) {
			try {

				// Other listener logs are compared with the system log, ignoring log types and
				// name patterns. They need their own parser when the comparison reports that data
				// must be recollected, consumers rerun or data verified.
				if (!useOwnParser) {
					LbmCompareRequest compareRequest = new LbmCompareRequest(
							lbm, internalListenerLbm);
					compareRequest.setCompareLogTypes(false);
					compareRequest.setCompareNamePatterns(false);

					LbmCompareResult compareResult = LbmUtil
							.compareLbms(compareRequest);
					if (compareResult != null) {
						useOwnParser = compareResult.isNeedToRecollect()
								|| compareResult.isNeedToRerunConsumers()
								|| compareResult.isNeedToVerify();
					}
				}
			} finally{
				if (internalListenerLbms != null) {
					internalListenerLbms.put(listenerAccountInfoId,
							internalListenerLbm);
				} else {
					internalListenerLbm.dispose();
				}
			}
		}
		// Only logs with their own parser are checked for a partial pattern, with the prefix check
		// set by listeners.parser.multiline.checkXplgPrefix (default false).
		if (useOwnParser) {
			usePartialPattern = ListenersUtil
					.hasListenerPartialPattern(lbm, Configuration
							.getInstance()
							.getPropertiesManager()
							.getPropertyAsBoolean(
									"listeners.parser.multiline.checkXplgPrefix",
									false));
		}

		// A later log with the same key replaces the earlier entry.
		accountInfoListenerLogs.put(lbmKey, new ListenerLogInfo(lbmId,
				useOwnParser, usePartialPattern));
	}

	public String getLbmKey(String lbmId, String listenerAccountInfoId) {
		return getLbmKey(lbmId, listenerAccountInfoId, null);
	}
	/**
	 * Drops the part from the last "_" onward unless that "_" is the first character: "access_3"
	 * becomes "access", while "_x" stays "_x". The folder prefix from getLbmKeyPrefix, if any, is
	 * then put in front.
	 */
	public String getLbmKey(String lbmId, String listenerAccountInfoId, String lbmPath) {
		// drop the trailing "_..." part of the log id
		int index = lbmId.lastIndexOf("_");
		String key = index > 0 ? lbmId.substring(0, index) : lbmId;
		String keyPrefix = getLbmKeyPrefix(lbmId, listenerAccountInfoId, lbmPath);
		if (keyPrefix != null) {
			key = keyPrefix + key;
		}
		return key;
	}
	/**
	 * Only accounts whose name extractor uses path information get a prefix. The log's path, with
	 * "->" separators, is made relative to the account's parent folder, or taken whole for
	 * rootModule, and every folder but the last name forms the prefix. With folder "Listeners" and
	 * path "Listeners->hostA->log1", the relative path is "hostA->log1" and the prefix is
	 * "hostA->"; a relative path without "->" gives none.
	 */
	protected String getLbmKeyPrefix(String lbmId, String listenerAccountInfoId, String lbmPath) {
		String lbmKeyPrefix = null;
		ListenerAccountLogInfo info = getListenerAccountLogInfo(listenerAccountInfoId);
		if (info != null) {
			LogNameExtractor logNameExtractor = info.getLogNameExtractor();
			if (logNameExtractor == null 
					|| !logNameExtractor.hasLogPathInfo()) {
				return null;
			}
			if (lbmPath == null) {
				lbmPath = ModuleMembersUtil.getPathToRoot(lbmId, "->");
			}
			String parentFolder = info.getParentFolder();
			if (lbmPath != null && parentFolder != null) {
				try {
					zalmerio.eye.Module module = SiteManagment.getInstance()
							.getModuleFromId(parentFolder);
					if (module != null) {
						String moduleName = module.getName();
						String relativePath = null;
						if (parentFolder.equals("rootModule")) {
							relativePath = lbmPath;
						} else {
							int index = lbmPath.indexOf(moduleName + "->");
							if (index != -1 && lbmPath.length() > index + moduleName.length() + 2) {
								relativePath = lbmPath.substring(index + moduleName.length() + 2);
							}
						}
						if (relativePath != null && relativePath.indexOf("->") != -1) {
							String folders[] = ZalmerioUtil.split(relativePath, "->");
							if (folders != null && folders.length > 1) {
								StringBuilder sb = new StringBuilder();
								for (int i = 0;i < folders.length - 1;i ++) {
									String folder = folders[i];
									if (sb.length() > 0) {
										sb.append("->");
									}
									sb.append(folder);
								}
								lbmKeyPrefix = sb.toString() + "->";
							}
						}
					}
				} catch (IOException e) {
					log.error("Failed to get module from id " + parentFolder, e);
				}
			}
		}
		return lbmKeyPrefix;
	}

	/**
	 * Removes the entry under the derived key and under the source key, but leaves any entry
	 * recorded for a different log id, since that key now belongs to another log.
	 */
	protected void removeListenerLog(String listenerAccountInfoId,
			LogBrowsingManager lbm, String lbmPath, String sourceKey) {
		HashMap<String, ListenerLogInfo> accountInfoListenerLogs = listenerLogs
				.get(listenerAccountInfoId);
		if (accountInfoListenerLogs != null) {
			String lbmId = lbm.getId();
			String lbmKey = getLbmKey(lbmId, listenerAccountInfoId, lbmPath);
			ListenerLogInfo logInfo = accountInfoListenerLogs.get(lbmKey);
			boolean ignoreRemove = logInfo != null && logInfo.getLogId() != null 
					&& lbm != null && lbm.getId() != null 
					&& !logInfo.getLogId().equals(lbm.getId());
			if (!ignoreRemove) {
				accountInfoListenerLogs.remove(lbmKey);
			}
			if (sourceKey != null && sourceKey.length() > 0) {
				logInfo = accountInfoListenerLogs.get(sourceKey);
				ignoreRemove = logInfo != null && logInfo.getLogId() != null 
						&& lbm != null && lbm.getId() != null 
						&& !logInfo.getLogId().equals(lbm.getId());
				if (!ignoreRemove) {
					accountInfoListenerLogs.remove(sourceKey);
				}
			}
		}
	}

	public HashMap<String, ListenerLogInfo> getListenerLogs(
			String listenerAccountInfoId) {
		synchronized (listenerLogs) {
			return listenerLogs.get(listenerAccountInfoId);
		}
	}

	public HashMap<String, ListenerLogInfo> removeListenerLogs(
			String listenerAccountInfoId) {
		// Removes and returns the account's whole map, or null when it has none.
		synchronized (listenerLogs) {
			return listenerLogs.remove(listenerAccountInfoId);
		}
	}

	public ListenerLogInfo getListenerLogInfo(String listenerAccountInfoId,
			String lbmId, String logPath, String sourceKey) {
		// Looks up by source key when one is given. Otherwise the key is the log id, prefixed with
		// the path and "->" when a path is given: path "hostA" and id "web_1" give "hostA->web_1".
		HashMap<String, ListenerLogInfo> logs = listenerLogs
				.get(listenerAccountInfoId);
		if (logs != null) {
			String lbmKey = sourceKey;
			if (lbmKey == null) {
				lbmKey = lbmId;
				if (logPath != null && logPath.length() > 0) {
					lbmKey = logPath + "->" + lbmKey;
				}
			}
			return logs.get(lbmKey);
		}
		return null;
	}

	/**
	 * Tests an exact key, which must be built the same way as when the log was added.
	 */
	public boolean hasListenerLbm(String listenerAccountInfoId, String lbmKey) {
		HashMap<String, ListenerLogInfo> logs = listenerLogs
				.get(listenerAccountInfoId);
		if (logs != null) {
			return logs.containsKey(lbmKey);
		}
		return false;
	}

	protected synchronized void initListenerLogs() {
		// Rebuilds the index from every log browser of type "LISTENER_LOG_TYPE" that is not
		// imported and whose online data source is a ListenerDataSource; a multi-log source is
		// unwrapped to its online part first. A failing log is logged and skipped, and the new map
		// replaces listenerLogs only when the log list itself could be read.
		HashMap<String, HashMap<String, ListenerLogInfo>> listenerLogs = new HashMap<String, HashMap<String, ListenerLogInfo>>();
		ModuleMember[] logs = null;
		try {
			SiteManagment mgmt = SiteManagment.getInstance();
			logs = mgmt.getAllLogBrowsersIds(false);
			if (logs != null) {
				ModuleMember mm = null;
				String lbmId = null;
				String logType = null;
				LogBrowsingManager lbm = null;
				// One info-only request is reused for every log, with its id reset each time.
				LbmRequest lbmRequest = LogsManager.getInstance()
						.getLoadInfoOnlyLbmRequest();

				DataSource lds;
				HashMap<String, LogBrowsingManager> internalListenerLbms = new HashMap<String, LogBrowsingManager>();

				for (int i = 0; i < logs.length; i++) {
					mm = logs[i];
					lbmId = mm.getId();
					logType = mm.getLogType();
					if (logType != null
							&& logType.equals("LISTENER_LOG_TYPE")) {
						lbmRequest.setLbmId(lbmId);
						try {
							lbm = mgmt.getLogBrowserManager(lbmId, lbmRequest);
							if (lbm != null && !lbm.isImported()) {
								lds = lbm.getLinearDataBuilder()
										.getDataSource();
								if (lds instanceof MultiLogDataSource) {
									lds = ((MultiLogDataSource) lds)
											.getOnlineDataSource();
								}
								if (lds instanceof ListenerDataSource) {
									ListenerDataSource listenerDs = (ListenerDataSource) lds;
									String accInfoId = listenerDs
											.getListenerAccountInfoId();
									String sourceKey = listenerDs.getSourceKey();
									addListenerLog(listenerLogs, sourceKey,
											accInfoId, lbm, internalListenerLbms);
								}
							}
						} catch (Exception e) {
							log.error("Failed to init listener log " + lbmId, e);
						}
					}

				}
			}
			this.listenerLogs = listenerLogs;
		} catch (Exception e) {
			log.error("Failed to get all log browser ids", e);
		}
	}

	public void addListenerLog(String lbmId) {
		// Adds one listener log by id, with the same tests as initListenerLogs; logs of other
		// types are ignored.
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			String logType = logInfo.getLbmType();
			if (logType != null
					&& logType.equals("LISTENER_LOG_TYPE")) {

				LbmRequest lbmRequest = LogsManager.getInstance()
						.getLoadInfoOnlyLbmRequest();
				lbmRequest.setLbmId(lbmId);
				try {
					LogBrowsingManager lbm = SiteManagment.getInstance()
							.getLogBrowserManager(lbmId, lbmRequest);
					if (lbm != null) {
						DataSource lds = lbm.getLinearDataBuilder()
								.getDataSource();
						if (lds instanceof MultiLogDataSource) {
							lds = ((MultiLogDataSource) lds)
									.getOnlineDataSource();
						}
						if (lds instanceof ListenerDataSource) {
							ListenerDataSource listenerDs = (ListenerDataSource) lds;
							String accInfoId = listenerDs
									.getListenerAccountInfoId();
							String sourceKey = listenerDs.getSourceKey();
							addListenerLog(sourceKey, accInfoId, lbm);
						}
					}
				} catch (Exception e) {
					log.error("Failed to get log browser from id " + lbmId, e);
				}
			}
		}
	}

	public String getListenerAccountInfoId(String lbmId) {
		// Null when the log is missing, has no listener data source, or fails to load (the failure
		// is logged).
		LbmRequest lbmRequest = LogsManager.getInstance()
				.getLoadInfoOnlyLbmRequest();
		lbmRequest.setLbmId(lbmId);
		try {
			LogBrowsingManager lbm = SiteManagment.getInstance()
					.getLogBrowserManager(lbmId, lbmRequest);
			if (lbm == null)
				return null;
			DataSource lds = lbm.getLinearDataBuilder().getDataSource();
			if (lds instanceof MultiLogDataSource) {
				lds = ((MultiLogDataSource) lds).getOnlineDataSource();
			}
			if (!(lds instanceof ListenerDataSource))
				return null;
			ListenerDataSource listenerDs = (ListenerDataSource) lds;
			return listenerDs.getListenerAccountInfoId();
		} catch (Exception e) {
			log.error("Failed to get log browser from id " + lbmId, e);
		}
		return null;
	}

	public void removeListenerLog(String lbmId) {
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			String logType = logInfo.getLbmType();
			if (logType != null
					&& logType.equals("LISTENER_LOG_TYPE")) {

				LbmRequest lbmRequest = LogsManager.getInstance()
						.getLoadInfoOnlyLbmRequest();
				lbmRequest.setLbmId(lbmId);
				// The stored path uses commas; turning them into "->" gives the separator
				// getLbmKey works with, e.g. "Listeners,hostA" becomes "Listeners->hostA".
				String pathToRoot = logInfo.getPathToRoot();
				if (pathToRoot != null) {
					pathToRoot = ZalmerioUtil.replaceAll(pathToRoot, ",", "->");
				}
				try {
					LogBrowsingManager lbm = SiteManagment.getInstance()
							.getLogBrowserManager(lbmId, lbmRequest);
					if (lbm != null) {
						DataSource lds = lbm.getLinearDataBuilder()
								.getDataSource();
						if (lds instanceof MultiLogDataSource) {
							lds = ((MultiLogDataSource) lds)
									.getOnlineDataSource();
						}
						if (lds instanceof ListenerDataSource) {
							ListenerDataSource listenerDs = (ListenerDataSource) lds;
							String accInfoId = listenerDs
									.getListenerAccountInfoId();
							String sourceKey = listenerDs.getSourceKey();
							removeListenerLog(accInfoId, lbm, pathToRoot, sourceKey);
						}
					}
				} catch (Exception e) {
					log.error("Failed to get log browser from id " + lbmId, e);
				}
			}
		}
	}

	public List<ListenerAccountInfo> getAllListenerAccountInfos() {
		// One flat list across types, in map iteration order.
		List result = new ArrayList();
		Iterator<HashMap<String, ListenerAccountInfo>> it = listenerAccountInfos
				.values().iterator();
		HashMap infosMap;
		while (it.hasNext()) {
			infosMap = (HashMap) it.next();
			if (infosMap != null) {
				result.addAll(infosMap.values());
			}
		}
		return result;
	}

	protected HashMap<String, ListenerAccountInfo> getAllListenerAccountInfosMap(
			HashMap<String, HashMap<String, ListenerAccountInfo>> listenerAccountInfos) {
		// Keyed by id across all types; when two types share an id, the one iterated last wins.
		HashMap<String, ListenerAccountInfo> result = new HashMap<String, ListenerAccountInfo>();
		Iterator it = listenerAccountInfos.values().iterator(), it1;
		HashMap infosMap;
		ListenerAccountInfo listenerAccountInfo;
		while (it.hasNext()) {
			infosMap = (HashMap) it.next();
			if (infosMap != null) {
				for (it1 = infosMap.values().iterator(); it1.hasNext();) {
					listenerAccountInfo = (ListenerAccountInfo) it1.next();
					result.put(listenerAccountInfo.getId(), listenerAccountInfo);
				}
			}
		}
		return result;
	}

	public boolean saveListenerLogsDataVerificationFile(LogBrowsingManager lbm) {
		// Touches the "verlogs" file in the data directory of the internal log that the listener
		// log belongs to: it creates the file or, when it exists, sets its modification time to
		// now. Returns false when no internal log is found, the directory cannot be made, or file
		// creation throws.
		String internalListenerLbmId = ListenersManagerHelper
				.getInternalListenerLbmIdFromListenerLog(lbm);
		if (internalListenerLbmId != null) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(
					internalListenerLbmId);
			if (logInfo != null) {
				File logBaseDirectory = ZalmerioDataStoreManager.getInstance()
						.getZalmerioDataLogsBaseDirectory(internalListenerLbmId);
				boolean exists = logBaseDirectory.exists();
				if (!exists) {
					exists = logBaseDirectory.mkdirs();
				}
				if (exists) {
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					File logsDataVerificationFile = new File(logBaseDirectory,
							LISTENER_LOGS_DATA_VERFICATION_FILE);
					try {
						boolean success = logsDataVerificationFile
								.createNewFile();
						if (!success) {
							logsDataVerificationFile
									.setLastModified(System
											.currentTimeMillis());
						}
						return true;
					} catch (IOException e) {
						log.error("Failed to save file "
								+ logsDataVerificationFile, e);
					}
				}
			}
		}
		return false;
	}

	public void stopInternalListenerCollection(String listenerAccountInfoId) {
		// Marks the info suspended and stops the store collection job of its internal log; the
		// getInstance call here can itself run reInit when the configuration file has changed.
		ListenerAccountInfo listenerAccountInfo = getListenerAccountInfo(listenerAccountInfoId);
		if (listenerAccountInfo != null) {
			listenerAccountInfo.setSuspended(true);
			String internalListenerLbmId = getInstance()
					.getInternalListenerLbmId(listenerAccountInfo);
			if (internalListenerLbmId != null) {
				StoreCollectionManager.getInstance().stopCollectionJob(
						internalListenerLbmId);
			}
		}
	}

	public void resumeInternalListenerCollection(String listenerAccountInfoId) {
		// Only clears the suspended flag; no collection job is restarted here.
		ListenerAccountInfo listenerAccountInfo = getListenerAccountInfo(listenerAccountInfoId);
		if (listenerAccountInfo != null) {
			listenerAccountInfo.setSuspended(false);
		}
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setInitializing() {
		setStatus(STATUS_INITIALIZING);
	}

	public boolean isInitializing() {
		return getStatus() == STATUS_INITIALIZING;
	}

	public void setInitialized() {
		setStatus(STATUS_INITIALIZED);
	}

	public boolean isInitialized() {
		return getStatus() == STATUS_INITIALIZED;
	}

	public void setShuttingDown() {
		setStatus(STATUS_SHUTTING_DOWN);
	}

	public boolean isShuttingDown() {
		return getStatus() == STATUS_SHUTTING_DOWN;
	}

	public void setStopped() {
		setStatus(STATUS_STOPPED);
	}

	public boolean isStopped() {
		return getStatus() == STATUS_STOPPED;
	}

	/**
	 * Publishes the status of each runnable instance, working from a copy of listenerInstances
	 * taken once when the thread starts, then sleeps listenerInstancesStatusDumpInterval
	 * milliseconds. An interrupt logs an error and ends the thread.
	 */
	class InstancesStatusDumperThread extends Thread {
		protected boolean cancel = false;

		@Override
		public void run() {
			ListenerInstance listenerInstance = null;
			HashMap<String, ListenerInstance> temp;
			synchronized (listenerInstances) {
				temp = (HashMap<String, ListenerInstance>) listenerInstances
						.clone();
			}
			Map.Entry<String, ListenerInstance> entry;
			String listenerAccountInfoId;
			while (!cancel) {
				if (temp != null) {
					Iterator<Map.Entry<String, ListenerInstance>> it = temp
							.entrySet().iterator();
					while (it.hasNext()) {
						entry = it.next();
						listenerAccountInfoId = entry.getKey();
						listenerInstance = entry.getValue();
						if (listenerInstance.isRunnable()) {
							ListenersManagerHelper
									.publishListenerInstanceStatus(
											listenerAccountInfoId,
											listenerInstance);
						}
					}
				}
				try {
					Thread.sleep(listenerInstancesStatusDumpInterval);
				} catch (InterruptedException e) {
					log.error("Message dumper thread interrupted", e);
					return;
				}
			}
		}
	}

	protected void sendInitErrorAlert(
			ListenerAccountInfo listenerAccountInfo,
			ListenerInstanceInitResponse response) {
		// The alert key is built from the account id, so all init alerts for one account share a
		// key; a null response gives "N/A" as the cause. The subject and body also go into the
		// alert's extra data.
		String key = "listener_initializationError_"
				+ listenerAccountInfo.getId();
		String subject = "Failed to initialize listener "
				+ listenerAccountInfo.getName();
		String errorMessage = (response != null ? response.getErrorMessage()
				: "N/A");
		String body = "Failed to initialize listener "
				+ listenerAccountInfo.getName() + ". Cause: " + errorMessage;
		SystemAlert alert = new SystemAlert(1, key,
				"defaultSystemAlertsPolicy", "DefaultSystemAlertsTemplate",
				2, "LISTENERS", body);
		HashMap<String, Object> extraData = new HashMap<String, Object>();
		extraData.put("ALERT_SUBJECT", subject);
		extraData.put("ALERT_CONTENT", body);
		alert.setExtraData(extraData);

		SystemAlertsManager.getInstance().addAlert(alert);
	}

	/**
	 * @param type
	 *            type of listener, e.g., ListenersManager.TYPE_PLUGIN_LISTENER
	 * @return list of configured listeners of the given type (empty if there are no configured listeners)
	 */
	public List<ListenerAccountInfo> getListenersByType(String type){
		HashMap<String, ListenerAccountInfo> infosMap = listenerAccountInfos.get(type);
		List<ListenerAccountInfo> retVal;
		if (infosMap != null){
			retVal = new ArrayList<>(infosMap.values());
		} else {
			retVal = new ArrayList<>();
		}
		return retVal;
	}

	/**
	 * Reads the predefined syslog, HTTP and SAP listeners of a JSON file; empty when the file
	 * cannot be read or parsed.
	 */
	public Optional<OobListenersAccounts> loadListeners(String path) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return Optional.of(mapper.readValue(new File(path), OobListenersAccounts.class));
		} catch (Exception e) {
			log.error("Couldn't parse predefined listeners file " + path, e);
			return Optional.empty();
		}
	}

	/**
	 * Adds an HTTP (or SAP) listener account with a new token. With a listenersModule, the
	 * account's logs go under that folder, which is created under the root when it is the root
	 * listeners module and does not exist yet; with none, the account keeps its own parent folder.
	 */
	public void addHttpListenerAccount(HttpListenerAccount listener, String listenersModule, String rootListenersModuleId) throws Exception {
		// Every added account gets a fresh token, and its address, logging level and listening
		// nodes are cleared whatever the caller set.
		listener.setToken(ListenersManagerHelper.generateToken());
		listener.setIpAddress(null);        //Make sure none is set
		listener.setLoggingLevel(null);     //Make sure none is set
		listener.setListeningNodes(null);   //Make sure none is set

		if (listenersModule != null) {
			SiteManagment mgmt = SiteManagment.getInstance();
			Module parentModule = mgmt.getModuleFromId(listenersModule);

			// Create the parent module when it doesn't exist yet
			if (parentModule == null) {
				parentModule = new Module();
				parentModule.setId(listenersModule);
				parentModule.setName(listener.getAccountName());

				// Only the root listeners module is attached under the root module
				if (listenersModule.equals(rootListenersModuleId)) {
					Module rootModule = mgmt.getModuleFromId("rootModule");
					SiteManagment.getAdminInstance().addModule(parentModule, rootModule);
				}
			}
			listener.setParentFolder(listenersModule);
		}

		// The name patterns are set before the account goes into the address book, so the stored
		// account already carries them.
		addLogNamePattern(listener, listener.getAccountName());

		AddressBook.getInstance().addAccount(listener);
	}

	public void addLogNamePattern(ListenerAccount acc, String logName) throws Exception {
		// Replaces any extractor the account had. A non-blank log name is added as a fixed name
		// pattern before any column pattern.
		LogNameExtractor logNameExtractor = new LogNameExtractor();

		acc.setLogNameExtractor(logNameExtractor);
		if (logName != null && logName.trim().length() > 0) {
			FixedNamePattern fixedNamePattern = new FixedNamePattern();
			fixedNamePattern.setValue(logName);
			logNameExtractor.addLogNamePattern(fixedNamePattern);
		}
		if (acc instanceof SyslogServerAccount) {
			//Get the default record mask
			String internalListenerLbmId = getSystemListenerLbmId(acc.getType(), 1);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(internalListenerLbmId);
			// No column pattern is added when there is no system listener log.
			if (lbm != null) {
				//Add a log pattern based on the default syslog record mask
				RecordMask recordMask = lbm.getRecordMask();
				//use Source Device column as the name pattern
				ColumnNamePattern serverNamePattern = new ColumnNamePattern();
				serverNamePattern.setRecordMask(recordMask);
				serverNamePattern.setColumnName(SYSLOG_LOG_REMOTE_SERVER_COLUMN_NAME);
				serverNamePattern.setColumnNameRules("");
				logNameExtractor.addLogNamePattern(serverNamePattern);
			}
		} else if (acc instanceof HttpListenerAccount) {
			String internalListenerLbmId = getSystemListenerLbmId(acc.getType(), 1);
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(internalListenerLbmId);
			if (lbm != null) {
				//Add a log pattern based on the default listener record mask
				RecordMask recordMask = lbm.getRecordMask();
				// The Remote Host column is searched by exact name; when the mask lacks it, no
				// column pattern is added and only the fixed name remains.
				int columnIndex = -1;
				int colsNumber = recordMask.getCulomnsNumber();
				for (int i = 0; i < colsNumber; i++) {
					MaskColumn col = recordMask.getMaskColumn(i);
					if (col.getName() != null && col.getName().equals(HTTP_LISTENER_LOG_REMOTE_SERVER_COLUMN_NAME)) {
						columnIndex = i;
						break;
					}
				}
				if (columnIndex != -1) {
					//use Remote Host column as the name pattern
					ColumnNamePattern serverNamePattern = new ColumnNamePattern();
					serverNamePattern.setRecordMask(recordMask);
					serverNamePattern.setColumnName(HTTP_LISTENER_LOG_REMOTE_SERVER_COLUMN_NAME);
					serverNamePattern.setColumnNameRules("");
					logNameExtractor.addLogNamePattern(serverNamePattern);
				}
			}
		}
	}
	
}
