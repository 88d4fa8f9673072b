/*
 * Pairs one node entry and one edge entry that GraphStructure keeps as its defaults; both stay
 * null until set.
 */
package zalmerio.eye.graph.pojos.graphstructure;

public class GraphStructureDefaults {
    private GraphStructureNode node;
    private GraphStructureEdge edge;

    public GraphStructureNode getNode() {
        return node;
    }

    public void setNode(GraphStructureNode node) {
        this.node = node;
    }

    public GraphStructureEdge getEdge() {
        return edge;
    }

    public void setEdge(GraphStructureEdge edge) {
        this.edge = edge;
    }
}
