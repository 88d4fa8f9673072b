/*
 * Collects the outcome of a merge: one result event, which starts null, and the set of complex
 * events updated along the way. That set is kept in the order of the comparator from
 * ComplexEventUtil.
 */
package zalmerio.eye.search.computation.function.complexevent.requests;

import java.util.Set;
import java.util.TreeSet;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class ComplexEventMergeResponse {

    protected SearchDataModelComplexEvent resultEvent = null;
    /**
     * A TreeSet treats two events that the comparator ranks equal as one, so adding the second of
     * them leaves the set unchanged.
     */
    protected Set<SearchDataModelComplexEvent> updatedComplexEvents = new TreeSet<> (ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR);

    public ComplexEventMergeResponse(){}

    /**
     * The set reference is shared, not copied, so adding to the updated events of either response
     * adds to both.
     */
    public ComplexEventMergeResponse(ComplexEventMergeResponse other){
        this.resultEvent = other.resultEvent;
        this.updatedComplexEvents = other.updatedComplexEvents;
    }

    public void addUpdatedComplexEvents(SearchDataModelComplexEvent complexEvent){
        updatedComplexEvents.add(complexEvent);
    }

    public void setUpdatedComplexEvents(Set<SearchDataModelComplexEvent> updatedComplexEvents) {
        this.updatedComplexEvents = updatedComplexEvents;
    }

    public Set<SearchDataModelComplexEvent> getUpdatedComplexEvents() {
        return updatedComplexEvents;
    }

    public SearchDataModelComplexEvent getResultEvent() {
        return resultEvent;
    }

    public void setResultEvent(SearchDataModelComplexEvent resultEvent) {
        this.resultEvent = resultEvent;
    }

}
