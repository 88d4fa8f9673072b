package zalmerio.eye.search.computation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.statistics.StatisticsComputationFunctionUpdater;
import zalmerio.eye.search.computation.store.SearcComputationSharedMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.SharedRepositorySearchDataModelRef;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationTransformerLogInfo;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMeta;
import zalmerio.eye.shredder.impl.readers.persistency.ShredderReaderPersistencyMultiMeta;
import zalmerio.eye.util.CPULimitation;
import zalmerio.eye.util.resource.ResourceConsumer;

public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {


    protected final long INSTANCES_MAX_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.instances.max", -1);
    protected final double INSTANCES_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.overflow.percent", 0.2); // 20%

    protected final double INSTANCES_VERIFY_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.instances.verify.percent", 0.1); // 10%

    protected final long MEMORY_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.flush.max", -1);

    protected final double MEMORY_OVERFLOW_PERCENT = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.memory.overflow.percent", 0.2); // 20%

    protected final long MEMORY_VERIFY_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.memory.verify.instancesCount", 100); // 100 instances

    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.memory.min", -1);
    protected final long MEMORY_GLOBAL_CACHE_MAX_FLUSH_NUMBER = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.memory.max", -1);
    protected final long MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.flush.time.min", -1);

    protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);

    protected final boolean IGNORE_INDEX_CREATE_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreIndexCreateTime", false);
    protected final boolean GLOBAL_CACHE_STEPS_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.multiSteps.enabled", false);
    protected final boolean GLOBAL_CACHE_STEPS_READ = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.multiSteps.read", true);

    protected transient SearchResultDataModel inputModel = null;

    protected SearchComputationSerialiaze computationSer = null;

    protected long processEventsCount = 0;
    protected long indexEventsCount = -1;
    protected SearchComputationSerialiaze statisticsSer = null;
    protected SearcComputationSharedRepository sharedRepository = null;
    protected SearcComputationSharedRepository sharedReadRepository = null;
    protected SearcComputationSharedRepository statisticsRepository = null;
    protected boolean dataChanged = true;
    protected long maxMemory = -1;
    protected transient SearchDataModelRef externalCacheRef = null;
    protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

    protected static class VerifyCommitInfo {

        protected long started = System.currentTimeMillis();
        protected long minTimeToVerify = -1;
        protected long lastCommit = -1L;

        /**
         * Verification is allowed when no minimum time is set, when the minimum time has passed
         * since start with no commit yet, or since the last commit.
         */
        public boolean isAllowToVerify() {
            return minTimeToVerify <= 0 || (lastCommit == -1 && System.currentTimeMillis() - started > minTimeToVerify) ||
                    (lastCommit > 0 && System.currentTimeMillis() - lastCommit > minTimeToVerify);
        }

    }

    protected void runSingleFunction(SearchDataComputationFunction func) throws Exception {
        if(!isAllowToRun())
            return;
        inputModel.setFastForward(true);
        CPULimitation cpuLimitation = new CPULimitation(getCpuLimit());
        SearchDataModelEvent event = null;
        SearchDataComputationFunctionQuery functionQuery = new SearchDataComputationFunctionQuery();
        functionQuery.setModel(inputModel);
        long verifyCounter = 0l;
        // Derived limits: with a maximum of 1000 instances and the default percentages, instances
        // are verified every 100 events and truncated above 1200 (1000 + 20%). A value of -1 turns
        // these checks off.
        long verifyNumber = INSTANCES_MAX_NUMBER > 0 ? (long)(INSTANCES_MAX_NUMBER * INSTANCES_VERIFY_PERCENT) : -1;
        long overFlowTruncateNumber = INSTANCES_MAX_NUMBER > 0 ? INSTANCES_MAX_NUMBER + (long)(INSTANCES_MAX_NUMBER * INSTANCES_OVERFLOW_PERCENT) : -1;
        long maxMemoryOverFlow = maxMemory > 0 ? maxMemory + (long)(maxMemory * MEMORY_OVERFLOW_PERCENT) : -1;
        if(maxMemoryOverFlow > 0) {
            // When a memory limit applies, the memory verify count is used if it is smaller, so
            // memory is checked at least that often.
            if(MEMORY_VERIFY_COUNT > 0 && (verifyNumber <= 0 || MEMORY_VERIFY_COUNT < verifyNumber))
                verifyNumber = MEMORY_VERIFY_COUNT;
        }
        else if(overFlowTruncateNumber <= 0) {
            verifyNumber = -1;
        }
        JobStatus status = (dataResult != null && dataResult.getRequest() != null) ? getStatus() : null;
        if(!isResume())
            inputModel.goStart();
        double startedPercentage = 0;
        boolean isGlobalCache = getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isGlobalCache();
        boolean isReadOnlyGlobalCache = isGlobalCache && getDataResult().getRequest().isReadOnly();
        boolean forceSaveRefOnly = dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isForceSaveRefOnly();
        boolean prepareChangesFunc = isGlobalCache && dataResult != null && dataResult.getRequest() != null && dataResult.getRequest().isSavedSearch();
        boolean rerunLastData = isRerunOnPreviousDataMode();
        SearchDataComputationFunction changesFunction = null;
        // For saved searches in global-cache mode the caller's function becomes changesFunction
        // and receives only new events, while a clone collects the merged cached and new data.
        if(prepareChangesFunc && func.isAllowToFlush()) {
            SearchDataComputationFunction tmpFunc = (SearchDataComputationFunction) func.clone();
            changesFunction = func;
            func = tmpFunc;
        }
        boolean useEmptyLogs = getComputationQuery() != null && getComputationQuery().isUsedEmptyLogs();
        GlobalCacheComputationSteps computationSteps = null;
        boolean ignoreGlobalSteps = isGlobalCache && !isReadOnlyGlobalCache && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.ignoreUsedSteps", false);
        if(!rerunLastData && GLOBAL_CACHE_STEPS_ENABLED && isGlobalCache && !isReadOnlyGlobalCache && sharedRepository != null) {
            computationSteps = new GlobalCacheComputationSteps(getDataResult().getRequest(), func, sharedRepository,
                    sharedReadRepository, getInputModelSource());
            computationSteps.setMaxMemory(maxMemory);
            if(PRINT_PERFORMANCE)
                computationSteps.setPerformanceQuery(getPerformanceQuery());
            if(!computationSteps.init())
                computationSteps = null;
        }

        // Untouched copy taken before any cached state is loaded; later clones of it give empty
        // functions for merging each cached entry.
        SearchDataComputationFunction delegateFunction = (SearchDataComputationFunction) func.clone();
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
        if(!rerunLastData && externalTransformer != null) {
            externalTransformerInfo = externalTransformer.getCompuationLogInfo(getInputModelSource(), func);
            if(externalTransformerInfo != null && externalTransformerInfo.getComputationSer() == null)
                externalTransformerInfo = null;
            else if(externalTransformerInfo != null)
                needUpdateExternalRef = true;
        }

        // When rerunning on previous data read through a global cache, reading runs from the
        // previous reference up to the last one; if both match there is nothing new and the run
        // ends.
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

        if(func != null && computationSer!=null) {
            processEventsCount = 0;
            Serializable ser = computationSer.getData();
            if(ser == null && PRINT_PERFORMANCE)
                logPerfomance("ser is NULL", -1);
            long totalMerge = 0;
            long totalLoad = 0;
            // Input models that cannot resume from a stored position always start over, and cached
            // state is discarded so events are not counted twice.
            if(!inputModel.isSupportPreviousResult() && !isResume()) {
                // the input model can't continue from a previous result, so skip the cached data
                inputModel.setLimitRef(null);
                inputModel.goStart();
                ser = null;
                computationSer = null;
                externalTransformerInfo = null;
            }

            if(ser != null || forceSaveRefOnly || isForceUseCache()) try {
                SearchDataModelRef ref = (SearchDataModelRef)computationSer.getDataRef();
                SearcComputationSharedMeta lastRefMeta = null;
                SearchDataModelRef originalRef = null;
                if(externalCacheRef != null && externalCacheRef instanceof SharedRepositorySearchDataModelRef) {
                    SharedRepositorySearchDataModelRef repRef = (SharedRepositorySearchDataModelRef)externalCacheRef;
                    originalRef = repRef.getOriginalRef();
                    lastRefMeta = repRef.getLastMeta();
                }
                if(externalTransformerInfo != null) {
                    originalRef = ref;
                    ref = (SearchDataModelRef)externalTransformerInfo.getComputationSer().getDataRef();
                    needUpdateExternalRef = false;
                }
                if(ref != null && !isResume()) {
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
                            if(forceSaveRefOnly)
                                return;
                            if(!isResume()) {
                                // With the cached position unreachable, reading restarts from the
                                // first event unless this run is resuming where a previous one
                                // stopped.
                                inputModel.setLimitRef(null);
                                inputModel.goStart();
                            }

                            // In global-cache mode with
                            // complexQuery.globalCache.ignoreIndexCreateTime set, the loaded state
                            // is kept even though the reference could not be reached, so cached
                            // results are merged while the model reads again from the start.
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
                                // Sums search-term frequency over the time slices that end at or
                                // before the cached reference; freq is the number of events
                                // already covered by the cached data, total covers all slices.
                                for(int i=0; i< overTimeResults.length; i++) {
                                    DataReference endRef = overTimeResults[i].getEndRef();
                                    if(endRef instanceof StoreFileDataReference) {
                                        StoreFileDataReference endStoreRef = (StoreFileDataReference) endRef;
                                        long searchFreq = overTimeResults[i].getSearchTermFrequency() > 0 ? overTimeResults[i].getSearchTermFrequency() : 0;
                                        total += searchFreq;
                                        // Once a slice ends after the cached reference, later
                                        // slices are excluded from freq even if they compare
                                        // differently, because passRef never goes back to false.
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
                    if(sharedReadRepository != null && ser instanceof SearcComputationSharedMultiMeta) {
                        SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta)ser;
                        Iterator iterator = multiSer.getMultiMetaIterator();
                        boolean foundLastRefMeta = false;
                        // Advances the iterator past the entry matching the last reference meta so
                        // only later entries are merged; a meta with a positive step marks that
                        // step data already exists, so steps are not rebuilt on first update.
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
                            // If the last reference meta is not among the entries, iteration
                            // restarts from the first entry and the stored meta is dropped.
                            if(!foundLastRefMeta) {
                                iterator = multiSer.getMultiMetaIterator();
                                lastRefMeta = null;
                            }
                        }
                        else if(computationSteps != null && sharedReadRepository.isGlobalCache() && startTime > 0) {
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
                        if(!isGlobalCache && sharedReadRepository != null && sharedReadRepository.isGlobalCache())
                            iterator = updateMultiIteratorByStep(iterator, GLOBAL_CACHE_STEPS_ENABLED && GLOBAL_CACHE_STEPS_READ ? getDataResult().getRequest().getStep() : -1, foundLastRefMeta, getDataResult().getRequest().getStartTime(), getDataResult().getRequest().getEndTime());
                        int count = 0;
                        int size = multiSer.getSize();
                        // Spreads the events counted before the cached reference evenly over the
                        // cached entries so progress grows while the cache loads. Example: freq
                        // 1000 over 4 entries adds 250 per entry; integer division drops any
                        // remainder.
                        long changeFreq = freq > 0 && size > 0 ? (long)(freq / size) : 0;
                        boolean firstRead = true;
                        long startTime = -1;
                        long endTime = -1;
                        if(getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().getStartTime() > 0) {
                            startTime = getDataResult().getRequest().getStartTime();
                            endTime = getDataResult().getRequest().getEndTime();
                        }
                        boolean checkMemory = true;
                        SearcComputationSharedMeta lastIntervalMeta = null;
                        // Before each cached entry is merged, the function may be flushed to the
                        // shared repository or truncated, so loading many entries cannot push
                        // instances or memory past the overflow limits.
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
                                                // A flush clears the dumped state, so a truncate is
                                                // still needed only if memory stays above the
                                                // overflow limit; an instance-count overflow alone
                                                // is resolved by the flush.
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
                            // A read-only global cache never merges the last entry; it is left to
                            // be read as the live part.
                            if(isReadOnlyGlobalCache && !iterator.hasNext())
                                break;
                            if(sharedReadRepository.isGlobalCache() && startTime > 0 && iterSer instanceof SearcComputationSharedMeta) {
                                SearcComputationSharedMeta meta = (SearcComputationSharedMeta)iterSer;

                                if(meta.getStartTime() > 0) {
                                    // Entries that end at or before the requested start, or start
                                    // at or after the requested end, lie outside the time window
                                    // and are skipped without a memory check.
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

                                    // In a writable global cache, every entry except the last is
                                    // only registered again in the shared repository without
                                    // loading its data; only the last one is merged into the
                                    // function.
                                    if(hasNext) {
                                        SharedRepoisotryAddDataRequest req = new SharedRepoisotryAddDataRequest(getInputModelSource(), null);
                                        req.setDataChanged(false);
                                        req.setPreviousMeta(meta);
                                        if(sharedRepository != null && sharedRepository.addData(req) == null) { // failed to register the cached meta again
                                            // If the first main-step entry cannot be registered,
                                            // cached data is dropped and reading restarts from the
                                            // beginning; any later failure aborts the whole run
                                            // because part of the cache is already applied.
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
                                // For step data the reference meta stays on the last main-step
                                // interval rather than on a later step's entry.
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
                            ser = sharedReadRepository.getData(getInputModelSource(), iterSer);
                            totalLoad += System.currentTimeMillis() - start;

                            if(ser != null) {
                                // Each entry is loaded into a fresh clone of the untouched
                                // delegate so its state is merged into func, not overwritten.
                                SearchDataComputationFunction tmpFunction = (SearchDataComputationFunction) delegateFunction.clone();
                                start = System.currentTimeMillis();
                                tmpFunction.updateFromFunctionSerialiaze(ser);
                                totalMerge += System.currentTimeMillis() - start;
                                start = System.currentTimeMillis();
                                func.mergeFunction(tmpFunction);
                                totalMerge += System.currentTimeMillis() - start;
                            }
                            else if(firstRead && iterSer != null) {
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
                // A read-only global cache run records where it stopped as an external cache
                // reference holding both the last meta and the original position.
                if(isReadOnlyGlobalCache && lastRefMeta != null && ref != null) {
                    SharedRepositorySearchDataModelRef repRef = new SharedRepositorySearchDataModelRef();
                    repRef.setLastMeta(lastRefMeta);
                    repRef.setOriginalRef(ref);
                    setExternalCacheRef(repRef);
                }
            }
            catch (Exception e) {
                log.error("Failed to updateFromFunctionSerialiaze " + (dataResult.getRequest() == null ? "N/A" : dataResult.getRequest().getQuery()), e);
            }
            if (PRINT_PERFORMANCE) {
                logPerfomance("Load cache information", totalLoad);
                logPerfomance("Merge load cache information", totalMerge);
            }
        }
        else if(computationSer == null && PRINT_PERFORMANCE)
            logPerfomance("computationSer is NULL", -1);
        if(needUpdateExternalRef && externalTransformerInfo != null) {
            SearchDataModelRef ref = (SearchDataModelRef)externalTransformerInfo.getComputationSer().getDataRef();
            // The external reference is used only for a read-only continuation or when configured
            // to allow it with no previous result; otherwise reading starts over without the
            // external data.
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
        // Read-only runs with cached data, and read-only global cache runs, finish on the cached
        // state alone without reading new events.
        boolean doFinished = computationSer!=null && dataResult.getRequest().isReadOnly() || isReadOnlyGlobalCache;
        if(!doFinished && dataResult.getRequest().isForceUseGlobalCacheOnly() && sharedRepository != null) {
            if(isUseCacheModel()) {
                boolean runOnNewData = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.useGlobalCacheOnly.runOnNewData", false);
                doFinished = !runOnNewData;
            }
        }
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
                        // firstTime records when the unflushed data began; it is reset after each
                        // flush so the global-cache minimum flush time counts from the next
                        // interval.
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
                        long currFirstTime = firstTime;
                        if(checkForTruncateOrFlush(func, firstTime, endTime, isGlobalCache, maxMemoryOverFlow, forceSaveRefOnly, computationSteps))
                            firstTime = -1;
                        if(changesFunction!=null && checkForTruncateOrFlush(changesFunction, currFirstTime, endTime, false, maxMemoryOverFlow, true, computationSteps)) {

                        }
                    }
                }
            }
            // After merging external data, new events are read only by monitor runs, and only when
            // complexQuery.monitor.runOnNewData is not disabled.
            if(isExecuteMonitor()) {
                if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.monitor.runOnNewData", true))
                    doFinished = true;
            }
            else
                doFinished = true;
        }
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
        // Events are requested 100 at a time; a shorter batch means the input is exhausted and
        // ends the loop.
        int requestLimit = 100;
        SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
        opRequest.setNumberOfEvents(requestLimit);
        SearchDataModelOperationResponse res = inputModel.next(opRequest);
        if(computationSer!=null && !isGlobalCache) {
        }
        VerifyCommitInfo verifyCommit = createCommitVerificationInfo(func);
        long firstTime = -1;
        // A writable global cache checks limits on the first event, then after every verifyNumber
        // events.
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
                    if(firstTime == -1 && isGlobalCache) {
                        long time = event.getTime();
                        if(time > 0)
                            firstTime = time;
                    }
                    cpuLimitation.processCPU();
                    // Slot events holding a rows model are expanded so each row is processed;
                    // these rows are not counted and do not go to changesFunction.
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
                                // In global-cache mode the buffered data is also flushed once it
                                // exceeds the minimum flush size and spans more than the minimum
                                // flush time. Example: first event at 1000 ms, current at 70000
                                // ms, minimum time 60000 ms, so the data is flushed.
                                if(!memoryOverFlow && MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER > 0 && memoryToFlushSize > MEMORY_GLOBAL_CACHE_MIN_FLUSH_NUMBER && isGlobalCache && firstTime > 0) {
                                    long time = event.getTime();
                                    if(time > 0 && time - firstTime > MEMORY_GLOBAL_CACHE_MIN_FLUSH_TIME)
                                        memoryOverFlow = true;
                                }
                                boolean doTruncate = instancesNumber > overFlowTruncateNumber || memoryOverFlow;
                                if(doTruncate || memoryFlushOverFlow) {
                                    firstTime = -1;
                                    Serializable ser = null;
                                    // Flushing is skipped when only the reference is saved,
                                    // without a shared repository, or when rerunning on previous
                                    // data, so these cases can only truncate.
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
            if (!isAllowToRun() || dataEvents.length < requestLimit || isPassLimit())
                break;
            // Commits in the middle of a run are spaced by the minimum verify time held in
            // verifyCommit.
            if(verifyCommit != null && verifyCommit.isAllowToVerify()) {
                if(func.isNeedToCommit())
                    updateCommitAfterVerification(verifyCommit, func);
            }
            res = inputModel.next(opRequest);
            if(computationSer!=null && !isGlobalCache) {
            }
        }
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

    
}
