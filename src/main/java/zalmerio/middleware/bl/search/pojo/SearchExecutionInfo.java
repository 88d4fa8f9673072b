package zalmerio.middleware.bl.search.pojo;

/**
 * Stores total info about search execution
 *
 * 
 */
public class SearchExecutionInfo {

    /**
     * Search start timestamp
     */
    protected String startTime;

    /**
     * Search end timestamp
     */
    protected String endTime;

    /**
     * Display name of saved search
     */
    protected String savedSearchName;

    /**
     * Saved search query
     */
    protected String savedSearchQuery;

    /**
     * Saved search type or display name
     */
    protected String savedSearchTypeDisplayName;

    /**
     * Title text for saved search name
     */
    protected String tooltipMessage;

    // ---------------------------------------------------------------------------

    /**
     * @return the startTime
     */
    public String getStartTime() {
        // Timestamps are kept as preformatted strings; no parsing or ordering check is done here.
        return this.startTime;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * @return the endTime
     */
    public String getEndTime() {
        return this.endTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * @return the savedSearchName
     */
    public String getSavedSearchName() {
        // The saved-search fields are independent strings and may be null when no saved search
        // applies.
        return this.savedSearchName;
    }

    /**
     * @param savedSearchName the savedSearchName to set
     */
    public void setSavedSearchName(String savedSearchName) {
        this.savedSearchName = savedSearchName;
    }

    /**
     * @return the savedSearchQuery
     */
    public String getSavedSearchQuery() {
        return this.savedSearchQuery;
    }

    /**
     * @param savedSearchQuery the savedSearchQuery to set
     */
    public void setSavedSearchQuery(String savedSearchQuery) {
        this.savedSearchQuery = savedSearchQuery;
    }

    /**
     * @return the savedSearchTypeDisplayName
     */
    public String getSavedSearchTypeDisplayName() {
        // Holds either a type or a display name, so callers should not rely on it being one or the
        // other.
        return this.savedSearchTypeDisplayName;
    }

    /**
     * @param savedSearchTypeDisplayName the savedSearchTypeDisplayName to set
     */
    public void setSavedSearchTypeDisplayName(String savedSearchTypeDisplayName) {
        this.savedSearchTypeDisplayName = savedSearchTypeDisplayName;
    }

    /**
     * @return the tooltipMessage
     */
    public String getTooltipMessage() {
        // Free text shown as title text for the saved search name; stored without escaping.
        return this.tooltipMessage;
    }

    /**
     * @param tooltipMessage the tooltipMessage to set
     */
    public void setTooltipMessage(String tooltipMessage) {
        this.tooltipMessage = tooltipMessage;
    }

}
