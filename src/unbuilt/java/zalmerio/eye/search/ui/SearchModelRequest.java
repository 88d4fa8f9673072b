/*
 * Mutable bundle of inputs for building a search model. It holds the user context, query text, two
 * interval strings, a start and end time, three boolean options, an optional data model prepared
 * in advance, a requester type and a drill-down owner id. Every member is a plain field with a
 * getter and setter, and no method validates or derives anything.
 */
package zalmerio.eye.search.ui;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.site.UserContext;

public class SearchModelRequest {
	protected UserContext userContext;
	/**
	 * All three strings stay null until set.
	 */
	protected String searchQuery, fixedInterval, fixedIntervalForCacheSearch;
	/**
	 * Both times default to 0, and nothing enforces startTime <= endTime.
	 */
	protected long startTime, endTime;
	/**
	 * This flag and roundCustomDates start false, and isSavedSearchActivation does too as a
	 * default boolean.
	 */
	protected boolean validateCacheTimes = false;
	protected boolean isSavedSearchActivation;
	protected boolean roundCustomDates = false;
	/**
	 * Stays null unless a caller supplies a data model.
	 */
	protected SearchResultDataModel preparedInAdvance = null;
	/**
	 * Defaults to 0, and no named values for it are defined here.
	 */
	protected int requesterType = 0;
	protected String drillDownOwnerId;

	
	public UserContext getUserContext() {
		return userContext;
	}
	
	public void setUserContext(UserContext userContext) {
		this.userContext = userContext;
	}
	
	public String getSearchQuery() {
		return searchQuery;
	}
	
	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}
	
	public String getFixedInterval() {
		return fixedInterval;
	}
	
	public void setFixedInterval(String fixedInterval) {
		this.fixedInterval = fixedInterval;
	}
	
	public String getFixedIntervalForCacheSearch() {
		return fixedIntervalForCacheSearch;
	}
	
	public void setFixedIntervalForCacheSearch(String fixedIntervalForCacheSearch) {
		this.fixedIntervalForCacheSearch = fixedIntervalForCacheSearch;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public boolean isValidateCacheTimes() {
		return validateCacheTimes;
	}

	public void setValidateCacheTimes(boolean validateCacheTimes) {
		this.validateCacheTimes = validateCacheTimes;
	}

	public boolean isSavedSearchActivation() {
		return isSavedSearchActivation;
	}

	/**
	 * The setter drops the "is" prefix, so bean-style access sees the property as
	 * savedSearchActivation.
	 */
	public void setSavedSearchActivation(boolean isSavedSearchActivation) {
		this.isSavedSearchActivation = isSavedSearchActivation;
	}

	public boolean isRoundCustomDates() {
		return roundCustomDates;
	}

	public void setRoundCustomDates(boolean roundCustomDates) {
		this.roundCustomDates = roundCustomDates;
	}

	public int getRequesterType() {
		return requesterType;
	}

	public void setRequesterType(int requesterType) {
		this.requesterType = requesterType;
	}

	public SearchResultDataModel getPreparedInAdvance() {
		return preparedInAdvance;
	}

	public void setPreparedInAdvance(SearchResultDataModel preparedInAdvance) {
		this.preparedInAdvance = preparedInAdvance;
	}

	public String getDrillDownOwnerId() {
		return drillDownOwnerId;
	}

	public void setDrillDownOwnerId(String drillDownOwnerId) {
		this.drillDownOwnerId = drillDownOwnerId;
	}
}
