/*
 * Limits gaps in time. An event may join a complex event only if it lies within chosenTimeLimit
 * before the start or after the end. An event beyond that asks for a new complex to open. A
 * complex whose neighbouring nodes are more than the limit apart must be split. A limit of zero or
 * below disables all three checks, and an empty complex accepts any event.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import java.util.ArrayList;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;

public class TimeValidator  implements ComplexEventValidator {

    /**
     * Protected so that GlobalCacheTimeValidator can read it in its own window check.
     */
    protected long chosenTimeLimit;

    public TimeValidator(long chosenTimeLimit) {
        this.chosenTimeLimit = chosenTimeLimit;
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        if (chosenTimeLimit > 0 && !complexEvent.isEmpty()) {
            return isEventExceedsLimits(complexEvent, event);
        }

        return false;
    }

    /**
     * Example: with start 1000, end 1200 and limit 100, events from 900 to 1300 pass. Event 899 is
     * too early and 1301 is too late. Each accepted event can therefore push the start or end out
     * by at most the limit.
     */
    protected boolean isEventExceedsLimits(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // event is before start by more than the limit
        boolean eventTooEarlyForComplex = event.getTime() + chosenTimeLimit < complexEvent.getStartTime();
        // event is after end by more than the limit
        boolean eventIsTooLateForComplex = complexEvent.getEndTime() + chosenTimeLimit < event.getTime();

        return eventTooEarlyForComplex || eventIsTooLateForComplex;
    }

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        if (chosenTimeLimit > 0 && !complexEvent.isEmpty()) {
            return !isEventExceedsLimits(complexEvent, event);
        }

        return true;
    }

    @Override
    public boolean shouldSplit(SearchDataModelComplexEvent complexEvent) {
        // Gaps are measured only between neighbours in list order, not after sorting. Fewer than
        // two nodes, including none, never split.
        ArrayList<SearchDataModelNodeEvent> nodes = complexEvent.getNodes();
        if (chosenTimeLimit > 0 && nodes.size() >= 2) {
            long prevTime = nodes.get(0).getTime();
            for (int i = 1; i < nodes.size(); i++) {
                long currTime = nodes.get(i).getTime();
                // Example: with limit 100 and node times 0, 80, 200, the test 100 < 80 is false
                // but 180 < 200 is true, so the complex splits. A gap of exactly the limit does
                // not split.
                if (prevTime + chosenTimeLimit < currTime) {
                    return true;
                }
                prevTime = currTime;
            }
        }
        return false;
    }
}
