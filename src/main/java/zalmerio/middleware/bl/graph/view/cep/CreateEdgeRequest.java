/*
 * Mutable holder that passes one search-result graph edge to edge creation; the edge stays null
 * until it is set.
 */
package zalmerio.middleware.bl.graph.view.cep;

import zalmerio.eye.search.data.impl.graph.SearchResultGraphEdge;

public class CreateEdgeRequest {

    protected SearchResultGraphEdge<?> searchResultGraphEdge;

    public SearchResultGraphEdge<?> getSearchResultGraphEdge() {
        return searchResultGraphEdge;
    }

    public void setSearchResultGraphEdge(SearchResultGraphEdge<?> searchResultGraphEdge) {
        this.searchResultGraphEdge = searchResultGraphEdge;
    }
}
