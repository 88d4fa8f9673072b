/*
 * Asks for a new complex event to open when the added event's meta info marks it as a start event.
 * When the event has no meta info, the parent class decides.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public class StartQueryValidator extends AbstractQueryValidator {

    public StartQueryValidator(TransactionQueryFilterWrapper filterWrapper) {
        super(filterWrapper);
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelComplexRoutineEvent event) {
        // When meta info is present it decides on its own. The filter wrapper given to super is
        // what ValidationGateKeeper.isStartEvent tests events against.
        if (event.getMetaInfo() != null) {
            return event.getMetaInfo().isStartEvent();
        }

        return super.shouldOpenUponAddition(complexEvent, event);
    }
}
