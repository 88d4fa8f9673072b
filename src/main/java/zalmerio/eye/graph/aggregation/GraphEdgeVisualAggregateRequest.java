/*
 * Mutable carrier that bundles a chart edge, a search-result edge and a log type into one object.
 * Each field is set by the constructor and can be swapped later through its setter; nothing is
 * checked for null.
 */
package zalmerio.eye.graph.aggregation;

import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.eye.site.ui.charts.view.data.graph.GraphChartEdge;

public class GraphEdgeVisualAggregateRequest {

    private GraphChartEdge graphChartEdge;
    private SearchResultGraphEdge edge;
    private String logType;

    public GraphEdgeVisualAggregateRequest(GraphChartEdge graphChartEdge, SearchResultGraphEdge edge, String logType) {
        this.graphChartEdge = graphChartEdge;
        this.edge = edge;
        this.logType = logType;
    }

    public GraphChartEdge getGraphChartEdge() {
        return graphChartEdge;
    }

    public void setGraphChartEdge(GraphChartEdge graphChartEdge) {
        this.graphChartEdge = graphChartEdge;
    }

    public SearchResultGraphEdge getEdge() {
        return edge;
    }

    public void setEdge(SearchResultGraphEdge edge) {
        this.edge = edge;
    }

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

}
