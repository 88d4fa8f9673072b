/*
 * A mutable request object describing how to build a search data model. It carries the user
 * context, query text, fixed intervals, a start and end time, several behavior flags, an optional
 * model prepared in advance, a requester type and a drill-down owner id. Every value is set and
 * read through plain accessors, and nothing is validated or derived. Unset objects stay null,
 * numbers stay 0 and flags stay false.
 */
package zalmerio.eye.search.ui;

import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.site.UserContext;

public class SearchModelRequest {
    protected UserContext userContext;
    protected String searchQuery;
    protected String fixedInterval;
    /**
     * Kept separately from fixedInterval, so the two can differ; each is null until set.
     */
    protected String fixedIntervalForCacheSearch;
    /**
     * Both times stay 0 until set; nothing here checks that start is not after end.
     */
    protected long startTime;
    protected long endTime;



    /**
     * False by default, as is roundCustomDates.
     */
    protected boolean validateCacheTimes = false;
    /**
     * Set through setSavedSearchActivation and read through isSavedSearchActivation; false by
     * default.
     */
    protected boolean isSavedSearchActivation;
    protected boolean roundCustomDates = false;
    /**
     * Null unless a model has been supplied through setPreparedInAdvance.
     */
    protected SearchResultDataModel preparedInAdvance = null;
    /**
     * 0 unless set; no constants for other values are defined here.
     */
    protected int requesterType = 0;
    protected String drillDownOwnerId;
    /**
     * False by default.
     */
    protected boolean useSavedSearchDisplayQuery;

    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public void setFixedInterval(String fixedInterval) {
        this.fixedInterval = fixedInterval;
    }

    public void setFixedIntervalForCacheSearch(String fixedIntervalForCacheSearch) {
        this.fixedIntervalForCacheSearch = fixedIntervalForCacheSearch;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setValidateCacheTimes(boolean validateCacheTimes) {
        this.validateCacheTimes = validateCacheTimes;
    }

    /**
     * The setter and getter drop the field's "is" prefix.
     */
    public void setSavedSearchActivation(boolean isSavedSearchActivation) {
        this.isSavedSearchActivation = isSavedSearchActivation;
    }

    public void setRoundCustomDates(boolean roundCustomDates) {
        this.roundCustomDates = roundCustomDates;
    }

    public void setPreparedInAdvance(SearchResultDataModel preparedInAdvance) {
        this.preparedInAdvance = preparedInAdvance;
    }

    public void setRequesterType(int requesterType) {
        this.requesterType = requesterType;
    }

    public void setDrillDownOwnerId(String drillDownOwnerId) {
        this.drillDownOwnerId = drillDownOwnerId;
    }

    public void setUseSavedSearchDisplayQuery(boolean useSavedSearchDisplayQuery) {
        this.useSavedSearchDisplayQuery = useSavedSearchDisplayQuery;
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public String getFixedInterval() {
        return fixedInterval;
    }

    public String getFixedIntervalForCacheSearch() {
        return fixedIntervalForCacheSearch;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public boolean isValidateCacheTimes() {
        return validateCacheTimes;
    }

    public boolean isSavedSearchActivation() {
        return isSavedSearchActivation;
    }

    public boolean isRoundCustomDates() {
        return roundCustomDates;
    }

    public SearchResultDataModel getPreparedInAdvance() {
        return preparedInAdvance;
    }

    public int getRequesterType() {
        return requesterType;
    }

    public String getDrillDownOwnerId() {
        return drillDownOwnerId;
    }

    public boolean isUseSavedSearchDisplayQuery() {
        return useSavedSearchDisplayQuery;
    }
}
