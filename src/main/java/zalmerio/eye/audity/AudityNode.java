/*
 * Node type for Audity graph events; adds nothing to GraphNodeImpl.
 */
package zalmerio.eye.audity;

import zalmerio.eye.graph.pojos.graphevent.GraphNodeImpl;

public class AudityNode extends GraphNodeImpl{
}
