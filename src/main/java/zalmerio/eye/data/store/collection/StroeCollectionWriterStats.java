/*
 * Accumulates statistics for one writer: the earliest and latest positive event time, the event
 * count, the total data size, a data reference and the last commit time. Events are fed in through
 * addNewEvent, and one stats object is folded into another with updateWithWriterStats. The value
 * -1 marks a time that has not been set yet.
 */
package zalmerio.eye.data.store.collection;

import zalmerio.eye.data.source.DataReference;

public class StroeCollectionWriterStats {
    protected long minEventTime = -1;
    protected long maxEventTime = -1;
    protected int count = 0;
    protected int dataSize = 0;
    protected DataReference ref = null;
    protected long lastCommitTime = -1;
    
    public long getMinEventTime() {
        return minEventTime;
    }
    public void setMinEventTime(long minEventTime) {
        this.minEventTime = minEventTime;
    }
    
    /**
     * Only positive times count, and -1 means unset, so the first positive time is always taken;
     * times 200 then 100 leave 100.
     */
    public void updateMinEventTime(long time) {
        if ((time > 0) && ((minEventTime == -1) || (time < minEventTime))) {
            minEventTime = time;
        }
    }
    
    public long getMaxEventTime() {
        return maxEventTime;
    }
    public void setMaxEventTime(long maxEventTime) {
        this.maxEventTime = maxEventTime;
    }
    
    /**
     * No separate unset check is needed here, because the unset value -1 is below any positive
     * time.
     */
    public void updateMaxEventTime(long time) {
        if ((time > 0) && (time > maxEventTime)) {
            maxEventTime = time;
        }
    }
    
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    
    public void addCount() {
        count++;
    }
    
    public int getDataSize() {
        return dataSize;
    }
    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
    /**
     * Sizes of zero or less are ignored; the long argument is narrowed to int by the compound
     * assignment.
     */
    public void addDataSize(long size) {
        if (size > 0) {
            this.dataSize+=size;
        }
    }
    
    /**
     * Every call increments count, even when the time is not positive, so count can exceed the
     * number of timestamped events: times 200, 100 and 0 give count 3, min 100 and max 200.
     */
    public void addNewEvent(long time, long dataSize) {
        if (time > 0) {
            updateMinEventTime(time);
            updateMaxEventTime(time);
        }
        addCount();
        addDataSize(dataSize);
        
    }
    
    public DataReference getRef() {
        return ref;
    }
    public void setRef(DataReference ref) {
        this.ref = ref;
    }
    
    public long getLastCommitTime() {
        return lastCommitTime;
    }
    public void setLastCommitTime(long lastCommitTime) {
        this.lastCommitTime = lastCommitTime;
    }
    
    /**
     * Merges only when the other object has seen events; its -1 times are dropped by the
     * positive-time checks in the update methods.
     */
    public void updateWithWriterStats(StroeCollectionWriterStats stats) {
        if (stats.count > 0) {
            this.count += stats.count;
            this.dataSize += stats.dataSize;
            updateMinEventTime(stats.getMinEventTime());
            updateMaxEventTime(stats.getMaxEventTime());
        }
    }
    
    
}
