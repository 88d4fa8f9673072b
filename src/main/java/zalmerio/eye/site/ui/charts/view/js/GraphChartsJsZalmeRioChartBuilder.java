/*
 * Builds the response for a JavaScript graph view: a GraphChart's single dataset becomes a
 * D3GraphChart of nodes, edges and named styles, which is serialized to JSON, merged with any
 * external JSON from the query and wrapped in an XML envelope. Conversion runs through
 * convertToD3GraphChart, which calls toD3Node and toD3Edge, then restyles nodes in
 * resizeNodesAndMarkSelected, attaches path indices in addPathsToEntities and finally runs visual
 * clustering. These steps share one styles map and two maps from internal id to list position.
 * When configured, two hidden anchor nodes are appended after the real nodes and linked to nodes
 * of the boundary types. Static helpers load a red-edge key set once and write chart JSON to a
 * configured demo file.
 */
package zalmerio.eye.site.ui.charts.view.js;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.aggregation.GraphAggregationFunctionsFactory;
import zalmerio.eye.graph.aggregation.GraphNodeVisualAggregateRequest;
import zalmerio.eye.graph.aggregation.impl.nodes.visual.GraphNodeVisualAggregationFunction;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructure;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChart;
import zalmerio.eye.site.ui.charts.view.ZalmeRioChartQuery;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartData;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartDataSet;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartEntity;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartNode;
import zalmerio.eye.site.ui.charts.view.data.graph.configuration.GraphStylesManager;
import zalmerio.eye.site.ui.charts.view.data.graph.enums.ShapeType;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Actions;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Border;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChart;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartEntity;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChartNode;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.EdgeShape;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.EdgeStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Grid;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.ImageStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Label;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.LabelStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.LineStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.NodeFill;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.NodeShape;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.NodeStyle;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.Style;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.TextStyle;
import zalmerio.eye.site.ui.charts.view.types.GraphChart;
import zalmerio.eye.site.widgets.data.handler.graph.GraphManager;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class GraphChartsJsZalmeRioChartBuilder extends JSZalmeRioChartBuilder {
	protected static Logger log = Logger.getLogger(GraphChartsJsZalmeRioChartBuilder.class);
	/**
	 * Demo output path from configuration, null by default; when non-empty, every toChartJson call
	 * also writes the converted chart to this file.
	 */
	private static String pathToDemoFile = Configuration.getInstance().getPropertiesManager()
			.getProperty("graph.path.to.demo.file", null);

	/**
	 * Enables the hidden anchor nodes and edges; read once when the class loads and true unless
	 * the property says otherwise.
	 */
	private static boolean ADD_HIDDEN_NODES = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("graph.ui.add.hidden.nodes", true);

	private static final String HIDDEN_NODE_STYLE = "hidden_node";
	private static final String HIDDEN_EDGE_STYLE = "hidden_edge";
	private static final String HIDDEN_POSTFIX = "_hidden";
	/**
	 * Fixed coordinates for the hidden anchors: the left anchor sits at x = 1000 and the right one
	 * at x = -1000, both at y = 1 (see getHiddenNode).
	 */
	private static int HIDDEN_NODE_Y_POS = 1;
	private static int HIDDEN_NODE_X_POS = 1000;
	private static final String RED_EDGES_PATH = Configuration.ZALMERIO_ROOT_PATH
			+ "conf/resources/graph/resources/redEdges.json";

	/**
	 * Border colour for selected nodes when the graph structure does not define its own.
	 */
	private final String DEFAULT_SELECTED_NODE_COLOR = "#ff8080";

	private GraphStylesManager graphStylesManager;

	/**
	 * Used both to serialize the D3 chart and to clone node styles before they are modified.
	 */
	private ObjectMapper objectMapper;

	public GraphChartsJsZalmeRioChartBuilder() {
		objectMapper = new ObjectMapper();
		graphStylesManager = GraphStylesManager.getInstance();
	}

	@Override
	protected JSONObject toJson(ZalmeRioChartQuery query, ZalmeRioChart chart) {
		// Returns null; this builder produces its output through toXml.
		return null;
	}

	@Override
	protected String toXml(ZalmeRioChartQuery query, ZalmeRioChart chart) {

		StringBuffer buffer = new StringBuffer();
		buffer.append("<ZalmeRioChartResponse>");

		buffer.append("<ZalmeRioChart viewType='js' chartType='graph'");
		buffer.append(" dataType='connectedGraph'");
		buffer.append(">");

		toGraphXml(buffer, (GraphChart) chart, query);

		buffer.append("</ZalmeRioChart>");

		buffer.append("</ZalmeRioChartResponse>");
		String result = buffer.toString();

		// The chart text may contain the parent builder's min-Y placeholder, which is replaced
		// here by the minYValue field inherited from that builder.
		result = ZalmerioUtil.replaceAll(result, MIN_Y_VALUE_PLACEHOLDER, String.valueOf(minYValue));

		return result;

	}

	/**
	 * Uses a fresh builder instance so static callers get the same conversion as toChartJson
	 * without needing a query.
	 */
	public static D3GraphChart convertZalmeRioChartToD3GraphChart(ZalmeRioChart chart) {
		GraphChartsJsZalmeRioChartBuilder graphChartsJsZalmeRioChartBuilder = new GraphChartsJsZalmeRioChartBuilder();
		return graphChartsJsZalmeRioChartBuilder.convertToD3GraphChart((GraphChart) chart);
	}

	/**
	 * Writes an empty ChartDefinition element, then the chart JSON inside a CDATA section so that
	 * quotes and angle brackets in the JSON need no XML escaping.
	 */
	protected void toGraphXml(StringBuffer buffer, GraphChart chart, ZalmeRioChartQuery query) {
		buffer.append("<ChartDefinition");

		buffer.append("></ChartDefinition>");

		buffer.append("<DataSets>");
		buffer.append("<![CDATA[");
		toChartJson(query, buffer, chart);
		buffer.append("]]>");

		buffer.append("</DataSets>");

	}

	/**
	 * Serializes the D3 chart with Jackson, then parses the text again with json-simple, because
	 * the query's external JSON and the buffer output both work on json-simple JSONObjects.
	 */
	protected void toChartJson(ZalmeRioChartQuery query, StringBuffer buffer, GraphChart chart) {
		D3GraphChart d3GraphChart = convertToD3GraphChart(chart);
		JSONObject chartJsonObj = null;
		try {
			String s = objectMapper.writeValueAsString(d3GraphChart);

			if (StringUtil.isNotEmpty(pathToDemoFile)) {
				JSONUtil.writeObjectToJsonFile(d3GraphChart, pathToDemoFile);
			}

			JSONParser parser = new JSONParser();

			chartJsonObj = (JSONObject) parser.parse(s);
		} catch (JsonProcessingException | ParseException e) {
			log.error("Error in converting D3GraphChart to JsonObject", e);
		}

		if (query.getExternalChartJson() != null) {
			JSONObject externalChartJson = query.getExternalChartJson();
			// Merges the query's externally supplied JSON into the chart object before it is
			// written, through ZalmerioUtil.mergeJson.
			ZalmerioUtil.mergeJson(chartJsonObj, externalChartJson);
		}

		if (GraphManager.GRAPH_PRINT_TO_CONSOLE) {
		}
		buffer.append(chartJsonObj.toJSONString());
	}

	/**
	 * Returns a fresh Label; callers set its text and style name themselves.
	 */
	protected Label getDefaultLabel() {
		Label label = new Label();
		LabelStyle labelStyle = new LabelStyle();
		labelStyle.setImage("");
		labelStyle.setImageStyle(new ImageStyle(0, 0, "xMinYMin"));
		labelStyle.setPosition("center");
		labelStyle.setTextStyle(new TextStyle("Sans-Serif", 20, 300, "normal"));

		return label;
	}

	protected void setDefaultGridAndActions(D3GraphChart graphObj) {
		Grid grid = new Grid();
		grid.setType("solid");
		grid.setStyle("grid");

		graphObj.setGrid(grid);

		// Each of the three action objects starts empty.
		graphObj.setActions(new Actions(new JSONObject(), new JSONObject(), new JSONObject()));
	}

	/**
	 * Converts GraphChartNode to D3GraphChartNode
	 * 
	 * @param node
	 * @param styles
	 * @return
	 */
	protected D3GraphChartNode toD3Node(GraphChartNode node, Map<String, Style> styles, String logType) {
		// The node keeps the source node's key and type; style name and text come from
		// GraphStylesManager.
		D3GraphChartNode d3Node = new D3GraphChartNode(node.getKey(), node.getType());

		boolean isOk = GraphStylesManager.getInstance().updateNodeWithStylesAndText(d3Node, node, logType, styles);

		// A node whose type matches no style is still returned and added to the chart; the
		// mismatch is only logged.
		if (!isOk) {
			log.error("Node type does not match any of defined graph style items");
		}

		return d3Node;

	}

	/**
	 * Converts GraphChartEdge to D3GraphChartEdge
	 * 
	 * @param edge
	 * @param styles
	 * @return
	 */
	protected D3GraphChartEdge toD3Edge(GraphChartEdge edge, Map<String, Style> styles, String logType) {
		// Endpoints are the source and target nodes' own getIndex values, not positions looked up
		// in nodeIdToInternalIndex.
		D3GraphChartEdge d3Edge = new D3GraphChartEdge(edge.getKey(), edge.getType());

		d3Edge.setFrom(edge.getSourceNode().getIndex());
		d3Edge.setTo(edge.getTargetNode().getIndex());

		boolean isOk = GraphStylesManager.getInstance().updateEdgeWithStylesAndText(d3Edge, logType, edge, styles);

		if (!isOk) {
			log.error("Edge type does not match any of defined graph style items");
		}

		return d3Edge;

	}

	/**
	 * Returns early in three cases: with grid and actions but no styles when there is not exactly
	 * one dataset or one data entry, and as a bare new D3GraphChart when the boundary node types
	 * cannot be found.
	 */
	protected D3GraphChart convertToD3GraphChart(GraphChart chart) {
		String logType = chart.getLogType();
		boolean loadRedEdges = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("graph.ui.load.red.edges", false);
		if (loadRedEdges) {
			loadRedEdges();
		}

		D3GraphChart graphObj = new D3GraphChart();

		// One styles map serves the whole chart: base styles are loaded first, and
		// resizeNodesAndMarkSelected later adds per-node copies to it before it is stored on the
		// chart.
		Map<String, Style> styles = new HashMap<>();
		graphStylesManager.loadEdgeStylesIntoMap(styles);

		if (ADD_HIDDEN_NODES) {
			styles.put(HIDDEN_NODE_STYLE, getHiddenNodeStyle());
			styles.put(HIDDEN_EDGE_STYLE, getHiddenEdgeStyle());
		}

		graphObj.setNodeKeyProperty("key");

		setDefaultGridAndActions(graphObj);
		styles.put("grid", graphStylesManager.getDefaultGridStyle());

		List dataSets = chart.getDataSets();

		if (dataSets == null || dataSets.size() != 1) {
			return graphObj;
		}

		GraphChartDataSet dataSet = (GraphChartDataSet) dataSets.get(0);

		List dataset = dataSet.getDataset();
		if (dataset == null || dataset.size() != 1) {
			return graphObj;
		}
		GraphChartData data;
		data = (GraphChartData) dataset.get(0);

		// The structure for the chart's log type supplies the node order used to find the boundary
		// types and the selected-node colour.
		GraphStructure graphStructure = GraphStructuresManager.getInstance().getGraphStructure(logType);
		List<GraphStructureNode> graphStructureNodes = graphStructure.getNodes();

		List<GraphChartNode> leftMostNodes = new LinkedList<>();
		List<GraphChartNode> rightMostNodes = new LinkedList<>();

		String leftMostNodeType = null;
		String rightMostNodeType = null;

		// Each matching node overwrites the value, so this forward loop leaves leftMostNodeType
		// holding the type of the last structure node with includeInUi set.
		for (int i = 0; i < graphStructureNodes.size(); i++) {
			if (graphStructureNodes.get(i).getIncludeInUi()) {
				leftMostNodeType = graphStructureNodes.get(i).getGraphType();
			}
		}

		// Iterating backwards with overwrites leaves rightMostNodeType as the type of the first
		// structure node with includeInUi set; with nodes A, B, C all included, left is C and
		// right is A.
		for (int i = graphStructureNodes.size() - 1; i >= 0; i--) {
			if (graphStructureNodes.get(i).getIncludeInUi()) {
				rightMostNodeType = graphStructureNodes.get(i).getGraphType();
			}
		}

		if (StringUtil.isEmpty(leftMostNodeType) || StringUtil.isEmpty(rightMostNodeType)) {
			log.error("could not identify hidden UI nodes, " + "leftMostNodeType = " + leftMostNodeType
					+ ", rightMostNodeType = " + rightMostNodeType);
			return new D3GraphChart();
		}

		D3GraphChartNode leftMostHiddenNode = getHiddenNode(true);
		D3GraphChartNode rightMostHiddenNode = getHiddenNode(false);

		int leftMostHiddenIndex = 0;
		int rightMostHiddenIndex = 0;

		// maps that will contain pre-resize data
		Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode = new HashMap<>();
		Map<D3GraphChartEdge, GraphChartEdge> d3EdgeVsChartEdge = new HashMap<>();

		// Map each internal id to the position of its D3 entity in the output list;
		// addPathToEntity and the clustering functions resolve ids to indices through them.
		Map<String, Integer> nodeIdToInternalIndex;
		Map<String, Integer> edgeIdToInternalIndex;
		nodeIdToInternalIndex = new HashMap<>();
		edgeIdToInternalIndex = new HashMap<>();

		List<GraphChartNode> graphChartNodes = data.getNodesList();

		if (CollectionUtils.isNotEmpty(graphChartNodes)) {
			String selectedNodeColor = graphStructure.getSelectedNodeColor() == null ? DEFAULT_SELECTED_NODE_COLOR
					: graphStructure.getSelectedNodeColor();

			List<D3GraphChartNode> d3Nodes = new LinkedList<>();
			Map<D3GraphChartNode, Integer> nodeVsNumOfPassingEvents = new HashMap<>();
			Set<D3GraphChartNode> selectedNodes = new HashSet<>();

			for (GraphChartNode graphChartNode : graphChartNodes) {
				D3GraphChartNode d3Node = toD3Node(graphChartNode, styles, logType);
				// Every real node is recorded here, so each one is a candidate for resizing later.
				nodeVsNumOfPassingEvents.put(d3Node, graphChartNode.getNumOfPassingEvents());

				if (graphChartNode.isSelected()) {
					selectedNodes.add(d3Node);
				}

				if (d3Node != null) {
					// The position is taken before the add, so it equals the node's index in
					// d3Nodes.
					nodeIdToInternalIndex.put(graphChartNode.getInternalId(), d3Nodes.size());
					d3Nodes.add(d3Node);
					d3NodeVsChartNode.put(d3Node, graphChartNode);
				}

				if (ADD_HIDDEN_NODES) {
					// The else-if means that when only one structure node is included in the UI,
					// making both boundary types equal, matching nodes join only leftMostNodes.
					if (graphChartNode.getType().equals(leftMostNodeType)) {
						leftMostNodes.add(graphChartNode);
					} else if (graphChartNode.getType().equals(rightMostNodeType)) {
						rightMostNodes.add(graphChartNode);
					}
				}

			}

			// Anchors go after all real nodes, so with 5 real nodes the left anchor gets index 5
			// and the right one index 6; these are the indices the hidden edges point at.
			if (ADD_HIDDEN_NODES && !d3Nodes.isEmpty()) {
				leftMostHiddenIndex = d3Nodes.size();
				d3Nodes.add(leftMostHiddenNode);

				rightMostHiddenIndex = d3Nodes.size();
				d3Nodes.add(rightMostHiddenNode);
			}

			// in the method bellow we add replicated styles with updated sizes
			resizeNodesAndMarkSelected(nodeVsNumOfPassingEvents, d3Nodes, styles, selectedNodes, selectedNodeColor);

			graphObj.setNodes(d3Nodes);

		}

		List<GraphChartEdge> graphChartEdges = data.getEdgesList();
		if (CollectionUtils.isNotEmpty(graphChartEdges)) {
			List<D3GraphChartEdge> edges = new LinkedList<>();
			for (GraphChartEdge graphChartEdge : graphChartEdges) {
				D3GraphChartEdge d3Edge = toD3Edge(graphChartEdge, styles, logType);
				if (d3Edge != null) {
					edgeIdToInternalIndex.put(graphChartEdge.getInternalId(), edges.size());
					edges.add(d3Edge);
					d3EdgeVsChartEdge.put(d3Edge, graphChartEdge);
				}
			}
			// Hidden edges are only added when at least one real edge exists, and link each
			// left-type node from the left anchor and each right-type node to the right anchor.
			if (ADD_HIDDEN_NODES && !edges.isEmpty()) {
				for (GraphChartNode leftMostNode : leftMostNodes) {
					D3GraphChartEdge hiddenLeftEdge = getHiddenLeftEdge(leftMostHiddenIndex, leftMostNode);
					edges.add(hiddenLeftEdge);
				}

				for (GraphChartNode rightMostNode : rightMostNodes) {
					D3GraphChartEdge hiddenRightEdge = getHiddenRightEdge(rightMostHiddenIndex, rightMostNode);
					edges.add(hiddenRightEdge);
				}
			}

			graphObj.setEdges(edges);
		}

		// add the path node and edge indices to every node and edge
		addPathsToEntities(nodeIdToInternalIndex, edgeIdToInternalIndex, d3NodeVsChartNode, d3EdgeVsChartEdge);

		performVisualClustering(nodeIdToInternalIndex, d3NodeVsChartNode, logType);

		graphObj.setStyles(styles);

		return graphObj;
	}

	/**
	 * Collects one visual aggregation function per node type of the log type, skipping types whose
	 * lookup fails or yields null, then lets each function cluster using the shared id-to-index
	 * map and node map.
	 */
	private void performVisualClustering(Map<String, Integer> nodeIdToInternalIndex,
			Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode, String logType) {
		GraphStructuresManager gsm = GraphStructuresManager.getInstance();
		// cluster nodes by visual aggregation
		Map<String, GraphNodeVisualAggregationFunction> nodeTypeVsAggFunc = new HashMap<>();

		for (String nodeType : gsm.getGraphNodeTypes(logType)) {
			try {
				GraphNodeVisualAggregationFunction nodeVisualAggFunc = GraphAggregationFunctionsFactory
						.getGraphNodeVisualAggregationFunction(gsm.getDefaultNodeVisualAggregation(logType, nodeType));
				if (nodeVisualAggFunc != null) {
					nodeTypeVsAggFunc.put(nodeType, nodeVisualAggFunc);
				}
			} catch (Exception e) {
				log.error("Error no node visual aggregation function for node " + "type = " + nodeType, e);
			}
		}

		for (Map.Entry<String, GraphNodeVisualAggregationFunction> entry : nodeTypeVsAggFunc.entrySet()) {
			String nodeType = entry.getKey();
			GraphNodeVisualAggregationFunction aggFunc = entry.getValue();
			aggFunc.cluster(GraphNodeVisualAggregateRequest.of(nodeIdToInternalIndex, d3NodeVsChartNode, logType,
					nodeType));
		}
	}

	/**
	 * sets on every node and edge the indices of the nodes and edges found in
	 * its path internal ids.
	 * 
	 * @param nodeIdToInternalIndex
	 * @param edgeIdToInternalIndex
	 * @param d3NodeVsChartNode
	 * @param d3EdgeVsChartEdge
	 */
	private void addPathsToEntities(Map<String, Integer> nodeIdToInternalIndex,
			Map<String, Integer> edgeIdToInternalIndex, Map<D3GraphChartNode, GraphChartNode> d3NodeVsChartNode,
			Map<D3GraphChartEdge, GraphChartEdge> d3EdgeVsChartEdge) {
		addPathToEntity(nodeIdToInternalIndex, edgeIdToInternalIndex, d3NodeVsChartNode);

		addPathToEntity(nodeIdToInternalIndex, edgeIdToInternalIndex, d3EdgeVsChartEdge);

	}

	/**
	 * For each entity, every id in its path that appears in the node or edge index map becomes a
	 * node or edge index on the D3 entity; ids found in neither map are dropped, and an id present
	 * in both maps lands in both sets.
	 */
	private void addPathToEntity(Map<String, Integer> nodeIdToInternalIndex, Map<String, Integer> edgeIdToInternalIndex,
			Map<? extends D3GraphChartEntity, ? extends GraphChartEntity> d3EntityVsChartEntity) {
		for (Map.Entry<? extends D3GraphChartEntity, ? extends GraphChartEntity> entry : d3EntityVsChartEntity
				.entrySet()) {
			D3GraphChartEntity d3Entity = entry.getKey();
			GraphChartEntity graphChartEntity = entry.getValue();
			Set<String> pathInternalIds = graphChartEntity.getPathInternalIds();
			Set<Integer> nodeIndices = new HashSet<>();
			Set<Integer> edgeIndices = new HashSet<>();
			for (String pathInternalId : pathInternalIds) {
				Integer nodeIndex = nodeIdToInternalIndex.get(pathInternalId);
				if (nodeIndex != null) {
					nodeIndices.add(nodeIndex);
				}
				Integer edgeIndex = edgeIdToInternalIndex.get(pathInternalId);
				if (edgeIndex != null) {
					edgeIndices.add(edgeIndex);
				}
			}
			d3Entity.setNodeKeys(nodeIndices);
			d3Entity.setEdgeKeys(edgeIndices);
		}
	}

	/**
	 * 
	 * @param nodeVsNumOfPassingEvents
	 *            tells us which nodes need to be resized
	 * @param nodes
	 * @param styles
	 *            we use this map to get styles data and put new replicated
	 *            styles, later to be referenced from the node
	 * @param selectedNodes
	 * @param selectedNodeColor
	 */
	private void resizeNodesAndMarkSelected(Map<D3GraphChartNode, Integer> nodeVsNumOfPassingEvents,
			List<D3GraphChartNode> nodes, Map<String, Style> styles, Set<D3GraphChartNode> selectedNodes,
			String selectedNodeColor) {
		for (int i = 0; i < nodes.size(); i++) {
			D3GraphChartNode node = nodes.get(i);

			boolean needToResize = nodeVsNumOfPassingEvents.containsKey(node);
			boolean needToMarkAsSelected = selectedNodes.contains(node);
			if (needToResize || needToMarkAsSelected) {
				String nodeStyleName = node.getStyle();
				// Cloning keeps the shared base style untouched, since many nodes can name the
				// same style.
				NodeStyle nodeStyle = JSONUtil.clone(styles.get(nodeStyleName), NodeStyle.class, objectMapper);
				// When the clone comes back null the node keeps its shared style name and is not
				// changed.
				if (nodeStyle != null) {
					if (needToResize) {
						Integer numOfPassingEvents = nodeVsNumOfPassingEvents.get(node);
						ShapeType nodeShapeType = nodeStyle.getShape().getType();
						// Example: 3 passing events give (40 + 30) * 0.4 = 28; a circle then uses
						// 14 as radius, a rectangle 28 for height and width.
						int newSize = (int) ((40 + numOfPassingEvents * 10) * 0.4);
						if (nodeShapeType == ShapeType.CIRCLE) {
							newSize /= 2;
							// Each dimension is only ever raised to the computed size, never
							// shrunk below what the base style already has.
							if (nodeStyle.getShape().getRadius() < newSize) {

								nodeStyle.getShape().setRadius(newSize);
							}
						} else if (nodeShapeType == ShapeType.RECT) {
							if (nodeStyle.getShape().getRectHeight() < newSize) {
								nodeStyle.getShape().setRectHeight(newSize);
							}
							if (nodeStyle.getShape().getRectWidth() < newSize) {
								nodeStyle.getShape().setRectWidth(newSize);
							}
						}
					}
					if (needToMarkAsSelected) {
						nodeStyle.getBorder().setWidth(2.0d);

						nodeStyle.getBorder().setColor(selectedNodeColor);
						nodeStyle.getBorder().setOpacity(1.0);
						nodeStyle.getBorder().setType(ShapeType.SOLID);
					}
					// The node's list index makes the copied style's name unique, e.g. base style
					// "user" at index 3 becomes "user_3".
					String newNodeStyleName = nodeStyleName + "_" + i;
					node.setStyle(newNodeStyleName);
					styles.put(newNodeStyleName, nodeStyle);
				}
			}

		}

	}

	/**
	 * Style for the hidden anchors: a blue solid circle whose shape is built with zero dimensions.
	 */
	protected NodeStyle getHiddenNodeStyle() {
		NodeStyle nodeStyle = new NodeStyle();
		nodeStyle.setBorder(new Border(ShapeType.SOLID, "#0000ff", 1.0, 12.0));

		nodeStyle.setFill(new NodeFill("", "xMinYMin", 1.0, ShapeType.SOLID, "#0000ff"));

		NodeShape nodeShape = new NodeShape(0, 0, 0);
		nodeShape.setType(ShapeType.CIRCLE);
		nodeStyle.setShape(nodeShape);

		return nodeStyle;

	}

	protected EdgeStyle getHiddenEdgeStyle() {
		EdgeStyle edgeStyle = new EdgeStyle();
		edgeStyle.setColor("#0000ff");
		edgeStyle.setOpacity(1.0);

		EdgeShape edgeShape = new EdgeShape(false, false, new LineStyle("none", 0.0, 1.0));
		edgeShape.setType(ShapeType.LINE);
		edgeStyle.setEdgeShape(edgeShape);

		return edgeStyle;
	}

	/**
	 * Edge from the left anchor to a left-type node; a node keyed "u1" gives the key
	 * "left_hiddenu1", and type and id both come from the node's type.
	 */
	private D3GraphChartEdge getHiddenLeftEdge(int leftMostHiddenIndex, GraphChartNode leftMostNode) {
		D3GraphChartEdge edge = new D3GraphChartEdge(leftMostNode.getType(), leftMostNode.getType());
		edge.setKey("left_hidden" + leftMostNode.getKey());
		edge.setFrom(leftMostHiddenIndex);
		edge.setTo(leftMostNode.getIndex());
		edge.setStyle(HIDDEN_EDGE_STYLE);
		Label defaultLabel = getDefaultLabel();
		defaultLabel.setText("");
		defaultLabel.setStyle("edge_label");
		edge.addLabel(defaultLabel);
		return edge;
	}

	/**
	 * Edge from a right-type node to the right anchor; a node keyed "u1" gives the key
	 * "u1right_hidden".
	 */
	private D3GraphChartEdge getHiddenRightEdge(int rightMostHiddenIndex, GraphChartNode rightMostNode) {
		D3GraphChartEdge edge = new D3GraphChartEdge(rightMostNode.getType(), rightMostNode.getType());
		edge.setKey(rightMostNode.getKey() + "right_hidden");
		edge.setFrom(rightMostNode.getIndex());
		edge.setTo(rightMostHiddenIndex);
		edge.setStyle(HIDDEN_EDGE_STYLE);
		Label defaultLabel = getDefaultLabel();
		defaultLabel.setText("");
		defaultLabel.setStyle("edge_label");
		edge.addLabel(defaultLabel);
		return edge;
	}

	private D3GraphChartNode getHiddenNode(boolean isLeft) {
		// Keys are "left_hidden" and "right_hidden".
		String hiddenKey = (isLeft ? "left" : "right") + HIDDEN_POSTFIX;
		D3GraphChartNode hiddenNode = new D3GraphChartNode(hiddenKey, "hidden");
		hiddenNode.setStyle(HIDDEN_NODE_STYLE);

		// The left anchor gets the positive x coordinate and the right anchor the negative one.
		Integer[] rightHiddenPos = { -1 * HIDDEN_NODE_X_POS, HIDDEN_NODE_Y_POS };

		Integer[] leftHiddenPos = { HIDDEN_NODE_X_POS, HIDDEN_NODE_Y_POS };

		hiddenNode.setPos(isLeft ? leftHiddenPos : rightHiddenPos);

		Label label = getDefaultLabel();
		label.setText("");
		label.setStyle("action_label");
		hiddenNode.addLabel(label);

		return hiddenNode;

	}

	/**
	 * Filled at most once by loadRedEdges and shared by all instances.
	 */
	private static Set<String> redEdgeKeys = new HashSet<>();
	private static Set<String> topLevelNodeKeys = new HashSet<>();
	private static Set<String> topLevelEdgeKeys = new HashSet<>();

	static {
		// Each edge key joins two names from topLevelNodeKeys around the same "@XPLG@" separator.
		topLevelEdgeKeys.add("usergroup@XPLG@action");
		topLevelEdgeKeys.add("action@XPLG@logId");
		topLevelEdgeKeys.add("user@XPLG@usergroup");
		topLevelEdgeKeys.add("logId@XPLG@host");

		topLevelNodeKeys.add("user");
		topLevelNodeKeys.add("usergroup");
		topLevelNodeKeys.add("action");
		topLevelNodeKeys.add("logId");
		topLevelNodeKeys.add("host");

	}


	private String getEdgeStyleByEdge(GraphChartEdge edge) {
		// Returns the same style name whatever edge is passed.
		return "edge_green";
	}

	/**
	 * Loads only while the set is empty, so a file that yields no edges is read again on the next
	 * call; parse or read errors are logged and leave the set as it was.
	 */
	public static void loadRedEdges() {
		try {
			if (!redEdgeKeys.isEmpty()) {
				return; // loaded already
			}
			GraphUtil.logGraphDebugMsg("loading red edges json");
			Object o = JSONUtil.parseJSONWithMapper(RedEdges.class, RED_EDGES_PATH);

			RedEdges redEdges = (RedEdges) o;
			if (redEdges != null && redEdges.getEdges() != null) {
				redEdgeKeys.clear();
				redEdgeKeys.addAll(redEdges.getEdges());
			}
		} catch (Exception e) {
			String msg = "could not load red edges json";
			if (GraphManager.GRAPH_PRINT_TO_CONSOLE) {
				System.out.println(msg);
				e.printStackTrace();
			}
			log.error(msg, e);
		}
	}

	/**
	 * Jackson target for the red-edges file: a single "edges" list of key strings, bound through
	 * the no-argument constructor and setter.
	 */
	private static class RedEdges {
		private List<String> edges;

		public RedEdges() {

		}

		public List<String> getEdges() {
			return edges;
		}

		public void setEdges(List<String> edges) {
			this.edges = edges;
		}
	}

	/**
	 * Loads the red edges file and prints the resulting key set.
	 */
	public static void main(String[] args) {
		GraphChartsJsZalmeRioChartBuilder.loadRedEdges();
		System.out.println(redEdgeKeys);
	}

	public static void writeChartToDemo(ZalmeRioChart chart) throws JsonProcessingException {
		GraphChartsJsZalmeRioChartBuilder.writeChartToDemo(chart, pathToDemoFile);
	}

	private void writeToFile(JSONObject json) {
		String str = json.toJSONString();
		GraphChartsJsZalmeRioChartBuilder.writeToFile(str);
	}

	/**
	 * Overwrites the file rather than appending, encoding the text with the platform default
	 * charset; an empty path does nothing and any I/O error is only logged.
	 */
	public static void writeToFile(String str, String path) {
		if (StringUtil.isEmpty(path)) {
			return;
		}

		File file = new File(path);
		try {
			// create FileOutputStream object
			FileOutputStream fos = new FileOutputStream(file, false);

			byte myBytes[] = str.getBytes();

			fos.write(myBytes);
			fos.close();

		} catch (Exception e) {
			log.error("could not find to demo file at path " + path, e);
		}
	}

	private static void writeToFile(String str) {
		writeToFile(str, pathToDemoFile);
	}

	/**
	 * Converts through a fresh builder and writes the JSON only when the given path is non-empty;
	 * Jackson processing errors propagate to the caller.
	 */
	public static void writeChartToDemo(ZalmeRioChart chart, String pathToDemoFile) throws JsonProcessingException {
		if (StringUtil.isNotEmpty(pathToDemoFile)) {
			D3GraphChart jsonFromGraphChart = GraphChartsJsZalmeRioChartBuilder
					.convertZalmeRioChartToD3GraphChart(chart);
			JSONUtil.writeObjectToJsonFile(jsonFromGraphChart, pathToDemoFile);
		}
	}

}
