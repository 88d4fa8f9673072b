/*
 * Describes a graph's layout as Java objects: its name, default node and edge entries, node and
 * edge structure lists and a selected node colour. Unknown fields are ignored when Jackson binds
 * it. The init method overrides the DataConsumerInfo hook and fills nodeFtypes from the ftypes of
 * the nodes' properties, so it must run after the node list is set.
 */
package zalmerio.eye.graph.pojos.graphstructure;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import zalmerio.eye.data.consumers.DataConsumerInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphStructure extends DataConsumerInfo {
    private String graphName;
    private GraphStructureDefaults defaults;
    private List<GraphStructureNode> nodes;
    private Set<String> nodeFtypes;
    private List<GraphStructureEdge> edges;
    private String selectedNodeColor;

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    public GraphStructureDefaults getDefaults() {
        return defaults;
    }

    public void setDefaults(GraphStructureDefaults defaults) {
        this.defaults = defaults;
    }

    public List<GraphStructureNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<GraphStructureNode> nodes) {
        this.nodes = nodes;
    }

    public Set<String> getNodeFtypes() {
        return nodeFtypes;
    }

    public void setNodeFtypes(Set<String> nodeFtypes) {
        this.nodeFtypes = nodeFtypes;
    }

    public List<GraphStructureEdge> getEdges() {
        return edges;
    }

    public void setEdges(List<GraphStructureEdge> edges) {
        this.edges = edges;
    }

    public String getSelectedNodeColor() {
        return selectedNodeColor;
    }

    public void setSelectedNodeColor(String selectedNodeColor) {
        this.selectedNodeColor = selectedNodeColor;
    }

    /**
     * Rebuilds nodeFtypes from scratch, so repeated calls do not keep entries from older node
     * lists. The set collapses duplicates: two nodes whose properties share the ftype "x" add it
     * once. Throws NullPointerException if the node list or any node's properties map is null.
     * Always returns true.
     */
    @Override
    public boolean init() {
        this.nodeFtypes = new HashSet<>();
        // graph node property ftypes
        for (GraphStructureNode node : getNodes()) {
            for (GraphStructureProperty nodeProperty: node.getProperties().values()) {
                this.nodeFtypes.add(nodeProperty.getFtype());
            }
        }
        return true;
    }
}
