/*
 * Wraps a SearchResultGraph as a search result data model. Most of the model contract is stubbed
 * out: navigation, metadata, refs and type return null, zero or false, and close, dispose and
 * cancel do nothing. The useful path is convertToTableDataModel, which flattens the graph's edges
 * into a two-column table.
 */
package zalmerio.eye.search.data.impl.graph;

import java.util.Map;

import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;

public class SearchResultGraphDataModel extends SearchResultDataModel {
    private static final long serialVersionUID = -2252354877629372830L;
    protected SearchResultGraph dataGraph = new SearchResultGraph();

    public SearchResultGraph getDataGraph() {
        return dataGraph;
    }

    public void setDataGraph(SearchResultGraph dataGraph) {
        this.dataGraph = dataGraph;
    }

    @Override
    public SearchDataModelMeta getMetaData() {
        return null;
    }

    @Override
    public long eventsCount() {
        return 0;
    }

    @Override
    public void goStart() {

    }

    @Override
    public void goEnd() {

    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        return null;
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        return null;
    }

    @Override
    public SearchDataModelRef getRef() {
        return null;
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        return false;
    }

    @Override
    public void close() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public void cancel() {

    }

    @Override
    public String getType() {
        return null;
    }

    /**
     * Builds two string columns, "from" and "to", and adds one row per edge. Row order follows the
     * edge HashMap's iteration and is therefore unspecified. Node data and edge data are not
     * copied into the table.
     */
    public SearchResultTableDataModel convertToTableDataModel() {
        SearchResultTableDataModel res = new SearchResultTableDataModel();
        SearchDataMetaColumnInfo[] searchDataMetaColumnInfos = new SearchDataMetaColumnInfo[2];
        searchDataMetaColumnInfos[0] = new SearchDataMetaColumnInfo("from", "string", "");
        searchDataMetaColumnInfos[1] = new SearchDataMetaColumnInfo("to", "string", "");
        res.setMeta(searchDataMetaColumnInfos);
        // Example: key "a__-__b" becomes row ["a", "b"]. A key without the separator yields a
        // one-element row, and one with it twice yields three cells.
        for (Map.Entry<String, SearchResultGraphEdge> entry : dataGraph.getEdges().entrySet()) {
            SearchResultTableDataRow searchResultTableDataRow = new SearchResultTableDataRow();
            // edge keys hold both end points joined by "__-__"
            searchResultTableDataRow.setData(entry.getKey().split("__-__"));
            res.addRow(searchResultTableDataRow);
        }
        return res;
    }
}
