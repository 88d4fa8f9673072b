/*
 * Keeps data-forwarding statuses per forwarder and per log, and merges the statuses that cluster
 * nodes report. Each node writes into its own summary, kept in a file-persisted cache keyed by a
 * per-node path. On the master, a background thread, or an optional scheduled fallback task that
 * first rebuilds statuses from meta files, merges the previous MAIN summary with every active node
 * summary. It then prunes forwarders and logs that no longer exist, derives ad hoc forwarder
 * statuses from their per-log statuses, and stores both MAIN and a minimized copy. Readers query
 * MAIN for per-log status and MAIN_MINIMIZED for per-forwarder status, and get PENDING when
 * nothing is known.
 */
package zalmerio.eye.data.forwarders.extended.managers.status;

import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketMetaData;
import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketSenderMetaData;
import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketStatus;
import com.zalmerio.logcollection.data.writers.dataflow.DataFlowPacketStatusWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.cache.handlers.ZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.handlers.files.FilesZalmeRioMemoryCacheHandler;
import zalmerio.eye.cache.persistence.PersistenceType;
import zalmerio.eye.data.forwarders.extended.ExtendedDataForwarder;
import zalmerio.eye.data.forwarders.extended.managers.ExtendedDataForwarderManager;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.CommonForwardingStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.ForwarderStatusWrapper;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.ForwardersStatusSummary;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.StatusHandlerBase;
import zalmerio.eye.data.forwarders.extended.managers.status.pojo.enums.ForwardingStatus;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDSMetaData;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.scheduledtask.ScheduledTaskExecuter;

public class ExtendedDataForwarderStatusManager implements StatusHandlerBase<ForwardersStatusSummary> {

	/**
	 * One shared PENDING wrapper with time -1, returned by both getters whenever no status is
	 * found for the request.
	 */
	public final static ForwarderStatusWrapper FORWARDING_STATUS_WRAPPER_PENDING //
			= new ForwarderStatusWrapper(ForwardingStatus.PENDING, -1L);

	/**
	 * MAIN and MAIN_MINIMIZED are machine names of the merged summaries, and they double as node
	 * names for calculatePathForNodeName, so their files sit beside the per-node files.
	 */
	public static final String MAIN = "MAIN";
	public static final String MAIN_MINIMIZED = "MAIN_MINIMIZED";
	/**
	 * Values for FILE_TYPE_MODE; createCacheHandler treats any value other than "json" as the
	 * serialized mode.
	 */
	public static final String JSON_FILE_TYPE_MODE = "json";
	public static final String SERIALIZABLE_FILE_TYPE_MODE = "ser";
	private static final String PROC_STATUSES_PATH = Configuration.ZALMERIO_ROOT_PATH + "platform/dataForwarders/";
	private static final String STATUS_FILE_NAME_EXTENTION = "_status";
	private static final String DEFAULT_MACHINE_NAME = "default";

	/**
	 * Filled with String.formatted in applyLogStatusesToForwarderStatus: one int, the error count.
	 */
	public static final String LOGS_WITH_ERRORS_TEMPLATE = Configuration.getInstance().getPropertiesManager()
			.getProperty("data.forwarders.status.template.error", "(%d logs with errors)");

	/**
	 * Filled with two ints: the done count, then the expected log count.
	 */
	public static final String STREAMING_TEMPLATE = //
			Configuration.getInstance().getPropertiesManager().getProperty("data.forwarders.status.template.streaming",
					"(finished %d out of %d)");

	/**
	 * Read once at class load; it selects both the persistence type and the file extension of
	 * every status path.
	 */
	public static String FILE_TYPE_MODE = Configuration.getInstance().getPropertiesManager()
			.getProperty("data.forwarders.status.fileTypeMode", SERIALIZABLE_FILE_TYPE_MODE);

	/**
	 * In a cluster each node gets its own file named by its machine uid; a single node always uses
	 * "default".
	 */
	private static final String CURRENT_MACHINE_NAME =
			Configuration.getInstance().isCluster() ? Configuration.getMachineNameUid() : DEFAULT_MACHINE_NAME;

	/**
	 * Static initializers run in textual order, so PROC_STATUSES_PATH, FILE_TYPE_MODE and
	 * CURRENT_MACHINE_NAME must stay declared above these three paths or the paths would be built
	 * from nulls.
	 */
	public static final String CURRENT_MACHINE_PATH = calculatePathForNodeName(CURRENT_MACHINE_NAME);
	public static final String MAIN_PATH = calculatePathForNodeName(MAIN);
	public static final String MAIN_MINIMIZED_PATH = calculatePathForNodeName(MAIN_MINIMIZED);

	/**
	 * Property prefix handed to the ScheduledTaskExecuter that runs the fallback recalculation.
	 */
	public static String FALLBACK_PROP_PREFIX =
			Configuration.getInstance().getPropertiesManager().getProperty("data.forwarders.status.fallback.prefix",
					"data.forwarders.status.fallback.");

	private static ExtendedDataForwarderStatusManager instance = null;
	/**
	 * Keyed by the status file path; each value is one node's summary, or the MAIN or
	 * MAIN_MINIMIZED summary.
	 */
	protected ZalmeRioMemoryCacheHandler<String, ForwardersStatusSummary> cacheHandler = null;

	protected Logger log;

	/**
	 * Set by StatusUpdateThread around updateCache so that one pass does not start while another
	 * is marked as running.
	 */
	private boolean duringUpdate = false;
	private StatusUpdateThread updateThread;
	private ScheduledTaskExecuter fallbackStatusCreator;

	/**
	 * The default is 60 * 60 * 1000 ms, one hour. It is the margin used when status entries are
	 * dropped relative to the MAIN file's modification time.
	 */
	private final long GRACE_TIME_BEFORE_STATUS_REMOVAL = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("data.forwarders.status.grace.removalFromProcessorAfterMainsCheckForChange", 60 * 60 * 1000);

	/**
	 * The cache is created even when status is disabled, so later reads and writes have a handler.
	 * The update thread starts only when status is enabled, and it merges only while this node is
	 * master.
	 */
	private ExtendedDataForwarderStatusManager() {
		this.log = Logger.getLogger(this.getClass());
		this.cacheHandler = createCacheHandler();
		if (!isStatusEnabled()) {
			return;
		}
		updateThread = new StatusUpdateThread();
		updateThread.start();
	}

	/**
	 * In json mode a loader reads the file if it exists and yields null otherwise; serialized mode
	 * leaves loading to the builder. Every summary passes through cleanUp before it is persisted,
	 * and persistence runs automatically every 10 seconds unless the property says otherwise.
	 */
	private ZalmeRioMemoryCacheHandler<String, ForwardersStatusSummary> createCacheHandler() {
		FilesZalmeRioMemoryCacheHandler.Builder<ForwardersStatusSummary> forwardersStatusSummaryBuilder = new FilesZalmeRioMemoryCacheHandler.Builder<>();
		forwardersStatusSummaryBuilder.setCacheName("persistedLocalForwarderStatusCache");
		switch (FILE_TYPE_MODE) {
		case JSON_FILE_TYPE_MODE: {
			forwardersStatusSummaryBuilder.setPersistenceType(PersistenceType.JSON);
			// Returning null for a missing file lets callers tell "no summary yet":
			// updateStatusForForwarderForLog0 then creates one, and getAllActiveSummaries skips
			// that node.
			forwardersStatusSummaryBuilder.setContentLoaderFunction((path) -> {
				return Files.exists(Path.of(path))
						? JSONUtil.readFromFile(ForwardersStatusSummary.class, path)
						: null;
			});
		}
			break;
		case SERIALIZABLE_FILE_TYPE_MODE:
		default: {
			forwardersStatusSummaryBuilder.setPersistenceType(PersistenceType.SERIALIZED);
		}
		}

		forwardersStatusSummaryBuilder.setSync(true) //
				.noExpiration() //
				.setPreItemPersist(this::cleanUp)// use the persister to clean up the data
				.setAutoPersistIntervalInSeconds(
						Configuration.getInstance().getPropertiesManager().getPropertyAsInt(//
								"data.forwarders.status.cachePersistenceInterval", 10));
		return forwardersStatusSummaryBuilder.build();
	}

	/**
	 * Runs only on the master and reconciles background work with the current properties. It
	 * starts or cancels the update thread, and it creates or cleans up the fallback task, which
	 * rebuilds all statuses from meta directories before merging.
	 */
	public void checkForChanged() {
		if (!Configuration.getInstance().isMaster()) {
			return;
		}

		if (isStatusEnabled()) {

			if (updateThread == null) {
				updateThread = new StatusUpdateThread();
				updateThread.start();
			}
		} else {

			if (updateThread != null) {
				// The thread is not interrupted; the flag only stops the loop at its next check,
				// so a running pass and its sleep still finish.
				updateThread.canceled = true;
				updateThread = null;
			}
		}

		if (isStatusFallbackEnabled()) {
			if (fallbackStatusCreator == null) {
				@SuppressWarnings("rawtypes")
				Callable<?> actionsToUpdateStatuses = () -> {
					recalculateStatusForAll();
					updateCache();
					return null;
				};

				fallbackStatusCreator = new ScheduledTaskExecuter(actionsToUpdateStatuses, "STATUS_UPDATE", FALLBACK_PROP_PREFIX);
			}

			// start() is called on every check while the fallback is enabled, not only when the
			// executer is first created.
			fallbackStatusCreator.start();
		} else {
			if (fallbackStatusCreator != null) {
				fallbackStatusCreator.cleanup();
				fallbackStatusCreator = null;
			}
		}

	}

	/**
	 * Both flags are read from the properties on every call, so a property change is seen by the
	 * next check without restarting anything.
	 */
	public static boolean isStatusEnabled() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.status.enabled", true);
	}

	public static boolean isStatusFallbackEnabled() {
		return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.forwarders.status.fallback.enabled",
				false);
	}

	/**
	 * Lazy singleton creation with a second null check inside the class lock, so two first callers
	 * do not each build a manager and start two update threads.
	 */
	public static ExtendedDataForwarderStatusManager getInstance() {

		if (instance == null) {
			synchronized (ExtendedDataForwarderStatusManager.class) {
				if (instance == null) {
					instance = new ExtendedDataForwarderStatusManager();
				}
			}
		}
		return instance;
	}

	public static String calculatePathForCurrentNode() {
		return CURRENT_MACHINE_PATH;
	}

	/**
	 * For example, node "default" in "ser" mode maps to ZALMERIO_ROOT_PATH +
	 * "platform/dataForwarders/default_status.ser".
	 */
	public static String calculatePathForNodeName(String machineName) {
		// For example, node "default" in "ser" mode maps to ZALMERIO_ROOT_PATH +
		// "platform/dataForwarders/default_status.ser". Changing FILE_TYPE_MODE changes every
		// path, so files written in the other mode are no longer found.
		return PROC_STATUSES_PATH + machineName + STATUS_FILE_NAME_EXTENTION + "." + FILE_TYPE_MODE;

	}

	/**
	 * Folds other into summary one forwarder at a time. Forwarders that the forwarder manager no
	 * longer knows are skipped, so they drop out of the merged result. A forwarder new to summary
	 * gets a copy of other's wrapper; an existing one takes other's updates through
	 * applyUpdatesFromOtherStatusWrapper. A null or empty other leaves summary unchanged.
	 */
	private static void updateFromOther(ForwardersStatusSummary summary, ForwardersStatusSummary other) {
		if (other == null || MapUtils.isEmpty(other.getForwarderIdToForwarderStatusWrapper())) {
			return;
		}

		for (Entry<String, ForwarderStatusWrapper> forwarderIdToStatusWrapper : other//
				.getForwarderIdToForwarderStatusWrapper().entrySet()) {
			String forwarderId = forwarderIdToStatusWrapper.getKey();
			if (!ExtendedDataForwarderManager.getInstance().isForwarderExists(forwarderId)) {
				continue;
			}

			ForwarderStatusWrapper forwarderStatusWrapperEntryValue = forwarderIdToStatusWrapper.getValue();
			ForwarderStatusWrapper forwarderStatusWrapper = summary.getStatusForForwarderId(forwarderId);
			if (forwarderStatusWrapper == null) {
				summary.update(forwarderId, new ForwarderStatusWrapper(forwarderStatusWrapperEntryValue, true));
				continue;
			}

			forwarderStatusWrapper.applyUpdatesFromOtherStatusWrapper(forwarderStatusWrapperEntryValue);
		}
	}

	/**
	 * summrize status of multiple flows (senders) to 1 one status
	 * 
	 * any status other than done -> error; all done -> done for ad hoc forwarders, streaming otherwise
	 */

	private ForwardingStatus summarizeMultipleFlowStatusesToOne(List<DataFlowPacketStatusWrapper> allStatuses, boolean adHoc) {
		for (DataFlowPacketStatusWrapper allStatus : allStatuses) {
			DataFlowPacketStatus s = allStatus.getStatus();
			switch (s) {
			case DONE: {
				continue;
			}
			default: {
				return ForwardingStatus.ERROR;
			}
			}
		}
		return adHoc ? ForwardingStatus.DONE : ForwardingStatus.STREAMING;

	}

	/**
	 * Only ad hoc forwarders get a status derived from their logs. The summary must be the MAIN
	 * one or a RuntimeException is thrown. The list of forwarders comes from the forwarder
	 * manager's forwarder-to-logs map, not from the summary, so forwarders that have no logs there
	 * are left as they are.
	 */
	private void applyLogsStatusesToForwarderStatuses(ForwardersStatusSummary mainLocalCache) {
		if (mainLocalCache == null || !MAIN.equals(mainLocalCache.getMachineName())) {
			throw new RuntimeException("the shrink was passed not main local cache ");
		}
		Map<String, Collection<String>> forwarderIdToLogsIds = ExtendedDataForwarderManager.getInstance().getForwarderIdToLogsIds();
		if (MapUtils.isEmpty(forwarderIdToLogsIds)) {
			return;
		}
		forwarderIdToLogsIds.keySet().forEach((String forwarderId) -> {
			ExtendedDataForwarder extendedForwarderById = ExtendedDataForwarderManager.getInstance()
					.getExtendedForwarderById(forwarderId);
			if (extendedForwarderById != null && extendedForwarderById.isAdHoc()) {
				// no need to apply statuses of log to the status of streaming forwarder
				ForwarderStatusWrapper statusWrapperForForwarderId = mainLocalCache.getStatusWrapperForForwarderId(forwarderId);
				applyLogStatusesToForwarderStatus(forwarderId, statusWrapperForForwarderId, forwarderIdToLogsIds.get(forwarderId));
			}
		});
	}

	/**
	 * Counts expected logs as done or error. A log with no recorded status counts as done unless
	 * LogsManager reports a data commit for it, in which case it is counted as neither. Example
	 * with four expected logs: two DONE, one unrecorded without commits and one PENDING give
	 * done=3, so the result is STREAMING "(finished 3 out of 4)". Adding one ERROR log gives ERROR
	 * "(1 logs with errors)".
	 */
	private void applyLogStatusesToForwarderStatus(String forwarderId, ForwarderStatusWrapper statusWrapperForForwarderId,
			Collection<String> expectedLogIds) {
		Map<String, CommonForwardingStatusWrapper> logIdToForwardingStatus = statusWrapperForForwarderId.getLogIdToForwardingStatus();
		// With no per-log statuses at all, the forwarder is PENDING, stamped now, however many
		// logs are expected.
		if (MapUtils.isEmpty(logIdToForwardingStatus)) {

			statusWrapperForForwarderId.setStatus(ForwardingStatus.PENDING);
			statusWrapperForForwarderId.setMessage(null);
			statusWrapperForForwarderId.setLastUpdateTime(System.currentTimeMillis());
			return;
		}

		long startTime = System.currentTimeMillis();
		int errorCounter = 0;
		int doneCounter = 0;
		// maxUpdateTime stays 0 when none of the expected logs has a recorded status.
		long maxUpdateTime = 0;
		long maxErrorTime = 0;

		int expectedAmount = expectedLogIds.size();
		for (String logId : expectedLogIds) {
			CommonForwardingStatusWrapper forwardingStatusWrapper = logIdToForwardingStatus.get(logId);

			if (forwardingStatusWrapper == null) {
				LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
				boolean hasCommits = logInfo != null && logInfo.hasDataCommit();
				if (hasCommits) {
					continue;
				}

				doneCounter++;
			} else {
				switch (forwardingStatusWrapper.getStatus()) {
				case DONE: {
					doneCounter++;
					break;

				}
				// ERROR falls through into default, whose break only ends the switch.
				case ERROR: {
					errorCounter++;
					if (forwardingStatusWrapper.getLastUpdateTime() > maxErrorTime) {
						maxErrorTime = forwardingStatusWrapper.getLastUpdateTime();
					}
				}
				default:
					break;
				}
			}
			if (forwardingStatusWrapper != null && forwardingStatusWrapper.getLastUpdateTime() > maxUpdateTime) {
				maxUpdateTime = forwardingStatusWrapper.getLastUpdateTime();
			}
		}

		// Logs an error when the count took longer than the configured threshold, 50 ms by
		// default.
		if (System.currentTimeMillis() > startTime + Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("data.forwarders.status.grace.minTimeToLogLongCalculation", //
						50)) {
			log.error("took " + (System.currentTimeMillis() - startTime) + " to compute status for forwarderId " + forwarderId);
		}

		// All done wins first; any error wins over streaming, so one failed log marks the
		// forwarder ERROR even while others are still running.
		if (doneCounter == expectedAmount) {
			statusWrapperForForwarderId.setStatus(ForwardingStatus.DONE);
			statusWrapperForForwarderId.setLastUpdateTime(maxUpdateTime);
			statusWrapperForForwarderId.setMessage(null);
		} else if (errorCounter > 0) {
			statusWrapperForForwarderId.setStatus(ForwardingStatus.ERROR);
			statusWrapperForForwarderId.setLastUpdateTime(maxUpdateTime);
			statusWrapperForForwarderId.setMessage(LOGS_WITH_ERRORS_TEMPLATE.formatted(errorCounter));

		} else if (doneCounter < expectedAmount) {
			statusWrapperForForwarderId.setStatus(ForwardingStatus.STREAMING);
			statusWrapperForForwarderId.setLastUpdateTime(maxUpdateTime);
			statusWrapperForForwarderId.setMessage(STREAMING_TEMPLATE.formatted(doneCounter,expectedAmount));

		} else {
			log.error("got to impossible status calculation with forwarder id" + forwarderId);
			statusWrapperForForwarderId.setStatus(ForwardingStatus.PENDING);
			statusWrapperForForwarderId.setLastUpdateTime(maxUpdateTime);
			statusWrapperForForwarderId.setMessage(null);
		}

	}

	/**
	 * this method update cache from metas that are across different nodes
	 */
	public void updateCacheFromMetaDirs(String selectedForwarderId) {
		// selectedForwarderId null means every forwarder. Any exception ends the scan for the
		// remaining logs and is only logged.
		try {
			// for all the logs and their forwarders, scan the meta and extract the status for the given forwarder from the meta,
			// and finally update the status object with the newly scanned statuses
			Map<String, Collection<String>> logIdsToForwarderIds = ExtendedDataForwarderManager.getInstance().getLogIdToForwarderIds();

			for (Entry<String, Collection<String>> logIdToForwarderIds : logIdsToForwarderIds.entrySet()) {
				updateStatusForLogForAllForwardersFromMetaDirs(selectedForwarderId, logIdToForwarderIds);
			}

		} catch (Exception e) {
			log.error("failed to reconstruct cache from metas", e);
		}
	}

	/**
	 * For one log, reads the meta status of each of its forwarders, or only the selected one, and
	 * writes it into this node's summary through updateStatusForForwarderForLog. Unknown
	 * forwarders and logs whose meta yields no status are skipped.
	 */
	private void updateStatusForLogForAllForwardersFromMetaDirs(String selectedForwarderId,
			Entry<String, Collection<String>> logIdToForwarderIds) {
		String logId = logIdToForwarderIds.getKey();
		Collection<String> listOfForwarders = logIdToForwarderIds.getValue();
		for (String forwarderId : listOfForwarders) {
			if (selectedForwarderId != null && !selectedForwarderId.equals(forwarderId)) {
				continue;
			}
			ExtendedDataForwarder extendedForwarderById = ExtendedDataForwarderManager.getInstance()
					.getExtendedForwarderById(forwarderId);
			if (extendedForwarderById == null) {
				continue;
			}
			ForwardingStatus forwardingStatus = getStatusFromMetaForLogForForwarder(logId, forwarderId, extendedForwarderById);
			if (forwardingStatus != null) {
				updateStatusForForwarderForLog(forwarderId, logId, forwardingStatus);
			}

		}

	}

	/**
	 * Follows a fixed chain: the metadata must be a ZalmerioCollectionDSMetaData whose writers map
	 * holds a DataFlowPacketMetaData under "dataflow". One status wrapper is then collected per
	 * sender. Any missing link, or no senders, returns null and leaves the stored status
	 * untouched.
	 */
	public ForwardingStatus getStatusFromMetaForLogForForwarder(String logId, String forwarderId,
			ExtendedDataForwarder extendedForwarderById) {

		DataSourceMetaData dataSourceMetaData = getMetaForForwarderIdForLog0(logId, forwarderId);
		List<DataFlowPacketStatusWrapper> allStatuses = null;
		if (dataSourceMetaData instanceof ZalmerioCollectionDSMetaData zalmerioCollectionDSMetaData) {
			HashMap writersMetaData = zalmerioCollectionDSMetaData.getWritersMetaData();
			if (MapUtils.isNotEmpty(writersMetaData)) {
				Object dataFlowMetaData = writersMetaData.get("dataflow");
				if (dataFlowMetaData instanceof DataFlowPacketMetaData dataFlowPacketMetaData) {
					Map<String, DataFlowPacketSenderMetaData> dataFlowSendersMetaData = dataFlowPacketMetaData
							.getDataFlowSendersMetaData();
					if (dataFlowSendersMetaData != null) {
						allStatuses = dataFlowSendersMetaData.values().stream().map(DataFlowPacketSenderMetaData::getStatusWrapper)
								.toList();

					}
				}
			}
		}

		return CollectionUtils.isNotEmpty(allStatuses) ? summarizeMultipleFlowStatusesToOne(allStatuses, extendedForwarderById.isAdHoc())
				: null;
	}

	/**
	 * Returns null when the log's "meta" directory is missing or empty; File.listFiles also
	 * returns null when the path cannot be listed.
	 */
	public DataSourceMetaData getMetaForForwarderIdForLog0(String logId, String forwarderId) {
		File directory = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataForwardingDirectory(logId, forwarderId);
		File metaDir = new File(directory, "meta");
		if (metaDir.exists()) {
			File[] files = metaDir.listFiles();
			if (files != null && files.length > 0) {
				// The files are sorted oldest-first by modification time, and the last one is the
				// newest.
				if (files.length > 1) {
					Arrays.sort(files, Comparator.comparingLong(File::lastModified));
				}
				File file = files[files.length - 1];
				return MetaDataReader.readMetaData(file);

			}
		}

		return null;
	}

	/**
	 * Pre-persist hook for the cache; the Void return fits the builder's hook signature, and any
	 * exception is logged here instead of being thrown from the hook.
	 */
	public Void cleanUp(String path, ForwardersStatusSummary summary) {
		try {
			cleanUpSummaryBeforeSave(summary);
		} catch (Exception e) {
			log.error("failed to clean up for path " + path);
		}
		return null;
	}

	private ZalmeRioMemoryCacheHandler<String, ForwardersStatusSummary> getCacheHandler() {
		return cacheHandler;
	}

	/**
	 * Order matters: the merge builds a fresh MAIN, pruning drops deleted forwarders and logs, and
	 * ad hoc statuses are then derived from the pruned per-log data. MAIN is stored next, and the
	 * minimized copy is taken from that finished MAIN so both agree.
	 */
	private void updateCache() {

		// collect statuses from all active nodes
		List<ForwardersStatusSummary> allCachesFromAllNodes = getAllActiveSummaries();

		ForwardersStatusSummary newUpdatedMainCache = generateNewUpdatedStatusSummary(getMainCache(), allCachesFromAllNodes);

		cleanUpMainSummary(newUpdatedMainCache);
		applyLogsStatusesToForwarderStatuses(newUpdatedMainCache);
		updateCacheWithLatestSummary(newUpdatedMainCache);

		ForwardersStatusSummary newUpdatedMainCacheMinimized = extractMainMinimized(newUpdatedMainCache);

		updateCacheWithLatestSummary(newUpdatedMainCacheMinimized);

	}

	/**
	 * Does nothing when both status modes are off. Failures are logged and not thrown to the
	 * caller. The ad hoc-only setting is read per call and defaults to true.
	 */
	public void updateStatusForForwarderForLog(String forwarderId, String logId, ForwardingStatus status) {

		if (!isStatusEnabled() && !isStatusFallbackEnabled()) {
			return;
		}
		try {
			boolean keepLogStatusOnlyForAdhoc = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("data.forwarders.status.keepLogStatusOnlyForAdhoc", true);
			updateStatusForForwarderForLog0(forwarderId, logId, status, keepLogStatusOnlyForAdhoc);
		} catch (Exception e) {
			log.error("failed to update status for forwarder id : " + forwarderId + ", logId:  " + logId + ", and status " + status);
		}

	}

	private void updateStatusForForwarderForLog0(String forwarderId, String logId, ForwardingStatus status,
			boolean keepLogStatusOnlyForAdhoc) {
		// The node summary is created at most once: the second get inside the class lock stops two
		// concurrent first updates from each creating a summary and overwriting the other. It is
		// persisted at once so its file exists.
		String path = calculatePathForCurrentNode();
		ForwardersStatusSummary localStatusWrapper = cacheHandler.get(path);
		if (localStatusWrapper == null) {
			synchronized (ExtendedDataForwarderStatusManager.class) {
				localStatusWrapper = cacheHandler.get(path);
				if (localStatusWrapper == null) {
					localStatusWrapper = new ForwardersStatusSummary(CURRENT_MACHINE_NAME);
					cacheHandler.put(path, localStatusWrapper);
					cacheHandler.persist();
				}
			}
		}

		ForwarderStatusWrapper statusWrapperForForwarderId = localStatusWrapper.getStatusWrapperForForwarderId(forwarderId);

		// When log statuses are kept only for ad hoc forwarders, any other forwarder gets just a
		// forwarder-level status. DONE becomes STREAMING there, as in
		// summarizeMultipleFlowStatusesToOne, where all-done means STREAMING for non-ad hoc
		// forwarders.
		if (!keepLogStatusOnlyForAdhoc || ExtendedDataForwarderManager.getInstance().isForwarderAdhoc(forwarderId)) {
			statusWrapperForForwarderId.updateStatusForLogId(logId, status);
		} else {
			if (status == ForwardingStatus.DONE) {
				statusWrapperForForwarderId.setStatus(ForwardingStatus.STREAMING);
			} else {
				statusWrapperForForwarderId.setStatus(status);
			}
			statusWrapperForForwarderId.setLastUpdateTime(System.currentTimeMillis());
		}

		cacheHandler.put(path, localStatusWrapper);
	}

	/**
	 * Per-log lookups need MAIN, because only MAIN carries per-log entries. Any miss along the
	 * way, or both modes off, returns the shared PENDING wrapper.
	 */
	public CommonForwardingStatusWrapper getStatusForForwarderForLog(String forwarderId, String logId) {
		if (cacheHandler != null && ((isStatusEnabled() || isStatusFallbackEnabled()))) {
			ForwardersStatusSummary forwardersGlobalStatus = getMainCache();
			if (forwardersGlobalStatus != null) {
				ForwarderStatusWrapper statusForForwarderId = forwardersGlobalStatus.getStatusForForwarderId(forwarderId);
				if (statusForForwarderId != null) {
					CommonForwardingStatusWrapper statusForLogId = statusForForwarderId.getStatusForLogId(logId);
					if (statusForLogId != null) {
						return statusForLogId;
					}
				}

			}
		}
		return FORWARDING_STATUS_WRAPPER_PENDING;
	}

	/**
	 * Per-forwarder lookups use the smaller MAIN_MINIMIZED summary rather than MAIN.
	 */
	public ForwarderStatusWrapper getStatusForForwarder(String forwarderId) {
		if (cacheHandler != null && ((isStatusEnabled() || isStatusFallbackEnabled()))) {
			ForwardersStatusSummary forwardersGlobalStatus = getMainMinimizedCache();

			if (forwardersGlobalStatus != null) {
				ForwarderStatusWrapper statusForForwarderId = forwardersGlobalStatus.getStatusForForwarderId(forwarderId);
				if (statusForForwarderId != null) {
					return statusForForwarderId;
				}
			}
		}
		return FORWARDING_STATUS_WRAPPER_PENDING;
	}

	public ForwardersStatusSummary getMainMinimizedCache() {
		return cacheHandler.get(MAIN_MINIMIZED_PATH);
	}

	public ForwardersStatusSummary getMainCache() {
		return cacheHandler.get(MAIN_PATH);
	}

	private ForwardersStatusSummary getCacheForNode(String nodeName) {
		String pathToNodeFile = calculatePathForNodeName(nodeName);
		return cacheHandler.get(pathToNodeFile);
	}

	public void recalculateStatusForAll() {
		recalculateStatusForForwarderId(null);

	}

	public void recalculateStatusForForwarderId(String forwarderId) {
		updateCacheFromMetaDirs(forwarderId);
	}

	/**
	 * Uses the MAIN file's modification time as the time of the last merge. Example with the
	 * one-hour grace: if MAIN was written at T, an entry last updated at T minus 2 hours is
	 * dropped and one at T minus 30 minutes is kept. Without a MAIN file nothing is dropped.
	 */
	@Override
	public void cleanUpSummaryBeforeSave(ForwardersStatusSummary summary) {
		if (MAIN.equals(summary.getMachineName()) || MAIN_MINIMIZED.equals(summary.getMachineName())) {
			// only the nodes summaries are cleaned up, the main summaries are kept as is
			return;
		}

		File mainFile = new File(MAIN_PATH);
		if (mainFile.exists()) {
			clearAllStatusesOlderThan(summary, mainFile.lastModified());
		}

	}

	/**
	 * Loops until canceled. Each pass merges only while this node is master, so other nodes just
	 * sleep. The interval is re-read each pass, and -1 ends the thread for good. Any Throwable,
	 * including an interrupt during sleep, is logged and the loop goes on.
	 */
	public class StatusUpdateThread extends Thread {
		public boolean canceled = false;

		@Override
		public void run() {
			while (!canceled) {
				try {

					if (Configuration.getInstance().isMaster()) {
						if (!duringUpdate) {
							try {
								duringUpdate = true;
								updateCache();
							} catch (Exception ignored) {
								log.error("failed to update cache for forwarders status ");
							} finally {
								duringUpdate = false;
							}
						}
					}

					long updateInterval = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("data.forwarders.status.updateInterval", 15000);

					if (updateInterval == -1) {
						break;
					}
					Thread.sleep(updateInterval);
				} catch (Throwable t) {
					log.error("result update thread had exception", t);
				}
			}
		}

	}

	/**
	 * The cache key comes from the summary's machine name, so MAIN and MAIN_MINIMIZED land on
	 * their own paths and a node summary on its node path.
	 */
	@Override
	public void updateCacheWithLatestSummary(ForwardersStatusSummary summary) {
		cacheHandler.put(calculatePathForNodeName(summary.getMachineName()), summary);
	}

	/**
	 * In a cluster the node list is the allowed masters and processors; otherwise it is just this
	 * node. Nodes that have no summary yet are skipped.
	 */
	@Override
	public List<ForwardersStatusSummary> getAllActiveSummaries() {
		List<String> nodeIdsInEnv;
		if (Configuration.getInstance().isCluster()) {
			nodeIdsInEnv = Configuration.getInstance().getAllowedMatersAndProcessors();
		} else {
			nodeIdsInEnv = Collections.singletonList(CURRENT_MACHINE_NAME);
		}
		List<ForwardersStatusSummary> allCachesFromAllNodes = new ArrayList<ForwardersStatusSummary>();
		for (String nodeName : nodeIdsInEnv) {
			ForwardersStatusSummary forwardersLocalStatus = getCacheForNode(nodeName);
			if (forwardersLocalStatus != null) {
				allCachesFromAllNodes.add(forwardersLocalStatus);
			}
		}
		return allCachesFromAllNodes;
	}

	/**
	 * Builds a new MAIN instead of changing the old one. The old MAIN is applied first and node
	 * summaries on top of it, so node data takes effect last. Because updateFromOther skips
	 * unknown forwarders, forwarders deleted since the last merge disappear.
	 */
	@Override
	public ForwardersStatusSummary generateNewUpdatedStatusSummary(ForwardersStatusSummary oldMainSummary,
			List<ForwardersStatusSummary> allProcSummaries) {

		ForwardersStatusSummary newSummary = new ForwardersStatusSummary(MAIN);
		updateFromOther(newSummary, oldMainSummary);
		if (allProcSummaries != null) {
			for (ForwardersStatusSummary forwardersLocalStatus : allProcSummaries) {
				updateFromOther(newSummary, forwardersLocalStatus);
			}
		}

		return newSummary;
	}

	/**
	 * Removes forwarders that no longer exist. For the rest it removes per-log statuses whose log
	 * has no module member in SiteManagment.
	 */
	public void cleanUpMainSummary(ForwardersStatusSummary summary) {
		Map<String, ForwarderStatusWrapper> forwarderIdToForwarderStatusWrapper = summary.getForwarderIdToForwarderStatusWrapper();
		if (MapUtils.isEmpty(forwarderIdToForwarderStatusWrapper)) {
			return;
		}
		Iterator<Entry<String, ForwarderStatusWrapper>> iterator = forwarderIdToForwarderStatusWrapper.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, ForwarderStatusWrapper> statusWrapperEntry = iterator.next();
			String forwarderId = statusWrapperEntry.getKey();
			ForwarderStatusWrapper value = statusWrapperEntry.getValue();
			if (!ExtendedDataForwarderManager.getInstance().isForwarderExists(forwarderId)) {
				iterator.remove();
			} else {
				if (MapUtils.isNotEmpty(value.getLogIdToForwardingStatus())) {
					clearAllStatusesWithNonExistingLogIds(value);
				}
			}
		}

	}

	private void clearAllStatusesWithNonExistingLogIds(ForwarderStatusWrapper value) {
		if (MapUtils.isEmpty(value.getLogIdToForwardingStatus())) {
			return;
		}
		Iterator<Entry<String, CommonForwardingStatusWrapper>> logIdToForwardingStatus = value.getLogIdToForwardingStatus().entrySet()
				.iterator();
		while (logIdToForwardingStatus.hasNext()) {
			try {
				Entry<String, CommonForwardingStatusWrapper> statusWrapperEntry = logIdToForwardingStatus.next();
				String logId = statusWrapperEntry.getKey();
				// An IOException for one log is logged and iteration moves on to the next log.
				if (SiteManagment.getInstance().getModuleMember(logId) == null) {
					logIdToForwardingStatus.remove();
				}
			} catch (IOException e) {
				log.error("failed to get module member for logId");
			}
		}

	}

	@Override
	public ForwardersStatusSummary extractMainMinimized(ForwardersStatusSummary summary) {
		ForwardersStatusSummary mainMinimized = new ForwardersStatusSummary(MAIN_MINIMIZED);
		if (MapUtils.isEmpty(summary.getForwarderIdToForwarderStatusWrapper())) {
			return mainMinimized;
		}

		Iterator<Entry<String, ForwarderStatusWrapper>> iterator = //
				summary.getForwarderIdToForwarderStatusWrapper().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, ForwarderStatusWrapper> statusWrapperEntry = iterator.next();
			String forwarderId = statusWrapperEntry.getKey();
			ForwarderStatusWrapper forwarderStatusWrapper = statusWrapperEntry.getValue();
			mainMinimized.update(forwarderId, new ForwarderStatusWrapper(forwarderStatusWrapper, false));
		}
		return mainMinimized;
	}

	/**
	 * Removes stale per-log statuses first; a forwarder is then removed only when no per-log
	 * status is left and its own last update plus the grace is older than lastModified. An
	 * exception for one forwarder is logged and the rest are still checked.
	 */
	public void clearAllStatusesOlderThan(ForwardersStatusSummary summary, long lastModified) {
		if (MapUtils.isEmpty(summary.getForwarderIdToForwarderStatusWrapper())) {
			return;
		}
		Iterator<Entry<String, ForwarderStatusWrapper>> iterator = summary.getForwarderIdToForwarderStatusWrapper().entrySet().iterator();
		while (iterator.hasNext()) {
			try {
				Entry<String, ForwarderStatusWrapper> statusWrapperEntry = iterator.next();
				ForwarderStatusWrapper forwarderStatusWrapper = statusWrapperEntry.getValue();

				if (MapUtils.isNotEmpty(forwarderStatusWrapper.getLogIdToForwardingStatus())) {
					clearAllStatusesOlderThan(forwarderStatusWrapper, lastModified);
				}

				if (MapUtils.isEmpty(forwarderStatusWrapper.getLogIdToForwardingStatus())
						&& forwarderStatusWrapper.getLastUpdateTime() + GRACE_TIME_BEFORE_STATUS_REMOVAL < lastModified) {
					// all the logs statuses were removed and the main file is newer than the last update of the forwarder
					// (plus a grace time), so the forwarder is removed
					iterator.remove();
				}
			} catch (Exception e) {
				log.error("Could not clear status older than " + lastModified, e);
			}
		}

	}

	/**
	 * Removes each per-log status whose last update plus the grace time is older than
	 * lastModified.
	 */
	private void clearAllStatusesOlderThan(ForwarderStatusWrapper forwarderStatusWrapper, long lastModified) {
		if (MapUtils.isEmpty(forwarderStatusWrapper.getLogIdToForwardingStatus())) {
			return;
		}

		Iterator<Entry<String, CommonForwardingStatusWrapper>> iterator = //
				forwarderStatusWrapper.getLogIdToForwardingStatus().entrySet().iterator();

		while (iterator.hasNext()) {
			try {

				Entry<String, CommonForwardingStatusWrapper> statusWrapperEntry = iterator.next();
				CommonForwardingStatusWrapper statusWrapperEntryValue = statusWrapperEntry.getValue();
				// the grace time covers statuses updated shortly before the main file was written
				if (statusWrapperEntryValue.getLastUpdateTime() + GRACE_TIME_BEFORE_STATUS_REMOVAL < lastModified) {
					iterator.remove();
				}
			} catch (Exception e) {
				log.error("Could not clear status older than " + lastModified, e);
			}

		}

	}

	public static void main(String[] args) throws Exception {
		test50Klogs30ForwardersStatusSize();
	}

	/**
	 * Fills this node's summary with 30 × 50000 = 1,500,000 PENDING per-log entries, with log
	 * statuses kept for every forwarder. It then persists the summary and reads the file back.
	 */
	private static void test50Klogs30ForwardersStatusSize() throws Exception {

		int amountOfForwarders = 30;
		int amountOfLogs = 50000;

		ExtendedDataForwarderStatusManager instance = ExtendedDataForwarderStatusManager.getInstance();
		for (int i = 0; i < amountOfForwarders; i++) {
			String forwarderId = "forwarderId_" + i + "_" + System.currentTimeMillis();
			for (int j = 0; j < amountOfLogs; j++) {
				String logid = "log_id_" + i + "__" + j + "_" + System.currentTimeMillis();
				instance.updateStatusForForwarderForLog0(forwarderId, logid, ForwardingStatus.PENDING, false);
			}
		}

		ForwardersStatusSummary cacheForNode = instance.getCacheForNode(CURRENT_MACHINE_NAME);

		String path = ExtendedDataForwarderStatusManager.CURRENT_MACHINE_PATH;

		instance.getCacheHandler().put(path, cacheForNode);
		instance.getCacheHandler().persist();

		FileUtil.readFromSerializedFile(path, true);

		System.out.println("yay");

	}
}
