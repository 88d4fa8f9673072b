package com.zalmerio.redisgraph;

import com.zalmerio.graph.interfaces.GraphEdge;

/**
 * An edge of a ZalmerioGraph. An edge made from an event carries the event's id in its "geid"
 * property.
 */
public class ZalmerioGraphEdge extends ZalmerioGraphEntity implements GraphEdge {
	private static final long serialVersionUID = 1L;

	public static final String GEID_PROPERTY = "geid";

	public ZalmerioGraphEdge(String id) {
		super(id);
	}

	public static ZalmerioGraphEdge createEdgeWithGeid(String id, String geid) {
		ZalmerioGraphEdge edge = new ZalmerioGraphEdge(id);
		edge.addProperty(GEID_PROPERTY, geid);
		return edge;
	}
}
