/*
 * Loads a saved search's aggregated result by running a query over it, on top of the inherited
 * query-based loading. The base query is extended with the last non-view computation's merge
 * query, and then with either the configured interval and aggregation key or an interval clause.
 * The requested time frame can also be moved to end where the aggregated result ends. After
 * loading, the code may turn an over-time model into a table for complex queries, or wrap the
 * model for change-only preparation. It may also add meta taken from a stored serialized result or
 * from a meta loader. A configured "no merge" mode for trix result queries skips most of this and
 * defers to the superclass, using the inherited loadRequest, savedSearchResultModel and
 * delegateDataModel fields.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import java.util.Date;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.common.SearchResultDelegateComputationInputDataModel;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.savedsearch.SavedSearchModelHelper;
import zalmerio.eye.search.data.impl.savedsearch.modelloader.metaupdaters.SavedSearchModelMultiMetaUpdater;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.ext.ExtComplexQueryParser;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.AggregationExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchAggModelLoader extends SavedSearchQueryBasedModelLoader {
    /**
     * Type string that getType reports for this loader.
     */
    public static final String AGG_LOG_LOADER_TYPE = "aggLog";

    /**
     * Read once for each instance. When true, trix result queries take the no-merge path (see
     * isNoMergingComplexQuery); the default is false.
     */
    protected boolean useNoMergeFunction = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.agg.noMergeUseEvents", false);
    /**
     * When true (the default), no-merge mode applies only if the request's own complex query is
     * not complex; when false, any trix result query qualifies.
     */
    protected boolean useNoMergeFunctionNotComplexOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.agg.noMergeUseEvents.notComplexOnly", true);

    /**
     * Used by updateQuery only when both this and aggregationKey are non-empty. It is joined to
     * the query as is, so it must carry its own separator text.
     */
    protected String queryIntervalAddition;
    /**
     * Appended right after queryIntervalAddition with no separator. Setting both replaces every
     * automatic interval clause.
     */
    protected String aggregationKey;

    @Override
    protected String getModuleConfKey(SavedSearch savedSearch, SearchDataRequest request) {
        // The same key is returned for every saved search and request.
        return "defaultAggregation";
    }

    /**
     * The request is first built by the superclass and then, when allowed and the aggregated
     * result's end time differs from the requested end, given a new start and end. These come from
     * the predefined time frame key, anchored at the result's end time. Both the query request and
     * the caller's request get the new frame, so later stages see the same time range.
     */
    @Override
    protected SearchDataRequest createQuerySearchDataRequest(LoadSearchResultDataModelRequest request, String query, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        SearchDataRequest querySearchDataRequest = super.createQuerySearchDataRequest(request, query, moduleConf, executerResultInfo);
        // With no executer result or no requests there is nothing to align, so the superclass
        // request is returned untouched.
        if (executerResultInfo == null || querySearchDataRequest == null || request == null || request.getSearchDataRequest() == null)
            return querySearchDataRequest;

        // Align the requested time frame to the end time of the aggregated result
        if (isSupportChangeToAggregationTime(querySearchDataRequest, request, moduleConf, executerResultInfo)) {
            long endResultTime = executerResultInfo.getEndTime();
            if (endResultTime != querySearchDataRequest.getEndTime()) {
                String fixedInterval = getPredefinedModuleConfKey(request.getSavedSearch(), request.getSearchDataRequest());
                // An empty key or "custom" has no predefined frame to rebuild from, so the
                // requested times stay as they are.
                if (StringUtil.isNotEmpty(fixedInterval) && !fixedInterval.equalsIgnoreCase("custom")) {
                    try {
                        DateFilter dateFilterFromTimeFrameKey = DateUtil.getDateFilterFromTimeFrameKey(fixedInterval, DateUtil.MINUTE, false, true, -1, null, endResultTime);
                        if (dateFilterFromTimeFrameKey != null) {
                            if (printDebugToConsole)
                                System.out.println("change from  " + new Date(querySearchDataRequest.getStartTime()) + " - " + new Date(querySearchDataRequest.getEndTime()) + " to " + new Date(dateFilterFromTimeFrameKey.getMinDate().getTime()) + " - " + new Date(dateFilterFromTimeFrameKey.getMaxDate().getTime()));
                            querySearchDataRequest.setStartTime(dateFilterFromTimeFrameKey.getMinDate().getTime());
                            querySearchDataRequest.setEndTime(dateFilterFromTimeFrameKey.getMaxDate().getTime());
                            // The outer request is updated too, so code that reads it after this
                            // call uses the aligned frame and not the original one.
                            request.getSearchDataRequest().setStartTime(querySearchDataRequest.getStartTime());
                            request.getSearchDataRequest().setEndTime(querySearchDataRequest.getEndTime());
                        }
                    } catch (Exception e) {
                        log.error("Failed to change time frame for fixed interval " + fixedInterval, e);
                    }
                }
            }
        }

        return querySearchDataRequest;
    }

    /**
     * Monitor requests always keep their own time frame. Other requests follow the property, which
     * defaults to true.
     */
    protected boolean isSupportChangeToAggregationTime(SearchDataRequest querySearchDataRequest, LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        if (request != null && request.getSearchDataRequest() != null && request.getSearchDataRequest().isMonitor())
            return false;
        return Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.agg.changingTimeToAggResult", true);
    }

    /**
     * The query is built in order: base query, then " | " plus the merge query of the last
     * non-view computation, then an interval part, then any tail kept from a distinct split. For
     * example, base "Q" with merge query "M", no aggregation key and an over-time operation gives
     * "Q | M". With both aggregation fields set to A and K it becomes "Q | MAK".
     */
    @Override
    protected String updateQuery(SearchDataRequest dataRequest, String query, SavedSearchModuleConf moduleConf) {
        if (isNoMergingComplexQuery(dataRequest, moduleConf))
            return updateNoMergingQuery(dataRequest, query, moduleConf);
        ComplexSearchQuery resultComplexQuery = dataRequest.getResultComplexQuery();
        ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
        String extraQuery = null;
        boolean isDistinct = false;
        // In distinct mode, the operations after the previous distinct are parsed. The first one
        // takes the place of the last non-view query, and the rest are kept as a tail.
        if (ModuleExecuterHelper.isAllowToUseDistinctUpdate()) {
            String distinctQuery = resultComplexQuery.getOperationsFromPreviousDistinct(false);
            if (StringUtil.isNotEmpty(distinctQuery)) {
                ExtComplexQueryParser extComplexQueryParser = new ExtComplexQueryParser();
                try {
                    // Raw list; each element is cast to ComputationComplexQuery below.
                    List computationQueries = extComplexQueryParser.parseComputationsQueries(distinctQuery);
                    if (computationQueries != null) {
                        int distinctIndex = 0;
                        // An empty list makes get(0) throw. The catch below logs it, and the last
                        // non-view query from the result query is kept.
                        lastNonViewQuery = (ComputationComplexQuery) computationQueries.get(distinctIndex);
                        // The tail is dropped when loading for a merge, so only the first parsed
                        // query is used in that case.
                        if (computationQueries.size() > distinctIndex + 1 && !loadRequest.isLoadForMerge()) {
                            StringBuilder builder = new StringBuilder();
                            for (int i = distinctIndex + 1; i < computationQueries.size(); i++) {
                                ComputationComplexQuery q = (ComputationComplexQuery) computationQueries.get(i);
                                // For example, trailing terms T1 and T2 give the tail "|T1|T2".
                                builder.append("|").append(q.getComputationTerm());
                            }
                            if (builder.length() > 0)
                                extraQuery = builder.toString();
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to build aggregation query for distinct " + distinctQuery, e);
                }
            }
        }

        String lastQuery = lastNonViewQuery != null ? lastNonViewQuery.getMergeDataQuery(true) : null;
        // An overTime operation means the saved search output is already bucketed by time, so no
        // interval clause is added below unless both aggregation fields are set.
        boolean hasSavedSearchOvertime = lastNonViewQuery != null && lastNonViewQuery.getOperationByType("overTime") != null;
        if (StringUtil.isNotEmpty(lastQuery))
            query = query + " | " + lastQuery;
        if (StringUtil.isAllNotEmpty(aggregationKey, queryIntervalAddition)) {
            query = query + queryIntervalAddition + aggregationKey;
        } else if (!hasSavedSearchOvertime) {
            // Falls back to the request's own complex query (not the result query) to decide on an
            // interval.
            ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
            lastNonViewQuery = complexQuery.getLastNonViewQuery();
            isDistinct = complexQuery.isDistinct();
            // Queries that need a time interval get " | interval " plus the aggregation resolution
            // key. Nothing is added when there is no module conf, its execution info is not
            // aggregation info, or the key is empty.
            if (lastNonViewQuery != null && lastNonViewQuery.isNeedTimeInterval()) {
                if (moduleConf != null) {
                    ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
                    if (executionInfo instanceof AggregationExecutionInfo) {
                        AggregationExecutionInfo aggInfo = (AggregationExecutionInfo) executionInfo;
                        String resolutionKey = aggInfo.getResolutionKey();
                        if (StringUtil.isNotEmpty(resolutionKey))
                            query = query + " | interval " + aggInfo.getResolutionKey();
                    }
                }
            } else {
                // Complex, non-distinct queries that don't need an explicit interval get " |
                // interval auto".
                if (complexQuery.isComplexQuery() && !isDistinct)
                    query = query + " | interval auto";
            }
        }
        // The distinct tail always goes last, after any interval clause.
        if (extraQuery != null)
            query = query + extraQuery;
        return query;
    }

    /**
     * True only if useNoMergeFunction is set and the result query is trix. Then either
     * useNoMergeFunctionNotComplexOnly must be false, or the request's complex query must not be
     * complex. For example, with both flags true, a trix result query with a complex request query
     * gives false.
     */
    protected boolean isNoMergingComplexQuery(SearchDataRequest dataRequest, SavedSearchModuleConf moduleConf) {
        if (!useNoMergeFunction)
            return false;
        ComplexSearchQuery resultComplexQuery = dataRequest.getResultComplexQuery();
        return resultComplexQuery.isTrix() && (!useNoMergeFunctionNotComplexOnly || (!dataRequest.getComplexQuery().isComplexQuery()));
    }

    /**
     * Hook for no-merge mode; it returns the query as given.
     */
    protected String updateNoMergingQuery(SearchDataRequest dataRequest, String query, SavedSearchModuleConf moduleConf) {
        return query;
    }

    /**
     * In no-merge mode the superclass decides. Otherwise, for requests with a complex query, an
     * over-time result model becomes a table model marked as over time, and any other model is
     * returned as it is.
     */
    @Override
    protected SearchResultDataModel createResultModelForLastFunc(SearchDataRequest dataRequest, SearchDataResult dataResult) {
        if (isNoMergingComplexQuery(dataRequest, null))
            return super.createResultModelForLastFunc(dataRequest, dataResult);
        SearchResultDataModel resultModel = dataResult.getResultModel();
        if (loadRequest != null) {
            SearchDataRequest searchDataRequest = loadRequest.getSearchDataRequest();
            if (searchDataRequest.getComplexQuery() != null && searchDataRequest.getComplexQuery().isComplexQuery()) {
                if (resultModel instanceof SearchResultOverTimeDataModel) {
                    SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel) resultModel;
                    SearchResultTableDataModel searchResultTableDataModel = overtimeModel.convertOverTimeToTableDataModel();
                    searchResultTableDataModel.setOverTime(true);
                    resultModel = searchResultTableDataModel;
                }
            }
        }
        return resultModel;
    }

    /**
     * In no-merge mode the superclass update runs first. When the request has no first non-view
     * query, the delegate model is then moved into the saved search model and cleared from both
     * the loader and the response, so only the saved search model holds it.
     */
    @Override
    protected void postLoadUpdate(LoadSearchResultDataModelResponse loadSearchResultDataModelResponse) {
        if (isNoMergingComplexQuery(loadRequest.getSearchDataRequest(), null)) {
            super.postLoadUpdate(loadSearchResultDataModelResponse);
            if (savedSearchResultModel != null && delegateDataModel != null && savedSearchResultModel.supportDelegateModel()) {
                if (loadRequest != null) {
                    SearchDataRequest searchDataRequest = loadRequest.getSearchDataRequest();
                    if (searchDataRequest.getComplexQuery().getFirstNonViewQuery() == null) {
                        savedSearchResultModel.setDelegateDataModel(delegateDataModel);
                        delegateDataModel = null;
                        loadSearchResultDataModelResponse.setDelegateDataModel(null);
                    }
                }
            }
        } else if (delegateDataModel == null && savedSearchResultModel != null) {
            SearchDataRequest searchDataRequest = loadRequest.getSearchDataRequest();
            if (shouldPrepareChangesOnly(searchDataRequest)) {
                SearchResultDelegateComputationInputDataModel inputModel = new SearchResultDelegateComputationInputDataModel(savedSearchResultModel);
                inputModel.setAllowedCached(true);
                savedSearchResultModel = inputModel;
                loadSearchResultDataModelResponse.setSavedSearchResultModel(savedSearchResultModel);
            }
        }
    }

    /**
     * Meta is added only for an OK load of a trix result query with the loadMeta property on
     * (default false). It is skipped for complex queries, for a first view query that changes the
     * model, and for force-save-ref-only requests. It also runs only when the simple filter is
     * empty or "*".
     */
    @Override
    protected void updateResultWithMeta(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo, String relativePath) throws Exception {
        if (savedSearchResultModel != null && reponseStatus == LoadSearchResultDataModelResponse.RESULT_STATUS.OK) {
            SearchDataRequest searchDataRequest = request.getSearchDataRequest();
            if (searchDataRequest != null) {
                ComplexSearchQuery resultComplexQuery = searchDataRequest.getResultComplexQuery();
                if (resultComplexQuery != null && resultComplexQuery.isTrix() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.agg.loadMeta", false)) {
                    if (request.getSearchDataRequest().getComplexQuery().isComplexQuery())
                        return;
                    ComputationComplexQuery firstViewQuery = request.getSearchDataRequest().getComplexQuery().getFirstViewQuery();
                    if (firstViewQuery != null && firstViewQuery.isChangingModel())
                        return;
                    if (request.getSearchDataRequest().isForceSaveRefOnly())
                        return;

                    String simpleFilter = super.getSimpleFilter(request, moduleConf, null);
                    if (StringUtil.isEmpty(simpleFilter) || simpleFilter.equals("*")) {
                        LoadSearchResultDataModelResponse response = null;
                        // The stored serialized result under "result/<predefined key>" is tried
                        // first, but only when the delegate's index results matched at least one
                        // event. It is kept only if it has execution info and its stored event
                        // count equals the matched count. For example, 1200 stored events against
                        // 1250 matched means the response is dropped.
                        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.agg.loadMeta.loadFromResults", true)) {
                            SavedSearchModuleExecuterResultInfo loadExecuterResultInfo = executerResultInfo;
                            boolean loadResponse = false;
                            long numberOfEventsMatched = 0;
                            if (delegateDataModel != null && delegateDataModel.getDataResult() != null) {
                                SearchDataResult dataResult = delegateDataModel.getDataResult();
                                if (dataResult.getRequest() != null && dataResult.getIndexResults() != null) {
                                    numberOfEventsMatched = dataResult.getIndexResults().getNumberOfEventsMatched();
                                    if (numberOfEventsMatched > 0) {
                                        loadResponse = true;
                                    }
                                }
                            }
                            if (loadResponse) {
                                String predefinedModuleConfKey = getPredefinedModuleConfKey(request.getSavedSearch(), request.getSearchDataRequest());
                                if (StringUtil.isNotEmpty(predefinedModuleConfKey)) {
                                    loadExecuterResultInfo = SavedSearchModelHelper.loadResultInfo(request.getSavedSearch(), "result/" + predefinedModuleConfKey);
                                    if (loadExecuterResultInfo != null) {
                                        SavedSearchFinalResultDataInfo savedSearchFinalResultDataInfo = SavedSearchModelHelper.loadResultDataInfo(loadExecuterResultInfo);
                                        if (savedSearchFinalResultDataInfo != null) {
                                            SavedSearchSerializedModelLoader metaSerLoader = new SavedSearchSerializedModelLoader();
                                            // A cloned request with its resources manager cleared
                                            // is used, so the nested load runs apart from the
                                            // caller's request.
                                            LoadSearchResultDataModelRequest loaderRequest = request.clone();
                                            loaderRequest.setResourcesManager(null);
                                            loaderRequest.setExecuterResultInfo(loadExecuterResultInfo);
                                            response = metaSerLoader.load(loaderRequest);
                                            if (response != null && !response.isUnableToRun()) {
                                                SearchExecutionInfo reponseSearchExecutionInfo = response.getSearchExecutionInfo();
                                                if (printDebugToConsole)
                                                    System.out.println("previous events = " + savedSearchFinalResultDataInfo.getEventsCount() + ", index events = " + numberOfEventsMatched);
                                                if (reponseSearchExecutionInfo == null || savedSearchFinalResultDataInfo.getEventsCount() != numberOfEventsMatched) {
                                                    response = null;
                                                }
                                            }

                                        }

                                    }
                                }
                            }
                        }
                        // Fallback: the meta loader runs with the given relative path and the
                        // original executer result info.
                        if (response == null || response.isUnableToRun()) {
                            SavedSearchAggMetaModelLoader loader = new SavedSearchAggMetaModelLoader();
                            LoadSearchResultDataModelRequest loaderRequest = request.clone();
                            loaderRequest.setResourcesManager(null);
                            loaderRequest.setRelativePath(relativePath);
                            loaderRequest.setExecuterResultInfo(executerResultInfo);
                            response = loader.load(loaderRequest);
                        }
                        // Any meta model that loaded is merged into the loaded source model by the
                        // multi-meta updater.
                        if (response != null && !response.isUnableToRun()) {
                            SavedSearchModelMultiMetaUpdater updater = new SavedSearchModelMultiMetaUpdater();
                            updater.setRequest(request);
                            updater.setSourceModel(savedSearchResultModel);
                            updater.setMetaModel(response.getSavedSearchResultModel());
                            updater.updateSourceWithMeta();
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getType() {
        return AGG_LOG_LOADER_TYPE;
    }

    public String getQueryIntervalAddition() {
        return queryIntervalAddition;
    }

    /**
     * Set together with setAggregationKey to replace the automatic interval clause in updateQuery.
     */
    public void setQueryIntervalAddition(String queryIntervalAddition) {
        this.queryIntervalAddition = queryIntervalAddition;
    }

    public String getAggregationKey() {
        return aggregationKey;
    }

    public void setAggregationKey(String aggregationKey) {
        this.aggregationKey = aggregationKey;
    }
}
