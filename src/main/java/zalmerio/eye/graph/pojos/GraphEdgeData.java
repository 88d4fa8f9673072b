/*
 * Edge data whose properties hold lists of strings, with a type that starts as "defaultEdgeType"
 * and edge infos keyed by their geid. Merging appends the other edge's property values and adds
 * its edge infos whose geid is not yet present.
 */
package zalmerio.eye.graph.pojos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphEdgeData<AggKey> extends GraphData<List<String>, AggKey> {
    private static final long serialVersionUID = -2007331815192886883L;
    public static String DEFAULT_EDGE_TYPE = "defaultEdgeType";

    private String type = DEFAULT_EDGE_TYPE;
    private Map<String, GraphEdgeInfo> edgeInfos = new HashMap<>();

    public GraphEdgeData() {
    }

    public GraphEdgeData(Map<String, List<String>> properties) {
        super(properties);
    }

    @Override
    public void merge(GraphData<List<String>, AggKey> other) {
        // The other data must be a GraphEdgeData, or the cast throws ClassCastException.
        Collection<GraphEdgeInfo> otherEdgeInfos = ((GraphEdgeData)other).getEdgeInfos().values();
        for (GraphEdgeInfo otherEdgeInfo : otherEdgeInfos) {
            // An info whose geid is already present is skipped, so its count is not added to the
            // existing one.
            addEdgeInfo(otherEdgeInfo);
        }

        Map<String, List<String>> otherProperties = other.getProperties();
        for (Map.Entry<String, List<String>> propertyNameVsValues : otherProperties.entrySet()) {
            String propertyName = propertyNameVsValues.getKey();
            List<String> propertyValues = propertyNameVsValues.getValue();
            // Goes through the appending addProperty below: this {a:[x]} merged with other
            // {a:[x,y]} becomes {a:[x,x,y]}, duplicates kept.
            addProperty(propertyName, propertyValues);
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, GraphEdgeInfo> getEdgeInfos() {
        return edgeInfos;
    }

    public void setEdgeInfos(Map<String, GraphEdgeInfo> edgeInfos) {
        this.edgeInfos = edgeInfos;
    }

    public void addEdgeInfo(GraphEdgeInfo edgeInfo) {
        // The first info stored for a geid wins; infos with a null geid share one null key.
        edgeInfos.putIfAbsent(edgeInfo.getGeid(), edgeInfo);
    }

    @Override
    public void addProperty(String propertyName, List<String> propertyValues) {
        properties.putIfAbsent(propertyName, new ArrayList<>());
        properties.get(propertyName).addAll(propertyValues);
    }

}
