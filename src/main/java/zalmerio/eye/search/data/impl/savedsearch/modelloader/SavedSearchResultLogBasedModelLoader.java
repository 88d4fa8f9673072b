/*
 * Loader of type "resultLog" that builds a saved-search result model from stored result logs, on
 * top of the query-based loader. load first tries to answer over-time queries that have no real
 * filter from the serialized model; it turns the result into a table model for complex queries and
 * otherwise falls back to the base query path. The overrides shape that query path: a ten-minute
 * window around the executer end time, a filter narrowed by the data result id, and view and
 * merge-result stages appended to the query. allowExecuteQuery refuses several kinds of request,
 * and runSavedSearchQuery may swap in an earlier executer run before the base class executes.
 * postLoadUpdate moves the delegate model into the result model when the query has no non-view
 * stage.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataEventTransformer;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.common.DefaultSearchDataEventTransformer;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.savedsearch.SavedSearchModelHelper;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchResultLogBasedModelLoader extends SavedSearchQueryBasedModelLoader
{
    public static final String RESULT_LOG_LOADER_TYPE = "resultLog";

    @Override
    public LoadSearchResultDataModelResponse load(LoadSearchResultDataModelRequest request,
                                                  SavedSearchModuleConf moduleConf,
                                                  SavedSearchModuleExecuterResultInfo executerResultInfo,
                                                  String relativePath) throws Exception {
        SearchDataRequest searchDataRequest = request.getSearchDataRequest();
        // The property defaults to true; when it is false, or there is no search data request,
        // every request goes straight to super.load.
        if(searchDataRequest!=null &&
                Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.logresult.checkForOutput", true)) {
            ComplexSearchQuery complexQuery = searchDataRequest.getResultComplexQuery();
            if(complexQuery!=null) {
                ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
                if(lastNonViewQuery!=null) {
                    if (lastNonViewQuery.getOperationByType("overTime") != null) {
                        // Unfiltered over-time results can be served from the serialized model
                        String simpleFilter = super.getSimpleFilter(request, moduleConf, null);
                        // An empty filter or "*" means nothing narrows the stored result, so the
                        // whole serialized model answers the query.
                        if (StringUtil.isEmpty(simpleFilter) || simpleFilter.equals("*")) {
                            SavedSearchSerializedModelLoader loader = new SavedSearchSerializedModelLoader();
                            // The copy, not the caller's request, receives the relative path and
                            // executer info that the serialized loader uses to locate the file.
                            LoadSearchResultDataModelRequest loaderRequest = request.clone();
                            loaderRequest.setRelativePath(relativePath);
                            loaderRequest.setExecuterResultInfo(executerResultInfo);
                            LoadSearchResultDataModelResponse response = loader.load(loaderRequest);
                            // A null or unable-to-run response from the serialized loader falls
                            // through to super.load at the end of the method.
                            if (response != null && !response.isUnableToRun()) {
                                if (response.getSearchExecutionInfo() != null) {
                                    // The execution info is relabelled "resultLog" so callers see
                                    // this loader's type rather than "serialized".
                                    response.getSearchExecutionInfo().setExecutionType(getType());
                                }
                                if(searchDataRequest.getComplexQuery()!=null && searchDataRequest.getComplexQuery().isComplexQuery()) {
                                    SearchResultDataModel savedSearchResultModel = response.getSavedSearchResultModel();
                                    // Only complex queries are converted; the over-time model
                                    // becomes a table model flagged as over-time, and other model
                                    // types are returned unchanged.
                                    if(savedSearchResultModel instanceof SearchResultOverTimeDataModel) {
                                        SearchResultOverTimeDataModel overtimeModel = (SearchResultOverTimeDataModel)savedSearchResultModel;
                                        SearchResultTableDataModel searchResultTableDataModel = overtimeModel.convertOverTimeToTableDataModel();
                                        searchResultTableDataModel.setOverTime(true);
                                        response.setSavedSearchResultModel(searchResultTableDataModel);
                                    }
                                }
                                return response;
                            }
                        }
                    }else{
                        // For non-over-time queries, a result query for which isTrix() is true
                        // ends the load with null, without trying the base query path.
                        if(complexQuery.isTrix()) {
                            return null;
                        }
                    }
                }
            }
        }
        return super.load(request, moduleConf, executerResultInfo, relativePath);
    }

    @Override
    protected SearchDataRequest createQuerySearchDataRequest(LoadSearchResultDataModelRequest request, String query, SavedSearchModuleConf moduleConf, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        SearchDataRequest querySearchDataRequest = super.createQuerySearchDataRequest(request, query, moduleConf, executerResultInfo);
        // Without executer info, the window chosen by the base request is kept.
        if(executerResultInfo==null){
            return querySearchDataRequest;
        }
        // Search five minutes around the five-minute step containing the executer end time
        long startTime = DateUtil.getStartTimeByStep(executerResultInfo.getEndTime(), 300000L);
        querySearchDataRequest.setStartTime(startTime-300000L);
        querySearchDataRequest.setEndTime(startTime+300000L);
        return querySearchDataRequest;
    }

    @Override
    protected String getSimpleFilter(LoadSearchResultDataModelRequest request, SavedSearchModuleConf moduleConf,SavedSearchFinalResultDataInfo resultInfo) {
        // resultInfo must be non-null here, and the base filter must be non-null for the equals
        // call.
        String simpleFilter = super.getSimpleFilter(request, moduleConf, resultInfo);
        String dataResultId = resultInfo.getDataResultId();
        // Example: base filter "level=error" with id "abc" gives "level=error AND (abc)"; base "*"
        // with id "abc" gives just "abc"; an empty id leaves the base filter unchanged.
        if (StringUtil.isNotEmpty(dataResultId)) {
            if(simpleFilter.equals("*")) {
                simpleFilter = dataResultId;
            }else{
                simpleFilter+=" AND ("+dataResultId+")";
            }
        }
        return simpleFilter;
    }

    @Override
    protected String updateQuery(SearchDataRequest dataRequest, String query, SavedSearchModuleConf moduleConf) {
        ComplexSearchQuery complexQuery = dataRequest.getComplexQuery();
        if(complexQuery==null){
            return query;
        }
        String suffixQuery = null;
        // The merge-result suffix is added only for non-complex queries and only when the
        // property, default false, is enabled.
        if (!complexQuery.isComplexQuery() &&
                Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.logresult.useMergeResultQuery", false)) {
            ComplexSearchQuery resultComplexQuery = dataRequest.getResultComplexQuery();
            ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
            if(lastNonViewQuery!=null) {
                suffixQuery = lastNonViewQuery.getMergeResultDataQuery();
            }
        }
        // The view term always comes before the suffix: query "q", view term "v" and suffix "m"
        // give "q | v | m"; with no view query and no suffix, the query is returned unchanged.
        ComputationComplexQuery firstViewQuery = complexQuery.getFirstViewQuery();
        if (firstViewQuery == null) {
            if(StringUtil.isNotEmpty(suffixQuery)) {
                query += " | " + suffixQuery;
            }
            return query;
        }
        query += " | " + firstViewQuery.getComputationTerm();
        if(StringUtil.isNotEmpty(suffixQuery)) {
            query+=" | "+suffixQuery;
        }
        return query;
    }

    @Override
    protected String getModuleConfKey(SavedSearch savedSearch, SearchDataRequest request) {
        // Uses the predefined module conf key instead of the base class's key lookup.
        return getPredefinedModuleConfKey(savedSearch, request);
    }

    @Override
    public String getType(){
        return RESULT_LOG_LOADER_TYPE;
    }

    @Override
    protected void postLoadUpdate(LoadSearchResultDataModelResponse loadSearchResultDataModelResponse) {
        super.postLoadUpdate(loadSearchResultDataModelResponse);
        // The move happens only when both models exist, the result model accepts a delegate and a
        // load request is present.
        if(savedSearchResultModel!=null && delegateDataModel!=null &&
                savedSearchResultModel.supportDelegateModel() && loadRequest!=null){
            SearchDataRequest searchDataRequest = loadRequest.getSearchDataRequest();
            // When the complex query has only view stages, the delegate is attached to the result
            // model and cleared from both this loader and the response, so only the result model
            // holds it.
            if(searchDataRequest.getComplexQuery().getFirstNonViewQuery()==null){
                savedSearchResultModel.setDelegateDataModel(delegateDataModel);
                delegateDataModel = null;
                loadSearchResultDataModelResponse.setDelegateDataModel(null);
            }
        }
    }

    @Override
    protected boolean allowExecuteQuery(LoadSearchResultDataModelRequest request,
                                        SearchDataRequest req,
                                        SavedSearchModuleExecuterResultInfo executerResultInfo) {
        // This override can only turn an allowed run into a refused one; it never allows what
        // super refused.
        boolean result = super.allowExecuteQuery(request, req, executerResultInfo);
        if(result && request.getSearchDataRequest()!=null){
            SearchDataRequest searchDataRequest = request.getSearchDataRequest();
            ComplexSearchQuery complexQuery = searchDataRequest.getResultComplexQuery();
            if(complexQuery!=null) {
                // A result query for which isTrix() is true is refused without setting
                // reponseStatus, unlike the over-time and time-interval cases below.
                if(complexQuery.isTrix()){
                    return false;
                }
                ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
                if(lastNonViewQuery!=null) {
                    // Over-time result queries are marked NOT_ALLOW_TO_RUN here; in load they are
                    // only served through the serialized model.
                    if (lastNonViewQuery.getOperationByType("overTime") != null) {
                        reponseStatus = LoadSearchResultDataModelResponse.RESULT_STATUS.NOT_ALLOW_TO_RUN;
                        return false;
                    }
                }
            }
            // This second check reads the request's own complex query, not the result query used
            // above.
            complexQuery = searchDataRequest.getComplexQuery();
            if(complexQuery!=null){
                ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
                if(lastNonViewQuery!=null) {
                    if(lastNonViewQuery.isNeedTimeInterval()) {
                        reponseStatus = LoadSearchResultDataModelResponse.RESULT_STATUS.NOT_ALLOW_TO_RUN;
                        return false;
                    }
                }
            }
            // Searches not started by a user are refused, and the response status is left
            // untouched.
            if(!request.getSearchDataRequest().isUserSearch()){
                return false;
            }
        }
        return result;
    }

    @Override
    protected void updateSearchDataEventTransformer(SearchDataEventTransformer defaultEventTransformer) {
        if(defaultEventTransformer instanceof DefaultSearchDataEventTransformer) {
            DefaultSearchDataEventTransformer defaultTransformer = (DefaultSearchDataEventTransformer) defaultEventTransformer;
            // The total column of the default transformer becomes a string meta column named
            // "dataResultId"; other transformer types are left as they are.
            defaultTransformer.setTotalColumn(new SearchDataMetaColumnInfo("dataResultId", "string", ""));
        }
    }

    @Override
    protected void updateExecutionInfo(LoadSearchResultDataModelRequest request, SearchDataResult dataResult, SavedSearchModuleExecuterResultInfo executerResultInfo) {
        super.updateExecutionInfo(request, dataResult, executerResultInfo);
        // After the base update, the reported start and end are overwritten with the executer
        // run's times when both objects are present.
        if(executerResultInfo!=null && searchExecutionInfo!=null){
            searchExecutionInfo.setStartTime(executerResultInfo.getStartTime());
            searchExecutionInfo.setEndTime(executerResultInfo.getEndTime());
        }
    }

    @Override
    protected void runSavedSearchQuery(LoadSearchResultDataModelRequest request,
                                 String query,
                                 SavedSearchModuleConf moduleConf,
                                 SavedSearchModuleExecuterResultInfo executerResultInfo) {
        // The property defaults to true; when it is false, the query and executer info reach super
        // unchanged.
        if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.modelLoader.logresult.checkResultWithIndex", true)) {
            SavedSearchModuleExecuterResultInfo resultInfo = getLastExecuterPreviousToData(request, query, moduleConf, executerResultInfo, true);
            // This is an identity comparison, so the query is rebuilt only when a different
            // executer object comes back.
            if (resultInfo != executerResultInfo) {
                SearchDataRequest dataRequest = request.getSearchDataRequest();
                SavedSearch savedSearch = request.getSavedSearch();
                SavedSearchFinalResultDataInfo resultDataInfo = SavedSearchModelHelper.loadResultDataInfo(resultInfo);
                if (resultDataInfo != null) {
                    // The rebuilt query is the filter followed by the final-results folder, the
                    // saved search's folder and its log; updateQuery then appends the view and
                    // merge stages.
                    query = getSimpleFilter(request, moduleConf, resultDataInfo) + " in folder." + ModuleConfHelper.SAVED_SEARCH_FNL_DIR_NAME +
                            " in folder." + savedSearch.getName() + " in log." + getLogName(request, moduleConf, resultDataInfo, isMeta());
                    query = updateQuery(dataRequest, query, moduleConf);
                    // The earlier run replaces the caller's executer info for the super call; if
                    // its result data info is null, the original query and executer are kept.
                    executerResultInfo = resultInfo;
                }
            }
        }
        super.runSavedSearchQuery(request, query, moduleConf, executerResultInfo);

    }
}
