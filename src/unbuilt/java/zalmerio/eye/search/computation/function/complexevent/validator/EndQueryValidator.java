/*
 * Closes a complex event when the added event marks an end. Routine events that carry meta info
 * decide by their end flag, and any other event closes it when the filter accepts it. The complex
 * event argument is never read, which lets ValidationGateKeeper.isEndEvent pass null.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public class EndQueryValidator extends AbstractQueryValidator
{

    public EndQueryValidator(TransactionQueryFilterWrapper filterWrapper)
    {
        super(filterWrapper);
    }

    @Override
    public ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (event instanceof SearchDataModelComplexRoutineEvent routineEvent && routineEvent.getMetaInfo() != null)
        {
            return routineEvent.getMetaInfo().isEndEvent() ? ClosingReason.CLOSE_CLOSING_REASON : ClosingReason.NOT_CLOSING;
        }

        return filterWrapper.isRecordAccepted(event) ? ClosingReason.CLOSE_CLOSING_REASON : ClosingReason.NOT_CLOSING;
    }
}
