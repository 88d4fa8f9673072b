/*
 * Reports the results and progress of a search: counts of results, matching events and logs, start
 * and end times held as strings, running and processing flags, progress and custom status
 * messages, and paging sizes. Each value is set independently, and the class computes nothing and
 * ties no field to another. For example, numOfResults and numOfMatchingEvents may hold different
 * values.
 */
package zalmerio.middleware.bl.search.pojo;

public class SearchSummary {
    /**
     * The counts are long, so large totals do not overflow as an int would past 2,147,483,647.
     */
    private long numOfResults;
    private long numOfMatchingEvents;
    private long numOfLogs;
    /**
     * Times here are strings, unlike the long times in SearchRequest and SearchState, so no
     * conversion or format check is done on them.
     */
    private String startTime;
    private String endTime;
    /**
     * These are two separate flags; neither setter touches the other, so both can be true, or both
     * false, at the same time.
     */
    private boolean isProcessing;
    private boolean isSearchRunning;
    private boolean isComplex;
    private boolean isHasEvents;
    private String progressMessage;
    private String customStatusMessage;
    /**
     * The paging sizes start at 0 until set, so a caller that divides by them must check for 0
     * first.
     */
    private int numOfRecordsPerPage;
    private int numberOfPagesInPageGroup;

    public boolean isComplex() {
        return isComplex;
    }

    public void setComplex(boolean complex) {
        isComplex = complex;
    }

    public long getNumOfResults() {
        return numOfResults;
    }

    public void setNumOfResults(long numOfResuls) {
        this.numOfResults = numOfResuls;
    }

    public long getNumOfMatchingEvents() {
        return numOfMatchingEvents;
    }

    public void setNumOfMatchingEvents(long numOfMatchingEvents) {
        this.numOfMatchingEvents = numOfMatchingEvents;
    }

    public long getNumOfLogs() {
        return numOfLogs;
    }

    public void setNumOfLogs(long numOfLogs) {
        this.numOfLogs = numOfLogs;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setProcessing(boolean processing) {
        isProcessing = processing;
    }

    public boolean isSearchRunning() {
        return isSearchRunning;
    }

    public void setSearchRunning(boolean searchRunning) {
        isSearchRunning = searchRunning;
    }

    /**
     * The bean property name is hasEvents, taken from the accessor, not isHasEvents.
     */
    public boolean isHasEvents() {
        return isHasEvents;
    }

    public void setHasEvents(boolean hasEvents) {
        isHasEvents = hasEvents;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public int getNumOfRecordsPerPage() {
        return numOfRecordsPerPage;
    }

    public void setNumOfRecordsPerPage(int numOfRecordsPerPage) {
        this.numOfRecordsPerPage = numOfRecordsPerPage;
    }

    public String getCustomStatusMessage() {
        return customStatusMessage;
    }

    public void setCustomStatusMessage(String customStatusMessage) {
        this.customStatusMessage = customStatusMessage;
    }

    public int getNumberOfPagesInPageGroup() {
        return numberOfPagesInPageGroup;
    }

    public void setNumberOfPagesInPageGroup(int numberOfPagesInPageGroup) {
        this.numberOfPagesInPageGroup = numberOfPagesInPageGroup;
    }
}
