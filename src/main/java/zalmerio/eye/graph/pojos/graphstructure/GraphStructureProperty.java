/*
 * Describes one property of a node or edge: its ftype, its names in the UI and in the graph, an
 * input key, a handling type and a default value.
 */
package zalmerio.eye.graph.pojos.graphstructure;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class GraphStructureProperty {
    private String ftype;
    private String propertyNameInUI;
    private String propertyNameInGraph;
    private String inputKey;
    /**
     * Starts as MANDATORY, so a property stays mandatory unless setPropertyType is called.
     */
    private GraphStructurePropertyType propertyType = GraphStructurePropertyType.MANDATORY;
    private String defaultValue;

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public String getPropertyNameInUI() {
        return propertyNameInUI;
    }

    public void setPropertyNameInUI(String propertyNameInUI) {
        this.propertyNameInUI = propertyNameInUI;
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

    public GraphStructurePropertyType getPropertyType() {
        return propertyType;
    }

    public void setPropertyType(GraphStructurePropertyType propertyType) {
        this.propertyType = propertyType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Formats four fields in fixed order (ftype, graph name, UI name, input key), e.g. <num, age,
     * Age, k1>; null fields print as "null". It leaves out propertyType and defaultValue.
     */
    @Override
    @JsonIgnore
    public String toString() {
        return String.format("<%s, %s, %s, %s>", ftype, propertyNameInGraph, propertyNameInUI, inputKey);
    }

}
