/*
 * Turns one search-result node from a CreateNodeRequest into a GraphNodeView carrying its id, a
 * style derived from its type, and its incoming and outgoing edge ids.
 */
package zalmerio.middleware.bl.graph.view;

import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.middleware.bl.commons.view.graph.data.GraphNodeView;
import zalmerio.middleware.bl.graph.GraphMiddlewareConsts;
import zalmerio.middleware.bl.graph.view.cep.CreateNodeRequest;

public class DefaultNodeCreator extends NodeCreator {
	@Override
	public GraphNodeView createNode(CreateNodeRequest request) {
		if (request == null)
			return null;

		SearchResultGraphNode<?> searchResultGraphNode = request
				.getSearchResultGraphNode();
		int currSize = request.getCurrSize();

		// A null request, a null node or a negative currSize returns null, which the caller drops.
		// Apart from this check, currSize is not used here.
		if (searchResultGraphNode == null || currSize < 0)
			return null;

		GraphNodeView node = new GraphNodeView();

		String nodeId = searchResultGraphNode.getId();

		node.setId(nodeId);

		String nodeType = searchResultGraphNode.getType();

		// The search node's type is used only to look up the style id.
		node.setStyleId(GraphMiddlewareConsts.Style.getNodeStyleId(nodeType));

		// Every node gets the fixed view type "node", whatever its search type is.
		node.setType("node");
		node.setIncomingEdgeIds(searchResultGraphNode.getIncomingEdges());
		node.setOutgoingEdgeIds(searchResultGraphNode.getOutgoingEdges());

		return node;
	}

	@Override
	public String getType() {
		return "default";
	}
}
