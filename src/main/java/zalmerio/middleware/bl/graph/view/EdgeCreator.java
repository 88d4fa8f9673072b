/*
 * Base for strategies that turn a CreateEdgeRequest into a GraphEdgeView and name their type key.
 */
package zalmerio.middleware.bl.graph.view;

import zalmerio.middleware.bl.commons.view.graph.data.GraphEdgeView;
import zalmerio.middleware.bl.graph.view.cep.CreateEdgeRequest;

public abstract class EdgeCreator {
    public abstract GraphEdgeView createEdge(CreateEdgeRequest request);

    public abstract String getType();
}
