/*
 * Spreads the D3 nodes of the requested type over up to five clusters, ranked by number of passing
 * events, and marks the first node of each cluster as its centroid. Matching nodes go into a
 * TreeMap ordered by the comparator. They are then read busiest first and cut into consecutive
 * runs of equal length. The D3 nodes are changed in place; when the type has ten nodes or fewer,
 * nothing is touched.
 */
package zalmerio.eye.graph.aggregation.impl.nodes.visual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import zalmerio.eye.graph.aggregation.GraphNodeVisualAggregateRequest;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartNode;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartNode;

public class EventsSizeNodeVisualAggregationFunction extends GraphNodeVisualAggregationFunction {

    private static final int MAX_NUM_OF_CLUSTER = 5;
    private static final int MAX_NUMBER_OF_NODES_PER_TYPE = 10;

    /**
     * Orders by passing events ascending, then by key; two nodes with equal count and key fall
     * into one TreeMap entry, which keeps the D3 node put last.
     */
    private static final Comparator<GraphChartNode> CHART_NODE_COMPARATOR = (node1, node2) -> {
        int passingCompare = Integer.compare(node1.getNumOfPassingEvents(), node2.getNumOfPassingEvents());
        if (passingCompare == 0) {
            return node1.getKey().compareTo(node2.getKey());
        }
        return passingCompare;
    };


    @Override
    public void cluster(GraphNodeVisualAggregateRequest request) {
        Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode = request.getD3NodeVsChartNode();
        TreeMap<GraphChartNode, D3GraphChartNode> chartNodeToD3Node = new TreeMap<>(CHART_NODE_COMPARATOR);
        String nodeType = request.getNodeType();
        Set<Map.Entry<D3GraphChartNode, GraphChartNode>> entries = d3NodeVsChartNode.entrySet();

        for (Map.Entry<D3GraphChartNode, GraphChartNode> entry : entries) {
            D3GraphChartNode d3Node = entry.getKey();
            GraphChartNode chartNode = entry.getValue();
            // The request's node type must not be null, as equals is called on it.
            if (nodeType.equals(chartNode.getType())) {
                chartNodeToD3Node.put(chartNode, d3Node);
            }
        }


        if (chartNodeToD3Node.size() > MAX_NUMBER_OF_NODES_PER_TYPE) {
            // Descending order puts the nodes with the most passing events first, so cluster 0
            // holds the busiest ones.
            List<GraphChartNode> keys = new ArrayList<>(chartNodeToD3Node.descendingKeySet());
            // The +1 lets five runs cover every node: 23 nodes give 23/5+1 = 5 per cluster, so
            // clusters 0 to 3 hold 20 nodes and cluster 4 holds the last 3.
            int numOfNodesInCluster = (chartNodeToD3Node.size() / MAX_NUM_OF_CLUSTER) + 1 ;
            for (int clusterIndex = 0; clusterIndex < MAX_NUM_OF_CLUSTER; clusterIndex++) {
                for (int keyIndex = 0; keyIndex < numOfNodesInCluster; keyIndex++) {
                    int index = (clusterIndex * numOfNodesInCluster) + keyIndex;
                    // With 11 nodes the run size is 3, so cluster 3 gets two nodes and cluster 4
                    // gets none, not even a centroid.
                    if (index >= keys.size()) {
                        break;
                    }
                    GraphChartNode chartNode = keys.get(index);
                    D3GraphChartNode d3Node = chartNodeToD3Node.get(chartNode);
                    if (keyIndex == 0) {
                        d3Node.setCentroid(true);
                    }
                    d3Node.setClusterIndex(clusterIndex);
                }
            }
        }
    }

}
