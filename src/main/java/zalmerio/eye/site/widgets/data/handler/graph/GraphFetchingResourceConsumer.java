/*
 * Read variant of GraphResourceConsumer: the inherited run gets a service for the stored
 * GraphMeta, this class sends the stored query request to the service's fetch, and any non-null
 * response is appended to the shared results list.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;

import java.util.List;

public class GraphFetchingResourceConsumer extends GraphResourceConsumer {

    public GraphFetchingResourceConsumer(GraphMeta graphMeta, GraphQueryRequest<GraphNode, GraphEdge> request, List<GraphQueryResponse<GraphNode, GraphEdge>> results) {
        super(graphMeta, request, results);
    }

    @Override
    protected GraphQueryResponse<GraphNode, GraphEdge> performAction(GraphService<GraphNode, GraphEdge> graphService) {
        return graphService.fetch(request);
    }
}
