/*
 * Carries the output of one aggregation step: an ordered list of time slots, plus the last record
 * date, last read time and data reference. Slots are either appended as given or merged into the
 * previous slot when they touch it.
 */
package zalmerio.eye.data.aggregate;

import java.util.LinkedList;
import java.util.List;

import zalmerio.eye.data.source.DataReference;

/**
 * The response for log aggregation
 *
 */
public class AggregationDataResponse {
    
    protected List aggregationDataTimeSlots = new LinkedList();
    protected long lastRecordDate = -1;
    protected DataReference dataRef;
    protected long lastReadTime = -1;
    
    
    public void addAggregationDataTimeSlot(AggregationDataTimeSlot timeSlot) {
        addAggregationDataTimeSlot(timeSlot, false);
    }
    
    /**
     * With merge, a slot that starts exactly one after the previous slot's end, and has equal
     * dirty and hasData flags, extends that previous slot in place and is not stored. So 0-9
     * followed by 10-19 becomes 0-19, while 0-9 followed by 11-19 stays two slots.
     */
    public void addAggregationDataTimeSlot(AggregationDataTimeSlot timeSlot, boolean merge) {
        if (merge && aggregationDataTimeSlots.size() > 0) {
            AggregationDataTimeSlot prevTimeSlot = (AggregationDataTimeSlot)aggregationDataTimeSlots.get(aggregationDataTimeSlots.size() - 1);
            if (prevTimeSlot != null) {
                if (timeSlot.getStartTime() > prevTimeSlot.getEndTime() && timeSlot.getStartTime() - prevTimeSlot.getEndTime() <= 1 
                        && prevTimeSlot.isDirty() == timeSlot.isDirty()
                        && prevTimeSlot.isHasData() == timeSlot.isHasData()) {
                    prevTimeSlot.setEndTime(timeSlot.getEndTime());
                    return;
                }
            }
        }
        
        aggregationDataTimeSlots.add(timeSlot);
    }

    /**
     * Returns a new array in insertion order; the slot objects in it are the same ones held by
     * this response.
     */
    public AggregationDataTimeSlot[] getAggregationDataTimeSlots() {
        return (AggregationDataTimeSlot[])aggregationDataTimeSlots.toArray(new AggregationDataTimeSlot[aggregationDataTimeSlots.size()]);
    }
    
    public boolean hasTimeSlots() {
        return aggregationDataTimeSlots.size() > 0;
    }
    
    public long getLastRecordDate() {
        return lastRecordDate;
    }

    public void setLastRecordDate(long lastRecordDate) {
        this.lastRecordDate = lastRecordDate;
    }

    public DataReference getDataRef() {
        return dataRef;
    }

    public void setDataRef(DataReference dataRef) {
        this.dataRef = dataRef;
    }

    public long getLastReadTime() {
        return lastReadTime;
    }

    public void setLastReadTime(long lastReadTime) {
        this.lastReadTime = lastReadTime;
    }
    

}
