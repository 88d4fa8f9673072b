/*
 * Builds the final-result stage of a saved search as one module conf per selected time interval,
 * and shapes the search request each of those modules runs. createModuleConfsForSavedSearch
 * expands a JSON template once per interval and keys each conf by its interval. When a conf later
 * runs, preBuild copies that conf's interval into fixedInterval unless one was already set.
 * prepareSearchDataRequest then narrows the query to its last computation stage and ties the
 * request to a repository for that interval. createSavedSearchModuleExecuter picks the trix or the
 * plain final-result executer from the request's query.
 */
package zalmerio.eye.search.savedsearch.data.computation.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.savedsearch.core.SavedSearchDataRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.BuildModuleConfsRequest;
import zalmerio.eye.search.savedsearch.data.computation.conf.ModuleConfHelper;
import zalmerio.eye.search.savedsearch.data.computation.conf.SavedSearchModuleConf;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.ResultExecutionInfo;
import zalmerio.eye.search.savedsearch.data.computation.conf.log.SavedSearchModuleLogPersistence;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.common.ModuleExecuterHelper;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultModuleExecuter;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalTrixResultModuleExecuter;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchResultExecuterBuilder extends SavedSearchExecuterBuilder{

    /**
     * Interval for this run; null until setFixedInterval is called or preBuild fills it from the
     * module conf's execution info.
     */
    protected String fixedInterval = null;

//------------------------------------------------construction

    public SavedSearchResultExecuterBuilder() {
        super();
    }

    public SavedSearchResultExecuterBuilder(SavedSearchDataRequest savedSearchRequest) {
        super(savedSearchRequest);
    }

//------------------------------------getters--------------------------

    public String getFixedInterval() {
        return fixedInterval;
    }

    @Override
    protected void preBuild()
    {
        SavedSearchModuleConf moduleConf = getModuleConf();
        // An interval set explicitly before build wins. Only a missing one is taken from the conf,
        // and only when its execution info is a ResultExecutionInfo.
        if(moduleConf != null && getFixedInterval() == null)
        {
            ExecutionInfo executionInfo = moduleConf.getExecutionInfo();
            if(executionInfo instanceof ResultExecutionInfo) {
                ResultExecutionInfo resultExecutionInfo = (ResultExecutionInfo) executionInfo;
                setFixedInterval(resultExecutionInfo.getFixedInterval());
            }
        }
    }



    public SavedSearchResultExecuterBuilder setFixedInterval(String fixedInterval) {
        this.fixedInterval = fixedInterval;
        return this;
    }


    @Override
    protected SearchDataRequest prepareSearchDataRequest(SearchDataRequest dataRequest) {
        // The data type defaults to the interval, but a log persistence's repository path replaces
        // it, so the request points at the conf's own repository.
        String dataType = getFixedInterval();
        if(moduleConf != null && moduleConf.getPersistence() instanceof  SavedSearchModuleLogPersistence)
        {
            SavedSearchModuleLogPersistence persistence = (SavedSearchModuleLogPersistence)moduleConf.getPersistence();
            dataType = persistence.getRepositoryPath();
        }


        SearchDataRequest req = super.prepareSearchDataRequest(dataRequest);

        ComplexSearchQuery complexQuery = req.getComplexQuery();
        if(complexQuery.isComplexQuery()) {

            // When this helper returns true the request is left as it already stands; otherwise
            // the query is rewritten below.
            if (ModuleExecuterHelper.updateRequestFromPreviousDistinct(req)){
            } else {
                //update the last complex query in the complex query to compute each time frame only instead of the whole file
                ComputationComplexQuery lastNonViewQuery = complexQuery.getLastNonViewQuery();
                if (lastNonViewQuery != null) {
                    List computationQueries = complexQuery.getComputationQueries();
                    if (computationQueries != null && computationQueries.size() > 0) {
                        boolean addInterval = false;
                        StringBuilder builder = new StringBuilder();


                        // The rebuilt query is the base search plus only the last non-view stage.
                        // For example, search "error" with last term "count by host" gives "error|
                        // count by host", and the request's complex query is then updated from it
                        // without validation.
                        builder.append(complexQuery.getSearchQuery().getSearchString());
                        builder.append("| ").append(lastNonViewQuery.getComputationTerm());
                        String query = builder.toString();
                        req.setQuery(query);
                        req.updateComplexQueryNoValidation();
                    }

                }
            }
        }
        else if(!complexQuery.isComplexQuery() && complexQuery.isUsingSavedSearches())
        {
            // For a plain query built on saved searches, the last stage comes from the resolved
            // result query. Its merge-data query is preferred, and the computation term is used
            // when that is empty.
            ComplexSearchQuery resultComplexQuery = complexQuery.getResultComplexQuery();
            ComputationComplexQuery lastNonViewQuery = resultComplexQuery.getLastNonViewQuery();
            if (lastNonViewQuery != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(complexQuery.getSearchQuery().getSearchString());
                String mergeDataQuery = lastNonViewQuery.getMergeDataQuery();
                if (StringUtil.isEmpty(mergeDataQuery)) {
                    mergeDataQuery = lastNonViewQuery.getComputationTerm();
                }
                builder.append("| ").append(mergeDataQuery);
                    String query = builder.toString();
                    req.setQuery(query);
                 req.updateComplexQueryNoValidation();

            }

        }
        // Interval and data type are set before the repository lookup, so the request passed to
        // the cache manager already carries them. The global cache is turned off and not waited
        // for, and the requester type marks this as a saved-search result.
        req.setFixedInterval(getFixedInterval());
        req.setDataType(dataType);
        SearchDataRepository searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(req);
        req.setRepository(searchDataRepository);
        req.setGlobalCache(false);
        req.setAllowWaitForGlobalCache(false);
        req.setRequesterType(SearchDataRequest.REQUESTER_TYPE_SAVED_SEARCH_RESULT);
        return req;
    }

    @Override
    public List<SavedSearchModuleConf> createModuleConfsForSavedSearch(BuildModuleConfsRequest buildModuleConfsRequest) {

        //check if feature for trix is enabled and if we have trix functions based on the query.
        if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("savedSearches.moduleExecuter.finalresult.trix.enabled",false)&&
           buildModuleConfsRequest.getComplexQueryForSavedSearch().isTrix())
            return null;

        // priorityIndex starts at the request's default and rises by one only for each conf
        // actually added. For example, starting at 2000 with intervals A, B and C where B fails
        // gives A=2000 and C=2001.
        int priorityIndex = buildModuleConfsRequest.getPriorityIndex();
        SavedSearch savedSearch = buildModuleConfsRequest.getSavedSearch();

        List<String> fixedIntervals = savedSearch.getSelectedTimeIntervalsIncludingDefault();
        // No intervals, even after the default is included, also yields null rather than an empty
        // list.
        if(CollectionUtils.isEmpty(fixedIntervals))
            return null;

        List<SavedSearchModuleConf> ret = new ArrayList<>();
        for (String fixedInterval : fixedIntervals) {
            try {
                // Map.of rejects null values, so a null display name throws and that interval is
                // logged and skipped. These interval placeholders are replaced before the common
                // ones inside buildModuleConf.
                Map<String, String> customExtParama = Map.of("[TIMEFRAME]", fixedInterval,
                        "[TIMEFRAME_NAME]", DateUtil.getSavedSearchFixedIntervalDisplayName(fixedInterval));

                SavedSearchModuleConf updatedTemplate = ModuleConfHelper.buildModuleConf(buildModuleConfsRequest.getModuleTemplateAsString(), buildModuleConfsRequest.getReplacement(),
                        customExtParama);
                if (updatedTemplate != null) {
                    updatedTemplate.setPriorityIndex(priorityIndex++);
                    // Keying by the interval string lets getModuleConfKeysForSavedSearch map each
                    // interval to its own conf.
                    updatedTemplate.setKey(fixedInterval);
                    ret.add(updatedTemplate);
                }
            } catch (Exception e) {
                log.error("failed to create Module conf for time frame" + fixedInterval + " for saved search id : " + savedSearch.getId(),e);
            }
        }
        return ret;
    }

    @Override
    public SavedSearchModuleExecuter createSavedSearchModuleExecuter() {
        // The trix executer is chosen only when the request and its complex query are present and
        // the query is trix. Any missing piece falls through to the plain final-result executer.
        if (savedSearchRequest!=null&&savedSearchRequest.getSearchDataRequest()!=null){
            SearchDataRequest searchDataRequest = savedSearchRequest.getSearchDataRequest();
            if (searchDataRequest.getComplexQuery()!=null&&searchDataRequest.getComplexQuery().isTrix()){
                return new SavedSearchFinalTrixResultModuleExecuter();
            }
        }
        SavedSearchFinalResultModuleExecuter result = new SavedSearchFinalResultModuleExecuter();
        return result;
    }
}
