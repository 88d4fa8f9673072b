/*
 * Mutable holder that pairs a row identifier with the transaction-events query parameters through
 * plain getters and setters. Neither field is validated, so both stay null until they are set.
 */
package zalmerio.middleware.bl.manager.export.pojos;

import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;

public class EventInfo {
    protected String rowId;


    protected GetTransactionEventsParams transactionEventsParams;


    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public GetTransactionEventsParams getTransactionEventsParams() {
        return transactionEventsParams;
    }

    public void setTransactionEventsParams(GetTransactionEventsParams transactionEventsParams) {
        this.transactionEventsParams = transactionEventsParams;
    }
}
