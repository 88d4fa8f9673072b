/*
 * Fills a transaction event with data from the matching transaction already held in its segment.
 * The segment's cached wrappers are used when present; otherwise they are read through the
 * repository. Both fields are transient, so a deserialized loader has no segment and leaves events
 * unchanged until rebuilt with its constructor.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.common.SearchEventDataLoader;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class SearchTransactionEventDataLoader implements SearchEventDataLoader  {

    protected transient SimpleTransactionsSegment segment = null;
    protected transient SimpleTransactionRepository repository = null;

    public SearchTransactionEventDataLoader() {
        super();
    }

    public SearchTransactionEventDataLoader(SimpleTransactionsSegment segment, SimpleTransactionRepository repository) {
        super();
        this.segment = segment;
        this.repository = repository;
    }

    public void fillEventData(SearchDataModelEvent event) throws Exception{
        if(event instanceof SearchDataModelTransactionEvent) {
            fillTransactionEventData((SearchDataModelTransactionEvent)event);
        }
    }

    public void fillTransactionEventData(SearchDataModelTransactionEvent event) throws Exception {
        if(segment != null) {
            SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();
            // The repository is only used on this path, so it must be non-null whenever the
            // segment has no cached wrappers.
            if(transactionsWrapper == null) {
                transactionsWrapper = repository.readTransactionsWrappersPerSegment(segment);
            }
            if(transactionsWrapper != null) {
                List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
                for(SimpleTransactionWrapper wrapper : wrappers) {
                    // Matching uses equals, and the first match ends the search even when its
                    // nodes are not loaded, leaving the event unchanged.
                    if(wrapper.getTranEvent().equals(event)) {
                        SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
                        if(tranEvent.isNodesLoaded()) {
                            // Only a matching transaction with loaded nodes supplies data; an
                            // unloaded one has nothing to copy.
                            event.updateEventData(tranEvent);
                        }
                        return;
                    }
                }
            }
        }
    }
}
