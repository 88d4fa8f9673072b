/*
 * Turns a search result graph into chart nodes and edges and keeps them in insertion-ordered maps.
 * Nodes are keyed by their own key, and edges by "source@XPLG@target". Building and registering
 * are separate steps: callers make objects with createNode, toGraphChartNode or toChartDataEdge,
 * then pass them to addNode or addEdge. Both converters read the result's graph paths to collect
 * the ids of every path through the entity. Node conversion also reads edge data from the result's
 * graph to count passing events.
 */
package zalmerio.eye.site.ui.charts.view.data.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.graph.aggregation.GraphAggregationFunctionsFactory;
import zalmerio.eye.graph.aggregation.GraphEdgeVisualAggregateRequest;
import zalmerio.eye.graph.aggregation.impl.edges.visual.GraphEdgeVisualAggregationFunction;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.graph.pojos.GraphEdgeInfo;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.aggregation.GraphStructureAggregation;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEntity;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPath;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPaths;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartData;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;
import zalmerio.eye.util.StringUtil;

public class GraphChartData extends ZalmeRioChartData {
	
	protected Logger log = Logger.getLogger(GraphChartData.class);
	
	/**
	 * Joins the two endpoint keys into an edge key; source "a" and target "b" give "a@XPLG@b".
	 */
	public static final String EDGE_SEPARATOR = "@XPLG@";
	
	/**
	 * Key and name of the placeholder node returned by getEmptyNode.
	 */
	public static final String UNKNOWN_NAME_KEY = "XPLG_UNKNOWN";
	public static final String UNKNOWN_NAME = "Unknown";

	/**
	 * LinkedHashMap keeps insertion order, so getNodesList returns nodes in the order of the
	 * indexes addNode assigns.
	 */
	protected Map<String, GraphChartNode> nodes = new LinkedHashMap<String, GraphChartNode>();
	protected Map<String, GraphChartEdge> edges = new LinkedHashMap<String, GraphChartEdge>();
	
	protected SearchResultGraph graph;

	protected UISearchGraphDataResult uiSearchGraphDataResult;
	
	/**
	 * The result must be non-null, and its graph is kept for the edge lookups in
	 * getNumOfPassingEvents.
	 */
	public GraphChartData( UISearchGraphDataResult uiSearchGraphDataResult ) {
		this.uiSearchGraphDataResult = uiSearchGraphDataResult;
		this.graph = uiSearchGraphDataResult.getGraph();
	}
	
	/**
	 * The index is the map size before the put, so the first node gets 0 and the second 1. A
	 * repeated key replaces the stored node and keeps its old map position, while the new node
	 * still gets the current size as its index.
	 */
	public void addNode( GraphChartNode node ){
		if( node == null || node.getKey() == null ){
			return;
		}
		int nodeCount = nodes.size();
		node.setIndex(nodeCount);
		this.nodes.put(node.getKey(), node);
	}
	
	public GraphChartNode getNode( String key ){
		return nodes.get(key);
	}
	
	/**
	 * An empty name yields the placeholder node; otherwise the name serves as both key and name.
	 * The node is not added to the map.
	 */
	public GraphChartNode createNode( String name ){
		if( StringUtil.isEmpty(name) ){
			return getEmptyNode();
		}
		
		GraphChartNode node = new GraphChartNode();
		node.setKey( name );
		node.setName( name );
		
		return node;
	}
	
	/**
	 * Adds the id of every node and edge on every path that contains the entity; with no such
	 * paths, nothing is added.
	 */
	private void setPathInternalIds(GraphChartEntity graphChartEntity, SearchResultGraphEntity<?, ?> searchResultGraphEntity) {
		SearchResultGraphPaths graphPaths = uiSearchGraphDataResult.getGraphPaths();
		Set<SearchResultGraphPath> searchResultGraphPaths = graphPaths.getPathsForEntity(searchResultGraphEntity);
		
		if(CollectionUtils.isEmpty(searchResultGraphPaths)) {
			return;
		}
		
		for (SearchResultGraphPath searchResultGraphPath : searchResultGraphPaths) {
			for (SearchResultGraphNode node : searchResultGraphPath.getNodes()) {
				graphChartEntity.addInternalId(node.getId());
			}
			
			for (SearchResultGraphEdge edge : searchResultGraphPath.getEdges()) {
				graphChartEntity.addInternalId(edge.getId());
			}
		}
	}
	
	/**
	 * Key and internal id are both the search node id, and node.getData() must be a GraphNodeData.
	 * The grouped-node count is set only for non-LEAF nodes, so leaves keep 0. Only properties
	 * with a non-null value are kept, each as a one-element list: names ["host","ip"] with only
	 * host set give {"host":["h1"]}.
	 */
	public GraphChartNode toGraphChartNode(SearchResultGraphNode<?> node, List<String> propertyNamesForUI) {
		GraphChartNode graphChartNode = new GraphChartNode();
		graphChartNode.setType(node.getType());
		graphChartNode.setKey( node.getId() );
		graphChartNode.setInternalId( node.getId() );
		setPathInternalIds(graphChartNode, node);
		
		GraphNodeData<?> graphNodeData = (GraphNodeData<?>) node.getData();
		graphChartNode.setGroupingState( graphNodeData.getNodeGroupingState() );
		
		boolean isGrouped = graphNodeData.getNodeGroupingState() != NodeGroupingState.LEAF;
		if (isGrouped) {
			graphChartNode.setNumOfGroupedNodes( graphNodeData.getNumOfGroupedNodes() );
		}
		
		updateNumOfPassingNodes(graphChartNode, node);
		
		Map<String, List<String>> propertiesForUI = new HashMap<String, List<String>>();
		for (String propertyName : propertyNamesForUI) {
			String value = graphNodeData.getProperties().get(propertyName);
			if (value == null) {
				continue;
			}
			
			propertiesForUI.put(propertyName, Collections.singletonList(value));
		}
		
		graphChartNode.setPropertiesForUI(propertiesForUI);
		graphChartNode.setSelected(((GraphNodeData<?>) node.getData()).isSelected());
		
		return graphChartNode;
	}
	
	/**
	 * Ends as -1 when the node has neither incoming nor outgoing edges.
	 */
	private void updateNumOfPassingNodes(GraphChartNode graphChartNode, 
			SearchResultGraphNode<?> node) {
		
		// falls back to the outgoing edges when the node has no incoming ones
		int numOfPassingEvents = getNumOfPassingEvents(node.getIncomingEdges());
		if (numOfPassingEvents < 0) {
			numOfPassingEvents = getNumOfPassingEvents(node.getOutgoingEdges());
		}
		graphChartNode.setNumOfPassingEvents(numOfPassingEvents); 
	} 
	
	/**
	 * Returns -1 for a null or empty set, so "no edges" stays apart from edges that sum to 0.
	 * Otherwise it adds every edge info count of each edge; two edges with counts 3 and 4+1 give
	 * 8. Each key must resolve to an edge in the graph.
	 */
	private int getNumOfPassingEvents(Set<String> neighborEdgesKeys) {
		int numOfPassingEvents = -1;
		if (CollectionUtils.isNotEmpty(neighborEdgesKeys)) {
			numOfPassingEvents = 0;
			for (String neighborEdgeKey : neighborEdgesKeys) {
				SearchResultGraphEdge edge = graph.getEdge(neighborEdgeKey);
				GraphEdgeData<?> data = (GraphEdgeData<?>) edge.getData();
				
				for (GraphEdgeInfo edgeInfo : data.getEdgeInfos().values()) {
					numOfPassingEvents += edgeInfo.getCnt();
				}
			}
		}
		
		return numOfPassingEvents;
	}
	
	public GraphChartNode getEmptyNode(){
		GraphChartNode node = new GraphChartNode();
		node.setKey( UNKNOWN_NAME_KEY );
		node.setName( UNKNOWN_NAME );
		
		return node;
	}
	
	/**
	 * The key comes from the endpoint keys, so a second edge between the same ordered pair
	 * replaces the first.
	 */
	public void addEdge( GraphChartEdge edge ){
		if( edge == null || edge.getKey() == null ){
			return;
		}
		this.edges.put(edge.getKey(), edge);
	}
	
	/**
	 * Returns null if either endpoint is null. The key is built from the endpoint keys, not from
	 * internalId. The visual aggregation is chosen by log type and edge type; if that step fails,
	 * the error is logged and the edge is still returned.
	 */
	public GraphChartEdge toChartDataEdge( 
			GraphChartNode source, 
			GraphChartNode target,
			String internalId,
			SearchResultGraphEdge searchResultGraphEdge, String logType) {
		
		if( source == null || target == null ){
			return null;
		}
		
		GraphChartEdge edge = new GraphChartEdge();
		edge.setSourceNode(source);
		edge.setTargetNode(target);
		edge.setType(searchResultGraphEdge.getType());
		edge.setKey( createEdgeKey( source.getKey(), target.getKey() ) );
		edge.setInternalId( internalId );
		setPathInternalIds(edge, searchResultGraphEdge);
		
		try {
			String edgeType = searchResultGraphEdge.getType();
			GraphStructureAggregation edgeVisualAggregation = GraphStructuresManager.getInstance().getDefaultEdgeVisualAggregation(logType, edgeType);
			GraphEdgeVisualAggregationFunction graphEdgeVisualAggregationFunction = GraphAggregationFunctionsFactory.getGraphEdgeVisualAggregationFunction(edgeVisualAggregation);
			GraphEdgeVisualAggregateRequest request = new GraphEdgeVisualAggregateRequest(edge, searchResultGraphEdge, logType);
			graphEdgeVisualAggregationFunction.aggregateEdge(request);
		} catch (Exception e) {
			e.printStackTrace();
			log.error("could not aggregate data on edge", e);
		}
		
		return edge;
	}
	
	public String createEdgeKey( String sourceKey, String targetKey ){
		return String.format("%s%s%s", sourceKey, EDGE_SEPARATOR, targetKey);
	}
	
	/**
	 * String.format never returns null, so the inner check always passes. Order matters: (a, b)
	 * and (b, a) are different keys.
	 */
	public GraphChartEdge getEdge( String source, String target ){
		if( source != null && target != null ){
			String key = createEdgeKey(source, target);
			if( key != null ){
				return edges.get( key );
			}
		}
		
		return null;
	}

	/**
	 * Copies the values, so changing the list leaves the map untouched.
	 */
	public List<GraphChartNode> getNodesList(){
		return new ArrayList<GraphChartNode>(this.nodes.values());
	}
	
	public List<GraphChartEdge> getEdgesList(){
		return new ArrayList<GraphChartEdge>(this.edges.values());
	}
}
