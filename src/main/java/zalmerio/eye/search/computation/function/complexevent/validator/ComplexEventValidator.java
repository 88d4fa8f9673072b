/*
 * Defines the rules checked when an event is added to a complex event. A rule can ask for a new
 * complex to open, close the current one with a reason, refuse the event, or ask for an existing
 * complex to be split. Each default is neutral, so an implementation overrides only the checks it
 * needs.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public interface ComplexEventValidator {

    default boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        return false;
    }

    /**
     * The neutral default returns the shared NOT_CLOSING instance, which callers detect by
     * identity.
     */
    default ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        return ClosingReason.NOT_CLOSING;
    }

    default boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        return true;
    }

    default boolean shouldSplit(SearchDataModelComplexEvent complexEvent) {
        return false;
    }
}
