/*
 * Anchors the time window on the complex event's start time alone: an event fits only if it lies
 * within chosenTimeLimit on either side of that start. The open, add and split checks are
 * inherited and now use this window.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class GlobalCacheTimeValidator extends TimeValidator {

    public GlobalCacheTimeValidator(long chosenTimeLimit) {
        super(chosenTimeLimit);
    }

    @Override
    protected boolean isEventExceedsLimits(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // Example: with start 1000 and limit 100, events from 900 to 1100 pass, while 899 (999 <
        // 1000) and 1101 (1100 < 1101) exceed.
        boolean eventTooEarlyForComplex = event.getTime() + chosenTimeLimit < complexEvent.getStartTime();
        boolean eventIsTooLateForComplex = complexEvent.getStartTime() + chosenTimeLimit < event.getTime();
        return eventTooEarlyForComplex || eventIsTooLateForComplex;
    }
}
