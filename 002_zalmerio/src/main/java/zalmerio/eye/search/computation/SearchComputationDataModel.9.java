package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.cloud.XplgNode;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.proxy.ProxySearchComputationDataModel;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.util.resource.OptimizedResourceConsumersQueue;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;
import zalmerio.eye.util.resource.ThreadsResourceRequest;
import zalmerio.eye.util.resource.ThreadsUtilization;

/**
 * The Class SearchComputationDataModel.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

    /** The complex thread count. */
    protected int COMPLEX_THREAD_COUNT = Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsInt("complexQuery.computation.threadsCount", 5);

    /**
     * Event count per split range used by updateLogInnerModels.
     */
    protected int MIN_EVENTS_TO_SPLIT = Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsInt("complexQuery.computation.search.minEventsToSplit", 1000);

    /** The minimum time for printing performance. */
    protected final long PRINT_PERFORMANCE_MIN_TIME = Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsLong("complexQuery.printPerformance.minTime", -1L);
    /**
     * Any non-negative minimum time turns performance printing on, even when the boolean setting
     * is false.
     */
    protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsBoolean("complexQuery.printPerformance", false);
    protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);

    protected boolean useProxySearchComputationDataModel = Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsBoolean("zalmerio.eye.search.computation.useProxySearchComputationDataModel", true);

    public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager()
	    .getPropertyAsBoolean("zalmerio.eye.search.computation.useCache", false);

    /** The dec format. */
    protected static final DecimalFormat decFormat = new DecimalFormat("#.##");

    /** The use output columns. */
    protected transient SearchComputationColumnInfo[] useOutputColumns = null;

    /** The function. */
    protected transient SearchDataComputationFunction function = null;

    /** parent function. */
    protected transient SearchDataComputationFunction parentFunction = null;

    protected transient SearchDataComputationFunction cacheFunction = null;

    /** The computation ser. */
    protected SearchComputationSerialiaze computationSer = null;

    /** The inner. */
    protected boolean inner = false;
    protected boolean multiInner = false;

    /** The inner models. */
    protected transient SearchComputationDataModel[] innerModels = null;

    /** The input model source. */
    protected String inputModelSource = null;

    /** The process events count. */
    protected long processEventsCount = 0;

    /** The index events count. */
    protected long indexEventsCount = -1;

    /**
     * Flag that indicated that computation is over time and will be converted to
     * table result
     */
    protected boolean convertOutputOverTimeToTable = false;

    /**
     * The is static.
     */
    protected boolean isStatic = false;

    /** The ignore check over time function. */
    protected boolean ignoreCheckOverTimeFunction = false;

    /** The external ser. */
    protected SearchComputationSerialiaze externalSer = null;

    protected SearchComputationSerialiaze statisticsSer = null;

    protected boolean isProxyCache = false;

    protected boolean forceUseCache = false;

    protected int maxThreadsPerInner = -1;

    protected boolean useCacheFunction = false;

    protected SearcComputationSharedRepository sharedRepository = null;

    protected int index = 0;

    protected int processState = 0;

    /**
     * Store cache results.
     *
     * @param ser the ser
     */
    protected void storeCacheResults(Serializable ser) {
	// Results are stored only when caching is on, a repository exists, no log filter is set, the
	// shared repository is writable, and this is not a rerun on previous data.
	if (ser != null && cacheComputation
		&& getDataResult() != null && getDataResult().getRequest() != null
		&& getDataResult().getRequest().getRepository() != null
		&& getDataResult().getRequest().getFilterLogsIds() == null
		&& (sharedRepository == null || !sharedRepository.isReadOnly())
		&& !isRerunOnPreviousDataMode()) {

	    if (sharedRepository != null) {
		// Pending shared-repository writes are flushed first. If that flush fails, nothing is
		// stored.
		sharedRepository.flush();
		if (sharedRepository.isFailed()) {
		    return;
		}
	    }

	    SearchDataRepositoryRequest request = new SearchDataRepositoryRequest("computation", "obj");
	    request.setData(ser);
	    boolean result = getDataResult().getRequest().getRepository().storeData(request);
	    // In execute mode 4, a failed store sets the result status to 2 and skips the stop-time
	    // bookkeeping and commit.
	    if (!result && getDataResult().getRequest().getExecuteMode() == 4) {
		dataResult.setStatus(2);
	    } else {
		boolean shouldRunMaintenance = true;
		// For global cache, completion is recorded only if the complex time limit was not passed.
		// Otherwise, with a time limit, the stop time is recorded or cleared depending on
		// isPassLimit().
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
		    // Maintenance is always requested, but a commit is made only after a successful store.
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
	ArrayList<SearchComputationDataModel> list = new ArrayList<SearchComputationDataModel>();
	if (numThreads <= 0) {
	    numThreads = COMPLEX_THREAD_COUNT;
	}
	int numOfThreadsPerInner = -1;
	if (numEventsMatched > 0) {
	    // Threads are first shared evenly across sources, with at least 1 each. Example: 5 threads
	    // and 8 sources gives 0, which is raised to 1. With no matched events, per-inner limits
	    // are never set.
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
		// Cached computation is reused unless the source was reindexed. With global cache and
		// IGNORE_INDEX_CREATE_TIME, reindexing is ignored. The statistics cache is always passed
		// on.
		if ((isGlobalCache && IGNORE_INDEX_CREATE_TIME)
			|| (dataResult.getIndexResults() == null
				|| !dataResult.getIndexResults().isLogReindex(source))) {
		    // Per-source logging is done only when the minimum-time setting is exactly -2.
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
			    // A source gets a share of threads in proportion to its matched events. Example:
			    // 600 of 1000 events with 5 threads gives 3. numOfThreadsPerInner is not reset per
			    // source, so a larger value carries over to later sources.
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
	ArrayList<SearchComputationDataModel> list = new ArrayList<SearchComputationDataModel>();
	// The per-inner thread limit set by updateInnerModels is kept. Only when none is set does the
	// thread count, defaulting to COMPLEX_THREAD_COUNT, become the limit.
	if (getMaxThreadsPerInner() <= 0) {
	    if (numThreads <= 0) {
		numThreads = COMPLEX_THREAD_COUNT;
	    }
	    setMaxThreadsPerInner(numThreads);
	}
	IndexSearchResults searchResults = dataResult.getIndexResults();
	// The return value is unused; only the call itself is made here.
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
		// Any range whose start or end is not a block-based store reference, or has a negative
		// block id, stops the split. innerModels is then left unchanged.
		if (!(ref instanceof StoreFileDataReference)) {
		    return;
		}
		StoreFileDataReference storeRef = (StoreFileDataReference) ref;
		long startBlockId = storeRef.getBlockId();
		if (startBlockId < 0) {
		    return;
		}
		lbmDataVersion = storeRef.getLbmDataVersion();

		// Blocks before the cached block are already covered by the cache. Their frequency is left
		// out, and they only pull minBlock up to serBlock. With no cache, serBlock is -1, so every
		// non-negative block counts.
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

	    // Split count is events divided by MIN_EVENTS_TO_SPLIT, capped by getMaxThreadsPerInner()
	    // and floored at 1. With no cached block (serBlock <= 0) all matched events count;
	    // otherwise only the term frequency of ranges at or after the cached block counts.
	    // Example: 4500 events, split size 1000, max 8 threads gives 4 ranges; 300 events gives 0,
	    // raised to 1.
	    long splitEvents = (serBlock <= 0 ? numEventsMatched : freq) / MIN_EVENTS_TO_SPLIT;
	    int sourcesNum = splitEvents < getMaxThreadsPerInner() ? (int) splitEvents : getMaxThreadsPerInner();
	    if (sourcesNum < 1) {
		sourcesNum = 1;
	    }

	    // With no usable block range, no range is created and innerModels becomes an empty array.
	    if (!(minBlock < 0 || maxBlock < minBlock)) {
		long diff = (maxBlock - minBlock);
		// Block span is inclusive, so the width is diff + 1. Example: blocks 10..19 with 4 ranges
		// gives step 10/4 = 2. A step of 0 is raised to 1 so the loop always advances.
		long step = (diff + 1) / sourcesNum;
		if (step == 0) {
		    step = 1;
		}
		StoreFileDataReference startRef = new StoreFileDataReference();
		startRef.setLbmDataVersion(lbmDataVersion);
		startRef.setBlockId(minBlock);
		// Each range runs from startRef to startRef + step. The last range has a null endRef, so
		// it stays open past maxBlock, and setting startRef to null ends the loop. The next range
		// starts at the previous end block with event id 0, so adjacent ranges share their
		// boundary block.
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
		    // If a range model cannot be built, the method returns without assigning innerModels,
		    // and models already built for earlier ranges are dropped.
		    if (innerInputModel == null) {
			return;
		    }

		    SearchComputationDataModel innerModel = createInnerSearchComputationDataModel(source, computationSer,
			    statisticsSer, innerInputModel, mergeFunc);
		    if (innerModel != null) {
			// Split ranges use the cache function and get a 1-based index in creation order.
			innerModel.setUseCacheFunction(true);
			list.add(innerModel);
			innerModel.setIndex(list.size());
			// The cached computation goes only to the first inner model created. Later ranges get
			// null, so the cached state is not applied more than once.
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

	// Inner models whose source maps to a node are grouped per node; the rest go to the local
	// queue. Groups for disabled nodes are skipped and are not run at all.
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
	// The thread count is capped at the number of inner models; innerModels must not be null here.
	// If the cap is 0, the request asks for zero threads.
	numThreads = Math.min(numThreads, innerModels.length);
	ThreadsResourceRequest request = new ThreadsResourceRequest("ComplexSearchComputationType", numThreads);
	request.setAllocateAllResources(true);
	ThreadsUtilization threadsUtilization = new ThreadsUtilization(request, q);
	return threadsUtilization;
    }

    /**
     * Run.
     *
     * @param info the info
     */
    @Override
    public void run(ResourceConsumptionInfo info) throws Exception {
	// init must run before update.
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
	double indexSearchPercentage = 0;
	if (dataResult != null && dataResult.getIndexResults() != null) {
	    indexSearchPercentage = dataResult.getIndexResults().getIndexSearchStatusPercentage();
	}
	double completedPercentage;
	double started = indexSearchPercentage > 0 ? indexSearchPercentage : 0;

	started += startedPercents > 0 ? startedPercents : 0;

	// Progress adds the index and caller start percentages, then scales processed events into what
	// remains. Example: started 20, count 50 of 100 gives 20 + 50*80/100 = 60%. A result over 100
	// switches to the new-data message. totalEvents of 0 divides by zero in floating point.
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
	// The field is read once into a local so a concurrent reassignment does not affect this pass.
	SearchComputationDataModel[] innerModels = this.innerModels;
	if (innerModels != null) {
	    long count = 0;
	    // Without an index event count, progress counts inner models in process state 1 out of the
	    // number of inner models.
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
				// Each model's processed count is capped at its own index total, so overshoot
				// cannot push progress past its share.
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

    /**
     * No position is tracked for a computation model; -1 is returned.
     */
    @Override
    public long getPosition() {
	return -1;
    }

    /**
     * No total size is tracked; -1 is returned.
     */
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
	SearchComputationDataModel result = null;
	try {
	    // A clone failure is swallowed and null is returned. The clone is shallow, so arrays and
	    // functions are shared with the original.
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

    public boolean isAllowSplitInner() {
	// Splitting is allowed only after a positive per-inner thread limit has been set; the default
	// is -1.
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

    @Override
    public boolean isPause() {
	// Process state 2 counts as paused, even when the pause flag is clear.
	return isPause || processState == 2;
    }

    public boolean isAllowToRun() {
	// A model may run when pausing is not allowed, or when it is not paused.
	return !isAllowToPause() || !isPause();
    }

    public boolean isResume() {
	// Process state 3 means resume.
	return processState == 3;
    }

    public SearcComputationSharedRepository getSharedRepository() {
	return sharedRepository;
    }
}
