/*
 * Runs and tracks one data-store collection pass for a single log. Callers configure the wrapper
 * through its setters, then call init() and initWorkers(). init() builds the filter collection,
 * chooses a collection adapter type and passes every option to it through one
 * AdapterCollectionRequest. setRunning() and setComplete() or setSkipped() move an integer status,
 * start and stop a performance timer, and register and remove a system-process entry. While that
 * entry is registered the wrapper listens to its queue job, and a stop of that job cancels the
 * adapter. Other helpers pick a consumer job level from the bytes collected, build an execution
 * summary, queue follow-up indexing and dashboard jobs, and log collection statistics as JSON.
 */
package zalmerio.eye.data.store.collection.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.CollectionAdapterStatus;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;

import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.collection.StoreCollectionAdapter;
import zalmerio.eye.data.store.collection.StoreCollectionStats;
import zalmerio.eye.data.store.collection.StoreDataSourceReader;
import zalmerio.eye.data.store.collection.impl.locallog.LocalLogStoreCollectionAdapter;
import zalmerio.eye.data.store.collection.listeners.ListenerStoreCollectionAdapter;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.jobs.ZalmeRioJobsManager;
import zalmerio.eye.jobs.builders.ZalmeRioIndexingJobBuilder;
import zalmerio.eye.jobs.builders.dashboard.ZalmeRioDashboardJobLogBuilder;
import zalmerio.eye.jobs.core.ZalmeRioJobStateEvent;
import zalmerio.eye.jobs.core.ZalmeRioJobStateListener;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.workers.ZalmeRioJobExecutersUnit;
import zalmerio.eye.media.listeners.ListenersManagerHelper;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.hosts.HostsManager;

/**
 * Registered as a system process and as a state listener on its queue job, so the process list and
 * job stops can reach this wrapper.
 */
public class StoreCollectionAdapterExecutionWrapper implements ZalmeRioSystemProcess, ZalmeRioJobStateListener {

	/**
	 * Lifecycle codes held in status. Only setStatus writes them, and the lifecycle setters below
	 * call setStatus. Error and interruption are tracked in separate boolean flags, not only
	 * through these codes.
	 */
	public static final int STATUS_NA = 0;
	public static final int STATUS_INITIALIZED = 1;
	public static final int STATUS_RUNNING = 2;
	public static final int STATUS_STOP = 3;
	public static final int STATUS_COMPLETE = 4;
	public static final int STATUS_ERROR = 5;
	public static final int STATUS_SKIPPED = 6;
	public static final int STATUS_INTERRUPTED = 7;

	/**
	 * Named logger that gets one JSON line of collection statistics on each successful
	 * writeStatisticsInformation call.
	 */
	public static final Logger collectionstatLog = Logger.getLogger("collectionstat");
	
	/**
	 * Read from configuration when each instance is created, defaulting to true. When false,
	 * writeStatisticsInformation writes nothing.
	 */
	protected boolean WRITE_COLLECTION_STATS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.collection.writeCollectionStats", true);
	
	/**
	 * Threshold that collectionTimeout compares against the performance unit's current running
	 * time, defaulting to 60000.
	 */
	protected long STORE_COLLECTION_EXECUTION_TIMEOUT = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsLong("data.store.collection.timeout", 60000);

	/**
	 * Human-readable size strings, parsed into the byte thresholds below when the instance is
	 * built.
	 */
	protected String MAX_COLLECTED_SIZE_FOR_LOW_CONSUMER_JOB_LEVEL = Configuration.getInstance().getPropertiesManager()
			.getProperty("data.store.collection.maxCollectedBytesForLowConsumerJobLevel", "1MB");

	protected String MAX_COLLECTED_SIZE_FOR_MEDIUM_CONSUMER_JOB_LEVEL = Configuration.getInstance()
			.getPropertiesManager()
			.getProperty("data.store.collection.maxCollectedBytesForMediumConsumerJobLevel", "10MB");

	/**
	 * Below this many collected bytes, getConsumerJobLevel returns level 0.
	 */
	protected long maxBytesForLowConsumerJobLevel = ZalmerioUtil
			.getFormattedVolumeSize(MAX_COLLECTED_SIZE_FOR_LOW_CONSUMER_JOB_LEVEL);

	/**
	 * Below this many collected bytes, and at or above the low threshold, getConsumerJobLevel
	 * returns level 1. At or above it, the level is 2.
	 */
	protected long maxBytesForMediumConsumerJobLevel = ZalmerioUtil
			.getFormattedVolumeSize(MAX_COLLECTED_SIZE_FOR_MEDIUM_CONSUMER_JOB_LEVEL);

	
	/**
	 * Built lazily by init(). When a caller sets it through setStoreCollectionAdapter, init()
	 * skips construction entirely and keeps that adapter.
	 */
	protected StoreCollectionAdapter storeCollectionAdapter;
	protected StoreCollectionPriority executionPriority;
	protected ZalmeRioJobExecutersUnit jobExecutersUnit = null;
	protected ZalmeRioQueueJob job;
	protected JobStatus origStatus;
	protected int jobLevel = 0;
	protected boolean runSynchroniously = true;
	/**
	 * init() forces this to false when forwardDataOnly is set, even if a caller set it to true.
	 */
	protected boolean initiateDataConsumers = true;
	protected boolean clearConsumersData = false;
	protected boolean forceDataConsumers = false;
	protected PerformanceValidationUnit performanceValidationUnit = null;
	protected String lbmId;
	protected String executionId;
	protected String dataFilterQuery;
	protected DateFilter dataDateFilter = null;
	protected FilterCollection filterCollection;
	protected String lbmName;	
	protected long startTime;
	/**
	 * Options from here down to forwardDataOnly are mostly copied into the adapter request as
	 * extra data when init() runs, so changing them after init() has no effect on that adapter.
	 */
	protected boolean hasNewData = false;
	protected boolean isUserPriority = false;
	protected boolean isLive = false;
	protected boolean recollect = false;
	protected boolean useOnlineDataSourceToRecollect = false;
	protected boolean rerunDataConsumers = false;
	protected boolean allowDataPatternUpdate = false;
	protected boolean allowDataLbmFileDeletion = true;
	protected SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = null; 
	protected boolean forwardDataOnly = false;
	
	//Init data 
	protected LogBrowsingManager externalLbm = null;
	/**
	 * Optional start and limit inputs. init() adds each one to the request only when it is set,
	 * or, for the two flags, only when it differs from its default.
	 */
	protected DataReference limitRef = null;
	protected DataCommit externalDataCommit = null;
	protected boolean collectAll = false;
	protected boolean startFromBeginning = true;

	/**
	 * Set only from outside, apart from interrupted, which stop() sets during a recollection.
	 * isOk() reads both.
	 */
	protected boolean error = false;
	protected boolean interrupted = false;
	protected boolean finalized = false;
	protected ZalmeRioSystemProcessInfo processInfo = null;
	/**
	 * Text that getExecutionSummary puts in front of the adapter's own summary, on a separate
	 * line.
	 */
	protected  String previousExecutionSummary = null;
	protected int status = STATUS_NA;

	protected static final Logger log = Logger.getLogger(StoreCollectionAdapterExecutionWrapper.class);

	public StoreCollectionAdapterExecutionWrapper() {

	}

	/**
	 * Passes a null execution id, so the main constructor generates one.
	 */
	public StoreCollectionAdapterExecutionWrapper(String lbmId, String dataFilterQuery, ZalmeRioQueueJob job) {
		this(lbmId, null, dataFilterQuery, job);

	}

	/**
	 * When executionId is null it becomes lbmId, an underscore and the current millisecond time.
	 * The log name falls back to "NA" when the log manager has no log info.
	 */
	public StoreCollectionAdapterExecutionWrapper(String lbmId, String executionId, String dataFilterQuery,
			ZalmeRioQueueJob job) {
		this.lbmId = lbmId;
		if (executionId == null) {
			executionId = lbmId + "_" + System.currentTimeMillis();
		}
		this.executionId = executionId;
		this.job = job;
		this.dataFilterQuery = dataFilterQuery;
		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
		LogInfo logInfo = logManager.getLogInfo();
		lbmName = logInfo != null ? logInfo.getLbmName() : "NA";
		
	}
	
	/**
	 * Empty in this class. It reads nothing from extraDetails and changes no state.
	 */
	public void updateFromExtraDetails(HashMap extraDetails) {
		
	}
	
	
	/**
	 * Returns false only when the freshly built adapter reports an initialization error, which is
	 * also written to the audit log. Returns true when an adapter already existed, and then
	 * nothing else is done apart from resetting startTime.
	 */
	public boolean init() {
		startTime = System.currentTimeMillis();
		if (storeCollectionAdapter == null) {
			// Must run before the adapter is configured, because setFilterCollection below passes
			// along whatever initFilterCollection leaves in filterCollection.
			initFilterCollection();
			StoreCollectionAdapter ca = null;
			// The checks run in order. A log that is an internal listener gets the listener
			// adapter even when it is also a columns-filtered local log.
			if (ListenersManagerHelper.isInternalListenerLbm(lbmId)) {
				ca = new ListenerStoreCollectionAdapter();
			} else if(LogDataStoreHelper.isColumnsFilteredLocalLog(lbmId)) {
				ca = new LocalLogStoreCollectionAdapter();
			}else {
				ca = new StoreCollectionAdapter();
			}
			ca.setExecutionId(executionId);
			AdapterCollectionRequest r = new AdapterCollectionRequest();
			// The "rewrite" flag and the recollect settings go onto the adapter only for
			// recollection runs.
			if(isRecollect()) {
				r.addExtraData("rewrite", "true");
				ca.setUseOnlineDataSource(isUseOnlineDataSourceToRecollect());
				ca.setRecollect(true);
			}
			ca.setLbmId(lbmId);
			ca.setFilterCollection(filterCollection);
			 
			if(externalLbm != null) {
				r.addExtraData("lbm",externalLbm);
			}
			if(limitRef != null) {
				r.addExtraData("limitRef",limitRef);
			}
			if(externalDataCommit != null) {
				r.addExtraData("lastCommit",externalDataCommit);
			}
			if(collectAll) {
				r.addExtraData("collectAll","true");
			}
			// Only the non-default value is sent, so a missing "startFromBeginning" key means
			// start from the beginning.
			if(startFromBeginning == false) {
				r.addExtraData("startFromBeginning","false");
			}
			// When init() builds a new adapter, storeCollectionAdapter is still null at this
			// point, so getConsumerJobLevel returns its fallback level 1 here.
			r.addExtraData("jobLevel", getConsumerJobLevel());
			r.addExtraData("rerunDataConsumers", new Boolean(isRerunDataConsumers()));
			// Job user, priority and the job itself are passed only when a queue job was given.
			// Otherwise those keys are left out.
			if(job != null) {
				r.addExtraData("jobUser", job.getUser());
				r.addExtraData("jobPriority", job.getJobLevel());
				r.addExtraData("collectionJob", job);
			}
			r.addExtraData("isLive", new Boolean(isLive()));
			r.addExtraData("allowDataPatternUpdate", new Boolean(isAllowDataPatternUpdate()));
			r.addExtraData("allowDataLbmFileDeletion", new Boolean(isAllowDataLbmFileDeletion()));
			if(getSourceFilesHandlingConfiguration() != null) {
				r.addExtraData("sourceFilesHandlingConfiguration", getSourceFilesHandlingConfiguration());
			}
			r.addExtraData("forwardDataOnly", new Boolean(isForwardDataOnly()));
			// Forward-only runs never initiate data consumers, whatever the caller set earlier.
			if(isForwardDataOnly()) {
				setInitiateDataConsumers(false);
			}
			
			CollectionAdapterStatus caStatus = ca.init(r);
			// The adapter is stored before the error check, so stop(), getExecutionSummary() and
			// writeStatisticsInformation() can still reach it after a failed initialization.
			storeCollectionAdapter = ca; 
			if (caStatus.isError()) {
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
						"Data Store Collection", "DATA_STORE", "Failed to initialize collection of " + lbmName + "("
								+ getId() + ") , " + caStatus.getErrorKey() + " , " + caStatus.getMessage());
				return false;
			}
			// processInfo is normally created later, by setRunning(). This copy of the reader's
			// job status happens only when a process entry was supplied in advance through
			// setProcessInfo.
			if(processInfo != null) {
				StoreDataSourceReader reader = storeCollectionAdapter.getReader();
				JobStatus status = reader.getStatus();
				if(status != null) {
					processInfo.setJobStatus(status);
				}
			}
		}
		return true;
	}

	/**
	 * Empty in this class, and init() does not call it.
	 */
	protected void updateAdatperCollectionRequest(final AdapterCollectionRequest request) {
		
	}
	
	/**
	 * Depends on init() having set the adapter. Without one it prints a message to standard output
	 * and returns false.
	 */
	public boolean initWorkers() {
		if (storeCollectionAdapter != null) {
			return storeCollectionAdapter.initWorkers();
		}
		System.out.println("StoreCollectionAdapterExectionWrapper - storeCollectionAdapter is null");
		return false;
	}
	
	/**
	 * Returns null when there is no adapter yet or the adapter has no reader.
	 */
	public JobStatus getReaderStatus() {
		if(storeCollectionAdapter != null) {
			StoreDataSourceReader reader = storeCollectionAdapter.getReader();
			if(reader != null) {
				return reader.getStatus();
			}
		}
		return null;
	}

	/**
	 * The query filter is built only when log info, a filter query, persistency info and a record
	 * mask are all present. If no mask can be found, the query is dropped without an error and
	 * only the date filter, if any, is applied. A date filter is appended to an existing
	 * collection, including one set through setFilterCollection, but the query branch replaces
	 * that collection with a new one.
	 */
	protected void initFilterCollection() {
		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
		LogInfo logInfo = logManager.getLogInfo();

		if (logInfo != null) {
			if (dataFilterQuery != null) {
				LbmPersistencyInfo lbmPersistencyInfo = logInfo.getLbmPersistencyInfo();
				if (lbmPersistencyInfo != null) {
					RecordMask recordMask = lbmPersistencyInfo.getRecordMask();
					// When the persistency info has no record mask, a load-info-only browsing
					// manager is fetched to get one. A failure there is logged and the query
					// filter is skipped.
					if (recordMask == null) {
						LogBrowsingManager lbm = null;
						LbmRequest lbmRequest = LogsManager.getInstance().getLoadInfoOnlyLbmRequest();
						lbmRequest.setLbmId(lbmId);
						try {
							lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
							if (lbm != null) {
								recordMask = lbm.getRecordMask();
							}
						} catch (Exception e) {
							log.error("Failed to get lbm for id " + lbmId, e);
						}
					}
					if (recordMask != null) {
						QueryFilter queryFilter = new QueryFilter();
						queryFilter.setIndexing(recordMask);
						queryFilter.setQuery(dataFilterQuery);

						filterCollection = new FilterCollection();
						filterCollection.setId("dataStoreCollectionFilter");
						filterCollection.setName("Data store collection filter");
						filterCollection.addFilter(queryFilter);

					}

				}

			}
			// Date filter is added after the query filter
			if (dataDateFilter != null) {
				if (filterCollection == null) {
					filterCollection = new FilterCollection();
					filterCollection.setId("dataStoreCollectionFilter");
					filterCollection.setName("Data store collection filter");
				}
				filterCollection.addFilter(dataDateFilter);
			}
		}

	}
	

	/**
	 * The log id doubles as this process's id in audit messages and in the follow-up jobs.
	 */
	public String getId() {
		return lbmId;
	}

	/**
	 * Reacts only to the job being stopped. Any exception from stop() is logged rather than thrown
	 * to the job's listener loop.
	 */
	@Override
	public void stateChanged(ZalmeRioJobStateEvent event) {
		ZalmeRioQueueJob job = (ZalmeRioQueueJob) event.getSource();
		if (job.isStopped()) {
			try {
				stop();
			} catch (Exception e) {
				log.error("Failed to stop executer ", e);
			}
		}
	}
	

	/**
	 * Queues a "store" indexing job for this log under the given job's user. Failures to add the
	 * job are logged and not thrown.
	 */
	protected void addIndexingJob(ZalmeRioQueueJob job) {
		ZalmeRioIndexingJobBuilder indexingJobBuilder = new ZalmeRioIndexingJobBuilder();
		indexingJobBuilder.setLogId(getId());
		indexingJobBuilder.setIndexingType("store");
		indexingJobBuilder.setUser(job.getUser());
		
		// The CPU limit comes from "cpuLimit" and, when that is unset and so -1, from
		// "linearRecords.cpuLimit". With neither set, -1 is passed to the builder.
		double cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("cpuLimit", -1);
		if(cpuLimit == -1) {
			cpuLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("linearRecords.cpuLimit", -1);
		}
		indexingJobBuilder.setCpuLimit(cpuLimit);
		try {
			ZalmeRioJobsManager.getInstance().addJob(indexingJobBuilder.createZalmeRioQueueJob());
		} catch (Exception e) {
			log.error("Failed to add indexing job after store collection of log " + getId(), e);
		}
	}

	/**
	 * Queues a dashboard computation job for this log. It returns early, with only an error log,
	 * when the module member lookup throws or returns null.
	 */
	protected void addDashboardJob(ZalmeRioQueueJob job) {
		// Creates new queue job dashboard
		ModuleMember member = null;
		try {
			member = SiteManagment.getInstance().getModuleMember(getId());
		} catch (Exception e) {
			log.error("Failed to create dashboard job - failed to get module member form " + getId());
			return;
		}
		if (member == null) {
			log.error("Failed to create dashboard job - module member form " + getId()
					+ " is null");
			return;
		}

		ZalmeRioDashboardJobLogBuilder dashboardJobBuilder = new ZalmeRioDashboardJobLogBuilder();
		dashboardJobBuilder.setLogId(getId());
		dashboardJobBuilder.setQuery(createDashboardQuery());
		dashboardJobBuilder.setUser(job.getUser());
		dashboardJobBuilder.setMissFirePolicy(1);

		try {
			ZalmeRioJobsManager.getInstance().addJob(dashboardJobBuilder.createZalmeRioQueueJob());
		} catch (Exception e) {
			log.error("Failed to add indexing job after store collection of log " + getId(), e);
		}

	}

	/**
	 * Builds the computation query from configuration. Steps default to 300000 and every
	 * computation, statistics, knowledge and analytics flag defaults to true. Hour and day merging
	 * come from ComputationConfiguration.
	 */
	protected ComputationQuery createDashboardQuery() {
		PropertyManager propertyMgr = Configuration.getInstance().getPropertiesManager();
		ComputationQuery query = new ComputationQuery();
		long steps = propertyMgr.getPropertyAsLong("dashboard.defaultSteps", 300000L);
		query.setSteps(steps);
		query.setRunComputation(propertyMgr.getPropertyAsBoolean("computation.runComputation", true));
		query.setRunStatistics(propertyMgr.getPropertyAsBoolean("computation.runStatistics", true));
		query.setRunKnowledge(propertyMgr.getPropertyAsBoolean("computation.runKnowledge", true));
		query.setRunAnalytics(propertyMgr.getPropertyAsBoolean("computation.runAnalytics", true));
		ComputationConfiguration compConf = ComputationConfiguration.getInstance();

		query.setMergeHourResults(compConf.isMergeHourResults());
		query.setMergeDayResults(compConf.isMergeDayResults());

		return query;
	}

	/**
	 * Always false before setRunning() creates the performance unit. After that it is true once
	 * the running time is strictly greater than the configured timeout.
	 */
	public boolean collectionTimeout() {
		if (performanceValidationUnit != null) {
			long collectionTimeout = STORE_COLLECTION_EXECUTION_TIMEOUT;
			if (performanceValidationUnit.getCurrentRunningTime() > collectionTimeout) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void stop() {
		// Only a recollection is marked interrupted, which later stops setComplete from running
		// the post-recollection update and makes isOk() false. A normal run is only cancelled.
		if(isRecollect()) {
			setInterrupted(true);
		}
		if (storeCollectionAdapter != null) {
			storeCollectionAdapter.cancel();
		}
	}

	public boolean isInitialized() {
		return status == this.STATUS_INITIALIZED;
	}

	public void setInitialized() {
		setStatus(STATUS_INITIALIZED);
	}
	
	public boolean isRunning() {
		return status == this.STATUS_RUNNING;
	}

	/**
	 * Call this after init(). It starts the performance timer that collectionTimeout reads and
	 * registers the process entry, which also subscribes this wrapper to job stop events.
	 */
	public void setRunning() {
		setStatus(STATUS_RUNNING);
		PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager
				.getInstance().createPerformanceValidationRequest("dataStoreCollection", "collecteData", "Log", lbmId,
						lbmName, "performance.validation.dataStoreCollection.collectData", -1);
		performanceValidationUnit = PerformanceValidationManager.getInstance()
				.createPerformanceValidationUnit(performanceValidationRequest);
		performanceValidationUnit.start();
		addProcessInfo("Data Store Collection of log " + lbmName);
		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);

		if (logManager != null) {
			logManager.setLogInfoState(1, false); // Set as initialized
		}
	}

	public boolean isComplete() {
		return status == this.STATUS_COMPLETE;
	}

	/**
	 * Stops the timer and unregisters the process and job listener. The post-recollection update
	 * runs only for a recollection that stop() did not interrupt.
	 */
	public void setComplete() {
		setStatus(STATUS_COMPLETE);
		if (performanceValidationUnit != null) {
			performanceValidationUnit.stop();
		}
		removeProcessInfo();
		if(isRecollect() && !isInterrupted()) {
			LogDataStoreHelper.updateAfterRecollection(lbmId);
		}
	}
	
	public boolean isSkipped() {
		return status == this.STATUS_SKIPPED;
	}

	/**
	 * Unlike setComplete, this leaves the performance unit and the process entry in place. It only
	 * resets the log's state.
	 */
	public void setSkipped() {
		setStatus(STATUS_SKIPPED);

		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);

		if (logManager != null) {
			logManager.setLogInfoState(0); // Reset initialized state
		}
	}

	/**
	 * A run counts as ok unless the error flag is set, the status is skipped or the interrupted
	 * flag is set. A run still in progress, or one that was never started, can therefore also
	 * report ok.
	 */
	public boolean isOk() {
		return !isError() && !isSkipped() && !isInterrupted();
	}

	/**
	 * Creates the process entry with a new JobStatus and no user context. The host is looked up
	 * only for a non-empty log id, and a failed member lookup leaves the object name unset. The
	 * job listener is added only when the entry was created, so stop events from the job reach
	 * stateChanged only while an entry exists.
	 */
	public void addProcessInfo(String desc) {
		JobStatus status = new JobStatus();
		UserContext context = null;
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("DATA_STORE_COLLECTION", id, lbmName, desc, this,
				context, status, null);
		if (processInfo != null) {
			processInfo.setObjectType("Log");
			String host = null;
			if(this.lbmId != null && this.lbmId.length() > 0) {
				host = HostsManager.getInstance().getCachedHostForLog(lbmId);				
			}

			if (host != null) {
				processInfo.setHost(host);
			}
			if (lbmId != null) {
				processInfo.setObjectId(lbmId);
				ModuleMember mm = null;
				try {
					mm = SiteManagment.getInstance().getModuleMember(lbmId);
				} catch (Exception e) {
					log.error("Failed to get log member " + lbmId, e);
				}
				if (mm != null) {
					processInfo.setObjectName(mm.getName());
				}
			}
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
			if(job != null) {
				job.addZalmeRioJobStateListener(this);
			}
		}

	}
	
	/**
	 * Buckets the bytes the reader has collected against the two thresholds. For example, with
	 * "1MB" and "10MB" parsed to byte counts, 5MB collected is at least the low threshold and
	 * below the medium one, so the level is 1. With no adapter or no reader the result is 1.
	 */
	public int getConsumerJobLevel() {
		if(storeCollectionAdapter != null) {
			StoreDataSourceReader reader = storeCollectionAdapter.getReader();
			if(reader != null) {
				long totalSizeCollected = reader.getTotalSizeCollected();
				if(totalSizeCollected < maxBytesForLowConsumerJobLevel) {
					return 0;
				}
				if(totalSizeCollected < maxBytesForMediumConsumerJobLevel) {
					return 1;
				}
				return 2;
			}
		}
	
		return 1;
	}

	/**
	 * Clearing processInfo makes a second call do nothing, and the job listener is removed only
	 * together with a registered entry.
	 */
	public void removeProcessInfo() {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
			processInfo = null;
			if(job != null) {
				job.removeZalmeRioJobStateListener(this);
			}			
		}
	}
	
	/**
	 * Returns null when there is no adapter, even if a previous summary exists. On nodes where
	 * collection jobs cannot run, the limit and source reference keys are appended. A previous
	 * summary "A" with a current "B" gives "A\nB". With a null or empty current summary the result
	 * is just "A".
	 */
	public String getExecutionSummary() {
		if(storeCollectionAdapter != null) {			
			String executionSummary = storeCollectionAdapter.getExecutionSummary();
			if(executionSummary != null && Configuration.canRunCollectionJobs() == false) {
				if(limitRef != null) {
					executionSummary += ", limit ref = "  + limitRef.getKey();
				}
				if(externalDataCommit instanceof LogFileDataCommit) {
					LogFileDataCommit logFileDataCommit = (LogFileDataCommit) externalDataCommit;
					DataReference sourceRef = logFileDataCommit.getSourceDataRef();
					if(sourceRef != null) {
						executionSummary += ", source ref = "  + sourceRef.getKey();
					}
				}
			}
			if(previousExecutionSummary != null && previousExecutionSummary.length() > 0) {
				if(executionSummary != null && executionSummary.length() != 0) {
					executionSummary = previousExecutionSummary + "\n" + executionSummary;
				}else {
					executionSummary = previousExecutionSummary;
				}
			}
			return executionSummary;
		}
		return null;
	}

	public StoreCollectionAdapter getStoreCollectionAdapter() {
		return storeCollectionAdapter;
	}

	public void setStoreCollectionAdapter(StoreCollectionAdapter storeCollectionAdapter) {
		this.storeCollectionAdapter = storeCollectionAdapter;
	}
	
	public StoreCollectionPriority getExecutionPriority() {
		return executionPriority;
	}

	public void setExecutionPriority(StoreCollectionPriority executionPriority) {
		this.executionPriority = executionPriority;
	}

	public ZalmeRioJobExecutersUnit getJobExecutersUnit() {
		return jobExecutersUnit;
	}

	public void setJobExecutersUnit(ZalmeRioJobExecutersUnit jobExecutersUnit) {
		this.jobExecutersUnit = jobExecutersUnit;
	}

	/**
	 * Synchronized, along with setStatus, so threads that poll the status see the latest lifecycle
	 * code.
	 */
	public synchronized int getStatus() {
		return status;
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public ZalmeRioQueueJob getJob() {
		return job;
	}

	public void setJob(ZalmeRioQueueJob job) {
		this.job = job;
	}

	public JobStatus getOrigStatus() {
		return origStatus;
	}

	public void setOrigStatus(JobStatus origStatus) {
		this.origStatus = origStatus;
	}

	public int getJobLevel() {
		return jobLevel;
	}

	public void setJobLevel(int jobLevel) {
		this.jobLevel = jobLevel;
	}

	public boolean isRunSynchroniously() {
		return runSynchroniously;
	}

	public void setRunSynchroniously(boolean runSynchroniously) {
		this.runSynchroniously = runSynchroniously;
	}

	public boolean isInitiateDataConsumers() {
		return initiateDataConsumers;
	}

	public void setInitiateDataConsumers(boolean initiateDataConsumers) {
		this.initiateDataConsumers = initiateDataConsumers;
	}

	public boolean isClearConsumersData() {
		return clearConsumersData;
	}

	public void setClearConsumersData(boolean clearConsumersData) {
		this.clearConsumersData = clearConsumersData;
	}
	
	public boolean isForceDataConsumers() {
		return forceDataConsumers;
	}

	public void setForceDataConsumers(boolean forceDataConsumers) {
		this.forceDataConsumers = forceDataConsumers;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public String getDataFilterQuery() {
		return dataFilterQuery;
	}

	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}

	public DateFilter getDataDateFilter() {
		return dataDateFilter;
	}

	public void setDataDateFilter(DateFilter dataDateFilter) {
		this.dataDateFilter = dataDateFilter;
	}

	public FilterCollection getFilterCollection() {
		return filterCollection;
	}

	public void setFilterCollection(FilterCollection filterCollection) {
		this.filterCollection = filterCollection;
	}

	public String getLbmName() {
		return lbmName;
	}

	public void setLbmName(String lbmName) {
		this.lbmName = lbmName;
	}

	public PerformanceValidationUnit getPerformanceValidationUnit() {
		return performanceValidationUnit;
	}

	public void setPerformanceValidationUnit(PerformanceValidationUnit performanceValidationUnit) {
		this.performanceValidationUnit = performanceValidationUnit;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public boolean isHasNewData() {
		return hasNewData;
	}

	public void setHasNewData(boolean hasNewData) {
		this.hasNewData = hasNewData;
	}

	public boolean isUserPriority() {
		return isUserPriority;
	}

	public void setUserPriority(boolean isUserPriority) {
		this.isUserPriority = isUserPriority;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}
	

	/**
	 * Recollection changes the request in init(), how stop() marks the run, and the follow-up work
	 * in setComplete().
	 */
	public boolean isRecollect() {
		return recollect;
	}

	public void setRecollect(boolean recollect) {
		this.recollect = recollect;
	}

	public boolean isUseOnlineDataSourceToRecollect() {
		return useOnlineDataSourceToRecollect;
	}

	public void setUseOnlineDataSourceToRecollect(boolean useOnlineDataSourceToRecollect) {
		this.useOnlineDataSourceToRecollect = useOnlineDataSourceToRecollect;
	}

	public boolean isRerunDataConsumers() {
		return rerunDataConsumers;
	}

	public void setRerunDataConsumers(boolean rerunDataConsumers) {
		this.rerunDataConsumers = rerunDataConsumers;
	}

	public boolean isAllowDataPatternUpdate() {
		return allowDataPatternUpdate;
	}

	public void setAllowDataPatternUpdate(boolean allowDataPatternUpdate) {
		this.allowDataPatternUpdate = allowDataPatternUpdate;
	}

	public boolean isAllowDataLbmFileDeletion() {
		return allowDataLbmFileDeletion;
	}

	public void setAllowDataLbmFileDeletion(boolean allowDataLbmFileDeletion) {
		this.allowDataLbmFileDeletion = allowDataLbmFileDeletion;
	}


	public SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration() {
		return sourceFilesHandlingConfiguration;
	}
	

	public void setSourceFilesHandlingConfiguration(SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration) {
		this.sourceFilesHandlingConfiguration = sourceFilesHandlingConfiguration;
	}
	
	/**
	 * Once set, the next init() forces initiateDataConsumers to false.
	 */
	public boolean isForwardDataOnly() {
		return forwardDataOnly;
	}

	public void setForwardDataOnly(boolean forwardDataOnly) {
		this.forwardDataOnly = forwardDataOnly;
	}

	public LogBrowsingManager getExternalLbm() {
		return externalLbm;
	}

	public void setExternalLbm(LogBrowsingManager externalLbm) {
		this.externalLbm = externalLbm;
	}

	public DataReference getLimitRef() {
		return limitRef;
	}

	public void setLimitRef(DataReference limitRef) {
		this.limitRef = limitRef;
	}

	public DataCommit getExternalDataCommit() {
		return externalDataCommit;
	}

	public void setExternalDataCommit(DataCommit externalDataCommit) {
		this.externalDataCommit = externalDataCommit;
	}

	public boolean isCollectAll() {
		return collectAll;
	}

	public void setCollectAll(boolean collectAll) {
		this.collectAll = collectAll;
	}

	public boolean isStartFromBeginning() {
		return startFromBeginning;
	}

	public void setStartFromBeginning(boolean startFromBeginning) {
		this.startFromBeginning = startFromBeginning;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isInterrupted() {
		return interrupted;
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	/**
	 * Synchronized like the status accessors, so one thread's finalization mark is visible to
	 * others.
	 */
	public synchronized boolean isFinalized() {
		return finalized;
	}

	public synchronized void setFinalized(boolean finalized) {
		this.finalized = finalized;
	}

	public ZalmeRioSystemProcessInfo getProcessInfo() {
		return processInfo;
	}

	public void setProcessInfo(ZalmeRioSystemProcessInfo processInfo) {
		this.processInfo = processInfo;
	}
	
	public String getPreviousExecutionSummary() {
		return previousExecutionSummary;
	}

	public void setPreviousExecutionSummary(String previousExecutionSummary) {
		this.previousExecutionSummary = previousExecutionSummary;
	}
	
	/**
	 * Serializes the adapter's statistics to a JSON string with a new Jackson ObjectMapper and
	 * logs it on the "collectionstat" logger. Serialization errors are logged under this log's id
	 * and not thrown.
	 */
	public void writeStatisticsInformation() {
		if (storeCollectionAdapter != null && WRITE_COLLECTION_STATS) {
			StoreCollectionStats collectionStats = storeCollectionAdapter.getCollectionStats();
			if (collectionStats != null) {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					String objectAsString = objectMapper.writeValueAsString(collectionStats);
					if (objectAsString != null) {
						collectionstatLog.info(objectAsString);
					}					
				} catch (Exception e) {
					log.error("failed to log collection info for " + lbmId, e);
				}
			}
		}
	}
}
