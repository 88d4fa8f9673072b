/*
 * Base search result model mapping log ids to their records data, plus a flag saying whether the
 * model holds index data. The records and index summary subclasses set that flag in their
 * constructors.
 */
package zalmerio.eye.search.shredder.models;

import java.io.Serializable;
import java.util.HashMap;

/**
 * External search common model.
 */
public class ExternalSearchDataModel implements Serializable {

    private static final long serialVersionUID = -1038969875715526399L;

    /**
     * setLogsToData may replace this map with null. The read methods below allow for that, but
     * addDataToLog needs a non-null map.
     */
    protected HashMap<String, ExternalSearchRecordsLogData> logsToData = new HashMap<String, ExternalSearchRecordsLogData>();
    protected boolean hasIndexData = false;

    public HashMap<String, ExternalSearchRecordsLogData> getLogsToData() {
        return logsToData;
    }

    public void setLogsToData(HashMap<String, ExternalSearchRecordsLogData> logsToData) {
        this.logsToData = logsToData;
    }

    /**
     * A second call with the same log id replaces the earlier data.
     */
    public void addDataToLog(String logId, ExternalSearchRecordsLogData data) {
        logsToData.put(logId, data);
    }

    public ExternalSearchRecordsLogData getDataForLog(String logId) {
        return logsToData != null ? logsToData.get(logId) : null;
    }

    /**
     * Returns true for a log stored with null data and false for an absent log, while
     * getDataForLog returns null for both.
     */
    public boolean hasDataForLog(String logId) {
        return logsToData != null ? logsToData.containsKey(logId) : false;
    }

    public boolean isHasIndexData() {
        return hasIndexData;
    }

    public void setHasIndexData(boolean hasIndexData) {
        this.hasIndexData = hasIndexData;
    }
}
