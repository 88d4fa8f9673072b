/*
 * An inclusive time range with flags for having data, being dirty and being complete. Equality,
 * hash and text form depend on start and end only. Two slots with the same range but different
 * flags are therefore equal.
 */
package zalmerio.eye.data.aggregate;

import org.apache.log4j.Logger;

/**
 * A time slot of an aggregation data query
 *
 */
public class AggregationDataTimeSlot implements Cloneable {
    
    protected long startTime;
    protected long endTime;
    protected boolean hasData;
    protected boolean dirty;
    protected boolean complete = false;
    protected final static Logger log = Logger.getLogger(AggregationDataTimeSlot.class);
    
    public AggregationDataTimeSlot(long startTime, long endTime)  {
        this.startTime = startTime;
        this.endTime = endTime;
    }
    
    /**
     * Both ends are inclusive: a slot of 10-19 accepts 10 and 19 but not 20.
     */
    public boolean accept(long time) {
        return (time >= startTime && time <= endTime);
    }
    
    /**
     * Copies the range and flags into a new object; returns null if cloning fails.
     */
    @Override
    public Object clone() {
        AggregationDataTimeSlot query = null;
        try {
            query = (AggregationDataTimeSlot)super.clone();
            
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone AggregationDataTimeQuery", e);
        }
        
        return query;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AggregationDataTimeSlot) {
            AggregationDataTimeSlot timeSlot = (AggregationDataTimeSlot)obj;
        
            return timeSlot.getStartTime() == getStartTime() && timeSlot.getEndTime() == getEndTime(); 
        }
        
        return false;
    }
    
    /**
     * Hashes the same start-end text that toString produces, so equal ranges give equal hashes, in
     * step with equals.
     */
    @Override
    public int hashCode() {
        return (getStartTime() + "-" + getEndTime()).hashCode();
    }
    
    @Override
    public String toString() {
        return getStartTime() + "-" + getEndTime();
    }
    
    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Changing the range changes equals and hashCode, so a slot held in a hash-based collection
     * should not be changed in place.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    public boolean isHasData() {
        return hasData;
    }

    public void setHasData(boolean hasData) {
        this.hasData = hasData;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
    
    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

}
