package com.zalmerio.redisgraph;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A graph in memory: a tree under a root that stands for no entity, and the edges by id.
 */
public class ZalmerioGraph implements Graph<GraphNode, GraphEdge> {
	private static final long serialVersionUID = 1L;

	public static final String ROOT_ID = "root";

	protected GraphNode root = new ZalmerioGraphNode(ROOT_ID);
	protected Map<String, GraphEdge> edges = new LinkedHashMap<String, GraphEdge>();

	@Override
	public GraphNode getRoot() {
		return root;
	}

	public void setRoot(GraphNode root) {
		this.root = root;
	}

	@Override
	public Map<String, GraphEdge> getEdges() {
		return edges;
	}

	public void setEdges(Map<String, GraphEdge> edges) {
		this.edges = edges;
	}

	@Override
	public void addEdge(GraphEdge edge) {
		if (edge != null) {
			edges.put(edge.getId(), edge);
		}
	}

	@Override
	public String toString() {
		return "ZalmerioGraph [root=" + root + ", edges=" + edges.keySet() + "]";
	}
}
