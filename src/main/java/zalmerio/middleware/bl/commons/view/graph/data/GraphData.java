/*
 * Holds a graph's node and edge view lists plus a manager, with Lombok accessors.
 */
package zalmerio.middleware.bl.commons.view.graph.data;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GraphData {
    protected GraphDataManager manager;
    protected List<GraphNodeView> nodes;
    protected List<GraphEdgeView> edges;

}
