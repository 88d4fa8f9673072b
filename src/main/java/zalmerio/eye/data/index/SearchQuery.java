package zalmerio.eye.data.index;

import java.io.Serializable;

import zalmerio.eye.util.search.SearchTerm;

/**
 * Query text or a parsed SearchTerm, plus ordering and mode options. clone is shallow, so clones
 * share the same SearchTerm.
 */
public class SearchQuery implements Cloneable, Serializable {

	static final long serialVersionUID = 8920700799004278441L;
	
	public static final int SEARCH_MODE_SIMPLE = 0;
	/**
	 * Values accepted for searchMode. The setter does not check them.
	 */
	public static final int SEARCH_MODE_SEARCH_ENGINE = 1; 

	protected String searchString;
	protected SearchTerm searchTerm;
	protected boolean doUpdate;
	protected boolean isAscend = true;
	protected String searchStringEnc = null;
	protected boolean getOverTimeResults = true;
	protected int searchMode = SEARCH_MODE_SIMPLE;
	
	public SearchQuery() {
		
	}
	
	public SearchQuery(String searchString) {
		this(searchString, null);
	}

	public SearchQuery(SearchTerm searchTerm) {
		// Uses an empty string rather than null, so equals treats this differently from a query
		// with a null searchString.
		this("", searchTerm);
	}


	public SearchQuery(String searchString, SearchTerm searchTerm) {
		setSearchString(searchString);
		setSearchTerm(searchTerm);
	}


	/**
	 * @return Returns the searchString.
	 */
	public String getSearchString() {
		return searchString;
	}

	/**
	 * @param searchString
	 *          The searchString to set.
	 */
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	/**
	 * @return Returns the isAscend.
	 */
	public boolean isAscend() {
		return isAscend;
	}

	/**
	 * @param isAscend
	 *          The isAscend to set.
	 */
	public void setAscend(boolean isAscend) {
		this.isAscend = isAscend;
	}

	/**
	 * Compares only searchString and searchTerm. Sort order, mode and the other flags are ignored.
	 * A non-SearchQuery argument throws ClassCastException. hashCode uses only searchString, so
	 * equal queries hash alike.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		SearchQuery query = (SearchQuery) obj;
		return (((searchString == null && query.searchString == null) || (searchString != null && searchString
		    .equals(query.searchString))) && ((searchTerm == null && query.searchTerm == null) || (searchTerm != null && searchTerm
		    .equals(query.searchTerm))));
	}

	public int hashCode() {
		return searchString == null ? 0 : searchString.hashCode();
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String toString() {
		// The term is shown when present, and the raw string otherwise.
		return "SearchTerm: " + (searchTerm != null ? searchTerm.toString() : searchString) + "; isAscend:" + isAscend;
	}

	/**
	 * @return Returns the searchTerm.
	 */
	public SearchTerm getSearchTerm() {
		return searchTerm;
	}

	/**
	 * @param searchTerm
	 *          The searchTerm to set.
	 */
	public void setSearchTerm(SearchTerm searchTerm) {
		this.searchTerm = searchTerm;
	}

	/**
	 * @return the searchStringEnc
	 */
	public String getSearchStringEnc() {
		return searchStringEnc;
	}

	/**
	 * @param searchStringEnc the searchStringEnc to set
	 */
	public void setSearchStringEnc(String searchStringEnc) {
		this.searchStringEnc = searchStringEnc;
	}

	/**
	 * @return the getOverTimeResults
	 */
	public boolean isGetOverTimeResults() {
		return getOverTimeResults;
	}

	/**
	 * @param getOverTimeResults the getOverTimeResults to set
	 */
	public void setGetOverTimeResults(boolean getOverTimeResults) {
		this.getOverTimeResults = getOverTimeResults;
	}

	/**
	 * @return the searchMode
	 */
	public int getSearchMode() {
		return searchMode;
	}

	/**
	 * @param searchMode the searchMode to set
	 */
	public void setSearchMode(int searchMode) {
		this.searchMode = searchMode;
	}



}
