/*
 * Adds log-specific results to a commit's post-commit info: the last source, a time range, a count
 * for that range, and names for the base event and unparsed counts. updateFromCommitInfo() merges
 * another info into this one after the base class merge, and reset() clears the range fields.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.data.PostCommitInfo;

public class LogDataPostCommitInfo extends PostCommitInfo {

    protected boolean isFirstRun = false;

    protected String lastSource = null;

    /**
     * -1 marks both time bounds as not yet set, while timeRangeCount starts at 0.
     */
    public long timeRangeMax = -1;

    public long timeRangeMin = -1;

    public long timeRangeCount = 0;

    @Override
    public void reset() {
        super.reset();
        timeRangeMax = -1;
        timeRangeMin = -1;
        timeRangeCount = 0;
    }

    /**
     * Merging this {min 100, max 200, count 3} with {min 50, max 150, count 2} gives min 50, max
     * 200 and count 5. An unset min (-1) on the other side is skipped, and a count of -1 here is
     * replaced rather than added to.
     */
    @Override
    public void updateFromCommitInfo(PostCommitInfo info) {
        super.updateFromCommitInfo(info);

        if (info instanceof LogDataPostCommitInfo) {

            LogDataPostCommitInfo logPostCommitInfo = (LogDataPostCommitInfo)info;

            if (logPostCommitInfo.getLastSource() != null) {
                setLastSource(logPostCommitInfo.getLastSource());
            }
            if (logPostCommitInfo.getTimeRangeMin() != -1 &&
                (this.timeRangeMin == -1 || logPostCommitInfo.getTimeRangeMin() < this.timeRangeMin)) {
                setTimeRangeMin(logPostCommitInfo.getTimeRangeMin());
            }
            if (logPostCommitInfo.getTimeRangeMax() > this.timeRangeMax) {
                setTimeRangeMax(logPostCommitInfo.getTimeRangeMax());
            }
            if (logPostCommitInfo.getTimeRangeCount() > 0) {
                if (this.timeRangeCount == -1) {
                    setTimeRangeCount(logPostCommitInfo.getTimeRangeCount());
                } else {
                    setTimeRangeCount(this.timeRangeCount + logPostCommitInfo.getTimeRangeCount());
                }
            }
        }
    }

    /**
     * Event counts are stored in the base class's dataCount, and unparsed counts in its
     * dataCount2.
     */
    public long getEventsCount() {
        return getDataCount();
    }

    public void setEventsCount(long eventsCount) {
        setDataCount(eventsCount);
    }

    public long getUnparsedCount() {
        return getDataCount2();
    }

    public void setUnparsedCount(long dataCount2) {
        setDataCount2(dataCount2);
    }

    public boolean isFirstRun() {
        return isFirstRun;
    }

    public void setFirstRun(boolean isFirstRun) {
        this.isFirstRun = isFirstRun;
    }

    public String getLastSource() {
        return lastSource;
    }

    public void setLastSource(String lastSource) {
        this.lastSource = lastSource;
    }

    public long getTimeRangeMax() {
        return timeRangeMax;
    }

    public void setTimeRangeMax(long timeRangeMax) {
        this.timeRangeMax = timeRangeMax;
    }

    public long getTimeRangeMin() {
        return timeRangeMin;
    }

    public void setTimeRangeMin(long timeRangeMin) {
        this.timeRangeMin = timeRangeMin;
    }

    public long getTimeRangeCount() {
        return timeRangeCount;
    }

    public void setTimeRangeCount(long timeRangeCount) {
        this.timeRangeCount = timeRangeCount;
    }

}
