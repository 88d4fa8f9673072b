/*
 * Base holder for graph node and edge data: a string-keyed property map plus aggregation info,
 * both created empty by the default constructor. Subclasses decide how merge folds another
 * instance in.
 */
package zalmerio.eye.graph.pojos;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.graph.aggregation.GraphAggregationInfo;

public abstract class GraphData<PropertyType, AggKeyType>  implements Serializable {
    private static final long serialVersionUID = 8395611621402470070L;
    protected Map<String, PropertyType> properties;
    protected GraphAggregationInfo<AggKeyType> aggregationInfo;

    public GraphData() {
        properties = new HashMap<>();
        aggregationInfo = new GraphAggregationInfo<>();
    }

    /**
     * Copies the given entries into the fresh HashMap, so adding or removing keys in the argument
     * map later does not affect this object.
     */
    public GraphData(Map<String, PropertyType> properties) {
        this();
        this.properties.putAll(properties);
    }

    public abstract void merge(GraphData<PropertyType, AggKeyType> other);

    public Map<String, PropertyType> getProperties() {
        return properties;
    }

    /**
     * Stores the map as given, so later addProperty calls write into the caller's map.
     */
    public void setProperties(Map<String, PropertyType> properties) {
        this.properties = properties;
    }

    public void addProperty(String propertyNameInUI, PropertyType propertyValue) {
        this.properties.put(propertyNameInUI, propertyValue);
    }

    public PropertyType getPropertyValue(String propertyNameInUI) {
        return this.properties.get(propertyNameInUI);
    }

    /**
     * The default is returned only when the key is absent; a key mapped to null still yields null.
     */
    public PropertyType getPropertyValueOrDefault(String propertyNameInUI, PropertyType defaultValue) {
        return this.properties.getOrDefault(propertyNameInUI, defaultValue);
    }

    public GraphAggregationInfo<AggKeyType> getAggregationInfo() {
        return aggregationInfo;
    }

    public void setAggregationInfo(GraphAggregationInfo<AggKeyType> aggregationInfo) {
        this.aggregationInfo = aggregationInfo;
    }

}
