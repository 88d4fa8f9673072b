/*
 * Converts a SearchResultGraph model into a GraphView for the chips graph view type. A
 * GraphLoadingRequest carried by the query can supply a node order, a template path, extra data
 * and creator type names. Nodes are built first, in the requested order or else in the graph's own
 * node-map order, each through a NodeCreator chosen by EntityCreatorFactory. Every edge then
 * passes through an EdgeCreator, and both lists end up on a new GraphData attached to the returned
 * view.
 */
package zalmerio.middleware.bl.graph.view;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.view.common.ViewType;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.commons.view.graph.GraphView;
import zalmerio.middleware.bl.commons.view.graph.data.GraphData;
import zalmerio.middleware.bl.commons.view.graph.data.GraphEdgeView;
import zalmerio.middleware.bl.commons.view.graph.data.GraphNodeView;
import zalmerio.middleware.bl.graph.GraphViewUtil;
import zalmerio.middleware.bl.graph.view.cep.CreateEdgeRequest;
import zalmerio.middleware.bl.graph.view.cep.CreateNodeRequest;

public class ChipsGraphViewRepresentation extends GraphViewRepresentation {

    @Override
    public ZalmerioView buildViewFromModel(Object model, LoadingQuery query) {
        // Any other model type, including null, yields null instead of a view.
        if (!(model instanceof SearchResultGraph))
            return null;

        SearchResultGraph searchResultGraph = (SearchResultGraph) model;
        Iterator<String> orderedNodeIdsIterator = null;
        String pathToGraphTemplate = null;
        Map<String,Object> extraData = null;
        // The query may be null, as it is when called through the one-argument overload in
        // GraphViewRepresentation.
        Object request = query == null ? null : query.getRequest();
        String nodeCreatorType = null;
        String edgeCreatorType = null;
        if (request instanceof GraphLoadingRequest) {
            GraphLoadingRequest graphLoadingRequest = (GraphLoadingRequest) request;
            // A null or empty list falls back to the graph's node order below. A non-empty list
            // also limits the output: graph nodes whose ids are not listed are never visited.
            if (CollectionUtils.isNotEmpty(graphLoadingRequest.getOrderedNodeIds())) {
                orderedNodeIdsIterator = graphLoadingRequest.getOrderedNodeIds().iterator();
            }

            pathToGraphTemplate = graphLoadingRequest.getPathToGraphTemplate();
            extraData = graphLoadingRequest.getExtraData();
            nodeCreatorType = graphLoadingRequest.getNodeCreatorType();
            edgeCreatorType = graphLoadingRequest.getEdgeCreatorType();
        }
        // Without a usable ordered list, nodes come out in the iteration order of the graph's node
        // map.
        if (orderedNodeIdsIterator == null)
            orderedNodeIdsIterator = searchResultGraph.getNodes().keySet().iterator();

        // If the helper returns null, a plain GraphView is used instead, so the data can always be
        // attached.
        GraphView graphView = GraphViewUtil.createGraphView(pathToGraphTemplate);
        if (graphView == null) {
            graphView = new GraphView();
        }

        // The lists are attached before they are filled, so the nodes and edges added below end up
        // on the returned view.
        GraphData data = new GraphData();
        graphView.setData(data);
        List<GraphNodeView> nodes = new ArrayList<>();
        data.setNodes(nodes);
        List<GraphEdgeView> edges = new ArrayList<>();
        data.setEdges(edges);

        // A null or unrecognised type gets the default creator. Extra data is given only to the
        // node creator; the edge creator receives none.
        NodeCreator cepNodeCreator = EntityCreatorFactory.nodeCreator(nodeCreatorType);
        cepNodeCreator.setExtraData(extraData);
        // A single request object is reused for every node and updated before each call.
        CreateNodeRequest createNodeRequest = new CreateNodeRequest();
        while (orderedNodeIdsIterator.hasNext()) {
            String nodeId = orderedNodeIdsIterator.next();
            SearchResultGraphNode<?> searchResultGraphNode = searchResultGraph.getNode(nodeId);

            // Ids that the graph does not contain, such as extra entries in the ordered list, are
            // skipped.
            if (searchResultGraphNode == null)
                continue;

            createNodeRequest.setSearchResultGraphNode(searchResultGraphNode);
            // currSize counts nodes accepted so far, not ids visited. For ids a, b, c with b
            // missing from the graph, c is given 1.
            createNodeRequest.setCurrSize(nodes.size());
            GraphNodeView node = cepNodeCreator.createNode(createNodeRequest);

            // A creator can reject a node by returning null; a rejected node does not raise
            // currSize for later ones.
            if (node != null) {
                nodes.add(node);
            }
        }

        EdgeCreator edgeCreator = EntityCreatorFactory.edgeCreator(edgeCreatorType);
        CreateEdgeRequest createEdgeRequest = new CreateEdgeRequest();
        // Edges follow the edge map's value order, and each one is added whether or not its
        // endpoints were emitted as nodes.
        for (SearchResultGraphEdge<?> searchResultGraphEdge : searchResultGraph.getEdges().values()) {
            createEdgeRequest.setSearchResultGraphEdge(searchResultGraphEdge);
            GraphEdgeView edge = edgeCreator.createEdge(createEdgeRequest);

            edges.add(edge);
        }


        return graphView;
    }

    @Override
    public ViewType getViewType() {
        return ViewType.ChipsGraph;
    }
    

}
