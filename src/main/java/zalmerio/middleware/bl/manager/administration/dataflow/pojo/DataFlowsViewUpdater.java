/*
 * Holds a list of DataFlowViewUpdater entries so several flows' ids, JSON flows and raw text
 * travel together.
 */
package zalmerio.middleware.bl.manager.administration.dataflow.pojo;

import java.util.List;

public class DataFlowsViewUpdater {

    protected List<DataFlowViewUpdater> dataFlows;

    public List<DataFlowViewUpdater> getDataFlows() {
        return dataFlows;
    }

    public void setDataFlows(List<DataFlowViewUpdater> dataFlows) {
        this.dataFlows = dataFlows;
    }
}
