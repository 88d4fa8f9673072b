package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.delegate.SearchCacheOverTimeComputationFunction;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.util.resource.ResourceConsumer;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

    /**
     * -1 default means no instance cap, which disables instance-based truncation.
     */
    protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.instances.max", -1);
    protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2);
    protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1);

    /**
     * -1 default disables flush-triggered dumps.
     */
    protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.flush.max", -1);
    protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2);
    /**
     * Used as the verify interval when a memory limit is set and this value is smaller than the
     * instance-based one.
     */
    protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100);


    protected transient ComputationComplexQuery computationQuery = null;

    protected transient SearchDataComputationFunction cacheFunction = null;
    protected transient SearchDataComputationFunction mergeFunction = null;

    protected boolean multiInner = false;
    protected boolean isOutputStatic = false;
    protected boolean forceUseCache = false;
    protected int maxThreadsPerInner = -1;

    protected boolean useCacheFunction = false;

    protected SearcComputationSharedRepository sharedRepository = null;
    protected SearcComputationSharedRepository sharedReadRepository = null;
    protected SearcComputationSharedRepository statisticsRepository = null;

    protected int index = 0;

    // 2 - paused, 3 - resumed
    protected int processState = 0;


    protected boolean allowToPause = true;

    protected long maxMemory = -1;

    protected boolean allowOutputCache = false;
    protected transient SearchDataModelRef externalCacheRef = null;

    protected boolean useCacheModel = false;

    protected transient boolean updateSimpleOutput = false;

    protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

    public void setForceUseCache(boolean forceUseCache) {
        this.forceUseCache = forceUseCache;
    }

    public int getMaxThreadsPerInner() {
        return maxThreadsPerInner;
    }

    public void setMaxThreadsPerInner(int maxThreadsPerInner) {
        this.maxThreadsPerInner = maxThreadsPerInner;
    }

    public boolean isAllowSplitInner() {
        // Splitting work per inner is allowed only with a positive thread limit. The default -1
        // disables it.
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

    @Override
    public boolean isPause() {
        // Paused either by the inherited flag or by processState 2.
        return isPause || processState == 2;
    }

    public boolean isAllowToRun() {
        // A model that may not pause always runs, whatever its pause state.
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


    public static class PauseInfo {

        boolean useCache;
        SearchDataComputationFunction func = null;

        int numThreads = -1;
    }


    public boolean isAllowToPause() {
        return allowToPause;
    }

    public void setAllowToPause(boolean allowToPause) {
        this.allowToPause = allowToPause;
    }


    @Override
    public double getPrecentPosition() {
        // Progress percent is not tracked for computations, and -1 is always returned.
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

    @Override
    public boolean allowCached() {
        // Output caching follows allowOutputCache only.
        return isAllowOutputCache();
    }

    public SearcComputationSharedRepository getSharedReadRepository() {
        return sharedReadRepository;
    }

    public void setSharedReadRepository(SearcComputationSharedRepository sharedReadRepository) {
        this.sharedReadRepository = sharedReadRepository;
    }

    /**
     * Rebuilds the in-memory computation state from the "computation"/"obj" entry of the given
     * repository. The function is wrapped in an over-time cache delegate. Returns without change
     * if the repository holds no data. Failures are logged, not thrown.
     */
    public void updateMemoryCacheRepository(SearchDataRequest dataREquest, SearchDataRepository searchDataRepository) {

        try {

            SearchDataComputationFunction func = createFunction();

            SearchCacheOverTimeComputationFunction cacheFunc = null;

            if (func != null) {

                // Only functions that do not handle over-time themselves get wrapped. Any other
                // function leaves func null here, so nothing is loaded.
                if (!func.isHandleOverTime() && !isIgnoreCheckOverTimeFunction()) {

                    // The delegate is a clone, so init and cache loading do not alter the function
                    // returned by createFunction.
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
                // Read-only load, so the stored entry is not changed by this restore.
                request.setReadOnly(true);
                Serializable ser = searchDataRepository.loadData(request);

                if (ser == null) {
                    return;
                }

                SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
                String path = searchDataRepository.getRepositoryPath(req);
                SearcComputationSharedFileRepository fileRep = new SearcComputationSharedFileRepository(path);
                sharedReadRepository = fileRep;
                // Marks the repository as reading a global cache, which enables the time-window
                // check in updateMemoryCache.
                sharedReadRepository.setGlobalCache(true);
                sharedReadRepository.setReadingGlobalCache(true);
                sharedReadRepository.setPrefixName(searchDataRepository.getFilesPrefix());
                fileRep.setKeepDataInMemory(isKeepResultsInMemory());

                // A failed init leaves sharedReadRepository null, and any later updateMemoryCache
                // call on it will then fail inside the try block and be logged.
                if (!sharedReadRepository.init()) {
                    sharedReadRepository = null;
                }

                setSharedReadRepository(sharedReadRepository);

                // Multi-source data holds one serialized computation per source, and each is
                // merged into the same function in map iteration order.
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
                // The wrapper records the result's time range and step along with the data.
                SearchComputationSerialiaze tmpComputationSer = new SearchComputationSerialiaze(dataResult.getResultStartTime(), dataResult.getResultEndTime(), dataResult.getResultStep());
                tmpComputationSer.setData(ser);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // computationQuery may be null here, which would make this logging line itself throw.
            log.error("Failed to update memory cachh repository " + computationQuery.getComputationTerm(), e);
        }

    }

    /**
     * Loads cached computation data from sharedReadRepository into func. Multi-segment metadata is
     * merged segment by segment, and overflow is checked before each segment. Any other metadata
     * is read in one piece. Returns quietly on null input or null func. sharedReadRepository must
     * be set before this is called.
     */
    protected void updateMemoryCache(Serializable ser, SearchDataComputationFunction func, String inputSource) throws Exception {

        if (ser == null || func == null) {
            return;
        }

        long verifyCounter = 0;

        // Verification interval is INSTANCES_VERIFY_PERCENT of the instance cap, e.g. max 10000 at
        // 0.1 gives 1000. A cap of zero or below turns both this and the truncate threshold off
        // (-1).
        long verifyNumber = INSTANCES_MAX_NUMBER > 0 ? (long) ((double) INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;
        // Truncation only starts past the cap plus an overflow margin, e.g. 10000 at 0.2 gives
        // 12000, so a result just over the cap is not cut on every step.
        long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0 ? INSTANCES_MAX_NUMBER + (long) ((double) INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;
        // Memory limit with the same kind of margin: maxMemory 1000 at 0.2 gives 1200. A maxMemory
        // of zero or below disables memory checks.
        long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long) ((double) maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;

        // With a memory limit, MEMORY_VERIFY_COUNT replaces the instance-based interval when it is
        // positive and smaller, or when no instance interval exists. Without a memory limit or an
        // instance cap, verification is disabled.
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
            // Cloned before any merge so it stays an empty template for per-segment loading.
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

                // When the instance cap is disabled, overFlowTruncateNumber is -1, so any
                // non-negative instance count makes this true. Whether truncation really applies
                // then depends on the dump step below.
                boolean doTruncate = instancesNumber > overFlowTruncateNumber || memoryOverFlow;

                // Before truncating, the current state is dumped into the shared repository. If
                // the dump succeeds, the in-memory function is cleared, and truncation is needed
                // only if memory is still over the limit.
                if (doTruncate || memoryFlushOverFlow) {

                    ser = func.getFunctionSerialiaze();

                    if (ser != null) {

                        long start = System.currentTimeMillis();

                        ser = updateSeriealizeWithShare(ser);

                        totalMerge += System.currentTimeMillis() - start;

                        if (ser != null) {
                            func.clearAfterDump();
                            if (doTruncate) {
                                // After a dump, only memory overflow can keep truncation on. The
                                // instance count alone no longer forces it.
                                doTruncate = maxMemoryOverFlow > 0 && func.getMemorySize() > maxMemoryOverFlow;
                            }
                        }

                    }

                    if (doTruncate) {
                        // Truncation targets the configured cap and maxMemory themselves, not the
                        // thresholds with margins, so each truncation leaves room before the next
                        // one triggers.
                        SearchDataTruncateRequest truncateRequest = new SearchDataTruncateRequest();
                        truncateRequest.setTruncateNumber(INSTANCES_MAX_NUMBER);
                        truncateRequest.setTruncateMemory(maxMemory);
                        func.truncate(truncateRequest);
                    }

                }

                Serializable iterSer = (Serializable) iterator.next();

                // Segments outside the startTime..endTime window are skipped. Both stay -1 in this
                // method, so this filter never fires here.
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

                // A missing segment ends the whole load, and segments after it are not merged.
                if (ser == null) {
                    return;
                }

                // Each segment is loaded into a fresh clone of the untouched delegate copy and
                // then merged, so partial state from one segment never leaks into the next.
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

    protected boolean isGlobalCacheReadOnly() {
        // False when there is no result or no request, so a missing request never counts as
        // read-only.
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

    @Override
    public boolean isSupportTimeFrames() {
        // The computation query's own setting, when present, overrides the inherited one.
        if (computationQuery != null) {
            boolean result = computationQuery.isSupportTimeFrames();
            return result;
        }
        return super.isSupportTimeFrames();
    }
}
