package zalmerio.eye.graph.pojos.aggregation;

import java.util.Map;

/**
 * An aggregation of a graph structure node or edge, read from the graph structure JSON: the class
 * of the GraphAggregationFunction to run, the parameters given to it, and the ids of the entity
 * properties it supports. Fields stay null until set or read.
 */
public class GraphStructureAggregation {
    protected String classKey;
    protected Map<String, Object> params;
    protected String[] supportedPropertiesIds;

    public String getClassKey() {
        return classKey;
    }

    public void setClassKey(String classKey) {
        this.classKey = classKey;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public String[] getSupportedPropertiesIds() {
        return supportedPropertiesIds;
    }

    public void setSupportedPropertiesIds(String[] supportedPropertiesIds) {
        this.supportedPropertiesIds = supportedPropertiesIds;
    }
}
