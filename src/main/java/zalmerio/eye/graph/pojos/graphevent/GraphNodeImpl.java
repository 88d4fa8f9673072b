package zalmerio.eye.graph.pojos.graphevent;

import com.zalmerio.graph.event.EventNode;

/**
 * GraphNode implementation
 *
 */
public class GraphNodeImpl extends GraphEntityImpl implements EventNode {
}
