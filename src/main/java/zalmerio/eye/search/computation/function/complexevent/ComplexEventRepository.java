/*
 * Keeps the latest complex event for each key as current on top of the simple transaction
 * repository, and moves superseded events into a history for that key. Adds and updates go through
 * updateComplexEventKeys. It merges the event under its own key and, when the key contains "#_#",
 * under each key that the cached ComplexEventKey yields. When two different events meet under one
 * key, the comparator picks which stays; the other is set to state 2 if still open and goes to
 * history. Closed events that are large enough are then written to the cache directory through
 * their segment.
 */
package zalmerio.eye.search.computation.function.complexevent;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistory;
import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistoryDelegate;
import zalmerio.eye.search.computation.function.transactions.repository.simple.AddTransactionRepositoryWrapperPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleSegementTransactionsWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepositoryPersistency;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsRepositoryWritePolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionsSegment;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryFillEventsHandler;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActionRequest;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class ComplexEventRepository extends SimpleTransactionRepository {

	private static final long serialVersionUID = -7973818660573467071L;

	/**
	 * Upper bound on entries in keyToComplexEventKey, 10000 by default. It must stay declared
	 * above keyToComplexEventKey, because field initializers run in textual order and
	 * initComplexEventKeyCache would otherwise read 0.
	 */
	protected long maxKeysToComplexEventsKey = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"complexQuery.computation.search.complex.repository.simple.cepKeysCache.maxKeysToComplexEventsKey",
					10000);

	/**
	 * Cache entries expire this many seconds after their last access, by default 60*60*24 = 86400
	 * seconds (one day). The same ordering rule applies as for the field above.
	 */
	protected long expireAfterAccessInSeconds = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"complexQuery.computation.search.complex.repository.simple.cepKeysCache.expireAfterAccessInSeconds",
					60 * 60 * 24);

	/**
	 * A closed event is written only if its events count is strictly above this value: with the
	 * default 100, an event with 101 events qualifies and one with 100 does not. A value of 0 or
	 * less turns the write off and also clears the ignore flag set in createActionsRequest.
	 */
	protected int minCloseEventsToWritePersistency = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt(
					"complexQuery.computation.search.complex.repository.simple.minCloseEventsToWritePersistency",
					100);

	/**
	 * History for each key, created lazily by getHistoricalEvents and replaced as a whole on
	 * reset.
	 */
	protected Map<String, ComplexEventHistory> partialKeyToHistoryMap = new HashMap<String, ComplexEventHistory>();

	/**
	 * Caches the ComplexEventKey built for a key, so a "#_#" key is not rebuilt on every add; an
	 * evicted entry only costs a rebuild on the next lookup.
	 */
	protected Cache<String, ComplexEventKey> keyToComplexEventKey = initComplexEventKeyCache();

	public ComplexEventRepository() {
		
		// transactionsKeys maps each key to its current complex event; it is given a
		// ConcurrentHashMap once the superclass constructor has finished.
		transactionsKeys = new ConcurrentHashMap<>();

		// The property falls back to the value prinMemory already holds, so that value stays when
		// the property is absent.
		prinMemory = Configuration
				.getInstance()
				.getPropertiesManager()
				.getPropertyAsBoolean(
						"complexQuery.computation.search.complex.repository.fill.printMemory",
						prinMemory);
	}

	@Override
	protected TransactionRepositoryFillEventsHandler createDefaultTransactionRepositoryFillEventsHandler() {
		return new DefaultComplexFillEventsHandler();
	}

	@Override
	public synchronized void addTransaction(SearchDataModelTransactionEvent tranEvent,
			AddTransactionRepositoryWrapperPolicy policy) {
		// A transaction whose node id already has a wrapper is ignored, so delivering the same
		// event twice adds nothing and leaves history untouched.
		if (this.transactionsIdsToWrappers.containsKey(tranEvent.getNodeId())) {
			return;
		}
		super.addTransaction(tranEvent, policy);
	}

	@Override
	protected void reset() {
		super.reset();
		// History and the key cache are rebuilt together with the superclass state, so nothing
		// from before the reset survives.
		partialKeyToHistoryMap = new HashMap<String, ComplexEventHistory>();
		keyToComplexEventKey = initComplexEventKeyCache();
	}

	@Override
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper, AddTransactionRepositoryWrapperPolicy policy) {
		SearchDataModelComplexEvent tranEvent = (SearchDataModelComplexEvent) wrapper.getTranEvent();

		// The previous event for the key is read before super.addTransactionWrapper runs, so the
		// comparison uses what was stored before this wrapper was added.
		SearchDataModelComplexEvent searchDataModelTransactionEvent = (SearchDataModelComplexEvent) transactionsKeys
				.get(tranEvent.getKey());
		super.addTransactionWrapper(wrapper, policy);
		updateComplexEventKeys(policy, tranEvent, searchDataModelTransactionEvent);
	}

	private void updateComplexEventKeys(AddTransactionRepositoryWrapperPolicy policy,
			SearchDataModelComplexEvent tranEvent, SearchDataModelComplexEvent searchDataModelTransactionEvent) {
		// With ignoreKeyUpdate set, this call does nothing and the block below is skipped, so no
		// key or history changes.
		updateCurrentWithTransactionWrapper(policy, tranEvent.getKey(), tranEvent, searchDataModelTransactionEvent);

		// Each key yielded for a "#_#" key is compared against the event currently stored under
		// that key; an empty key set leaves only the merge above.
		if (policy.isIgnoreKeyUpdate() == false && tranEvent.getKey().contains("#_#")) {
			ComplexEventKey complexEventKey = getComplexEventKeyByKey(tranEvent.getKey());
			if (CollectionUtils.isNotEmpty(complexEventKey.getKeySet())) {
				for (String key : complexEventKey) {
					updateCurrentWithTransactionWrapper(policy, key, tranEvent,
							(SearchDataModelComplexEvent) transactionsKeys.get(key));
				}
			}
		}
	}

	
	/**
	 *  merge current SearchDataModelComplexEvent event,
	 *  to the existing SearchDataModelComplexEvent if exists in transactionsKeys
	 * @param policy
	 * @param key
	 * @param currentTranEvent
	 * @param previousTranEvent
	 */
	public void updateCurrentWithTransactionWrapper(AddTransactionRepositoryWrapperPolicy policy,
			String key, SearchDataModelComplexEvent currentTranEvent, SearchDataModelComplexEvent previousTranEvent) {

		if (policy.isIgnoreKeyUpdate() == false) {
			boolean updateCurrentWithClose = false; //set when the current was just closed and already written
			// Same instance or an older copy of it: the event is just re-stored under the key, with no history entry.
			if (previousTranEvent != currentTranEvent && (previousTranEvent == null || currentTranEvent.getNodeId() == null
					|| !currentTranEvent.getNodeId().equals(previousTranEvent.getNodeId()))) {

				if (previousTranEvent != null
						&& ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR.compare(
								currentTranEvent, previousTranEvent) < 0) {
					//The previous comes after current
					transactionsKeys.put(key, previousTranEvent); //we keep the previous for this key.
					// closed records that state 2 was set by this call. Only then is
					// updateDataLoaderForClose called here, and updateCurrentWithClose stops the
					// second check at the end.
					boolean closed = false;
					if (currentTranEvent.isClosed() == false) {
						currentTranEvent.setState(2);
						closed = true;
					}
					// History receives the event after setState, so it holds the changed state.
					updateHistory(key, currentTranEvent);
					if (closed) {
						updateDataLoaderForClose(currentTranEvent);
						updateCurrentWithClose = true;
					}

				} else { //the current comes after the prev 
					// The comparator result is zero or above, or there is no previous event, so
					// current becomes the event for the key. A previous event is set to state 2 if
					// open and moved to history before it is replaced.
					if (previousTranEvent != null) {
						boolean closed = false;
						if (previousTranEvent.isClosed() == false) {
							previousTranEvent.setState(2);
							closed = true;

						}
						ComplexEventHistory historicalEvents = getHistoricalEvents(key);
						historicalEvents.addComplexEventToHistory(previousTranEvent);
						if (closed) {
							updateDataLoaderForClose(previousTranEvent);
						}
					}
					transactionsKeys.put(key, currentTranEvent);
				}

			} else {
				transactionsKeys.put(key, currentTranEvent);
			}
			// Any current event in volume or time close state is checked here, including one kept
			// as current. The only exception is an event the branch above has just closed, which
			// keeps it from being written twice.
			if (updateCurrentWithClose == false) {
				if (currentTranEvent.getState() == SearchDataModelTransactionEvent.VOLUME_CLOSE_STATE
						|| currentTranEvent.getState() == SearchDataModelTransactionEvent.TIME_CLOSE_STATE) {
					updateDataLoaderForClose(currentTranEvent);
				}
			}
		}
	}

	protected void updateDataLoaderForClose(SearchDataModelComplexEvent closedTranEvent) {
		// All four conditions must hold: writing is enabled, the events count is above the
		// minimum, there is no data loader yet, and the nodes are loaded.
		if (minCloseEventsToWritePersistency > 0
				&& closedTranEvent.getEventsCount() > minCloseEventsToWritePersistency
				&& closedTranEvent.getDataLoader() == null && closedTranEvent.isNodesLoaded()) {
			//We try to unload
			SimpleTransactionWrapper simpleTransactionWrapper = this.transactionsIdsToWrappers.get(closedTranEvent
					.getNodeId());
			if (simpleTransactionWrapper != null) {

				SimpleTransactionsSegment segment = simpleTransactionWrapper.getSegment();
				if (segment != null) {
					SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();

					if (transactionsWrapper != null) {
						// The optional pre-write action runs first, on a one-element list holding
						// only this wrapper.
						if (transactionRepositoryActions != null
								&& transactionRepositoryActions.getPreWriteAction() != null) {
							List<SimpleTransactionWrapper> list = new ArrayList<>();
							list.add(simpleTransactionWrapper);
							TransactionRepositoryActionRequest req = new TransactionRepositoryActionRequest(
									list);
							transactionRepositoryActions.getPreWriteAction().apply(req);
						}
						transactionsWrapper.updateTransactionWrapperPersistency(simpleTransactionWrapper,
								new File(getCacheBaseDirectory()));
					}
				}

			}

		}
	}

	@Override
	protected TransactionRepositoryActionRequest createActionsRequest() {
		TransactionRepositoryActionRequest req = super.createActionsRequest();
		// ignoreUnloadEventsWrappers is true exactly when minCloseEventsToWritePersistency is
		// above 0.
		req.setIgnoreUnloadEventsWrappers(minCloseEventsToWritePersistency > 0);

		return req;
	}

	
	/**
	 * keep the tranEvent in history (partialKeyToHistoryMap) 
	 * @param key
	 * @param tranEvent
	 */
	public void updateHistory(String key, SearchDataModelComplexEvent tranEvent) {
		// Unlike the path through updateCurrentWithTransactionWrapper, the event is stored in
		// history as given, with no state change.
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
		// A null node id marks an event that is not yet stored, which the superclass handles as an
		// insert.
		if (tranEvent.getNodeId() == null) {
			isNew = true;
		}

		if (isNew) {
			super.updateTransaction(tranEvent);
		} else {
			SimpleTransactionWrapper transactionWrapper = transactionsIdsToWrappers.get(tranEvent.getNodeId());

			// A stored event is first merged under its key and any "#_#" keys using the default
			// add policy, and only then swapped into its wrapper.
			updateComplexEventKeys(DEFAULT_ADD_WRAPPER_REQUEST, (SearchDataModelComplexEvent) tranEvent,
					(SearchDataModelComplexEvent) transactionsKeys.get(tranEvent.getKey()));

			if (transactionWrapper != null) {

				transactionWrapper.setTranEvent(tranEvent);
				SimpleTransactionsSegment segment = transactionWrapper.getSegment();

				if (segment != null) {
					segment.setChanged(true);
				}
				if (segment != null && segment.getTransactionsWrapper() == null) {

				}
			}

		}
	}

	@Override
	public synchronized void removeTransaction(SearchDataModelTransactionEvent tranEvent) {
		super.removeTransaction(tranEvent);

		// A "#_#" key removes the event under each key its ComplexEventKey yields; a plain key
		// removes it under that key alone.
		if (tranEvent.getKey().contains("#_#")) {
			Set<String> keys = getComplexEventKeyByKey(tranEvent.getKey()).getKeySet();
			for (String key : keys) {
				removeTransactionKey(key, tranEvent);
			}
		} else {
			removeTransactionKey(tranEvent.getKey(), tranEvent);
		}
	}

	public ComplexEventHistory getHistoricalEvents(String partialKey) {
		ComplexEventHistory complexEventHistory = partialKeyToHistoryMap.get(partialKey);
		// Histories are created on first access, so this never returns null, and a lookup alone
		// adds an empty entry.
		if (complexEventHistory == null) {
			complexEventHistory = new ComplexEventHistoryDelegate();
			partialKeyToHistoryMap.put(partialKey, complexEventHistory);
		}
		return complexEventHistory;
	}

	@Override
	public SimpleTransactionsRepositoryWritePolicy createWritePolicy() {
		SimpleComplexRepositoryWritePolicy result = new SimpleComplexRepositoryWritePolicy();
		return result;
	}

	public String getPrintDebugString() {
		StringBuilder out = new StringBuilder().append("\n------ repostory print Start -----------\n");

		// Each current event is printed with its node id and, if one exists, its history.
		for (String key : transactionsKeys.keySet()) {
			out.append("\n" + key);
			SearchDataModelTransactionEvent event = transactionsKeys.get(key);
			out.append(":\nCurrent : ").append(event);
			out.append(":Node id : ").append(event.getNodeId());
			ComplexEventHistory complexEventHistory = partialKeyToHistoryMap.get(key);
			if (complexEventHistory != null) {
				complexEventHistory.debugPrint(out);
			}
		}
		out.append("\n------ repostory print End -----------\n");
		return out.toString();
	}

	public ComplexEventKey getComplexEventKeyByKey(String key) {
		try {
			// On a cache miss the loader builds a ComplexEventKey from the string; if loading
			// throws, an uncached instance is returned instead.
			return keyToComplexEventKey.get(key, () -> new ComplexEventKey(key));
		} catch (ExecutionException e) {
			return new ComplexEventKey(key);
		}
	}

	public void removeComplexEventKeyFromCache(String key) {
		// Only the cache entry is dropped; the next getComplexEventKeyByKey builds it again.
		keyToComplexEventKey.invalidate(key);
	}

	private Cache<String, ComplexEventKey> initComplexEventKeyCache() {

		return CacheBuilder
				.newBuilder()
				.expireAfterAccess(expireAfterAccessInSeconds, TimeUnit.SECONDS)
				.maximumSize(maxKeysToComplexEventsKey)
				.build();
	}

	@Override
	protected SimpleTransactionRepositoryPersistency createRepositoryPersistency() {
		ComplexEventRepositoryPersistency persistency = new ComplexEventRepositoryPersistency();
		// The persistency shares this repository's cache base directory, the same directory
		// updateDataLoaderForClose writes to.
		persistency.setCacheBaseDirectory(getCacheBaseDirectory());
		return persistency;
	}

}
