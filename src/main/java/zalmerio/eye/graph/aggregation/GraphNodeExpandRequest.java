/*
 * A mutable request object that gathers what one node-expansion step needs: the node being
 * expanded with its incoming and outgoing neighbour sets, the graph already opened, per-level node
 * maps keyed by string id, edge-to-node id maps, filtering inputs and a time range. It has no
 * constructor and no logic, so every field stays null (and outerSourceAggregation false) until its
 * setter is called, and callers must fill the fields they later read. Each getter hands back the
 * stored reference itself, so mutating a returned Map, Set or Graph changes the state every other
 * holder of this request sees.
 */
package zalmerio.eye.graph.aggregation;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.eye.graph.pojos.graphstructure.GraphStructureProperty;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;

/**
 * AggKeyType is used only as the type argument of SearchResultGraphNode, which keeps nodeToExpand
 * and both neighbour sets on the same aggregation key type.
 */
public class GraphNodeExpandRequest<AggKeyType> {
    private String graphName;
    private String logType;
    private String graphType;
    private SearchResultGraphNode<AggKeyType> nodeToExpand;
    private Set<SearchResultGraphNode<AggKeyType>> incomingNodes;
    private Set<SearchResultGraphNode<AggKeyType>> outgoingNodes;
    private Graph<GraphNode, GraphEdge> openedGraphResult;

    /**
     * The three level maps each map a string id to a GraphNode; they are separate fields, so a
     * node placed in more than one of them is neither detected nor deduplicated here.
     */
    private Map<String, GraphNode> levelBeforeNodes;
    private Map<String, GraphNode> expandLevelNodes;
    private Map<String, GraphNode> levelAfterNodes;
    /**
     * Both edge maps go from an edge id to a single node id, so each edge can point at only one
     * expanded node and one after node; putting the same edge id again overwrites the earlier node
     * id.
     */
    private Map<String, String> edgeIdsToExpanedNodeIds;
    private Map<String, String> edgeIdsToAfterNodeIds;
    /**
     * Primitive flag, so unlike the other fields it reads false rather than null before
     * setOuterSourceAggregation is called.
     */
    private boolean outerSourceAggregation;
    private UISearchGraphDataResult.ExpandCase expandCase;
    /**
     * Two property-info fields: a List, which keeps an order, and a Collection whose declared type
     * promises no order; they are set independently and this class never keeps them in step.
     */
    private List<GraphStructureProperty> supportedNodePropertiesInfo;
    private Collection<GraphStructureProperty> supportedNodePropertiesInfoAll;
    private Graph<GraphNode, GraphEdge> filterGraph;
    private String propertyToFilterAsPath;

    private TimeRange timeRange;

    /**
     * Returns the set passed to setIncomingNodes without copying, or null if it was never set;
     * getOutgoingNodes behaves the same way.
     */
    public Set<SearchResultGraphNode<AggKeyType>> getIncomingNodes() {
        return incomingNodes;
    }

    public void setIncomingNodes(Set<SearchResultGraphNode<AggKeyType>> incomingNodes) {
        this.incomingNodes = incomingNodes;
    }

    public Set<SearchResultGraphNode<AggKeyType>> getOutgoingNodes() {
        return outgoingNodes;
    }

    public void setOutgoingNodes(Set<SearchResultGraphNode<AggKeyType>> outgoingNodes) {
        this.outgoingNodes = outgoingNodes;
    }

    public Graph<GraphNode, GraphEdge> getOpenedGraphResult() {
        return openedGraphResult;
    }

    public void setOpenedGraphResult(Graph<GraphNode, GraphEdge> openedGraphResult) {
        this.openedGraphResult = openedGraphResult;
    }

    public boolean isOuterSourceAggregation() {
        return outerSourceAggregation;
    }

    public void setOuterSourceAggregation(boolean outerSourceAggregation) {
        this.outerSourceAggregation = outerSourceAggregation;
    }

    public UISearchGraphDataResult.ExpandCase getExpandCase() {
        return expandCase;
    }

    public void setExpandCase(UISearchGraphDataResult.ExpandCase expandCase) {
        this.expandCase = expandCase;
    }

    public SearchResultGraphNode<AggKeyType> getNodeToExpand() {
        return nodeToExpand;
    }

    public void setNodeToExpand(SearchResultGraphNode<AggKeyType> nodeToExpand) {
        this.nodeToExpand = nodeToExpand;
    }

    public List<GraphStructureProperty> getSupportedNodePropertiesInfo() {
        return supportedNodePropertiesInfo;
    }

    public void setSupportedNodePropertiesInfo(List<GraphStructureProperty> supportedNodePropertiesInfo) {
        this.supportedNodePropertiesInfo = supportedNodePropertiesInfo;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String getGraphType() {
        return graphType;
    }

    public void setGraphType(String graphType) {
        this.graphType = graphType;
    }

    public Map<String, GraphNode> getLevelBeforeNodes() {
        return levelBeforeNodes;
    }

    public void setLevelBeforeNodes(Map<String, GraphNode> levelBeforeNodes) {
        this.levelBeforeNodes = levelBeforeNodes;
    }

    public Map<String, GraphNode> getExpandLevelNodes() {
        return expandLevelNodes;
    }

    public void setExpandLevelNodes(Map<String, GraphNode> expandLevelNodes) {
        this.expandLevelNodes = expandLevelNodes;
    }

    public Map<String, String> getEdgeIdsToExpanedNodeIds() {
        return edgeIdsToExpanedNodeIds;
    }

    public void setEdgeIdsToExpanedNodeIds(Map<String, String> edgeIdsToExpanedNodeIds) {
        this.edgeIdsToExpanedNodeIds = edgeIdsToExpanedNodeIds;
    }

    public Map<String, String> getEdgeIdsToAfterNodeIds() {
        return edgeIdsToAfterNodeIds;
    }

    public void setEdgeIdsToAfterNodeIds(Map<String, String> edgeIdsToAfterNodeIds) {
        this.edgeIdsToAfterNodeIds = edgeIdsToAfterNodeIds;
    }

    public Map<String, GraphNode> getLevelAfterNodes() {
        return levelAfterNodes;
    }

    public void setLevelAfterNodes(Map<String, GraphNode> levelAfterNodes) {
        this.levelAfterNodes = levelAfterNodes;
    }

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    public Collection<GraphStructureProperty> getSupportedNodePropertiesInfoAll() {
        return supportedNodePropertiesInfoAll;
    }

    public void setSupportedNodePropertiesInfoAll(Collection<GraphStructureProperty> supportedNodePropertiesInfoAll) {
        this.supportedNodePropertiesInfoAll = supportedNodePropertiesInfoAll;
    }

    public Graph<GraphNode, GraphEdge> getFilterGraph() {
        return filterGraph;
    }

    public void setFilterGraph(Graph<GraphNode, GraphEdge> filterGraph) {
        this.filterGraph = filterGraph;
    }

    public String getPropertyToFilterAsPath() {
        return propertyToFilterAsPath;
    }

    public void setPropertyToFilterAsPath(String propertyToFilterAsPath) {
        this.propertyToFilterAsPath = propertyToFilterAsPath;
    }

    /**
     * Returns null until setTimeRange is called; nothing here defaults it to an open or full
     * range.
     */
    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }
}
