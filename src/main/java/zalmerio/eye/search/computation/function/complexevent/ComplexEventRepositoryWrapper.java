/*
 * Wraps a ComplexEventRepository for one complex-event computation. It configures the repository
 * from properties and from the current search request, and exposes lookups, updates, removals and
 * serialization that delegate to it. init sets a single start node on the ComplexEventInfo and
 * refreshes the repository flags. initRepository then restores repository state from a previous
 * serialized form once a cache directory is known. Merge results are written back through
 * persistResultsAfterMerge, and removals also clear each partial key's history. finalizeProcess
 * closes open events whose end or start time, plus a configured window, falls before a reference
 * time.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistory;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventFinalizationInfo;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventPersistResultRequest;
import zalmerio.eye.search.computation.function.complexevent.trix.SearchDataComputationTrixSer;
import zalmerio.eye.search.computation.function.transactions.SearchDataComputationTransactionLastRef;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryPolicy;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepositorySer;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryFillEventsHandler;
import zalmerio.eye.search.computation.function.transactions.repository.simple.TransactionRepositoryInfo;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActions;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionAddNodePolicy;
import zalmerio.eye.search.data.impl.transactions.TransactionNodeInfo;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioProcessLock;

// TODO on exception in initRepository we should also call dispose ( we need to auto cleanup repositories after closing)
public class ComplexEventRepositoryWrapper implements Serializable {

	private static final long serialVersionUID = -4587152958138421583L;

	static Logger log = Logger.getLogger(ComplexEventRepositoryWrapper.class);
	/**
	 * Used as the key and name of the single start node built in init, and as the paradigm id of
	 * events created by ComplexEventUtil.
	 */
	public static String PARADIGM_ID = "ComplexEvent";
	public static final String EMPTY_GUID = "EMPTY";

	/**
	 * Its ordering and basic-conversion flags are read from configuration by updateAddEventPolicy,
	 * which init calls only on its first run.
	 */
	public TransactionAddNodePolicy addEventPolicy = new TransactionAddNodePolicy();
	/**
	 * Read once when the class loads, default false. When true, finalizeProcess also changes the
	 * state of open events for search-and-limit requests even if their time window has not passed.
	 */
	protected static final Boolean SHOULD_CLOSE_VIEW_AND_LIMIT_EVENTS = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("complexQuery.computation.search.complex.shouldCloseViewAndLimitComplexEvents", false);

	/**
	 * Transient, so Java serialization does not write it, and the field initializer does not run
	 * on deserialization; after default deserialization it is null, which the null checks in
	 * dispose, reset, clearRepository and getChangeCounter tolerate.
	 */
	protected transient ComplexEventRepository repository = new ComplexEventRepository();
	protected transient TransactionRepositoryActions actions;
	/**
	 * Set through setTrixInfo and needed before init and finalizeProcess: finalizeProcess reads
	 * its limits without a null check whenever the finalization info gives no general time to
	 * close.
	 */
	protected ComplexEventInfo complexEventInfo = null;

	/**
	 * Set to true in init's finally block even when init throws, so the one-time node setup is
	 * attempted only once.
	 */
	protected boolean initialized = false;
	/**
	 * Stays false until initRepository succeeds with a cache directory set, so a failed or early
	 * call can be retried.
	 */
	protected boolean initializedRepository = false;

	protected transient SearchDataResult dataResult = null;
	protected boolean isReadingFromGlobal = false;
	/**
	 * Holds the largest time ever passed to setLastEventTime, or -1 if none was passed.
	 */
	protected long lastEventTime = -1;

	protected boolean debugProcessFlow = false;

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * The node setup runs only on the first call, but updateRepositoryInfo and the debug flag run
	 * on every call, so calling init again refreshes the repository flags from the current
	 * dataResult and global-cache setting.
	 */
	public synchronized void init() {

		try {

			if (!this.initialized) {
				updateAddEventPolicy();
				// TODO we take the node of index 0 only - we need to support more nodes start node, cep node ect..?
				TransactionNodeInfo node = new TransactionNodeInfo();
				node.setKey(PARADIGM_ID);
				node.setName(PARADIGM_ID);
				node.setStart(true);
				TransactionNodeInfo[] nodes = new TransactionNodeInfo[] { node };
				if (this.complexEventInfo != null) {
					this.complexEventInfo.setNodes(nodes);
				} else {
					// With sanity exceptions off, a missing info is ignored and no nodes are set.
					if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS) {
						throw new ComplexEventException("trix info was null");
					}
				}
			}

			updateRepositoryInfo();

			debugProcessFlow = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.debugProcessFlow", false);
		} finally {
			// we set the flag even if init fails so we don't throw this again - only on first event
			this.initialized = true;
		}

	}

	/**
	 * setActions alone does not reach the repository; the actions are handed over only when this
	 * is called, and a null actions value leaves the repository's current actions in place.
	 */
	public void updateRepositoryActions() {
		if (this.actions != null) {
			this.repository.setTransactionRepositoryActions(actions);
		}
	}

	protected void updateAddEventPolicy() {
		addEventPolicy.setOrderByTime(Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.addEvent.policy.orderByTime", true));
		addEventPolicy.setConvertToBasic(
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.trix.addEvent.policy.convertToBasic", false));
	}

	/**
	 * Builds a fresh TransactionRepositoryInfo on each call and replaces the repository's previous
	 * one, so flags are only ever switched on from their defaults. Global cache is set when
	 * reading from global or when the request asks for it; saved search is set only under global
	 * cache.
	 */
	protected void updateRepositoryInfo() {

		TransactionRepositoryInfo tranInfo = new TransactionRepositoryInfo();

		if (isReadingFromGlobal()) {
			tranInfo.setGlobalCache(true);
			tranInfo.setReadingGlobalCache(true);
		}

		if (this.dataResult != null && this.dataResult.getRequest() != null) {
			tranInfo.setMonitor(this.dataResult.getRequest().isMonitor());
			if (this.dataResult.getRequest().isGlobalCache()) {
				tranInfo.setGlobalCache(true);
				if (this.dataResult.getRequest().isSavedSearch()) {
					tranInfo.setSavedSearch(true);
				}
			}
			if (this.dataResult.getRequest().isReadOnly()) {
				tranInfo.setReadOnly(true);
			} else if (this.dataResult.getRequest().isSearchAndLimit()) {
				tranInfo.setReadOnly(true);// view and limit behaves like a read only request in limiting cep events
			}
		}

		this.repository.setRepositoryInfo(tranInfo);
	}

	/**
	 * The last reference reaches the repository only when its fill-events handler is a
	 * DefaultComplexFillEventsHandler; with any other handler, or a null reference, nothing
	 * changes.
	 */
	public synchronized void filterFromLastRef(SearchDataComputationTransactionLastRef lastRef) {
		if (lastRef != null) {
			TransactionRepositoryFillEventsHandler fillEventsHandler = this.repository.getFillEventsHandler();
			if (fillEventsHandler instanceof DefaultComplexFillEventsHandler) {
				DefaultComplexFillEventsHandler handler = (DefaultComplexFillEventsHandler) fillEventsHandler;
				handler.setLastRef(lastRef);
			}
		}
	}

	/**
	 * Returns false only when the id parses as a number, exceeds the repository id count plus the
	 * id allowance, and also fails the start-time check. Example: count 100 and allowance 1 accept
	 * id 101, while id 102 goes on to the time check. With last modification 1,000,000 and a
	 * 300000 window, start time 700,000 passes and 699,999 fails.
	 */
	public boolean checkRefWithRepository(SearchDataComputationTransactionLastRef lastRef) {
		if (lastRef == null) {
			return true;
		}

		if (!Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.validateRefWithRepository", true)) {
			return true;
		}

		String transactionId = lastRef.getTransactionId();
		if (StringUtil.isNotEmpty(transactionId)) {
			long tranIdCount = this.repository.getTranIdCount();
			try {
				// A non-numeric id throws NumberFormatException here, which the catch turns into
				// true.
				Long l = Long.parseLong(transactionId);

				// the reference is valid only if its id is not more than overflowComplexEventId above the repository's id count,
				// or its start time is within overflowComplexEventTime of the repository's last modification
				long overflowComplexEventId = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("complexQuery.computation.search.complex.validateRefWithRepository.overflowComplexEventId", 1);

				long overflowComplexEventTime = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("complexQuery.computation.search.complex.validateRefWithRepository.overflowComplexEventTime", 300000);

				if (l <= tranIdCount + overflowComplexEventId) {
					return true;
				}

				long transactionStartTime = lastRef.getTransactionStartTime();

				// A window of -1 disables the time check, and a start or modified time of zero or
				// less skips it, so such references are rejected once they fail the id check.
				if (overflowComplexEventTime != -1 && transactionStartTime > 0 && this.repository.getLastModifiedTime() > 0
						&& transactionStartTime >= this.repository.getLastModifiedTime() - overflowComplexEventTime) {
					return true;
				}

				return false;

			} catch (Exception e) {
				return true; // transactionId is not number. should not occur
			}
		}
		return true;
	}

	/**
	 * Does nothing until a cache directory is set or after a successful run. tempStatus becomes
	 * true only after the restore succeeds. On failure the finally block keeps the old false
	 * value, and the cause is rethrown wrapped in ComplexEventException.
	 */
	public synchronized void initRepository(SearchDataComputationTrixSer prevSer) {

		boolean tempStatus = initializedRepository;
		try {
			if (!initializedRepository && this.repository.getCacheBaseDirectory() != null) {

				SimpleTransactionRepositorySer ser = new SimpleTransactionRepositorySer();
				// A missing previous state, or one whose repository is not a
				// SimpleTransactionRepositorySer, falls back to a new empty
				// SimpleTransactionRepositorySer.
				if (prevSer != null) {
					Serializable repositorySer = prevSer.getRepository();
					if (repositorySer instanceof SimpleTransactionRepositorySer) {
						ser = (SimpleTransactionRepositorySer) repositorySer;
					}
				}
				updateFromFunctionSerialiaze(ser);
				tempStatus = true;
			}
		} catch (Exception e) {
			ComplexEventException complexEventException = new ComplexEventException("failed to initalize trix function ", e);
			throw complexEventException;
		} finally {
			initializedRepository = tempStatus;
		}
	}

	public boolean isInitializedRepository() {
		return initializedRepository;
	}

	public SearchDataModelComplexEvent getCurrentEventForPartialKey(String key) {
		return (SearchDataModelComplexEvent) this.repository.getTransactionEventByKey(key);
	}

	public SearchDataModelComplexEvent getCurrentWeakEventForPartialKey(String key) {
		// Weak events are looked up under the partial key with the "__WEAK__" prefix added.
		return (SearchDataModelComplexEvent) this.repository.getTransactionEventByKey("__WEAK__" + key);
	}

	public ComplexEventHistory getHistoricalEvents(String partialKey) {
		return this.repository.getHistoricalEvents(partialKey);
	}

	/**
	 * Writes each updated event back to the repository. With sanity exceptions on, an event with
	 * zero events throws and stops the loop, leaving the events before it already updated.
	 */
	public void persistResultsAfterMerge(ComplexEventPersistResultRequest persistResultRequest) {

		if (CollectionUtils.isNotEmpty(persistResultRequest.getUpdatedComplexEvents())) {
			Set<SearchDataModelComplexEvent> updatedComplexEvents = persistResultRequest.getUpdatedComplexEvents();
			for (SearchDataModelComplexEvent updatedComplexEvent : updatedComplexEvents) {
				if (updatedComplexEvent.getEventsCount() == 0) {
					if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS) {
						throw new ComplexEventException("tried update node to empty state");
					}
				}
				this.repository.updateTransaction(updatedComplexEvent);
			}
		}
	}

	/**
	 * For each removed event, deletes the transaction first and then its history and key entries
	 * under every partial key.
	 */
	protected void removeComplexEvents(Collection<SearchDataModelComplexEvent> mergeResponse) {
		if (CollectionUtils.isNotEmpty(mergeResponse)) {
			for (SearchDataModelComplexEvent removedComplexEvent : mergeResponse) {
				this.repository.removeTransaction(removedComplexEvent);
				clearComplexEventReferences(removedComplexEvent);
			}
		}
	}

	protected void removeComplexKey(String partialKey, SearchDataModelComplexEvent complexEvent) {
		this.repository.removeTransactionKey(partialKey, complexEvent);
	}

	public SearchDataModelTransactionEvent[] getAllEvents(TransactionRepositoryFilter filter) {
		return this.repository.getTransactions(filter);
	}

	public ZalmerioProcessLock createReposiotryProcessLock() {
		return this.repository.createExternalLockProcess();
	}

	public void setCacheBaseDirectory(String cacheBaseDirectory) {
		this.repository.setCacheBaseDirectory(cacheBaseDirectory);
	}

	public void setPolicy(TransactionRepositoryPolicy policy) {
		this.repository.setPolicy(policy);
	}

	public ComplexEventInfo getTrixInfo() {
		return complexEventInfo;
	}

	public void setTrixInfo(ComplexEventInfo complexEventInfo) {
		this.complexEventInfo = complexEventInfo;
	}

	public Serializable getRepositorySerialiaze() throws Exception {
		return this.repository.getRepositorySerialiaze();
	}

	public void updateFromFunctionSerialiaze(Serializable repositorySer) throws Exception {
		this.repository.updateFromFunctionSerialiaze(repositorySer);
	}

	/**
	 * Example with no general time, limit time 60000, no limit from start, monitor on, no
	 * changes-only and no global cache. The suffix becomes ".limit.monitor" and timeToClose starts
	 * at 60000. With the defaults (-1 from start, 300000 added) it becomes 360000, so an open
	 * event ending at 1,000,000 closes once the reference time passes 1,360,000.
	 */
	public void finalizeProcess(ComplexEventFinalizationInfo complexEventFinalizationInfo) {

		String suffix = ".nolimit";
		long timeToClose = complexEventFinalizationInfo.getGeneralTimeToCloseEventInRepoFinalization();
		long timeFromStart = -1;

		// The configured windows are derived only when the finalization info gives no general
		// time; otherwise that time is used as is and timeFromStart stays -1.
		if (timeToClose == -1) {
			if (complexEventInfo.getLimitTime() >= 0) {
				long limitTime = complexEventInfo.getLimitTime();
				if (limitTime >= 0) {
					suffix = ".limit";
					timeToClose = limitTime;
				}
			}
			if (complexEventInfo.getLimitTimeFromStart() >= 0) {
				long limitTime = complexEventInfo.getLimitTimeFromStart();
				if (limitTime >= 0) {
					suffix = ".limit";
					timeFromStart = limitTime;
				}
			}

			// Changes-only takes precedence over monitor, and global cache is appended after
			// either, giving suffixes such as ".limit.changeonly.globalcache" that select per-case
			// properties below.
			TransactionRepositoryInfo repositoryInfo = this.repository.getRepositoryInfo();

			if (repositoryInfo != null) {
				if (complexEventInfo.isChangesOnly()) {
					suffix = suffix + ".changeonly";
				} else if (repositoryInfo.isMonitor()) {
					suffix = suffix + ".monitor";
				}
				if (repositoryInfo.isGlobalCache()) {
					suffix = suffix + ".globalcache";
				}
			}

			// extra configured time added to timeFromStart, or used to derive it from timeToClose when no time from start is set
			long additionTimeFromStart = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization.fromStart" + suffix, -1);

			// Example: a time from start of 120000 with an addition of 30000 gives 150000; with no
			// time from start but timeToClose 60000 and the same addition, timeFromStart becomes
			// 90000.
			if (timeFromStart >= 0) {
				if (additionTimeFromStart > 0) {
					timeFromStart += additionTimeFromStart;
				}
			} else if (additionTimeFromStart > 0 && timeToClose >= 0) {
				timeFromStart = timeToClose + additionTimeFromStart;
			}

			long additionTime = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsInt("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization" + suffix, 300000);
			// the additional time is also applied when there is neither a time to close nor a time from start
			if (additionTime > 0 && (timeToClose >= 0 || timeFromStart == -1)) {
				timeToClose += additionTime;
			}

			// only a time from start is set - use it as the time to close as well
			if (timeFromStart >= 0 && timeToClose < 0) {
				timeToClose = timeFromStart;
			}
		}

		// When the finalization info has no reference time, the configured type chooses one:
		// "current" uses the wall clock, capped at the filter's end time if that is earlier; the
		// two repository types use the last or previous modification time; any other value leaves
		// -1.
		long earliestTimeOfLastEvent = complexEventFinalizationInfo.getEarliestTimeOfLastEvent();
		if (earliestTimeOfLastEvent == -1) {
			long lastModified = this.repository.getLastModifiedTime();
			long previousModified = this.repository.getPreviousModifiedTime();

			// TODO this function needs serious refactoring
			// configuration is ok from here - but for instance current might be far from last and close the cep on wrong time?
			String useCurrentType = Configuration.getInstance().getPropertiesManager()
					.getProperty("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization.noLastUseCurrent.type", "");
			// The suffix-specific property overrides the generic one, which serves as its default.
			useCurrentType = Configuration.getInstance().getPropertiesManager()
					.getProperty("complexQuery.computation.search.complex.trix.generalTimeToCloseEventInRepoFinalization.noLastUseCurrent.type" + suffix, useCurrentType);
			if (StringUtil.isNotEmpty(useCurrentType)) {
				if (useCurrentType.equals("current")) {
					earliestTimeOfLastEvent = System.currentTimeMillis();

					if (complexEventFinalizationInfo.getFilter() != null && complexEventFinalizationInfo.getFilter().getEndTime() > 0
							&& complexEventFinalizationInfo.getFilter().getEndTime() < earliestTimeOfLastEvent) {
						earliestTimeOfLastEvent = complexEventFinalizationInfo.getFilter().getEndTime();
					}
				} else if (useCurrentType.equals("lastRepositoryUpdated")) {
					earliestTimeOfLastEvent = lastModified;
				} else if (useCurrentType.equals("previousRepositoryUpdated")) {
					earliestTimeOfLastEvent = previousModified;
				}
			}
		}

		// nothing to compare to
		if (earliestTimeOfLastEvent == -1) {
			return;
		}

		boolean isViewAndLimit = this.dataResult != null && this.dataResult.getRequest() != null && this.dataResult.getRequest().isSearchAndLimit();

		// we filter for only open events
		TransactionRepositoryFilter filter = complexEventFinalizationInfo.getFilter().clone();
		filter.setOpenOnly(true);

		long firstId = 0;
		boolean closeEventsBeforeFirst = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.search.complex.trix.final.closeEventsBeforeFilterFirstCep", false);
		// When enabled and the filter's first id parses above zero, the first id is cleared so the
		// iterator also yields older open events, which the loop then closes by node id.
		if (closeEventsBeforeFirst) {
			String firstIdStr = filter.getFirstId();
			firstId = firstIdStr != null ? StringUtil.parseLong(firstIdStr, firstId) : firstId;
			if (firstId > 0) {
				// iterate all open events so the ones before the first id can be closed below
				filter.setFirstId(null);
			}
		}

		Iterator<SearchDataModelTransactionEvent> transactionsIterator = this.repository.getTransactionsIterator(filter);

		while (transactionsIterator.hasNext()) {
			SearchDataModelTransactionEvent transaction = transactionsIterator.next();
			// Assumes every event in this repository is a SearchDataModelComplexEvent; any other
			// type throws ClassCastException.
			SearchDataModelComplexEvent trixEvent = (SearchDataModelComplexEvent) transaction;
			if (trixEvent == null) {
				continue;
			}

			boolean closed = trixEvent.isClosed();
			if (!closed) {

				boolean changed = false;
				// we close if the end time (or start time) plus the configured time is earlier than the earliest time of the last event
				if (trixEvent.getEndTime() + timeToClose < earliestTimeOfLastEvent
						|| (timeFromStart >= 0 && trixEvent.getStartTime() + timeFromStart < earliestTimeOfLastEvent)) {
					trixEvent.setState(SearchDataModelTransactionEvent.TIME_CLOSE_STATE);
					changed = true;
				} else if (isViewAndLimit && SHOULD_CLOSE_VIEW_AND_LIMIT_EVENTS) {
					// Sets state 2 whatever the event's times are.
					trixEvent.setState(2); // TODO this might mean we are never expired... is it ok?
					changed = true;
				}

				if (!changed && firstId > 0) {
					// approximation: close events older than the first cep id of the filter
					long cepId = StringUtil.parseLong(trixEvent.getNodeId(), -1);
					// Events whose node id is not numeric parse to -1 and are left open.
					if (cepId >= 0 && cepId < firstId) {
						trixEvent.setState(2);
						changed = true;
					}

				}

				// Only events whose state changed are written back to the repository.
				if (changed) {
					this.repository.updateTransaction(trixEvent);
				}
			}
		}

		// Runs after the loop for every search-and-limit request, even if no event changed.
		if (isViewAndLimit) {

			this.repository.preUpdateActions();

		}

	}

	public SearchDataResult getDataResult() {
		return dataResult;
	}

	public void setDataResult(SearchDataResult dataResult) {
		this.dataResult = dataResult;
	}

	public boolean isReadingFromGlobal() {
		return isReadingFromGlobal;
	}

	public void setReadingFromGlobal(boolean readingFromGlobal) {
		isReadingFromGlobal = readingFromGlobal;
	}

	public ComplexEventRepository getRepository() {
		return repository;
	}

	/**
	 * Iterating the ComplexEventKey yields its partial keys; for each one the event is dropped
	 * from that key's history and its key mapping is removed. Each partial key is expected to have
	 * a non-null history.
	 */
	public void clearComplexEventReferences(SearchDataModelComplexEvent removeFromHistory) {
		ComplexEventKey key = getComplexEventKeyByKey(removeFromHistory.getKey());
		for (String partialKey : key) {
			ComplexEventHistory complexEventHistory = getHistoricalEvents(partialKey);
			complexEventHistory.removeIfExists(removeFromHistory);
			removeComplexKey(partialKey, removeFromHistory);
		}
	}

	/*
	 * We keep historic parts for each key - this should be taken into account in ALL methods.
	 */

	public ComplexEventKey getComplexEventKeyByKey(String key) {
		return this.repository.getComplexEventKeyByKey(key);
	}

	public void removeComplexEventKeyFromCache(String key) {
		this.repository.removeComplexEventKeyFromCache(key);

	}

	public long getLastEventTime() {
		return lastEventTime;
	}

	/**
	 * The unlocked check skips the lock for times that are not newer, and the check inside the
	 * lock keeps the maximum when callers race; equal or smaller times are ignored.
	 */
	public void setLastEventTime(long lastEventTime) {
		if (lastEventTime > this.lastEventTime) {
			synchronized (this) {
				if (lastEventTime > this.lastEventTime) {
					this.lastEventTime = lastEventTime;
				}
			}
		}
	}

	public void dispose() {
		if (this.repository != null) {
			this.repository.dispose();
		}
	}

	public void reset() {
		if (this.repository != null) {
			repository.reset();
		}
	}

	public void clearRepository() {
		if (this.repository != null) {
			this.repository.clearRepository();
		}
	}

	public TransactionRepositoryActions getActions() {
		return actions;
	}

	public void setActions(TransactionRepositoryActions actions) {
		this.actions = actions;
	}

	/**
	 * Returns 0 when the repository is null, as it is after default deserialization.
	 */
	public int getChangeCounter() {
		if (this.repository != null) {
			return this.repository.getChangeCounter();
		}
		return 0;
	}

	public boolean isDebugProcessFlow() {
		return debugProcessFlow;
	}

	public void setDebugProcessFlow(boolean debugProcessFlow) {
		this.debugProcessFlow = debugProcessFlow;
	}
}
