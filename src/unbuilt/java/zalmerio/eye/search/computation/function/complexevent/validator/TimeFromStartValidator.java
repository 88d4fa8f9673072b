/*
 * Refuses an event, and asks for a new complex event, when adding it would stretch the complex
 * event's span past the limit. An empty complex event, or a limit of zero or less, accepts any
 * event and never opens.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class TimeFromStartValidator implements ComplexEventValidator
{
    protected final long chosenTimeFromStartLimit;

    public TimeFromStartValidator(long chosenTimeLimit)
    {
        this.chosenTimeFromStartLimit = chosenTimeLimit;
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (chosenTimeFromStartLimit > 0 && !complexEvent.isEmpty())
        {
            return isEventExceedsLimits(complexEvent, event);
        }

        return false;
    }

    protected boolean isEventExceedsLimits(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        // The early side is measured against the end time and the late side against the start
        // time. With start 100, end 130 and limit 50, events from 80 to 150 pass; 79 is too early
        // (129 < 130) and 151 too late (150 < 151).
        boolean eventTooEarlyForComplex = event.getTime() + chosenTimeFromStartLimit < complexEvent.getEndTime();
        boolean eventIsTooLateForComplex = complexEvent.getStartTime() + chosenTimeFromStartLimit < event.getTime();
        return eventTooEarlyForComplex || eventIsTooLateForComplex;
    }

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (chosenTimeFromStartLimit > 0 && !complexEvent.isEmpty())
        {
            return !isEventExceedsLimits(complexEvent, event);
        }

        return true;
    }


}
