/*
 * Base for validators that test events against a transaction query filter; it only stores the
 * wrapper for subclasses to read.
 */
package zalmerio.eye.search.computation.function.complexevent.validator;

import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public abstract class AbstractQueryValidator implements ComplexEventValidator
{
    protected TransactionQueryFilterWrapper filterWrapper;

    public AbstractQueryValidator(TransactionQueryFilterWrapper filterWrapper)
    {
        this.filterWrapper = filterWrapper;
    }
}
