/*
 * Request object for the getTransactionEvents method, made of boxed fields that each have a plain
 * getter and setter. Every field is a wrapper type, so an unset field reads as null, and unboxing
 * it throws NullPointerException. For example, if (p.getFirst()) fails when setFirst was never
 * called.
 */
package zalmerio.middleware.bl.search.pojo;

/**
 * Request object for getTransactionEvents method
 *
 */
public class GetTransactionEventsParams {

    /**
     * embeded flag
     */
    private Boolean isEmbeded;

    /**
     * Its accessors are named getFirst and setFirst, so JavaBeans introspection sees the property
     * as first.
     */
    private Boolean isFirst;

    private String sourceRowId;

    private Integer sourceIndex;

    private String sourceName;

    /**
     * Boxed, so null means no page was given, which is distinct from page zero.
     */
    private Integer currentRecordsPage;

    private Boolean applyFilters;

    private Integer responseId;

    private String innerRowId;

    // ---------------------------------------------------------------------------

    /**
     * @return the isEmbeded
     */
    public Boolean getEmbeded() {
        // The getter is named getEmbeded, so bean tools expose this property as embeded rather
        // than isEmbeded.
        return isEmbeded;
    }

    /**
     * @param isEmbeded the isEmbeded to set
     */
    public void setEmbeded(Boolean isEmbeded) {
        this.isEmbeded = isEmbeded;
    }

    public String getSourceRowId() {
        return sourceRowId;
    }

    public void setSourceRowId(String sourceRowId) {
        this.sourceRowId = sourceRowId;
    }

    public Integer getSourceIndex() {
        return sourceIndex;
    }

    public void setSourceIndex(Integer sourceIndex) {
        this.sourceIndex = sourceIndex;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public Integer getCurrentRecordsPage() {
        return currentRecordsPage;
    }

    public void setCurrentRecordsPage(Integer currentRecordsPage) {
        this.currentRecordsPage = currentRecordsPage;
    }

    public Boolean getFirst() {
        return isFirst;
    }

    public void setFirst(Boolean first) {
        // The parameter is named first and the field isFirst, so this bare assignment reaches the
        // field without needing this.
        isFirst = first;
    }

    public Boolean getApplyFilters() {
        return applyFilters;
    }

    public void setApplyFilters(Boolean applyFilters) {
        this.applyFilters = applyFilters;
    }

    public Integer getResponseId() {
        return responseId;
    }

    public void setResponseId(Integer responseId) {
        this.responseId = responseId;
    }

    public String getInnerRowId() {
        return innerRowId;
    }

    public void setInnerRowId(String innerRowId) {
        this.innerRowId = innerRowId;
    }

}
