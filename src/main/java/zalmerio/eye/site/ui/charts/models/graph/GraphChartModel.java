/*
 * Turns a search result graph into the data set of a graph chart. `setResultGraph` stores the UI
 * result and its graph. `init` then calls `initGraph`, which creates the chart, tags it with the
 * result's log type and, if a graph is present, converts all nodes before all edges. Node property
 * labels come from the graph structure registered for that log type. Edges whose source or target
 * node was not converted are dropped.
 */
package zalmerio.eye.site.ui.charts.models.graph;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import zalmerio.config.Configuration;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartData;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartNode;
import zalmerio.eye.site.ui.charts.view.types.GraphChart;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.util.StringUtil;

public class GraphChartModel extends ZalmeRioChartModel {

	/**
	 * Keys used in edge and node data maps; `NUMBER_ATT` also holds edge weights in
	 * `SearchTableGraphChartModel`.
	 */
	public static final String EDGE_LABEL_TEXT_ATT = "numOfGeids";
	public static final String ERROR_ATT = "error";
	public static final String ALL_PROPERTIES_ATT = "allProperties";
	public static final String NUMBER_ATT = "number";
	public static final String EDGE_STYLE_NAME_ATT = "edgeStyleName";

	/**
	 * Read once when the class loads; defaults to true when the property is absent.
	 */
	public static boolean SHOW_EDGE_DATA_AS_AGGREGATE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.ui.show.edge.data.as.aggregation", true);

	private SearchResultGraph resultGraph = null;
	private UISearchGraphDataResult uiSearchGraphDataResult = null;

	/**
	 * Set in `initGraph` before conversion, and used both for the property lookup and for edge
	 * conversion.
	 */
	private String logType;

	public GraphChartModel(){
		super();
		this.chartType = "graph";
	}
	@Override
	public void init() {
		super.init();
		initGraph();
	}

	protected void initGraph(){
		
		GraphChart graphChart = (GraphChart)createChart(chartType);
		if (uiSearchGraphDataResult != null){
			this.logType = uiSearchGraphDataResult.getLogType();
			graphChart.setLogType(logType);
		}
		
		setChart (graphChart);
		// Reapplies the stored width to the chart that was just set.
		setWindowsWidth(this.windowsWidth);

		GraphChartDataSet dataSet = new GraphChartDataSet();
			
		if(this.resultGraph!= null) {
			init(dataSet, this.resultGraph);
		}
		// The data set is added even when there is no graph, so the chart always has one, possibly
		// empty.
		graphChart.addDataSet(dataSet);
	}

	/**
	 * Collects every non-empty UI property name across all nodes of the log type's structure, in
	 * structure order; duplicates are kept.
	 */
	private List<String> getPropertyNamesForUI() {
		List<String> propertyNamesForUI = new LinkedList<>();
		GraphStructuresManager.getInstance().getGraphStructure(this.logType).getNodes().forEach(graphStructureNode -> {
			graphStructureNode.getProperties().forEach((nodePropertyId, nodeProperty) -> {
				String propertyNameInUI = nodeProperty.getPropertyNameInUI();
				if(StringUtil.isNotEmpty(propertyNameInUI)) {
					propertyNamesForUI.add(propertyNameInUI);
				}
			});
		});
		return propertyNamesForUI;
	}

	protected void  init(GraphChartDataSet dataSet, SearchResultGraph graph) {
		GraphChartData chartData = new GraphChartData(this.uiSearchGraphDataResult);
		Map<String, SearchResultGraphNode> nodes = graph.getNodes();
		Map<String, SearchResultGraphEdge> edges = graph.getEdges();
		Map<String, GraphChartNode> nodeKeyVsNode = new HashMap<String, GraphChartNode>();
		List<String> propertyNamesForUI = getPropertyNamesForUI();
		for(Map.Entry<String, SearchResultGraphNode> entry : nodes.entrySet()) {
			GraphChartNode graphChartNode = chartData.toGraphChartNode(entry.getValue(), propertyNamesForUI);
			// Indexes follow insertion order, 0, 1, 2 and so on; edge endpoints below are looked
			// up by search node id, so they only match when a chart node's key equals that id.
			graphChartNode.setIndex(nodeKeyVsNode.size());
			nodeKeyVsNode.put(graphChartNode.getKey(), graphChartNode);
			chartData.addNode(graphChartNode);
		}
		
		for(Map.Entry<String, SearchResultGraphEdge> entry : edges.entrySet()) {
			String internalId = entry.getKey();
			SearchResultGraphEdge edge = entry.getValue();
			GraphChartNode source = nodeKeyVsNode.get(edge.getSource().getId());
			GraphChartNode target = nodeKeyVsNode.get(edge.getTarget().getId());
			if(source != null && target != null) {
				GraphChartEdge graphChartEdge = chartData.toChartDataEdge(source, target, internalId, edge, logType);
				chartData.addEdge(graphChartEdge);
			}
		}
		
		dataSet.addChartData(chartData);
	}
	
	/**
	 * If `getGraph` throws, including on a null argument after the field has already been set to
	 * null, the graph is cleared and the chart is built empty.
	 */
	public void setResultGraph(UISearchGraphDataResult uiSearchGraphDataResult){
		try {
			this.uiSearchGraphDataResult = uiSearchGraphDataResult;
			this.resultGraph = uiSearchGraphDataResult.getGraph();
		} catch (Exception e) {
			this.resultGraph = null;
		}
	}

	public UISearchGraphDataResult getUiSearchGraphDataResult() {
		return uiSearchGraphDataResult;
	}

	/**
	 * Unlike `setResultGraph`, this leaves the stored graph unchanged.
	 */
	public void setUiSearchGraphDataResult(UISearchGraphDataResult uiSearchGraphDataResult) {
		this.uiSearchGraphDataResult = uiSearchGraphDataResult;
	}
}
