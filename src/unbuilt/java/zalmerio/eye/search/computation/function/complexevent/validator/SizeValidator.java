/*
 * Caps how many events a complex event holds. Reaching the limit both closes the current one with
 * the volume reason and asks for a new one, and going past it asks for a split. A limit of zero or
 * less turns every check off.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class SizeValidator implements ComplexEventValidator
{

    private long choseSizeLimit;

    public SizeValidator(long choseSizeLimit)
    {
        this.choseSizeLimit = choseSizeLimit;
    }

    @Override
    public boolean shouldOpenUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        return choseSizeLimit > 0 && complexEvent.getEventsCount() >= choseSizeLimit;
    }

    @Override
    public ClosingReason shouldCloseUponAddition(SearchDataModelComplexEvent complexEvent, SearchDataModelEvent event)
    {
        if (choseSizeLimit > 0 && complexEvent.getEventsCount() >= choseSizeLimit)
        {
            return ClosingReason.VOLUME_CLOSING_REASON;
        }

        return ClosingReason.NOT_CLOSING;
    }

    @Override
    public boolean shouldSplit(SearchDataModelComplexEvent complexEvent)
    {
        // Strictly greater, so with limit 3 a count of 3 closes and opens, while only a count of 4
        // or more splits.
        return choseSizeLimit > 0 && complexEvent.getEventsCount() > choseSizeLimit;
    }

}
