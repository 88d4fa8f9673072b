/*
 * Applies a double-click or right-click on a graph node to the cached UISearchGraphDataResult and
 * returns the redrawn D3GraphChart. A missing or wrongly typed model is replaced by a new empty
 * one, which is then stored through getStoreModel.
 */
package zalmerio.middleware.bl.graph.executers;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.enums.GraphUIActionType;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChart;
import zalmerio.middleware.bl.graph.pojo.GraphModificationRequest;

public class GraphModificationBEExecuter extends GraphBEExecuter {

	private GraphModificationRequest graphModificationRequest;

	public GraphModificationBEExecuter(GraphModificationRequest graphModificationRequest) {
		super(graphModificationRequest.getGadgetId());
		this.graphModificationRequest = graphModificationRequest;
	}

	@Override
	protected Object executeProcess() throws Exception {

		// get the uiSearchGraphDataResult from the user data
		if (model != null && model instanceof UISearchGraphDataResult) {
			uiSearchGraphDataResult = (UISearchGraphDataResult) model;
		} else {
			// no uiSearchGraphDataResult in the user data, create a new one
			log.error("no uiSearchGraphDataResult model in UserData. Creating a new initialized uiSearchGraphDataResult. model class = "
					+ (model == null ? null : model.getClass()));
			uiSearchGraphDataResult = new UISearchGraphDataResult();
		}

		// do actions according to graphModificationRequest
		if (graphModificationRequest.getActionType() == GraphUIActionType.DOUBLE_CLICK) {
			// Double-click toggles the node: a node reported as a leaf is collapsed, and any other
			// node is opened.
			boolean isLeaf = uiSearchGraphDataResult.isLeaf(graphModificationRequest.getNodeId());

			if (isLeaf) {
				uiSearchGraphDataResult.collapse(graphModificationRequest.getNodeId());
			} else {
				uiSearchGraphDataResult.openNodeWithId(graphModificationRequest.getNodeId());
			}
		} else if (graphModificationRequest.getActionType() == GraphUIActionType.RIGHT_CLICK) {
			// Right-click always collapses. Other action types change nothing but still get a
			// redrawn chart.
			uiSearchGraphDataResult.collapse(graphModificationRequest.getNodeId());
		}

		// The chart is rendered from the model after the change, so it shows the new open or
		// collapsed state.
		D3GraphChart d3GraphChart = GraphUtil.getD3GraphChart(uiSearchGraphDataResult);

		return d3GraphChart;
	}
}
