/*
 * Turns a right-click on a graph node into a search query string. The cached model must be a
 * UISearchGraphDataResult. Its graph, the clicked node, the node's grouping state and the log type
 * are checked in turn, and each failure returns a GraphResponse error or notLeaf response instead
 * of throwing.
 */
package zalmerio.middleware.bl.graph.executers;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.enums.GraphUIActionType;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.middleware.bl.graph.pojo.GraphModificationRequest;
import zalmerio.middleware.bl.graph.pojo.GraphResponse;

public class GraphGetSearchQueryBEExecuter extends GraphBEExecuter {

	private GraphModificationRequest graphModificationRequest;

	/**
	 * The gadget id from the request becomes the cache key postfix, so each gadget keeps its own
	 * cached graph state.
	 */
	public GraphGetSearchQueryBEExecuter(GraphModificationRequest graphModificationRequest) {
		super(graphModificationRequest.getGadgetId());
		this.graphModificationRequest = graphModificationRequest;
	}

	@Override
	protected Object executeProcess() throws Exception {

		// get the uiSearchGraphDataResult from the user data
		if (model != null && model instanceof UISearchGraphDataResult) {
			// Assigning the field makes getStoreModel return this same model.
			uiSearchGraphDataResult = (UISearchGraphDataResult) model;

			if (graphModificationRequest.getActionType() == GraphUIActionType.RIGHT_CLICK) {
				SearchResultGraph graph = uiSearchGraphDataResult.getGraph();
				if (graph == null)
					return GraphResponse.error("error, no graph for gadget = " + graphModificationRequest.getGadgetId());

				SearchResultGraphNode node = graph.getNode(graphModificationRequest.getNodeId());
				if (node == null)
					return GraphResponse.error("error, no node = " + graphModificationRequest.getNodeId());

				NodeGroupingState nodeGroupingState = node.getData().getNodeGroupingState();
				// Only LEAF nodes map to a query; any grouped node gets the notLeaf response.
				if (NodeGroupingState.LEAF != nodeGroupingState)
					return GraphResponse.notLeaf();

				String logType = uiSearchGraphDataResult.getLogType();
				if (logType == null)
					return GraphResponse.error("no logType");

				// The query is built from the model's log type and the node; null means no query
				// could be made.
				String searchQuery = GraphUtil.createSearchQuery(logType, node);
				if (searchQuery == null)
					return GraphResponse.error("no search query for logType = " + logType
							+ " and nodeId = " + graphModificationRequest.getNodeId());

				return GraphResponse.searchQuery(searchQuery);
			}
			// Any action other than RIGHT_CLICK, such as DOUBLE_CLICK, is answered with an error.
			return GraphResponse.error("wrong action type: " + graphModificationRequest.getActionType());
		} else {
			// no uiSearchGraphDataResult in the user data, create a new one
			log.error("no uiSearchGraphDataResult model in UserData. Creating a new initialized uiSearchGraphDataResult. model class = "
					+ (model == null ? null : model.getClass()));
			// A fresh empty model is stored for later requests, but this request still returns an
			// error.
			uiSearchGraphDataResult = new UISearchGraphDataResult();
			return GraphResponse.error("no uiSearchGraphDataResult model in UserData. Creating a new initialized uiSearchGraphDataResult. model class = "
					+ (model == null ? null : model.getClass()));
		}
	}
}
