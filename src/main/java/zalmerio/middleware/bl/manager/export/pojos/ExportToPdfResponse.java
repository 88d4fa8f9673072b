package zalmerio.middleware.bl.manager.export.pojos;

/**
 * Outcome of a PDF export. It is either a failure with an error text, or a success carrying the
 * path of the result (the PDF file, or the folder name of the written export data).
 */
public class ExportToPdfResponse {

    private boolean isOk;
    private String error;
    private String path;

    public ExportToPdfResponse() {
    }

    /**
     * Failure form. The caller passes isOk, so a true value with an error text is also possible.
     */
    public ExportToPdfResponse(boolean isOk, String error) {
        this.isOk = isOk;
        this.error = error;
    }

    /**
     * Success form: isOk is forced to true and the error stays null.
     */
    public ExportToPdfResponse(String path) {
        this.isOk = true;
        this.path = path;
    }

    public boolean isOk() {
        return isOk;
    }

    public void setOk(boolean ok) {
        isOk = ok;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
