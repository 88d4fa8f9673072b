package zalmerio.eye.search.computation;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchDataOverTimeComputationFunction;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationDataModel;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ThreadsUtilization;
import java.util.ArrayList;
import java.util.Date;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import zalmerio.eye.search.common.IndexSearchResults;
import java.util.Iterator;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SharedRepositorySearchDataModelRef;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationTransformerLogInfo;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMultiMeta;
import zalmerio.eye.util.CPULimitation;
import java.util.Calendar;
import java.util.Map;
import zalmerio.eye.search.computation.function.statistics.SearchDataComputationFunctionStatisticsVerify;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdaterInfo;
import zalmerio.eye.search.computation.function.statistics.StatisticsUpdateRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;

/**
 * Implements ResourceConsumer so the OptimizedResourceConsumersQueue inside ThreadsUtilization can
 * execute inner instances through run(), and JobStatusHandler so the job status can ask
 * getCurrentStatus() for aggregated progress while inner models run. The same class serves as
 * top-level model and as inner model: the inner flag turns off cache loading and storing, time and
 * CPU limit updates and output finalisation, and turns on merging into mergeFunction at the end of
 * a run.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer,JobStatusHandler
{
	
	/**
	 * Snapshot made at the end of runFunction when the run stopped without completing because
	 * isAllowToRun() was false; update() reads it in RESUME_STATE to choose which function
	 * continues, and runFunction resets it to null after a run that completed or was allowed to
	 * run.
	 */
	public static class PauseInfo{
		/**
		 * True when the paused run used cached results; on resume of a top-level model without a
		 * cacheFunction the paused function is then cloned, otherwise the same instance is
		 * continued in place through resume().
		 */
		boolean useCache;
		SearchDataComputationFunction func = null;
		int numThreads = -1;
	}
	private static final long serialVersionUID = 5149137165073274765L;
	/**
	 * Cap on function instances. When positive, truncation starts once the count passes the cap
	 * plus INSTANCES_OVERFLOW_PERCENT of it and cuts back to the cap, so 10000 with 0.2 truncates
	 * above 12000. The per-event overflow block in runSingleFunction runs only when this value is
	 * positive.
	 */
	protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.instances.max", -1);
	protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);
	/**
	 * Fraction of INSTANCES_MAX_NUMBER used as the number of processed events between overflow
	 * checks; with 10000 and 0.1 the function is checked every 1000 events.
	 */
	protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1);
	/**
	 * Absolute memory cap compared against the function's getMemorySize(); runFunction uses it as
	 * is when MEMORY_MAX_PERCENT is not positive, and otherwise only as an upper bound on the
	 * heap-percentage value.
	 */
	protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.max", -1);
	/**
	 * Threshold for getMemoryFlushSize(); when a function that isAllowToFlush() exceeds it, its
	 * state is serialised through the shared repository and cleared with clearAfterDump() before
	 * any truncation is considered. -1 disables it unless the global-cache maximum below applies.
	 */
	protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.flush.max", -1);
	/**
	 * Extra share allowed above maxMemory before truncation; maxMemory of 40 MB with 0.2 gives a
	 * trigger at 48 MB.
	 */
	protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);
	/**
	 * A percentage, not a fraction, of Runtime.maxMemory(): runFunction divides it by 100, so the
	 * default 1 means one percent of the maximum heap.
	 */
	protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.max.percent", 1);
	/**
	 * When a memory limit is active, overflow checks run at least this often: the smaller of this
	 * value and the instance-derived interval is used, e.g. min(100, 1000) gives a check every 100
	 * events.
	 */
	protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);
	/**
	 * Thread budgets for inner models. The per-CPU factors multiply
	 * Configuration.getAvailableProcessors() and the fixed counts then act as caps; the search
	 * values apply to execute mode 1. getResourceNumOfThreads shows the arithmetic.
	 */
	protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.threadsCount", 5);
	protected double COMPLEX_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.threadsCountPerCpu", 1);
	protected int COMPLEX_SEARCH_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.threadsCount", 10);
	protected double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.threadsCountPerCpu", 2);
	/**
	 * Minimum matched events before a single source is split into block-range inner models, and
	 * also the divisor that sets how many ranges: 5000 events / 1000 allows at most 5 ranges. -1
	 * disables splitting.
	 */
	protected int MIN_EVENTS_TO_SPLIT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);
	/**
	 * When true, single-source splitting is allowed only for execute mode 1, the search execution.
	 */
	protected boolean EVENTS_TO_SPLIT_SEARCH_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.eventsToSplitSearchOnly", true);
	/**
	 * Selects the shared repository class: "db" builds SearcComputationSharedRepository and "file"
	 * builds SearcComputationSharedFileRepository. Any other value, including the empty default,
	 * leaves sharedRepository null, and updateSeriealizeWithShare then returns its input
	 * unchanged.
	 */
	protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.sharedMemoryType", "");
	/**
	 * When true, an upstream computation model whose output is cacheable (isAllowOutputCache) is
	 * replaced as input by its output model, and the cache checks run against that output.
	 */
	protected boolean CHECK_FOR_ALLOW_OUTPUT_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.checkForAllowOutputCache", true);
	/**
	 * Global-cache flush tuning. The max value replaces MEMORY_MAX_FLUSH_NUMBER for global-cache
	 * requests. The min value with the min time forces a flush once the flushable memory exceeds
	 * the min and the event time has moved more than the min time past the first event of the
	 * current piece, cutting the cache into time-bounded pieces.
	 */
	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);
	protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);
	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);
	/**
	 * Minimum elapsed milliseconds for logPerfomance to write an audit event; any value of 0 or
	 * more also turns PRINT_PERFORMANCE on. With -1 every call is written when the flag is
	 * enabled, and calls made with a time of -1 are written only in that case.
	 */
	protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.printPerformance.minTime", -1);
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance",false);
	/**
	 * For global-cache requests, keeps a source's cached results even when the index reports the
	 * log as reindexed; otherwise such cached data is discarded.
	 */
	protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);
	/**
	 * Milliseconds (default 300000, five minutes) by which the global cache must be newer than a
	 * stale local cache before loadCacheResults switches to it.
	 */
	protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.timeDiffForUseGlobalCache", 300000);
	/**
	 * Ref-only runs of a completed model store the input's last ref as the position, so the next
	 * run starts at the end; the second flag restricts this to monitor requests.
	 */
	protected final boolean MONITOR_GO_TO_END = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitor.goToEnd", true);
	protected final boolean MONITOR_ONLY_GO_TO_END = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitorOnly.goToEnd", true);
	/**
	 * Enables GlobalCacheComputationSteps bookkeeping when writing the global cache; the read flag
	 * makes readers of the global cache filter pieces by the request step.
	 */
	protected final boolean GLOBAL_CACHE_STEPS_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.multiSteps.enabled", false);
	protected final boolean GLOBAL_CACHE_STEPS_READ = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.multiSteps.read", true);
	/**
	 * In force-save-ref-only runs, true keeps the function's last-ref serialisation only as the
	 * cached data; false also makes it ser, so it is passed through the shared repository and to
	 * the in-memory result store.
	 */
	protected final boolean KEEP_FUNCTION_LAST_REF_MAIN_DATA = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.lastRef.keepInMainData", true);
	/**
	 * Group and key of the stored computation object; the methods below build their
	 * SearchDataRepositoryRequest with the same literals "computation" and "obj".
	 */
	public static final String REPOSITORY_GROUP = "computation";
	public static final String REPOSITORY_KEY = "obj";
	/**
	 * Values of processState. runFunction, runProcesssAllEvents and getCurrentStatus also compare
	 * against the literals 1 and 2, which are COMPLETED_STATE and PAUSED_STATE.
	 */
	protected static final int NO_STATE = 0;
	protected static final int COMPLETED_STATE = 1;
	protected static final int PAUSED_STATE = 2;
	protected static final int RESUME_STATE = 3;
	public static final String SHARED_MEMORY_DB_TYPE = "db";
	public static final String SHARED_MEMORY_FILE_TYPE = "file";
	/**
	 * When true, createThreadsUtilization groups inner models whose source maps to a remote
	 * XplgNode into one ProxySearchComputationDataModel per node instead of queuing them locally.
	 */
	protected boolean useProxySearchComputationDataModel = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useProxySearchComputationDataModel", true);
	/**
	 * Master switch: loadCacheResults loads nothing from the repositories and storeCacheResults
	 * writes nothing while this is false.
	 */
	public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);
	protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
	
	protected transient ComputationComplexQuery computationQuery = null;
	protected transient SearchResultDataModel inputModel = null;
	protected transient SearchResultDataModel outputModel = null;
	/**
	 * Lowercase result names mapped to data models, shared by reference with inner models;
	 * updateName registers this model under its own and inner result names, and updateInputModel
	 * resolves column result names through it.
	 */
	protected transient HashMap namesToDataModels = null;
	/**
	 * Columns a downstream computation needs from this model's output; runFunction passes them,
	 * with duplicates removed, to the function as outgoing columns.
	 */
	protected transient SearchComputationColumnInfo[] useOutputColumns = null;
	/**
	 * Function built from computationQuery. Top-level runs work on a clone, so this stays an
	 * initialised template for cache wrappers; inner models run it in place so the parent can read
	 * it back and merge it after the pool finishes.
	 */
	protected transient SearchDataComputationFunction function = null;
	/**
	 * Root function passed down the inner-model tree and into createFunction, so functions of
	 * inner models are built relative to it.
	 */
	protected transient SearchDataComputationFunction parentFunction = null;
	/**
	 * Over-time cache wrapper kept between runs: set for block-range inner models
	 * (useCacheFunction) and for paused or unfinished top-level runs, and cleared once consumed.
	 * The parent merges it instead of function when it is present.
	 */
	protected transient SearchDataComputationFunction cacheFunction = null;
	/**
	 * Parent function that inner models merge into, under a lock, at the end of their run; null
	 * for top-level models and for block-range inner models, whose functions the parent merges
	 * itself.
	 */
	protected transient SearchDataComputationFunction mergeFunction = null;
	protected boolean isUpdated = false;
	/**
	 * Cached serialisation for this model's source: loaded before a run, replaced with the new
	 * state after it, and held in memory instead of stored when the run is paused.
	 */
	protected SearchComputationSerialiaze computationSer = null;
	protected boolean inner = false;
	protected boolean multiInner = false;
	protected transient ThreadsUtilization threadsUtilization;
	/**
	 * Per-source or per-block-range children built by updateInnerModels or updateLogInnerModels;
	 * kept across a pause so a resume reuses them, and released once the run completes.
	 */
	protected transient SearchComputationDataModel[] innerModels = null;
	/**
	 * Source id this model processes; used as the key in multi-source caches and in shared
	 * repository requests.
	 */
	protected String inputModelSource = null;
	/**
	 * Events processed so far and the total expected (-1 until known); getCurrentStatus turns the
	 * pair into a completion percentage.
	 */
	protected long processEventsCount = 0;
	protected long indexEventsCount = -1;
	protected boolean convertOutputOverTimeToTable = false;
	/**
	 * isStatic: results come only from an external serialisation and no events are read.
	 * isOutputStatic: the output model itself came from cache, so no final computation runs.
	 */
	protected boolean isStatic = false;
	protected boolean isOutputStatic = false;
	/**
	 * When true, functions are not wrapped in SearchCacheOverTimeComputationFunction.
	 */
	protected boolean ignoreCheckOverTimeFunction = false;
	/**
	 * Serialisation supplied from outside the local cache, either by the data result or by the
	 * global cache, which runExternalFunction applies or merges into the function.
	 */
	protected SearchComputationSerialiaze externalSer = null;
	protected SearchComputationSerialiaze statisticsSer = null;
	/**
	 * Passed to inner models; proxies instead receive the parent's useCache value.
	 */
	protected boolean isProxyCache = false;
	protected boolean forceUseCache = false;
	/**
	 * Thread budget for splitting this model's source into block ranges; a non-positive value
	 * means this model may not split (see isAllowSplitInner).
	 */
	protected int maxThreadsPerInner = -1;
	/**
	 * Set on block-range inner models so runSimpleFunction keeps its cache wrapper in
	 * cacheFunction for the parent to merge.
	 */
	protected boolean useCacheFunction = false;
	/**
	 * Write repository for flushed function pieces, created in createSharedRepository.
	 * sharedReadRepository starts as the same object, but loadCacheResults can point it at a
	 * global-cache repository; statisticsRepository holds statistics pieces.
	 */
	protected SearcComputationSharedRepository sharedRepository = null;
	protected SearcComputationSharedRepository sharedReadRepository = null;
	protected SearcComputationSharedRepository statisticsRepository = null;
	/**
	 * Position used in the shared repository key "repository_" + index; block-range inner models
	 * receive their 1-based position.
	 */
	protected int index = 0;
	/**
	 * One of NO_STATE, COMPLETED_STATE, PAUSED_STATE or RESUME_STATE; decides whether update()
	 * runs fresh, resumes or does nothing.
	 */
	protected int processState = NO_STATE;
	protected transient PauseInfo pauseInfo = null;
	protected boolean allowToPause = true;
	/**
	 * Set to false before the event loop of runSingleFunction and back to true once a batch of
	 * events arrives.
	 */
	protected boolean dataChanged = true;
	/**
	 * Memory limit computed by runFunction for the current run; -1 means no memory limit.
	 */
	protected long maxMemory = -1;
	/**
	 * Set by runFunction when the input is cacheable, no cache was used here and the function does
	 * not impact the cache; downstream computations read it through allowCached().
	 */
	protected boolean allowOutputCache = false;
	/**
	 * Lazily built description for performance audit events; the empty string marks that no
	 * description is available.
	 */
	protected String performanceQuery = null; 
	/**
	 * Position represented by an external or global cache; preferred over the input model's own
	 * ref when new cached state is recorded.
	 */
	protected transient SearchDataModelRef externalCacheRef = null;
	/**
	 * updateOutputInCachRep: put the output model into the request's cache rep after the run.
	 * saveOutputInCachRep: runFunction must store the finished output model in the repository.
	 * Both are set by the store helpers.
	 */
	protected transient boolean updateOutputInCachRep = false;
	protected transient boolean saveOutputInCachRep = false;
	/**
	 * Whether the last run decided to use cached results; copied into inner models and consulted
	 * when a request forces global-cache-only use.
	 */
	protected boolean useCacheModel = false;
	/**
	 * Set when loadCacheResults loaded a simple output model, so runFunction finalises that model
	 * with doFinalOutput instead of running doFinal.
	 */
	protected transient boolean updateSimpleOutput = false;
	/**
	 * Transformer that reads computation results from an external data model; loadCacheResults
	 * creates it, inner models share it, and the parent clears their reference after a run.
	 */
	protected transient ExternalSearchComputationDataModelTransformer externalTransformer;
	
	/**
	 * Must run before update(): the output model starts as the input model, updateName registers
	 * this model in namesToDataModels (which must already be set when the query has a result
	 * name), and the shared repository is created from the request and index.
	 */
	public void init() {
		createOutputModel();
		updateName();
		createSharedRepository();
	}

	/**
	 * Builds a child model for one source or block range through computationQuery and copies the
	 * parent's context into it: data result, resources, CPU limit, names map, repositories and
	 * transformer are shared by reference, while each child gets its own JobStatus and the inner
	 * flag. Returns null when the query creates no model.
	 */
	protected SearchComputationDataModel createInnerSearchComputationDataModel(String source,SearchComputationSerialiaze searchCache,SearchComputationSerialiaze statisticsCache,SearchResultDataModel inputModel,SearchDataComputationFunction mergeFunc) throws Exception {
		SearchComputationDataModel innerModel = computationQuery.createComputationDataModel();
		if(innerModel != null) {
			innerModel.setDataResult(getDataResult());
			innerModel.setResourcesManager(getResourcesManager());
			innerModel.setInputModel(inputModel);
			innerModel.setNamesToDataModels(getNamesToDataModels());
			innerModel.setCpuLimit(getCpuLimit());
			innerModel.setStatus(new JobStatus());
			innerModel.setInner(true);
			innerModel.setComputationSer(searchCache);
			innerModel.setStatisticsSer(statisticsCache);
			innerModel.setInputModelSource(source);
			innerModel.setProxyCache(isProxyCache());
			innerModel.setIgnoreCheckOverTimeFunction(isIgnoreCheckOverTimeFunction());
			// Children of children still receive the root function, because parentFunction is
			// passed down once it is set.
			innerModel.setParentFunction(parentFunction == null ? function : parentFunction);
			innerModel.setSharedRepository(sharedRepository);
			innerModel.setSharedReadRepository(sharedReadRepository);
			innerModel.setStatisticsRepository(statisticsRepository);
			innerModel.setExternalTransformer(externalTransformer);
			innerModel.setMergeFunction(mergeFunc);
			innerModel.setUseCacheModel(isUseCacheModel());
		}
		return innerModel;
	}
	
	/**
	 * Proxy for all inner models of one remote node; it receives the query and the parent context
	 * but none of the repositories or cached serialisations that local inner models get.
	 */
	protected ProxySearchComputationDataModel createProxySearchComputationDataModel(XplgNode xplgNode,List<SearchComputationDataModel> innerModels) {
		ProxySearchComputationDataModel innerModel = new ProxySearchComputationDataModel(xplgNode,innerModels);
		innerModel.setComputationQuery(computationQuery);
		innerModel.setDataResult(getDataResult());
		innerModel.setResourcesManager(getResourcesManager());
		innerModel.setInputModel(inputModel);
		innerModel.setNamesToDataModels(getNamesToDataModels());
		innerModel.setCpuLimit(getCpuLimit());
		innerModel.setStatus(new JobStatus());
		innerModel.setInner(true);
		innerModel.setParentFunction(function);
		return innerModel;
	}
	
	/**
	 * Builds the description once and keeps it in performanceQuery. Without a request or with an
	 * empty query string the field becomes "", which makes later calls return null without
	 * rebuilding; loadCacheResults resets it to null so the next call includes the read repository
	 * path.
	 */
	protected String getPerformanceQuery() {
		if (performanceQuery == null && getDataResult() != null && getDataResult().getRequest() != null){
			SearchDataRequest req = getDataResult().getRequest();
			if (req.getComplexQuery() != null){
				String query = req.getComplexQuery().getQueryString();
				if (query != null && query.length() > 0){
					StringBuffer buffer = new StringBuffer();
					buffer.append("dataResultObj=").append(getDataResult());
					buffer.append(", executeMode=").append(req.getExecuteMode());
					buffer.append(", requesterType=").append(req.getRequesterType());
					buffer.append(", isInner=").append(isInner());
					buffer.append(", index=").append(getIndex());
					buffer.append(", isGlobalCache=").append(req.isGlobalCache());
					buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
					buffer.append(", isExternalModel=").append(req.getExternalDataModel() != null);
					// True when the request's cache rep carries a previous search or output model.
					buffer.append(", isUsingPreviousModel=").append(req.getCacheRep() != null ? (req.getCacheRep().getSearchResultDataModel() != null || req.getCacheRep().getOutputResultDataModel() != null) : false );
					buffer.append(", isReadOnly=").append(sharedReadRepository != null && sharedReadRepository.isReadOnly());
					buffer.append(", isReadFromGlobalCache=").append(sharedReadRepository != null && sharedReadRepository.isReadingGlobalCache());
					String source = getInputModelSource();
					if (source == null){
						source = "";
					}
					buffer.append(", source=").append(source);
					buffer.append(", query=").append(query);
					String complex =  computationQuery == null ? null : computationQuery.getComputationTerm();
					if (complex != null){
						buffer.append(" , complexQuery=").append(complex);
					}
					buffer.append(", sharedReadPath=").append(sharedReadRepository != null ? sharedReadRepository.getCacheBaseDirectory() : "");
					performanceQuery = buffer.toString();
				}
			}
		}
		if (performanceQuery != null){
			if (performanceQuery.length() > 0){
				return performanceQuery;
			}
		}else{
			performanceQuery = "";
		}
		return null;
	}
	/**
	 * Audits only when the time reaches PRINT_PERFORMANCE_MIN_TIME: with a minimum of 500, a 320
	 * ms call and a call with time -1 are both dropped and a 700 ms call is written. Nothing is
	 * written when getPerformanceQuery() has no description.
	 */
	protected void logPerfomance(String message,long time) {
		if (PRINT_PERFORMANCE_MIN_TIME < 0 || time >= PRINT_PERFORMANCE_MIN_TIME){
			String info = getPerformanceQuery();
			if (info != null ){
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE", message + " in "+ time +" ms with info " + info));
			}
		}
	}

	/**
	 * Runs the computation once. While paused it returns before setting isUpdated, so callers that
	 * check isUpdated() will call it again; after completion it only marks itself updated. In
	 * RESUME_STATE it continues with the function chosen from pauseInfo, otherwise it resolves
	 * input and function in preUpdate and runs them.
	 */
	public void update() throws Exception {
		if(isPause()) {
			return;
		}
		isUpdated = true;
		if(processState == COMPLETED_STATE) {
			return;
		}
		if(processState == RESUME_STATE && pauseInfo != null) {
			// Inner models, and runs whose cache wrapper is a
			// SearchCacheOverTimeComputationFunction, restart from a freshly built and initialised
			// function; their saved state lives in the parent or in cacheFunction.
			if(isInner() || (cacheFunction != null && cacheFunction instanceof SearchCacheOverTimeComputationFunction)) {
				function = createFunction();
				function.init();
			}
			SearchDataComputationFunction func = function;
			// A top-level model without cacheFunction continues the paused function (a clone when
			// cache was used, see PauseInfo.useCache); with a plain cacheFunction it runs a clone
			// of that. An over-time wrapper stays in cacheFunction, where runSimpleFunction and
			// runProcesssAllEvents pick it up, and the fresh function is run.
			if(!isInner()) {
				if(cacheFunction == null) {
					if(pauseInfo.useCache) {
						func = (SearchDataComputationFunction) pauseInfo.func.clone();//clone only if we use cache, else it the last from pause
					} else {
						func = pauseInfo.func;
						func.resume();
					}
				} else if(!(cacheFunction instanceof SearchCacheOverTimeComputationFunction)){
					func = (SearchDataComputationFunction) cacheFunction.clone();
				}
			}
			runFunction(func);
		} else if(computationQuery != null) {
			preUpdate();
			if(function != null) {
				try {
					SearchResultDataModel inputModel = getInputModel();
					// An upstream computation must produce its output first; it is asked to
					// convert over-time output to a table so this query reads rows.
					if(inputModel != null && !isCancel() && inputModel instanceof SearchComputationDataModel) {
						SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
						SearchComputationColumnInfo[] inputUseColumns = computationQuery.getAllQueryFunctionGroupColumns();
						computationModel.setUseOutputColumns(inputUseColumns);
						if(!computationModel.isUpdated()) {
							computationModel.setConvertOutputOverTimeToTable(true);
							computationModel.update();
						}
					}
					long time = System.currentTimeMillis();
					// Top-level runs use a clone so function stays reusable as a template for
					// cache wrappers; inner models run function itself because the parent reads it
					// back with getFunction() to merge.
					runFunction(isInner() ? function : (SearchDataComputationFunction) function.clone());
					if (PRINT_PERFORMANCE){
						logPerfomance("Run full complex query", System.currentTimeMillis() - time);
					}
				} finally {
					// Completed top-level runs dispose the shared repositories on a background
					// pool. The read repository is disposed separately only when it is a different
					// object, so one repository is not disposed twice.
					if(sharedRepository != null && !isInner() && processState == COMPLETED_STATE) {
						SearcComputationSharedRepository sharedRepositoryFinal = sharedRepository;
						SearcComputationSharedRepository sharedRepositoryReadFinal =  sharedReadRepository != sharedRepository ? sharedReadRepository : null;
						Configuration.generalCacheThreadPool.submit(new Runnable(){
							@Override
							public void run() {
								sharedRepositoryFinal.dispose();
								if (sharedRepositoryReadFinal != null){
									sharedRepositoryReadFinal.dispose();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Resolves the input model, then builds the function. Saved global-cache searches whose
	 * function neither is an over-time function nor handles over-time data get it wrapped in an
	 * initialised SearchCacheOverTimeComputationFunction around an initialised clone.
	 */
	public void preUpdate() throws Exception {
		updateInputModel();
		function = createFunction();
		if (function != null && getDataResult().getRequest() != null){
			SearchDataRequest dataRequest = getDataResult().getRequest();
			if (dataRequest.isSavedSearch() && dataRequest.isGlobalCache() && ! (function instanceof SearchDataOverTimeComputationFunction) && !function.isHandleOverTime()){
				SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
				f.init();
				SearchCacheOverTimeComputationFunction cacheFunc = new SearchCacheOverTimeComputationFunction();
				cacheFunc.setDelegateFunction(f);
				cacheFunc.setDataResult(getDataResult());
				cacheFunc.initCache();
				function = cacheFunc;
			}
		}
		if (function != null){
			updateTimeFramesIfNeeded();
		}
	}
	
	/**
	 * When the query is time-frame based and the upstream computation supports time frames but the
	 * request has no time frame info, a function is created and initialised; the local variable
	 * shadows the field, so function itself is unchanged.
	 */
	public void updateTimeFramesIfNeeded() {
		SearchResultDataModel inputModel = getInputModel();
		if (inputModel != null && !isCancel() && inputModel instanceof SearchComputationDataModel){
			SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
			ComputationComplexQuery computationQuery = getComputationQuery();
			boolean timesFramesQuery = computationQuery.isTimesFramesQuery();
			SearchDataRequest request = getDataResult() != null ? getDataResult().getRequest() : null;
			if (timesFramesQuery && request != null && computationModel.isSupportTimeFrames() && request.getTimeFrameInfo() == null){
				SearchDataComputationFunction function = createFunction();
				function.init();
			}
		}
	}

	protected SearchDataComputationFunction createFunction() {
		return SearchComputationHelper.createFunction(computationQuery,getInputModel(),getDataResult(),getCpuLimit(),parentFunction);
	}
	
	
	/**
	 * Picks the input model from the result names used by the query's group columns. Every named
	 * column must resolve through namesToDataModels, and all must resolve to one model: names 'a'
	 * and 'b' mapping to different models raise IllegalArgumentException, as does an unknown name.
	 * A column without a result name selects the current input model.
	 */
	protected void updateInputModel() throws Exception {
		SearchComputationColumnInfo[] columns = computationQuery == null ? null : computationQuery.getAllQueryFunctionGroupColumns();
		if (columns != null){
			String resultModelName = null;
			SearchResultDataModel dataModel = null;
			for (int i = 0; i < columns.length; i++) {
				SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
				String resultName = searchComputationColumnInfo.getResultName();
				if (resultName != null && resultName.length() > 0){
					SearchResultDataModel tmpDataModel = namesToDataModels == null ? null : (SearchResultDataModel) namesToDataModels.get(resultName);
					if (tmpDataModel == null){
						throw new IllegalArgumentException("Computation didn't find result with name "+resultName);
					}
					if (dataModel != null){
						if (tmpDataModel != dataModel){
							throw new IllegalArgumentException("Computation cann't use more than one result ("+resultModelName +" , "+ resultName+")");
						}
					}else{
						dataModel=tmpDataModel;
						resultModelName = resultName;
					}
				}else{
					dataModel = inputModel;
					resultModelName = inputModel.getName() == null ? "" : inputModel.getName();
				}
		    }
			if (dataModel != null){
				setInputModel(dataModel);
			}
		}
	}

	/**
	 * Runs one function over the input and finalises the output. In order: compute maxMemory,
	 * initialise the function unless resuming, decide on cache use, process the events, run
	 * doFinal or doFinalOutput, publish the output model, record cache refs, merge into the parent
	 * for inner models, and keep a PauseInfo when the run stopped early.
	 */
	protected void runFunction(SearchDataComputationFunction func) throws Exception {

		// Example: with 4 GB of maximum heap and MEMORY_MAX_PERCENT 1, maxMemory is about 41 MB
		// (4096 MB * 1 / 100); a positive MEMORY_MAX_NUMBER of 20 MB then caps it at 20 MB. With a
		// non-positive percentage MEMORY_MAX_NUMBER is used unchanged, and -1 means no limit.
		maxMemory = MEMORY_MAX_NUMBER;
		if (MEMORY_MAX_PERCENT > 0) {
			Runtime runtime = Runtime.getRuntime();
			maxMemory = (long) (runtime.maxMemory() * (MEMORY_MAX_PERCENT / 100));
			if (MEMORY_MAX_NUMBER > 0 && maxMemory > MEMORY_MAX_NUMBER)
				maxMemory = MEMORY_MAX_NUMBER;
		}

		boolean isResume = isResume();
		// A resumed function keeps its state, so the cache directory, init() and the outgoing
		// columns are applied only on a fresh run.
		if (!isResume) {
			if (func != null) {
				// The cache directory is set before init(): the shared repository's directory when
				// one exists, otherwise the request repository path for the computation object.
				if (cacheComputation) {
					String cacheBaseDir = null;

					if (sharedRepository != null)
						cacheBaseDir = sharedRepository.getCacheBaseDirectory();
					else if (getDataResult() != null && getDataResult().getRequest() != null
							&& getDataResult().getRequest().getRepository() != null) {
						SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
						cacheBaseDir = getDataResult().getRequest().getRepository().getRepositoryPath(request);
					}

					if (cacheBaseDir != null)
						func.setCacheBaseDirectory(cacheBaseDir);
				}

				func.init();
			}

			if (useOutputColumns != null) {
				// distinct output columns, keeping their order
				ArrayList outputUseColumnsList = new ArrayList();
				for (int i = 0; i < useOutputColumns.length; i++) {
					if (!outputUseColumnsList.contains(useOutputColumns[i]))
						outputUseColumnsList.add(useOutputColumns[i]);
				}

				func.setOutgoingUseColumns(outputUseColumnsList);
			}
		}

		SearchResultDataModel inputModel = getInputModel();

		boolean needToUpdateCacheRef = false;
		boolean useCache = false;
		// Cache decision, made only when there is an input and the run is not cancelled; useCache
		// then says whether cached state is loaded and new state stored.
		if (inputModel != null && !isCancel()) {
			boolean checkForCache = true;
			// An upstream computation model is updated first and normally turns cache checks off;
			// only when CHECK_FOR_ALLOW_OUTPUT_CACHE is on and its output is cacheable does its
			// output model become the input and the checks run.
			if (inputModel instanceof SearchComputationDataModel) {
				SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
				SearchComputationColumnInfo[] inputUseColumns = computationQuery
						.getAllQueryFunctionGroupColumns();
				computationModel.setUseOutputColumns(inputUseColumns);
				if (!computationModel.isUpdated()) {
					computationModel.setConvertOutputOverTimeToTable(true);
					computationModel.update();
				}
				checkForCache = false;
				if (CHECK_FOR_ALLOW_OUTPUT_CACHE && computationModel.isAllowOutputCache()) {
					inputModel = computationModel.getOutputModel();
					setInputModel(inputModel);
					checkForCache = true;
				}
			}
			if (checkForCache) {
				// Cache is used when caching is on, the input is cacheable, the function is a
				// merge function and the request has a start time and a repository; or whenever
				// the request forces saving refs only and has a repository.
				if (cacheComputation && inputModel.allowCached() && func.isMergeFunction()
						&& dataResult != null && dataResult.getResultStartTime() > 0
						&& dataResult.getRequest() != null && dataResult.getRequest().getRepository() != null)
					useCache = true;
				else if (dataResult != null && dataResult.getRequest() != null
						&& dataResult.getRequest().isForceSaveRefOnly()
						&& dataResult.getRequest().getRepository() != null)
					useCache = true;
			}

			// This model's output may be cached downstream only when no cache was used here, the
			// input allows it and the function does not impact the cache.
			if (!useCache && inputModel.allowCached() && !func.isImpactCache())
				allowOutputCache = true;

			// A log-id filter turns cache off unless the function merges multiple sources;
			// storeCacheResults also writes nothing while such a filter is set.
			if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getFilterLogsIds() != null &&
					!func.isMultiSourcesMergeFunction())
				useCache = false;

			// Requester type 1 together with the ignoreTransactionCacheInSearch property also
			// turns cache off for functions that do not merge multiple sources.
			if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getRequesterType() == 1 &&
					Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("zalmerio.eye.search.computation.ignoreTransactionCacheInSearch",
									false)
					&& !func.isMultiSourcesMergeFunction())
				useCache = false;

			// forceUseCache overrides every decision above.
			if (forceUseCache)
				useCache = true;

			// Without cache, a function that processes all events clears the index results'
			// overflow end time by setting it to -1.
			if (!useCache && getDataResult() != null && getDataResult().getIndexResults() != null && func != null
					&& func.processAllEvents()) {
				getDataResult().getIndexResults().setOverflowEndTime(-1);
			}

			setUseCacheModel(useCache);

			// Merge-only updates on a plain input take a separate path that recomputes from stored
			// state; an upstream computation input still goes through the normal path.
			if (isUpdatingMergeResultOnly() && !(inputModel instanceof SearchComputationDataModel)) {
				runUpdatingMergeResultOnly(func);
			} else {
				boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null
						&& getDataResult().getRequest().isGlobalCache();
				boolean isGlobalSavedSearch = isGlobalCache && getDataResult().getRequest().isSavedSearch();

				// Only the top-level model sets process-time and CPU limits; inner models receive
				// the parent's CPU limit when they are created.
				if (!isInner()) {
					updateTimeLimits(func, useCache, isGlobalCache);

					updateCpuLimit(func, useCache, isGlobalCache);
				}

				// A non-saved global-cache request without cache processes no events here.
				if (useCache || !isGlobalCache || isGlobalSavedSearch) {
					// Functions that do not process all events only need a position: the cached
					// ref becomes the input's limit ref, and needToUpdateCacheRef makes the
					// finalisation below store a fresh ref.
					if (func.processAllEvents()) {
						runProcesssAllEvents(func, useCache);
					} else if (useCache && !isInner()) {
						needToUpdateCacheRef = true;
						Object obj = loadCacheResults();
						if (obj instanceof SearchComputationSerialiaze) {
							SearchComputationSerialiaze ser = (SearchComputationSerialiaze) obj;
							if (ser != null) {
								SearchDataModelRef ref = (SearchDataModelRef) ser.getDataRef();
								if (ref != null)
									inputModel.setLimitRef(ref);
							}
						}
					}
				}
			}
		}

		// Simple output loaded from cache (updateSimpleOutput with static output): only
		// doFinalOutput runs on the prepared output, and progress moves straight to the full index
		// count, from 0 to 100%.
		if (updateSimpleOutput && func != null && !isCancel() && !isInner() && isOutputStatic()) {
			SearchResultDataModel output = getOutputModel();

			SearchDataDoFinalRequest finalRequest = new SearchDataDoFinalRequest();
			finalRequest.setExecuteType(2);
			finalRequest.setPreparedOutput(output);

			if (status != null && indexEventsCount > 0) {
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0d);
				status.setCurrentStatus(msg);
			}
			long start = System.currentTimeMillis();
			func.doFinalOutput(finalRequest);
			if (status != null && indexEventsCount > 0) {
				processEventsCount = indexEventsCount;
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0d);
				status.setCurrentStatus(msg);
			}

			if (PRINT_PERFORMANCE) {
				logPerfomance("update basic output ", System.currentTimeMillis() - start);
			}

			// The output is detached from the data result before it is published.
			output.setDataResult(null);

			if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
				output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();

			if (getDataResult() != null && getDataResult().isClearResultsModel())
				func.clearResultModel();

			setOutputModel(output);

			if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null &&
					getDataResult().getRequest().getCacheRep().isKeepOutputModel())
				getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());
		}

		// Normal finalisation for top-level models whose output was not loaded from cache.
		if (func != null && !isCancel() && !isInner() && !isOutputStatic()) {
			boolean isAddMergeData = getDataResult() != null && getDataResult().getRequest() != null &&
					getDataResult().getRequest().isAddMergeData();

			// The input temporarily reports into this job's status during doFinal, and its own
			// status is restored afterwards.
			JobStatus origStatus = null;
			if (inputModel != null) {
				origStatus = inputModel.getStatus();
				inputModel.setStatus(status);
			}

			SearchDataDoFinalRequest finalRequest = null;
			// When a store helper asked for the output to be saved, doFinal runs first, the result
			// model is stored through the repository inside a cache rep (a new one built from the
			// index results when the request has none), then doFinalOutput fills the prepared
			// output.
			if (saveOutputInCachRep) {
				finalRequest = new SearchDataDoFinalRequest();
				finalRequest.setExecuteType(1);
				finalRequest.setMergeDataMode(isAddMergeData);
				func.doFinal(finalRequest);
				SearchResultDataModel output = func.getResultModel();
				SearchDataRequest dataRequest = getDataResult().getRequest();

				if (output.isAllowToSave()) {
					if (Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("complexQuery.computation.output.write.optimizeMemory", true))
						output.optimizeMemory();

					SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
					if (cacheRep == null)
						cacheRep = new SearchDataCacheRep(null, getDataResult().getIndexResults());
					if (cacheRep != null)
						cacheRep.setOutputResultDataModel(output);

					dataRequest.getRepository().storeSearchComputationSer(cacheRep, dataRequest);

					// After storing, the request's cache rep either drops the output model or
					// keeps a basic clone of it and drops the computation serialisation.
					if (dataRequest.getCacheRep() != null) {
						if (!dataRequest.getCacheRep().isKeepBasicOutputModel()) {
							dataRequest.getCacheRep().setOutputResultDataModel(null);
						} else {
							dataRequest.getCacheRep().setOutputResultDataModel(output.cloneBasic());
							dataRequest.getCacheRep().setComputationSer(null);
						}
					}
				}
				finalRequest.setExecuteType(2);
				finalRequest.setMergeDataMode(isAddMergeData);
				finalRequest.setPreparedOutput(output);
				func.doFinalOutput(finalRequest);

			} else {
				// Merge-data mode needs a request object; otherwise doFinal receives null.
				if (isAddMergeData) {
					if (finalRequest == null)
						finalRequest = new SearchDataDoFinalRequest();
					finalRequest.setMergeDataMode(isAddMergeData);
				}
				func.doFinal(finalRequest);
			}

			if (inputModel != null) {
				inputModel.setStatus(origStatus);
			}
			SearchResultDataModel output = func.getResultModel();

			// Over-time output is converted to a table when a downstream computation asked for it.
			if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
				output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();

			if (getDataResult() != null && getDataResult().isClearResultsModel())
				func.clearResultModel();

			setOutputModel(output);

			// Times still at -1 are filled from the input model, both on the output model and on
			// this model.
			if (outputModel != null && inputModel != null) {
				if (outputModel.getStartTime() == -1)
					outputModel.setStartTime(inputModel.getStartTime());
				if (startTime == -1)
					setStartTime(inputModel.getStartTime());
				if (outputModel.getEndTime() == -1)
					outputModel.setEndTime(inputModel.getEndTime());
				if (endTime == -1)
					setEndTime(inputModel.getEndTime());
			}

			if (updateOutputInCachRep && getDataResult().getRequest() != null &&
					getDataResult().getRequest().getCacheRep() != null &&
					getDataResult().getRequest().getCacheRep().isKeepOutputModel())
				getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());

			// Records where processing stopped: the serialisation carries no function data, only
			// the external cache ref or the input's last ref, plus the input's current ref as
			// previous ref when no external ref exists. A paused run keeps it in computationSer
			// for the resume; a normal run stores it.
			if (needToUpdateCacheRef && dataResult != null) {
				SearchComputationSerialiaze ser = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
						dataResult.getResultEndTime(), dataResult.getResultStep());
				inputModel.updateLastRef();
				SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef()
						: inputModel.getLastRef();
				ser.setDataRef(ref);
				if (getExternalCacheRef() == null) {
					SearchDataModelRef previousRef = inputModel.getRef();
					ser.setPreviousDataRef(previousRef);
				}

				if (!isAllowToRun()) {
					computationSer = ser;
				} else if (!isResume && !isPause()) {
					storeCacheResults(ser);
				}
			}

			// A completed cached run records its completion time in the repository.
			if (useCache && isAllowToRun() && !isResume() && !isPause() && !isCancel()
					&& getDataResult().getRequest().getRepository() != null) {
				getDataResult().getRequest().getRepository().updateLastCompletedTime();
			}
		}

		// A completed inner model cancels its input model.
		if (isInner() && inputModel != null && processState == 1)
			inputModel.cancel();

		if (isInner()) {
			// Several inner models running on pool threads merge into the same parent function, so
			// the merge and the overflow check are synchronised on it. Global-cache requests merge
			// here only for saved searches.
			if (mergeFunction != null) {
				boolean doMerge = getDataResult() == null || getDataResult().getRequest() == null
						|| !getDataResult().getRequest().isGlobalCache()
						|| getDataResult().getRequest().isSavedSearch();
				if (doMerge) {
					synchronized (mergeFunction) {
						mergeFunction.mergeFunction(cacheFunction != null ? cacheFunction : func);

						// Example: INSTANCES_MAX_NUMBER 10000 with overflow 0.2 truncates above
						// 12000 instances, and maxMemory 40 MB with overflow 0.2 truncates above
						// 48 MB; truncation cuts back to 10000 instances and 40 MB.
						long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0
								? INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT)
								: -1;

						long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT)
								: -1;

						if (mergeFunction.getNumberOfInstances() > overFlowTruncateNumber ||
								(maxMemoryOverFlow > 0 && mergeFunction.getMemorySize() > maxMemoryOverFlow)) {

							SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
							truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
							truncateRequest.setTruncateMemory(maxMemory);
							mergeFunction.truncate(truncateRequest);
						}
					}
				}

				// A completed inner model drops its functions; a paused one keeps them for the
				// resume.
				if (processState == 1) {
					function = null;
					mergeFunction = null;
					cacheFunction = null;
				}
			}
			if (processState == 1)
				parentFunction = null;
		} else {
			// The top-level model disposes the function once its result model has been taken.
			func.dispose();
		}

		// Stopped early (not allowed to run and not completed): keep the function and the cache
		// flag for update() to resume with; otherwise forget any previous snapshot.
		if (!isAllowToRun() && processState != 1) {
			pauseInfo = new PauseInfo();
			pauseInfo.func = func;
			pauseInfo.useCache = useCache;
		} else
			pauseInfo = null;

	}

	/**
	 * Sets a maximum process time on the request, starting now. Global-cache requests read one
	 * property; otherwise only gadget executions get a limit, chosen by whether cache is used and
	 * whether the function merges multiple sources or can split per log. Values of 0 or less leave
	 * the request unchanged.
	 */
	protected void updateTimeLimits(SearchDataComputationFunction func, boolean useCache, boolean isGlobalCache) {
		long maxProcessTime = -1;
		if (isGlobalCache)
			maxProcessTime = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsLong("complexQuery.globalCache.maxProcessTime", -1);
		else {
			boolean executeGadget = isExecuteGadget();
			if (executeGadget) {
				if (useCache && !func.isMultiSourcesMergeFunction())
					maxProcessTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong(
									"complexQuery.unSplitSources.maxProcessTime", -1);
				else if (useCache) {
					maxProcessTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.useCache.maxProcessTime",
									-1);
					// This lookup replaces the useCache value even when its property is absent, so
					// a function that cannot split per log gets -1, no limit, unless the unsplit
					// property is set.
					if (!func.isAllowToSplitPerLog())
						maxProcessTime = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong(
										"complexQuery.useCacheUnSplitSource.maxProcessTime",
										-1);
				} else if (!useCache)
					maxProcessTime = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.notCached.maxProcessTime",
									-1);
			}
		}

		if (maxProcessTime > 0) {
			getDataResult().getRequest().setComplexProcessLimitTime(maxProcessTime);
			getDataResult().getRequest().setComplexProcessStartTime(System.currentTimeMillis());
		}
	}

	/**
	 * Chooses a CPU limit from properties for global cache, gadget or search execution, in the
	 * same cache and split cases as updateTimeLimits; -2 means no property matched. The value is
	 * applied only when the current limit is positive and the new one is -1 or more: a current 50
	 * with a property of 30 becomes 30, and with no property stays 50.
	 */
	protected void updateCpuLimit(SearchDataComputationFunction func, boolean useCache, boolean isGlobalCache) {
		long cpuLimit = -2;
		if (isGlobalCache) {
			if (useCache && !func.isMultiSourcesMergeFunction())
				cpuLimit = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong(
								"complexQuery.globalCache.unSplitSources.cpuLimit.default",
								-2);
			// Global-cache requests fall back to the general global-cache default when no unsplit
			// value is configured or that case does not apply.
			if (cpuLimit == -2)
				cpuLimit = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong(
								"complexQuery.globalCache.cpuLimit.default",
								-2);
		} else {
			boolean executeGadget = isExecuteGadget();
			if (executeGadget) {
				if (useCache && !func.isMultiSourcesMergeFunction())
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong(
									"complexQuery.unSplitSources.cpuLimit.default",
									-2);
				else if (useCache) {
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.useCache.cpuLimit.default",
									-2);
					if (!func.isAllowToSplitPerLog())
						cpuLimit = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong(
										"complexQuery.useCacheUnSplitSource.cpuLimit.default",
										-2);
				} else if (!useCache)
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.notCached.cpuLimit.default",
									-2);
			} else if (isExecuteSearch()) {
				if (useCache && !func.isMultiSourcesMergeFunction())
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong(
									"complexQuery.search.unSplitSources.cpuLimit.default",
									-2);
				else if (useCache) {
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.search.useCache.cpuLimit.default",
									-2);
					if (!func.isAllowToSplitPerLog())
						cpuLimit = Configuration.getInstance().getPropertiesManager()
								.getPropertyAsLong(
										"complexQuery.search.useCacheUnSplitSource.cpuLimit.default",
										-2);
				} else if (!useCache)
					cpuLimit = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsLong("complexQuery.search.notCached.cpuLimit.default",
									-2);
			}
		}

		if (getCpuLimit() > 0 && cpuLimit >= -1) {
			setCpuLimit(cpuLimit);
		}
	}

	protected String getPrintDate() {
		return new Date().toString() + " ";
	}
	
	/**
	 * Returns -1 when threading does not apply: an inner model needs a split budget, the function
	 * must merge multiple sources and the input must support separate sources. For search
	 * executions, 8 CPUs * 2 = 16 capped by COMPLEX_SEARCH_THREAD_COUNT 10 gives 10; otherwise 8 *
	 * 1 = 8 capped by 5 gives 5. A non-positive per-CPU factor keeps the fixed count.
	 */
	protected int getResourceNumOfThreads(SearchDataComputationFunction func){
		int numThreads = COMPLEX_THREAD_COUNT;

		boolean checkForThreads =  (!isInner() || isAllowSplitInner()) && func.isMultiSourcesMergeFunction() && inputModel.isSourcesSeperateSupported(); 
		if (!checkForThreads){
			return -1;
		}
		if (checkForThreads && dataResult!=null && dataResult.getRequest()!=null){
            int mode = dataResult.getRequest().getExecuteMode();
            // mode 1 is a search execution
            if (mode == 1){
                numThreads = COMPLEX_SEARCH_THREAD_COUNT;
                if (COMPLEX_SEARCH_THREAD_PER_CPU_COUNT>0){
                    numThreads = (int)(Configuration.getInstance().getAvailableProcessors()*COMPLEX_SEARCH_THREAD_PER_CPU_COUNT);
                    if (COMPLEX_SEARCH_THREAD_COUNT>0 && numThreads > COMPLEX_SEARCH_THREAD_COUNT){
                        numThreads = COMPLEX_SEARCH_THREAD_COUNT;
                    }                     
                }
            }else if (COMPLEX_THREAD_PER_CPU_COUNT>0){
                numThreads = (int)(Configuration.getInstance().getAvailableProcessors()*COMPLEX_THREAD_PER_CPU_COUNT);
                if (COMPLEX_THREAD_COUNT>0 && numThreads>COMPLEX_THREAD_COUNT){
                    numThreads = COMPLEX_THREAD_COUNT;
                } 
            }			
		}
		return numThreads;
	}
	
	/**
	 * Processes every input event, splitting the work into inner models when
	 * getResourceNumOfThreads allows threads. With cache it loads prior per-source state first and
	 * stores the new state after. Returns the multi-source serialisation built for the run, the
	 * transformer's serialisation for full external results, or null on the early exits.
	 */
	protected   MultiSearchComputationSerialiaze runProcesssAllEvents(SearchDataComputationFunction func,boolean useCache) throws Exception{
		inputModel.setHandleOverTime(func.isHandleOverTime());
		// Total events for progress: the input's own count, or the index matches (for this source
		// when one is set) when the input reports -1.
		long length = inputModel.eventsCount();
		if (status!=null && length==-1 && dataResult.getIndexResults()!=null){
			length = getInputModelSource()==null?dataResult.getIndexResults().getNumberOfEventsMatched():
				dataResult.getIndexResults().getNumberOfEventsMatchedBySource(getInputModelSource());
		}
		indexEventsCount = length;
		if (status!=null){
			status.setCurrentStatus("Started processing complex query");
		}

		int numThreads = getResourceNumOfThreads(func);
		
		// A read-only global-cache top-level run without an existing cacheFunction wraps the
		// function in a cache-over-time wrapper, unless results are static or the function already
		// handles over-time data.
		if (isGlobalCacheReadOnly() && !isInner()){

			SearchCacheOverTimeComputationFunction cacheFunc = null;
			if (useCache && !isStatic() && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction() && cacheFunction==null){
				SearchDataComputationFunction f = (SearchDataComputationFunction)function.clone();
				f.init();
				cacheFunc = new SearchCacheOverTimeComputationFunction();
				cacheFunc.setDelegateFunction(f);
				cacheFunc.setDataResult(getDataResult());
				cacheFunc.initCache();
				func = cacheFunc;
			}
		}
		
		MultiSearchComputationSerialiaze multiSer = null;
		MultiSearchComputationSerialiaze multiStatistcsSer = null;
		
		if (numThreads>0){
			String[] sources = inputModel.getSources();
			boolean hasProxyLogs = false;
			if (getDataResult()!=null){
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if (indexSearchResults!=null){
					hasProxyLogs = indexSearchResults.hasProxyLogs();
				}
			}		
			// External results exist without reading sources when the index results are basic, a
			// monitor already has a computation output model, only merge results are updated, or a
			// read-only gadget drill-down uses saved searches.
			boolean runExternal = false;
			if (getDataResult()!=null){
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if (indexSearchResults!=null && indexSearchResults.isBasic()){
					runExternal = true;
				}else if (isExecuteMonitor() && getDataResult().getComputationOutputDataModel()!=null){
					runExternal = true;
				}else if (isUpdatingMergeResultOnly()){
					runExternal = true;
				}else if (getDataResult().getRequest().isGadgetDrillDownReadOnly() && getDataResult().getRequest().getComplexQuery().isUsingSavedSearches()){
					runExternal = true;
				}
			}		
			if (runExternal || (sources!=null && sources.length>0)){
				
			// A resumed run reuses the serialisation kept in memory at the pause; otherwise the
			// cache is loaded, which may also set the static flags, output models or
			// externalTransformer.
			if (useCache && !isInner()){
				Object obj = 
					/**
					 * When resuming - load from memory
					 * 
					 */
					isResume()?computationSer:loadCacheResults();
				// Full external results replace the computation entirely.
				if (externalTransformer!=null && externalTransformer.isFullResult()){
					runExternalTransformer(func);
					return externalTransformer.getExternalSer();
				}
				// An output model already loaded from cache needs no computation.
				if (isOutputStatic ){
					return null;
				}
				// Static results with nothing loaded locally run once against the external
				// serialisation; the chart output then goes into the cache rep when it keeps
				// output models.
				if (obj == null &&  isStatic()){
					runSimpleFunction(func,useCache,true);
					//update chart model
					if (getDataResult().getRequest()!=null && getDataResult().getRequest().getCacheRep()!=null){
						if (getDataResult().getRequest().getCacheRep().isKeepOutputModel()){
							updateOutputInCachRep=true;
						}
					}
					return null;
				}
				// External results were expected but the input has no sources.
				if (runExternal && (sources==null || sources.length==0)){
					String performance = getPerformanceQuery();
					log.error("Failed to load external resources when using basic index for info "+performance);
					return null;
				}
				// The multi-source cache's shared data, if any, seeds the function before
				// per-source state is applied.
				if (obj instanceof MultiSearchComputationSerialiaze){
					multiSer = (MultiSearchComputationSerialiaze)obj;

					if (multiSer.getData()!=null){
						func.updateFromFunctionSerialiaze(multiSer.getData());
					}
				}
				Object statisticsObj = loadStatisticsResults();
				if (statisticsObj!=null && statisticsObj instanceof MultiSearchComputationSerialiaze){
					multiStatistcsSer = (MultiSearchComputationSerialiaze)statisticsObj;
				}
			}
			if (sources==null){
				return null;
			}
			long numEventsMatched = -1;
			
			// Decides whether a single source is split into block ranges; numEventsMatched stays
			// positive only when splitting is allowed. With MIN_EVENTS_TO_SPLIT 1000, 800 matches
			// give -1, while 5000 matches in a search execution keep 5000. Proxy logs, a per-inner
			// budget of 1, or a non-search mode under EVENTS_TO_SPLIT_SEARCH_ONLY also give -1.
			if (inputModel.isAllowSeperateSingleSource() && dataResult.getIndexResults()!=null && func.isAllowToSplitPerLog()){

				// Inner models count only their own source, and only when they have a split
				// budget; top-level models use all matches.
				if (isInner()){
					if (isAllowSplitInner()){
						numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(sources[0]);
					}
				}else{
					numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatched();
				}

				if (MIN_EVENTS_TO_SPLIT==-1 || numEventsMatched<MIN_EVENTS_TO_SPLIT || hasProxyLogs || getMaxThreadsPerInner()==1){
					numEventsMatched = -1;
				}
				if (EVENTS_TO_SPLIT_SEARCH_ONLY){
					if (dataResult!=null && dataResult.getRequest()!=null){
					    int mode = dataResult.getRequest().getExecuteMode();    			
			            if (mode!=1){
			                numEventsMatched = -1;
			            }
					}else{
						numEventsMatched = -1;
					}
				}
			}
			boolean isGlobalCache= getDataResult()!=null && getDataResult().getRequest()!=null && getDataResult().getRequest().isGlobalCache();
			
			boolean isResume = isResume();
			boolean completed=true;

			// A single local source, which may still be split into block ranges processed in
			// parallel.
			if (sources.length==1 && !hasProxyLogs ){
				String source = sources[0];
				setInputModelSource(source);
				if (multiSer!=null){
					 // The per-source entry is kept when the global cache ignores reindexing,
					 // there are no index results, or the source was not reindexed, and a missing
					 // data part is then filled from the multi-source shared data. Otherwise the
					 // cached entry is discarded.
					 computationSer = (SearchComputationSerialiaze) multiSer.getSourceCache(source);
					
					//Handle Global Cache Read only 
					 if (isGlobalCache &&  IGNORE_INDEX_CREATE_TIME || dataResult.getIndexResults()==null || !dataResult.getIndexResults().isLogReindex(source)){
						if (multiSer.getData()!=null && computationSer!=null && computationSer.getData()==null){
							 computationSer.setData(multiSer.getData());
						 }
					 }else{
						 if  (PRINT_PERFORMANCE){
							    logPerfomance("set computationSer to NULL due to isLogReindex",-1);
							}
						 computationSer=null;
					 }
				}
				// Statistics state for this source, if any.
				if (multiStatistcsSer!=null){
					statisticsSer = (SearchComputationSerialiaze) multiStatistcsSer.getSourceCache(source);
				}
				
				if (numEventsMatched>0){
					try{
						SearchDataComputationFunction currFunc = func;
						SearchCacheOverTimeComputationFunction cacheFunc =null;
						// With cache, the parent accumulates into a cache-over-time wrapper: the
						// one kept from a paused run, which is consumed, or a new one around an
						// initialised clone of function.
						if (useCache && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()){
						    if (cacheFunction!=null){
						        cacheFunc = (SearchCacheOverTimeComputationFunction)cacheFunction;
						        cacheFunction = null;
						    }else{
    							SearchDataComputationFunction f = (SearchDataComputationFunction)function.clone();
    							f.init();
    							cacheFunc = new SearchCacheOverTimeComputationFunction();
    							cacheFunc.setDelegateFunction(f);
    							cacheFunc.setDataResult(getDataResult());
    							cacheFunc.initCache();
						    }
							currFunc = cacheFunc;
						}
						//SKIP  for Inner single in case of gadget !
						if (innerModels == null ){       
						    if (dataResult.getRequest()!=null && !dataResult.getRequest().isGadgetDrillDown()){
                                updateLogInnerModels(inputModel, sources[0], computationSer, statisticsSer, numEventsMatched, numThreads,null);
						    }
						}else{
							// A resumed run reuses the block-range models and clears their merge
							// function, because in this path the parent merges their functions
							// itself after the pool ends.
							for (int i=0;i<innerModels.length;i++){
								innerModels[i].setMergeFunction(null);
							}
						}
						
						// updateLogInnerModels may return without creating models (for example
						// with refs that are not file based), in which case the source is
						// processed without threads.
						if (innerModels != null){
							// While the pool runs, the job status asks this model for progress,
							// which is aggregated from the inner models.
							threadsUtilization = createThreadsUtilization(useCache, numThreads);
							if (!isCancel()){
								if (status!=null){
									status.setStatusHandler(this);
								}
								threadsUtilization.run();
								Serializable ref= null;
								// Inner functions, or their cache wrappers, are merged in range
								// order; ref ends as the ref of the last inner model that had a
								// function, which is where processing ended.
								for (int i=0;i<innerModels.length;i++){
									SearchComputationDataModel innerModel = innerModels[i];
									SearchDataComputationFunction innerFunc = innerModel.getCacheFunction()==null?innerModel.getFunction():innerModel.getCacheFunction();
									

									if (innerFunc!=null){
										currFunc.mergeFunction(innerFunc);
										ref = innerModel.getExternalCacheRef()!=null?innerModel.getExternalCacheRef():innerModel.getRef();
									}
									// Any inner model paused mid-run marks the whole run as not
									// completed.
									if (!isAllowToRun() && innerModel.getProcessState()==2){
										completed=false;
									}
									/**
									 * to clear memory
									 */
									innerModel.setComputationSer(null);
									innerModel.setStatisticsSer(null);
									innerModel.setFunction(null);
									innerModel.setCacheFunction(null);
									innerModel.setExternalTransformer(null);
								}
								// The merged state goes through the shared repository and is
								// wrapped, with the data result's time range and step, as the new
								// computationSer.
								Serializable ser = currFunc.getFunctionSerialiaze();
								ser = updateSeriealizeWithShare(ser);
								computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
								computationSer.setData(ser);
								computationSer.setDataRef(ref);
								// The wrapper's merge-cache function feeds the plain function used
								// for the output; the wrapper itself is kept in cacheFunction only
								// when the run did not complete, so the resume continues from it.
								if (cacheFunc!=null){
									SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
									if (mergeFunc!=null){
										func.mergeFunction(mergeFunc);
									}
									//keep the cache function for reuse when not completed
									if (!completed && !isInner()){
									    cacheFunction = cacheFunc;
									}else{
									    cacheFunction = null;
									}
								}
								if (status!=null){
									status.setCurrentStatus("Finished processing complex query");
									status.setStatusHandler(null);

								}
								
								// A completed run sets processState 1 and progress to the full
								// index count; a paused one sets 2.
								if (completed){
									processState = 1;
									if (indexEventsCount>=0){
										processEventsCount = indexEventsCount;
									}
								}else if (isPause()){
									processState = 2;
								}
								threadsUtilization = null;
								if (completed){
									innerModels=null;
								}
							}
						}else{
							runSimpleFunction(func,useCache,false);
						}
					}catch (Exception e){
						// Any failure of the threaded run falls back to a single-threaded run
						// without cache.
						log.error("Failed to run in multi threaded mode "+sources,e);
						runSimpleFunction(func,false,false);
					}finally{
						// The pool is stopped whenever it was not already cleared, including after
						// an exception; failures while stopping are ignored.
						if (threadsUtilization != null){
							try{
								threadsUtilization.stop();
							}catch (Exception e){							
							}
							threadsUtilization=null;
						}
						if (completed){
							innerModels=null;
						}
					}
				}else{
					runSimpleFunction(func,useCache,false);
				}
				// With cache, the source's new state is stored as a one-entry multi-source
				// serialisation keyed by the source, unless the run is resuming or paused.
				if (useCache && !isInner()){

					try{
						 if (computationSer!=null){
							multiSer  = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());							
							multiSer.addSourceCache(source, computationSer);
							if (useCache){
	       					    if (!isResume && !isPause()){
	       					        storeCacheResults(multiSer);
	       					    }
	       					    // Results kept in memory are stored separately as a search result:
	       					    // the function's output-only or full serialisation, depending on
	       					    // the outputOnly property, or the cached data itself when there is
	       					    // no request or the request is global-cache read-only.
	       					    if (computationSer!=null && isKeepResultsInMemory() ){
	       					    	Serializable tmpSer = computationSer.getData();
	       					    	if (dataResult.getRequest()!=null && !isGlobalCacheReadOnly()){
	       					    		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly"
	       					    			, false)){
	       					    			tmpSer = func.getOutputFunctionSerialiaze();
	       					    		}else{
	       					    			tmpSer = func.getFunctionSerialiaze();
	       					    		}
	       					    	}	       					    	
	       					    	if (tmpSer!=null){
	       					    		SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
								        		dataResult.getResultEndTime(), dataResult.getResultStep());
	       					    		tmpComputationSer.setData(tmpSer);
	       					    		tmpComputationSer.setDataRef(computationSer.getDataRef());
	       					    		storeComputationSearchResult(tmpComputationSer);	       					    		
	       					    	}
       					    	}
	       					    // computationSer is cleared once it has been stored.
	       					    computationSer = null;
							}
							 
						 }
					}catch (Exception e){
						log.error("Failed to getFunctionSerialiaze for query "+(dataResult.getRequest()==null?"N/A":dataResult.getRequest().getQuery()), e);
					}
				}
			}else{
				// Multiple sources: sorted ascending by default and descending when sortStraight
				// is false, which sets the order in which inner models are created and queued.
				if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.sources.sortStraight",true)){
					Arrays.sort(sources);
				}else{
					Arrays.sort(sources, Comparator.reverseOrder());
				}
				try{
					// Each source gets an inner model that merges into func under its lock; a
					// resumed run reuses the models and reattaches func.
					if (innerModels == null){
						updateInnerModels(inputModel, sources, multiSer,multiStatistcsSer, numEventsMatched, numThreads,func);
					}else{
						for (int i=0;i<innerModels.length;i++){
							innerModels[i].setMergeFunction(func);
						}
					}
					threadsUtilization = createThreadsUtilization(useCache, numThreads);
					if (!isCancel()){
						if (status!=null){
							status.setStatusHandler(this);
						}
						threadsUtilization.run();

						// Collects each inner model's source serialisation into a new multi-source
						// serialisation whose shared data is the function's parent part, and
						// releases the inner models' cached data.
						multiSer  = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(), 
							dataResult.getResultEndTime(), dataResult.getResultStep());
						if (innerModels != null){
							if (func!=null){
								Serializable parentFunctionSerialiaze = func.getParentFunctionSerialiaze();
								multiSer.setData(parentFunctionSerialiaze);
							}
							for (int i=0;i<innerModels.length;i++){
								SearchComputationDataModel innerModel = innerModels[i];
								SearchComputationSerialiaze ser = innerModel.getComputationSer();
								if (ser !=null){
									multiSer.addSourceCache(innerModel.getInputModelSource(), ser);
									innerModel.setComputationSer(null);
									innerModel.setStatisticsSer(null);
									innerModel.setExternalTransformer(null);
								}
								// A paused inner model marks the run as not completed.
								if (isPause() && innerModel.getProcessState()==2){
									completed=false;
								}
							}
						}
						// Stored only on a normal, non-resumed run that uses cache.
						if (!isPause() && useCache && !isResume){
       					    storeCacheResults(multiSer);
       					 if (!isStatic() && multiSer!= null && isKeepResultsInMemory() ){
	       					    	Serializable tmpSer = computationSer==null?null:computationSer.getData();
	       					    	if (dataResult.getRequest()!=null && !isGlobalCacheReadOnly()){	   
	       					    		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly"
		       					    			, false)){
	       					    			tmpSer = func.getOutputFunctionSerialiaze();
	       					    		}else{
	       					    			tmpSer = func.getFunctionSerialiaze();
	       					    		}
	       					    	}	       					    	
	       					    	if (tmpSer!=null){
	       					    		SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
								        		dataResult.getResultEndTime(), dataResult.getResultStep());
	       					    		tmpComputationSer.setData(tmpSer);
	       					    		storeComputationSearchResult(tmpComputationSer);	       					    		
	       					    	}

        				       }
						}
						
						if (completed){
							processState = 1;
						}else if (isPause()){
							processState = 2;
						}
					}
					if (status!=null){
						status.setCurrentStatus("Finished processing complex query");	
						status.setStatusHandler(null);
					}

					threadsUtilization = null;
					if (completed){
						innerModels=null;
					}
				}catch (Exception e){
					log.error("Failed to run in multi threaded mode "+sources,e);
					runSimpleFunction(func,false,false);
				}finally{
					if (threadsUtilization != null){
						try{
							threadsUtilization.stop();
						}catch (Exception e){							
						}
						threadsUtilization=null;
					}
					if (completed){
						innerModels=null;
					}
				}
			}
			
			}else{
				// no sources: only keep the gadget results
				if (useCache && sources!=null && sources.length==0 && getDataResult().getIndexResults()!=null && isExecuteGadget()){
					// With the nosources.storeoutput property the function's state is stored as a
					// search result; otherwise, by default, only the index results are kept in the
					// cache rep. Saved global-cache searches also hand the function state on.
					if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.storeoutput", false)){
						Serializable tmpSer = computationSer==null?null:computationSer.getData();
						if (dataResult.getRequest()!=null && !isGlobalCacheReadOnly()){
							if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly"
								, false)){
								tmpSer = func.getOutputFunctionSerialiaze();
							}else{
								tmpSer = func.getFunctionSerialiaze();
							}
						}
						if (tmpSer!=null){
							SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
									dataResult.getResultEndTime(), dataResult.getResultStep());
							tmpComputationSer.setData(tmpSer);
							storeComputationSearchResult(tmpComputationSer);
						}
					}else if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.keepindex", true)){
						storeComputationSearchIndexResult();
					}
					if (useCache && dataResult!=null && dataResult.getRequest()!=null && dataResult.getRequest().isGlobalCache() && dataResult.getRequest().isSavedSearch()){
						Serializable tmpSer = func.getFunctionSerialiaze();
						if (tmpSer!=null){
							SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
									dataResult.getResultEndTime(), dataResult.getResultStep());
							tmpComputationSer.setData(tmpSer);
							storeComputationSearchResult(tmpComputationSer);
						}
					}
				}
			}
		}else{
			// Without threads the whole input is processed in this thread.
			runSimpleFunction(func,useCache,true);
			
			// A saved global-cache search without cache still hands its function state to the
			// request's cache rep through storeComputationSearchResult.
			if (!useCache  && dataResult!=null && dataResult.getRequest()!=null && dataResult.getRequest().isGlobalCache()   && dataResult.getRequest().isSavedSearch() ){
				Serializable tmpSer = func.getFunctionSerialiaze();
   					    	if (tmpSer!=null){
   					    		SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
						        		dataResult.getResultEndTime(), dataResult.getResultStep());
   					    		tmpComputationSer.setData(tmpSer);
   					    		storeComputationSearchResult(tmpComputationSer);	       					    		
   					    }

    	    }



		}
		if (status!=null){
			status.setCurrentStatus("Finished processing complex query");
		}
		return multiSer;
		
	}
	
	/**
	 * Processes the input in the current thread, optionally through a cache-over-time wrapper, and
	 * builds the new computationSer from the result. updateCacheResults makes a top-level run load
	 * cached and statistics state first (unless resuming) and store the new state afterwards.
	 */
	protected void runSimpleFunction(SearchDataComputationFunction func, boolean useCache, boolean updateCacheResults) throws Exception {
		long time = System.currentTimeMillis();
		if (!isInner() && useCache && updateCacheResults && !isResume()) {
			Object obj = loadCacheResults();
			if (obj instanceof SearchComputationSerialiaze) {
				computationSer = (SearchComputationSerialiaze) obj;
			}
			obj = loadStatisticsResults();
			if (obj instanceof SearchComputationSerialiaze) {
				statisticsSer = (SearchComputationSerialiaze) obj;
			}
		}
		SearchDataComputationFunction currFunc = func;
		SearchCacheOverTimeComputationFunction cacheFunc = null;
		// No wrapper without cache, for static results, for functions that handle over-time data
		// themselves, or when the check is disabled; otherwise a kept cacheFunction is cloned and
		// consumed, or a new wrapper is built around an initialised clone of function.
		if (!useCache || isStatic() || func.isHandleOverTime() || isIgnoreCheckOverTimeFunction()) {
		} else {
			if (cacheFunction != null) {
				cacheFunc = (SearchCacheOverTimeComputationFunction) cacheFunction.clone();
				cacheFunction = null;
			} else {
				SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
				f.init();
				cacheFunc = new SearchCacheOverTimeComputationFunction();
				cacheFunc.setDelegateFunction(f);
				cacheFunc.setDataResult(getDataResult());
				cacheFunc.initCache();
			}
			currFunc = cacheFunc;
		}
		
		boolean isResume = isResume();

		// With an external serialisation the events run first; then a clone taken before the run
		// receives only the external data (computationSer is hidden meanwhile, since
		// runExternalFunction would apply it too) and is merged into the running function.
		if (!isStatic()) {
			SearchComputationSerialiaze prevSer = computationSer;
			SearchDataComputationFunction delegateFunc = externalSer != null ? (SearchDataComputationFunction) currFunc.clone() : null;
			try {
				runSingleFunction(currFunc);
				if (externalSer != null) {
					prevSer = computationSer;
					computationSer = null;
					getDataResult().getRequest().setLoadingFromCacheResults(true);
					runExternalFunction(delegateFunc);
					currFunc.mergeFunction(delegateFunc);
					getDataResult().getRequest().setLoadingFromCacheResults(false);
					computationSer = prevSer;
				}
			} catch (Throwable e) {
				// On failure with a writable shared repository that has not failed, the
				// cache.error.action property picks the recovery: revertAll marks the repository
				// failed, revertInit reverts the source to the serialisation held before the run,
				// revert reverts to the current computationSer, and reset drops computationSer.
				// The error is then rethrown with the performance description.
				if (sharedRepository != null && !sharedRepository.isReadOnly() && !sharedRepository.isFailed()) {
					String action = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.cache.error.action", "revert");
					if (action != null) {
						if (action.equalsIgnoreCase("revertAll")) {
							sharedRepository.setFailure();
						} else if (action.equalsIgnoreCase("revertInit")) {
							if (prevSer != null && prevSer.getData() != null) {
								sharedRepository.revertData(getInputModelSource(), prevSer.getData());
							}
						} else if (action.equalsIgnoreCase("revert")) {
							if (computationSer != null && computationSer.getData() != null) {
								sharedRepository.revertData(getInputModelSource(), computationSer.getData());
							}
						} else if (action.equalsIgnoreCase("reset")) {
							computationSer = null;
						}
					}
				}
				throw new RuntimeException("Failed to run complex single function " + getPerformanceQuery(), e);
			}
		} else { // is external
			// Static results read no events: cached and external state are applied, and progress
			// moves to the full count.
			if (status != null && indexEventsCount > 0) {
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
				status.setCurrentStatus(msg);
			}
			runExternalFunction(currFunc);
			if (status != null && indexEventsCount > 0) {
				processEventsCount = indexEventsCount;
				String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
				status.setCurrentStatus(msg);
			}
		}
		// The wrapper's merged cache feeds the plain function; the wrapper is kept for the parent
		// when useCacheFunction is set, or for the resume when a top-level run is paused.
		if (cacheFunc != null) {
			SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
			if (mergeFunc != null) {
				func.mergeFunction(mergeFunc);
			}

			if (isUseCacheFunction() || (processState == 2 && !isInner())) {
				cacheFunction = cacheFunc;
			}
		}

		// Builds the next cached serialisation. Normally it is the function's, or the wrapper's,
		// full state; in force-save-ref-only mode it is the last-ref state, which becomes ser only
		// when KEEP_FUNCTION_LAST_REF_MAIN_DATA is false.
		if (useCache) {
			try {
				boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly();
				Serializable ser = null, functionRefSer = null;
				if (!forceSaveRefOnly) {
					ser = cacheFunc == null ? func.getFunctionSerialiaze() : cacheFunc.getFunctionSerialiaze();
				} else {
					functionRefSer = cacheFunc == null ? func.getLastRefCacheSer() : cacheFunc.getLastRefCacheSer();
					if (!KEEP_FUNCTION_LAST_REF_MAIN_DATA) {
						ser = functionRefSer;
					}
				}
				// Without state outside ref-only mode there is nothing to cache.
				if (ser == null && !forceSaveRefOnly) {
					computationSer = null;
				} else {
					SearchDataModelRef prevRef = null;
					// Ref choice, first match wins: static results take the external or loaded
					// ref; ref-only runs without a current ref reuse the cached ref pair;
					// completed ref-only monitors make the current ref the limit and store the
					// last ref with the current one as previous; read-only requests without a ref
					// reuse the cached pair. Otherwise the external cache ref or the input's ref
					// stays.
					SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef() : inputModel.getRef();
					if (isStatic()) { // use ref from external source
						ref = externalSer == null ? (computationSer == null ? null : (SearchDataModelRef) computationSer.getDataRef()) : (SearchDataModelRef) externalSer.getDataRef();
					} else if (forceSaveRefOnly && ref == null && computationSer != null) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					} else if (MONITOR_GO_TO_END && forceSaveRefOnly && processState == 1 && (dataResult.getRequest().isMonitor() || !MONITOR_ONLY_GO_TO_END)) { // setLimit
						if (getExternalCacheRef() == null && ref != null) {
							inputModel.setLimitRef(ref);
							prevRef = ref;
							inputModel.updateLastRef();
							ref = inputModel.getLastRef();
						}
					} else if (ref == null && computationSer != null && getDataResult() != null && getDataResult().getRequest() != null
							&& getDataResult().getRequest().isReadOnly() && computationSer.getDataRef() instanceof SearchDataModelRef) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					}
					

					// State goes through the shared repository except for block-range inner
					// models, whose wrapper goes to the parent, and merge-only updates.
					if (!isUseCacheFunction() && !isUpdatingMergeResultOnly()) {
						ser = updateSeriealizeWithShare(ser);
					}
					computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
					// In ref-only mode with KEEP_FUNCTION_LAST_REF_MAIN_DATA the last-ref state is
					// the cached data.
					if (ser == null && functionRefSer != null) {
						computationSer.setData(functionRefSer);
					} else {
						computationSer.setData(ser);
					}
					
					computationSer.setDataRef(ref);
					computationSer.setPreviousDataRef(prevRef);
					// Only a top-level run asked to update cache results, and not paused, stores
					// here and then clears computationSer; inner models leave it for the parent to
					// collect.
					if (!isInner() && updateCacheResults && processState != 2) {
						if (!isResume && !isPause()) {
							storeCacheResults(computationSer);
						}
						if (!isStatic() && ser != null && isKeepResultsInMemory()) {
							Serializable tmpSer = ser;
							// When a wrapper was used or ser is a repository reference rather than
							// a function, the in-memory copy is re-serialised from func,
							// output-only per property.
							if ((cacheFunc != null || !(tmpSer instanceof SearchDataComputationFunction)) && dataResult != null && dataResult.getRequest() != null && !isGlobalCacheReadOnly()) {
								if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly", false)) {
									tmpSer = func.getOutputFunctionSerialiaze();
								} else {
									tmpSer = func.getFunctionSerialiaze();
								}
							}
							if (tmpSer != null) {
								
								SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
								tmpComputationSer.setData(tmpSer);
								tmpComputationSer.setDataRef(ref);
								storeComputationSearchResult(tmpComputationSer);
							}
						}
						computationSer = null;
					}
				}
			} catch (Exception e) {
				log.error("Failed to getFunctionSerialiaze for query " + (dataResult.getRequest() == null ? "N/A" : dataResult.getRequest().getQuery()), e);
			}
		}
		if (PRINT_PERFORMANCE) {
			logPerfomance("Run complex simple function ", System.currentTimeMillis() - time);
		}
	}
	
	/**
	 * Applies cached state to func: computationSer first, then externalSer. When both exist, the
	 * external data is loaded into a clone taken before computationSer was applied and then
	 * merged, so each part is applied once; with only externalSer it is applied directly.
	 * Merge-only updates then check the result for memory overflow.
	 */
	protected void runExternalFunction(SearchDataComputationFunction func) throws Exception {
		if (func == null) {
			return;
		}
		SearchDataComputationFunction externalFunc = null;
		if (computationSer != null && externalSer != null) {
			externalFunc = (SearchDataComputationFunction) func.clone();
		}
		if (computationSer != null) {
			Serializable ser = computationSer.getData();
			if (ser != null) {
				func.updateFromFunctionSerialiaze(ser);
			}
		}
		if (externalSer != null) {
			Serializable ser = externalSer.getData();
			if (ser != null) {
				long start = System.currentTimeMillis();
				if (computationSer == null) {
					func.updateFromFunctionSerialiaze(ser);
					printDataForFunction(func, "finish run external");
				} else {
					if (externalFunc != null) {
						externalFunc.updateFromFunctionSerialiaze(ser);
						func.mergeFunction(externalFunc);
						printDataForFunction(func, "finish run external with merge");
					}
				}
				
				if (PRINT_PERFORMANCE) {
					logPerfomance("run complex external function", System.currentTimeMillis() - start);
				}
				
			}
		}
		if (dataResult != null && dataResult.getRequest() != null 
				&& dataResult.getRequest().isUpdatingMergeResultOnly()  
				&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.updateMergeResultOnly.truncate", true)) {
			// Example: maxMemory 40 MB with MEMORY_OVERFLOW_PERCENT 0.2 gives a 48 MB threshold;
			// -1 when there is no memory limit.
			long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
			checkForTruncateOrFlush(func, func.getStartTime(), func.getEndTime(), false, maxMemoryOverFlow, false, null);
		}
	}
	
	/**
	 * Applies cached state, then merges the transformer's external function; a full external
	 * result is also stored as the cache.
	 */
	protected void runExternalTransformer(SearchDataComputationFunction func) throws Exception {
		if (func == null || externalTransformer == null) {
			return;
		}
		
		if (computationSer != null) {
			Serializable ser = computationSer.getData();
			if (ser != null) {
				func.updateFromFunctionSerialiaze(ser);
			}
		}
		SearchDataComputationFunction externalFunction = externalTransformer.getExternalFunction();
		if (externalFunction != null) {
			long start = System.currentTimeMillis();
			func.mergeFunction(externalFunction);
			printDataForFunction(func, "finish run external data transformer with merge");
			if (PRINT_PERFORMANCE) {
				logPerfomance("run complex external data transformer function", System.currentTimeMillis() - start);
			}
		}
		
		if (externalTransformer.isFullResult()) {
			Serializable externalSer = externalTransformer.getExternalSer();
			if (externalSer != null) {
				storeCacheResults(externalSer);
			}
		}
	}
	
	/**
	 * Merge-only update: marks results static, loads the stored computation object, takes the data
	 * result's cached computation as external (making the request read-only), runs once through a
	 * cache-over-time wrapper without storing, and finally stores the rebuilt computationSer.
	 */
	protected void runUpdatingMergeResultOnly(SearchDataComputationFunction func) throws Exception {
		this.setStatic(true);

		SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
		request.setReadOnly(getDataResult().getRequest().isReadOnly());
		System.currentTimeMillis();
		Object obj = getDataResult().getRequest().getRepository().loadData(request);
		if (obj instanceof SearchComputationSerialiaze) {
			computationSer = (SearchComputationSerialiaze) obj;
		}


		SearchComputationSerialiaze compSer = getDataResult().getCacheComputation();
		if (compSer != null) {
			this.setExternalSer(compSer);
			getDataResult().getRequest().setReadOnly(true);
		}
		SearchCacheOverTimeComputationFunction cacheFunc = null;
		SearchDataComputationFunction currFunc = func;
		if (func.isHandleOverTime() || isIgnoreCheckOverTimeFunction()) {
		} else {
			SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
			f.init();
			cacheFunc = new SearchCacheOverTimeComputationFunction();
			cacheFunc.setDelegateFunction(f);
			cacheFunc.setDataResult(getDataResult());
			cacheFunc.initCache();
			
			currFunc = cacheFunc;
		}
		runSimpleFunction(currFunc, true, false);
		if (cacheFunc != null) {
			SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
			if (mergeFunc != null) {
				func.mergeFunction(mergeFunc);
			}
		}
		if (computationSer != null) {
			storeCacheResults(computationSer);
		}
		computationSer = null;
	}
	
	/**
	 * Filters cached pieces (SearcComputationSharedMeta) down to those covering the requested
	 * range at the given step. Pieces with a larger step or wholly outside the range are dropped.
	 * A piece at the target step is kept and discards the finer pieces gathered before it; when it
	 * overhangs an unaligned range boundary it is dropped, and the finer pieces gathered so far
	 * are filtered again at their largest step. The first non-meta entry and all after it are
	 * appended unchanged.
	 */
	protected Iterator updateMultiIteratorByStep(Iterator iterator, long step, boolean partialList, long startTime, long endTime) {
		List<Object> result = new ArrayList<Object>();
		List<SearcComputationSharedMeta> usefullPartialResults = new ArrayList<SearcComputationSharedMeta>();
		
		boolean partialFirstClear = false;
		long lastStep = -1;
		long lastResultStep = -1;
		
		boolean isStartByStep = true;
		boolean isEndByStep = true;
		
		// A boundary counts as aligned when DateUtil.getStartTimeByStep returns it unchanged;
		// pieces at the target step may overhang only aligned boundaries.
		if (startTime > 0) {
			long startByStep = DateUtil.getStartTimeByStep(startTime, startTime, step, null);
			isStartByStep = startByStep == startTime;
			long endByStep = DateUtil.getStartTimeByStep(endTime, endTime, step, null);
			isEndByStep = endByStep == endTime;
		}
		
		while (iterator.hasNext()) {
			Serializable iterSer = (Serializable) iterator.next();
			if (iterSer instanceof SearcComputationSharedMeta) {
				SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
				// Partial-list mode: leading main pieces (step -1) are kept as they are, stepped
				// pieces are skipped, and the first main piece after a stepped one ends the mode
				// and is filtered normally.
				if (partialList) {
					if (meta.getStep() != -1) {
						partialFirstClear = true;
						continue;
					} else {
						if (!partialFirstClear) {
							result.add(meta);
							continue;
						}
						partialList = false;
					}
				}
				if (meta.getStep() > step || (startTime > 0 && meta.getEndTime() < startTime) || (endTime > 0 && meta.getStartTime() > endTime)) {
					continue;
				}
				if (step == meta.getStep()) {
					boolean update = true;
					if (!isStartByStep && meta.getStartTime() < startTime) {
						update = false;
					}
					if (!isEndByStep && meta.getEndTime() > endTime) {
						update = false;
					}
					if (update) {
						result.add(meta);
						if (!usefullPartialResults.isEmpty()) {
							usefullPartialResults.clear();
							lastStep = -1;
						}
						lastResultStep = step;
					} else {
						if (!usefullPartialResults.isEmpty()) {
							Iterator iter = updateMultiIteratorByStep(usefullPartialResults.iterator(), lastStep, false, startTime, endTime);
							if (iter != null) {
								while (iter.hasNext()) {
									Object obj = iter.next();
									result.add(obj);
								}
							}
							if (!usefullPartialResults.isEmpty()) {
								usefullPartialResults.clear();
								lastStep = -1;
							}
						}
					}
				} else {
					usefullPartialResults.add(meta);
					if (meta.getStep() > lastStep) {
						lastStep = meta.getStep();
					}
				}
			} else {
				result.addAll(usefullPartialResults);
				result.add(iterSer);
				while (iterator.hasNext()) {
					result.add(iterator.next());
				}
				usefullPartialResults.clear();
			}
		}
		// Finer pieces left at the end are filtered at their largest step.
		if (!usefullPartialResults.isEmpty()) {
			Iterator iter = updateMultiIteratorByStep(usefullPartialResults.iterator(), lastStep, false, startTime, endTime);
			if (iter != null) {
				while (iter.hasNext()) {
					Object obj = iter.next();
					result.add(obj);
				}
			}
		}
		
		if (PRINT_PERFORMANCE) {
			logPerfomance("updateMultiIteratorByStep with step " + step + " and results " + result.size(), -1);
		}
		return result.iterator();
	}
	
	
	static HashMap<String, SearchComputationSerialiaze> functionsToResults = new HashMap<String, SearchComputationSerialiaze>();

    /**
     * Throttles commit verification: isAllowToVerify is true when no minimum is set, when the
     * minimum has passed since creation with no commit yet, or when it has passed since the last
     * commit. With 60000 ms a commit is allowed 60 s after start and then at most once every 60 s.
     */
    protected static class VerifyCommitInfo {

        protected long started = System.currentTimeMillis();
        protected long minTimeToVerify = -1;
        protected long lastCommit = -1L;

        public boolean isAllowToVerify() {
            return minTimeToVerify <= 0 || (lastCommit == -1 && System.currentTimeMillis() - started > minTimeToVerify) ||
                    (lastCommit > 0 && System.currentTimeMillis() - lastCommit > minTimeToVerify);
        }

    }

    /**
     * Reads input events into func in batches of 100. Before reading it may reposition the input
     * and load cached state: the cached ref tells where to continue, and cached pieces from the
     * shared read repository are deserialised and merged. Memory and instance limits trigger
     * flushes through the shared repository or truncation. A run that reaches the end sets
     * processState 1 when allowed to run and 2 when paused.
     */
    protected void runSingleFunction(SearchDataComputationFunction func) throws Exception {
        // A paused model reads nothing and leaves its state as it is.
        if(!isAllowToRun())
            return;
        inputModel.setFastForward(true);
        CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
        SearchDataModelEvent event = null;
        SearchDataComputationFunctionQuery functionQuery = new SearchDataComputationFunctionQuery();
        functionQuery.setModel(inputModel);
        long verifyCounter = 0l;
        // Overflow checks: with INSTANCES_MAX_NUMBER 10000, 0.1 and 0.2 the check runs every 1000
        // events and truncates above 12000. With a memory limit the interval shrinks to
        // MEMORY_VERIFY_COUNT when that is smaller, e.g. 100. With neither limit verifyNumber is
        // -1 and no check runs.
        long verifyNumber = INSTANCES_MAX_NUMBER > 0 ? (long)(INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;
        long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0 ? INSTANCES_MAX_NUMBER + (long)(INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;
        long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long)(maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
        if(maxMemoryOverFlow > 0) {
            if(MEMORY_VERIFY_COUNT > 0 && (verifyNumber <= 0 || MEMORY_VERIFY_COUNT < verifyNumber))
                verifyNumber = MEMORY_VERIFY_COUNT;
        }
        else if(overFlowTruncateNumber <= 0) {
            verifyNumber = -1;
        }
        JobStatus status = (dataResult != null && dataResult.getRequest() != null) ? getStatus() : null;
        // A resumed run continues from its current input position.
        if(!isResume())
            inputModel.goStart();
        double startedPercentage = 0;
        boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
        boolean isReadOnlyGlobalCache = isGlobalCache && getDataResult().getRequest().isReadOnly();
        boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly();
        // Saved global-cache searches with a flushable function process on a clone, and the
        // caller's instance becomes changesFunction: it receives new events and external data but
        // none of the cached state loaded below, and every check on it passes truncateOnly, so it
        // is only truncated.
        boolean prepareChangesFunc = isGlobalCache && dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isSavedSearch();
        boolean rerunLastData = isRerunOnPreviousDataMode();
        SearchDataComputationFunction changesFunction = null;
        if(prepareChangesFunc && func.isAllowToFlush()) {
            SearchDataComputationFunction tmpFunc = (SearchDataComputationFunction) func.clone();
            changesFunction = func;
            func = tmpFunc;
        }
        boolean useEmptyLogs = getComputationQuery() != null && getComputationQuery().isUsedEmptyLogs();
        GlobalCacheComputationSteps computationSteps = null;
        boolean ignoreGlobalSteps = isGlobalCache && !isReadOnlyGlobalCache && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreUsedSteps", false);
        // Multi-step global-cache bookkeeping is used only when writing the global cache with a
        // shared repository and not rerunning; if its init() fails it is dropped.
        if(!rerunLastData && GLOBAL_CACHE_STEPS_ENABLED && isGlobalCache && !isReadOnlyGlobalCache && sharedRepository != null) {
            computationSteps = new GlobalCacheComputationSteps(getDataResult().getRequest(), func, sharedRepository,
                    sharedReadRepository, getInputModelSource());
            computationSteps.setMaxMemory(maxMemory);
            if(PRINT_PERFORMANCE)
                computationSteps.setPerformanceQuery(getPerformanceQuery());
            if(!computationSteps.init())
                computationSteps = null;
        }

        // Clean copy taken before cached state is loaded; each cached piece is deserialised into a
        // clone of it and then merged, so pieces do not pile up in the template.
        SearchDataComputationFunction delegateFunction = (SearchDataComputationFunction) func.clone();
        // Statistics are applied before the cached data for update-first updaters and after it
        // otherwise; in the latter case the updater is first prepared when statistics exist or are
        // disabled for this execution.
        StatisticsComputationFunctionUpdater statisticsUpdater = getDataResult() != null && getDataResult().getRequest().isStatistcsData() ? func.getStatisticsUpdater() : null;
        if(statisticsUpdater != null && statisticsUpdater.isStatisticsUpdateFirst()) {
            updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater);
        }
        else if(statisticsUpdater != null &&
                ((statisticsRepository != null && statisticsSer != null) || !allowRunStatistcs())) {
            statisticsUpdater.prepareUsingStatistics();
        }

        boolean needUpdateExternalRef = false;
        ExternalSearchComputationTransformerLogInfo externalTransformerInfo = null;
        // External transformer information is kept only when it carries a computation
        // serialisation, and then the input must later be moved to its ref.
        if(!rerunLastData && externalTransformer != null) {
            externalTransformerInfo = externalTransformer.getCompuationLogInfo(getInputModelSource(), func);
            if(externalTransformerInfo != null && externalTransformerInfo.getComputationSer() == null)
                externalTransformerInfo = null;
            else if(externalTransformerInfo != null)
                needUpdateExternalRef = true;
        }

        // Rerun mode on a non-global request reading the global cache: the input moves to the
        // cached previous ref and is limited at the cached ref, so only the data between them is
        // reprocessed, and the cached state is dropped. Equal refs mean nothing to rerun, and a
        // failed move ends the run.
        if(rerunLastData && computationSer!=null) {
            SearchDataModelRef limitRef = (SearchDataModelRef) computationSer.getDataRef();
            SearchDataModelRef ref = (SearchDataModelRef) computationSer.getPreviousDataRef();

            if(ref!=null && !isGlobalCache && sharedReadRepository != null && sharedReadRepository.isGlobalCache()) {
                ref = inputModel.transformRef(ref, true);
                if(limitRef != null) {
                    limitRef = inputModel.transformRef(limitRef, true);
                    if(ref.equals(limitRef))
                        return;
                }

                if(!inputModel.goToRef(ref))
                    return;

                inputModel.setLimitRef(limitRef);
                computationSer = null;
            }
        }

        // Applies cached state when there is any.
        if(func != null && computationSer!=null) {
            processEventsCount = 0;
            Serializable ser = computationSer.getData();
            if(ser == null && PRINT_PERFORMANCE)
                logPerfomance("ser is NULL", -1);
            long totalMerge = 0;
            long totalLoad = 0;
            if(!inputModel.isSupportPreviousResult() && !isResume()) {
                // the input model can't continue from a previous result, so skip the cached data
                inputModel.setLimitRef(null);
                inputModel.goStart();
                ser = null;
                computationSer = null;
                externalTransformerInfo = null;
            }

            // Proceeds when there is data, or in ref-only or forced-cache mode, where the position
            // alone matters.
            if(ser != null || forceSaveRefOnly || isForceUseCache()) try {
                SearchDataModelRef ref = (SearchDataModelRef)computationSer.getDataRef();
                SearcComputationSharedMeta lastRefMeta = null;
                SearchDataModelRef originalRef = null;
                // A repository ref from a previous read-only global-cache run carries the last
                // piece read and the original input ref.
                if(externalCacheRef != null && externalCacheRef instanceof SharedRepositorySearchDataModelRef) {
                    SharedRepositorySearchDataModelRef repRef = (SharedRepositorySearchDataModelRef)externalCacheRef;
                    originalRef = repRef.getOriginalRef();
                    lastRefMeta = repRef.getLastMeta();
                }
                // External transformer data supersedes the cached ref, which is kept as
                // originalRef.
                if(externalTransformerInfo != null) {
                    originalRef = ref;
                    ref = (SearchDataModelRef)externalTransformerInfo.getComputationSer().getDataRef();
                    needUpdateExternalRef = false;
                }
                if(ref != null && !isResume()) {
                    // Refs from the global cache are translated to this input before the input
                    // moves to them.
                    if(!isGlobalCache && sharedReadRepository != null && sharedReadRepository.isGlobalCache())
                        ref = inputModel.transformRef(ref, true);
                    // in case of read only meaning single update, no need to update ref
                    if(computationSer == null || !dataResult.getRequest().isReadOnly()) {
                        long time = System.currentTimeMillis();
                        if(!inputModel.isSupportPreviousResult() && !isResume()) {
                            // the input model can't continue from a previous result, so skip the cached data
                            inputModel.setLimitRef(null);
                            inputModel.goStart();
                            ser = null;
                            computationSer = null;
                            externalTransformerInfo = null;
                        }
                        else if (!inputModel.goToRef(ref)) {
                            // The cached position cannot be reached: ref-only runs stop; others
                            // restart from the beginning (unless resuming) and drop the cached
                            // state, except global-cache requests with IGNORE_INDEX_CREATE_TIME.
                            if(forceSaveRefOnly)
                                return;
                            if(!isResume()) {
                                inputModel.setLimitRef(null);
                                inputModel.goStart();
                            }

                            if(!isGlobalCache || !IGNORE_INDEX_CREATE_TIME) {
                                ser = null;
                                computationSer = null;
                                externalTransformerInfo = null;
                                func.resetFunctionSerialiaze();
                                if (PRINT_PERFORMANCE) {
                                    logPerfomance("Failed to go to ref " + ref + ", input model = " + inputModel, System.currentTimeMillis() - time);
                                    log.fatal("Failed to go to ref " + ref + ", input model = " + inputModel + " , " + getPerformanceQuery(), new Throwable());
                                }
                            }
                        }
                    }
                }
                // Ref-only state is resolved through the read repository and applied directly.
                if(ser != null && forceSaveRefOnly) {
                    if(sharedReadRepository != null && ser != null) {
                        long start = System.currentTimeMillis();
                        ser = sharedReadRepository.getData(getInputModelSource(), ser);
                        totalLoad += System.currentTimeMillis() - start;
                    }
                    long start = System.currentTimeMillis();
                    func.updateFromFunctionSerialiaze(ser);
                    totalMerge += System.currentTimeMillis() - start;
                }
                // Estimates the events the cache already covers, for progress: the frequencies of
                // over-time results up to the first whose end ref lies after the cached position.
                // Buckets of 100, 200 and 300 events with the cached position inside the second
                // give freq 100.
                if(ser != null && !forceSaveRefOnly && !isResume()) {
                    long freq = -1;
                    long time = System.currentTimeMillis();
                    if(indexEventsCount > 0 ) {
                        IndexSearchResults searchResults = dataResult.getIndexResults();
                        SearchResult searchResult = searchResults.getSearchResult(getInputModelSource());
                        if(searchResult instanceof LogSearchResult) {
                            LogSearchResult logSearchResult = (LogSearchResult)searchResult;
                            LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
                            DataReference serDataRef = inputModel.getDataReferenceBySource(getInputModelSource(), ref);
                            if(serDataRef instanceof StoreFileDataReference) {
                                StoreFileDataReference storeRef = (StoreFileDataReference)serDataRef;
                                freq = 0;
                                long total = 0;
                                boolean passRef = false;
                                for(int i=0; i< overTimeResults.length; i++) {
                                    DataReference endRef = overTimeResults[i].getEndRef();
                                    if(endRef instanceof StoreFileDataReference) {
                                        StoreFileDataReference endStoreRef = (StoreFileDataReference) endRef;
                                        long searchFreq = overTimeResults[i].getSearchTermFrequency() > 0 ? overTimeResults[i].getSearchTermFrequency() : 0;
                                        total += searchFreq;
                                        if(!passRef && storeRef.compareToDataRef(endStoreRef) < 0)
                                            passRef = true;
                                        if(!passRef)
                                            freq += searchFreq;
                                    }
                                }
                            }
                        }
                    }
                    boolean updateStepsFirstTime = true;
                    // Cached state split into pieces is read piece by piece.
                    if(sharedReadRepository != null && ser instanceof SearcComputationSharedMultiMeta) {
                        SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta)ser;
                        Iterator iterator = multiSer.getMultiMetaIterator();
                        boolean foundLastRefMeta = false;
                        // After a previous read-only global-cache run, skip forward to the piece
                        // it last read; a stepped piece met on the way means steps need no
                        // first-time update. When that piece is not found, reading starts again
                        // from the first piece.
                        if(lastRefMeta != null) {
                            while(iterator.hasNext()) {
                                Serializable iterSer = (Serializable)iterator.next();
                                if(!sharedReadRepository.isGlobalCache() || this.startTime <= 0 || !(iterSer instanceof SearcComputationSharedMeta))
                                    continue;
                                SearcComputationSharedMeta meta = (SearcComputationSharedMeta)iterSer;
                                if(meta.getStep() > 0) {
                                    updateStepsFirstTime = false;
                                    continue;
                                }
                                if(lastRefMeta.equals(meta)) {
                                    lastRefMeta = meta; // use the equal meta found in the iterator
                                    foundLastRefMeta = true;
                                    break;
                                }
                            }
                            if(!foundLastRefMeta) {
                                iterator = multiSer.getMultiMetaIterator();
                                lastRefMeta = null;
                            }
                        }
                        else if(computationSteps != null && sharedReadRepository.isGlobalCache() && startTime > 0) {
                            // With steps in use, only checks whether stepped pieces exist, then
                            // restarts the iterator.
                            while(iterator.hasNext()) {
                                Serializable iterSer = (Serializable)iterator.next();
                                if(!(iterSer instanceof SearcComputationSharedMeta))
                                    continue;
                                SearcComputationSharedMeta meta = (SearcComputationSharedMeta)iterSer;
                                if(meta.getStep() > 0) {
                                    updateStepsFirstTime = false;
                                    break;
                                }
                            }
                            iterator = multiSer.getMultiMetaIterator();
                        }
                        if(ignoreGlobalSteps)
                            updateStepsFirstTime = true;
                        // A non-global request reading the global cache keeps only pieces matching
                        // the request range, at the request step when multi-step reads are on.
                        if(!isGlobalCache && sharedReadRepository != null && sharedReadRepository.isGlobalCache())
                            iterator = updateMultiIteratorByStep(iterator, GLOBAL_CACHE_STEPS_ENABLED && GLOBAL_CACHE_STEPS_READ ? getDataResult().getRequest().getStep() : -1, foundLastRefMeta, getDataResult().getRequest().getStartTime(), getDataResult().getRequest().getEndTime());
                        int count = 0;
                        int size = multiSer.getSize();
                        // Progress per piece: freq 1000 over 4 pieces adds 250 events per piece.
                        long changeFreq = freq > 0 && size > 0 ? (freq / size) : 0;
                        boolean firstRead = true;
                        long startTime = -1;
                        long endTime = -1;
                        if(getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getStartTime() > 0) {
                            startTime = getDataResult().getRequest().getStartTime();
                            endTime = getDataResult().getRequest().getEndTime();
                        }
                        boolean checkMemory = true;
                        SearcComputationSharedMeta lastIntervalMeta = null;
                        // Before each piece the accumulated state is checked: over the flush limit
                        // it is dumped through the shared repository and cleared; if it is still
                        // over the memory limit, or over the instance limit when no flush
                        // happened, it is truncated.
                        while(iterator.hasNext()) {
                            // memory overflow check before reading the next cached entry
                            if(checkMemory) {
                                long instancesNumber = func.getNumberOfInstances();
                                long memorySize = -1;
                                long memoryToFlushSize = -1;
                                boolean memoryOverFlow = false;
                                boolean memoryFlushOverFlow = false;
                                long maxMemoryToFlush = !isReadOnlyGlobalCache && func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER > 0 ? MEMORY_MAX_FLUSH_NUMBER : -1;
                                if (isGlobalCache && MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0)
                                    maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;

                                if(maxMemoryToFlush > 0) {
                                    memoryToFlushSize = func.getMemoryFlushSize();
                                    if (maxMemoryToFlush > 0 && memoryToFlushSize > maxMemoryToFlush) {
                                        memoryFlushOverFlow = true;
                                    }
                                }
                                if (maxMemoryOverFlow > 0) {
                                    memorySize = func.getMemorySize();
                                    if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow)
                                        memoryOverFlow = true;
                                }
                                boolean doTruncate = instancesNumber > overFlowTruncateNumber || memoryOverFlow;

                                if (doTruncate || memoryFlushOverFlow) {
                                    if (!isReadOnlyGlobalCache && maxMemoryToFlush > 0) {
                                        ser = func.getFunctionSerialiaze();
                                        if(ser != null) {
                                            long start = System.currentTimeMillis();
                                            ser = updateSeriealizeWithShare(ser);
                                            totalMerge += System.currentTimeMillis() - start;
                                            if(ser != null) {
                                                func.clearAfterDump();
                                                if (doTruncate)
                                                    doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
                                            }
                                        }
                                    }
                                    if (doTruncate) {
                                        SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
                                        truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
                                        truncateRequest.setTruncateMemory(maxMemory);
                                        long start = System.currentTimeMillis();
                                        func.truncate(truncateRequest);
                                        if (PRINT_PERFORMANCE) {
                                            logPerfomance("truncate result from cache with current memory " + memorySize + " and max memory overflow " + maxMemoryOverFlow, System.currentTimeMillis() - start);
                                        }
                                    }
                                }
                            }
                            checkMemory = true;
                            Serializable iterSer = (Serializable)iterator.next();
                            // Read-only global-cache runs do not load the final piece.
                            if(isReadOnlyGlobalCache && !iterator.hasNext())
                                break;
                            // Pieces outside the request window are skipped without a memory
                            // check: with a window from 10:00 to 12:00, a piece from 08:00 to
                            // 10:00 and a piece starting at 12:00 are both skipped.
                            if(sharedReadRepository.isGlobalCache() && startTime > 0 && iterSer instanceof SearcComputationSharedMeta) {
                                SearcComputationSharedMeta meta = (SearcComputationSharedMeta)iterSer;

                                if(meta.getStartTime() > 0) {
                                    if(meta.getEndTime() <= startTime && meta.getStartTime() < startTime) {
                                        checkMemory = false;
                                        continue;
                                    }
                                    if(meta.getStartTime() >= endTime) {
                                        // ignore following
                                        checkMemory = false;
                                        continue;
                                    }
                                }

                                // Writing the global cache: every piece except the last is
                                // registered again in the write repository by reference, without
                                // loading its data, so the new cache points at it; only the last
                                // piece is loaded to continue from. A last piece of a non-main
                                // step is handled as a middle one, and non-main pieces are skipped
                                // when used steps are ignored.
                                if(isGlobalCache && !isReadOnlyGlobalCache) {
                                    boolean hasNext = iterator.hasNext();
                                    boolean isMainMetaStep = true;
                                    if(computationSteps != null) {
                                        isMainMetaStep = meta.getStep() <= 0 || meta.getStep() == computationSteps.getGlobalCacheMainStep();
                                        if(isMainMetaStep)
                                            lastIntervalMeta = meta;
                                        if(!hasNext && !isMainMetaStep)
                                            hasNext = true; // a last entry of a non-main step is handled like a middle entry
                                    }
                                    if(!isMainMetaStep && ignoreGlobalSteps)
                                        continue;

                                    if(hasNext) {
                                        SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), null);
                                        req.setDataChanged(false);
                                        req.setPreviousMeta(meta);
                                        // Registration failed: on the first main piece the run
                                        // restarts from the beginning with no cached state; any
                                        // later failure ends the run.
                                        if(sharedRepository != null && sharedRepository.addData(req) == null) { // failed to register the cached meta again
                                            if(firstRead && isMainMetaStep) {
                                                inputModel.goStart();
                                                log.error("Start reading from begining for" + getInputModelSource() + " because data was unable to read from cache for meta " + meta + " in directory " + sharedRepository.getCacheBaseDirectory() + " , " + getPerformanceQuery());
                                                ser = null;
                                                processEventsCount = 0;
                                                freq = 0;
                                                computationSer = null;
                                                break;
                                            }
                                            else
                                                log.fatal("Stop reading cache for" + getInputModelSource() + " because data was unable to read from cache for meta " + meta + " in directory " + sharedRepository.getCacheBaseDirectory() + " , " + getPerformanceQuery());
                                            return;
                                        }
                                        checkMemory = false;
                                        if(computationSteps != null) {
                                            computationSteps.addData(req);
                                            if(updateStepsFirstTime && computationSteps.isNeedToUpdateSteps())
                                                ser = computationSteps.updateStepsData(ser);
                                        }
                                        continue;
                                    }
                                }
                                // With steps in use, the recorded position is the last main-step
                                // piece.
                                if(lastIntervalMeta != null) // step update
                                    meta = lastIntervalMeta;
                                if(meta != null)
                                    lastRefMeta = meta;
                            }
                            else if(isReadOnlyGlobalCache) { // skip entries that don't match the global cache time range
                                checkMemory = false;
                                continue;
                            }
                            if(computationSteps != null)
                                ser = computationSteps.updateStepsData(ser);
                            long start = System.currentTimeMillis();
                            // Each piece is loaded from the read repository, deserialised into a
                            // clone of the clean template and merged.
                            ser = sharedReadRepository.getData(getInputModelSource(), iterSer);
                            totalLoad += System.currentTimeMillis() - start;

                            if(ser != null) {
                                SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction.clone();
                                start = System.currentTimeMillis();
                                tmpFunction.updateFromFunctionSerialiaze(ser);
                                totalMerge += System.currentTimeMillis() - start;
                                start = System.currentTimeMillis();
                                func.mergeFunction(tmpFunction);
                                totalMerge += System.currentTimeMillis() - start;
                            }
                            else if(firstRead && iterSer != null) {
                                // A first piece that cannot be loaded restarts the input from the
                                // beginning and stops reading pieces.
                                inputModel.goStart();
                                if(sharedReadRepository.isReadingGlobalCache()) {
                                    log.error("Start reading from begining for" + getInputModelSource()  + " because data was unable to read from cache for meta " + iterSer + " in directory " + sharedReadRepository.getCacheBaseDirectory() + (PRINT_PERFORMANCE ? " , " + getPerformanceQuery() : ""));
                                    break;
                                }
                                else
                                    log.error("Start reading from begining for" + getInputModelSource()  + " because data was unable to read from cache for meta " + iterSer + " in directory " + sharedReadRepository.getCacheBaseDirectory() + (PRINT_PERFORMANCE ? " , " + getPerformanceQuery() : ""));
                                break;
                            }
                            if(changeFreq > 0) {
                                processEventsCount += changeFreq;
                                if(status != null && indexEventsCount > 0) {
                                    String msg = getCurrentStatus(processEventsCount, indexEventsCount, startedPercentage);
                                    status.setCurrentStatus(msg);
                                }
                            }
                            firstRead = false;
                        }
                    }
                    else if(!isReadOnlyGlobalCache){
                        // A single cached object is resolved through the read repository and
                        // applied; when it cannot be loaded the input restarts from the beginning.
                        if(sharedReadRepository != null && ser != null) {
                            long start = System.currentTimeMillis();
                            ser = sharedReadRepository.getData(getInputModelSource(), ser);
                            totalLoad += System.currentTimeMillis() - start;
                        }
                        if(ser != null) {
                            long start = System.currentTimeMillis();
                            func.updateFromFunctionSerialiaze(ser);
                            totalMerge += System.currentTimeMillis() - start;
                        }
                        else {
                            inputModel.goStart();
                            log.warn("Start reading from begining for" + getSources() + " because data was unable to read from cache for meta " + ser);
                        }
                    }
                    if(freq > 0) {
                        processEventsCount = freq;
                        if(status != null && indexEventsCount > 0) {
                            String msg = getCurrentStatus(processEventsCount, indexEventsCount, startedPercentage);
                            status.setCurrentStatus(msg);
                        }
                    }
                    if(PRINT_PERFORMANCE)
                        logPerfomance("Run update by serialize ",  System.currentTimeMillis() - time);
                }
                // Read-only global-cache runs record the last piece read and the original ref, so
                // the next run can continue after that piece.
                if(isReadOnlyGlobalCache && lastRefMeta != null && ref != null) {
                    SharedRepositorySearchDataModelRef repRef = new SharedRepositorySearchDataModelRef();
                    repRef.setLastMeta(lastRefMeta);
                    repRef.setOriginalRef(ref);
                    setExternalCacheRef(repRef);
                }
            }
            catch (Exception e) {
                // A failure while applying cached state is logged, and new events are still
                // processed.
                log.error("Failed to updateFromFunctionSerialiaze " + (dataResult.getRequest() == null ? "N/A" : dataResult.getRequest().getQuery()), e);
            }
            if (PRINT_PERFORMANCE) {
                logPerfomance("Load cache information", totalLoad);
                logPerfomance("Merge load cache information", totalMerge);
            }
        }
        else if(computationSer == null && PRINT_PERFORMANCE)
            logPerfomance("computationSer is NULL", -1);
        // Moves the input to the external transformer's ref when the request is read-only with
        // cached state or the property allows it; otherwise, or when the move fails, the
        // transformer data is not used and, unless resuming, the input restarts from the
        // beginning. Ref-only runs stop on a failed move.
        if(needUpdateExternalRef && externalTransformerInfo != null) {
            SearchDataModelRef ref = (SearchDataModelRef)externalTransformerInfo.getComputationSer().getDataRef();
            if((computationSer != null && dataResult.getRequest().isReadOnly()) || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.external.useExternalWithEmptyPreviousResult", false)) {
                if (!inputModel.goToRef(ref)) {
                    if (forceSaveRefOnly)
                        return;

                    if (!isResume()) {
                        inputModel.setLimitRef(null);
                        inputModel.goStart();
                    }

                    externalTransformerInfo = null; // cancel external transformer
                }
            }
            else {
                inputModel.setLimitRef(null);
                inputModel.goStart();
                externalTransformerInfo = null;
            }
        }
        if(statisticsUpdater != null && !statisticsUpdater.isStatisticsUpdateFirst())
            updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater);
        if(!isGlobalCache)
            printDataForFunction(func, "start run function");
        isPassLimit();
        // No new events are read for read-only requests with cached state, for read-only
        // global-cache runs, or for global-cache-only requests that used cache unless runOnNewData
        // is set.
        boolean doFinished = computationSer!=null && dataResult.getRequest().isReadOnly() || isReadOnlyGlobalCache;
        if(!doFinished && dataResult.getRequest().isForceUseGlobalCacheOnly() && sharedRepository != null) {
            if(isUseCacheModel()) {
                boolean runOnNewData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.useGlobalCacheOnly.runOnNewData", false);
                doFinished = !runOnNewData;
            }
        }
        // External transformer data is merged as one function, per persisted meta, or as a list,
        // with an overflow check after each; firstTime tracks the start of the current unflushed
        // span and resets after a flush. Afterwards new events are read only by monitors with
        // runOnNewData.
        if(externalTransformerInfo != null) {
            SearchDataComputationFunction externalFunction = externalTransformerInfo.getExternalFunction();
            long firstTime = -1;
            if(externalFunction != null) {
                func.mergeFunction(externalFunction);
                checkForTruncateOrFlush(func, func.getStartTime(), func.getEndTime(), isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps);
                if(changesFunction != null) {
                    changesFunction.mergeFunction(externalFunction);
                    checkForTruncateOrFlush(changesFunction, func.getStartTime(), func.getEndTime(), false, maxMemoryOverFlow, true, computationSteps);
                }
            } else if(externalTransformerInfo.getMultiMeta() != null) {
                ShredderReaderPersistencyMultiMeta multiMeta = externalTransformerInfo.getMultiMeta();
                for (ShredderReaderPersistencyMeta shredderReaderPersistencyMeta : multiMeta.getMetasList()) {
                    SearchDataComputationFunction searchDataComputationFunction = externalTransformer.getCompuationLogInfoFromMeta(getInputModelSource(), delegateFunction, shredderReaderPersistencyMeta);
                    if(searchDataComputationFunction != null) {
                        func.mergeFunction(searchDataComputationFunction);
                        long time = searchDataComputationFunction.getStartTime();
                        long endTime = searchDataComputationFunction.getEndTime();
                        if(firstTime == -1 && isGlobalCache && time > 0)
                            firstTime = time;
                        if(checkForTruncateOrFlush(func, firstTime, endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps))
                            firstTime = -1;
                        if(changesFunction != null) {
                            changesFunction.mergeFunction(searchDataComputationFunction);
                            checkForTruncateOrFlush(changesFunction, firstTime, endTime, false, maxMemoryOverFlow, true, computationSteps);
                        }
                    }
                }
            }
            else {
                List<SearchDataComputationFunction> multiExternalFunction = externalTransformerInfo.getMultiExternalFunction();
                if(multiExternalFunction != null) {
                    for (SearchDataComputationFunction searchDataComputationFunction : multiExternalFunction) {
                        func.mergeFunction(searchDataComputationFunction);
                        if(changesFunction != null) {
                            changesFunction.mergeFunction(searchDataComputationFunction);
                        }
                        long time = searchDataComputationFunction.getStartTime();
                        long endTime = searchDataComputationFunction.getEndTime();
                        if(firstTime == -1 && isGlobalCache && time > 0)
                            firstTime = time;
                        // Saved before the check, which may reset firstTime, so changesFunction is
                        // checked against the same start.
                        long currFirstTime = firstTime;
                        if(checkForTruncateOrFlush(func, firstTime, endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps))
                            firstTime = -1;
                        if(changesFunction!=null && checkForTruncateOrFlush(changesFunction, currFirstTime, endTime, false, maxMemoryOverFlow, true, computationSteps)) {

                        }
                    }
                }
            }
            if(isExecuteMonitor()) {
                if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitor.runOnNewData", true))
                    doFinished = true;
            }
            else
                doFinished = true;
        }
        // Nothing new is read; an empty-logs event may still be processed, and the state is set as
        // after a normal run.
        if(doFinished) {
            if(PRINT_PERFORMANCE)
                logPerfomance("Not running on new data", -1);
            if(useEmptyLogs) {
                SearchDataModelOperationResponse response = inputModel.empty(SearchDataModelOperationRequest.EMPTY_LOGS_REQUEST);
                if(response != null) {
                    SearchDataModelEvent[] dataEvents = response.getDataEvents();
                    if(dataEvents != null && dataEvents.length > 0)
                        functionQuery.setEvent(dataEvents[0]);
                }
                func.processEmptyEvent(functionQuery);
                if(changesFunction != null)
                    changesFunction.processEmptyEvent(functionQuery);
            }
            if (isAllowToRun())
                setProcessState(1);
            else
                setProcessState(2);
            return;
        }
        long perfTime = System.currentTimeMillis();
        dataChanged = false;
        // Events are requested 100 at a time; a batch shorter than that ends the loop, since the
        // input has no more.
        int requestLimit = 100;
        SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
        opRequest.setNumberOfEvents(requestLimit);
        SearchDataModelOperationResponse res = inputModel.next(opRequest);
        if(computationSer!=null && !isGlobalCache) {
        }
        // Periodic commits happen only when commit verification is enabled for a function that
        // does not merge multiple sources and supports it.
        VerifyCommitInfo verifyCommit = createCommitVerificationInfo(func);
        long firstTime = -1;
        // Writing the global cache also checks limits on the first event.
        boolean verifyOnFirstTime = isGlobalCache && !isReadOnlyGlobalCache;
        while (! isCancel() && func != null && (res != null && res.getDataEvents() != null && res.getDataEvents().length > 0)) {
            dataChanged = true;
            cpuLimitation.processCPU();
            SearchDataModelEvent[] dataEvents = res.getDataEvents();
            if(dataEvents == null)
                break;
            for(int j=0; !isCancel() && j<dataEvents.length; j++) {
                event = dataEvents[j];
                if(func != null) {
                    // firstTime is the first positive event time since the last flush.
                    if(firstTime == -1 && isGlobalCache) {
                        long time = event.getTime();
                        if(time > 0)
                            firstTime = time;
                    }
                    cpuLimitation.processCPU();
                    // Slot events carry a rows model whose rows are processed one by one; these
                    // rows do not advance the counters, reach changesFunction or trigger overflow
                    // checks.
                    if(event instanceof SearchDataModelSlotEvent && ((SearchDataModelSlotEvent) event).getRowsModel() != null) {
                        SearchDataModelSlotEvent slotEvent = (SearchDataModelSlotEvent) event;
                        SearchResultTableDataModel rowsModel = slotEvent.getRowsModel();
                        rowsModel.goStart();
                        SearchDataModelEvent rowEvent = null;
                        while(! isCancel() && (rowEvent = rowsModel.nextEvent()) != null) {
                            functionQuery.setEvent(rowEvent);
                            func.processEvent(functionQuery);
                        }
                    }
                    else {
                        functionQuery.setEvent(event);
                        func.processEvent(functionQuery);
                        if(changesFunction != null)
                            changesFunction.processEvent(functionQuery);
                        verifyCounter ++;
                        processEventsCount++;
                        // Same check as for cached pieces, run every verifyNumber events, with one
                        // addition: in the global cache a span longer than
                        // MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME whose flushable memory exceeds the
                        // min flush number counts as overflow. With a 10 MB minimum and 3600000
                        // ms, 12 MB pending and an event 90 minutes after firstTime force a flush.
                        if(verifyNumber > 0 && overFlowTruncateNumber > 0) {
                            if(verifyOnFirstTime || verifyCounter > verifyNumber) {
                                verifyOnFirstTime = false;
                                long instancesNumber = func.getNumberOfInstances();
                                long memorySize = -1;
                                long memoryToFlushSize = -1;
                                boolean memoryOverFlow = false;
                                boolean memoryFlushOverFlow = false;
                                long maxMemoryToFlush = func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER > 0 ? MEMORY_MAX_FLUSH_NUMBER : -1;
                                if(isGlobalCache && MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0)
                                    maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;

                                if(maxMemoryToFlush > 0) {
                                    memoryToFlushSize = func.getMemoryFlushSize();
                                    if (maxMemoryToFlush > 0 && memoryToFlushSize> maxMemoryToFlush)
                                        memoryFlushOverFlow = true;
                                }
                                if (maxMemoryOverFlow > 0) {
                                    memorySize = func.getMemorySize();
                                    if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow)
                                        memoryOverFlow = true;
                                }
                                if(!memoryOverFlow && MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER > 0 && memoryToFlushSize > MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER && isGlobalCache && firstTime > 0) {
                                    long time = event.getTime();
                                    if(time > 0 && time - firstTime > MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME)
                                        memoryOverFlow = true;
                                }
                                boolean doTruncate = instancesNumber > overFlowTruncateNumber || memoryOverFlow;
                                if(doTruncate || memoryFlushOverFlow) {
                                    firstTime = -1;
                                    Serializable ser = null;
                                    // Flushing needs a shared repository and a flush limit and is
                                    // skipped in ref-only and rerun modes; after a flush,
                                    // truncation happens only when memory is still over the limit.
                                    if(!forceSaveRefOnly && sharedRepository != null && maxMemoryToFlush > 0 && !rerunLastData) {
                                        ser = func.getFunctionSerialiaze();
                                        if(ser != null) {
                                            ser = updateSeriealizeWithShare(ser, computationSteps, true);
                                            if(ser != null) {
                                                if(computationSteps != null) {
                                                    ser = computationSteps.updateStepsData(ser);
                                                }
                                                func.clearAfterDump();
                                                if(doTruncate)
                                                    doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
                                            }
                                        }
                                    }
                                    if(doTruncate) {
                                        SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
                                        truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
                                        truncateRequest.setTruncateMemory(maxMemory);
                                        func.truncate(truncateRequest);
                                    }
                                }
                                verifyCounter = 0;
                            }
                        }
                        if(changesFunction != null)
                            checkForTruncateOrFlush(changesFunction, -1, -1, false, maxMemoryOverFlow, true, computationSteps);
                    }
                }
            }
            if(status != null && indexEventsCount > 0) {
                String statusMsg = getCurrentStatus(processEventsCount, indexEventsCount, startedPercentage);
                status.setCurrentStatus(statusMsg);
            }
            // Stops when paused, when the batch was short, or when the process time limit has
            // passed.
            if (!isAllowToRun() || dataEvents.length < requestLimit || isPassLimit())
                break;
            // Commits the state so far whenever the verification interval allows it.
            if(verifyCommit != null && verifyCommit.isAllowToVerify()) {
                if(func.isNeedToCommit())
                    updateCommitAfterVerification(verifyCommit, func);
            }
            res = inputModel.next(opRequest);
            if(computationSer!=null && !isGlobalCache) {
            }
        }
        // Input with empty logs lets the function process the empty-logs event at the end.
        if(useEmptyLogs) {
            SearchDataModelOperationResponse response = inputModel.empty(SearchDataModelOperationRequest.EMPTY_LOGS_REQUEST);
            if(response != null) {
                SearchDataModelEvent[] dataEvents = response.getDataEvents();
                if(dataEvents != null && dataEvents.length > 0) {
                    functionQuery.setEvent(dataEvents[0]);
                    func.processEmptyEvent(functionQuery);
                    if(changesFunction != null)
                        changesFunction.processEmptyEvent(functionQuery);
                }
            }
        }
        if (isAllowToRun())
            setProcessState(1);
        else
            setProcessState(2);
        if(PRINT_PERFORMANCE)
            logPerfomance("Run complex on new data ", System.currentTimeMillis() - perfTime);
        if(!isGlobalCache) {
            printDataForFunction(func, "finish run function");
        }
    }
    

	/**
	 * Flush-or-truncate check used after merging external pieces and for changesFunction. Unlike
	 * the event loop it ignores instance counts: only memory above maxMemoryOverFlow, or the
	 * global-cache time split, truncates, and flushable memory above the flush limit flushes.
	 * Returns true when a flush was attempted, which callers use to reset firstTime; truncateOnly
	 * skips flushing.
	 */
	protected boolean checkForTruncateOrFlush(SearchDataComputationFunction func, long firstTime, long time, 
			boolean isGlobalCache, long maxMemoryOverFlow, boolean truncateOnly, GlobalCacheComputationSteps computationSteps) throws Exception
	{
		long memorySize=-1l;
		long memoryToFlushSize=-1l;
		boolean memoryOverFlow=false;
		boolean memoryFlushOverFlow=false;
	
		long maxMemoryToFlush= func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER>0 ? MEMORY_MAX_FLUSH_NUMBER : -1 ;
		if (isGlobalCache && MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER>0)
			maxMemoryToFlush= MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;
		if (maxMemoryToFlush>0)
		{
			memoryToFlushSize=func.getMemoryFlushSize();
			if (maxMemoryToFlush>0 && memoryToFlushSize>maxMemoryToFlush)
			{
				memoryFlushOverFlow=true;
			}
		}
		
		if (maxMemoryOverFlow>0)
		{
			memorySize=func.getMemorySize();
			if (maxMemoryOverFlow>0 && memorySize>maxMemoryOverFlow)
			{
				memoryOverFlow=true;
			}
		}
		
		if (!memoryOverFlow && MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER>0 &&
		   memoryToFlushSize > MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER &&
		   isGlobalCache &&
		   firstTime>0 && time>0 && time-firstTime>MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME
		)
		{
			memoryOverFlow=true;
		}
		
		
		boolean doTruncate=memoryOverFlow;
		
		boolean result=false;
		
		if (doTruncate || memoryFlushOverFlow )
		{
			firstTime=-1;
			Serializable ser=null;
			
			if (!truncateOnly)
			{	
				if (sharedRepository!=null && maxMemoryToFlush>0 && !isRerunOnPreviousDataMode())
				{
					result=true;
					
					ser=func.getFunctionSerialiaze();
					if (ser != null) 
					{
						ser=updateSeriealizeWithShare(ser, computationSteps, true);
						if (ser!=null)
						{
							if (computationSteps!=null)
							{
								ser=computationSteps.updateStepsData(ser);
							}
							func.clearAfterDump();
							if (doTruncate)
								doTruncate=maxMemoryOverFlow>0 && func.getMemorySize()>maxMemoryOverFlow;
						}
					}
				}
			}
		
			if (doTruncate)
			{
				SearchDataTruncateRequest truncateRequest=new SearchDataTruncateRequest();
		    	truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
		    	truncateRequest.setTruncateMemory(maxMemory);
		    	func.truncate(truncateRequest);
			}
			
		}
		
		
		return result;
	}
	
	/**
	 * Stores the function's commit state, with the current ref, as a cache result and records the
	 * commit time; errors are only logged.
	 */
	protected void updateCommitAfterVerification(VerifyCommitInfo verifyCommit, SearchDataComputationFunction func)
	{
		if (dataResult==null) return;
		try {
			Serializable ser=func.getCommitFunctionSerialiaze();
			if (ser!=null)
			{
				
				SearchComputationSerialiaze tmpComputationSer=new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
				tmpComputationSer.setData(ser);
				SearchDataModelRef ref=getExternalCacheRef()!=null ? getExternalCacheRef() : inputModel.getRef();
				tmpComputationSer.setDataRef(ref);
				this.storeCacheResults(tmpComputationSer);
				verifyCommit.lastCommit=System.currentTimeMillis();
			}
		} catch (Exception e) {
			log.error("Failed to update commit after verifcation "+
					(dataResult.getRequest() ==null ? "N/A" : dataResult.getRequest().getQuery()), e );
		}	
	}
	
	/**
	 * Returns null unless the enabled property is set, the function does not merge multiple
	 * sources and supports verification, the run may proceed and it is not a rerun.
	 */
	protected VerifyCommitInfo createCommitVerificationInfo( SearchDataComputationFunction func )
	{
		
		if ((Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.process.commitVerification.enabled",false) &&
				!func.isMultiSourcesMergeFunction() && func.isSupportCommitVerification() && isAllowToRun() && !isRerunOnPreviousDataMode()))
		{
			VerifyCommitInfo result=new VerifyCommitInfo();
			result.minTimeToVerify=Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.process.commitVerification.minTimeToVerify",-1l);
			return result;
		}
		
		return null;
		
	}

	
	/**
	 * Does nothing in this class.
	 */
	protected void printDataForFunction( SearchDataComputationFunction func, String message)
	{
	}
	

	/**
	 * Statistics run for monitor and search executions; other executions need the gadgets
	 * statistics property, which defaults to true.
	 */
	protected boolean allowRunStatistcs()
	{
		if (!isExecuteMonitor() && !isExecuteSearch() && !Configuration.getInstance().getPropertiesManager()
	            .getPropertyAsBoolean("complexQuery.gadgets.statistics.enabled", true))
			return false;
		return true;
	}
	
	/**
	 * Merges stored statistics into func. For split statistics it groups stepped pieces by step
	 * (dropping steps above the update's max step) and main pieces separately, tells the updater
	 * about an earlier statistics start when one is found, processes the step groups from largest
	 * to smallest, then the main pieces, then sends a last-data request for the last main piece. A
	 * single piece is loaded and applied directly.
	 */
	protected void updateFunctionWithStatistcs( SearchDataComputationFunction func,
			SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater) throws Exception
	{
		
		if (this.statisticsRepository!=null && statisticsSer!=null)
		{
			
			if (statisticsUpdater==null)
				return ;
			
			if (!allowRunStatistcs()) return;
			
			long time=0;
			Calendar cal=Calendar.getInstance();
			Serializable ser=statisticsSer.getData();
			long mainStep=getDataResult().getRequest().getStep();
    		SearchDataComputationFunctionStatisticsVerify verifyRequest=new SearchDataComputationFunctionStatisticsVerify();
    		verifyRequest.setReuseCal(cal);
    		
    		if (ser instanceof SearcComputationSharedMultiMeta)
    		{
    			SearcComputationSharedMultiMeta multiSer=((SearcComputationSharedMultiMeta)ser);
    			Iterator iterator=multiSer.getMultiMetaIterator();
    			List<Long> stepsUnits=new ArrayList<Long>();
    			Map<Long,List<SearcComputationSharedMeta>> stepsMap=new HashMap<Long,List<SearcComputationSharedMeta>>();
    			List<SearcComputationSharedMeta> mainList=new ArrayList<SearcComputationSharedMeta>();
    			List<SearcComputationSharedMeta> list=null;
    			SearcComputationSharedMeta meta;
    			Serializable iterSer;
    			StatisticsUpdateRequest req;
    			StatisticsComputationFunctionUpdaterInfo updateInfo=statisticsUpdater.getStatisticsUpdateInfo();
    			StatisticsComputationFunctionUpdaterInfo newUpdateInfo;
    			long step=mainStep;
    			long startTime=-1l;
    			long endTime=-1l;
    			long lastStatisticsTime=-1l;
        		Iterator iter;
        		SearcComputationSharedMeta lastMeta=null;
        		long newStatisticsTime=-1l;
        		boolean lastStatisticsFound=false;
        		
    			if (updateInfo!=null)
    			{
    				// A max step of -1 means the request's main step.
    				step=updateInfo.getMaxStep()==-1l  ? mainStep : updateInfo.getMaxStep();
    				startTime=updateInfo.getStartTime();
    				endTime=updateInfo.getEndTime();
    				lastStatisticsTime=updateInfo.getStatisticsLastStartTime();
    			}
    			
    			
    			
    			while (iterator.hasNext())
    			{
    				iterSer=(Serializable)iterator.next();
    				if (iterSer instanceof SearcComputationSharedMeta)
    				{
    					meta=(SearcComputationSharedMeta)iterSer;
    					if (meta.getStep()==-1l)
    					{
    						mainList.add(meta);
    						lastMeta=meta;
    					}
    					else
    					{
    						if (meta.getStep()>step)
    							continue;
    						
    						list=stepsMap.get(meta.getStep());
    						if (list==null)
    						{
    							list=new ArrayList<SearcComputationSharedMeta>();
    							stepsMap.put(meta.getStep(), list);
    							stepsUnits.add(meta.getStep());
    						}
    						list.add(meta);
    					}
    					// newStatisticsTime becomes the earliest start among pieces from the first
    					// one ending at or after the last statistics time: with 10:00 as last time
    					// and pieces 09:00-10:00 and 10:00-11:00 it is 09:00, earlier than 10:00,
    					// so the updater is told to restart there.
    					if (lastStatisticsTime>0 )
    					{
    						if (meta.getEndTime()>0)
    						{
	    						if (!lastStatisticsFound && lastStatisticsTime<=meta.getEndTime())
	    						{
	    							lastStatisticsFound=true;
	    							if (lastStatisticsTime==meta.getEndTime() && lastStatisticsTime>meta.getStartTime())
	    							{
	    								;
	    							}
	    							
	    						}
	    						if (lastStatisticsFound &&  (newStatisticsTime==-1l ||
	    								meta.getStartTime() < newStatisticsTime))
	    						{
	    							newStatisticsTime=meta.getStartTime();
	    						}
    						}
    					}
    				}
    			}
    			
    			if (lastStatisticsFound && newStatisticsTime>0 && newStatisticsTime<lastStatisticsTime)
    			{
    				newUpdateInfo=new StatisticsComputationFunctionUpdaterInfo();
    				newUpdateInfo.setStatisticsLastStartTime(newStatisticsTime);
    				statisticsUpdater.updateWithNewStatisticsInfo(newUpdateInfo);
    			}
    			
    			
	    		if (stepsUnits.size()>1)
	    		{
	    			// largest step first
	    			stepsUnits.sort(new Comparator<Long>() {

						@Override
						public int compare(Long o1, Long o2) {
							return o2.compareTo(o1);
						}
						});
	    		}
				
				if (!stepsUnits.isEmpty())
	    		{
	    			for (Long stepsUnit:stepsUnits)
	    			{
	    				iter=updateMultiIteratorByStep(multiSer.getMultiMetaIterator(),stepsUnit, false, startTime, endTime);
	            		updateFunctionWithStatistcs( func,delegateFunction,statisticsUpdater,  iter,stepsUnit, cal);
	        		}
	    		}
	    		
	    		// Main pieces are filtered to the range only when step groups exist.
	    		iter=stepsUnits.isEmpty() ? mainList.iterator() :	
	    			updateMultiIteratorByStep(multiSer.getMultiMetaIterator(),-1l, false, startTime, endTime);
	    		
	    		updateFunctionWithStatistcs( func,delegateFunction,statisticsUpdater,  iter,-1l, cal);
	    		// Marks the end of the statistics with the last main piece's times.
	    		if (lastMeta!=null)
	    		{
	    			req=new StatisticsUpdateRequest();
	    			req.setMetaStartTime(lastMeta.getStartTime());
	    			req.setMetaEndTime(lastMeta.getEndTime());
	    			req.setMetaStep(-1l);
	    			req.setLastData(true);
	    			statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
	    		}
	    		
	    		
    			
    		}
    		else if (ser instanceof SearcComputationSharedMeta)
    		{
    			// Single piece: its step, or the main step when it is -1, is used for both the
    			// verification request and the update.
    			SearcComputationSharedMeta meta=(SearcComputationSharedMeta)ser;
    			
    			long step=meta.getStep()==-1 ? mainStep : meta.getStep();
    			verifyRequest.setStep(step);
    			verifyRequest.setMetaStep(step);
    			verifyRequest.setStartTime(meta.getStartTime());
        		verifyRequest.setEndTime(meta.getEndTime());
        		verifyRequest.setMainStep(true);
        		boolean result=true;
        		if (result)
        		{
        			ser=statisticsRepository.getData( this.getInputModelSource(), ser);
            		if (ser!=null)
            		{
            			time=System.currentTimeMillis();
            			
            			StatisticsUpdateRequest req=new StatisticsUpdateRequest(ser);
            			req.setMetaStartTime(meta.getStartTime());
            			req.setMetaEndTime(meta.getEndTime());
            			req.setMetaStep(step);
            			req.setStep(step);
            			req.setMainStep(true);
            			req.setLastData(true);
            			req.setReuseCal(cal);
            			statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
            		}
        		}
    		}
		}
	}
	
	/**
	 * Loads each piece of one step group and merges it into func through a fresh clone's
	 * statistics updater. Pieces with a step above the main step or outside the updater's
	 * statistics time range are skipped, and pieces are read only from a global-cache statistics
	 * repository.
	 */
	protected void updateFunctionWithStatistcs( SearchDataComputationFunction func,
			SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater,  Iterator iterator, long listStep, Calendar cal) throws Exception
	{
		Serializable iterSer;
		long step;
		long start = 0;
		boolean firstRead=true;
		
		long mainStep=getDataResult().getRequest().getStep();
		
		SearchDataComputationFunctionStatisticsVerify verifyRequest=new SearchDataComputationFunctionStatisticsVerify();
		verifyRequest.setMainStep(listStep==-1l);
		boolean result;
		boolean isMainMetaStep;
		SearcComputationSharedMeta meta;
		int count=0;
		long time=0;
		SearchDataComputationFunction tmpFunction;
		StatisticsComputationFunctionUpdater statisticsUpdater1;
		StatisticsUpdateRequest req;
		Serializable ser;
		boolean checkMemory=true;
		SearcComputationSharedMeta lastIntervalMeta=null;
		    			
		while (iterator.hasNext())
		{
			
			if (checkMemory)
			{
				long instances=func.getNumberOfInstances();
				long memorySize=-1l;
		    	long memoryToFlushSize=-1l;
		    	boolean memoryOverFlow=false;
		    	boolean memoryFlushOverFlow=false;
		    	
		    	boolean doTruncate=memoryOverFlow;
				if (doTruncate)
				{
					if (doTruncate)
					{
						SearchDataTruncateRequest truncateRequest=new SearchDataTruncateRequest();
						truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
						truncateRequest.setTruncateMemory(maxMemory);
						start=System.currentTimeMillis();
						func.truncate(truncateRequest);
						if (PRINT_PERFORMANCE)
						{
							logPerfomance("truncate result from statistcs cache with current memory "+memorySize, System.currentTimeMillis()-start);
						}
					}
					
				}
			}
			checkMemory=true;
			iterSer=(Serializable)iterator.next();
			if (statisticsRepository.isGlobalCache())
			{
	    		if (iterSer instanceof SearcComputationSharedMeta)
	    		{
	    			meta=(SearcComputationSharedMeta)iterSer;
	    			step= meta.getStep()==-1 ?  mainStep :	meta.getStep();  
		    		verifyRequest.setMetaStep(step);
		    		verifyRequest.setStep(listStep);
		    		verifyRequest.setStartTime(meta.getStartTime());
		    		verifyRequest.setEndTime(meta.getEndTime());
		    		result=step>mainStep ? false : statisticsUpdater.inStatisticsTimeRange(verifyRequest);
		    		if (!result)
		    		{
		    			checkMemory=false;
		    			continue;
		    		}
		    		
		    		iterator.hasNext();
		    		isMainMetaStep=true;
		    			
		    		time=System.currentTimeMillis();
		    		ser=statisticsRepository.getData( this.getInputModelSource(), iterSer);
		    		if (ser!=null)
		    		{
			    		tmpFunction= (SearchDataComputationFunction) delegateFunction.clone();
			            statisticsUpdater1=tmpFunction.getStatisticsUpdater();
			            req=new StatisticsUpdateRequest(ser);
			            req.setMetaStartTime(meta.getStartTime());
		    			req.setMetaEndTime(meta.getEndTime());
		    			req.setMetaStep(step);
			            req.setStep(listStep);
		    			req.setMainStep(listStep==-1l);
		    			req.setReuseCal(cal);
			            statisticsUpdater1.updateFromStatisticsFunctionSerialiaze(req);
			            func.mergeFunction(tmpFunction);
		    		}
	    		}
			}
		}
	}
	
	/**
	 * Registers the state with the shared repository as a non-full entry, without step
	 * bookkeeping.
	 */
	protected Serializable updateSeriealizeWithShare(Serializable ser) throws Exception
	{
	   return updateSeriealizeWithShare(ser,null, false);
	}
	
	/**
	 * Hands ser to the shared repository and returns what the repository gives back, or ser
	 * unchanged when there is no repository or the add returns null. Global-cache entries carry
	 * the function's time range when both times are positive; multi-step bookkeeping may rewrite
	 * the returned value.
	 */
	protected Serializable updateSeriealizeWithShare(Serializable ser, GlobalCacheComputationSteps computationSteps, boolean isFull) throws Exception
	{
		if (sharedRepository != null) {
			SharedRepoisotryAddDataRequest req=new SharedRepoisotryAddDataRequest(getInputModelSource(), ser);
			if (sharedRepository.isGlobalCache() && ser instanceof SearchDataComputationFunction)
			{
				SearchDataComputationFunction func=(SearchDataComputationFunction)ser;
				long startTime=func.getStartTime();
				long endTime=func.getEndTime();
				if (startTime>0 && endTime>0)
				{
					req.setStartTime(startTime);
					req.setEndTime(endTime);
				}
			}
			req.setFull(isFull);
			
			Serializable tmpSer = this.sharedRepository.addData(req);
			if (tmpSer != null) {
				if (computationSteps!=null)
				{
					computationSteps.addData(req);
					if (computationSteps.isNeedToUpdateSteps())
						tmpSer = computationSteps.updateStepsData(tmpSer);
				}
				ser=tmpSer;
			}
		}
		
		return ser;
	}
    
    /**
     * Registers this model under its result name and inner result names, lowercased, in the shared
     * names map.
     */
    protected void updateName()
    {
    	if (computationQuery!=null)
    	{
    		this.setName(computationQuery.getComputationResultName());
    		if (this.name!=null && this.name.length()>0)
        		namesToDataModels.put(this.name.toLowerCase(), this);
        	String[] names=computationQuery.getComputationInnerResultNames();
        	if (names!=null)
        	{
        		for (int i=0;i<names.length;i++)
        		{
        			if (names[i]!=null && names.length>0)
        			{
        				this.addInnerName( names[i]);
        				namesToDataModels.put(names[i].toLowerCase(), this);
        			}
        		}
        	}
    	}
    	
    }
    
    /**
     * Top-level models only. "db" uses the repository path for computation/repository_<index>;
     * "file" uses the computation path with the repository's file prefix and is dropped when
     * init() fails. Read-only requests make it read-only, and reads start from the same
     * repository.
     */
    protected void createSharedRepository()
    {
    	if (!isInner() && computationQuery!=null && this.getDataResult()!=null && this.getDataResult().getRequest()!=null && this.getDataResult().getRequest().getRepository()!=null)
    	{
    		String key="repository_"+index;
    		if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db"))
    		{
    			SearchDataRepositoryRequest request=new SearchDataRepositoryRequest("computation/"+key, "");
        		String path=this.getDataResult().getRequest().getRepository().getRepositoryPath(request);
        		this.sharedRepository=new SearcComputationSharedRepository(path);
        		this.sharedRepository.setGlobalCache(this.getDataResult().getRequest().isGlobalCache());
    		}
    		else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file"))
    		{
    			SearchDataRepositoryRequest request=new SearchDataRepositoryRequest("computation", "");
        		String path=this.getDataResult().getRequest().getRepository().getRepositoryPath(request);
        		this.sharedRepository=new SearcComputationSharedFileRepository(path);
        		sharedRepository.setGlobalCache(this.getDataResult().getRequest().isGlobalCache());
        		sharedRepository.setPrefixName(getDataResult().getRequest().getRepository().getFilesPrefix());
				if (!sharedRepository.init())
					sharedRepository=null;
    		}
    		
    		if (this.sharedRepository!=null && this.getDataResult().getRequest().isReadOnly())
    			this.sharedRepository.setReadOnly(true);
    				
    		this.sharedReadRepository=this.sharedRepository;
		

    	}
    	
    }
    
    protected SearchResultDataModel getDataModelByName(String name)
    {
    	if (namesToDataModels!=null)
    		return (SearchResultDataModel)namesToDataModels.get(name.toLowerCase());
    	return null;
    	
    }
    
    /**
     * The output starts as the input, so navigation works before the computation replaces it.
     */
    protected void createOutputModel()
    {
    	outputModel=inputModel;
    }
    
    

    @Override
    public String getName() {
        return name;
    }

    /**
     * Ignored while paused. Otherwise cancels the output, the input of an inner model, all inner
     * models of a top-level model, and gracefully stops the pool.
     */
    @Override
    public void cancel()
    {
    	if (isPause()) return;
    	setCancel(true);
    	if (outputModel!=null)
    		outputModel.cancel();
    	if (isInner() && inputModel!=null) inputModel.cancel();
    	if (!isInner())
    	{
    		SearchComputationDataModel[] tmpInnerModels=innerModels;
    		if (tmpInnerModels!=null)
    		{
    			for (int j=0;j<tmpInnerModels.length;j++)
    			{
    				if (tmpInnerModels[j]!=null)
    					tmpInnerModels[j].cancel();
    			}
    		}
    	}
    	ThreadsUtilization tmpthreadsUtilization=threadsUtilization;
    	if (tmpthreadsUtilization!=null)
    		tmpthreadsUtilization.graceCancel();
    }
    
    /**
     * Marks the model paused and, unless it has completed, pauses the inner models too.
     */
    @Override
    public void pause()
    {
    	setPause(true);
    	if (processState==1) return;

    	if (innerModels!=null)
    	{
    		SearchComputationDataModel[] tmpInnerModels = innerModels;
    		if (tmpInnerModels!=null)
    		{
    			for (int j = 0; j < tmpInnerModels.length; j++) {
    				if (tmpInnerModels[j] != null)
    					tmpInnerModels[j].pause();
    			}
    		}
    	}
    }

    /**
     * A paused state becomes RESUME_STATE so update() continues; models not allowed to pause
     * return to NO_STATE and drop their snapshot, so the next update starts over. isUpdated is
     * cleared so parents update again.
     */
    @Override
    public void resume() {
        setPause(false);
        isUpdated = false;
        // a process that was paused is marked as resumed after a pause
        if (processState == 2)
            processState = RESUME_STATE;
        if (!isAllowToPause()) {
        	processState = 0;
        	pauseInfo = null;
        }
        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null)
                for(int j = 0; j < tmpInnerModels.length; j++)
                    if (tmpInnerModels[j] != null)
                        tmpInnerModels[j].resume();
        }
    }

    /**
     * Disposes this model, then fully disposes and drops the input.
     */
    @Override
    public void fulldispose() {
        dispose();
        if (inputModel != null) {
            this.inputModel.fulldispose();
            this.inputModel = null;
        }
    }

    @Override
    public void close() {
    }

    /**
     * A paused inner model keeps its output for the resume; inner models are cancelled rather than
     * disposed, and the pool is stopped.
     */
    @Override
    public void dispose() {
        if (outputModel != null)
            if (!isPause() || !isInner())
                outputModel.dispose();
        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null)
                for(int j = 0; j < tmpInnerModels.length; j++)
                    if (tmpInnerModels[j] != null)
                        tmpInnerModels[j].cancel();
        }
        ThreadsUtilization tmpthreadsUtilization = threadsUtilization;
        if (tmpthreadsUtilization != null)
            tmpthreadsUtilization.graceCancel();
    }

    @Override
    public long eventsCount() {
        return (outputModel == null) ? 0 : outputModel.eventsCount();
    }

    @Override
    public SearchDataModelRef getRef() {
        return (outputModel == null) ? null : outputModel.getRef();
    }

    @Override
    public String getType() {
        return (outputModel == null) ? null : outputModel.getType();
    }

    @Override
    public void goEnd() {
        if (outputModel != null)
            outputModel.goEnd();
    }

    @Override
    public void goStart() {
        if (outputModel != null)
            outputModel.goStart();
    }

    /**
     * Returns true whether or not the output could move.
     */
    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        if (outputModel != null)
            outputModel.goToRef(ref);
        return true;
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        if (outputModel != null)
            return outputModel.next(request);
        return null;
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        if (outputModel != null)
            return outputModel.prev(request);
        return null;
    }

    public ComputationComplexQuery getComputationQuery() {
        return computationQuery;
    }

    public void setComputationQuery(ComputationComplexQuery computationQuery) {
        this.computationQuery = computationQuery;
    }

    public SearchResultDataModel getInputModel() {
        return inputModel;
    }

    public void setInputModel(SearchResultDataModel inputModel) {
        this.inputModel = inputModel;
    }

    @Override
    public SearchResultDataModel getOutputModel() {
        return outputModel;
    }

    public void setOutputModel(SearchResultDataModel outputModel) {
        this.outputModel = outputModel;
    }

    public HashMap getNamesToDataModels() {
        return namesToDataModels;
    }

    public void setNamesToDataModels(HashMap namesToDataModels) {
        this.namesToDataModels = namesToDataModels;
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        return new SearchDataModelComputationMeta();
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    /**
     * Builds a repository for reading a global cache at rep's location, marked global and reading
     * global; file repositories also keep data in memory when results are kept in memory. Returns
     * null for other types or when init() fails.
     */
    protected SearcComputationSharedRepository buildRepository(SearchDataRepository rep) {
        SearcComputationSharedRepository result = null;
        String key = "repository_" + index;
        if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db")) {
            SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation/" + key, "");
            String path = rep.getRepositoryPath(req);
            result = new SearcComputationSharedRepository(path);
            
            result.setGlobalCache(true);
            result.setReadingGlobalCache(true);
        } else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file")) {
            SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
            String path = rep.getRepositoryPath(req);
            SearcComputationSharedFileRepository fileRepository = new SearcComputationSharedFileRepository(path);
            fileRepository.setKeepDataInMemory(isKeepResultsInMemory());
            result = fileRepository;
            result.setGlobalCache(true);
            result.setReadingGlobalCache(true);

            result.setPrefixName(rep.getFilesPrefix());
            if (!result.init()) {
                result = null;
            }
        }        
        return result;
    }
    
    
    /**
     * Statistics are loaded from the request's cache repository, honouring read-only.
     */
    protected Object loadStatisticsResults() {
        if (statisticsRepository != null) {
            SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
            request.setReadOnly(getDataResult().getRequest().isReadOnly()); 
            return getDataResult().getRequest().getCacheRepository().loadData(request);
        } else
            return null;
    }

    /**
     * Loads cached computation state and configures where it came from. In order: an external
     * cached computation or output model on the data result; the request's own repository; when
     * that is missing or stale, the gadget and then the cache repository, which also builds
     * sharedReadRepository. Returns the loaded object, the transformer's full result, or null when
     * nothing usable exists or results are static.
     */
    protected Object loadCacheResults() {
        Object result = null;
        Object origResult = null;
        boolean isGlobalCache = false;
        ExternalSearchComputationDataModelTransformer transformer = null;
        if (isStatic()) {
            return result;
        }
        // An external data model gets a transformer, initialised at the end with the loaded
        // result.
        if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null
                && getDataResult().getRequest().getExternalDataModel() != null &&
                !isRerunOnPreviousDataMode()) {
            transformer = new ExternalSearchComputationDataModelTransformer();
            transformer.setSearchDataResult(getDataResult());
        }
        if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null &&
                getDataResult().getRequest().getRepository() != null) {
            SearchComputationSerialiaze compSer = getDataResult().getCacheComputation();
            // An externally supplied computation: for normal requests the results become static
            // and read-only, an output model (cloned unless configured otherwise) or a simple
            // output model becomes the output, and null is returned. For global-cache read-only
            // requests it only provides the external ref and serialisation, and loading continues.
            if (compSer != null) {
                if (!isGlobalCacheReadOnly()) {
                    setExternalSer(compSer);
                    this.setStatic(true);
                    getDataResult().getRequest().setReadOnly(true);
                    this.sharedRepository.setReadOnly(true);
                    if (PRINT_PERFORMANCE) {
                        logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                    }
                    if (getDataResult().getComputationOutputDataModel() != null) {
                        this.setOutputStatic(true);
                        // A failed clone is ignored and leaves the output unchanged.
                        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean
                                ("complexQuery.computation.cloneOutputDataModel", true)) {
                            try {
                                SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationOutputDataModel().clone();
                                if (output != null) {
                                    output.setDataResult(getDataResult());
                                }
                                this.setOutputModel(output);
                            } catch (Exception e) {
                            }
                        } else {
                            this.setOutputModel(getDataResult().getComputationOutputDataModel());
                        }
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                        }
                    } else if (getDataResult().getComputationSimpleOutputDataModel() != null) {
                        this.setOutputStatic(true);
                        try {
                            SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationSimpleOutputDataModel().clone();
                            if (output != null) {
                                output.setDataResult(getDataResult());
                            }
                            this.setOutputModel(output);
                        } catch (Exception e) {
                        }
                        updateSimpleOutput = true;
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("load simple output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                        }
                    }
                    return result;
                }
                setExternalCacheRef((SearchDataModelRef) compSer.getDataRef());
                setExternalSer(compSer);
                if (PRINT_PERFORMANCE) {
                    logPerfomance("load external global cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                }
            } else {
                // Without a supplied computation, supplied output models still make the results
                // static in the same way.
                if (getDataResult().getComputationOutputDataModel() != null && !isGlobalCacheReadOnly()) {
                    this.setStatic(true);
                    getDataResult().getRequest().setReadOnly(true);
                    this.sharedRepository.setReadOnly(true);
                    if (PRINT_PERFORMANCE) {
                        logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                    }
                    if (getDataResult().getComputationOutputDataModel() != null) {
                        this.setOutputStatic(true);
                        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean
                                ("complexQuery.computation.cloneOutputDataModel", true)) {
                            try {
                                SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationOutputDataModel().clone();
                                if (output != null) {
                                    output.setDataResult(getDataResult());
                                }
                                this.setOutputModel(output);
                            } catch (Exception e) {
                            }
                        } else {
                            this.setOutputModel(getDataResult().getComputationOutputDataModel());
                        }
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                        }
                    }
                    return result;
                } else if (getDataResult().getComputationSimpleOutputDataModel() != null && !isGlobalCacheReadOnly()) {
                    this.setStatic(true);
                    getDataResult().getRequest().setReadOnly(true);
                    this.sharedRepository.setReadOnly(true);
                    if (PRINT_PERFORMANCE) {
                        logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                    }
                    if (getDataResult().getComputationSimpleOutputDataModel() != null) {
                        this.setOutputStatic(true);
                        this.setOutputStatic(true);
                        try {
                            SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationSimpleOutputDataModel().clone();
                            if (output != null) {
                                output.setDataResult(getDataResult());
                            }
                            this.setOutputModel(output);
                        } catch (Exception e) {
                        }
                        updateSimpleOutput = true;
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                        }
                    }
                    return result;
                }
            }
            // Local cache: the computation object from the request's repository.
            String source = "computation";
            SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(source, "obj");
            request.setReadOnly(getDataResult().getRequest().isReadOnly());

            System.currentTimeMillis();
            result = getDataResult().getRequest().getRepository().loadData(request);
            long updateTime = -1;
            long reuseSearchTime = getDataResult().getRequest().getReuseSearchTime();
            if (result != null && PRINT_PERFORMANCE) {
                logPerfomance("load local cache performance " + getDataResult().getRequest().getRepository().getPath(), -1);
            }
            if (result != null) {
                // Staleness check for non-global requests with a reuse time: the local cache is
                // stale when it was updated more than reuseSearchTime ago, e.g. 600000 ms with an
                // update 15 minutes old. Time-frame monitors whose cache files exceed the per-day
                // size get updateTime Long.MAX_VALUE, so their cache is not treated as stale.
                if (reuseSearchTime >= 0 && !getDataResult().getRequest().isGlobalCache()) {
                    updateTime = getDataResult().getRequest().getRepository().getLastUpdateTime(request);
                    boolean isTimeFrameMonitor = getDataResult().getRequest().isTimeFrameMonitor();
                    if (isTimeFrameMonitor) {
                        long maxCachePerDay = Configuration.getInstance().getPropertiesManager().getPropertyAsLong
                                ("complexQuery.globalCache.monitor.maxCacheSizePerDay", -1);
                        if (maxCachePerDay >= 0) {
                            long maxCachePerDayTimePeriod = Configuration.getInstance().getPropertiesManager().getPropertyAsLong
                                    ("complexQuery.globalCache.monitor.maxCacheSizePerDay.maxTimePeriod", -1);
                            long size = getDataResult().getRequest().getRepository().getMaxFileSize(request, maxCachePerDayTimePeriod);
                            if (size >= 0 && size > maxCachePerDay) {
                                updateTime = Long.MAX_VALUE;
                            }
                        }
                    }
                    if (System.currentTimeMillis() - reuseSearchTime > updateTime) {
                        // A stale local cache is replaced by the global one when the gadget cache
                        // is more than a second newer, or the global cache is newer by more than
                        // timeDiffGlobalCacheUse: local at 12:00, global at 12:07 and five minutes
                        // allowed. The local result is kept as fallback.
                        if (updateTime > 0 && getDataResult().getRequest().getCacheRepository() != null) {
                            if (PRINT_PERFORMANCE) {
                                logPerfomance("update by reuse time " + getDataResult().getRequest()
                                        .getRepository().getPath(), -1);
                            }
                            //search for cache time after current time update
                            boolean clearCurrent = false;
                            long cacheTime = getDataResult().getRequest()
                                    .getCacheRepository().getLastUpdateTime(request);
                            if (getDataResult().getRequest().getGadgetRepository() != null) {
                                long gadgetTime = getDataResult().getRequest().getGadgetRepository().getLastUpdateTime(request);
                                if (gadgetTime >= 0 && gadgetTime - updateTime > 1000) {
                                    clearCurrent = true;
                                }
                            }
                            long timeDiffGlobalCacheUse = TIME_DIFF_GLOBAL_CACHE_USE;
                            // Monitors: a configured difference of 0 or more is used, and -1 uses
                            // reuseSearchTime itself.
                            if (isTimeFrameMonitor) {
                                long monitorTimeDiff = Configuration.getInstance().getPropertiesManager().getPropertyAsLong
                                        ("complexQuery.globalCache.monitor.timeDiffForUseGlobalCache", -1);
                                if (monitorTimeDiff >= 0) {
                                    timeDiffGlobalCacheUse = monitorTimeDiff;
                                } else if (monitorTimeDiff == -1) {
                                    timeDiffGlobalCacheUse = reuseSearchTime;
                                }
                            }
                            if (clearCurrent || cacheTime >= 0 && cacheTime - updateTime > timeDiffGlobalCacheUse) {
                                origResult = result;
                                result = null;
                                if (PRINT_PERFORMANCE) {
                                    logPerfomance("update cache by reuse time " + getDataResult().getRequest()
                                            .getCacheRepository().getPath(), -1);
                                }
                            }
                        }
                        // A stale local cache makes the write repository writable again unless
                        // this is a read-only drill-down.
                        if (this.sharedRepository != null &&
                                !getDataResult().getRequest().isGadgetDrillDownReadOnly()) {
                            this.sharedRepository.setReadOnly(false);
                        }
                    }
                } else {
                    // Local cache for a non-global request is unusable when it starts after the
                    // request's start aligned to the cache step.
                    if (!getDataResult().getRequest().isGlobalCache()) {
                        long cacheStartTime = -1;
                        if (result instanceof SearchComputationSerialiaze) {
                            cacheStartTime = ((SearchComputationSerialiaze) result).getStartTime();
                        } else if (result instanceof MultiSearchComputationSerialiaze) {
                            cacheStartTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
                        }
                        //check startTime
                        long step = getDataResult().getRequest().getComplexQuery().getCacheOverTimeStep();
                        if (cacheStartTime != getDataResult().getRequest().getStartTime() &&
                                getDataResult().getRequest().getStartTime() > 0 && step > 0) {
                            long startByStep = DateUtil.getStartTimeByStep(getDataResult().getRequest().
                                    getStartTime(), getDataResult().getRequest().getStartTime(), step, null);
                            if (startByStep < cacheStartTime) {
                                result = null;
                                if (PRINT_PERFORMANCE) {
                                    logPerfomance("Local caching is different from query and cannot be used " +
                                            "cachingStartTime=" + new Date(cacheStartTime) + ",startTimeByStep=" + startByStep, -1);
                                }
                            }
                        }

                    }
                }
            } else {
                // No local cache while a reuse time is set: the write repository becomes writable.
                if (reuseSearchTime >= 0 && sharedRepository != null) {
                    this.sharedRepository.setReadOnly(false);
                }
            }
            // Fallback: the gadget repository first, then the cache repository; non-global
            // requests read it read-only.
            if (result == null && getDataResult().getRequest().getCacheRepository() != null) {
                if (!getDataResult().getRequest().isGlobalCache()) {
                    request.setReadOnly(true);
                }
                boolean isGadget = false;
                SearchDataRepository rep = null;
                if (getDataResult().getRequest().getGadgetRepository() != null) {
                    result = getDataResult().getRequest().getGadgetRepository().loadData(request);
                    if (result != null && PRINT_PERFORMANCE) {
                        logPerfomance("load gadget cache performance " + getDataResult().getRequest().getCacheRepository().getPath(), -1);
                    }
                    isGadget = true;
                    rep = getDataResult().getRequest().getGadgetRepository();
                }
                if (result == null) {
                    result = getDataResult().getRequest().getCacheRepository().loadData(request);
                    if (result != null && PRINT_PERFORMANCE) {
                        logPerfomance("load global cache performance " + getDataResult().getRequest().getCacheRepository().getPath(), -1);
                    }
                    rep = getDataResult().getRequest().getCacheRepository();
                }
                // Cache from these repositories is accepted when it does not start after the
                // request start, or when global-cache use is forced; a read repository is then
                // built at its location and the result is treated as global cache.
                if (result != null) {
                    this.sharedRepository.setReadOnly(false);
                    if (!isInner() && computationQuery != null && getDataResult() != null &&
                            getDataResult().getRequest() != null && rep != null) {
                        long cacheStartTime = -1;
                        if (result instanceof SearchComputationSerialiaze) {
                            cacheStartTime = ((SearchComputationSerialiaze) result).getStartTime();
                        } else if (result instanceof MultiSearchComputationSerialiaze) {
                            cacheStartTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
                        }
                        if (cacheStartTime > getDataResult().getRequest().getStartTime() &&
                                !getDataResult().getRequest().isForceUseGlobalCacheOnly()) {
                            result = null;
                            if (PRINT_PERFORMANCE) {
                                SearchDataRepositoryRequest req = new SearchDataRepositoryRequest(source, "");
                                String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
                                logPerfomance("global cache performance is out of time - cache time = " +
                                        new Date(cacheStartTime) + " , request startTime " + new
                                        Date(getDataResult().getRequest().getStartTime()) +
                                        " , global cache path = " + path, -1);
                            }
                        } else {
                            this.sharedReadRepository = buildRepository(rep);
                            if (this.sharedReadRepository != null) {
                                if (dataResult.getRequest().isStatistcsData()) {
                                    this.statisticsRepository = this.sharedReadRepository;
                                }
                                isGlobalCache = true;
                                //external
                                if (rep != null && result != null && !isGadget) {
                                    // For the cache repository, not the gadget one, its external
                                    // computation is fetched with the request temporarily
                                    // read-only and global; afterwards read-only is restored and
                                    // the global flag is set to false.
                                    boolean readOnly = getDataResult().getRequest().isReadOnly();
                                    getDataResult().getRequest().setReadOnly(true);
                                    getDataResult().getRequest().setGlobalCache(true);
                                    SearchComputationSerialiaze globalCompSer = rep.getSearchComputationSer(getDataResult().getRequest());
                                    getDataResult().getRequest().setReadOnly(readOnly);
                                    getDataResult().getRequest().setGlobalCache(false);
                                    if (globalCompSer != null) {
                                        setExternalCacheRef((SearchDataModelRef) globalCompSer.getDataRef());
                                        setExternalSer(globalCompSer);
                                    }
                                }

                            } else if (dataResult.getRequest().isStatistcsData()) {
                                SearcComputationSharedRepository repository = buildRepository(rep);
                                if (repository != null) {
                                    this.statisticsRepository = repository;
                                }
                            }
                            if (PRINT_PERFORMANCE) {
                                SearchDataRepositoryRequest req = new SearchDataRepositoryRequest(source, "");
                                String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
                                logPerfomance("create shared repository global cache for sharedReadRepository = " +
                                        this.sharedReadRepository
                                        + " , " +
                                        new Date(cacheStartTime) + " , request startTime " + new
                                        Date(getDataResult().getRequest().getStartTime()) +
                                        " , global cache path = " + path, -1);
                            }
                        }
                    }
                }
                // Nothing newer was usable, so the local result is used after all.
                if (result == null && origResult != null) {
                    result = origResult;
                }
            } else if (dataResult.getRequest().isStatistcsData() && getDataResult().getRequest().getCacheRepository() != null) {
                SearcComputationSharedRepository repository = buildRepository(getDataResult().getRequest().getCacheRepository());
                if (repository != null) {
                    this.statisticsRepository = repository;
                }
            }
        }
        // The description is rebuilt on next use so it reflects the read repository.
        performanceQuery = null;
        // Global cache must not be read at a finer step than it was built with: a query step (or
        // the data result step when the query step is unset or larger) below the cache step, e.g.
        // 60000 against 3600000, resets reading to the own repository and returns null so the data
        // is searched anew. Drill-downs are exempt.
        if (isGlobalCache) {
            long queryStep = computationQuery.getOveTimeStep();
            long dataResultStep = getDataResult().getResultStep();
            if (queryStep <= 0 || queryStep > dataResultStep) {
                queryStep = dataResultStep;
            }
            if (result instanceof SearchComputationSerialiaze) {
                SearchComputationSerialiaze ser = (SearchComputationSerialiaze) result;
                if (queryStep > 0 && ser.getStep() > 0 && queryStep < ser.getStep() && !getDataResult().
                        getRequest().isGadgetDrillDown()) {//not allow over sample
                    sharedReadRepository = this.sharedRepository;
                    if (PRINT_PERFORMANCE) {
                        SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
                        String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
                        logPerfomance("global cache performance is out of step - cache step = " +
                                ser.getStep() + " , result step " + queryStep +
                                " , global cache path = " + path, -1);
                    }
                    return null;//do newly search!
                }
            } else if (result instanceof MultiSearchComputationSerialiaze) {
                MultiSearchComputationSerialiaze multiSer = (MultiSearchComputationSerialiaze) result;
                if (queryStep > 0 && multiSer.getStep() > 0 && queryStep < multiSer.getStep() && !getDataResult().getRequest().isGadgetDrillDown()) {//not allow over sample
                    sharedReadRepository = this.sharedRepository;
                    SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
                    String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
                    logPerfomance("global cache performance is out of step - cache step = " +
                            multiSer.getStep() + " , result step " + queryStep +
                            " , global cache path = " + path, -1);
                    return null;//do newly search!
                }
            }
        }
        // Debug output for repository paths containing "verif" on the master node.
        boolean monitorSearchDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debug", false);
        if (monitorSearchDebug && Configuration.getInstance().isMaster() && getDataResult() != null
                && getDataResult().getRequest() != null) {
            SearchDataRequest searchDataRequest = getDataResult().getRequest();
            if (searchDataRequest.getRepository() != null) {
                SearchDataRepository repository = searchDataRequest.getRepository();
                SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
                String path = repository.getRepositoryPath(request);
                if (path != null && path.toLowerCase().indexOf("verif") != -1) {
                    StringBuffer print = new StringBuffer();
                    print.append("repository path=");
                    print.append(path);
                    print.append(", result=");
                    if (result == null) {
                        print.append("NULL");
                        log.error(print);
                    } else if (result instanceof MultiSearchComputationSerialiaze) {
                        MultiSearchComputationSerialiaze ser = (MultiSearchComputationSerialiaze) result;
                        print.append(ser.getSourceToCache());
                    }
                }
            }
        }
        // Nothing loaded, so the write repository must accept new state.
        if (result == null && sharedRepository != null && sharedRepository.isReadOnly()) {
            this.sharedRepository.setReadOnly(false);
        }
        // The transformer is initialised with its own function and the loaded result; a full
        // external result is returned in place of the cache.
        if (transformer != null) {
            SearchDataComputationFunction function = this.createFunction();
            function.init();
            transformer.setFunction(function);
            transformer.setCacheResult(result);
            boolean initExternal = transformer.init();
            if (initExternal) {
                Object externalSer = transformer.getExternalSer();
                if (externalSer != null) {
                    externalTransformer = transformer;
                    if (externalTransformer.isFullResult()) {
                        return externalSer;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Stores a computation result for later reuse. Saved global-cache searches only put it on the
     * request's cache rep; non-global requests store it in the repository and mark the output to
     * be saved when writing to file is allowed or a monitor keeps a basic output model. Sets
     * updateOutputInCachRep when the cache rep keeps output models.
     */
    protected void storeComputationSearchResult(SearchComputationSerialiaze compSer) {
        if (getDataResult().getRequest().getRepository() != null && compSer != null) {
            if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null &&
                    getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
                updateOutputInCachRep = true;
            }
            SearchDataCacheRep cacheRep = new SearchDataCacheRep(compSer, getDataResult().getIndexResults());
            if (getDataResult().getRequest().isGlobalCache()) {
                if (getDataResult().getRequest().isSavedSearch() && getDataResult().getRequest().getCacheRep() != null) {
                    getDataResult().getRequest().getCacheRep().setComputationSer(compSer);
                }
            } else {
                getDataResult().getRequest().getRepository().storeSearchComputationSer(cacheRep, this.getDataResult().getRequest());
                if (getDataResult().getRequest().isAllowRepRepWriteToFile() &&
                        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean
                                ("complexQuery.computation.output.write.enabled", true)) {
                    saveOutputInCachRep = true;
                } else if (getDataResult().getRequest().getCacheRep() != null &&
                        getDataResult().getRequest().getCacheRep().isKeepBasicOutputModel() && getDataResult().getRequest().isMonitor()) {
                    saveOutputInCachRep = true;
                }
            }
        }
    }

    /**
     * Without computation results, a non-global request whose cache rep keeps output models keeps
     * the index results instead.
     */
    protected void storeComputationSearchIndexResult() {
        if (getDataResult().getRequest().getRepository() != null && dataResult.getIndexResults() != null
                && getDataResult().getRequest().getCacheRep() != null &&
                getDataResult().getRequest().getCacheRep().isKeepOutputModel()  && !getDataResult().getRequest().isGlobalCache()) {
            updateOutputInCachRep = true;
            getDataResult().getRequest().getCacheRep().setIndexResults(dataResult.getIndexResults());
            if (getDataResult().getRequest().getCacheRep() != null &&
                    getDataResult().getRequest().getCacheRep().isKeepBasicOutputModel()) {
                this.saveOutputInCachRep = true;
            }
        }

    }

    protected boolean isKeepResultsInMemory() {
        return dataResult.isKeepResultsInMemory();
    }

    /**
     * Store cache results.
     *
     * @param ser the ser
     */
    protected void storeCacheResults(Serializable ser) {
	// Writes to the request repository only with caching on, no log-id filter, a writable shared
	// repository and no rerun. Pending shared pieces are flushed first, and nothing is stored if
	// that failed. A failed store for a search monitor sets the data result status to 2; otherwise
	// global-cache requests mark completion within the time limit, limited runs record stopped or
	// clear it, and the shared repository commits on success.
	if (ser != null && cacheComputation
		&& getDataResult() != null && getDataResult().getRequest() != null
		&& getDataResult().getRequest().getRepository() != null
		&& getDataResult().getRequest().getFilterLogsIds() == null
		&& (sharedRepository == null || !sharedRepository.isReadOnly())
		&& !isRerunOnPreviousDataMode()) {

	    if (sharedRepository != null) {
		sharedRepository.flush();
		if (sharedRepository.isFailed()) {
		    return;
		}
	    }

	    SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
	    request.setData(ser);
	    boolean result = getDataResult().getRequest().getRepository().storeData(request);
	    if (!result && getDataResult().getRequest().getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR) {
		dataResult.setStatus(2);
	    } else {
		boolean shouldRunMaintenance = true;
		if (result && getDataResult().getRequest().isGlobalCache()) {
		    boolean isPass = getDataResult().getRequest().isPassComplexLimitedTime();
		    if (!isPass) {
			getDataResult().getRequest().getRepository().updateCompleted();
		    }
		} else if (result && getDataResult().getRequest().getComplexProcessLimitTime() > 0) {
		    boolean isPass = isPassLimit();
		    if (isPass) {
			getDataResult().setStoppedTime(System.currentTimeMillis());
			getDataResult().getRequest().getRepository().updateStopped();
		    } else {
			getDataResult().getRequest().getRepository().clearStopped();
		    }
		}
		if (sharedRepository != null) {
		    if (shouldRunMaintenance) {
			sharedRepository.setShouldRunMaintenance(true);
		    }
		    if (result) {
			sharedRepository.commit();
		    }
		}
	    }
	}
    }

    /**
     * Checks if is inner.
     *
     * @return true, if is inner
     */
    public boolean isInner() {
	return inner;
    }

    /**
     * Sets the inner.
     *
     * @param inner the new inner
     */
    public void setInner(boolean inner) {
	this.inner = inner;
    }

    /**
     * Update inner models.
     *
     * @param inputModel       the input model
     * @param sources          the sources
     * @param multiCache       the multi cache
     * @param statisticsCache  the statistics cache
     * @param numEventsMatched the number of matched events
     * @param numThreads       the num threads
     * @param mergeFunc        the merge func
     */
    protected void updateInnerModels(SearchResultDataModel inputModel, String[] sources,
	    MultiSearchComputationSerialiaze multiCache, MultiSearchComputationSerialiaze statisticsCache, long numEventsMatched, int numThreads, SearchDataComputationFunction mergeFunc)
	    throws Exception {
	// Creates one inner model per source, each merging into mergeFunc. With splitting, the budget
	// per source is numThreads divided by the source count, at least 1, raised to a source's share
	// of matches: with 10 threads and 4 sources it starts at 2, and a first source with 60% of the
	// matches raises it to 6.
	ArrayList<SearchComputationDataModel> list = new ArrayList<SearchComputationDataModel>();
	if (numThreads <= 0) {
	    numThreads = COMPLEX_THREAD_COUNT;
	}
	int numOfThreadsPerInner = -1;
	if (numEventsMatched > 0) {
	    numOfThreadsPerInner = numThreads / sources.length;
	    if (numOfThreadsPerInner == 0) {
		numOfThreadsPerInner = 1;
	    }
	}

	boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null
		&& getDataResult().getRequest().isGlobalCache();

	for (int i = 0; i < sources.length; i++) {
	    String source = sources[i];
	    SearchResultDataModel innerInputModel = inputModel
		    .createModelBySource(source);
	    if (innerInputModel != null) {
		SearchComputationSerialiaze computationSer = multiCache == null ? null : (SearchComputationSerialiaze) multiCache.getSourceCache(source);
		SearchComputationSerialiaze statisticsSer = statisticsCache == null ? null : (SearchComputationSerialiaze) statisticsCache.getSourceCache(source);
		// A reindexed source loses its cached entry unless the global cache ignores reindexing.
		if ((isGlobalCache && IGNORE_INDEX_CREATE_TIME)
			|| (dataResult.getIndexResults() == null
				|| !dataResult.getIndexResults().isLogReindex(source))) {
		    if (multiCache != null && PRINT_PERFORMANCE && PRINT_PERFORMANCE_MIN_TIME == -2
			    && multiCache != null) {
			logPerfomance("Create Source computation for source : " + source + " with computation "
				+ computationSer, -1);
		    }
		} else {
		    if (PRINT_PERFORMANCE) {
			logPerfomance("Set computationSer to NULL due to isLogReindex", -1);
		    }
		    computationSer = null;
		}
		SearchComputationDataModel innerModel = createInnerSearchComputationDataModel(source, computationSer,
			statisticsSer, innerInputModel, mergeFunc);
		if (innerModel != null) {
		    if (numOfThreadsPerInner > 0) {
			double sourceNumEvents = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(source);
			if (sourceNumEvents > 0 && numEventsMatched > 0) {
			    double threadPerSource = sourceNumEvents / numEventsMatched * numThreads;
			    if (threadPerSource > numOfThreadsPerInner) {
				numOfThreadsPerInner = (int) threadPerSource;
			    }
			}
			innerModel.setMaxThreadsPerInner(numOfThreadsPerInner);
		    }
		    list.add(innerModel);
		}
	    }
	}
	innerModels = list.toArray(new SearchComputationDataModel[list.size()]);
    }

    /**
     * Splits a single log source into block ranges and creates an inner model for
     * each range.
     */
    protected void updateLogInnerModels(SearchResultDataModel inputModel, String source,
	    SearchComputationSerialiaze computationSer, SearchComputationSerialiaze statisticsSer, long numEventsMatched, int numThreads, SearchDataComputationFunction mergeFunc)
	    throws Exception {
	// Splits one file-based source into contiguous block ranges, one inner model each, with
	// useCacheFunction set and a 1-based index; only the first range gets the cached
	// serialisation. Bounds come from the over-time results at or after the cached block, and any
	// ref that is not file based or has a negative block ends the method without creating models.
	// Blocks 10 to 49, 5000 events, MIN_EVENTS_TO_SPLIT 1000 and budget 4 give ranges 10-20,
	// 20-30, 30-40 and 40 to the end.
	ArrayList<SearchComputationDataModel> list = new ArrayList<SearchComputationDataModel>();
	if (getMaxThreadsPerInner() <= 0) {
	    if (numThreads <= 0) {
		numThreads = COMPLEX_THREAD_COUNT;
	    }
	    setMaxThreadsPerInner(numThreads);
	}
	IndexSearchResults searchResults = dataResult.getIndexResults();
	searchResults.getLogDocScores(source);
	Object serObjectRef = computationSer == null ? null : computationSer.getDataRef();
	DataReference serDataRef = serObjectRef == null ? null : inputModel.getDataReferenceBySource(source, serObjectRef);
	SearchResult searchResult = searchResults.getSearchResult(source);
	if (searchResult instanceof LogSearchResult) {
	    LogSearchResult logSearchResult = (LogSearchResult) searchResult;
	    LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
	    long serBlock = -1;
	    if (serDataRef instanceof StoreFileDataReference) {
		StoreFileDataReference serFileRef = (StoreFileDataReference) serDataRef;
		serBlock = serFileRef.getBlockId();
	    }

	    long minBlock = -1;
	    long maxBlock = -1;
	    int lbmDataVersion = -1;
	    long freq = 0;

	    for (int i = 0; i < overTimeResults.length; i++) {
		DataReference ref = overTimeResults[i].getStartRef();
		if (!(ref instanceof StoreFileDataReference)) {
		    return;
		}
		StoreFileDataReference storeRef = (StoreFileDataReference) ref;
		long startBlockId = storeRef.getBlockId();
		if (startBlockId < 0) {
		    return;
		}
		lbmDataVersion = storeRef.getLbmDataVersion();

		if (startBlockId >= serBlock) {
		    freq += overTimeResults[i].getSearchTermFrequency();
		    if (minBlock == -1 || startBlockId < minBlock) {
			minBlock = startBlockId;
		    }
		    if (maxBlock == -1 || startBlockId > maxBlock) {
			maxBlock = startBlockId;
		    }
		} else {
		    if (minBlock == -1) {
			minBlock = serBlock;
			maxBlock = minBlock;
		    }
		}

		ref = overTimeResults[i].getEndRef();
		if (!(ref instanceof StoreFileDataReference)) {
		    return;
		}
		storeRef = (StoreFileDataReference) ref;
		long endBlockId = storeRef.getBlockId();
		if (endBlockId < 0) {
		    return;
		}
		lbmDataVersion = storeRef.getLbmDataVersion();

		if (endBlockId >= serBlock) {
		    if (minBlock == -1 || endBlockId < minBlock) {
			minBlock = endBlockId;
		    }
		    if (maxBlock == -1 || endBlockId > maxBlock) {
			maxBlock = endBlockId;
		    }
		} else {
		    if (minBlock == -1) {
			minBlock = serBlock;
			maxBlock = minBlock;
		    }
		}
	    }

	    // Events to split are all matches when there is no cached block, otherwise only those of
	    // results starting at or after it.
	    long splitEvents = (serBlock <= 0 ? numEventsMatched : freq) / MIN_EVENTS_TO_SPLIT;
	    int sourcesNum = splitEvents < getMaxThreadsPerInner() ? (int) splitEvents : getMaxThreadsPerInner();
	    if (sourcesNum < 1) {
		sourcesNum = 1;
	    }

	    if (!(minBlock < 0 || maxBlock < minBlock)) {
		long diff = (maxBlock - minBlock);
		long step = (diff + 1) / sourcesNum;
		if (step == 0) {
		    step = 1;
		}
		StoreFileDataReference startRef = new StoreFileDataReference();
		startRef.setLbmDataVersion(lbmDataVersion);
		startRef.setBlockId(minBlock);
		while (startRef != null && startRef.getBlockId() <= maxBlock) {
		    StoreFileDataReference endRef = null;
		    long endBlock = startRef.getBlockId() + step;
		    if (endBlock <= maxBlock) {
			endRef = new StoreFileDataReference();
			endRef.setLbmDataVersion(lbmDataVersion);
			endRef.setBlockId(endBlock);
		    }
		    SearchResultDataModel innerInputModel = inputModel
			    .createModelBySource(source, startRef, endRef);
		    if (innerInputModel == null) {
			return;
		    }

		    SearchComputationDataModel innerModel = createInnerSearchComputationDataModel(source, computationSer,
			    statisticsSer, innerInputModel, mergeFunc);
		    if (innerModel != null) {
			innerModel.setUseCacheFunction(true);
			list.add(innerModel);
			innerModel.setIndex(list.size());
			computationSer = null;
		    }

		    if (endRef == null) {
			startRef = null;
		    } else {
			startRef = new StoreFileDataReference();
			startRef.setLbmDataVersion(lbmDataVersion);
			startRef.setBlockId(endRef.getBlockId());
			startRef.setEventId(0);
		    }
		}
	    }
	    innerModels = list.toArray(new SearchComputationDataModel[list.size()]);
	}
    }

    /**
     * Creates the threads utilization.
     *
     * @param useCache   the use cache
     * @param numThreads the num threads
     * @return the threads utilization
     */
    protected ThreadsUtilization createThreadsUtilization(boolean useCache, int numThreads) {
	// Queues inner models locally, or grouped per enabled remote node into proxies; inner models
	// of a disabled node are not queued. The thread count is the smaller of numThreads and the
	// number of inner models: 10 and 3 give 3.
	if (numThreads <= 0) {
	    numThreads = COMPLEX_THREAD_COUNT;
	}
	OptimizedResourceConsumersQueue q = new OptimizedResourceConsumersQueue();
	String queueId = "default";
	HashMap<XplgNode, List<SearchComputationDataModel>> xplgNodesInnerModels = new HashMap<XplgNode, List<SearchComputationDataModel>>();
	HashMap<String, XplgNode> lbmIdsToXplgNodes = null;

	if (useProxySearchComputationDataModel && getDataResult() != null) {
	    IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
	    if (indexSearchResults != null) {
		lbmIdsToXplgNodes = indexSearchResults.getLbmIdsToXplgNodes();
	    }
	}

	for (int i = 0; i < innerModels.length; i++) {
	    SearchComputationDataModel innerModel = innerModels[i];
	    String source = innerModel.getInputModelSource();
	    if (lbmIdsToXplgNodes != null && lbmIdsToXplgNodes.containsKey(source)) {
		XplgNode xplgNode = lbmIdsToXplgNodes.get(source);
		if (xplgNode != null) {
		    List<SearchComputationDataModel> remoteInnerModels = xplgNodesInnerModels.get(xplgNode);
		    if (remoteInnerModels == null) {
			remoteInnerModels = new ArrayList<SearchComputationDataModel>();
			xplgNodesInnerModels.put(xplgNode, remoteInnerModels);
		    }
		    remoteInnerModels.add(innerModel);
		}
	    } else {
		q.push(innerModel, queueId);
	    }
	}
	if (xplgNodesInnerModels.size() > 0) {
	    Iterator<Map.Entry<XplgNode, List<SearchComputationDataModel>>> it = xplgNodesInnerModels.entrySet()
		    .iterator();
	    while (it.hasNext()) {
		Map.Entry<XplgNode, List<SearchComputationDataModel>> entry = it.next();
		XplgNode xplgNode = entry.getKey();
		if (!xplgNode.isEnabled()) {
		    continue;
		}
		List<SearchComputationDataModel> xplgNodeDataModels = entry.getValue();
		ProxySearchComputationDataModel proxyDataModel = createProxySearchComputationDataModel(xplgNode,
			xplgNodeDataModels);
		proxyDataModel.setProxyCache(useCache);
		q.push(proxyDataModel, queueId);
	    }
	}
	numThreads = Math.min(numThreads, innerModels.length);
	ThreadsResourceRequest request = new ThreadsResourceRequest("ComplexSearchComputationType", numThreads);
	request.setAllocateAllResources(true);
	return new ThreadsUtilization(request, q);
    }

    /**
     * Run.
     *
     * @param info the info
     */
    @Override
    public void run(ResourceConsumptionInfo info) throws Exception {
	// Pool entry point for inner models: init() then update().
	init();
	update();
    }

    /**
     * Stop.
     */
    @Override
    public void stop() {
	cancel();
    }

    /**
     * Gets the computation ser.
     *
     * @return the computation ser
     */
    public SearchComputationSerialiaze getComputationSer() {
	return computationSer;
    }

    /**
     * Sets the computation ser.
     *
     * @param computationSer the new computation ser
     */
    public void setComputationSer(SearchComputationSerialiaze computationSer) {
	this.computationSer = computationSer;
    }

    public SearchComputationSerialiaze getStatisticsSer() {
	return statisticsSer;
    }

    public void setStatisticsSer(SearchComputationSerialiaze statisticsSer) {
	this.statisticsSer = statisticsSer;
    }

    /**
     * Gets the function.
     *
     * @return the function
     */
    public SearchDataComputationFunction getFunction() {
	return function;
    }

    /**
     * Sets the function.
     *
     * @param function the new function
     */
    public void setFunction(SearchDataComputationFunction function) {
	this.function = function;
    }

    /**
     * Gets the input model source.
     *
     * @return the input model source
     */
    public String getInputModelSource() {
	return inputModelSource;
    }

    /**
     * Sets the input model source.
     *
     * @param inputModelSource the new input model source
     */
    public void setInputModelSource(String inputModelSource) {
	this.inputModelSource = inputModelSource;
    }

    /**
     * Gets the process events count.
     *
     * @return the process events count
     */
    public long getProcessEventsCount() {
	return processEventsCount;
    }

    /**
     * Sets the process events count.
     *
     * @param processEventsCount the new process events count
     */
    public void setProcessEventsCount(long processEventsCount) {
	this.processEventsCount = processEventsCount;
    }

    /**
     * Gets the index events count.
     *
     * @return the index events count
     */
    public long getIndexEventsCount() {
	return indexEventsCount;
    }

    /**
     * Checks if is static.
     *
     * @return true, if is static
     */
    public boolean isStatic() {
	return isStatic;
    }

    /**
     * Sets the static.
     *
     * @param isStatic the new static
     */
    public void setStatic(boolean isStatic) {
	this.isStatic = isStatic;
    }

    /**
     * Checks if is ignore check over time function.
     *
     * @return true, if is ignore check over time function
     */
    public boolean isIgnoreCheckOverTimeFunction() {
	return ignoreCheckOverTimeFunction;
    }

    /**
     * Sets the ignore check over time function.
     *
     * @param ignoreCheckOverTimeFunction the new ignore check over time function
     */
    public void setIgnoreCheckOverTimeFunction(boolean ignoreCheckOverTimeFunction) {
	this.ignoreCheckOverTimeFunction = ignoreCheckOverTimeFunction;
    }

    /**
     * Gets the external ser.
     *
     * @return the external ser
     */
    public SearchComputationSerialiaze getExternalSer() {
	return externalSer;
    }

    /**
     * Sets the external ser.
     *
     * @param externalSer the new external ser
     */
    public void setExternalSer(SearchComputationSerialiaze externalSer) {
	this.externalSer = externalSer;
    }

    /**
     * Sets the index events count.
     *
     * @param indexEventsCount the new index events count
     */
    public void setIndexEventsCount(long indexEventsCount) {
	this.indexEventsCount = indexEventsCount;
    }

    /**
     * Gets the current status.
     *
     * @param count           the count
     * @param totalEvents     the total events
     * @param startedPercents the started percents
     * @return the current status
     */
    public String getCurrentStatus(long count, long totalEvents, double startedPercents) {
	// Percentage from counts, on top of index search progress: index at 20% and 400 of 1000 events
	// gives 20 + 400 * 80 / 1000 = 52%, and without index progress 40%. Above 100% the new-data
	// message is returned instead.
	double indexSearchPercentage = 0;
	if (dataResult != null && dataResult.getIndexResults() != null) {
	    indexSearchPercentage = dataResult.getIndexResults().getIndexSearchStatusPercentage();
	}
	double completedPercentage;
	double started = indexSearchPercentage > 0 ? indexSearchPercentage : 0;

	started += startedPercents > 0 ? startedPercents : 0;

	completedPercentage = started > 0 ? started + count * (100 - started) / (totalEvents)
		: (count * 100.0 / totalEvents);
	if (completedPercentage <= 100) {
	    return "Processing complex query (completed " + decFormat.format(completedPercentage) + "%)";
	} else {
	    return "Procesing new data for complex query";
	}
    }

    /**
     * Gets the current status.
     *
     * @return the current status
     */
    @Override
    public String getCurrentStatus() {
	// Aggregates inner progress. With a known total, each inner model, or each of its own inner
	// models, contributes processed events capped at its total; otherwise completed inner models
	// are counted against their number, so 3 of 4 give 75%. Without inner models the job status's
	// original text is returned.
	SearchComputationDataModel[] innerModels = this.innerModels;
	if (innerModels != null) {
	    long count = 0;
	    long totalEvents = indexEventsCount > 0 ? indexEventsCount : innerModels.length;
	    for (int i = 0; i < innerModels.length; i++) {
		SearchComputationDataModel searchComputationDataModel = innerModels[i];
		if (indexEventsCount > 0) {
		    if (searchComputationDataModel.innerModels != null) {
			for (int j = 0; j < searchComputationDataModel.innerModels.length; j++) {
			    SearchComputationDataModel innerSearchComputationDataModel = searchComputationDataModel.innerModels[j];
			    long total = innerSearchComputationDataModel.getIndexEventsCount();
			    long innerCount = innerSearchComputationDataModel.getProcessEventsCount();
			    if (total > 0) {
				if (innerCount > total) {
				    innerCount = total;
				}
				count += innerCount;
			    }
			}
		    } else {
			long total = searchComputationDataModel.getIndexEventsCount();
			long innerCount = searchComputationDataModel.getProcessEventsCount();
			if (total > 0) {
			    if (innerCount > total) {
				innerCount = total;
			    }
			    count += innerCount;
			}
		    }
		} else {
		    if (searchComputationDataModel.getProcessState() == 1) {
			count++;
		    }
		}
	    }
	    return getCurrentStatus(count, totalEvents, 0);
	} else {
	    return status == null ? null : status.getOriginalCurrentStatus();
	}
    }

    @Override
    public long getPosition() {
	return -1;
    }

    @Override
    public long getTotalSize() {
	return -1;
    }

    /**
     * Gets the use output columns.
     *
     * @return the use output columns
     */
    public SearchComputationColumnInfo[] getUseOutputColumns() {
	return useOutputColumns;
    }

    /**
     * Sets the use output columns.
     *
     * @param useOutputColumns the new use output columns
     */
    public void setUseOutputColumns(SearchComputationColumnInfo[] useOutputColumns) {
	this.useOutputColumns = useOutputColumns;
    }

    /**
     * Flag that indicated that computation is over time and will be converted to
     * table result
     *
     * @return the convertOutputOverTimeToTable
     */
    public boolean isConvertOutputOverTimeToTable() {
	return convertOutputOverTimeToTable;
    }

    /**
     * Flag that indicated that computation is over time and will be converted to
     * table result
     *
     * @param convertOutputOverTimeToTable the convertOutputOverTimeToTable to set
     */
    public void setConvertOutputOverTimeToTable(boolean convertOutputOverTimeToTable) {
	this.convertOutputOverTimeToTable = convertOutputOverTimeToTable;
    }

    /**
     * Clone.
     *
     * @return the object
     */
    @Override
    public Object clone() {
	// Shallow clone; a failure returns null.
	SearchComputationDataModel result = null;
	try {
	    result = (SearchComputationDataModel) super.clone();
	} catch (Exception e) {
	}
	return result;
    }

    /**
     * @return the parentFunction
     */
    public SearchDataComputationFunction getParentFunction() {
	return parentFunction;
    }

    /**
     * @param parentFunction the parentFunction to set
     */
    public void setParentFunction(SearchDataComputationFunction parentFunction) {
	this.parentFunction = parentFunction;
    }

    /**
     * @return the isProxyCache
     */
    public boolean isProxyCache() {
	return isProxyCache;
    }

    /**
     * @param isProxyCache the isProxyCache to set
     */
    public void setProxyCache(boolean isProxyCache) {
	this.isProxyCache = isProxyCache;
    }

    /**
     * @return the forceUseCache
     */
    public boolean isForceUseCache() {
	return forceUseCache;
    }

    /**
     * @param forceUseCache the forceUseCache to set
     */
    public void setForceUseCache(boolean forceUseCache) {
	this.forceUseCache = forceUseCache;
    }

    /**
     * @return the maxThreadsPerInner
     */
    public int getMaxThreadsPerInner() {
	return maxThreadsPerInner;
    }

    /**
     * @param maxThreadsPerInner the maxThreadsPerInner to set
     */
    public void setMaxThreadsPerInner(int maxThreadsPerInner) {
	this.maxThreadsPerInner = maxThreadsPerInner;
    }

    /**
     * Splitting is allowed once a positive thread budget is set.
     */
    public boolean isAllowSplitInner() {
	return getMaxThreadsPerInner() > 0;
    }

    /**
     * @return the multiInner
     */
    public boolean isMultiInner() {
	return multiInner;
    }

    /**
     * @param multiInner the multiInner to set
     */
    public void setMultiInner(boolean multiInner) {
	this.multiInner = multiInner;
    }

    /**
     * @return the useCacheFunction
     */
    public boolean isUseCacheFunction() {
	return useCacheFunction;
    }

    /**
     * @param useCacheFunction the useCacheFunction to set
     */
    public void setUseCacheFunction(boolean useCacheFunction) {
	this.useCacheFunction = useCacheFunction;
    }

    /**
     * @return the cacheFunction
     */
    public SearchDataComputationFunction getCacheFunction() {
	return cacheFunction;
    }

    /**
     * @param cacheFunction the cacheFunction to set
     */
    public void setCacheFunction(SearchDataComputationFunction cacheFunction) {
	this.cacheFunction = cacheFunction;
    }

    /**
     * @return the index
     */
    public int getIndex() {
	return index;
    }

    /**
     * @param index the index to set
     */
    public void setIndex(int index) {
	this.index = index;
    }

    /**
     * @return the processState
     */
    public int getProcessState() {
	return processState;
    }

    /**
     * @param processState the processState to set
     */
    public void setProcessState(int processState) {
	this.processState = processState;
    }

    /**
     * Paused either by the flag or by the paused state.
     */
    @Override
    public boolean isPause() {
	return isPause || processState == 2;
    }

    /**
     * Models that may not pause run regardless of the pause flag.
     */
    public boolean isAllowToRun() {
	return !isAllowToPause() || !isPause();
    }

    public boolean isResume() {
	return processState == RESUME_STATE;
    }

    public SearcComputationSharedRepository getSharedRepository() {
	return sharedRepository;
    }

  public void setSharedRepository(SearcComputationSharedRepository sharedRepository) {
    this.sharedRepository = sharedRepository;
  }

  public boolean isAllowToPause() {
    return allowToPause;
  }

  public void setAllowToPause(boolean isAllowToPause) {
    this.allowToPause = isAllowToPause;
  }

  @Override
  public double getPrecentPosition() {
    return -1;
  }

  public SearchDataComputationFunction getMergeFunction() {
    return mergeFunction;
  }

  public void setMergeFunction(SearchDataComputationFunction mergeFunction) {
    this.mergeFunction = mergeFunction;
  }

  public boolean isAllowOutputCache() {
    return allowOutputCache;
  }

  public void setAllowOutputCache(boolean allowOutputCache) {
    this.allowOutputCache = allowOutputCache;
  }

  /**
   * Downstream computations may read this output from cache only when runFunction allowed it.
   */
  @Override
  public boolean allowCached() {
    return isAllowOutputCache();
  }

  public SearcComputationSharedRepository getSharedReadRepository() {
    return sharedReadRepository;
  }

  public void setSharedReadRepository(SearcComputationSharedRepository sharedReadRepository) {
    this.sharedReadRepository = sharedReadRepository;
  }

  /**
   * It will verify if data exist and load updated cached related information
   */
  public void updateMemoryCacheRepository(SearchDataRequest dataREquest, SearchDataRepository searchDataRepository) {
    // Builds a function, wrapped for over-time data when needed, loads the computation object
    // read-only from the given repository, points sharedReadRepository at a file repository there
    // and merges all cached state into the function, per source entry for multi-source objects.
    // Errors are logged.
    try {
      // this function will search for cached objects and calbulates output
      SearchDataComputationFunction func = createFunction();
      SearchCacheOverTimeComputationFunction cacheFunc = null;
      if (func != null) {
        // we need verify that func is supporting handling over time data (if need we wrap by function that will over time data)
        if (!func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()) {
          SearchDataComputationFunction f = (SearchDataComputationFunction) func.clone();
          f.init();
          cacheFunc = new SearchCacheOverTimeComputationFunction();
          cacheFunc.setDelegateFunction(f);
          cacheFunc.setDataResult(getDataResult());
          cacheFunc.initCache();
          func = cacheFunc;
        }
      }
      if (func != null) {
        // let's update result with cached data
        SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
        request.setReadOnly(true);
        Serializable ser = searchDataRepository.loadData(request);
        if (ser == null) {
          return;
        }
        SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
        // by default let's use same location as computation, but we may need allow acess to global cache
        String path = searchDataRepository.getRepositoryPath(req);
        SearcComputationSharedFileRepository fileRep = new SearcComputationSharedFileRepository(path);
        sharedReadRepository = fileRep;
        sharedReadRepository.setGlobalCache(true);
        sharedReadRepository.setReadingGlobalCache(true);
        sharedReadRepository.setPrefixName(searchDataRepository.getFilesPrefix());
        // need keep actual data in memory if required
        fileRep.setKeepDataInMemory(isKeepResultsInMemory());
        if (!sharedReadRepository.init()) {
          sharedReadRepository = null;
        }
        setSharedReadRepository(sharedReadRepository);
        // this objects are should probably be very easy and return deserialize data right away
        if (ser instanceof MultiSearchComputationSerialiaze multiSer) {
          HashMap map = multiSer.getSourceToCache();
          if (map != null) {
            for (Object obj : map.values()) {
              Serializable innerSer = (Serializable) obj;
              if (innerSer instanceof SearchComputationSerialiaze) {
                SearchComputationSerialiaze compSer = (SearchComputationSerialiaze) innerSer;
                innerSer = compSer.getData();
                updateMemoryCache(innerSer, func, "");
              }
            }
          }
        } else {
          updateMemoryCache(ser, func, "");
        }
      }
      Serializable ser = func.getFunctionSerialiaze();
      if (ser != null) {
        SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
            dataResult.getResultEndTime(), dataResult.getResultStep());
        tmpComputationSer.setData(ser);
      }
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Failed to update memory cachh repository " + computationQuery.getComputationTerm(), e);
    }
  }

  /**
   * Merges cached state into func: split state piece by piece through clones of a clean template,
   * with flush and truncate checks before each piece; a single object is loaded and applied
   * directly.
   */
  protected void updateMemoryCache(Serializable ser, SearchDataComputationFunction func, String inputSource) throws Exception {
    if (ser == null || func == null) {
      return;
    }
    long verifyCounter = 0;
    long verifyNumber = INSTANCES_MAX_NUMBER > 0 ? (long) (INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;
    long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0 ?
        INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;

    long maxMemoryOverFlow = maxMemory > 0 ? (maxMemory) + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
    if (maxMemoryOverFlow > 0) {
      // we need verify every instance based on memory
      if (MEMORY_VERIFY_COUNT > 0 && (verifyNumber <= 0 || MEMORY_VERIFY_COUNT < verifyNumber)) {
        verifyNumber = MEMORY_VERIFY_COUNT;
      }
    } else {
      // doesn't make much sence to verify memory if it's dumped
      if (overFlowTruncateNumber <= 0) {
        verifyNumber = -1;
      }
    }
    long startTime;

    boolean firstRead = true;
    long totalMerge = 0l;
    long totalLoad = 0l;
    if (ser instanceof SearcComputationSharedMultiMeta) {
      int count = 0;
      SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta) ser;
      multiSer.getSize();

      SearchDataComputationFunction delegateFunction = (SearchDataComputationFunction) func.clone();
      long startTime2 = -1, endTime2 = -1;

      for (Iterator iterator = multiSer.getMultiMetaIterator(); iterator.hasNext(); ) {
        long instancesNumber = func.getNumberOfInstances();
        long memorySize = -1, memoryToFlushSize = -1;
        boolean memoryOverFlow = false, memoryFlushOverFlow = false;

        long maxMemoryToFlush = func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER > 0 ? MEMORY_MAX_FLUSH_NUMBER : -1;
        if (maxMemoryToFlush > 0) {
          memoryToFlushSize = func.getMemoryFlushSize();
          if (maxMemoryToFlush > 0 && memoryToFlushSize > maxMemoryToFlush) {
            memoryFlushOverFlow = true;
          }
        }
        if (maxMemoryOverFlow > 0) {
          memorySize = func.getMemorySize();
          if (maxMemoryOverFlow > 0 && memorySize > maxMemoryOverFlow) {
            memoryOverFlow = true;
          }
        }
        // overFlowTruncateNumber is -1 when no instance limit is set, and only memory overflow can
        // make this true.
        boolean doTruncate = (overFlowTruncateNumber > 0 && instancesNumber > overFlowTruncateNumber) || memoryOverFlow;
        if (doTruncate || memoryFlushOverFlow) {
          ser = func.getFunctionSerialiaze();
          if (ser != null) {
            startTime = System.currentTimeMillis();
            ser = updateSeriealizeWithShare(ser);
            totalMerge += (System.currentTimeMillis() - startTime);
            if (ser != null) {
              func.clearAfterDump();
              // need verify if data fit memory
              if (doTruncate) {
                doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
              }
            }
          }
          if (doTruncate) {
            SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
            truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
            truncateRequest.setTruncateMemory(maxMemory);
            func.truncate(truncateRequest);
          }
        }
        Serializable iterSer = (Serializable) iterator.next();
        if (sharedReadRepository.isGlobalCache() && startTime2 > 0 && iterSer instanceof SearcComputationSharedMeta) {
          // we need to verify if we can skip pieces attached to global cache
          SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
          if (meta.getStartTime() > 0 && (meta.getEndTime() <= startTime2 && meta.getStartTime() < startTime2 ||
              meta.getStartTime() >= endTime2)) {
            continue;
          }
        }
        startTime = System.currentTimeMillis();
        ser = sharedReadRepository.getData(inputSource, iterSer);
        totalLoad += (System.currentTimeMillis() - startTime);

        // A piece that cannot be loaded ends the merge, keeping what was merged so far.
        if (ser == null) {
          return;
        }
        SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction.clone();
        startTime = System.currentTimeMillis();
        tmpFunction.updateFromFunctionSerialiaze(ser);
        totalMerge += (System.currentTimeMillis() - startTime);
        startTime = System.currentTimeMillis();
        func.mergeFunction(tmpFunction);
        totalMerge += (System.currentTimeMillis() - startTime);
      }
    } else {
      if (ser != null) {
        startTime = System.currentTimeMillis();
        ser = sharedReadRepository.getData(inputSource, ser);
        totalLoad += (System.currentTimeMillis() - startTime);
      }
      if (ser != null) {
        startTime = System.currentTimeMillis();
        func.updateFromFunctionSerialiaze(ser);
        totalMerge += (System.currentTimeMillis() - startTime);
      }
    }
  }

  public SearchDataModelRef getExternalCacheRef() {
    return externalCacheRef;
  }

  public void setExternalCacheRef(SearchDataModelRef externalCacheRef) {
    this.externalCacheRef = externalCacheRef;
  }

  protected boolean isGlobalCacheReadOnly() {
    return dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isGlobalCacheReadOnly();
  }

  public boolean isOutputStatic() {
    return isOutputStatic;
  }

  public void setOutputStatic(boolean outputStatic) {
    isOutputStatic = outputStatic;
  }

  public boolean isUseCacheModel() {
    return useCacheModel;
  }

  public void setUseCacheModel(boolean useCacheModel) {
    this.useCacheModel = useCacheModel;
  }

  public SearcComputationSharedRepository getStatisticsRepository() {
    return statisticsRepository;
  }

  public void setStatisticsRepository(SearcComputationSharedRepository statisticsRepository) {
    this.statisticsRepository = statisticsRepository;
  }

  public boolean isUpdateSimpleOutput() {
    return updateSimpleOutput;
  }

  public void setUpdateSimpleOutput(boolean updateSimpleOutput) {
    this.updateSimpleOutput = updateSimpleOutput;
  }

  public ExternalSearchComputationDataModelTransformer getExternalTransformer() {
    return externalTransformer;
  }

  public void setExternalTransformer(ExternalSearchComputationDataModelTransformer externalTransformer) {
    this.externalTransformer = externalTransformer;
  }

  /**
   * The query decides time-frame support when there is one.
   */
  @Override
  public boolean isSupportTimeFrames() {
    if (computationQuery != null) {
      return computationQuery.isSupportTimeFrames();
    }
    return super.isSupportTimeFrames();
  }

  /**
   * Passing the process time limit counts only for models that may pause and only when the request
   * reports it.
   */
  protected boolean isPassLimit() {
    if (!isAllowToPause() || getDataResult() == null || !getDataResult().getRequest().isPassComplexLimitedTime()) {
      return false;
    }
    return true;
  }

  protected boolean isRerunOnPreviousDataMode() {
    return getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isRerunLastData();

  }
}
