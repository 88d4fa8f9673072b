/*
 * Refuses a start-marked event that comes strictly after a complex event's end time, so a new
 * start cannot extend an existing complex. All other events fall through to the default, which
 * allows them.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class PreventAddingStartEventToEndOfExistingEventValidator implements ComplexEventValidator {

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        ComplexRoutineMetaInfo metaInfo = event.getMetaInfo();
        // An end time of zero or below skips the rule. An event exactly at the end time passes
        // because the test is strict.
        if (metaInfo != null && metaInfo.isStartEvent() && event.getTime() > complexEvent.getEndTime() && complexEvent.getEndTime() > 0) {
            return false;
        }
        return ComplexEventValidator.super.canAddEvent(complexEvent, event);
    }
}
