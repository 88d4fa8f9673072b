/*
 * Adds a JSON string and a response type to the timing, cache, error and UI-preference state
 * inherited from UIDataResult.
 */
package zalmerio.eye.site.widgets.data.handler.simple;

import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class UISimpleDataResult extends UIDataResult {
    private static final long serialVersionUID = -121133920752030665L;

    protected String json;
    /**
     * Unlike SimpleDataModel, there is no default here, so this stays null until set.
     */
    protected String responseType;

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getResponseType() {
        return responseType;
    }

    public void setResponseType(String responseType) {
        this.responseType = responseType;
    }
}
