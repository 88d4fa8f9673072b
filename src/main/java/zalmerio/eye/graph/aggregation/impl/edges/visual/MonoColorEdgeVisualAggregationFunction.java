/*
 * Gives every edge one style: after the base aggregation it writes edgeStyleName as "edge_grey",
 * or as the "@default" entry of params when that entry is a String.
 */
package zalmerio.eye.graph.aggregation.impl.edges.visual;

import org.apache.commons.collections.MapUtils;

import zalmerio.eye.graph.aggregation.GraphEdgeVisualAggregateRequest;

public class MonoColorEdgeVisualAggregationFunction extends GraphEdgeVisualAggregationFunction {
    private final String GREY_EDGE_STYLE_NAME = "edge_grey";


    @Override
    public void aggregateEdge(GraphEdgeVisualAggregateRequest request) {
        super.aggregateEdge(request);
        String styleName = GREY_EDGE_STYLE_NAME;
        if (!MapUtils.isEmpty(params)) {
            Object styleNameObj = params.get("@default");
            // A non-String "@default" value, such as a map, is ignored and grey stays.
            if (styleNameObj instanceof String) {
                styleName = (String) styleNameObj;
            }
        }
        request.getGraphChartEdge().getData().put("edgeStyleName", styleName);
    }
}
