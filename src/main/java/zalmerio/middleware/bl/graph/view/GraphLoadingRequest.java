/*
 * Mutable holder for optional settings that ChipsGraphViewRepresentation reads from the query to
 * shape the graph view. Any field may be left null.
 */
package zalmerio.middleware.bl.graph.view;

import java.util.List;
import java.util.Map;

public class GraphLoadingRequest {
    /**
     * When non-empty, this list decides which graph nodes are emitted and in what order; unknown
     * ids are skipped.
     */
    protected List<String> orderedNodeIds;
    /**
     * Passed to GraphViewUtil to build the base view.
     */
    protected String pathToGraphTemplate;
    /**
     * Given only to the node creator.
     */
    protected Map<String,Object> extraData;
    /**
     * "cep" selects the Cep node creator; any other value, or null, selects the default one.
     */
    protected String nodeCreatorType;
    /**
     * Resolved the same way as the node creator type, but for edges.
     */
    protected String edgeCreatorType;

    public List<String> getOrderedNodeIds() {
        return orderedNodeIds;
    }

    public void setOrderedNodeIds(List<String> orderedNodeIds) {
        this.orderedNodeIds = orderedNodeIds;
    }

    public String getPathToGraphTemplate() {
        return pathToGraphTemplate;
    }

    public void setPathToGraphTemplate(String pathToGraphTemplate) {
        this.pathToGraphTemplate = pathToGraphTemplate;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    public String getNodeCreatorType() {
        return nodeCreatorType;
    }

    public void setNodeCreatorType(String nodeCreatorType) {
        this.nodeCreatorType = nodeCreatorType;
    }

    public String getEdgeCreatorType() {
        return edgeCreatorType;
    }

    public void setEdgeCreatorType(String edgeCreatorType) {
        this.edgeCreatorType = edgeCreatorType;
    }
}
