/*
 * Edge type for Audity graph events; adds nothing to GraphEdgeImpl.
 */
package zalmerio.eye.audity;

import zalmerio.eye.graph.pojos.graphevent.GraphEdgeImpl;

public class AudityEdge extends GraphEdgeImpl {
}
