/*
 * Holds a JSON string and a response type label as a plain mutable bean; responseType starts as
 * "empty" until a setter replaces it.
 */
package zalmerio.eye.site.widgets.data.handler.simple;

public class SimpleDataModel {
    protected String json;
    protected String responseType = "empty";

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
