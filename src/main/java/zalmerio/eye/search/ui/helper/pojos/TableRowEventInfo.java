package zalmerio.eye.search.ui.helper.pojos;

/**
 * Times of the time slot a table row was taken from, in milliseconds: the slot time and its start
 * and end. Date columns of the row link to this slot.
 */
public class TableRowEventInfo {

    private final long time;
    private final long startTime;
    private final long endTime;

    public TableRowEventInfo(long time, long startTime, long endTime) {
        this.time = time;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getTime() {
        return time;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
