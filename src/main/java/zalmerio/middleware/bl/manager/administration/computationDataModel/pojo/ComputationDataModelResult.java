/*
 * Mutable result bean that pairs data of any type with a UI type string and an error message; all
 * three start null and are set independently, so data and an error can both be present.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.pojo;

public class ComputationDataModelResult {

    protected Object data;
    protected String uiType;
    protected String error;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getUiType() {
        return uiType;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
