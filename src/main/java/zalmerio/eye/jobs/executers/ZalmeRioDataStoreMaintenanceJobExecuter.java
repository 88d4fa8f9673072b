/*
 * Runs retention maintenance over the log data store. It first builds a map from collection-policy
 * keys to log ids, taken from the job details, from policy lookups or from all policies, and,
 * outside division mode, adds listener-account logs to it. runMaintenance walks that map: for each
 * policy whose storage policy sets an age limit, it locks each log, or the whole source, and hands
 * the log to deleteStaleData. deleteStaleData deletes data older than the cutoff, may optimize,
 * commits, and then updates the index, analytics and data consumers. Logs that cannot be locked
 * are collected into a retry map, which execute keeps rerunning after a sleep until it is empty or
 * the time limit has passed.
 */
package zalmerio.eye.jobs.executers;

import com.zalmerio.logcollection.admin.helpers.LogCollectionHelper;
import com.zalmerio.logcollection.storage.StoragePolicy;
import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.data.consumers.DataConsumerHelper;
import zalmerio.eye.data.index.IndexedObject;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.segment.IndexSegmentsInfo;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.file.DataManager;
import zalmerio.eye.data.store.file.DeletionResponse;
import zalmerio.eye.data.store.file.ZalmerioFileWriter;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataManager;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.store.log.LogDataUpdater;
import zalmerio.eye.data.store.log.LogFileWriter;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.logcollection.admin.helpers.ZalmerioCollectionAdminHelper;
import zalmerio.eye.media.listeners.ListenersManager;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioFileLock;

/**
 * Implements LogDataUpdater so that it can pass itself to getLogDataUpdateManager and
 * releaseLogDataUpdateManager. Implements ZalmeRioSystemProcess so that addProcessInfo can
 * register it as a running system process.
 */
public class ZalmeRioDataStoreMaintenanceJobExecuter extends ZalmeRioQueueJobExecuter implements LogDataUpdater, ZalmeRioSystemProcess{
	public static final String DATA_STORE_MAINTENANCE_LBM_ID_ATT = "dataStoreMaintenanceLbmId";
	public static final String DATA_STORE_MIN_DATA_AGE_TO_KEEP_ATT = "dataStoreMindDataAgeToKeep";
	/**
	 * Job-details key for a List<String> of policy ids; execute uses it only when no division map
	 * was given, or as a filter for listener logs.
	 */
	public static final String LOG_COLLECTION_POLICY_IDS = "logCollectionPolicyIds";
	/**
	 * Job-details key for a ready-made map from policy key to log ids; when it is present and
	 * non-empty, execute runs in division mode and adds no listener logs.
	 */
	public static final String COLLECTION_POLICIES_DIVISION = "collectionPoliciesDivision";
	/**
	 * Extra-details key whose value must be a Boolean; when true, the completion-file cleaner runs
	 * after all retry rounds.
	 */
	public static final String IS_MAINTENANCE_COMPLETION_FILE_SHOULD_BE_DELETED = "isMaintenanceCompletionFileShouldBeDeleted";

	/**
	 * Property keys written into the maintenanceRequired.properties file by deleteAnalytics.
	 */
	public static final String MIN_DATA_AGE_TO_KEEP_PROP_KEY = "minDataAgeToKeep";
	public static final String DO_OPTIMIZE_PROP_KEY = "doOptimize";

	/**
	 * Resolved under the log's base directory as analytics/health/maintenanceRequired.properties.
	 */
	public static final String MAINTENANCE_REQUIRED_PROPERTIES_FILE_NAME = "maintenanceRequired.properties";

	public static final String MAINTENANCE_REQUIRED_PROPERTIES_DIRECTORY_PATH = "analytics/health";

	/**
	 * Upper bound on elapsed time since startTime, one hour by default; execute checks it before
	 * each retry round, not during a run.
	 */
	protected long MAX_DATA_STORE_MAINTENANCE_EXECUTION_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.maintenance.maxExecutionTime", DateUtil.HOUR);
	/**
	 * Sleep between retry rounds, one minute by default.
	 */
	protected long RETRY_EXECUTION_TIME =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.maintenance.retryTime", DateUtil.MINUTE);

	/**
	 * Action codes; deleteStaleData is only called for ACTION_DELETE_STALE_DATA or ACTION_ALL, and
	 * doOptimize is true there only for ACTION_ALL.
	 */
	public static final int ACTION_NA = 0;
	public static final int ACTION_DELETE_STALE_DATA = 1;
	public static final int ACTION_OPTIMIZE = 2;
	public static final int ACTION_ALL = 3;
	
	/**
	 * Result codes returned by deleteStaleData; RESULT_RETRY makes runMaintenance queue the log
	 * for the next round.
	 */
	public static final int RESULT_NO_MAINTENANCE_NEEDED = 0;
	public static final int RESULT_MAINTENANCE_COMPLETE = 1;
	public static final int RESULT_MAINTENANCE_FAILED = 2;
	public static final int RESULT_RETRY = 3;

	public static final int DATA_SIZE_SUBTRACT = 0;
	public static final int DATA_SIZE_RECOMPUTE_BY_DELETION_ONLY = 1;
	public static final int DATA_SIZE_RECOMPUTE_ALWAYS = 2;
	
	
	
	/*
	 * 0 - substract basd on deleted records (default)
	 * 1 - restate the data size method only if the log was stale (optimized?)
	 * 2 - always restate the data size method
	 */
	protected int DEFAULT_DATA_SIZE_UPDATE_METHOD = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("data.store.maintenance.dataSizeUpdateMethod", DATA_SIZE_SUBTRACT);
	
	/**
	 * When true, deleteStaleData first checks the log's data status and applies
	 * CHECK_DATA_STATUS_FIX; it also forces the full data-consumer update afterwards.
	 */
	protected boolean CHECK_DATA_STATUS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.maintenance.checkDataStatus", false);
	
	/**
	 * Locking only takes effect together with the cluster condition computed in runMaintenance.
	 */
	protected boolean ALLOW_LOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.maintenance.allowLock", true);
	
	/**
	 * Lets locking apply in a cluster even without dynamic allocation.
	 */
	protected boolean LOCK_NOT_DYNAMIC = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.maintenance.lockNotDynamic", false);	
	
	/**
	 * When false, listener collection is never paused during maintenance.
	 */
	protected boolean ALLOW_STOP_LISTENER = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.maintenance.allowStopListener", true);	

	/**
	 * Values other than the three listed only log the status failure and apply no fix.
	 */
	protected String CHECK_DATA_STATUS_FIX = Configuration.getInstance().getPropertiesManager().getProperty("data.store.maintenance.checkDataStatus.fix", "auto"); // reconstruct or recollect or auto
	

	
	protected int action = ACTION_ALL;
	/**
	 * Per-instance copy of the default, read when deleteStaleData decides whether to commit and
	 * whether to recompute data size.
	 */
	protected int dataSizeUpdateMethod = DEFAULT_DATA_SIZE_UPDATE_METHOD; 


	/**
	 * Both are set by getLogFileWriter for the log in progress; dispose clears logFileWriter at
	 * the end of each deleteStaleData.
	 */
	protected LogDataManager logDataManager = null;
	protected LogFileWriter logFileWriter = null;
	
	/**
	 * When false, deleteStaleData skips the index, analytics and data-consumer updates.
	 */
	protected boolean initiateDataConsumers = true;

	protected String key = null;
	/**
	 * Set once in execute before the first run, so the time limit covers all retry rounds
	 * together.
	 */
	protected long startTime = 0;
	/**
	 * Set by cancel and stop; checked between policies in runMaintenance and while collecting ids
	 * for the timeout log, not between logs of one policy.
	 */
	protected boolean cancel = false;

	/**
	 * Registered at the start of each runMaintenance call and removed in its finally block.
	 */
	ZalmeRioSystemProcessInfo processInfo = null;
	/**
	 * execute writes start and end times here only when data.store.maintenance.writeToDebug is
	 * true and debug logging is enabled.
	 */
	public static Logger debugLog =  Logger.getLogger("xpologdebug");
	
	public ZalmeRioDataStoreMaintenanceJobExecuter() {
	}

	@Override
	public String getKey() {
		// Built on first use, so the key stays the same for the lifetime of this instance.
		if (key == null) {
			key = getClass().getName() +"-" + String.valueOf(System.currentTimeMillis());
		}

		return key;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		
		
		// May be null; a non-null but empty map is kept as is, so divisionMode is false and only
		// listener logs can fill it.
		HashMap<String, List<String>>  collectionPoliciesToLogs =  (HashMap<String, List<String>>) getDetailsData(COLLECTION_POLICIES_DIVISION);
		debugPrintLecctionToLogs(collectionPoliciesToLogs , "Started");

		boolean divisionMode = collectionPoliciesToLogs != null && collectionPoliciesToLogs.size() > 0;

		List<String> logCollectionPolicyIds = (List<String>) getDetailsData(LOG_COLLECTION_POLICY_IDS);
		// Policy ids without any linked logs are left out of the map.
		if (collectionPoliciesToLogs == null && logCollectionPolicyIds != null && logCollectionPolicyIds.size() > 0) {
			collectionPoliciesToLogs = new HashMap<String, List<String>>();
			for(int i = 0; i < logCollectionPolicyIds.size(); i++) {
				String logCollectionPolicyId = logCollectionPolicyIds.get(i);

				List<String> lbmIds = ZalmerioCollectionAdminHelper.getLbmsByLogCollectionPolicy(logCollectionPolicyId, null);
				if (lbmIds != null && lbmIds.size() > 0) {
					collectionPoliciesToLogs.put(logCollectionPolicyId, lbmIds);
				}
			}
		} else if (collectionPoliciesToLogs == null) {
			// Neither a division map nor policy ids: every policy's logs are taken.
			collectionPoliciesToLogs = LogCollectionHelper.getLbmsByLogCollectionPolicies();
		}
		
		
		if  (divisionMode == false) {
		
			// A null filter makes the listener lookup cover all policies.
			Set<String> policiesIdsFilter = null;
			if (logCollectionPolicyIds != null && logCollectionPolicyIds.isEmpty() == false) {
				policiesIdsFilter = new HashSet<String>(logCollectionPolicyIds);
			}								
			HashMap<String, List<String>>  listenerAccountCollectionPoliciesToLogs = ListenersManagerHelper.getListenerLogsByCollectionPolicies(true, policiesIdsFilter);
			if (listenerAccountCollectionPoliciesToLogs != null && listenerAccountCollectionPoliciesToLogs.size() > 0) {
				// If the policy lookup returned null, the listener map is used directly; otherwise
				// putAll replaces any entry that has the same key.
				if (collectionPoliciesToLogs == null) {
					collectionPoliciesToLogs = listenerAccountCollectionPoliciesToLogs;
				} else {
					collectionPoliciesToLogs.putAll(listenerAccountCollectionPoliciesToLogs);
				}
			}
		}
		
		
		
		// Nothing to maintain: the job ends with a null response instead of a result code.
		if (collectionPoliciesToLogs == null || collectionPoliciesToLogs.size() == 0) {
			return null;
		}
		
		startTime = System.currentTimeMillis();
		HashMap<String, List<String>> collectionPoliciesToLogsToRetry = new HashMap<String, List<String>>();
		
		Boolean maintenanceWriteToDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.maintenance.writeToDebug", false);
		long start = Instant.now().toEpochMilli();
		if (maintenanceWriteToDebug) {
			if (debugLog.isDebugEnabled()) {
				debugLog.debug("ZalmeRioDataStoreMaintenanceJobExecuter - start time - " + start);
			}
		}
		// The first pass fills collectionPoliciesToLogsToRetry with logs whose locks could not be
		// taken.
		ZalmeRioJobTaskResponse response = runMaintenance(collectionPoliciesToLogs, collectionPoliciesToLogsToRetry);
		long end = Instant.now().toEpochMilli();
		if (maintenanceWriteToDebug) {
			if (debugLog.isDebugEnabled()) {
				debugLog.debug("ZalmeRioDataStoreMaintenanceJobExecuter - end time - " + end + " and took " + (end - start) + " milis ");
			}
		}
		// Each round makes the previous retry map the work list and gives runMaintenance a fresh
		// map, so the loop ends once a round queues nothing. For example, with the defaults, a log
		// that is still locked keeps being retried about once a minute until an hour has passed
		// since startTime.
		while(collectionPoliciesToLogsToRetry.isEmpty() == false) {

			collectionPoliciesToLogs = collectionPoliciesToLogsToRetry;

			collectionPoliciesToLogsToRetry = new HashMap<String, List<String>>();
			// Past the limit, the remaining log ids are only logged and those logs are left
			// unmaintained by this job.
			if (System.currentTimeMillis() - startTime > MAX_DATA_STORE_MAINTENANCE_EXECUTION_TIME) {
				List<String> allLogIds = new LinkedList<String>();

				try {

					Iterator<List<String>> it = collectionPoliciesToLogs.values().iterator();
					while(it.hasNext() && cancel == false) {
						List<String> logIds = it.next();
						if (logIds != null && logIds.size() > 0) {
							allLogIds.addAll(logIds);
						}
					}

					log.error("runMaintenance not completed. LogIds = " + StringUtils.join(allLogIds, ",") + " number of collection policies to retry = " + collectionPoliciesToLogs.size());
				}
				catch(Throwable t) {
					log.error("could not collect log ids from collection policy from maintenance", t);
				}
				break;
			}
			// An interrupt during the sleep throws InterruptedException out of execute.
			Thread.sleep(RETRY_EXECUTION_TIME);
			// The response returned is always the one from the last round.
			response = runMaintenance(collectionPoliciesToLogs, collectionPoliciesToLogsToRetry);
		}

		// Without job details or extra details the flag counts as false.
		Object shouldWeDeleteTheMaintenanceFile = (getJobDetails() != null && getJobDetails().getExtraDetails()!= null) ? getJobDetails().getExtraDetails().get(IS_MAINTENANCE_COMPLETION_FILE_SHOULD_BE_DELETED) : false;
		if (shouldWeDeleteTheMaintenanceFile != null && BooleanUtils.isTrue((Boolean)shouldWeDeleteTheMaintenanceFile)) {
			ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter executer = new ZalmeRioDataStoreMaintenanceCompletionFileCleanerExecuter();
			executer.execute();
		}
		// After retries this logs the last round's work map, not the original one.
		debugPrintLecctionToLogs(collectionPoliciesToLogs , "completed");

		return response;
	}
	
	/**
	 * Each map value must be non-null, or String.join throws.
	 */
	protected void debugPrintLecctionToLogs(HashMap<String, List<String>>  collectionPoliciesToLogs, String state) {
		if (collectionPoliciesToLogs != null) {
			collectionPoliciesToLogs.entrySet().forEach(entry -> log.debug(state + " - collectionPolicy : " + entry.getKey() + ", and the list of logs is : " + String.join(" , ", entry.getValue())));
		}
	}

	/**
	 * Processes every policy entry in map order. A failure inside one entry is logged and the loop
	 * moves on, so the result is RESULT_MAINTENANCE_COMPLETE unless something outside the
	 * per-entry handling throws. Logs that could not be locked are added to
	 * collectionPoliciesToLogsToRetry for the caller.
	 */
	protected ZalmeRioJobTaskResponse runMaintenance(HashMap<String, List<String>> collectionPoliciesToLogs, HashMap<String, List<String>> collectionPoliciesToLogsToRetry) throws Exception {

		try {

			LogCollectionSystemManager logCollectionSystemManager = LogCollectionSystemManager.getInstance();
			LogsManager logsManager = LogsManager.getInstance();

			// A double total makes the percent computation real division; every list in the map
			// must be non-null.
			double totalNumberOfLogs = 0;
			Iterator<List<String>> it = collectionPoliciesToLogs.values().iterator();
			while(it.hasNext()) {
				List<String> list = it.next();
				totalNumberOfLogs += list.size();
			}

			double currentLogPosition = 0;
			double percent = 0;

			// The status object is reused across retry rounds.
			if (status == null) {
				status = new JobStatus();
			}

			// A null context is replaced by the system user context.
			addProcessInfo(null, status, true);

			// Locks are used only in a cluster that has dynamic allocation, or when
			// LOCK_NOT_DYNAMIC is set.
			boolean isCluster = Configuration.getInstance().isCluster() && (Configuration.getInstance().isDynamicAllocation() || LOCK_NOT_DYNAMIC);

			boolean allowLock = isCluster && ALLOW_LOCK;

			Iterator<Map.Entry<String, List<String>>> entryIterator = collectionPoliciesToLogs.entrySet().iterator();
			while(entryIterator.hasNext() && cancel == false) {
				Map.Entry<String, List<String>> entry = entryIterator.next();

				String sourceKey = null;

				String logCollectionPolicyId = entry.getKey();

				// keys are "<listenerAccountId>*;*<policyId>" optionally followed by "*;*<sourceKey>"
				int index = logCollectionPolicyId.indexOf("*;*");
				
				// The unparsed key is kept because retry entries are stored under it, and the next
				// round parses it again.
				String origLogCollectionPolicyId = logCollectionPolicyId;
				String listenerAccountInfoId = null;
				// For example, "acc*;*pol" gives listener "acc" and policy "pol".
				// "acc*;*pol*;*src" gives policy "pol" and source key "src"; the listener id is
				// then dropped, so no listener is paused for that entry.
				if (index != -1) {
					listenerAccountInfoId = logCollectionPolicyId.substring(0, index);
					logCollectionPolicyId = logCollectionPolicyId.substring(index + 3);
					
					index = logCollectionPolicyId.indexOf("*;*");
					if (index != -1) {
						sourceKey = logCollectionPolicyId.substring(index + 3);
						logCollectionPolicyId = logCollectionPolicyId.substring(0, index);
						listenerAccountInfoId = null;
					}
						
				}

				ZalmerioFileLock zalmerioFileLock = null;
				Object localLock = null;
				boolean stoppedListener = false;
				try {
					// The listener is paused for the whole entry and resumed in the finally block
					// below; a one-second pause follows the stop.
					if (allowLock == false || StringUtil.isEmpty(sourceKey)) {
						if (listenerAccountInfoId != null &&  ALLOW_STOP_LISTENER) {
							stoppedListener = true;
							ListenersManager.getInstance().stopInternalListenerCollection(listenerAccountInfoId);
							Thread.sleep(1000);
						}
					}
				
					List<String> logIds = entry.getValue();


					// With no policy found, all age handling is skipped and progress advances by
					// the whole list at once.
					LogCollectionPolicy logCollectionPolicy = logCollectionSystemManager.getLogCollectionPolicy(logCollectionPolicyId);

					boolean addPolicyLogsCount = true;
					if (logCollectionPolicy != null) {
						// The continue still runs the finally block, so a paused listener is
						// resumed, but this entry's logs are never added to the progress count.
						if (logCollectionPolicy.canRun()) {
							StoragePolicy storagePolicy = logCollectionPolicy.getStoragePolicy();
							if (storagePolicy != null) {
								int deleteFilesTimeUnitType = storagePolicy.getDeleteFilesTimeUnitType();
								long deleteFilesAge = storagePolicy.getDeleteFilesAge();
								// Both the time-unit type and the age must be positive; minDataAge
								// is the cutoff timestamp, and a value of zero or below skips
								// deletion.
								if (deleteFilesTimeUnitType > 0 && deleteFilesAge > 0) {
									long minDataAge = DateUtil.getTimestampFromNow(String.valueOf(deleteFilesAge), deleteFilesTimeUnitType);
									if (minDataAge > 0) {
										
										// Progress is now counted per log inside the loop, so the
										// bulk update further down is skipped.
										addPolicyLogsCount = false;
										
										try {
										
											// With a source key, one lock covers all logs of this
											// entry and is released in the outer finally;
											// otherwise each log gets its own lock around
											// deleteStaleData.
											boolean createLockOnce = StringUtil.isNotEmpty(sourceKey);

											boolean addRetryLogs = false;
											for(int i = 0; i < logIds.size(); i++) {
												String lbmId = logIds.get(i);

												LogInfo logInfo = logsManager.getLogInfo(lbmId);

												currentLogPosition++;
												// For example, with 4 logs in total, reaching the
												// third log gives 3 * 100 / 4 = 75 percent.
												percent = (currentLogPosition * 100) / totalNumberOfLogs;
												status.setCurrentPercent(percent);

												// Logs without info or without a data commit are
												// counted for progress but left untouched.
												if (logInfo != null) {

													if (logInfo.hasDataCommit()) {
														logInfo.getLbmType();
														
														// Lock attempts stop after the first failure; from
														// then on, every remaining log with a commit in this
														// entry is queued for retry.
														if (addRetryLogs == false) {
															if (zalmerioFileLock == null && createLockOnce && allowLock) {

																// The local lock is taken first and the file lock
																// second; failing either one sends the logs to
																// retry.
																localLock = StoreDataSourceReader.createLocalLock(sourceKey, true);
																if (localLock != null) {

																	zalmerioFileLock = createSourceFileLock(sourceKey);

																	if (zalmerioFileLock == null) {
																		addRetryLogs = true;
																	}
																} else {
																	addRetryLogs = true;
																	status.setCurrentStatus(sourceKey + " is currently being collected by another local process");

																	AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Zalmerio Data Store Maintenance", "DATA_STORE", "Already local collecting " + sourceKey + " - continue - [" + this.toString() + "]");

																}
															}
														}

														if (addRetryLogs) {
															// Stored under the original key so that the next
															// round recovers the listener id and the source key.
															List<String> logsToRetry = collectionPoliciesToLogsToRetry.get(origLogCollectionPolicyId);
															if (logsToRetry == null) {
																logsToRetry = new ArrayList<String>();
																collectionPoliciesToLogsToRetry.put(origLogCollectionPolicyId, logsToRetry);
															}
															logsToRetry.add(lbmId);
														} else {

															String msg = "Deleting stale data of " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ") - (" + (int)percent + "%)";
															status.setCurrentStatus(msg);

															// Runs before the per-log lock below is taken.
															deleteUnusableDataCommits(logInfo);
															
															if (action == ACTION_DELETE_STALE_DATA || action == ACTION_ALL) {
																boolean doOptimize = (action == ACTION_OPTIMIZE || action == ACTION_ALL) ? true : false;

																// -1 means no result yet; deleteStaleData is only
																// called when no lock failure has set RESULT_RETRY.
																int result = -1;
																try {
																	// Per-log locking applies only when there is no
																	// source-wide lock.
																	if (allowLock && createLockOnce == false) {
																		localLock = StoreDataSourceReader.createLocalLock(lbmId, true);
																		if (localLock != null) {
																			if (zalmerioFileLock == null) {
																				zalmerioFileLock = createSourceFileLock(lbmId);

																				if (zalmerioFileLock == null) {
																					result = RESULT_RETRY;
																				}

																			}
																		} else {
																			result = RESULT_RETRY;

																			status.setCurrentStatus(lbmId + " is currently being collected by another local process");

																			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Zalmerio Data Store Maintenance", "DATA_STORE", "Already local collecting " + lbmId + " - continue - [" + this.toString() + "]");
																		}
																	}
																	result = (result >= 0) ? result : deleteStaleData(logInfo, minDataAge, doOptimize, status);
																	if (result == RESULT_RETRY) {
																		// Queues this log for the next round.
																		List<String> logsToRetry = collectionPoliciesToLogsToRetry.get(logCollectionPolicyId);
																		if (logsToRetry == null) {
																			logsToRetry = new ArrayList<String>();
																			collectionPoliciesToLogsToRetry.put(logCollectionPolicyId, logsToRetry);
																		}
																		logsToRetry.add(lbmId);
																	}
																} finally {
																	// Per-log locks are released after every log so that
																	// the next one can take its own; a source-wide lock
																	// is left for the outer finally.
																	if (createLockOnce == false) {
																		if (zalmerioFileLock != null) {
																			zalmerioFileLock.releaseFileLock();
																			removeSourceFileLock(lbmId);
																			zalmerioFileLock = null;
																		}

																		if (localLock != null) {
																			StoreDataSourceReader.removeLocalLock(localLock);
																			localLock = null;
																		}
																	}
																}
															}
														}
													}
												}	
											}
										} finally {
											// The source-wide lock is released once the whole
											// entry is done, including when an exception occurs.
											if (zalmerioFileLock != null) {
												zalmerioFileLock.releaseFileLock();
												removeSourceFileLock(sourceKey);
												zalmerioFileLock = null;
											}

											if (localLock != null) {
												StoreDataSourceReader.removeLocalLock(localLock);
												localLock = null;
											}
										}
										
									}
								}
							}							
						} else {
							continue;
						}
					}

					// Logs of entries that had no deletion run advance progress in one step; for
					// example, with 10 logs in total and 2 already counted, an entry with 3 logs
					// brings progress to 50 percent.
					if (addPolicyLogsCount) {
						if (logIds != null && logIds.size() > 0) {
							currentLogPosition += logIds.size();
							percent = (currentLogPosition * 100) / totalNumberOfLogs;
							status.setCurrentPercent(percent);

							String msg = "Deleting stale data - (" + (int)percent + "%)";
							status.setCurrentStatus(msg);
						}
					}

				}
				catch(Exception e){
					// An exception affects only this entry; the loop continues with the next one.
					log.error("Failed to delete stale data of log collection policy " + logCollectionPolicyId, e);
				}
				
				finally {
					// Resumes only a listener that this entry paused.
					if (stoppedListener && listenerAccountInfoId != null) {
						ListenersManager.getInstance().resumeInternalListenerCollection(listenerAccountInfoId);
					}
				}

			}

			return new ZalmeRioJobTaskResponse(RESULT_MAINTENANCE_COMPLETE);

		}
		catch(Throwable e) {
			log.error("Failed to execute data store maintenance job", e);
			// A throwable outside the per-entry handling fails the run; retry entries queued
			// before it stay in the caller's map.
			return new ZalmeRioJobTaskResponse(RESULT_MAINTENANCE_FAILED, "Failed to execute data store maintenance job");
		}
		finally {
			removeProcessInfo(true);
		}
	}


	/**
	 * Returns a held lock, or null when the key is empty, when the lock is already held elsewhere,
	 * or when creating it throws; the status and the audit log record the reason.
	 */
	protected ZalmerioFileLock createSourceFileLock(String sourceKey) {
		ZalmerioFileLock zalmerioFileLock = null;
		if (StringUtil.isNotEmpty(sourceKey)) {
			new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(sourceKey)).getAbsolutePath();

			// The lock file path is the log data directory path with .collect.lck appended;
			// removeSourceFileLock builds the same path.
			String lockFile = new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(sourceKey) + ".collect.lck").getAbsolutePath();

			try {
				zalmerioFileLock = new ZalmerioFileLock(lockFile);

				// A failed createFileLock or an exception leaves the result null.
				if (zalmerioFileLock.createFileLock() == false) {
					status.setCurrentStatus(sourceKey + " is currently being collected by another process");

					AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Zalmerio Data Store Maintenance", "DATA_STORE", "Already collecting " + sourceKey + " - continue - [" + this.toString() + "]");
					// The unused lock object is released before it is discarded.
					zalmerioFileLock.releaseFileLock();
					zalmerioFileLock = null;
				}
			} catch (Exception e) {
				log.error("Failed to create lock file for " + lockFile, e);

				status.setCurrentStatus("Failed to created lock file for "  + sourceKey + " - continue");

				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection", "DATA_STORE", "Failed to created lock file for " + lockFile + " - continue");
			}

		}
		return zalmerioFileLock;
	}

	/**
	 * Called after releaseFileLock; a failed delete is only logged.
	 */
	protected void removeSourceFileLock(String sourceKey) {
		File lockFile = new File(ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(sourceKey) + ".collect.lck").getAbsoluteFile();

		if (lockFile.delete() == false) {
			log.error("Failed to delete maintenance lock file for " + lockFile);
		}
	}


	/**
	 * Registers this executer as a system process under a new id; each call replaces processInfo.
	 */
	public void addProcessInfo(UserContext context, JobStatus jobStatus, boolean writeAudit) {
		if (context == null) {
			context = SystemUserConext.getSystemUserContext();
		}
		String name = "Zalmerio Data Store Maintenance";
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc  = "Zalmerio Data Store Maintenance";

		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("DATA_STORE", id, name, desc, this, context, jobStatus, null, null, null, null, null);

		// Nothing is registered when createProcessInfo returns null.
		if (processInfo != null)
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo, writeAudit);

	}

	/**
	 * processInfo is cleared even when nothing was registered.
	 */
	public void removeProcessInfo(boolean writeAudit) {
		if (processInfo != null)
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo, writeAudit);

		processInfo = null;
	}
	
	
	/**
	 * Optionally checks and repairs the log data, then deletes data older than minDataAgeToKeep
	 * and may optimize. The finally block always commits when something changed, releases the
	 * writer, clears unusable index and analytics state, starts the data consumers and disposes.
	 * RESULT_RETRY is returned only when no log data update manager could be obtained.
	 */
	public int deleteStaleData(LogInfo logInfo, long minDataAgeToKeep, boolean doOptimize, JobStatus jobStatus) throws Exception {
		
		
		
		DeletionResponse deletionResponse  = null;

		int deletedUids = 0;
		boolean needToCommit = false;
		boolean updateDataSize = false;
		boolean logDataCleared = false;
		boolean isEmpty = false;
		ZalmerioFileWriter zalmerioFileWriter = null;
		LogBrowsingManager lbm = null;
		try {

			LogManager logMgr = LogsManager.getInstance().getLogManager(logInfo.getLbmId());
			// Without a log manager the method returns RESULT_MAINTENANCE_COMPLETE, and the
			// finally block still releases and cleans up.
			if (logMgr != null) {

				if (CHECK_DATA_STATUS) {
					LogDataStoreHelper.LogDataStatus logDataStatus = LogDataStoreHelper.getLogDataStatus(logInfo.getLbmId());
					if (logDataStatus != null) {
						log.error("log data status check failure for log " + logInfo.getLbmName() + "(" + logInfo.getLbmId() + ") from the following reason " + logDataStatus.getDataStatusDescription() + " and error = " + logDataStatus.getErrorMessage() + " , fix = " + CHECK_DATA_STATUS_FIX);
						if (CHECK_DATA_STATUS_FIX.equalsIgnoreCase("reconstruct")) {

							AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data store maintenance", "DATA_STORE_COLLECTION", "Fix data", lbm));
							LogDataStoreHelper.fixData(logInfo.getLbmId());
							updateDataSize = true;
						} else if (CHECK_DATA_STATUS_FIX.equalsIgnoreCase("recollect")) {
							AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data store maintenance", "DATA_STORE_COLLECTION", "Recollect data", lbm));
							// Recollect acts only if the base directory exists; it creates a
							// data/recollect marker under it, flags the log for verification and
							// returns early. If the directory is missing, normal deletion follows.
							File dir =  ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(logInfo.getLbmId());
							File f = new File(dir, "data/recollect");
							if (dir.exists()) {
								f.createNewFile();
								logMgr.setNeedToVerifyData(true);
								LogDataStoreHelper.recollectLog(logInfo);
								return RESULT_MAINTENANCE_COMPLETE;
							} 
						} else if (CHECK_DATA_STATUS_FIX.equalsIgnoreCase("auto")) {
							// status 5 is a data size mismatch, which only needs the size recomputed
							if (logDataStatus.getDataStatus() == LogDataStoreHelper.LogDataStatus.STATUS_DATA_SIZE_MISMATCH) {
								AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data store maintenance", "DATA_STORE_COLLECTION", "Fix data size mismatch", lbm));
								updateDataSize = true;
							} else {
								// Any status other than a size mismatch gets a full fixData.
								AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data store maintenance", "DATA_STORE_COLLECTION", "Fix data", lbm));
								LogDataStoreHelper.fixData(logInfo.getLbmId());
								updateDataSize = true;
							}
						}
					}
				}

				// A null writer returns RESULT_RETRY, so runMaintenance queues the log for another
				// round.
				zalmerioFileWriter = getLogFileWriter(logInfo);
				if (zalmerioFileWriter == null) {
					return RESULT_RETRY;
				}

				LogDataInfo logDataInfo = logInfo.getLogDataInfo();
				// A log without data has its data files removed unless it holds an empty commit,
				// in which case it is only marked empty. A null LogDataInfo takes the deletion
				// path.
				if (logDataInfo != null && logDataInfo.hasData() == false) {
					if (logDataInfo.hasEmptyCommit() == false) {
						clearLogData(logInfo);
						logDataCleared = true;
					} else {
						isEmpty = true;
					}
				} else {

					deletionResponse = zalmerioFileWriter.deleteData(minDataAgeToKeep);

					if (deletionResponse != null) {
						deletedUids = deletionResponse.getNumberOfDataUnitsDeleted();

						if (deletedUids > 0) {
							String msg = deletedUids + " records deleted from " +  logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")";
							jobStatus.addStatus(msg);
						}



						// The lbm is loaded only for the audit event and is disposed in the
						// finally block.
						LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
						lbmRequest.setLbmId(logInfo.getLbmId());

						lbm = LogsManager.getInstance().getLbm(logInfo.getLbmId(), lbmRequest);

						AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data store maintenance", "DATA_STORE_COLLECTION", deletionResponse.getDeletionSummary(), lbm));
					}
				}

				// Optimization is skipped for cleared or empty logs; an optimize failure returns
				// RESULT_MAINTENANCE_FAILED, but the finally block still commits any earlier
				// deletions.
				if (doOptimize == true &&  zalmerioFileWriter != null && logDataCleared == false && isEmpty == false) {
					try {
						needToCommit = zalmerioFileWriter.optimize(minDataAgeToKeep);
					}
					catch(Exception e) {
						log.error("Failed to optimize data store of " + logInfo.getLbmName() + "(" + logInfo.getLbmId() + ")", e);
						return RESULT_MAINTENANCE_FAILED;
					}
				}
			}

			return RESULT_MAINTENANCE_COMPLETE;
		}
		catch(Throwable e) {
			log.error("Failed to delete stale data of " + logInfo.getLbmName() + "(" + logInfo.getLbmId() + ")", e);
			return RESULT_MAINTENANCE_FAILED;
		}
		finally {

			if (lbm != null) {
				lbm.dispose();
				lbm = null;
			}

			boolean runDataConsumers = true;
			try {
				// Commits only when something changed, or always under DATA_SIZE_RECOMPUTE_ALWAYS.
				// For example, with 0 deleted records, no optimize commit, DATA_SIZE_SUBTRACT and
				// no fix, nothing is written.
				if (needToCommit == true || deletedUids > 0 || (dataSizeUpdateMethod == DATA_SIZE_RECOMPUTE_ALWAYS) || logDataCleared || updateDataSize) {
					Thread.sleep(1);

					if (zalmerioFileWriter != null) {
						// The recompute flag is true for methods 1 and 2; method 0 keeps the
						// subtraction based on the deletion response.
						if (logDataCleared == false) {

							zalmerioFileWriter.renameTempStoreFilesInfos();

							boolean recompute = (dataSizeUpdateMethod == DATA_SIZE_RECOMPUTE_BY_DELETION_ONLY || dataSizeUpdateMethod == DATA_SIZE_RECOMPUTE_ALWAYS);
							zalmerioFileWriter.updateFromDeletionResponse(deletionResponse, recompute);
						} else {
							// A cleared log is committed as empty and has no store file infos.
							zalmerioFileWriter.setEmpty(true);
							zalmerioFileWriter.removeStoreFilesInfos();
						}

						zalmerioFileWriter.commit();
					}
				}
			}
			catch(Throwable e) {
				log.error("Failed to commit maintenance for " + logInfo.getLbmName() + "(" + logInfo.getLbmId() + ")", e);
				// After a commit failure, the index, analytics and data consumers are not updated.
				runDataConsumers = false;
			}



			// Runs on every path, including the early returns.
			releaseLogFileWriter(logInfo);

			IndexSegmentsInfo.clearUnusableSegmentInfos(logInfo.getLbmId());

			deleteUnusableAnalyticsCommits(logInfo);

			if (runDataConsumers && initiateDataConsumers) {
				// When nothing changed, only the index is refreshed, and only if it has deleted
				// segments; any change, or CHECK_DATA_STATUS, triggers the full consumer chain.
				if (needToCommit == false && deletedUids <= 0 && isEmpty == false && updateDataSize == false && CHECK_DATA_STATUS == false) {
					LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
					if (logIndexingInfo != null) {
						if (logIndexingInfo.hasDeletedSegments()) {
							updateIndex(logInfo);
						}
					}
				} else {
					initiateDataConsumers(minDataAgeToKeep, doOptimize, logInfo);
				}
			}


			// Clears logFileWriter so that the next log gets its own writer.
			dispose();
		}
	}

	/**
	 * Loads the log's data commits with maintenance mode on and without last-commit extra data; a
	 * missing directory is skipped, and a load failure is only logged so maintenance goes on.
	 */
	protected void deleteUnusableDataCommits(LogInfo logInfo) {
		String dataDir = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(logInfo.getLbmId());
		File directory = new File(dataDir);

		if (directory.exists()) {
			DataManager dataManager = new DataManager(directory, logInfo.getLbmId(), "Log");
			DataManager.DataCommitsRequest dataCommitsRequest = new DataManager.DataCommitsRequest();
			dataCommitsRequest.setLoadLastCommitExtraData(false);
			dataCommitsRequest.setMaintenanceMode(true);
			try {
				dataManager.loadDataCommits(dataCommitsRequest);
			} catch (Exception e) {
				log.error("Failed to load data commits for log " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")", e);
			}
		}
	}

	/**
	 * Does the same as deleteUnusableDataCommits, but for the log's analytics base directory.
	 */
	protected void deleteUnusableAnalyticsCommits(LogInfo logInfo) {

		

		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery execQuery = new ComputationExecutionQuery(1, "Log", logInfo.getLbmId(), null);
		File directory = compExecMgr.getBaseDir(execQuery);

		if (directory.exists()) {
			DataManager dataManager = new DataManager(directory, logInfo.getLbmId(), "Log");
			DataManager.DataCommitsRequest dataCommitsRequest = new DataManager.DataCommitsRequest();
			dataCommitsRequest.setLoadLastCommitExtraData(false);
			dataCommitsRequest.setMaintenanceMode(true);
			try {
				dataManager.loadDataCommits(dataCommitsRequest);
			} catch (Exception e) {
				log.error("Failed to load analytics data commits for log " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")", e);
			}
		}
	}

	protected void deleteUnusableIndexSegments(LogInfo logInfo) {
		IndexSegmentsInfo.clearUnusableSegmentInfos(logInfo.getLbmId());
	}

	/**
	 * Updates the index first, then the analytics, then the other data consumers.
	 */
	protected void initiateDataConsumers(long minDataAgeToKeep, boolean doOptimize, LogInfo logInfo) {


		updateIndex(logInfo);

		deleteAnalytics(minDataAgeToKeep, doOptimize, logInfo);

		updateDataConsumer(logInfo);
	}

	protected void updateDataConsumer(LogInfo logInfo) {
		DataConsumerHelper.updatedDataConsumerMaintenance(logInfo);
	}
	/**
	 * Applies only to logs that use indexing; a log with data, or with unknown data info, is
	 * re-indexed, while an empty log has its index removed and the searcher refreshed.
	 */
	protected void updateIndex(LogInfo logInfo) {

		if (logInfo != null && logInfo.isUseIndexing()) {

			LogDataInfo logDataInfo = logInfo.getLogDataInfo();
			if (logDataInfo == null || logDataInfo.hasData()) {
				DefaultIndexingHelper.updateIndex(logInfo, "storeMaintenance");
			} else {
				IndexAdapter indexer = SearchEngineManager.getInstance().getDefaultIndexAdapter();

				indexer.removeIndex(new IndexedObject(logInfo.getLbmId()));
				SearchEngineManager.getInstance().updateDefaultSearcher(logInfo.getLbmId());
			}

		}
	}

	/**
	 * The caller has already checked that LogDataInfo is non-null; the data files are removed only
	 * if there is still no data.
	 */
	protected void clearLogData(LogInfo logInfo) {
		LogDataInfo logDataInfo = logInfo.getLogDataInfo();
		if (logDataInfo.hasData() == false) {
			LogDataStoreHelper.removeDataFiles(logInfo);
		}
	}
	
	/**
	 * Always returns RESULT_MAINTENANCE_COMPLETE, and initiateDataConsumers ignores the result. An
	 * empty log has its analytics removed; a log without analytics is left alone; otherwise a
	 * request file is written and a dashboard maintenance job is queued.
	 */
	protected ZalmeRioJobTaskResponse deleteAnalytics( long minDataAgeToKeep, boolean doOptimize, LogInfo logInfo) {
		
		/*
		 * If the log is empty then do not run the analytic and delete the log analytic folder
		 */
		LogDataInfo logDataInfo = logInfo.getLogDataInfo() ;
		if (logDataInfo!= null && logDataInfo.hasData() == false) {
			LogDataStoreHelper.removeLogAnalytics(logInfo.getLbmId());
			return new ZalmeRioJobTaskResponse(RESULT_MAINTENANCE_COMPLETE);
		}
		
		if (logInfo.isUseAnalytics() ==  false) {
			return  new ZalmeRioJobTaskResponse(RESULT_MAINTENANCE_COMPLETE);
		}
		
		
		Path pathToFile = Paths.get(logInfo.getLogBaseDirectory().getPath() ,
                MAINTENANCE_REQUIRED_PROPERTIES_DIRECTORY_PATH,
                MAINTENANCE_REQUIRED_PROPERTIES_FILE_NAME);

		File maintenanceFile = pathToFile.toFile();
				
		// FileOutputStream does not create missing parent directories; the IOException is then
		// logged, and the dashboard job is not queued.
		try (OutputStream output = new FileOutputStream(maintenanceFile)) {
            Properties prop = new Properties();
            prop.setProperty(MIN_DATA_AGE_TO_KEEP_PROP_KEY, String.valueOf(minDataAgeToKeep));
            prop.setProperty(DO_OPTIMIZE_PROP_KEY, String.valueOf(doOptimize));
            prop.store(output, null);
            DashboardAdminHelper.addMaintenanceDashboardJob(logInfo.getLbmId());
        }
        catch (IOException io) {
        	log.error("failed to save maintenanceRequired for log in the path : " + pathToFile );
        }
		return new ZalmeRioJobTaskResponse(RESULT_MAINTENANCE_COMPLETE);
	}

	@Override
	public void stop() {
		// The cancel flag is only observed between policy entries and retry rounds.
		cancel();

		if (logFileWriter != null) {
		}
	}

	@Override
	public void cancel() {
		cancel = true;
	}

	@Override
	public String getConsumerDescription() {
		return "Data store maintenance executer";
	}

	protected String getActionDescription() {
		// Any other action code gives the fallback text.
		if (action == ACTION_ALL) {
			return "delete and optimize";
		}
		if (action == ACTION_DELETE_STALE_DATA) {
			return "delete stale data";
		}
		if (action == ACTION_OPTIMIZE) {
			return "optimize";
		}

		return "unknow action";
	}	

	@Override
	public void dispose() throws Exception {
		logFileWriter = null;
	}


	/**
	 * Gets an update manager tied to this executer, puts it in maintenance mode before init, and
	 * keeps both it and its writer in fields. The log manager must exist; deleteStaleData checks
	 * this before calling.
	 */
	public LogFileWriter getLogFileWriter(LogInfo logInfo) {
		LogManager logMgr = LogsManager.getInstance().getLogManager(logInfo.getLbmId());
		logDataManager = logMgr.getLogDataUpdateManager(this);

		if (logDataManager == null) {
			return null;
		}

		logDataManager.setMaintenanceMode(true);

		logDataManager.init();

		logFileWriter = (logDataManager != null) ? logDataManager.getLogFileWriter() : null;

		return logFileWriter;
	}

	/**
	 * Pairs with getLogFileWriter by releasing the update manager registered for this executer.
	 */
	public void releaseLogFileWriter(LogInfo logInfo) {
		LogManager logMgr = LogsManager.getInstance().getLogManager(logInfo.getLbmId());
		if (logMgr != null) {			
			logMgr.releaseLogDataUpdateManager(this);
		}
	}
}
