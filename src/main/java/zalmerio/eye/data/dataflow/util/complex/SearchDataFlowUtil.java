/*
 * Builds data-flow component configs and turns search transaction events into data-flow events.
 * getDataFlowConfig wraps one component's type, name and custom properties into a config with a
 * single entry. For conversion, convertSearchEventToDataFlowEvent accepts only transaction events.
 * convertSearchTransactionEventToDataFlowEvent first adds to the given meta a record meta for each
 * new log id reached through the transaction's routine nodes. createSearchDataFlowEvent then wraps
 * the event and that same meta in a TransactionDataFlowEvent, so one meta object can gather log
 * ids across several events.
 */
package zalmerio.eye.data.dataflow.util.complex;

import com.zalmerio.plugins.common.interfaces.dataflow.DataFlowComponentType;
import com.zalmerio.plugins.common.interfaces.dataflow.event.DataFlowEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.data.dataflow.util.DataFlowUtil;
import zalmerio.eye.data.dataflow.util.RecordDataFlowEventMeta;
import zalmerio.eye.data.forwarders.extended.DataFlowConfig;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchDataFlowUtil {
    protected static Logger log = Logger.getLogger(SearchDataFlowUtil.class);
    protected static TransactionDataFlowEventMeta transactionDataFlowEventMeta;

    /**
     * Type and name go in first and the custom properties are merged after them, so a property
     * keyed "type" or "name" overwrites them; with props {name: "x2"} the config's name is "x2".
     * Null or empty properties are skipped.
     */
    public static DataFlowConfig getDataFlowConfig(DataFlowComponentType componentType, String componentName, Properties customInitProps) {
        JSONObject componentConf = new JSONObject();
        componentConf.put("type", componentType.toString());
        componentConf.put("name", componentName);
        if(MapUtils.isNotEmpty(customInitProps)) {
            componentConf.putAll(customInitProps);
        }
        List<JSONObject> componentConfigs = Collections.singletonList(componentConf);
        DataFlowConfig config = new DataFlowConfig();
        config.setDataFlowComponentConfigs(componentConfigs);
        return config;
    }

    /**
     * The meta is cast to TransactionDataFlowEventMeta, so any other meta type fails with a
     * ClassCastException. Any non-transaction event, null included, throws a checked Exception.
     */
    public static DataFlowEvent convertSearchEventToDataFlowEvent(SearchDataModelEvent searchDataModelEvent, SearchDataFlowEventMeta dataFlowEventMeta) throws Exception {
        DataFlowEvent dataFlowEvent = null;
        if(searchDataModelEvent instanceof SearchDataModelTransactionEvent) {
            dataFlowEvent = convertSearchTransactionEventToDataFlowEvent((SearchDataModelTransactionEvent)searchDataModelEvent,
                (TransactionDataFlowEventMeta)dataFlowEventMeta);
            return dataFlowEvent;
        } else {
            throw new Exception("Illegal type of event to convert. Only SearchDataModelTransactionEvent is supported.");
        }
    }

    public static DataFlowEvent convertSearchTransactionEventToDataFlowEvent(SearchDataModelTransactionEvent searchTransactionEvent, TransactionDataFlowEventMeta dataFlowEventMeta) {
        // The meta is changed in place and then attached to the new event, so the caller and the
        // event hold the same meta object.
        updateTransactionDataFlowMeta(dataFlowEventMeta, searchTransactionEvent);
        return createSearchDataFlowEvent(searchTransactionEvent, null, dataFlowEventMeta);
    }

    /**
     * Returns null for any event that is not a transaction event.
     */
    public static SearchDataFlowEvent createSearchDataFlowEvent(SearchDataModelEvent event, JSONObject dataFlowEventMeta, SearchDataFlowEventMeta meta) {
        if(event instanceof SearchDataModelTransactionEvent) {
            return createTransactionDataFlowEvent((SearchDataModelTransactionEvent)event, dataFlowEventMeta, (TransactionDataFlowEventMeta)meta);
        }
        return null;
    }

    private static TransactionDataFlowEvent createTransactionDataFlowEvent(SearchDataModelTransactionEvent event, JSONObject dataFlowEventMeta,
                                                                           TransactionDataFlowEventMeta transactionMeta) {
        TransactionDataFlowEvent result = new TransactionDataFlowEvent();
        result.setSearchDataEvent(event);
        result.setSearchDataMeta(transactionMeta);
        return result;
    }

    /**
     * Only routine nodes whose source event is a record event add anything, and a log id that is
     * already present keeps its existing entry. For routine nodes from logs A, A and B, an empty
     * meta ends with two entries, A and B. A null node list returns the meta unchanged.
     */
    private static TransactionDataFlowEventMeta updateTransactionDataFlowMeta(TransactionDataFlowEventMeta prevMeta, SearchDataModelTransactionEvent event) {
        ArrayList<SearchDataModelNodeEvent> nodes = event.getNodes();
        if(nodes == null) {
            return prevMeta;
        }
        for(SearchDataModelNodeEvent node : nodes) {
            if(!(node instanceof  SearchDataModelRoutineEvent)) {
                continue;
            }
            SearchDataModelRoutineEvent routineEvent = (SearchDataModelRoutineEvent) node;
            SearchDataModelEvent sourceEvent = routineEvent.getSourceEvent();
            if(!(sourceEvent instanceof SearchDataModelRecordEvent)) {
                continue;
            }
            SearchDataModelRecordEvent recEvent = (SearchDataModelRecordEvent)sourceEvent;
            String logId = recEvent.getRecResult().getLogId();
            if(!prevMeta.hasMetaForLogId(logId)) {
                RecordDataFlowEventMeta recordDataFlowMeta = DataFlowUtil.createRecordDataFlowMeta(logId);
                prevMeta.addMeta(logId, recordDataFlowMeta);
            }
        }
        return prevMeta;
    }
}
