package zalmerio.eye.search.util;

/**
 * Outcome of exporting a search result: the exported data (the file written) and, when the
 * export failed, the error message. Both stay null until set.
 */
public class SearchResultExportResponse {

    protected Object data;
    protected String error;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
