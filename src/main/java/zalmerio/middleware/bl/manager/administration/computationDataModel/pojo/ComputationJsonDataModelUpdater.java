/*
 * Update variant whose model and meta are json-simple JSONObject values, reporting the fixed type
 * name "json". The getters cast the stored field, so a value of another type set through the base
 * Object setters makes them throw ClassCastException.
 */
package zalmerio.middleware.bl.manager.administration.computationDataModel.pojo;

import org.json.simple.JSONObject;

public class ComputationJsonDataModelUpdater extends ComputationDataModelUpdater {

    public static final String TYPE = "json";

    @Override
    public JSONObject getModel() {
        return (JSONObject) model;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    @Override
    public JSONObject getMeta() {
        return (JSONObject) meta;
    }

    public void setMeta(JSONObject meta) {
        this.meta = meta;
    }

    public String getType() {
        return TYPE;
    }
}
