/*
 * Mirrors the start-side rule. Once the complex already has an end event, it refuses any event at
 * or after the end time. It also refuses an end-marked event that comes before the start time.
 * Other events get the default, which allows them.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class PreventAddingToEndOfCloseEventThatAlreadyHasCloseEventValidator implements ComplexEventValidator {

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // This first test has no positive-end guard. With an end time of 0 and an end event
        // present, every event whose time is zero or more is refused.
        if (event.getTime() >= complexEvent.getEndTime() && complexEvent.isHasEndEvent()) {
            return false;
        } else if (complexEvent.getStartTime() > 0){
            // complex has a start time, event is before it
            if (event.getTime() < complexEvent.getStartTime()){
                // This branch runs only when the start time is positive. An end event exactly at
                // the start time passes because the test is strict.
                ComplexRoutineMetaInfo metaInfo = event.getMetaInfo();
                if (metaInfo != null && metaInfo.isEndEvent()){// omit new end event
                    return false;
                }
            }
        }
        return ComplexEventValidator.super.canAddEvent(complexEvent, event);
    }
}
