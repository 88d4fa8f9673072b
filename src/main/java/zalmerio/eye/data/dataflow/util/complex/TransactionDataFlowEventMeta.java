/*
 * Transaction meta mapping each log id to its record data-flow meta, filled by SearchDataFlowUtil
 * from a transaction's routine nodes. setLogsToMeta may replace the map or set it to null;
 * hasMetaForLogId then reports false and addMeta creates a new map.
 */
package zalmerio.eye.data.dataflow.util.complex;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.data.dataflow.util.RecordDataFlowEventMeta;

public class TransactionDataFlowEventMeta extends SearchDataFlowEventMeta {
    protected Map<String, RecordDataFlowEventMeta> logsToMeta = new HashMap<>();
    public TransactionDataFlowEventMeta() {
        super();
    }

    public boolean hasMetaForLogId(String logId) {
        return logsToMeta != null && logsToMeta.containsKey(logId);
    }

    public void addMeta(String logId, RecordDataFlowEventMeta meta) {
        if(logsToMeta == null) {
            logsToMeta = new HashMap<>();
        }
        // An existing entry for the same log id is replaced.
        logsToMeta.put(logId, meta);
    }


    public Map<String, RecordDataFlowEventMeta> getLogsToMeta() {
        return logsToMeta;
    }

    public void setLogsToMeta(Map<String, RecordDataFlowEventMeta> logsToMeta) {
        this.logsToMeta = logsToMeta;
    }
}
