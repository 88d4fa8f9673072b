/*
 * Refuses an event at or after the end of a complex event that already has an end event. It also
 * refuses an end-marked routine event before the start time. Otherwise it falls back to the
 * default, which accepts.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class PreventAddingToEndOfCloseEventThatAlreadyHasCloseEventValidator implements ComplexEventValidator
{

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        // The comparison is inclusive, so with end 200 an event at exactly 200 is refused once an
        // end event is present.
        if (event.getTime() >= complexEvent.getEndTime() && complexEvent.isHasEndEvent())
        {
            return false;
        }

        // A start time of zero or less skips this check; with start 100, an end-marked routine
        // event at 99 is refused.
        if (complexEvent.getStartTime() > 0
            && event.getTime() < complexEvent.getStartTime()
            && event instanceof SearchDataModelComplexRoutineEvent routineVent)
        {
            ComplexRoutineMetaInfo metaInfo = routineVent.getMetaInfo();
            if (metaInfo != null && metaInfo.isEndEvent())
            {
                return false;
            }
        }

        return ComplexEventValidator.super.canAddEvent(complexEvent, event);
    }

}
