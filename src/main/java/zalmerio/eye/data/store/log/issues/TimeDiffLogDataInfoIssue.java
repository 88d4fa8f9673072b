/*
 * Keeps an event-weighted average of the difference, in milliseconds, between each batch's average
 * event time and the moment of the check, for the current UTC day. Alongside it are the time of
 * the last check and the previous day's average and event count.
 */
package zalmerio.eye.data.store.log.issues;

public class TimeDiffLogDataInfoIssue extends LogDataInfoIssue {

    private static final long serialVersionUID = -2579149488003677076L;

    /**
     * avgTimeDiff is negative when events are older than the check. Only batches outside the
     * configured range are folded in, and an in-range batch resets it to zero.
     */
    protected long avgTimeDiff = 0;
    /**
     * checkTime stays -1 until the first check. The helper zeroes the average on that check and
     * starts averaging only from the second one, using checkTime as the start of the window in
     * which a batch counts as on time.
     */
    protected long checkTime = -1;
    protected long time = -1;
    protected long eventsCount = 0;

    /**
     * The prev fields are filled when the day changes. A nonzero prevAvgTimeDiff keeps the issue
     * alive after today's average returns to zero.
     */
    protected long prevAvgTimeDiff = 0;
    protected long prevTime = -1;
    protected long prevEeventsCount = 0;

    public TimeDiffLogDataInfoIssue(){
    }

    @Override
    public int getType() {
        return TIME_DIFF_TYPE;
    }


    public long getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(long checkTime) {
        this.checkTime = checkTime;
    }

    public long getAvgTimeDiff() {
        return avgTimeDiff;
    }

    public void setAvgTimeDiff(long avgTimeDiff) {
        this.avgTimeDiff = avgTimeDiff;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getEventsCount() {
        return eventsCount;
    }

    public void setEventsCount(long eventsCount) {
        this.eventsCount = eventsCount;
    }

    public long getPrevAvgTimeDiff() {
        return prevAvgTimeDiff;
    }

    public void setPrevAvgTimeDiff(long prevAvgTimeDiff) {
        this.prevAvgTimeDiff = prevAvgTimeDiff;
    }

    public long getPrevTime() {
        return prevTime;
    }

    public void setPrevTime(long prevTime) {
        this.prevTime = prevTime;
    }

    public long getPrevEeventsCount() {
        return prevEeventsCount;
    }

    public void setPrevEeventsCount(long prevEeventsCount) {
        this.prevEeventsCount = prevEeventsCount;
    }

}
