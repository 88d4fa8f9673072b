/*
 * Static helpers that build query graphs for the graph service, convert fetched graph trees into
 * search-result graphs for the UI, and reshape those result graphs. A fetched tree is walked from
 * the root's children by convertToSearchResultGraph and addChildNodesAndEdges, which call
 * convertNode and addEdgeIfNeededAndUpdateIt for each parent-child link. Query graphs are
 * assembled as chains of filter nodes, each linked under its parent by an id from the shared
 * nextEntityId counter. mergeQueryAndFilterGraphs then needs its private steps in a fixed order:
 * record return types, pad, merge, collapse, mark. Further helpers cover time slots, cache
 * clearing across the cluster, path grouping by geid, and grouping nodes under an "other" node.
 */
package zalmerio.eye.graph;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zalmerio.graph.enums.CacheType;
import com.zalmerio.graph.enums.EntityType;
import com.zalmerio.graph.enums.GraphFilterFuncName;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphEntity;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.interfaces.GraphService;
import com.zalmerio.graph.pojos.CommitResults;
import com.zalmerio.graph.pojos.GraphEntityFilter;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphCacheRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaRequest;
import com.zalmerio.graph.pojos.comms.GraphMetaResponse;
import com.zalmerio.graph.pojos.comms.GraphQueryRequest;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphEdge;
import com.zalmerio.redisgraph.ZalmerioGraphNode;

import java.io.File;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.log4j.Logger;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.audity.GraphWidgetDataHandlerResponse;
import zalmerio.eye.automation.tasks.exe.ExeTask;
import zalmerio.eye.graph.aggregation.GraphMergingRequest;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.graph.pojos.GraphEdgeInfo;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.UISearchResultInitRequest;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureUIInput;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureWrapper;
import zalmerio.eye.messaging.producers.data.ClearGraphCacheProducerHandler;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEntity;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPath;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPaths;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.ui.charts.models.graph.GraphChartModel;
import zalmerio.eye.site.ui.charts.view.data.graph.pojo.D3GraphChart;
import zalmerio.eye.site.ui.charts.view.js.GraphChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.widgets.data.handler.graph.GraphManager;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.site.widgets.data.handler.graph.ParallelGraphManager;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ListUtil;
import zalmerio.eye.util.Pair;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.tools.ZalmerioSystemInfo;

//@formatter:off
public class GraphUtil {

	private static Logger log = Logger.getLogger(GraphUtil.class);

	/**
	 * Returns null for a null graph. Only children of the root become result nodes; the root
	 * itself is never added, and each top-level child that passes isNodeOk is then expanded
	 * depth-first.
	 */
	public static SearchResultGraph convertToSearchResultGraph(Graph<GraphNode, GraphEdge> graph) {
		if (graph == null) {
			return null;
		}
		SearchResultGraph searchResultGraph = new SearchResultGraph();
		Map<String, GraphEdge> zalmerioEdgesMap = graph.getEdges();
		GraphNode zalmerioRoot = graph.getRoot();
		for (GraphNode actualZalmerioNode : zalmerioRoot.getChildren().values()) {
			SearchResultGraphNode actualSearchResultNode = convertNode(actualZalmerioNode);
			if (isNodeOk(actualSearchResultNode)) {
				searchResultGraph.addNode(actualSearchResultNode);
				addChildNodesAndEdges(actualZalmerioNode, actualSearchResultNode, zalmerioEdgesMap, searchResultGraph);
			}
		}
		return searchResultGraph;
	}

	/**
	 * Recursively copies the subtree under zalmerioParent into res. Each child-map key is an edge
	 * id used to look up the edge in zalmerioEdges. If one converted child fails isNodeOk, the
	 * method logs and returns, so that child's later siblings under this parent are not visited.
	 */
	public static void addChildNodesAndEdges(GraphNode zalmerioParent, SearchResultGraphNode searchResultParent,
			Map<String, GraphEdge> zalmerioEdges,
			SearchResultGraph res) {
		Map<String, GraphNode> zalmerioChildren = zalmerioParent.getChildren();
		if (MapUtils.isEmpty(zalmerioChildren)) {
			return;
		}
		for (Entry<String, GraphNode> edgeKeyVsChildNode : zalmerioChildren.entrySet()) {
			String zalmerioEdgeKey = edgeKeyVsChildNode.getKey();
			GraphEdge zalmerioEdge = zalmerioEdges.get(zalmerioEdgeKey);
			GraphNode zalmerioChild = edgeKeyVsChildNode.getValue();
			SearchResultGraphNode searchResultChild = convertNode(zalmerioChild);
			if (!isNodeOk(searchResultChild)) {
				log.error("no child node for zalmerioChild with id " + zalmerioChild.getId());
				return;
			}
			// The value returned by addNode replaces the converted child, so the edge and the
			// recursion below use the node instance held by the result graph.
			searchResultChild = res.addNode(searchResultChild);
			addEdgeIfNeededAndUpdateIt(searchResultParent, searchResultChild, zalmerioEdge, res);

			// Recursion descends into the child's own children, so a tree of depth d produces d
			// nested calls.
			addChildNodesAndEdges(zalmerioChild, searchResultChild, zalmerioEdges, res);
		}

	}

	/**
	 * Result nodes carry the "type" value as their type field, and every other property as a
	 * string. A null property value stays null rather than becoming the text "null".
	 */
	public static SearchResultGraphNode convertNode(GraphNode zalmerioGraphNode) {
		SearchResultGraphNode res = new SearchResultGraphNode<>(zalmerioGraphNode.getId(),
				zalmerioGraphNode.getValueAsString("type"));
		// Node data holds its properties as text, as edge data does.
		Map<String, String> properties = new HashMap<>();
		zalmerioGraphNode.getProperties().forEach((name, value) -> properties.put(name, value == null ? null : String.valueOf(value)));
		res.setData(new GraphNodeData<>(properties));
		// "type" is dropped from the data map because it is already held by the node's type.
		res.getData().getProperties().remove("type");
		return res;
	}

	/**
	 * Shared mutable counter read by getId; getId returns the current value and then increments
	 * it, so the first call yields "0" and the next "1".
	 */
	public static int id = 0;

	public static String getId() {
		return String.valueOf(id++);
	}

	/**
	 * Builds a directed key; for ids "a" and "b" it gives "a__-__b", which differs from the key
	 * for "b" to "a".
	 */
	public static String getEdgeKey(String from, String to) {
		return String.format("%s%s%s", from, "__-__", to);
	}

	/**
	 * Edge keys come from node ids only, so two edges between the same pair of result nodes in the
	 * same direction share one key, whatever their type.
	 */
	public static String getEdgeKey(SearchResultGraphNode source, SearchResultGraphNode target) {
		String fromKey = source.getId();
		String toKey = target.getId();
		return getEdgeKey(fromKey, toKey);
	}

	/**
	 * For type "user" and range "10" to "20" this yields "user_10@XPLG@20".
	 */
	public static String getNodeKeyFromRangeAndType(String type, String rangeStart, String rangeEnd) {
		return String.format("%s%s%s%s%s", type, "_", rangeStart, "@XPLG@", rangeEnd);
	}

	/**
	 * A node counts as usable only when it is non-null and both its id and type are non-empty.
	 */
	public static boolean isNodeOk(SearchResultGraphNode node) {
		return node != null && StringUtil.isNotEmpty(node.getId()) && StringUtil.isNotEmpty(node.getType());
	}

	/**
	 * Collects the root id plus every key of every children map below it; these keys are the edge
	 * ids linking parent to child. With sort set, the ids are ordered by IdComparator.
	 */
	public static Set<String> getChildrenIds(Graph<GraphNode, GraphEdge> graph, boolean sort) {
		Set<String> set = new HashSet<>();
		set.add(graph.getRoot().getId());
		getChildrenIds(graph.getRoot(), set);
		if (sort) {
			// IdComparator returns 0 for ids it cannot parse, and the TreeSet treats such ids as
			// equal to each other, keeping only one of them.
			TreeSet<String> sortedSet = new TreeSet<>(new IdComparator());
			sortedSet.addAll(set);
			return sortedSet;
		} else {
			return set;
		}
	}

	/**
	 * Adds the keys of each children map, then recurses into each child; a null children map ends
	 * that branch.
	 */
	public static void getChildrenIds(GraphNode parent, Set<String> edgesSet) {
		Map<String, GraphNode> zalmerioChildren = parent.getChildren();
		if (zalmerioChildren == null) {
			return;
		}
		edgesSet.addAll(zalmerioChildren.keySet());
		for (Entry<String, GraphNode> entry : zalmerioChildren.entrySet()) {
			getChildrenIds(entry.getValue(), edgesSet);
		}
	}

	/**
	 * Orders ids of the form "prefix_N" by the integer N, matching the "entityId_N" ids from
	 * nextEntityId; "entityId_3" sorts before "entityId_12" because 3 - 12 = -9.
	 */
	public static class IdComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			String sep = "_";
			int i = 1;
			try {
				// Takes the second "_"-separated token of each id; any id lacking that token or
				// with a non-numeric one makes the parse throw, and the pair compares as equal.
				return Integer.parseInt(o1.split(sep)[i]) - Integer.parseInt(o2.split(sep)[i]);
			} catch (Exception e) {
				return 0;
			}
		}
	}

	/**
	 * Sets the id of every node in the graph to the node's type.
	 * 
	 * @param graph
	 */
	public static void recalculateNodeIds(Graph<GraphNode, GraphEdge> graph) {
		// Does nothing on a null graph; otherwise nodes that share a type end up sharing an id.
		if (graph == null) {
			return;
		}

		CommonGraphUtil.getNodeIdsToNodes(graph).values().forEach(node -> {
			String type = node.getValueAsString("type");
			node.setId(type);
		});
	}

	/**
	 * Builds one filter per range, then one EQUALS per entry of equals, then one NOT_EQUALS per
	 * entry of notEquals, in that order. All three lists must be non-null; empty lists add
	 * nothing, so three empty lists yield an entry with an empty filter list.
	 */
	public static Entry<String, Object> createFilterPropertyUsingRangesAndEquals(String propertyNameInGraph,
			List<String[]> ranges, List<String> equals, List<String> notEquals) {
		List<GraphEntityFilter<String>> filtersForPropertyName = new LinkedList<>();

		for (String[] range : ranges) {
			GraphEntityFilter<String> rangeFilterForPropertyName = CommonGraphUtil
					.createFilterForPropertyName(GraphFilterFuncName.RANGE, range);
			filtersForPropertyName.add(rangeFilterForPropertyName);
		}

		for (String equal : equals) {
			GraphEntityFilter<String> equalsFilterForPropertyName = CommonGraphUtil
					.createFilterForPropertyName(GraphFilterFuncName.EQUALS, new String[] { equal });
			filtersForPropertyName.add(equalsFilterForPropertyName);
		}

		for (String notEqual : notEquals) {
			GraphEntityFilter<String> notEqualsFilterForPropertyName = CommonGraphUtil
					.createFilterForPropertyName(GraphFilterFuncName.NOT_EQUALS, new String[] { notEqual });
			filtersForPropertyName.add(notEqualsFilterForPropertyName);
		}

		return new SimpleEntry<>(propertyNameInGraph, filtersForPropertyName);
	}

	/**
	 * Compares the entity ids the service reports as processed against the node ids and edge ids
	 * of the request graph, and prints the counts to standard output.
	 */
	public static boolean isAllCommitted(GraphQueryRequest<GraphNode, GraphEdge> graphRequest,
			GraphQueryResponse<GraphNode, GraphEdge> graphResponse) {
		Graph<GraphNode, GraphEdge> zalmerioGraph = graphRequest.getGraph();
		CommitResults commitResults = graphResponse.getCommitResults();

		Set<String> nodeIdsInGraph = CommonGraphUtil.getNodeIdsToNodes(zalmerioGraph).keySet();
		Set<String> edgeIdsInGraph = zalmerioGraph.getEdges().keySet();
		Set<String> committedEntitiesIds = commitResults.getProcessedEntityIds();

		System.out.println("\nnumber of committed entities = " + committedEntitiesIds.size()
				+ "\nnumber of entities in zalmerio graph = " + (nodeIdsInGraph.size() + edgeIdsInGraph.size())
				+ "\nnumber of nodes in zalmerio graph = " + nodeIdsInGraph.size()
				+ "\nnumber of edges in zalmerio graph = " + edgeIdsInGraph.size());

		// True only when every node id and every edge id was processed and the processed count
		// equals their sum; an extra processed id makes the sizes differ and the result false.
		boolean areIdsIdentical = committedEntitiesIds.containsAll(edgeIdsInGraph)
				&& committedEntitiesIds.containsAll(nodeIdsInGraph)
				&& committedEntitiesIds.size() == nodeIdsInGraph.size() + edgeIdsInGraph.size();

		System.out.println("are all entities committed = " + areIdsIdentical + "\n");

		return areIdsIdentical;
	}

	/**
	 * Runs with no host and no port, so the command omits both -h and -p.
	 */
	public static boolean runIndexingUsingCli(String graphName, String label, String propertyName) {
		return runIndexingUsingCli(null, null, graphName, label, propertyName);
	}

	/**
	 * Sends a GRAPH.QUERY "CREATE INDEX ON :label(property)" through redis-cli at a fixed path and
	 * returns false when any name is empty, when that executable is missing, when anything is
	 * written to the error stream, or when non-empty output lacks "Indices added". Empty output
	 * with no error counts as success.
	 */
	public static boolean runIndexingUsingCli(String host, Integer port, String graphName, String label,
			String propertyName) {
		if (StringUtil.isEmpty(graphName) || StringUtil.isEmpty(label) || StringUtil.isEmpty(propertyName)) {
			return false;
		}

		ExeTask exe = new ExeTask(true);
		exe.setWriteToEvent(false);
		exe.setDoRegister(false);
		exe.setRetriveOutput(true);

		String pathToRedisCli = "C:\\Program Files\\Redis\\redis-cli.exe";
		File redisCliFile = new File(pathToRedisCli);
		if (redisCliFile.exists()) {
			boolean isWindows = ZalmerioSystemInfo.isWindows();
			// For host "h", port 6379, graph "g", label "user" and property "name" the command
			// ends with -h h -p 6379 GRAPH.QUERY g "CREATE INDEX ON :user(name)"; a null or
			// non-positive port omits -p.
			String command = wrapWithQuotes(redisCliFile, isWindows)
					+ (StringUtil.isEmpty(host) ? "" : " -h " + host)
					+ ((port != null && port > 0) ? (" -p " + port) : "")
					+ " GRAPH.QUERY " + graphName
					+ " \"CREATE INDEX ON :" + label + "(" + propertyName + ")\"";

			if (log.isDebugEnabled()) {
				log.debug("execute command to index graph: " + command);
			}

			exe.setExePath(command);
			exe.setHost("localhost");
			exe.executeExe();

			String exeResult = exe.getOutput();
			String exeError = exe.getError();

			if (StringUtil.isNotEmpty(exeError)) {
				String message = String.format("An error occurred while indexing on %s:%d graph [%s] by label [%s] and"
						+ " propertyName [%s]. error: %s", host, port, graphName, label, propertyName, exeError);
				log.error(message);
				return false;
			}

			if (StringUtil.isNotEmpty(exeResult) && !exeResult.contains("Indices added")) {
				String message = String.format("An error occurred while indexing on %s:%d graph [%s] by label [%s] and"
						+ " propertyName [%s]. error: %s", host, port, graphName, label, propertyName, exeResult);
				log.error(message);
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * On Windows the path is wrapped in double quotes; elsewhere a relative path gets a "./"
	 * prefix. A trailing space always separates it from the arguments that follow.
	 */
	private static String wrapWithQuotes(File f, boolean isWindows) {
		return (isWindows ? "\"" : (f.isAbsolute() ? "" : "./")) + f + (isWindows ? "\"" : "") + " ";
	}

	/**
	 * Shared counter behind every generated node and edge id in this class; AtomicLong hands out
	 * each number once even across threads.
	 */
	private static AtomicLong fetchGraphEntityId = new AtomicLong(0);

	/**
	 * Produces "entityId_0", "entityId_1" and so on, the form IdComparator parses.
	 */
	private static String nextEntityId() {
		return "entityId_" + fetchGraphEntityId.getAndIncrement();
	}

	public static Graph<GraphNode, GraphEdge> createQueryGraphForFetchRequestExample() {
		return createQueryGraphForFetchRequestExample(null);
	}

	/**
	 * Builds a root with one "user" filter node under a fresh edge id, and registers an edge with
	 * its own fresh geid for that link. A non-null nodeId fixes the node's id to "n1", so two
	 * graphs built this way share a node id; with null, each call's node gets a new counter id.
	 */
	public static Graph<GraphNode, GraphEdge> createQueryGraphForFetchRequestExample(String nodeId) {
		ZalmerioGraph graph = new ZalmerioGraph();

		GraphNode root = graph.getRoot();
		ZalmerioGraphNode node = nodeId == null ? getZalmerioFilterGraphNodeExample("user")
				: getZalmerioFilterGraphNodeExample("n1", "user");
		String edgeId = nextEntityId();
		root.addChild(edgeId, node);

		graph.addEdge(ZalmerioGraphEdge.createEdgeWithGeid(edgeId, nextEntityId()));

		return (Graph) graph;
	}

	public static GraphNode createGraphFilterNodeWithType(String type) {
		return new ZalmerioGraphNode(nextEntityId(), type);
	}

	public static void addFilterNodeToGraph(Graph<GraphNode, GraphEdge> graph, GraphNode parent, GraphNode child) {
		addFilterNodeToGraph(graph, parent, child, false);
	}

	/**
	 * The child is always linked under parent by a fresh edge id, but an edge object is stored in
	 * the graph's edge map only when addEdge is true.
	 */
	public static void addFilterNodeToGraph(Graph<GraphNode, GraphEdge> graph, GraphNode parent, GraphNode child,
			boolean addEdge) {
		String edgeId;
		edgeId = nextEntityId();
		parent.addChild(edgeId, child);
		if (addEdge) {
			graph.getEdges().put(edgeId, new ZalmerioGraphEdge(edgeId));
		}
	}

	/**
	 * Chains one filter node per configured node type, each under the previous one. For types [A,
	 * B, C] it builds root -> A -> B -> C, where the root -> A link has no edge entry and the two
	 * later links do.
	 */
	public static Graph<GraphNode, GraphEdge> getQueryGraphToFetchAll(String logType) {
		Graph<GraphNode, GraphEdge> queryGraph = (Graph) new ZalmerioGraph();
		GraphNode nodeToPutUnder = queryGraph.getRoot();

		String[] graphNodeTypes = GraphStructuresManager.getInstance().getGraphNodeTypes(logType);
		boolean isFirst = true;
		for (String nodeType : graphNodeTypes) {
			GraphNode graphFilterNodeWithType = createGraphFilterNodeWithType(nodeType);
			addFilterNodeToGraph(queryGraph, nodeToPutUnder, graphFilterNodeWithType, !isFirst);
			isFirst = false;
			nodeToPutUnder = graphFilterNodeWithType;
		}
		return queryGraph;
	}

	private static ZalmerioGraphNode getZalmerioFilterGraphNodeExample(String type) {
		return getZalmerioFilterGraphNodeExample(nextEntityId(), type);
	}

	/**
	 * Each property other than "type" maps to a list of filters that the query applies to that
	 * property.
	 */
	private static ZalmerioGraphNode getZalmerioFilterGraphNodeExample(String nodeId, String type) {
		ZalmerioGraphNode node = new ZalmerioGraphNode(nodeId);

		Map<String, Object> allProperties = new HashMap<>();

		allProperties.put("type", type);

		GraphEntityFilter<String> filterForNameProp1 = CommonGraphUtil
				.createFilterForPropertyName(GraphFilterFuncName.CONTAINS, new String[] { "b" });

		GraphEntityFilter<String> filterForNameProp2 = CommonGraphUtil
				.createFilterForPropertyName(GraphFilterFuncName.RANGE, new String[] { "a", "c" });

		allProperties.put("name", ListUtil.asList(filterForNameProp1, filterForNameProp2));

		GraphEntityFilter<Integer> filterForAgeProp = CommonGraphUtil
				.createFilterForPropertyName(GraphFilterFuncName.LESS_THAN, new Integer[] { 40 });

		allProperties.put("age", ListUtil.asList(filterForAgeProp, filterForNameProp1));

		GraphEntityFilter<Integer> filterForHeightProp1 = CommonGraphUtil
				.createFilterForPropertyName(GraphFilterFuncName.RANGE, new Integer[] { 150, 180 });

		allProperties.put("height", ListUtil.asList(filterForAgeProp, filterForHeightProp1));

		node.setProperties(allProperties);

		return node;
	}

	public static UIDataResult convertToUIDataResult(GraphWidgetDataHandlerResponse response) {
		return convertToUIDataResult(response, null);
	}

	/**
	 * Always returns a result object; its graph is set only when the response is non-null and
	 * conversion succeeds, and a conversion exception is logged and leaves the graph unset.
	 */
	public static UIDataResult convertToUIDataResult(GraphWidgetDataHandlerResponse response, String logType) {
		UISearchGraphDataResult res = new UISearchGraphDataResult(new UISearchResultInitRequest(logType, null));
		if (response != null) {
			Graph<GraphNode, GraphEdge> graph = response.getGraph();
			try {
				SearchResultGraph searchResultGraph = convertToSearchResultGraph(graph);
				res.setGraph(searchResultGraph);
			} catch (Exception e) {
				log.error("error in converting to UIDataResult", e);
			}
		}
		return res;
	}

	public static D3GraphChart getD3GraphChart(UISearchGraphDataResult uiSearchGraphDataResult)
			throws JsonProcessingException {
		GraphChartModel graphChartModel = new GraphChartModel();
		graphChartModel.setResultGraph(uiSearchGraphDataResult);
		// init must run before getChart, since the chart is read from the model only after the
		// result graph has been set and initialized.
		graphChartModel.init();
		GraphChartsJsZalmeRioChartBuilder.writeChartToDemo(graphChartModel.getChart());
		return GraphChartsJsZalmeRioChartBuilder.convertZalmeRioChartToD3GraphChart(graphChartModel.getChart());
	}

	/**
	 * For gadget id "g7" the key is "graphKey_#_g7".
	 */
	public static String createCacheKey(String gadgetId) {
		return String.format("%s_#_%s", "graphKey", gadgetId);
	}

	/**
	 * Turns a result node back into a search query that matches its property values. Returns null
	 * when the log type has no structure for the node's type.
	 */
	public static String createSearchQuery(String logType, SearchResultGraphNode<?> node) {
		final String PAR_LEFT = "(";
		final String PAR_RIGHT = ")";
		final String AND = " AND ";
		final String OR = " OR ";
		final String EQ = "=";

		StringBuilder searchQuery = new StringBuilder();
		searchQuery.append(PAR_LEFT);

		String nodeType = node.getType();

		GraphStructureNode graphStructureNode = GraphStructuresManager.getInstance().getGraphStructureNode(logType,
				nodeType);

		if (graphStructureNode == null) {
			log.error("no node properties found for logType = " + logType + " nodeType = " + nodeType);
			return null;
		}

		Collection<GraphStructureProperty> nodeProperties = graphStructureNode.getProperties().values();

		Map<String, String> properties = node.getData().getProperties();

		for (Iterator<GraphStructureProperty> it = nodeProperties.iterator(); it.hasNext();) {
			GraphStructureProperty n = it.next();
			String ftype = n.getFtype();
			// Values are read by the property's in-graph name but written under its ftype, so with
			// ftype "usr", in-graph name "user" and value "bob" the query holds usr=bob.
			String values = properties.get(n.getPropertyNameInGraph());
			if (values == null) {
				// should not happen
				continue;
			}
			searchQuery.append(ftype).append(EQ).append(values);

			if (it.hasNext()) {
				searchQuery.append(AND);
			}
		}

		searchQuery.append(PAR_RIGHT);
		searchQuery.append(" IN logtype.").append(logType);
		searchQuery.append("&fixedIntervalForCacheSearch=fixed#allData");
		searchQuery.append("&requesterType=2&startTime=-1&endTime=-1&validateCacheTimes=true");
		return searchQuery.toString();
	}

	public static GraphQueryResponse<GraphNode, GraphEdge> fetch(String commonGraphName,
			Graph<GraphNode, GraphEdge> queryGraph) {
		// The cast selects the String overload; a bare null here would match both the String and
		// the TimeRange three-argument overloads and fail to compile.
		return fetch(commonGraphName, queryGraph, (String) null);
	}

	public static GraphQueryResponse<GraphNode, GraphEdge> fetch(String commonGraphName,
			Graph<GraphNode, GraphEdge> queryGraph, String propertyToFilterAsPath) {
		return fetch(commonGraphName, queryGraph, propertyToFilterAsPath, false);
	}

	public static GraphQueryResponse<GraphNode, GraphEdge> fetch(String commonGraphName,
			Graph<GraphNode, GraphEdge> queryGraph, String propertyToFilterAsPath, boolean overrideCount) {
		return fetch(commonGraphName, queryGraph, propertyToFilterAsPath, overrideCount, null);
	}

	public static GraphQueryResponse<GraphNode, GraphEdge> fetch(String commonGraphName,
			Graph<GraphNode, GraphEdge> queryGraph, TimeRange timeRange) {
		return fetch(commonGraphName, queryGraph, null, false, timeRange);
	}

	public static GraphQueryResponse<GraphNode, GraphEdge> fetch(String commonGraphName,
			Graph<GraphNode, GraphEdge> queryGraph, String propertyToFilterAsPath, TimeRange timeRange) {
		return fetch(commonGraphName, queryGraph, propertyToFilterAsPath, false, timeRange);
	}

	/**
	 * Every other fetch overload ends here, filling the defaults: no path property, overrideCount
	 * false and no time range.
	 */
	public static GraphQueryResponse<GraphNode, GraphEdge> fetch(String commonGraphName,
			Graph<GraphNode, GraphEdge> queryGraph, String propertyToFilterAsPath, boolean overrideCount,
			TimeRange timeRange) {
		GraphQueryRequest<GraphNode, GraphEdge> graphRequest = new GraphQueryRequest<>();
		graphRequest.setCommonGraphName(commonGraphName);
		graphRequest.setGraph(queryGraph);
		graphRequest.setPropertyToFilterAsPath(propertyToFilterAsPath);
		graphRequest.setOverrideCount(overrideCount);

		return ParallelGraphManager.getInstance().fetch(graphRequest, timeRange);
	}

	/**
	 * Skips, with an error log, links whose edge is missing or has no "type". Otherwise it creates
	 * the result edge once per source-target pair and appends this edge's data to it, so several
	 * source edges for one pair accumulate on one result edge.
	 */
	public static void addEdgeIfNeededAndUpdateIt(SearchResultGraphNode source, SearchResultGraphNode target,
			GraphEdge graphEdge, SearchResultGraph graph) {
		if (graphEdge == null) {
			log.error("no graphEdge found between " + source.getId() + " and " + target.getId());
			return;
		}
		String edgeType = graphEdge.getValueAsString("type");
		if (edgeType == null) {
			log.error("no edge type for graphEdge.getId() = " + graphEdge.getId());
			return;
		}
		String edgeKey = addEdgeIfNeeded(source, target, edgeType, graph);
		SearchResultGraphEdge edge = graph.getEdge(edgeKey);
		updateDataOnEdge(graphEdge, edge);
	}

	/**
	 * Does nothing for a null source edge. Each call adds exactly one GraphEdgeInfo, even when the
	 * properties have no "geid" or "cnt".
	 */
	public static void updateDataOnEdge(GraphEdge edgeToNewNode, SearchResultGraphEdge edge) {
		if (edgeToNewNode == null) {
			return;
		}
		Map<String, Object> propertiesFromGraph = edgeToNewNode.getProperties();
		GraphEdgeData<List<String>> edgeData = (GraphEdgeData) edge.getData();
		Map<String, List<String>> edgeProperties = edgeData.getProperties();
		GraphEdgeInfo edgeInfo = new GraphEdgeInfo();
		for (Entry<String, Object> property : propertiesFromGraph.entrySet()) {
			String propertyName = property.getKey();

			Object propertyValue = property.getValue();

			switch (propertyName) {
			// "geid" must hold a String and "cnt" an Integer; any other runtime type makes the
			// cast throw.
			case "geid":
				edgeInfo.setGeid((String) propertyValue);
				break;

			case "cnt":
				edgeInfo.setCnt((Integer) propertyValue);
				break;

			// Any other property value is appended as text to a per-name list; properties {geid:
			// "g1", cnt: 3, port: 80} give an info with geid g1 and count 3, and "80" added to the
			// "port" list.
			default:
				edgeProperties.putIfAbsent(propertyName, new LinkedList<>());
				edgeProperties.get(propertyName).add(String.valueOf(propertyValue));
				break;
			}
		}

		edgeData.addEdgeInfo(edgeInfo);

	}

	/**
	 * Returns the key whether or not the edge existed. Neighbor sets are updated only when the
	 * edge is first created, so a repeated call for the same pair leaves them unchanged.
	 */
	public static String addEdgeIfNeeded(SearchResultGraphNode source, SearchResultGraphNode target, String edgeType,
			SearchResultGraph graph) {
		String edgeKey = getEdgeKey(source, target);
		if (!graph.hasEdge(edgeKey)) {
			SearchResultGraphEdge edge = new SearchResultGraphEdge<>(source, target, edgeKey, edgeType);
			graph.addEdge(edgeKey, edge);
			updateNeighbors(source, target, edgeKey);
		}
		return edgeKey;
	}

	public static void updateNeighbors(SearchResultGraphNode source, SearchResultGraphNode target, String edgeKey) {
		source.addOutgoingNeighbor(edgeKey);
		target.addIncomingNeighbor(edgeKey);
	}

	/**
	 * Re-points the edges in neighborEdgeIds to otherNode, keeping each edge's far end. With
	 * isOtherTargetNode true the ids are treated as incoming edges, so otherNode becomes the
	 * target; with false they are outgoing edges and otherNode becomes the source.
	 */
	public static void remapEdgeAndUpdateIfNeeded(Set<String> neighborEdgeIds, SearchResultGraphNode otherNode,
			boolean isOtherTargetNode, SearchResultGraph graph) {
		if (CollectionUtils.isEmpty(neighborEdgeIds)) {
			return; // nothing to do here
		}

		SearchResultGraphNode newTarget = null;
		SearchResultGraphNode newSource = null;

		if (isOtherTargetNode) {
			newTarget = otherNode;
		} else {
			newSource = otherNode;
		}

		// the remapping below modifies neighborEdgeIds, so iterate over a copy
		Set<String> copyOfNeighborEdgeIds = new HashSet<>(neighborEdgeIds);

		for (String neighborEdgeId : copyOfNeighborEdgeIds) {
			SearchResultGraphEdge neighborEdge = graph.getEdge(neighborEdgeId);

			if (isOtherTargetNode) {
				// The far end is looked up in the graph by id so the new edge joins the node
				// instance the graph holds.
				newSource = graph.getNode(neighborEdge.getSource().getId());
			} else {
				newTarget = graph.getNode(neighborEdge.getTarget().getId());
			}

			remapEdgeAndUpdateIfNeeded(newSource, newTarget, neighborEdgeId, graph);
		}
	}

	/**
	 * Removes the old edge and joins newSource to newTarget with an edge of the same type, merging
	 * the old edge's data into it. If nodes x and y both go under Other and each has an edge from
	 * A, the first call creates A__-__Other and the second finds it and merges its data.
	 * oldEdgeKey must exist in the graph.
	 */
	private static void remapEdgeAndUpdateIfNeeded(SearchResultGraphNode newSource, SearchResultGraphNode newTarget,
			String oldEdgeKey,SearchResultGraph graph) {
		if (newSource == null) {
			// should not happen
			log.error("newSource is null");
			return;
		}
		if (newTarget == null) {
			// should not happen
			log.error("newTarget is null");
			return;
		}
		newSource.removeOutgoingNeighbor(oldEdgeKey);
		newTarget.removeIncomingNeighbor(oldEdgeKey);

		SearchResultGraphEdge<?> removedEdge = graph.removeEdge(oldEdgeKey);
		GraphEdgeData removedEdgeData = (GraphEdgeData) removedEdge.getData();

		String newEdgeKey = addEdgeIfNeeded(newSource, newTarget, removedEdge.getType(),graph);
		SearchResultGraphEdge newEdge = graph.getEdge(newEdgeKey);
		GraphEdgeData<?> newEdgeData = (GraphEdgeData) newEdge.getData();
		newEdgeData.merge(removedEdgeData);
	}

	/**
	 * Removes the node from the graph and then each of its incoming and outgoing edges, which also
	 * detaches those edges from the nodes at their other ends.
	 */
	public static SearchResultGraphNode removeNode(String nodeId, SearchResultGraph graph) {
		SearchResultGraphNode<?> node = graph.removeNode(nodeId);

		Set<String> incomingEdgeIds = node.getIncomingEdges();
		Set<String> outgoingEdgeIds = node.getOutgoingEdges();

		incomingEdgeIds.forEach(incomingEdgeId -> removeEdge(incomingEdgeId, graph));
		outgoingEdgeIds.forEach(outgoingEdgeId -> removeEdge(outgoingEdgeId, graph));
		return node;
	}

	/**
	 * edgeId must be present in the graph; the removed edge is then dropped from its source's
	 * outgoing set and its target's incoming set.
	 */
	public static SearchResultGraphEdge removeEdge(String edgeId, SearchResultGraph graph) {
		SearchResultGraphEdge edge = graph.removeEdge(edgeId);

		edge.getSource().removeOutgoingNeighbor(edgeId);
		edge.getTarget().removeIncomingNeighbor(edgeId);

		return edge;
	}

	/**
	 * Returns every node in the tree, root included, keyed by id, and fills the supplied map with
	 * each edge id and the parent and child it links. When nodes share an id, the last one visited
	 * wins.
	 */
	public static Map<String, GraphNode> getNodeIdsToNode(Graph<GraphNode, GraphEdge> graph,
			Map<String, Pair<GraphNode, GraphNode>> newEdgeIdToParentAndChildNodes) {
		Map<String, GraphNode> nodeIdsToNode = new HashMap<>();
		getNodesFromSubTree(graph.getRoot(), nodeIdsToNode, newEdgeIdToParentAndChildNodes);
		return nodeIdsToNode;
	}

	private static void getNodesFromSubTree(GraphNode node, Map<String, GraphNode> nodeIdsToNode,
			Map<String, Pair<GraphNode, GraphNode>> newEdgeIdToParentAndChildNodes) {
		nodeIdsToNode.put(node.getId(), node);
		Map<String, GraphNode> children = node.getChildren();
		if (children != null) {
			for (Entry<String, GraphNode> entry : children.entrySet()) {
				String edgeId = entry.getKey();
				GraphNode child = entry.getValue();

				newEdgeIdToParentAndChildNodes.put(edgeId, new Pair<>(node, child));

				getNodesFromSubTree(child, nodeIdsToNode, newEdgeIdToParentAndChildNodes);
			}
		}
	}

	/**
	 * Reduces each level to one child. The child whose edge carries "includeInQueryGraph" is kept,
	 * or else the first in iteration order; every other child's properties are merged into it, and
	 * that child and its edge are removed. Only the kept child's subtree is visited further, and
	 * the removed children's own children are not moved to it.
	 */
	private static void collapseDuplicateChilds(GraphNode parent, Graph<GraphNode, GraphEdge> graph) {
		if (parent == null) {
			return;
		}

		Map<String, GraphNode> children = parent.getChildren();

		if (MapUtils.isNotEmpty(children)) {
			Set<String> tempEdgeIds = new HashSet<>(children.keySet());
			String edgeIdToCollapseInto = null;

			for (Entry<String, GraphNode> entry : children.entrySet()) {
				String edgeId = entry.getKey();
				GraphEdge edge = graph.getEdges().get(edgeId);
				if (edge != null && edge.getValue("includeInQueryGraph") != null) {
					edgeIdToCollapseInto = edgeId;
					break;
				}
			}

			if (edgeIdToCollapseInto == null) {
				// if we haven't found a qualifying edge id, we will use the first one in the list
				edgeIdToCollapseInto = children.keySet().iterator().next();
			}

			GraphNode nodeToCollapseInto = children.get(edgeIdToCollapseInto);
			tempEdgeIds.remove(edgeIdToCollapseInto);

			tempEdgeIds.forEach(otherEdgeId -> {
				GraphNode otherNode = children.remove(otherEdgeId);
				CommonGraphUtil.mergeEntityProperties(nodeToCollapseInto, otherNode, true);
				graph.getEdges().remove(otherEdgeId);
			});
			
			//recursive call to handle the next vertical layer
			collapseDuplicateChilds(children.values().iterator().next(), graph);
		}
	}

	public static void collapseDuplicateChilds(Graph<GraphNode, GraphEdge> graph) {
		collapseDuplicateChilds(graph.getRoot(), graph);
	}

	/**
	 * No-op without a filter graph. The node types to return are read before padding so that
	 * padded types are not among them, and marking runs last because the merge and collapse steps
	 * would otherwise replace those marks.
	 */
	public static void mergeQueryAndFilterGraphs(GraphMergingRequest request) {
		Graph<GraphNode, GraphEdge> filterGraph = request.getFilterGraph();
		if (filterGraph != null) {
			Graph<GraphNode, GraphEdge> queryGraph = request.getQueryGraph();
			String[] nodeTypesToReturn = getNodeTypesToReturn(queryGraph);
			padGraphWithMissingNodes(queryGraph, request.getLogType());
			mergeQueryAndFilterGraphs(queryGraph, filterGraph);
			markEntitiesToReturn(queryGraph, nodeTypesToReturn);

			if (request.getGraphNodeExpandRequest() != null) {
				request.getGraphNodeExpandRequest().setPropertyToFilterAsPath("geid");
			}
		}
	}

	/**
	 * Merging must follow id recalculation and the dummy marking, collapse must follow the merge,
	 * and the marks are read only after collapse has chosen which child survives.
	 */
	private static void mergeQueryAndFilterGraphs(Graph<GraphNode, GraphEdge> queryGraph,
			Graph<GraphNode, GraphEdge> filterGraph) {
		if (filterGraph == null) {
			return;
		}
		// we need every node to have a unique id for the merging to happen
		recalculateNodeIds(queryGraph);

		// a dummy property marks the entities of the query graph, so they can be told apart from the
		// entities of the filterGraph after merging
		addDummyPropertyToAllEntities(queryGraph, "includeInQueryGraph");

		CommonGraphUtil.mergeGraph(queryGraph, filterGraph);

		// merging may leave multiple children under the same parent; collapse them into one
		collapseDuplicateChilds(queryGraph);

		Collection<GraphNode> queryNodes = CommonGraphUtil.getNodeIdsToNodes(queryGraph).values();
		// we need every node to say whether it should be returned in the next response or not
		queryNodes.forEach(queryNode -> {
			if (queryNode.getValue("includeInQueryGraph") != null) {
				// the dummy property marks an entity of the query graph, which should be returned
				queryNode.removeProperty("includeInQueryGraph");
				CommonGraphUtil.markAsReturn(queryNode);
			}
		});
		queryGraph.getEdges().values().forEach(edge -> {
			if (edge == null) {
				return ;
			}
			if (edge.getValue("includeInQueryGraph") != null) {
				edge.removeProperty("includeInQueryGraph");
				CommonGraphUtil.markAsReturn(edge);
			}
		});

		// remove the edges from the root
		queryGraph.getRoot().getChildren().keySet().forEach(rootEdgeId -> {
			queryGraph.getEdges().remove(rootEdgeId);
		});
	}

	public static void addDummyPropertyToAllEntities(Graph<GraphNode, GraphEdge> queryGraph, String propertyName) {
		addDummyPropertyToAllNodes(queryGraph, propertyName);
		addDummyPropertyToAllEdges(queryGraph, propertyName);
	}

	/**
	 * Follows the first child at each level down the chain; root -> user -> host gives ["user",
	 * "host"].
	 */
	private static String[] getNodeTypesToReturn(Graph<GraphNode, GraphEdge> queryGraph) {
		List<String> nodeTypesToReturn = new LinkedList<>();
		GraphNode child;
		for (Map<String, GraphNode> children = queryGraph.getRoot().getChildren(); MapUtils
				.isNotEmpty(children); children = child.getChildren()) {
			child = children.values().iterator().next();
			nodeTypesToReturn.add(child.getValueAsString("type"));
		}
		return nodeTypesToReturn.toArray(new String[0]);
	}

	/**
	 * Inserts filter nodes above the first query node for every configured type that precedes its
	 * type. With configured types [A, B, C] and a first node of type B, it builds root -> A -> B.
	 * If the first type is not configured, nothing is inserted. The root must have at least one
	 * child, or next() throws.
	 */
	private static void padGraphWithMissingNodes(Graph<GraphNode, GraphEdge> graph, String logType) {
		String[] graphNodeTypes = GraphStructuresManager.getInstance().getGraphNodeTypes(logType, false);

		Iterator<GraphNode> childNodesIter = graph.getRoot().getChildren().values().iterator();
		// in the root there should just be one child in the query graph
		String firstNodeType = childNodesIter.next().getValueAsString("type");

		if (graphNodeTypes[0].equals(firstNodeType)) {
			// we have the correct top level node type
			return;
		}

		int indexOfFirstMatchingType = 0;
		for (int i = 0; i < graphNodeTypes.length; i++) {
			if (firstNodeType.equals(graphNodeTypes[i])) {
				indexOfFirstMatchingType = i;
				break;
			}
		}

		GraphNode parentNode = graph.getRoot();
		boolean isRoot = true;
		for (int i = 0; i < indexOfFirstMatchingType; i++) {
			GraphNode filterNode = createGraphFilterNodeWithType(graphNodeTypes[i]);

			// The new node takes over parentNode's links, and their edge ids, so the existing
			// subtree moves one level down unchanged.
			filterNode.getChildren().putAll(parentNode.getChildren());
			if (isRoot) {
				// Only the root's old links may lack edge entries, since links from the root have
				// none, so dont-return edges are created for them once, on the first pass.
				Set<String> edgeIdsFromRoot = parentNode.getChildren().keySet();
				edgeIdsFromRoot.forEach(edgeId -> {
					ZalmerioGraphEdge edge = new ZalmerioGraphEdge(edgeId);
					CommonGraphUtil.markAsDontReturn(edge);

					graph.getEdges().put(edgeId, edge);
				});
				isRoot = false;
			}
			parentNode.getChildren().clear();
			addFilterNodeToGraph(graph, parentNode, filterNode, true);
			// After the clear, parentNode's only child link is the one just added, so this marks
			// the new edge as not returned.
			CommonGraphUtil.markAsDontReturn(graph.getEdges().get(parentNode.getChildren().keySet().iterator().next()));
			parentNode = filterNode;
		}

	}

	/**
	 * Walks the chain and marks a node as returned when its type matches the next recorded type,
	 * in order. The edges below a returned node are returned, unless that node has the last
	 * recorded type. For recorded [user, host] over A -> user -> host, A and its edges are not
	 * returned, user and its edges are, and host is returned but its edges are not.
	 */
	private static void markEntitiesToReturn(Graph<GraphNode, GraphEdge> queryGraph, String[] nodeTypesToReturn) {
		int indexOfNodeTypeToReturn = 0;

		GraphNode child;
		for (Map<String, GraphNode> children = queryGraph.getRoot().getChildren(); MapUtils
				.isNotEmpty(children); children = child.getChildren()) {

			child = children.values().iterator().next();

			boolean returnEdges = false;

			if (indexOfNodeTypeToReturn < nodeTypesToReturn.length
					&& nodeTypesToReturn[indexOfNodeTypeToReturn].equals(child.getValueAsString("type"))) {

				CommonGraphUtil.markAsReturn(child);
				if (indexOfNodeTypeToReturn != nodeTypesToReturn.length - 1) {
					returnEdges = true;
				}
				indexOfNodeTypeToReturn++;
			} else {
				CommonGraphUtil.markAsDontReturn(child);
			}

			for (String edgeId : child.getChildren().keySet()) {
				GraphEdge edge = queryGraph.getEdges().get(edgeId);
				if (edge != null) {
					if (returnEdges) {
						CommonGraphUtil.markAsReturn(edge);
					} else {
						CommonGraphUtil.markAsDontReturn(edge);
					}
				}
			}
		}
	}

	/**
	 * Sets the property to true on every edge in the edge map.
	 */
	public static void addDummyPropertyToAllEdges(Graph<GraphNode, GraphEdge> graph, String propertyName) {
		graph.getEdges().values().forEach(edge -> {
			edge.addProperty(propertyName, true);
		});
	}

	public void removeDummyPropertyFromAllEdges(Graph<GraphNode, GraphEdge> graph, String propertyName) {
		graph.getEdges().values().forEach(edge -> {
			edge.removeProperty(propertyName);
		});
	}

	/**
	 * Recurses through all descendants; includeCurrNode only decides whether the starting node
	 * changes, and every child below it is always changed.
	 */
	private static void modifyDummyPropertyInAllNodes(GraphNode node, Collection<String> propertyNames, boolean isAdd,
			boolean includeCurrNode) {
		if (includeCurrNode) {
			if (isAdd) {
				propertyNames.forEach(propertyName -> node.addProperty(propertyName, true));
			} else {
				propertyNames.forEach(propertyName -> node.removeProperty(propertyName));
			}
		}
		Map<String, GraphNode> children = node.getChildren();
		if (MapUtils.isNotEmpty(children)) {
			children.values().forEach(child -> {
				modifyDummyPropertyInAllNodes(child, propertyNames, isAdd, true);
			});
		}
	}

	/**
	 * The root is left unchanged; every node below it gets each property set to true.
	 */
	public static void addDummyPropertiesToAllNodes(Graph<GraphNode, GraphEdge> graph,
			Collection<String> propertyNames) {
		modifyDummyPropertyInAllNodes(graph.getRoot(), propertyNames, true, false);
	}

	public static void addDummyPropertyToAllNodes(Graph<GraphNode, GraphEdge> graph, String propertyName) {
		addDummyPropertiesToAllNodes(graph, Collections.singleton(propertyName));
	}

	public void removeDummyPropertiesFromAllNodes(Graph<GraphNode, GraphEdge> graph,
			Collection<String> propertyNames) {
		modifyDummyPropertyInAllNodes(graph.getRoot(), propertyNames, false, false);
	}

	public void removeDummyPropertyFromAllNodes(Graph<GraphNode, GraphEdge> graph, String propertyName) {
		removeDummyPropertiesFromAllNodes(graph, Collections.singleton(propertyName));
	}

	/**
	 * Mutates the original response's graph in place and returns that same response; newResponse
	 * is left as the merge source.
	 */
	public static GraphQueryResponse<GraphNode, GraphEdge> mergeGraphQueryResponse(
			GraphQueryResponse<GraphNode, GraphEdge> origResponse,
			GraphQueryResponse<GraphNode, GraphEdge> newResponse) {
		Graph<GraphNode, GraphEdge> origGraph = origResponse.getGraph();
		Graph<GraphNode, GraphEdge> newGraph = newResponse.getGraph();

		CommonGraphUtil.mergeGraph(origGraph, newGraph);

		return origResponse;
	}

	public static GraphMetaResponse getMetas(GraphMetaRequest graphMetaRequest) {
		return GraphManager.getInstance().getGraphService()
				.getMetas(graphMetaRequest);
	}

	/**
	 * Returns every slot that overlaps the range, with the size read from configuration and
	 * defaulting to 300000 ms. For size 300000, start 120000 and end 660000 the start slot is
	 * 0-299999 and the end slot starts at 600000, and the loop adds 300000-599999 and
	 * 600000-899999, giving three slots.
	 */
	public static Set<TimeRange> getTimeSlotsForRange(TimeRange timeRange) {
		Set<TimeRange> timeSlots = new HashSet<>();
		long timeSlotSize = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("graph.time.bucket.size.in.milli", 5l * 60l * 1000l);
		Calendar calendar = Calendar.getInstance();
		TimeRange startRange = getTimeSlotRange(timeRange.getStartTime(), timeSlotSize, calendar);
		TimeRange endRange = getTimeSlotRange(timeRange.getEndTime(), timeSlotSize, calendar);

		timeSlots.add(startRange);

		long nextStartTime = startRange.getStartTime() + timeSlotSize;
		long nextEndTime = startRange.getEndTime() + timeSlotSize;
		while (nextStartTime <= endRange.getStartTime()) {
			timeSlots.add(TimeRange.of(nextStartTime, nextEndTime));
			nextStartTime += timeSlotSize;
			nextEndTime += timeSlotSize;
		}
		return timeSlots;
	}

	public static TimeRange getTimeSlotRange(Long time, long timeSlotSize) {
		return getTimeSlotRange(time, timeSlotSize, Calendar.getInstance());
	}

	/**
	 * The range in which a time belongs. The time can be the start or the end time of the range
	 * 
	 * @param time
	 * @param timeSlotSize
	 * @param calendar
	 */
	public static TimeRange getTimeSlotRange(Long time, long timeSlotSize, Calendar calendar) {
		// The end is start + size - 1, so consecutive slots share no millisecond; a size of
		// 86400000 from start 0 ends at 86399999.
		long rangeStart = DateUtil.getStartTimeByStep(time, timeSlotSize, calendar);
		long rangeEnd = rangeStart + timeSlotSize - 1;
		return TimeRange.of(rangeStart, rangeEnd);
	}

	/**
	 * The start time of the range in which a time belongs. The time can be the start or the end time of the range
	 * 
	 * @param timestamp
	 * @param roundTimeSize
	 */
	public static long roundTimeStamp(Long timestamp, long roundTimeSize) {
		return DateUtil.getStartTimeByStep(timestamp, roundTimeSize, Calendar.getInstance());
	}

	/**
	 * Same rounding as the two-argument form, but with the caller's Calendar.
	 */
	public static long roundTimeStamp(Long timestamp, long roundTimeSize, Calendar calendar) {
		return DateUtil.getStartTimeByStep(timestamp, roundTimeSize, calendar);
	}

	/**
	 * Fetches every node of the input's graph type and returns that input's property values, with
	 * nulls removed, duplicates dropped and the rest sorted. inputKey must exist in the log type's
	 * inputs.
	 */
	public static List<String> getValuesForOneInputKey(String logType, String inputKey) {
		GraphStructureWrapper graphStructureWrapper = GraphStructuresManager.getInstance()
				.getGraphStructureWrapper(logType);
		String commonGraphName = graphStructureWrapper.getGraphStructure().getGraphName();
		Map<String, GraphStructureUIInput> inputKeyVsInput = graphStructureWrapper.getInputKeyVsInput();
		GraphStructureUIInput graphStructureUIInput = inputKeyVsInput.get(inputKey);
		Graph<GraphNode, GraphEdge> queryGraph = (Graph) new ZalmerioGraph();
		GraphNode filterNodeWithType = createGraphFilterNodeWithType(graphStructureUIInput.getGraphType());
		queryGraph.getRoot().addChild("edgeId", filterNodeWithType);

		GraphQueryResponse<GraphNode, GraphEdge> fetchResponse = fetch(
				commonGraphName, queryGraph);

		return fetchResponse.getGraph().getRoot().getChildren().values().stream()
				.map(node -> node.getValueAsString(graphStructureUIInput.getPropertyNameInGraph()))
				.filter(value -> value != null).distinct()
				.sorted(String::compareTo).collect(Collectors.toList());
	}

	/**
	 * Runs one fetch per input key of the log type.
	 */
	public static Map<String, List<String>> getInputKeyVsValuesList(String logType) {
		GraphStructureWrapper graphStructureWrapper = GraphStructuresManager.getInstance()
				.getGraphStructureWrapper(logType);
		Set<String> inputKeys = graphStructureWrapper.getInputKeyVsInput().keySet();

		return inputKeys.stream()
				.collect(Collectors.toMap(inputKey -> inputKey, inputKey -> getValuesForOneInputKey(logType, inputKey)));
	}

	/**
	 * Reads the count only from the first entity of the iterator; returns null when there is none.
	 */
	private static Integer extractCountFromEntityIter(Iterator<? extends GraphEntity> entityIterator) {
		if (!entityIterator.hasNext()) {
			return null;
		}
		return entityIterator.next().getValueAsInt(EntityType.COUNT.getValue());
	}

	public static Integer extractCountFromNode(Graph<GraphNode, GraphEdge> responseGraph) {
		Iterator<GraphNode> nodeIterator = responseGraph.getRoot().getChildren().values().iterator();
		return extractCountFromEntityIter(nodeIterator);
	}

	public static Integer extractCountFromEdge(Graph<GraphNode, GraphEdge> responseGraph) {
		Iterator<GraphEdge> nodeIterator = responseGraph.getEdges().values().iterator();
		return extractCountFromEntityIter(nodeIterator);
	}

	public static void sendClearCacheRequestToCluster(CacheType... cacheTypes) {
		// first we clear on this node
		clearGraphCache(Arrays.asList(cacheTypes));

		// now we send a message to clear the cache in the cluster
		ClearGraphCacheProducerHandler clearGraphCacheProducerHandler = new ClearGraphCacheProducerHandler(cacheTypes);
		// The cache types passed in are carried in the message, so other cluster members clear the
		// same caches.
		ZalmeRioMessage messageRequest = clearGraphCacheProducerHandler.getMessageRequest();
		ClusterMessagingManager.getInstance().sendMessage(messageRequest);
	}

	/**
	 * Does nothing when no graph service is set.
	 */
	public static void clearGraphCache(Collection<CacheType> cacheTypes) {
		GraphService<GraphNode, GraphEdge> graphService = GraphManager.getInstance().getGraphService();
		if (graphService == null) {
			return;
		}
		GraphCacheRequest graphCacheRequest = new GraphCacheRequest(cacheTypes);
		graphService.clearCache(graphCacheRequest);
	}

	/**
	 * Builds a reverse index: each entity maps to the set of every path containing it, and sets
	 * are created on first use.
	 */
	public static <T extends SearchResultGraphEntity> void addMappingFromEntityToPath(Set<T> pathEntities,
			SearchResultGraphPath path, Map<T, Set<SearchResultGraphPath>> entityToPath) {
		for (T pathEntity : pathEntities) {
			entityToPath.computeIfAbsent(pathEntity, k -> new HashSet<>()).add(path);
		}
	}

	/**
	 * Groups edges into one path per geid found in their edge infos and then maps every node and
	 * edge to the paths that hold it. Edges e1 with geids g1 and g2 and e2 with g1 give a path g1
	 * of {e1, e2} and a path g2 of {e1}. Returns null when the graph has no edges; an edge or path
	 * that throws is logged and skipped.
	 */
	public static SearchResultGraphPaths calculateGraphPaths(SearchResultGraph graph) {
		if (MapUtils.isEmpty(graph.getEdges())) {
			log.error("Error, no edges when calculating paths");
			return null;
		}
		Map<String, SearchResultGraphPath> geidToPath = new HashMap<>();

		Collection<SearchResultGraphEdge> edges = graph.getEdges().values();
		for (SearchResultGraphEdge edge : edges) {
			try {
				Collection<String> geids = ((GraphEdgeData) edge.getData()).getEdgeInfos().keySet();
				if (CollectionUtils.isEmpty(geids)) {
					continue;
				}
				for (String geid : geids) {
					geidToPath.putIfAbsent(geid, new SearchResultGraphPath());
					geidToPath.get(geid).addNode(edge.getSource()).addNode(edge.getTarget()).addEdge(edge);
				}
			} catch (Exception e) {
				log.error("Error creating path for edge " + edge, e);
			}
		}

		Map<SearchResultGraphNode, Set<SearchResultGraphPath>> nodeToPath = new HashMap<>();
		Map<SearchResultGraphEdge, Set<SearchResultGraphPath>> edgeToPath = new HashMap<>();

		for (SearchResultGraphPath path : geidToPath.values()) {
			try {
				addMappingFromEntityToPath(path.getNodes(), path, nodeToPath);
				addMappingFromEntityToPath(path.getEdges(), path, edgeToPath);
			} catch (Exception e) {
				log.error("Error filling node and edge data from a path ", e);
			}
		}
		return new SearchResultGraphPaths(nodeToPath, edgeToPath);
	}

	/**
	 * Moves each listed node's edges onto a new "other" node of the given type and removes the
	 * node. Edges from one neighbor to several grouped nodes merge into a single edge to the
	 * "other" node.
	 */
	public static SearchResultGraphNode groupNodesUnderOtherNode(SearchResultGraph graph,
			String selectedNodeType,
			List<String> nodeIdsToInsertUnderOther) {
		SearchResultGraphNode otherNode = SearchResultGraphNode.createNodeOther(selectedNodeType);
		graph.addNode(otherNode);

		// move the edges of each grouped node to the "other" node
		for (String nodeIdToInsertUnderOther : nodeIdsToInsertUnderOther) {
			SearchResultGraphNode<?> nodeToRemove = graph.getNode(nodeIdToInsertUnderOther);
			Set<String> incomingEdgeIds = nodeToRemove.getIncomingEdges();
			Set<String> outgoingEdgeIds = nodeToRemove.getOutgoingEdges();

			remapEdgeAndUpdateIfNeeded(incomingEdgeIds, otherNode, true, graph);
			remapEdgeAndUpdateIfNeeded(outgoingEdgeIds, otherNode, false, graph);
			
			// The node is removed with the graph's own removeNode, not removeNode from this class,
			// because its edges have already been moved.
			graph.removeNode(nodeIdToInsertUnderOther);
		}

		return otherNode;	
	}
	
	public static void logGraphDebugMsg(String format, Object... args) {
		String msg = String.format(format, args);
		logGraphDebugMsg(msg);
	}
	/**
	 * The two outputs are independent: the log line needs both the configuration flag and debug
	 * level, and the console print depends only on the manager flag.
	 */
	public static void logGraphDebugMsg(String msg) {
		if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.print.debug.msg", false)
				&& log.isDebugEnabled()) {
			log.debug("Graph debug: " + msg);
		}
		if (GraphManager.GRAPH_PRINT_TO_CONSOLE) {
			System.out.println(msg);
		}
	}
	/**
	 * Prints the one-day slot holding a fixed timestamp.
	 */
	public static void main(String[] args) {
		System.out.println(getTimeSlotRange(1557052800000l, 86400000L));
	}

	private static void testGetTimeSlotsForRange() {
		TimeRange timeRange = TimeRange.of(1557003600000l, 1557086400000l);
		getTimeSlotsForRange(timeRange);
	}

	private static void testMergeWithIdenticalNodes() {
		testGraphMerge("n1");
	}

	private static void testMergeWithDifferentNodes() {
		testGraphMerge(null);
	}

	/**
	 * Builds two example graphs, merges the second into the first, and checks that no node id or
	 * edge id from either survives missing. The id sets are read before the merge.
	 */
	private static void testGraphMerge(String nodeId) {
		Graph<GraphNode, GraphEdge> graph1 = createQueryGraphForFetchRequestExample(nodeId);
		Graph<GraphNode, GraphEdge> graph2 = createQueryGraphForFetchRequestExample(nodeId);

		Set<String> g1NodeIds = CommonGraphUtil.getNodeIdsToNodes(graph1).keySet();
		Set<String> g2NodeIds = CommonGraphUtil.getNodeIdsToNodes(graph2).keySet();
		Set<String> g1EdgeIds = graph1.getEdges().keySet();
		Set<String> g12dgeIds = graph2.getEdges().keySet();
		CommonGraphUtil.mergeGraph(graph1, graph2);

		Set<String> allNodeIds = CommonGraphUtil.getNodeIdsToNodes(graph1).keySet();
		checkMissingIdsAfterMerge(g1NodeIds, g2NodeIds, allNodeIds, "node");

		Set<String> allEdgeIds = graph1.getEdges().keySet();
		checkMissingIdsAfterMerge(g1EdgeIds, g12dgeIds, allEdgeIds, "edge");

		System.out.println("finished");

	}

	private static void checkMissingIdsAfterMerge(Set<String> g1Ids, Set<String> g2Ids, Set<String> afterMergeIds,
			String msgPrefix) {
		List<String> missingG1Ids = getMissingIds(g1Ids, afterMergeIds, "g1 " + msgPrefix);
		List<String> missingG2Ids = getMissingIds(g2Ids, afterMergeIds, "g2 " + msgPrefix);
		// The check runs only when assertions are enabled; missing ids are printed either way by
		// getMissingIds.
		assert missingG1Ids.isEmpty() && missingG2Ids.isEmpty();
	}

	/**
	 * Returns the ids absent after the merge, printing each one with the given prefix.
	 */
	private static List<String> getMissingIds(Set<String> graphIds, Set<String> afterMergeIds, String msgPrefix) {
		return graphIds
				.stream()
				.filter(nodeId -> !afterMergeIds.contains(nodeId))
				.peek(nodeId -> System.out.println(msgPrefix + " missing: " + nodeId))
				.collect(Collectors.toList());
	}
}
//@formatter:on
