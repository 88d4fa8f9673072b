package com.zalmerio.redisgraph;

import com.zalmerio.graph.interfaces.GraphNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a ZalmerioGraph; its type is its "type" property.
 */
public class ZalmerioGraphNode extends ZalmerioGraphEntity implements GraphNode {
	private static final long serialVersionUID = 1L;

	public static final String TYPE_PROPERTY = "type";

	protected Map<String, GraphNode> children = new LinkedHashMap<String, GraphNode>();

	public ZalmerioGraphNode(String id) {
		super(id);
	}

	public ZalmerioGraphNode(String id, String type) {
		super(id);
		if (type != null) {
			addProperty(TYPE_PROPERTY, type);
		}
	}

	public String getType() {
		return getValueAsString(TYPE_PROPERTY);
	}

	public void setType(String type) {
		addProperty(TYPE_PROPERTY, type);
	}

	@Override
	public Map<String, GraphNode> getChildren() {
		return children;
	}

	@Override
	public void addChild(String edgeId, GraphNode child) {
		children.put(edgeId, child);
	}
}
