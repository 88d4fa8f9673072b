/*
 * Loads a saved search's stored results by building a search query over its persisted final-result
 * log, running it through a SearchQueryExecuter and wrapping the resulting model in a
 * LoadSearchResultDataModelResponse. load(request) resolves the module configuration from the
 * subclass key, reads the repository path from its log persistence, loads the executer result
 * info, then runs the query and the meta hook. The run step may replace the derived request with a
 * clone of the caller's request aimed at a "loader" sub-repository. While the search runs, this
 * loader is the job's status handler, and the original handler is restored afterwards. Fields
 * written by one step are read by later steps of the same load, so these steps share this
 * instance's state.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.log.info.LogIndexingInfo;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.computation.SearchComputationHelper;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.savedsearch.SavedSearchModelHelper;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.parser.SearchComplexQueryParser;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.core.SavedSearchCoreHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.LogDataInFnl;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterHistoryResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.DateUtil;

/**
 * Buikd the saved search query, and run it , and present the result
 *
 */
public abstract class SavedSearchQueryBasedModelLoader extends AbstractSavedSearchModelLoader {

    /**
     * Keyed on the runtime class, so entries from a subclass are logged under the subclass name.
     */
    protected Logger log = Logger.getLogger(getClass());
    /**
     * Final model handed to the response; only runSavedSearchQuery assigns it, and load returns
     * null when it is still null.
     */
    protected SearchResultDataModel savedSearchResultModel = null;
    /**
     * Holds the executer's raw model when a last computation function wraps it; postLoadUpdate
     * gives it the same event transformer as the response.
     */
    protected SearchResultDataModel delegateDataModel = null;
    /**
     * Kept in a field so getCurrentStatus can report the status of a search that is still running.
     */
    protected SearchQueryExecuter executer = null;
    /**
     * Assigned at the start of load; runSavedSearchQuery later reads its use-original flag and
     * resources manager.
     */
    protected LoadSearchResultDataModelRequest loadRequest = null;
    /**
     * Holds the repository path read from the module's log persistence, and is passed to both
     * loadResultInfo and loadResultInfoHistory.
     */
    protected String fixedInterval = "";
    /**
     * When true, getLogName reads the log name from the meta persistence instead of the regular
     * persistence.
     */
    protected boolean isMeta = false;
    /**
     * Returned by the default getLoadStatus; nothing in this class assigns it after
     * initialization, so the base status is OK.
     */
    protected LoadSearchResultDataModelResponse.RESULT_STATUS reponseStatus = LoadSearchResultDataModelResponse.RESULT_STATUS.OK;

    /**
     * Subclasses supply the key that selects which module configuration of the saved search is
     * used.
     */
    protected abstract String getModuleConfKey(SavedSearch savedSearch, SearchDataRequest request);

    /**
     * Hook for subclasses to rewrite the built query; the default returns it unchanged.
     */
    protected String updateQuery(SearchDataRequest dataRequest, String query, SavedSearchModuleConf moduleConf) { return query; }

    @Override
    public LoadSearchResultDataModelResponse load(LoadSearchResultDataModelRequest request) {
        // Stored before anything else because runSavedSearchQuery reads loadRequest later in the
        // same load.
        loadRequest = request;
        SavedSearch savedSearch = request.getSavedSearch();
        SavedSearchModuleConf moduleConf = getModuleConf(request);
        // A missing module configuration for the key yields null without logging anything.
        if (moduleConf == null) {
            return null;
        }

        try {
            if (moduleConf != null) {
                // The cast requires log persistence; any other persistence type throws
                // ClassCastException, which the catch below turns into a logged null result.
                SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence) moduleConf.getPersistence();
                if (persistence != null) {
                    fixedInterval = persistence.getRepositoryPath();
                }
            }
            // The result info found under this path is passed on to the query run and later to the
            // execution info and the history lookup.
            SavedSearchModuleExecuterResultInfo executerResultInfo = SavedSearchModelHelper.loadResultInfo(savedSearch, fixedInterval);

            return load(request, moduleConf, executerResultInfo, fixedInterval);
        } catch (Exception e) {
            log.error("Could note load saved search result data model for saved search " + savedSearch.getId(), e);
            return null;
        }
    }

    protected SavedSearchModuleConf getModuleConf(LoadSearchResultDataModelRequest request) {
        SavedSearch savedSearch = request.getSavedSearch();
        SearchDataRequest searchDataRequest = request.getSearchDataRequest();

        return SavedSearchManager.getInstance().getModulesConfForKey(savedSearch, getModuleConfKey(savedSearch, searchDataRequest));
    }

    /**
     * Runs the query, then the meta hook, and builds the response only when a model was produced;
     * any exception in either step gives null.
     */
    protected LoadSearchResultDataModelResponse load(LoadSearchResultDataModelRequest request,SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo, String relativePath) throws Exception {
        SavedSearch savedSearch = request.getSavedSearch();

        try {
            runSavedSearchQueryFromResultLog(request, moduleConf, executerResultInfo, relativePath);
            updateResultWithMeta(request, moduleConf, executerResultInfo, relativePath);
        } catch (Exception e) {
            log.error("Could note load saved search result data model for saved search " + savedSearch.getId(), e);
            return null;
        }
        // Can be null when no final-result data info was found, the derived query had an error, or
        // the executer returned no data result.
        if (savedSearchResultModel == null) {
            log.error("Could note load saved search result data model for saved search, model is null " + savedSearch.getId());
            return null;
        }

        LoadSearchResultDataModelResponse loadSearchResultDataModelResponse = new LoadSearchResultDataModelResponse(savedSearchResultModel, delegateDataModel);
        // searchExecutionInfo is filled by updateExecutionInfo during the query run.
        loadSearchResultDataModelResponse.setSearchExecutionInfo(searchExecutionInfo);

        // The transformer is attached before the status is computed, so a getLoadStatus override
        // sees the finished response.
        postLoadUpdate(loadSearchResultDataModelResponse);
        // The status is taken from getLoadStatus after postLoadUpdate has run.
        loadSearchResultDataModelResponse.setStatus(getLoadStatus(loadSearchResultDataModelResponse, request, moduleConf));
        return loadSearchResultDataModelResponse;
    }

    protected LoadSearchResultDataModelResponse.RESULT_STATUS getLoadStatus(LoadSearchResultDataModelResponse response, LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf) {
        return reponseStatus;
    }

    /**
     * One transformer, created from the final model, is set on both the response and the delegate
     * model so both present events the same way.
     */
    protected void postLoadUpdate(LoadSearchResultDataModelResponse loadSearchResultDataModelResponse) {
        if (savedSearchResultModel != null) {
            SearchDataEventTransformer defaultEventTransformer = savedSearchResultModel.createDefaultEventTransformer();
            if (defaultEventTransformer != null) {
                loadSearchResultDataModelResponse.setEventTransformer(defaultEventTransformer);
                if (delegateDataModel != null) {
                    // The hook runs before the delegate receives the transformer, so subclass
                    // changes reach the delegate too.
                    updateSearchDataEventTransformer(defaultEventTransformer);
                    delegateDataModel.setEventsTransformer(defaultEventTransformer);
                }
            }
        }
    }

    /**
     * No-op hook for subclasses to adjust the shared transformer.
     */
    protected void updateSearchDataEventTransformer(
        SearchDataEventTransformer defaultEventTransformer
    ) {}

    /**
     * Builds a query over the saved search's final-result folder and log and runs it; when no
     * final-result data info exists nothing runs and the model is left as it was.
     */
    protected void runSavedSearchQueryFromResultLog(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo, String relativePath) throws Exception {
        SearchDataRequest dataRequest = request.getSearchDataRequest();
        SavedSearch savedSearch = request.getSavedSearch();
        SavedSearchFinalResultDataInfo resultDataInfo = SavedSearchModelHelper.loadResultDataInfo(executerResultInfo);
        if (resultDataInfo != null) {
            // Example: with filter "*" and log "*" for a search named Sales the query is "* in
            // folder.<fnl dir> in folder.Sales in log.*".
            String query = getSimpleFilter(request, moduleConf, resultDataInfo) + " in folder." + ModuleConfHelper.SAVED_SEARCH_FNL_DIR_NAME + " in folder." + savedSearch.getName() + " in log." + getLogName(request, moduleConf, resultDataInfo, isMeta());
            query = updateQuery(dataRequest, query, moduleConf);
            runSavedSearchQuery(request, query, moduleConf, executerResultInfo);
        }
    }

    /**
     * Hook for subclasses that merge meta results; the default does nothing.
     */
    protected void updateResultWithMeta(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo, String relativePath) throws Exception {
        //do nothing
    }

    /**
     * Falls back to "*", matching any log, when there is no configuration or the chosen
     * persistence yields no log data.
     */
    protected String getLogName(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf, SavedSearchFinalResultDataInfo resultInfo, boolean meta) {
        LogDataInFnl logDataFromModuleConf = moduleConf == null ? null : ModuleConfHelper.getLogDataFromModuleConf(meta ? moduleConf.getMetaPersistence() : moduleConf.getPersistence());
        if (logDataFromModuleConf != null) {
            return logDataFromModuleConf.getLogName();
        }
        return "*";
    }

    protected String getSimpleFilter(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf, SavedSearchFinalResultDataInfo resultInfo) {
        // Needs the data request, its complex query and its search query to be present; a null
        // anywhere throws, and load catches that and returns null.
        HashMap<String, String> sourcesToQueries = request.getSearchDataRequest().getComplexQuery().getSearchQuery().getSourcesToQueries();
        // The map is keyed by source id, so this picks the filter the caller applied to this saved
        // search.
        String queryFromFilter = sourcesToQueries.get(request.getSavedSearch().getId());
        if (queryFromFilter != null) {
            return queryFromFilter;
        }
        return "*";
    }

    /**
     * Executes the query for the saved search and stores the resulting model and execution info in
     * this instance's fields.
     */
    protected void runSavedSearchQuery(LoadSearchResultDataModelRequest request, String query, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        SearchDataRequest dataRequest = request.getSearchDataRequest();
        SearchDataRequest req = createQuerySearchDataRequest(request, query, moduleConf, executerResultInfo);
        // A derived request without a complex query, or with an error query, stops here and leaves
        // the model untouched.
        if (!allowExecuteQuery(request, req, executerResultInfo)) {
            return;
        }

        if (printDebugToConsole) {
            System.out.println("using saved search " + getType() + " , query = " + query);
        }
        if (printDebugToLog) {
            printToLog("using saved search " + getType() + " , query = " + query);
        }

        // Stays -1 unless the changes-only path below reads a positive value from configuration.
        long overflowTime = -1;
        req.setAllowWaitForGlobalCache(false);
        if (request.getSearchDataRequest() != null && request.getSearchDataRequest().getRepository() != null) {
            SearchDataRequest searchDataRequest = request.getSearchDataRequest();
            // Global cache, monitor, use-original and requester type 2 all run against the
            // caller's repository rather than the derived request's.
            if (searchDataRequest.isGlobalCache() || searchDataRequest.isMonitor() || loadRequest.isUseOriginalRequest() || dataRequest.getRequesterType() == 2) { //use original repository for other requesters as well
                req.setRepository(request.getSearchDataRequest().getRepository());
                try {
                    // Cloning keeps the caller's request settings while replacing only the query
                    // and the optional cache query.
                    SearchDataRequest cloneReq = (SearchDataRequest) request.getSearchDataRequest().clone();
                    cloneReq.setQuery(query);
                    cloneReq.updateComplexQuery();
                    cloneReq.setOptionalCacheQuery(req.getOptionalCacheQuery());
                    cloneReq.setAllowWaitForGlobalCache(false);

                    // With use-original requested, the clone keeps the caller's repository and no
                    // loader directory is used.
                    boolean addLoader = !request.isUseOriginalRequest();
                    // Changes-only preparation saves references only, links the query's first
                    // saved search, and reads an overflow time from configuration with a one-day
                    // default.
                    if (addLoader && shouldPrepareChangesOnly(searchDataRequest)) {
                        cloneReq.setForceSaveRefOnly(true);

                        if (searchDataRequest.getComplexQuery().isUsingSavedSearches()) {
                            SavedSearch firstSavedSearchForQuery = SavedSearchCoreHelper.getFirstSavedSearchForQuery(searchDataRequest.getComplexQuery());
                            if (firstSavedSearchForQuery != null) {
                                cloneReq.setSavedSearchId(firstSavedSearchForQuery.getId());
                                cloneReq.setSavedSearch(firstSavedSearchForQuery);
                            }
                        }

                        overflowTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("savedSearches.modelLoader.overflowTime", DateUtil.DAY);
                    }

                    if (addLoader) {
                        // A "loader" subdirectory of the caller's repository keeps this loader's
                        // output apart from the caller's own data.
                        File loader = new File(request.getSearchDataRequest().getRepository().getPath(), "loader");
                        cloneReq.setRepository(new SearchDataRepository(loader));
                        // For a non-complex result query, the clone is taken off the global cache
                        // even if the caller's request is on it.
                        if (! cloneReq.getResultComplexQuery().isComplexQuery()) {
                            if (searchDataRequest.isGlobalCache()) {
                                cloneReq.setGlobalCache(false);
                            }
                        }

                        // A gadget drill-down on a complex query reuses an existing loader
                        // directory read-only instead of rebuilding it.
                        if (cloneReq.isGadgetDrillDown() && cloneReq.getComplexQuery().isComplexQuery() && loader.exists()) {
                            cloneReq.setReadOnly(true);
                        }
                    }

                    // If cloning throws, req stays the derived request but still carries the
                    // caller's repository set above.
                    req = cloneReq;
                } catch (CloneNotSupportedException ex) {

                }
            }
        }

        JobStatus jobStatus = request.getJobStatus();
        JobStatusHandler origStatusHandler = jobStatus.getStatuseHandler();
        try {
            // Progress callbacks go to this loader during the run; the finally block restores the
            // original handler even on failure.
            jobStatus.setStatusHandler(this);

            executer = new SearchQueryExecuter();
            executer.setDataRequest(req);
            executer.setUI(true);

            // The resources manager is only passed for non-complex queries.
            if (! req.getComplexQuery().isComplexQuery() && loadRequest != null && loadRequest.getResourcesManager() != null) {
                executer.setResourceMgr(loadRequest.getResourcesManager());
            }
            executer.init();
            // The overflow interval is applied only when the result has none; otherwise
            // overflowTime is set to 0 so an existing interval, such as 5000, is neither replaced
            // nor reset later.
            if (overflowTime > 0) {
                SearchDataResult dataResult = executer.getDataResult();
                if (dataResult != null && dataResult.getFutureTimeInterval() == 0) {
                    dataResult.setFutureTimeInterval(overflowTime);
                } else {
                    overflowTime = 0;
                }
            }
            SearchDataResult dataResult = executer.getDataResult();
            executer.execute();
            dataResult = executer.getDataResult();

            if (dataResult != null) {
                // Reset after execution so the overflow interval affects only this run.
                if (overflowTime > 0) {
                    dataResult.setFutureTimeInterval(0);
                }
                // The last-function check uses the caller's data request, not req, so it follows
                // the caller's result complex query.
                this.savedSearchResultModel = createResultModelForLastFunc(dataRequest, dataResult);
                updateExecutionInfo(request, dataResult, executerResultInfo);
                if (printDebugToConsole) {
                }
            } else if (printDebugToConsole) {
                System.out.println("no data result");
            }
        } finally {
            jobStatus.setStatusHandler(origStatusHandler);
        }
    }

    /**
     * Decides whether to prepare only changes: never when already save-ref-only, without a complex
     * query, or when the request comes from a saved search.
     */
    protected boolean shouldPrepareChangesOnly(SearchDataRequest searchDataRequest) {
        if (searchDataRequest.isForceSaveRefOnly()) {
            return false; //we are already preparing the changes only...
        }

        ComplexSearchQuery complexQuery = searchDataRequest.getComplexQuery();
        if (complexQuery == null) {
            return false;
        }

        if (! complexQuery.isComplexQuery()) {
           return false;
        }

        // When this setting is enabled and the request is not global cache, only a statistics
        // first non-view query qualifies.
        boolean statisticsOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.changes.statisticsOnly", false);
        if (statisticsOnly && ! searchDataRequest.isGlobalCache()) {
            ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery();
            if (firstNonViewQuery == null || ! firstNonViewQuery.isStatisticsQuery()) {
                return false;
            }
        }


        // Otherwise the request must be global cache, monitor or requester type 2, and must not be
        // a saved-search request.
        return (searchDataRequest.isGlobalCache() || searchDataRequest.isMonitor() || searchDataRequest.getRequesterType() == 2) && ! searchDataRequest.isSavedSearch();
    }

    /**
     * Default delegates to the helper using the caller's data request; subclasses can build a
     * different request.
     */
    protected SearchDataRequest createQuerySearchDataRequest(LoadSearchResultDataModelRequest request, String query, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        return SavedSearchModelHelper.createQuerySearchDataRequest(request.getSearchDataRequest(), query);
    }


    protected void updateExecutionInfo(LoadSearchResultDataModelRequest request, SearchDataResult dataResult, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        searchExecutionInfo = new SearchExecutionInfo();
        // For global cache, an executer end time later than the result start extends the range to
        // the executer end.
        if (request.getSearchDataRequest() != null && request.getSearchDataRequest().isGlobalCache() && executerResultInfo != null && executerResultInfo.getEndTime() > dataResult.getResultStartTime()) {
            searchExecutionInfo.setStartTime(dataResult.getResultStartTime());
            searchExecutionInfo.setEndTime(executerResultInfo.getEndTime());
        } else {
            searchExecutionInfo.setStartTime(dataResult.getResultStartTime());
            // Example: a result end of 1999 becomes 2000, while 2500 stays 2500.
            searchExecutionInfo.setEndTime(dataResult.getResultEndTime() + (dataResult.getResultEndTime() % 1000 == 999 ? 1 : 0));
        }
        // Without executer result info, the saved search's last update timestamp from the manager
        // is used.
        searchExecutionInfo.setResultUpdateTime(executerResultInfo != null ? executerResultInfo.getResultUpdateTime() : SavedSearchManager.getInstance().getSavedSearchLastUpdateTimestamp(request.getSavedSearch().getId()));
        searchExecutionInfo.setExecutionType(getType());
        updateExecutionInfoEventsCount(request, dataResult, executerResultInfo);
    }

    /**
     * Sets the event count only when neither the executed nor the caller's query is complex; a
     * negative match count leaves it unset.
     */
    protected void updateExecutionInfoEventsCount(LoadSearchResultDataModelRequest request, SearchDataResult dataResult, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        if (dataResult.getRequest() != null && dataResult.getRequest().getComplexQuery().isComplexQuery()) {
            return;
        }

        if (request.getSearchDataRequest() != null && request.getSearchDataRequest().getComplexQuery().isComplexQuery()) {
            return;
        }

        IndexSearchResults indexResults = dataResult.getIndexResults();
        if (indexResults != null) {
            long numberOfEventsMatched = indexResults.getNumberOfEventsMatched();
            if (numberOfEventsMatched > -1) {
                searchExecutionInfo.setEventsCount(numberOfEventsMatched);
            }
        }

    }

    /**
     * Execution is allowed only when the request has a complex query and that query has no error
     * query.
     */
    protected boolean allowExecuteQuery(LoadSearchResultDataModelRequest request, SearchDataRequest req, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        if (req.getComplexQuery() != null && req.getComplexQuery().getErrorQuery() == null) {
            return true;
        }
        if (printDebugToConsole) {
            System.out.println("error " + (req.getComplexQuery() == null ? null : req.getComplexQuery().getErrorQuery()));
        }
        return false;
    }

    /**
     * Returns the executer's model, or, when the last non-view query yields a computation
     * function, that function's model with the raw model kept as delegate.
     */
    protected SearchResultDataModel createResultModelForLastFunc(SearchDataRequest dataRequest, SearchDataResult dataResult) {
        SearchResultDataModel resultModel = dataResult.getResultModel();
        ComplexSearchQuery resultComplexQuery = dataRequest.getResultComplexQuery();
        ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
        if (lastNonViewQuery != null) {
            // With a show view, the merge data query is parsed again and its first computation
            // query replaces the last non-view query.
            if (lastNonViewQuery.hasShowView()) {
                try {
                    String mergeDataQuery = lastNonViewQuery.getMergeDataQuery(true);
                    List<ComputationComplexQuery> computationsQueriesExternal = new SearchComplexQueryParser().createComputationsQueriesExternal(mergeDataQuery);
                    if (CollectionUtils.isNotEmpty(computationsQueriesExternal)) {
                        lastNonViewQuery = computationsQueriesExternal.get(0);
                    }
                } catch (Exception e) {
                    if (printDebugToConsole) {
                        System.out.println("Could not create a ComputationComplexQuery " + e.getMessage());
                    }

                    if (printDebugToLog) {
                        log.error("Could not create mergeDataQuery for lastNonViewQuery", e);
                    }
                }
            }
        }

        if (lastNonViewQuery == null) {
            return resultModel;
        }
        //create the last function if need
        SearchDataComputationFunction function = SearchComputationHelper.createFunction(lastNonViewQuery, resultModel, null, -1.0, null);
        // A null function means no last function applies, so the executer's model is returned as
        // is.
        if (function != null) {
            function.init();
            delegateDataModel = resultModel;
            resultModel = function.getResultModel();
            // An over-time result is converted to a table model flagged as over-time, so the
            // caller receives a table model here.
            if (resultModel instanceof SearchResultOverTimeDataModel) {
                SearchResultOverTimeDataModel searchResultOverTimeDataModel = (SearchResultOverTimeDataModel) resultModel;
                SearchResultTableDataModel searchResultTableDataModel = searchResultOverTimeDataModel.convertOverTimeToTableDataModel();
                searchResultTableDataModel.setOverTime(true);
                resultModel = searchResultTableDataModel;
            }
        }
        if (printDebugToConsole) {
        }

        return resultModel;
    }

    @Override
    public String getCurrentStatus() {
        // Copied once so a concurrent reassignment cannot make the field null between the check
        // and the call.
        SearchQueryExecuter tmpExecuter = executer;
        if (tmpExecuter != null && tmpExecuter.getStatus() != null) {
            return tmpExecuter.getStatus().getCurrentStatus();
        }

        return "";
    }

    @Override
    public long getPosition() {
        // Position, size and percent are not tracked here and always report zero.
        return 0;
    }

    @Override
    public long getTotalSize() {
        return 0;
    }

    @Override
    public double getPrecentPosition() {
        return 0;
    }

    public boolean isMeta() {
        return isMeta;
    }

    public void setMeta(boolean meta) {
        isMeta = meta;
    }

    /**
     * Returns the current result info, or the newest history entry ending no later than the
     * earliest last-index or last-data time among the queried logs.
     */
    protected SavedSearchModuleExecuterResultInfo getLastExecuterPreviousToData(LoadSearchResultDataModelRequest request, String query, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo, boolean checkWithIndex) {
        SearchDataRequest req = createQuerySearchDataRequest(request, query, moduleConf, executerResultInfo);
        if (req == null || req.getComplexQuery() == null) {
            return executerResultInfo;
        }

        ComplexSearchQuery complexQuery = req.getComplexQuery();
        HashMap<String, String> sourcesToQueries = complexQuery.getSearchQuery().getSourcesToQueries();
        if (sourcesToQueries == null || sourcesToQueries.isEmpty()) {
            return executerResultInfo;
        }

        Set<String> logs = sourcesToQueries.keySet();
        long lastIndexTime = -1;
        for (String logId : logs) {
            LogInfo logInfo = LogsManager.getInstance().getLogInfo(logId);
            if (logInfo != null) {
                if (checkWithIndex) {
                    LogIndexingInfo logIndexingInfo = logInfo.getLogIndexingInfo();
                    if (logIndexingInfo != null) {
                        long tmpLastIndexTime = logIndexingInfo.getLastIndexTime();
                        // A positive last segment date replaces the indexing info's own last index
                        // time.
                        if (logIndexingInfo.getIndexSegmentsInfo() != null && logIndexingInfo.getIndexSegmentsInfo().getLastSegmentInfo() != null) {
                            long segmentLastDate = logIndexingInfo.getIndexSegmentsInfo().getLastSegmentInfo().getSegmentLastDate();
                            if (segmentLastDate > 0) {
                                tmpLastIndexTime = segmentLastDate;
                            }
                        }

                        // Keeps the minimum across logs; example: logs at 100 and 80 give 80.
                        if (lastIndexTime == -1 || tmpLastIndexTime < lastIndexTime) {
                            lastIndexTime = tmpLastIndexTime;
                        }
                    }
                } else {
                    LogDataInfo logDataInfo = logInfo.getLogDataInfo();
                    if (logDataInfo != null) {
                        long lastDataTime = logDataInfo.getLastUpdated();
                        if (lastIndexTime == -1 || lastDataTime < lastIndexTime) {
                            lastIndexTime = lastDataTime;
                        }
                    }
                }
            }
        }

        // Requires non-null executer result info once a positive time is found; with current end
        // 120 and time 80, history is scanned from the last entry backwards for an end of 80 or
        // less.
        if (lastIndexTime > 0 && lastIndexTime < executerResultInfo.getEndTime()) {
            SavedSearch savedSearch = request.getSavedSearch();
            SavedSearchModuleExecuterHistoryResultInfo historyInfo = SavedSearchModelHelper.loadResultInfoHistory(savedSearch, fixedInterval);
            if (historyInfo != null) {
                List<SavedSearchModuleExecuterResultInfo> history = historyInfo.getHistory();
                if (history != null) {
                    for (int i = history.size(); --i >= 0; ) {
                        SavedSearchModuleExecuterResultInfo resultInfo = history.get(i);
                        if (lastIndexTime >= resultInfo.getEndTime()) {
                            return resultInfo;
                        }
                    }
                }
            }
        }

        return executerResultInfo;
    }

    /**
     * Returns the request's fixed interval converted to a gadget time frame, or "" when the
     * request has none; the local variable hides the field.
     */
    protected String getPredefinedModuleConfKey(SavedSearch savedSearch, SearchDataRequest request) {
        String fixedInterval = request.getFixedInterval();
        if (fixedInterval == null) {
            return "";
        }

        fixedInterval = DateUtil.convertFromSearchTimeFrameToGadgetsTimeFrame(fixedInterval);
        return fixedInterval;
    }

}
