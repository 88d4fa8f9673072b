/*
 * Static helpers for a saved search's stored results. Two methods read JSON files from the saved
 * search's repository directory, under a subfolder named by the interval. One method pulls the
 * final-result payload out of an already loaded result info. The last builds a new request that
 * keeps an existing request's time window but uses a different query. Both file loaders return
 * null when the file is absent, so callers must check for null.
 */
package zalmerio.eye.search.data.impl.savedsearch;

import java.io.File;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterHistoryResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultDataInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.SavedSearchModuleExecuterResultInfo;
import zalmerio.eye.search.savedsearch.data.computation.modules.finalresults.SavedSearchFinalResultDataInfo;
import zalmerio.eye.util.JSONUtil;

public class SavedSearchModelHelper {
    /**
     * Returns null in three cases: the input is null, it has no data info, or the data info is
     * some other subtype. The instanceof test covers a null data info as well.
     */
    public static SavedSearchFinalResultDataInfo loadResultDataInfo(SavedSearchModuleExecuterResultInfo savedSearchModuleExecuterResultInfo) {
        SavedSearchFinalResultDataInfo resultInfo = null;
        if (savedSearchModuleExecuterResultInfo != null) {
            SavedSearchModuleExecuterResultDataInfo dataInfo = savedSearchModuleExecuterResultInfo.getDataInfo();
            if (dataInfo instanceof SavedSearchFinalResultDataInfo) {
                resultInfo = (SavedSearchFinalResultDataInfo) dataInfo;
            }
        }
        return resultInfo;
    }

    public static SavedSearchModuleExecuterResultInfo loadResultInfo(SavedSearch savedSearch, String fixedInterval) {
        File savedSearchRepositoryPath = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(savedSearch);
        // The path is <repository>/<fixedInterval>/result.json. The absolute form is used for both
        // the existence check and the path given to the parser.
        File repositoryInfoFile = new File(savedSearchRepositoryPath, fixedInterval + "/result.json").getAbsoluteFile();
        // A missing file gives null rather than an exception. Only an existing file is handed to
        // the JSON parser.
        if (repositoryInfoFile.exists()) {
            return JSONUtil.parseJSON(SavedSearchModuleExecuterResultInfo.class, repositoryInfoFile.getPath());
        }
        return null;
    }

    public static SavedSearchModuleExecuterHistoryResultInfo loadResultInfoHistory(SavedSearch savedSearch, String fixedInterval) {
        File savedSearchRepositoryPath = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(savedSearch);
        // Same layout as loadResultInfo, but for the history file resultHistory.json in the same
        // interval folder.
        File repositoryInfoFile = new File(savedSearchRepositoryPath, fixedInterval + "/resultHistory.json").getAbsoluteFile();
        if (repositoryInfoFile.exists()) {
            return JSONUtil.parseJSON(SavedSearchModuleExecuterHistoryResultInfo.class, repositoryInfoFile.getPath());
        }
        return null;
    }

    /**
     * Builds a new request instead of editing dataRequest, so the caller's request keeps its own
     * query. Only start, end and step are copied over; every other field keeps the new object's
     * default.
     */
    public static SearchDataRequest createQuerySearchDataRequest(SearchDataRequest dataRequest, String query) {
        SearchDataRequest request = new SearchDataRequest();
        request.setQuery(query);
        request.setStartTime(dataRequest.getStartTime());
        request.setEndTime(dataRequest.getEndTime());
        request.setStep(dataRequest.getStep());
        request.setRequesterType(1);
        request.setExecuteMode(1);
        // Runs after the query, times and modes are set, so whatever it computes sees the new
        // values.
        request.updateComplexQuery();
        return request;
    }
}
