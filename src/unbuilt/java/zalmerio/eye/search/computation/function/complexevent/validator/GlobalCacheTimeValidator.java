/*
 * Time check that measures both sides from the complex event's start time, where TimeValidator
 * measures the late side from the end time.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class GlobalCacheTimeValidator extends TimeValidator
{

    public GlobalCacheTimeValidator(long chosenTimeLimit)
    {
        super(chosenTimeLimit);
    }

    @Override
    protected boolean isEventExceedsLimits(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        // With start 100 and limit 10, an event at 89 is too early (99 < 100) and one at 111 too
        // late (110 < 111); 90 to 110 pass.
        boolean eventTooEarlyForComplex = event.getTime() + chosenTimeLimit < complexEvent.getStartTime();
        boolean eventIsTooLateForComplex = complexEvent.getStartTime() + chosenTimeLimit < event.getTime();
        return eventTooEarlyForComplex || eventIsTooLateForComplex;
    }

}
