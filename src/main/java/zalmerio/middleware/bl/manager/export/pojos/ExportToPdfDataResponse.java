/*
 * Reports the outcome of preparing PDF export data. On failure it holds a false flag and an error
 * message; on success it holds the updated UISearchModel and a ZalmerioView of event data. The
 * constructor used decides which fields are filled, and the no-argument one leaves isOk false and
 * every reference null.
 */
package zalmerio.middleware.bl.manager.export.pojos;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.UISearchModel;

public class ExportToPdfDataResponse {

    private boolean isOk;
    private String error;
    private UISearchModel updateSearchModel;
    private ZalmerioView getDataEvents;

    public ExportToPdfDataResponse() {
    }

    public ExportToPdfDataResponse(boolean isOk, String error) {
        this.isOk = isOk;
        this.error = error;
    }

    /**
     * Sets isOk to true itself and leaves error null, so success responses built here never need
     * to set the flag separately.
     */
    public ExportToPdfDataResponse(UISearchModel updateSearchModel, ZalmerioView getDataEvents) {
        this.isOk = true;
        this.updateSearchModel = updateSearchModel;
        this.getDataEvents = getDataEvents;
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

    public UISearchModel getUpdateSearchModel() {
        return updateSearchModel;
    }

    public void setUpdateSearchModel(UISearchModel updateSearchModel) {
        this.updateSearchModel = updateSearchModel;
    }

    public ZalmerioView getGetDataEvents() {
        return getDataEvents;
    }

    public void setGetDataEvents(ZalmerioView getDataEvents) {
        this.getDataEvents = getDataEvents;
    }
}
