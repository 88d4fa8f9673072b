/*
 * Builds a GraphEdgeView from a search-result edge by copying its id and endpoint ids and picking
 * a one-way or two-way style from the edge data.
 */
package zalmerio.middleware.bl.graph.view;

import zalmerio.eye.graph.pojos.GraphEdgeData;
import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;
import zalmerio.middleware.bl.commons.view.graph.data.GraphEdgeView;
import zalmerio.middleware.bl.graph.GraphMiddlewareConsts;
import zalmerio.middleware.bl.graph.view.cep.CreateEdgeRequest;

public class DefaultEdgeCreator extends EdgeCreator {
    @Override
    public GraphEdgeView createEdge(CreateEdgeRequest request) {
        GraphEdgeView edge = new GraphEdgeView();

        SearchResultGraphEdge<?> searchResultGraphEdge = request.getSearchResultGraphEdge();
        edge.setId(searchResultGraphEdge.getId());
        edge.setSourceId(searchResultGraphEdge.getSource().getId());
        edge.setTargetId(searchResultGraphEdge.getTarget().getId());
        // The edge data is cast to GraphEdgeData, so edges carrying any other data type fail here.
        GraphEdgeData<?> graphEdgeData = (GraphEdgeData<?>) searchResultGraphEdge.getData();
        // Any non-null "hasBackArrow" value, including false, selects "twoWay"; only an absent or
        // null value gives "oneWay".
        String styleId = graphEdgeData.getPropertyValue("hasBackArrow") == null ? "oneWay" : "twoWay";
        edge.setStyleId(GraphMiddlewareConsts.Style.getEdgeStyleId(styleId));

        return edge;
    }

    @Override
    public String getType() {
        // EntityCreatorFactory returns this creator for every type other than "cep".
        return "default";
    }
}
