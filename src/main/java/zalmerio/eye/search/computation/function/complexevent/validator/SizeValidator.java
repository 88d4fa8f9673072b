/*
 * Caps how many events a complex event may hold. Once the count reaches the limit, it asks for a
 * new complex to open and closes the current one with VOLUME_CLOSING_REASON. It asks for a split
 * only when the count goes past the limit. A limit of zero or below turns every check off.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

public class SizeValidator implements ComplexEventValidator {

    /**
     * canAddEvent is not overridden, so this validator never refuses an event; it only signals
     * open, close and split.
     */
    private long choseSizeLimit;

    public SizeValidator(long choseSizeLimit) {
        this.choseSizeLimit = choseSizeLimit;
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        return choseSizeLimit > 0 && complexEvent.getEventsCount() >= choseSizeLimit ;
    }

    @Override
    public ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        if (choseSizeLimit > 0 && complexEvent.getEventsCount() >= choseSizeLimit){
            return ClosingReason.VOLUME_CLOSING_REASON;
        }

        return ClosingReason.NOT_CLOSING;
    }

    @Override
    public boolean shouldSplit(SearchDataModelComplexEvent complexEvent) {
        // This test is strict, while open and close use >=. With a limit of 3, a count of 3 opens
        // and closes, but only a count of 4 splits.
        return choseSizeLimit > 0 && complexEvent.getEventsCount() > choseSizeLimit;
    }
}
