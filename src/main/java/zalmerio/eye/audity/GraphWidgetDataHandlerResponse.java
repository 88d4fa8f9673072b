package zalmerio.eye.audity;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;

/**
 * Result of a graph widget data request: the graph of nodes and edges read for the widget, null
 * when nothing was read.
 */
public class GraphWidgetDataHandlerResponse {

	protected Graph<GraphNode, GraphEdge> graph = null;

	public GraphWidgetDataHandlerResponse() {
	}

	public GraphWidgetDataHandlerResponse(Graph<GraphNode, GraphEdge> graph) {
		this.graph = graph;
	}

	public Graph<GraphNode, GraphEdge> getGraph() {
		return graph;
	}

	public void setGraph(Graph<GraphNode, GraphEdge> graph) {
		this.graph = graph;
	}
}
