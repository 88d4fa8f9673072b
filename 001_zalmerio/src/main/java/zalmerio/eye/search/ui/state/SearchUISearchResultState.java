package zalmerio.eye.search.ui.state;

import java.io.Serializable;

/**
 * State of one search result inside a named group of results (SearchUISearchResultsState).
 */
public class SearchUISearchResultState implements Serializable{
	private static final long serialVersionUID = -7187244066416331630L;

}
