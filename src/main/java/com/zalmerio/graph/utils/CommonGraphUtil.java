package com.zalmerio.graph.utils;

import com.zalmerio.graph.enums.EntityType;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphEntity;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers on graph trees and query graphs.
 *
 * In a query graph, an entity carrying the "shouldNotReturn" property is matched but left out of
 * the answer.
 */
public class CommonGraphUtil {

	public static final String SHOULD_NOT_RETURN_PROPERTY = "shouldNotReturn";
	public static final String TYPE_PROPERTY = "type";

	/**
	 * All nodes of the tree below the root, by node id; a node reached twice is listed once.
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, GraphNode> getNodeIdsToNodes(Graph graph) {
		Map<String, GraphNode> nodeIdsToNodes = new LinkedHashMap<String, GraphNode>();
		if (graph == null || graph.getRoot() == null) {
			return nodeIdsToNodes;
		}
		collectNodes(graph.getRoot(), nodeIdsToNodes, new IdentityHashMap<GraphNode, Boolean>());
		return nodeIdsToNodes;
	}

	private static void collectNodes(GraphNode parent, Map<String, GraphNode> nodeIdsToNodes, Map<GraphNode, Boolean> visited) {
		if (visited.put(parent, Boolean.TRUE) != null) {
			return;
		}
		Map<String, GraphNode> children = parent.getChildren();
		if (children == null) {
			return;
		}
		for (GraphNode child : children.values()) {
			if (child == null) {
				continue;
			}
			nodeIdsToNodes.putIfAbsent(child.getId(), child);
			collectNodes(child, nodeIdsToNodes, visited);
		}
	}

	/**
	 * Adds the tree and the edges of other to graph. Children under the same edge id are merged
	 * (their properties joined, then their children); the others are added as they are. An edge
	 * in both graphs gets the properties it lacks from other's edge.
	 */
	public static void mergeGraph(Graph<GraphNode, GraphEdge> graph, Graph<GraphNode, GraphEdge> other) {
		if (graph == null || other == null) {
			return;
		}
		if (graph.getRoot() != null && other.getRoot() != null) {
			mergeChildren(graph.getRoot(), other.getRoot());
		}
		if (other.getEdges() != null) {
			for (Map.Entry<String, GraphEdge> entry : other.getEdges().entrySet()) {
				GraphEdge existing = graph.getEdges().get(entry.getKey());
				if (existing == null) {
					graph.getEdges().put(entry.getKey(), entry.getValue());
				} else if (existing != entry.getValue()) {
					mergeEntityProperties(existing, entry.getValue(), false);
				}
			}
		}
	}

	private static void mergeChildren(GraphNode node, GraphNode otherNode) {
		Map<String, GraphNode> otherChildren = otherNode.getChildren();
		if (otherChildren == null) {
			return;
		}
		for (Map.Entry<String, GraphNode> entry : otherChildren.entrySet()) {
			GraphNode child = node.getChildren().get(entry.getKey());
			if (child == null) {
				node.addChild(entry.getKey(), entry.getValue());
			} else if (child != entry.getValue() && entry.getValue() != null) {
				mergeEntityProperties(child, entry.getValue(), false);
				mergeChildren(child, entry.getValue());
			}
		}
	}

	/**
	 * Gives entity the properties of other that it lacks. With joinCollections, a property that
	 * both hold as a collection (such as filter lists) gets the values of other's collection that
	 * it does not hold yet.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void mergeEntityProperties(GraphEntity entity, GraphEntity other, boolean joinCollections) {
		if (entity == null || other == null || other.getProperties() == null) {
			return;
		}
		for (Map.Entry<String, Object> property : other.getProperties().entrySet()) {
			Object existing = entity.getValue(property.getKey());
			if (existing == null) {
				entity.addProperty(property.getKey(), property.getValue());
			} else if (joinCollections && existing instanceof Collection && property.getValue() instanceof Collection) {
				List joined = new ArrayList((Collection) existing);
				for (Object value : (Collection) property.getValue()) {
					if (!joined.contains(value)) {
						joined.add(value);
					}
				}
				entity.addProperty(property.getKey(), joined);
			}
		}
	}

	public static void markAsReturn(GraphEntity entity) {
		if (entity != null) {
			entity.removeProperty(SHOULD_NOT_RETURN_PROPERTY);
		}
	}

	public static void markAsDontReturn(GraphEntity entity) {
		if (entity != null) {
			entity.addProperty(SHOULD_NOT_RETURN_PROPERTY, true);
		}
	}

	/**
	 * A query node of the given type that is matched but not returned.
	 */
	public static GraphNode createShouldNotReturnNode(String type) {
		GraphNode node = new ZalmerioGraphNode(createEntityId(), type);
		markAsDontReturn(node);
		return node;
	}

	/**
	 * A query edge that asks for the number of events it stands for (in the "cnt" property of the
	 * answer).
	 */
	public static GraphEdge createCountEdge() {
		GraphEdge edge = new ZalmerioGraphEdge(createEntityId());
		edge.addProperty(EntityType.COUNT.getValue(), true);
		return edge;
	}

	/**
	 * A query node of the given type that asks for the number of events of its matches (in the
	 * "cnt" property of the answer).
	 */
	public static GraphNode createCountNode(String type) {
		GraphNode node = new ZalmerioGraphNode(createEntityId(), type);
		node.addProperty(EntityType.COUNT.getValue(), true);
		return node;
	}

	/**
	 * A query node of the given type whose property must pass one filter.
	 */
	public static <T> GraphNode getFilterNode(String type, String propertyName, GraphFilterFuncName funcName, T[] values) {
		GraphNode node = new ZalmerioGraphNode(createEntityId(), type);
		List<GraphEntityFilter<T>> filters = new ArrayList<GraphEntityFilter<T>>();
		filters.add(createFilterForPropertyName(funcName, values));
		node.addProperty(propertyName, filters);
		return node;
	}

	public static <T> GraphEntityFilter<T> createFilterForPropertyName(GraphFilterFuncName funcName, T[] values) {
		return new GraphEntityFilter<T>(funcName, values);
	}

	public static String createEntityId() {
		return UUID.randomUUID().toString();
	}
}
