/*
 * Converts a shredder logs model for a simple search into an external records model. Per-log
 * entries come from the log infos, and the index results held by the simple search model are then
 * merged into those entries by log id.
 */
package zalmerio.eye.search.shredder.models.converters;

import java.util.HashMap;

import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataSimpleSearchModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResultsModel;

public class ShredderSearchDataRecordsConverter extends ShredderSearchDataModelConverter{
    @Override
    public ExternalSearchDataModel convert(ShredderDataLogsModel logsModel) throws Exception {
        if(logsModel == null) return null;
        ExternalSearchRecordsDataModel result = new ExternalSearchRecordsDataModel();
        if(logsModel.getLogsModel() != null){
            HashMap<String, ExternalSearchRecordsLogData> map = convertLogsInfos(logsModel.getLogsInfos());
            if(map != null) {
                result.setLogsToData(map);
                updateRecordsEvents(result, logsModel);
            }
        }
        return result;
    }

    /**
     * Other model types leave the entries unchanged. A simple search model is expected to carry an
     * index results model, because it is dereferenced directly.
     */
    protected void updateRecordsEvents(ExternalSearchRecordsDataModel result, ShredderDataLogsModel logsModel) {
        ShredderDataModel model = logsModel.getLogsModel();
        if(model instanceof ShredderDataSimpleSearchModel){
            ShredderDataSimpleSearchModel simpleQueryModel = (ShredderDataSimpleSearchModel)model;
            ShredderDataIndexResultsModel indexModel = simpleQueryModel.getIndexResultsModel();
            ShredderDataIndexResult indexResult = indexModel.getIndexResult();
            if(indexResult != null){
                convertLogsIndexes(result.getLogsToData(), indexResult);
            }
        }
    }
}
