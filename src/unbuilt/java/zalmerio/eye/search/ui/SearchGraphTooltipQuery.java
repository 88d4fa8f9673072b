/*
 * Parameter holder for a graph tooltip lookup. It names a search result, a time window, a set of
 * element ids and a graph type.
 */
package zalmerio.eye.search.ui;

import java.util.HashSet;

import zalmerio.eye.search.SearchResult;

public class SearchGraphTooltipQuery {
	/**
	 * This is the only graph type constant defined here, and it is also the default for graphType.
	 */
	public static final int GRAPH_TYPE_RECORDS = 0;
	
	protected SearchResult searchResult;
	/**
	 * Both timestamps default to 0, and nothing checks that the start is before the end.
	 */
	protected long startTimestamp, endTimestamp;
	/**
	 * The HashSet is raw, so the type of the element ids is not checked at compile time.
	 */
	protected HashSet elementIds;
	protected int graphType=GRAPH_TYPE_RECORDS;
	public SearchResult getSearchResult() {
		return searchResult;
	}
	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}
	public long getStartTimestamp() {
		return startTimestamp;
	}
	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}
	public long getEndTimestamp() {
		return endTimestamp;
	}
	public void setEndTimestamp(long endTimestamp) {
		this.endTimestamp = endTimestamp;
	}
	public HashSet getElementIds() {
		return elementIds;
	}
	public void setElementIds(HashSet elementIds) {
		this.elementIds = elementIds;
	}
	public int getGraphType() {
		return graphType;
	}
	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}
}
