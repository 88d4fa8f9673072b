/*
 * Mutable pair of a log type and a selected search-result node, both null until set; AggKeyType is
 * the type of that node's aggregation key.
 */
package zalmerio.eye.graph.aggregation;

import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;

public class GraphNodeCollapseRequest<AggKeyType> {

    private String logType;
    private SearchResultGraphNode<AggKeyType> selectedNode;

    public String getLogType() {
        return logType;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public SearchResultGraphNode<AggKeyType> getSelectedNode() {
        return selectedNode;
    }

    public void setSelectedNode(SearchResultGraphNode<AggKeyType> selectedNode) {
        this.selectedNode = selectedNode;
    }

}
