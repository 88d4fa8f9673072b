/*
 * Extends the base edge aggregation by picking an edgeStyleName from params: for each property id
 * the graph structure lists as visually supported, params may hold a map from property value to
 * style name, and a value present on the edge selects that style. Any exception during the lookup
 * is logged, and the style reached so far is still written.
 */
package zalmerio.eye.graph.aggregation.impl.edges.visual;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;

import zalmerio.eye.graph.aggregation.GraphEdgeVisualAggregateRequest;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;

public class ColorByStatusEdgeVisualAggregationFunction extends GraphEdgeVisualAggregationFunction{


    @Override
    public void aggregateEdge(GraphEdgeVisualAggregateRequest request) {
        super.aggregateEdge(request);
        // With null or empty params the method returns before setting edgeStyleName, so the edge
        // keeps only the data built by the base class.
        if (MapUtils.isEmpty(params)) {
            return;
        }

        String styleName = "edge_red";
        try {
            GraphEdgeData<?> data = (GraphEdgeData<?>) request.getEdge().getData();
            if (data != null) {
                String logType = request.getLogType();
                String edgeType = request.getGraphChartEdge().getType();
                GraphStructuresManager graphStructuresManager = GraphStructuresManager.getInstance();
                Map<String, GraphStructureProperty> graphStructureEdgeProperties = graphStructuresManager.getGraphStructureEdge(logType, edgeType).getProperties();
                Map<String, List<String>> edgeDataProperties = data.getProperties();
                String[] edgeSupportedPropertiesIds = graphStructuresManager.getDefaultEdgeVisualSupportedPropertiesIds(logType, edgeType);
                for (String edgeSupportedPropertiesId : edgeSupportedPropertiesIds) {
                    // Unchecked cast: a params entry that is not a map of strings fails here and
                    // ends the whole search through the catch block.
                    Map<String, String> propertyValueVsStyleName = (Map<String, String>)params.get(edgeSupportedPropertiesId);
                    if (propertyValueVsStyleName != null) {
                        String propertyNameInGraph = graphStructureEdgeProperties.get(edgeSupportedPropertiesId).getPropertyNameInGraph();
                        if (edgeDataProperties.containsKey(propertyNameInGraph)) {
                            // Edge values are lower-cased but the configured keys are not, so keys
                            // must be written in lower case to match; for example, edge value
                            // "Failed" matches key "failed" but never "Failed".
                            Set<String> propertyValuesFromEdge = edgeDataProperties.get(propertyNameInGraph).stream().map(String::toLowerCase).collect(Collectors.toCollection(HashSet::new));
                            List<String> propertyValuesFromGraphStructure = new ArrayList<>(propertyValueVsStyleName.keySet());
                            String defaultStyleName = propertyValueVsStyleName.get("@default");
                            if (defaultStyleName != null) {
                                styleName = defaultStyleName;
                            }
                            // Matching does not stop at the first hit: the last matching key in
                            // the map's iteration order wins, and a later supported property id
                            // overrides an earlier one, including through its "@default". For
                            // example, with {"@default":"edge_green","failed":"edge_x"} and edge
                            // values [OK, Failed], styleName becomes edge_green, then edge_x.
                            for (String propertyValueFromGraphStructure : propertyValuesFromGraphStructure) {
                                if (!propertyValueFromGraphStructure.equals("@default") && propertyValuesFromEdge.contains(propertyValueFromGraphStructure)) {
                                    styleName = propertyValueVsStyleName.get(propertyValueFromGraphStructure);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error while trying to find style name for " + request.getGraphChartEdge().getKey(), e);

        }
        request.getGraphChartEdge().getData().put("edgeStyleName", styleName);


    }
}
