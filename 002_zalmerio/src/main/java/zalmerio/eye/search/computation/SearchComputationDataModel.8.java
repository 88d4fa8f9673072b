package zalmerio.eye.search.computation;
import java.util.Date;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.shredder.models.transformers.ExternalSearchComputationDataModelTransformer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.resource.ResourceConsumer;

/**
 * Computation result model that, before running a computation, tries to reuse a cached result: a
 * static cached model or serialized state on the data result, then the local repository, then
 * gadget and global cache repositories. The store methods then decide which outputs get written
 * back to the cache.
 */
public class SearchComputationDataModel extends SearchResultDataModel implements ResourceConsumer, JobStatusHandler {

    /**
     * Performance logging is on when a minimum print time is set (zero or more), or when
     * complexQuery.printPerformance is true.
     */
    protected final boolean PRINT_PERFORMANCE = PRINT_PERFORMANCE_MIN_TIME >= 0 || Configuration.getInstance()
            .getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
    /**
     * Threshold in milliseconds, default 300000 (five minutes). A local cache is replaced by the
     * global one only when the global cache was updated more than this long after the local one.
     */
    protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong
            ("complexQuery.globalCache.timeDiffForUseGlobalCache", 300000);
    //default - false
    public final boolean cacheComputation = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean
            ("zalmerio.eye.search.computation.useCache", false);

    protected transient ComputationComplexQuery computationQuery = null;
    protected transient SearchDataComputationFunction function = null;

    protected boolean isStatic = false;
    protected SearchComputationSerialiaze externalSer = null;
    protected SearcComputationSharedRepository sharedRepository = null;
    protected SearcComputationSharedRepository sharedReadRepository = null;
    protected SearcComputationSharedRepository statisticsRepository = null;
    protected String performanceQuery = null;

    protected transient boolean updateOutputInCachRep = false;
    protected transient boolean saveOutputInCachRep = false;
    protected transient boolean updateSimpleOutput = false;
    protected transient ExternalSearchComputationDataModelTransformer externalTransformer;

    /**
     * Returns the cached computation state to resume from, or null when a new search must run.
     * Null is also returned after a static cached output model has been installed. In that case
     * isStatic() is true and the caller must not compute. Along the way this can switch the
     * request and shared repository between read-only and writable, and can set
     * sharedReadRepository, statisticsRepository and the external serialization.
     */
    protected Object loadCacheResults() {
        Object result = null;
        Object origResult = null;
        boolean isGlobalCache = false;
        ExternalSearchComputationDataModelTransformer transformer = null;
        // A model already marked static has its output, so there is nothing to load.
        if (isStatic()) {
            return result;
        }
        // The transformer is prepared here but used only at the end, after the cache result is
        // settled. It is skipped when rerunning on previous data.
        if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null
                && getDataResult().getRequest().getExternalDataModel() != null &&
                !isRerunOnPreviousDataMode()) {
            transformer = new ExternalSearchComputationDataModelTransformer();
            transformer.setSearchDataResult(getDataResult());
        }
        if (cacheComputation && getDataResult() != null && getDataResult().getRequest() != null &&
                getDataResult().getRequest().getRepository() != null) {
            SearchComputationSerialiaze compSer = getDataResult().getCacheComputation();
            if (compSer != null) {
                // When the global cache is not read-only, the stored serialization is final. The
                // model becomes static, and both the request and the shared repository turn
                // read-only so nothing is written back.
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
                        // Cloning is on by default so each user gets its own copy of the cached
                        // output model. A failed clone is swallowed and leaves the output model
                        // unset.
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
                        // A simple output is marked so that it is refreshed after loading rather
                        // than used as is.
                        updateSimpleOutput = true;
                        if (PRINT_PERFORMANCE) {
                            logPerfomance("load simple output cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                        }
                    }
                    return result;
                }
                // Read-only global cache: keep only a reference to the cached data and continue on
                // to the repository load below.
                setExternalCacheRef((SearchDataModelRef) compSer.getDataRef());
                setExternalSer(compSer);
                if (PRINT_PERFORMANCE) {
                    logPerfomance("load external global cache result " + getDataResult().getRequest().getRepository().getPath(), -1);
                }
            } else {
                // No serialization, but a cached output model exists: use it statically exactly
                // like the branch above.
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
            // The local repository entry is keyed by source "computation" with type "obj". The
            // same source is used later to resolve global cache paths for logging.
            String source = "computation";
            SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(source, "obj");
            request.setReadOnly(getDataResult().getRequest().isReadOnly());

            System.currentTimeMillis();
            result = getDataResult().getRequest().getRepository().loadData(request);
            long updateTime = -1;
            // A negative reuse time disables the staleness checks below.
            long reuseSearchTime = getDataResult().getRequest().getReuseSearchTime();
            if (result != null && PRINT_PERFORMANCE) {
                logPerfomance("load local cache performance " + getDataResult().getRequest().getRepository().getPath(), -1);
            }
            if (result != null) {
                if (reuseSearchTime >= 0 && !getDataResult().getRequest().isGlobalCache()) {
                    updateTime = getDataResult().getRequest().getRepository().getLastUpdateTime(request);
                    boolean isTimeFrameMonitor = getDataResult().getRequest().isTimeFrameMonitor();
                    // For time-frame monitors, a cache file bigger than the per-day limit forces
                    // updateTime to Long.MAX_VALUE. No reuse-time difference can exceed that, so
                    // the global-cache refresh below is skipped.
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
                    // The local cache counts as stale when more than reuseSearchTime has passed
                    // since its last update. Example: reuse 60000, updated at t=1000, now t=70000;
                    // 70000-60000=10000 > 1000, so it is stale.
                    if (System.currentTimeMillis() - reuseSearchTime > updateTime) {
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
                                // A gadget cache written more than one second after the local
                                // update means the local result is outdated.
                                if (gadgetTime >= 0 && gadgetTime - updateTime > 1000) {
                                    clearCurrent = true;
                                }
                            }
                            long timeDiffGlobalCacheUse = TIME_DIFF_GLOBAL_CACHE_USE;
                            if (isTimeFrameMonitor) {
                                long monitorTimeDiff = Configuration.getInstance().getPropertiesManager().getPropertyAsLong
                                        ("complexQuery.globalCache.monitor.timeDiffForUseGlobalCache", -1);
                                if (monitorTimeDiff >= 0) {
                                    timeDiffGlobalCacheUse = monitorTimeDiff;
                                } else if (monitorTimeDiff == -1) {
                                    timeDiffGlobalCacheUse = reuseSearchTime;
                                }
                            }
                            // The stale local result is kept in origResult, so it can be restored
                            // if neither the gadget cache nor the global cache yields a usable
                            // result.
                            if (clearCurrent || cacheTime >= 0 && cacheTime - updateTime > timeDiffGlobalCacheUse) {
                                origResult = result;
                                result = null;
                                if (PRINT_PERFORMANCE) {
                                    logPerfomance("update cache by reuse time " + getDataResult().getRequest()
                                            .getCacheRepository().getPath(), -1);
                                }
                            }
                        }
                        // Stale results must be rewritten, so the shared repository becomes
                        // writable unless this is a read-only gadget drill-down.
                        if (this.sharedRepository != null &&
                                !getDataResult().getRequest().isGadgetDrillDownReadOnly()) {
                            this.sharedRepository.setReadOnly(false);
                        }
                    }
                } else {
                    if (!getDataResult().getRequest().isGlobalCache()) {
                        long cacheStartTime = -1;
                        if (result instanceof SearchComputationSerialiaze) {
                            cacheStartTime = ((SearchComputationSerialiaze) result).getStartTime();
                        } else if (result instanceof MultiSearchComputationSerialiaze) {
                            cacheStartTime = ((MultiSearchComputationSerialiaze) result).getStartTime();
                        }
                        //check startTime
                        long step = getDataResult().getRequest().getComplexQuery().getCacheOverTimeStep();
                        // With an over-time step, the cache can be reused only if its start is not
                        // after the request start rounded by the step. Otherwise part of the
                        // requested range would be missing.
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
                // Nothing is cached locally, so when reuse is enabled the new result must be
                // writable.
                if (reuseSearchTime >= 0) {
                    this.sharedRepository.setReadOnly(false);
                }
            }
            if (result == null && getDataResult().getRequest().getCacheRepository() != null) {
                // Global and gadget caches are read here and never written through this request,
                // unless the request itself is global.
                if (!getDataResult().getRequest().isGlobalCache()) {
                    request.setReadOnly(true);
                }
                boolean isGadget = false;
                SearchDataRepository rep = null;
                // The gadget cache is tried before the global cache. isGadget records which one
                // supplied the result.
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
                        // A global cache starting after the requested start cannot cover the
                        // range, unless the request is forced to use only the global cache.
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
                            // A matched global cache becomes the read source for shared data. The
                            // statistics repository reuses it when the request wants statistics
                            // data.
                            this.sharedReadRepository = buildRepository(rep);
                            if (this.sharedReadRepository != null) {
                                if (dataResult.getRequest().isStatistcsData()) {
                                    this.statisticsRepository = this.sharedReadRepository;
                                }
                                isGlobalCache = true;
                                //external
                                if (rep != null && result != null && !isGadget) {
                                    // The readOnly and globalCache flags are set only while
                                    // fetching the global serialization. readOnly is then
                                    // restored, and globalCache is always reset to false.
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
                // Fall back to the stale local result when no cache replaced it.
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
        // Reset on every load; it is not set anywhere else in this method.
        performanceQuery = null;
        if (isGlobalCache) {
            long queryStep = computationQuery.getOveTimeStep();
            long dataResultStep = getDataResult().getResultStep();
            // The effective step is the query step, capped by the data result step and defaulted
            // to it when not positive.
            if (queryStep <= 0 || queryStep > dataResultStep) {
                queryStep = dataResultStep;
            }
            if (result instanceof SearchComputationSerialiaze) {
                SearchComputationSerialiaze ser = (SearchComputationSerialiaze) result;
                // A cache whose step is coarser than the requested step cannot be oversampled.
                // Reads fall back to the own shared repository, and a new search runs. Gadget
                // drill-downs are exempt.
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
                    // Unlike the single-serialization case, this message is logged even when
                    // performance printing is off.
                    SearchDataRepositoryRequest req = new SearchDataRepositoryRequest("computation", "");
                    String path = getDataResult().getRequest().getCacheRepository().getRepositoryPath(req);
                    logPerfomance("global cache performance is out of step - cache step = " +
                            multiSer.getStep() + " , result step " + queryStep +
                            " , global cache path = " + path, -1);
                    return null;//do newly search!
                }
            }
        }
        // Debug aid on the master only. It applies to repositories whose path contains "verif"
        // (case-insensitive) and logs a null result at error level. For a multi serialization it
        // only builds the message text.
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
        // A new search has to write its result, so a read-only shared repository is reopened.
        if (result == null && sharedRepository.isReadOnly()) {
            this.sharedRepository.setReadOnly(false);
        }
        // The external transformer gets a fresh, initialized function plus the cache result. When
        // it covers the full result, its serialization replaces the cache result.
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
     * Records a computed serialization. With a global-cache request, it is attached only to a
     * saved search's cache rep. Otherwise it is written to the local repository, and
     * saveOutputInCachRep marks the output for saving too.
     */
    protected void storeComputationSearchResult(SearchComputationSerialiaze compSer) {
        if (getDataResult().getRequest().getRepository() != null && compSer != null) {
            // A cache rep that keeps the output model requests an output update, even for global
            // requests.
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
                // Output writing needs the request to allow it and
                // complexQuery.computation.output.write.enabled (default true). For monitors that
                // keep a basic output model, saving happens anyway.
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
     * Copies the index results into the cache rep, only for non-global requests whose cache rep
     * keeps the output model.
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

}
