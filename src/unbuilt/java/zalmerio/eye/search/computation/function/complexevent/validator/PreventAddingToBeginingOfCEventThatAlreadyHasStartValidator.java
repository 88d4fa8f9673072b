/*
 * Refuses an event earlier than a complex event that already has a start event. It also refuses a
 * start-marked routine event at or after the end time. Otherwise it falls back to the default,
 * which accepts.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator implements ComplexEventValidator
{

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        // An event before the start time is refused only once the complex event has a start event;
        // without one it may still extend the beginning.
        if (event.getTime() < complexEvent.getStartTime() && complexEvent.isHasStartEvent())
        {
            return false;
        }

        // An end time of zero or less skips this check; with end 200, a routine event at exactly
        // 200 whose meta info marks a start is refused.
        if (complexEvent.getEndTime() > 0
            && event.getTime() >= complexEvent.getEndTime()
            && event instanceof SearchDataModelComplexRoutineEvent routineVent)
        {
            ComplexRoutineMetaInfo metaInfo = routineVent.getMetaInfo();

            if (metaInfo != null && metaInfo.isStartEvent())
            {
                return false;
            }
        }
        return ComplexEventValidator.super.canAddEvent(complexEvent, event);
    }

}
