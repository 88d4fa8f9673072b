/*
 * Base for edge visual aggregation: builds a fresh data map from the edge's GraphEdgeData and
 * replaces the chart edge's data with it, so subclasses call it first and then add keys. The
 * static GraphChartModel flag chooses between a summed edge count and a sorted listing of all
 * properties; an edge with no data gets an empty map.
 */
package zalmerio.eye.graph.aggregation.impl.edges.visual;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.graph.aggregation.GraphAggregationFunction;
import zalmerio.eye.graph.aggregation.GraphEdgeVisualAggregateRequest;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.graph.pojos.GraphEdgeInfo;
import zalmerio.eye.site.ui.charts.models.graph.GraphChartModel;
import zalmerio.eye.util.ListUtil;

public abstract class GraphEdgeVisualAggregationFunction extends GraphAggregationFunction {
    public void aggregateEdge(GraphEdgeVisualAggregateRequest request) {
        Map<String, Object> graphChartEdgeData = new HashMap<>();
        GraphEdgeData<?> edgeData = (GraphEdgeData<?>) request.getEdge().getData();
        if (edgeData != null) {
            Map<String, List<String>> edgeProperties = edgeData.getProperties();
            if (GraphChartModel.SHOW_EDGE_DATA_AS_AGGREGATE) {
                try {
                    Collection<GraphEdgeInfo> edgeInfos = edgeData.getEdgeInfos().values();
                    // Sums getCnt over all edge infos, so counts 3 and 4 give numOfGeids 7; any
                    // exception leaves an "error" entry instead of a count.
                    int countOfEdges = edgeInfos.stream().mapToInt(GraphEdgeInfo::getCnt).sum();
                    graphChartEdgeData.put("numOfGeids", countOfEdges);
                } catch (Exception e) {
                    graphChartEdgeData.put("error", "no geid property");
                }
            } else {
                List<String> allData = new ArrayList<>();

                // Sorting the property names keeps the allProperties list in a stable order
                // whatever the map's own order is.
                List<String> keys = ListUtil.sortList(edgeProperties.keySet());
                for (String propertyName : keys) {
                    allData.add(propertyName + ":" + ListUtil.sortListToString(edgeProperties.get(propertyName)));
                }
                graphChartEdgeData.put("allProperties", allData);
            }
        }
        request.getGraphChartEdge().setData(graphChartEdgeData);
    }
}
