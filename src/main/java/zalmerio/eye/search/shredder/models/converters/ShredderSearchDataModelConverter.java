/*
 * Shared base for converters that turn a shredder logs model into an external search model.
 * Subclasses implement convert, typically calling convertLogsInfos first to build one records
 * entry per log id. They then call convertLogsIndexes to attach index search results to those same
 * entries, matched by log id. The optional request, set through setRequest before conversion,
 * carries settings that subclasses read during convert.
 */
package zalmerio.eye.search.shredder.models.converters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.data.consumers.DataConsumerRef;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.shredder.models.ExternalSearchDataModel;
import zalmerio.eye.search.shredder.models.ExternalSearchLogDataIndex;
import zalmerio.eye.search.shredder.models.ExternalSearchRecordsLogData;
import zalmerio.eye.shredder.impl.LogShredderDataConsumerRef;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogModelInfo;
import zalmerio.eye.shredder.impl.handler.global.ShredderDataLogsModel;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataIndexResult;
import zalmerio.eye.shredder.impl.handler.models.index.ShredderDataMultiIndexResult;
import zalmerio.eye.util.StringUtil;

public abstract class ShredderSearchDataModelConverter {
    public abstract ExternalSearchDataModel convert(ShredderDataLogsModel logsModel) throws Exception;

    /**
     * Null until setRequest is called, and subclasses check for null before reading it.
     */
    protected ShredderSearchInitConverterRequest request = null;

    public ShredderSearchInitConverterRequest getRequest() {
        return request;
    }

    public void setRequest(ShredderSearchInitConverterRequest request) {
        this.request = request;
    }

    /**
     * Always returns a map, which is empty when logsInfos is null. Every key gets an entry even
     * when its info is null; such an entry holds only its id.
     */
    protected HashMap<String, ExternalSearchRecordsLogData> convertLogsInfos(HashMap<String, ShredderDataLogModelInfo> logsInfos) {
        HashMap<String, ExternalSearchRecordsLogData> result = new HashMap<String, ExternalSearchRecordsLogData>();
        if(logsInfos != null){
            for (Map.Entry<String, ShredderDataLogModelInfo> entry : logsInfos.entrySet()) {
                ExternalSearchRecordsLogData data = new ExternalSearchRecordsLogData(entry.getKey());
                ShredderDataLogModelInfo value = entry.getValue();
                if(value != null) {
                    data.setNoData(value.isNoData());
                    LogShredderDataConsumerRef lastRef = value.getLastRef();
                    // The last reference and time are taken only from a consumer ref with a
                    // non-empty last data ref key. lastTime is set only for a positive max time,
                    // so a max time of zero leaves it unset.
                    if(lastRef != null && lastRef.getRef() != null){
                        DataConsumerRef ref = lastRef.getRef();
                        String lastDataRefKey = ref.getLastDataRefKey();
                        if(StringUtil.isNotEmpty(lastDataRefKey)){
                            data.setLastRef(DataReference.createInstanceFromKey(lastDataRefKey));
                            if(ref.getMaxTime() > 0){
                                data.setLastTime(ref.getMaxTime());
                            }
                        }
                    }
                }
                result.put(entry.getKey(), data);
            }
        }
        return result;
    }

    /**
     * Only multi-index results are handled, split by source id; an index result of any other type
     * changes nothing. Sources whose id has no entry in logsInfos, or whose index result is null,
     * are skipped, so this never creates new log entries.
     */
    protected void convertLogsIndexes(HashMap<String, ExternalSearchRecordsLogData> logsInfos, ShredderDataIndexResult indexResult) {
        if(indexResult instanceof ShredderDataMultiIndexResult){
            ShredderDataMultiIndexResult multiIndexResult = (ShredderDataMultiIndexResult)indexResult;
            Map<String, ShredderDataIndexResult> sourcesToIndexes = multiIndexResult.getSourcesToIndexes();
            for (Map.Entry<String, ShredderDataIndexResult> indexResultEntry : sourcesToIndexes.entrySet()) {
                String logId = indexResultEntry.getKey();
                ExternalSearchRecordsLogData externalSearchRecordsLogData = logsInfos.get(logId);
                if(externalSearchRecordsLogData != null){
                    ShredderDataIndexResult logIndexResult = indexResultEntry.getValue();
                    if(logIndexResult != null){
                        // An existing index data object for the log is reused and updated in place
                        // rather than replaced.
                        ExternalSearchLogDataIndex indexData = convertLogIndex(externalSearchRecordsLogData.getIndexData(), logIndexResult);
                        if(indexData != null){
                            externalSearchRecordsLogData.setIndexData(indexData);
                        }
                    }
                }
            }
        }
    }

    /**
     * When indexResult is null, returns result unchanged, which may itself be null. Otherwise the
     * log's last reference advances to the end reference of the converted search result.
     */
    protected ExternalSearchLogDataIndex convertLogIndex(ExternalSearchLogDataIndex result, ShredderDataIndexResult indexResult){
        if(indexResult != null){
            if(result == null){
                result = new ExternalSearchLogDataIndex();
            }
            LogSearchResult searchResult = createLogSearchResult(indexResult);
            result.setSearchResult(searchResult);
            if(searchResult != null){
                result.setLastRef(searchResult.getEndRef());
            }
        }
        return result;
    }

    /**
     * Copies the frequencies, times, step, and start and end references. It then recurses into
     * each over-time sub-result, so nested over-time results become nested LogSearchResult lists
     * of the same depth. A null or empty over-time list leaves resultsOverTime unset.
     */
    protected LogSearchResult createLogSearchResult(ShredderDataIndexResult indexResult) {
        LogSearchResult result =new LogSearchResult();
        result.setSearchTermFrequency(indexResult.getSearchTermFrequency());
        result.setStartTime(indexResult.getStartTime());
        result.setEndTime(indexResult.getEndTime());
        result.setSteps(indexResult.getStep());
        result.setStartRef(indexResult.getStartRef());
        result.setEndRef(indexResult.getEndRef());
        List<ShredderDataIndexResult> overtimesResults = indexResult.getOvertimesResults();

        if(overtimesResults != null && !overtimesResults.isEmpty()){
            ArrayList<LogSearchResult> list = new ArrayList<LogSearchResult>();
            for (ShredderDataIndexResult overtimesResult : overtimesResults) {
                LogSearchResult logSearchResult = createLogSearchResult(overtimesResult);
                if(logSearchResult != null){
                    list.add(logSearchResult);
                }
            }
            result.setResultsOverTime(list);
        }
        return result;
    }
}
