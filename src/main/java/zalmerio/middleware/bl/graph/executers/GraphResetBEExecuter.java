/*
 * Resets a gadget's graph to its initial view while keeping the settings that define it. The log
 * type, top-level node types, top-level graph, filter graph and time range are copied into a
 * UISearchResultInitRequest, and a new UISearchGraphDataResult is built from it. A missing model
 * is replaced with an empty one, and in either case the result is drawn as a D3GraphChart.
 */
package zalmerio.middleware.bl.graph.executers;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;

import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.pojos.UISearchResultInitRequest;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChart;
import zalmerio.middleware.bl.graph.pojo.GrapResetRequest;

public class GraphResetBEExecuter extends GraphBEExecuter {

	/**
	 * This private field hides the inherited one of the same name. getStoreModel is overridden
	 * below so that the reset model is stored, not the inherited field, which stays null here.
	 */
	private UISearchGraphDataResult uiSearchGraphDataResult;

	public GraphResetBEExecuter(GrapResetRequest grapResetRequest) {
		// Only the gadget id is taken from the request, to form the cache key.
		super(grapResetRequest.getGadgetId());
	}

	@Override
	protected Object executeProcess() throws Exception {

		if (model != null && model instanceof UISearchGraphDataResult) {
			uiSearchGraphDataResult = (UISearchGraphDataResult) model;

			String oldLogType = uiSearchGraphDataResult.getLogType();
			String[] oldTopLevelNodeTypes = uiSearchGraphDataResult.getTopLevelNodeTypes();
			SearchResultGraph oldTopLevelGraph = uiSearchGraphDataResult.getTopLevelGraph();
			Graph<GraphNode, GraphEdge> filterGraph = uiSearchGraphDataResult.getFilterGraph();
			TimeRange oldTimeRange = uiSearchGraphDataResult.getTimeRange();
			
			UISearchResultInitRequest initRequest = new UISearchResultInitRequest(true, oldLogType, oldTopLevelNodeTypes, oldTopLevelGraph,
					filterGraph, oldTimeRange);
			
			uiSearchGraphDataResult = new UISearchGraphDataResult(initRequest);
		} else {
			// no uiSearchGraphDataResult in the user data, create a new one
			log.error("no uiSearchGraphDataResult model in UserData. Creating a new initialized uiSearchGraphDataResult. model class = "
					+ (model == null ? null : model.getClass()));
			uiSearchGraphDataResult = new UISearchGraphDataResult();
		}

		D3GraphChart d3GraphChart = GraphUtil.getD3GraphChart(uiSearchGraphDataResult);

		return d3GraphChart;
	}

	@Override
	public Object getStoreModel() {
		return uiSearchGraphDataResult;
	}
}
