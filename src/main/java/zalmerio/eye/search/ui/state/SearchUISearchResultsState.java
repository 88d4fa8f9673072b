/*
 * Holds a named list of search result states, and the list stays null until addSearchResult or
 * setSearchResults supplies one.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchUISearchResultsState implements Serializable{
	private static final long serialVersionUID = 4584098932535595911L;
	
	protected String name;
	protected List<SearchUISearchResultState> searchResults;
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public List<SearchUISearchResultState> getSearchResults() {
		return searchResults;
	}
	
	public void setSearchResults(List<SearchUISearchResultState> searchResults) {
		this.searchResults = searchResults;
	}
	
	/**
	 * Creates an ArrayList on the first add, so getSearchResults returns null for a state that has
	 * never had a result. Duplicates and nulls are appended as given.
	 */
	public void addSearchResult(SearchUISearchResultState searchResult) {
		if (this.searchResults == null) {
			this.searchResults = new ArrayList<SearchUISearchResultState>();
		}
		this.searchResults.add(searchResult);
	}
}
