package com.zalmerio.graph.event;

import java.util.Map;

/**
 * A node or an edge of an event before it is put in a graph: its properties.
 */
public interface EventEntity {

	public Map<String, Object> getProperties();

	public void addProperty(String name, Object value);
}
