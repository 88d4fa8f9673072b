/*
 * Adds paging and event options to the configuration inherited from CommonSearchParams. The fields
 * use boxed types, so each one stays null until set and callers can tell "unset" apart from false
 * or 0.
 */
package zalmerio.middleware.bl.search.pojo;

public class GetDataParams extends CommonSearchParams {
    private static final long serialVersionUID = 5428351114020995486L;
    protected Boolean isFirst;
    protected Integer responseId;
    protected Integer pageNumber;
    protected GetTransactionEventsParams transactionEventsParams;

    /**
     * Returns the Boolean as stored; unboxing it into a boolean throws NullPointerException when
     * it was never set.
     */
    public Boolean getFirst() {
        return isFirst;
    }

    public void setFirst(Boolean first) {
        isFirst = first;
    }

    public Integer getResponseId() {
        return responseId;
    }

    public void setResponseId(Integer responseId) {
        this.responseId = responseId;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public GetTransactionEventsParams getTransactionEventsParams() {
        return transactionEventsParams;
    }

    public void setTransactionEventsParams(GetTransactionEventsParams transactionEventsParams) {
        this.transactionEventsParams = transactionEventsParams;
    }
}
