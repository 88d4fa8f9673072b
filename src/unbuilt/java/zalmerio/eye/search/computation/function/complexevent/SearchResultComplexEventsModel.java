/*
 * Result model for complex events that adds nothing to the transactions result model beyond its
 * own type and serialVersionUID; both constructors delegate to the parent.
 */
package zalmerio.eye.search.computation.function.complexevent;

import zalmerio.eye.search.data.impl.transactions.SearchResultTransactionsModel;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;

public class SearchResultComplexEventsModel extends SearchResultTransactionsModel {


    private static final long serialVersionUID = -2605544885006825996L;

    public SearchResultComplexEventsModel() {
    }

    public SearchResultComplexEventsModel(TransactionInfo transactionInfo) {
        super(transactionInfo);
    }

}
