package zalmerio.eye.graph.pojos.graphevent;

import com.zalmerio.graph.event.EventEdge;

/**
 * GraphEdge implementation
 *
 */
public class GraphEdgeImpl extends GraphEntityImpl implements EventEdge {
}
