package com.zalmerio.graph.interfaces;

import java.io.Serializable;
import java.util.Map;

/**
 * A graph as a tree under a root node that stands for no entity, with its edges by id. The same
 * structure serves as a query: property values of its entities are then lists of filters. Graphs
 * are serializable, so they can be copied deeply.
 */
public interface Graph<N extends GraphNode, E extends GraphEdge> extends Serializable {

	public N getRoot();

	public Map<String, E> getEdges();

	public void addEdge(E edge);
}
