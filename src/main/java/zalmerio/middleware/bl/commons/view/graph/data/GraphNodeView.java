/*
 * A graph node view that adds the ids of its incoming and outgoing edges to the shared entity
 * fields.
 */
package zalmerio.middleware.bl.commons.view.graph.data;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class GraphNodeView extends GraphEntityView{
    protected Collection<String> incomingEdgeIds;
    protected Collection<String> outgoingEdgeIds;

}
