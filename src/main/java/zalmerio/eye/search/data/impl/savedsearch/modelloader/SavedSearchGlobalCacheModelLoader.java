/*
 * Loads a saved search's result by running its result query read-only over the saved search's own
 * repository directory, with only the global cache allowed. load builds a new request, runs a
 * query executer synchronously, and returns the result model with execution info holding the
 * result times, the saved search's last update time and this loader's type. The executer is kept
 * in a field so getCurrentStatus can report its status during a load; the position methods always
 * return zero. A parse error or an empty run gives null.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.savedsearch.SavedSearchManager;

public class SavedSearchGlobalCacheModelLoader extends AbstractSavedSearchModelLoader {
    public static final String GLOBAL_CACHE_LOADER_TYPE = "globalCache";

    protected Logger log = Logger.getLogger(getClass());

    /**
     * Replaced on each load and not cleared afterwards; getCurrentStatus reads it.
     */
    protected SearchQueryExecuter executer = null;

    @Override
    public LoadSearchResultDataModelResponse load(LoadSearchResultDataModelRequest request) {

        SavedSearch savedSearch = request.getSavedSearch();
        File savedSearchRepositoryPath = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(savedSearch);
        SearchDataRequest req = createSearchDataRequest(request.getSearchDataRequest(), savedSearchRepositoryPath);

        // A query that failed to parse is reported as null without running anything.
        if (req.getComplexQuery().getErrorQuery() != null) {
            if (printDebugToConsole)
                System.out.println("error " + req.getComplexQuery().getErrorQuery());
            return null;
        }
        JobStatus jobStatus = request.getJobStatus();
        // The job's status handler is saved here and put back in the finally block, even if
        // execution throws.
        JobStatusHandler origStatusHandler = jobStatus.getStatuseHandler();

        try {

            executer = new SearchQueryExecuter();
            executer.setDataRequest(req);
            executer.setUI(true);
            executer.init();
            executer.execute();

            SearchDataResult dataResult = executer.getDataResult();
            if (dataResult != null) {
                SearchResultDataModel savedSearchResultModel = dataResult.getResultModel();

                searchExecutionInfo = new SearchExecutionInfo();
                searchExecutionInfo.setStartTime(dataResult.getResultStartTime());
                searchExecutionInfo.setEndTime(dataResult.getResultEndTime());
                // The update time comes from the saved search manager by id, not from the result's
                // own times.
                searchExecutionInfo.setResultUpdateTime(SavedSearchManager.getInstance().getSavedSearchLastUpdateTimestamp(savedSearch.getId()));
                searchExecutionInfo.setExecutionType(getType());

                if (printDebugToConsole) {
                    System.out.println("dataResult " + dataResult);
                }

                LoadSearchResultDataModelResponse loadSearchResultDataModelResponse = new LoadSearchResultDataModelResponse(savedSearchResultModel, null);
                loadSearchResultDataModelResponse.setSearchExecutionInfo(searchExecutionInfo);
                return loadSearchResultDataModelResponse;
            } else if (printDebugToConsole) {
                System.out.println("no data result");
            }
        } finally {
            jobStatus.setStatusHandler(origStatusHandler);
        }

        // Reached only when the executer produced no data result.
        return null;
    }

    @Override
    public String getType() {
        return GLOBAL_CACHE_LOADER_TYPE;
    }

    protected SearchDataRequest createSearchDataRequest(SearchDataRequest dataRequest, File savedSearchRepositoryPath) {
        ComplexSearchQuery resultComplexQuery = dataRequest.getResultComplexQuery();

        SearchDataRequest request = new SearchDataRequest();
        request.setQuery(resultComplexQuery.getQueryString());
        request.setStartTime(dataRequest.getStartTime());
        request.setEndTime(dataRequest.getEndTime());
        request.setStep(dataRequest.getStep());

        SearchDataRepository mainRepository = new SearchDataRepository(new File(savedSearchRepositoryPath, "main"));
        mainRepository.setReadOnly(true);

        String user = dataRequest.getUserContext() != null && dataRequest.getUserContext().getUser() != null ?
                dataRequest.getUserContext().getUser().getUser().getName() : "noSecurity";
        File userRepositoryFile = new File(savedSearchRepositoryPath, "search/" + user + "/" + dataRequest.getFixedInterval());
        request.setRepository(new SearchDataRepository(userRepositoryFile));
        request.setCacheRepository(mainRepository);
        request.setReadOnly(true);
        request.setForceUseGlobalCacheOnly(true);
        request.setRequesterType(1);
        request.setExecuteMode(1);
        // Called last, after the query and all options are set.
        request.updateComplexQuery();

        return request;
    }

    @Override
    public String getCurrentStatus() {
        // A local copy is taken so the null check and the status call use the same executer even
        // if load replaces the field meanwhile.
        SearchQueryExecuter tmpExecuter = executer;
        if (tmpExecuter != null && tmpExecuter.getStatus() != null)
            return tmpExecuter.getStatus().getCurrentStatus();
        // Empty when no load has started or the executer has no status yet.
        return "";
    }

    /**
     * No progress tracking; this method and the two below always return 0.
     */
    @Override
    public long getPosition() {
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
}
