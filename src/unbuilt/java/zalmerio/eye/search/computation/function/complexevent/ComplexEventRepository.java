/*
 * Tracks complex events per key on top of the simple transaction repository. transactionsKeys
 * holds the current event for each key, partialKeyToHistoryMap holds the events that were pushed
 * out of that slot, and keysToComplexEvents caches parsed ComplexEventKey objects. Keys containing
 * "#_#" are composite: each of their part keys is updated or cleared along with the full key. When
 * an event is added or updated, updateComplexEventKeys compares it with the event already held for
 * the key; the one that stays current is kept, and the other goes to history and is set to state 2
 * if it is not closed.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.util.Strings;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AddTransactionRepositoryWrapperPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsRepositoryWritePolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsSegment;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryFillEventsHandler;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class ComplexEventRepository extends SimpleTransactionRepository {
    private static final long serialVersionUID = -7973818660573467071L;

    /**
     * Upper bound on the key cache size, with a default of 10000. When the bound is passed,
     * getComplexEventByKey replaces the whole map rather than evicting single entries.
     */
    protected long maxKeysToComplexEventsKey = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.complex.repository.simple.maxKeysToComplexEventsKey", 10000);

    /**
     * Each history is created lazily by getHistoricalEvents, and reset replaces the whole map.
     */
    protected Map<String, ComplexEventHistory> partialKeyToHistoryMap = new HashMap<>();
    protected Map<String, ComplexEventKey> keysToComplexEvents = new ConcurrentHashMap<>();

    public ComplexEventRepository() {
        // Holds the current event for every full and part key. updateCurrentWithTransactionWrapper
        // decides what stays here.
        transactionsKeys = new ConcurrentHashMap<>();

        prinMemory = Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("complexQuery.computation.search.complex.repository.fill.printMemory", prinMemory);
    }

    @Override
    protected TransactionRepositoryFillEventsHandler createDefaultTransactionRepositoryFillEventsHandler() {
        return new DefaultComplexFillEventsHandler();
    }

    @Override
    public synchronized void addTransaction(SearchDataModelTransactionEvent tranEvent, AddTransactionRepositoryWrapperPolicy policy) {
        // A transaction whose node id is already registered is ignored, so adding the same event
        // twice is a no-op.
        if (transactionsIdsToWrappers.containsKey(tranEvent.getNodeId())) {
            return;
        }
        super.addTransaction(tranEvent, policy);
    }

    @Override
    protected void reset() {
        super.reset();
        partialKeyToHistoryMap = new HashMap<>();
        keysToComplexEvents = new ConcurrentHashMap<>();
    }

    @Override
    public void addTransactionWrapper(SimpleTransactionWrapper wrapper, AddTransactionRepositoryWrapperPolicy policy) {
        SearchDataModelComplexEvent tranEvent = (SearchDataModelComplexEvent)wrapper.getTranEvent();
        // Read before the super call, so updateComplexEventKeys compares against the event that
        // held this key before the addition.
        SearchDataModelComplexEvent searchDataModelTransactionEvent = (SearchDataModelComplexEvent)transactionsKeys.get(tranEvent.getKey());

        super.addTransactionWrapper(wrapper, policy);

        updateComplexEventKeys(policy, tranEvent, searchDataModelTransactionEvent);
    }

    private void updateComplexEventKeys(AddTransactionRepositoryWrapperPolicy policy, SearchDataModelComplexEvent tranEvent,
            SearchDataModelComplexEvent searchDataModelTransactionEvent) {
        // The full key is handled first. For a composite key, each part key is then handled with
        // its own previously held event.
        updateCurrentWithTransactionWrapper(policy, tranEvent.getKey(), tranEvent, searchDataModelTransactionEvent);
        if (!policy.isIgnoreKeyUpdate() && tranEvent.getKey().contains("#_#")) {
            ComplexEventKey complexEventKey = getComplexEventByKey(tranEvent.getKey());
            if(CollectionUtils.isNotEmpty(complexEventKey.getKeySet())) {
                for (String key : complexEventKey) {
                    updateCurrentWithTransactionWrapper(policy, key, tranEvent, (SearchDataModelComplexEvent)transactionsKeys.get(key));
                }
            }
        }
    }

    public void updateCurrentWithTransactionWrapper(AddTransactionRepositoryWrapperPolicy policy, String key, SearchDataModelComplexEvent currentTranEvent,
            SearchDataModelComplexEvent previousTranEvent) {
        if (!policy.isIgnoreKeyUpdate()) {
            // If the incoming event sorts before the held one, the held one stays current and the
            // incoming event goes straight to history. Otherwise the incoming event replaces it.
            if (previousTranEvent != null && ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR.compare(currentTranEvent, previousTranEvent) < 0) {
                transactionsKeys.put(key, previousTranEvent);
                if (!currentTranEvent.isClosed()) {
                    currentTranEvent.setState(2);
                }
                updateHistory(key, currentTranEvent);
            } else {
                // Skipped when the held event is the same object or has the same node id, so an
                // event is never pushed into its own history when it is re-stored.
                if (previousTranEvent != null && previousTranEvent != currentTranEvent
                        && (currentTranEvent.getNodeId() == null || !currentTranEvent.getNodeId().equals(previousTranEvent.getNodeId()))) {
                    if (!previousTranEvent.isClosed()) {
                        previousTranEvent.setState(2);
                    }
                    ComplexEventHistory historicalEvents = getHistoricalEvents(key);
                    historicalEvents.addComplexEventToHistory(previousTranEvent);
                }
                // Reached whenever the incoming event does not sort before the held one, including
                // when nothing was held for the key.
                transactionsKeys.put(key, currentTranEvent);
            }
        }
    }

    public void updateHistory(String key, SearchDataModelComplexEvent tranEvent) {
        ComplexEventHistory historicalEvents = getHistoricalEvents(key);
        historicalEvents.addComplexEventToHistory(tranEvent);
    }

    @Override
    protected SimpleTransactionsSegment createDefaultSegment() {
        return new SimpleComplexSegment();
    }

    @Override
    public synchronized void updateTransaction(SearchDataModelTransactionEvent tranEvent) {
        boolean isNew = false;
        // A null node id means the event was never stored, so the base class handles it as a new
        // transaction.
        if (tranEvent.getNodeId() == null) {
            isNew = true;
        }

        if (isNew) {
            super.updateTransaction(tranEvent);
        } else {
            SimpleTransactionWrapper transactionWrapper = transactionsIdsToWrappers.get(tranEvent.getNodeId());

            // Keys and history are updated before the wrapper is given the new event object. The
            // stored segment is then marked changed.
            updateComplexEventKeys(DEFAULT_ADD_WRAPPER_REQUEST, (SearchDataModelComplexEvent)tranEvent,
                    (SearchDataModelComplexEvent)transactionsKeys.get(tranEvent.getKey()));

            if (transactionWrapper != null) {
                transactionWrapper.setTranEvent(tranEvent);
                SimpleTransactionsSegment segment = transactionWrapper.getSegment();
                if (segment != null) {
                    segment.setChanged(true);

                    if (segment.getTransactionsWrapper() == null) {
                    }
                }
            }
        }

    }

    @Override
    public synchronized void removeTransaction(SearchDataModelTransactionEvent tranEvent) {
        super.removeTransaction(tranEvent);
        // Composite keys are expanded so the event is cleared from every part key, not only from
        // the full key.
        if (tranEvent.getKey().contains("#_#")) {
            Set<String> keys = getComplexEventByKey(tranEvent.getKey()).getKeySet();

            for (String key : keys) {
                removeTransactionKey(key, tranEvent);
            }

        } else {
            removeTransactionKey(tranEvent.getKey(), tranEvent);
        }
    }

    public ComplexEventHistory getHistoricalEvents(String partialKey) {
        ComplexEventHistory complexEventHistory = partialKeyToHistoryMap.get(partialKey);
        // Missing histories are created and stored, so callers never get null and can append to
        // the result.
        if (complexEventHistory == null) {
            complexEventHistory = new ComplexEventHistory();
            partialKeyToHistoryMap.put(partialKey, complexEventHistory);
        }
        return complexEventHistory;
    }

    @Override
    public SimpleTransactionsRepositoryWritePolicy createWritePolicy() {
        SimpleComplexRepositoryWritePolicy result = new SimpleComplexRepositoryWritePolicy();
        return result;
    }

    /**
     * Lists every key with its current event and node id. History is shown only for keys that also
     * have a current event and a non-empty history.
     */
    public String getPrintDebugString() {
        String out = "\n------ repostory print Start -----------\n";

        for (String key : transactionsKeys.keySet()) {
            out += key;
            SearchDataModelTransactionEvent event = transactionsKeys.get(key);
            out += ":\nCurrent : " + event;
            out += ":Node id : " + event.getNodeId();
            ComplexEventHistory complexEventHistory = partialKeyToHistoryMap.get(key);
            if (complexEventHistory != null && !complexEventHistory.isEmpty()) {
                out += "\nHistory : " + Strings.join(complexEventHistory.getHistoricalEvents(), '\n');
            }
        }
        out += "\n------ repostory print End -----------\n";
        return out;
    }

    public ComplexEventKey getComplexEventByKey(String key) {
        ComplexEventKey result = keysToComplexEvents.get(key);

        if (result == null) {
            result = new ComplexEventKey(key);
            keysToComplexEvents.put(key, result);
        }

        // The check runs after the insertion. With the default limit of 10000, adding the 10001st
        // distinct key still returns that key, but the map is then discarded, so the next lookup
        // of any key builds a new instance.
        if (keysToComplexEvents.size() > maxKeysToComplexEventsKey) {
            keysToComplexEvents = new ConcurrentHashMap<>();
        }

        return result;
    }
}
