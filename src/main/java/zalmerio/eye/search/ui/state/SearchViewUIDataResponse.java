/*
 * Wraps one response for the search view: running and first flags, an update counter, a response
 * id, the data type, an embedded flag and the SearchViewUIDataStateDiff that holds the changed
 * data.
 */
package zalmerio.eye.search.ui.state;

public class SearchViewUIDataResponse {

    /**
     * Values for the operation type string that SearchViewUIDataStateDiff holds; this class itself
     * never reads them.
     */
    public final static String RESPONSE_OPERATION_TYPE_NONE = "none";
    public final static String RESPONSE_OPERATION_TYPE_REPLACE = "replace";
    public final static String RESPONSE_OPERATION_TYPE_UPDATE = "update";

    private boolean running;
    /**
     * Int stored as given, with the same name and type as the counter in SearchUIViewState;
     * nothing here links the two.
     */
    private int lastUpdate;
    private String responseId;
    private SearchViewUIDataStateDiff dataDiff;
    private int dataType;
    private boolean embeded;
    private boolean isFirst;

    public boolean isRunning() {
        return running;
    }
    public void setRunning(boolean running) {
        this.running = running;
    }
    public int getLastUpdate() {
        return lastUpdate;
    }
    public void setLastUpdate(int lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
    public String getResponseId() {
        return responseId;
    }
    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }
    public SearchViewUIDataStateDiff getDataDiff() {
        return dataDiff;
    }
    public void setDataDiff(SearchViewUIDataStateDiff dataDiff) {
        this.dataDiff = dataDiff;
    }
    public int getDataType() {
        return dataType;
    }
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }
    public boolean isEmbeded() {
        return embeded;
    }
    public void setEmbeded(boolean embeded) {
        this.embeded = embeded;
    }
    public boolean isFirst() {
        return isFirst;
    }
    public void setFirst(boolean isFirst) {
        this.isFirst = isFirst;
    }
    /**
     * Reads the live flag from the diff, and returns false rather than failing when no diff has
     * been set.
     */
    public boolean isLive() {
        return (this.dataDiff == null ? false : this.dataDiff.isLive());
    }

}
