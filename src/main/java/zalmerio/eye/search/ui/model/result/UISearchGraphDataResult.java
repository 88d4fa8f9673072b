package zalmerio.eye.search.ui.model.result;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;
import com.zalmerio.graph.pojos.comms.GraphQueryResponse;
import com.zalmerio.graph.utils.CommonGraphUtil;
import com.zalmerio.redisgraph.ZalmerioGraph;
import com.zalmerio.redisgraph.ZalmerioGraphNode;

import java.io.FileWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SerializationUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.graph.aggregation.GraphAggregationFunctionsFactory;
import zalmerio.eye.graph.aggregation.GraphMergingRequest;
import zalmerio.eye.graph.aggregation.GraphNodeCollapseRequest;
import zalmerio.eye.graph.aggregation.GraphNodeExpandRequest;
import zalmerio.eye.graph.aggregation.impl.nodes.logical.GraphNodeLogicalAggregationFunction;
import zalmerio.eye.graph.enums.NodeGroupingState;
import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.graph.pojos.GraphEdgeInfo;
import zalmerio.eye.graph.pojos.GraphNodeData;
import zalmerio.eye.graph.pojos.UISearchResultInitRequest;
import zalmerio.eye.graph.pojos.aggregation.GraphStructureAggregation;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureEntity;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureNode;
import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraph;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphPaths;
import zalmerio.eye.site.ui.charts.models.graph.GraphChartModel;
import zalmerio.eye.site.ui.charts.view.js.GraphChartsJsZalmeRioChartBuilder;
import zalmerio.eye.site.widgets.data.handler.graph.GraphStructuresManager;

/**
 * Search result that holds an entity graph for the UI and lets single nodes be expanded into their
 * sub-entities or collapsed back. The working graph is changed in place by expand and collapse,
 * while topLevelGraph keeps an independent copy of the starting state.
 */
public class UISearchGraphDataResult extends UISearchDataResult{


    private static final long serialVersionUID = -531472068656719798L;
    
    public final static String NODE_SEPARATOR           = "@XPLG@";
    public final static String EDGE_SEPARATOR           = "__-__";
    public final static String AFTER_NODE_TYPE_SEPARATOR= "_";
    
    public static boolean USE_TIME_IN_UI                 = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.ui.use.timestamp", false);
    public static boolean REMOVE_PROPERTY_NAME_FROM_UI   = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("graph.ui.remove.node.property.name", true);

    public enum ExpandCase{
    	ONLY_OUTGOING,
    	INCOMING_OUTGOING,
    	ONLY_INCOMING
    }

    protected 	       String                       commonGraphName;
    protected          String                       logType;    //logType (= graphStructure type)
    protected          String[]                     topLevelNodeTypes;
    protected          SearchResultGraph            graph;      //full graph with all info (incoming & outgoing edges)
    protected          SearchResultGraph            topLevelGraph;
    protected   Graph<GraphNode,GraphEdge>         filterGraph;
    protected          TimeRange                    timeRange;

    private SearchResultGraphPaths graphPaths;

    public UISearchGraphDataResult(){
        this(new UISearchResultInitRequest(null,null));
    }

    public  UISearchGraphDataResult(UISearchResultInitRequest initRequest){
        this.logType      = initRequest.getLogType();
        this.commonGraphName = GraphStructuresManager.getInstance().getGraphName(this.logType);
        this.filterGraph  = initRequest.getFilterGraph();
        this.timeRange    = initRequest.getTimeRange();

        if(initRequest.isDoInit()) {
            // When an earlier result graph is given, a deep copy is used instead of a fetch, so
            // this result and the earlier one never share node or edge objects.
            if(initRequest.getOldSearchResultGraph() != null){
                //we copy the graph instead of pulling from graph-server
                graph = SerializationUtils.clone(initRequest.getOldSearchResultGraph());
            }else{
                //we pull the graph from graph-server
                updateTopLevelNodeTypes(); //1st update top-level graph

                updateInitialGraphUsingFetchAll();
            }
            
            // The clone lets expand and collapse change graph in place without touching the
            // starting state kept in topLevelGraph.
            topLevelGraph= SerializationUtils.clone(graph);
        }

        // Paths are worked out from whatever graph holds at this point, so they reflect the
        // starting graph and are not recomputed after expand or collapse.
        calculatePaths();
    }

    private void calculatePaths() {
        graphPaths = GraphUtil.calculateGraphPaths(graph);
    }

    /**
     * Load first graph from graph-server
     */
    private void updateInitialGraphUsingFetchAll(){
        //1. get initial graph from graph-server
        Graph<GraphNode, GraphEdge> queryGraphToFetchAll = GraphUtil.getQueryGraphToFetchAll(logType);

        //1a. merge filter with query
        GraphMergingRequest graphMergingRequest = new GraphMergingRequest(queryGraphToFetchAll, getFilterGraph(), this.logType);
        // The merge works on the query graph passed in, so the filter conditions take effect in
        // the fetch below.
        GraphUtil.mergeQueryAndFilterGraphs(graphMergingRequest);

        //2. query the graph server
        GraphQueryResponse<GraphNode, GraphEdge> fetchResponse = GraphUtil.fetch(commonGraphName, queryGraphToFetchAll, "geid", this.timeRange); //what if very heavy Graph...

        //3. construct the initial graph on data-center
        Graph<GraphNode, GraphEdge> allGraph = fetchResponse.getGraph();

        //4. convert graph to searchResultGraph (we need extra fields that are not available in GraphNode, GraphEdge in graph-object
        graph = GraphUtil.convertToSearchResultGraph(allGraph);
    }


    private void updateAndAddTopLevelNodes(){
        updateTopLevelNodeTypes();

        addTopLevelNodesToGraph();
    }

    private void updateTopLevelNodeTypes(){
        if(topLevelNodeTypes == null) {
            topLevelNodeTypes = getTopLevelNodeTypesFromGraphStructure();
        }
    }

    private String[] getTopLevelNodeTypesFromGraphStructure(){
        if(logType == null){
            log.error("can't load top level nodes, no log type specified for UISearchGraphDataResult");
            return null;
        }

        return GraphStructuresManager.getInstance().getGraphNodeTypes(logType);
    }

    /**
     * Add top-level nodes to UiResult-graph (but don't actually query the graph-server to fetch these nodes...)
     */
    private void addTopLevelNodesToGraph(){
        // This starts from an empty graph, so any earlier contents of graph are discarded.
        graph = new  SearchResultGraph();

        //create nodes
        for(int i = 0 ; i < topLevelNodeTypes.length - 1; i++){
            String fromKey = topLevelNodeTypes[i];
            String toKey   = topLevelNodeTypes[i+1];

            // Looking the node up first means the target added in one pass is reused as the source
            // in the next, so each type gets a single node.
            SearchResultGraphNode source = graph.getNode(fromKey);
            if(source == null){
                //node does not exist - create
                source = new SearchResultGraphNode(fromKey, fromKey);
            }

            SearchResultGraphNode target = graph.getNode(toKey);
            if(target == null){
                //node does not exist - create
                target = new SearchResultGraphNode(toKey, toKey);//todo: put real node-id instead of type...
            }

            //set top-level state for nodes
            GraphNodeData sourceNodeData = source.getData();
            if(sourceNodeData != null) {
                sourceNodeData.setNodeGroupingState(NodeGroupingState.TOP_LEVEL);
            }

            GraphNodeData targetNodeData = target.getData();
            if(targetNodeData != null) {
                targetNodeData.setNodeGroupingState(NodeGroupingState.TOP_LEVEL);
            }


            //add to graph
            graph.addNode(source);
            graph.addNode(target);
        }
    }


    /**
     * Builds the top-level graph from counts: one count query for each top-level type, then one
     * for each adjacent pair of types. Any exception stops all remaining counts and is only
     * logged.
     */
    private void updateInitialGraphUsingCount(){
        //1. add to initial graph top-level entity-types
        addTopLevelNodesToGraph();


        try {
            //2. for each top-level node-type, get the count of instances in top-level graph
            for (String type : topLevelNodeTypes) {
                //2a. create query to get the count of instances for top level node
                ZalmerioGraph queryGraph = new ZalmerioGraph();

                GraphNode node1 = CommonGraphUtil.createCountNode(type);
                queryGraph.getRoot().addChild("edgeIdFromRoot", node1);

                //2a. merge filter with query
                GraphMergingRequest graphMergingRequest = new GraphMergingRequest((Graph) queryGraph, getFilterGraph(), this.logType);
                GraphUtil.mergeQueryAndFilterGraphs(graphMergingRequest);
                //once we have merged top level class and filter there's a filtered instance <U/A,S/H/R,L,T>
                //for this top-level class. now we need to mark all other non-Top-level instances as "should not return"
                CommonGraphUtil.getNodeIdsToNodes((Graph) queryGraph).values().stream()
                        .filter(node -> !node.getValueAsString("type").equals(type))
                        .forEach(CommonGraphUtil::markAsDontReturn);

                // The count is overridden only when a filter was merged in. Without a filter the
                // plain count is used.
                boolean overrideCount = (graphMergingRequest.getFilterGraph() != null);

                //2b. now query graph (with count)
                GraphQueryResponse<GraphNode,GraphEdge> graphResponse = GraphUtil.fetch(commonGraphName, (Graph)queryGraph,"geid",overrideCount,timeRange); //what if very heavy Graph...

                //2c. now extract the count value from the query graph results
                Graph<GraphNode,GraphEdge> responseGraph = graphResponse.getGraph();
                Integer count = GraphUtil.extractCountFromNode(responseGraph);

                if(count == null){
                    log.error("no entities returned from graph for count");
                }else {
                    System.out.println("\u001B[36m" + "num of [" + type + "] = " + count+"\u001B[0m");

                    SearchResultGraphNode searchResultGraphNode = graph.getNode(type);
                    if(searchResultGraphNode == null){
                        log.error("can't locate node in SearchResultGraph for counting, type = "+type);
                    }else{
                        GraphNodeData data = searchResultGraphNode.getData();
                        // The count is stored as the number of instances grouped under this
                        // top-level node.
                        data.setNumOfGroupedNodes(count);
                    }

                }
            }


            //3. for each top-level edge, get the count of relations in top-level graph
            List<String> edgeGraphTypes = GraphStructuresManager.getInstance().getGraphStructure(logType).getEdges().stream().map(GraphStructureEntity::getGraphType).collect(Collectors.toList());
            for(int i = 0; i < topLevelNodeTypes.length - 1;i++){

                String sourceType = topLevelNodeTypes[i];
                String targetType = topLevelNodeTypes[i+1];

                SearchResultGraphNode sourceNode = graph.getNode(sourceType);
                SearchResultGraphNode targetNode = graph.getNode(targetType);


                //3a. create query to get the count of instances for top level node
                ZalmerioGraph queryGraph = new ZalmerioGraph();

                // Both endpoints are marked as not to be returned, so the response carries only
                // the count kept on the edge.
                GraphNode node1 = CommonGraphUtil.createShouldNotReturnNode(sourceType);
                queryGraph.getRoot().addChild("edgeIdFromRoot", node1);

                GraphEdge edge1 = CommonGraphUtil.createCountEdge();
                String edgeId1 = edge1.getId();
                queryGraph.addEdge(edge1);

                GraphNode node2 = CommonGraphUtil.createShouldNotReturnNode(targetType);
                node1.addChild(edgeId1, node2);

                //3b. merge filter with query
                GraphMergingRequest graphMergingRequest = new GraphMergingRequest((Graph) queryGraph, getFilterGraph(), this.logType);
                GraphUtil.mergeQueryAndFilterGraphs(graphMergingRequest);
                // Every node gets a dummy property after the merge, so nodes added by the filter
                // are included as well.
                GraphUtil.addDummyPropertyToAllNodes((Graph) queryGraph,"shouldNotReturn");

                //3c. query graph
                Graph<GraphNode,GraphEdge> responseGraph = GraphUtil.fetch(commonGraphName, (Graph)queryGraph,"geid",false,timeRange).getGraph(); //what if very heavy Graph...

                //3d. now extract the count value from the query graph results
                Integer count = GraphUtil.extractCountFromEdge(responseGraph);

                if(count == null){
                    log.error("no edges returned from graph for count");
                }else {
                    System.out.println("\u001B[36m" + "num of [" + sourceType + "-"+targetType+"] = " + count+"\u001B[0m");
                    
                    // The edge is created only if it does not exist yet, and the key it returns is
                    // then used to find the edge.
                    String edgeKey = GraphUtil.addEdgeIfNeeded(sourceNode, targetNode, edgeGraphTypes.get(i), this.graph);
                    SearchResultGraphEdge searchResultGraphEdge = graph.getEdge(edgeKey);
                    if(searchResultGraphEdge == null){
                        log.error("can't locate edge in SearchResultGraph for counting, edgeKey = "+edgeKey);
                    }else {
                        GraphEdgeData<?> data = (GraphEdgeData<?>) searchResultGraphEdge.getData();
                        data.addEdgeInfo(new GraphEdgeInfo(count));
                    }
                }
            }
            
        } catch (Exception e) {
            log.error("could not initiate count on nodes/edges",e);
        }

    }

    /**
     * open node = expand node in graph
     * @param nodeKeyToRemove
     */
    public void openNodeWithId(String nodeKeyToRemove) {
    	openNodeWithId(nodeKeyToRemove, false);
    }

    /**
     * Expands one node. A missing node or a node in the LEAF state leaves the graph unchanged.
     * Otherwise the node and its edges are removed, and the aggregation function adds its
     * sub-entities and reconnects them to the former neighbours. A failure while expanding is only
     * logged, and the graph is then put back as it was before the expand.
     */
    private void openNodeWithId(String nodeKeyToRemove, boolean writeToDemo) {
    	/**
    	 * we need to do 2 things:
    	 * 	1. remove current node & edges (but we need to remember who was connected to the removed node, as we need to add their edges back to graph)
    	 * 	2. add node's sub-entities to the graph
    	 */
    	GraphUtil.logGraphDebugMsg("\u001B[36m"+"\ntrying to expand node [" + nodeKeyToRemove+"]"+"\u001B[0m");
    	
    	//0. get current node
    	SearchResultGraphNode<?> nodeToRemove = graph.getNode(nodeKeyToRemove);
    	
    	if(nodeToRemove == null){
    		log.error("no node with id "+nodeKeyToRemove+" in graph");
    		return;
    	}
    	
    	GraphNodeData<?> nodeData = (GraphNodeData<?>) nodeToRemove.getData();
    	// A node without data is not treated as a leaf and is still expanded.
    	if(nodeData != null &&
    			NodeGroupingState.LEAF == nodeData.getNodeGroupingState()){
    		log.error("this node can't be expanded any more, it's already a leaf. nodeId = "+ nodeKeyToRemove);
    		return; //can't expand leaf node!
    	}
    	
    	SearchResultGraph graphBeforeExpand = SerializationUtils.clone(graph);

    	//1. remove current node & edges
    	Set<SearchResultGraphNode<?>> incomingNodes = new HashSet<>();
    	Set<SearchResultGraphNode<?>> outgoingNodes = new HashSet<>();
    	
    	removeFromNeighbors(nodeToRemove, incomingNodes, outgoingNodes); //remove from neighbors
    	
        // This must run after removeFromNeighbors, because that call is what fills both neighbour
        // sets.
        ExpandCase expandCase = getExpandCase(incomingNodes, outgoingNodes);

        GraphNodeExpandRequest graphNodeExpandRequest = new GraphNodeExpandRequest();
    	graphNodeExpandRequest.setGraphName(commonGraphName); //on which graph to perform the fetch operation
        graphNodeExpandRequest.setLogType(logType);
    	graphNodeExpandRequest.setGraphType(nodeToRemove.getType());                 //what node to fetch?
        graphNodeExpandRequest.setNodeToExpand(nodeToRemove);                        //which node to expand
        // Aggregation here stays within this log type's sources.
        graphNodeExpandRequest.setOuterSourceAggregation(false);                     //we don't reach "other" log sources from UI
    	graphNodeExpandRequest.setExpandCase(expandCase);
    	graphNodeExpandRequest.setIncomingNodes(incomingNodes);
    	graphNodeExpandRequest.setOutgoingNodes(outgoingNodes);
    	graphNodeExpandRequest.setFilterGraph(getFilterGraph()); //filter is relevant when querying the graphDB




        // The node leaves the graph only after the request is built. The request still holds the
        // node object and its former neighbours, so expand can rebuild the edges to them.
        graph.removeNode(nodeKeyToRemove);


    	//2. fetch & add node's sub-entities to the graph
    	// (the entities should be grouped based on the relevant Aggregation function):
        try {
        	expandNodeUsingAggregationFunction(nodeToRemove, graphNodeExpandRequest);
        }catch (Exception e){
            log.error(e.getMessage(),e);
            graph = graphBeforeExpand;
        }


        //for debug!
        if(writeToDemo)
		    writeToDemoFile(this);
    }

    /**
     * Collapse only works on a leaf node that is not yet selected. A missing node, missing data, a
     * selected node or a non-leaf node returns without any change.
     */
    public void collapse(String selectedNodeId) throws Exception {
    	System.out.println("\u001B[36m"+"\nCollapsing node with id ["+ selectedNodeId+"]"+"\u001B[0m");

        SearchResultGraphNode selectedNode = this.graph.getNode(selectedNodeId);
        if(selectedNode == null){
            log.error("node with id ["+selectedNodeId+"] doesn't exist and can't be selected");
            System.out.println("node with id ["+selectedNodeId+"] doesn't exist and can't be selected");
            return;
        }
        
        GraphNodeData<?> selectedNodeData = (GraphNodeData<?>) selectedNode.getData();
        if(selectedNodeData == null){
            System.out.println("GraphNodeData is null for node with id = "+selectedNodeId);
        	return; //can't check if selected
        }
        
        if(selectedNodeData.isSelected()){
            System.out.println("nothing to do as this node is already selected");
        	return; //nothing to do
        }
        
        if(NodeGroupingState.LEAF != selectedNodeData.getNodeGroupingState()){
            System.out.println("can't select non-leaf node");
        	return; //only leaf node may be selected, trying to select other node state
        }
        
        
        GraphNodeCollapseRequest collapseRequest = new GraphNodeCollapseRequest();
        collapseRequest.setLogType(logType);
        collapseRequest.setSelectedNode(selectedNode);


        // The node type selects the default logical aggregation of this log type, and that
        // function then changes graph in place.
        GraphNodeLogicalAggregationFunction<?> aggFunctionInstance = getNodeAggFunctionInstance(selectedNode.getType());
        aggFunctionInstance.collapse(collapseRequest,graph);

    }

    private <AggKeyType>GraphNodeLogicalAggregationFunction<AggKeyType> getNodeAggFunctionInstance(String graphType) throws Exception {
        GraphStructureAggregation logicalNodeAggregation = GraphStructuresManager.getInstance().getDefaultNodeLogicalAggregation(this.logType,graphType);
        return GraphAggregationFunctionsFactory.getGraphNodeLogicalAggregationFunction(logicalNodeAggregation);
    }

    /**
     * fetch from graph-server (on data-center) and reconstruct node's sub-entities
     * @param nodeToRemove
     * @param graphNodeExpandRequest
     */
    private <AggKeyType> void expandNodeUsingAggregationFunction(SearchResultGraphNode<AggKeyType> nodeToRemove, GraphNodeExpandRequest<AggKeyType> graphNodeExpandRequest) throws Exception {

        // The node's structure definition supplies all of its properties, and the aggregation
        // picks out the subset shown in the UI.
        GraphStructureNode graphStructureNode = GraphStructuresManager.getInstance().getGraphStructureNode(logType,nodeToRemove.getType());
        Map<String, GraphStructureProperty> nodeProperties = graphStructureNode.getProperties();

        graphNodeExpandRequest.setSupportedNodePropertiesInfoAll(nodeProperties.values());

        GraphStructureAggregation logicalNodeAggregation = GraphStructuresManager.getInstance().getDefaultNodeLogicalAggregation(this.logType,nodeToRemove.getType());
        String[] supportedNodePropertiesIds = logicalNodeAggregation.getSupportedPropertiesIds();
        List<GraphStructureProperty> supportAggregatedProperties = new LinkedList<>();
        // Each supported id is looked up in the node properties. An id that is not a property of
        // the node adds null to the list.
        for(String supportedNodePropertiesId : supportedNodePropertiesIds){
            supportAggregatedProperties.add(nodeProperties.get(supportedNodePropertiesId));
        }
        graphNodeExpandRequest.setSupportedNodePropertiesInfo(supportAggregatedProperties); //instead of using ALL supported properties in UI, use only aggregated properties (e.g. if aggregation uses <host,ddddd,type> then only those 3 properties in UI

        GraphNodeLogicalAggregationFunction<AggKeyType> graphNodeLogicalAggregationFunctionInstance = GraphAggregationFunctionsFactory.getGraphNodeLogicalAggregationFunction(logicalNodeAggregation);

        graphNodeExpandRequest.setTimeRange(this.timeRange);


        //once fetch was successful, update UISearchResultGraph with new node's sub-entities and their edges
        //fixme: should find a way to do the update on collectResult...

        //fixme: leftovers as a result of collapse are added in upper scope (graph.addNode...)
        graphNodeLogicalAggregationFunctionInstance.expand(graphNodeExpandRequest,graph);
    }


    private ExpandCase getExpandCase(Set<SearchResultGraphNode<?>> incomingNodes, Set<SearchResultGraphNode<?>> outgoingNodes) {
        //check if node has in/out edges:
        //fixme: consider 'expandable' flag in edges
        boolean hasIncomingNodes = !incomingNodes.isEmpty();
        boolean hasOutgoingNodes = !outgoingNodes.isEmpty();
        
        ExpandCase expandCase;
        
        // With no incoming neighbours the result is ONLY_OUTGOING, even when there are no outgoing
        // neighbours either. ONLY_INCOMING needs incoming but no outgoing, and INCOMING_OUTGOING
        // needs both.
        if(!hasIncomingNodes){
        	expandCase = ExpandCase.ONLY_OUTGOING;
        }
        else if(!hasOutgoingNodes){
        	expandCase = ExpandCase.ONLY_INCOMING;
        }else{
        	expandCase = ExpandCase.INCOMING_OUTGOING;
        }
        return expandCase;
    }


    /**
     * Detaches the node from each neighbour and drops the connecting edges from graph. Each
     * neighbour is recorded in incomingNodes or outgoingNodes, and a set keeps a neighbour reached
     * by several edges only once. Edge keys with no edge in graph are skipped.
     */
    private void removeFromNeighbors(SearchResultGraphNode<?> nodeToRemove, 
    								 Set<SearchResultGraphNode<?>> incomingNodes,
    								 Set<SearchResultGraphNode<?>> outgoingNodes) {
		
    	/**
    	 * node's incoming edges are:
    	 * 		incoming relations
    	 * 
    	 * node's outgoing edges are:
    	 * 		outgoing relations
    	 */

    	//incoming edges
    	for(String incomingEdgeKeyToRemove : nodeToRemove.getIncomingEdges()){  //edges must exist if we have incoming edge
    		SearchResultGraphEdge edgeToRemove = graph.getEdge(incomingEdgeKeyToRemove);
    		
    		if(edgeToRemove == null){
                continue; //fixme : this is a problem if the graph comes with 2nd level also (future optimization)
    		}
    		
    		SearchResultGraphNode<?> source = (SearchResultGraphNode<?>) edgeToRemove.getSource();
    		// The neighbour's own edge list is cleaned first, so no node keeps a key to an edge
    		// that has left the graph.
    		source.removeOutgoingNeighbor(incomingEdgeKeyToRemove);
    		
    		graph.removeEdge(incomingEdgeKeyToRemove);
    		
    		incomingNodes.add(source);
    	}
    	
    	//outgoing edges
    	for(String outgoingEdgeKeyToRemove : nodeToRemove.getOutgoingEdges()){ //edges must exist if we have outgoing edge
    		SearchResultGraphEdge edgeToRemove = graph.getEdge(outgoingEdgeKeyToRemove);
    		
    		if(edgeToRemove == null){
                continue; //fixme : this is a problem if the graph comes with 2nd level also (future optimization)
    		}
    		
    		SearchResultGraphNode<?> target = (SearchResultGraphNode<?>) edgeToRemove.getTarget();
    		target.removeIncomingNeighbor(outgoingEdgeKeyToRemove);
    		
    		graph.removeEdge(outgoingEdgeKeyToRemove);
    		
    		outgoingNodes.add(target);
    	}
	}


	/**
     * Is leaf when node is marked leaf, no when marked aggregated
     */
    public boolean isLeaf(String nodeId) {
        if(nodeId == null){
            log.error("trying to check if null is a leaf");
            
            return false; 
        }
        
        SearchResultGraphNode<?> node = graph.getNode(nodeId);
        if(node == null){
            log.error(String.format("trying to check if nodeId = [%s] is a leaf but node is not in graph",nodeId));
            
            return false;
        }
        
        GraphNodeData<?> data = (GraphNodeData<?>) node.getData();
        if(data == null){
            log.error(String.format("trying to check if nodeId = [%s] is a leaf but data is null",nodeId));
            return false;
        }
        
        return (data.getNodeGroupingState() == NodeGroupingState.LEAF);
    }



    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String[] getTopLevelNodeTypes() {
        return topLevelNodeTypes;
    }

    public void setTopLevelNodeTypes(String[] topLevelNodeTypes) {
        this.topLevelNodeTypes = topLevelNodeTypes;
    }


    public String getCommonGraphName() {
        return commonGraphName;
    }

    public void setCommonGraphName(String commonGraphName) {
        this.commonGraphName = commonGraphName;
    }

    public SearchResultGraph getGraph() {
        return graph;
    }

    public void setGraph(SearchResultGraph graph) {
        this.graph = graph;
    }

    public SearchResultGraph getTopLevelGraph() {
        return topLevelGraph;
    }

    public void setTopLevelGraph(SearchResultGraph topLevelGraph) {
        this.topLevelGraph = topLevelGraph;
    }

    public Graph<GraphNode, GraphEdge> getFilterGraph() {
        // Every caller gets its own deep copy, so a merge request can change the filter it was
        // given without changing the stored filter. A null filter gives null.
        return SerializationUtils.clone(filterGraph);
    }

    public void setFilterGraph(Graph<GraphNode, GraphEdge> filterGraph) {
        this.filterGraph = filterGraph;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }


    public SearchResultGraphPaths getGraphPaths() {
        return graphPaths;
    }

    public void setGraphPaths(SearchResultGraphPaths graphPaths) {
        this.graphPaths = graphPaths;
    }

    /**
     * Builds a fixed chain user -> group -> action -> system -> host. Afterwards the root node,
     * its edge "e0" and the user's reference to that edge are removed, so user becomes the first
     * node.
     */
    private void fillWithOneGraphEvent(){
        // user -> group -> action (action=login) -> system (logId) -> host

        ZalmerioGraph zalmerioGraph = new ZalmerioGraph();
        GraphNode root = zalmerioGraph.getRoot();

        ZalmerioGraphNode user=new ZalmerioGraphNode("user");
        user.setType("user");
        root.addChild("e0", user);

        ZalmerioGraphNode group=new ZalmerioGraphNode("group");
        group.setType("group");
        user.addChild(GraphUtil.getEdgeKey("user", "group"),group);

        ZalmerioGraphNode action=new ZalmerioGraphNode("action");
        Map<String, Object> properties=new HashMap<String, Object>();
        properties.put("action", "login");
        action.setProperties(properties);
        action.setType("action");
        group.addChild(GraphUtil.getEdgeKey("group", "action"), action);

        ZalmerioGraphNode system=new ZalmerioGraphNode("system");
        system.setType("logId");
        action.addChild(GraphUtil.getEdgeKey("action", "system"),system);

        ZalmerioGraphNode host=new ZalmerioGraphNode("host");
        host.setType("host");
        system.addChild(GraphUtil.getEdgeKey("system", "host"),host);

        graph = GraphUtil.convertToSearchResultGraph((Graph)zalmerioGraph);
        graph.removeNode("root");//fixme, should be keep the root node??
        graph.removeEdge("e0");
        graph.getNode("user").removeIncomingNeighbor("e0");
    }


    /**
     * Builds an empty result from a request with no log type and writes its chart to the demo
     * output.
     */
    public static void main(String[] args){
        UISearchGraphDataResult uiSearchGraphDataResult = new UISearchGraphDataResult();

        writeToDemoFile(uiSearchGraphDataResult);

        System.out.println("finished");
        System.exit(0);
    }

    /**
     * Chart serialization errors are printed and not thrown further.
     */
    private static void writeToDemoFile(UISearchGraphDataResult uiSearchGraphDataResult) {
        GraphChartModel graphChartModel = new GraphChartModel();

        graphChartModel.setResultGraph(uiSearchGraphDataResult);
        graphChartModel.init();

        try {
            GraphChartsJsZalmeRioChartBuilder.writeChartToDemo(graphChartModel.getChart());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private static void createBigLogFile() {
        long date = System.currentTimeMillis() - 1209600000L;
        try{
            FileWriter fileWriter = new FileWriter("C:\\Users\\sample.user\\Desktop\\junk\\long_log_with_timestamp.txt");
            int size = 10000000;
            for(int i = 0;i <= size;i++ )
            {
                // Each line is one second after the previous one, and the counter counts down to
                // 0. The loop runs size + 1 times.
                fileWriter.write(new Date(date + i * 1000L) + " " + (size - i) + "\n");
            }
            fileWriter.close();
        }catch(Exception e){

        }
    }
}
