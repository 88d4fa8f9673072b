/*
 * Holds the inputs for merging a query graph with a filter graph for one log type, optionally
 * together with a node-expand request. All three constructors funnel into the four-argument one.
 * The two-argument form takes the filter graph and log type from the expand request, and the
 * three-argument form leaves the expand request null.
 */
package zalmerio.eye.graph.aggregation;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;

public class GraphMergingRequest {

    private Graph<GraphNode, GraphEdge> queryGraph;
    private Graph<GraphNode, GraphEdge> filterGraph;
    private String logType;
    private GraphNodeExpandRequest<?> graphNodeExpandRequest;

    public GraphMergingRequest(Graph<GraphNode, GraphEdge> queryGraph, GraphNodeExpandRequest<?> graphNodeExpandRequest) {
        // The filter graph and log type are read from the expand request once, at construction.
        // Reassigning them on the request later does not update this object, and a null request
        // throws a NullPointerException here.
        this(queryGraph, graphNodeExpandRequest.getFilterGraph(), graphNodeExpandRequest.getLogType(), graphNodeExpandRequest);
    }

    public GraphMergingRequest(Graph<GraphNode, GraphEdge> queryGraph, Graph<GraphNode, GraphEdge> filterGraph, String logType) {
        this(queryGraph, filterGraph, logType, null);
    }

    public GraphMergingRequest(Graph<GraphNode, GraphEdge> queryGraph, Graph<GraphNode, GraphEdge> filterGraph, String logType, GraphNodeExpandRequest<?> graphNodeExpandRequest) {
        this.queryGraph = queryGraph;
        this.filterGraph = filterGraph;
        this.logType = logType;
        this.graphNodeExpandRequest = graphNodeExpandRequest;
    }

    public Graph<GraphNode, GraphEdge> getQueryGraph() {
        return queryGraph;
    }

    public void setQueryGraph(Graph<GraphNode, GraphEdge> queryGraph) {
        this.queryGraph = queryGraph;
    }

    public Graph<GraphNode, GraphEdge> getFilterGraph() {
        return filterGraph;
    }

    public void setFilterGraph(Graph<GraphNode, GraphEdge> filterGraph) {
        this.filterGraph = filterGraph;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public GraphNodeExpandRequest<?> getGraphNodeExpandRequest() {
        return graphNodeExpandRequest;
    }

    public void setGraphNodeExpandRequest(GraphNodeExpandRequest<?> graphNodeExpandRequest) {
        this.graphNodeExpandRequest = graphNodeExpandRequest;
    }
}
