/*
 * Keeps the on-disk configuration of logs and folders (modules) consistent with the cached tree
 * and the services built on it. Each log or folder is written as an XML file whose root is a
 * "Zalmerio" element carrying the version, and the parent folder's member list is rewritten
 * whenever a child is added, moved, renamed or removed. After a change, the code updates the menu,
 * metadata, hosts, caches and, in a cluster, peer nodes. Most mutating methods run under this
 * instance's monitor and, in cluster mode, also hold the modules.lock file from lockModules, which
 * must be released in a finally block. Nested saves pass lock=false so the same lock is not taken
 * twice. Removal deletes the configuration file at once and hands data cleanup to a background
 * pool.
 */
package zalmerio.eye;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.admin.global.filters.GlobalFilters;
import zalmerio.eye.admin.util.housekeeping.CleanUnusedDataRunner;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.LinearRecordsBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.external.IntervalDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.util.ZalmeRioZipEntries;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceHelper;
import zalmerio.eye.jobs.config.ZalmeRioJobsConfiguration;
import zalmerio.eye.managment.ZalmerioManagment;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.menu.MenuManager;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.meta.MetaDataManager;
import zalmerio.eye.remote.ProxyLogsManager;
import zalmerio.eye.reports.health.ui.DashboardAlertsManager;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.LogColumnNamesCache;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.query.parser.autocomplete.AutoCompleteSourcesCacheManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.run.LogActionsConfiguration;
import zalmerio.eye.site.startup.LogsDataGeneratorQuery;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.LbmCompareRequest;
import zalmerio.eye.util.LbmCompareResult;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.ModuleMembersUtil;
import zalmerio.eye.util.ModuleStorer;
import zalmerio.eye.util.NamePatternReplacementRequest;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogInfoProducerHandler;
import zalmerio.eye.util.crypto.DataEncryptionInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.verifiers.Verifier;

public class SiteAdministrator {

	Logger log = Logger.getLogger(SiteAdministrator.class);

	/**
	 * Id of the top folder. addModule never adds it to a parent, removeModule returns it without
	 * deleting anything, and updateModuleStorageId never gives it a storage directory.
	 */
	public final static String ROOT_MODULE_ID = "rootModule";

	/**
	 * Member type string for folders. It is also the metadata object type for folders and the XML
	 * tag name looked up in module files by updateModuleUseIndexingFiles.
	 */
	public final static String TYPE_MODULE = "Module";
	/**
	 * Member type string for logs. It is also the metadata object type for logs, so
	 * checkFolderAndLogs uses it to choose between log and module file paths.
	 */
	public final static String TYPE_LOG = "Log";

	String ARCHIVE_DIR = "temp";

	/**
	 * Milliseconds that lockModules keeps retrying before it gives up. It is read once when the
	 * class loads; the default is 10000 (10 s), and the error message reports it divided by 1000
	 * as seconds.
	 */
	public static final int SAVE_LOCK_TIMEOUT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("siteAdministrator.saveLockTimeout", 10 * 1000);
	/**
	 * Sleep in milliseconds between lock attempts. With both defaults, lockModules makes about
	 * 10000 / 100 = 100 retries before it throws.
	 */
	public static final int SAVE_RETRY_INTERVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("siteAdministrator.saveRetryInterval", 100);

	/**
	 * Wall-clock millis of the last log add or removal. It starts at construction time and is
	 * updated at the end of addLogBrowser and inside removeLogBrowser's background task, so
	 * readers can compare it with their own last-seen value.
	 */
	protected long lastLogModification = System.currentTimeMillis();

	/**
	 * Counts configured logs on disk: .xml files directly in LOGS_CONF_DIR plus those in each
	 * inner storage directory. For example, 3 top-level files plus storage directories holding 2
	 * and 0 give 5. A storage directory whose count fails (-1) or is empty adds nothing because of
	 * the n > 0 check.
	 */
	public int getNumberOfLogs() {
		int number = getNumberOfLogs(null);

		// logs in inner storage directories
		String file = SiteManagment.LOGS_CONF_DIR;
		File f = new File(file);
		// listFiles returns null when the directory is missing or cannot be read, which the null
		// check below turns into "no storage directories".
		File[] storageDirs = f.listFiles(ModuleMemberManager.ModuleMemberStorageDirectoryFileFilter);
		if (storageDirs != null && storageDirs.length > 0) {
			for (int i = 0; i < storageDirs.length; i++) {
				int n = getNumberOfLogs(storageDirs[i]);
				if (n > 0)
					number += n;
			}
		}

		return number;
	}

	/**
	 * Counts .xml files in LOGS_CONF_DIR, or in the subdirectory named after storageDirectory. The
	 * name is concatenated without a separator, so LOGS_CONF_DIR has to end with one. Any
	 * exception, including the NullPointerException from list() on a missing directory, is logged
	 * and gives -1.
	 */
	public int getNumberOfLogs(File storageDirectory) {
		try {
			String file = SiteManagment.LOGS_CONF_DIR;
			String storageId = storageDirectory != null ? storageDirectory.getName() : null;

			if (storageId != null && storageId.length() > 0) {
				file += storageId;
			}

			File f = new File(file);
			String[] strl = f.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// The suffix match is case-sensitive, so a file ending in ".XML" is not
					// counted as a log.
					return name.endsWith(".xml");
				}
			});
			return strl.length;
		} catch (Exception e) {
			log.error(e);
		}
		return -1;
	}

	/**
	 * Asks the licensing layer whether one more log fits. It prefers the in-memory count from
	 * LogsManager and scans the disk only when that count is 0, which also covers the case where
	 * nothing has been loaded yet.
	 */
	public boolean isMoreLogsAllowed() {
		ZalmerioManagment xman = SiteManagment.getInstance().getZalmerioManagment();

		int logsCount = LogsManager.getInstance().getLogsCount();
		if (logsCount == 0) {
			logsCount = getNumberOfLogs();
		}

		return xman.isMoreLogsAllowed(logsCount);
	}

	/**
	 * Returns null while logs may still be added; otherwise it returns a user-facing text that
	 * quotes the licensed limit.
	 */
	public String getNoMoreLogsAllowedMessage() {
		if (isMoreLogsAllowed()) {
			return null;
		} else
			return "The limit of "
					+ SiteManagment.getInstance().getZalmerioManagment().getAllowedNumberOfLogs()
					+ " logs was reached. No more logs can be added";
	}

	/**
	 * Re-saves the log in its current folder: the parent is looked up by the log's id before
	 * delegating.
	 */
	public String addLogBrowser(LogBrowsingManager lbromang) throws Exception {
		Module m = SiteManagment.getInstance().getParentModule(lbromang.getId(), true);
		return addLogBrowser(lbromang, m);
	}

	public String addLogBrowser(LogBrowsingManager lbromang, Module module) throws Exception {
		return addLogBrowser(lbromang, module, null);
	}

	public boolean isValidLicense() {
		return SiteManagment.isLicenseValid();
	}

	/**
	 * Wraps a single member in a list so both forms share one move routine.
	 */
	public boolean updateMemberLocation(ModuleMember source, Module parent, int index, UserContext userContext)
			throws Exception {
		ArrayList list = new ArrayList();
		list.add(source);
		return updateMemberLocation(list, parent, index, userContext);
	}

	/**
	 * Moves members into parent at position index and saves every affected folder. It returns
	 * false, changing nothing, when the license is invalid or parent is null. Each member already
	 * in parent is removed first, and index is decremented when it sat before the target, because
	 * the removal shifts later positions left. Example: [A,B,C] with A moved to index 2 gives
	 * index 1, list [B,C], then [B,A,C]. A member found elsewhere is removed from a clone of its
	 * old parent, which is saved at once.
	 */
	public boolean updateMemberLocation(Collection members, Module parent, int index, UserContext userContext)
			throws Exception {

		if (!isValidLicense())
			return false;

		if (parent == null)
			return false;

		// The parent is edited as a clone so the cached module is changed only through the
		// updateModule write below.
		parent = (Module) parent.clone();

		Iterator iterator = members.iterator();
		while (iterator.hasNext()) {
			ModuleMember source = (ModuleMember) iterator.next();
			if (log.isInfoEnabled())
				log.info("updateMemberLocation " + source.getId() + "(" + source.getName() + ") to parent "
						+ parent.getLogType() + "(" + parent.getName() + ")");

			if (parent.isMember(source)) {
				int memIndex = parent.indexOf(source);
				if (memIndex < index) {
					index--;
				}

				parent.removeMember(source);
			} else {
				Module pa = SiteManagment.getInstance().getParentModule(source.getId(), true);
				if (pa != null) {
					pa = (Module) pa.clone();

					pa.removeMember(source);
					updateModule(pa, null);

					if (log.isDebugEnabled())
						log.debug("remove source " + source.getName() + " from " + parent.getName());
				}

			}
		}

		// All members are inserted together at the adjusted index, keeping their order. The
		// two-argument updateModule then saves with locking and a modules refresh.
		parent.addMembers(members, index);
		updateModule(parent, null);

		if (log.isDebugEnabled())
			System.out.println("update parent " + parent + " , " + index);

		return true;

	}

	public String addLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext) throws Exception {
		return addLogBrowser(lbromang, module, userContext, true);
	}

	public String addLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext,
			boolean updateModuleMember) throws Exception {
		// The request carries the flag; compareLbms takes its default from the
		// addLogBrowserRequest.compareLbms property.
		AddLogBrowserRequest addLbmRequest = new AddLogBrowserRequest(updateModuleMember);
		return addLogBrowser(lbromang, module, userContext, addLbmRequest);
	}

	/**
	 * Saves a log's configuration and places it in module. It returns the log id, or "" when
	 * rejected: invalid license, a null module while the member must be updated, a temporary log,
	 * or a new log beyond the licensed count. Inside the monitor and cluster lock it compares with
	 * and archives the stored version, writes the file, moves the member from its old folder into
	 * module and triggers collection. Menu, host, column-name and analytics updates run
	 * afterwards, outside the lock.
	 */
	public String addLogBrowser(LogBrowsingManager lbromang, Module module, UserContext userContext,
			AddLogBrowserRequest addLbmRequest) throws Exception {

		ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().checkConfigurationProblemError();

		if (!isValidLicense())
			return "";

		// A null request behaves like updateModuleMember=true.
		boolean updateModuleMember = addLbmRequest != null ? addLbmRequest.isUpdateModuleMember() : true;

		if (updateModuleMember && module == null)
			return "";

		if (lbromang.isTemporary())
			return "";

		// Built before the lock. An existing member is cloned and keeps its storage id; a new one
		// takes the next logs storage directory, which decides the file path below.
		ModuleMember mem = createModuleMember(lbromang);
		String id = lbromang.getId();
		File f = null;
		ModuleMember orgMem = SiteManagment.getInstance().getModuleMember(id, true);

		// A log is new when no module member with its id exists yet; this drives the limit check,
		// metadata creation and the initial collection.
		boolean isNew = orgMem == null;
		ZalmerioFileLock zalmerioFileLock = null;
		boolean nameHasChanged = false;
		try {
			// The monitor serialises saves inside this JVM and the file lock serialises them
			// across cluster nodes. The early returns inside the block still pass through the
			// finally below, so the lock is released.
			synchronized (this) {
				if (Configuration.getInstance().isCluster())
					zalmerioFileLock = lockModules("save log " + lbromang.getName());

				if (log.isDebugEnabled()) {
					log.debug("adding a log manager " + lbromang);
					if (module != null)
						log.debug("to module " + module.getName());
				}

				String storageId = mem != null ? mem.getStorageId() : null;

				String file = SiteManagment.getInstance().getLogBrowserManagerFile(id, storageId, false);
				f = new File(file);

				// Only new logs are counted against the limit, so existing logs can still be
				// re-saved when the limit is reached.
				if (isNew && !isMoreLogsAllowed())
					return "";

				// Save org LBM
				LogBrowsingManager orgLbm = null;
				// Loads the currently stored configuration without running an update, so it can be
				// compared with the incoming one before being overwritten.
				if (!isNew) {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
					lbmRequest.setDoUpdate(false);
					lbmRequest.setLbmId(id);

					orgLbm = SiteManagment.getInstance().getLogBrowserManager(id, lbmRequest);
				}

				if (orgLbm != null) {
					// Must run before saveLogBrowser overwrites the file. It may copy the old
					// configuration into the log's data directory when the change needs
					// recollection, verification or consumers rerun.
					saveOrgLbm(id, orgLbm, lbromang, addLbmRequest);
					String orgName = orgLbm.getName();
					String newName = lbromang.getName();
					// The comparison ignores case, so renaming "App" to "app" does not trigger the
					// analytics cache refresh at the end.
					nameHasChanged = orgName != null && !orgName.equalsIgnoreCase(newName);
				}

				saveLogBrowser(lbromang, file);

				// Touch Storage Dir
				touchStorageDir(file);

				// Callers that only persist the configuration stop here. Menu, host, cache and
				// analytics updates below are skipped, but saveOrgLbm has already run.
				if (!updateModuleMember)
					return id;

				module = (Module) module.clone();

				HashSet rootsIds = SiteManagment.getInstance().getRootsIds();
				// Folder metadata is attached only for brand-new logs placed directly under a root
				// folder and only when a user context is known.
				if (rootsIds != null && rootsIds.contains(module.getId()) && isNew && userContext != null) {
					MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
					mdMgr.addXplgObjMetaData(TYPE_LOG, id, userContext, true, true);
				}

				// remove from the parent
				Module pa = SiteManagment.getInstance().getParentModule(lbromang.getId(), true);
				if (pa != null) {
					pa = (Module) pa.clone();

					pa.removeMember(mem);
					updateModule(pa, null, null, false, false);

					MenuManager.getInstance().removeLogFromMenu(lbromang, pa);
				}

				// add the new mem as a member of the target module
				module.addMember(mem);
				// The target folder is saved with doRefresh=true, so the modules cache is rebuilt
				// once after the member was added.
				updateModule(module, null, null, false, true);

				String lbmType = lbromang.getType();

				if (lbmType != null && (lbmType.equals("PROXY_LOG_TYPE") || lbmType.equals("REMOTE_LOG_TYPE")))
					ProxyLogsManager.getInstance().addLogBrowsingManager(lbromang);

				// update Global filters

				GlobalFilters.getInstance().updateAllFilterSetSearchQueryParseResponse(userContext);
				// Saved filters and searches keep parsed queries that may name logs, so both are
				// marked for re-parsing after any log change.
				SearchHistoryManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();

				// Set Jobs for data collection
				ZalmeRioJobsConfiguration.getInstance().setNeedToBeUpdate(true);

				// For an existing log the manager is reset, and its log info is pushed with
				// isNew=false, which can start verification but not an initial collection. A new
				// log goes through updateLogInfo with isNew=true, which may start its first
				// collection.
				if (orgLbm != null) {
					LogManager logManager = LogsManager.getInstance().getLogManager(id);
					if (logManager != null) {
						logManager.reset();
						LogInfo logInfo = logManager.getLogInfo();
						if (logInfo != null) {
							updateLogInfo(logInfo, false);
						}
					}
				} else if (isNew) {
					// orgLbm == null - update the log info
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(id);
					if (logInfo != null) {
						updateLogInfo(logInfo, true);
					}
				}
			}
		} finally {
			// releaseLockModules ignores a null lock, so this is harmless when lockModules threw
			// before returning.
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}

		MenuManager.getInstance().addLogToMenu(lbromang, module);

		boolean addNewLogToPatternToLogMAnager = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("addNewLogToPatternToLogMAnager", true);

		if (addNewLogToPatternToLogMAnager) {
			SiteManagment.getInstance().getPatternsToLogMnager().addLog(lbromang.getId(), f);
		}

		HostsManager.getInstance().updateLogsHost(mem);
		ZalmeRioZipEntries.removeSerializedZalmeRioZipEntries(lbromang.getId());

		LogColumnNamesCache.getIntsance().removeLogColumnNames(id);
		// Column names are dropped for every saved log but rebuilt only for indexed logs with a
		// known type other than "MergeLog".
		if (mem.isUseIndexing() && lbromang.getType() != null && !lbromang.getType().equals("MergeLog")) {
			LogColumnNamesCache.getIntsance().updateLogColumnNames(lbromang);
		}

		// A user context with a non-empty include set sees only listed members, so the new log id
		// is added to keep it visible to the user who created it.
		if (isNew && userContext != null)
			if (!userContext.getIncludeMembersSet().isEmpty())
				userContext.addIncludeMembersById(id);

		// The analytics caches hold log names, so a rename refreshes them on the general cache
		// pool without delaying the caller.
		if (nameHasChanged) {
			final String logId = id;
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					updateAnalyticsCache(logId);
				}
			});
		}

		lastLogModification = System.currentTimeMillis();

		AutoCompleteSourcesCacheManager.updateNeedTimestamp();
		LogColumnNamesCache.updateNeedTimestamp();

		return id;

	}

	/**
	 * Builds a dashboard cache query for this single log id and passes it to both the dashboard
	 * data manager and the enhancements bridge.
	 */
	protected void updateAnalyticsCache(String logId) {
		DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
		HashSet<String> logsIds = new HashSet<String>();
		logsIds.add(logId);
		query.setLogsIds(logsIds);

		DashboardDataManager.getInstance().updateLogCache(query);
		EnhancementsBridgeServiceHelper.updateAnalyticsLogCache(query);
	}

	protected boolean saveOrgLbm(String lbmId, LogBrowsingManager orgLbm, LogBrowsingManager newLbm) throws Exception {
		return saveOrgLbm(lbmId, orgLbm, newLbm, null);
	}

	/**
	 * Archives the previous configuration when the new one changes how stored data must be
	 * handled, and returns true in that case. All of these must hold: orgLbm is given, the log's
	 * data directory exists, the log info reports a data commit, comparison is allowed (null
	 * request or compareLbms), and the comparison asks for recollection, verification or a
	 * consumers rerun. The old configuration is then written as <dataDir>/<lbmId>.xml and a
	 * listener verification file is saved. applyTemplateToLogs resets the log manager when this
	 * returns true.
	 */
	public boolean saveOrgLbm(String lbmId, LogBrowsingManager orgLbm, LogBrowsingManager newLbm,
			AddLogBrowserRequest addLbmRequest) throws Exception {
		LbmCompareResult compareResult = null;
		LogManager logManager = null;
		LogInfo logInfo = null;
		if (orgLbm != null) {
			logManager = LogsManager.getInstance().getLogManager(lbmId);
			// Expects a log manager for lbmId whenever orgLbm is given; the log info is read from
			// that manager.
			logInfo = logManager.getLogInfo();

			File logBaseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
			if (logBaseDirectory.exists() && logInfo.hasDataCommit()) {
				if (addLbmRequest == null || addLbmRequest.isCompareLbms()) {

					LbmCompareRequest compareRequest = new LbmCompareRequest(orgLbm, newLbm);
					// Record-level verification is turned off, so only the configurations
					// themselves are compared.
					compareRequest.setVerifyRecords(false);
					compareResult = LbmUtil.compareLbms(compareRequest);

					if (compareResult != null
							&& (compareResult.isNeedToRecollect() || compareResult.isNeedToVerify() || compareResult
									.isNeedToRerunConsumers())) {
						String fileInLogDataDirectory = logBaseDirectory.getAbsolutePath() + "/" + lbmId + ".xml";
						saveLogBrowser(orgLbm, fileInLogDataDirectory);

						ListenersManager.getInstance().saveListenerLogsDataVerificationFile(orgLbm);
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Publishes log info and starts collection work for a saved log. Collection is wanted when the
	 * runInitialCollectionForNewLogsOfUnscheduledPolicy property is on, the log is imported, or
	 * its collection policy has an active scheduled operation. For example, a log whose policy
	 * schedule is inactive and which is not imported gets no initial collection. Locally nothing
	 * runs unless canRunCollection is true; pending verification then wins over a first
	 * collection.
	 */
	public void updateLogInfo(LogInfo logInfo, boolean isNew) {
		if (logInfo == null)
			return;

		boolean runCollectionForUnscheduledPolicies = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.runInitialCollectionForNewLogsOfUnscheduledPolicy", false);
		boolean runCollection = runCollectionForUnscheduledPolicies ;

		if (!runCollection) {
			if (logInfo.isImported())
				runCollection = true;
			else {
				String logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
				if (logCollectionPolicyId != null && logCollectionPolicyId.length() > 0) {
					LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance()
							.getLogCollectionPolicy(logCollectionPolicyId);
					if (logCollectionPolicy != null) {
						XpoScheduledOperation schedOp = logCollectionPolicy.getSchedOp();
						runCollection = schedOp != null && schedOp.isActive();
					}
				}
			}
		}

		if (Configuration.getInstance().isCluster()) {
			// Cluster peers receive the log info, plus whether the first collection should start
			// (only for new logs that want collection).
			LogDataStoreHelper.publishLogInfo(logInfo, true, isNew && runCollection);
		}

		if (logInfo.canRunCollection()) {
			if (logInfo.isNeedToVerifyData()) {
				// Run Verify for the new LBM
				LogDataStoreHelper.recollectLog(logInfo);

			} else if (isNew && runCollection) {
				// Run collection for the new file
				LogDataStoreHelper.collectLog(logInfo);
			}
		}
	}

	/**
	 * Writes a log's configuration file without touching folders, menus or caches. It returns
	 * false when a new log exceeds the limit or the write fails, and true otherwise. In
	 * large-scale mode new logs skip updateLogInfo unless
	 * data.store.collection.updateLogInfoByLargeScale is true.
	 */
	public boolean saveLogBrowsingManager(LogBrowsingManager lbromang, String storageId) {
		
		boolean updateLogInfoByLargeScale = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("data.store.collection.updateLogInfoByLargeScale", false);

		String id = lbromang.getId();
		String file = SiteManagment.getInstance().getLogBrowserManagerFile(id, storageId, false);
		ModuleMember mm = null;

		try {
			mm = SiteManagment.getInstance().getModuleMember(id, true);
		} catch (IOException e) {
			log.error("Failed to fetch module member from id " + id, e);
		}

		// A failed member lookup leaves mm null, so the log is then treated as new and counted
		// against the limit.
		boolean isNew = mm == null;
		if (isNew && !isMoreLogsAllowed())
			return false;

		try {
			saveLogBrowser(lbromang, file);

			if (isNew && (!Configuration.getInstance().isLargeScale() || updateLogInfoByLargeScale)) {
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(id);
				if (logInfo != null) {
					updateLogInfo(logInfo, true);
				}
			}

			return true;
		} catch (Exception e) {
			log.error("Failed to save log " + lbromang.getName(), e);
		}

		return false;
	}

	/**
	 * Builds the folder-member entry for a log from its current settings, starting from a clone of
	 * the existing member so its storage id survives. Name, description, type, host, collection
	 * policy and the indexing and dashboard flags come from lbromang.
	 */
	public ModuleMember createModuleMember(LogBrowsingManager lbromang) throws Exception {
		ModuleMember mem = null;

		mem = SiteManagment.getInstance().getModuleMember(lbromang.getId(), true);
		String storageId = null;

		if (mem == null) {
			mem = new ModuleMember();
		} else {
			mem = (ModuleMember) mem.clone();
			storageId = mem.getStorageId();
		}

		mem.setId(lbromang.getId());
		mem.setType(TYPE_LOG);

		mem.setDescription(lbromang.getDescription());
		mem.setName(lbromang.getName());
		mem.setUseIndexing(lbromang.isUseIndexing());
		mem.setUseInDashboard(lbromang.isUseInDashboard());
		mem.setUseInDashboardTask(lbromang.isUseInDashboardTask());
		mem.setLogType(lbromang.getType());

		// Requests the filter collections with global filters switched off, then restores the
		// previous flag; the returned value is not kept.
		FilterManager flm = lbromang.getFilterManager();
		boolean isG = flm.isUseGlobal();
		flm.setUseGlobal(false);
		flm.getFilterCollections();
		flm.setUseGlobal(isG);

		mem.setHost(lbromang.getHost());
		mem.setLogCollectionPolicyId(lbromang.getLogCollectionPolicyId());
		// When inner storage directories are used, an existing log keeps its directory and a new
		// one takes the next logs storage. If none is available the id stays null and the file
		// goes to the default location.
		if (ModuleMemberManager.USE_INNER_STORAGE_DIRECTORIES) {
			if (storageId == null) {
				ModuleMemberManager moduleMemberManager = SiteManagment.getInstance().getModuleMemberManager();
				ModuleMemberStorage mmStorage = moduleMemberManager.getNextLogsStorage();

				if (mmStorage != null)
					storageId = mmStorage.getStorageId();
			}

			mem.setStorageId(storageId);
		}

		return mem;

	}

	/**
	 * Writes the log as an Zalmerio root element holding its configuration. Fails with an exception
	 * before anything is written when the data source cannot be switched back for saving.
	 */
	public void saveLogBrowser(LogBrowsingManager lbromang, String file) throws Exception {
		if (!updateLogBrowserWithOnlineDataSource(lbromang))
			throw new Exception("Failed to update log browsing manager " + lbromang.getName() + " ("
					+ lbromang.getId() + ") before saving it to file");

		Document doc = buildXml();
		Element elem = createZalmerioElement(doc);

		// The log's configuration element becomes the only child of the root element, and the root
		// is attached last before the document is written.
		Element elemx = lbromang.getConfiguration(doc);
		elem.appendChild(elemx);

		doc.appendChild(elem);

		saveXml(doc, file);
	}

	/**
	 * Prepares a log before it is written to disk. For a log whose data source is a
	 * StoreDataSource and that is not a data-store log, the offline version is loaded. When the
	 * record builder is a LogRecordBuilder and the offline source is a LogDataSource, that source
	 * is set on the record builder. It returns false when loading fails or yields nothing, or when
	 * the sources don't fit; every other log returns true untouched.
	 */
	protected boolean updateLogBrowserWithOnlineDataSource(LogBrowsingManager lbromang) {
		LinearDataSource lds = lbromang.getDefaultLinearDataBuilder().getLinearDataSource();

		String lbmId = lbromang.getId();
		// saving offline lbm to disk
		if (lds instanceof StoreDataSource && !lbromang.isDataStoreLog()) {
			SiteManagment mgmt = SiteManagment.getInstance();

			LogBrowsingManager tmp = null;

			try {
				LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
				lbmRequest.setDoUpdate(false);
				lbmRequest.setLbmId(lbmId);

				tmp = mgmt.getLogBrowserManager(lbmId, lbmRequest);
				if (tmp == null)
					return false;

				DefaultLinearDataBuilder dataBuilder = (DefaultLinearDataBuilder) lbromang
						.getDefaultLinearDataBuilder();
				LinearRecordsBuilder linearRecordsBuilder = dataBuilder.getLinearRecordsBuilder();
				LinearRecordBuilder linearRecordBuilder = linearRecordsBuilder.getLinearRecordBuilder();
				if (linearRecordBuilder instanceof LogRecordBuilder) {
					LinearDataSource tmpLds = tmp.getDefaultLinearDataBuilder().getLinearDataSource();
					if (tmpLds instanceof LogDataSource) {
						LogRecordBuilder logRecordBuilder = (LogRecordBuilder) linearRecordBuilder;
						logRecordBuilder.setDataSource((LogDataSource) tmpLds);
						return true;
					}

				} else {
					linearRecordsBuilder.setLinearRecordBuilder(linearRecordBuilder);
					return true;
				}

			} catch (Exception e) {
				log.error("Failed to load log browsing manager " + lbmId, e);
			}
		}
		// else all is good.
		else
			return true;

		return false;
	}

	/**
	 * Uses the global run flags for reports, dashboard and indexing and no user context.
	 */
	public void generateLogData(String[] lbmIds) {
		generateLogData(lbmIds, null);
	}

	/**
	 * Builds the generator query from the run-action settings in LogActionsConfiguration and
	 * delegates.
	 */
	public void generateLogData(String[] lbmIds, UserContext userContext) {
		boolean runReports = LogActionsConfiguration.getInstance().isRunReports();
		boolean runDashboard = LogActionsConfiguration.getInstance().isRunDashboard();
		boolean runIndexing = LogActionsConfiguration.getInstance().isRunIndexing();

		LogsDataGeneratorQuery query = new LogsDataGeneratorQuery(runReports, runDashboard, runIndexing);
		generateLogData(lbmIds, query, userContext);
	}

	public void generateLogData(String[] lbmIds, LogsDataGeneratorQuery query, UserContext userContext) {
	}

	/**
	 * Creates a throwaway document just to build the element. The element is not attached, so
	 * callers must append it to a document themselves.
	 */
	public Element createZalmerioElement() throws Exception {
		Document doc = buildXml();
		return createZalmerioElement(doc);
	}

	/**
	 * The root "Zalmerio" element is tagged with the running configuration version. The caller
	 * appends the payload and then adds the element as the document root.
	 */
	public Element createZalmerioElement(Document doc) throws Exception {
		Element elem = doc.createElement("Zalmerio");
		elem.setAttribute("version", Configuration.getVersion());
		return elem;
	}

	public ServerAdmin getServerAdministrator() {
		return ServerAdmin.getInstance();
	}

	public String updateLogBrowser(LogBrowsingManager lbromang, Module module) throws Exception {
		return null;
	}

	/**
	 * Resolves the folder through getModuleById and delegates; it returns "" when the license is
	 * invalid.
	 */
	public String addLogBrowser(LogBrowsingManager lbromang, String moduleId) throws Exception {
		if (!isValidLicense())
			return "";

		return addLogBrowser(lbromang, getModuleById(moduleId));
	}

	public String updateLogBrowser(LogBrowsingManager lbromang, String moduleId) throws Exception {
		if (!isValidLicense())
			return "";

		return updateLogBrowser(lbromang, getModuleById(moduleId));
	}

	/**
	 * Looks up the log's current parent and loaded configuration, then removes it with default
	 * locking, refresh and parent cloning.
	 */
	public String removeLogBrowser(String logbrowId) throws Exception {
		if (!isValidLicense())
			return "";

		if (log.isDebugEnabled()) {
			log.debug("removing a log manager " + logbrowId);
		}

		Module module = SiteManagment.getInstance().getParentModule(logbrowId, true);
		LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logbrowId);
		return removeLogBrowser(lbm, module);
	}

	public String removeLogBrowser(String logbrowId, Module pamodule) throws Exception {
		return removeLogBrowser(logbrowId, pamodule, null);
	}

	public String removeLogBrowser(String logbrowId, Module pamodule, UserContext userContext) throws Exception {
		return removeLogBrowser(logbrowId, pamodule, userContext, false);
	}

	/**
	 * Returns logbrowId without changes when no configuration loads for it. If loading or removal
	 * throws, the removal is retried with a bare LogBrowsingManager that only carries the id, so
	 * the file and registrations can still go. The id is returned in every case except an invalid
	 * license.
	 */
	public String removeLogBrowser(String logbrowId, Module pamodule, UserContext userContext, boolean removeCollected)
			throws Exception {
		if (!isValidLicense())
			return "";

		if (log.isDebugEnabled()) {
			log.debug("removing a log manager " + logbrowId);
		}

		try {
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logbrowId);
			if (lbm == null)
				return logbrowId;

			return removeLogBrowser(lbm, pamodule);
		} catch (Exception e) {
			log.error("Failed to remove log " + logbrowId, e);

			try {
				LogBrowsingManager tmpLbm = new LogBrowsingManager();
				tmpLbm.setID(logbrowId);

				return removeLogBrowser(tmpLbm, pamodule);
			} catch (Exception e1) {
				log.error("Failed to remove log by tmp log", e);
			}
		}

		return logbrowId;
	}

	public String removeLogBrowser(LogBrowsingManager lbromang, Module pamodule) throws Exception {
		return removeLogBrowser(lbromang, pamodule, null);
	}

	public String removeLogBrowser(LogBrowsingManager lbromang, Module pamodule, UserContext userContext)
			throws Exception {
		// Default removal takes the cluster lock, refreshes modules and edits a clone of the
		// parent.
		return removeLogBrowser(lbromang, pamodule, userContext, true, true, true);
	}

	/**
	 * Removes a log. The synchronous part drops it from pamodule (when given), saves that folder,
	 * removes it from the menu and deletes its configuration file. Index, collected data,
	 * statistics, metadata, listeners, hosts, caches, the log manager and cluster peers are
	 * cleaned on the administration pool, so the id is returned before cleanup finishes. It
	 * returns "" for an invalid license or a null log and throws for a blank id.
	 */
	public String removeLogBrowser(LogBrowsingManager lbromang, Module pamodule, UserContext userContext, boolean lock,
			boolean doRefresh, boolean cloneParent) throws Exception {
		if (!isValidLicense())
			return "";

		if (lbromang == null)
			return "";

		if (log.isDebugEnabled()) {
			log.debug("removing a log manager " + lbromang.getName());
		}

		// The member only carries the id; it is used to find the entry that removeMember takes out
		// of the parent.
		ModuleMember mem = new ModuleMember();
		mem.setId(lbromang.getId());
		String id = lbromang.getId();

		// Blank ids are rejected before any folder or file is touched.
		if (id == null || id.trim().length() == 0)
			throw new Exception("Unable to remove log with empty id");

		String name = lbromang.getName();

		String file = SiteManagment.getInstance().getLogBrowserManagerFile(id, false);

		if (pamodule != null) {
			if (cloneParent)
				pamodule = (Module) pamodule.clone();
			pamodule.removeMember(mem);
			updateModule(pamodule, null, userContext, lock, doRefresh, cloneParent);

			// Remove the log from menu
			MenuManager.getInstance().removeLogFromMenu(lbromang, pamodule);
		}

		File f = new File(file);
		// A failed delete is logged but does not stop the removal; the background cleanup still
		// runs.
		if (!f.delete()) {
			log.error("Failed to delete file " + f.getAbsolutePath());
		}

		// Read now because the background task removes the log manager before it sends the cluster
		// delete message that uses this info.
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(id);

		// Everything in this task runs later on the administration cache pool. Its failures never
		// reach the caller, and lbromang, name and userContext are captured as they are at this
		// point.
		Configuration.admimistrationCacheThreadPool.submit(new Runnable() {

			@Override
			public void run() {

				IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
				indexer.removeIndex(new IndexedObject(id), true);
				// Interval data for the log lives in a directory named by the log id under
				// EXTERNAL_DATA_DIR; delete errors there are ignored.
				File tempData = new File(IntervalDataSource.EXTERNAL_DATA_DIR + id);
				if (tempData.exists()) {
					if (tempData.isDirectory()) {
						try {
							FileUtil.deleteFile(tempData);
						} catch (Exception e) {

						}
					}
				}

				// Remove statistics results
				StatisticsManager statMgr = StatisticsManager.getInstance();
				statMgr.removeStatisticsResults(id);

				ComputationExecutionManager computeExecMgr = ComputationExecutionManager.getInstance();
				computeExecMgr.removeLogComputatationDirectory(id);

				// Collection is stopped before the data directory is deleted so the job does not
				// keep writing into it.
				StoreCollectionManager.getInstance().stopCollectionJob(id);
				// delete collected data
				File dataDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(id);
				if (dataDirectory != null && dataDirectory.exists()) {
					try {
						FileUtil.deleteFile(dataDirectory);
					} catch (Exception e) {
						log.error("Failed to delete data directory of log " + name, e);
					}
				}

				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData(TYPE_LOG, id, userContext, true);

				log.debug("Check is imported " + lbromang.isImported());
				// Imported logs also lose their source files and the now-empty directories above
				// them.
				if (lbromang.isImported())
					removeLogFiles(lbromang);

				// Verifier keys are "Log-" plus the id, matching the "Module-" prefix used for
				// folders.
				DashboardAlertsManager.getInstance().removeVerifier("Log-" + id);
				ZalmeRioZipEntries.removeSerializedZalmeRioZipEntries(id);

				ListenersManager.getInstance().removeListenerLog(id);

				SiteManagment.getInstance().getPatternsToLogMnager().removeLog(id);
				HostsManager.getInstance().removeLog(id);

				GlobalFilters.getInstance().updateAllFilterSetSearchQueryParseResponse(userContext);
				SearchHistoryManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();

				lastLogModification = System.currentTimeMillis();

				if (lbromang.getType() != null
						&& (lbromang.getType().equals("PROXY_LOG_TYPE") || lbromang.getType().equals("REMOTE_LOG_TYPE")))
					ProxyLogsManager.getInstance().removeLogBrowsingManager(lbromang);

				AppsManager.getInstance().removeLogFromGadgets(id);

				LogColumnNamesCache.getIntsance().removeLogColumnNames(id);
				
				// Remove Log Manager
				LogsManager.getInstance().removeLogManager(id);

				AutoCompleteSourcesCacheManager.updateNeedTimestamp();
				LogColumnNamesCache.updateNeedTimestamp();
				
				// Peers receive the captured log info marked for deletion so they drop it too.
				if (logInfo != null && Configuration.getInstance().isCluster()) {
					LogInfoWrapper logInfoWrapper = new LogInfoWrapper(logInfo);
					logInfoWrapper.setDelete(true);
					UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(logInfoWrapper);
					ZalmeRioMessage message = handler.getMessageRequest();
					if (message != null) {
						ClusterMessagingManager.getInstance().sendMessage(message);
					}
				}

			}
		});

		return id;
	}

	/**
	 * Removes the log configuration file and the log's registrations without the background cleanup done by
	 * removeLogBrowser. The log is removed from the parent module only if a parent module is given.
	 * 
	 * @return logId
	 */
	protected String removeQuickLogBrowser(String logId, Module pamodule, UserContext userContext, boolean lock,
			boolean doRefresh, boolean cloneParent) throws Exception {
		if (!isValidLicense())
			return "";

		if (logId == null){
			return "";
		}

		if (log.isDebugEnabled()) {
			log.debug("removing a log manager " + logId);
		}

		ModuleMember mem = new ModuleMember();
		mem.setId(logId);

		// The parent is optional; removeQuickLogs passes null because it has already removed the
		// member from the parent and saved that parent itself.
		if (pamodule != null) {
			if (cloneParent)
				pamodule = (Module) pamodule.clone();
			pamodule.removeMember(mem);
			updateModule(pamodule, null, userContext, lock, doRefresh, cloneParent);
		}

		String id = logId;
		String file = SiteManagment.getInstance().getLogBrowserManagerFile(id, false);
		File f = new File(file);
		if (!f.delete()) {
			log.error("Failed to delete file " + f.getAbsolutePath());
		}

		// remove meta data
		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData(TYPE_LOG, id, userContext, true);

		// remove pattern log mgr
		SiteManagment.getInstance().getPatternsToLogMnager().removeLog(logId);
		HostsManager.getInstance().removeLog(logId);

		DashboardAlertsManager.getInstance().removeVerifier("Log-" + id);
		ZalmeRioZipEntries.removeSerializedZalmeRioZipEntries(logId);

		LogColumnNamesCache.getIntsance().removeLogColumnNames(logId);

		if (mem.getLogType() != null
				&& (mem.getLogType().equals("PROXY_LOG_TYPE") || mem.getLogType().equals("REMOTE_LOG_TYPE")))
			ProxyLogsManager.getInstance().removeLogBrowsingManager(mem.getId());

		// Remove Log Manager
		LogsManager.getInstance().removeLogManager(id);

		return id;
	}

	/**
	 * Deletes an imported log's data files and then tries to prune their directories. Each file is
	 * deleted via its File and again via a File rebuilt from its URI. Starting from the last file,
	 * three parent levels are tried in turn. For example, /imports/a/b/x.log tries b, then a, then
	 * imports, and File.delete leaves any directory that is not empty in place. With no files,
	 * tempf stays null and no directory is touched.
	 */
	private void removeLogFiles(LogBrowsingManager lbromang) {
		if (lbromang == null)
			return;

		File[] logs = lbromang.getLinearDataBuilder().getLinearDataSource().getDataAsFiles();

		File tempf = null;
		for (int i = 0; i < logs.length; i++) {
			log.debug("deleting file " + logs[i].getName());
			boolean flag = logs[i].delete();

			log.debug("deleting file status on logs " + flag);
			tempf = new File(logs[i].toURI());
			flag = tempf.delete();
			log.debug("deleting file status on new file " + logs[i].toURI());
		}

		// try to delete the folder itself
		for (int t = 0; t < 3; t++) {
			if (tempf != null) {
				File dir = tempf.getParentFile();
				if (dir != null) {
					log.debug("deleting imported directory " + dir.toURI());
					boolean flag = dir.delete();
					// this is a continuation recursion, use dir
					tempf = dir;
					log.debug("deleting directory status " + flag);
				}
			}
		}
	}

	public String addModule(Module mod, Module parent) throws Exception {
		return addModule(mod, parent, null);
	}

	public String addModule(Module mod, Module parent, UserContext userContext) throws Exception {
		// Passes lock=false, doRefresh=false and reloadParent=false.
		return addModule(mod, parent, userContext, false, false, false);
	}

	public String addModule(Module mod, Module parent, UserContext userContext, boolean safeAdding) throws Exception {
		// Passes true for lock, refresh and reload, whatever safeAdding holds.
		return addModule(mod, parent, userContext, true, true, true);
	}

	/**
	 * Creates a folder under parent, or updates it when mod already has an id, and returns its id
	 * ("" for an invalid license). A new folder gets a generated id and a menu entry, is added to
	 * a clone of parent, and both are saved. Nested saves get the inverse of lock and doRefresh:
	 * they take the lock only when this call didn't, and they refresh only when this call won't
	 * refresh once at the end.
	 */
	public String addModule(Module mod, Module parent, UserContext userContext, boolean lock, boolean doRefresh,
			boolean reloadParent) throws Exception {
		if (!isValidLicense())
			return "";

		if (log.isDebugEnabled()) {
			log.debug("adding a module " + mod);
			log.debug("to parent " + parent.getName());
		}

		ZalmerioFileLock zalmerioFileLock = null;
		String id = "";
		try {
			if (lock && Configuration.getInstance().isCluster()) {
				zalmerioFileLock = lockModules("update module " + mod.getName() + "(" + mod.getId() + ")");
			}
			// With reloadParent, the cluster cache is refreshed first so the reloaded parent
			// includes members added by other nodes; otherwise the caller's copy is used as is.
			if (reloadParent && parent != null && parent.getId() != null && parent.getId().length() > 0) {
				if (Configuration.getInstance().isCluster())
					SiteManagment.getInstance().refreshModules();

				parent = SiteManagment.getInstance().getModuleFromId(parent.getId(), false, true);
			}

			parent = parent != null ? (Module) parent.clone() : null;

			boolean isNew = false;
			// Assigned before the id check so new folders and updates both get their storage
			// directory before any file path is computed.
			updateModuleStorageId(mod);

			// Expected new module - id will be generated automatically
			if (mod.getId() == null || mod.getId().trim().equals("")) {
				// mod to have a random file name
				updateModuleId(mod);
				MenuManager.getInstance().addModuleToMenu(mod, parent);
				isNew = true;
			} else {
				// Existing folder: handled as a plain update, and the lock is still released by
				// the finally block.
				updateModule(mod, parent);
				return mod.getId();
			}

			id = mod.getId();

			// The root folder is never made a member of another folder.
			if (!id.equalsIgnoreCase(ROOT_MODULE_ID)) {
				// mod to be a module member of parent
				parent.addMember(mod);
				updateModule(parent, null, null, !lock, !doRefresh);
			}

			updateModule(mod, parent, userContext, !lock, !doRefresh);

			// True only when the parent has a storage id, file-list optimisation is on and the
			// directory exists. A touched directory forces the refresh below even if doRefresh is
			// false.
			boolean isTouchedStorageDir = touchStorageDir(parent);

			if (isNew && userContext != null)
				if (!userContext.getIncludeMembersSet().isEmpty())
					userContext.addIncludeMembersById(id);

			// The refresh rebuilds the module cache and flags gadgets, metadata source queries and
			// extended forwarders for update, since all of them resolve folder contents.
			if (doRefresh || isTouchedStorageDir) {
				SiteManagment.getInstance().refreshModules();

				AppsManager.getInstance().setNeedToUpdateGadgets(true);

				SiteManagment.getInstance().getMetaDataMgr().setNeedToUpdateSourceQueries(true);

				ExtendedDataForwarderManager.getInstance().setNeedToUpdate(true);

			}
		} finally {
			if (zalmerioFileLock != null) {
				releaseLockModules(zalmerioFileLock);
			}
		}
		return id;
	}

	/**
	 * Sets the modification time of the parent's directory under MODULES_CONF_DIR to now. It
	 * returns false when optimisation is off, the parent or its storage id is missing, the
	 * directory doesn't exist, or any exception occurs.
	 */
	private boolean touchStorageDir(Module parentModule) {
		try {
			if (parentModule == null || !ModuleMemberManager.FILES_LIST_OPATIMIZE)
				return false;
			String storageId = parentModule.getStorageId();
			if (storageId == null)
				return false;

			File storageDir = new File(ModuleMemberManager.MODULES_CONF_DIR, storageId);
			if (!touchDir(storageDir))
				return false;

		} catch (Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Touches the directory that contains a log configuration file; any failure gives false.
	 */
	private boolean touchStorageDir(String logConfFilePath) {
		try {
			return touchDir(new File(logConfFilePath).getParentFile());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns false for a null or missing directory. An IOException from setting the time is
	 * thrown to the caller.
	 */
	private boolean touchDir(File dir) throws IOException {
		if (dir != null && dir.exists()) {
			Instant now = Instant.now();
			Files.setLastModifiedTime(dir.toPath(), FileTime.from(now));

			return true;
		}

		return false;
	}

	/**
	 * Gives a module without a storage id the next modules storage directory. The root module is
	 * never assigned one. A new module whose id is still null is treated like any other module.
	 */
	protected void updateModuleStorageId(Module mod) {
		if (ROOT_MODULE_ID.equals(mod.getId()))
			return;

		if (ModuleMemberManager.USE_INNER_STORAGE_DIRECTORIES) {
			String storageId = mod.getStorageId();
			if (storageId == null) {
				ModuleMemberManager moduleMemberManager = SiteManagment.getInstance().getModuleMemberManager();
				ModuleMemberStorage mmStorage = moduleMemberManager.getNextModulesStorage();

				if (mmStorage != null)
					storageId = mmStorage.getStorageId();
			}

			mod.setStorageId(storageId);
		}

	}

	/**
	 * Stores the whole folder tree through moduleStorer, then marks filters, saved searches,
	 * collection jobs, autocomplete sources and column names for refresh. Any failure is logged
	 * and not thrown, so callers can't tell whether the tree was stored.
	 */
	public synchronized void saveModuleTree(UserContext userContext, ModuleStorer moduleStorer) {
		try {
			moduleStorer.storeModuleTree(userContext);

			GlobalFilters.getInstance().updateAllFilterSetSearchQueryParseResponse(userContext);
			SearchHistoryManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();

			// Set Jobs for data collection
			ZalmeRioJobsConfiguration.getInstance().setNeedToBeUpdate(true);

			AutoCompleteSourcesCacheManager.updateNeedTimestamp();
			LogColumnNamesCache.updateNeedTimestamp();

		} catch (Exception e) {
			log.error("Failed to save module tree", e);
		}

	}

	public String removeModule(Module mod, Module parent) throws Exception {
		return removeModule(mod, parent, null);
	}

	public String removeModule(Module mod, Module parent, UserContext userContext) throws Exception {
		// Default removal takes the cluster lock, refreshes modules and edits a clone of the
		// parent.
		return removeModule(mod, parent, userContext, true, true, true);
	}

	/**
	 * Deletes a folder and everything beneath it. It returns "" for an invalid license or missing
	 * arguments and returns the root id without doing anything. Otherwise it deletes the folder's
	 * file, drops the menu entry, removes the folder from parent, removes nested folders and logs
	 * recursively, and saves parent. The folder's metadata and its "Module-" verifier go last.
	 */
	public String removeModule(Module mod, Module parent, UserContext userContext, boolean lock, boolean doRefresh,
			boolean cloneParent) throws Exception {
		if (!isValidLicense())
			return "";

		if (mod == null || parent == null)
			return "";

		if (cloneParent)
			parent = (Module) parent.clone();

		if (log.isDebugEnabled()) {
			log.debug("removing a module " + mod);
		}

		String id = mod.getId();
		if (id.equalsIgnoreCase(ROOT_MODULE_ID))
			return id;

		// The file path is resolved by id alone.
		String file = SiteManagment.getInstance().getModuleFile(id);

		File f = new File(file);
		try {
			f.delete();
		} catch (Exception e) {
			log.error("Failed to delete file " + f + " of module " + mod.getName(), e);
		}

		// Remove the module from the menu
		MenuManager.getInstance().removeModuleFromMenu(mod, parent);

		parent.removeMember(mod);

		// Remove all module member files
		List moduleMembers = mod.getModuleMembers();

		// Members are removed only when the folder has any, so an empty folder skips the recursive
		// walk.
		if (moduleMembers != null && !moduleMembers.isEmpty())
			// recursive delete all members
			removeModuleMembers(mod);

		updateModule(parent, null, userContext, lock, doRefresh, cloneParent);

		// Delete meta data

		MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
		mdMgr.removeXplgObjectMetaData(TYPE_MODULE, id, userContext, true);

		// Remove verifier
		DashboardAlertsManager.getInstance().removeVerifier("Module-" + id);

		return id;
	}

	private void removeModuleMembers(Module mod) throws Exception {
		removeModuleMembers(mod, null);
	}

	/**
	 * Deletes every folder and log below mod without saving any intermediate folder, since those
	 * are being deleted too. The list is flattened breadth-first by appending each subfolder's
	 * members while iterating. Example: F=[L1,S] with S=[L2] gives [L1,S,L2]. Folder files and
	 * metadata are then deleted directly, and each log goes through removeLogBrowser with no
	 * parent. A log whose configuration fails to load is passed as null, and removeLogBrowser
	 * returns "" for it.
	 */
	private void removeModuleMembers(Module mod, UserContext userContext) throws Exception {
		if (!isValidLicense())
			return;

		if (mod == null)
			return;

		if (log.isDebugEnabled()) {
			log.debug("removing members from module " + mod.getName());
		}

		SearchEngineManager.getInstance().getDefaultIndexAdapter();

		//recurse
		ArrayList members = new ArrayList();
		// Copied because the loop appends to this list; appending to the module's own list would
		// change the folder object.
		members.addAll(mod.getModuleMembers());

		ArrayList modList = new ArrayList();
		String id = null;
		ModuleMember mem = null;
		Module m = null;

		// extract all log members
		for (int i = 0; i < members.size(); i++) {
			mem = (ModuleMember) members.get(i);
			if (mem.getType().equals(TYPE_MODULE)) {
				// sub folder
				m = SiteManagment.getInstance().getModuleFromId(mem.getId(), false, true);
				if (m != null) {
					// The clone is only read for its members, so the cached subfolder is not
					// touched.
					m = (Module) m.clone();
					members.addAll(m.getModuleMembers());
				}

			} // if type module
			modList.add(mem);
		} // for

		// traverse through the list and remove all files
		String path = null;
		File f = null;
		ModuleMember todelmem = null;
		for (int i = 0; i < modList.size(); i++) {
			todelmem = (ModuleMember) modList.get(i);
			id = ((ModuleMember) modList.get(i)).getId();
			if (todelmem.getType().equals(TYPE_MODULE)) {
				path = SiteManagment.getInstance().getModuleFile(id);

				f = new File(path);
				f.delete();
				// Delete meta data

				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.removeXplgObjectMetaData(TYPE_MODULE, id, userContext, true);
			} else {
				String logId = ((ModuleMember) modList.get(i)).getId();
				path = SiteManagment.getInstance().getLogBrowserManagerFile(logId, false);

				// read lbmanager
				SiteManagment mgmt = SiteManagment.getInstance();

				LogBrowsingManager lbromang = null;
				try {
					lbromang = mgmt.getLogBrowserManager(logId, true, false);
				} catch (Exception e) {
					log.error("Failed to load log browsing manager " + logId, e);
				}

				removeLogBrowser(lbromang, null, userContext);
			}
		}

		GlobalFilters.getInstance().updateAllFilterSetSearchQueryParseResponse(userContext);

		SearchHistoryManager.getInstance().resetUpdateSavedSearchesSearchParseResponseTimestamp();

	}

	public String updateModule(Module mod, Module parent) throws Exception {
		return updateModule(mod, parent, null);
	}

	public synchronized String updateModule(Module mod, Module parent, UserContext userContext) throws Exception {
		// Public saves default to taking the cluster lock and refreshing modules.
		return updateModule(mod, parent, userContext, true, true);
	}

	/**
	 * Creates the cluster-wide lock file modules.lock in the modules configuration directory. If
	 * the first attempt fails, it retries every SAVE_RETRY_INTERVAL ms until SAVE_LOCK_TIMEOUT ms
	 * have passed and then throws "Module lock timeout". The method is synchronized, so a waiting
	 * caller also blocks every other synchronized method on this instance. Callers must hand the
	 * returned lock to releaseLockModules in a finally block.
	 */
	public synchronized ZalmerioFileLock lockModules(String action) throws Exception {

		ZalmerioFileLock zalmerioFileLock = null;
		String lockFile = null;

		lockFile = SiteManagment.MODULES_CONF_DIR + "modules.lock";

		zalmerioFileLock = new ZalmerioFileLock(lockFile);
		boolean lockFileCreated = zalmerioFileLock.createFileLock();
		if (!lockFileCreated) {
			zalmerioFileLock.releaseFileLock();
			long start = System.currentTimeMillis();
			while (!lockFileCreated && (System.currentTimeMillis() - start) < SAVE_LOCK_TIMEOUT) {
				Thread.sleep(SAVE_RETRY_INTERVAL);
				lockFileCreated = zalmerioFileLock.createFileLock();
			}

			if (!lockFileCreated) {
				log.error("Failed to lock modules for action " + action + " -  save timeout ("
						+ (SAVE_LOCK_TIMEOUT / 1000) + " seconds) exceeded");
				throw new Exception("Module lock timeout");
			}
		}
		return zalmerioFileLock;
	}

	/**
	 * Releases the lock and deletes the lock file so other nodes can create it; a null lock is
	 * ignored and a failed delete is only logged.
	 */
	public synchronized void releaseLockModules(ZalmerioFileLock zalmerioFileLock) {
		if (zalmerioFileLock != null) {
			zalmerioFileLock.releaseFileLock();
			File f = new File(zalmerioFileLock.getFileName());
			if (!f.delete()) {
				log.error("failed to delete lock file " + f.getAbsolutePath());
			}
		}
	}

	public synchronized String updateModule(Module mod, Module parent, UserContext userContext, boolean lock,
			boolean doRefresh) throws Exception {
		// Defaults cloneParent to true so the caller's parent object is not modified.
		return updateModule(mod, parent, userContext, lock, doRefresh, true);
	}

	/**
	 * Writes a folder's file and keeps parent links consistent, returning its id ("" for an
	 * invalid license). It assigns a storage directory, generates an id for a new folder, and
	 * falls back to the current parent when mod rejects the requested one. On a move it removes
	 * mod from the old parent and saves that parent. It then adds mod to the new parent and saves
	 * that parent, writes mod's own XML, and optionally refreshes. Nested saves pass parent=null,
	 * so the recursion stops one level up.
	 */
	public synchronized String updateModule(Module mod, Module parent, UserContext userContext, boolean lock,
			boolean doRefresh, boolean cloneParent) throws Exception {
		if (!isValidLicense())
			return "";

		updateModuleStorageId(mod);

		// Captured after the storage id is assigned, because both the file path and the directory
		// touch below depend on it.
		String storageId = mod.getStorageId();

		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (lock && Configuration.getInstance().isCluster()) {
				zalmerioFileLock = lockModules("update module " + mod.getName() + "(" + mod.getId() + ")");
			}

			// Expected new module - id will be generated automatically
			String id = "";
			if (mod.getId() == null || mod.getId().trim().equals("")) {
				// mod to have a random file name
				updateModuleId(mod);

				MenuManager.getInstance().addModuleToMenu(mod, parent);
			}

			id = mod.getId();

			// Cloned so removing the member from the old parent does not alter the cached module
			// before it is saved.
			Module oldp = SiteManagment.getInstance().getParentModule(id, true);
			if (oldp != null) {
				oldp = (Module) oldp.clone();
			}

			// only if the new parent does not fail the validation, use the new parent
			if (parent != null && !mod.isValidParent(parent))
				parent = oldp;

			// Parent ids are compared case-insensitively. The same parent, or no old parent, means
			// no removal, only a clone of the new parent when cloneParent is set.
			if (oldp != null && parent != null && !oldp.getId().equalsIgnoreCase(parent.getId())) {
				// remove member from old parent
				oldp.removeMember(mod);
				updateModule(oldp, null, userContext, false, doRefresh);
			} else {
				if (parent != null && cloneParent)
					parent = (Module) parent.clone();
			}

			if (parent != null) {
				// mod to be a module member of parent
				parent.addMember(mod);
				// The nested save passes lock=false because this call already holds the cluster
				// lock when it needs one.
				updateModule(parent, null, userContext, false, doRefresh, cloneParent);

				MenuManager.getInstance().updateModuleInMenu(mod, parent);

			}

			if (log.isDebugEnabled()) {
				log.debug("update module " + mod + " with parent " + parent);
			}

			Document doc = buildXml();
			Element elem = doc.createElement("Zalmerio");
			elem.setAttribute("version", Configuration.getVersion());

			Element elemx = mod.getConfiguration(doc);
			elem.appendChild(elemx);

			doc.appendChild(elem);

			String file = SiteManagment.getInstance().getModuleFile(id, storageId);

			File f = new File(file);
			// Whether the file existed before this write decides if root-level metadata is created
			// below.
			boolean isNew = !f.exists();

			// A threshold of -1 (the default) disables temporary files. For example, with 50,
			// folders with 50 or more members are written to a temp file and then moved over the
			// real file.
			int numOfChildForTempFile = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("siteAdministrator.updateModule.tempFile.numOfChilds", -1);
			boolean useTempFile = numOfChildForTempFile >= 0 && mod.getModuleMembers() != null
					&& mod.getModuleMembers().size() >= numOfChildForTempFile;

			saveModuleXml(doc, file, useTempFile);

			if (storageId != null) {
				touchDir(f.getParentFile());
			}

			HashSet rootsIds = SiteManagment.getInstance().getRootsIds();
			// Metadata is created only for a folder whose file did not exist before, whose parent
			// is a root folder, and whose user context is known.
			if (rootsIds != null && parent != null && rootsIds.contains(parent.getId()) && isNew && userContext != null) {
				MetaDataManager mdMgr = SiteManagment.getInstance().getMetaDataMgr();
				mdMgr.addXplgObjMetaData(TYPE_MODULE, id, userContext, true, true);
			}

			if (doRefresh) {
				SiteManagment.getInstance().refreshModules();

				AppsManager.getInstance().setNeedToUpdateGadgets(true);

				SiteManagment.getInstance().getMetaDataMgr().setNeedToUpdateSourceQueries(true);

				ExtendedDataForwarderManager.getInstance().setNeedToUpdate(true);
			}

			return id;
		} finally {
			if (lock && Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}

	}

	/**
	 * Routes a node to its save path: module members are re-saved through their parent and
	 * verifiers are registered with the verifier manager; any other node type is ignored.
	 */
	public void updateZalmerioNode(ZalmerioNode node) throws Exception {
		if (node instanceof ModuleMember) {
			updateModuleMemer((ModuleMember) node);
		}
		else if (node instanceof Verifier) {
			SiteManagment.getInstance().getVerifierManager().addVerifier((Verifier) node);
		}
	}

	/**
	 * Replaces member's entry in a clone of its current parent. A folder is saved through
	 * updateModule together with that parent; a log only rewrites the parent. A member with no
	 * parent must be a Module, because it is then saved as a folder with no parent.
	 */
	public void updateModuleMemer(ModuleMember member) throws Exception {
		Module parent = SiteManagment.getInstance().getParentModule(member.getId(), true);
		if (parent != null) {
			parent = (Module) parent.clone();
			parent.addMember(member);
			if (member instanceof Module)
				updateModule((Module) member, parent);
			else
				updateModule(parent, null);
		} else
			updateModule((Module) member, null);
	}

	/**
	 * Gives the folder an id made of the current millis as a decimal string. The 1 ms sleep makes
	 * consecutive calls on one thread return different values.
	 */
	public String updateModuleId(Module mod) {
		try {
			Thread.sleep(1);
		} catch (InterruptedException e) {
		}

		String id = String.valueOf(System.currentTimeMillis());
		mod.setId(id);
		return id;
	}

	public Module getModuleById(String moduleId) {
		return null;
	}

	public Module findLogBroswerModule(String logBrowserId) {
		return null;
	}

	public Document buildXml() throws Exception {
		return XMLUtil.buildXml();
	}

	/**
	 * Writes the document to name, or first to name.<millis>.tmp when useTempFile is set. The temp
	 * file is then moved over name, as an atomic replace by default (useNativeMove) or through
	 * FileUtil.rename, so readers see either the old or the new file. If the move fails, the
	 * document is written straight to name and the temp file is deleted, with delete errors
	 * ignored.
	 */
	public void saveModuleXml(Document doc, String name, boolean useTempFile) throws Exception {

		String fileName = useTempFile ? name + "." + System.currentTimeMillis() + ".tmp" : name;

		File fileToSave = new File(fileName);
		XMLUtil.saveXml(doc, fileToSave);

		if (!useTempFile)
			return;

		try {
			if (Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("siteAdministrator.updateModule.tempFile.useNativeMove", true)) {
				Files.move(fileToSave.toPath(), new File(name).toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} else
				FileUtil.rename(fileToSave, new File(name), true);

		} catch (Throwable t) {
			XMLUtil.saveXml(doc, new File(name));
			try {
				FileUtil.deleteFile(fileToSave);
			} catch (Throwable e) {
			}

		}
	}

	/**
	 * Plain write without a temp file; used for log configuration files.
	 */
	public void saveXml(Document doc, String name) throws Exception {
		XMLUtil.saveXml(doc, new File(name));
	}

	/**
	 * Removes many logs quickly under one cluster lock with a single refresh at the end. Each log
	 * is taken out of its current parent, the parent is saved without locking or refresh, and
	 * removeQuickLogBrowser removes the file and registrations. A failure on one log is logged and
	 * the loop continues. Collected data is not deleted here.
	 */
	public synchronized void removeQuickLogs(List logIds, UserContext userContext) {
		if (logIds == null || logIds.size() == 0)
			return;

		if (!isValidLicense())
			return;

		SiteManagment mgmt = SiteManagment.getInstance();

		String logId = null;
		ZalmerioFileLock zalmerioFileLock = null;

		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("delete logs");

			for (int i = 0; i < logIds.size(); i++) {
				logId = (String) logIds.get(i);
				try {

					Module pamodule = mgmt.getParentModule(logId, true);
					if (pamodule != null){
						ModuleMember mem = pamodule.getMember(logId);
						if (mem != null) {
							pamodule.removeMember(mem);
							updateModule(pamodule, null, null, false, false);
						}
					}

					// No parent is passed, because the member was already removed from it above.
					removeQuickLogBrowser(logId, null, userContext, false, false, true);

				} catch (Exception e) {
					log.error("Failed to delete log " + logId, e);
				}

			}

			// Done once after the loop instead of once per log.
			SiteManagment.getInstance().refreshModules();

			AppsManager.getInstance().setNeedToUpdateGadgets(true);

			SiteManagment.getInstance().getMetaDataMgr().setNeedToUpdateSourceQueries(true);

			ExtendedDataForwarderManager.getInstance().setNeedToUpdate(true);

		} catch (Exception e) {
			log.error("Failed to delete logs " + logId, e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}
	}

	public synchronized void updateLogsUseInDashboard(String parentType, String parentId, List logIds,
			boolean doEnable, UserContext userContext) {
		updateLogsUseInDashboard(parentType, parentId, logIds, doEnable, userContext, false);
	}

	/**
	 * Sets the useInDashboard flag on logs. With parentType "MetaData", logs not tagged with
	 * parentId are skipped; with "Host", logs not on that host are skipped; other or null values
	 * keep every log. Unless onlyModuleMember is set, the attribute is rewritten in the log file
	 * only when its value differs. The folder member is then updated only if the file changed or
	 * onlyModuleMember is set. Example: doEnable=true and the attribute already "true" means
	 * nothing is written. Per-log failures are logged.
	 */
	public synchronized void updateLogsUseInDashboard(String parentType, String parentId, List logIds,
			boolean doEnable, UserContext userContext, boolean onlyModuleMember) {
		if (logIds == null || logIds.size() == 0)
			return;

		SiteManagment mgmt = SiteManagment.getInstance();

		String logId = null;
		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;

		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateLogsUseInDashboard for parent" + parentId);

			for (int i = 0; i < logIds.size(); i++) {
				logId = (String) logIds.get(i);
				boolean updated = false;
				if (parentType != null && parentId != null) {
					if (parentType.equals("MetaData")) {
						boolean found = false;
						MetaDataManager metaDataMgr = SiteManagment.getInstance().getMetaDataMgr();
						HashSet metaDatas = metaDataMgr.getMetaDatasByXplgObjectAndType(TYPE_LOG, logId, true);
						if (metaDatas != null && metaDatas.size() > 0) {
							Iterator it = metaDatas.iterator();
							while (it.hasNext()) {
								MetaData metaData = (MetaData) it.next();
								if (metaData.getId().equals(parentId)) {
									found = true;
									break;
								}
							}
						}
						if (!found)
							continue;
					} else if (parentType.equals("Host")) {
						Set hostLogs = HostsManager.getInstance().getHostLogs(parentId);
						if (!hostLogs.contains(logId))
							continue;
					}
				}
				try {
					if (!onlyModuleMember) {
						String filePath = mgmt.getLogBrowserManagerFile(logId);
						if (filePath != null) {
							file = new File(filePath);

							Element lbmElem = mgmt.getBrowserElem(logId, false);
							if (lbmElem != null) {
								String useInDashboardStr = lbmElem.getAttribute("useInDashboard");
								// A missing attribute reads as "" under DOM, which differs from
								// "true" and "false", so it is written.
								if (useInDashboardStr != null && !useInDashboardStr.equals(String.valueOf(doEnable))) {
									lbmElem.setAttribute("useInDashboard", String.valueOf(doEnable));

									Document doc = XMLUtil.buildXml();
									Element elem = createZalmerioElement(doc);

									// lbmElem belongs to another document, so a deep copy is
									// imported before it can be appended here.
									Element imported = (Element) doc.importNode(lbmElem, true);
									elem.appendChild(imported);
									doc.appendChild(elem);
									XMLUtil.saveXml(doc, file);

									updated = true;

									LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
									if (logInfo != null) {
										logInfo.setUseAnalytics(doEnable);
										if (Configuration.getInstance().isCluster()) {
											// Peers update their copy of the log info's analytics
											// flag from this message.
											UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(new LogInfoWrapper(logInfo));
											ZalmeRioMessage message = handler.getMessageRequest();
											if (message != null)
												ClusterMessagingManager.getInstance().sendMessage(message);
										}
									}
								}
							}
						}
					}

					if (updated || onlyModuleMember) {
						Module module = mgmt.getParentModule(logId, true);
						ModuleMember mm = mgmt.getModuleMember(logId, true);
						if (module != null && mm != null) {
							mm.setUseInDashboard(doEnable);
							module.addMember(mm);
							// The parent is rewritten without a nested lock or refresh; the single
							// refresh happens after the loop.
							updateModule(module, null, null, false, false);
						}
					}
				} catch (Exception e) {
					log.error("Failed to update useInDashboard attribute of " + logId, e);
				}

			}

			SiteManagment.getInstance().refreshModules();

		} catch (Exception e) {
			log.error("Failed to update useInDashboard " + logId, e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}
	}

	public synchronized void updateLogHost(String logId, String host, UserContext userContext, boolean onlyModuleMember) {
		List logIds = new ArrayList();
		logIds.add(logId);
		// Wraps a single id in a list and delegates.
		updateLogsHost(logIds, host, userContext, onlyModuleMember);
	}

	public synchronized void updateLogsHost(List logIds, String host, UserContext userContext) {
		updateLogsHost(logIds, host, userContext, false);
	}

	/**
	 * Sets the host of each log: the log file's host attribute is rewritten only when it differs.
	 * The folder member's host is updated when the file changed or when onlyModuleMember is set,
	 * which skips the file. Each failure is logged per log and the modules are refreshed once at
	 * the end.
	 */
	public synchronized void updateLogsHost(List logIds, String host, UserContext userContext, boolean onlyModuleMember) {
		if (logIds == null || logIds.size() == 0)
			return;

		SiteManagment mgmt = SiteManagment.getInstance();

		String logId = null;
		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;

		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateLogsHost for host" + host);

			for (int i = 0; i < logIds.size(); i++) {
				logId = (String) logIds.get(i);
				boolean updated = false;

				try {
					if (!onlyModuleMember) {
						String filePath = mgmt.getLogBrowserManagerFile(logId);
						if (filePath != null) {
							file = new File(filePath);

							Element lbmElem = mgmt.getBrowserElem(logId, false);
							if (lbmElem != null) {
								String hostStr = lbmElem.getAttribute("host");
								if (hostStr != null && !hostStr.equals(host)) {
									lbmElem.setAttribute("host", String.valueOf(host));

									Document doc = XMLUtil.buildXml();
									Element elem = createZalmerioElement(doc);

									Element imported = (Element) doc.importNode(lbmElem, true);
									elem.appendChild(imported);
									doc.appendChild(elem);
									XMLUtil.saveXml(doc, file);

									updated = true;
								}
							}
						}
					}

					if (updated || onlyModuleMember) {
						Module module = mgmt.getParentModule(logId, true);
						ModuleMember mm = mgmt.getModuleMember(logId, true);
						if (module != null && mm != null) {
							mm.setHost(host);
							module.addMember(mm);
							updateModule(module, null, null, false, false);
						}
					}
				} catch (Exception e) {
					log.error("Failed to update host attribute of " + logId, e);
				}

			}

			SiteManagment.getInstance().refreshModules();

		} catch (Exception e) {
			log.error("Failed to update host " + logId, e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}
	}

	/**
	 * Applies a per-log indexing flag from a map of log id to Boolean. Unlike the dashboard and
	 * host updates, the attribute is written without comparing the old value. Disabled logs lose
	 * their cached column names, and every updated member has its column names rebuilt after the
	 * refresh. The parent folder's own useIndexing is also set to the value of the log being
	 * processed.
	 */
	public synchronized void updateLogsUseIndexing(HashMap logIdToUseIndexing, UserContext userContext,
			boolean onlyModuleMember) {
		if (logIdToUseIndexing == null || logIdToUseIndexing.size() == 0) {
			return;
		}

		SiteManagment mgmt = SiteManagment.getInstance();

		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;
		HashSet<String> logIdsToRemove = new HashSet<String>();
		List<ModuleMember> moduleMembersToUpdate = new ArrayList<ModuleMember>();
		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateLogsUseIndexing");

			Iterator it = logIdToUseIndexing.entrySet().iterator();
			Map.Entry entry = null;
			Boolean useIndexing = null;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				String logId = (String) entry.getKey();
				useIndexing = (Boolean) entry.getValue();
				boolean updated = false;
				try {
					if (!onlyModuleMember) {
						String filePath = mgmt.getLogBrowserManagerFile(logId);
						if (filePath != null) {
							file = new File(filePath);

							Element lbmElem = mgmt.getBrowserElem(logId, false);
							if (lbmElem != null) {
								lbmElem.setAttribute("useIndexing", useIndexing.toString());
								// Collected here, and again from the member below, so the column
								// names are dropped even when onlyModuleMember skips the file
								// write.
								if (!useIndexing) {
									logIdsToRemove.add(logId);
								}

								Document doc = XMLUtil.buildXml();
								Element elem = createZalmerioElement(doc);

								Element imported = (Element) doc.importNode(lbmElem, true);
								elem.appendChild(imported);
								doc.appendChild(elem);
								XMLUtil.saveXml(doc, file);

								updated = true;

								LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
								if (logInfo != null) {
									logInfo.setUseIndexing(useIndexing);
									if (Configuration.getInstance().isCluster()) {
										UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(
												new LogInfoWrapper(logInfo));
										ZalmeRioMessage message = handler.getMessageRequest();
										if (message != null)
											ClusterMessagingManager.getInstance().sendMessage(message);
									}
								}

							}
						}
					}

					if (updated || onlyModuleMember) {
						Module module = mgmt.getParentModule(logId, true);
						ModuleMember mm = mgmt.getModuleMember(logId, true);
						if (module != null && mm != null) {
							mm.setUseIndexing(useIndexing);
							module.addMember(mm);
							module.setUseIndexing(useIndexing);
							updateModule(module, null, null, false, false);
							if (!useIndexing) {
								logIdsToRemove.add(mm.getId());
							}
							moduleMembersToUpdate.add(mm);
						}
					}
				} catch (Exception e) {
					log.error("Failed to update useIndexing attribute of log " + logId, e);
				}

			}

			SiteManagment.getInstance().refreshModules();

			// Runs after refreshModules so the column-name rebuild sees the updated members.
			LogColumnNamesCache.getIntsance().removeLogsColumnNames(logIdsToRemove);
			if (moduleMembersToUpdate.size() > 0) {
				LogColumnNamesCache.getIntsance().updateMembersColumnNames(
						moduleMembersToUpdate.toArray(new ModuleMember[moduleMembersToUpdate.size()]), false);
			}

		} catch (Exception e) {
			log.error("Failed to updateLogsUseIndexing", e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}
	}

	/**
	 * Applies a per-folder indexing flag from a map of folder id to Boolean, editing files
	 * directly through updateModuleUseIndexingFiles. Failures are logged per folder, and the
	 * modules are refreshed once at the end.
	 */
	public synchronized void updateModulesUseIndexing(HashMap moduleIdToUseIndexing, UserContext userContext) {
		if (moduleIdToUseIndexing == null || moduleIdToUseIndexing.size() == 0) {
			return;
		}

		ZalmerioFileLock zalmerioFileLock = null;

		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateModulesUseIndexing");

			SiteManagment mgmt = SiteManagment.getInstance();

			Iterator it = moduleIdToUseIndexing.entrySet().iterator();
			Map.Entry entry = null;
			Boolean useIndexing = null;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				String moduleId = (String) entry.getKey();
				useIndexing = (Boolean) entry.getValue();

				try {

					updateModuleUseIndexingFiles(mgmt, moduleId, useIndexing);
				} catch (Exception e) {
					log.error("Failed to update useIndexing attribute of module " + moduleId, e);
				}

			}

			SiteManagment.getInstance().refreshModules();

		} catch (Exception e) {
			log.error("Failed to updateModulesUseIndexing", e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}
	}

	/**
	 * Sets useIndexing on the first Module element of the folder's file and saves it. It then
	 * finds the matching ModuleMember entry in the parent folder's file and saves that too, so
	 * both copies agree. A folder that can't be loaded is skipped.
	 */
	private void updateModuleUseIndexingFiles(SiteManagment mgmt, String moduleId, boolean useIndexing) throws Exception {
		Module mod = mgmt.getModuleFromId(moduleId, false, true);

		if (mod == null)
			return;

		String filePath = mgmt.getModuleFile(moduleId, mod.getStorageId());
		File file = new File(filePath);
		Document doc = XMLUtil.parseXML(file.getAbsolutePath());

		if (doc != null) {

			Element zalmerioElem = doc.getDocumentElement();
			if (zalmerioElem != null) {
				List list = XMLUtil.getElementsByTagName(zalmerioElem, TYPE_MODULE);
				if (list != null) {
					// Only the first Module element is changed; the list is expected to be
					// non-empty.
					Element moduleElement = (Element) list.get(0);
					moduleElement.setAttribute("useIndexing", String.valueOf(useIndexing));

					XMLUtil.saveXml(doc, file);

					// update the member entry in the parent module file
					Module parent = mgmt.getParentModule(moduleId);
					if (parent != null) {
						filePath = mgmt.getModuleFile(parent.getId(), parent.getStorageId());
						file = new File(filePath);
						doc = XMLUtil.parseXML(file.getAbsolutePath());

						if (doc != null) {

							zalmerioElem = doc.getDocumentElement();
							if (zalmerioElem != null) {
								list = XMLUtil.getElementsByTagName(zalmerioElem, TYPE_MODULE);
								if (list != null) {
									moduleElement = (Element) list.get(0);
									List moduleMembersList = XMLUtil.getElementsByTagName(moduleElement, "ModuleMember");
									if (moduleMembersList != null) {
										Element moduleMemberElement = null;
										String moduleMemberId = null;
										for (int i = 0; i < moduleMembersList.size(); i++) {
											moduleMemberElement = (Element) moduleMembersList.get(i);
											moduleMemberId = moduleMemberElement.getAttribute("id");
											// The loop stops at the first entry with this id, so
											// the parent file is written at most once.
											if (moduleMemberId != null && moduleMemberId.equals(moduleId)) {
												moduleMemberElement.setAttribute("useIndexing", String.valueOf(useIndexing));

												XMLUtil.saveXml(doc, file);

												break;
											}
										}
									}
								}
							}
						}

					}
				}
			}

		}
	}

	/**
	 * Assigns a collection policy to logs. It does nothing unless the policy has a non-empty id
	 * and the list is non-empty. Each log file gets logCollectionPolicyId, and the in-memory log
	 * info gets the policy id and the policy's encryption settings before it is sent to peers.
	 * Because the loop is inside one try, a failure on one log stops the remaining ones.
	 */
	public synchronized void updateLogLogCollectionPolicy(List<String> logIds,
			LogCollectionPolicy logCollectionPolicy) {

		String logCollectionPolicyId = logCollectionPolicy != null ? logCollectionPolicy.getId() : null;

		if (logCollectionPolicy == null || logIds == null || logIds.size() == 0 || logCollectionPolicyId == null
				|| logCollectionPolicyId.length() == 0)
			return;

		DataEncryptionInfo dataEncryptionInfo = logCollectionPolicy.getDataEncryptionInfo();

		SiteManagment mgmt = SiteManagment.getInstance();

		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;

		String logId = null;
		String filePath = null;

		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateLogsUseIndexing");

			for (int i = 0; i < logIds.size(); i++) {
				logId = logIds.get(i);
				filePath = mgmt.getLogBrowserManagerFile(logId);
				if (filePath != null) {
					file = new File(filePath);

					Element lbmElem = mgmt.getBrowserElem(logId, false);
					if (lbmElem != null) {
						lbmElem.setAttribute("logCollectionPolicyId", logCollectionPolicyId);

						Document doc = XMLUtil.buildXml();
						Element elem = createZalmerioElement(doc);

						Element imported = (Element) doc.importNode(lbmElem, true);
						elem.appendChild(imported);
						doc.appendChild(elem);
						XMLUtil.saveXml(doc, file);

						LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
						if (logInfo != null) {
							logInfo.setLogCollectionPolicyId(logCollectionPolicyId);
							
							LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
							if(lbmPersistencyInfo != null) {
								// Encryption settings follow the policy, so data collected under
								// it uses the new policy's encryption info.
								lbmPersistencyInfo.setDataEncryptionInfo(dataEncryptionInfo);
							}
							
							
							if (Configuration.getInstance().isCluster()) {
								UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(
										new LogInfoWrapper(logInfo));
								ZalmeRioMessage message = handler.getMessageRequest();
								if (message != null)
									ClusterMessagingManager.getInstance().sendMessage(message);
							}
						}

					}
				}

			}
		} catch (Exception e) {
			log.error("Failed to update log " + (logId != null ? logId : "NA") + " with collection policy "
					+ logCollectionPolicyId, e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}

	}

	/**
	 * Brackets the store cleanup with start and finish audit entries under the system user. If the
	 * cleanup throws, no finish entry is written.
	 */
	public void removeDataOfMissingLogs() {

		AuditManager
				.getInstance()
				.writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(),
						"CONFIGURATION",
						"data",
						"CONFIGURATION",
						"Started removing data of missing logs");

		ZalmerioDataStoreHelper.removeDataOfMissingLogs();

		AuditManager
				.getInstance()
				.writeSystem(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(),
						"CONFIGURATION",
						"data",
						"CONFIGURATION",
						"Finished removing data of missing logs");

	}

	public String createPath(UserContext context, String path) throws Exception {
		return createPath(context, path, null);
	}

	/**
	 * Resolves a "->" separated folder path, creating missing folders, and returns the id of the
	 * last one; an empty or null path gives ROOT_MODULE_ID. Without parentModule, the first
	 * segment picks the root ("Storage", any case, picks rootModule_STORAGE; anything else picks
	 * rootModule) and is skipped. For example, "Root->Apps->Web" with Apps existing descends into
	 * Apps, creates Web and returns Web's new id. An existing non-folder name, or missing edit
	 * rights, throws.
	 */
	public String createPath(UserContext context, String path, Module parentModule) throws Exception {
		SiteManagment mgmt = SiteManagment.getInstance();
		String result = null;

		if (path != null && path.length() > 0) {
			String[] modes = path.split("->");
			Module m;
			if (parentModule != null) {
				m = parentModule;
			} else {
				if (modes[0].equalsIgnoreCase("Storage"))
					m = mgmt.getModuleFromId("rootModule_STORAGE", false, true);
				else
					m = mgmt.getModuleFromId(ROOT_MODULE_ID, false, true);
			}
			if (m == null)
				throw new Exception("No top folder was defined");

			result = m.getId();
			// With a given parent every segment names a child folder; otherwise segment 0 names
			// the root itself.
			int startIndex = parentModule != null ? 0 : 1;
			for (int i = startIndex; i < modes.length; i++) {
				ModuleMember mem = m.getMemberByName(modes[i]);
				if (mem != null && mem.getType().equalsIgnoreCase(TYPE_MODULE)) {
					ModuleMember tmpParent = m;
					m = mgmt.getModuleFromId(mem.getId(), false, true);
					if (m == null) {
						throw new Exception("Could not create path for path = " + path + ", pathRoot = "
								+ (parentModule == null ? "" : (parentModule.getName() + " (" + parentModule.getId() + ")")) + ", memId = " + mem.getId() + ", memName = " + mem.getName()
								+ ", storageId = " + mem.getStorageId() + ", modes[" + i + "] = " + modes[i]
								+ ", tmpParentId = " + tmpParent.getId() + ", tmpParentName = " + tmpParent.getName());
					}
					result = m.getId();
				} else {
					if (mem != null)
						throw new Exception("" + mem.getName() + " is not a folder");

					// check permissions
					if (context != null && !context.isModuleMemberEditable(m.getId())) {
						throw new Exception("No pemission for user " + context.getUser().getUser().getName()
								+ " to edit folder " + m.getName() + "(" + m.getId() + ")");
					}
					Module newMod = new Module();
					newMod.setName(modes[i]);

					// This overload ignores its last argument and adds with the cluster lock, a
					// refresh and a parent reload, so the folder can be looked up at once.
					result = addModule(newMod, m, context, true);

					m = mgmt.getModuleFromId(result, false, true);
					if (m == null)
						throw new Exception("Unable to reload folder " + modes[i]);
				}
			}
		} else
			result = ROOT_MODULE_ID;

		return result;
	}

	/**
	 * Repairs the folder tree. ModuleMemberManager fills removeModules (id to Module) and
	 * removeLogs (id to storage id) with dangling entries. Each remaining folder loses members
	 * whose files are missing and is saved without lock, refresh or clone. Files of the dangling
	 * entries are then deleted, with an already-missing file counted as deleted. The counts are
	 * audited and the module cache is refreshed; per-folder failures are ignored.
	 */
	public synchronized void checkFolderAndLogs() {
		SiteManagment mgmt = SiteManagment.getInstance();
		ModuleMemberManager moduleMemberManager = mgmt.getModuleMemberManager();
		HashMap removeModules = new HashMap();
		HashMap removeLogs = new HashMap();
		moduleMemberManager.removeDandlingModulesAndLogs(removeModules, removeLogs);

		// check all modules members exist
		Module[] allModules = null;
		try {
			// If loading all folders fails, member pruning is skipped but the dangling files are
			// still deleted.
			allModules = moduleMemberManager.getAllModules(true);
		} catch (Exception e) {
		}
		boolean shouldUpdate;

		int modulesChanged = 0;
		int modDeleted = 0;
		int logsDeleted = 0;

		for (int i = 0; allModules != null && i < allModules.length; i++) {
			try {

				Module mod = (Module) allModules[i].clone();
				if (removeModules.containsKey(mod.getId()) || removeLogs.containsKey(mod.getId()))
					continue;

				List list = mod.getModuleMembers();
				shouldUpdate = false;

				if (list != null && list.size() > 0) {
					// Iterates over a copy so removeMember on mod does not shift the list being
					// walked.
					list = new ArrayList(list);
					for (int j = 0; j < list.size(); j++) {
						ModuleMember member = (ModuleMember) list.get(j);
						String storageId = member.getStorageId();
						File f;
						if (member.getType().equalsIgnoreCase(TYPE_LOG))
							f = new File(mgmt.getLogBrowserManagerFile(member.getId(), storageId, false));
						else
							f = new File(mgmt.getModuleFile(member.getId(), storageId));

						if (!f.exists()) {
							// update the module
							mod.removeMember(member);
							shouldUpdate = true;
						}
					}
				}
				if (shouldUpdate) {
					updateModule(mod, null, null, false, false, false);
					modulesChanged++;
				}

			} catch (Exception e) {
			}
		}

		File f;
		for (Iterator iterator = removeModules.values().iterator(); iterator.hasNext();) {
			Module mod = (Module) iterator.next();
			String storageId = mod.getStorageId();
			f = new File(mgmt.getModuleFile(mod.getId(), storageId));
			if (!f.exists() || f.delete()) {
				modDeleted++;
			}
		}

		for (Iterator iterator = removeLogs.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String logId = (String) entry.getKey();
			String storageId = (String) entry.getValue();
			f = new File(mgmt.getLogBrowserManagerFile(logId, storageId, false));
			if (!f.exists() || f.delete()) {
				logsDeleted++;
			}
		}

		// write an audit
		AuditManager.getInstance().write(
				new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
						"Fix Configuration", "CONFIGURATION", "Finish update folders and logs - Folders deleted: "
								+ modDeleted + " , logs Deleted: " + logsDeleted + " , folders changed: "
								+ modulesChanged));

		// refresh the cache
		SiteManagment.getInstance().getModuleMemberManager().refreshModules();
	}

	/**
	 * Runs the runner's prepare step outside the monitor, so other synchronized administration
	 * calls are not blocked while it runs. Only saveChagnes runs inside the monitor, with the
	 * cluster lock when the runner asks for it. A failed preparation aborts before anything is
	 * saved.
	 */
	public void clearUnusedFoldersAndLogs(CleanUnusedDataRunner runner) {
		try {
			runner.prepareChanges();
		} catch (Exception e) {
			log.error("Clean Unused Folder and Logs: failed to prepare changes", e);
			return;
		}

		synchronized (this) {
			ZalmerioFileLock zalmerioFileLock = null;
			try {
				if (runner.isDoExternalLock() && Configuration.getInstance().isCluster()) {
					zalmerioFileLock = lockModules("updateLogsUseIndexing");
				}

				runner.saveChagnes();
			} catch (Exception e) {
				log.error("Clean Unused Folder and Logs: failed to save changes", e);
			} finally {
				if (zalmerioFileLock != null && Configuration.getInstance().isCluster())
					releaseLockModules(zalmerioFileLock);
			}
		}

	}

	public long getLastLogModification() {
		return lastLogModification;
	}

	public void setLastLogModification(long lastLogModification) {
		this.lastLogModification = lastLogModification;
	}

	/**
	 * Applies a template to logs and returns how many changed: -1 for missing arguments, a failed
	 * backup directory or any other failure, and 0 when the template file or document is missing.
	 * Configuration can be backed up first, then each log's stored configuration is loaded before
	 * the template rewrites its file. A background task later reloads each changed log and
	 * archives the old configuration if data must be recollected. It then refreshes log info.
	 */
	public synchronized int applyTemplateToLogs(String templateId, HashSet<String> logsIds, UserContext userContext) {
		if (templateId == null || logsIds == null || logsIds.size() == 0) {
			return -1;
		}
		ZalmerioFileLock zalmerioFileLock = null;
		try {
			if (Configuration.getInstance().isCluster()) {
				zalmerioFileLock = lockModules("updateModulesUseIndexing");
			}

			// backup confiuragiotn before apply changes
			boolean backupConf = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("backupBeforeApplyingTemplatePattern", false);
			// Zips conf/logsconf into temp/logsconf_backups/confBackup_<yyyyMMddHHmm>.zip; a
			// failed zip is logged but the template is still applied.
			if (backupConf) {
				File[] bakcupDirs = { new File(Configuration.ZALMERIO_ROOT_PATH + "conf/logsconf") };
				File[] bakcupBasesDirs = { new File(Configuration.ZALMERIO_ROOT_PATH) };

				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");

				File backupDir = new File(Configuration.ZALMERIO_ROOT_PATH + "temp/logsconf_backups").getAbsoluteFile();
				if (!backupDir.exists()) {
					if (!backupDir.mkdirs()) {
						log.error("Failed to create logsconf backup directory " + backupDir);
						return -1;
					}
				}

				File targetFile = new File(backupDir, "confBackup_" + format.format(new Date()) + ".zip");
				try {
					if (FileUtil.zipDirectory(bakcupDirs, bakcupBasesDirs, targetFile)) {
						AuditManager.getInstance().write(
								new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "Backup Logs",
										"CONFIGURATION", "Backup logs configuration to file " + targetFile));
					}
				} catch (Exception e) {
					log.error("Failed to backup up zalmerio directories", e);
				}

			}

			int numberOfLogsChanged = 0;

			SiteManagment mgmt = SiteManagment.getInstance();
			File templateFile = mgmt.getTemplateManager().getFileForTemplate(templateId).getAbsoluteFile();
			if (!templateFile.exists()) {
				log.error("applyTemplateToLogs template not exists " + templateId);
				return numberOfLogsChanged;
			}
			Document doc = XMLUtil.parseXML(templateFile.getAbsolutePath());
			if (doc == null || doc.getDocumentElement() == null) {
				log.error("applyTemplateToLogs template document not exists " + templateId);
				return numberOfLogsChanged;
			}

			final HashMap<String, LogBrowsingManager> updatedLogIds = new HashMap<String, LogBrowsingManager>();

			Iterator<String> iterator = logsIds.iterator();
			while (iterator.hasNext()) {
				String logId = iterator.next();
				try {
					LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
					lbmRequest.setDoUpdate(false);
					lbmRequest.setLbmId(logId);

					// Loaded before the template is applied, so the background task can compare
					// the old and new versions.
					LogBrowsingManager orgLbm = SiteManagment.getInstance().getLogBrowserManager(logId, lbmRequest);
					boolean applied = applyTemplateToLog(mgmt, doc.getDocumentElement(), templateId, logId, userContext);

					if (applied) {

						AuditManager.getInstance().write(
								new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "Apply Template",
										"CONFIGURATION", "Applied template " + templateId + " on log " + logId));
						numberOfLogsChanged++;
						updatedLogIds.put(logId, orgLbm);
					}

				} catch (Exception e) {
					log.error("Failed to applyTemplateToLog for template " + templateId + " and log " + logId, e);
				}
			}	

			// Each log runs in the background in turn: reset, reload, archive via saveOrgLbm
			// (without a folder update) and a second reset when it archived. It then calls
			// updateLogInfo with isNew=false, which can start verification. Errors per log are
			// swallowed.
			Configuration.generalCacheThreadPool.submit(new Runnable() {

				@Override
				public void run() {

					LogsManager logsManager = LogsManager.getInstance();
					Iterator<Map.Entry<String, LogBrowsingManager>> it = updatedLogIds.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, LogBrowsingManager> entry = it.next();
						String logId = entry.getKey();
						LogBrowsingManager orgLbm = entry.getValue();
						LogManager logManager = logsManager.getLogManager(logId);

						if (logManager != null) {
							logManager.reset();

							LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
							lbmRequest.setDoUpdate(false);
							lbmRequest.setLbmId(logId);

							LogBrowsingManager newLbm;
							try {
								newLbm = logManager.getLbm(lbmRequest);

								if (newLbm != null) {
									boolean needToReset = false;
									needToReset = saveOrgLbm(logId, orgLbm, newLbm, new AddLogBrowserRequest(false));
									if (needToReset)
										logManager.reset();

									LogInfo logInfo = logManager.getLogInfo();
									if (logInfo != null) {
										updateLogInfo(logInfo, false);
									}
								}
							} catch (Exception e) {

							}
						}
					}

				}
			});

			SiteManagment.getInstance().refreshModules();
			return numberOfLogsChanged;
		} catch (Exception e) {
			log.error("Failed to applyTemplateToLogs for template " + templateId, e);
			return -1;
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}

	}

	/**
	 * Rewrites one log's configuration DOM from the template and saves it; it returns false when
	 * the log's path or element is missing. Source-type attributes are copied when present in the
	 * template, and time_zone is copied when the template's value is non-empty.
	 * MultiPatternsParser (with MergeIndexing), RecordMask and CustomizationManager are replaced
	 * only when both sides have them. The template's LineReader replaces or is added to the first
	 * DataSource. Replaced elements are appended after the other children, so their position
	 * changes.
	 */
	private synchronized boolean applyTemplateToLog(SiteManagment mgmt, Element templateElem, String templateId, String logId,
			UserContext userContext) throws Exception {
		String filePath = mgmt.getLogBrowserManagerFile(logId);
		if (filePath != null) {
			File file = new File(filePath);
			Element lbmElem = mgmt.getBrowserElem(logId, false);
			if (lbmElem != null) {
				Document logDoc = lbmElem.getOwnerDocument();

				Element templateDataBrowsing = XMLUtil.getElementByTagName(templateElem, "DataBrowsingManager");
				Element logDataBrowsing = lbmElem;

				Element templateBrowsingInfoElem = XMLUtil.getElementByTagName(templateDataBrowsing, "BrowsingInfo");
				Element browsingInfoElem = XMLUtil.getElementByTagName(logDataBrowsing, "BrowsingInfo");

				String srcLogTypes = XMLUtil.getAttribute(templateDataBrowsing, "sourceTypes", null);
				if (srcLogTypes != null) {
					logDataBrowsing.setAttribute("sourceTypes", srcLogTypes);
				}
				String srcGrpLogType = XMLUtil.getAttribute(templateDataBrowsing, "sourceTypesGroup", null);
				if (srcGrpLogType != null) {
					logDataBrowsing.setAttribute("sourceTypesGroup", srcGrpLogType);
				}
				String srcGrpLogTypeIds = XMLUtil.getAttribute(templateDataBrowsing, "sourceTypesIds", null);
				if (srcGrpLogTypeIds != null) {
					logDataBrowsing.setAttribute("sourceTypesIds", srcGrpLogTypeIds);
				}

				if (browsingInfoElem != null && templateBrowsingInfoElem != null) {
					String templateCharset = XMLUtil.getAttribute(templateBrowsingInfoElem, "time_zone", null);
					String logCharset = XMLUtil.getAttribute(browsingInfoElem, "time_zone", null);

					if (templateCharset != null && templateCharset.length() > 0 && templateCharset != logCharset) {
						browsingInfoElem.setAttribute("time_zone", templateCharset);
					}

				}

				Element templaterecordBuilderElem = XMLUtil.getElementByTagName(templateDataBrowsing, "RecordBuilder");
				Element recordBuilderElem = XMLUtil.getElementByTagName(logDataBrowsing, "RecordBuilder");

				if (recordBuilderElem != null && templaterecordBuilderElem != null) {
					Element multiParserBuilderElem = XMLUtil.getFirstElementByTagName(templaterecordBuilderElem,
							"MultiPatternsParser");
					Element logMultiParserBuilderElem = XMLUtil.getFirstElementByTagName(recordBuilderElem,
							"MultiPatternsParser");

					if (multiParserBuilderElem != null && logMultiParserBuilderElem != null) {
						// MergeIndexing is only handled together with a parser swap: the log's
						// copy is removed and the template's copy, if any, is added.
						recordBuilderElem.removeChild(logMultiParserBuilderElem);
						Element imported = (Element) logDoc.importNode(multiParserBuilderElem, true);
						recordBuilderElem.appendChild(imported);

						Element mergeIndexingBuilderElem = XMLUtil.getFirstElementByTagName(templaterecordBuilderElem,
								"MergeIndexing");
						Element logMergeIndexingBuilderElem = XMLUtil.getFirstElementByTagName(recordBuilderElem,
								"MergeIndexing");

						if (logMergeIndexingBuilderElem != null) {
							recordBuilderElem.removeChild(logMergeIndexingBuilderElem);
						}

						if (mergeIndexingBuilderElem != null) {
							imported = (Element) logDoc.importNode(mergeIndexingBuilderElem, true);
							recordBuilderElem.appendChild(imported);
						}
					}

					Element dataSourceElem = XMLUtil.getFirstElementByTagName(templaterecordBuilderElem, "DataSource");
					Element logDataSourceElem = XMLUtil.getFirstElementByTagName(recordBuilderElem, "DataSource");
					if (dataSourceElem != null && logDataSourceElem != null) {
						Element lineReaderElem = XMLUtil.getFirstElementByTagName(dataSourceElem, "LineReader");
						Element logLineReaderElem = XMLUtil.getFirstElementByTagName(logDataSourceElem, "LineReader");

						if (lineReaderElem != null) {
							if (logLineReaderElem != null) {
								logDataSourceElem.removeChild(logLineReaderElem);
							}
							Element imported = (Element) logDoc.importNode(lineReaderElem, true);
							logDataSourceElem.appendChild(imported);
						}

					}
				}

				Element recordMaskBuilderElem = XMLUtil.getFirstElementByTagName(templateDataBrowsing, "RecordMask");
				Element logRecordMaskBuilderElem = XMLUtil.getFirstElementByTagName(logDataBrowsing, "RecordMask");

				if (recordMaskBuilderElem != null && logRecordMaskBuilderElem != null) {
					logDataBrowsing.removeChild(logRecordMaskBuilderElem);
					Element imported = (Element) logDoc.importNode(recordMaskBuilderElem, true);
					logDataBrowsing.appendChild(imported);
				}

				Element customizeBuilderElem = XMLUtil.getFirstElementByTagName(templateDataBrowsing,
						"CustomizationManager");
				Element logCustomizeBuilderElem = XMLUtil.getFirstElementByTagName(logDataBrowsing,
						"CustomizationManager");

				if (customizeBuilderElem != null && logCustomizeBuilderElem != null) {
					logDataBrowsing.removeChild(logCustomizeBuilderElem);
					Element imported = (Element) logDoc.importNode(customizeBuilderElem, true);
					logDataBrowsing.appendChild(imported);
				}

				Document doc = XMLUtil.buildXml();
				Element elem = createZalmerioElement(doc);

				Element imported = (Element) doc.importNode(lbmElem, true);
				elem.appendChild(imported);
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, file);

				return true;

			}
		}
		return false;
	}

	/**
	 * Supports the following identifiers:<br>
	 * *[PARENT_FOLDER n] - the name of n-th parent folder of the log<br>
	 * *[CHILD_FOLDER n] - the name of n-th child folder of the root
	 * folder<br>
	 * *[APP] / [APPLICATION] / [APPTAG] - the name of the log's AppTag<br>
	 * *[HOST] / [SERVER] - the host of the log<br>
	 * *[LOG] - the current name of the log<br>
	 * 
	 * @return map of log id to its new name, for logs whose name changes
	 */
	public Map<String, String> replaceNames(String namePattern, HashSet<String> logsIds, UserContext userContext)
			throws Exception {
		// A blank pattern throws an exception whose message lists the supported identifiers for
		// display to the user.
		if (namePattern == null || namePattern.trim().length() == 0) {

			String message = "Name pattern to use was not specified. Allowed identifiers are:";
			message += "*;*[PARENT_FOLDER n] - the name of n-th parent folder of the log";

			message += "*;*[CHILD_FOLDER n] - the name of n-th child folder of the root folder";

			message += "*;*[APPTAG] - the name of the log's AppTag";
			message += "*;*[SERVER] - the name of the log's server";

			message += "*;*[LOG] - the current name of the log";

			throw new Exception(message);
		}
		HashMap<String, String> map = new HashMap<String, String>();

		SiteManagment mgmt = SiteManagment.getInstance();
		// Tokens have the form [IDENT], [IDENT n] or [IDENT n:"regex"]: group 1 is the identifier,
		// group 3 the number and group 5 the regex. For example, [PARENT_FOLDER 2:"(.*)-prod"]
		// yields PARENT_FOLDER, 2 and (.*)-prod.
		Pattern pat = Pattern.compile("\\[(\\w+)(\\s+(\\d+))?(:\\\"(.+)\")?\\]");
		Matcher match = pat.matcher(namePattern);
		ArrayList<String[]> actions = new ArrayList<String[]>();

		int index = 0;
		while (match.find()) {
			String act = match.group(1);
			// Slots: 0 and 1 are the token's start and end offsets in the pattern, 2 the
			// identifier, 3 the number and 4 the regex.
			String[] action = new String[5];

			int start = match.start(0);
			int end = match.end(0);
			// Only the literal text between tokens is checked for prohibited characters; token
			// contents are not.
			if (index < start) {
				String str = namePattern.substring(index, start);
				if (str.length() > 0) {
					if (WebUtil.isContainSpecialCharecter(str)) {
						throw new Exception("The following characters are prohibited in the name field: "
								+ WebUtil.getSpecialCharectersList());
					}
				}
			}

			index = end;

			action[0] = String.valueOf(start);
			action[1] = String.valueOf(end);
			if (act != null && act.length() > 0) {

				action[2] = act.trim();
				action[3] = match.group(3);
				action[4] = match.group(5);
				if (action[4] != null && action[4].length() > 2) {
					if (action[4].startsWith("\"") && action[4].endsWith(""))
						action[4] = action[4].substring(1, action[4].length() - 1);

				}

				// Folder identifiers need a number: "[PARENT_FOLDER]" makes parseInt(null) fail,
				// which becomes the "valid number" exception.
				if ((act.equalsIgnoreCase("PARENT_FOLDER")) || (act.equalsIgnoreCase("CHILD_FOLDER"))) {
					try {
						Integer.parseInt(action[3]);
					} catch (Exception e) {
						throw new Exception(act + " should be follow by a valid number " + action[3]);
					}
				} else if (!(act.equalsIgnoreCase("HOST") || act.equalsIgnoreCase("SERVER")
						|| act.equalsIgnoreCase("APP") || act.equalsIgnoreCase("APPLICATION")
						|| act.equalsIgnoreCase("APPTAG") || act.equalsIgnoreCase("LOG"))) {

					String message = "Invalid identifier: " + act + ". Allowed identifiers are:";
					message += "*;*[PARENT_FOLDER n] - the name of n-th parent folder of the log";

					message += "*;*[CHILD_FOLDER n] - the name of n-th child folder of the root folder";

					message += "*;*[AppTag] - the name of the log's AppTag";
					message += "*;*[SERVER] - the name of the log's server";

					message += "*;*[LOG] - the current name of the log";

					throw new Exception(message);
				}
			} else
				action[2] = "none";

			actions.add(action);
		}
		if (index < namePattern.length()) {
			String str = namePattern.substring(index, namePattern.length());
			if (str.length() > 0) {
				if (WebUtil.isContainSpecialCharecter(str)) {
					throw new Exception("The following characters are prohibited in the name field: "
							+ WebUtil.getSpecialCharectersList());
				}
			}
		}

		ModuleMember member = null;
		String name = null;

		MetaDataManager metaMgr = mgmt.getMetaDataMgr();
		HashSet set = null;
		MetaData meta;

		HostsManager hostsMgr = HostsManager.getInstance();

		// Renders the pattern per log, keeping the literal text and substituting each token. Path,
		// app and host are looked up at most once per log. Names that come out empty or equal to
		// the current name are not put in the map, and a failure for one log is logged and
		// skipped.
		for (Iterator<String> iterator = logsIds.iterator(); iterator.hasNext();) {
			String logId = iterator.next();
			try {
				member = mgmt.getModuleMember(logId, true);
				if (member != null) {
					name = member.getName();
					StringBuffer buffer = new StringBuffer();
					index = 0;
					String[] splitPath = null;
					String host = null;
					String app = null;
					for (int i = 0; i < actions.size(); i++) {
						String[] action = actions.get(i);
						int start = Integer.parseInt(action[0]);
						if (index < start) {
							buffer.append(namePattern.substring(index, start));
						}

						String fieldName = null;
						String act = action[2];
						if (act.equalsIgnoreCase("CHILD_FOLDER")) {
							// get or initialize the path to root
							if (splitPath == null) {
								String path = ModuleMembersUtil.getPathToRoot(logId, "->");

								if (path != null) {
									splitPath = path.split("->");
								}
							}

							if (splitPath != null) {
								// CHILD_FOLDER n counts from the root: with the split path [Root,
								// Apps, Web, access], n=1 gives Root and n=2 gives Apps. n=4 gives
								// nothing, because the last element is excluded.
								int folderCount = Integer.parseInt(action[3]) - 1;
								if (folderCount >= 0 && folderCount < splitPath.length - 1)
									fieldName = splitPath[folderCount];
							}
						} else if (act.equalsIgnoreCase("PARENT_FOLDER")) {
							// get or initialize the path to root
							if (splitPath == null) {
								String path = ModuleMembersUtil.getPathToRoot(logId, "->");

								if (path != null) {
									splitPath = path.split("->");
								}
							}

							if (splitPath != null) {
								// PARENT_FOLDER n counts up from the end: with [Root, Apps, Web,
								// access], n=1 gives Web and n=3 gives Root, and n must be between
								// 1 and length-1.
								int folderCount = Integer.parseInt(action[3]);
								if (folderCount > 0 && folderCount < splitPath.length) {
									fieldName = splitPath[splitPath.length - 1 - folderCount];
								}
							}
						} else if ((act.equalsIgnoreCase("APP")) || (act.equalsIgnoreCase("APPLICATION"))
								|| (act.equalsIgnoreCase("APPTAG"))) {
							// The first metadata entry with a non-empty name is used; a log
							// without metadata gets "", which drops the token from the name.
							if (app == null) {
								set = metaMgr.getMetaDatasByXplgObject(logId, TYPE_LOG);
								if (set != null && set.size() > 0) {
									// use the first meta data that has a name
									for (Iterator it = set.iterator(); it.hasNext();) {
										String metaId = (String) it.next();
										meta = metaMgr.getMetaData(metaId);
										if (meta != null) {
											app = meta.getName();
											if (app != null && app.length() > 0)
												break;
										}
									}
								} else
									app = "";
							}
							fieldName = app;
						} else if (act.equalsIgnoreCase("HOST") | act.equalsIgnoreCase("SERVER")) {
							if (host == null) {
								host = hostsMgr.getCachedHostForLog(logId);
							}
							fieldName = host;
						} else if (act.equalsIgnoreCase("LOG")) {
							fieldName = name;
						}

						if (fieldName != null && fieldName.length() > 0) {
							// The regex must match the whole value, and its group 1 becomes the
							// value. No match, a bad regex or a missing group leaves the value
							// unchanged, with only the latter two logged.
							if (action[4] != null && action[4].length() > 0) {
								try {
									Pattern pattern = Pattern.compile(action[4]);
									if (pattern != null) {
										Matcher mat = pattern.matcher(fieldName);
										if (mat.matches()) {
											fieldName = mat.group(1);

										}
									}
								} catch (Exception e) {
									log.error("Failed to replace name " + fieldName + " with regexp " + action[4]);
								}
							}

							if (fieldName != null && fieldName.length() > 0)
								buffer.append(fieldName);
						}

						// Advances past the token so the next literal text starts after it.
						int end = Integer.parseInt(action[1]);
						if (index < end) {
							index = end;
						}
					}
					if (index < namePattern.length()) {
						buffer.append(namePattern.substring(index, namePattern.length()));
					}

					if (buffer.length() > 0) {
						String str = buffer.toString();
						if (!name.equals(str)) {
							map.put(logId, str);
						}
					}
				}
			} catch (Exception e) {
				log.error("failed to replace pattern name for log " + logId);

			}
		}

		return map;
	}

	/**
	 * Parses and validates a name pattern exactly as replaceNames does and returns the action
	 * list. getLogNameByNamePattern can then render names from a request without parsing again.
	 * The same exceptions are thrown for a blank pattern, an unknown identifier, a missing number
	 * or prohibited literal characters.
	 */
	public ArrayList<String[]> getActionsForNamePatternReplacement(String namePattern) throws Exception {

		if (namePattern == null || namePattern.trim().length() == 0) {

			String message = "Name pattern to use was not specified. Allowed identifiers are:";
			message += "*;*[PARENT_FOLDER n] - the name of n-th parent folder of the log";

			message += "*;*[CHILD_FOLDER n] - the name of n-th child folder of the root folder";

			message += "*;*[APPTAG] - the name of the log's APPTAG";
			message += "*;*[SERVER] - the name of the log's server";

			message += "*;*[LOG] - the current name of the log";

			throw new Exception(message);
		}

		Pattern pat = Pattern.compile("\\[(\\w+)(\\s+(\\d+))?(:\\\"(.+)\")?\\]");
		Matcher match = pat.matcher(namePattern);
		ArrayList<String[]> actions = new ArrayList<String[]>();

		int index = 0;
		while (match.find()) {
			String act = match.group(1);
			String[] action = new String[5];

			int start = match.start(0);
			int end = match.end(0);
			if (index < start) {
				String str = namePattern.substring(index, start);
				if (str.length() > 0) {
					if (WebUtil.isContainSpecialCharecter(str)) {
						throw new Exception("The following characters are prohibited in the name field: "
								+ WebUtil.getSpecialCharectersList());
					}
				}
			}

			index = end;

			action[0] = String.valueOf(start);
			action[1] = String.valueOf(end);
			if (act != null && act.length() > 0) {

				action[2] = act.trim();
				action[3] = match.group(3);
				action[4] = match.group(5);
				if (action[4] != null && action[4].length() > 2) {
					if (action[4].startsWith("\"") && action[4].endsWith(""))
						action[4] = action[4].substring(1, action[4].length() - 1);

				}

				if ((act.equalsIgnoreCase("PARENT_FOLDER")) || (act.equalsIgnoreCase("CHILD_FOLDER"))) {
					try {
						Integer.parseInt(action[3]);
					} catch (Exception e) {
						throw new Exception(act + " should be follow by a valid number " + action[3]);
					}
				} else if (!(act.equalsIgnoreCase("HOST") || act.equalsIgnoreCase("SERVER")
						|| act.equalsIgnoreCase("APP") || act.equalsIgnoreCase("APPLICATION")
						|| act.equalsIgnoreCase("APPTAG") || act.equalsIgnoreCase("LOG"))) {

					String message = "Invalid identifier: " + act + ". Allowed identifiers are:";
					message += "*;*[PARENT_FOLDER n] - the name of n-th parent folder of the log";

					message += "*;*[CHILD_FOLDER n] - the name of n-th child folder of the root folder";

					message += "*;*[APPTAG] - the name of the log's APPTAG";
					message += "*;*[SERVER] - the name of the log's server";

					message += "*;*[LOG] - the current name of the log";

					throw new Exception(message);
				}
			} else
				action[2] = "none";

			actions.add(action);
		}
		if (index < namePattern.length()) {
			String str = namePattern.substring(index, namePattern.length());
			if (str.length() > 0) {
				if (WebUtil.isContainSpecialCharecter(str)) {
					throw new Exception("The following characters are prohibited in the name field: "
							+ WebUtil.getSpecialCharectersList());
				}
			}
		}

		return actions;

	}

	/**
	 * Renders one name from a precomputed request: pattern, parsed actions, current name, split
	 * path, host and app. Tokens follow the same rules as replaceNames. It returns null for a
	 * missing request, pattern or actions, an empty result, or any exception, and unlike
	 * replaceNames it does not drop a result equal to the current name.
	 */
	public String getLogNameByNamePattern(NamePatternReplacementRequest request) throws Exception {
		if (request == null)
			return null;
		String namePattern = request.getNamePattern();
		String name = request.getLogName();

		ArrayList<String[]> actions = request.getActions();

		if (namePattern == null || actions == null)
			return null;

		String[] splitPath = request.getPathToRoot();
		String host = request.getHost();
		String app = request.getApp();

		int index;

		try {
			StringBuffer buffer = new StringBuffer();

			index = 0;
			for (int i = 0; i < actions.size(); i++) {
				String[] action = actions.get(i);
				int start = Integer.parseInt(action[0]);
				if (index < start) {
					buffer.append(namePattern.substring(index, start));
				}

				String fieldName = null;
				String act = action[2];
				if (act.equalsIgnoreCase("CHILD_FOLDER")) {
					if (splitPath != null) {
						int folderCount = Integer.parseInt(action[3]) - 1;
						if (folderCount >= 0 && folderCount < splitPath.length - 1)
							fieldName = splitPath[folderCount];
					}
				} else if (act.equalsIgnoreCase("PARENT_FOLDER")) {
					if (splitPath != null) {
						int folderCount = Integer.parseInt(action[3]);
						if (folderCount > 0 && folderCount < splitPath.length) {
							fieldName = splitPath[splitPath.length - 1 - folderCount];
						}
					}
				} else if ((act.equalsIgnoreCase("APP")) || (act.equalsIgnoreCase("APPLICATION"))
						|| (act.equalsIgnoreCase("APPTAG"))) {
					fieldName = app;
				} else if (act.equalsIgnoreCase("HOST") | act.equalsIgnoreCase("SERVER")) {
					fieldName = host;
				} else if (act.equalsIgnoreCase("LOG")) {
					fieldName = name;
				}

				if (fieldName != null && fieldName.length() > 0) {
					if (action[4] != null && action[4].length() > 0) {
						try {
							Pattern pattern = Pattern.compile(action[4]);
							if (pattern != null) {
								Matcher mat = pattern.matcher(fieldName);
								if (mat.matches()) {
									fieldName = mat.group(1);

								}
							}
						} catch (Exception e) {
							log.error("Failed to replace name " + fieldName + " with regexp " + action[4]);
						}
					}

					if (fieldName != null && fieldName.length() > 0)
						buffer.append(fieldName);
				}

				int end = Integer.parseInt(action[1]);
				if (index < end) {
					index = end;
				}
			}
			if (index < namePattern.length()) {
				buffer.append(namePattern.substring(index, namePattern.length()));
			}

			if (buffer.length() > 0) {
				return buffer.toString();
			}
		} catch (Exception e) {
			log.error("failed to replace pattern name for log " + name);

		}

		return null;
	}

	/**
	 * Renames logs by pattern and returns how many were renamed. Names are computed first without
	 * a lock; a pattern error gives 0. Each rename then runs under the cluster lock, failures are
	 * counted out and logged, and the modules are refreshed once. Analytics caches are refreshed
	 * in the background for every id in the map, including ones whose rename failed.
	 */
	public synchronized int renameLogsNames(String namePattern, HashSet<String> logsIds, UserContext userContext) {
		if (namePattern == null || namePattern.length() == 0 || logsIds == null || logsIds.size() == 0)
			return 0;

		Map<String, String> map = null;
		try {
			map = replaceNames(namePattern, logsIds, userContext);
		} catch (Exception e) {
			log.error("Failed to renameLogsNames for name pattern " + namePattern + " , " + logsIds, e);
		}

		if (map == null)
			return 0;

		int result = 0;
		ZalmerioFileLock zalmerioFileLock = null;

		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateModulesUseIndexing");

			SiteManagment mgmt = SiteManagment.getInstance();

			Iterator it = map.entrySet().iterator();
			Map.Entry entry = null;
			String newName = null;
			while (it.hasNext()) {
				entry = (Map.Entry) it.next();
				String logId = (String) entry.getKey();
				newName = (String) entry.getValue();

				try {

					renameLogName(mgmt, logId, newName);

					result++;
				} catch (Exception e) {
					log.error("Failed to rename log " + logId + " with name " + newName, e);
				}

			}

			SiteManagment.getInstance().refreshModules();
			final Map<String, String> mapFinal = map;
			Configuration.generalCacheThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					Iterator<String> it = mapFinal.keySet().iterator();
					while (it.hasNext()) {
						String logId = it.next();
						updateAnalyticsCache(logId);
					}
				}
			});

		} catch (Exception e) {
			log.error("Failed to rename logs names", e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}

		return result;
	}

	/**
	 * Writes the new name into the log file, the loaded configuration in LogsManager and the log
	 * info, which is also sent to peers. It then updates the member entry in the parent folder.
	 * The folder update runs even when the log file or element is missing.
	 */
	private void renameLogName(SiteManagment mgmt, String logId, String newName) throws Exception {
		String filePath = mgmt.getLogBrowserManagerFile(logId);
		if (filePath != null) {
			File file = new File(filePath);

			Element lbmElem = mgmt.getBrowserElem(logId, false);
			if (lbmElem != null) {
				lbmElem.setAttribute("name", newName);

				Document doc = XMLUtil.buildXml();
				Element elem = createZalmerioElement(doc);

				Element imported = (Element) doc.importNode(lbmElem, true);
				elem.appendChild(imported);
				doc.appendChild(elem);
				XMLUtil.saveXml(doc, file);

				LbmUpdateRequest lbmUpdateRequest = new LbmUpdateRequest();
				lbmUpdateRequest.setLbmId(logId);
				lbmUpdateRequest.setLbmName(newName);

				LogsManager.getInstance().updateLbm(logId, lbmUpdateRequest);

				LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
				if (logInfo != null) {
					logInfo.setLbmName(newName);
					if (Configuration.getInstance().isCluster()) {
						UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(
								new LogInfoWrapper(logInfo));
						ZalmeRioMessage message = handler.getMessageRequest();
						if (message != null)
							ClusterMessagingManager.getInstance().sendMessage(message);
					}
				}

			}
		}

		Module module = mgmt.getParentModule(logId, true);
		ModuleMember mm = mgmt.getModuleMember(logId, true);
		if (module != null && mm != null) {
			mm.setName(newName);
			module.addMember(mm);
			updateModule(module, null, null, false, false);
		}
	}

	/**
	 * Options for addLogBrowser. updateModuleMember=false stops after the file is written.
	 * compareLbms=false skips the configuration comparison in saveOrgLbm, so no archive copy is
	 * made. compareLbms is read from the addLogBrowserRequest.compareLbms property (default true)
	 * for every new instance unless the two-argument constructor sets it.
	 */
	public static class AddLogBrowserRequest {
		protected boolean updateModuleMember = true;
		protected boolean compareLbms = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("addLogBrowserRequest.compareLbms", true);

		public AddLogBrowserRequest(boolean updateModuleMember) {
			this.updateModuleMember = updateModuleMember;
		}

		public AddLogBrowserRequest(boolean updateModuleMember, boolean compareLbms) {
			this.updateModuleMember = updateModuleMember;
			this.compareLbms = compareLbms;
		}

		public boolean isUpdateModuleMember() {
			return updateModuleMember;
		}

		public void setUpdateModuleMember(boolean updateModuleMember) {
			this.updateModuleMember = updateModuleMember;
		}

		public boolean isCompareLbms() {
			return compareLbms;
		}

		public void setCompareLbms(boolean compareLbms) {
			this.compareLbms = compareLbms;
		}
	}

	/**
	 * Sets collectionSourceId on the log's DataSource element and saves the file. It also stores
	 * the value as the listener source id in the log info and sends that to peers. Nothing changes
	 * when the log or its DataSource element is missing, and failures are logged.
	 */
	public synchronized void updateListenerCollectionSourceId(String logId, String collectionSourceId) {
		File file = null;
		ZalmerioFileLock zalmerioFileLock = null;
		try {

			if (Configuration.getInstance().isCluster())
				zalmerioFileLock = lockModules("updateListenerCollectionSourceId");

			String filePath = null;

			SiteManagment mgmt = SiteManagment.getInstance();

			filePath = mgmt.getLogBrowserManagerFile(logId);
			if (filePath != null) {
				file = new File(filePath);
				Element lbmElem = mgmt.getBrowserElem(logId, false);
				if (lbmElem != null) {
					Element elementByTagName = XMLUtil.getElementByTagName(lbmElem, "DataSource");
					if (elementByTagName != null) {
						elementByTagName.setAttribute("collectionSourceId", collectionSourceId);
						Document doc = XMLUtil.buildXml();
						Element elem = createZalmerioElement(doc);
						Element imported = (Element) doc.importNode(lbmElem, true);
						elem.appendChild(imported);
						doc.appendChild(elem);
						XMLUtil.saveXml(doc, file);

						LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
						if (logInfo != null) {
							logInfo.setListenerLogSourceId(collectionSourceId);
							if (Configuration.getInstance().isCluster()) {
								UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(
										new LogInfoWrapper(logInfo));
								ZalmeRioMessage message = handler.getMessageRequest();
								if (message != null)
									ClusterMessagingManager.getInstance().sendMessage(message);
							}

						}
					}
				}
			}

		} catch (Exception e) {
			log.error("Failed to update listener collection source id for log id "
					+ (logId != null ? logId : "NA") + " with collection source " + collectionSourceId, e);
		} finally {
			if (Configuration.getInstance().isCluster())
				releaseLockModules(zalmerioFileLock);
		}

	}

}
