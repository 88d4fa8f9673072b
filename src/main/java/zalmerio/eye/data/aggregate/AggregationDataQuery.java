/*
 * Turns successive record times into aggregation responses, in one of two modes. If time slots
 * were added, it walks that slot list. Otherwise, once a maximum interval is set, it groups times
 * into fixed steps of that interval. Both modes keep cursors between calls that only move forward,
 * so calls are expected in increasing time order on one instance. A response is returned only when
 * a boundary is crossed or a final result is requested; otherwise the call returns null.
 */
package zalmerio.eye.data.aggregate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.eye.util.DateUtil;

/**
 * The request for data 
 *
 */
public class AggregationDataQuery implements Cloneable {
    
    /**
     * Slots are kept in the order added; lookups resume from currentPosition and move forward, so
     * slots are expected in time order.
     */
    protected List aggregationDataTimeSlots = new ArrayList();
    
    protected long startTime = -1;
    protected long endTime = -1;

    /**
     * Index of the slot holding the last time seen. It is -1 before the first response and equals
     * the list size once a time passes endTime.
     */
    protected int currentPosition = -1;
    
    protected long maxTimeInterval = -1;
    
    /**
     * Bounds of the interval holding the last record time; -1 until the first interval-mode call.
     */
    protected long lastStartTime = -1;
    protected long lastEndTime = -1;
    
    /**
     * Interval start of the last read time. It is tracked separately so that a change of read
     * interval also closes the open slot.
     */
    protected long lastStartReadTime = -1;
    protected long firstTimeInCurrentInterval = -1;
    protected long lastTimeInCurrentInterval = -1;
    
    Calendar cal = null;
    
    protected final static Logger log = Logger.getLogger(AggregationDataQuery.class);
    
    public AggregationDataQuery() {
        
    }
    
    /**
     * Ignores null. Otherwise it widens startTime down and endTime up to cover the slot before
     * appending it, so adding 10-19 and then 0-9 gives a span of 0-19.
     */
    public void addAggregationDataTimeSlot(AggregationDataTimeSlot timeSlot) {
        if (timeSlot != null) {
            long time = timeSlot.getStartTime();
            long currentTime = getStartTime();
            if (currentTime == -1 || currentTime > time) {
                setStartTime(time);
            }
    
            time = timeSlot.getEndTime();
            currentTime = getEndTime();
            if (currentTime == -1 || currentTime < time) {
                setEndTime(time);
            }
    
            aggregationDataTimeSlots.add(timeSlot);
        }
    }
    
    /**
     * Slot mode wins whenever any slot exists, and there isFinal is passed as useCurrentSlot.
     * Returns null when neither mode is configured.
     */
    public AggregationDataResponse getAggDataResponseForConsumer(long newTime, long newReadTime, boolean isFinal) {
        if (aggregationDataTimeSlots != null && aggregationDataTimeSlots.size() > 0)  {
            return getAggDataResponseByTimeSlots(newTime, isFinal);
        } else if (maxTimeInterval != -1) {
            return getAggregationDataResponseByTimeInterval(newTime, newReadTime, isFinal);
        }
        
        return null;
    }
    
    /**
     * Finds the slot index for newTime. With useCurrentSlot it uses the last slot. Past endTime it
     * uses the list size, so every remaining slot is emitted. Otherwise it scans forward from the
     * cursor and returns null if no slot accepts newTime.
     */
    public AggregationDataResponse getAggDataResponseByTimeSlots(long newTime, boolean useCurrentSlot) {
        AggregationDataTimeSlot timeSlot = null;
        int i = -1;
        if (useCurrentSlot) {
            i = aggregationDataTimeSlots.size() - 1;
            timeSlot = (AggregationDataTimeSlot)aggregationDataTimeSlots.get(i);
        } else if (newTime <= getEndTime()) {
            i = (currentPosition == -1) ? 0 : currentPosition;
            for (; i < aggregationDataTimeSlots.size(); i++) {
                AggregationDataTimeSlot tmp = (AggregationDataTimeSlot)aggregationDataTimeSlots.get(i);
                if (tmp.accept(newTime)) {
                    timeSlot = tmp;
                    break;
                }
            }
        } else {
            i = aggregationDataTimeSlots.size();
            timeSlot = (AggregationDataTimeSlot)aggregationDataTimeSlots.get(aggregationDataTimeSlots.size() - 1);
        }
        
        if (timeSlot != null) {
            // The response is built before currentPosition moves, because
            // createAggregationDataResponse reads the old cursor as its first index.
            AggregationDataResponse response = createAggregationDataResponse(i, useCurrentSlot, newTime);
            currentPosition = i;
            return response;
        }
        
        return null;
    }
    
    /**
     * Emits slots from the old cursor (or 0) up to pos, excluding the slot at pos unless
     * useCurrentSlot. Take slots 0-9, 10-19 and 20-29 with the cursor at -1: newTime 15 gives pos
     * 1, emits only 0-9 and leaves the cursor at 1. A later time of 16 gives startPos 1 > pos 0,
     * so the result is null.
     */
    protected AggregationDataResponse createAggregationDataResponse(int pos, boolean useCurrentSlot, long newTime) {
        int startPos = (currentPosition == -1) ? 0 : currentPosition;
        AggregationDataTimeSlot timeSlot = null;
        AggregationDataResponse response = null;

        if (!useCurrentSlot) {
            pos--;
        }
        
        if (startPos <= pos) {
            response = new AggregationDataResponse();
        
            for (int i = startPos; i <= pos; i++) {

                timeSlot = (AggregationDataTimeSlot)aggregationDataTimeSlots.get(i);
                
                // Only the slot at the old cursor is flagged as having data, and only if an
                // earlier call set the cursor; slots skipped over are flagged empty.
                if (i == startPos) {
                    if (currentPosition == -1) {
                        timeSlot.setHasData(false);
                    } else {
                        timeSlot.setHasData(true);
                    }
                } else {
                    timeSlot.setHasData(false);
                }
                // A slot that ends after newTime is marked dirty. Merged adding joins touching
                // slots that have equal flags.
                timeSlot.setDirty(timeSlot.getEndTime() > newTime);
                response.addAggregationDataTimeSlot(timeSlot, true);
            }
            
            response.setLastRecordDate(newTime);
        }
        
        return response;
    }
    
    
    
    /**
     * Returns null until the step of newTime or of newReadTime changes, or until isFinal is set.
     * The first call only records the current step. The emitted slot runs from the minute-aligned
     * first time either to the minute end of newTime (final) or to lastEndTime, marked complete.
     */
    protected AggregationDataResponse getAggregationDataResponseByTimeInterval(long newTime, long newReadTime, boolean isFinal) {
        if (newTime <= 0 && newReadTime <= 0) {
            return null;
        }
        
        if (cal == null) {
            cal = Calendar.getInstance();
        }
        

        long newStartTime = DateUtil.getStartTimeByStep(newTime, maxTimeInterval, cal);
        long newStartReadTime = DateUtil.getStartTimeByStep(newReadTime, maxTimeInterval, cal);

        AggregationDataResponse response = null;

        if (lastStartTime == -1) {
            lastStartTime = newStartTime; 
            lastEndTime = lastStartTime + maxTimeInterval;
            // When the end falls on a whole multiple of DateUtil.SECOND, it is pulled back by one,
            // so the inclusive end stays below lastStartTime + maxTimeInterval.
            if (lastEndTime % DateUtil.SECOND == 0) {
                lastEndTime--;
            }
            firstTimeInCurrentInterval    = DateUtil.getStartTimeByStep(newTime, DateUtil.MINUTE, cal);
            lastTimeInCurrentInterval   = firstTimeInCurrentInterval + DateUtil.MINUTE;
        } 

        
        if (lastStartReadTime == -1) {
            lastStartReadTime = newStartReadTime;
        } 

        // Still inside the same time step and read step: nothing is emitted, and only the latest
        // time is remembered.
        if (newStartTime == lastStartTime && newStartReadTime == lastStartReadTime && !isFinal) {
            if (newTime > lastTimeInCurrentInterval) {
                lastTimeInCurrentInterval = newTime;
            }
        } else {
            response = new AggregationDataResponse();

            AggregationDataTimeSlot aggregationDataTimeSlot = null;
            
            //merge to one timeslot for final result
            if (isFinal) {
                aggregationDataTimeSlot = new AggregationDataTimeSlot(firstTimeInCurrentInterval, DateUtil.getEndTimeByStep(newTime, DateUtil.MINUTE));
            } else {
                aggregationDataTimeSlot = new AggregationDataTimeSlot(firstTimeInCurrentInterval,lastEndTime);
                aggregationDataTimeSlot.setComplete(true);
            }
            aggregationDataTimeSlot.setHasData(true);
            response.addAggregationDataTimeSlot(aggregationDataTimeSlot);

            // After emitting, the bounds and the slot start move to newTime's step, so the next
            // slot begins there.
            if (newStartTime != lastStartTime) {
                //calculate next value
                
                lastStartTime = newStartTime; 
                lastEndTime = lastStartTime + maxTimeInterval;
                if (lastEndTime % DateUtil.SECOND == 0) {
                    lastEndTime--;
                }

                firstTimeInCurrentInterval    = DateUtil.getStartTimeByStep(newTime, DateUtil.MINUTE, cal);
                lastTimeInCurrentInterval   = firstTimeInCurrentInterval + DateUtil.MINUTE;
            } 
            
            // A changed read step also restarts the slot at newTime's minute, even if the time
            // step is unchanged.
            if (newStartReadTime != lastStartReadTime) {
                lastStartReadTime = newStartReadTime;
            
                //calculate next value
                firstTimeInCurrentInterval    = DateUtil.getStartTimeByStep(newTime, DateUtil.MINUTE, cal);
                lastTimeInCurrentInterval   = firstTimeInCurrentInterval + DateUtil.MINUTE;
            }
        }
        
        return response;
    }
    
    /**
     * Checks whether the time is in the current time slot
     */
    public boolean isInCurrentSlot(long time) {
        AggregationDataTimeSlot timeQuery = getCurrentTimeSlot();
        if (timeQuery == null) {
            return false;
        }
        return timeQuery.accept(time);
    }
    
    protected AggregationDataTimeSlot getCurrentTimeSlot() {
        if (currentPosition != -1 && currentPosition < aggregationDataTimeSlots.size()) {
            return (AggregationDataTimeSlot)aggregationDataTimeSlots.get(currentPosition);
        }
        return null;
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
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
    
    public long getMaxTimeInterval() {
        return maxTimeInterval;
    }

    public void setMaxTimeInterval(long maxTimeInterval) {
        this.maxTimeInterval = maxTimeInterval;
    }

    /**
     * Shallow copy, so the clone shares the slot list and the Calendar with the original. Returns
     * null if cloning fails.
     */
    @Override
    public Object clone() {
        AggregationDataQuery query = null;
        try {
            query = (AggregationDataQuery)super.clone();
            
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone AggregationDataQuery", e);
        }
        
        return query;
    }

}
