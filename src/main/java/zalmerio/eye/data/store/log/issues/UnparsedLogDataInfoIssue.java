/*
 * Counts the events and unparsed records for the current UTC day, plus the previous day's figures,
 * which the helper copies over when the day changes.
 */
package zalmerio.eye.data.store.log.issues;

public class UnparsedLogDataInfoIssue extends LogDataInfoIssue {

    private static final long serialVersionUID = -4012103656526838907L;

    /**
     * A fromTime of -1 tells the helper that no day has been recorded yet, so no rollover into the
     * prev fields happens on first use.
     */
    protected long fromTime = -1;
    protected long total = -1;
    protected long unparsed = -1;

    /**
     * Copied from the current fields when fromTime belongs to an earlier day. A prevUnparsed above
     * zero keeps the issue alive after today's unparsed count has fallen to zero.
     */
    protected long prevFromTime = -1;
    protected long prevTotal = -1;
    protected long prevUnparsed = -1;

    public UnparsedLogDataInfoIssue(){
    }

    @Override
    public int getType() {
        return UNPARSED_TYPE;
    }

    public long getFromTime() {
        return fromTime;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getUnparsed() {
        return unparsed;
    }

    public void setUnparsed(long unparsed) {
        this.unparsed = unparsed;
    }

    public long getPrevFromTime() {
        return prevFromTime;
    }

    public void setPrevFromTime(long prevFromTime) {
        this.prevFromTime = prevFromTime;
    }

    public long getPrevTotal() {
        return prevTotal;
    }

    public void setPrevTotal(long prevTotal) {
        this.prevTotal = prevTotal;
    }

    public long getPrevUnparsed() {
        return prevUnparsed;
    }

    public void setPrevUnparsed(long prevUnparsed) {
        this.prevUnparsed = prevUnparsed;
    }

}
