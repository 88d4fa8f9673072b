/*
 * Converts a shredder monitors model into an external records model. Per-log entries come from the
 * log infos. Each queued data reference that names a source is then appended as a data reference
 * key to that source's log entry. Finally, logs with a last reference but no data reference list
 * are given an empty list.
 */
package zalmerio.eye.search.shredder.models.converters;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.shredder.impl.handler.common.ShredderSimpleDataRef;
import zalmerio.eye.shredder.impl.handler.common.ShredderSourceDataRef;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.models.ShredderDataModel;
import zalmerio.eye.shredder.impl.handler.monitor.ShredderDataMonitorsModel;

public class ShredderSearchMonitorsConverter extends ShredderSearchDataModelConverter{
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

    protected void updateRecordsEvents(ExternalSearchRecordsDataModel result, ShredderDataLogsModel logsModel) {
        ShredderDataModel model = logsModel.getLogsModel();
        if(model instanceof ShredderDataMonitorsModel){
            ShredderDataMonitorsModel monitorsModel = (ShredderDataMonitorsModel)model;
            LinkedList<ShredderSimpleDataRef> dataRefsQueue = monitorsModel.getDataRefsQueue();
            if(dataRefsQueue !=null){
                // Keys are added in queue order. References that carry no source, or whose source
                // has no log entry, are dropped.
                for (ShredderSimpleDataRef shredderSimpleDataRef : dataRefsQueue) {
                    if(shredderSimpleDataRef instanceof  ShredderSourceDataRef){
                        ShredderSourceDataRef sourceRef = (ShredderSourceDataRef)shredderSimpleDataRef;
                        String source = sourceRef.getSource();
                        ExternalSearchRecordsLogData dataForLog = null;
                        if(source != null){
                            dataForLog = result.getDataForLog(source);
                        }
                        if(dataForLog != null){
                            String ref = shredderSimpleDataRef.getRef();
                            dataForLog.addDataRefKey(ref);
                        }
                    }
                }
            }
        }
        // Runs for every model type, not only monitors models. Example: a log whose data refs are
        // still null and whose last reference is set ends with an immutable empty list, while one
        // with no last reference keeps null.
        HashMap<String, ExternalSearchRecordsLogData> logsToData = result.getLogsToData();
        if(logsToData != null) {
            Collection<ExternalSearchRecordsLogData> datas = logsToData.values();
            for (ExternalSearchRecordsLogData data : datas) {
                if(data.getDataRefs() == null && data.getLastRef() != null){
                    data.setDataRefs(Collections.emptyList());
                }
            }
        }

    }
}
