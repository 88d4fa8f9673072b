/*
 * Parameter object for initialising a UI search result. It holds an init flag, a log type,
 * top-level node types, a previous search result graph, a filter graph and a time range. Every
 * shorter constructor delegates to the full one with doInit true and with the top-level types and
 * previous graph left null.
 */
package zalmerio.eye.graph.pojos;

import com.zalmerio.graph.interfaces.Graph;
import com.zalmerio.graph.interfaces.GraphEdge;
import com.zalmerio.graph.interfaces.GraphNode;
import com.zalmerio.graph.pojos.TimeRange;

import zalmerio.eye.search.data.impl.graph.SearchResultGraph;

public class UISearchResultInitRequest {

    private boolean doInit;
    private String logType;
    private String[] topLevelNodeTypes;
    private SearchResultGraph oldSearchResultGraph;
    private Graph<GraphNode, GraphEdge>  filterGraph;
    private TimeRange timeRange;

    /**
     * Leaves every reference field null while still setting doInit to true.
     */
    public UISearchResultInitRequest() {
        this(true, null, null, null, null, null);
    }

    public UISearchResultInitRequest(String logType, Graph<GraphNode, GraphEdge> filterGraph) {
        // Same as the three-argument form with no time range.
        this(true, logType,  null, null, filterGraph, null);
    }

    public UISearchResultInitRequest(String logType, Graph<GraphNode, GraphEdge> filterGraph, TimeRange timeRange) {
        this(true, logType,  null, null, filterGraph, timeRange);
    }

    /**
     * Stores every argument by reference; the array is not copied, so later changes the caller
     * makes to it show through here.
     */
    public UISearchResultInitRequest(boolean doInit, String logType, String[] topLevelNodeTypes, SearchResultGraph oldSearchResultGraph, Graph<GraphNode, GraphEdge> filterGraph, TimeRange timeRange) {
        this.doInit = doInit;
        this.logType = logType;
        this.topLevelNodeTypes = topLevelNodeTypes;
        this.oldSearchResultGraph = oldSearchResultGraph;
        this.filterGraph = filterGraph;
        this.timeRange = timeRange;
    }

    public boolean isDoInit() {
        return doInit;
    }

    public void setDoInit(boolean doInit) {
        this.doInit = doInit;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public String[] getTopLevelNodeTypes() {
        // Returns the stored array itself, so writes into it change this request.
        return topLevelNodeTypes;
    }

    public void setTopLevelNodeTypes(String[] topLevelNodeTypes) {
        this.topLevelNodeTypes = topLevelNodeTypes;
    }

    public SearchResultGraph getOldSearchResultGraph() {
        return oldSearchResultGraph;
    }

    public void setOldSearchResultGraph(SearchResultGraph oldSearchResultGraph) {
        this.oldSearchResultGraph = oldSearchResultGraph;
    }

    public Graph<GraphNode, GraphEdge> getFilterGraph() {
        return filterGraph;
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
}
