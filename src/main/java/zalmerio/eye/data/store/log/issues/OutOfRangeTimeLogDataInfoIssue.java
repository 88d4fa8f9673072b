/*
 * Holds one day's out-of-range timestamps, taken from the latest batch that reported any, along
 * with running counts of such records and of all events. The previous day's figures are kept in
 * the prev fields, which the helper fills when the day changes. The issue is dropped once both
 * issueCount and prevIssueCount are zero.
 */
package zalmerio.eye.data.store.log.issues;

public class OutOfRangeTimeLogDataInfoIssue extends LogDataInfoIssue {

    private static final long serialVersionUID = -6744947632854246236L;

    /**
     * A value of -1 means no out-of-range batch has been seen for the day. The helper sets both
     * back to -1 at day rollover.
     */
    protected long minTime = -1;
    protected long maxTime = -1;
    /**
     * time is the UTC day start these counts belong to. When it differs from the current day
     * start, the helper copies all five current values into the prev fields and resets them.
     */
    protected long time = -1;
    /**
     * issueCount adds each batch's out-of-range count, while eventsCount adds every handled
     * batch's event count.
     */
    protected long issueCount = 0;
    protected long eventsCount = 0;

    protected long prevMinTime = -1;
    protected long prevMax = -1;
    protected long prevTime = -1;
    protected long prevIssueCount = 0;
    protected long prevEventsCount = 0;

    public OutOfRangeTimeLogDataInfoIssue(){
    }

    @Override
    public int getType() {
        return OUT_OF_RANGE_TIME_TYPE;
    }

    public long getMinTime() {
        return minTime;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(long maxTime) {
        this.maxTime = maxTime;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getPrevMinTime() {
        return prevMinTime;
    }

    public void setPrevMinTime(long prevMinTime) {
        this.prevMinTime = prevMinTime;
    }

    public long getPrevMax() {
        return prevMax;
    }

    public void setPrevMax(long prevMax) {
        this.prevMax = prevMax;
    }

    public long getPrevTime() {
        return prevTime;
    }

    public void setPrevTime(long prevTime) {
        this.prevTime = prevTime;
    }

    public long getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(long issueCount) {
        this.issueCount = issueCount;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }

    public long getPrevIssueCount() {
        return prevIssueCount;
    }

    public void setPrevIssueCount(long prevIssueCount) {
        this.prevIssueCount = prevIssueCount;
    }

    public long getPrevEventsCount() {
        return prevEventsCount;
    }

    public void setPrevEventsCount(long prevEventsCount) {
        this.prevEventsCount = prevEventsCount;
    }

}
