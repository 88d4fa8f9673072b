/*
 * Serializable holder pairing the name of an aggregation class with the key a graph node was
 * aggregated under, with the key type left generic. The no-argument constructor leaves both fields
 * null, and the factory treats a null class as having no recorded aggregation.
 */
package zalmerio.eye.graph.aggregation;

import java.io.Serializable;

/**
 * Aggregation information for a graph node
 */
public class GraphAggregationInfo<AggKeyType> implements Serializable {

    private static final long serialVersionUID = 3246905032186260443L;

    private String aggregationClass;
    private AggKeyType aggregationKey;

    public GraphAggregationInfo() {

    }

    public GraphAggregationInfo(String aggregationClass, AggKeyType aggregationKey) {
        this.aggregationClass = aggregationClass;
        this.aggregationKey = aggregationKey;
    }

    public String getAggregationClass() {
        return aggregationClass;
    }

    public void setAggregationClass(String aggregationClass) {
        this.aggregationClass = aggregationClass;
    }

    public AggKeyType getAggregationKey() {
        return aggregationKey;
    }

    public void setAggregationKey(AggKeyType aggregationKey) {
        this.aggregationKey = aggregationKey;
    }
}
