package zalmerio.eye.site.ui.charts.view.data.sankey;

import java.util.Set;

/**
 * Ids of the nodes and edges on every path through one Sankey entry; the sets are kept as given,
 * so their order is the order the chart shows.
 */
public class SankeyChartPath
{
    private Set<String> nodes ;
    private Set<String> edges ;

    public SankeyChartPath(Set<String> nodes, Set<String> edges) {
        this.nodes = nodes;
        this.edges = edges;
    }

    public Set<String> getNodes() {
        return nodes;
    }

    public void setNodes(Set<String> nodes) {
        this.nodes = nodes;
    }

    public Set<String> getEdges() {
        return edges;
    }

    public void setEdges(Set<String> edges) {
        this.edges = edges;
    }
}
