package com.zalmerio.graph.interfaces;

import java.util.Map;

/**
 * A node of a graph tree. Its children are kept by the id of the edge that leads to each.
 */
public interface GraphNode extends GraphEntity {

	public Map<String, GraphNode> getChildren();

	public void addChild(String edgeId, GraphNode child);
}
