/*
 * Serializable holder with one nullable slot per issue kind, read and rewritten by
 * LogDataInfoIssuesHelper on each commit. A null slot means that kind has nothing to report. The
 * helper only ever writes the unparsed, time-difference and time-range slots.
 */
package zalmerio.eye.data.store.log.issues;

import java.io.Serializable;

public class LogDataInfoIssues implements Serializable {

    private static final long serialVersionUID = 3134343459252207856L;

    /**
     * All slots start null. The helper creates an issue when a problem first appears and stores
     * null back to clear it once neither today nor the previous day has anything left to report.
     */
    protected UnparsedLogDataInfoIssue unparsedIssue = null;
    protected TimeDiffLogDataInfoIssue timeIssue = null;
    protected FilesOrderLogDataInfoIssue orderIssue = null;
    protected OutOfRangeTimeLogDataInfoIssue timeRangeIssue = null;

    public LogDataInfoIssues() {
    }

    public UnparsedLogDataInfoIssue getUnparsedIssue() {
        return unparsedIssue;
    }

    public void setUnparsedIssue(UnparsedLogDataInfoIssue unparsedIssue) {
        this.unparsedIssue = unparsedIssue;
    }

    public TimeDiffLogDataInfoIssue getTimeIssue() {
        return timeIssue;
    }

    public void setTimeIssue(TimeDiffLogDataInfoIssue timeIssue) {
        this.timeIssue = timeIssue;
    }

    public FilesOrderLogDataInfoIssue getOrderIssue() {
        return orderIssue;
    }

    public void setOrderIssue(FilesOrderLogDataInfoIssue orderIssue) {
        this.orderIssue = orderIssue;
    }

    public OutOfRangeTimeLogDataInfoIssue getTimeRangeIssue() {
        return timeRangeIssue;
    }

    public void setTimeRangeIssue(OutOfRangeTimeLogDataInfoIssue timeRangeIssue) {
        this.timeRangeIssue = timeRangeIssue;
    }

}
