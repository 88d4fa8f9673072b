/*
 * Fills a transaction event's data on demand from a complex-event repository. The first call
 * initializes the repository; each call then filters by the event's time and node, drops a cached
 * segment the filter rejects, and, if a segment remains, loads its transaction wrappers once and
 * copies data from the matching transaction. The fields are transient, so a deserialized loader
 * starts uninitialized and without a wrapper.
 */
package zalmerio.eye.search.data.impl.complexevent;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Iterator;
import java.util.List;

import zalmerio.eye.search.computation.function.complexevent.ComplexEventRepositoryWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AbstractSearchEventDataLoader;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleSegementTransactionsWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsRepositoryReadRequest;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsSegment;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryFilterHandler;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchLazyTransactionEventDataLoader extends AbstractSearchEventDataLoader {


    private static final long serialVersionUID = -489921716961421876L;

    /**
     * Cached segment, kept across calls as long as each new event's filter does not reject it.
     */
    protected transient SimpleTransactionsSegment segment = null;
    protected transient ComplexEventRepositoryWrapper wrapper = null;
    protected transient boolean isInit = false;


    public SearchLazyTransactionEventDataLoader() {
    }

    public SearchLazyTransactionEventDataLoader(ComplexEventRepositoryWrapper wrapper) {
        this.segment = segment;
        this.wrapper = wrapper;
    }

    @Override
    public void fillEventData(SearchDataModelEvent event) throws Exception {
        // Other event types are ignored without error.
        if (event instanceof SearchDataModelTransactionEvent) {
            fillTransactionEventData((SearchDataModelTransactionEvent) event);
        }
    }


    public void fillTransactionEventData(SearchDataModelTransactionEvent event) throws Exception {


        // The flag is set in finally, so initialization is attempted only once even if it throws,
        // and later calls use the repository without retrying.
        if (!isInit) {
            try {
                wrapper.initRepository(null);
            } finally {
                isInit = true;
            }
        }


        String nodeId = event.getNodeId();

        // Start and end are both the event time, and first and last id are both its node id, so
        // the filter covers a single point.
        TransactionRepositoryFilter filter = new TransactionRepositoryFilter(event.getTime(), event.getTime());
        filter.setFirstId(nodeId);
        filter.setLastId(nodeId);
        TransactionRepositoryFilterHandler filterHandler = new TransactionRepositoryFilterHandler(filter);


        // Only a NO result drops the cached segment; other results keep it for this event.
        if (segment != null && filterHandler.acceptSegment(segment) == TransactionRepositoryFilterHandler.AcceptResultType.NO) {
            segment = null;
        }

        if (segment == null) {
            SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest();
            // With no cached segment the repository is queried directly with the filter; only the
            // first result is looked at, and it is printed, not stored in segment.
            SearchDataModelTransactionEvent[] trans = wrapper.getRepository().getTransactions(filter);

            if (trans != null && trans.length > 0) {
                SearchDataModelTransactionEvent tran = trans[0];
                System.out.println("tran = " + tran);
            }
        }


        if (segment != null) {
            SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();
            // Wrappers are read from the repository only on first use and stored on the segment,
            // so later events in the same segment reuse them.
            if (transactionsWrapper == null) {
                transactionsWrapper = wrapper.getRepository().readTransactionsWrappersPerSegment(segment);
                segment.setTransactionsWrapper(transactionsWrapper);
            }

            if (transactionsWrapper != null) {
                List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
                Iterator iterator = wrappers.iterator();
                while (iterator.hasNext()) {
                    // Inside the loop this local shadows the repository field of the same name.
                    SimpleTransactionWrapper wrapper = (SimpleTransactionWrapper) iterator.next();
                    // Matching uses equals on the transaction event; data is copied only when that
                    // transaction's nodes are loaded, and the loop stops at the first match either
                    // way.
                    if (wrapper.getTranEvent().equals(event)) {
                        SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
                        if (tranEvent.isNodesLoaded()) {
                            event.updateEventData(tranEvent);
                        }
                        break;
                    }
                }
            }

        }


    }

    @JsonIgnore
    public ComplexEventRepositoryWrapper getWrapper() {
        return wrapper;
    }

    @JsonIgnore
    public void setWrapper(ComplexEventRepositoryWrapper wrapper) {
        this.wrapper = wrapper;
    }
}
