/*
 * Opens a new complex event when the added event marks a start. Routine events with meta info
 * decide by their start flag, and any other event opens one when the filter accepts it. The
 * complex event is never read, so it may be null.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public class StartQueryValidator extends AbstractQueryValidator
{

    public StartQueryValidator(TransactionQueryFilterWrapper filterWrapper)
    {
        super(filterWrapper);
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (event instanceof SearchDataModelComplexRoutineEvent routineEvent && routineEvent.getMetaInfo() != null)
        {
            return routineEvent.getMetaInfo().isStartEvent();
        }

        return filterWrapper.isRecordAccepted(event);
    }

}
