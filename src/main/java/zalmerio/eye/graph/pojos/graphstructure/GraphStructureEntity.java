/*
 * Shared base for node and edge descriptions: a graph type string plus string-keyed maps of
 * styles, logical and visual aggregations, and properties. Each getter returns the held map itself
 * and each setter swaps the reference, so edits made through a returned map change this entity.
 */
package zalmerio.eye.graph.pojos.graphstructure;

import java.util.Map;

import zalmerio.eye.graph.pojos.aggregation.GraphStructureAggregation;

public abstract class GraphStructureEntity {
    protected String graphType;
    protected Map<String, GraphStructureStyle> styles;
    protected Map<String, GraphStructureAggregation> logicalAggregations;
    protected Map<String, GraphStructureAggregation> visualAggregations;
    /**
     * Read by GraphStructure.init, which walks properties.values() of every node; a node whose map
     * is still null here makes init throw, while an empty map simply adds no ftypes.
     */
    protected Map<String, GraphStructureProperty> properties;

    public String getGraphType() {
        return graphType;
    }

    public void setGraphType(String graphType) {
        this.graphType = graphType;
    }

    public Map<String, GraphStructureAggregation> getLogicalAggregations() {
        return logicalAggregations;
    }

    public void setLogicalAggregations(Map<String, GraphStructureAggregation> logicalAggregations) {
        this.logicalAggregations = logicalAggregations;
    }

    public Map<String, GraphStructureAggregation> getVisualAggregations() {
        return visualAggregations;
    }

    public void setVisualAggregations(Map<String, GraphStructureAggregation> visualAggregations) {
        this.visualAggregations = visualAggregations;
    }

    public Map<String, GraphStructureStyle> getStyles() {
        return styles;
    }

    public void setStyles(Map<String, GraphStructureStyle> styles) {
        this.styles = styles;
    }

    public Map<String, GraphStructureProperty> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, GraphStructureProperty> properties) {
        this.properties = properties;
    }
}
