/*
 * Runs a computation query over an input search result model and exposes the computed result
 * through navigation methods that delegate to outputModel. update resolves the input model and the
 * function. runFunction then chooses between reusing cached results and processing events, and
 * moves the function result into the output model. Large inputs are split into inner instances of
 * this class, one per source or per block range of one log, run on a thread pool and merged into
 * the parent function. Partial results are saved to and reloaded from shared repositories, with
 * instance and memory caps enforced by flushing and truncating. processState and pauseInfo let
 * pause and resume continue a run.
 */
package zalmerio.eye.search.computation;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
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
 * Acts as a ResourceConsumer so a ThreadsUtilization pool can run inner instances through run and
 * stop. Acts as a JobStatusHandler so the parent's status can report progress summed over its
 * inner models while they run.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

    /**
     * State kept when a run stops because pausing is allowed and requested: the function built so
     * far and whether the cache path was in use, so update can continue from it after resume.
     */
    public static class PauseInfo {
        boolean useCache = false;
        SearchDataComputationFunction func = null;
        int numThreads = -1;
    }

    private static final long serialVersionUID = 5149137165073274765L;

    /**
     * Cap on function.getNumberOfInstances; zero or below disables the instance cap. Truncation
     * starts once the count passes the cap plus INSTANCES_OVERFLOW_PERCENT of it, and cuts back to
     * the cap. For example, a cap of 10,000 with the default 0.2 starts truncating above 12,000.
     */
    protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.instances.max", -1);
    protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);
    /**
     * Fraction of the instance cap used as the number of processed events between limit checks in
     * runSingleFunction and updateMemoryCache. With a cap of 10,000 and the default 0.1, the check
     * runs every 1,000 events.
     */
    protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1);
    /**
     * Absolute memory cap in the unit of getMemorySize. It is used as maxMemory when
     * MEMORY_MAX_PERCENT is not positive, and as an upper bound on the percentage-based value when
     * that is positive.
     */
    protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.max", -1);
    /**
     * When positive and the function allows flushing, a function whose getMemoryFlushSize exceeds
     * this is serialised into the shared repository and cleared.
     */
    protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.flush.max", -1);
    /**
     * Margin over maxMemory before memory truncation starts, the memory counterpart of
     * INSTANCES_OVERFLOW_PERCENT.
     */
    protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);
    /**
     * Percentage of the JVM maximum heap used as maxMemory. runFunction divides it by 100, so the
     * default 1 means one percent of the heap.
     */
    protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.memory.max.percent", 1);
    /**
     * When a memory cap is active, the check interval in events is lowered to this value if it is
     * smaller than the instance-based interval.
     */
    protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);

    /**
     * Thread settings for execute modes other than 1: the per-CPU factor times available
     * processors, capped by the absolute count; see getResourceNumOfThreads.
     */
    protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.threadsCount", 5);
    protected double COMPLEX_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.computation.threadsCountPerCpu", 1);

    /**
     * The same pair of settings for execute mode 1, with a larger default cap and factor.
     */
    protected int COMPLEX_SEARCH_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.threadsCount", 10);
    protected double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.computation.search.threadsCountPerCpu", 2);

    /**
     * Minimum matched events before one log is split into block ranges. updateLogInnerModels also
     * divides the event count by it to size the number of ranges. -1 disables splitting.
     */
    protected int MIN_EVENTS_TO_SPLIT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);
    /**
     * When true, splitting one log into block ranges is limited to requests in execute mode 1.
     */
    protected boolean EVENTS_TO_SPLIT_SEARCH_ONLY = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.eventsToSplitSearchOnly", true);
    /**
     * Chooses the shared repository kind, db or file, compared ignoring case. Any other value
     * leaves sharedRepository null, which turns off flushing to and storing in a shared
     * repository.
     */
    protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager()
            .getProperty("complexQuery.computation.search.sharedMemoryType", "");

    /**
     * When true, an input computation model that allows output caching is replaced by its output
     * model, and the cache check runs on that model.
     */
    protected boolean CHECK_FOR_ALLOW_OUTPUT_CACHE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.checkForAllowOutputCache", true);

    /**
     * Time-based flush while writing a global cache. A function whose flush size passes the
     * minimum is flushed once its events span more than the minimum time since the first event of
     * the current chunk.
     */
    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);
    protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);
    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);

    /**
     * Minimum duration for logPerfomance to write. A value of zero or more also switches
     * PRINT_PERFORMANCE on.
     */
    protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.printPerformance.minTime", -1);
    protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0
            || Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.printPerformance", false);

    /**
     * With a global cache request, cached per-log state is kept even when the index reports the
     * log as reindexed, and a failed goToRef does not discard the cache.
     */
    protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);
    /**
     * Default 5 * 60 * 1000 = 300,000 ms. loadCacheResults drops the local result in favour of the
     * cache repository only when the cache repository is newer than the local one by more than
     * this.
     */
    protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.timeDiffForUseGlobalCache", 5 * 60 * 1000);

    /**
     * In runSimpleFunction, a completed force-save-ref-only run moves the stored reference to the
     * input model's last reference, so the saved state points at the end of the data read.
     */
    protected final boolean MONITOR_GO_TO_END = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.monitor.goToEnd", true);
    /**
     * When enabled, runSingleFunction builds a GlobalCacheComputationSteps for global cache
     * writes. The read flag lets non-global readers filter stored pieces by the request step.
     */
    protected final boolean GLOBAL_CACHE_STEPS_ENABLED = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.globalCache.multiSteps.enabled", false);
    protected final boolean GLOBAL_CACHE_STEPS_READ = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.globalCache.multiSteps.read", true);
    /**
     * When true, the last-reference data of a force-save-ref-only run is stored as is. When false,
     * it becomes ser, so it also passes through updateSeriealizeWithShare and the keep-in-memory
     * copy.
     */
    protected final boolean KEEP_FUNCTION_LAST_REF_MAIN_DATA = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.function.lastRef.keepInMainData", true);

    /**
     * Group and key under which the computation object is loaded and stored. The methods build the
     * same requests with the literal strings.
     */
    public static final String REPOSITORY_GROUP = "computation";
    public static final String REPOSITORY_KEY = "obj";
    /**
     * Values of processState. Much of the code compares against the literal numbers 1 and 2, which
     * are the completed and paused values.
     */
    protected static final int NO_STATE = 0;
    protected static final int COMPLETED_STATE = 1;
    protected static final int PAUSED_STATE = 2;
    protected static final int RESUME_STATE = 3;
    /**
     * The two accepted values of SHARED_MEMORY_TYPE.
     */
    public static final String SHARED_MEMORY_DB_TYPE = "db";
    public static final String SHARED_MEMORY_FILE_TYPE = "file";

    /**
     * When true, inner models whose source maps to an XplgNode are grouped and run through one
     * ProxySearchComputationDataModel per node.
     */
    protected boolean useProxySearchComputationDataModel = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("zalmerio.eye.search.computation.useProxySearchComputationDataModel", true);

    /**
     * Master switch for computation caching. When false, loadCacheResults reads no repository,
     * storeCacheResults writes nothing, and the first useCache test in runFunction fails.
     */
    public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);
    protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
    /**
     * Transient fields are rebuilt for each run. Under Java serialisation only the flags, counters
     * and serialised state fields of the model are kept.
     */
    protected transient ComputationComplexQuery computationQuery = null;
    protected transient SearchResultDataModel inputModel = null;
    protected transient SearchResultDataModel outputModel = null;
    /**
     * Shared map from lower-cased result names to models. Inner models receive the same map
     * instance, and updateInputModel resolves column result names through it.
     */
    protected transient HashMap namesToDataModels = null;
    protected transient SearchComputationColumnInfo[] useOutputColumns = null;
    /**
     * function is the main function built from the query. parentFunction is the root function of
     * the outermost model, handed to each inner model. cacheFunction holds a cache-over-time
     * wrapper kept across a pause or between inner runs.
     */
    protected transient SearchDataComputationFunction function = null;
    protected transient SearchDataComputationFunction parentFunction = null;
    protected transient SearchDataComputationFunction cacheFunction = null;

    /**
     * For inner models of a multi-source run, this is the parent's function. The inner model
     * merges its own result into it under a lock when it finishes running.
     */
    protected transient SearchDataComputationFunction mergeFunction = null;
    protected boolean isUpdated = false;
    /**
     * Serialised computation state for this model's source. It is loaded from the cache before a
     * run and rebuilt after it.
     */
    protected SearchComputationSerialiaze computationSer = null;
    protected boolean inner = false;
    protected boolean multiInner = false;
    /**
     * Pool running the current inner models. While it is set, cancel and dispose cancel it
     * gracefully.
     */
    protected transient ThreadsUtilization threadsUtilization;

    /**
     * Inner models of the current split. They are kept after a paused run so resume reuses them,
     * and cleared once the run completes.
     */
    protected transient SearchComputationDataModel[] innerModels = null;
    /**
     * Source this model reads. It is also the key for this model's state in multi-source caches
     * and in shared repository calls.
     */
    protected String inputModelSource = null;

    protected long processEventsCount = 0;
    /**
     * Number of matched events expected for the input, or -1 when unknown. Progress messages
     * divide processEventsCount by it.
     */
    protected long indexEventsCount = -1;
    protected boolean convertOutputOverTimeToTable = false;
    /**
     * isStatic means the result comes from a stored computation rather than from events.
     * isOutputStatic means the output model itself comes from the stored result.
     */
    protected boolean isStatic = false;
    protected boolean isOutputStatic = false;
    protected boolean ignoreCheckOverTimeFunction = false;

    /**
     * externalSer is a computation loaded from an external or global cache, applied on top of, or
     * instead of, the local computationSer. statisticsSer is this source's stored statistics.
     */
    protected SearchComputationSerialiaze externalSer = null;
    protected SearchComputationSerialiaze statisticsSer = null;
    protected boolean isProxyCache = false;
    protected boolean forceUseCache = false;
    /**
     * Thread budget for splitting this model's log into block ranges; -1 disables splitting.
     */
    protected int maxThreadsPerInner = -1;

    protected boolean useCacheFunction = false;
    /**
     * sharedRepository receives flushed and final state. sharedReadRepository is where stored
     * pieces are read, and loadCacheResults may point it at a global cache. statisticsRepository
     * holds statistics pieces.
     */
    protected SearcComputationSharedRepository sharedRepository = null;
    protected SearcComputationSharedRepository sharedReadRepository = null;
    protected SearcComputationSharedRepository statisticsRepository = null;
    /**
     * Used in the shared repository key. For block-range inner models it is also the model's
     * position in the split, starting at 1.
     */
    protected int index = 0;
    protected int processState = 0;
    /**
     * Non-null only after a run stopped while pausing was allowed and processState was not
     * completed. runFunction sets or clears it at the end of every call.
     */
    protected transient PauseInfo pauseInfo = null;
    protected boolean allowToPause = true;
    protected boolean dataChanged = true;
    /**
     * Effective memory cap computed at the start of runFunction; -1 when disabled.
     */
    protected long maxMemory = -1;
    /**
     * Set by runFunction when the input allowed caching, the cache path was not taken and the
     * function does not impact the cache. allowCached reports it to downstream computations.
     */
    protected boolean allowOutputCache = false;
    protected String performanceQuery = null;
    protected transient SearchDataModelRef externalCacheRef = null;
    /**
     * updateOutputInCachRep and saveOutputInCachRep are set while storing results. runFunction
     * reads them to place the output model in the request's cache rep or to write it through
     * doFinal. updateSimpleOutput marks that a cached simple output must be finished with
     * doFinalOutput.
     */
    protected transient boolean updateOutputInCachRep = false;
    protected transient boolean saveOutputInCachRep = false;
    /**
     * Whether the last runFunction took the cache path. It is passed to inner models and checked
     * for force-use-global-cache-only requests.
     */
    protected boolean useCacheModel = false;
    protected transient boolean updateSimpleOutput = false;
    /**
     * Set by loadCacheResults when an external data model yields state, and shared with inner
     * models.
     */
    protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

    /**
     * Must run before update. The output starts as the input model, then the name registers this
     * model in namesToDataModels, and only then is the shared repository created from index and
     * the request repository.
     */
    public void init() {
        createOutputModel();
        updateName();
        createSharedRepository();
    }

    /**
     * Builds one inner model for a source or block range. It shares the data result, names map,
     * repositories and external transformer, and gets its own JobStatus. parentFunction passes the
     * root function through nested levels; this model's own function is used only when it has no
     * parent. mergeFunc is the function to merge into after the inner run, or null when the parent
     * merges the results itself. Returns null when the query creates no model.
     */
    protected SearchComputationDataModel createInnerSearchComputationDataModel(String source, SearchComputationSerialiaze searchCache, SearchComputationSerialiaze statisticsCache, SearchResultDataModel inputModel, SearchDataComputationFunction mergeFunc) throws Exception {
        SearchComputationDataModel innerModel = computationQuery.createComputationDataModel();

        if (innerModel != null) {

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
     * Wraps the inner models assigned to one node into a single proxy consumer. The proxy carries
     * this model's query, result and input, with this model's function as its parent function.
     */
    protected ProxySearchComputationDataModel createProxySearchComputationDataModel(XplgNode xplgNode, List<SearchComputationDataModel> innerModels) {
        ProxySearchComputationDataModel innerModel = new ProxySearchComputationDataModel(xplgNode, innerModels);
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
     * Builds a description of the request and cache state for performance logs, once. An empty
     * string marks that no description could be built, and the method then returns null.
     * loadCacheResults resets the field to null so later calls rebuild it with the updated
     * repository flags.
     */
    protected String getPerformanceQuery() {
        if (performanceQuery == null && getDataResult() != null && getDataResult().getRequest() != null) {
            SearchDataRequest req = getDataResult().getRequest();
            if (req.getComplexQuery() != null) {
                String query = req.getComplexQuery().getQueryString();
                if (query != null && query.length() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("dataResultObj=").append(getDataResult());
                    buffer.append(", executeMode=").append(req.getExecuteMode());
                    buffer.append(", requesterType=").append(req.getRequesterType());
                    buffer.append(", isInner=").append(isInner());
                    buffer.append(", index=").append(getIndex());
                    buffer.append(", isGlobalCache=").append(req.isGlobalCache());
                    buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
                    buffer.append(", isExternalModel=").append(req.getExternalDataModel() != null);
                    buffer.append(", isUsingPreviousModel=").append(req.getCacheRep() != null ? req.getCacheRep().getSearchResultDataModel() != null || req.getCacheRep().getOutputResultDataModel() != null : false);
                    buffer.append(", isReadOnly=").append(sharedReadRepository != null && sharedReadRepository.isReadOnly());
                    buffer.append(", isReadFromGlobalCache=").append(sharedReadRepository != null && sharedReadRepository.isReadingGlobalCache());
                    String source = getInputModelSource();
                    if (source == null) {
                        source = "";
                    }
                    buffer.append(", source=").append(source);
                    buffer.append(", query=").append(query);
                    String complex = computationQuery == null ? null : computationQuery.getComputationTerm();
                    if (complex != null) {
                        buffer.append(" , complexQuery=").append(complex);
                    }
                    buffer.append(", sharedReadPath=").append(sharedReadRepository != null ? sharedReadRepository.getCacheBaseDirectory() : "");

                    performanceQuery = buffer.toString();
                }

            }

        }

        // Non-empty text is returned. Empty text means an earlier attempt found no query string.
        if (performanceQuery != null) {
            if (performanceQuery.length() > 0) {
                return performanceQuery;
            }
            return null;
        }
        performanceQuery = "";
        return null;

    }

    /**
     * Writes an audit event only when a description exists. With a minimum time of zero or more,
     * shorter timings are skipped, including the -1 passed for messages without a timing.
     */
    protected void logPerfomance(String message, long time) {

        if (PRINT_PERFORMANCE_MIN_TIME >= 0 && time < PRINT_PERFORMANCE_MIN_TIME) {
            return;
        }
        String info = getPerformanceQuery();
        if (info != null) {
            AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE", message + " in " + time + " ms with info " + info));
        }
    }

    /**
     * Entry point for a run. Paused models do nothing, and completed ones only mark themselves
     * updated. A resumed model with pauseInfo continues with the function saved at pause time.
     * Otherwise the input model and function are built, an input that is itself a computation is
     * updated first, and runFunction runs.
     */
    public void update() throws Exception {
        if (isPause()) {
            return;
        }
        // Set before any work, so a model used as input by several computations is updated only
        // once.
        isUpdated = true;
        if (processState == COMPLETED_STATE) {
            return;
        }

        if (processState == RESUME_STATE && pauseInfo != null) {

            // Inner models, and models whose cacheFunction is a cache-over-time wrapper, start
            // from a new initialised function. A top-level model otherwise continues with
            // pauseInfo.func, cloned when the cache path was used or resumed in place, or with a
            // clone of a non-wrapper cacheFunction.
            if (isInner() || (cacheFunction != null && cacheFunction instanceof SearchCacheOverTimeComputationFunction)) {
                function = createFunction();
                function.init();
            }
            SearchDataComputationFunction func = function;
            if (!isInner()) {
                if (cacheFunction == null) {
                    if (pauseInfo.useCache) {
                        func = (SearchDataComputationFunction) pauseInfo.func.clone();

                    } else {
                        func = pauseInfo.func;
                        func.resume();

                    }
                } else {

                    if (!(cacheFunction instanceof SearchCacheOverTimeComputationFunction)) {
                        func = (SearchDataComputationFunction) cacheFunction.clone();
                    }
                }
            }
            runFunction(func);
        } else {

            if (computationQuery != null) {
                preUpdate();
                if (function != null) {
                    try {
                        SearchResultDataModel inputModel = getInputModel();

                        // An input that is another computation is told which columns this query
                        // reads. If it is not yet updated, it is switched to table output and
                        // updated now, so its output model exists before this model reads it.
                        if (inputModel != null && !isCancel() && inputModel instanceof SearchComputationDataModel) {
                            SearchComputationDataModel computationModel = ((SearchComputationDataModel) inputModel);
                            SearchComputationColumnInfo[] inputUseColumns = computationQuery.getAllQueryFunctionGroupColumns();
                            computationModel.setUseOutputColumns(inputUseColumns);
                            if (!computationModel.isUpdated()) {
                                computationModel.setConvertOutputOverTimeToTable(true);
                                computationModel.update();
                            }

                        }

                        long time = System.currentTimeMillis();
                        // Top-level models run a clone, leaving the function field unchanged for
                        // later clones such as the cache-over-time wrappers built from it.
                        runFunction(isInner() ? function : (SearchDataComputationFunction) function.clone());
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("Run full complex query", System.currentTimeMillis() - time);
                        }
                    } finally {

                        // release the shared repositories in the background once processing completed
                        if (sharedRepository != null && !isInner() && processState == COMPLETED_STATE) {
                            // Final copies for the background task. The read repository is
                            // disposed separately only when it is a different object from the
                            // write repository.
                            final SearcComputationSharedRepository sharedRepositoryFinal = sharedRepository;
                            final SearcComputationSharedRepository sharedRepositoryReadFinal = sharedReadRepository != sharedRepository ? sharedReadRepository : null;

                            Configuration.generalCacheThreadPool.submit(new Runnable() {

                                @Override
                                public void run() {
                                    sharedRepositoryFinal.dispose();
                                    if (sharedRepositoryReadFinal != null) {
                                        sharedRepositoryReadFinal.dispose();
                                    }
                                }
                            });

                        }
                    }
                }
            }

        }
    }

    /**
     * Order matters: the input model is resolved from the query's column result names before the
     * function is created, because createFunction reads getInputModel.
     */
    public void preUpdate() throws Exception {
        updateInputModel();
        function = createFunction();
        if (function != null) {
            updateTimeFramesIfNeeded();
        }
    }

    /**
     * Applies when the query uses time frames, the input computation supports them and the request
     * has no time-frame info yet. A function is then created and initialised; the instance is not
     * kept, so only the effect of init matters.
     */
    public void updateTimeFramesIfNeeded() {
        SearchResultDataModel inputModel = getInputModel();
        if (inputModel != null && !isCancel() && inputModel instanceof SearchComputationDataModel) {
            SearchComputationDataModel computationModel = ((SearchComputationDataModel) inputModel);
            ComputationComplexQuery computationQuery = getComputationQuery();
            boolean timesFramesQuery = computationQuery.isTimesFramesQuery();
            SearchDataRequest request = getDataResult() != null ? getDataResult().getRequest() : null;
            if (timesFramesQuery && request != null && computationModel.isSupportTimeFrames() && request.getTimeFrameInfo() == null) {
                SearchDataComputationFunction function = createFunction();
                function.init();
            }

        }
    }

    /**
     * Delegates to SearchComputationHelper with the current input model, data result, CPU limit
     * and parent function.
     */
    protected SearchDataComputationFunction createFunction() {
        SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationQuery, getInputModel(), getDataResult(), getCpuLimit(), parentFunction);
        return function;
    }

    /**
     * Resolves which result model the query reads. Each column with a result name must name a
     * model in namesToDataModels, and all named columns must name the same model. A column without
     * a name selects the current input model. For example, columns from results a and a resolve to
     * model a, while a and b throw IllegalArgumentException. The input model is replaced only when
     * a model was found.
     */
    protected void updateInputModel() throws Exception {
        SearchComputationColumnInfo[] columns = computationQuery == null ? null : computationQuery.getAllQueryFunctionGroupColumns();
        if (columns != null) {

            String resultModelName = null;
            SearchResultDataModel dataModel = null;
            for (int i = 0; i < columns.length; i++) {
                SearchComputationColumnInfo searchComputationColumnInfo = columns[i];
                String resultName = searchComputationColumnInfo.getResultName();
                if (resultName != null && resultName.length() > 0) {
                    SearchResultDataModel tmpDataModel = namesToDataModels == null ? null : (SearchResultDataModel) namesToDataModels.get(resultName);
                    if (tmpDataModel == null) {
                        throw new IllegalArgumentException("Computation didn't find result with name " + resultName);
                    }
                    if (dataModel != null) {
                        if (tmpDataModel != dataModel) {
                            throw new IllegalArgumentException("Computation cann't use more than one result (" + resultModelName + " , " + resultName + ")");

                        }
                    } else {
                        dataModel = tmpDataModel;
                        resultModelName = resultName;
                    }

                } else {
                    dataModel = inputModel;
                    resultModelName = inputModel.getName() == null ? "" : inputModel.getName();
                }
            }
            if (dataModel != null) {
                setInputModel(dataModel);
            }

        }
    }


  /**
   * Runs one function over the input. It applies the cache settings and decides whether cached
   * results are used, then processes the events. It then finishes the output for top-level models
   * or merges into the parent for inner ones, and finally records pause information.
   */
  protected void runFunction(SearchDataComputationFunction func) throws Exception {

    // maxMemory is MEMORY_MAX_PERCENT percent of the JVM maximum heap, capped by MEMORY_MAX_NUMBER
    // when that is positive. For example, 1 percent of 4,000,000,000 bytes is 40,000,000 bytes.
    // With a non-positive percent, MEMORY_MAX_NUMBER is used as is.
    maxMemory = MEMORY_MAX_NUMBER;
    if (MEMORY_MAX_PERCENT > 0) {
      Runtime runtime = Runtime.getRuntime();
      maxMemory = (long) (runtime.maxMemory() * (MEMORY_MAX_PERCENT / 100));
      if (MEMORY_MAX_NUMBER > 0 && maxMemory > MEMORY_MAX_NUMBER)
        maxMemory = MEMORY_MAX_NUMBER;
    }

    // A resumed run keeps its function as it was, so initialisation and output-column setup happen
    // only for fresh runs.
    boolean isResume = isResume();
    if (!isResume) {
      if (func != null) {
        // With caching on, the function gets the shared repository's directory, or the request
        // repository's path for the computation group when there is no shared repository.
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
      // Duplicate columns are dropped before the list is passed as the columns the downstream
      // model reads from this function.
      if (useOutputColumns != null) {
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
    if (inputModel != null) {
      if (!isCancel()) {
        boolean checkForCache = true;
        // Input computations are updated first. Caching then goes through this model only when
        // CHECK_FOR_ALLOW_OUTPUT_CACHE is on and the input allows output caching; in that case the
        // input becomes the input's output model.
        if (inputModel instanceof SearchComputationDataModel) {
          SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
          SearchComputationColumnInfo inputUseColumns[] = computationQuery.getAllQueryFunctionGroupColumns();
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
        // useCache starts true in two cases. One is caching on, an input that allows caching, a
        // merge function, and a result with a start time and a repository; the other is a request
        // that only forces saving the reference. It is turned off for log-id filtered requests
        // and, optionally, for requester type 1, unless the function merges multiple sources.
        // forceUseCache turns it back on last.
        if (checkForCache) {
          if (cacheComputation && inputModel.allowCached() && func.isMergeFunction() && dataResult != null
              && dataResult.getResultStartTime() > 0 && dataResult.getRequest() != null
              && dataResult.getRequest().getRepository() != null) {
            useCache = true;
          } else if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly()
              && dataResult.getRequest().getRepository() != null) {
            useCache = true;
          }
        }
        // Output caching is offered to downstream models only when this run does not take the
        // cache path.
        if (!useCache && inputModel.allowCached() && !func.isImpactCache())
          allowOutputCache = true;
        if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getFilterLogsIds() != null
            && !func.isMultiSourcesMergeFunction())
          useCache = false;
        if (dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().getRequesterType() == 1
            && Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("zalmerio.eye.search.computation.ignoreTransactionCacheInSearch", false)
            && !func.isMultiSourcesMergeFunction())
          useCache = false;
        if (forceUseCache)
          useCache = true;
        // Without the cache path, a function that processes all events clears the index results'
        // overflow end time.
        if (!useCache && getDataResult() != null && getDataResult().getIndexResults() != null && func != null && func.processAllEvents())
          getDataResult().getIndexResults().setOverflowEndTime(-1);
        setUseCacheModel(useCache);
        // For a top-level global cache build, a positive maxProcessTime starts a time limit on the
        // request, which runSingleFunction checks through isPassComplexLimitedTime.
        boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
        if (!isInner() && isGlobalCache) {
          long maxProcessTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.maxProcessTime", -1);
          if (maxProcessTime > 0) {
            getDataResult().getRequest().setComplexProcessLimitTime(maxProcessTime);
            getDataResult().getRequest().setComplexProcessStartTime(System.currentTimeMillis());
          }
        }
        // A global cache request without the cache path processes nothing here. Functions that
        // process all events run now. For other functions a top-level cache run only loads the
        // cached reference and limits the input model to it.
        if (useCache || !isGlobalCache) {
          if (func.processAllEvents()) {
            runProcesssAllEvents(func, useCache);
          } else {
            if (useCache && !isInner()) {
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
    }

    // Applies when loadCacheResults restored a simple output from cache. The function finishes it
    // with execute type 2 and the prepared output, and progress is set to the full event count.
    if (updateSimpleOutput && func != null && !isCancel() && !isInner() && isOutputStatic()) {
      SearchResultDataModel output = getOutputModel();
      SearchDataDoFinalRequest finalRequest = new SearchDataDoFinalRequest();
      finalRequest.setExecuteType(2);
      finalRequest.setPreparedOutput(output);
      if (status != null && indexEventsCount > 0) {
        String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
        status.setCurrentStatus(msg);
      }
      long start = System.currentTimeMillis();
      func.doFinalOutput(finalRequest);
      if (status != null && indexEventsCount > 0) {
        processEventsCount = indexEventsCount;
        String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
        status.setCurrentStatus(msg);
      }
      if (PRINT_PERFORMANCE)
        logPerfomance("update basic output ", System.currentTimeMillis() - start);
      output.setDataResult(null);
      if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
        output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();
      if (getDataResult() != null && getDataResult().isClearResultsModel())
        func.clearResultModel();
      setOutputModel(output);
      if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null
          && getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
        getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());
      }
    }

    // Top-level models with a non-static output finish the function here. The input's status is
    // swapped for this model's status during doFinal and restored afterwards, so progress reported
    // by the input reaches this model's job status.
    if (func != null && !isCancel()) {
      if (!isInner()) {
        if (!isOutputStatic()) {

          JobStatus origStatus = null;
          if (inputModel != null) {
            origStatus = inputModel.getStatus();
            inputModel.setStatus(status);
          }

          SearchDataDoFinalRequest finalRequest = null;

          // Applies when storing marked the output for saving. doFinal runs with execute type 1,
          // the result model is memory-optimised by default and stored with the cache rep, and
          // doFinalOutput with type 2 then completes the same output. After storing, the cache rep
          // keeps only a basic clone, or no output at all.
          if (saveOutputInCachRep) {
            finalRequest = new SearchDataDoFinalRequest();
            finalRequest.setExecuteType(1);
            func.doFinal(finalRequest);

            SearchResultDataModel output = func.getResultModel();

            SearchDataRequest dataRequest = getDataResult().getRequest();

            if (output.isAllowToSave()) {

              if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.output.write.optimizeMemory", true))
                output.optimizeMemory();

              SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
              if (cacheRep == null) {
                cacheRep = new SearchDataCacheRep(null, getDataResult().getIndexResults());
              }
              if (cacheRep != null)
                cacheRep.setOutputResultDataModel(output);
              dataRequest.getRepository().storeSearchComputationSer(cacheRep, dataRequest);
              if (dataRequest.getCacheRep() != null) {
                if (!dataRequest.getCacheRep().isKeepBasicOutputModel())
                  dataRequest.getCacheRep().setOutputResultDataModel(null);
                else {
                  dataRequest.getCacheRep().setOutputResultDataModel(output.cloneBasic());
                  dataRequest.getCacheRep().setComputationSer(null);
                }
              }
            }

            finalRequest.setExecuteType(2);
            finalRequest.setPreparedOutput(output);
            func.doFinalOutput(finalRequest);
          } else
            func.doFinal(finalRequest);

          if (inputModel != null)
            inputModel.setStatus(origStatus);

          // The function result becomes the output model. Start and end times still at -1 are
          // filled from the input model.
          SearchResultDataModel output = func.getResultModel();
          if (isConvertOutputOverTimeToTable() && output instanceof SearchResultOverTimeDataModel)
            output = ((SearchResultOverTimeDataModel) output).convertOverTimeToTableDataModel();
          if (getDataResult() != null && getDataResult().isClearResultsModel())
            func.clearResultModel();
          setOutputModel(output);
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

          if (updateOutputInCachRep && getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null
              && getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
            getDataResult().getRequest().getCacheRep().setSearchResultDataModel(getOutputModel());
          }

          // For runs that only prepared the cache reference, a new serialisation records the
          // input's last reference, or the external cache reference, plus the previous reference.
          // It is stored now, or kept in computationSer while pausing so a later run can store it.
          if (needToUpdateCacheRef && dataResult != null) {
            SearchComputationSerialiaze ser = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(),
                dataResult.getResultStep());
            inputModel.updateLastRef();
            SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef() : inputModel.getLastRef();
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
          // A finished top-level cache run records the repository's last completed time.
          if (useCache && isAllowToRun() && !isResume() && !isPause() && !isCancel()) {
            if (getDataResult().getRequest().getRepository() != null)
              getDataResult().getRequest().getRepository().updateLastCompletedTime();
          }
        }
      }
    }
    // A completed inner model cancels its own per-source input model.
    if (isInner() && inputModel != null && processState == 1) {
      inputModel.cancel();
    }
    // Inner models with a merge function add their result, or their cache wrapper, into the
    // parent's function. They hold its lock because sibling inner models run on other pool
    // threads. Global cache builds skip this merge.
    if (isInner()) {
      if (mergeFunction != null) {
        boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
        if (!isGlobalCache) {
          synchronized (mergeFunction) {
            mergeFunction.mergeFunction(cacheFunction != null ? cacheFunction : function);
            // truncate only after the merged result passes the limits plus their overflow margin
            long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0
                ? INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;
            // Same thresholds as runSingleFunction: truncation starts above the caps plus their
            // overflow margin, and cuts back to INSTANCES_MAX_NUMBER and maxMemory.
            long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
            if (mergeFunction.getNumberOfInstances() > overFlowTruncateNumber
                || (maxMemoryOverFlow > 0 && mergeFunction.getMemorySize() > maxMemoryOverFlow)) {
              SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
              truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
              truncateRequest.setTruncateMemory(maxMemory);
              mergeFunction.truncate(truncateRequest);
            }
          }
        }

        // Completed inner models drop their function references once their result has been merged
        // into the parent.
        if (processState == 1) {
          function = null;
          mergeFunction = null;
          cacheFunction = null;
        }
      }
      if (processState == 1) {
        parentFunction = null;
      }
    } else {
      // Top-level models dispose the function they ran.
      func.dispose();
    }

    // Pause information is recorded when the run was stopped by a pause before completing, and
    // cleared otherwise.
    if (!isAllowToRun() && processState != 1) {
      pauseInfo = new PauseInfo();
      pauseInfo.func = func;
      pauseInfo.useCache = useCache;
    } else
      pauseInfo = null;
  }

  protected String getPrintDate() {
    return new Date().toString() + " ";
  }

  /**
   * Returns the thread count for splitting, or -1 when the run must not split. Splitting needs a
   * top-level model, or an inner one allowed to split, plus a function merging multiple sources
   * and an input that separates sources. Execute mode 1 uses the search settings: for example 8
   * processors times 2 is 16, capped at 10. Other modes give 8 times 1 capped at 5. Without a
   * request, COMPLEX_THREAD_COUNT is returned.
   */
  protected int getResourceNumOfThreads(SearchDataComputationFunction func) {
    int numThreads = COMPLEX_THREAD_COUNT;
    boolean checkForThreads = (!isInner() || isAllowSplitInner()) && func.isMultiSourcesMergeFunction() && inputModel.isSourcesSeperateSupported();
    if (!checkForThreads)
      return -1;// no split into threads
    if (checkForThreads && dataResult != null && dataResult.getRequest() != null) {
      int mode = dataResult.getRequest().getExecuteMode();
      if (mode == 1) {
        numThreads = COMPLEX_SEARCH_THREAD_COUNT;
        if (COMPLEX_SEARCH_THREAD_PER_CPU_COUNT > 0) {
          numThreads = (int) (Configuration.getInstance().getAvailableProcessors() * COMPLEX_SEARCH_THREAD_PER_CPU_COUNT);
          if (COMPLEX_SEARCH_THREAD_COUNT > 0 && numThreads > COMPLEX_SEARCH_THREAD_COUNT)
            numThreads = COMPLEX_SEARCH_THREAD_COUNT;
        }
      } else {
        if (COMPLEX_THREAD_PER_CPU_COUNT > 0) {
          numThreads = (int) (Configuration.getInstance().getAvailableProcessors() * COMPLEX_THREAD_PER_CPU_COUNT);
          if (COMPLEX_THREAD_COUNT > 0 && numThreads > COMPLEX_THREAD_COUNT)
            numThreads = COMPLEX_THREAD_COUNT;
        }
      }
    }
    return numThreads;
  }


	
	/**
	 * Processes all events of the input, choosing between a single-threaded run and a split into
	 * inner models, and writes cache results afterwards. Returns the per-source serialisation
	 * built in the multi-source path, and null from the early exits.
	 */
	protected MultiSearchComputationSerialiaze runProcesssAllEvents(SearchDataComputationFunction func,boolean useCache) throws Exception {
		
		inputModel.setHandleOverTime(func.isHandleOverTime());
		
		
		// indexEventsCount comes from the input model or, when the input reports -1, from the
		// index match count for this model's source or for all sources.
		long length = inputModel.eventsCount();
		
		if(status!=null && length ==-1 && dataResult.getIndexResults()!=null  ) {
			length = getInputModelSource()==null ?dataResult.getIndexResults().getNumberOfEventsMatched()
				 : dataResult.getIndexResults().getNumberOfEventsMatchedBySource(getInputModelSource());
		}
		indexEventsCount = length;
		
		
		if(status!=null)  status.setCurrentStatus("Started processing complex query");
		
		
		int numThreads = getResourceNumOfThreads(func);
		
		
		// When reading a global cache read-only, a top-level cache run wraps a fresh clone of the
		// main function in a SearchCacheOverTimeComputationFunction, which replaces func for the
		// rest of the run.
		if(isGlobalCacheReadOnly() ) {
			
			if(!isInner()     ) {
				
				SearchCacheOverTimeComputationFunction cacheFunc = null;
				
				
				if(useCache && !isStatic() && 
						 !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()  
						 && cacheFunction==null) {
					SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
					f.init();
					cacheFunc = new SearchCacheOverTimeComputationFunction();
					cacheFunc.setDelegateFunction(f);
					cacheFunc.setDataResult(getDataResult());
					cacheFunc.initCache();
					func = (SearchDataComputationFunction) cacheFunc;
				}
				
			}
			
		}

		
		MultiSearchComputationSerialiaze multiSer = null;
		MultiSearchComputationSerialiaze multiStatistcsSer = null;
		
		
		// A non-positive thread count means no split: the whole input runs in this thread through
		// runSimpleFunction.
		if(numThreads > 0 ) {
			
			String[] sources = inputModel.getSources();
			boolean hasProxyLogs = false;
			if(getDataResult()!=null) {
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if(indexSearchResults!=null) hasProxyLogs = indexSearchResults.hasProxyLogs();
			}
			
			
			// runExternal is set when the index result is basic or a monitor run already has a
			// computed output model. The run then proceeds even without sources.
			boolean runExternal = false;
			
			if(getDataResult()!=null) {
				IndexSearchResults indexSearchResults = getDataResult().getIndexResults();
				if(indexSearchResults!=null && indexSearchResults.isBasic()) {
					runExternal = true;
				} else if(isExecuteMonitor() &&  getDataResult().getComputationOutputDataModel()!=null) {
					runExternal = true;
				}
				
			}
			
			
			if(runExternal || (sources!=null && sources.length >0)) {
				
				// Top-level cache runs load the cached state here, or reuse the computationSer
				// kept when the run was paused.
				if(useCache && !isInner()) {
					
					Object obj = isResume() ? computationSer : loadCacheResults();
					
					
					// A full-result external transformer answers the whole query; its
					// serialisation is returned without processing events.
					if(externalTransformer!=null && externalTransformer.isFullResult()) {
						runExternalTransformer(func);
						return externalTransformer.getExternalSer();
					}
					
					
					// The output was restored from cache by loadCacheResults, so nothing is
					// processed.
					if(isOutputStatic) {
						
						return null;
					}
					

					// With nothing loaded and a static result, runSimpleFunction applies the
					// stored computation directly, and the output is marked for placement in the
					// cache rep.
					if(obj==null && isStatic()) {
						
						runSimpleFunction(func,useCache,true);

						
						if(getDataResult().getRequest()!=null  &&
								getDataResult().getRequest().getCacheRep()!=null && getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
							updateOutputInCachRep = true;
						}
						
						return null;
						
					} 
					
					
					// A basic index with no sources has nothing to read, so the run stops with an
					// error log.
					if(runExternal && (sources==null || sources.length ==0) ) {
						
						String performance  = getPerformanceQuery();
						log.error("Failed to load external resources when using basic index for info "+performance);
						return null;
						
					}
					
					// Shared data of a multi-source cache entry is applied to the function before
					// any per-source state.
					if(obj instanceof MultiSearchComputationSerialiaze) {
						multiSer = (MultiSearchComputationSerialiaze) obj;
						if(multiSer.getData()!=null) {
							func.updateFromFunctionSerialiaze(multiSer.getData());
						}
						
					}
					
					Object statisticsObj = loadStatisticsResults();
					
					if(statisticsObj!=null && statisticsObj instanceof MultiSearchComputationSerialiaze) {
						multiStatistcsSer = (MultiSearchComputationSerialiaze) statisticsObj;
					}
					
				}
				
				if(sources==null) {
					return null;
				}
				long numEventsMatched = -1;
				
				
				// Splitting one log by blocks needs an input that allows it, index results and a
				// function that allows it. numEventsMatched stays -1, meaning no block split, in
				// these cases: fewer events than MIN_EVENTS_TO_SPLIT, proxy logs present, an inner
				// thread budget of 1, or an execute mode other than 1 under
				// EVENTS_TO_SPLIT_SEARCH_ONLY. For example, 800 matched events with the default
				// 1000 give no split.
				if(inputModel.isAllowSeperateSingleSource() && dataResult.getIndexResults()!=null && func.isAllowToSplitPerLog()) {
					
					  if(isInner()) {
						  if(isAllowSplitInner()) {
							   numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(sources[0]);
						  }
						  
					  } else {
						  numEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatched();
					  }
					
					
					  if(MIN_EVENTS_TO_SPLIT ==-1 || numEventsMatched < MIN_EVENTS_TO_SPLIT ||  
							  hasProxyLogs || getMaxThreadsPerInner()==1 ) {
						  numEventsMatched = -1;
						  
					  }
					 
					if(EVENTS_TO_SPLIT_SEARCH_ONLY) {
						if(dataResult!=null && dataResult.getRequest()!=null) {
							 int mode = dataResult.getRequest().getExecuteMode();
							 // only requests in execute mode 1 are split
							 if(mode!=1) {
								 numEventsMatched = -1;
							 }
						 } else {
							 numEventsMatched = -1;
						 }
					}
					
				}
				
				
				boolean isGlobalCache =getDataResult()!=null && getDataResult().getRequest()!=null &&  getDataResult().getRequest().isGlobalCache();
				
				boolean isResume = isResume();
				boolean completed = true;

				
				// With one source and no proxy logs, this model runs the source itself, either
				// split by block ranges or as one simple run.
				if(sources.length == 1 && !hasProxyLogs) {
					

					String source = sources[0];
					
					setInputModelSource(source);

					// The source's cached state is used unless the index reports the log as
					// reindexed; global caches with IGNORE_INDEX_CREATE_TIME keep it anyway. The
					// entry's shared data is copied into a per-source state that has none.
					if(multiSer!=null) {
						computationSer = (SearchComputationSerialiaze) multiSer.getSourceCache(source);
						
						
						if(isGlobalCache && IGNORE_INDEX_CREATE_TIME  || dataResult.getIndexResults() ==null || !dataResult.getIndexResults().isLogReindex(source))  {
							if(multiSer.getData()!=null && computationSer !=null && computationSer.getData() == null) {
								computationSer.setData(multiSer.getData());
							}
						} else {
							
							if(PRINT_PERFORMANCE) logPerfomance("set computationSer to NULL due to isLogReindex", -1);
							computationSer = null;
						}
						
					}
					if(multiStatistcsSer!=null) {
						statisticsSer = (SearchComputationSerialiaze) multiStatistcsSer.getSourceCache(source);
					}

					
					if(numEventsMatched>0) {
						try {
							
							SearchDataComputationFunction currFunc = func;
							
							SearchCacheOverTimeComputationFunction cacheFunc=null;
							
							// The split run merges into a cache-over-time wrapper, reusing one
							// left from a paused run.
							if(useCache && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()  ) {
								
								if(cacheFunction!=null) {
									cacheFunc = (SearchCacheOverTimeComputationFunction) cacheFunction;
									cacheFunction = null;
								} else {
									SearchDataComputationFunction f = (SearchDataComputationFunction) function.clone();
									f.init();
									cacheFunc = new SearchCacheOverTimeComputationFunction();
									cacheFunc.setDelegateFunction(f);
									cacheFunc.setDataResult(getDataResult());
									cacheFunc.initCache();
								}
								currFunc = (SearchDataComputationFunction) cacheFunc;
							}
							
							// Inner models are built once. On resume the existing ones are reused
							// with their merge function cleared, so merging happens below after
							// the pool finishes rather than inside each inner model. Gadget
							// drill-down requests build none and fall through to a simple run.
							if(innerModels==null) {
								if(dataResult.getRequest()!=null && !dataResult.getRequest().isGadgetDrillDown()) {
									updateLogInnerModels(inputModel, sources[0], computationSer, statisticsSer,numEventsMatched,numThreads,null);
								}
								
							} else {
								for(int i = 0; i< innerModels.length; i++) {
									innerModels[i].setMergeFunction(null);
								}
							}


							if(innerModels!=null) {
								
								threadsUtilization = createThreadsUtilization(useCache,numThreads);

								if(!isCancel()) {
									
									if(status != null ) {
										status.setStatusHandler(this);
									}
									// After the pool run, inner functions are merged in array
									// order. The reference of the last inner model that had a
									// function becomes the cached data reference.
									threadsUtilization.run();
									
									Serializable ref = null;
									for(int i = 0; i< innerModels.length; i++) {
										
										SearchComputationDataModel innerModel =innerModels[i];
										
										SearchDataComputationFunction innerFunc = innerModel.getCacheFunction()==null ? innerModel.getFunction() : innerModel.getCacheFunction();
										
										
										if(innerFunc!=null) {
											currFunc.mergeFunction(innerFunc);
											ref = innerModel.getExternalCacheRef()!=null ?innerModel.getExternalCacheRef() : innerModel.getRef();
										}
										
										// The run counts as incomplete when pausing stopped it and
										// an inner model is still paused. Inner model references
										// are released in either case.
										if(!isAllowToRun() && innerModel.getProcessState() ==2  ) {
											completed = false;
										}
										
										
										innerModel.setComputationSer(null);
										innerModel.setStatisticsSer(null);
										
										innerModel.setFunction(null);
										innerModel.setCacheFunction(null);
										innerModel.setExternalTransformer(null);


									}
									
									
									// The merged state goes through the shared repository before
									// it is kept as this source's computationSer.
									Serializable ser = currFunc.getFunctionSerialiaze();
									ser = updateSeriealizeWithShare(ser);
									
									computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
										dataResult.getResultEndTime(),dataResult.getResultStep());
									computationSer.setData(ser);
									computationSer.setDataRef(ref);
									
									
									// The wrapper's merged cache function is added to func. The
									// wrapper is kept in cacheFunction only for an incomplete
									// top-level run, so resume continues from it.
									if(cacheFunc!=null) {
										SearchDataComputationFunction mergeFunc =cacheFunc.getMergeCacheFunction();
										if(mergeFunc!=null) func.mergeFunction(mergeFunc);
										
										
										if(completed || isInner() ) {
											
											cacheFunction = null;
										} else {
											
											cacheFunction = cacheFunc;
										}
										
									}
									
									
									if(status != null) {
										status.setCurrentStatus("Finished processing complex query");
										status.setStatusHandler(null);

									}
									
									
									// Completion sets processState to 1 and progress to the full
									// count; a paused run sets 2.
									if(completed) {	
										processState =1;
										if(indexEventsCount>=0  ) {
											processEventsCount = indexEventsCount;

										}
									} else if(isPause()){
										processState = 2;
									}
									
									
									threadsUtilization = null;
									
									if(completed) {
										innerModels = null;	
									}
									
								}
								
							} else {
								
								runSimpleFunction(func,useCache,false);
							}
							
						} catch(Exception e) {
							// Any failure of the split run falls back to one simple run without
							// cache.
							log.error("Failed to run in multi threaded mode "+Arrays.toString(sources),e);
							runSimpleFunction(func,false,false);
							
						} finally {
							// The pool is stopped even on failure. Inner models are dropped only
							// when the run completed, so a paused split can resume with them.
							if(threadsUtilization!=null) {
								try {
									threadsUtilization.stop();
								} catch(Exception e2) {}
								threadsUtilization = null;
							}

							if(completed) {	
								innerModels = null;	
							}

						}
						
					} else {
					
						runSimpleFunction(func,useCache,false);

					}
					
					// The single source's state is wrapped in a multi-source serialisation and
					// stored unless the run is paused or resuming. With keep-in-memory, the
					// function state, or only its output part by configuration, is also stored as
					// the search result.
					if(useCache && !isInner()) {
					
						try {
							
							if(computationSer!=null) {
								
								multiSer = new MultiSearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
								
								multiSer.addSourceCache(source, computationSer);
								
								if(useCache ) {
									if(!isResume && !isPause() ) {
										storeCacheResults(multiSer);
									}
									
									
									if(computationSer!=null && isKeepResultsInMemory()) {
										
										Serializable tmpSer= computationSer.getData();
										
										if(dataResult.getRequest()!=null && !isGlobalCacheReadOnly()) {
											if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly",false)) {
												tmpSer = func.getOutputFunctionSerialiaze();
											} else {
												tmpSer = func.getFunctionSerialiaze();
											}
										}
										
										if(tmpSer!=null) {
											
											SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
											tmpComputationSer.setData(tmpSer);
											tmpComputationSer.setDataRef((Serializable) computationSer.getDataRef());

											storeComputationSearchResult(tmpComputationSer);
											
										}
										
									}
									
									computationSer = null;
									
								}
								
							}
							
						} catch (Exception e) {
							log.error("Failed to getFunctionSerialiaze for query "+(dataResult.getRequest()==null ? "N/A" : dataResult.getRequest().getQuery()),e);
						}
					}

					
				} else  {
					
					// Multiple sources or proxy logs: sources are sorted by name, ascending by
					// default or descending by configuration, which gives a fixed order of inner
					// models.
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.sources.sortStraight",true)) {
						Arrays.sort(sources);
					} else {
						Arrays.sort(sources,Comparator.reverseOrder());
					}
					
					
					try {
						// Each inner model gets func as its merge function and merges into it when
						// it finishes running. On resume the existing inner models are reused with
						// the same merge function.
						if(innerModels==null) {
							updateInnerModels(inputModel, sources, multiSer,multiStatistcsSer,numEventsMatched,numThreads,func);
						} else {
							for(int i = 0; i< innerModels.length; i++) {
								innerModels[i].setMergeFunction(func);
							}
							
						}
						
						
						threadsUtilization = createThreadsUtilization(useCache,numThreads);

						
						if(!isCancel()) {
							
							if(status != null) {
								status.setStatusHandler(this);
							}
							
							
							threadsUtilization.run();

							
							 // The parent's shared data and each inner model's state, keyed by
							 // source, form the multi-source cache entry. Inner state is released
							 // once copied.
							 multiSer =  new MultiSearchComputationSerialiaze(
									dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
							 
							
							if(innerModels!=null) {
								
								if(func!=null) {
									
									Serializable parentFunctionSerialiaze  = func.getParentFunctionSerialiaze();
									multiSer.setData(parentFunctionSerialiaze);

								}
								
								
								for(int i = 0; i< innerModels.length; i++) {
									
									SearchComputationDataModel innerModel =innerModels[i];
									
									
									SearchComputationSerialiaze ser = innerModel.getComputationSer();
									if(ser!=null) {
										multiSer.addSourceCache(innerModel.getInputModelSource(), ser);
										innerModel.setComputationSer(null);
										innerModel.setStatisticsSer(null);
										innerModel.setExternalTransformer(null);

									}
									if(isPause() && innerModel.getProcessState() ==2  ) {
										completed = false;
									}
								}
								
							}
							
							// Stored only for fresh, unpaused cache runs; a static model adds no
							// in-memory copy.
							if( (!isPause())  && useCache && !isResume) {
								
								storeCacheResults(multiSer);

								if(!isStatic() && multiSer!=null && isKeepResultsInMemory()) {
									
									Serializable tmpSer= computationSer == null ? null : computationSer.getData();
									
									if(dataResult.getRequest()!=null && !isGlobalCacheReadOnly()) {
										if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly",false)) {
											tmpSer = func.getOutputFunctionSerialiaze();
										} else {
											tmpSer = func.getFunctionSerialiaze();
										}
									}
									
									
									if(tmpSer!=null) {
										SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
										tmpComputationSer.setData(tmpSer);
										
										storeComputationSearchResult(tmpComputationSer);
										
									}
									
								}

							}
							
							if(completed) {	
								processState =1;
							} else if(isPause()){
								processState = 2;
							}
							
						}
						
						
						if(status != null) {
							status.setCurrentStatus("Finished processing complex query");
							status.setStatusHandler(null);
						}
						
						
						threadsUtilization = null;
						
						
						if(completed) {	
							
							innerModels = null;	
						}
						
						
					} catch(Exception e) {
						log.error("Failed to run in multi threaded mode "+Arrays.toString(sources),e);
						runSimpleFunction(func,false,false);
						
					} finally {
						if(threadsUtilization!=null) {
							try {
								threadsUtilization.stop();
							} catch(Exception e2) {}
							threadsUtilization = null;
						}
						if(completed) {	
							
							innerModels = null;	
						}

					}
					
				}
				
			} else {
				
				// no sources to process: a gadget request may still keep its output or index result
				if(useCache && sources!=null && sources.length==0 && getDataResult().getIndexResults()!=null && isExecuteGadget()) {
					
					// By configuration either the function state is stored as the search result
					// or, by default, only the index results are kept in the cache rep.
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.storeoutput",false)) {
						
						Serializable tmpSer= computationSer == null ? null : computationSer.getData();
						
						if(dataResult.getRequest()!=null && !isGlobalCacheReadOnly()) {
							if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.keepResultsInMemory.outputOnly",false)) {
								tmpSer = func.getOutputFunctionSerialiaze();
							} else {
								tmpSer = func.getFunctionSerialiaze();
							}
						}
						
						if(tmpSer!=null) {
							SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),dataResult.getResultEndTime(),dataResult.getResultStep());
							tmpComputationSer.setData(tmpSer);
							storeComputationSearchResult(tmpComputationSer);
						}
						
					} else if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.nosources.keepindex",true)) {
						storeComputationSearchIndexResult();
					}
				}

			}
			
			
		} else {
			
			// No split allowed: one simple run that also loads and stores cache results.
			runSimpleFunction(func,useCache,true);

		}
		
		if(status != null) status.setCurrentStatus("Finished processing complex query");

		return multiSer;

	}

	/**
	 * Runs the function in this thread. updateCacheResults makes a top-level run load cached state
	 * first and store the new state afterwards. With caching, a non-static model and a function
	 * that does not handle time itself, the run goes through a cache-over-time wrapper.
	 */
	protected void runSimpleFunction(SearchDataComputationFunction func, boolean useCache, boolean updateCacheResults)
			throws Exception {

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
		if (useCache && !isStatic() && !func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()) {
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

		// Non-static runs process events. An external serialisation is then applied to a clone
		// taken before the run and merged in. computationSer is hidden meanwhile so that
		// runExternalFunction uses only the external data.
		if (!isStatic()) {
			SearchComputationSerialiaze prevSer = computationSer;
			SearchDataComputationFunction delegateFunc = externalSer != null
					? (SearchDataComputationFunction) currFunc.clone()
					: null;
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
				if (sharedRepository != null && !sharedRepository.isReadOnly() && !sharedRepository.isFailed()) {
					String action = Configuration.getInstance().getPropertiesManager()
							.getProperty("complexQuery.computation.cache.error.action", "revert");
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
		} else {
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

		// Results gathered in the wrapper are merged into func. The wrapper is kept for
		// block-range inner models and for paused top-level runs.
		if (cacheFunc != null) {
			SearchDataComputationFunction mergeFunc = cacheFunc.getMergeCacheFunction();
			if (mergeFunc != null) {
				func.mergeFunction(mergeFunc);
			}

			if (isUseCacheFunction() || (processState == 2 && !isInner())) {
				cacheFunction = cacheFunc;
			}
		}

		// Builds the new computationSer: normally from the function state, and for
		// force-save-ref-only runs from the function's last-reference data. A null state without
		// force-save clears computationSer.
		if (useCache) {
			try {
				boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null
						&& dataResult.getRequest().isForceSaveRefOnly();
				Serializable ser = null;
				Serializable functionRefSer = null;

				if (!forceSaveRefOnly) {
					ser = (cacheFunc == null) ? func.getFunctionSerialiaze() : cacheFunc.getFunctionSerialiaze();
				} else {
					functionRefSer = (cacheFunc == null) ? func.getLastRefCacheSer() : cacheFunc.getLastRefCacheSer();
					if (!KEEP_FUNCTION_LAST_REF_MAIN_DATA) {
						ser = functionRefSer;
					}
				}

				if (ser == null && !forceSaveRefOnly) {
					computationSer = null;
				} else {
					// Chooses the reference to store. Static runs reuse the stored reference.
					// Force-save runs without an input reference reuse the stored one and its
					// previous one. A completed force-save run under MONITOR_GO_TO_END advances to
					// the input's last reference and keeps the old one as previous. Read-only
					// requests without an input reference reuse the stored one.
					SearchDataModelRef prevRef = null;
					SearchDataModelRef ref = getExternalCacheRef() != null ? getExternalCacheRef()
							: inputModel.getRef();

					if (isStatic()) {
						ref = externalSer == null
								? (computationSer == null ? null : (SearchDataModelRef) computationSer.getDataRef())
								: (SearchDataModelRef) externalSer.getDataRef();
					} else if (forceSaveRefOnly && ref == null && computationSer != null) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					} else if (MONITOR_GO_TO_END && forceSaveRefOnly && processState == 1) {
						if (getExternalCacheRef() == null && ref != null) {
							inputModel.setLimitRef(ref);
							prevRef = ref;
							inputModel.updateLastRef();
							ref = inputModel.getLastRef();
						}
					} else if (ref == null && computationSer != null && getDataResult() != null
							&& getDataResult().getRequest() != null && getDataResult().getRequest().isReadOnly()
							&& computationSer.getDataRef() instanceof SearchDataModelRef) {
						ref = (SearchDataModelRef) computationSer.getDataRef();
						prevRef = (SearchDataModelRef) computationSer.getPreviousDataRef();
					}

					// Block-range inner models keep the raw state; other models pass it through
					// the shared repository first.
					if (!isUseCacheFunction()) {
						ser = updateSeriealizeWithShare(ser);
					}

					computationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(),
							dataResult.getResultEndTime(), dataResult.getResultStep());
					if (ser == null && functionRefSer != null) {
						computationSer.setData(functionRefSer);
					} else {
						computationSer.setData(ser);
					}
					computationSer.setDataRef(ref);
					computationSer.setPreviousDataRef(prevRef);

					// Only top-level runs with updateCacheResults store, and not when paused; a
					// resumed run skips the write and only clears computationSer.
					if (!isInner() && updateCacheResults) {
						if ((processState != 2)) {
							if (!isResume && !isPause()) {
								storeCacheResults(computationSer);
							}

							if (!isStatic()) {
								if (ser != null && isKeepResultsInMemory()) {
									Serializable tmpSer = ser;
									// The in-memory copy is rebuilt from func, or only from its
									// output part by configuration. ser is kept as is when it is
									// itself a function without a wrapper, or when the request is
									// global-cache read-only.
									if ((cacheFunc != null || !(tmpSer instanceof SearchDataComputationFunction))
											&& dataResult != null && dataResult.getRequest() != null
											&& !isGlobalCacheReadOnly()) {
										if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
												"complexQuery.computation.keepResultsInMemory.outputOnly", false)) {
											tmpSer = func.getOutputFunctionSerialiaze();
										} else {
											tmpSer = func.getFunctionSerialiaze();
										}
									}
									if (tmpSer != null) {
										SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(
												dataResult.getResultStartTime(), dataResult.getResultEndTime(),
												dataResult.getResultStep());
										tmpComputationSer.setData(tmpSer);
										tmpComputationSer.setDataRef(ref);
										storeComputationSearchResult(tmpComputationSer);
									}
								}
							}
							computationSer = null;
						}
					}
				}
			} catch (Exception e) {
				log.error("Failed to getFunctionSerialiaze for query "
						+ (dataResult.getRequest() == null ? "N/A" : dataResult.getRequest().getQuery()), e);
			}
		}

		if (PRINT_PERFORMANCE) {
			logPerfomance("Run complex simple function ", System.currentTimeMillis() - time);
		}
	}

	/**
	 * Applies stored state to func: the local computationSer first, then the external
	 * serialisation. With both present, the external state goes into a clone that is merged in, so
	 * neither replaces the other.
	 */
	protected void runExternalFunction(SearchDataComputationFunction func) throws Exception {

		if (func == null) {
			return;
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
					SearchDataComputationFunction externalFunc = (SearchDataComputationFunction) func.clone();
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
	}

	/**
	 * Applies local state, then merges the transformer's external function. For a full-result
	 * transformer it also stores the transformer's serialisation as the cache result.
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
	 * Picks, from a stream of stored pieces with different steps, a set covering the range using
	 * the given step where possible. Pieces of a coarser step or outside the range are skipped. A
	 * piece of exactly this step is taken when it stays within any unaligned boundary, and it
	 * replaces finer pieces buffered before it. Otherwise the buffered finer pieces are resolved
	 * recursively at their largest step. A non-meta element passes through with everything after
	 * it.
	 */
	protected Iterator updateMultiIteratorByStep(Iterator iterator, long step, boolean partialList, long start,
			long end) {
		List<Object> result = new ArrayList<Object>();
		List<SearcComputationSharedMeta> list = new ArrayList<SearcComputationSharedMeta>();
		boolean partialFirstClear = false;
		long lastStep = -1;
		long lastResultStep = -1;
		boolean isStartByStep = true;
		boolean isEndByStep = true;
		// Boundary checks apply only when start is positive. A boundary counts as aligned when the
		// step start computed by DateUtil equals the boundary itself.
		if (start > 0) {
			long startByStep = DateUtil.getStartTimeByStep(start, start, step, null);
			isStartByStep = startByStep == start;
			long endByStep = DateUtil.getStartTimeByStep(end, end, step, null);
			isEndByStep = endByStep == end;
		}

		while (iterator.hasNext()) {
			Serializable iterSer = (Serializable) iterator.next();
			if (iterSer instanceof SearcComputationSharedMeta) {
				SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
				// In partial mode, leading main pieces (step -1) pass straight through until the
				// first stepped piece. Stepped pieces are then dropped, and the first main piece
				// after them ends partial mode and is handled normally.
				if (partialList) {
					if (meta.getStep() != -1) {
						partialFirstClear = true;
						continue;
					}
					if (!partialFirstClear) {
						result.add(meta);
						continue;
					}
					partialList = false;
				}

				if (meta.getStep() > step || (start > 0 && meta.getEndTime() < start)
						|| (end > 0 && meta.getStartTime() > end)) {
					continue;
				}

				if (step == meta.getStep()) {
					boolean update = true;
					if (!isStartByStep && meta.getStartTime() < start) {
						update = false;
					}
					if (!isEndByStep && meta.getEndTime() > end) {
						update = false;
					}
					if (update) {
						result.add(meta);
						if (!list.isEmpty()) {
							list.clear();
							lastStep = -1;
						}
						lastResultStep = step;
						continue;
					} else {
						if (!list.isEmpty()) {
							Iterator iter = updateMultiIteratorByStep(list.iterator(), lastStep, false, start, end);
							if (iter != null) {
								while (iter.hasNext()) {
									result.add(iter.next());
								}
							}

							if (!list.isEmpty()) {
								list.clear();
								lastStep = -1;
							}
						}
						continue;
					}
				}

				list.add(meta);
				if (meta.getStep() > lastStep) {
					lastStep = meta.getStep();
				}
			} else {
				result.addAll(list);
				result.add(iterSer);
				while (iterator.hasNext()) {
					result.add(iterator.next());
				}
				list.clear();
			}
		}

		// Finer pieces left over at the end are resolved at their largest step.
		if (!list.isEmpty()) {
			Iterator iter = updateMultiIteratorByStep(list.iterator(), lastStep, false, start, end);
			if (iter != null) {
				while (iter.hasNext()) {
					result.add(iter.next());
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
	 * Processes the input for one function. It restores cached state and positions the input after
	 * it, then reads new events in batches of 100 while checking instance and memory limits, and
	 * finally sets processState to completed or paused.
	 */
	protected void runSingleFunction(SearchDataComputationFunction func) throws Exception {

		if (!isAllowToRun())
			return;


		inputModel.setFastForward(true);

		CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());

		SearchDataModelEvent event = null;
		SearchDataComputationFunctionQuery functionQuery = new SearchDataComputationFunctionQuery();
		functionQuery.setModel(inputModel);



		// verifyNumber is the number of events between limit checks. For example, a cap of 10,000
		// with the default 0.1 gives 1,000; a memory cap with MEMORY_VERIFY_COUNT 100 lowers it to
		// 100. With neither cap the checks are off.
		long verifyCounter = 0;
		long verifyNumber = (INSTANCES_MAX_NUMBER > 0) ? (long) (INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;

		long overFlowTruncateNumber = (INSTANCES_MAX_NUMBER > 0)
				? INSTANCES_MAX_NUMBER + (long) (INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT)
				: -1;


		long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) (maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;

		if (maxMemoryOverFlow > 0) {
			if ((MEMORY_VERIFY_COUNT > 0) && ((verifyNumber <= 0) || (MEMORY_VERIFY_COUNT < verifyNumber)))
				verifyNumber = MEMORY_VERIFY_COUNT;
		} else {
			if (overFlowTruncateNumber <= 0)
				verifyNumber = -1;
		}

		JobStatus status = (dataResult != null && dataResult.getRequest() != null) ? getStatus() : null;

		if (!isResume())
			inputModel.goStart();

		double startedPercentage = 0;


		boolean isGlobalCache = getDataResult()!=null&&getDataResult().getRequest()!=null&&
				getDataResult().getRequest().isGlobalCache();

		boolean isReadOnlyGlobalCache = isGlobalCache&&getDataResult().getRequest().isReadOnly();

		boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null
				&& dataResult.getRequest().isForceSaveRefOnly();


		boolean useEmptyLogs =  getComputationQuery()!=null&&getComputationQuery().isUsedEmptyLogs();

		// computationSteps manages multi-step pieces while writing a global cache, and is dropped
		// when its init fails.
		GlobalCacheComputationSteps computationSteps = null;

		boolean ignoreGlobalSteps = isGlobalCache && !isReadOnlyGlobalCache && Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.globalCache.ignoreUsedSteps", false);

		if ((GLOBAL_CACHE_STEPS_ENABLED) && (isGlobalCache && !isReadOnlyGlobalCache) && (sharedRepository != null)) {
			computationSteps = new GlobalCacheComputationSteps(getDataResult().getRequest(), func, sharedRepository,
					sharedReadRepository, getInputModelSource());

			computationSteps.setMaxMemory(maxMemory);

			if (PRINT_PERFORMANCE)
				computationSteps.setPerformanceQuery(getPerformanceQuery());

			if (!computationSteps.init())
				computationSteps = null;
		}


		// Template clone taken before any cached state is applied. Each stored piece is loaded
		// into a fresh clone of it and merged into func.
		SearchDataComputationFunction  delegateFunction = (SearchDataComputationFunction) func.clone();

		// The updater exists only for statistics requests. It applies statistics before the cached
		// state when it asks for that. Otherwise it is prepared here when stored statistics exist
		// or statistics are not allowed, and applied after the cached state.
		StatisticsComputationFunctionUpdater statisticsUpdater =
				(getDataResult()!=null&&getDataResult().getRequest().isStatistcsData())?func.getStatisticsUpdater():null;

		if (statisticsUpdater != null && statisticsUpdater.isStatisticsUpdateFirst()) {
			updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater);
		} else {
			if (statisticsUpdater != null && ((statisticsRepository != null && statisticsSer != null)||!allowRunStatistcs())) {
				statisticsUpdater.prepareUsingStatistics();
			}
		}


		boolean needUpdateExternalRef = false;

		ExternalSearchComputationTransformerLogInfo externalTransformerInfo = null;

		// An external transformer may supply state for this source. Entries without a computation
		// are ignored; when one is found, the input must later move to its reference.
		if (externalTransformer != null) {

			externalTransformerInfo = externalTransformer.getCompuationLogInfo(getInputModelSource(), func);

			if (externalTransformerInfo != null && externalTransformerInfo.getComputationSer() == null) {
				externalTransformerInfo = null;
			}
			else if(externalTransformerInfo != null){
				needUpdateExternalRef = true;
			}
		}




		// Cached path: restore the saved state and move the input past the data it already covers.
		if (func != null && computationSer != null) {

			processEventsCount = 0;

			Serializable ser = computationSer.getData();

			if (ser == null && PRINT_PERFORMANCE)
				logPerfomance("ser is NULL", -1);

			long totalMerge = 0;
			long totalLoad = 0;


			// Inputs that cannot continue from a previous result restart from the beginning with
			// no cached state.
			if (!inputModel.isSupportPreviousResult() && !isResume()) {
				inputModel.setLimitRef(null);
				inputModel.goStart();
				ser = null;
				computationSer = null;
				externalTransformerInfo = null;
			}

			if (ser != null || forceSaveRefOnly || isForceUseCache()) {
				try {

					SearchDataModelRef ref = (SearchDataModelRef) computationSer.getDataRef();

					SearcComputationSharedMeta lastRefMeta = null;
					SearchDataModelRef originalRef = null;

					// A shared-repository reference from an earlier read-only global run gives the
					// last piece already covered and the original input reference.
					if (externalCacheRef != null && externalCacheRef instanceof SharedRepositorySearchDataModelRef) {
						SharedRepositorySearchDataModelRef repRef = (SharedRepositorySearchDataModelRef) externalCacheRef;
						originalRef = repRef.getOriginalRef();
						lastRefMeta = repRef.getLastMeta();
					}

					if (externalTransformerInfo != null) {
						originalRef = ref;
						ref = (SearchDataModelRef) externalTransformerInfo.getComputationSer().getDataRef();
						needUpdateExternalRef = false;
					}


					// The input is moved to the stored reference, which is translated when a
					// non-global run reads a global cache; read-only requests do not move it. If
					// the move fails, force-save runs stop. Other runs restart from the beginning
					// and drop the cached state, except global caches with
					// IGNORE_INDEX_CREATE_TIME.
					if (ref != null && !isResume()) {

						if(!isGlobalCache&&sharedReadRepository!=null&&sharedReadRepository.isGlobalCache()){
							ref  = inputModel.transformRef(ref,true);
						}

						if (computationSer == null || !dataResult.getRequest().isReadOnly()) {

							long time = System.currentTimeMillis();


							if (!inputModel.isSupportPreviousResult() && !isResume()) {
								inputModel.setLimitRef(null);
								inputModel.goStart();
								ser = null;
								computationSer = null;
								externalTransformerInfo = null;
							} else {
								if (!inputModel.goToRef(ref)) {
									if(forceSaveRefOnly) {
										return;
									}

									if (!isResume()) {
										inputModel.setLimitRef(null); // cancel limit ref
										inputModel.goStart();
									}

									if (!(isGlobalCache && IGNORE_INDEX_CREATE_TIME)) {
										ser = null;
										computationSer = null;
										externalTransformerInfo = null;

										if (PRINT_PERFORMANCE) {
											logPerfomance("Failed to go to ref " + ref + ", input model = " + inputModel,
													System.currentTimeMillis() - time);
											log.fatal("Failed to go to ref " + ref + ", input model = " + inputModel + " , "
													+ getPerformanceQuery(), new Throwable());
										}

									}
								}
							}
						}

					}

					// Force-save runs load the stored state directly and do not iterate pieces.
					if (ser != null && forceSaveRefOnly) {
						if (sharedReadRepository != null && ser != null) {
							long start = System.currentTimeMillis();
							ser = sharedReadRepository.getData(this.getInputModelSource(), ser);
							totalLoad += (System.currentTimeMillis() - start);
						}

						{
							long start = System.currentTimeMillis();
							func.updateFromFunctionSerialiaze(ser);
							totalMerge += (System.currentTimeMillis() - start);
						}
					}


					if (ser != null && !forceSaveRefOnly && !isResume()) {

						long freq = -1;

						long time = System.currentTimeMillis();

						// freq counts matched events before the stored reference, using this
						// source's per-interval frequencies. Intervals are summed until the first
						// one whose end lies after the reference. For example, frequencies 100,
						// 200 and 300 with the reference between the second and third ends give
						// 300. freq later becomes processEventsCount.
						if (indexEventsCount > 0) {
							IndexSearchResults searchResults = dataResult.getIndexResults();
							SearchResult searchResult = searchResults.getSearchResult(getInputModelSource());
							if (searchResult instanceof LogSearchResult) {
								LogSearchResult logSearchResult = (LogSearchResult) searchResult;
								LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
								DataReference serDataRef = this.inputModel.getDataReferenceBySource(getInputModelSource(), ref);
								if (serDataRef instanceof StoreFileDataReference) {
									StoreFileDataReference storeRef = (StoreFileDataReference) serDataRef;

									// count the matching events up to the stored reference
									freq = 0;

									long total = 0;
									boolean passRef = false;

									for (int i = 0; i < overTimeResults.length; i++) {
										DataReference endRef = overTimeResults[i].getEndRef();
										if (endRef instanceof StoreFileDataReference) {
											StoreFileDataReference endStoreRef = (StoreFileDataReference) endRef;
											long searchFreq = overTimeResults[i].getSearchTermFrequency() > 0
													? overTimeResults[i].getSearchTermFrequency()
													: 0;
											total += searchFreq;

											if (!passRef && (storeRef.compareToDataRef(endStoreRef) < 0))
												passRef = true;

											if (!passRef)
												freq += searchFreq;
										}
									}
								}
							}
						}


						boolean updateStepsFirstTime = true;


						// Multi-piece state: pieces are iterated and each is loaded and merged.
						// With a last-piece reference, the iterator is first advanced to that
						// piece, or restarted from the first piece when it is not found.
						if (sharedReadRepository != null && ((ser instanceof SearcComputationSharedMultiMeta))) {


							SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta) ser;

							Iterator iterator = multiSer.getMultiMetaIterator();

							boolean foundLastRefMeta = false;
							// we have last ref meta
							// verify it
							if (lastRefMeta != null) {

								while (iterator.hasNext()) {

									Serializable iterSer = (Serializable) iterator.next();

									// Stepped pieces are skipped while searching. Seeing one means
									// steps were already written, so updateStepsFirstTime is
									// cleared.
									if (sharedReadRepository.isGlobalCache() && (this.startTime > 0) && (iterSer instanceof SearcComputationSharedMeta)) {
										SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
										if (meta.getStep() > 0) {
											updateStepsFirstTime = false;
											continue;
										}


										if (lastRefMeta.equals(meta)) {
											lastRefMeta = meta;
											foundLastRefMeta = true;
											break;

										}
									}

								}

								if (!foundLastRefMeta) {
									iterator = multiSer.getMultiMetaIterator();
									// reset iterator
									lastRefMeta = null;
								}
							} else {
								// Otherwise, with steps, a pre-scan only checks whether stepped
								// pieces exist, and then the iterator restarts.
								if ((computationSteps != null) && sharedReadRepository.isGlobalCache()
										&& (this.startTime > 0)) {

									while (iterator.hasNext()) {

										Serializable iterSer = (Serializable) iterator.next();

										if (iterSer instanceof SearcComputationSharedMeta) {
											SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
											if (meta.getStep() > 0) {
												updateStepsFirstTime = false;
												break;
											}
										}

									}


									iterator = multiSer.getMultiMetaIterator();
								}

							}
							if (ignoreGlobalSteps)
								updateStepsFirstTime = true;


							// A non-global run reading a global cache keeps only the pieces that
							// fit the request range and step.
							if (!isGlobalCache&&sharedReadRepository!=null&&sharedReadRepository.isGlobalCache()){
								iterator = updateMultiIteratorByStep(iterator, (GLOBAL_CACHE_STEPS_ENABLED&&GLOBAL_CACHE_STEPS_READ)?getDataResult().getRequest().getStep():-1,foundLastRefMeta,
										getDataResult().getRequest().getStartTime(),getDataResult().getRequest().getEndTime()
										);
							}

							int count = 0;

							int size = multiSer.getSize();

							// Progress per piece; for example, freq 300 over 3 pieces adds 100 per
							// piece.
							long changeFreq = (freq > 0 && size > 0) ? freq / size : 0;

							boolean firstRead = true;


							long startTime = -1;
							long endTime = -1;

							if(getDataResult()!=null&&getDataResult().getRequest()!=null&&getDataResult().getRequest().getStartTime()>0){
								startTime =  getDataResult().getRequest().getStartTime();
								endTime = getDataResult().getRequest().getEndTime();
							}

							boolean checkMemory = true;

							SearcComputationSharedMeta lastIntervalMeta = null;

							while (iterator.hasNext()) {

								// Limit check before each piece, skipped after a piece that was
								// passed over or copied. A flush writes the function state to the
								// shared repository and clears it. Truncation then runs only if
								// memory is still over the margin.
								if(checkMemory){
									long instancesNumber = func.getNumberOfInstances();

									long memorySize = -1;
									long memoryToFlushSize = -1;

									boolean memoryOverFlow = false;
									boolean memoryFlushOverFlow = false;

									long maxMemoryToFlush = ((!isReadOnlyGlobalCache) && func.isAllowToFlush()) && (MEMORY_MAX_FLUSH_NUMBER > 0)
											? MEMORY_MAX_FLUSH_NUMBER
											: -1;


									if (isGlobalCache && (MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0))
										maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;

									if (maxMemoryToFlush > 0) {
										memoryToFlushSize = func.getMemoryFlushSize();
										if ((maxMemoryToFlush > 0) && (memoryToFlushSize > maxMemoryToFlush))
											memoryFlushOverFlow = true;
									}

									if (maxMemoryOverFlow > 0) {
										memorySize = func.getMemorySize();
										if ((maxMemoryOverFlow > 0) && (memorySize > maxMemoryOverFlow))
											memoryOverFlow = true;
									}


									boolean doTruncate = (instancesNumber > overFlowTruncateNumber) || memoryOverFlow;

									if (doTruncate || memoryFlushOverFlow) {
										if (!isReadOnlyGlobalCache && (maxMemoryToFlush > 0)) {
											ser = func.getFunctionSerialiaze();
											if (ser != null) {

												{
													long start = System.currentTimeMillis();
													ser = updateSeriealizeWithShare(ser);
													totalMerge += (System.currentTimeMillis() - start);
												}

												if (ser != null) {
													func.clearAfterDump();
													if(doTruncate) {
														doTruncate = (maxMemoryOverFlow > 0) && (func.getMemorySize() > maxMemoryOverFlow);
													}
												}
											}
										}
										if (doTruncate) {
											SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
											truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
											truncateRequest.setTruncateMemory(maxMemory);
											long start = System.currentTimeMillis();
											func.truncate(truncateRequest);
											if (PRINT_PERFORMANCE)
												logPerfomance("truncate result from cache with current memory " + memorySize
														+ " and max memory overflow " + maxMemoryOverFlow,
														System.currentTimeMillis() - start);
										}
									}
								}

								checkMemory = true;


								Serializable iterSer = (Serializable) iterator.next();


								// Read-only global runs stop before the last piece and do not load
								// it.
								if (isReadOnlyGlobalCache&&!iterator.hasNext()){
									break;
								}

								// For global cache reads with a request start, pieces entirely
								// before the start, or starting at or after the end, are skipped.
								// For example, a request from 10:00 to 11:00 skips a piece from
								// 09:00 to 10:00 and a piece starting at 11:00.
								if (sharedReadRepository.isGlobalCache()&&(startTime>0)&&(iterSer instanceof SearcComputationSharedMeta)) {

									SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;


									if(meta.getStartTime()>0&&((meta.getEndTime()<=startTime&&meta.getStartTime()<startTime)||meta.getStartTime()>=endTime)){
										checkMemory = false;
										continue;
									}

									// Writing a global cache: pieces before the last are copied by
									// reference into this model's repository instead of being
									// loaded. With steps, non-main-step pieces always count as
									// having a next piece, so they are copied and never loaded. A
									// failed copy of the first main piece restarts from the
									// beginning; a later failure stops the run.
									if (isGlobalCache && !isReadOnlyGlobalCache) {

										boolean hasNext = iterator.hasNext();
										boolean isMainMetaStep = true;

										if (computationSteps != null) {
											isMainMetaStep = ((meta.getStep() <= 0) ||
													(meta.getStep()==computationSteps.getGlobalCacheMainStep()));
											if (isMainMetaStep) {
												lastIntervalMeta = meta;
											}
											if (!hasNext && !isMainMetaStep) {
												hasNext = true;
											}
										}

										if (!isMainMetaStep && ignoreGlobalSteps) {
											continue;
										}
										if (hasNext) {
											SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), null);
											req.setDataChanged(false);
											req.setPreviousMeta(meta);

											if (sharedRepository != null && sharedRepository.addData(req) == null) {
												// copy is not available
												if (firstRead && isMainMetaStep) {
													inputModel.goStart();

													log.error("Start reading from begining for" +
															this.getInputModelSource() + " because data was unable to read from cache for meta "
															+ meta + " in directory " + sharedRepository.getCacheBaseDirectory() +
															" , " + getPerformanceQuery());

													processEventsCount = 0;
													freq = 0;

													ser = null;
													computationSer = null;
													break;
												} else {
													log.fatal("Stop reading cache for" + this.getInputModelSource() + " because data was unable to read from cache for meta "
															+ meta + " in directory " + sharedRepository.getCacheBaseDirectory() + " , " + getPerformanceQuery());
													return;
												}
											}
											checkMemory = false;
											if (computationSteps != null) {
												computationSteps.addData(req);
												if (updateStepsFirstTime && computationSteps.isNeedToUpdateSteps())
													ser = computationSteps.updateStepsData(ser);
											}

											continue;
										}
									}
									// The last main piece, or else this piece, is remembered as
									// the last piece covered.
									if (lastIntervalMeta != null)
										meta = lastIntervalMeta;

									if (meta != null) {
										lastRefMeta = meta;
									}

								}
								else if (isReadOnlyGlobalCache){
									checkMemory = false;
									continue;
								}

								if (computationSteps != null) {
									ser = computationSteps.updateStepsData(ser);
								}


								{
									long start = System.currentTimeMillis();
									ser = sharedReadRepository.getData(getInputModelSource(), iterSer);
									totalLoad += (System.currentTimeMillis() - start);
								}


								// Loaded state goes into a fresh template clone that is then
								// merged, so pieces add up rather than overwrite each other.
								if (ser != null) {

									SearchDataComputationFunction tmpFunction =
											(SearchDataComputationFunction) delegateFunction.clone();

									{
										long start = System.currentTimeMillis();
										tmpFunction.updateFromFunctionSerialiaze(ser);
										totalMerge += (System.currentTimeMillis() - start);
									}

									{
										long start = System.currentTimeMillis();
										func.mergeFunction(tmpFunction);
										totalMerge += (System.currentTimeMillis() - start);
									}
								} else {
									// A missing first piece restarts the input from the beginning.
									// Nothing has been merged into func yet at that point.
									if (firstRead) {
										if (iterSer != null) {
											inputModel.goStart();
											if (sharedReadRepository.isReadingGlobalCache()) {

												log.error("Start reading from begining for" +
														this.getInputModelSource() + " because data was unable to read from cache for meta "
														+ iterSer + " in directory " + sharedReadRepository.getCacheBaseDirectory() +
														(PRINT_PERFORMANCE ? " , " + getPerformanceQuery() : ""));

												break;
											} else {

												log.error("Start reading from begining for" +
														this.getInputModelSource() + " because data was unable to read from cache for meta "
														+ iterSer + " in directory " + sharedReadRepository.getCacheBaseDirectory() +
														(PRINT_PERFORMANCE ? " , " + getPerformanceQuery() : ""));

												break;
											}
										}
									}
								}

								if (changeFreq > 0) {
									processEventsCount += changeFreq;
									if (status != null && indexEventsCount > 0) {
										String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
										status.setCurrentStatus(msg);
									}
								}

								firstRead = false;
							}



						} else if (!isReadOnlyGlobalCache) {

							// Single-piece state is read through the read repository when one
							// exists, then applied. If it cannot be read, the input restarts from
							// the beginning.
							if (sharedReadRepository != null && ser != null) {
								long start = System.currentTimeMillis();
								ser = sharedReadRepository.getData(getInputModelSource(), ser);
								totalLoad += (System.currentTimeMillis() - start);
							}


							if (ser != null) {
								long start = System.currentTimeMillis();
								func.updateFromFunctionSerialiaze(ser);
								totalMerge += (System.currentTimeMillis() - start);
							} else {
								inputModel.goStart();
								log.warn("Start reading from begining for" +
										this.getSources() + " because data was unable to read from cache for meta "
										+ ser);
							}
						}

						if (freq > 0) {
							processEventsCount = freq;
							if (status != null && indexEventsCount > 0) {
								String msg = getCurrentStatus(processEventsCount, indexEventsCount, 0);
								status.setCurrentStatus(msg);
							}
						}

						if (PRINT_PERFORMANCE)
							logPerfomance("Run update by serialize ", System.currentTimeMillis() - time);

					}

					// A read-only global run records the last covered piece and the original
					// reference as the external cache reference for a later run.
					if (isReadOnlyGlobalCache && (lastRefMeta != null) && (ref != null)) {
						SharedRepositorySearchDataModelRef repRef = new SharedRepositorySearchDataModelRef();
						repRef.setLastMeta(lastRefMeta);
						repRef.setOriginalRef(ref);

						setExternalCacheRef(repRef);
					}
				} catch (Exception e) {
					log.error(
							"Failed to updateFromFunctionSerialiaze " + (dataResult.getRequest() == null ? "N/A"
									: dataResult.getRequest().getQuery()),
							e);
				}
			}


			if (PRINT_PERFORMANCE){
				logPerfomance("Load cache information", totalLoad);
				logPerfomance("Merge load cache information", totalMerge);
			}



		} // if we have reference to the computation ser
		else {
			if (computationSer == null && PRINT_PERFORMANCE) {
				logPerfomance("computationSer is NULL", -1);
			}
		}

		// Moves the input to the external transformer's reference when the cache is read-only or
		// useExternalWithEmptyPreviousResult is on. Otherwise, or when the move fails, the input
		// restarts and the transformer state is dropped; force-save runs stop instead.
		if (needUpdateExternalRef && externalTransformerInfo != null) {
			SearchDataModelRef ref = (SearchDataModelRef) externalTransformerInfo.getComputationSer().getDataRef();
			if (
					(computationSer != null && dataResult.getRequest().isReadOnly())||
							Configuration.getInstance()
									.getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.external.useExternalWithEmptyPreviousResult", false))
			{
				if(!inputModel.goToRef(ref)){
					if(forceSaveRefOnly) {
						return;
					}

					if (!isResume()) {
						inputModel.setLimitRef(null); // cancel limit ref
						inputModel.goStart();
					}
					externalTransformerInfo = null;
				}

			}
			else {
				inputModel.setLimitRef(null);
				inputModel.goStart();
				externalTransformerInfo = null;
			}
		}


		if (statisticsUpdater != null && !statisticsUpdater.isStatisticsUpdateFirst()) {
			updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater);
		}

		if (!isGlobalCache)
			printDataForFunction(func, "start run function");

		boolean isPassLimitedComplexTime =(getDataResult()!=null)&&getDataResult().getRequest().isPassComplexLimitedTime();


		// doFinished skips new events. It is set for read-only requests with cached state, for
		// read-only global runs, and for force-use-global-cache-only runs unless runOnNewData is
		// set.
		boolean doFinished = (computationSer != null && dataResult.getRequest().isReadOnly())||isReadOnlyGlobalCache;

		if (!doFinished && dataResult.getRequest().isForceUseGlobalCacheOnly() && sharedRepository != null && isUseCacheModel()) {
			boolean runOnNewData = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("complexQuery.globalCache.useGlobalCacheOnly.runOnNewData", false);

			doFinished = !runOnNewData;
		}

		// External transformer state is merged, with a flush check after each part; firstTime
		// restarts after a flush. Afterwards a non-monitor run, or a monitor run with runOnNewData
		// off, skips new events.
		if (externalTransformerInfo != null) {

			SearchDataComputationFunction externalFunction = externalTransformerInfo.getExternalFunction();
			long firstTime = -1;
			if (externalFunction != null) {

				func.mergeFunction(externalFunction);
				checkForTruncateOrFlush(func, func.getStartTime(),func.getEndTime(), isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps);


			}
			else if(externalTransformerInfo.getMultiMeta()!=null) {

				ShredderReaderPersistencyMultiMeta multiMeta = externalTransformerInfo.getMultiMeta();
				for (ShredderReaderPersistencyMeta shredderReaderPersistencyMeta : multiMeta.getMetasList()) {
					SearchDataComputationFunction searchDataComputationFunction = externalTransformer.getCompuationLogInfoFromMeta(getInputModelSource(), delegateFunction, shredderReaderPersistencyMeta);
					if (searchDataComputationFunction != null) {
						func.mergeFunction(searchDataComputationFunction);
						long time = searchDataComputationFunction.getStartTime();
						long endTime = searchDataComputationFunction.getEndTime();
						if(firstTime==-1&&isGlobalCache&&(time>0)){
							firstTime = time;
						}

						if(checkForTruncateOrFlush(func, firstTime,endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps)){
							firstTime = -1;
						}
					}
				}
			}
			else{
				List<SearchDataComputationFunction> multiExternalFunction = externalTransformerInfo.getMultiExternalFunction();

				if (multiExternalFunction != null) {

					for(SearchDataComputationFunction searchDataComputationFunction:multiExternalFunction){
						func.mergeFunction(searchDataComputationFunction);
						long time = searchDataComputationFunction.getStartTime();
						long endTime = searchDataComputationFunction.getEndTime();
						if(firstTime==-1&&isGlobalCache&&(time>0)){
							firstTime = time;
						}

						if(checkForTruncateOrFlush(func, firstTime,endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps)){
							firstTime = -1;
						}
					}
				}
			}
			if (isExecuteMonitor()) {
				if (!Configuration
						.getInstance()
						.getPropertiesManager()
						.getPropertyAsBoolean("complexQuery.monitor.runOnNewData", true)){
					doFinished = true;
				}
			}
			else{
				doFinished = true;
			}

		}

		// new data is not processed, only the cached result is used

		if (doFinished) {
			if (PRINT_PERFORMANCE) {
				logPerfomance("Not running on new data", -1);
			}

			// Queries that use empty logs still pass one empty event to the function before
			// finishing.
			if(useEmptyLogs) {

				SearchDataModelOperationResponse response = inputModel.empty(SearchDataModelOperationRequest.EMPTY_LOGS_REQUEST);

				if(response!=null) {
					SearchDataModelEvent[] dataEvents = response.getDataEvents();
					if (dataEvents != null && dataEvents.length > 0) {
						functionQuery.setEvent(dataEvents[0]);
					}
				}

				func.processEmptyEvent(functionQuery);
			}

			// Completion state is 1 when the run was not stopped by a pause, and 2 otherwise.
			if (isAllowToRun())
				this.setProcessState(1);
			else
				this.setProcessState(2);

			return;
		}

		long perfTime = System.currentTimeMillis();

		dataChanged = false;

		// Events are read in batches of 100, and a shorter batch is taken as the end of the input.
		int requestLimit = 100;

		SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
		opRequest.setNumberOfEvents(requestLimit);
		SearchDataModelOperationResponse res = inputModel.next(opRequest);

		if ((computationSer != null) && !isGlobalCache) {
		}

		long firstTime = -1;

		// Global cache writes check limits on the first event instead of waiting for the interval.
		boolean verifyOnFirstTime = isGlobalCache&&!isReadOnlyGlobalCache;

		while (!isCancel() && func != null && res != null && res.getDataEvents() != null
				&& res.getDataEvents().length > 0) {
			dataChanged = true;
			cpuLimitation.processCPU();

			SearchDataModelEvent[] dataEvents = res.getDataEvents();

			if (dataEvents == null)
				break;

			for (int j = 0; (!isCancel()) && j < dataEvents.length; j++) {

				event = dataEvents[j];

				if (func != null){
					if(firstTime==-1&&isGlobalCache) {
						long time = event.getTime();
						if (time > 0) {
							firstTime = time;
						}
					}

					cpuLimitation.processCPU();

					// Slot events carrying a rows model are expanded row by row. These rows are
					// not counted in the verify or progress counters.
					if (event instanceof SearchDataModelSlotEvent
							&& ((SearchDataModelSlotEvent) event).getRowsModel() != null) {

						SearchResultTableDataModel rowsModel = ((SearchDataModelSlotEvent) event).getRowsModel();
						rowsModel.goStart();
						SearchDataModelEvent rowEvent = null;

						while (!isCancel() && (rowEvent = rowsModel.nextEvent()) != null) {
							functionQuery.setEvent(rowEvent);
							func.processEvent(functionQuery);
						}
					} else {
						functionQuery.setEvent(event);

						func.processEvent(functionQuery);

						verifyCounter++;
						processEventsCount++;


						if ((verifyNumber > 0) && (overFlowTruncateNumber > 0)) {
							// check if truncate needed

							if (verifyOnFirstTime||(verifyCounter > verifyNumber)) {
								verifyOnFirstTime = false;
								long instancesNumber = func.getNumberOfInstances();

								long memorySize = -1;
								long memoryToFlushSize = -1;

								boolean memoryOverFlow = false;
								boolean memoryFlushOverFlow = false;

								long maxMemoryToFlush = (func.isAllowToFlush()&&(MEMORY_MAX_FLUSH_NUMBER > 0))
										? MEMORY_MAX_FLUSH_NUMBER
										: -1;


								if (isGlobalCache && (MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0))
									maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;

								if (maxMemoryToFlush > 0) {
									memoryToFlushSize = func.getMemoryFlushSize();
									if ((maxMemoryToFlush > 0) && (memoryToFlushSize > maxMemoryToFlush))
										memoryFlushOverFlow = true;
								}

								if (maxMemoryOverFlow > 0) {
									memorySize = func.getMemorySize();
									if ((maxMemoryOverFlow > 0) && (memorySize > maxMemoryOverFlow))
										memoryOverFlow = true;
								}

								// Time-based flush for global caches: with no memory overflow, a
								// flush size above the minimum combined with more than
								// MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME since the chunk's first event
								// counts as overflow. For example, with a minimum of 3,600,000 ms,
								// a first event at T and a current event at T plus 3,700,000 ms
								// cause a flush.
								if(!memoryOverFlow&&(MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER>0)){

									if((memoryToFlushSize>MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER)&&isGlobalCache&&firstTime>0){
										long time = event.getTime();
										if(time>0) {
											if ((time - firstTime) > MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME)
												memoryOverFlow = true;
										}
									}

								}


								boolean doTruncate = (instancesNumber > overFlowTruncateNumber) || memoryOverFlow;

								// Flushing needs a shared repository, a flush limit and a run that
								// is not force-save. The state is stored, step data is updated if
								// needed, and the function is cleared. Truncation then runs only
								// if memory is still over the margin, or for the instance cap when
								// nothing was flushed.
								if (doTruncate || memoryFlushOverFlow) {

									firstTime = -1;


									Serializable ser = null;

									if (!forceSaveRefOnly&&(sharedRepository != null) && (maxMemoryToFlush > 0)) {
										ser = func.getFunctionSerialiaze();

										if (ser != null) {

											ser = updateSeriealizeWithShare(ser, computationSteps, true);
											if (ser != null) {

												if (computationSteps != null) {
													{
														// need to update steps if
														// possible
														ser = computationSteps.updateStepsData(ser);
													}
												}
												func.clearAfterDump();

												if(doTruncate) {
													doTruncate = (maxMemoryOverFlow > 0) && (func.getMemorySize() > maxMemoryOverFlow);
												}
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

								verifyCounter = 0;
							}

						}
					}
				}

			}
			if (status != null && indexEventsCount > 0) {
				String statusMsg = getCurrentStatus(processEventsCount, indexEventsCount, startedPercentage);

				status.setCurrentStatus(statusMsg);
			}

			// Stops after this batch when paused, when the batch was short (for example 37 of 100
			// events), or when the request's complex time limit has passed.
			if (!isAllowToRun()||(dataEvents.length<requestLimit)||(getDataResult()!=null
					&&getDataResult().getRequest().isPassComplexLimitedTime())) {
				break;
			}

			res = inputModel.next(opRequest);

			if ((computationSer != null) && !isGlobalCache) {
			}
		}


		if(useEmptyLogs) {

			SearchDataModelOperationResponse response = inputModel.empty(SearchDataModelOperationRequest.EMPTY_LOGS_REQUEST);

			if(response!=null) {
				SearchDataModelEvent[] dataEvents = response.getDataEvents();
				if (dataEvents != null && dataEvents.length > 0) {
					functionQuery.setEvent(dataEvents[0]);
					func.processEmptyEvent(functionQuery);
				}
			}
		}



		if (isAllowToRun())
			this.setProcessState(1);
		else
			this.setProcessState(2);

		if (PRINT_PERFORMANCE)
			logPerfomance("Run complex on new data ", System.currentTimeMillis() - perfTime);

		if (!isGlobalCache)
			printDataForFunction(func, "finish run function");

	}

    /**
     * Flush and truncate check used while merging external state; unlike the event loop, it
     * ignores the instance count. Returns true when a flush was attempted, whether or not the
     * state was stored, so callers restart their firstTime. The assignment to firstTime here does
     * not reach the caller.
     */
    protected boolean checkForTruncateOrFlush(SearchDataComputationFunction func, long firstTime, long time,
            boolean isGlobalCache, long maxMemoryOverFlow, boolean forceSaveRefOnly,
            GlobalCacheComputationSteps computationSteps) throws Exception {
        long memorySize = -1;
        long memoryToFlushSize = -1;
        boolean memoryOverFlow = false;
        boolean memoryFlushOverFlow = false;

        long maxMemoryToFlush = (func.isAllowToFlush() && MEMORY_MAX_FLUSH_NUMBER > 0) ? MEMORY_MAX_FLUSH_NUMBER : -1;
        if (isGlobalCache && MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER > 0) {
            maxMemoryToFlush = MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER;
        }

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

        if (!memoryOverFlow && MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER > 0
                && memoryToFlushSize > MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER && isGlobalCache && firstTime > 0
                && time > 0 && time - firstTime > MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME) {
            memoryOverFlow = true;
        }

        boolean doTruncate = memoryOverFlow;
        boolean result = false;

        if (doTruncate || memoryFlushOverFlow) {
            firstTime = -1;

            Serializable ser = null;
            if (!forceSaveRefOnly && sharedRepository != null && maxMemoryToFlush > 0) {
                result = true;
                ser = func.getFunctionSerialiaze();
                if (ser != null) {
                    ser = updateSeriealizeWithShare(ser, computationSteps, true);
                    if (ser != null) {
                        if (computationSteps != null) {
                            ser = computationSteps.updateStepsData(ser);
                        }
                        func.clearAfterDump();

                        if (doTruncate) {
                            doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
                        }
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

        return result;
    }

    /**
     * Hook for printing function data; it does nothing here.
     */
    protected void printDataForFunction(SearchDataComputationFunction func, String message) {
    }

    /**
     * Statistics run for monitor and search executions, and for others unless
     * complexQuery.gadgets.statistics.enabled is false.
     */
    protected boolean allowRunStatistcs() {
        if (isExecuteMonitor() || isExecuteSearch()
                || Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("complexQuery.gadgets.statistics.enabled",
                                true)) {
            return true;
        }
        return false;
    }

    /**
     * Applies stored statistics to the function. Multi-piece statistics are grouped by step: main
     * pieces (step -1) go in one list, stepped pieces up to the updater's maximum step go in
     * buckets, and coarser ones are dropped. Buckets are applied from the largest step down, then
     * the main pieces. A final request then marks the last main piece as the last data. A single
     * piece is loaded and applied directly.
     */
    protected void updateFunctionWithStatistcs(SearchDataComputationFunction func,
            SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater)
            throws Exception {
        if (statisticsRepository == null || statisticsSer == null) {
            return;
        }
        if (statisticsUpdater == null) {
            return;
        }
        if (!allowRunStatistcs()) {
            return;
        }
        Calendar cal = Calendar.getInstance();

        Serializable ser = statisticsSer.getData();
        long mainStep = getDataResult().getRequest().getStep();

        SearchDataComputationFunctionStatisticsVerify verifyRequest = new SearchDataComputationFunctionStatisticsVerify();
        verifyRequest.setReuseCal(cal);

        if (ser instanceof SearcComputationSharedMultiMeta multiSer) {
            Iterator iterator = multiSer.getMultiMetaIterator();
            List<Long> stepsUnits = new ArrayList<Long>();
            Map<Long, List<SearcComputationSharedMeta>> stepsMap = new HashMap<Long, List<SearcComputationSharedMeta>>();
            SearcComputationSharedMeta meta;
            List<SearcComputationSharedMeta> mainList = new ArrayList<SearcComputationSharedMeta>();
            StatisticsComputationFunctionUpdaterInfo updateInfo = statisticsUpdater.getStatisticsUpdateInfo();
            long step = mainStep;
            long startTime = -1;
            long endTime = -1;

            long lastStatisticsTime = -1;
            if (updateInfo != null) {
                step = updateInfo.getMaxStep() == -1 ? mainStep : updateInfo.getMaxStep();
                startTime = updateInfo.getStartTime();
                endTime = updateInfo.getEndTime();
                lastStatisticsTime = updateInfo.getStatisticsLastStartTime();
            }

            SearcComputationSharedMeta lastMeta = null;
            long newStatisticsTime = -1;
            boolean lastStatisticsFound = false;
            while (iterator.hasNext()) {
                Serializable iterSer = (Serializable) iterator.next();
                if (iterSer instanceof SearcComputationSharedMeta) {
                    meta = (SearcComputationSharedMeta) iterSer;
                    if (meta.getStep() == -1) {
                        mainList.add(meta);
                        lastMeta = meta;
                    } else if (meta.getStep() > step) {
                        continue;
                    } else {
                        List<SearcComputationSharedMeta> list = stepsMap.get(new Long(meta.getStep()));
                        if (list == null) {
                            list = new ArrayList<SearcComputationSharedMeta>();
                            stepsMap.put(new Long(meta.getStep()), list);
                            stepsUnits.add(meta.getStep());
                        }
                        list.add(meta);

                    }

                    // From the piece whose end first reaches the last statistics time onward, the
                    // earliest piece start is tracked. If it lies before that time, the updater is
                    // moved back to it. For example, a last time of 12:00 with pieces from 11:00
                    // to 12:30 and from 12:30 to 13:00 moves it back to 11:00.
                    if (lastStatisticsTime > 0 && meta.getEndTime() > 0) {
                        if (!lastStatisticsFound && lastStatisticsTime <= meta.getEndTime()) {
                            lastStatisticsFound = true;
                            if (lastStatisticsTime == meta.getEndTime() && lastStatisticsTime > meta.getStartTime()) {

                            }
                        }
                        if (lastStatisticsFound && (newStatisticsTime == -1 || meta.getStartTime() < newStatisticsTime)) {
                            newStatisticsTime = meta.getStartTime();
                        }

                    }
                }
            }

            if (lastStatisticsFound && newStatisticsTime > 0 && newStatisticsTime < lastStatisticsTime) {
                StatisticsComputationFunctionUpdaterInfo newUpdateInfo = new StatisticsComputationFunctionUpdaterInfo();
                newUpdateInfo.setStatisticsLastStartTime(newStatisticsTime);
                statisticsUpdater.updateWithNewStatisticsInfo(newUpdateInfo);
            }

            // process the step units from the largest to the smallest
            if (stepsUnits.size() > 1) {
                stepsUnits.sort(new Comparator<Long>() {

                    @Override
                    public int compare(Long o1, Long o2) {
                        return o2.compareTo(o1);
                    }
                });
            }

            if (!stepsUnits.isEmpty()) {
                for (Long stepsUnit : stepsUnits) {
                    Iterator iter = updateMultiIteratorByStep(multiSer.getMultiMetaIterator(), stepsUnit, false,
                            startTime, endTime);
                    updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater, iter, stepsUnit, cal);
                }
            }
            // Without stepped pieces the main list is used directly. Otherwise the main pieces are
            // selected from the stream at step -1 within the updater's range.
            Iterator iter = stepsUnits.isEmpty() ? mainList.iterator()
                    : updateMultiIteratorByStep(multiSer.getMultiMetaIterator(), -1, false, startTime, endTime);
            updateFunctionWithStatistcs(func, delegateFunction, statisticsUpdater, iter, -1, cal);
            if (lastMeta != null) {
                StatisticsUpdateRequest req = new StatisticsUpdateRequest();
                req.setMetaStartTime(lastMeta.getStartTime());
                req.setMetaEndTime(lastMeta.getEndTime());
                req.setMetaStep(-1);
                req.setLastData(true);
                statisticsUpdater.updateFromStatisticsFunctionSerialiaze(req);
            }
        } else if (ser instanceof SearcComputationSharedMeta meta) {
            long step = meta.getStep() == -1 ? mainStep : meta.getStep();
            verifyRequest.setStep(step);
            verifyRequest.setMetaStep(step);
            verifyRequest.setStartTime(meta.getStartTime());
            verifyRequest.setEndTime(meta.getEndTime());
            verifyRequest.setMainStep(true);
            boolean result = true;
            if (result) {
                ser = statisticsRepository.getData(getInputModelSource(), ser);
                if (ser != null) {
                    System.currentTimeMillis();

                    StatisticsUpdateRequest req = new StatisticsUpdateRequest(ser);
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

    /**
     * Applies one stream of statistics pieces. Pieces whose step is above the request step, or
     * which lie outside the updater's time range, are skipped. Each other piece is loaded, fed
     * into a fresh delegate clone through that clone's own updater, and merged into func. A
     * listStep of -1 marks main pieces.
     */
    protected void updateFunctionWithStatistcs(SearchDataComputationFunction func,
            SearchDataComputationFunction delegateFunction, StatisticsComputationFunctionUpdater statisticsUpdater,
            Iterator iterator, long listStep, Calendar cal) throws Exception {
        long mainStep = getDataResult().getRequest().getStep();
        SearcComputationSharedMeta meta;
        SearchDataComputationFunctionStatisticsVerify verifyRequest = new SearchDataComputationFunctionStatisticsVerify();
        verifyRequest.setMainStep(listStep == -1);

        int count = 0;
        boolean firstRead = true;
        boolean checkMemory = true;
        long step;
        SearcComputationSharedMeta lastIntervalMeta = null;
        while (iterator.hasNext()) {
            if (checkMemory) {
                func.getNumberOfInstances();
                long memorySize = -1;
                long memoryToFlushSize = -1;
                boolean memoryOverFlow = false;
                boolean memoryFlushOverFlow = false;

                boolean doTruncate = memoryOverFlow;

                if (doTruncate) {
                    if (doTruncate) {
                        SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
                        truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
                        truncateRequest.setTruncateMemory(maxMemory);
                        long start = System.currentTimeMillis();
                        func.truncate(truncateRequest);
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("truncate result from statistcs cache with current memory " + memorySize,
                                    System.currentTimeMillis() - start);
                        }
                    }
                }

            }
            checkMemory = true;
            Serializable iterSer = (Serializable) iterator.next();
            if (statisticsRepository.isGlobalCache() && iterSer instanceof SearcComputationSharedMeta) {
                meta = (SearcComputationSharedMeta) iterSer;
                step = meta.getStep() == -1 ? mainStep : meta.getStep();
                verifyRequest.setMetaStep(step);
                verifyRequest.setStep(listStep);
                verifyRequest.setStartTime(meta.getStartTime());
                verifyRequest.setEndTime(meta.getEndTime());

                boolean result = step > mainStep ? false : statisticsUpdater.inStatisticsTimeRange(verifyRequest);
                if (!result) {
                    checkMemory = false;
                    continue;
                }
                boolean lastTime = !iterator.hasNext();

                boolean isMainMetaStep = true;

                System.currentTimeMillis();
                Serializable ser = statisticsRepository.getData(getInputModelSource(), iterSer);
                if (ser != null) {
                    // merge a clone of the delegate, filled from the stored data, into the function
                    SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction
                            .clone();
                    StatisticsComputationFunctionUpdater statisticsUpdater1 = tmpFunction.getStatisticsUpdater();

                    StatisticsUpdateRequest req = new StatisticsUpdateRequest(ser);
                    req.setMetaStartTime(meta.getStartTime());
                    req.setMetaEndTime(meta.getEndTime());
                    req.setMetaStep(step);

                    req.setStep(listStep);
                    req.setMainStep(listStep == -1);
                    req.setReuseCal(cal);
                    statisticsUpdater1.updateFromStatisticsFunctionSerialiaze(req);
                    func.mergeFunction(tmpFunction);
                }
            }

        }
    }

    protected Serializable updateSeriealizeWithShare(Serializable ser) throws Exception {
        return updateSeriealizeWithShare(ser, null, false);
    }

    /**
     * Stores the state in the shared repository and returns the handle the repository gives back.
     * The state is returned unchanged when there is no shared repository or the store returns
     * null. For a global cache, the function's time range is attached. With steps, the stored
     * piece is also registered, and the step data is rebuilt when needed.
     */
    protected Serializable updateSeriealizeWithShare(Serializable ser, GlobalCacheComputationSteps computationSteps,
            boolean isFull) throws Exception {
        if (sharedRepository != null) {
            Serializable tmpSer;
            SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), ser);
            if (sharedRepository.isGlobalCache() && ser instanceof SearchDataComputationFunction) {

                SearchDataComputationFunction func = (SearchDataComputationFunction) ser;
                long startTime = func.getStartTime();
                long endTime = func.getEndTime();
                if (startTime > 0 && endTime > 0) {
                    req.setStartTime(startTime);
                    req.setEndTime(endTime);
                }
            }
            req.setFull(isFull);
            tmpSer = sharedRepository.addData(req);
            if (tmpSer != null) {
                if (computationSteps != null) {
                    computationSteps.addData(req);
                    if (computationSteps.isNeedToUpdateSteps()) {
                        tmpSer = computationSteps.updateStepsData(tmpSer);
                    }
                }
                ser = tmpSer;
            }
        }
        return ser;
    }

    /**
     * The result name and the inner result names are registered lower-cased, so
     * getDataModelByName, which lower-cases its argument, finds this model.
     */
    protected void updateName() {
        if (computationQuery != null) {
            setName(computationQuery.getComputationResultName());
            if (name != null && name.length() > 0) {
                namesToDataModels.put(name.toLowerCase(), this);
            }

            String[] names = computationQuery.getComputationInnerResultNames();
            if (names != null) {
                for (int i = 0; i < names.length; i++) {
                    if (names[i] != null && names[i].length() > 0) {
                        addInnerName(names[i]);
                        namesToDataModels.put(names[i].toLowerCase(), this);
                    }
                }
            }
        }
    }

    /**
     * Only top-level models with a query and a request repository create a shared repository;
     * inner models receive their parent's. The db kind lives under a per-index key. The file kind
     * lives under the computation group with the repository's file prefix, and is dropped when its
     * init fails. Read-only requests make it read-only, and reading starts from the same
     * repository.
     */
    protected void createSharedRepository() {
        if (!isInner() && computationQuery != null && getDataResult() != null && getDataResult().getRequest() != null
                && getDataResult().getRequest().getRepository() != null) {
            String key = "repository_" + index;
            if (SHARED_MEMORY_TYPE.equalsIgnoreCase("db")) {
                SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation/" + key, "");
                String path = getDataResult().getRequest().getRepository().getRepositoryPath(request);
                sharedRepository = new SearcComputationSharedRepository(path);
                sharedRepository.setGlobalCache(getDataResult().getRequest().isGlobalCache());
            } else if (SHARED_MEMORY_TYPE.equalsIgnoreCase("file")) {
                SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "");
                String path = getDataResult().getRequest().getRepository().getRepositoryPath(request);
                sharedRepository = new SearcComputationSharedFileRepository(path);
                sharedRepository.setGlobalCache(getDataResult().getRequest().isGlobalCache());
                sharedRepository.setPrefixName(getDataResult().getRequest().getRepository().getFilesPrefix());
                if (!sharedRepository.init()) {
                    sharedRepository = null;
                }
            }
            if (sharedRepository != null && getDataResult().getRequest().isReadOnly()) {
                sharedRepository.setReadOnly(true);
            }
            sharedReadRepository = sharedRepository;
        }
    }

    protected SearchResultDataModel getDataModelByName(String name) {
        if (namesToDataModels != null) {
            return (SearchResultDataModel) namesToDataModels.get(name.toLowerCase());
        }
        return null;
    }

    /**
     * Until a function produces a result, the output is the input model.
     */
    protected void createOutputModel() {
        outputModel = inputModel;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Ignored while paused, so a paused run keeps its inner models. Otherwise the output, an inner
     * model's input, every inner model and the thread pool are cancelled.
     */
    @Override
    public void cancel() {
        if (isPause()) {
            return;
        }
        setCancel(true);

        if (outputModel != null) {
            outputModel.cancel();
        }
        if (isInner() && inputModel != null) {
            inputModel.cancel();
        }
        if (!isInner()) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].cancel();
                    }
                }
            }
        }
        ThreadsUtilization tmpthreadsUtilization = threadsUtilization;
        if (tmpthreadsUtilization != null) {
            tmpthreadsUtilization.graceCancel();
        }
    }

    /**
     * Sets the pause flag. A completed model stops there; others pass the pause on to their inner
     * models, and the running loops see it through isAllowToRun.
     */
    @Override
    public void pause() {
        setPause(true);
        if (processState == 1) {
            return;
        }

        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].pause();
                    }
                }
            }
        }
    }

    /**
     * Clears the pause, and a paused model moves to state 3 so update continues from pauseInfo.
     * When pausing is not allowed, the state and pauseInfo are reset so the next update starts
     * over.
     */
    @Override
    public void resume() {
        setPause(false);
        isUpdated = false;
        if (processState == 2) {
            processState = 3;
        }
        if (!isAllowToPause()) {
            processState = 0;
            pauseInfo = null;
        }
        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].resume();
                    }
                }
            }
        }
    }

    @Override
    public void fulldispose() {
        dispose();
        if (inputModel != null) {
            inputModel.fulldispose();
            inputModel = null;
        }
    }

    @Override
    public void close() {

    }

    /**
     * Disposes the output, except for a paused inner model, which keeps it. Inner models are
     * cancelled and the pool is cancelled gracefully; the input model is left to fulldispose.
     */
    @Override
    public void dispose() {
        if (outputModel != null && (!isPause() || !isInner())) {
            outputModel.dispose();
        }

        if (innerModels != null) {
            SearchComputationDataModel[] tmpInnerModels = innerModels;
            if (tmpInnerModels != null) {
                for (int j = 0; j < tmpInnerModels.length; j++) {
                    if (tmpInnerModels[j] != null) {
                        tmpInnerModels[j].cancel();
                    }
                }
            }
        }

        ThreadsUtilization tmpthreadsUtilization = threadsUtilization;
        if (tmpthreadsUtilization != null) {
            tmpthreadsUtilization.graceCancel();
        }
    }

    @Override
    public long eventsCount() {
        return outputModel == null ? 0 : outputModel.eventsCount();
    }

    @Override
    public SearchDataModelRef getRef() {
        return outputModel == null ? null : outputModel.getRef();
    }

    @Override
    public String getType() {
        return outputModel == null ? null : outputModel.getType();
    }

    @Override
    public void goEnd() {
        if (outputModel != null) {
            outputModel.goEnd();
        }
    }

    @Override
    public void goStart() {
        if (outputModel != null) {
            outputModel.goStart();
        }
    }

    /**
     * Reports success whatever the output model does with the reference.
     */
    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        if (outputModel != null) {
            outputModel.goToRef(ref);
        }
        return true;
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        if (outputModel != null) {
            return outputModel.next(request);
        }
        return null;
    }

	@Override
	public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
		if (outputModel != null) {
			return outputModel.prev(request);
		}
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

	/**
	 * Returns a new meta object on every call.
	 */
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
	 * Builds a read repository over another repository's computation data, marked as a global
	 * cache being read. It uses the same kinds and paths as createSharedRepository, with
	 * keep-in-memory taken from the data result.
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

			SearcComputationSharedFileRepository rep1 = new SearcComputationSharedFileRepository(path);
			rep1.setKeepDataInMemory(isKeepResultsInMemory());
			result = rep1;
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
	 * Statistics are read from the request's cache repository, read-only when the request is.
	 */
	protected Object loadStatisticsResults() {
		if (statisticsRepository != null) {
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
			request.setReadOnly(getDataResult().getRequest().isReadOnly());
			return getDataResult().getRequest().getCacheRepository().loadData(request);
		}
		return null;
	}

	// Loads cached computation results from the external, local, gadget or global cache repositories
	protected Object loadCacheResults() {
		// Static models have nothing to load.
		if (isStatic()) {
			return null;
		}
		Object result = null;

		Object origResult = null;

		boolean isGlobalCache = false;
		ExternalSearchComputationDataModelTransformer transformer = null;
		// A request carrying an external data model gets a transformer, which is initialised at
		// the end with whatever was loaded.
		if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getExternalDataModel() != null) {
			transformer = new ExternalSearchComputationDataModelTransformer();
			transformer.setSearchDataResult(getDataResult());

		}
		if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getRepository() != null) {

			// A computation attached to the data result takes priority. Outside read-only global
			// caching it makes this model static: the request and shared repository become
			// read-only. A cached output model, cloned by default, or a simple output finished
			// later through updateSimpleOutput becomes the output. Under read-only global caching
			// it is kept as external state instead, and loading continues.
			SearchComputationSerialiaze compSer = getDataResult().getCacheComputation();
			if (compSer != null) {
				if (!isGlobalCacheReadOnly()) {
					setExternalSer(compSer);
					setStatic(true);
					getDataResult().getRequest().setReadOnly(true);
					sharedRepository.setReadOnly(true);
					if (PRINT_PERFORMANCE) {
						logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
					}

					if (getDataResult().getComputationOutputDataModel() != null) {
						setOutputStatic(true);
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cloneOutputDataModel", true)) {
							try {
								SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationOutputDataModel().clone();
								if (output != null) {
									output.setDataResult(getDataResult());
								}
								setOutputModel(output);
							} catch (Exception e) {

							}
						} else {
							setOutputModel(getDataResult().getComputationOutputDataModel());
						}

						if (PRINT_PERFORMANCE) {
							logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}
					} else if (getDataResult().getComputationSimpleOutputDataModel() != null) {
						setOutputStatic(true);
						try {
							SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationSimpleOutputDataModel().clone();
							if (output != null) {
								output.setDataResult(getDataResult());
							}
							setOutputModel(output);
						} catch (Exception e) {

						}
						updateSimpleOutput = true;
						if (PRINT_PERFORMANCE) {
							logPerfomance("load simple output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}

					}
					return null;
				}
				setExternalCacheRef((SearchDataModelRef) compSer.getDataRef());
				setExternalSer(compSer);
				if (PRINT_PERFORMANCE) {
					logPerfomance("load external global cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
				}

			} else {
				// Without an attached computation, a cached output or simple output still makes
				// the model static in the same way.
				if (getDataResult().getComputationOutputDataModel() != null && !isGlobalCacheReadOnly()) {
					setStatic(true);
					getDataResult().getRequest().setReadOnly(true);
					sharedRepository.setReadOnly(true);
					if (PRINT_PERFORMANCE) {
						logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
					}
					if (getDataResult().getComputationOutputDataModel() != null) {
						setOutputStatic(true);
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cloneOutputDataModel", true)) {
							try {
								SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationOutputDataModel().clone();
								if (output != null) {
									output.setDataResult(getDataResult());
								}
								setOutputModel(output);
							} catch (Exception e) {

							}
						} else {
							setOutputModel(getDataResult().getComputationOutputDataModel());
						}
						if (PRINT_PERFORMANCE) {
							logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}
					}
					return null;
				} else if (getDataResult().getComputationSimpleOutputDataModel() != null && !isGlobalCacheReadOnly()) {

					setStatic(true);
					getDataResult().getRequest().setReadOnly(true);
					sharedRepository.setReadOnly(true);
					if (PRINT_PERFORMANCE) {
						logPerfomance("load external cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
					}
					if (getDataResult().getComputationSimpleOutputDataModel() != null) {
						setOutputStatic(true);
						setOutputStatic(true);

						try {
							SearchResultDataModel output = (SearchResultDataModel) getDataResult().getComputationSimpleOutputDataModel().clone();
							if (output != null) {
								output.setDataResult(getDataResult());
							}
							setOutputModel(output);
						} catch (Exception e) {

						}
						updateSimpleOutput = true;
						if (PRINT_PERFORMANCE) {
							logPerfomance("load output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
						}
					}
					return null;
				}

			}

			// Loads the local computation object.
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
			request.setReadOnly(getDataResult().getRequest().isReadOnly());
			System.currentTimeMillis();

			result = getDataResult().getRequest().getRepository().loadData(request);

			long updateTime = -1;
			long reuseSearchTime = getDataResult().getRequest().getReuseSearchTime();
			if (result != null && PRINT_PERFORMANCE) {
				logPerfomance("load local cache performance " + getDataResult().getRequest().getRepository().getPath(), -1);
			}
			if (result != null) {

				// Reuse check, applied when now minus reuseSearchTime is after the local object's
				// update time. The local object is then dropped if the cache repository is newer
				// by more than the allowed difference, or the gadget repository by over a second.
				// For example, with the default 300,000 ms, a local write at T and a cache write
				// at T plus 400,000 ms drop it. The shared repository becomes writable.
				if (reuseSearchTime >= 0 && !getDataResult().getRequest().isGlobalCache()) {
					updateTime = getDataResult().getRequest().getRepository().getLastUpdateTime(request);
					boolean isTimeFrameMonitor = getDataResult().getRequest().isTimeFrameMonitor();
					// For time-frame monitors with a size limit, a largest file above
					// maxCacheSizePerDay sets updateTime to Long.MAX_VALUE, so the reuse check
					// never passes.
					if (isTimeFrameMonitor) {
						long maxCachePerDay = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.monitor.maxCacheSizePerDay", -1);
						if (maxCachePerDay >= 0) {
							long maxCachePerDayTimePeriod = Configuration.getInstance().getPropertiesManager()
									.getPropertyAsLong("complexQuery.globalCache.monitor.maxCacheSizePerDay.maxTimePeriod", -1);
							long size = getDataResult().getRequest().getRepository().getMaxFileSize(request, maxCachePerDayTimePeriod);
							if (size >= 0) {
								if (size > maxCachePerDay) {
									updateTime = Long.MAX_VALUE;
								}
							}
						}
					}

					if (System.currentTimeMillis() - reuseSearchTime > updateTime) {

						if (updateTime > 0 && getDataResult().getRequest().getCacheRepository() != null) {
							if (PRINT_PERFORMANCE) {
								logPerfomance("update by reuse time " + getDataResult().getRequest().getRepository().getPath(), -1);
							}
							boolean clearCurrent = false;
							long cacheTime = getDataResult().getRequest().getCacheRepository().getLastUpdateTime(request);
							if (getDataResult().getRequest().getGadgetRepository() != null) {
								long gadgetTime = getDataResult().getRequest().getGadgetRepository().getLastUpdateTime(request);
								if (gadgetTime >= 0 && ((gadgetTime - updateTime) > 1000)) {
									clearCurrent = true;
								}
							}

							long timeDiffGlobalCacheUse = TIME_DIFF_GLOBAL_CACHE_USE;
							// For time-frame monitors the allowed difference comes from
							// configuration, or equals reuseSearchTime when that setting is -1.
							if (isTimeFrameMonitor) {
								long monitorTimeDiff = Configuration.getInstance().getPropertiesManager()
										.getPropertyAsLong("complexQuery.globalCache.monitor.timeDiffForUseGlobalCache", -1);
								if (monitorTimeDiff >= 0) {
									timeDiffGlobalCacheUse = monitorTimeDiff;
								} else if (monitorTimeDiff == -1) {
									timeDiffGlobalCacheUse = reuseSearchTime;
								}
							}

							if (clearCurrent || (cacheTime >= 0 && (cacheTime - updateTime) > timeDiffGlobalCacheUse)) {

								origResult = result;

								result = null;
								if (PRINT_PERFORMANCE) {
									logPerfomance("update cache by reuse time " + getDataResult().getRequest().getCacheRepository().getPath(), -1);
								}
							}
						}
						if (sharedRepository != null && !getDataResult().getRequest().isGadgetDrillDownReadOnly()) {
							sharedRepository.setReadOnly(false);
						}
					}
				} else if (!getDataResult().getRequest().isGlobalCache()) {

					long startTime = -1;
					if (result instanceof SearchComputationSerialiaze) {
						startTime = ((SearchComputationSerialiaze) result).getStartTime();
					} else if (result instanceof MultiSearchComputationSerialiaze) {
						startTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
					}
					long step = getDataResult().getRequest().getComplexQuery().getCacheOverTimeStep();
					if (startTime != getDataResult().getRequest().getStartTime() && getDataResult().getRequest().getStartTime() > 0 && step > 0) {
						long startByStep = DateUtil.getStartTimeByStep(getDataResult().getRequest().getStartTime(), getDataResult().getRequest().getStartTime(), step, null);
						if (startByStep < startTime) {
							result = null;
							if (PRINT_PERFORMANCE) {
								logPerfomance("Local caching is different from query and cannot be used" + " cachingStartTime=" + new Date(startTime) + ",startTimeByStep=" + startByStep, -1);
							}
						}
					}
				}
			} else {
				if (reuseSearchTime >= 0 && sharedRepository != null) {
					sharedRepository.setReadOnly(false);
				}
			}
			// Fallback order: the gadget repository first, then the cache repository, read-only
			// except for global requests.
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
				// A found object is usable only if it starts no later than the request, unless the
				// request forces the global cache. Its repository then becomes the read
				// repository, and also the statistics repository when statistics are requested.
				// For the cache repository, its global computation is loaded with the request
				// temporarily set read-only and global; read-only is restored and global cleared
				// afterwards.
				if (result != null) {
					sharedRepository.setReadOnly(false);
					if (!isInner() && computationQuery != null && getDataResult() != null && getDataResult().getRequest() != null && rep != null) {

						long startTime = -1;
						if (result instanceof SearchComputationSerialiaze) {
							startTime = ((SearchComputationSerialiaze) result).getStartTime();
						} else if (result instanceof MultiSearchComputationSerialiaze) {
							startTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
						}
						if (startTime > getDataResult().getRequest().getStartTime() && !getDataResult().getRequest().isForceUseGlobalCacheOnly()) {
							result = null;
							if (PRINT_PERFORMANCE) {
								SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

								String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
								logPerfomance("global cache performance is out of time - cache time = " + new Date(startTime) + " , request startTime "
										+ new Date(getDataResult().getRequest().getStartTime()) + " , global cache path = " + path, -1);
							}
						} else {
							this.sharedReadRepository = buildRepository(rep);
							if (sharedReadRepository != null) {
								if (this.dataResult.getRequest().isStatistcsData()) {
									this.statisticsRepository = this.sharedReadRepository;

								}
								isGlobalCache = true;
								if (rep != null && result != null) {
									if (!isGadget) {
										// load global cache 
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
								}
							} else if (this.dataResult.getRequest().isStatistcsData()) {
								SearcComputationSharedRepository repository = buildRepository(rep);
								if (repository != null) {
									this.statisticsRepository = repository;
								}

							}

							if (PRINT_PERFORMANCE) {
								SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

								String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
								logPerfomance("create shared repository global cache for sharedReadRepository = " + sharedReadRepository + " , " + new Date(startTime)
										+ " , request startTime " + new Date(getDataResult().getRequest().getStartTime()) + " , global cache path = " + path, -1);
							}
						}
					}
				}
				if (result == null && origResult != null) {

					origResult = result;

				}
			} else {
				if (this.dataResult.getRequest().isStatistcsData() && getDataResult().getRequest().getCacheRepository() != null) {
					SearcComputationSharedRepository repository = buildRepository(getDataResult().getRequest().getCacheRepository());
					if (repository != null) {
						this.statisticsRepository = repository;
					}
				}
			}
		}
		performanceQuery = null;

		// A global object is unusable when the query step, bounded by the result step, is finer
		// than the cached step. Reading then switches back to this model's repository and nothing
		// is returned. For example, a 60,000 ms query step against a cached step of 3,600,000 ms.
		if (isGlobalCache) {

			long queryStep = this.computationQuery.getOveTimeStep();
			long dataResultStep = getDataResult().getResultStep();
			if (queryStep <= 0 || (queryStep > dataResultStep)) {
				queryStep = dataResultStep;
			}
			if (result instanceof SearchComputationSerialiaze) {
				SearchComputationSerialiaze ser = (SearchComputationSerialiaze) result;
				if (queryStep > 0 && ser.getStep() > 0 && queryStep < ser.getStep() && !getDataResult().getRequest().isGadgetDrillDown()) {
					sharedReadRepository = sharedRepository;
					if (PRINT_PERFORMANCE) {
						SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

						String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
						logPerfomance("global cache performance is out of step - cache step = " + ser.getStep() + " , result step " + queryStep + " , global cache path = " + path, -1);
					}

					return null;
				}
			} else if (result instanceof MultiSearchComputationSerialiaze) {
				MultiSearchComputationSerialiaze ser = (MultiSearchComputationSerialiaze) result;
				if (queryStep > 0 && ser.getStep() > 0 && queryStep < ser.getStep() && !getDataResult().getRequest().isGadgetDrillDown()) {
					sharedReadRepository = sharedRepository;
					SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");

					String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
					logPerfomance("global cache performance is out of step - cache step = " + ser.getStep() + " , result step " + queryStep + " , global cache path = " + path, -1);

					return null;
				}

			}

		}

		boolean monitorSearchDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("monitor.search.debug", false);

		if (monitorSearchDebug && Configuration.getInstance().isMaster()) {
			if (getDataResult() != null && getDataResult().getRequest() != null) {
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
						} else {
							if (result instanceof MultiSearchComputationSerialiaze) {
								MultiSearchComputationSerialiaze ser = (MultiSearchComputationSerialiaze) result;
								print.append(ser.getSourceToCache());

							}

						}
					}
				}
			}
		}

		// When nothing was loaded, the shared repository is made writable so the new run can store
		// its state.
		if (result == null) {
			if (sharedRepository != null && sharedRepository.isReadOnly()) {
				sharedRepository.setReadOnly(false);
			}
		}

		// The transformer is initialised with a fresh function and the loaded result. A
		// full-result transformer replaces the result with its own serialisation.
		if (transformer != null) {
			SearchDataComputationFunction function = createFunction();
			function.init();
			transformer.setFunction(function);
			transformer.setCacheResult(result);
			boolean initExternal = transformer.init();
			if (initExternal) {
				Object externalSer = transformer.getExternalSer();
				if (externalSer != null) {
					this.externalTransformer = transformer;
					if (externalTransformer.isFullResult()) {
						return externalSer;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Stores the final function state as the request's search result. Non-global requests also
	 * decide whether runFunction writes the output through doFinal: when writing to file is
	 * allowed and enabled, or for monitors keeping a basic output model.
	 */
	protected void storeComputationSearchResult(SearchComputationSerialiaze compSer) {
		if (getDataResult().getRequest().getRepository() != null && compSer != null) {
			if (getDataResult().getRequest() != null && getDataResult().getRequest().getCacheRep() != null && 
					getDataResult().getRequest().getCacheRep().isKeepOutputModel()) {
				updateOutputInCachRep = true;
			}
			SearchDataCacheRep cacheRep = new SearchDataCacheRep(compSer, getDataResult().getIndexResults());
			if (!getDataResult().getRequest().isGlobalCache()) {
				getDataResult().getRequest().getRepository().storeSearchComputationSer(cacheRep, getDataResult().getRequest());
				if (getDataResult().getRequest().isAllowRepRepWriteToFile() && Configuration.getInstance().getPropertiesManager().
						getPropertyAsBoolean("complexQuery.computation.output.write.enabled", true)) {
					saveOutputInCachRep = true;
				} else if (getDataResult().getRequest().getCacheRep() != null && getDataResult().getRequest().getCacheRep().isKeepBasicOutputModel() &&
						getDataResult().getRequest().isMonitor()) {
					saveOutputInCachRep = true;
				}
			}
		}
	}

	/**
	 * Used when there were no sources: only the index results are kept in the cache rep, for
	 * non-global requests that keep their output.
	 */
	protected void storeComputationSearchIndexResult() {
		if (getDataResult().getRequest().getRepository() != null && dataResult.getIndexResults() != null) {
			if (getDataResult().getRequest().getCacheRep() != null && getDataResult().getRequest().getCacheRep().isKeepOutputModel() && 
					!getDataResult().getRequest().isGlobalCache()) {
				updateOutputInCachRep = true;
				getDataResult().getRequest().getCacheRep().setIndexResults(dataResult.getIndexResults());
				if (getDataResult().getRequest().getCacheRep() != null && getDataResult().getRequest().getCacheRep().isKeepBasicOutputModel()) {
					saveOutputInCachRep = true;
				}
			}
		}
	}

	protected boolean isKeepResultsInMemory() {
		return dataResult.isKeepResultsInMemory();
	}

	/**
	 * Writes the computation object when caching is on, the request is not filtered by log ids and
	 * the shared repository is writable. The shared repository is flushed first, and nothing is
	 * written if it then reports failure. A successful write commits the shared repository and,
	 * for global caches within their time limit, marks the repository completed. A failed write in
	 * execute mode 4 sets the data result status to 2.
	 */
	protected void storeCacheResults(Serializable ser) {
		if (ser != null && cacheComputation) {
			if (getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getRepository() != null && 
					getDataResult().getRequest().getFilterLogsIds() == null && (sharedRepository == null || !sharedRepository.isReadOnly())) {
				if (sharedRepository != null) {
					sharedRepository.flush();
					if (sharedRepository.isFailed()) {
						return;
					}
				}
				SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
				request.setData(ser);
				boolean result = getDataResult().getRequest().getRepository().storeData(request);
				if (!result && getDataResult().getRequest().getExecuteMode() == 4) {
					dataResult.setStatus(2);
				} else {
					boolean shouldRunMaintenance = true;
					if (result && getDataResult().getRequest().isGlobalCache()) {
						boolean isPass = getDataResult().getRequest().isPassComplexLimitedTime();
						if (!isPass) {
							getDataResult().getRequest().getRepository().updateCompleted();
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
	}

	public boolean isInner() {
		return inner;
	}

	public void setInner(boolean inner) {
		this.inner = inner;
	}

	/**
	 * Creates one inner model per source, with that source's cached state, dropped for reindexed
	 * logs as in the single-source path. When the log split is enabled, each inner model gets a
	 * thread budget: the even share, raised to the source's share of matched events. For example,
	 * 10 threads over 4 sources give 2, and a source with 60 percent of the events gets 6.
	 */
	protected void updateInnerModels(SearchResultDataModel inputModel, String[] sources, MultiSearchComputationSerialiaze multiCache,
			MultiSearchComputationSerialiaze statisticsCache, long numEventsMatched, int numThreads, SearchDataComputationFunction mergeFunc) throws Exception {
		ArrayList list = new ArrayList();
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
		boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && 
				getDataResult().getRequest().isGlobalCache();
		for (int i = 0; i < sources.length; i++) {
			String source = sources[i];
			SearchResultDataModel innerInputModel = inputModel.createModelBySource(source);
			if (innerInputModel != null) {
				SearchComputationSerialiaze computationSer = multiCache == null ? null : (SearchComputationSerialiaze) multiCache.getSourceCache(source);
				SearchComputationSerialiaze statisticsSer = statisticsCache == null ? null : (SearchComputationSerialiaze) statisticsCache.getSourceCache(source);
				if (isGlobalCache && IGNORE_INDEX_CREATE_TIME || 
						dataResult.getIndexResults() == null || !dataResult.getIndexResults().isLogReindex(source)) {
					if (multiCache != null && PRINT_PERFORMANCE && PRINT_PERFORMANCE_MIN_TIME == -2L && multiCache != null) {
						logPerfomance("Create Source computation for source : " + source + " with computation " + computationSer, -1L);
					}
				} else {
					if (PRINT_PERFORMANCE) {
						logPerfomance("Set computationSer to NULL due to isLogReindex", -1L);
					}
					computationSer = null;
				}
				SearchComputationDataModel innerModel = createInnerSearchComputationDataModel(source, computationSer, 
						statisticsSer, innerInputModel, mergeFunc);
				if (innerModel != null) {
					if (numOfThreadsPerInner > 0) {
						double sourceNumEvents = dataResult.getIndexResults().getNumberOfEventsMatchedBySource(source);
						if (sourceNumEvents > 0 && numEventsMatched > 0) {
							double threadPerSource = (sourceNumEvents / numEventsMatched) * (numThreads);
							if (threadPerSource > numOfThreadsPerInner) {
								numOfThreadsPerInner = (int)threadPerSource;
							}
						}
						innerModel.setMaxThreadsPerInner(numOfThreadsPerInner);
					}
					list.add(innerModel);
				}
			}
		}
		innerModels = (SearchComputationDataModel[]) list.toArray(new SearchComputationDataModel[list.size()]);
	}

	// Splits the matched block range of a single log into inner models, one per block step.
	protected void updateLogInnerModels(SearchResultDataModel inputModel, String source, SearchComputationSerialiaze computationSer,
			SearchComputationSerialiaze statisticsSer, long numEventsMatched, int numThreads, 
			SearchDataComputationFunction mergeFunc) throws Exception {
		// Without a thread budget, the model takes numThreads, or COMPLEX_THREAD_COUNT when that
		// is not positive.
		ArrayList list = new ArrayList();
		if (getMaxThreadsPerInner() <= 0) {
			if (numThreads <= 0) {
				numThreads = COMPLEX_THREAD_COUNT;
			}
			setMaxThreadsPerInner(numThreads);
		}
		IndexSearchResults searchResults = dataResult.getIndexResults();
		searchResults.getLogDocScores(source);
		// serBlock is the block of the stored reference. Intervals from that block on count toward
		// freq and the block range, so only data after the cached state is split.
		Object serObjectRef = computationSer == null ? null : computationSer.getDataRef();
		DataReference serDataRef = serObjectRef == null ? null : inputModel.getDataReferenceBySource(source, serObjectRef);
		SearchResult searchResult = searchResults.getSearchResult(source);
		if (searchResult instanceof LogSearchResult) {
			LogSearchResult logSearchResult = (LogSearchResult)searchResult;
			LogSearchResult[] overTimeResults = logSearchResult.getResultsOverTime();
			long serBlock = -1L;
			if (serDataRef instanceof StoreFileDataReference) {
				serBlock = ((StoreFileDataReference)serDataRef).getBlockId();
			}
			long minBlock = -1L;
			long maxBlock = -1L;
			int lbmDataVersion = -1;
			long freq = 0L;
			for (int i = 0; i < overTimeResults.length; i++) {
				DataReference ref = overTimeResults[i].getStartRef();
				if (!(ref instanceof StoreFileDataReference)) {
					return;
				}
				long block = ((StoreFileDataReference)ref).getBlockId();
				if (block < 0) {
					return;
				}
				lbmDataVersion = ((StoreFileDataReference)ref).getLbmDataVersion();
				
				if (block >= serBlock) {
					freq += (overTimeResults[i].getSearchTermFrequency());
					if (minBlock == -1 || block < minBlock) {
						minBlock = block;
					}
					if (maxBlock == -1 || block > maxBlock) {
						maxBlock = block;
					}
				} else if (minBlock == -1) {
					minBlock = serBlock;
					maxBlock = minBlock;
				}
				
				ref = overTimeResults[i].getEndRef();
				if (!(ref instanceof StoreFileDataReference)) {
					return;
				}
				long endRefBlock = ((StoreFileDataReference)ref).getBlockId();
				if (endRefBlock < 0) {
					return;
				}
				lbmDataVersion = ((StoreFileDataReference)ref).getLbmDataVersion();
				if (endRefBlock >= serBlock) {
					if (minBlock == -1 || endRefBlock < minBlock) {
						minBlock = endRefBlock;
					}
					if (maxBlock == -1 || endRefBlock > maxBlock) {
						maxBlock = endRefBlock;
					}
				} else if (minBlock == -1) {
					minBlock = serBlock;
					maxBlock = minBlock;
				}
			}
			// Range count is the events to split divided by MIN_EVENTS_TO_SPLIT, capped by the
			// thread budget, and at least 1; the blocks are split into equal steps. For example,
			// 50,000 events, a minimum of 1000 and a budget of 10 give 10 ranges. Blocks 0 to 99
			// then give step 10, with ranges starting at 0, 10, up to 90, the last one open-ended.
			long splitEvents = serBlock<= 0 ? numEventsMatched : freq;
			splitEvents = splitEvents / MIN_EVENTS_TO_SPLIT;
			int sourcesNum = splitEvents < getMaxThreadsPerInner() ? (int)splitEvents : getMaxThreadsPerInner();
			if (sourcesNum < 1) {
				sourcesNum = 1;
			}
			if (minBlock >= 0 && maxBlock >= minBlock) {
				long diff = maxBlock - minBlock;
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
					SearchResultDataModel innerInputModel = inputModel.createModelBySource(source, 
							startRef, endRef);
					if (innerInputModel == null) {
						return;
					}
					// Only the first range gets the cached state. Each range uses a
					// cache-over-time function and is numbered from 1, and the next range starts
					// at the previous end block, event 0.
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
			innerModels = (SearchComputationDataModel[]) list.toArray(new SearchComputationDataModel[list.size()]);
		}
	}

	/**
	 * Queues inner models for the pool. Models whose source maps to an XplgNode are grouped into
	 * one proxy model per enabled node, and models of disabled nodes are not queued. The thread
	 * count is capped by the number of inner models.
	 */
	protected ThreadsUtilization createThreadsUtilization(boolean useCache, int numThreads) {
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
			Iterator<Map.Entry<XplgNode,List<SearchComputationDataModel>>> it = xplgNodesInnerModels.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<XplgNode,List<SearchComputationDataModel>> entry = it.next();
				XplgNode xplgNode = entry.getKey();
				if (!xplgNode.isEnabled()) {
					continue;
				}
				List<SearchComputationDataModel> xplgNodeDataModels = entry.getValue();
				ProxySearchComputationDataModel proxyDataModel = createProxySearchComputationDataModel(xplgNode, xplgNodeDataModels);
				proxyDataModel.setProxyCache(useCache);
				q.push(proxyDataModel, queueId);
			}
		}
		numThreads = Math.min(numThreads, innerModels.length);
		ThreadsResourceRequest request = new ThreadsResourceRequest("ComplexSearchComputationType", numThreads);
		request.setAllocateAllResources(true);
		ThreadsUtilization threadsUtilization = new ThreadsUtilization(request, q);
		return threadsUtilization;
	}

	/**
	 * Pool entry point for inner models: init, then update.
	 */
	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		init();
		update();
	}

	@Override
	public void stop() {
		cancel();
	}

	public SearchComputationSerialiaze getComputationSer() {
		return computationSer;
	}

	public void setComputationSer(SearchComputationSerialiaze computationSer) {
		this.computationSer = computationSer;
	}

	public SearchComputationSerialiaze getStatisticsSer() {
		return statisticsSer;
	}

	public void setStatisticsSer(SearchComputationSerialiaze statisticsSer) {
		this.statisticsSer = statisticsSer;
	}

	public SearchDataComputationFunction getFunction() {
		return function;
	}

	public void setFunction(SearchDataComputationFunction function) {
		this.function = function;
	}

	public String getInputModelSource() {
		return inputModelSource;
	}

	public void setInputModelSource(String inputModelSource) {
		this.inputModelSource = inputModelSource;
	}

	public long getProcessEventsCount() {
		return processEventsCount;
	}

	public void setProcessEventsCount(long processEventsCount) {
		this.processEventsCount = processEventsCount;
	}

	public long getIndexEventsCount() {
		return indexEventsCount;
	}
	
	public boolean isStatic() {
		return isStatic;
	}

	public void setStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}

	public boolean isIgnoreCheckOverTimeFunction() {
		return ignoreCheckOverTimeFunction;
	}

	public void setIgnoreCheckOverTimeFunction(boolean ignoreCheckOverTimeFunction) {
		this.ignoreCheckOverTimeFunction = ignoreCheckOverTimeFunction;
	}

	public SearchComputationSerialiaze getExternalSer() {
		return externalSer;
	}

	public void setExternalSer(SearchComputationSerialiaze externalSer) {
		this.externalSer = externalSer;
	}

	public void setIndexEventsCount(long indexEventsCount) {
		this.indexEventsCount = indexEventsCount;
	}

	/**
	 * Builds the progress text. With an index search percentage p already done, the events fill
	 * the remaining share: p plus count times (100 minus p) over the total. For example, p 40 with
	 * 500 of 1000 events gives 70 percent; p 0 gives 50 percent. Above 100 percent the text
	 * reports new data instead.
	 */
	public String getCurrentStatus(long count, long totalEvents, double startedPercentage) {
		double indexSearchPercentage = 0;
		if (dataResult != null && dataResult.getIndexResults() != null) {
			indexSearchPercentage = dataResult.getIndexResults().getIndexSearchStatusPercentage();
		}
		double started = indexSearchPercentage > 0 ? indexSearchPercentage : 0;
		started += (startedPercentage > 0 ? startedPercentage : 0);
		double d = started > 0 ? started + ((count) * (100 - started) / totalEvents) : ((count) * 100.0) / totalEvents;
		if (d <= 100) {
			return "Processing complex query (completed " + decFormat.format(d) + "%)";
		} else {
			return "Procesing new data for complex query";
		}
	}

	/**
	 * Job status while inner models run. With a known event total, the processed events of inner
	 * models, and of their own inner models, are summed, each capped at its own total. Otherwise
	 * completed inner models are counted against the number of inner models.
	 */
	@Override
	public String getCurrentStatus() {
		SearchComputationDataModel[] innerModels = this.innerModels;
		if (innerModels != null) {
			long count = 0;
			long totalEvents = indexEventsCount > 0 ? indexEventsCount : innerModels.length;
			for (int i = 0; i < innerModels.length; i++) {
				SearchComputationDataModel scdm = innerModels[i];
				if (indexEventsCount > 0) {
					if (scdm.innerModels != null) {
						for (int j = 0; j < scdm.innerModels.length; j++) {
							SearchComputationDataModel innerScdm = scdm.innerModels[j];
							long total = innerScdm.getIndexEventsCount();
							long innerCount = innerScdm.getProcessEventsCount();
							if (total > 0) {
								if (innerCount > total) {
									innerCount = total;
								}
								count += innerCount;
							}
						}
					} else {
						long total = scdm.getIndexEventsCount();
						long innerCount = scdm.getProcessEventsCount();
						if (total > 0) {
							if (innerCount > total) {
								innerCount = total;
							}
							count += innerCount;
						}
					}
				} else {
					if (scdm.getProcessState() == 1) {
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

	public SearchComputationColumnInfo[] getUseOutputColumns() {
		return useOutputColumns;
	}

	public void setUseOutputColumns(SearchComputationColumnInfo[] useOutputColumns) {
		this.useOutputColumns = useOutputColumns;
	}

	public boolean isConvertOutputOverTimeToTable() {
		return convertOutputOverTimeToTable;
	}

	public void setConvertOutputOverTimeToTable(boolean convertOutputOverTimeToTable) {
		this.convertOutputOverTimeToTable = convertOutputOverTimeToTable;
	}

	/**
	 * Shallow copy through the superclass; returns null when that fails.
	 */
	@Override
	public Object clone() {
		SearchComputationDataModel result = null;
		try {
			result = (SearchComputationDataModel)super.clone();
		} catch (Exception e) {
		}
		return result;
	}

	public SearchDataComputationFunction getParentFunction() {
		return parentFunction;
	}

	public void setParentFunction(SearchDataComputationFunction parentFunction) {
		this.parentFunction = parentFunction;
	}

	public boolean isProxyCache() {
		return isProxyCache;
	}

	public void setProxyCache(boolean isProxyCache) {
		this.isProxyCache = isProxyCache;
	}

	public boolean isForceUseCache() {
		return forceUseCache;
	}

    public void setForceUseCache(boolean forceUseCache) {
        this.forceUseCache = forceUseCache;
    }

    public int getMaxThreadsPerInner() {
        return maxThreadsPerInner;
    }

    public void setMaxThreadsPerInner(int maxThreadsPerInner) {
        this.maxThreadsPerInner = maxThreadsPerInner;
    }

    /**
     * An inner model's log may be split only when it has a positive thread budget.
     */
    public boolean isAllowSplitInner() {
        return getMaxThreadsPerInner() > 0;
    }

    public boolean isMultiInner() {
        return multiInner;
    }

    public void setMultiInner(boolean multiInner) {
        this.multiInner = multiInner;
    }

    public boolean isUseCacheFunction() {
        return useCacheFunction;
    }

    public void setUseCacheFunction(boolean useCacheFunction) {
        this.useCacheFunction = useCacheFunction;
    }

    public SearchDataComputationFunction getCacheFunction() {
        return cacheFunction;
    }

    public void setCacheFunction(SearchDataComputationFunction cacheFunction) {
        this.cacheFunction = cacheFunction;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    /**
     * Paused either by the flag or by a saved paused state.
     */
    @Override
    public boolean isPause() {
        return isPause || processState == 2;
    }

    /**
     * A run continues unless pausing is allowed and a pause is in effect.
     */
    public boolean isAllowToRun() {
        return !isAllowToPause() || !isPause();
    }

    public boolean isResume() {
        return processState == 3;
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

    public void setAllowToPause(boolean allowToPause) {
        this.allowToPause = allowToPause;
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
     * Downstream computations may cache through this model only when the last run allowed output
     * caching.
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
     * Loads a stored global computation from a repository into a cache-over-time function. The
     * repository becomes the read repository, and each per-source state, or the single state, is
     * merged through updateMemoryCache. Errors are logged.
     */
    public void updateMemoryCacheRepository(SearchDataRequest dataREquest, SearchDataRepository searchDataRepository) {

        try {

            SearchDataComputationFunction func = createFunction();

            SearchCacheOverTimeComputationFunction cacheFunc = null;

            if (func != null) {

                if (!func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()) {

                    SearchDataComputationFunction f = (SearchDataComputationFunction) func.clone();
                    f.init();

                    cacheFunc = new SearchCacheOverTimeComputationFunction();
                    cacheFunc.setDelegateFunction(f);
                    cacheFunc.setDataResult(getDataResult());
                    cacheFunc.initCache();
                }

                func = cacheFunc;
            }

            if (func != null) {

                SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
                request.setReadOnly(true);
                Serializable ser = searchDataRepository.loadData(request);

                if (ser == null) {
                    return;
                }

                SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
                String path = searchDataRepository.getRepositoryPath(req);
                SearcComputationSharedFileRepository fileRep = new SearcComputationSharedFileRepository(path);
                sharedReadRepository = fileRep;
                sharedReadRepository.setGlobalCache(true);
                sharedReadRepository.setReadingGlobalCache(true);
                sharedReadRepository.setPrefixName(searchDataRepository.getFilesPrefix());
                fileRep.setKeepDataInMemory(isKeepResultsInMemory());

                if (!sharedReadRepository.init()) {
                    sharedReadRepository = null;
                }

                setSharedReadRepository(sharedReadRepository);

                if (ser instanceof MultiSearchComputationSerialiaze) {

                    MultiSearchComputationSerialiaze multiSer = (MultiSearchComputationSerialiaze) ser;

                    HashMap map = multiSer.getSourceToCache();
                    if (map != null) {

                        Iterator iterator = map.values().iterator();

                        while (iterator.hasNext()) {
                            Serializable innerSer = (Serializable) iterator.next();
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

            //Update cache
            Serializable ser = func != null ? func.getFunctionSerialiaze() : null;
            if (ser != null) {
                SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
                tmpComputationSer.setData(ser);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Failed to update memory cachh repository " + computationQuery.getComputationTerm(), e);
        }

    }

    /**
     * Merges stored state into func, piece by piece for multi-piece state, with a limit check
     * before each piece. A piece that cannot be read stops the load.
     */
    protected void updateMemoryCache(Serializable ser, SearchDataComputationFunction func, String inputSource) throws Exception {

        if (ser == null || func == null) {
            return;
        }

        long verifyCounter = 0;

        long verifyNumber = INSTANCES_MAX_NUMBER > 0 ? (long) ((double) INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;
        long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0 ? INSTANCES_MAX_NUMBER + (long) ((double) INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;
        long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) ((double) maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;

        if (maxMemoryOverFlow > 0) {
            if (MEMORY_VERIFY_COUNT > 0 && (verifyNumber <= 0 || MEMORY_VERIFY_COUNT < verifyNumber)) {
                verifyNumber = MEMORY_VERIFY_COUNT;
            }
        } else {
            if (overFlowTruncateNumber <= 0) {
                verifyNumber = -1;
            }
        }

        long totalMerge = 0;
        long totalLoad = 0;

        if (ser instanceof SearcComputationSharedMultiMeta) {

            int count = 0;

            ((SearcComputationSharedMultiMeta) ser).getSize();

            boolean firstRead = true;
            SearchDataComputationFunction delegateFunction = (SearchDataComputationFunction) func.clone();

            long startTime = -1;
            long endTime = -1;

            Iterator iterator = ((SearcComputationSharedMultiMeta) ser).getMultiMetaIterator();

            while (iterator.hasNext()) {

                long instancesNumber = func.getNumberOfInstances();
                long memorySize = -1;

                long memoryToFlushSize = -1;

                boolean memoryOverFlow = false;
                boolean memoryFlushOverFlow = false;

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

                // When the instance cap is disabled, overFlowTruncateNumber is -1, and only memory
                // overflow can make this true.
                boolean doTruncate = (overFlowTruncateNumber > 0 && instancesNumber > overFlowTruncateNumber) || memoryOverFlow;

                if (doTruncate || memoryFlushOverFlow) {

                    ser = func.getFunctionSerialiaze();

                    if (ser != null) {

                        long start = System.currentTimeMillis();

                        ser = updateSeriealizeWithShare(ser);

                        totalMerge += System.currentTimeMillis() - start;

                        if (ser != null) {
                            func.clearAfterDump();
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

                if (sharedReadRepository.isGlobalCache() && startTime > 0 && iterSer instanceof SearcComputationSharedMeta) {
                    SearcComputationSharedMeta meta = (SearcComputationSharedMeta) iterSer;
                    if (meta.getStartTime() > 0) {
                        if ((meta.getEndTime() <= startTime && meta.getStartTime() < startTime) || meta.getStartTime() >= endTime) {
                            continue;
                        }
                    }
                }

                long start = System.currentTimeMillis();

                ser = sharedReadRepository.getData(inputSource, iterSer);

                totalLoad += System.currentTimeMillis() - start;

                if (ser == null) {
                    return;
                }

                SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction.clone();

                start = System.currentTimeMillis();
                tmpFunction.updateFromFunctionSerialiaze(ser);
                totalMerge += System.currentTimeMillis() - start;

                start = System.currentTimeMillis();
                func.mergeFunction(tmpFunction);
                totalMerge += System.currentTimeMillis() - start;

            }


        } else {

            if (ser != null) {
                long start = System.currentTimeMillis();
                ser = sharedReadRepository.getData(inputSource, ser);
                totalLoad += System.currentTimeMillis() - start;
            }

            if (ser != null) {
                long start = System.currentTimeMillis();
                func.updateFromFunctionSerialiaze(ser);
                totalMerge += System.currentTimeMillis() - start;
            }

        }
    }


    public SearchDataModelRef getExternalCacheRef() {
        return externalCacheRef;
    }

    public void setExternalCacheRef(SearchDataModelRef externalCacheRef) {
        this.externalCacheRef = externalCacheRef;
    }

    /**
     * True when the request asks to read the global cache only.
     */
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
     * Time-frame support follows the query when there is one, and the superclass otherwise.
     */
    @Override
    public boolean isSupportTimeFrames() {
        if (computationQuery != null) {
            boolean result = computationQuery.isSupportTimeFrames();
            return result;
        }
        return super.isSupportTimeFrames();
    }
}
