/*
 * Ties an input key to a graph type and a graph property name. The no-argument constructor leaves
 * all three fields null so setters can fill them. The other constructor and the static of factory
 * set them in the order graphType, propertyNameInGraph, inputKey.
 */
package zalmerio.eye.graph.pojos.graphstructure;

public class GraphStructureUIInput {
    private String graphType;
    private String propertyNameInGraph;
    private String inputKey;

    public GraphStructureUIInput() {
    }

    public GraphStructureUIInput(String graphType, String propertyNameInGraph, String inputKey) {
        this.graphType = graphType;
        this.propertyNameInGraph = propertyNameInGraph;
        this.inputKey = inputKey;
    }

    /**
     * Uses the same argument order as the constructor; swapping the last two strings still
     * compiles but mislabels the input.
     */
    public static GraphStructureUIInput of(String graphType, String propertyNameInGraph, String inputKey) {
        return new GraphStructureUIInput(graphType, propertyNameInGraph, inputKey);
    }

    public String getGraphType() {
        return graphType;
    }

    public void setGraphType(String graphType) {
        this.graphType = graphType;
    }

    public String getPropertyNameInGraph() {
        return propertyNameInGraph;
    }

    public void setPropertyNameInGraph(String propertyNameInGraph) {
        this.propertyNameInGraph = propertyNameInGraph;
    }

    public String getInputKey() {
        return inputKey;
    }

    public void setInputKey(String inputKey) {
        this.inputKey = inputKey;
    }
}
