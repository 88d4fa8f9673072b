package zalmerio.eye.data.store.log;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.Module;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.consumers.DataConsumerManager;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.ZalmerioDataStoreHelper;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.StoreCollectionManager;
import zalmerio.eye.data.store.file.DataManager;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioFileDataRequest;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreCollectionJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioDataStoreMaintenanceMultiJobBuilder;
import zalmerio.eye.jobs.builders.ZalmeRioLogCollectionPolicyJobBuilder;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.LbmCompareRequest;
import zalmerio.eye.util.LbmCompareResult;
import zalmerio.eye.util.LbmUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogDataStoreHelperProducerHandler;
import zalmerio.eye.util.cluster.com.client.producers.data.LogInfoWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogInfoProducerHandler;

/**
 * Static entry points for collecting, recollecting, maintaining and cleaning the data store of
 * logs. In a cluster, requests that must run on the master are sent to it through the
 * "logDataStoreHelper" handler (LogDataStoreHelperConsumerHandler), and log info changes are
 * published through the "updateLogInfo" handler.
 */
public class LogDataStoreHelper {

	protected static final Logger log = Logger.getLogger(LogDataStoreHelper.class);

	public static final String RECOLLECT_FILE_NAME = "recollect";

	/**
	 * Result of a log data status check. Status codes: 1 - the data commits could not be loaded, 2 -
	 * the log has a cached commit but none is found in the store, 3 - a data file of the last
	 * commit is missing, 4 - a data file is shorter than the last commit says, 5 - the data size
	 * kept for the log differs from the size of its store files.
	 */
	public static class LogDataStatus {
		public static final int STATUS_COMMIT_LOAD_FAILURE = 1;
		public static final int STATUS_MISSING_COMMIT = 2;
		public static final int STATUS_MISSING_DATA_FILE = 3;
		public static final int STATUS_DATA_FILE_TRUNCATED = 4;
		public static final int STATUS_DATA_SIZE_MISMATCH = 5;

		protected String lbmId;
		protected int dataStatus;
		protected String dataStatusDescription;
		protected String errorMessage;

		public LogDataStatus(String lbmId, int dataStatus, String dataStatusDescription, String errorMessage) {
			this.lbmId = lbmId;
			this.dataStatus = dataStatus;
			this.dataStatusDescription = dataStatusDescription;
			this.errorMessage = errorMessage;
		}

		public String getLbmId() {
			return lbmId;
		}

		public int getDataStatus() {
			return dataStatus;
		}

		public String getDataStatusDescription() {
			return dataStatusDescription;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	/**
	 * Updater key used while fixing the data of a log, so no other updater writes meanwhile.
	 */
	protected static class FixDataUpdater implements LogDataUpdater {
		protected String lbmId;

		public FixDataUpdater(String lbmId) {
			this.lbmId = lbmId;
		}

		public void cancel() {
		}

		public String getKey() {
			return "fixData_" + lbmId;
		}

		public String getConsumerDescription() {
			return "Data store fix of log " + lbmId;
		}
	}

	// ---------------------------------------------------------------- collection

	/**
	 * Collects the logs of a collection policy. In a cluster only the master runs it; other nodes
	 * send the request to the master.
	 */
	public static void collectPolicyLogs(String logCollectionPolicyId) {
		if (logCollectionPolicyId == null || logCollectionPolicyId.length() == 0) {
			return;
		}
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster()) {
			LogDataStoreHelperProducerHandler handler = new LogDataStoreHelperProducerHandler();
			handler.setAction("collect");
			handler.setLogCollectionPolicyId(logCollectionPolicyId);
			sendMessage(handler.getMessageRequest());
			return;
		}

		LogCollectionPolicy logCollectionPolicy = LogCollectionSystemManager.getInstance().getLogCollectionPolicy(logCollectionPolicyId);
		if (logCollectionPolicy == null) {
			log.error("Cannot collect logs of unknown collection policy " + logCollectionPolicyId);
			return;
		}
		try {
			ZalmeRioLogCollectionPolicyJobBuilder builder = new ZalmeRioLogCollectionPolicyJobBuilder();
			builder.setLogCollectionPolicyId(logCollectionPolicyId);
			builder.setLogCollectionPolicy(logCollectionPolicy);
			builder.setUserPriority(true);
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			if (job != null) {
				ZalmeRioJobsManager.getInstance().addJob(job);
			}
		} catch (Exception e) {
			log.error("Failed to add log collection policy job " + logCollectionPolicy.getName() + " (" + logCollectionPolicyId + ")", e);
		}
	}

	/**
	 * Collects every log under a folder that the user can see (all of them without a user
	 * context). In a cluster only the master runs it; other nodes send the request to the master.
	 */
	public static void collectFolderLogs(String folderId, UserContext userContext) {
		if (folderId == null || folderId.length() == 0) {
			return;
		}
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster()) {
			LogDataStoreHelperProducerHandler handler = new LogDataStoreHelperProducerHandler();
			handler.setAction("collect");
			handler.setFolderId(folderId);
			if (userContext != null) {
				handler.setUser(userContext.getUserName());
			}
			sendMessage(handler.getMessageRequest());
			return;
		}

		Module module = null;
		try {
			module = SiteManagment.getInstance().getModuleFromId(folderId);
		} catch (Exception e) {
			log.error("Failed to get folder " + folderId, e);
		}
		if (module == null) {
			log.error("Cannot collect logs of unknown folder " + folderId);
			return;
		}

		List members = module.getDeepModuleMembers(userContext != null ? userContext.getUser() : null);
		if (members == null) {
			return;
		}
		LogsManager logsManager = LogsManager.getInstance();
		for (int i = 0; i < members.size(); i++) {
			ModuleMember member = (ModuleMember) members.get(i);
			if (Module.MODULE_TYPE.equals(member.getType())) {
				continue;
			}
			LogInfo logInfo = logsManager.getLogInfo(member.getId());
			if (logInfo != null && isCollectionAllowed(logInfo)) {
				collectLog(logInfo);
			}
		}
	}

	/**
	 * Collects a log by id. In a cluster, a node that is not the master sends the request to the
	 * master.
	 */
	public static void collectLog(String lbmId) {
		if (lbmId == null || lbmId.length() == 0) {
			return;
		}
		if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isMaster()) {
			LogDataStoreHelperProducerHandler handler = new LogDataStoreHelperProducerHandler();
			handler.setAction("collect");
			handler.setLbmId(lbmId);
			sendMessage(handler.getMessageRequest());
			return;
		}
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo == null) {
			log.error("Cannot collect unknown log " + lbmId);
			return;
		}
		collectLog(logInfo);
	}

	/**
	 * Queues a collection job for the log on this node.
	 */
	public static void collectLog(LogInfo logInfo) {
		addCollectionJob(logInfo, false);
	}

	/**
	 * Queues a collection job for a log whose data needs verification. The collection runner
	 * checks the need (verifyRecollectionNeed) and recollects or reruns the consumers.
	 */
	public static void recollectLog(LogInfo logInfo) {
		addCollectionJob(logInfo, true);
	}

	protected static void addCollectionJob(LogInfo logInfo, boolean useUniqueKey) {
		if (logInfo == null) {
			return;
		}
		String lbmId = logInfo.getLbmId();
		try {
			ZalmeRioDataStoreCollectionJobBuilder builder = new ZalmeRioDataStoreCollectionJobBuilder();
			builder.setLbmId(lbmId);
			builder.setLogCollectionPolicyId(logInfo.getLogCollectionPolicyId());
			LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
			if (lbmPersistencyInfo != null) {
				builder.setDataFilterQuery(lbmPersistencyInfo.getDataFilterQuery());
				builder.setDataDateFilter(lbmPersistencyInfo.getDataDateFilter());
			}
			builder.setUserPriority(true);
			builder.setUseUniqueKey(useUniqueKey);
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			if (job != null) {
				ZalmeRioJobsManager.getInstance().addJob(job);
			}
		} catch (Exception e) {
			log.error("Failed to add data store collection job for log " + logInfo.getLbmName() + " (" + lbmId + ")", e);
		}
	}

	/**
	 * Marks the logs as live so their data is collected for a live search. In a cluster the other
	 * nodes are told to do the same.
	 */
	public static void updateLiveLogs(String[] lbmIds, boolean collectSavedLogs) {
		if (lbmIds == null || lbmIds.length == 0) {
			return;
		}
		StoreCollectionManager.getInstance().addLiveLogs(lbmIds, collectSavedLogs);

		if (Configuration.getInstance().isCluster()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lbmIds.length; i++) {
				if (lbmIds[i] == null || lbmIds[i].length() == 0) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(lbmIds[i]);
			}
			LogDataStoreHelperProducerHandler handler = new LogDataStoreHelperProducerHandler();
			handler.setAction("collectLive");
			handler.setLbmIdsList(sb.toString());
			sendMessage(handler.getMessageRequest());
		}
	}

	/**
	 * Only logs with a resolvable collection policy that allows running, and not listener logs,
	 * may collect.
	 */
	public static boolean isCollectionAllowed(LogInfo logInfo) {
		return isCollectionAllowed(logInfo, false);
	}

	public static boolean isCollectionAllowed(LogInfo logInfo, boolean includeListener) {
		if (logInfo == null) {
			return false;
		}
		if (!includeListener && "LISTENER_LOG_TYPE".equals(logInfo.getLbmType())) {
			return false;
		}
		LogManager logManager = LogsManager.getInstance().getLogManager(logInfo.getLbmId());
		if (logManager != null && !logManager.isCollectionAllowed()) {
			return false;
		}
		return logInfo.canRunCollection();
	}

	/**
	 * True when the log reads the store of another log, keeping only some of its columns.
	 */
	public static boolean isColumnsFilteredLocalLog(String lbmId) {
		if (lbmId == null) {
			return false;
		}
		try {
			LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			if (lbm == null || lbm.getLinearDataBuilder() == null) {
				return false;
			}
			LinearDataSource ds = lbm.getLinearDataBuilder().getLinearDataSource();
			if (ds instanceof MultiLogDataSource) {
				ds = ((MultiLogDataSource) ds).getOnlineDataSource();
			}
			if (ds instanceof StoreDataSource) {
				String filteredColumns = ((StoreDataSource) ds).getFilteredColumns();
				return filteredColumns != null && filteredColumns.trim().length() > 0;
			}
		} catch (Exception e) {
			log.error("Failed to get log " + lbmId, e);
		}
		return false;
	}

	// ---------------------------------------------------------------- maintenance

	public static void runPolicyMaintenance(String logCollectionPolicyId) {
		runPolicyMaintenance(logCollectionPolicyId, true);
	}

	/**
	 * Queues data store maintenance of the policy's logs on this node and, when asked, on the
	 * other cluster nodes.
	 */
	public static void runPolicyMaintenance(String logCollectionPolicyId, boolean updateCluster) {
		if (logCollectionPolicyId == null || logCollectionPolicyId.length() == 0) {
			return;
		}
		try {
			ZalmeRioDataStoreMaintenanceMultiJobBuilder builder = new ZalmeRioDataStoreMaintenanceMultiJobBuilder();
			builder.addLogCollectionPolicyId(logCollectionPolicyId);
			ZalmeRioQueueJob job = builder.createZalmeRioQueueJob();
			if (job != null) {
				ZalmeRioJobsManager.getInstance().addJob(job);
			}
		} catch (Exception e) {
			log.error("Failed to add data store maintenance job for collection policy " + logCollectionPolicyId, e);
		}

		if (updateCluster && Configuration.getInstance().isCluster()) {
			LogDataStoreHelperProducerHandler handler = new LogDataStoreHelperProducerHandler();
			handler.setAction("runMaintenance");
			handler.setLogCollectionPolicyId(logCollectionPolicyId);
			sendMessage(handler.getMessageRequest());
		}
	}

	/**
	 * Checks the stored data of a log against its last commit. Returns null when the data is
	 * fine or the log has no data.
	 */
	public static LogDataStatus getLogDataStatus(String lbmId) {
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo == null) {
			return null;
		}
		File directory = new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId));
		if (!directory.exists()) {
			if (logInfo.hasDataCommit()) {
				return new LogDataStatus(lbmId, LogDataStatus.STATUS_MISSING_COMMIT, "Data directory is missing", directory.getAbsolutePath());
			}
			return null;
		}

		DataCommit lastDataCommit = null;
		try {
			DataManager dataManager = new DataManager(directory);
			lastDataCommit = dataManager.loadLastDataCommit(true, false);
		} catch (Exception e) {
			return new LogDataStatus(lbmId, LogDataStatus.STATUS_COMMIT_LOAD_FAILURE, "Failed to load data commits", e.getMessage());
		}
		if (lastDataCommit == null) {
			if (logInfo.hasDataCommit()) {
				return new LogDataStatus(lbmId, LogDataStatus.STATUS_MISSING_COMMIT, "No data commit found in store", directory.getAbsolutePath());
			}
			return null;
		}

		ZalmerioDataInfo dataInfo = lastDataCommit.getDataInfo();
		if (!(dataInfo instanceof ZalmerioFilesInfo)) {
			return null;
		}
		StoreFilesInfo storeFilesInfo = ((ZalmerioFilesInfo) dataInfo).getStoreFilesInfo();
		if (storeFilesInfo == null) {
			return null;
		}
		StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
		long storeDataSize = 0;
		if (storeFileInfos != null) {
			for (int i = 0; i < storeFileInfos.length; i++) {
				StoreFileInfo storeFileInfo = storeFileInfos[i];
				File dataFile = new File(directory, storeFileInfo.getFileName());
				if (!dataFile.exists()) {
					return new LogDataStatus(lbmId, LogDataStatus.STATUS_MISSING_DATA_FILE, "Data file is missing", dataFile.getAbsolutePath());
				}
				if (dataFile.length() < storeFileInfo.getEndPosition()) {
					return new LogDataStatus(lbmId, LogDataStatus.STATUS_DATA_FILE_TRUNCATED, "Data file is shorter than committed",
							dataFile.getAbsolutePath() + " length " + dataFile.length() + " < " + storeFileInfo.getEndPosition());
				}
				storeDataSize += storeFileInfo.getLazyDataSize();
			}
		}

		LogDataInfo logDataInfo = logInfo.getLogDataInfo();
		if (logDataInfo != null && logDataInfo.getSize() != storeDataSize) {
			return new LogDataStatus(lbmId, LogDataStatus.STATUS_DATA_SIZE_MISMATCH, "Data size mismatch",
					"log data size " + logDataInfo.getSize() + " != store data size " + storeDataSize);
		}
		return null;
	}

	/**
	 * Reconstructs the store of a log from its data files. Returns false when the log's writer is
	 * held by another updater or the reconstruction fails.
	 */
	public static boolean fixData(String lbmId) {
		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
		if (logManager == null) {
			return false;
		}
		FixDataUpdater updater = new FixDataUpdater(lbmId);
		LogDataManager logDataManager = logManager.getLogDataUpdateManager(updater);
		if (logDataManager == null) {
			log.error("Cannot fix data of log " + lbmId + " - its data is used by another updater");
			return false;
		}
		try {
			logDataManager.setReconstructionMode(true);
			logDataManager.init();
			LogFileWriter logFileWriter = logDataManager.getLogFileWriter();
			if (logFileWriter == null) {
				return false;
			}
			ZalmerioFileDataRequest dataRequest = new ZalmerioFileDataRequest(lbmId);
			dataRequest.setAction(ZalmerioFileDataRequest.ACTION_RECONSTRUCT_DATA);
			boolean result = logFileWriter.reconstruct(dataRequest);
			logManager.updateLogDataInfo();
			return result;
		} catch (Exception e) {
			log.error("Failed to fix data of log " + lbmId, e);
			return false;
		} finally {
			logManager.releaseLogDataUpdateManager(updater);
		}
	}

	// ---------------------------------------------------------------- recollection

	/**
	 * Decides how a log whose definition changed must be brought up to date, by comparing the
	 * definition saved in its data directory with the current one. A "data/recollect" mark asks
	 * for a full recollection. Returns null when there is nothing to verify.
	 */
	public static LbmCompareResult verifyRecollectionNeed(String lbmId) throws Exception {
		File baseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
		if (baseDirectory == null) {
			return null;
		}
		File recollectFile = new File(new File(baseDirectory, ZalmerioDataStoreManager.ZALMERIO_DATA_DIRECTORY_NAME), RECOLLECT_FILE_NAME);
		if (recollectFile.exists()) {
			LbmCompareResult result = new LbmCompareResult();
			result.setResultDescription("Recollection was requested");
			result.setNeedToRecollect(true);
			result.setCollectFromOnline(true);
			return result;
		}

		File orgLbmFile = new File(baseDirectory, lbmId + ".xml");
		if (!orgLbmFile.exists()) {
			return null;
		}
		LogBrowsingManager orgLbm = SiteManagment.getInstance().getLogBrowserFromFile(orgLbmFile);
		if (orgLbm == null) {
			throw new Exception("Failed to load previous definition of log " + lbmId + " from " + orgLbmFile);
		}
		LogBrowsingManager newLbm = null;
		try {
			newLbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
			if (newLbm == null) {
				throw new Exception("Failed to load log " + lbmId);
			}
			LbmCompareRequest compareRequest = new LbmCompareRequest(orgLbm, newLbm);
			LbmCompareResult result = LbmUtil.compareLbms(compareRequest);
			if (result != null && result.isError()) {
				throw new Exception(result.getErrorMessage());
			}
			return result;
		} finally {
			orgLbm.dispose();
		}
	}

	/**
	 * Clears the verification state of a log once it has been recollected: the recollect mark and
	 * the saved previous definition are removed and the log no longer needs verification.
	 */
	public static void updateAfterRecollection(String lbmId) {
		File baseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
		if (baseDirectory != null) {
			File recollectFile = new File(new File(baseDirectory, ZalmerioDataStoreManager.ZALMERIO_DATA_DIRECTORY_NAME), RECOLLECT_FILE_NAME);
			deleteQuietly(recollectFile, false);
			File orgLbmFile = new File(baseDirectory, lbmId + ".xml");
			deleteQuietly(orgLbmFile, false);
		}
		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
		if (logManager != null) {
			logManager.setNeedToVerifyData(false);
		}
	}

	/**
	 * Temp commits of a recollection may be used only when the log definition they were written
	 * for is still the one saved in the data directory.
	 */
	public static boolean tempCommitUsable(String lbmId) {
		File baseDirectory = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId);
		if (baseDirectory == null) {
			return false;
		}
		File prevLbmFile = new File(baseDirectory, lbmId + ".xml");
		File tempLbmFile = new File(new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId),
				ZalmerioDataStoreManager.ZALMERIO_DATA_TEMP_DIRECTORY_NAME), lbmId + ".xml");
		if (!prevLbmFile.exists() && !tempLbmFile.exists()) {
			return true;
		}
		if (prevLbmFile.exists() != tempLbmFile.exists()) {
			return false;
		}
		try {
			byte[] prev = java.nio.file.Files.readAllBytes(prevLbmFile.toPath());
			byte[] temp = java.nio.file.Files.readAllBytes(tempLbmFile.toPath());
			return Arrays.equals(prev, temp);
		} catch (Exception e) {
			log.error("Failed to compare " + prevLbmFile + " with " + tempLbmFile, e);
			return false;
		}
	}

	/**
	 * Moves the data folder of a log aside (to data_&lt;time&gt;), so a new store can be built.
	 */
	public static boolean moveDataFolder(String lbmId) {
		File dataDirectory = new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId));
		if (!dataDirectory.exists()) {
			return true;
		}
		File target = new File(dataDirectory.getParentFile(), dataDirectory.getName() + "_" + System.currentTimeMillis());
		try {
			FileUtil.moveDir(dataDirectory, target);
		} catch (Exception e) {
			log.error("Failed to move data folder " + dataDirectory + " to " + target, e);
			return false;
		}
		if (dataDirectory.exists()) {
			log.error("Failed to move data folder " + dataDirectory + " to " + target);
			return false;
		}
		log.warn("Data folder of log " + lbmId + " moved to " + target);
		return true;
	}

	// ---------------------------------------------------------------- removal

	/**
	 * Removes the data files of a log and clears its data info.
	 */
	public static void removeDataFiles(LogInfo logInfo) {
		if (logInfo == null) {
			return;
		}
		String lbmId = logInfo.getLbmId();
		File dataDirectory = new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId));
		if (deleteQuietly(dataDirectory, true)) {
			logInfo.setLogDataInfo(new LogDataInfo(lbmId));
		}
	}

	public static void removeLogIndex(String lbmId) {
		if (lbmId == null) {
			return;
		}
		try {
			IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();
			if (indexer != null) {
				indexer.removeIndex(new IndexedObject(lbmId));
			}
			SearchEngineManager.getInstance().updateDefaultSearcher(lbmId);
		} catch (Exception e) {
			log.error("Failed to remove index of log " + lbmId, e);
		}
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			logInfo.clearLogIndexingInfo();
		}
	}

	public static void removeLogAnalytics(String lbmId) {
		if (lbmId == null) {
			return;
		}
		String directory = ZalmerioDataStoreHelper.getDirectory("analytics", lbmId);
		if (directory != null) {
			deleteQuietly(new File(directory), true);
		}
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			logInfo.resetLogAnalyticsInfo();
		}
	}

	public static void removeLogDataConsumer(String lbmId) {
		if (lbmId == null) {
			return;
		}
		File directory = DataConsumerManager.getInstance().getDataConsumerMainPath(lbmId);
		if (directory != null) {
			deleteQuietly(directory, true);
		}
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			logInfo.resetLogDataConsumerInfo();
		}
	}

	public static void removeDataForwardConsumer(String lbmId) {
		if (lbmId == null) {
			return;
		}
		File directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(lbmId);
		if (directory != null) {
			deleteQuietly(directory, true);
		}
	}

	// ---------------------------------------------------------------- cluster

	public static void publishLogInfo(LogInfo logInfo, boolean reload) {
		publishLogInfo(logInfo, reload, false);
	}

	/**
	 * Sends the log info to the other cluster nodes; reload makes them reload the log, collect
	 * makes them collect it.
	 */
	public static void publishLogInfo(LogInfo logInfo, boolean reload, boolean collect) {
		if (logInfo == null || !Configuration.getInstance().isCluster()) {
			return;
		}
		LogInfoWrapper logInfoWrapper = new LogInfoWrapper(logInfo);
		logInfoWrapper.setReload(reload);
		logInfoWrapper.setCollect(collect);
		UpdateLogInfoProducerHandler handler = new UpdateLogInfoProducerHandler(logInfoWrapper);
		sendMessage(handler.getMessageRequest());
	}

	protected static void sendMessage(ZalmeRioMessage message) {
		if (message != null) {
			ClusterMessagingManager.getInstance().sendMessage(message);
		}
	}

	protected static boolean deleteQuietly(File f, boolean deleteSelf) {
		if (f == null || !f.exists()) {
			return true;
		}
		try {
			return f.isDirectory() ? FileUtil.deleteFile(f, deleteSelf) : FileUtil.deleteFile(f);
		} catch (Exception e) {
			log.error("Failed to delete " + f, e);
			return false;
		}
	}
}
