/*
 * Parameters for a graph tooltip query: the search result, a start and end timestamp, a set of
 * element ids and a graph type. Each is set and read through plain accessors.
 */
package zalmerio.eye.search.ui;

import java.util.HashSet;

import zalmerio.eye.search.SearchResult;

public class SearchGraphTooltipQuery {
    /**
     * The only graph type constant defined here, and the default for graphType.
     */
    public static final int GRAPH_TYPE_RECORDS = 0;

    protected SearchResult searchResult;
    /**
     * Both timestamps stay 0 until set, and no ordering between them is checked.
     */
    protected long startTimestamp;
    protected long endTimestamp;
    /**
     * The element type of the set is left open, and the set is stored as passed.
     */
    protected HashSet<?> elementIds;
    protected int graphType = GRAPH_TYPE_RECORDS;

    public void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    public void setStartTimestamp(long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(long endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setElementIds(HashSet<?> elementIds) {
        this.elementIds = elementIds;
    }

    public void setGraphType(int graphType) {
        this.graphType = graphType;
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public long getEndTimestamp() {
        return endTimestamp;
    }

    public HashSet<?> getElementIds() {
        return elementIds;
    }

    public int getGraphType() {
        return graphType;
    }
}
