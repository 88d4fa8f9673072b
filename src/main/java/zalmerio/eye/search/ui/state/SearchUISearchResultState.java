package zalmerio.eye.search.ui.state;

import java.io.Serializable;

/**
 * Serializable state of one search result in a named group of results (SearchUISearchResultsState).
 */
public class SearchUISearchResultState implements Serializable{
	private static final long serialVersionUID = -2306405948413958102L;
	
	public SearchUISearchResultState() {
	}
}
