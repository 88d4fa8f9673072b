package zalmerio.eye.search.computation.function.events;

import java.io.Serializable;

import zalmerio.eye.data.source.DataReference;

/**
 * One record kept by the events function: the log it came from, its data reference and its record
 * time (-1 when the record has no date).
 */
public class SearchDataComputationEventRefWrapper implements Serializable {

    private static final long serialVersionUID = 3361702519452064127L;

    protected String logId;
    protected DataReference ref;
    protected long time = -1;

    public SearchDataComputationEventRefWrapper(String logId, DataReference ref, long time) {
        super();
        this.logId = logId;
        this.ref = ref;
        this.time = time;
    }

    public String getLogId() {
        return logId;
    }

    public DataReference getRef() {
        return ref;
    }

    public long getTime() {
        return time;
    }
}
