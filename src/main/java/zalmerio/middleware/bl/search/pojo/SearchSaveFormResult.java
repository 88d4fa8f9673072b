/*
 * Reports the outcome of a save-form action as a success flag, an error message and an optional
 * result payload, and can be passed through Java serialization.
 */
package zalmerio.middleware.bl.search.pojo;

import java.io.Serializable;

public class SearchSaveFormResult implements Serializable {
    /**
     * A fixed version id keeps earlier serialized forms readable after recompiling, as long as the
     * fields stay compatible.
     */
    private static final long serialVersionUID = -2193882112114678824L;

    private boolean isOK;
    private String error;
    /**
     * This is typed as Object, so serialization succeeds only if the value actually stored is null
     * or itself Serializable.
     */
    private Object resultObj;

    public SearchSaveFormResult() {
    }

    public SearchSaveFormResult(boolean isOK, String error) {
        this(isOK, error, null);
    }

    public SearchSaveFormResult(boolean isOK, String error, Object resultObj) {
        this.isOK = isOK;
        this.error = error;
        this.resultObj = resultObj;
    }

    public boolean isOK() {
        return isOK;
    }

    public void setOK(boolean OK) {
        isOK = OK;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Object getResultObj() {
        return resultObj;
    }

    public void setResultObj(Object resultObj) {
        this.resultObj = resultObj;
    }
}
