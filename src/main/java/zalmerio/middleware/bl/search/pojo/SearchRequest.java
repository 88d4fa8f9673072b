/*
 * Describes one search to run: the query text, an in-clause, a fixed or explicit time range, and
 * flags for date rounding, cache-time validation, HTML unescaping and saved-search activation,
 * along with requester type and owner. The time range appears both as long values and as full
 * strings with a separate date format, and nothing here keeps the two forms in step. All fields
 * are protected, so subclasses can read and write them directly without the accessors.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchRequest {
    protected String searchQuery;
    protected String inClause;
    protected String fixedInterval;
    /**
     * This second interval string is kept apart from fixedInterval; the two are set independently
     * and never compared here.
     */
    protected String fixedIntervalForCacheSearch;
    /**
     * Both times start at -1 instead of Java's default 0, so a request whose times were never set
     * reads -1 from getStartTime and getEndTime.
     */
    protected long startTime = -1;
    protected long endTime = -1;
    /**
     * These are text forms of the range, stored beside dateFormat. This class never parses them or
     * derives startTime and endTime from them.
     */
    protected String startTimeFullStr;
    protected String endTimeFullStr;
    protected String dateFormat;
    protected boolean isSavedSearchActivation;
    protected boolean roundCustomDates;
    protected boolean validateCacheTimes;
    protected String requesterType;
    protected String owner;
    protected boolean unescapeHtml;

    public String getSearchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    public String getInClause() {
        return inClause;
    }

    public void setInClause(String inClause) {
        this.inClause = inClause;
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

    public String getStartTimeFullStr() {
        return startTimeFullStr;
    }

    public void setStartTimeFullStr(String startTimeFullStr) {
        this.startTimeFullStr = startTimeFullStr;
    }

    public String getEndTimeFullStr() {
        return endTimeFullStr;
    }

    public void setEndTimeFullStr(String endTimeFullStr) {
        this.endTimeFullStr = endTimeFullStr;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * The field keeps its "is" prefix, but the accessor pair isSavedSearchActivation and
     * setSavedSearchActivation gives the bean property the name savedSearchActivation.
     */
    public boolean isSavedSearchActivation() {
        return isSavedSearchActivation;
    }

    public void setSavedSearchActivation(boolean savedSearchActivation) {
        isSavedSearchActivation = savedSearchActivation;
    }

    public boolean isRoundCustomDates() {
        return roundCustomDates;
    }

    public void setRoundCustomDates(boolean roundCustomDates) {
        this.roundCustomDates = roundCustomDates;
    }

    public boolean isValidateCacheTimes() {
        return validateCacheTimes;
    }

    public void setValidateCacheTimes(boolean validateCacheTimes) {
        this.validateCacheTimes = validateCacheTimes;
    }

    public String getRequesterType() {
        return requesterType;
    }

    public void setRequesterType(String requesterType) {
        this.requesterType = requesterType;
    }

    public boolean isUnescapeHtml() {
        return unescapeHtml;
    }

    public void setUnescapeHtml(boolean unescapeHtml) {
        this.unescapeHtml = unescapeHtml;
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
