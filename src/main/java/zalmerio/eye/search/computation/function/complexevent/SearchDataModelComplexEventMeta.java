/*
 * Transactions meta whose statistics object is the complex-event variant, which can also hold
 * enrichment values.
 */
package zalmerio.eye.search.computation.function.complexevent;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMetaStatistics;

public class SearchDataModelComplexEventMeta extends SearchDataModelTransactionsMeta {


    private static final long serialVersionUID = -14398222759283093L;

    @Override
    protected SearchDataModelTransactionsMetaStatistics createStatistics() {
        // Called by the parent class whenever it needs a statistics instance.
        return new SearchDataModelComplexEventMetaStatistics();
    }

}
