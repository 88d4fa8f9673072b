/*
 * Holds the state passed to a complex-event handler for one routine event: the complex event being
 * worked on, the routine event, a partial key and a full key, the history and two flags. The flags
 * mark whether the call comes from a historical event and whether the complex event is weak. The
 * class is Cloneable, so a handler can copy a request and change fields on the copy without
 * touching the original. Only the top-level fields are copied, though; the event, key and history
 * objects stay shared.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistory;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class EventHandlerRequest implements Cloneable {
    protected SearchDataModelComplexEvent currentComplexEvent;
    protected SearchDataModelComplexRoutineEvent event;
    protected String partialKey;
    protected ComplexEventKey complexEventKey;
    /**
     * Has no initializer, so it is false by default until setComingFromHistoricalEvent is called.
     */
    protected boolean isComingFromHistoricalEvent;
    protected ComplexEventHistory history;

    /**
     * Starts as false, so a request counts as a normal, non-weak complex event unless
     * setWeakComplexEvent(true) is called.
     */
    protected boolean isWeakComplexEvent = false;



    public SearchDataModelComplexEvent getCurrentComplexEvent() {
        return currentComplexEvent;
    }

    public void setCurrentComplexEvent(SearchDataModelComplexEvent currentComplexEvent) {
        this.currentComplexEvent = currentComplexEvent;
    }

    public SearchDataModelComplexRoutineEvent getEvent() {
        return event;
    }

    public void setEvent(SearchDataModelComplexRoutineEvent event) {
        this.event = event;
    }

    public String getPartialKey() {
        return partialKey;
    }

    public void setPartialKey(String partialKey) {
        this.partialKey = partialKey;
    }

    public ComplexEventKey getComplexEventKey() {
        return complexEventKey;
    }

    public void setComplexEventKey(ComplexEventKey complexEventKey) {
        this.complexEventKey = complexEventKey;
    }

    public boolean isComingFromHistoricalEvent() {
        return isComingFromHistoricalEvent;
    }

    public void setComingFromHistoricalEvent(boolean comingFromHistoricalEvent) {
        isComingFromHistoricalEvent = comingFromHistoricalEvent;
    }

    public ComplexEventHistory getHistory() {
        return history;
    }

    public void setHistory(ComplexEventHistory history) {
        this.history = history;
    }

    public boolean isWeakComplexEvent() {
        return isWeakComplexEvent;
    }

    public void setWeakComplexEvent(boolean weakComplexEvent) {
        isWeakComplexEvent = weakComplexEvent;
    }

    /**
     * Uses Object.clone, so the copy has its own fields, but those fields point to the same event,
     * key and history objects as the original.
     */
    @Override
    public EventHandlerRequest clone() {
        try {
            return (EventHandlerRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new ComplexEventException("failed to clone request ");
        }
    }
}
