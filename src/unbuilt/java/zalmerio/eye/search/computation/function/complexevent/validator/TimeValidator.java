/*
 * Limits how far from a complex event an event may lie. An event further than the limit from the
 * nearest edge is refused and asks for a new complex event. A split is asked for when two
 * neighbouring nodes lie more than the limit apart. A limit of zero or less turns these checks
 * off, and an empty complex event accepts any event.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import java.util.ArrayList;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;

public class TimeValidator implements ComplexEventValidator {

    protected long chosenTimeLimit;

    public TimeValidator(long chosenTimeLimit)
    {
        this.chosenTimeLimit = chosenTimeLimit;
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (chosenTimeLimit > 0 && !complexEvent.isEmpty())
        {
            return isEventExceedsLimits(complexEvent, event);
        }

        return false;
    }

    protected boolean isEventExceedsLimits(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        // With start 100, end 130 and limit 20, an event at 79 is too early (99 < 100) and one at
        // 151 too late (150 < 151), so 80 to 150 pass.
        boolean eventTooEarlyForComplex = event.getTime() + chosenTimeLimit < complexEvent.getStartTime();
        boolean eventIsTooLateForComplex = complexEvent.getEndTime() + chosenTimeLimit < event.getTime();
        return eventTooEarlyForComplex || eventIsTooLateForComplex;
    }

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (chosenTimeLimit > 0 && !complexEvent.isEmpty())
        {
            return !isEventExceedsLimits(complexEvent, event);
        }

        return true;
    }

    @Override
    public boolean shouldSplit(SearchDataModelComplexEvent complexEvent)
    {
        ArrayList<SearchDataModelNodeEvent> nodes = complexEvent.getNodes();
        // Each node is compared with the one before it in list order; with times 0, 5, 30 and
        // limit 20, the step from 5 to 30 gives 25 < 30 and returns true.
        if (chosenTimeLimit > 0 && nodes.size() >= 2) {
            long prevTime = nodes.get(0).getTime();
            for (int i = 1; i < nodes.size(); i++) {
                long currTime = nodes.get(i).getTime();
                if (prevTime + chosenTimeLimit < currTime) {
                    return true;
                }
                prevTime = currTime;
            }
        }
        return false;
    }

}
