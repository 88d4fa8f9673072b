/*
 * Closes a complex event with CLOSE_CLOSING_REASON when the added event's meta info marks it as an
 * end event. When the event has no meta info, the parent class decides.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public class EndQueryValidator extends AbstractQueryValidator {

    public EndQueryValidator(TransactionQueryFilterWrapper filterWrapper) {
        super(filterWrapper);
    }

    @Override
    public ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // When meta info is present it decides on its own, so a non-end event yields NOT_CLOSING
        // without asking the parent. ValidationGateKeeper.isEndEvent reads the filter wrapper
        // passed to super directly.
        if (event.getMetaInfo() != null) {
            return event.getMetaInfo().isEndEvent() ? ClosingReason.CLOSE_CLOSING_REASON : ClosingReason.NOT_CLOSING;
        }

        return super.shouldCloseUponAddition(complexEvent, event);
    }
}
