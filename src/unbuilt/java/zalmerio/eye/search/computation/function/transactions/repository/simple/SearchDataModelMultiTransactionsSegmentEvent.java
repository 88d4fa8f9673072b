/*
 * Multi-transaction event backed by one transactions segment and the repository that can read it.
 * The transaction list is loaded lazily on the first getTransactions call and each loaded
 * transaction is given this event's meta. resetMultiEvents drops only a lazily loaded list, so the
 * next getTransactions reloads it, while a list present from the start is kept. Counts and time
 * totals come from the segment without loading transactions. The repository is transient, so after
 * deserialization it must be set again, otherwise a lazy load yields an empty list.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelMultiTransactionsEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchDataModelMultiTransactionsSegmentEvent extends SearchDataModelMultiTransactionsEvent {

    private static final long serialVersionUID = 4922726112540045451L;

    protected SimpleTransactionsSegment segment = null;
    protected transient SimpleTransactionRepository repository = null;

    /**
     * Stays true unless updateTransactions ran; it decides whether resetMultiEvents may discard
     * the list.
     */
    protected boolean createdWithTransactions = true;
    protected boolean transactionBasicOnly = false;

    public int getTransactionsCount() {
        // Uses the loaded list when present; otherwise asks the segment, so counting never
        // triggers a load, and returns 0 when neither exists.
        return transactions == null ? (segment == null ? 0 : segment.getTransactionsCount()) : transactions.size();
    }

    public List<SearchDataModelTransactionEvent> getTransactions() {
        if(transactions == null) {
            updateTransactions();
        }
        return transactions;
    }

    protected void updateTransactions() {
        createdWithTransactions = false;
        if(repository != null && segment != null) {
            // The repository's default policy is cloned before setting the basic-only flag, so the
            // shared default keeps its value.
            transactions = repository.getTransactionEventsForSegment(segment, repository.getDefaultReadTransactionPolicy().clone().setBasicTransactionOnly(isTransactionBasicOnly()));
        }
        // An empty list is stored when nothing could be read, so getTransactions never returns
        // null.
        if(transactions == null) {
            transactions = new ArrayList<SearchDataModelTransactionEvent>();
        } else{
            for(SearchDataModelTransactionEvent transaction : transactions) {
                transaction.setMeta(getMeta());
            }
        }
    }

    public SimpleTransactionsSegment getSegment() {
        return segment;
    }

    public void setSegment(SimpleTransactionsSegment segment) {
        this.segment = segment;
    }

    public SimpleTransactionRepository getRepository() {
        return repository;
    }

    public void setRepository(SimpleTransactionRepository repository) {
        this.repository = repository;
    }

    @Override
    public void resetMultiEvents() {
        if(!createdWithTransactions) {
            transactions = null;
        }

    }

    public int getTransactionsCloseCount() {
        // Without a segment the close count is -1, while getTotalTransactionsTime gives 0 and
        // getTotalCloseTransactionsTime gives -1.
        int total = -1;
        if(segment != null) {
            return segment.getTransactionsCloseCount();
        }
        return total;
    }

    public long getTotalTransactionsTime() {
        long total = 0;
        if(segment != null) {
            return segment.getTotalTransactionsTime();
        }
        return total;
    }

    public long getTotalCloseTransactionsTime() {
        long total = -1;
        if(segment != null) {
            return segment.getTotalCloseTransactionsTime();
        }
        return total;
    }

    public boolean isTransactionBasicOnly() {
        return transactionBasicOnly;
    }

    public void setTransactionBasicOnly(boolean transactionBasicOnly) {
        this.transactionBasicOnly = transactionBasicOnly;
    }
}
