package zalmerio.middleware.bl.search.pojo;

/**
 * Whether the search query has an error, and if so its title, message and the query part that
 * caused it.
 */
public class SearchErrorState {

    private boolean errQuery;
    private String errorTitle;
    private String errorMessage;
    private String errorQuery;

    public SearchErrorState() {
    }

    public SearchErrorState(boolean errQuery) {
        this.errQuery = errQuery;
    }

    public boolean isErrQuery() {
        return errQuery;
    }

    public void setErrQuery(boolean errQuery) {
        this.errQuery = errQuery;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorQuery() {
        return errorQuery;
    }

    public void setErrorQuery(String errorQuery) {
        this.errorQuery = errorQuery;
    }
}
