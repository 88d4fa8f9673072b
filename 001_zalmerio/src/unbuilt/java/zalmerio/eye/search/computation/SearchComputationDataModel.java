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

/**
 * Computation model over search results: it builds a computation function from a complex query,
 * runs it over an input model (possibly another computation model, updated first), and can pause
 * and resume through processState and pauseInfo.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

    /**
     * State kept when a run is paused, read back on resume: whether the cache path was used, the
     * function to continue or clone, and a thread count where -1 means unset.
     */
    public static class PauseInfo {
        boolean useCache = false;
        SearchDataComputationFunction func = null;
        int numThreads = -1;
    }

    private static final long serialVersionUID = 5149137165073274765L;

    /**
     * The limits below are read from configuration once per instance. A value of -1 is the default
     * for the "max" settings.
     */
    protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.instances.max", -1);
    protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);
    protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1);
    protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.max", -1);
    protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.flush.max", -1);
    protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);
    protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.memory.max.percent", 1);
    protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);

    protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.threadsCount", 5);
    protected double COMPLEX_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.computation.threadsCountPerCpu", 1);

    protected int COMPLEX_SEARCH_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.threadsCount", 10);
    protected double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsDouble("complexQuery.computation.search.threadsCountPerCpu", 2);

    protected int MIN_EVENTS_TO_SPLIT = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);
    protected boolean EVENTS_TO_SPLIT_SEARCH_ONLY = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.eventsToSplitSearchOnly", true);
    protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager()
            .getProperty("complexQuery.computation.search.sharedMemoryType", "");

    protected boolean CHECK_FOR_ALLOW_OUTPUT_CACHE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.search.checkForAllowOutputCache", true);

    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);
    protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);
    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);

    protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.printPerformance.minTime", -1);
    /**
     * Performance printing is on when either a minimum time is configured (0 or more) or the
     * boolean flag is set. With a minimum time, logPerfomance skips shorter runs.
     */
    protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0
            || Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.printPerformance", false);

    protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);
    /**
     * Default is 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsLong("complexQuery.globalCache.timeDiffForUseGlobalCache", 5 * 60 * 1000);

    protected final boolean MONITOR_GO_TO_END = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.monitor.goToEnd", true);
    protected final boolean GLOBAL_CACHE_STEPS_ENABLED = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.globalCache.multiSteps.enabled", false);
    protected final boolean GLOBAL_CACHE_STEPS_READ = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.globalCache.multiSteps.read", true);
    protected final boolean KEEP_FUNCTION_LAST_REF_MAIN_DATA = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("complexQuery.computation.function.lastRef.keepInMainData", true);

    public static final String REPOSITORY_GROUP = "computation";
    public static final String REPOSITORY_KEY = "obj";
    /**
     * Values of processState. update() returns at once on COMPLETED_STATE, and RESUME_STATE with
     * pauseInfo set takes the resume path.
     */
    protected static final int NO_STATE = 0;
    protected static final int COMPLETED_STATE = 1;
    protected static final int PAUSED_STATE = 2;
    protected static final int RESUME_STATE = 3;
    public static final String SHARED_MEMORY_DB_TYPE = "db";
    public static final String SHARED_MEMORY_FILE_TYPE = "file";

    protected boolean useProxySearchComputationDataModel = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("zalmerio.eye.search.computation.useProxySearchComputationDataModel", true);

    public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);
    protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
    /**
     * The transient fields are not serialized, so after deserialization they are null or false
     * until set again.
     */
    protected transient ComputationComplexQuery computationQuery = null;
    protected transient SearchResultDataModel inputModel = null;
    protected transient SearchResultDataModel outputModel = null;
    protected transient HashMap namesToDataModels = null;
    protected transient SearchComputationColumnInfo[] useOutputColumns = null;
    protected transient SearchDataComputationFunction function = null;
    protected transient SearchDataComputationFunction parentFunction = null;
    protected transient SearchDataComputationFunction cacheFunction = null;

    protected transient SearchDataComputationFunction mergeFunction = null;
    protected boolean isUpdated = false;
    protected SearchComputationSerialiaze computationSer = null;
    protected boolean inner = false;
    protected boolean multiInner = false;
    protected transient ThreadsUtilization threadsUtilization;

    protected transient SearchComputationDataModel[] innerModels = null;
    protected String inputModelSource = null;

    protected long processEventsCount = 0;
    protected long indexEventsCount = -1;
    protected boolean convertOutputOverTimeToTable = false;
    protected boolean isStatic = false;
    protected boolean isOutputStatic = false;
    protected boolean ignoreCheckOverTimeFunction = false;

    protected SearchComputationSerialiaze externalSer = null;
    protected SearchComputationSerialiaze statisticsSer = null;
    protected boolean isProxyCache = false;
    protected boolean forceUseCache = false;
    protected int maxThreadsPerInner = -1;

    protected boolean useCacheFunction = false;
    protected SearcComputationSharedRepository sharedRepository = null;
    protected SearcComputationSharedRepository sharedReadRepository = null;
    protected SearcComputationSharedRepository statisticsRepository = null;
    protected int index = 0;
    protected int processState = 0;
    protected transient PauseInfo pauseInfo = null;
    protected boolean allowToPause = true;
    protected boolean dataChanged = true;
    protected long maxMemory = -1;
    protected boolean allowOutputCache = false;
    protected String performanceQuery = null;
    protected transient SearchDataModelRef externalCacheRef = null;
    protected transient boolean updateOutputInCachRep = false;
    protected transient boolean saveOutputInCachRep = false;
    protected boolean useCacheModel = false;
    protected transient boolean updateSimpleOutput = false;
    protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

    /**
     * The order matters: the output model is created before the name is updated and the shared
     * repository is set up.
     */
    public void init() {
        createOutputModel();
        updateName();
        createSharedRepository();
    }

    /**
     * Builds an inner model that shares this model's result, resources, name map, CPU limit and
     * repositories, but has its own JobStatus. Returns null when the query creates no model, and
     * callers must handle that.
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
            // Nested inner models all point at the top-level function, because an inner model
            // passes on its inherited parentFunction instead of its own function.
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
     * Unlike createInnerSearchComputationDataModel, this does not copy the repositories,
     * serializers, transformer or merge function. The parent function is always this model's own
     * function.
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
     * Builds the info string once and caches it. An empty string marks that no query string was
     * available, so later calls return null without building it again. If the result or request is
     * still null, nothing is cached and a later call tries again.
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
                    // Counts as using a previous model when the cache repository holds either a
                    // search model or an output model.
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

        // A non-empty cached string is returned. The empty-string marker is returned as null.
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
     * Writes an audit event only when performance info exists. When a minimum time is set, runs
     * faster than it are not logged. For example, with minTime 500, a 300 ms run is dropped.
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
     * Does nothing while paused. isUpdated is set before the completed check, so a completed model
     * still reports itself as updated. This lets a parent skip updating it again.
     */
    public void update() throws Exception {
        if (isPause()) {
            return;
        }
        isUpdated = true;
        if (processState == COMPLETED_STATE) {
            return;
        }

        if (processState == RESUME_STATE && pauseInfo != null) {

            // Inner models, and models whose cache function is over time, get a fresh initialized
            // function on resume rather than reusing the old one.
            if (isInner() || (cacheFunction != null && cacheFunction instanceof SearchCacheOverTimeComputationFunction)) {
                function = createFunction();
                function.init();
            }
            SearchDataComputationFunction func = function;
            // For a top-level model without a cache function, the paused function is cloned when
            // the cache was used, and otherwise resumed in place. A cache function that is not
            // over time is cloned so the cached instance itself is not run.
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

            // Nothing runs without a computation query, and nothing runs when preUpdate produced
            // no function.
            if (computationQuery != null) {
                preUpdate();
                if (function != null) {
                    try {
                        SearchResultDataModel inputModel = getInputModel();

                        // When the input is itself a computation model, it is told which group
                        // columns this query needs. It is updated first, with over-time output
                        // converted to a table, but only if it has not been updated yet.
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
                        // Top-level models run a clone so the prepared function stays untouched.
                        // Inner models run their own function directly.
                        runFunction(isInner() ? function : (SearchDataComputationFunction) function.clone());
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("Run full complex query", System.currentTimeMillis() - time);
                        }
                    } finally {

                        // release the shared repositories in the background once processing completed
                        if (sharedRepository != null && !isInner() && processState == COMPLETED_STATE) {
                            final SearcComputationSharedRepository sharedRepositoryFinal = sharedRepository;
                            // The read repository is passed on only when it is a separate object,
                            // so a shared instance is not disposed twice.
                            final SearcComputationSharedRepository sharedRepositoryReadFinal = sharedReadRepository != sharedRepository ? sharedReadRepository : null;

                            // Disposal runs on the general cache thread pool, so update() does not
                            // wait for it.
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
     * The input model must be resolved before the function is created, because createFunction
     * reads getInputModel().
     */
    public void preUpdate() throws Exception {
        updateInputModel();
        function = createFunction();
        if (function != null) {
            updateTimeFramesIfNeeded();
        }
    }

    /**
     * When the query uses time frames, the request has no time frame info, and the input supports
     * time frames, a function is created and initialized here. It is only created for its side
     * effects in init(), and this model's function field is not changed.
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

    protected SearchDataComputationFunction createFunction() {
        SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationQuery, getInputModel(), getDataResult(), getCpuLimit(), parentFunction);
        return function;
    }

    /**
     * Picks the single input model the query's group columns refer to. A named column must match
     * an entry in namesToDataModels, or an IllegalArgumentException is thrown. Two different named
     * results also throw. A column with no result name falls back to the current inputModel and
     * replaces any model chosen earlier. With no columns, the input model is left as it is.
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
                    // This reads inputModel.getName(), which assumes inputModel is non-null for a
                    // column with no result name.
                    resultModelName = inputModel.getName() == null ? "" : inputModel.getName();
                }
            }
            if (dataModel != null) {
                setInputModel(dataModel);
            }

        }
    }

}
