/*
 * Converts a shredder logs model into an index summary model. Per-log entries come from the log
 * infos. When the inner model holds index results, each log's search-term frequencies, time range
 * and references are filled in from the matching per-source index result.
 */
package zalmerio.eye.search.shredder.models.converters;

import java.util.HashMap;

import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchIndexSummaryModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;

public class ShredderSearchDataIndexSummaryConverter extends ShredderSearchDataModelConverter{
    @Override
    public ExternalSearchDataModel convert(ShredderDataLogsModel logsModel) throws Exception {
        if(logsModel == null) return null;
        ExternalSearchIndexSummaryModel result = new ExternalSearchIndexSummaryModel();
        if(logsModel.getLogsModel() != null){
            HashMap<String, ExternalSearchRecordsLogData> map = convertLogsInfos(logsModel.getLogsInfos());
            if(map != null) {
                result.setLogsToData(map);
                updateIndex(result, logsModel);
            }
        }
        return result;
    }

    /**
     * Only index results models are merged. A null index result leaves the entries as built from
     * the log infos, and other model types are ignored.
     */
    protected void updateIndex(ExternalSearchIndexSummaryModel result, ShredderDataLogsModel logsModel) throws Exception{
        ShredderDataModel model = logsModel.getLogsModel();
        if(model instanceof ShredderDataIndexResultsModel){
            ShredderDataIndexResultsModel indexModel = (ShredderDataIndexResultsModel)model;
            ShredderDataIndexResult indexResult = indexModel.getIndexResult();
            if(indexResult != null){
                convertLogsIndexes(result.getLogsToData(), indexResult);
            }
            if(request != null && request.getShredderDataRequest() != null && request.getShredderDataRequest().getSearchRequest() != null) {
                SearchDataRequest searchRequest = request.getShredderDataRequest().getSearchRequest();
                boolean isMonitor = searchRequest.isMonitor();
            }
        }
    }
}
