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

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer,JobStatusHandler
{
	
	/**
	 * Snapshot taken at pause time; update() in RESUME_STATE reads useCache and func from it to
	 * decide whether to clone or continue the paused function.
	 */
	public static class PauseInfo{
		boolean useCache;
		SearchDataComputationFunction func = null;
		int numThreads = -1;
	}
	private static final long serialVersionUID = 5149137165073274765L;
	protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.instances.max", -1);
	protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);
	protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1);
	protected final long MEMORY_MAX_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.max", -1);
	protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.flush.max", -1);
	protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);
	protected final double MEMORY_MAX_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.max.percent", 1);
	protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);
	protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.threadsCount", 5);
	protected double COMPLEX_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.threadsCountPerCpu", 1);
	protected int COMPLEX_SEARCH_THREAD_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.threadsCount", 10);
	protected double COMPLEX_SEARCH_THREAD_PER_CPU_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.threadsCountPerCpu", 2);
	protected int MIN_EVENTS_TO_SPLIT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);
	protected boolean EVENTS_TO_SPLIT_SEARCH_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.eventsToSplitSearchOnly", true);
	protected String SHARED_MEMORY_TYPE = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.sharedMemoryType", "");
	protected boolean CHECK_FOR_ALLOW_OUTPUT_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.checkForAllowOutputCache", true);
	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);
	protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);
	protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);
	protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.printPerformance.minTime", -1);
	/**
	 * A non-negative minimum time turns performance printing on by itself; otherwise the boolean
	 * property decides.
	 */
	protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance",false);
	protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);
	protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.timeDiffForUseGlobalCache", 300000);
	protected final boolean MONITOR_GO_TO_END = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitor.goToEnd", true);
	protected final boolean MONITOR_ONLY_GO_TO_END = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitorOnly.goToEnd", true);
	protected final boolean GLOBAL_CACHE_STEPS_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.multiSteps.enabled", false);
	protected final boolean GLOBAL_CACHE_STEPS_READ = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.multiSteps.read", true);
	protected final boolean KEEP_FUNCTION_LAST_REF_MAIN_DATA = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.function.lastRef.keepInMainData", true);
	public static final String REPOSITORY_GROUP = "computation";
	public static final String REPOSITORY_KEY = "obj";
	protected static final int NO_STATE = 0;
	protected static final int COMPLETED_STATE = 1;
	protected static final int PAUSED_STATE = 2;
	protected static final int RESUME_STATE = 3;
	public static final String SHARED_MEMORY_DB_TYPE = "db";
	public static final String SHARED_MEMORY_FILE_TYPE = "file";
	protected boolean useProxySearchComputationDataModel = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useProxySearchComputationDataModel", true);
	public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);
	protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
	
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
	protected int processState = NO_STATE;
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
	
	public void init() {
		createOutputModel();
		updateName();
		createSharedRepository();
	}

	/**
	 * Inner models inherit the parent's result, resources, CPU limit and repositories but get a
	 * fresh JobStatus of their own; returns null when the query creates no model.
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
			// The parent function is passed down unchanged through nested levels, so every inner
			// model points at the outermost function.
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
	
	protected String getPerformanceQuery() {
		// Built once and cached; an empty string marks "no info available" so later calls return
		// null without rebuilding.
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
					// True when the request's cache repository already holds a search or output
					// model to reuse.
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
		// A non-empty cached string is returned; on the first miss the field is set to "" so the
		// build is not retried.
		if (performanceQuery != null){
			if (performanceQuery.length() > 0){
				return performanceQuery;
			}
		}else{
			performanceQuery = "";
		}
		return null;
	}
	protected void logPerfomance(String message,long time) {
		// A negative minimum time logs every measurement; otherwise only runs taking at least that
		// many milliseconds are logged.
		if (PRINT_PERFORMANCE_MIN_TIME < 0 || time >= PRINT_PERFORMANCE_MIN_TIME){
			String info = getPerformanceQuery();
			if (info != null ){
				AuditManager.getInstance().write(new LogSystemAuditEvent(10, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE", message + " in "+ time +" ms with info " + info));
			}
		}
	}

	public void update() throws Exception {
		// A paused model does nothing, and isUpdated stays as it was.
		if(isPause()) {
			return;
		}
		isUpdated = true;
		// isUpdated is set before this check, so a completed model still reports as updated but
		// never runs again.
		if(processState == COMPLETED_STATE) {
			return;
		}
		if(processState == RESUME_STATE && pauseInfo != null) {
			// Inner models and models with an over-time cache function build and init a fresh
			// function instead of reusing the one from before the pause.
			if(isInner() || (cacheFunction != null && cacheFunction instanceof SearchCacheOverTimeComputationFunction)) {
				function = createFunction();
				function.init();
			}
			SearchDataComputationFunction func = function;
			if(!isInner()) {
				if(cacheFunction == null) {
					// With cache, the paused function is cloned so the stored one stays untouched;
					// without cache the same instance continues from where it stopped via
					// resume().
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
					// A computation input model is given the columns this query groups on, and is
					// updated first if it has not run yet, converting its over-time output to a
					// table so this model reads finished data.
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
					// Top-level models run a clone so the stored function keeps its initial state;
					// inner models run their own function directly.
					runFunction(isInner() ? function : (SearchDataComputationFunction) function.clone());
					if (PRINT_PERFORMANCE){
						logPerfomance("Run full complex query", System.currentTimeMillis() - time);
					}
				} finally {
					// Repositories are disposed off-thread only once a top-level run has
					// completed; inner models share these repositories with the parent and must
					// not dispose them. The read repository is disposed separately only when it is
					// a different object, so a shared one is not disposed twice.
					if(sharedRepository != null && !isInner() && processState == COMPLETED_STATE) {
						// Copied into locals so the anonymous Runnable captures the current
						// references even if the fields change later.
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
	 * The input model must be resolved before the function is created, because createFunction
	 * reads getInputModel().
	 */
	public void preUpdate() throws Exception {
		updateInputModel();
		function = createFunction();
		if (function != null && getDataResult().getRequest() != null){
			SearchDataRequest dataRequest = getDataResult().getRequest();
			// For a saved, global-cache search whose function does not already handle over-time
			// data, the function is wrapped in an over-time cache function that delegates to an
			// initialised clone.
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
	
	public void updateTimeFramesIfNeeded() {
		SearchResultDataModel inputModel = getInputModel();
		if (inputModel != null && !isCancel() && inputModel instanceof SearchComputationDataModel){
			SearchComputationDataModel computationModel = (SearchComputationDataModel) inputModel;
			ComputationComplexQuery computationQuery = getComputationQuery();
			boolean timesFramesQuery = computationQuery.isTimesFramesQuery();
			SearchDataRequest request = getDataResult() != null ? getDataResult().getRequest() : null;
			// A function is created and initialised only for its side effects when the query uses
			// time frames, the input supports them and the request has no time frame info yet; the
			// function itself is discarded.
			if (timesFramesQuery && request != null && computationModel.isSupportTimeFrames() && request.getTimeFrameInfo() == null){
				SearchDataComputationFunction function = createFunction();
				function.init();
			}
		}
	}

	protected SearchDataComputationFunction createFunction() {
		SearchDataComputationFunction function = SearchComputationHelper.createFunction(computationQuery,getInputModel(),getDataResult(),getCpuLimit(),parentFunction);
		return function;
	}
	
	
	/**
	 * Resolves the single input model from the query's group columns. A named result must exist in
	 * namesToDataModels, and all named columns must resolve to the same model, otherwise
	 * IllegalArgumentException. Columns with no result name select the current input model.
	 * Example: columns named "a" and "a" pass, "a" and "b" mapped to different models fail.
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
						// An unknown name fails here, also when namesToDataModels is null.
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
					// An unnamed column overwrites any model chosen by an earlier named column, so
					// the last column decides in mixed cases.
					dataModel = inputModel;
					resultModelName = inputModel.getName() == null ? "" : inputModel.getName();
				}
		    }
			// When no columns exist, or every column resolves to null, the current input model is
			// left unchanged.
			if (dataModel != null){
				setInputModel(dataModel);
			}
		}
	}
}
