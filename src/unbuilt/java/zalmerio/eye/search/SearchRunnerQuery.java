/*
 * Groups the inputs for one search run: a search term, a DateFilter for the time range, a flag for
 * validating cache times, and an optional result filter string. The accessors store and return the
 * fields with no checks.
 */
package zalmerio.eye.search;

import zalmerio.eye.data.filters.DateFilter;

public class SearchRunnerQuery {
	protected String searchTerm;
	protected DateFilter timeFilter;
	/**
	 * Both this flag and searchResultFilter below start inactive, as false and null, until a
	 * caller sets them.
	 */
	protected boolean validateCacheTimes = false;
	protected String searchResultFilter = null;
	
	
	public String getSearchTerm() {
		return searchTerm;
	}
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	public DateFilter getTimeFilter() {
		return timeFilter;
	}
	public void setTimeFilter(DateFilter timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	public boolean isValidateCacheTimes() {
		return validateCacheTimes;
	}
	public void setValidateCacheTimes(boolean validateCacheTimes) {
		this.validateCacheTimes = validateCacheTimes;
	}
	public String getSearchResultFilter() {
		return searchResultFilter;
	}
	public void setSearchResultFilter(String searchResultFilter) {
		this.searchResultFilter = searchResultFilter;
	}
	
}
