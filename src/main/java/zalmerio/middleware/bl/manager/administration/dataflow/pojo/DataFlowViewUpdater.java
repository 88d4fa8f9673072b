/*
 * Carries a flow id, a list of flows as JSON objects and the raw flow text, with only getters and
 * setters. DataFlowsViewUpdater groups several of these.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import java.util.List;

import org.json.simple.JSONObject;

public class DataFlowViewUpdater {

    protected String id;
    protected List<JSONObject> flows;
    protected String rawDataFlow;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }


    public List<JSONObject> getFlows() {
        return flows;
    }
    public void setFlows(List<JSONObject> flows) {
        this.flows = flows;
    }

    public String getRawDataFlow() {
        return rawDataFlow;
    }
    public void setRawDataFlow(String rawDataFlow) {
        this.rawDataFlow = rawDataFlow;
    }

}
