/*
 * Per-log search records, made of the log id, the last reference and time, a lazily created list
 * of data references, a no-data flag and optional index data. References are added one at a time,
 * either as objects or as keys turned into references by DataReference.createInstanceFromKey, and
 * read back with bounds-checked access.
 */
package zalmerio.eye.search.shredder.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;

/**
 * External search records model for one log.
 */
public class ExternalSearchRecordsLogData implements Serializable {

    private static final long serialVersionUID = -8664477664065799132L;

    protected String logId;
    protected DataReference lastRef = null;
    /**
     * -1 means no time set.
     */
    protected long lastTime = -1;

    /**
     * Null until the first addDataRef; getDataRefsCount and getDataRef treat null as an empty
     * list. setDataRefs installs the caller's list, which later adds then modify directly.
     */
    protected List<DataReference> dataRefs = null;
    /**
     * Changed only through setNoData; adding references does not clear it.
     */
    protected boolean noData = false;

    protected ExternalSearchLogDataIndex indexData = null;

    public ExternalSearchRecordsLogData() {}

    public ExternalSearchRecordsLogData(String logId) {
        this.logId = logId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public DataReference getLastRef() {
        return lastRef;
    }

    public void setLastRef(DataReference lastRef) {
        this.lastRef = lastRef;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public List<DataReference> getDataRefs() {
        return dataRefs;
    }

    public void setDataRefs(List<DataReference> dataRefs) {
        this.dataRefs = dataRefs;
    }

    public void addDataRef(DataReference ref) {
        // Null references are dropped, so references added through this method are never null.
        if(ref == null) {
            return;
        }
        if(dataRefs == null) {
            dataRefs = new ArrayList<>();
        }
        dataRefs.add(ref);
    }

    /**
     * A null key, or a key that createInstanceFromKey turns into null, adds nothing.
     */
    public void addDataRefKey(String refKey) {
        if(refKey == null) {
            return;
        }
        DataReference dataRef = DataReference.createInstanceFromKey(refKey);
        if(dataRef != null) {
            addDataRef(dataRef);
        }
    }

    public DataReference getDataRef(int index) {
        // Returns null for any index outside 0 to size minus 1 or when no list exists; with 2
        // refs, index 2 or -1 gives null.
        if((dataRefs != null) && (index >= 0) && (index < dataRefs.size())) {
            return dataRefs.get(index);
        } else {
            return null;
        }
    }

    public int getDataRefsCount() {
        // A missing list counts as 0.
        return (dataRefs == null) ? 0 : dataRefs.size();
    }

    public boolean isNoData() {
        return noData;
    }

    public void setNoData(boolean noData) {
        this.noData = noData;
    }

    public ExternalSearchLogDataIndex getIndexData() {
        return indexData;
    }

    public void setIndexData(ExternalSearchLogDataIndex indexData) {
        this.indexData = indexData;
    }
}
