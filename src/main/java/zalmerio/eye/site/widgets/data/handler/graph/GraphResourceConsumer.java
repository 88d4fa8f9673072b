/*
 * Base for work units that run one graph query request. run asks the GraphManager singleton for a
 * service bound to graphMeta, hands it to the subclass's performAction (fetch or persist), and
 * appends a non-null response to the caller-supplied results list, which the caller reads
 * afterwards. stop and dispose do nothing.
 */
package zalmerio.eye.site.widgets.data.handler.graph;

import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphMeta;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;

import java.util.List;

import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public abstract class GraphResourceConsumer implements ResourceConsumer {

    protected GraphMeta graphMeta;
    protected GraphQueryRequest<GraphNode, GraphEdge> request;
    /**
     * The list belongs to the caller, and run appends to it with no locking of its own, so a list
     * shared across threads must support concurrent add.
     */
    protected List<GraphQueryResponse<GraphNode, GraphEdge>> results;

    public GraphResourceConsumer(GraphMeta graphMeta, GraphQueryRequest<GraphNode, GraphEdge> request, List<GraphQueryResponse<GraphNode, GraphEdge>> results) {
        this.graphMeta = graphMeta;
        this.request = request;
        this.results = results;
    }

    @Override
    public void run(ResourceConsumptionInfo info) throws Exception {
        // The service is null when graph support is disabled or failed to load, and then no
        // request is made.
        GraphService<GraphNode, GraphEdge> graphService = GraphManager.getInstance().getGraphService(graphMeta);
        if (graphService == null) {
            return;
        }
        GraphQueryResponse<GraphNode, GraphEdge> response = performAction(graphService);
        // Null responses are dropped, so the list can end up with fewer entries than consumers
        // that ran.
        if (response != null) {
            results.add(response);
        }
    }

    protected abstract GraphQueryResponse<GraphNode, GraphEdge> performAction(GraphService<GraphNode, GraphEdge> graphService);

    @Override
    public void stop() {
    }

    @Override
    public void dispose() {
    }
}
