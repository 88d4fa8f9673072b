/*
 * Stops a complex event that already holds a start event from gaining earlier events. It also
 * stops the complex from taking a start-marked event at or after its end time. Events that pass
 * both checks are allowed by the default.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.ComplexRoutineMetaInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator implements ComplexEventValidator {

    @Override
    public boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // Any event earlier than the start is refused once a start event is present, whatever its
        // own meta info says.
        if (event.getTime() < complexEvent.getStartTime() && complexEvent.isHasStartEvent()) {
            return false;
        } else if (complexEvent.getEndTime() > 0){
            // complex has an end time, event is at or after it
            if (event.getTime() >= complexEvent.getEndTime()){
                // This branch runs only when the end time is positive. It uses >=, so a start
                // event exactly at the end time is also refused.
                ComplexRoutineMetaInfo metaInfo = event.getMetaInfo();
                if (metaInfo != null && metaInfo.isStartEvent()){// omit new start event
                    return false;
                }
            }
        }
        return ComplexEventValidator.super.canAddEvent(complexEvent, event);
    }
}
