/*
 * A holder passed to node visual aggregation that pairs a map from string node id to internal
 * index and a map from D3 chart nodes to chart nodes with the log type and node type. The static
 * of factory just calls the public constructor, which stores the four arguments as given with no
 * null check or copy, and setters can replace any of them later.
 */
package zalmerio.eye.graph.aggregation;

import java.util.Map;

import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartNode;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartNode;

public class GraphNodeVisualAggregateRequest  {
    private Map<String, Integer> nodeIdToInternalIndex;
    /**
     * Keyed by D3GraphChartNode instances, so lookups depend on that class's equals and hashCode;
     * changing a key node after insertion can make it unfindable in a hash-based map.
     */
    private Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode;
    private String logType;
    private String nodeType;


    public static GraphNodeVisualAggregateRequest of(Map<String, Integer> nodeIdToInternalIndex, Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode, String logType, String nodeType) {
        return new GraphNodeVisualAggregateRequest(nodeIdToInternalIndex, d3NodeVsChartNode, logType, nodeType);
    }

    public GraphNodeVisualAggregateRequest(Map<String, Integer> nodeIdToInternalIndex, Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode, String logType, String nodeType) {
        this.nodeIdToInternalIndex = nodeIdToInternalIndex;
        this.d3NodeVsChartNode = d3NodeVsChartNode;
        this.logType = logType;
        this.nodeType = nodeType;
    }

    public Map<String, Integer> getNodeIdToInternalIndex() {
        return nodeIdToInternalIndex;
    }

    public void setNodeIdToInternalIndex(Map<String, Integer> nodeIdToInternalIndex) {
        this.nodeIdToInternalIndex = nodeIdToInternalIndex;
    }

    public Map<D3GraphChartNode, GraphChartNode> getD3NodeVsChartNode() {
        return d3NodeVsChartNode;
    }

    public void setD3NodeVsChartNode(Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode) {
        this.d3NodeVsChartNode = d3NodeVsChartNode;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }
}
