/*
 * Contract for deciding, as an event joins a complex event, whether to open a new one, close the
 * current one, accept the event or split. The defaults never open, never close, accept everything
 * and never split, so implementations override only the checks they need.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public interface ComplexEventValidator
{
    default boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        return false;
    }

    default ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        return ClosingReason.NOT_CLOSING;
    }

    default boolean canAddEvent(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        return true;
    }

    default boolean shouldSplit(SearchDataModelComplexEvent complexEvent)
    {
        return false;
    }
}
