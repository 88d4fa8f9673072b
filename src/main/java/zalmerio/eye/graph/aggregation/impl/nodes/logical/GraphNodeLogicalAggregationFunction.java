/*
 * Expands one aggregated node of a search-result graph into finer aggregated nodes and reconnects
 * them to their neighbours. The expand method chains filter nodes into a query graph, merges it
 * with the filter graphs and fetches the matching subgraph. It then sorts the fetched nodes into
 * before, expanded and after levels stored on the request, and has the subclass add the new
 * aggregated nodes. Finally it links those nodes to the incoming and outgoing aggregated nodes
 * through the fetched edges. Subclasses supply node creation, query filters and UI properties, and
 * can override the matching and query-building steps.
 */
package zalmerio.eye.graph.aggregation.impl.nodes.logical;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.redisgraph.ZalmerioGraph;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.aggregation.GraphAggregationFunction;
import zalmerio.eye.graph.aggregation.GraphAggregationFunctionsFactory;
import zalmerio.eye.graph.aggregation.GraphAggregationInfo;
import zalmerio.eye.graph.aggregation.GraphMergingRequest;
import zalmerio.eye.graph.aggregation.GraphNodeCollapseRequest;
import zalmerio.eye.graph.aggregation.GraphNodeExpandRequest;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;

public abstract class GraphNodeLogicalAggregationFunction<AggKeyType> extends GraphAggregationFunction {

  public static final String INCLUDE_IN_QUERY_GRAPH_PROPERTY = "includeInQueryGraph";
  /**
   * Read once, when the class is initialised; -1 is the fallback handed to the property lookup
   * when the key is absent. Being non-final, it can be reassigned at runtime.
   */
  public static int MAX_NUM_OF_CHILDREN =
      Configuration.getInstance()
          .getPropertiesManager()
          .getPropertyAsInt("graph.ui.max.number.of.child.nodes", -1);

  protected GraphNodeLogicalAggregationFunction() {}

  /**
   * Called by expand after the request already holds the level maps and the fetched graph. A null
   * return makes expand skip all edge attachment.
   */
  public abstract Collection<SearchResultGraphNode<AggKeyType>> addNewNodesIntoGraph(
      GraphNodeExpandRequest<AggKeyType> expandRequest, SearchResultGraph searchResultGraph)
      throws Exception;

  /**
   * Adds to graphNode the filter conditions that select the nodes in expandNodes.
   * addNodeToQueryGraph calls it on the function that the factory returns for the first node of
   * the set.
   */
  public abstract void addNodeFilters(
      GraphNode graphNode,
      Set<SearchResultGraphNode<AggKeyType>> expandNodes,
      Collection<GraphStructureProperty> graphStructureProperties);

  /**
   * Called from updateAggregationInfo after the aggregation key and class are stored on the node
   * data.
   */
  protected abstract void updateAggPropertiesForUI(
      GraphNodeData<AggKeyType> searchResultGraphNodeData,
      String propertyNameInUI,
      AggKeyType aggKey);

  public void expand(
      GraphNodeExpandRequest<AggKeyType> expandRequest, SearchResultGraph searchResultGraph)
      throws Exception {

    // The query graph is a chain of filter nodes: incoming nodes, then the node being expanded,
    // then outgoing nodes.
    Graph<GraphNode, GraphEdge> queryGraph =
        this.createQueryGraph(expandRequest.getNodeToExpand(), expandRequest);
    GraphMergingRequest mergeReq = new GraphMergingRequest(queryGraph, expandRequest);
    // merge the query and filter  graphs
    GraphUtil.mergeQueryAndFilterGraphs(mergeReq);
    // fetch from Graph
    String graphName = expandRequest.getGraphName();
    String propertyToFilterAsPath = expandRequest.getPropertyToFilterAsPath();
    TimeRange timeRange = expandRequest.getTimeRange();
    GraphQueryResponse<GraphNode, GraphEdge> fetchResponse =
        GraphUtil.fetch(graphName, queryGraph, propertyToFilterAsPath, timeRange);
    // after receiving the fetch result from Graph need to update the initial levels
    Graph<GraphNode, GraphEdge> graphResult = fetchResponse.getGraph();
    // The fetched root's children are the first fetched level; the expand case decides whether
    // they are incoming nodes or already the expanded nodes.
    GraphNode rootNode = graphResult.getRoot();
    Map<String, GraphNode> children = rootNode.getChildren();

    // Must run before addNewNodesIntoGraph and attachGraphLevels, since the attach calls below
    // read the before and expanded level maps that this fills in.
    this.initializeRequestWithLevels(expandRequest.getExpandCase(), children, expandRequest);

    // set graph result for after fetch receiving
    expandRequest.setOpenedGraphResult(graphResult);

    // add the new aggregated nodes into the graph
    Collection<SearchResultGraphNode<AggKeyType>> addedLogicalAggNodes;
    addedLogicalAggNodes = this.addNewNodesIntoGraph(expandRequest, searchResultGraph);

    // The first call links incoming aggregated nodes to the new nodes, starting from the
    // level-before graph nodes. The second links the new nodes to outgoing aggregated nodes,
    // starting from the expanded-level graph nodes. In ONLY_OUTGOING the level-before map is
    // empty, so the first call adds nothing.
    if (addedLogicalAggNodes != null) {
      // connect the incoming nodes to the added nodes
      this.attachGraphLevels(
          searchResultGraph,
          expandRequest.getLevelBeforeNodes().values(),
          expandRequest.getIncomingNodes(),
          addedLogicalAggNodes,
          expandRequest.getOpenedGraphResult(),
          expandRequest.getSupportedNodePropertiesInfo(),
          expandRequest.getLogType(),
          true);

      // connect the added nodes to the outgoing nodes
      this.attachGraphLevels(
          searchResultGraph,
          expandRequest.getExpandLevelNodes().values(),
          addedLogicalAggNodes,
          expandRequest.getOutgoingNodes(),
          expandRequest.getOpenedGraphResult(),
          expandRequest.getSupportedNodePropertiesInfo(),
          expandRequest.getLogType(),
          false);
    }
  }

  public void collapse(
      GraphNodeCollapseRequest<AggKeyType> collapseRequest, SearchResultGraph searchResultGraph) {
    String msg = "collapse is not implemented";
    System.out.println(msg);
    if (log.isDebugEnabled()) {
      log.debug(msg);
    }
  }

  /**
   * Example: incoming {A}, no outgoing nodes. First A's filter is added with connectToPrevious
   * false. Then the expanded node's filter is added after it with connectToPrevious true. The
   * result is a two-filter chain.
   */
  protected Graph<GraphNode, GraphEdge> createQueryGraph(
      SearchResultGraphNode<AggKeyType> aggregatedNode,
      GraphNodeExpandRequest<AggKeyType> expandRequest) {
    GraphStructuresManager mngr = GraphStructuresManager.getInstance();
    Graph<GraphNode, GraphEdge> queryGraph = (Graph) new ZalmerioGraph();

    GraphNode rootNode = queryGraph.getRoot();
    GraphNode nextLevelNode = rootNode;
    boolean connectToPrevious = false;
    Set<SearchResultGraphNode<AggKeyType>> incomingNodes = expandRequest.getIncomingNodes();
    boolean hasIncomingNodes = !incomingNodes.isEmpty();

    if (hasIncomingNodes) {
      nextLevelNode =
          this.addNodeToQueryGraph(
              expandRequest, queryGraph, nextLevelNode, mngr, incomingNodes, connectToPrevious);
    }

    // Without incoming nodes, the expanded node's filter is the first in the chain and is added
    // with connectToPrevious false.
    connectToPrevious = hasIncomingNodes;

    // The returned filter node becomes the node that the outgoing filter is attached after.
    nextLevelNode =
        this.addNodeToQueryGraph(
            expandRequest,
            queryGraph,
            nextLevelNode,
            mngr,
            Collections.singleton(aggregatedNode),
            connectToPrevious);

    Set<SearchResultGraphNode<AggKeyType>> outgoingNodes = expandRequest.getOutgoingNodes();
    boolean hasOutGoingNodes = !outgoingNodes.isEmpty();

    if (hasOutGoingNodes) {
      // Always true inside this branch.
      connectToPrevious = hasOutGoingNodes;
      this.addNodeToQueryGraph(
          expandRequest, queryGraph, nextLevelNode, mngr, outgoingNodes, connectToPrevious);
    }
    return queryGraph;
  }

  /**
   * Precondition: aggregatedNodes is non-empty, because only its first element is read. That node
   * supplies the filter type, the structure node and the aggregation function for the whole set,
   * so all nodes in the set are treated as one type. createQueryGraph only passes non-empty sets.
   */
  protected GraphNode addNodeToQueryGraph(
      GraphNodeExpandRequest<AggKeyType> mergeReq,
      Graph<GraphNode, GraphEdge> queryGraph,
      GraphNode nextLevelNode,
      GraphStructuresManager mngr,
      Set<SearchResultGraphNode<AggKeyType>> aggregatedNodes,
      boolean connectToPrevious) {
    String logType = mergeReq.getLogType();
    SearchResultGraphNode aggregatedNode = aggregatedNodes.iterator().next();
    String nodeType = aggregatedNode.getType();
    GraphNode filterNode = GraphUtil.createGraphFilterNodeWithType(nodeType);
    GraphStructureNode graphStructureNode = mngr.getGraphStructureNode(logType, nodeType);
    // the aggregation function responsible for filtering the nodes
    GraphNodeLogicalAggregationFunction nodeAggFunction =
        GraphAggregationFunctionsFactory.getLogicalAggregateFunctionByAggregatedNode(
            aggregatedNode, logType);
    // The filtering function is looked up from the aggregated node and log type, so it can be a
    // different subclass than this one.
    nodeAggFunction.addNodeFilters(filterNode, aggregatedNodes, graphStructureNode.getProperties().values());
    GraphUtil.addFilterNodeToGraph(queryGraph, nextLevelNode, filterNode, connectToPrevious);
    // Returning the new filter node lets the caller chain the next filter after it.
    nextLevelNode = filterNode;
    return nextLevelNode;
  }


  /**
   * A node without data gets a fresh GraphNodeData, which is set on the node.
   */
  protected void updateAggregationInfo(
      SearchResultGraphNode<AggKeyType> searchResultGraphNode,
      GraphStructureProperty graphStructureProperty,
      AggKeyType aggKey) {
    GraphNodeData<AggKeyType> searchResultGraphNodeData =
        searchResultGraphNode.getData();
    if (searchResultGraphNodeData == null) {
      searchResultGraphNodeData = new GraphNodeData();
      searchResultGraphNode.setData(searchResultGraphNodeData);
    }

    GraphAggregationInfo<AggKeyType> aggregationInfo =
        searchResultGraphNodeData.getAggregationInfo();
    aggregationInfo.setAggregationKey(aggKey);
    // getClass() records the runtime subclass name, not this abstract class.
    aggregationInfo.setAggregationClass(this.getClass().getName());
    // any specific information for UI
    this.updateAggPropertiesForUI(
        searchResultGraphNodeData, graphStructureProperty.getPropertyNameInUI(), aggKey);
  }

  /**
   * Within one call, each source graph node is matched to an aggregated node in
   * aggregatedSourceNodes. Each of its children, reached by edge id, is matched in
   * aggregatedTargetNodes, and the fetched edge is added or updated between the two matches.
   * isBefore picks the rule: when true, sources are matched as neighbours through their own
   * aggregation function, and targets through this function's isNodeInAggregateCriteria. When
   * false, the two rules swap.
   */
  protected void attachGraphLevels(
      SearchResultGraph searchResultGraph,
      Collection<GraphNode> nodesWhichAreSources,
      Collection<SearchResultGraphNode<AggKeyType>> aggregatedSourceNodes,
      Collection<SearchResultGraphNode<AggKeyType>> aggregatedTargetNodes,
      Graph<GraphNode, GraphEdge> openedGraph,
      List<GraphStructureProperty> supportedNodeProperties,
      String logType,
      boolean isBefore) {
    // One cache per call, keyed by graph node id and shared by source and target lookups. An id
    // matched once keeps its first match for the rest of the call.
    Map<String, SearchResultGraphNode> mapNodeIdToPerCriteriaAggregatyedNode = new HashMap<>();
    SearchResultGraphNode from = null;
    SearchResultGraphNode to = null;

    for (GraphNode node : nodesWhichAreSources) {
      from =
          this.findGroupedNode(
              node,
              aggregatedSourceNodes,
              isBefore,
              mapNodeIdToPerCriteriaAggregatyedNode,
              logType,
              supportedNodeProperties);

      Map<String, GraphNode> children = node.getChildren();
      for (Map.Entry<String, GraphNode> entry : children.entrySet()) {
        String edgeId = entry.getKey();
        GraphNode value = entry.getValue();
        to =
            this.findGroupedNode(
                value,
                aggregatedTargetNodes,
                !isBefore,
                mapNodeIdToPerCriteriaAggregatyedNode,
                logType,
                supportedNodeProperties);

        // Children maps are keyed by edge id, so the key also finds the edge in the fetched
        // graph's edge map.
        GraphEdge graphEdge = openedGraph.getEdges().get(edgeId);
        GraphUtil.addEdgeIfNeededAndUpdateIt(from, to, graphEdge, searchResultGraph);
      }
    }
  }

  /**
   * Returns the first aggregated node, in collection iteration order, whose criteria accept the
   * graph node. Only hits are cached, so a node with no match is searched again each time and
   * yields null.
   */
  private SearchResultGraphNode findGroupedNode(
      GraphNode neighBourFromOpenendedGraph,
      Collection<SearchResultGraphNode<AggKeyType>> groupedNode,
      boolean isBefore,
      Map<String, SearchResultGraphNode> mapNodeIdToPerCriteriaAggregatyedNode,
      String logType,
      List<GraphStructureProperty> supportedNodeProperties) {
    if (!mapNodeIdToPerCriteriaAggregatyedNode.containsKey(neighBourFromOpenendedGraph.getId())) {
      for (SearchResultGraphNode<AggKeyType> agSearchResultGraphNode : groupedNode) {
        if (this.isInCriteria(
            neighBourFromOpenendedGraph,
            agSearchResultGraphNode,
            supportedNodeProperties,
            logType,
            isBefore)) {
          mapNodeIdToPerCriteriaAggregatyedNode.put(
              neighBourFromOpenendedGraph.getId(), agSearchResultGraphNode);
          break;
        }
      }
    }

    return mapNodeIdToPerCriteriaAggregatyedNode.get(neighBourFromOpenendedGraph.getId());
  }

  private boolean isInCriteria(
      GraphNode neighbourFromOpenenGraph,
      SearchResultGraphNode<AggKeyType> aggregatedNode,
      List<GraphStructureProperty> supportedNodeProperties,
      String logType,
      boolean isNeighbour) {
    boolean isFound = false;

    // The flag is true for the neighbour side, which is judged by the aggregated node's own
    // function and structure properties. Otherwise this function judges the node, using the
    // request's supported properties.
    if (isNeighbour) {
      isFound = this.isNeighborInAggregateCriteria(neighbourFromOpenenGraph, aggregatedNode, logType);
    } else {
      isFound = this.isNodeInAggregateCriteria(neighbourFromOpenenGraph, aggregatedNode, supportedNodeProperties);
    }
    return isFound;
  }

  /**
   * Appends the stored not-equals values for the property's UI name to the caller's list. A
   * missing or empty entry adds nothing. Values already in the list are not deduplicated.
   */
  protected void updateNotEquals(
      GraphNodeData<AggKeyType> resultGraphNodeData,
      GraphStructureProperty graphStructureProperty,
      List<String> notEquals) {
    Collection<String> nodeNotEqualsValues =
        resultGraphNodeData.getNotEqualsMap().get(graphStructureProperty.getPropertyNameInUI());
    if (CollectionUtils.isNotEmpty(nodeNotEqualsValues)) {
      notEquals.addAll(nodeNotEqualsValues);
    }
  }

  /**
   * Delegates to the function the factory returns for the aggregated node, so a neighbour of
   * another kind is judged by its own rules. If no function is found, the neighbour does not
   * match.
   */
  protected boolean isNeighborInAggregateCriteria(
      GraphNode graphNodeFromOpenedGraph,
      SearchResultGraphNode<AggKeyType> aggregatedNode,
      String logType) {
    boolean result = false;
    GraphNodeLogicalAggregationFunction<AggKeyType> nodeAggFunction =
        GraphAggregationFunctionsFactory.getLogicalAggregateFunctionByAggregatedNode(
            aggregatedNode, logType);
    GraphStructuresManager mngr = GraphStructuresManager.getInstance();
    GraphStructureNode graphStructureNode =
        mngr.getGraphStructureNode(logType, aggregatedNode.getType());

    // The structure node is looked up even when no function is found, but its properties are only
    // used here.
    if (nodeAggFunction != null) {
      result =
          nodeAggFunction.isNodeInAggregateCriteria(
              graphNodeFromOpenedGraph, aggregatedNode, graphStructureNode.getProperties().values());
    }
    return result;
  }

  /**
   * Copies graph values into node data under their UI names. For example, an Integer 42 is stored
   * as "42". Null and non-string, non-number values are skipped.
   */
  protected void updateNodeDataWithDataFromGraph(
      GraphNodeData<?> aggregatedNodeData,
      GraphNode graphNode,
      Collection<GraphStructureProperty> supportedNodePropertiesInfoAll) {
    for (GraphStructureProperty graphStructureProperty : supportedNodePropertiesInfoAll) {
      String propertyNameInUI = graphStructureProperty.getPropertyNameInUI();
      // Properties without a UI name have no place in the node data and are skipped.
      if (propertyNameInUI == null) {
        continue;
      }

      Object value = graphNode.getValue(graphStructureProperty.getPropertyNameInGraph());
      if (value instanceof String) {
        aggregatedNodeData.addProperty(propertyNameInUI, ((String) value));
      } else if (value instanceof Number) {
        aggregatedNodeData.addProperty(propertyNameInUI, String.valueOf(value));
      }
    }
  }

  /**
   * TOP_LEVEL accepts every graph node, so in findGroupedNode a TOP_LEVEL node earlier in the
   * collection captures all candidates. LEAF accepts only the graph node with the same id. Nodes
   * with no data or any other state never match.
   */
  protected boolean isNodeInAggregateCriteria(
      GraphNode graphNodeFromOpenedGraph,
      SearchResultGraphNode<AggKeyType> aggregatedNode,
      Collection<GraphStructureProperty> supportedNodeProperties) {
    GraphNodeData<AggKeyType> aggregatedNodeData =
        aggregatedNode.getData();
    if (aggregatedNodeData == null) {
      return false;
    }
    NodeGroupingState nodeGroupingState = aggregatedNodeData.getNodeGroupingState();
    if (NodeGroupingState.TOP_LEVEL == nodeGroupingState) {
      return true;
    } else if (NodeGroupingState.LEAF == nodeGroupingState) {
      return aggregatedNode.getId().equals(graphNodeFromOpenedGraph.getId());
    }
    return false;
  }

  /**
   * Turns the fetched tree into per-level maps and edge-id maps on the request. Other or null
   * expand cases leave every map empty, but empty maps are still set.
   */
  private void initializeRequestWithLevels(
      UISearchGraphDataResult.ExpandCase expandCase,
      Map<String, GraphNode> rootChildren,
      GraphNodeExpandRequest graphNodeExpandRequest) {
    Map<String, GraphNode> levelBeforeNodes = new HashMap<>();
    Map<String, GraphNode> expandedLevelNodes = new HashMap<>();
    Map<String, GraphNode> levelAfterNodes = new HashMap<>();
    Map<String, String> edgeIdsToExpandedNodeIds = new HashMap<>();
    Map<String, String> edgeIdsToAfterNodeIds = new HashMap<>();
    Set<String> visitedNodeIds = new HashSet<>();

    // For the incoming cases, the root's children are the level-before nodes, their children are
    // the expanded nodes and, for INCOMING_OUTGOING, the grandchildren are the after nodes.
    if (expandCase == UISearchGraphDataResult.ExpandCase.ONLY_INCOMING
        || expandCase == UISearchGraphDataResult.ExpandCase.INCOMING_OUTGOING) {

      //add to a set because the node could be mapped to different incoming nodes
      for (GraphNode levelBeforeNode : rootChildren.values()) {
        levelBeforeNodes.put(levelBeforeNode.getId(), levelBeforeNode);
        // One visited set serves both levels. A repeated id is still put into the map but its
        // children are scanned only once.
        boolean isLevelBeforeVisited = !visitedNodeIds.add(levelBeforeNode.getId());
        if (isLevelBeforeVisited) {
          //nothing to do here
          continue;
        }
        for (Map.Entry<String, GraphNode> entry : levelBeforeNode.getChildren().entrySet()) {
          String edgeIdToExpandedNode = entry.getKey();
          GraphNode expandedNode = entry.getValue();
          edgeIdsToExpandedNodeIds.put(edgeIdToExpandedNode, expandedNode.getId());
          expandedLevelNodes.put(expandedNode.getId(), expandedNode);
          // The edge id and node are recorded before the visited check, so every edge into an
          // expanded node is mapped even if that node was seen before.
          boolean isExpandedVisited = !visitedNodeIds.add(expandedNode.getId());
          if (isExpandedVisited) {
            //nothing to do here
            continue;
          }
          if (expandCase == UISearchGraphDataResult.ExpandCase.INCOMING_OUTGOING) {
            for (Map.Entry<String, GraphNode> e : expandedNode.getChildren().entrySet()) {
              String edgeIdToAfterNode = e.getKey();
              GraphNode afterNode = e.getValue();
              edgeIdsToAfterNodeIds.put(edgeIdToAfterNode, afterNode.getId());
              levelAfterNodes.put(afterNode.getId(), afterNode);
            }
          }
        }
      }
    } else if (expandCase == UISearchGraphDataResult.ExpandCase.ONLY_OUTGOING) {
      // Here the root's children are already the expanded nodes, with no visited set; repeated ids
      // overwrite the same map entries.
      for (GraphNode expandedNode : rootChildren.values()) {
        expandedLevelNodes.put(expandedNode.getId(), expandedNode);
        expandedNode
            .getChildren()
            .forEach(
                (edgeIdToAfterNode, afterNode) -> {
                  edgeIdsToAfterNodeIds.put(edgeIdToAfterNode, afterNode.getId());
                  levelAfterNodes.put(afterNode.getId(), afterNode);
                });
      }
    }

    graphNodeExpandRequest.setLevelBeforeNodes(levelBeforeNodes);
    graphNodeExpandRequest.setExpandLevelNodes(expandedLevelNodes);
    graphNodeExpandRequest.setLevelAfterNodes(levelAfterNodes);
    graphNodeExpandRequest.setEdgeIdsToExpanedNodeIds(edgeIdsToExpandedNodeIds);
    graphNodeExpandRequest.setEdgeIdsToAfterNodeIds(edgeIdsToAfterNodeIds);
  }

  public static void main(String[] args) {
    System.out.println();
  }
}
