/*
 * Carries the parameters of one search run: the term, a date filter, a result-filter string, limit
 * info, and two flags. Callers fill these through setters after no-argument construction.
 */
package zalmerio.eye.search;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.search.common.eventlimit.SearchLimitInfo;

public class SearchRunnerQuery {
	
	protected String searchTerm;
	protected DateFilter timeFilter;
	/**
	 * validateCacheTimes and useEmptyFilter start false; searchResultFilter and searchLimitInfo
	 * start null.
	 */
	protected boolean validateCacheTimes = false;
	protected String searchResultFilter = null;
	protected boolean useEmptyFilter = false;
	protected SearchLimitInfo searchLimitInfo = null;
	
	/**
	 * searchTerm and timeFilter stay null until their setters are called.
	 */
	public SearchRunnerQuery() {
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	public void setValidateCacheTimes(boolean validateCacheTimes) {
		this.validateCacheTimes = validateCacheTimes;
	}
	public void setSearchResultFilter(String searchResultFilter) {
		this.searchResultFilter = searchResultFilter;
	}
	public void setUseEmptyFilter(boolean useEmptyFilter) {
		this.useEmptyFilter = useEmptyFilter;
	}
	public void setSearchLimitInfo(SearchLimitInfo searchLimitInfo) {
		this.searchLimitInfo = searchLimitInfo;
	}
	
	public String getSearchTerm() {
		return searchTerm;
	}

	public DateFilter getTimeFilter() {
		return timeFilter;
	}

	public boolean isValidateCacheTimes() {
		return validateCacheTimes;
	}

	public String getSearchResultFilter() {
		return searchResultFilter;
	}

	public boolean isUseEmptyFilter() {
		return useEmptyFilter;
	}

	public SearchLimitInfo getSearchLimitInfo() {
		return searchLimitInfo;
	}

}
