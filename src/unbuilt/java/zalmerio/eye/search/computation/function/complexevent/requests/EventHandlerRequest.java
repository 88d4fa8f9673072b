/*
 * Carries the state passed to an event handler: the current complex event, the incoming event, a
 * partial key, the complex event key, a history, and two flags. One flag marks an event that comes
 * from history, the other a weak complex event. clone gives a shallow copy, so the original and
 * the copy share the same event, complex event, key and history objects.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventHistory;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventKey;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class EventHandlerRequest implements Cloneable {

    protected SearchDataModelComplexEvent currentComplexEvent;
    protected SearchDataModelEvent event;
    protected String partialKey;
    protected ComplexEventKey complexEventKey;
    protected boolean isComingFromHistoricalEvent;
    protected ComplexEventHistory history;
    /**
     * Set to false explicitly, which is the same as the default; isComingFromHistoricalEvent also
     * starts false.
     */
    protected boolean isWeakComplexEvent = false;

    public SearchDataModelComplexEvent getCurrentComplexEvent() {
        return currentComplexEvent;
    }

    public void setCurrentComplexEvent(SearchDataModelComplexEvent currentComplexEvent) {
        this.currentComplexEvent = currentComplexEvent;
    }

    public SearchDataModelEvent getEvent() {
        return event;
    }

    public void setEvent(SearchDataModelEvent event) {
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
     * Object.clone copies each field by reference. A setter called on the clone afterwards changes
     * only the clone, but a change made inside a shared object, such as the current complex event,
     * shows through both.
     */
    @Override
    public EventHandlerRequest clone() {
        try {
            EventHandlerRequest clone = (EventHandlerRequest) super.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone does not throw here. Wrapping the
            // checked exception in ComplexEventException keeps it off the method signature.
            throw new ComplexEventException("failed to clone request ");
        }
    }
}
