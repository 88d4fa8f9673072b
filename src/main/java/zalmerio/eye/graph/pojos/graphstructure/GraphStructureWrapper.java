/*
 * Wraps one GraphStructure with lookup data kept beside it: node and edge structures keyed by
 * graph type, node type arrays, a UI inputs query string, a RecordMask, inputs keyed by input key,
 * and a time-node flag. The constructor sets only the structure; every other field stays null or
 * false until its setter runs. setTimeNodeSpecified derives its flag from the wrapped structure's
 * nodes, so it must be called after the structure and its node list are in place.
 */
package zalmerio.eye.graph.pojos.graphstructure;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

import zalmerio.eye.data.RecordMask;

/**
 * A wrapper around loaded graph structure.
 * Useful to store various utilities around it.
 *
 */
public class GraphStructureWrapper {
    private GraphStructure graphStructure;
    private Map<String, GraphStructureNode> graphTypeVsNodeStructure;
    private Map<String, GraphStructureEdge> graphTypeVsEdgeStructure;
    private String[] onlyUiNodeTypes;
    private String[] allNodeTypes;
    private String uiInputsQuery;
    private RecordMask recordMask;
    private Map<String, GraphStructureUIInput> inputKeyVsInput;
    /**
     * Stays false until setTimeNodeSpecified runs, even if a node is marked as a time node.
     * Replacing the structure through setGraphStructure does not update it.
     */
    private boolean isTimeNodeSpecified = false;

    public GraphStructureWrapper(GraphStructure graphStructure) {
        this.graphStructure = graphStructure;
    }

    public GraphStructure getGraphStructure() {
        return graphStructure;
    }

    public void setGraphStructure(GraphStructure graphStructure) {
        this.graphStructure = graphStructure;
    }

    public Map<String, GraphStructureNode> getGraphTypeVsNodeStructure() {
        return graphTypeVsNodeStructure;
    }

    public void setGraphTypeVsNodeStructure(Map<String, GraphStructureNode> graphTypeVsNodeStructure) {
        this.graphTypeVsNodeStructure = graphTypeVsNodeStructure;
    }

    public Map<String, GraphStructureEdge> getGraphTypeVsEdgeStructure() {
        return graphTypeVsEdgeStructure;
    }

    public void setGraphTypeVsEdgeStructure(Map<String, GraphStructureEdge> graphTypeVsEdgeStructure) {
        this.graphTypeVsEdgeStructure = graphTypeVsEdgeStructure;
    }

    public String[] getOnlyUiNodeTypes() {
        return onlyUiNodeTypes;
    }

    public void setOnlyUiNodeTypes(String[] onlyUiNodeTypes) {
        this.onlyUiNodeTypes = onlyUiNodeTypes;
    }

    public String[] getAllNodeTypes() {
        return allNodeTypes;
    }

    public void setAllNodeTypes(String[] allNodeTypes) {
        this.allNodeTypes = allNodeTypes;
    }

    public String getUiInputsQuery() {
        return uiInputsQuery;
    }

    public void setUiInputsQuery(String uiInputsQuery) {
        this.uiInputsQuery = uiInputsQuery;
    }

    public RecordMask getRecordMask() {
        return recordMask;
    }

    public void setRecordMask(RecordMask recordMask) {
        this.recordMask = recordMask;
    }

    public Map<String, GraphStructureUIInput> getInputKeyVsInput() {
        return inputKeyVsInput;
    }

    public void setInputKeyVsInput(Map<String, GraphStructureUIInput> inputKeyVsInput) {
        this.inputKeyVsInput = inputKeyVsInput;
    }

    public boolean isTimeNodeSpecified() {
        return isTimeNodeSpecified;
    }

    /**
     * Scans nodes in list order and stops at the first whose time flag is true; null and false
     * count alike. For example, flags [null, false, true] give true at the third node, and an
     * empty list gives false. Throws NullPointerException if the structure or its node list is
     * null.
     */
    public void setTimeNodeSpecified() {
        for (GraphStructureNode node : graphStructure.getNodes()) {
            if (BooleanUtils.isTrue(node.getTimeNode())) {
                isTimeNodeSpecified = true;
                return;
            }
        }
        isTimeNodeSpecified = false;
    }
}
