/*
 * Loads a previously serialized SearchResultDataModel from a saved search's repository directory
 * and wraps it in a response with execution info. The file path comes from either the request's
 * relative path or its fixed interval, and from either the executer's data result id or the fixed
 * name "result". A null response means no path could be built, the file is missing, or its content
 * is not a model. The progress methods report fixed values.
 */
package zalmerio.eye.search.data.impl.savedsearch.modelloader;

import java.io.File;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.common.SearchExecutionInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;

public class SavedSearchSerializedModelLoader extends AbstractSavedSearchModelLoader {
    public static final String SERIALIZED_LOADER_TYPE = "serialized";
    protected Logger log = Logger.getLogger(getClass());
    @Override
    public LoadSearchResultDataModelResponse load(LoadSearchResultDataModelRequest request) {
        SavedSearch savedSearch = request.getSavedSearch();
        File repositoryPath = null;
        File savedSearchRepositoryPath = SavedSearchManager.getInstance().getSavedSearchRepositoryPath(savedSearch);
        // Example: relative path "r" with data result id "d" gives <repo>/r/results/d, and with no
        // executer info gives <repo>/r/results/result; executer info with an empty id leaves the
        // path null, so load returns null.
        if (StringUtil.isNotEmpty(request.getRelativePath())) {
            if (request.getExecuterResultInfo() != null) {
                String dataResultId = request.getExecuterResultInfo().getDataResultId();
                if (StringUtil.isNotEmpty(dataResultId)) {
                    repositoryPath = new File(savedSearchRepositoryPath, request.getRelativePath() + "/results/" + dataResultId);
                }
            } else {
                repositoryPath = new File(savedSearchRepositoryPath, request.getRelativePath() + "/results/result");
            }
        } else {
            // Without a relative path, the interval is converted to the gadgets time frame and
            // used as the folder under "result/".
            String fixedInterval = request.getSearchDataRequest().getFixedInterval();
            fixedInterval = DateUtil.convertFromSearchTimeFrameToGadgetsTimeFrame(fixedInterval);
            if (request.getExecuterResultInfo() != null) {
                String dataResultId = request.getExecuterResultInfo().getDataResultId();
                if (StringUtil.isNotEmpty(dataResultId)) {
                    repositoryPath = new File(savedSearchRepositoryPath, "result/" + fixedInterval + "/results/" + dataResultId);
                }
            } else {
                repositoryPath = new File(savedSearchRepositoryPath, "result/" + fixedInterval + "/results/result");
            }
        }
        if (repositoryPath != null && repositoryPath.exists()) {
            SearchResultDataModel searchResultDataModel = readSavedSearchModel(repositoryPath.getAbsolutePath());
            if (searchResultDataModel != null) {
                // The loader's searchExecutionInfo field is replaced on each successful load,
                // first with the model's own time range and the saved search's last update time.
                searchExecutionInfo = new SearchExecutionInfo();
                searchExecutionInfo.setStartTime(searchResultDataModel.getStartTime());
                searchExecutionInfo.setEndTime(searchResultDataModel.getEndTime());
                searchExecutionInfo.setResultUpdateTime(SavedSearchManager.getInstance().getSavedSearchLastUpdateTimestamp(request.getSavedSearch().getId()));
                searchExecutionInfo.setExecutionType(getType());
                LoadSearchResultDataModelResponse loadSearchResultDataModelResponse = new LoadSearchResultDataModelResponse(searchResultDataModel, null);
                loadSearchResultDataModelResponse.setSearchExecutionInfo(searchExecutionInfo);
                // When executer info is present, its start, end and result update time overwrite
                // the values just taken from the model and the manager.
                if(request.getExecuterResultInfo()!=null){
                    searchExecutionInfo.setStartTime(request.getExecuterResultInfo().getStartTime());
                    searchExecutionInfo.setEndTime(request.getExecuterResultInfo().getEndTime());
                    searchExecutionInfo.setResultUpdateTime(request.getExecuterResultInfo().getResultUpdateTime());
                }
                return loadSearchResultDataModelResponse;
            }
        }
        return null;
    }
    
    @Override
    public String getType() {
        return SERIALIZED_LOADER_TYPE;
    }

    /**
     * Returns null both when the read throws, which is logged with the path, and when the file
     * holds something other than a SearchResultDataModel.
     */
    private SearchResultDataModel readSavedSearchModel(String path) {
        try {
            Object o = FileUtil.readFromSerializedFile(path, true);
            // printDebugToConsole is an inherited flag; when it is set, the loaded object is
            // printed to standard output.
            if (printDebugToConsole) {
                System.out.println("model " + o);
            }
            if (!(o instanceof SearchResultDataModel)) {
                return null;
            }
            return (SearchResultDataModel) o;
        } catch (Exception e) {
            log.error("Could not read saved search serialized from path = " + path, e);
            return null;
        }
    }

    @Override
    public String getCurrentStatus() {
        return "";
    }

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
