/*
 * Mutable holder for node creation inputs: the search-result node and currSize, which
 * CepNodeCreator uses to cycle colors.
 */
package zalmerio.middleware.bl.graph.view.cep;

import zalmerio.eye.search.data.impl.graph.SearchResultGraphNode;

public class CreateNodeRequest {

    protected SearchResultGraphNode<?> searchResultGraphNode;
    /**
     * Defaults to 0; CepNodeCreator returns null for negative values.
     */
    protected int currSize;

    public SearchResultGraphNode<?> getSearchResultGraphNode() {
        return searchResultGraphNode;
    }

    public void setSearchResultGraphNode(SearchResultGraphNode<?> searchResultGraphNode) {
        this.searchResultGraphNode = searchResultGraphNode;
    }

    public int getCurrSize() {
        return currSize;
    }

    public void setCurrSize(int currSize) {
        this.currSize = currSize;
    }
}
