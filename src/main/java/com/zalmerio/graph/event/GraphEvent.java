package com.zalmerio.graph.event;

import java.util.List;

/**
 * One event as a path of nodes; edge i connects node i to node i+1. The GEID identifies the event
 * on the edges it makes.
 */
public interface GraphEvent<N extends EventNode, E extends EventEdge> {

	public String getGEID();

	public List<N> getNodes();

	public List<E> getEdges();
}
