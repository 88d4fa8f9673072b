/*
 * Declares the contract for producing string ids for an event node, an event edge, any graph
 * entity, and an edge between a source and target node.
 */
package zalmerio.eye.graph;

import com.zalmerio.graph.event.EventEdge;
import com.zalmerio.graph.event.EventNode;
import com.zalmerio.graph.interfaces.GraphEntity;

/**
 * Generate graph entity (nodes / edges) Id's
 */
public interface EntityIdGenerator {

    public String generateId(EventNode eventNode);

    public String generateId(EventEdge eventEdge);

    public String generateId(GraphEntity graphEntity);

    public String generateId(EventNode srcNode, EventNode targetNode);
}
