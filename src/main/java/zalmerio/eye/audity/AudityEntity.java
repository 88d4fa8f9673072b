/*
 * Entity type for the Audity graph; adds nothing to GraphEntityImpl.
 */
package zalmerio.eye.audity;

import zalmerio.eye.graph.pojos.graphevent.GraphEntityImpl;

public class AudityEntity  extends GraphEntityImpl  {
}
