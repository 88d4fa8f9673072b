package zalmerio.middleware.bl.search.pojo;

import zalmerio.config.Configuration;

/**
 * Returns search summary fields
 *
 */
public class SearchSummary {

    // summary:

    /**
     * Number of all results
     */
    private long numOfResults;

    /**
     * Number of matching events
     */
    private long numOfMatchingEvents;

    /**
     * Number of logs
     */
    private long numOfLogs;

    /**
     * Start time
     */
    private String startTime;

    /**
     * End time
     */
    private String endTime;

    /*** START: UTC timestamps of the search time range ***/
    private long startTimestampUTC;
    /**
     * The UTC values are longs defaulting to 0, separate from the formatted start and end strings;
     * setters do not keep the two forms in step.
     */
    private long endTimestampUTC;
    /*** END: UTC timestamps of the search time range ***/

    /**
     * Progress message
     */
    private String progressMessage;

    /**
     * Custom status
     */
    private String customStatusMessage;

    /**
     * Number of records per page
     */
    private int numOfRecordsPerPage;

    /**
     * Number of pages in a page group
     */
    private int numberOfPagesInPageGroup;

    /**
     * Search term
     */
    protected String searchTerm;

    /**
     * Fancy search term
     */
    protected String fancySearchTerm;

    /**
     * Saved search term
     */
    protected String savedSearchTerm;

    /**
     * Execution Info
     */
    protected SearchExecutionInfo executionInfo;

    /**
     * TimeContext
     */
    private TimeContext timeContext;

    /**
     * Template message for number of event
     */
    private String numOfEventsTemplate = Templates.NO_LIMIT;

    // -------------------------

    /**
     * isProcessing
     */
    private boolean isProcessing;

    /**
     * isSearchRunning
     */
    private boolean isSearchRunning;

    /**
     * isComplex
     */
    private boolean isComplex;

    /**
     * isHasEvents
     */
    private boolean isHasEvents;

    // --------------------------------

    /**
     * @return the isComplex
     */
    public boolean isComplex() {
        // The boolean flags default to false until set and are not derived from the counts.
        return this.isComplex;
    }

    /**
     * @param isComplex the isComplex to set
     */
    public void setComplex(boolean isComplex) {
        this.isComplex = isComplex;
    }

    /**
     * @return the isProcessing
     */
    public boolean isProcessing() {
        return this.isProcessing;
    }

    /**
     * @param isProcessing the isProcessing to set
     */
    public void setProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }

    /**
     * @return the isSearchRunning
     */
    public boolean isSearchRunning() {
        return this.isSearchRunning;
    }

    /**
     * @param isSearchRunning the isSearchRunning to set
     */
    public void setSearchRunning(boolean isSearchRunning) {
        this.isSearchRunning = isSearchRunning;
    }

    /**
     * @return the isHasEvents
     */
    public boolean isHasEvents() {
        // Not tied to numOfMatchingEvents; a caller must set it explicitly.
        return isHasEvents;
    }

    /**
     * @param hasEvents the isHasEvents to set
     */
    public void setHasEvents(boolean hasEvents) {
        isHasEvents = hasEvents;
    }

    // ---------------------------------------------------------------------------

    /**
     * @return the numOfResults
     */
    public long getNumOfResults() {
        // Counts are longs defaulting to 0, and no setter rejects negative values.
        return this.numOfResults;
    }

    /**
     * @return the numOfMatchingEvents
     */
    public long getNumOfMatchingEvents() {
        return this.numOfMatchingEvents;
    }

    /**
     * @return the numOfLogs
     */
    public long getNumOfLogs() {
        return this.numOfLogs;
    }

    /**
     * @return the startTime
     */
    public String getStartTime() {
        return this.startTime;
    }

    /**
     * @return the endTime
     */
    public String getEndTime() {
        return this.endTime;
    }

    // -----

    public long getStartTimestampUTC() {
        return startTimestampUTC;
    }

    public long getEndTimestampUTC() {
        return endTimestampUTC;
    }

    // -----

    /**
     * @return the progressMessage
     */
    public String getProgressMessage() {
        return this.progressMessage;
    }

    /**
     * @return the customStatusMessage
     */
    public String getCustomStatusMessage() {
        return this.customStatusMessage;
    }

    /**
     * @return the numOfRecordsPerPage
     */
    public int getNumOfRecordsPerPage() {
        // Defaults to 0; code dividing by it must handle an unset value.
        return this.numOfRecordsPerPage;
    }

    /**
     * @return the numberOfPagesInPageGroup
     */
    public int getNumberOfPagesInPageGroup() {
        return this.numberOfPagesInPageGroup;
    }

    /**
     * @return the searchTerm
     */
    public String getSearchTerm() {
        return this.searchTerm;
    }

    /**
     * @return the fancySearchTerm
     */
    public String getFancySearchTerm() {
        return this.fancySearchTerm;
    }

    /**
     * @return the savedSearchTerm
     */
    public String getSavedSearchTerm() {
        return this.savedSearchTerm;
    }

    /**
     * @return the executionInfo
     */
    public SearchExecutionInfo getExecutionInfo() {
        return this.executionInfo;
    }

    /**
     * @return the timeContext
     */
    public TimeContext getTimeContext() {
        return this.timeContext;
    }

    /**
     * @return the numOfEventsTemplate
     */
    public String getNumOfEventsTemplate() {
        // Starts as Templates.NO_LIMIT as read at class load; later changes to the static field do
        // not affect instances already built.
        return this.numOfEventsTemplate;
    }

    /**
     * @param numOfResults the numOfResults to set
     */
    public void setNumOfResults(long numOfResults) {
        this.numOfResults = numOfResults;
    }

    /**
     * @param numOfMatchingEvents the numOfMatchingEvents to set
     */
    public void setNumOfMatchingEvents(long numOfMatchingEvents) {
        this.numOfMatchingEvents = numOfMatchingEvents;
    }

    /**
     * @param numOfLogs the numOfLogs to set
     */
    public void setNumOfLogs(long numOfLogs) {
        this.numOfLogs = numOfLogs;
    }

    /**
     * @param startTime the startTime to set
     */
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * @param endTime the endTime to set
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    // ----------------------

    public void setStartTimestampUTC(long startTimestampUTC) {
        this.startTimestampUTC = startTimestampUTC;
    }

    public void setEndTimestampUTC(long endTimestampUTC) {
        this.endTimestampUTC = endTimestampUTC;
    }

    // ----------------------

    /**
     * @param progressMessage the progressMessage to set
     */
    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    /**
     * @param customStatusMessage the customStatusMessage to set
     */
    public void setCustomStatusMessage(String customStatusMessage) {
        this.customStatusMessage = customStatusMessage;
    }

    /**
     * @param numOfRecordsPerPage the numOfRecordsPerPage to set
     */
    public void setNumOfRecordsPerPage(int numOfRecordsPerPage) {
        this.numOfRecordsPerPage = numOfRecordsPerPage;
    }

    /**
      * @param numberOfPagesInPageGroup the numberOfPagesInPageGroup to set
      */
	public void setNumberOfPagesInPageGroup(int numberOfPagesInPageGroup) {
		this.numberOfPagesInPageGroup = numberOfPagesInPageGroup;
	}

    /**
     * @param searchTerm the searchTerm to set
     */
    public void setSearchTerm(String searchTerm) {
        this.searchTerm = searchTerm;
    }

    /**
     * @param fancySearchTerm the fancySearchTerm to set
     */
    public void setFancySearchTerm(String fancySearchTerm) {
        this.fancySearchTerm = fancySearchTerm;
    }

    /**
     * @param savedSearchTerm the savedSearchTerm to set
     */
    public void setSavedSearchTerm(String savedSearchTerm) {
        this.savedSearchTerm = savedSearchTerm;
    }

    /**
     * @param executionInfo the executionInfo to set
     */
    public void setExecutionInfo(SearchExecutionInfo executionInfo) {
        this.executionInfo = executionInfo;
    }

    /**
     * @param timeContext the timeContext to set
     */
    public void setTimeContext(TimeContext timeContext) {
        this.timeContext = timeContext;
    }

    /**
     * @param numOfEventsTemplate the numOfEventsTemplate to set
     */
    public void setNumOfEventsTemplate(String numOfEventsTemplate) {
        this.numOfEventsTemplate = numOfEventsTemplate;
    }

    // ---------------------------------------------------------------------------

    public static class Templates {

        /**
         * Read once from configuration when Templates is first loaded, so property changes made
         * after that are not picked up.
         */
        public static String LIMIT_APPLIED = Configuration.getInstance().getPropertiesManager().getProperty(
        		"zalmerio.eye.search.eventsLimit.templates.limitApplied", "based on ${numOfMatchingEvents} events");
        /**
         * Both templates have the same default text, so without configured properties the limited
         * and unlimited cases read alike; ${numOfMatchingEvents} is a placeholder filled in
         * elsewhere.
         */
        public static String NO_LIMIT = Configuration.getInstance().getPropertiesManager().getProperty(
        		"zalmerio.eye.search.eventsLimit.templates.noLimit", "based on ${numOfMatchingEvents} events");

    }

}
