/*
 * Represents a record event by its log id and data reference alone, so the full record can be
 * rebuilt on demand.
 */
package zalmerio.eye.search.data.impl.records;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.ui.SearchResultRecord;

public class SearchDataModelDataRefEvent extends SearchDataModelEvent {

    private static final long serialVersionUID = -552207774169121723L;

    protected String logId;

    protected DataReference dataRef;

    public SearchDataModelDataRefEvent() {
    }

    /**
     * recResult must be non-null, because its log id and data reference are read immediately.
     */
    public SearchDataModelDataRefEvent(SearchResultRecord recResult) {
        this.logId = recResult.getLogId();
        this.dataRef = recResult.getDataReference();
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public DataReference getDataRef() {
        return dataRef;
    }

    public void setDataRef(DataReference dataRef) {
        this.dataRef = dataRef;
    }

}
