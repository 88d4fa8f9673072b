package zalmerio.middleware.bl.commons.view.graph.data;

import lombok.Getter;
import lombok.Setter;

/**
 * An edge of the graph view, joining the nodes whose ids it holds; the ids must match entries in
 * GraphData nodes.
 */
@Getter @Setter
public class GraphEdgeView extends GraphEntityView {
    protected String sourceId;
    protected String targetId;

}
