/*
 * Limits the total span of a complex event. An event may join only if it stays within
 * chosenTimeLimit of both the start and the end time; an event outside that window asks for a new
 * complex to open instead. A limit of zero or below, or an empty complex, disables both checks,
 * which then allow the event and never open.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class TimeFromStartValidator implements ComplexEventValidator {

    protected final long chosenTimeFromStartLimit;

    public TimeFromStartValidator(long chosenTimeLimit) {
        this.chosenTimeFromStartLimit = chosenTimeLimit;
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        if (chosenTimeFromStartLimit > 0 && !complexEvent.isEmpty()) {
            return isEventExceedsLimits(complexEvent, event);
        }

        return false;
    }

    /**
     * Example: with start 1000, end 1050 and limit 100, event 1100 passes, since neither 1100 <
     * 1100 nor 1200 < 1050 holds. Event 1101 is too late. Event 949 is too early, since 1049 <
     * 1050, so the span would exceed the limit.
     */
    protected boolean isEventExceedsLimits(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // event is earlier than end by more than the limit
        boolean eventTooEarlyForComplex = event.getTime() + chosenTimeFromStartLimit < complexEvent.getEndTime();
        // event is later than start by more than the limit
        boolean eventIsTooLateForComplex = complexEvent.getStartTime() + chosenTimeFromStartLimit < event.getTime();
        return eventTooEarlyForComplex || eventIsTooLateForComplex;
    }

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        if (chosenTimeFromStartLimit > 0 && !complexEvent.isEmpty()) {
            // For a non-empty complex with a positive limit this is the exact negation of
            // shouldOpenUponAddition. In every case, therefore, an event is either allowed or
            // opens a new complex, never both.
            return !isEventExceedsLimits(complexEvent, event);
        }

        return true;
    }
}
