/*
 * Computes dashboard health results for one log by aggregating the log's records and turning each
 * aggregated time slot into per-filter, knowledge, analytics and statistics results. compute is
 * the entry point. It takes an in-process lock for the object, plus a file lock when clustered,
 * and may run data-store maintenance. It then decides whether the log changed, builds aggregation
 * queries and calls compute0 once per query. compute0 builds a LogAggregationConf that names this
 * unit as the data consumer and runs an AggregationManager; that manager calls consume with time
 * slots, which become results through createCompuationResultsFromTimeSlot or createEmptyResult and
 * are stored by saveAndUpdate, either through a ComputationResultsFileWriter (useDataStore) or as
 * ExecutionInfo records. The fields mgr, query, logComputationUnitInfo, executionInfos and
 * computationExecutionResults are shared across these calls, so compute0 must fill them before the
 * aggregation starts calling back.
 */
package zalmerio.eye.computation.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.DashboardAdminHelper;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.impl.AnalyticsStatisticsMetaData;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationHelper;
import zalmerio.eye.computation.ComputationInfo;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResult;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.ComputationResultsBuilder;
import zalmerio.eye.computation.ComputationUnit;
import zalmerio.eye.computation.LogStatisticsManager;
import zalmerio.eye.computation.LogicDefData;
import zalmerio.eye.computation.MultiComputationResults;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.aggregate.AggregationDataConsumer;
import zalmerio.eye.data.aggregate.AggregationDataQuery;
import zalmerio.eye.data.aggregate.AggregationDataResponse;
import zalmerio.eye.data.aggregate.AggregationDataTimeSlot;
import zalmerio.eye.data.aggregate.AggregationManager;
import zalmerio.eye.data.aggregate.AggregationResultData;
import zalmerio.eye.data.aggregate.ColumnAggregationResult;
import zalmerio.eye.data.aggregate.DashboardProblemsRepository;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryManager;
import zalmerio.eye.data.aggregate.DashboardProblemsRepositoryRequest;
import zalmerio.eye.data.aggregate.FilterAggregationResult;
import zalmerio.eye.data.aggregate.TimeFrameAggregatorResult;
import zalmerio.eye.data.aggregate.TimeFramesAggregatorResults;
import zalmerio.eye.data.aggregate.admin.AnalyticsAggConf;
import zalmerio.eye.data.aggregate.admin.KnowledgeAggConf;
import zalmerio.eye.data.aggregate.admin.LogAggregationConf;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.DefaultAllFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.MultiFilter;
import zalmerio.eye.data.log.files.SshMediaMultiFilesDataSource;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.ZalmeRioDataSourceWrapper;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataReader;
import zalmerio.eye.data.source.meta.MetaDataWriter;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.analytics.ComputationResultsFileDataCommit;
import zalmerio.eye.data.store.analytics.ComputationResultsFileWriter;
import zalmerio.eye.data.store.analytics.ComputationResultsPersistencyFactory;
import zalmerio.eye.data.store.file.DeletionResponse;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceHelper;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.remote.ProxyDataBuilder;
import zalmerio.eye.remote.ProxyLinearDataSource;
import zalmerio.eye.remote.RemoteAggregator;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionInfoWrapper;
import zalmerio.eye.reports.ExecutionQuery;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.agg.admin.LogDimsAggCaseTask;
import zalmerio.eye.reports.agg.result.AggDimsResult;
import zalmerio.eye.reports.agg.result.AggTimeDimsResult;
import zalmerio.eye.reports.agg.result.DimResult;
import zalmerio.eye.reports.health.admin.HealthReportRuntimeQuery;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.reports.util.ReportHelper;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.site.statistics.computation.StatisticsComputationResult;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * One instance serves three roles: a resource consumer started through run, a registered system
 * process that stop and cancel can interrupt, and the AggregationDataConsumer that its own
 * AggregationManager feeds, because createLogAggregationConf installs this object as the consumer.
 */
public class LogComputationUnit extends ComputationUnit implements ResourceConsumer, ZalmeRioSystemProcess, AggregationDataConsumer {
	protected static final Logger log = Logger.getLogger(LogComputationUnit.class);
	
	/**
	 * Time units in milliseconds; DAY_UNIT, HOUR_UNIT and MINUTE_UNIT also pick the aggregation
	 * granularity in updateAggregationDims by testing whether the query step divides evenly.
	 */
	public static final long MINUTE_UNIT = 60 * 1000;
	public static final long HOUR_UNIT = 60 * MINUTE_UNIT;
	public static final long DAY_UNIT = 24 * HOUR_UNIT;
	/**
	 * Rounding unit used by updateQuery, which floors both query bounds to a five-minute boundary,
	 * for example 10:07:30.000 becomes 10:05:00.000.
	 */
	public static final long MS_TO_ROUND = 5 * MINUTE_UNIT; 
	public static final String LOGS_DIR = "logs";
	
	/**
	 * Identifier used to load the log browsing manager in init; getObjectId prefers the loaded
	 * manager's id once it exists.
	 */
	protected String lbmId;
	protected String lbmName;
	protected LogBrowsingManager lbm = null;
	protected ZalmeRioDataSourceWrapper dsWrapper = null;
	protected String[] filterIds = null;
	protected boolean calculateFilters = true;
	protected AggregationManager mgr = null;
	protected FilterCollection statisticsFilterCollection = null;
	protected FilterCollection knowledgeFilterCollection = null;
	protected ComputationQuery query = null;
	protected boolean updateQueryOnInit;
	protected boolean lbmCreated = false;
	/**
	 * Statistics logics returned with the last anomaly computation, passed on to
	 * LogComputationHelper.updateCompResultsAgg when execution results are stored.
	 */
	protected HashSet computedStatisticsLogics = null;
	protected LogStatisticsManager logStatMgr = null;
	/**
	 * Clean/dirty boundaries and last event time, created lazily by updateComputationInfo and
	 * advanced as slots arrive, then read when a slot's result is split into clean and dirty
	 * parts.
	 */
	protected ComputationInfo computationInfo = null;
	/**
	 * Snapshot of the configuration made by compute0 and read by
	 * createCompuationResultsFromTimeSlot and computeStatistics0 while the aggregation is calling
	 * back.
	 */
	protected LogComputationUnitInfo logComputationUnitInfo = null;
	protected long lastEvent = -1;
	/**
	 * Recreated at the start of each compute call; consume appends every non-empty slot result,
	 * and updateCache and saveComputationExecutionResults merge the list at the end of the run.
	 */
	protected List computationExecutionResults;
	/**
	 * Both flags only go from true to false: consume turns each off once a result ends longer ago
	 * than its configured age, and when both are off the list is cleared and stops collecting.
	 */
	protected boolean useExecutionResultsForCacheUpdate = true;
	protected boolean useExecutionResultsForAlert = true;
	/**
	 * Set when a dirty execution is stored; compute uses it to decide whether the data-source
	 * metadata snapshot is written or the metadata file deleted.
	 */
	protected boolean hasDirtyResults = false;
	/**
	 * When off, logChanged always reports a change and no metadata file is read or written.
	 */
	protected boolean useMetaData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logComputationUnit.useMetaData", false);
	protected boolean ignoreEmptyResults = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("logComputationUnit.ignoreEmptyResults", false);
	/**
	 * Cache of ExecutionInfoWrapper objects keyed by ComputationExecutionQuery key, filled by
	 * getExecutionInfo and written back as a group by saveExecutionInfos.
	 */
	protected HashMap executionInfos = new HashMap();
	/**
	 * Filled on first use by getBaseDir and then reused, so it keeps the directory of the object
	 * id current at that first call.
	 */
	protected File baseDir = null;
	/**
	 * Created once per unit, in compute or in save, and reused across all aggregation queries of a
	 * run; commit flushes it when needToCommit is set.
	 */
	protected ComputationResultsFileWriter writer;
	
	/**
	 * Upper bound handed to the single data-store aggregation query through setMaxTimeInterval;
	 * defaults to one day.
	 */
	protected long maxAggregationInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logComputationUnit.maxAggregationInterval", DAY_UNIT);
	
	/**
	 * Descriptive intervals such as the two-day default, parsed into milliseconds by the
	 * constructor; an empty value leaves the matching limit at -1.
	 */
	protected String MAX_COMPUTATION_AGE_FOR_ALERT = Configuration.getInstance().getPropertiesManager().getProperty("logComputationUnit.maxComputationAgeForAlert", "2d");
	protected String MAX_COMPUTATION_AGE_FOR_QUICK_CACHE_UPDATE = Configuration.getInstance().getPropertiesManager().getProperty("logComputationUnit.maxComputationAgeForQuickCacheUpdate", "2d");
	
	/**
	 * A value of -1 means no age limit, so consume never turns the matching flag off.
	 */
	long maxComputationAgeForAlert = -1;
	long maxComputationAgeForQuickCacheUpdate = -1;
	
	/**
	 * When true, results go to the file data store and the ExecutionInfo bookkeeping, empty-result
	 * creation and manual-run merging are all skipped.
	 */
	protected boolean useDataStore = true;
	/**
	 * Set by save after a successful write, and checked by compute to decide whether the writer
	 * must be committed.
	 */
	protected boolean needToCommit = false;
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
	protected String timeZoneId = TimeZone.getDefault().getID();
	
	/**
	 * Bounded history of result start times used by checkResultsTimes to detect data whose dates
	 * keep jumping backwards.
	 */
	protected LinkedList<LogComputationResultsInfo> lastResults = new LinkedList<LogComputationResultsInfo>();
	protected boolean forceInsertNextResult = false;
	/**
	 * Defaults: the check runs at most every 30 seconds, looks at entries recorded in the last
	 * minute, and stops the log after 100 of them; an interval of -1 turns the check off.
	 */
	long lastResultsTimesCheck = -1;
	long resultsTimesCheckInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logComputationUnit.resultTimesCheckInterval", 30000);
	long maxNumberOfUnorderedResultsTimeUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logComputationUnit.maxNumberOfUnorderedResultsTimeUnit", MINUTE_UNIT);
	long maxNumberOfUnorderedResultsPerTimeUnit = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("logComputationUnit.maxNumberOfUnorderedResults", 100);
	/**
	 * History size cap, 1.2 times the threshold but no more than 100; with the default threshold
	 * of 100 this gives min(100, 120) = 100.
	 */
	int maxLastResultsSize = (int)Math.min(100, maxNumberOfUnorderedResultsPerTimeUnit * 1.2);
	
	protected static final String COMPUTE_LOCK_FILE_SUFFIX = ".lock";
	/**
	 * Marker file in the computation directory; its presence makes compute return at once, and
	 * stopComputation creates it.
	 */
	protected static final String COMPUTATION_DISABLED_FILE_NAME = ".dis";
	
	protected ZalmeRioSystemProcessInfo processInfo = null;
	protected DashboardProblemsRepository problemsRepository;

	/**
	 * Set while building the aggregation configuration when monitor filters exceed the per-log or
	 * total limit, and reported in the audit line written when compute0 finishes.
	 */
	protected OverflowState overflowState = OverflowState.OK;

	enum OverflowState {
		OK,
		PER_LOG_OVERFLOW,
		TOTAL_OVERFLOW
	}

	/**
	 * Converts the two configured age strings to milliseconds once per instance; a null or empty
	 * string leaves the limit at -1.
	 */
	public LogComputationUnit() {
		if (MAX_COMPUTATION_AGE_FOR_ALERT != null && MAX_COMPUTATION_AGE_FOR_ALERT.length() > 0) {
			maxComputationAgeForAlert = DateUtil.getDescriptiveTimeInterval(MAX_COMPUTATION_AGE_FOR_ALERT);
		}
		if (MAX_COMPUTATION_AGE_FOR_QUICK_CACHE_UPDATE != null && MAX_COMPUTATION_AGE_FOR_QUICK_CACHE_UPDATE.length() > 0) {
			maxComputationAgeForQuickCacheUpdate = DateUtil.getDescriptiveTimeInterval(MAX_COMPUTATION_AGE_FOR_QUICK_CACHE_UPDATE);
		}
	}
	
	/**
	 * Loads the log browsing manager only on the first call and only when lbmId is set; returns
	 * lbmCreated, so a unit whose manager was injected through setLbm and not loaded here reports
	 * false and compute stops after the performance check.
	 */
	protected boolean init(ComputationQuery query) throws Exception {
		if (lbm == null && lbmId != null) {
			SiteManagment mgmt = SiteManagment.getInstance();
			lbm = mgmt.getLogBrowserManager(lbmId);
			if (lbm == null) {
				return false;
			}
			// The log's time zone is kept for the data-store writer, which receives it with every
			// result added.
			timeZoneId = lbm.getTimeZone().getID();
			LinearDataSource lds = lbm.getDefaultLinearDataBuilder().getLinearDataSource();
			// SSH multi-file sources are refreshed before being wrapped so the wrapper sees the
			// current file set.
			if (lds instanceof SshMediaMultiFilesDataSource) {
				((SshMediaMultiFilesDataSource)lds).update();
			}
			// The wrapper supplies the metadata snapshot and the last data reference that
			// logChanged and compute compare between runs.
			dsWrapper = ZalmeRioDataSourceWrapper.createInstanceByDataSource(lds, getObjectId()); 
			lbmCreated = true;
		}
		// When lbmId is set, lbm is non-null here, because a failed load returned above; the
		// repository later rewrites filter collections in updateAggregationFilter.
		if (lbmId != null) {
			DashboardProblemsRepositoryRequest request = new DashboardProblemsRepositoryRequest();
			request.setId(lbm.getId());
			request.setType("Log");
			problemsRepository = DashboardProblemsRepositoryManager.getInstance().getDashboardProblemsRepository(request);
		}
		return lbmCreated;
	}
	
	@Override
	public void run(ResourceConsumptionInfo resourceConsumptionInfo) throws Exception {
		compute(query, this.jobStatus, null);
	}

	@Override
	public ComputationResults compute(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
		ComputationResults compResults = null;
		// A new list per run keeps results of earlier runs out of this run's cache update and
		// merged execution file.
		computationExecutionResults = new ArrayList();
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		// Returning here comes before any lock is taken or process registered.
		if (query == null) {
			return compResults;
		}
		File baseDir = getBaseDir();
		// The disabled marker written by stopComputation blocks every later run for this object
		// until the file is removed by other means.
		if (baseDir != null) {
			File computationDisabledFile = new File(baseDir, COMPUTATION_DISABLED_FILE_NAME);
			if (computationDisabledFile.exists()) {
				return compResults;
			}
		}
		String lockFile = createLockFile();

		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		String lockId = getFullObjectId();
		// Per-object lock inside this process; a null result means another thread is already
		// computing the same object, so the run is audited and abandoned.
		Object lock = compExecMgr.aquireLock(lockId);
		if (lock == null) {
        	auditWrite("Already computing " + getObjectName() + " (" + getObjectId() + ") - returning" + " - ["+ toString() + "]");
			return null;
		}
		boolean doWriteAudit = false;
		try {
			// The monitor is held only while the cluster file lock is created; if another process
			// holds that file, the file lock object is released and nulled so the finally block
			// does not delete the other process's lock file.
			synchronized (lock) {
				try {
					if (isCluster) {
						zalmerioFileLock = new ZalmerioFileLock(lockFile);
						if (!zalmerioFileLock.createFileLock()) {
							zalmerioFileLock.releaseFileLock();
							zalmerioFileLock = null;
							jobStatus.setCurrentStatus(getObjectName() + "(" + getObjectId() + ") is currently being computed by another process");
				        	auditWrite("Already computing " + getObjectName() + " (" + getObjectId() + ") - returning" + " - ["+ toString() + "]");
							return null;
						}
					} 
				} catch (Exception e) {
					log.error("Failed to create lock file for " + getObjectName() + "(" + getObjectId() + ")", e);
					jobStatus.setCurrentStatus("Failed to created lock file for " + getObjectName() +
							"(" + getObjectId() + ") - returning");
					auditWrite("Failed to created lock file for " + getObjectName() +
							"(" + getObjectId() + ") - returning" + " - ["+ toString() + "]");
					return null;
				}
			}
			// When this setting is on, registering the process writes its audit entry immediately
			// and the finally block also writes one; otherwise the start audit is deferred until
			// the log is known to need computing.
			boolean auditInitProcess = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("jobs.process.auditInit", false);
			if (auditInitProcess) {
				doWriteAudit = true;
			}
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			// Maintenance runs only when the marker properties file exists. The file is deleted
			// after a successful run, so it runs once per request. A host has no log, so no marker.
			File isNeeded = logInfo == null ? null : isMaintenanceNeeded(logInfo.getLogBaseDirectory().getPath());
			if (isNeeded == null) {
				// addProcessInfo reads the unit's query field for CPU limit and execution id, not
				// the query parameter of this method.
				addProcessInfo(null, jobStatus, auditInitProcess, false);
			}else{
				addProcessInfo(null, jobStatus, auditInitProcess, true);
				// Maintenance runs before the log-changed check so that deleted or optimized data
				// is not aggregated again.
				if (jobStatus != null) { 
					jobStatus.setCurrentStatus("Analytics run maintenance for log " + getObjectName());
				}
				runMaintenanceIfNeeded(lbmId, isNeeded, logInfo);
			}
			if (jobStatus != null) {
				jobStatus.setCurrentStatus("Analytics check log changed for log " + getObjectName());
			}
			boolean logChanged = true;
			PerformanceValidationManager performanceValidationManager = PerformanceValidationManager.getInstance();
			
			// A negative limit disables the timing; the default five-minute limit covers both init
			// and logChanged together.
			long maxAllowedTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("performance.validation.analytics.logChanged", 300000); //5 minutes
			PerformanceValidationUnit performanceValidationUnit = null;
			if (maxAllowedTime > -1) {
				PerformanceValidationRequest performanceValidationRequest = performanceValidationManager.createPerformanceValidationRequest("analytics", "logChanged", "Log", lbmId, getObjectName(), "performance.validation.analytics.logChanged", maxAllowedTime);
				performanceValidationUnit = performanceValidationManager.createPerformanceValidationUnit(performanceValidationRequest);
				performanceValidationUnit.start();
			}
			
			
			boolean isInit = init(query);
			// The change check needs both a loaded manager and metadata use; otherwise the log is
			// treated as changed and fully aggregated.
			logChanged = isInit && useMetaData ? logChanged() : true;
			if (performanceValidationUnit != null) {
				performanceValidationUnit.stop();
				// A run that took too long is reported, and when the log has a parent module its
				// use in the dashboard is switched off before returning, so later dashboard runs
				// skip it.
				if(!performanceValidationUnit.isValidated()) {
					performanceValidationManager.handleValidationFailure(performanceValidationUnit); 
					zalmerio.eye.Module parent = SiteManagment.getInstance().getParentModule(lbmId);
					if (parent != null) {
						auditWrite("disable analytics of log " + lbmId + " because logChanged took too long (" + performanceValidationUnit.getRunningTime() + " instead of " + maxAllowedTime + ")");
						DashboardAdminHelper.updateUseInDashboard("Module", parent.getId(), "Log", lbmId, false, null);
					}
					return null;
				}
			}
			// Checked after the timing so that a slow init that still fails is measured and
			// reported.
			if (!isInit) {
				return compResults;
			}
			// The execution-info path rounds the query, upgrades and rebuilds the stored infos,
			// and preloads manual results so the final cache update covers them.
			if (!useDataStore) {
				query = updateQuery(query, logChanged);
				updateExecutionInfo(compExecQuery);
				updateComputationExecutionResultsList(compExecQuery);
			}
			if (isCanceled) {
				return null;
			}
			// Unchanged log on the execution-info path: instead of aggregating, each missing
			// runtime in the window is filled with an empty, dirty result and the bookkeeping is
			// saved.
			if (!useDataStore && (!logChanged || !hasData())) {
				List list = ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), getExecutionInfo(compExecQuery), 0);
				if (list != null && list.size() > 0) {
					for (int j = 0; !isCanceled && j < list.size(); j++) {
						long[] interval = (long[])list.get(j);
						ComputationQuery q = (ComputationQuery)query.clone();
						// Intervals of 1 ms or less are ignored; others are clamped to the query
						// window and their end moved to the previous millisecond when it falls on
						// a whole second.
						if (interval[1] - interval[0] > 1) {
							long startTime =  query.getStartTime() > interval[0] ?  query.getStartTime() : interval[0];
							long endTime =    query.getEndTime() < interval[1] ?  query.getEndTime() : interval[1];
							endTime = updateEndTime(endTime);
							q.setStartTime(startTime);
							q.setEndTime(endTime);
							// setQuery is needed because createEmptyResult builds its result from
							// the query field's steps.
							setQuery(q);
							createEmptyResult(q, jobStatus, true, false, false);
						}
					}
				}
				if (isCanceled) {
					return null;
				}
				saveExecutionInfos();
				if (computationExecutionResults != null && computationExecutionResults.size() > 0) {
					saveComputationExecutionResults(query);
				}				
				updateCache();
				return compResults;
			}
			// From here on the query field matches the query being computed, which consume and the
			// result builders read.
			setQuery(query);
			
			if (query.getStoreDataLastId() > 0) {
				ZalmerioUtil.verifyDataLastModified(lbm.getId(), query.getStoreDataLastId());
			}
			// Deferred start audit: written only now that the log actually needs aggregating.
			if (!auditInitProcess && processInfo != null) {
				ZalmeRioSystemMnager.getInstance().writeAudit(processInfo, true);
			}

			doWriteAudit = true;
			// Splitting into days is used only by the execution-info path, which looks for missing
			// runtimes one day at a time.
			List daysIntervals = compExecMgr.splitTimeIntervals(query.getStartTime(), query.getEndTime(), "daily");
			// The data view mode is saved so it can be restored before the normal return; mode 6
			// is set only for the duration of the aggregation.
			int mode = lbm.getLinearDataBuilder().getLinearDataSource().getDataViewMode();
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
			AggregationDataQuery[] aggDataQueries = null;
			
			DataSourceMetaData dsMetaData = null;
			DataReference dataRef = null;
			DataReference lastDataRefFromWriter = null;
			
			// The data-store path uses one query over the whole window, letting the aggregation
			// split it by maxAggregationInterval.
			if (useDataStore) {
				AggregationDataQuery aggDataQuery = new AggregationDataQuery();
				aggDataQuery.setStartTime(query.getStartTime());
	    		aggDataQuery.setEndTime(query.getEndTime());
	    		aggDataQuery.setMaxTimeInterval(maxAggregationInterval);
	    		aggDataQueries = new AggregationDataQuery[] {aggDataQuery};
			}else{
				if (daysIntervals != null && daysIntervals.size() > 0) {
					aggDataQueries = createAggDataQueries(daysIntervals, compExecQuery, logChanged);
					if (useMetaData) {
						// The metadata snapshot and last data reference are taken before
						// aggregating, so the comparison after the loop tells whether the data
						// reference moved backwards during the run.
						if (query.isRunFromMonitor() && dsWrapper != null) {
				        	dsMetaData = dsWrapper.getMetaData();
				        	dataRef = dsWrapper.getLastDataReference();
						}
					}
				}
			}
			if (aggDataQueries != null && aggDataQueries.length > 0) {
				// The writer is set up once per unit; the source data reference stored with its
				// last commit becomes the starting reference of every compute0 call, so
				// aggregation resumes where the last committed write stopped.
				if (useDataStore && writer == null) {
					File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
					ComputationResultsPersistencyFactory factory = new ComputationResultsPersistencyFactory();
					factory.setObjectType(getObjectType());
					writer = (ComputationResultsFileWriter)factory.getDataWriter();
					writer.setObjectType(getObjectType());
					writer.setObjectId(getObjectId());
					FileHandlerRequest fileHandlerRequest = new FileHandlerRequest();
					fileHandlerRequest.setDirectory(logComputationBaseDir.getAbsolutePath());
					fileHandlerRequest.setWrite();
					writer.setRequest(fileHandlerRequest);
					writer.init();
					ZalmerioFileHandler fileHandler = writer.getFileHandlerByKey("default");
					if (fileHandler != null) {
						DataCommit dataCommit = fileHandler.getLastCommit();
						if (dataCommit instanceof ComputationResultsFileDataCommit) {
							ComputationResultsFileDataCommit compResultsFileDataCommit = (ComputationResultsFileDataCommit)dataCommit;
							String refKey = compResultsFileDataCommit.getSourceDataRefKey();
							if (refKey != null) {
								lastDataRefFromWriter = DataReference.createInstanceFromKey(refKey);
							}
						}
					}
				}
				// Each aggregation query runs on a clone of the query narrowed to its bounds;
				// between queries the manager is disposed under the monitor that cancel also uses,
				// statistics are saved and the data builder is reset so the next query starts from
				// a fresh read position.
				for (int i = 0; !isCanceled && i < aggDataQueries.length; i++) {
					ComputationQuery q = (ComputationQuery)query.clone();
					q.setStartTime(aggDataQueries[i].getStartTime());
					q.setEndTime(aggDataQueries[i].getEndTime());
					compute0(aggDataQueries[i], lastDataRefFromWriter, q, jobStatus);
					synchronized (this) {
						if (mgr != null) {
							mgr.dispose();
							mgr = null;
						}
					}
					if (logStatMgr != null) {
						logStatMgr.save();
						logStatMgr = null;
					}
					reset();
				}
				if (!isCanceled) {
					if (useMetaData) {
						if (query.isRunFromMonitor() && dsWrapper != null) {
							String dsName = getObjectId();
							if (dsName != null) {
								dsName = ZalmerioUtil.replaceSpecialCharecters(dsName) + ".meta";
								File logComputationBaseDir = getBaseDir();
								File f = new File(logComputationBaseDir, dsName);
								DataReference lastDataRef = dsWrapper.getLastDataReference();
								Comparator dsComparator = dsWrapper.getDataRefComparator();
								// The metadata file is deleted when the references cannot be
								// compared or the last data reference is now earlier than at the
								// start; otherwise it is written only if dirty results were
								// produced, so logChanged on the next run compares against a
								// snapshot only when there is a dirty tail to recompute.
								if (dsComparator == null || dataRef == null || lastDataRef == null || dsComparator.compare(lastDataRef, dataRef) < 0) {
									FileUtil.deleteFile(f);
								}else{
									if (hasDirtyResults) {
										if (dsMetaData != null) {
											MetaDataWriter mdWriter = new MetaDataWriter(dsMetaData, logComputationBaseDir);
											mdWriter.writeMetaData(f);
										}
									}else{
										FileUtil.deleteFile(f);
									}
								}
							}
						}
					}
					// Only a run in which save wrote at least one result is committed.
					if (useDataStore) {
						if (needToCommit) {
							commit();
						}
					}else{
						saveExecutionInfos();
						saveComputationExecutionResults(query);
					}					
					updateCache();
				}
				// The missing-runtime check and manual error file belong only to the
				// execution-info path.
				if (!useDataStore) {
					checkMissingRuntimes(query);
				}
			}
			if (jobStatus != null) {
				jobStatus.setFinish(true);
			}
			lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(mode);
			return compResults;
		}finally {
			// mgr is disposed and nulled under the same monitor cancel uses, so a concurrent
			// cancel never stops an already disposed manager.
			synchronized (this) {
				if (mgr != null) {
					mgr.dispose();
				}
				mgr = null;
			}
			// Only this process's own cluster lock is released and its file deleted; a failed
			// delete is logged and does not stop the remaining cleanup.
			if (zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				File f = new File(lockFile);
				if (!f.delete()) {
					log.error("Failed to delete lock file for " + getObjectName() + "(" + getObjectId() + ")");
				}
			}
			// A forced check right after the run can still write the disabled marker if too many
			// backward-dated results arrived during it.
			checkResultsTimes(null, true);
			compExecMgr.releaseLock(lockId);
			removeProcessInfo(doWriteAudit);
		}
	}

	/**
	 * Returns the maintenance marker file under the log's base directory at analytics/health, or
	 * null when no marker exists there.
	 */
	public File isMaintenanceNeeded(String basePath){
		Path pathToFile = Paths.get(basePath, "analytics/health", "maintenanceRequired.properties");
		if (Files.exists(pathToFile)) {
			return pathToFile.toFile();
		}

		return null;
	}

	/**
	 * The marker file carries minDataAgeToKeep as a long and doOptimize as a boolean; if either
	 * key is missing or the number does not parse, the error is logged and the file is left in
	 * place, so the next compute tries again. Boolean.parseBoolean reads any text other than true,
	 * ignoring case, as false.
	 */
	public void runMaintenanceIfNeeded(String lbmId, File file, LogInfo logInfo){
		boolean doOptimize;
		long minDataAgeToKeep; 
		try {
			try (FileInputStream in = new FileInputStream(file)) {
				Properties props = new Properties();
				props.load(in);
				Object minAgeObj = props.get("minDataAgeToKeep");
				Object doOptimizeObj = props.get("doOptimize");
				if(minAgeObj == null || doOptimizeObj == null){
					log.error("failed to read props from file for lbm " + lbmId, new Throwable());
					return;
				}
				//Extract the properties
				minDataAgeToKeep = Long.parseLong(minAgeObj.toString());
				doOptimize = Boolean.parseBoolean(doOptimizeObj.toString());
			}
		} catch (Exception e) {
			log.error("failed to execute maintenance on lbm " + lbmId, e);
			return;
		}
		try{
			executeMaintanceOnAnalytics(minDataAgeToKeep,  doOptimize,  logInfo);
			//If no errors occured, its fine to delete the file
			FileUtil.deleteFile(file);
		}catch (Exception e){
			log.error("error occured during maintenance or file deletion fo lbmId  "+ lbmId, e);
		}

	}

	/**
	 * Runs data-store maintenance for one log with its own writer over the log's type-1
	 * computation directory, independent of the unit's writer field. It deletes data older than
	 * minDataAgeToKeep, optionally optimizes, and reports status 1 on success or 2 with a message
	 * on failure.
	 */
	public ZalmeRioJobTaskResponse executeMaintanceOnAnalytics(long minDataAgeToKeep, boolean doOptimize, LogInfo logInfo) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1,
				"Log", logInfo.getLbmId(), null);

		File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
		ComputationResultsPersistencyFactory factory = new ComputationResultsPersistencyFactory();
		factory.setObjectType("Log");
		ComputationResultsFileWriter writer = (ComputationResultsFileWriter) factory.getDataWriter();

		FileHandlerRequest fileHandlerRequest = new FileHandlerRequest();
		fileHandlerRequest.setDirectory(logComputationBaseDir.getAbsolutePath());

		writer.setObjectId(logInfo.getLbmId());
		writer.setRequest(fileHandlerRequest);
		writer.init();
		int deletedUids = 0;
		boolean needToCommit = false;
		try {
			//Do the data cleanup
			DeletionResponse deletionResponse = writer.deleteData(minDataAgeToKeep);
			if(deletionResponse != null)
				deletedUids = deletionResponse.getNumberOfDataUnitsDeleted();
			// Optimization runs only after deletion succeeded; its return value says whether the
			// store needs a commit.
			if(doOptimize) {
				try {
					needToCommit = writer.optimize(minDataAgeToKeep);
				}catch(Exception e){
					// Returning here still passes through the finally block, so any rows already
					// deleted are committed.
					return new ZalmeRioJobTaskResponse(2,
							"Failed to execute data store maintenance job (optimization)" + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")");
				}
			}
		}catch(Throwable e){//catch any throwable (e.g OutOfMemory error)
			log.error("Failed to execute data store maintenance job (stale data deletion) " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")", e);
			return new ZalmeRioJobTaskResponse(2,
					"Failed to execute data store maintenance job (stale data deletion) " + logInfo.getLbmName() + " (" + logInfo.getLbmId() + ")");
		}finally {
			// Temporary store file infos are renamed before committing, and both happen only when
			// something changed; a failed commit is only logged.
			if(needToCommit || deletedUids > 0) {
				writer.renameTempStoreFilesInfos();
				try {
					writer.commit();
				} catch (Exception e) {
					log.error("Failed to close computation results data writer for " + logInfo.getLbmName() + "(" + logInfo.getLbmId() + ")", e);
				}
			}
		}

		return new ZalmeRioJobTaskResponse(1);
	}
	
	/**
	 * Lock path is the absolute path of baseDir/objectId followed by the full object id and the
	 * suffix; for example base /d and id L1 give /d/L1L1.lock, since getFullObjectId returns the
	 * object id in this class.
	 */
	protected String createLockFile() {
		return new File(getBaseDir(), getObjectId()).getAbsolutePath() + getFullObjectId() + COMPUTE_LOCK_FILE_SUFFIX;
	}
	
	/**
	 * Loads results already saved for the part of the query window between the end of the last
	 * monitor run and the end of the last manual run, and appends them to
	 * computationExecutionResults so the final cache update and merged execution file include
	 * them. It reads the unit's query field.
	 */
	protected void updateComputationExecutionResultsList(ComputationExecutionQuery compExecQuery) {
		ExecutionInfo execInfo = getExecutionInfo(compExecQuery);
		if (execInfo == null) {
			return;
		}
		if (execInfo.getExecutionListSize() > 0) {
			ExecutionQuery execQuery = new ExecutionQuery();
			execQuery.setMonitorExecutionOnly();
			ExecutionResult lastMonitorExecution = execInfo.getLastExecutionResult(execQuery);
			long startTime = query.getStartTime();
			if (lastMonitorExecution != null && lastMonitorExecution.getEndTime() > startTime) {
				startTime = lastMonitorExecution.getEndTime();
				// An end time at x.999 moves to the next whole second, so 10:00:00.999 becomes
				// 10:00:01.000 and that millisecond is not loaded twice.
				if (startTime % 1000 == 999) {
					startTime++;
				}
			}
			
			execQuery.setManualExecutionOnly();
			ExecutionResult lastManualExecution = execInfo.getLastExecutionResult(execQuery);
			long endTime = query.getEndTime();
			// The window end is cut back only when a manual run ended earlier than the query end,
			// then moved to x.999 if it fell on a whole second.
			if (lastManualExecution != null && lastManualExecution.getEndTime() < endTime) {
				endTime = lastManualExecution.getEndTime();
				endTime = updateEndTime(endTime);
			}
			HealthReportRuntimeQuery healthReportRuntimeQuery = new HealthReportRuntimeQuery();
			healthReportRuntimeQuery.setType(1);
			healthReportRuntimeQuery.setDateFilter(startTime, endTime);
			healthReportRuntimeQuery.setSteps(ReportHelper.getSteps(startTime, endTime));
			healthReportRuntimeQuery.setTruncate(false);
			ComputationResultsBuilder builder = new ComputationResultsBuilder();
			builder.setLogId(getObjectId());
			builder.setQuery(healthReportRuntimeQuery);
			List resultsList = new ArrayList();
			builder.setResultsList(resultsList);
			try {
				builder.run(null);
				if (resultsList.size() > 0) {
					for (int j = 0; j < resultsList.size(); j++) {
						computationExecutionResults.add(resultsList.get(j));
					}
				}
			}catch (Exception e) {
				// A load failure drops all manual results for this run; the computed results are
				// still used.
				log.error("Failed to load manual results", e);
				return;
			}

		}
	}
	
	/**
	 * Only monitor runs, which carry a non-empty execution id, get a merged execution file. The
	 * run's results are merged into one, the dirty tail stored by the previous run is subtracted
	 * so it is not counted twice, the new dirty tail is stored in its place, and the summary is
	 * written as <id>Ser.gz under computationExecutions.
	 */
	protected void saveComputationExecutionResults(ComputationQuery query) {
		String computationExecutionId = query.getComputationExecutionId();
		if (computationExecutionId != null && computationExecutionId.length() > 0) {
			ComputationResults result = null;
			File resultBaseDir = new File(getBaseDir(), "computationExecutions");
			long lastCleanExecution = getExecutionInfo().getLastCleanExecution();
			ComputationResults dirtyLogResults = null;
			String dirtyResultFileName = "dirtySer.gz";
			File dirtyResultsFile = new File(resultBaseDir, dirtyResultFileName);
			if (dirtyResultsFile.exists()) {
				dirtyLogResults = ComputationResults.loadSerializedDataFromFile(resultBaseDir, dirtyResultFileName, null);
			}
			ComputationResults[] results =
				(ComputationResults[])computationExecutionResults.toArray(new ComputationResults[computationExecutionResults.size()]);
			if (results.length > 0) {
				result = results[0];
				if (results.length > 1) {
					ComputationResults[] resultsToMerge = new ComputationResults[results.length - 1];
					System.arraycopy(results, 1, resultsToMerge, 0, resultsToMerge.length);
					result = result.mergeResults(resultsToMerge);
					result.clearTopResults();
				}
				// Subtraction comes before the empty check, so a run that only recomputed the
				// previous dirty tail writes no execution file.
				if (dirtyLogResults != null) {
					result = result.subtract(dirtyLogResults);
				}
				if (result.isEmpty()) {
					return;
				}
				long endTime = result.getEndTime();
				// A new dirty tail exists only when the clean boundary lies inside the result; for
				// example with end 11:59:59.999 and clean 11:00:00.000 the hour after 11:00 is
				// saved as dirty, otherwise the old dirty file is deleted.
				if (lastCleanExecution != -1 && lastCleanExecution < endTime) {
					if (endTime - lastCleanExecution > 1) {
						boolean saveSerializedOriginal = result.isSaveSerializedOriginal();
						dirtyLogResults = (LogComputationResults)result.getResultsByTime(lastCleanExecution, endTime);
						if (!dirtyLogResults.isEmpty()) {
							dirtyLogResults.setSaveSerializedOriginal(true);
							dirtyLogResults.saveSerializedDataToFile(resultBaseDir, dirtyResultFileName);
							dirtyLogResults.setSaveSerializedOriginal(saveSerializedOriginal);
						}
					}
				}else{
					try {
						FileUtil.deleteFile(dirtyResultsFile);
					} catch (IOException e) {
						log.error("Failed to delete dirty results file " + dirtyResultsFile.getAbsolutePath(), e);
					}
				}
				// The start is moved up to the earliest over-time bucket that has events, so
				// leading empty buckets do not widen the saved range.
				long minTime = -1;
				ComputationResults[] overTime = result.getResultsOverTime();
				for (int i = 0; i < overTime.length; i++) {
					ComputationResults current = overTime[i];
					long currentStart = current.getStartTime();
					long currentTotal = current.getTotal();
					if (currentTotal > 0) {
						if (minTime == -1 || currentStart < minTime) {
							minTime = currentStart;
						}
					}
				}
				if (minTime != -1) {
					result.setStartTime(minTime);
				}
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dashboard.computation.debug", false)) {
					log.error("LogComputationUnit for " + (lbm == null ? "N/A" : lbm.getName()) + " (" + lbmId + "), startTime=" + new Date(result.getStartTime()) + ", endTime=" + new Date(result.getEndTime()) +
							", total=" + result.getTotal() + ", weight=" + result.getWeight());
				}
				// Over-time and top results are cleared, for members as well, so the saved file
				// holds only the summary; the start time was derived from the buckets above before
				// they are removed.
				result.clearOverTimeResults();
				if (result instanceof MultiComputationResults) {
					ComputationResults[] membersResults = ((MultiComputationResults)result).getMembersResults();
					for (int j = 0; j < membersResults.length; j++) {
						membersResults[j].clearOverTimeResults();
					}
				}
				result.clearTopResults();
				endTime = result.getEndTime();
				// An end at x.999 is stored as the next whole second, the reverse of
				// updateEndTime.
				if (endTime % 1000 == 999) {
					result.setEndTime(endTime + 1);
				}
				String resultFileName = computationExecutionId + "Ser.gz";
				// The save-original flag is forced on only for this write and then restored to its
				// earlier value.
				boolean saveSerializedOriginal = result.isSaveSerializedOriginal();
				result.setSaveSerializedOriginal(true);
				result.saveSerializedDataToFile(resultBaseDir, resultFileName);
				result.setSaveSerializedOriginal(saveSerializedOriginal);
			}
		}
	}
	
	/**
	 * Turns each day's missing runtimes (mode 1) into aggregation time slots clamped to the query
	 * window and groups slots that follow on without a gap into one AggregationDataQuery. Example:
	 * slots ending 01:59:59.999 and starting 02:00:00.000 are 1 ms apart and share a query; a slot
	 * starting at 03:00:00.000 opens a new query.
	 */
	protected AggregationDataQuery[] createAggDataQueries(List daysIntervals, ComputationExecutionQuery compExecQuery, boolean logChanged) {
		AggregationDataQuery currAggDataQuery = null;
    	AggregationDataTimeSlot currSlot = null;
    	AggregationDataTimeSlot lastSlot = null;
    	List aggDataQueriesList = new LinkedList<AggregationDataQuery>();
    	if (daysIntervals != null && daysIntervals.size() > 0) {
    		boolean updateQuery = true;
    		for (int i = 0; i < daysIntervals.size(); i++) {
    			long[] day = (long[])daysIntervals.get(i);
    			List list = ComputationExecutionManager.getMissingRuntimes(day[0], day[1], getExecutionInfo(compExecQuery), 1);
    			if (list != null && list.size() > 0) {
    				for (int j = 0; j < list.size(); j++) {
    					long[] interval = (long[])list.get(j);
    					ComputationQuery q = (ComputationQuery)query.clone();
    					if (interval[1] - interval[0] > 1) {
    	        			long startTime =  query.getStartTime() > interval[0] ?  query.getStartTime() : interval[0];
    	        			long endTime =    query.getEndTime() < interval[1] ?  query.getEndTime() : interval[1];
    						q.setStartTime(startTime);
    						q.setEndTime(endTime);
    						// Only the first usable interval is adjusted from computation info,
    						// because only the start of the whole window can overlap earlier clean
    						// or dirty executions.
    						if (updateQuery) {
    							q = updateQueryFromComputationInfo(q, logChanged);
    						}
    						// A null query means nothing remains after adjustment; the interval is
    						// skipped and updateQuery stays true, so the next interval is adjusted
    						// instead.
    						if (q != null) {
    							if (updateQuery) {
    								updateQuery = false;
    							}
    							startTime = q.getStartTime();
                                endTime = q.getEndTime();
								endTime = updateEndTime(endTime);
                                currSlot = new AggregationDataTimeSlot(startTime, endTime);
                                if (lastSlot != null) {
                                    if (currSlot.getStartTime() > lastSlot.getEndTime() && currSlot.getStartTime() - lastSlot.getEndTime() > 1) {
                                        currAggDataQuery = new AggregationDataQuery();
                                        aggDataQueriesList.add(currAggDataQuery);
                                    }
                                }else{
                                    currAggDataQuery = new AggregationDataQuery();
                                    aggDataQueriesList.add(currAggDataQuery);
                                }
								if (currAggDataQuery != null) {
									currAggDataQuery.addAggregationDataTimeSlot(currSlot);
								}
								lastSlot = currSlot;
    						}
	        			}
    				}
    			}
    		}
    	}
    	return (AggregationDataQuery[])aggDataQueriesList.toArray(new AggregationDataQuery[aggDataQueriesList.size()]);
	}
	
	/**
	 * Builds the aggregation configuration for one query and fills filtersList with one
	 * LogFilterComputationResult per filter, always starting with the all-records filter at index
	 * 0, which createCompuationResultsFromTimeSlot treats as the log total. It may also create
	 * logStatMgr and sets overflowState.
	 */
	protected LogAggregationConf createLogAggregationConf(ComputationQuery query, ArrayList filtersList, DataReference dataRef, AggregationDataQuery aggDataQuery) throws Exception {
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		long endTimeForExecution = endTime;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(endTime);
		// An end on a whole second is pulled back 1 ms, so 12:00:00.000 gives an execution end of
		// 11:59:59.999.
		if (cal.get(Calendar.MILLISECOND) == 0) {
			endTimeForExecution--;
		}
		boolean goToEnd = false;
		// Applies only without a start reference: when the log's data size exceeds the configured
		// size, the start time is replaced from the configured time period, or with no period the
		// aggregation is told to go to the end of the data.
		if (dataRef == null && getObjectId() != null) {
			String sizeStr = Configuration.getInstance().getPropertiesManager().getProperty("aggregation.sizeStartFromEnd", "");
			if (query.isRunDataOnly()) {
				sizeStr = Configuration.getInstance().getPropertiesManager().getProperty("aggregation.dataOnly.sizeStartFromEnd", "");
			}
			long sizeStartFromEnd = StringUtil.isNotEmpty(sizeStr) ? ZalmerioUtil.getFormattedVolumeSize(sizeStr) : -1;
			if (sizeStartFromEnd >= 0) {
			  	LogInfo info = LogsManager.getInstance().getLogInfo(getObjectId());
			  	if (info != null) {
			  		LogDataInfo logDataInfo = info.getLogDataInfo();
			  		if (logDataInfo != null) {
			  			long size = logDataInfo.getSize();
			  			if (size > sizeStartFromEnd) {
			  				String period = Configuration.getInstance().getPropertiesManager().getProperty("aggregation.sizeStartFromEnd.timePeriod", "");
			  				DateFilter dateFilterFromTimeFrameKey = null;
			  				if (StringUtil.isNotEmpty(period)) {
			  					dateFilterFromTimeFrameKey = DateUtil.getDateFilterFromTimeFrameKey(period, MINUTE_UNIT, false, true);
			  				}
			  				if (dateFilterFromTimeFrameKey != null) {
			  					startTime = System.currentTimeMillis() - dateFilterFromTimeFrameKey.getMinDate().getTime();
			  				}else{
				  				goToEnd = true;
			  				}
			  			}
			  		}
			  	}
			}
		}
		
    	FilterManager fman = lbm.getFilterManager();
    	// Explicit filter ids are used only when calculateFilters is on; otherwise severity saved
    	// searches and, if enabled, severity monitors are registered in the filter manager and
    	// every collection it then holds is used.
    	String[] ids = calculateFilters ? filterIds : null;
    	if (ids == null) {
    		FilterCollection[] severitySavedSearches = SearchHistoryManager.getInstance().getSeverityFilterCollections(null, lbmId, lbm.getRecordMask());
    		if (severitySavedSearches != null) {
    			for (int i = 0; i < severitySavedSearches.length; i++) {
    				fman.addFilterCollection(severitySavedSearches[i]);
    			}
    		}

			boolean useMonitorsInAnalytics = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("computation.useMonitorsInAnalytics", true);
			if (useMonitorsInAnalytics) {
				int monitorMinRisk = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("computation.useMonitorsMinRisk", 0);
				FilterCollection[] severityMonitors = VerifierManager.getInstance().getSeverityFilterCollections(null, lbmId, lbm.getRecordMask(), monitorMinRisk);
				if (severityMonitors != null) {
					// When the log has more monitors than the per-log maximum, none of them are
					// added; a null monitor list together with the global overflow flag records
					// the total overflow instead.
					boolean perLogOverflow = severityMonitors.length > VerifierManager.maxAmountOfMonitorFilterPerLog();
					if (perLogOverflow) {
						overflowState = OverflowState.PER_LOG_OVERFLOW;
					}else {
						for (FilterCollection severityMonitor : severityMonitors) {
							fman.addFilterCollection(severityMonitor);
						}
					}
				} else if (VerifierManager.getInstance().isMonitorAmountOverflowReached()) {
					overflowState = OverflowState.TOTAL_OVERFLOW;
				}
			}

    		List list = fman.getFilterCollections();
    		if (list != null) {
	    		ids = new String[list.size()];
	        	for (int i = 0; i < list.size(); i++) {
	        		FilterCollection filterCol = (FilterCollection)list.get(i);
	        		ids[i] = filterCol.getId();
	        	}
	    	}
    	}
    	
		ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
    	String[] healthTypes = query.getHealthTypes();
    	// Query health types win; otherwise the configured ones are used, and an empty configured
    	// array becomes null.
    	if (healthTypes == null || healthTypes.length == 0) {
    		healthTypes = computeConf.getHealthTypes();
    		if (healthTypes != null && healthTypes.length == 0) {
    			healthTypes = null;
    		}
    	}
 
    	FilterCollection statCol = lbm.getStatisticsFilterCollection();
    	if (statCol == null) {
    		statCol = statisticsFilterCollection;
    	}
    	// Statistics and knowledge are aggregated here only when no dedicated filter collection
    	// exists for them; analytics also needs the analytics configuration to allow this log.
    	boolean useStatisticsFilter = statCol != null;
    	boolean useAggForStatistics =  (lbm.isComputeStatistics() && query.isRunStatistics()) && !useStatisticsFilter;
    	
    	FilterCollection knowledgeCol = lbm.getKnowledgeFilterCollection();
    	if (knowledgeCol == null) {
    		knowledgeCol = knowledgeFilterCollection;
    	}
    	boolean useKnowledgeFilter = knowledgeCol != null;
		boolean useAggForKnowledge = (lbm.isComputeKnowledge() && query.isRunKnowledge()) && !useKnowledgeFilter;

		boolean useAggForAnalytics = (lbm.isComputeAnalytics() && query.isRunAnalytics()) &&
				AnalyticsConfigurationManager.getInstance().canRunAnalytics(lbm);

		ArrayList idsList = new ArrayList();
    	FilterCollection col = new FilterCollection();	
    	col.addFilter(new DefaultAllFilter());
    	col.setId("all");
    	col.setName("All Filter");
    	LogFilterComputationResult allResult = new LogFilterComputationResult(lbm, col, healthTypes);
    	idsList.add("all");
    	filtersList.add(allResult);
    	// Other collections are added only when they have definition units, so filtersList and the
    	// configured filters can hold fewer entries than ids.
    	for (int i = 0; ids != null && i < ids.length; i++) {
    		col = fman.getFilterCollectionById(ids[i]);
        	LogFilterComputationResult fResult = FilterComputationResultHelper.createLogComputation(lbm, col, healthTypes);
        	if (col.haveDefUnits()) {
        		filtersList.add(fResult);
               	idsList.add(ids[i]);
        	}
    	}
    	ids = (String[])idsList.toArray(new String[idsList.size()]);
    	LogAggregationConf conf = new LogAggregationConf();
    	conf.setLogId(getObjectId());
		// The statistics manager is created before the analytics settings are applied, because
		// updateLogAggregationConfWithAnalytics reads its base results.
		if (query.isRunStatistics()) {
			logStatMgr = new LogStatisticsManager(getLbm().getId(), getLbm().getName(), jobStatus);
			logStatMgr.init();
		}
    	conf.setExternalLbm(lbm);
    	conf.setTotal(true);
    	conf.setNumeric(false);
    	conf.setContent(false);
    	updateAggregationDims(conf, query);
    	if (ids != null && ids.length > 0) {
    		updateAggregationFilter(fman, conf, ids);
    	}
    	if (useAggForStatistics) {
    		updateLogAggregationConfWithCols(query, conf);
    	}
		if (useAggForKnowledge) {
			updateLogAggregationConfWithKnowledge(query, conf);
		}else{
			conf.setKnowledge(false);
		}
		if (useAggForAnalytics) {
			updateLogAggregationConfWithAnalytics(query, conf);
		}
    	conf.setExpression(false);
    	conf.setSimilarity(false);
        		
    	// Only the start bound goes into the time rule, since an end of 0 leaves the maximum date
    	// empty; the end bound is given separately through setEndTime.
    	FilterCollection timeRule = getTimeRuleToList(fman, startTime, 0, lbm);
    	if (timeRule != null) {
    		conf.setTimeRule(timeRule);
    	}
    	conf.setEndTime(endTimeForExecution);

		String logType = lbm.getType();
		// The execution watcher is enabled for every non-null log type except the one named
		// GAE_LOG_TYPE.
		if (logType != null && !logType.equals("GAE_LOG_TYPE")) {
			conf.setUseAggregationExecutionWatcher(true);
		}
		// Registering this unit as consumer makes the aggregation call consume with time slots
		// while mgr.aggregate runs.
		conf.setAggDataConsumer(this);
		conf.setAggDataQuery(aggDataQuery);
		conf.setStartRef(dataRef);
		conf.setCpuLimit(query.getCpuLimit());
		conf.setDashboard(true);
		conf.setGoToEnd(goToEnd);
		return conf;
	}
	
	/**
	 * Runs one aggregation query: records the query, resets the cancel flag, builds the
	 * configuration and stores the snapshot consume depends on, then aggregates and returns the
	 * data builder to its earlier position. Results are produced only through consume callbacks.
	 */
	protected void compute0(AggregationDataQuery aggDataQuery, DataReference dataRef, ComputationQuery query, JobStatus jobStatus) throws Exception {
		setQuery(query);
		isCanceled = false;
		if (lbm == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("compute log " + getObjectName());
		}
		if (jobStatus != null) {
			jobStatus.setCurrentStatus("Computing health status for log " + getObjectName());
		}
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
        String computationExecutionId = query.getComputationExecutionId();
        // An empty execution id marks a manual run in both audit lines.
        String manual = computationExecutionId != null && computationExecutionId.length() != 0 ? "" : " (manual)";
        auditWrite("start computing log " + getObjectName() + "(" + getObjectId() + ") " + new Date(startTime) + " - " + new Date(endTime) + manual);
    	lbm.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
    	// The current read position is saved so the finally block can move the data builder back
    	// after the aggregation.
    	DataReference ref = lbm.getLinearDataBuilder().getCurrentReference();

		// Same decisions as in createLogAggregationConf, repeated so the snapshot below can carry
		// them to consume.
		FilterCollection statCol = lbm.getStatisticsFilterCollection();
    	if (statCol == null) {
    		statCol = statisticsFilterCollection;
    	}
    	boolean useStatisticsFilter = statCol != null;
		boolean useAggForStatistics =  (lbm.isComputeStatistics() && query.isRunStatistics()) && !useStatisticsFilter;

		FilterCollection knowledgeCol = lbm.getKnowledgeFilterCollection();
		if (knowledgeCol == null) {
			knowledgeCol = knowledgeFilterCollection;
		}
		boolean useKnowledgeFilter = knowledgeCol != null;
		boolean useAggForKnowledge = (lbm.isComputeKnowledge() && query.isRunKnowledge()) && !useKnowledgeFilter;

		boolean useAggForAnalytics = (lbm.isComputeAnalytics() && query.isRunAnalytics()) &&
				AnalyticsConfigurationManager.getInstance().canRunAnalytics(lbm);

		//------------------------------ execute aggregator ------------------------------------
		ArrayList filtersList = new ArrayList();
		LogAggregationConf conf = createLogAggregationConf(query, filtersList, dataRef, aggDataQuery);
		LogFilterComputationResult[] filtersResult = (LogFilterComputationResult[])filtersList.toArray(new LogFilterComputationResult[filtersList.size()]);
		// The snapshot must exist before aggregation starts, because consume reads conf and the
		// filter results from it.
		logComputationUnitInfo = new LogComputationUnitInfo();
		logComputationUnitInfo.conf = conf;
		logComputationUnitInfo.filtersResult = filtersResult;
		logComputationUnitInfo.useAggForStatistics = useAggForStatistics;
		logComputationUnitInfo.useAggForKnowledge = useAggForKnowledge;
		logComputationUnitInfo.useAggForAnalytics = useAggForAnalytics;
		if (logStatMgr != null) {
			logStatMgr.init();
		}
		try {
			// Assigned under the monitor so cancel, which stops mgr under the same monitor, sees
			// the new manager.
			synchronized (this) {
				mgr = new AggregationManager(conf);
			}
			mgr.init();
			runAggregation(conf, jobStatus);
		}finally {
			// Failures to return to the saved position are ignored so they cannot hide an
			// aggregation exception.
			if (ref != null) {
				try {
					lbm.getLinearDataBuilder().goTo(ref);
				}catch (Exception e) {
				}
			}
		}
		// The finishing audit counts configured filters by the monitor and saved-search id
		// prefixes and notes any overflow state.
		if (conf.getFilters() != null) {
			List<String> filterCollections =  Arrays.asList(conf.getFilters());
			long countMonitors = filterCollections.stream().filter(f -> f != null && f.startsWith("XPLG_MONITOR_")).count();
			long countSearch = filterCollections.stream().filter(f -> f != null && f.startsWith("XPLG_SAVED_SEARCH_")).count();
			auditWrite("finished computing log " + getObjectName() + "(" + getObjectId() + ") " + new Date(startTime) + " - " + new Date(endTime) + manual + ", saved search filters: " + countSearch +", monitor filters :" + countMonitors + (overflowState != null && overflowState != OverflowState.OK ?" , " + overflowState.name() + " was reached ":""));
		} else{
			auditWrite("finished computing log " + getObjectName() + "(" + getObjectId() + ") " + new Date(startTime) + " - " + new Date(endTime) + manual);
		}
	}
	
	@Override
	public void consume(AggregationDataResponse response) {
		if (response == null || isCanceled) {
			return;
		}
		AggregationDataTimeSlot[] aggDataTimeSlots = response.getAggregationDataTimeSlots();
		long lastRecordDate = response.getLastRecordDate();
		long lastRecordReadTime = response.getLastReadTime();
		DataReference dataRef = response.getDataRef();
		for (int i = 0; i < aggDataTimeSlots.length; i++) {
		
			if (aggDataTimeSlots[i].isHasData()) {
				ComputationResults result = createCompuationResultsFromTimeSlot(aggDataTimeSlots[i], lastRecordDate, lastRecordReadTime, dataRef);
				if (result != null) {
					long endTime = result.getEndTime();
					long curr = System.currentTimeMillis();
					long age = curr - endTime;
					if (useExecutionResultsForAlert) {
						if (maxComputationAgeForAlert != -1 && age > maxComputationAgeForAlert) {
							useExecutionResultsForAlert = false;
						}
					}
					if (useExecutionResultsForCacheUpdate) {
						if (maxComputationAgeForQuickCacheUpdate != -1 && age > maxComputationAgeForQuickCacheUpdate) {
							useExecutionResultsForCacheUpdate = false;
						}
					}
					if (!useExecutionResultsForAlert && !useExecutionResultsForCacheUpdate) {
						computationExecutionResults.clear();
					}else{
						computationExecutionResults.add(result);
					}
				}
			}else{
				ComputationQuery query = (ComputationQuery)getQuery().clone();
				query.setStartTime(aggDataTimeSlots[i].getStartTime());
				query.setEndTime(aggDataTimeSlots[i].getEndTime());
				createEmptyResult(query, jobStatus, aggDataTimeSlots[i].isDirty(), aggDataTimeSlots[i].isComplete(), false);
			}
		}
	}
	
	/**
	 * Builds one LogComputationResults for a slot from the shared aggregation output: totals and
	 * over-time buckets per filter, then knowledge, analytics and optional anomaly results, and
	 * finally saves it whole or split into clean and dirty parts. The query field supplies steps,
	 * and mgr and logComputationUnitInfo must still be set.
	 */
	protected ComputationResults createCompuationResultsFromTimeSlot(AggregationDataTimeSlot aggDataTimeSlot, long lastRecordDate, long lastRecordReadTime, DataReference dataRef) {
		LogComputationResults result = new LogComputationResults();
		ComputationQuery query = (ComputationQuery)getQuery().clone();
		result.setId(getObjectId());
		result.setName(getObjectName());
		result.setSteps(query.getSteps());
		result.setType(getObjectType());
		result.setSavedData(false);
		long startTime = aggDataTimeSlot.getStartTime();
		// Slot bounds are snapped to step boundaries by DateUtil and the end then pulled back 1 ms
		// if it lands on a whole second.
		startTime = DateUtil.getStartTimeByStep(startTime, query.getSteps());
		long endTime = aggDataTimeSlot.getEndTime();
		endTime = DateUtil.getEndTimeByStep(endTime, query.getSteps());
		endTime = updateEndTime(endTime);
		query.setStartTime(startTime);
	    query.setEndTime(endTime);
	    boolean isComplete = aggDataTimeSlot.isComplete();
	    if (log.isDebugEnabled()) {
	    	log.debug("compute " + getObjectName() + " from aggregation data time slot "  +  sdf.format(new Date(startTime)) + " - " + sdf.format(new Date(endTime)));
	    }
		ExecutionResult execResult = ExecutionResult.generateFromComputationResults(result);
		LogAggregationConf conf = logComputationUnitInfo.conf;
		LogFilterComputationResult[] filtersResult = logComputationUnitInfo.filtersResult;
		// Each filter result is copied so this slot starts from the template's state; the copies
		// replace the array entries, so the next slot copies these.
		for (int i = 0; i < filtersResult.length; i++) {
			filtersResult[i] = filtersResult[i].copy();
		}
    	boolean useAggForStatistics = logComputationUnitInfo.useAggForStatistics;
    	boolean useAggForKnowledge = logComputationUnitInfo.useAggForKnowledge;
		boolean useAggForAnalytics = logComputationUnitInfo.useAggForAnalytics;

    	try {
    		TimeFramesAggregatorResults timeFramesResults = mgr.getTag().getTimeResult();
			ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
			// loads the execution info into executionInfos
			getExecutionInfo(compExecQuery);
			// Dirty executions overlapping this slot are removed before its new result is
			// recorded.
			LogComputationHelper.removeDirtyExecutions(compExecQuery, startTime, endTime, false, executionInfos, false);
			// The last record date moves the clean and dirty boundaries used below to split this
			// slot.
			computationInfo = updateComputationInfo(query, lastRecordDate);
	        TimeFrameAggregatorResult[] allResults = null;
	        TimeFrameAggregatorResult[] results = null;
			ComputationResults allTotalResults = null;
			List filterResultsList = new LinkedList();
			
			for (int i = 0; filtersResult != null && i < filtersResult.length; i++) {
				String filterId = filtersResult[i].getFilterId();
				if (filterId == null) {
					filterId = "";
				}
				// The all and granularity arrays are fetched once and shared by every filter; the
				// granularity is the one updateAggregationDims chose from the query steps.
				if (allResults == null) {
					allResults = timeFramesResults.getTimeFrameResults("all");
				}
				if (allResults != null && allResults.length > 0) {
					addGlobalTimeFrameResults(filtersResult[i], allResults, filterId, mgr, startTime, endTime);
				}
				if (conf.isMinDis()) {
					if (results == null && timeFramesResults != null) {
						results = timeFramesResults.getTimeFrameResults("minute");
					}
					// Aggregated data is removed as it is read only when statistics are not
					// aggregated, because computeStatistics0 reads the same time frames later.
					addTimeFrameResults(filtersResult[i], results, filterId, mgr, startTime, endTime, query.getSteps(), !useAggForStatistics);
				}else if (conf.isHourDis()) {
					if (results == null && timeFramesResults != null) {
						results = timeFramesResults.getTimeFrameResults("hour");
					}
					addTimeFrameResults(filtersResult[i], results, filterId, mgr, startTime, endTime, query.getSteps(), !useAggForStatistics);
				}else if (conf.isDayDis()) {
					if (results == null && timeFramesResults != null) {
						results = timeFramesResults.getTimeFrameResults("day");
					}
					addTimeFrameResults(filtersResult[i], results, filterId, mgr, startTime, endTime, query.getSteps(), !useAggForStatistics);
				}
				ComputationResults r = filtersResult[i].calculate();
				if (r != null) {
					r.setSteps(query.getSteps());
					// Index 0 is the all-records filter and becomes the log total; other filters
					// join as members only when their overall weight is at least 0.
					if (i > 0) {
						if (r.getAllResult() != null && r.getAllResult().getWeight() >= 0) {
							result.addMemeberResult(r);
							filterResultsList.add(r);
						}
					}else{
						allTotalResults = r;
					}
					// The result start moves back to the earliest filter start found, or takes it
					// when the slot start is 0.
					if (startTime == 0 || r.getStartTime() > 0 && r.getStartTime() < startTime) {
						startTime = r.getStartTime();
					}
				}
			}
			ComputationResults[] filterResults = (ComputationResults[])filterResultsList.toArray(new ComputationResults[filterResultsList.size()]);
			// Filtered, knowledge and analytics event counts are computed over all filters and
			// copied into the total's buckets before the log result is built from that total.
			ComputationResults allFilterEvents = ComputationHelper.createAllFilterEventsResults(query, allResults, results, mgr, ignoreEmptyResults);
			updateAllResultWithAllEvents(allTotalResults, allFilterEvents);
			ComputationResults allKnowledgeEvents = ComputationHelper.createAllKnowledgeEventsResults(query, allResults, results, mgr, ignoreEmptyResults);
			updateAllResultWithAllKnowledgeEvents(allTotalResults, allKnowledgeEvents);
			ComputationResults allAnalyticsEvents = ComputationHelper.createAllAnalyticsEventsResults(query, allResults, results, mgr);
			updateAllResultWithAllAnalyticsEvents(allTotalResults, allAnalyticsEvents);
			// The log's buckets are created from the total first, since member merging only
			// updates buckets that already exist.
			updateLogComputationResultsFromAllTotal(result, allTotalResults);
			if (filterResults != null) {
				for (int i = 0; i < filterResults.length; i++) {
					updateLogComputationResultsFromMemberResults(result, filterResults[i]);
				}
			}
			if (useAggForKnowledge) {
				ComputationResults[] knowledgeCompResults = computeKnowledge0(conf, query, timeFramesResults, result);
				if (knowledgeCompResults != null) {
					for (int i = 0; i < knowledgeCompResults.length; i++) {
						knowledgeCompResults[i].setSteps(query.getSteps());
						result.addMemeberResult(knowledgeCompResults[i]);
						updateLogComputationResultsFromMemberResults(result, knowledgeCompResults[i]);
					}
				}
			}
			if (useAggForAnalytics) {
				ComputationResults[] analyticsCompResults = computeAnalytics0(conf, query, timeFramesResults, result, "ERROR");
				if (analyticsCompResults != null) {
					for (int i = 0; i < analyticsCompResults.length; i++) {
						analyticsCompResults[i].setSteps(query.getSteps());
						result.addMemeberResult(analyticsCompResults[i]);
						updateLogComputationResultsFromMemberResults(result, analyticsCompResults[i]);
					}
				}
			}
			// The global logic definition makes the log's overall result the maximum weight of its
			// parts when updateData recalculates.
			LogicDefData logicDef = new LogicDefData("global", "maxWeight");
			result.setLogicDef("global", logicDef);
			result.updateData();
			result.setStartTime(startTime);
			result.setEndTime(endTime);
			result.setExecutionTime(System.currentTimeMillis());
			result.setDataReadTime(lastRecordReadTime);
			// Anomaly results are merged last, after statistics have run on the same time frames.
			if (useAggForStatistics) {
				computeStatistics0(conf, query, null, timeFramesResults);
				if (logStatMgr != null) {
					logStatMgr.run();
					LogStatisticsManager.AnomalyComputationResponse anomalyCompResponse = logStatMgr.createAnomalyComputationResults(startTime, endTime, query.getSteps());
					if (anomalyCompResponse != null) {
						HashMap anomalyComputationResults = anomalyCompResponse.getAnomalyComputationResults();
						computedStatisticsLogics = anomalyCompResponse.getStatisticsComputationLogics();
						if (anomalyComputationResults != null && !anomalyComputationResults.isEmpty()) {
							result = LogComputationHelper.updateWithAnomalyComputationResults(anomalyComputationResults, result);
						}
					}
				}
			}
    	}finally{
    		// The aggregation's execution status is recorded even when result building throws.
    		if (mgr != null) {
    			execResult.setExecutionStatus(mgr.getExecStatus());
    		}
    	}
		if (result != null) {
			String computationExecutionId = query.getComputationExecutionId();
			boolean manualExecution = computationExecutionId == null || computationExecutionId.length() == 0;
			long lastCleanExecution = computationInfo != null ? computationInfo.getLastCleanExecution() : -1;
			// The whole slot is saved as one clean execution with the data store, when no clean
			// boundary exists, or when the boundary is at or after the end; otherwise it is split.
			// Example: slot 10:00:00.000 to 10:59:59.999 with clean boundary 10:30:00.000 gives a
			// clean part ending 10:29:59.999 and a dirty part from 10:30:00.000.
			if (useDataStore || lastCleanExecution == -1 || lastCleanExecution >= endTime) {
				execResult.setStartTime(startTime);
				execResult.setEndTime(endTime);
				execResult.setManual(manualExecution);
				if (result.isEmpty()) {
					execResult.setEmpty(true);
				}
				saveAndUpdate(result, dataRef, execResult, isComplete, startTime, endTime, false);
			}else{
				// Parts of 1 ms or less are not saved.
				if (lastCleanExecution - startTime > 1) {
					long cleanResultsEndTime = lastCleanExecution;
					if (cleanResultsEndTime % 1000 == 0) {
						cleanResultsEndTime--;
					}
					LogComputationResults cleanLogResults = (LogComputationResults)result.getResultsByTime(startTime, cleanResultsEndTime);
					ExecutionResult cleanExecResult = (ExecutionResult)execResult.clone();
					cleanExecResult.setStartTime(startTime);
					cleanExecResult.setEndTime(cleanResultsEndTime);
					cleanExecResult.setManual(manualExecution);
					if (cleanLogResults.isEmpty()) {
						cleanExecResult.setEmpty(true);
					}
					saveAndUpdate(cleanLogResults, dataRef, cleanExecResult, false, startTime, cleanResultsEndTime, false);
				}
				if (endTime - lastCleanExecution > 1) {
					LogComputationResults dirtyLogResults = (LogComputationResults)result.getResultsByTime(lastCleanExecution, endTime);
					dirtyLogResults.updateData();
					ExecutionResult dirtyExecResult = (ExecutionResult)execResult.clone();
					dirtyExecResult.setStartTime(lastCleanExecution);
					dirtyExecResult.setEndTime(endTime);
					dirtyExecResult.setDirty(true);
					// Recording dirty output makes compute keep the metadata snapshot for the next
					// run.
					hasDirtyResults = true;
					dirtyExecResult.setManual(manualExecution);
					if (dirtyLogResults.isEmpty()) {
						dirtyExecResult.setEmpty(true);
					}
					saveAndUpdate(dirtyLogResults, dataRef, dirtyExecResult, false, lastCleanExecution, endTime, false);
				}
			}
    	}
		return result;
	}
	
	/**
	 * Refreshes the dashboard cache for this log over the given range; the empty flag is not used.
	 */
	protected void updateCache0(long startTime, long endTime, boolean empty) {
		if (lbm != null) {
			String lbmId = getObjectId();
			HashSet set = new HashSet();
	        set.add(lbmId);
	        DashboardDataManager.getInstance().updateCache(new DashboardUpdateCacheQuery(set, startTime, endTime));
		}
	}
	
	/**
	 * Quick path: the results collected in this run are merged and pushed to the dashboard and
	 * analytics caches. Otherwise the whole log cache is rebuilt. In a cluster the log manager is
	 * also updated with the merged result, which is null on the rebuild path. With no collected
	 * results the method returns before the cluster update.
	 */
	protected void updateCache() {
		ComputationResults result = null;
		if (useExecutionResultsForCacheUpdate) {
			ComputationResults[] results =
				(ComputationResults[])computationExecutionResults.toArray(new ComputationResults[computationExecutionResults.size()]);
			if (results.length <= 0) {
				return;
			}
			result = results[0];
			if (results.length > 1) {
				ComputationResults[] resultsToMerge = new ComputationResults[results.length - 1];
				System.arraycopy(results, 1, resultsToMerge, 0, resultsToMerge.length);
				result = result.mergeResults(resultsToMerge);
			}
			updateCache(result);
		}else{
			DashboardUpdateCacheQuery query = new DashboardUpdateCacheQuery();
			HashSet<String> logsIds = new HashSet<String>();
			logsIds.add(getObjectId());
			query.setLogsIds(logsIds);
			DashboardDataManager.getInstance().updateLogCache(query);
			EnhancementsBridgeServiceHelper.updateAnalyticsLogCache(query);
		}
		if (Configuration.getInstance().isCluster()) {
			String objectType = getObjectType();
			if (objectType != null && objectType.equals("Log")) {
				String objectId = getObjectId();
				if (objectId != null && objectId.length() > 0) {
					LogsManager logsManger = LogsManager.getInstance();
					LogManager logManager = logsManger.getLogManager(objectId);
					if (logManager != null) {
						logManager.updateFromComputationResults(objectId, result);
					}
				}
			}
		}
	}
	
	protected void updateCache(ComputationResults result) {
		DashboardUpdateCacheQuery dashboardUpdateCacheQuery = new DashboardUpdateCacheQuery(result);
		DashboardDataManager.getInstance().updateLogCache(dashboardUpdateCacheQuery);
		EnhancementsBridgeServiceHelper.updateAnalyticsLogCache(dashboardUpdateCacheQuery);
	}
	
	/**
	 * Floors both bounds to five minutes, for example start 10:07:30.000 becomes 10:05:00.000 and
	 * end 11:59:59.999 becomes 11:55:00.000, and then adjusts the start from execution info.
	 */
	protected ComputationQuery updateQuery(ComputationQuery query, boolean logChanged) {
		long startTime = query.getStartTime();
		if (startTime % MS_TO_ROUND > 0) {
			long roundedStartTime = startTime - (startTime % MS_TO_ROUND );
			query.setStartTime(roundedStartTime);
		}
		long endTime = query.getEndTime();
		if (endTime % MS_TO_ROUND > 0) {
			long roundedEndTime = endTime - (endTime % MS_TO_ROUND );
			query.setEndTime(roundedEndTime);
		}
		return updateQueryFromComputationInfo(query, logChanged);
	}
	
	/**
	 * Changes only monitor runs and always works on a clone. For an unchanged log the start moves
	 * up to the last dirty execution and null is returned when nothing remains. For a changed log
	 * whose dirty boundary is past the clean one, the start moves back to the clean boundary, for
	 * example clean 10:00, dirty 10:30 and start 09:00 give a start of 10:00, so the dirty tail is
	 * recomputed.
	 */
	protected ComputationQuery updateQueryFromComputationInfo(ComputationQuery query, boolean logChanged) {
		ComputationQuery q = (ComputationQuery)query.clone();
		if (q.isRunFromMonitor()) {
			long startTime = q.getStartTime();
			long lastDirtyExecution = getExecutionInfo().getLastDirtyExecution();
			long lastCleanExecution = getExecutionInfo().getLastCleanExecution();
			if (!logChanged) {
				// A boundary stored as x.999 is moved to the next whole second before comparing.
				if (lastDirtyExecution % 1000 == 999) {
					lastDirtyExecution++;
				}
				if (startTime < lastDirtyExecution) {
					q.setStartTime(lastDirtyExecution);
				}
				if (q.getEndTime() - q.getStartTime() < 1) {
					return null;
				}
			}else{
				if (lastDirtyExecution > lastCleanExecution && lastCleanExecution != -1) {
					if (startTime < lastCleanExecution) {
						if (lastCleanExecution % 1000 == 999) {
							lastCleanExecution++;
						}
						q.setStartTime(lastCleanExecution);
					}	
				}
			}
		}
		return q;
	}
	
	/**
	 * Pulls an end on a whole second back 1 ms, so 11:00:00.000 becomes 10:59:59.999, while
	 * 10:59:59.999 stays as it is.
	 */
	protected long updateEndTime(long endTime) {
		if (endTime % 1000 == 0) {
			endTime--;
		}
		return endTime;
	}

	/**
	 * Reports a change unless a stored metadata file exists and equals the wrapper's current
	 * metadata; a manual run (query field not from a monitor) also counts as changed when the
	 * window has missing runtimes, so manual gaps are always aggregated.
	 */
	protected boolean logChanged() {
		boolean result = true;
		if (useMetaData && dsWrapper != null) {
			String dsName = getObjectId();
			if (dsName != null) {
				dsName = ZalmerioUtil.replaceSpecialCharecters(dsName) + ".meta";
				File logComputationBaseDir = getBaseDir();
				File f = new File(logComputationBaseDir, dsName);
				if (f.exists()) {
					DataSourceMetaData dsMetaData = MetaDataReader.readMetaData(f);
					if (dsMetaData != null) {
						DataSourceMetaData lastDsMetaData = dsWrapper.getMetaData();
						if (lastDsMetaData != null) {
							result = !dsWrapper.metaDatasEqual(lastDsMetaData, dsMetaData);
						}
					}
				}
			}
			if (!result && !query.isRunFromMonitor()) {
				ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
				List list = ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), getExecutionInfo(compExecQuery), 0);
				if (list != null && !list.isEmpty()) {
					result = true;
				}	
			}
		}
		return result;
	}
	
	/**
	 * Always true in this class, so the unchanged-log shortcut in compute depends only on
	 * logChanged.
	 */
	protected boolean hasData() {
		return true;
	}
	
	/**
	 * Records an empty execution for a range with no data; does nothing when the data store is
	 * used. A clean empty range also advances the computation info, using the range end as the
	 * last record date.
	 */
	protected void createEmptyResult(ComputationQuery query, JobStatus jobStatus, boolean isDirty, boolean isComplete, boolean saveExecutionInfo) {
		if (useDataStore) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("compute log " + getObjectName());
		}
		if (jobStatus != null) {
			jobStatus.setCurrentStatus("Computing (empty) health status for log " + getObjectName());
		}
		LogComputationResults result = createBasicResults();
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		LogComputationHelper.removeDirtyExecutions(compExecQuery, startTime, endTime, true, executionInfos, false);
		ExecutionResult execResult = ExecutionResult.generateFromComputationResults(result);
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setDirty(isDirty);
		if (isDirty) {
			hasDirtyResults = true;
		}
		execResult.setEmpty(true);
		execResult.setErrorMessage(getErrorMessage(startTime, endTime));
		String computationExecutionId = query.getComputationExecutionId();
		boolean manualExecution = computationExecutionId == null || computationExecutionId.length() == 0;
		execResult.setManual(manualExecution);
		if (!isDirty) {
			computationInfo = updateComputationInfo(query, endTime);
		}
		saveAndUpdate(result, null, execResult, false, startTime, endTime, saveExecutionInfo);
	}

	/**
	 * Null here, so empty executions carry no error message unless a subclass supplies one.
	 */
	public String getErrorMessage(long startTime, long endTime){
		return null;
	}
	
	protected LogComputationResults createEmptyResults() {
		return new LogComputationResults();
	}
	
	/**
	 * Uses the full object id and the query field's steps, so the query field must be set before
	 * empty results are built.
	 */
	protected LogComputationResults createBasicResults() {
		LogComputationResults result = createEmptyResults();
		result.setId(getFullObjectId());
		result.setName(getObjectName());
		result.setSteps(query.getSteps());
		result.setType(getObjectType());
		result.setSavedData(false);
		return result;
	}
	
	/**
	 * Merges one member's results into the log result. Buckets are matched by a start-end key,
	 * problem counts are added, and for each result type the log keeps the higher weight, per
	 * bucket and overall. Example: a bucket with ERROR weight 3 and a member ERROR weight 5 gets a
	 * new ERROR result of weight 5 under the log's id.
	 */
	public static void updateLogComputationResultsFromMemberResults(LogComputationResults logResults, ComputationResults memberResults) {
		if (logResults == null || memberResults == null) {
			return;
		}
		HashMap allMemberOverTime = new HashMap();
		ComputationResults[] memberOverTime = memberResults.getResultsOverTime();
		for (int i = 0; i < memberOverTime.length; i++) {
			String time = memberOverTime[i].getStartTime() + "-" + memberOverTime[i].getEndTime();
			allMemberOverTime.put(time, memberOverTime[i]);
		}
		ComputationResults[] logOverTime = logResults.getResultsOverTime();
		ComputationResults overTimeResults;
		for (int i = 0; i < logOverTime.length; i++) {
			String time = logOverTime[i].getStartTime() + "-" + logOverTime[i].getEndTime();
			overTimeResults = (ComputationResults)allMemberOverTime.get(time);
			if (overTimeResults != null) {
				logOverTime[i].setTotalProblems(logOverTime[i].getTotalProblems() + overTimeResults.getTotalProblems());
				ComputationResult[] results = overTimeResults.getResults();
				if (results != null) {
					for (int j = 0; j < results.length; j++) {
						ComputationResult result =  logOverTime[i].getResultByType(results[j].getType());
						if (result ==  null || result.getWeight() < results[j].getWeight()) {
							ComputationResult r = createComputationResult(logResults.getId(), results[j].getType(), results[j]);
							logOverTime[i].addComputationResult(r);
						}
						ComputationResult globalResult =  logResults.getResultByType(results[j].getType());
						if (globalResult ==  null || globalResult.getWeight() < results[j].getWeight()) {
							ComputationResult r = createComputationResult(logResults.getId(), results[j].getType(), results[j]);
							logResults.addComputationResult(r);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies only weight and time range into a new result with the given id and type and the
	 * maxWeight logic.
	 */
	public static ComputationResult createComputationResult(String id, String type, ComputationResult r) {
		ComputationResult result = new ComputationResult();
		result.setId(id);
		result.setType(type);
		result.setComputationLogicType("maxWeight");
		result.setWeight(r.getWeight());
		result.setStartTime(r.getStartTime());
		result.setEndTime(r.getEndTime());
		return result;
	}
	
	/**
	 * Creates one log bucket per over-time bucket of the all-filter total; member merging and
	 * event-count updates rely on these buckets existing first.
	 */
	public static void updateLogComputationResultsFromAllTotal(LogComputationResults logResults, ComputationResults allTotalResults) {
		if (allTotalResults != null) {
			ComputationResults[] allTotalOverTimeResults = allTotalResults.getResultsOverTime();
			if (allTotalOverTimeResults != null && allTotalOverTimeResults.length > 0) {
				LogComputationResults logOverTimeResults = null;
				for (int i = 0; i < allTotalOverTimeResults.length; i++) {
					logOverTimeResults = new LogComputationResults();
					logOverTimeResults.setId(logResults.getId());
					logOverTimeResults.setName(logResults.getName());
					logOverTimeResults.setType(logResults.getType());
					logOverTimeResults.updateValuesFromComputationResults(allTotalOverTimeResults[i]);
					logResults.addComutationResultsOverTime(logOverTimeResults);
				}
			}
		}
	}
	
	/**
	 * The directory is resolved once, from the execution query for the current object id, and
	 * cached.
	 */
	protected File getBaseDir() {
		if (baseDir == null) {
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
			baseDir = compExecMgr.getBaseDir(compExecQuery);
		}
		return baseDir;
	}
	
	protected String getObjectType() {
		return "Log";
	}
	
	protected String getObjectId() {
		if (lbm != null) {
			return lbm.getId();
		}
		return lbmId;
	}
	
	/**
	 * The name is looked up once and cached; a lookup error stores the id as the name, while a
	 * missing module member leaves the name null.
	 */
	protected String getObjectName() {
		if (lbm != null) {
			return lbm.getName();
		}
		if (lbmName == null) {
			try {
				ModuleMember mm = SiteManagment.getInstance().getModuleMember(lbmId);
				if (mm != null) {
					lbmName = mm.getName();
				}
			}catch (Exception e) {
				lbmName = lbmId;
			}
		}
		return lbmName;
	}
	
	protected String getFullObjectId() {
		return getObjectId();
	}
	
	/**
	 * Data-store path: the results-time guard runs first and may drop the result and stop the
	 * computation; only non-empty results are written, and the execution result is not used.
	 * Otherwise the execution-info path stores it.
	 */
	protected void saveAndUpdate(ComputationResults result, DataReference sourceDataRef, ExecutionResult execResult, boolean isComplete, long startTime, long endTime, boolean saveExecutionInfo) {
		if (useDataStore) {
			if (!checkResultsTimes(result, false)) {
				return;
			}
			ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
			if (!result.isEmpty()) {
				save((LogComputationResults)result, sourceDataRef, compExecQuery, isComplete, startTime, endTime, getObjectId());
			}
		}else{
			saveAndUpdate0(result, sourceDataRef, execResult, startTime, endTime, saveExecutionInfo);
		}
	}
	
	/**
	 * Records the execution, saves a non-empty result in a directory named by the execution id,
	 * then merges executions and updates the aggregated results, marking dirty data as type 2 and
	 * clean data as type 1.
	 */
	protected void saveAndUpdate0(ComputationResults result, DataReference sourceDataRef, ExecutionResult execResult, long startTime, long endTime, boolean saveExecutionInfo) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		updateComputationExecutionQuery(compExecQuery);
		File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
		long executionTime = System.currentTimeMillis();
		execResult.setExecutionTime(executionTime);
		ExecutionInfo execInfo = getExecutionInfo(compExecQuery);
		compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);
		if (!result.isEmpty()) {
			String executionId = execResult.getExecutionId();
			result.save(logComputationBaseDir, String.valueOf(executionId));
		}
		int dataType = execResult.isDirty() ? 2 : 1;
		
		LogComputationHelper.mergeComputationExecutions(query, compExecQuery, dataType, execInfo, false);
		LogComputationHelper.updateCompResultsAgg(compExecQuery, startTime, endTime, dataType, result, logStatMgr, computedStatisticsLogics, jobStatus, executionInfos, false, getObjectId());
	}

	/**
	 * Writes a non-empty result through the shared writer, creating it if compute did not;
	 * needToCommit is set only after a successful write, so a failed write is logged and not
	 * committed.
	 */
	protected void save(LogComputationResults logResults, DataReference sourceDataRef, ComputationExecutionQuery compExecQuery, boolean isComplete, long startTime, long endTime, String objectId) {
		if (!logResults.isEmpty()) {
			if (writer == null) {
				ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
				File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
				ComputationResultsPersistencyFactory factory = new ComputationResultsPersistencyFactory();
				writer = (ComputationResultsFileWriter)factory.getDataWriter();
				writer.setObjectId(getObjectId());
				factory.setObjectType(getObjectType());
				FileHandlerRequest fileHandlerRequest = new FileHandlerRequest();
				fileHandlerRequest.setDirectory(logComputationBaseDir.getAbsolutePath());
				fileHandlerRequest.setWrite();
				writer.setRequest(fileHandlerRequest);
				writer.init();
			}
			try {
				writer.addComputationResults(logResults, sourceDataRef, isComplete, createComputationExecutionQuery(), timeZoneId);
				needToCommit = true;
			}catch (Exception e) {
				log.error("Failed to write log computation results of " + getObjectName() + " (" + getObjectId() +")", e);
			}
		}
	}
	
	/**
	 * Guards against data whose dates keep going backwards. A result is recorded only when it is
	 * the first, when its start is earlier than the last recorded start, or right after such a
	 * drop. Example: starts 10:00, 10:05, 09:00, 11:00, 12:00 record 10:00, 09:00 and 11:00. At
	 * most once per check interval, or when forced, the entries recorded within the last time unit
	 * are counted, and reaching the threshold stops the computation and returns false.
	 */
	protected boolean checkResultsTimes(ComputationResults logResults, boolean forceCheck) {
		if (resultsTimesCheckInterval == -1) {
			return true;
		}
		long curr = System.currentTimeMillis();
		if (logResults != null) {
			LogComputationResultsInfo logComputationResultsInfo =  new LogComputationResultsInfo();
			logComputationResultsInfo.readTime = curr;
			logComputationResultsInfo.dataStartTime = logResults.getStartTime();
			LogComputationResultsInfo lastInfo = lastResults.size() > 0 ? lastResults.getLast() : null;
			if (lastInfo == null || forceInsertNextResult || lastInfo.dataStartTime > logComputationResultsInfo.dataStartTime) {
				lastResults.add(logComputationResultsInfo);
				if (lastInfo != null) {
					if (lastInfo.dataStartTime > logComputationResultsInfo.dataStartTime) {
						forceInsertNextResult = true;
					}else{
						forceInsertNextResult = false;
					}
				}
				// The oldest entry is removed so the history never exceeds its cap.
				if (lastResults.size()> maxLastResultsSize) {
					lastResults.pop();
				}
			}
		}
		if (lastResultsTimesCheck == -1) {
			lastResultsTimesCheck = curr;
		}
		if (forceCheck || curr - lastResultsTimesCheck > resultsTimesCheckInterval) {
			int numberOfResultsInReadTimeInterval = 0;
			long minReadTime = curr - maxNumberOfUnorderedResultsTimeUnit;
			Iterator<LogComputationResultsInfo> it = lastResults.iterator();
			LogComputationResultsInfo info;
			while (it.hasNext()) {
				info = it.next();
				// The check time is updated only while entries are examined, so an empty history
				// is checked again on the next call.
				lastResultsTimesCheck = curr;
				if (info.readTime >= minReadTime) {
					numberOfResultsInReadTimeInterval++;
					if (numberOfResultsInReadTimeInterval >= maxNumberOfUnorderedResultsPerTimeUnit) {
						stopComputation();
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Stops this object for good by writing the disabled marker that compute tests first, then
	 * cancels the running aggregation.
	 */
	protected void stopComputation() {
		File baseDir = getBaseDir();
		if (baseDir != null) {
			File computationDisabledFile = new File(baseDir, COMPUTATION_DISABLED_FILE_NAME);
			if (!computationDisabledFile.exists()) {
				try {
					computationDisabledFile.createNewFile();
				}catch (IOException e) {
					log.error("Failed to create computation disabled file " + computationDisabledFile, e);
				}
			}
		}
		cancel();
		log.error("Stopping computation of " + getObjectId() + " due to alternating event dates");
	}
	
	/**
	 * Builds a jobs system alert of level 2 whose key includes the object id, so repeated alerts
	 * for one log share a key.
	 */
	protected void sendAnalyticsErrorAlert() {
		String key = "logComputation_tooFrequentResultTimesAlterations_" + getObjectId();
		String policyId = "monitor_jobs_policy";
		String subject = "Critical log analytics failure - possible wrong date pattern of log " + getObjectId();
		String message = "Date of log " + getObjectId() + " alternates too frequently";
		SystemAlert alert = new SystemAlert(SystemAlertsManager.SystemAlertsTypes.JOBS, key, policyId, "DefaultSystemAlertsTemplate", 2, "COMPUTATION", message);
		HashMap<String, Object> extraData = new HashMap<>();
		extraData.put("ALERT_SUBJECT", subject);
		extraData.put("ALERT_CONTENT", message);
		alert.setExtraData(extraData);	
		SystemAlertsManager.getInstance().addAlert(alert);
	}
	
	/**
	 * Stored infos written before version 1 are upgraded first, then every cached info is rebuilt.
	 */
	protected void updateExecutionInfo(ComputationExecutionQuery compExecQuery) {
		ExecutionInfo executionInfo = getExecutionInfo(compExecQuery);
		if (executionInfo != null) {
			if (executionInfo.getLastExecutionId() > 0 && executionInfo.getVersion() < 1) {
				LogComputationHelper.upgradeToVersion1(compExecQuery, executionInfos);
			}
			LogComputationHelper.reconrstructExecutionInfos(compExecQuery, executionInfos);
		}
	}
	
	/**
	 * Execution type 1 for this log; subclasses can extend the query through
	 * updateComputationExecutionQuery.
	 */
	protected ComputationExecutionQuery createComputationExecutionQuery() {
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Log", getObjectId(), null);
		updateComputationExecutionQuery(compExecQuery);
		return compExecQuery;
	}
	
	protected ExecutionInfo getExecutionInfo() {
		ComputationExecutionQuery compExecQuery = createComputationExecutionQuery();
		return getExecutionInfo(compExecQuery);
	}
	
	/**
	 * Missing infos are replaced by a new ExecutionInfo(false) and cached, so saveExecutionInfos
	 * later writes them like any loaded info.
	 */
	protected ExecutionInfo getExecutionInfo(ComputationExecutionQuery compExecQuery) {
		ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper)executionInfos.get(compExecQuery.getKey());
		if (execInfoWrapper == null) {
			ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
			ExecutionInfo execInfo = compExecMgr.getExecutionInfo(compExecQuery);
			if (execInfo == null) {
				execInfo = new ExecutionInfo(false);
			}
			File baseDir = compExecMgr.getBaseDir(compExecQuery);
			execInfoWrapper = new ExecutionInfoWrapper(compExecQuery.getKey(), execInfo, baseDir);
			executionInfos.put(compExecQuery.getKey(), execInfoWrapper);
		}
		return execInfoWrapper.getExecInfo();
	}
	
	protected void saveExecutionInfos() {
		Iterator it = executionInfos.values().iterator();
		ExecutionInfoWrapper execInfoWrapper = null;
		while (it.hasNext()) {
			execInfoWrapper = (ExecutionInfoWrapper)it.next();
			execInfoWrapper.save();
		}
	}
	
	/**
	 * Returns false when no writer exists or the commit throws; the error is only logged.
	 */
	protected boolean commit() {
		if (writer != null) {
			try {
				return writer.commit();
			}catch (Exception e) {
				log.error("Failed to commit log computation results writer of " + getObjectName() + " (" + getObjectId() +")", e);
				return false;
			}
		}
		return false;
	}
	
	protected void updateComputationExecutionQuery(ComputationExecutionQuery compExecQuery) {}
		
	/**
	 * While the aggregation runs, the job status handler is swapped for one that reports the
	 * aggregation's own status and restored in finally. An exception is logged and gives null, as
	 * does a cancel.
	 */
	protected TimeFramesAggregatorResults runAggregation(LogAggregationConf conf, JobStatus jobStatus) {
		JobStatusHandler currHandler = jobStatus == null ? null : jobStatus.getStatuseHandler();
		if (jobStatus != null) {
			JobStatus aggStatus = mgr.getTag().getStatus();
			aggStatus.setFailed(false);
			aggStatus.setFinish(false);	
			JobStatusHandler handler = createJobStatusHandler("Computing health status for log " + getObjectName(), aggStatus);
			jobStatus.setStatusHandler(handler);
		}
		try {
			mgr.aggregate(false, false);
		}catch (Exception e) {
			log.error("Failed to aggregate " + lbm, e);
			return null;
		}finally {
			if (jobStatus != null) {
				jobStatus.setStatusHandler(currHandler);
			}
		}
		if (isCanceled) {
			return null;
		}
		return mgr.getTaresult();
	}
	
	/**
	 * Runs the aggregation on the remote side with a copy of the configuration carrying the remote
	 * log id and no local manager.
	 */
	protected TimeFramesAggregatorResults runRemoteAggregation(LogAggregationConf conf, JobStatus jobStatus) {
		ProxyDataBuilder builder = (ProxyDataBuilder)lbm.getDefaultLinearDataBuilder();
		RemoteAggregator compUnit = new RemoteAggregator(builder.getComMgr(), builder.getRemoteLogId());
		LogAggregationConf remoteLogConf = (LogAggregationConf)conf.clone();
		remoteLogConf.setLogId(builder.getRemoteLogId());
		remoteLogConf.setExternalLbm(null);
		return compUnit.getAggResults(remoteLogConf);
	}
	
	/**
	 * Builds member results from the full aggregation output without removing aggregated data; the
	 * start and end adjustments stay local to this method.
	 */
	protected void dumpResult(LogFilterComputationResult[] filtersResult, LogAggregationConf conf, ComputationQuery query, LogComputationResults result) {
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		
		TimeFramesAggregatorResults timeFramesResults = mgr.getTaresult();
        TimeFrameAggregatorResult[] allResults = null;
        TimeFrameAggregatorResult[] results = null;
		for (int i = 0; filtersResult != null && i < filtersResult.length; i++) {
			String filterId = filtersResult[i].getFilterId();
			if (filterId == null) {
				filterId = "";
			}
			if (allResults == null) {
				allResults = timeFramesResults.getTimeFrameResults("all");
			}
			if (conf.isMinDis()) {
				if (results == null) {
					results = timeFramesResults.getTimeFrameResults("minute");
				}
				addTimeFrameResults(filtersResult[i], results, filterId, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), false);
			}else if (conf.isHourDis()) {
				if (results == null) {
					results = timeFramesResults.getTimeFrameResults("hour");
				}
				addTimeFrameResults(filtersResult[i], results, filterId, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), false);
			}else if (conf.isDayDis()) {
				if (results == null) {
					results = timeFramesResults.getTimeFrameResults("day");
				}
				addTimeFrameResults(filtersResult[i], results, filterId, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), false);
			}
			ComputationResults r = filtersResult[i].calculate();
			if (r != null) {
				r.setSteps(query.getSteps());
				if (i > 0) {
					if (r.getAllResult() != null && r.getAllResult().getWeight() >= 0) {
						result.addMemeberResult(r);
					}
				}
				if (startTime == 0 || r.getStartTime() > 0 && r.getStartTime() < startTime) {
					startTime = r.getStartTime();
				}
				if (endTime == 0 || r.getEndTime() > 0 && r.getEndTime() > endTime) {
					endTime = r.getEndTime();
				}
			}
		}
	}
	
	/**
	 * Merges deep copies of the given results, aligned to the query's basic data, into one
	 * all-events result and then clears the merged per-type results.
	 */
	protected ComputationResults createAllEventsResults(ComputationQuery query, ComputationResults[] results) {
		ComputationResults allEvents =  new ComputationResults();
		allEvents.setStartTime(query.getStartTime());
		allEvents.setEndTime(query.getEndTime());
		allEvents.setId("allEvents");
		allEvents.setName("All Events");
		allEvents.setSavedData(true);
		allEvents.setType("Filter");
		allEvents.setSteps(query.getSteps());
		List list = new LinkedList();
		for (int i = 0; i < results.length; i++) {
			ComputationResults rs = (ComputationResults)results[i].deepClone();
			rs.updateBasicDataFromComputationResults(allEvents);
			list.add(rs);
		}
		results = (ComputationResults[])list.toArray(new ComputationResults[list.size()]);
		allEvents = allEvents.mergeResults(results, true, true);
		if (allEvents != null) {
			allEvents.clearResults();
		}
		return allEvents;
	}
	
	/**
	 * Copies filtered-event counts from the events result into the total, matching buckets by
	 * start-end key; a bucket with no match gets 0. Example: events bucket 10:00-11:00 with 7
	 * filtered sets 7 on the same total bucket.
	 */
	public static void updateAllResultWithAllEvents(ComputationResults allResults, ComputationResults allEventsResults) {
		if (allResults == null || allEventsResults == null) {
			return;
		}
		allResults.setTotalFiltered(allEventsResults.getTotalFiltered());
		HashMap allEventsOverTime = new HashMap();
		ComputationResults[] overTime = allEventsResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			allEventsOverTime.put(time, new Long(overTime[i].getTotalFiltered()));
		}
		overTime = allResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			Long totalFiltered = (Long)allEventsOverTime.get(time);
			if (totalFiltered != null) {
				overTime[i].setTotalFiltered(totalFiltered.longValue());
			}else{
				overTime[i].setTotalFiltered(0);
			}
		}
	}

	/**
	 * Same bucket matching as for filtered events, for knowledge-event counts.
	 */
	public static void updateAllResultWithAllKnowledgeEvents(ComputationResults allResults, ComputationResults allKnowledgeEventsResults) {
		if (allResults == null || allKnowledgeEventsResults == null) {
			return;
		}
		allResults.setTotalKnowledgeEvents(allKnowledgeEventsResults.getTotalKnowledgeEvents());
		HashMap allKnowledgeEventsOverTime = new HashMap();
		ComputationResults[] overTime = allKnowledgeEventsResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			allKnowledgeEventsOverTime.put(time, new Long(overTime[i].getTotalKnowledgeEvents()));
		}
		overTime = allResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			Long totalKnowledge = (Long)allKnowledgeEventsOverTime.get(time);
			if (totalKnowledge != null) {
				overTime[i].setTotalKnowledgeEvents(totalKnowledge.longValue());
			}else{
				overTime[i].setTotalKnowledgeEvents(0);
			}
		}
	}

	/**
	 * Same bucket matching, for analytics-event counts.
	 */
	public static void updateAllResultWithAllAnalyticsEvents(ComputationResults allResults, ComputationResults allAnalyticsEventsResults) {
		if (allResults == null || allAnalyticsEventsResults == null) {
			return;
		}
		allResults.setTotalAnalyticsEvents(allAnalyticsEventsResults.getTotalAnalyticsEvents());
		HashMap allAnalyticsEventsOverTime = new HashMap();
		ComputationResults[] overTime = allAnalyticsEventsResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			allAnalyticsEventsOverTime.put(time, new Long(overTime[i].getTotalAnalyticsEvents()));
		}
		overTime = allResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			Long totalAnalytics = (Long)allAnalyticsEventsOverTime.get(time);
			if (totalAnalytics != null) {
				overTime[i].setTotalAnalyticsEvents(totalAnalytics.longValue());
			}else{
				overTime[i].setTotalAnalyticsEvents(0);
			}
		}
	}

	/**
	 * Same bucket matching, for anomaly-event counts.
	 */
	public static void updateAllResultWithAllAnomalyEvents(ComputationResults allResults, ComputationResults allAnomalyEventsResults) {
		if (allResults == null || allAnomalyEventsResults == null) {
			return;
		}
		allResults.setTotalAnomalyEvents(allAnomalyEventsResults.getTotalAnomalyEvents());
		HashMap allAnomalyEventsOverTime = new HashMap();
		ComputationResults[] overTime = allAnomalyEventsResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			allAnomalyEventsOverTime.put(time, new Long(overTime[i].getTotalAnomalyEvents()));
		}
		overTime = allResults.getResultsOverTime();
		for (int i = 0; i < overTime.length; i++) {
			String time = overTime[i].getStartTime() + "-" + overTime[i].getEndTime();
			Long totalAnalytics = (Long)allAnomalyEventsOverTime.get(time);
			if (totalAnalytics != null) {
				overTime[i].setTotalAnomalyEvents(totalAnalytics.longValue());
			}else{
				overTime[i].setTotalAnomalyEvents(0);
			}
		}
	}
	
	/**
	 * Picks the coarsest granularity that divides the step: 2 hours gives hour buckets, 1 day
	 * gives day buckets, 15 minutes gives minute buckets. A step of 0 or less sets none, so no
	 * over-time results are built later.
	 */
	protected void updateAggregationDims(LogAggregationConf conf, ComputationQuery query) {
		if (query.getSteps() <= 0) {
			return;
		}
		long steps = query.getSteps();
		if (steps % DAY_UNIT == 0) {
			conf.setDayDis(true);
		}else if (steps % HOUR_UNIT == 0) {
			conf.setHourDis(true);
		}else{
			conf.setMinDis(true);
		}
	}
	
	/**
	 * Sets the filter's overall total and data volume from the first frame of the all-frames array
	 * only.
	 */
	protected void addGlobalTimeFrameResults(LogFilterComputationResult result,
			TimeFrameAggregatorResult[] results, String filterId,
			AggregationManager mgr, long startTime, long endTime) {
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		FilterAggregationResult fresult = mgr.getFaresult(results[0]);
		AggregationResultData data = fresult.getResultData(filterId);
		Long matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG");
		if (matchs != null) {
			result.setTotal(matchs);
		}
		matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_DATA_VOLUME_LONG");
		if (matchs != null) {
			result.setDataVolume(matchs);
		}
	}

	public void addTimeFrameResults(LogFilterComputationResult result,
			TimeFrameAggregatorResult[] results, String filterId,
			AggregationManager mgr, long startTime, long endTime, long steps, boolean removeResultData) {
		addTimeFrameResults(result, results, filterId, mgr, startTime, endTime, steps, removeResultData, false);
	}
	/**
	 * Sums frames into step-sized buckets aligned to the first frame's start floored to the step;
	 * buckets with a zero total are skipped. Example with 1-hour steps: frames at 10:15, 10:45 and
	 * 11:20 give 10:00-11:00 with two frames and 11:00-12:00 with one. When ignoreEmptyResults is
	 * on, a frame starting before its bucket is used up without being counted.
	 */
	public void addTimeFrameResults(LogFilterComputationResult result, TimeFrameAggregatorResult[] results, String filterId, AggregationManager mgr, long startTime, long endTime, long steps, boolean removeResultData, boolean useActualBorderTimes) {
		if (results != null && results.length > 0) {
			startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
			long currStart = startTime;
			long currEnd = 0;
			long actualEnd = 0;
			long actualStart = 0;
			int i = 0;
			while (currStart < endTime && i < results.length) {
				currEnd = currStart + steps;
				long total = 0;
				long dataVolume = 0;
				while (i < results.length && results[i].getStartTime() < currEnd) {
					if (actualStart == 0 || actualStart > results[i].getStartTime()) {
						actualStart = results[i].getStartTime();
					}
					FilterAggregationResult fresult = mgr.getFaresult(results[i]);
					AggregationResultData data = fresult.getResultData(filterId);
					if (removeResultData) {
						fresult.removeResultData(filterId);
					}
					if (!ignoreEmptyResults || results[i].getStartTime() >= currStart) {
						Long matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG");
						if (matchs != null) {
							total += matchs.longValue();
						}
						matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_DATA_VOLUME_LONG");
						if (matchs != null) {
							dataVolume += matchs.longValue();
						}
						if (actualEnd < results[i].getEndTime()) {
							actualEnd = results[i].getEndTime();
						}
					}
					i++;
				}
				if (total > 0) {
					// With actual border times, a bucket is narrowed to the earliest frame start
					// and latest frame end seen in it.
					long start = useActualBorderTimes && actualStart > currStart ? actualStart : currStart;
					long end = useActualBorderTimes && actualEnd < currEnd ? actualEnd : currEnd;
					result.addOverTime(start, end, total, dataVolume);
				}
				currStart = currEnd;
				actualStart = 0;
			}
			result.setEndTime(endTime);
			// End of the last frame rounded up to the next step boundary, for example 11:20 with
			// 1-hour steps gives 12:00; an end already on a boundary gains a full step.
			long resultsEndTime = results[results.length - 1].getEndTime() + (steps - (results[results.length - 1].getEndTime() % steps));
			// Frames past the requested end that were left by the bucket loop are subtracted from
			// the overall total and volume, with the volume not going below 0.
			if (resultsEndTime > endTime) {
				long totalTruncated = 0;
				long dataVolumeTruncated = 0;
				while (i < results.length && results[i].getStartTime() < resultsEndTime) {
					FilterAggregationResult fresult = mgr.getFaresult(results[i]);
					AggregationResultData data = fresult.getResultData(filterId);
					if (removeResultData) {
						fresult.removeResultData(filterId);
					}
					Long matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_MATCH_LONG");
					if (matchs != null) {
						totalTruncated += matchs.longValue();
					}
					matchs = data == null ? null : (Long)data.getResultParameter("TOTAL_DATA_VOLUME_LONG");
					if (matchs != null) {
						dataVolumeTruncated += matchs.longValue();
					}
					i++;
				}
				if (totalTruncated > 0) {
					result.setTotal(result.getTotal() - totalTruncated);
				}
				if (dataVolumeTruncated > 0) {
					long dv = result.getDataVolume() - dataVolumeTruncated;
					if (dv < 0) {
						dv = 0;
					}
					result.setDataVolume(dv);
				}
			}
		}
	}

	/**
	 * One data filter is used directly; several are combined with OR in a new MultiFilter
	 * collection registered with the filter manager. With a problems repository, each collection
	 * is first replaced by the repository's version, and one it returns null for is left out. The
	 * combined or single collection becomes the data filter.
	 */
	protected void updateAggregationFilter(FilterManager fman, LogAggregationConf conf, String[] filterIds) {
		ArrayList list = new ArrayList();
		addDataFiltersFiltersToList(fman, list, filterIds);
		FilterCollection result = null;
        	if (list.size() == 1) {
        		result = (FilterCollection)list.get(0);
				if(problemsRepository != null){
					result = (FilterCollection)problemsRepository.updateObjectByRepository(result);
					if (result != null) {
						conf.setFilters(new String[] {result.getId()});
						conf.setFilters(true);
					}
				}else{
					conf.setFilters(new String[] {result.getId()});
					conf.setFilters(true);
				}
        	}else if (list.size() > 1) {
        		result = new FilterCollection();
        		MultiFilter mf = new MultiFilter(fman);
        		mf.setBooleanOpAsOR();
				String[] filtersIds = new String[list.size()];
        		for (int i = 0; i < list.size(); i++) {
        			FilterCollection col = (FilterCollection)list.get(i);
					if(problemsRepository != null){
						col = (FilterCollection)problemsRepository.updateObjectByRepository(col);
						if (col != null) {
							mf.addFilteCollection(col.getId());
							filtersIds[i] = col.getId();
						}
					}else{
						mf.addFilteCollection(col.getId());
						filtersIds[i] = col.getId();
					}
				}
				if(filterIds.length < list.size()){
					String[] filterIdsTmp = new String[filterIds.length];
					System.arraycopy(filterIds, 0, filterIdsTmp, 0, filterIdsTmp.length);
					filterIds = filterIdsTmp;
				}
        		result.addFilter(mf);
        		fman.addFilterCollection(result);
				conf.setFilters(filtersIds);
               	conf.setFilters(true);
        	}
        	if (result != null) {
	            conf.setDataFilters(new String[] {result.getId()});
        	}
	}
	
	/**
	 * Runs a separate aggregation with hour buckets over the statistics filter, or over all
	 * records when none exists, remotely for proxy sources. Buckets always use HOUR_UNIT and
	 * aggregated data is removed as read. Returns null without a manager or on cancel.
	 */
	protected ComputationResults computeStatisticsComputationResult(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
    	if (lbm == null) {
    		return null;
    	}
    	lbm.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
    	DataReference ref = lbm.getLinearDataBuilder().getCurrentReference();
    	FilterManager fman = lbm.getFilterManager();
        	
    	ArrayList filtersList = new ArrayList();
    	ArrayList idsList = new ArrayList();
		FilterCollection col = lbm.getStatisticsFilterCollection();
		if (col == null) {
			col = statisticsFilterCollection;
		}
		if (col == null) {
    		col = new FilterCollection();	
    		col.addFilter(new DefaultAllFilter());
    		col.setId("all");
    		col.setName("All Filter");
		}
		fman.addFilterCollection(col);
		LogFilterComputationResult statFilterResult = new LogFilterComputationResult(lbm, col, null);
		idsList.add(col.getId());
		filtersList.add(statFilterResult);
		String[] ids = (String[])idsList.toArray(new String[idsList.size()]);

		LogAggregationConf conf = new LogAggregationConf();
		conf.setLogId(getObjectId());
		LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
		ComputationResults result = null;
		try{
			conf.setExternalLbm(lbm);
			conf.setTotal(true);
			conf.setNumeric(false);
			conf.setContent(false);
			conf.setHourDis(true);
			if (ids != null && ids.length > 0) {
				updateAggregationFilter(fman, conf, ids);
			}  
			long startTime = query.getStartTime();
			long endTime = query.getEndTime();
			long endTimeForExecution = endTime;
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(endTime);
			if (cal.get(Calendar.MILLISECOND) == 0) {
				endTimeForExecution--;
			}
        		
			FilterCollection timeRule = getTimeRuleToList(fman, startTime, endTimeForExecution, lbm);
			if (timeRule != null) {
				conf.setTimeRule(timeRule);
			}
			synchronized (this) {
				mgr = new AggregationManager(conf);
			}
			mgr.init();
			TimeFramesAggregatorResults timeFramesResults = null;
			if (lds instanceof ProxyLinearDataSource) {
				timeFramesResults = runRemoteAggregation(conf, null);
			}else{
				timeFramesResults = runAggregation(conf, null);
			}
			if (isCanceled) {
				return null;
			}
			String filterId = statFilterResult.getFilterId();
			if (filterId == null) {
				filterId = "";
			}
			TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
			if (results != null && results.length > 0) {
				addGlobalTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime());
			}
			if (conf.isMinDis()) {
				results = timeFramesResults.getTimeFrameResults("minute");
				addTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime(), HOUR_UNIT, true);
			}else if (conf.isHourDis()) {
				results = timeFramesResults.getTimeFrameResults("hour");
				addTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime(), HOUR_UNIT, true);
			}else if (conf.isDayDis()) {
				results = timeFramesResults.getTimeFrameResults("day");
				addTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime(), HOUR_UNIT, true);
			}
			result = statFilterResult.calculate();
			result.setStartTime(query.getStartTime());
			result.setEndTime(query.getEndTime());
			result.setSteps(HOUR_UNIT);
		}finally{
			if (ref != null) {
				try {
					lbm.getLinearDataBuilder().goTo(ref);
				}catch (Exception e) {
				}
			}
		}
		
		synchronized (this) {
			mgr = null;
		}
		return result;
	}
	
	/**
	 * Builds the all-records statistics result from the main aggregation's frames with the given
	 * bucket step, removing data as it is read; the result's steps are always set to HOUR_UNIT.
	 */
	protected ComputationResults computeStatisticsComputationResults0(String filterId, LogAggregationConf conf, ComputationQuery query, long steps, TimeFramesAggregatorResults timeFramesResults, LogFilterComputationResult statFilterResult) {
		ComputationResults result = null;
		TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
		if (results != null && results.length > 0) {
			addGlobalTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime());
		}
		if (conf.isMinDis()) {
			results = timeFramesResults.getTimeFrameResults("minute");
			addTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime(), steps, true);
		}else if (conf.isHourDis()) {
			results = timeFramesResults.getTimeFrameResults("hour");
			addTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime(), steps, true);
		}else if (conf.isDayDis()) {
			results = timeFramesResults.getTimeFrameResults("day");
			addTimeFrameResults(statFilterResult, results, filterId, mgr, query.getStartTime(), query.getEndTime(), steps, true);
		}
		result = statFilterResult.calculate();
		result.setStartTime(query.getStartTime());
		result.setEndTime(query.getEndTime());
		result.setSteps(HOUR_UNIT);
		return result;
	}
	
	/**
	 * Computes statistics from the same frames as the health results. The step is the smallest of
	 * the query step and every statistics logic step, for example query 1 hour with logics of 15
	 * minutes and 1 day gives 15 minutes; it stays -1 only when the query step is -1 and no logics
	 * exist.
	 */
	protected void computeStatistics0(LogAggregationConf conf, ComputationQuery query, ComputationInfo computationInfo, TimeFramesAggregatorResults timeFramesResults) {
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		StatisticsComputationLogic[] statCompLogics = StatisticsManager.getInstance().getStatisticsComputationLogics(getObjectId());
		long steps = query.getSteps();
		for (int i = 0; i < statCompLogics.length; i++) {
			if (steps == -1 || statCompLogics[i].getSteps() < steps) {
				steps = statCompLogics[i].getSteps();
			}
		}
		if (steps == -1) {
			return;
		}
		
		StatisticsComputationResult result = new StatisticsComputationResult();
		result.setId(getObjectId());
		result.setName(getObjectName());
		result.setSteps(steps);
		result.setType("Log");
		FilterCollection col = new FilterCollection();	
		col.addFilter(new DefaultAllFilter());
		col.setId("all");
		col.setName("All Filter");
		LogFilterComputationResult statFilterResult =  FilterComputationResultHelper.createLogComputation(lbm, col, null);

		ComputationResults all = computeStatisticsComputationResults0("all", conf, query, steps, timeFramesResults, statFilterResult);
		if (all != null) {
			all.setSavedData(false);
		}
		LogComputationResults logCompResult = new LogComputationResults();
		logCompResult.setId(getObjectId());
		logCompResult.setName(getObjectName());
		logCompResult.setSteps(query.getSteps());
		logCompResult.setType("Log");
		updateLogComputationResultsFromAllTotal(logCompResult, all);
		LogicDefData logicDef = new LogicDefData("global", "maxWeight");
		logCompResult.setLogicDef("global", logicDef);
		logCompResult.updateData();
		logCompResult.setStartTime(startTime);
		logCompResult.setEndTime(endTime);
		boolean useAggForAnalytics = logComputationUnitInfo.useAggForAnalytics;
		if (useAggForAnalytics) {
			ComputationResults[] analyticsCompResults = computeAnalytics0(conf, query, timeFramesResults, logCompResult, "STATISTICS");
			if (analyticsCompResults != null) {
				for (int i = 0; i < analyticsCompResults.length; i++) {
					analyticsCompResults[i].setSteps(query.getSteps());
					logCompResult.addMemeberResult(analyticsCompResults[i]);
					updateLogComputationResultsFromMemberResults(logCompResult, analyticsCompResults[i]);
				}
			}
		}
		result.setCompResults(logCompResult);
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		long lastCleanExecution = getExecutionInfo().getLastCleanExecution();
		// With computation info and a clean boundary inside the range, only the clean part up to
		// that boundary is saved; with no computation info the whole result is saved.
		if (computationInfo != null && lastCleanExecution < endTime) {
			startTime = query.getStartTime();
			endTime = lastCleanExecution;
			if (endTime - startTime > 1) {
				LogComputationResults cleanLogResults = (LogComputationResults)logCompResult.getResultsByTime(startTime, endTime);
	        	StatisticsComputationResult cleanStatisticsResult = (StatisticsComputationResult)result.clone();
	        	cleanStatisticsResult.setCompResults(cleanLogResults);
				cleanStatisticsResult.setStartTime(startTime);
    			cleanStatisticsResult.setEndTime(endTime);
	        	saveStatisticsComputationResult(cleanLogResults, startTime, endTime, false);
			}
		}else{
			saveStatisticsComputationResult(logCompResult, startTime, endTime, false);
		}
	}
	
	/**
	 * Stores a statistics result as an execution of type 2, saving the data only when it is not
	 * empty.
	 */
	protected void saveStatisticsComputationResult(ComputationResults result, long startTime, long endTime, boolean saveExecutionInfo) {
		ExecutionResult execResult = ExecutionResult.generateFromComputationResults(result);
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(2, "Log", getObjectId(), null);
		File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
		long executionTime = System.currentTimeMillis();
		execResult.setExecutionTime(executionTime);
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		if (result.isEmpty()) {
			execResult.setEmpty(true);
		}
		ExecutionInfo execInfo = getExecutionInfo(compExecQuery);
		compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);
		if (!result.isEmpty()) {
			String executionId = execResult.getExecutionId();
			result.save(logComputationBaseDir, String.valueOf(executionId));
		}
	}
	
	/**
	 * Stores a statistics result in a directory named by executionId, which also serves as the
	 * execution time.
	 */
	protected void _saveStatisticsComputationResult(StatisticsComputationResult result, long executionId, long startTime, long endTime, boolean isDirty) {
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		File logComputationBaseDir = compExecMgr.getBaseDir(2, result.getId());
	    File baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
		result.save(baseDir);
		ComputationExecutionResult execResult = result.createExecutionResult();
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		execResult.setExecutionTime(executionId);
		execResult.setDirty(isDirty);
        compExecMgr.addExecutionResult(2, result.getId(), execResult);
	}
	
	@Override
	public void computeStatistics(ComputationQuery query, JobStatus jobStatus, ExecutionInfo info) throws Exception {
		isCanceled = false;
		StatisticsComputationResult result = new StatisticsComputationResult();
		if (log.isDebugEnabled()) {
			log.debug("compute log " + getObjectName());
		}
		if (jobStatus != null) {
			jobStatus.setCurrentStatus("Computing statistics for log " + getObjectName());
		}
		LogComputationResults logCompResult = null;
		ComputationResults all = null;
		result.setId(getObjectId());
		result.setName(getObjectName());
		result.setSteps(HOUR_UNIT);
		result.setType("Log");
		long startTime = query.getStartTime();
		long endTime = query.getEndTime();
		long endTimeForExecution = endTime;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(endTime);
		if (cal.get(Calendar.MILLISECOND) == 0) {
			endTimeForExecution--;
		}
    	lbm.getLinearDataBuilder().getLinearDataSource().setAllowUseInBackground(false);
    	DataReference ref = lbm.getLinearDataBuilder().getCurrentReference();
		RecordMask mask = lbm.getRecordMask();
		List statColumnsList = new LinkedList();
		// Columns marked for statistics are used; when none are, the configured default columns
		// found in this log's mask are used.
		for (int i = 0; i < mask.getCulomnsNumber(); i++) {
			MaskColumn column = mask.getMaskColumn(i);
			if (column.isUseInStatistics()) {
				statColumnsList.add(String.valueOf(mask.getColumnIndex(column)));
			}
		}
		if (statColumnsList.isEmpty()) {
			ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
			List list = computeConf.getDefaultStatisticsColumns();
			for (int i = 0; i < list.size(); i++) {
				MaskColumn tmp = (MaskColumn)list.get(i);
				MaskColumn column =  mask.getColumnByColumn(tmp);
				if (column != null) {
					statColumnsList.add(String.valueOf(mask.getColumnIndex(column)));
				}
			}
		}
		FilterCollection col = lbm.getStatisticsFilterCollection();
		if (col == null) {
			col = statisticsFilterCollection;
		}
		boolean useStatisticsFilter = col != null;
		if (!statColumnsList.isEmpty()) {
	    	// With a statistics filter, totals come from a separate aggregation run first, and the
	    	// content aggregation then runs without a data filter.
	    	if (useStatisticsFilter) {
				all = computeStatisticsComputationResult(query, jobStatus, info);
			}
			String[] columns = (String[])statColumnsList.toArray(new String[statColumnsList.size()]);
			int[] contentIndexToAgg = new int[columns.length];
			for (int i = 0; i < columns.length; i++) {
				contentIndexToAgg[i] = Integer.parseInt(columns[i]);
			} 
		    FilterManager fman = lbm.getFilterManager();
		    ArrayList filtersList = new ArrayList();
		    ArrayList idsList = new ArrayList();
			if (col == null) {
		    	col = new FilterCollection();	
		    	col.addFilter(new DefaultAllFilter());
		    	col.setId("all");
		    	col.setName("All Filter");
			}
			fman.addFilterCollection(col);
			LogFilterComputationResult statFilterResult =  FilterComputationResultHelper.createLogComputation(lbm, col, null);
			idsList.add(col.getId());
			filtersList.add(statFilterResult);
			String[] ids = (String[])idsList.toArray(new String[idsList.size()]);
				
			LogAggregationConf conf = new LogAggregationConf();
			conf.setLogId(getObjectId());
			LinearDataSource lds = lbm.getLinearDataBuilder().getLinearDataSource();
	  		try{
	    		conf.setExternalLbm(lbm);
	    		conf.setTotal(true);
	    		conf.setNumeric(false);
	    		conf.setContent(true);
				conf.setContentIndexToAgg(contentIndexToAgg);
	    		updateAggregationDims(conf, query);
	    		if (!useStatisticsFilter) {
	    			updateAggregationFilter(fman, conf, ids);
	    		}
	    		FilterCollection timeRule = getTimeRuleToList(fman, startTime, endTimeForExecution, lbm);
	    		if (timeRule != null) {
	    			conf.setTimeRule(timeRule);
	    		}
				synchronized (this) {
					mgr = new AggregationManager(conf);
				}
				mgr.init();
	    		TimeFramesAggregatorResults timeFramesResults = null;
				if (lds instanceof ProxyLinearDataSource) {
					timeFramesResults = runRemoteAggregation(conf, null);
				}else{
					timeFramesResults = runAggregation(conf, null);
		    	}
				if (isCanceled) {
					return;
				}
				// The bucket step is the smallest statistics logic step, or the query step when
				// there are no logics.
				StatisticsComputationLogic[] statCompLogics = StatisticsManager.getInstance().getStatisticsComputationLogics(getObjectId());
				long steps = -1;
				for (int i = 0; i < statCompLogics.length; i++) {
					if (steps == -1 || statCompLogics[i].getSteps() < steps) {
						steps = statCompLogics[i].getSteps();
					}
				}
				if (steps == -1) {
					steps = query.getSteps();
				}
				TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
	    		for (int i = 0; i < columns.length; i++) {
	    			MaskColumn column = mask.getMaskColumn(contentIndexToAgg[i]);
	    			AggDimsResult dimResult = new AggDimsResult();
	    			dimResult.setId(column.getName());
	    			dimResult.setName(column.getName());
					if (column.isComputeAvgContextStatistics()) {
						dimResult.setUseAvgContext(true);
					}
					if (column.isComputeNumericalValuesStatistics()) {
						dimResult.setUseNumericalValues(true);
					}
	    			HashSet set = new HashSet();
					if (results != null && results.length > 0) {
    					LogDimsAggCaseTask.addGlobalTimeFrameResults(dimResult, conf, results, columns[i], mgr, set);
					}
					// All three granularities store their buckets under the hour key with
					// HOUR_UNIT buckets; only one flag is set by updateAggregationDims, so at most
					// one of them runs.
					if (conf.isMinDis()) {
						results = timeFramesResults.getTimeFrameResults("minute");
						addDimsTimeFrameResults(dimResult,conf, "hour", results,  columns[i], mgr, query.getStartTime(), query.getEndTime(), HOUR_UNIT);
					}
					if (conf.isHourDis()) {
						results = timeFramesResults.getTimeFrameResults("hour");
						addDimsTimeFrameResults(dimResult,  conf, "hour",results, columns[i], mgr, query.getStartTime(), query.getEndTime(), HOUR_UNIT);
					}
					if (conf.isDayDis()) {
						results = timeFramesResults.getTimeFrameResults("day");
						addDimsTimeFrameResults(dimResult, conf, "hour", results, columns[i], mgr, query.getStartTime(), query.getEndTime(), HOUR_UNIT);
					}
	    			result.addDimsResult(dimResult);
	    		}
	    		if (!useStatisticsFilter) {
					all = computeStatisticsComputationResults0("all",  conf, query, steps, timeFramesResults, statFilterResult);
				}
	  		}finally{
	  			if (ref != null) {
	  				try {
	  					lbm.getLinearDataBuilder().goTo(ref);
	  				}catch (Exception e) {
	  				}
	  			}
	  		}
			synchronized (this) {
				mgr = null;
			}
		}else{
			all = computeStatisticsComputationResult(query, jobStatus, info);
			if (log.isDebugEnabled()) {
				log.debug("No columns found for aggregation for " + getObjectName());
			}
		}
		if (all != null) {
			all.setSavedData(false);
		}
		logCompResult = new LogComputationResults();
		logCompResult.setId(getObjectId());
		logCompResult.setName(getObjectName());
		logCompResult.setSteps(HOUR_UNIT);
		logCompResult.setType("Log");
		updateLogComputationResultsFromAllTotal(logCompResult, all);
		result.setCompResults(logCompResult);
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
		// The current time serves as execution id, directory name and execution time.
		long executionId = System.currentTimeMillis();
	    File logComputationBaseDir = compExecMgr.getBaseDir(2, result.getId());
	    File baseDir = new File(logComputationBaseDir, String.valueOf(executionId));
		result.save(baseDir);
		ComputationExecutionResult execResult = result.createExecutionResult();
		execResult.setStartTime(startTime);
		execResult.setEndTime(endTime);
		execResult.setExecutionId(String.valueOf(executionId));
		execResult.setExecutionTime(executionId);
		compExecMgr.addExecutionResult(2, result.getId(), execResult);
	}
	
	/**
	 * Same column choice as computeStatistics, returned as column index strings.
	 */
	protected String[] getStatisticsColumns() {
		RecordMask mask = lbm.getRecordMask();
		List statColumnsList = new LinkedList();
		for (int i = 0; i < mask.getCulomnsNumber(); i++) {
			MaskColumn column = mask.getMaskColumn(i);
			if (column.isUseInStatistics()) {
				statColumnsList.add(String.valueOf(mask.getColumnIndex(column)));
			}
		}
		if (statColumnsList.isEmpty()) {
			ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
			List list = computeConf.getDefaultStatisticsColumns();
			for (int i = 0; i < list.size(); i++) {
				MaskColumn tmp = (MaskColumn)list.get(i);
				MaskColumn column =  mask.getColumnByColumn(tmp);
				if (column != null) {
					statColumnsList.add(String.valueOf(mask.getColumnIndex(column)));
				}
			}
		}
		return (String[])statColumnsList.toArray(new String[statColumnsList.size()]);
	}

	/**
	 * Switches on content aggregation for the statistics columns, chosen as in computeStatistics,
	 * and separately lists those that also need average context values.
	 */
	protected void updateLogAggregationConfWithCols(ComputationQuery query, LogAggregationConf conf) {
		RecordMask mask = lbm.getRecordMask();
		List statColumnsList = new LinkedList();
		List statColumnsListForAverage = new LinkedList();
		for (int i = 0; i < mask.getCulomnsNumber(); i++) {
			MaskColumn column = mask.getMaskColumn(i);
			if (column.isUseInStatistics()) {
				statColumnsList.add(String.valueOf(mask.getColumnIndex(column)));
				if (column.isComputeAvgContextStatistics()) {
					statColumnsListForAverage.add(String.valueOf(mask.getColumnIndex(column)));
				}
			}
		}
		if (statColumnsList.isEmpty()) {
			ComputationConfiguration computeConf = ComputationConfiguration.getInstance();
			List list = computeConf.getDefaultStatisticsColumns();
			for (int i = 0; i < list.size(); i++) {
				MaskColumn tmp = (MaskColumn)list.get(i);
				MaskColumn column =  mask.getColumnByColumn(tmp);
				if (column != null) {
					statColumnsList.add(String.valueOf(mask.getColumnIndex(column)));
					if (column.isComputeAvgContextStatistics()) {
						statColumnsListForAverage.add(String.valueOf(mask.getColumnIndex(column)));
					}
				}
			}
		}
		String[] columns = (String[])statColumnsList.toArray(new String[statColumnsList.size()]);
		int[] contentIndexToAgg = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			contentIndexToAgg[i] = Integer.parseInt(columns[i]);
		}
		conf.setContent(true);
		conf.setContentIndexToAgg(contentIndexToAgg);
		if (statColumnsListForAverage.size() > 0) {
			String[] columnsForAverage = (String[])statColumnsListForAverage.toArray(new String[statColumnsListForAverage.size()]);
			int[] contentIndexForAverageToAgg = new int[columnsForAverage.length];
			for (int i = 0; i < columnsForAverage.length; i++) {
				contentIndexForAverageToAgg[i] = Integer.parseInt(columnsForAverage[i]);
			}
			conf.setContentIndexToAggAverage(contentIndexForAverageToAgg);
		}
	}
	
	/**
	 * For each step-sized bucket, adds up the counts per value key across frames into DimResults
	 * and adds the bucket under the given frame key; buckets without values are skipped, and
	 * column data is removed from the aggregator as read. The bucket range is taken from the
	 * frames, not from the given start and end.
	 */
	public void addDimsTimeFrameResults(AggDimsResult result, LogAggregationConf conf, String key, TimeFrameAggregatorResult[] results, String indexId, AggregationManager mgr, long startTime, long endTime, long steps) {
		if (results != null && results.length > 0) {
			startTime = results[0].getStartTime() - (results[0].getStartTime() % steps);
			endTime = results[results.length - 1].getEndTime() + (steps - (results[results.length - 1].getEndTime() % steps));
			long currStart = startTime;
			long currEnd = 0;
			int i = 0;
			while (currStart < endTime && i < results.length) {
				AggTimeDimsResult timeResult = new AggTimeDimsResult(result.getId());
				currEnd = currStart + steps;
				HashMap dimResultsMap = new HashMap();
				while (i < results.length && results[i].getStartTime() < currEnd) {
					ColumnAggregationResult cresult = mgr.getCaresult(results[i]);
					AggregationResultData data = cresult.getResultData(indexId);
					cresult.removeResultData(indexId);
					List list = data == null ? new ArrayList() :  data.getParameterKeys();
					for (int z = 0; z < list.size(); z++) {
						String dataKey = (String)list.get(z);
						Long lx = data == null ? null : (Long)data.getResultParameter(dataKey);
						if (dataKey != null && dataKey.length() > 0 && lx != null) {
							DimResult dimResult =  (DimResult)dimResultsMap.get(dataKey);
							if (dimResult == null) {
								dimResult = new DimResult();
								dimResult.setContext(dataKey);
								dimResultsMap.put(dataKey, dimResult);
							}
							dimResult.setTotal(dimResult.getTotal() + lx);
						}
					}
					i++;
				}
				if (dimResultsMap.isEmpty()) {
					currStart = currEnd;
					continue;
				}else{
					Iterator it = dimResultsMap.values().iterator();
					
					while (it.hasNext()) {
						DimResult dimResult =  (DimResult)it.next();
						timeResult.addDimResult(dimResult);
					}
					timeResult.setStartTime(currStart);
					timeResult.setEndTime(currEnd);
					timeResult.setFrameKey(key);
					result.addFrameCaseResult(key, timeResult);
				}
				currStart = currEnd;
			}
			result.setDefaultFrameKey(key);
		}
	}
	
	/**
	 * Knowledge aggregation is configured with risk level 1.
	 */
	protected void updateLogAggregationConfWithKnowledge(ComputationQuery query, LogAggregationConf conf) {
		KnowledgeAggConf knowAggConf = new KnowledgeAggConf();
		knowAggConf.setRiskLevel(1);
		conf.setKnowledge(true);
		conf.setKnowledgeConf(knowAggConf);
	}

	/**
	 * Analytics receives the statistics base results as metadata only when a statistics manager
	 * exists for this run.
	 */
	protected void updateLogAggregationConfWithAnalytics(ComputationQuery query, LogAggregationConf conf) {
		AnalyticsAggConf analyticsAggConf = new AnalyticsAggConf();
		conf.setAnalytics(true);
		conf.setAnalyticsConf(analyticsAggConf);
		if (logStatMgr != null) {
			AnalyticsStatisticsMetaData metaData = new AnalyticsStatisticsMetaData(logStatMgr.getBaseResults());
			analyticsAggConf.setAnalyticsMetaData(metaData);
		}
	}

	/**
	 * Returns null when neither bound is positive; otherwise a date filter on the mask's date
	 * column, with an end on a whole second pulled back 1 ms, for example 12:00:00.000 becomes
	 * 11:59:59.999.
	 */
	protected FilterCollection getTimeRuleToList(FilterManager fman, long startTime, long endTime, LogBrowsingManager lbm) {
		Date d = startTime <= 0 ? null : new Date(startTime);
		Date d1 = endTime <= 0 ? null : new Date(endTime);
        FilterCollection timeRule = new FilterCollection();
        if (d == null && d1 == null) {
        	return null;
        }
		DateFilter df = new DateFilter();
		df.setMinDate(d);
		Calendar cal = Calendar.getInstance();
		if (d1 != null) {
			cal.setTime(d1);
			if (cal.get(Calendar.MILLISECOND) == 0) {
				d1 = new Date(d1.getTime() - 1);
			}
			df.setMaxDate(d1);
		}
		df.setColInd(lbm.getRecordMask().getDateColumnIndex());
		df.setIndexing(lbm.getRecordMask());
		if (df != null) {
			timeRule.addFilter(df);
        }
		return timeRule;
    }
    
	/**
	 * Turns each id into its own collection; collections without an id are registered with the
	 * filter manager before being used.
	 */
	protected void addDataFiltersFiltersToList(FilterManager fman, List list, String[] filtersIds) {
		if (filtersIds != null && filtersIds.length > 0) {
        	for (int i = 0; i < filtersIds.length; i++) {
    			FilterCollection rulesCol = buildMultiFilterForAll(fman, new String[] {filtersIds[i]});
    			if (rulesCol != null) {
    				if (rulesCol.getId() == null) {
    					fman.addFilterCollection(rulesCol);
    				}
    				list.add(rulesCol);
    			}
            }
        }
    }
    	
	/**
	 * A single id returns its registered collection, creating and registering an all-records
	 * collection when the id is all in any case and missing; several ids give an OR MultiFilter
	 * collection without an id.
	 */
	protected FilterCollection buildMultiFilterForAll(FilterManager fman, String[] filtersIds) {
    	if (filtersIds.length == 1) {
    		FilterCollection col = fman.getFilterCollectionById(filtersIds[0]);
    		if (col == null && filtersIds[0].equalsIgnoreCase("all")) {
    			col = new FilterCollection();
    			col.setId(filtersIds[0]);
    			col.setName(col.getId());
    			col.addFilter(new DefaultAllFilter());
    			fman.addFilterCollection(col);
    		}
    		return col;
    	}
        FilterCollection fc = new FilterCollection();
        MultiFilter mf = new MultiFilter(fman);
        for (int i = 0; i < filtersIds.length; i++) {
        	mf.addFilteCollection(filtersIds[i]);
        }
        mf.setBooleanOpAsOR();
        fc.addFilter(mf);
        return fc;
    }
    	
	/**
	 * Builds knowledge results at the configured granularity; with no granularity flag set, null.
	 */
	protected ComputationResults[] computeKnowledge0(LogAggregationConf conf, ComputationQuery query, TimeFramesAggregatorResults timeFramesResults, LogComputationResults result) {
		TimeFrameAggregatorResult[] allResults = timeFramesResults.getTimeFrameResults("all");
		TimeFrameAggregatorResult[] results = timeFramesResults.getTimeFrameResults("all");
		if (conf.isMinDis()) {
			results = timeFramesResults.getTimeFrameResults("minute");
			return ComputationHelper.addKnowledgeTimeFrameResults(results, allResults, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), ignoreEmptyResults);
		}else if (conf.isHourDis()) {
			results = timeFramesResults.getTimeFrameResults("hour");
			return ComputationHelper.addKnowledgeTimeFrameResults(results, allResults, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), ignoreEmptyResults);
		}else if (conf.isDayDis()) {
			results = timeFramesResults.getTimeFrameResults("day");
			return ComputationHelper.addKnowledgeTimeFrameResults(results, allResults, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), ignoreEmptyResults);
		}
		return null;
	}

	/**
	 * Builds analytics results at the configured granularity for the given result type key; with
	 * no granularity flag set, null.
	 */
	protected ComputationResults[] computeAnalytics0(LogAggregationConf conf, ComputationQuery query, TimeFramesAggregatorResults timeFramesResults, LogComputationResults result, String resultTypeKey) {
		TimeFrameAggregatorResult[] allResults = timeFramesResults.getTimeFrameResults("all");
		TimeFrameAggregatorResult[] results = null;
		if (conf.isMinDis()) {
			results = timeFramesResults.getTimeFrameResults("minute");
		}else if (conf.isHourDis()) {
			results = timeFramesResults.getTimeFrameResults("hour");
		}else if (conf.isDayDis()) {
			results = timeFramesResults.getTimeFrameResults("day");
		}
		if (results != null) {
			return ComputationHelper.addAnalyticsTimeFrameResults(results, allResults, mgr, query.getStartTime(), query.getEndTime(), query.getSteps(), resultTypeKey);
		}
		return null;
	}
	
	/**
	 * Advances the clean and dirty boundaries from the newest record read. Example with 1-hour
	 * steps and query end 12:00: a last record at 11:37 makes 11:00 the clean boundary, 11:37 the
	 * last event and 12:00 the dirty boundary, with an event delay of one hour. A last record at
	 * or after the end makes the end clean and resets the delay to -1.
	 */
	protected ComputationInfo updateComputationInfo(ComputationQuery query, long lastRecordDate) {
		if (computationInfo == null) {
			computationInfo = createComputationInfo();
		}
		boolean hasLateRecord = false;
		if (lastRecordDate >= query.getEndTime()) {
			hasLateRecord = true;
		}
		
    	if (hasLateRecord) {
    		computationInfo.setLastCleanExecution(query.getEndTime());
    		computationInfo.setMaxEventDelay(-1);
    	}else{
    		if (lastRecordDate != -1 && lastRecordDate > computationInfo.getLastEvent()) {
    			// the clean execution ends at the start of the time slot the last event belongs to
    			long step = query.getSteps();
    			long endTimeByStep = DateUtil.getStartTimeByStep(lastRecordDate, step);
    			long maxEventDelay = query.getEndTime() - endTimeByStep;
    			computationInfo.setLastCleanExecution(endTimeByStep);
				computationInfo.setLastEvent(lastRecordDate);
    			// The smallest delay seen so far is kept.
    			if (computationInfo.getMaxEventDelay() == -1 || maxEventDelay < computationInfo.getMaxEventDelay()) {
        			computationInfo.setMaxEventDelay(maxEventDelay);
    			}
    		}
    		// A record date of -1 leaves the clean boundary as it was, and the query end still
    		// becomes the dirty boundary when it lies beyond the clean one.
    		if (query.getEndTime() > computationInfo.getLastCleanExecution()) {
    			computationInfo.setLastDirtyExecution(query.getEndTime());
    		}
    	}
    	return computationInfo;
    }
    
	
	/**
	 * Checks whether the whole query window now has executions (mode 0); success deletes the
	 * manual error file, while a failed manual run writes it and a failed monitor run leaves it
	 * untouched.
	 */
	protected boolean checkMissingRuntimes(ComputationQuery query) {
		ExecutionInfo execInfo = getExecutionInfo();
		boolean executionOk = false;
		if (execInfo != null) {
			List list = ComputationExecutionManager.getMissingRuntimes(query.getStartTime(), query.getEndTime(), getExecutionInfo(), 0);
			executionOk = list == null || list.size() == 0;
		}
		if (executionOk) {
			deleteManualErrorFile();
		}else if (!query.isRunFromMonitor()){
			writeManualErrorFile(query);
		}
		return executionOk;
	}
	
	/**
	 * Writes manual.err with the failed window's bounds, creating the base directory if needed;
	 * every failure is only logged.
	 */
	protected void writeManualErrorFile(ComputationQuery query) {
		File baseDir = getBaseDir();
		if (!baseDir.exists()) {
			if (!baseDir.mkdirs()) {
				log.error("Failed to write manual execution failure file for log " + getObjectId());
				return;
			}
		}
		File errorFile = new File(getBaseDir(), "manual.err");
		FileOutputStream fos = null;
		Properties prop = new Properties();
		prop.setProperty("computation query start time", sdf.format(new Date(query.getStartTime())));
		prop.setProperty("computation query end time", sdf.format(new Date(query.getEndTime())));
		try {
			fos = new FileOutputStream(errorFile);
		    prop.store(fos, "Error during last manual execution");
		}catch (Exception e) {
			log.error("Failed to write manual execution failure file for log " + getObjectId(), e);
		}finally {
			if (fos != null) {
				try {
					fos.close();
				}catch (IOException e) {
					log.error("Failed to close manual execution failure file for log " + getObjectId(), e);
				}
			}	
		}
	}
	
	protected void deleteManualErrorFile() {
		File errorFile = new File(getBaseDir(), "manual.err");
		try {
			FileUtil.deleteFile(errorFile);
		}catch (IOException e) {
			log.error("Failed to delete error file " + errorFile, e);
		}
	}
	
	protected ComputationInfo createComputationInfo() {
		return new ComputationInfo("Log", lbm.getId());
	}
	
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}
	
	public String[] getFilterIds() {
		return filterIds;
	}
	
	public void setFilterIds(String[] filterIds) {
		this.filterIds = filterIds;
	}
	
	public boolean isCalculateFilters() {
		return calculateFilters;
	}
	
	public void setCalculateFilters(boolean calculateFilters) {
		this.calculateFilters = calculateFilters;
	}

	@Override
	public void stop() {
		cancel();
	}

	/**
	 * Releases everything the unit holds; the log manager is disposed only when this unit loaded
	 * it. The caches are nulled afterwards, so a disposed unit cannot compute again.
	 */
	@Override
	public void dispose() {
		if (lbm != null && lbmCreated) {
			lbm.dispose();
			lbm = null;
		}
		clearJobStatus();
    	dsWrapper = null;
		filterIds = null;
		mgr = null;
		statisticsFilterCollection = null;
		knowledgeFilterCollection = null;
		query = null;
		executionInfos = null;
		computedStatisticsLogics = null;
		logStatMgr = null;
		logComputationUnitInfo = null;
		computationExecutionResults = null;
	}

	@Override
	public void cancel() {
		super.cancel();
		synchronized (this) {
			if (mgr != null) {
				mgr.stop();
			}
		}
		if (lbm != null && lbmCreated) {
			lbm.dispose();
		}
	}

	/**
	 * Resets the data builder between aggregation queries; a failure is logged and the next query
	 * still runs.
	 */
	protected void reset() {
		try {
			lbm.getLinearDataBuilder().reset();
		}catch (Exception e) {
			log.error("Failed to reset log " + getObjectName(), e);
		}
	}

	/**
	 * Registers the run as a system process; a missing context becomes the system user, a missing
	 * name N/A, and an empty execution id marks a manual run, noting maintenance when it runs. It
	 * reads the unit's query field.
	 */
	public void addProcessInfo(UserContext context, JobStatus jobStatus, boolean writeAudit, boolean isMaintenance) {
		if (context == null) {
			context = SystemUserConext.getSystemUserContext();
		}
		String name = getObjectName();
		if (name == null) {
			name = "N/A";
		}
		CPULimitation cpuLimitation = null;
		cpuLimitation = new CPULimitation(query.getCpuLimit());
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = "Log computation";
		String computationExecutionId = query.getComputationExecutionId();
		if (computationExecutionId == null || computationExecutionId.length() == 0) {
			desc = "Manual log computation" + (isMaintenance ? " with maintenance" : "");
		}
		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("COMPUTATION", id, name, desc, this, context, jobStatus, cpuLimitation, getObjectType(), getObjectId(), getObjectName(), null);
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo, writeAudit);
		}
	}

	/**
	 * The field is cleared even when nothing was registered.
	 */
	public void removeProcessInfo(boolean writeAudit) {
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo, writeAudit);
		}
		processInfo = null;
	}

	public ComputationQuery getQuery() {
		return query;
	}
	
	public void setQuery(ComputationQuery query) {
		this.query = query;
	}

	@Override
	public JobStatus getJobStatus() {
		return jobStatus;
	}

	@Override
	public void setJobStatus(JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}

	public String getLbmId() {
		return lbmId;
	}

	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	public boolean isUpdateQueryOnInit() {
		return updateQueryOnInit;
	}

	public void setUpdateQueryOnInit(boolean updateQueryOnInit) {
		this.updateQueryOnInit = updateQueryOnInit;
	}

	/**
	 * Per-aggregation snapshot written by compute0 and read during callbacks; filtersResult holds
	 * the per-filter templates that each slot copies.
	 */
	protected static class LogComputationUnitInfo {
		LogAggregationConf conf;
		LogFilterComputationResult[] filtersResult;
		boolean useAggForStatistics;
		boolean useAggForKnowledge;
		boolean useAggForAnalytics;
	}
	
	/**
	 * readTime is the wall-clock time a result was recorded, and dataStartTime the start of its
	 * data; both stay -1 until set.
	 */
	protected static class LogComputationResultsInfo {
		long readTime = -1;
		long dataStartTime = -1;
	}

	/**
	 * Writes a basic-level change audit as the system user; lbm may still be null when called
	 * before init.
	 */
	protected void auditWrite(String message) {
        AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log computation", "COMPUTATION", message, lbm));
    }
}
