/*
 * Holds transaction events in an ordered list of segments and indexes them in memory by node id
 * and by key. It loads and saves those segments through a file handler, taking a process lock on
 * the cache directory when the repository is a global cache. addTransaction gives the event a node
 * id if it has none, registers a wrapper in the maps, appends it to the last segment or a new one,
 * then calls checkForTruncate. checkForTruncate may call truncateObjects, which keeps the newest
 * loaded segments, marks older ones for truncation and rebuilds the maps from the kept segments.
 * Reads filter segment by segment and can return one placeholder event for a whole unloaded
 * segment instead of reading it from disk. writeRepositorySerialiaze loads the unloaded segments
 * it needs and hands the whole segment list to the file handler.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.TransactionRepositoryFilter;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActionRequest;
import zalmerio.eye.search.computation.function.transactions.repository.simple.actions.TransactionRepositoryActions;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioProcessLock;
import zalmerio.eye.util.ZalmerioProcessLockRunner;

/**
 * The repository stores its events in segments held by multiSegment, and transactionsIdsToWrappers
 * is the live index over them. The fields marked transient are not part of the serialized form.
 */
public class SimpleTransactionRepository extends TransactionRepository {

	private static final long serialVersionUID = 7773892951142577161L;

	/**
	 * Shared by every instance and used by the one-argument add methods. Under this policy the
	 * event's key is recorded in transactionsKeys.
	 */
	public static AddTransactionRepositoryWrapperPolicy DEFAULT_ADD_WRAPPER_REQUEST = new AddTransactionRepositoryWrapperPolicy();

	/**
	 * Leaves transactionsKeys untouched, so getTransactionEventByKey keeps returning the event
	 * that was stored under that key before.
	 */
	public static AddTransactionRepositoryWrapperPolicy IGNORE_KEY_UPDATE_DEFAULT_ADD_WRAPPER_REQUEST = new AddTransactionRepositoryWrapperPolicy().setIgnoreKeyUpdate(true);

	/**
	 * Source of node ids for events that arrive without one. The pre-increment makes the first id
	 * "1", then "2", and so on.
	 */
	protected long tranIdCount = 0;

	protected ReadTransactionRepositoryPolicy defaultReadTransactionPolicy = new ReadTransactionRepositoryPolicy();

	protected ArrayList<SearchDataModelTransactionEvent> transactions = new ArrayList<SearchDataModelTransactionEvent>();

	// transient data

	protected transient Map<String, SearchDataModelTransactionEvent> transactionsKeys = new HashMap<String, SearchDataModelTransactionEvent>();

	/**
	 * Maps node id to wrapper. Its size is the transaction count that checkForTruncate compares
	 * with the limit, and it is what getTransactionsCount returns.
	 */
	protected transient HashMap<String, SimpleTransactionWrapper> transactionsIdsToWrappers = new HashMap<String, SimpleTransactionWrapper>();

	protected transient SimpleTransactionsRepositoryFileHandler fileHandler = null;

	protected transient SimpleTransactionsMultiSegment multiSegment = null;

	/**
	 * Last segment id handed out by createSegment. It starts at construction time, so the first
	 * segment id is at least one millisecond later than that.
	 */
	protected long maxTimeStamp = System.currentTimeMillis();

	/**
	 * A value of zero or less turns off the per-segment transaction cap in isSegmentFull.
	 */
	protected int maxTransactionsPerSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxTransactionsPerSegment", 10000);

	/**
	 * Soft cap on transactions held in memory. Truncation only starts above the cap plus
	 * truncateObjectsPercent of it, for example 100000 + 50000 = 150000.
	 */
	protected int maxTransactionsToBeUse = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxTransactionsToBeUse", 100000);

	/**
	 * Handed to the read request in updateFromFunctionSerialiaze only when it is zero or more, so
	 * the default -1 leaves the request unchanged.
	 */
	protected int maxSegmentsDataToBeUse = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxSegmentsDataToBeUse", -1);

	/**
	 * Same rule as maxSegmentsDataToBeUse: only a value of zero or more reaches the read request.
	 */
	protected int maxSegmentsToBeUse = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxSegmentsToBeUse", -1);

	/**
	 * A value of zero or less turns off the per-segment object cap.
	 */
	protected int maxObjectPerSegment = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxObjectsPerSegment", -1);

	protected int maxObjectToBeUse = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.simple.maxObjectsToBeUse", -1);

	/**
	 * Share of headroom added on top of each limit before truncation starts. A negative value
	 * turns the thresholds off entirely.
	 */
	protected double truncateObjectsPercent = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("complexQuery.computation.search.transaction.repository.simple.truncateObjectsPercent", 0.5);

	/**
	 * When true, each write stage and dispose prints a summary and the used heap in GiB to
	 * standard output.
	 */
	protected boolean prinMemory = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.fill.printMemory", false);

	/**
	 * Running object total. updateTransaction and updateObjectCount add to it, and truncateObjects
	 * recomputes it from the segments it keeps.
	 */
	protected long objectsCount = 0;

	protected TransactionRepositoryFillEventsHandler fillEventsHandler = null;

	protected TransactionRepositoryActions transactionRepositoryActions = null;

	protected TransactionRepositoryInfo repositoryInfo = null;

	protected SimpleTransactionsRepositoryWritePolicy writePolicy = null;

	/**
	 * Set by createExternalLockProcess. While it is non-null, shouldReadingLock is false and reads
	 * do not take their own lock.
	 */
	protected SimpleTransactionRepositoryWriteLock externalLock = null;

	/**
	 * Filled by updateFromFunctionSerialiaze with the newest segment modification time seen after
	 * a fill.
	 */
	protected long previousModifiedTime = -1;

	/**
	 * Calls the overridable factory methods createDefaultTransactionRepositoryFillEventsHandler
	 * and createWritePolicy, so a subclass override runs before that subclass's own field
	 * initializers.
	 */
	public SimpleTransactionRepository() {
		super();

		this.fileHandler = new SimpleTransactionsRepositoryFileHandler();
		this.multiSegment = new SimpleTransactionsMultiSegment();

		this.fillEventsHandler = createDefaultTransactionRepositoryFillEventsHandler();
		this.writePolicy = createWritePolicy();

	}
	
	
	public SimpleTransactionsRepositoryWritePolicy createWritePolicy() {
		
		return new SimpleTransactionsRepositoryWritePolicy();
	}

	protected TransactionRepositoryFillEventsHandler createDefaultTransactionRepositoryFillEventsHandler() {

		return new DefaultTransactionRepositoryFillEventsHandler();
	}

	@Override
	public void addTransaction(SearchDataModelTransactionEvent tranEvent) {

		addTransaction(tranEvent, DEFAULT_ADD_WRAPPER_REQUEST);
	}

	/**
	 * The node id must be set before addTransactionWrapper, because the id map is keyed by it. The
	 * wrapper is then placed in a segment, which truncateObjects needs to rebuild the maps.
	 * Example: with tranIdCount at 7, an event without an id gets "8".
	 */
	public void addTransaction(SearchDataModelTransactionEvent tranEvent, AddTransactionRepositoryWrapperPolicy policy) {

		if (tranEvent.getNodeId() == null) {
			tranEvent.setNodeId(String.valueOf(++tranIdCount));
		}

		SimpleTransactionWrapper wrapper = new SimpleTransactionWrapper(tranEvent);

		addTransactionWrapper(wrapper, policy);

		updateTransactionWrapperSegment(wrapper);

		// May run truncateObjects, which replaces the maps with new ones built from the kept
		// segments.
		checkForTruncate();
	}

	/**
	 * An event without a node id is handled as a new add. Otherwise the existing wrapper is reused
	 * so that its segment membership stays the same. A wrapper created here goes only into the id
	 * map, so the key index is not updated.
	 */
	@Override
	public void updateTransaction(SearchDataModelTransactionEvent tranEvent) {

		if (tranEvent.getNodeId() == null) {
			addTransaction(tranEvent);

			return;
		}

		SimpleTransactionWrapper wrapper = transactionsIdsToWrappers.get(tranEvent.getNodeId()); // update
																									// means
																									// in
																									// the
																									// same
																									// wrapper

		if (wrapper == null) {

			wrapper = new SimpleTransactionWrapper(tranEvent);

			transactionsIdsToWrappers.put(tranEvent.getNodeId(), wrapper);
		}

		// A wrapper that already has a segment only refreshes that segment's info. A wrapper
		// without one is placed in the last segment, or in a new segment.
		if (wrapper.getSegment() != null) {

			wrapperUpdateSegmentInfo(wrapper, wrapper.getSegment());
		} else {
			updateTransactionWrapperSegment(wrapper);
		}

		// Each update adds exactly one to the segment's and the repository's object counts,
		// whatever the event's own events count is.
		if (wrapper.getSegment() != null) {

			wrapper.getSegment().setObjectsCount(wrapper.getSegment().getObjectsCount() + 1);

			objectsCount++;

		}

		checkForTruncate();
	}

	/**
	 * If the segment's data is not loaded, the wrapper is kept in the segment's temp list.
	 * updatePartialSegmentForWriting later merges it into the data read from disk.
	 */
	protected void wrapperUpdateSegmentInfo(SimpleTransactionWrapper wrapper, SimpleTransactionsSegment segment) {

		if (segment.getTransactionsWrapper() == null) {

			segment.addTempTransactionsWrapper(wrapper); // segment data not loaded - keep wrapper in temp list
		}

		segment.updateInfo(wrapper, false);
	}

	/**
	 * Does nothing for a wrapper that already has a segment. Otherwise it appends to the last
	 * segment unless that segment is full or lies in a different time slot.
	 */
	protected void updateTransactionWrapperSegment(SimpleTransactionWrapper wrapper) {

		if (wrapper.getSegment() != null) {

			return;
		}

		SimpleTransactionsSegment lastSegment = multiSegment.getLastSegment();

		// A null event gives a time of -1. Because the slot check requires time > 0, such a
		// wrapper can join the last segment.
		long time = (wrapper.getTranEvent() == null) ? -1 : wrapper.getTranEvent().getTime();

		// Slot check. It runs only when the inherited policy is set and the event time, the policy
		// start time and the last segment's start time are all positive. The event time and the
		// segment start are each reduced to their step slot from the policy start, and different
		// slots force a new segment.
		if (this.policy != null && lastSegment != null && time > 0 && policy.getStartTime() > 0 && lastSegment.getFromTime() > 0) {

			long slotStartTime = DateUtil.getStartTimeByStep(policy.getStartTime(), time, policy.getStep());
			long segmentSlotStartTime = DateUtil.getStartTimeByStep(policy.getStartTime(), lastSegment.getFromTime(), policy.getStep());

			if (slotStartTime != segmentSlotStartTime) {

				lastSegment = null;
			}
		}

		// A new segment is opened when there is none yet, when the slot differs, or when
		// isSegmentFull holds. It is registered with multiSegment before the wrapper is added.
		if (lastSegment == null || isSegmentFull(lastSegment)) {

			lastSegment = createSegment();
			multiSegment.addSegment(lastSegment);
		}

		lastSegment.addTransactionWrapper(wrapper);
	}

	public void addTransactionWrapper(SimpleTransactionWrapper wrapper) {

		addTransactionWrapper(wrapper, DEFAULT_ADD_WRAPPER_REQUEST);
	}

	/**
	 * With a non-null key and the override policy, a previous event under the same key loses its
	 * id-map entry only if it is closed; an open one stays. The key map then points at the new
	 * event unless the policy ignores key updates. A duplicate node id replaces the earlier
	 * wrapper in the id map.
	 */
	public void addTransactionWrapper(SimpleTransactionWrapper wrapper, AddTransactionRepositoryWrapperPolicy addPolicy) {

		SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();

		if (tranEvent.getKey() != null) {

			if (addPolicy.isOverrideExistsTransaction()) {
				SearchDataModelTransactionEvent searchDataModelTransactionEvent = transactionsKeys.get(tranEvent.getKey());

				if (searchDataModelTransactionEvent != null) {
					if (searchDataModelTransactionEvent.isClosed()) {
						transactionsIdsToWrappers.remove(searchDataModelTransactionEvent.getNodeId());
					}
				}

			}

			if (!addPolicy.isIgnoreKeyUpdate()) {
				transactionsKeys.put(tranEvent.getKey(), tranEvent);
			}
		}

		transactionsIdsToWrappers.put(tranEvent.getNodeId(), wrapper);
	}

	/**
	 * The transaction threshold is checked first. The object threshold is checked only when the
	 * transaction branch does not fire, which includes the case where the transaction cap is
	 * turned off and getMaxTrunctionsToTruncate returns -1.
	 */
	protected void checkForTruncate() {

		if ((this.maxTransactionsToBeUse > 0 || this.maxObjectToBeUse > 0)) {

			long maxTransactionsToTruncate = getMaxTrunctionsToTruncate();

			// Example: cap 100000 and percent 0.5 give a threshold of 150000, so the 150001st
			// wrapper in the map triggers truncateObjects.
			if (maxTransactionsToTruncate > 0 && maxTransactionsToTruncate < transactionsIdsToWrappers.size()) {

				AuditManager.getInstance().writeSystem(10, SystemUserConext.getSystemUserContext(), "SEARCH_ENGINE", "complex query transaction respoitory", "SEARCH_ENGINE", "complex query transaction repository truncate transactions " + maxTransactionsToTruncate + " from " + transactionsIdsToWrappers.size());

				truncateObjects();

			} else if (maxObjectToBeUse > 0) {

				long maxObjectsToTruncate = getMaxObjectsToTruncate();

				if (maxObjectsToTruncate > 0 && maxObjectsToTruncate < objectsCount) {

					AuditManager.getInstance().writeSystem(10, SystemUserConext.getSystemUserContext(), "SEARCH_ENGINE", "complex query transaction respoitory", "SEARCH_ENGINE", "complex query transaction repository truncate data objects " + maxObjectsToTruncate + " from " + objectsCount);

					truncateObjects();

				}
			}
		}
	}

	/**
	 * Returns the cap plus the truncated product of cap and percent, computed in long so a large
	 * cap cannot overflow int. It returns -1 when the cap is not positive or the percent is
	 * negative.
	 */
	protected long getMaxTrunctionsToTruncate() {

		long maxTransactionsToTruncate = -1;
		if (this.maxTransactionsToBeUse > 0 && this.truncateObjectsPercent >= 0) {

			maxTransactionsToTruncate = 1L * this.maxTransactionsToBeUse + (long) (1L * this.maxTransactionsToBeUse * this.truncateObjectsPercent);
		}

		return maxTransactionsToTruncate;
	}

	/**
	 * Same formula for objects. Example: maxObjectToBeUse 1000 and percent 0.5 give 1500, so
	 * truncation starts once objectsCount reaches 1501.
	 */
	protected long getMaxObjectsToTruncate() {

		long maxObjectsToTruncate = -1;
		if (this.maxObjectToBeUse > 0 && this.truncateObjectsPercent >= 0) {

			maxObjectsToTruncate = 1L * this.maxObjectToBeUse + (long) (1L * this.maxObjectToBeUse * this.truncateObjectsPercent);
		}

		return maxObjectsToTruncate;
	}

	/**
	 * Recomputes the total from the events in the id map, summing each event's events count. This
	 * is separate from the objectsCount field, which is kept up incrementally.
	 */
	protected long getObjectsCount() {

		long result = 0;
		for (SimpleTransactionWrapper transactionWrapper : transactionsIdsToWrappers.values()) {
			result += transactionWrapper.getTranEvent().getEventsCount();
		}

		return result;
	}

	/**
	 * Taken together, the object checks amount to objects >= maxObjectPerSegment. Example: with a
	 * cap of 500, a segment holding 500 objects is full, as is one holding
	 * maxTransactionsPerSegment wrappers.
	 */
	protected boolean isSegmentFull(SimpleTransactionsSegment segment) {

		if ((maxTransactionsPerSegment > 0 && segment.getTransactionsWrappersCount() >= maxTransactionsPerSegment) || (maxObjectPerSegment > 0 && segment.getObjectsCount() > maxObjectPerSegment)) {

			return true;

		} else if (maxObjectPerSegment > 0 && segment.getObjectsCount() >= maxObjectPerSegment) {

			return true;
		}

		return false;
	}

	/**
	 * Returns the event most recently recorded under the key, or null. Adds made with
	 * IGNORE_KEY_UPDATE_DEFAULT_ADD_WRAPPER_REQUEST do not change it.
	 */
	@Override
	public SearchDataModelTransactionEvent getTransactionEventByKey(String key) {

		return transactionsKeys.get(key);
	}

	/**
	 * The key entry is dropped only if it still maps to this same event. The wrapper, if found, is
	 * marked deleted and removed from its segment, or recorded as a temp wrapper if the segment is
	 * not loaded.
	 */
	@Override
	public void removeTransaction(SearchDataModelTransactionEvent tranEvent) {

		if (tranEvent != null && tranEvent.getKey() != null) {

			removeTransactionKey(tranEvent.getKey(), tranEvent);
		}

		SimpleTransactionWrapper removed = transactionsIdsToWrappers.remove(tranEvent.getNodeId());

		if (removed != null) {

			removed.getTranEvent().setDeleted();

			removeTransactionFromSegment(removed, removed.getSegment());

		}

		transactions.remove(tranEvent);

	}

	public void removeTransactionKey(String key, SearchDataModelTransactionEvent tranEvent) {

		// The equality check keeps a newer event that has reused the key from losing its entry.
		SearchDataModelTransactionEvent prevEvent = transactionsKeys.get(key);

		if (prevEvent != null) {
			if (prevEvent.equals(tranEvent)) {

				transactionsKeys.remove(tranEvent.getKey());
				transactionsKeys.remove(key);
			}
		}
	}

	/**
	 * For an unloaded segment the wrapper goes to the temp list. Its event is already flagged
	 * deleted, so updatePartialSegmentForWriting drops it when it merges.
	 */
	protected void removeTransactionFromSegment(SimpleTransactionWrapper wrapper, SimpleTransactionsSegment segment) {

		if (segment != null) {
			if (segment.getTransactionsWrapper() != null) {
				segment.removeEvent(wrapper.getTranEvent());

			} else {
				segment.addTempTransactionsWrapper(wrapper); // just to be in
																// tmp
			}
		}
	}

	@Override
	public SearchDataModelTransactionEvent[] getTransactions(TransactionRepositoryFilter filter) {

		// Locked reads happen only for a global, read-only repository with no external lock, and
		// only when the filter does not ask to ignore the lock.
		if (shouldReadingLock() && (filter == null || !filter.isIgnoreLock())) { // TODO handle with
																// filter with
																// ignore for
																// specific
																// read

			ZalmerioProcessLock lockProcess = createLockProcess();

			ZalmerioProcessLockRunnerTransactionsRead transactionsRead = new ZalmerioProcessLockRunnerTransactionsRead(filter);

			try {
				lockProcess.run(transactionsRead);

				return transactionsRead.getResult();

			} catch (Exception e) {

				log.error("Failed to get transactions in repository " + getCacheBaseDirectory() + " with filter " + filter);

			}

			// After a failed locked read the error is logged and null is returned, not an empty
			// array. getTransactionsIterator passes that null on.
			return null;

		} else {

			return getTransactions0(filter);
		}

	}

	/**
	 * Writable repositories and holders of an external lock read without taking the process lock.
	 */
	protected boolean shouldReadingLock() {
		return isGlobalCache() && isReadOnly() && externalLock == null;
	}

	/**
	 * For each segment the filter handler answers NO, PARTIAL or full. NO skips the segment.
	 * PARTIAL filters events one by one, reading them from disk if the segment is not loaded. A
	 * full match returns the loaded events unfiltered, or one placeholder event for an unloaded
	 * segment. Output follows segment order, then wrapper order.
	 */
	protected SearchDataModelTransactionEvent[] getTransactions0(TransactionRepositoryFilter filter) {

		long startTime = ((filter == null || filter.getStartTime() == -1) ? 0 : filter.getStartTime());
		long endTime = ((filter == null || filter.getEndTime() == -1) ? Long.MAX_VALUE : filter.getEndTime());

		ArrayList<SearchDataModelTransactionEvent> result = new ArrayList<SearchDataModelTransactionEvent>();

		List<SimpleTransactionsSegment> segmentsList = (multiSegment == null) ? new ArrayList<SimpleTransactionsSegment>() : multiSegment.getSegmentsList();

		TransactionRepositoryFilterHandler filterHandler = new TransactionRepositoryFilterHandler(filter);

		long firstId = (filter == null) ? -1 : (StringUtil.parseLong(filter.getFirstId(), -1));
		long lastId = (filter == null) ? -1 : (StringUtil.parseLong(filter.getLastId(), -1));

		for (SimpleTransactionsSegment segment : segmentsList) {

			TransactionRepositoryFilterHandler.AcceptResultType acceptResultType = filterHandler.acceptSegment(segment);

			if (acceptResultType == TransactionRepositoryFilterHandler.AcceptResultType.NO) {

				continue;
			}


			SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();

			if (acceptResultType == TransactionRepositoryFilterHandler.AcceptResultType.PARTIAL) {

				if (transactionsWrapper == null) {

					// The events are read through the file handler for this call only.
					// getTransactionEventsForSegment does not attach the read data to the segment.
					List<SearchDataModelTransactionEvent> transEvents = getTransactionEventsForSegment(segment);

					if (transEvents != null) {

						for (SearchDataModelTransactionEvent tranEvent : transEvents) {

							if (filterHandler.acceptTransaction(tranEvent)) {

								result.add(tranEvent);
							}
						}

					}

				} else {

					List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();

					for (SimpleTransactionWrapper wrapper : wrappers) {

						SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();

						if (filterHandler.acceptTransaction(tranEvent)) {
							result.add(tranEvent);
						}
					}
				}

			} else {

				if (transactionsWrapper == null) {

					// The placeholder carries the segment's time range and object count and a link
					// back to this repository and segment, so the caller gets the whole segment
					// without a disk read here.
					SearchDataModelMultiTransactionsSegmentEvent multiEvent = new SearchDataModelMultiTransactionsSegmentEvent();
					multiEvent.setSegment(segment);
					multiEvent.setRepository(this);
					multiEvent.setStartTime(segment.getFromTime());
					multiEvent.setEndTime(segment.getToTime());
					multiEvent.setTime(segment.getFromTime());
					multiEvent.setEventsCount(segment.getObjectsCount());

					if (filter != null && filter.isBasicOnly()) {

						multiEvent.setTransactionBasicOnly(true);
					}

					result.add(multiEvent);

				} else {

					List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();
					for (SimpleTransactionWrapper wrapper : wrappers) {

						result.add(wrapper.getTranEvent());
					}
				}
			}
		}

		return result.toArray(new SearchDataModelTransactionEvent[0]);
	}

	public Iterator<SearchDataModelTransactionEvent> getTransactionsIterator(TransactionRepositoryFilter filter) {

		SearchDataModelTransactionEvent[] transactions = getTransactions(filter);

		return new MultiTransactionEventIterator(transactions);
	}

	// cleaning

	public void truncateObjects() {

		List<SimpleTransactionsSegment> segments = multiSegment.getSegmentsList();

		long transCount = 0;
		// This local shadows the field, which is assigned from count after the rebuild.
		long objectsCount = 0;

		boolean passLimit = false;

		List<SimpleTransactionsSegment> newSegments = new ArrayList<SimpleTransactionsSegment>();

		List<SimpleTransactionsSegment> truncateSegments = new ArrayList<SimpleTransactionsSegment>();

		int i = segments.size(); // go backwards and empty as needed
		while (--i >= 0) {

			SimpleTransactionsSegment segment = segments.get(i);

			// Unloaded segments add nothing to the counts and are never truncated, because both
			// branches require loaded data.
			if (!passLimit && segment.getTransactionsWrapper() != null) {

				transCount += segment.getTransactionsCount();
				objectsCount += segment.getObjectsCount();

				newSegments.add(segment);
			}

			if (!passLimit && ((maxTransactionsToBeUse > 0 && transCount > maxTransactionsToBeUse) || (maxObjectToBeUse > 0 && objectsCount > maxObjectToBeUse))) {

				passLimit = true;
				continue; // the segment passing the limit stays in new segments
			}

			if (passLimit && segment.getTransactionsWrapper() != null) {

				SimpleSegementTransactionsWrapper wrappers = segment.getTransactionsWrapper();

				List<SimpleTransactionWrapper> wrappersList = wrappers.getWrappers();

				for (SimpleTransactionWrapper wrapper : wrappersList) {

					SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();

					// Events that are still open get state 5, and the segment is flagged changed
					// so that the write below stores the new state.
					if (!tranEvent.isClosed()) {
						tranEvent.setState(5);
					}
				}
				segment.updateChanged();

				truncateSegments.add(segment);
			}

		}

		// The maps are rebuilt only from the wrappers of kept segments, so truncated and unloaded
		// segments drop out of the in-memory indexes.
		reset();

		long count = 0;

		for (SimpleTransactionsSegment segment : newSegments) {

			SimpleTransactionWrapper[] wrappers = (segment == null || segment.getTransactionsWrapper() == null) ? null : segment.getTransactionsWrapper().getWrappersArr();
			if (wrappers != null) {

				for (SimpleTransactionWrapper wrapper : wrappers) {
					addTransactionWrapper(wrapper);
				}

				count += segment.getObjectsCount();
			}

		}

		this.objectsCount = count;

		// The write must happen before the wrappers are dropped, so the state change on truncated
		// transactions reaches disk. A failed write is only logged, and the truncated segments
		// keep their wrappers for a later write.
		try {
			writeRepositorySerialiaze();

			for (SimpleTransactionsSegment segment : truncateSegments) {
				segment.setTransactionsWrapper(null);
			}
		} catch (Exception e) {

			log.error("Failed to write truncate objects", e);
		}

		changeCounter++;
	}

	/**
	 * Loads every live unloaded segment first, so that getTransactions returns real events and not
	 * placeholders. It then marks all segments deleted and changed, drops their data, and re-adds
	 * only the matching events into fresh segments. A null filter does nothing.
	 */
	@Override
	public void trauncate(TransactionRepositoryFilter filter) {

		if (filter != null) {

			List<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			for (SimpleTransactionsSegment segment : segmentsList) {
				if (!segment.isDeleted() && segment.getTransactionsWrapper() == null) {
					updatePartialSegmentForWriting(segment);
				}
			}

			SearchDataModelTransactionEvent[] truncateTransactions = getTransactions(filter);

			reset();

			for (SimpleTransactionsSegment segment : segmentsList) {
				segment.setDeleted();
				segment.updateChanged();
				segment.setTransactionsWrapper(null);
			}

			for (SearchDataModelTransactionEvent searchDataModelTransactionEvent : truncateTransactions) {

				addTransaction(searchDataModelTransactionEvent);
			}

		}

	}

	/**
	 * Replaces the list and both maps and zeroes objectsCount. The segment list itself is left
	 * alone.
	 */
	protected void reset() {

		transactions = new ArrayList<SearchDataModelTransactionEvent>();

		transactionsKeys = new HashMap<String, SearchDataModelTransactionEvent>();

		transactionsIdsToWrappers = new HashMap<String, SimpleTransactionWrapper>();

		objectsCount = 0;
	}

	/**
	 * Only a SimpleTransactionRepositorySer triggers a reload. Each limit is set on the read
	 * request only when it is configured, and the fill handler then loads segments from the cache
	 * directory. Afterwards the newest segment modification time is recorded. Any other input only
	 * bumps the change counter.
	 */
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {

		if (ser instanceof SimpleTransactionRepositorySer) {

			SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest(getCacheBaseDirectory());

			if (this.maxTransactionsToBeUse > 0) {

				request.setMaxTransactionsCount(maxTransactionsToBeUse);
			}

			if (this.maxObjectToBeUse > 0) {

				request.setMaxObjectsCount(maxObjectToBeUse);
			}

			if (this.maxSegmentsDataToBeUse >= 0) {

				request.setMaxSegmentsTransactionsData(maxSegmentsDataToBeUse);
			}

			if (this.maxSegmentsToBeUse >= 0) {

				request.setMaxSegments(maxSegmentsToBeUse);
			}

			request.setRepositoryInfo(getRepositoryInfo());

			if (this.fillEventsHandler != null) {

				fillEventsHandler.fillTransactionsInRepository(this, request);
			}

			setPreviousModifiedTime(getLastModifiedTime());
		}

		changeCounter++;
	}

	/**
	 * Creates the segment container if it is missing, then replaces its segment list.
	 */
	public void updateSegmentsList(ArrayList<SimpleTransactionsSegment> segmentsList) {

		if (multiSegment == null) {
			multiSegment = new SimpleTransactionsMultiSegment();
		}

		multiSegment.setSegmentsList(segmentsList);
	}

	/**
	 * Fills in the default read policy when the request has none. It reads directly unless
	 * shouldReadingLock holds, in which case the read runs inside the directory lock. A missing
	 * file handler, or a null result under the lock, yields an empty response.
	 */
	public SimpleTransactionsRepositoryReadResponse readTransactions(final SimpleTransactionsRepositoryReadRequest request) throws Exception {

		if (fileHandler != null) {

			if (request.getReadTransactionPolicy() == null) {

				request.setReadTransactionPolicy(this.getDefaultReadTransactionPolicy());
			}

			if (!shouldReadingLock()) {

				return fileHandler.readTransactions(request);
			}

			// holder for the response read inside the lock
			final SimpleTransactionsRepositoryReadResponse[] result = new SimpleTransactionsRepositoryReadResponse[1];

			ZalmerioProcessLock lockProcess = createLockProcess();
			lockProcess.run(new ZalmerioProcessLockRunner() {

				@Override
				public void execute() throws Exception {

					result[0] = fileHandler.readTransactions(request);
				}

				@Override
				public String toString() {
					return "read transactions for " + getCacheBaseDirectory();
				}

			});

			if (result[0] != null) {

				return result[0];
			}

		}

		return new SimpleTransactionsRepositoryReadResponse();
	}

	/**
	 * Adds a loaded segment's object count to the running total.
	 */
	public void updateObjectCount(SimpleTransactionsSegment segment) {

		this.objectsCount += segment.getObjectsCount();
	}

	public List<SearchDataModelTransactionEvent> getTransactionEventsForSegment(SimpleTransactionsSegment segment) {

		return getTransactionEventsForSegment(segment, this.getDefaultReadTransactionPolicy());
	}

	/**
	 * Copies out the events of the segment read from disk. When the read fails or finds nothing,
	 * the list is empty.
	 */
	public List<SearchDataModelTransactionEvent> getTransactionEventsForSegment(SimpleTransactionsSegment segment, ReadTransactionRepositoryPolicy readTransactionPolicy) {

		ArrayList<SearchDataModelTransactionEvent> result = new ArrayList<SearchDataModelTransactionEvent>();

		SimpleSegementTransactionsWrapper segmentWrapper = readTransactionsWrappersPerSegment(segment, readTransactionPolicy);

		if (segmentWrapper != null) {

			SimpleTransactionWrapper[] wrappers = segmentWrapper.getWrappersArr();

			for (SimpleTransactionWrapper wrapper : wrappers) {

				result.add(wrapper.getTranEvent());
			}
		}

		return result;
	}

	public SimpleSegementTransactionsWrapper readTransactionsWrappersPerSegment(SimpleTransactionsSegment segment) {

		return readTransactionsWrappersPerSegment(segment, this.getDefaultReadTransactionPolicy());
	}

	/**
	 * Builds a request naming just this segment and returns the loaded wrapper of the first
	 * segment in the response. It returns null when the response is empty or the read throws, and
	 * the exception is logged.
	 */
	public SimpleSegementTransactionsWrapper readTransactionsWrappersPerSegment(SimpleTransactionsSegment segment, ReadTransactionRepositoryPolicy readTransactionPolicy) {

		if (readTransactionPolicy == null) {

			readTransactionPolicy = getDefaultReadTransactionPolicy();
		}

		List<SimpleTransactionsSegment> segments = new ArrayList<SimpleTransactionsSegment>();
		SimpleTransactionsRepositoryReadRequest request = new SimpleTransactionsRepositoryReadRequest(getCacheBaseDirectory());
		request.setReadTransactionPolicy(readTransactionPolicy);
		request.setMultiSegments(multiSegment);

		segments = new ArrayList<SimpleTransactionsSegment>();
		segments.add(segment);
		request.setSpecifiedSegments(segments);

		try {
			SimpleTransactionsRepositoryReadResponse response = readTransactions(request);

			segments = response.getSegmentsList();

			if (segments.size() <= 0) {

				return null;
			}

			segment = segments.get(0);

			SimpleSegementTransactionsWrapper transactionsWrapper = segment.getTransactionsWrapper();

			// For basic-only policies, each event whose nodes are not yet loaded and that has no
			// loader gets a loader tied to the original segment if there is one. This lets node
			// data be fetched later. An existing loader is kept.
			if (transactionsWrapper != null && (readTransactionPolicy.isBasicTransactionOnly() || readTransactionPolicy.isBasicCloseTransactionOnly())) {

				List<SimpleTransactionWrapper> wrappers = transactionsWrapper.getWrappers();

				if (wrappers != null && !wrappers.isEmpty()) {

					SearchTransactionEventDataLoader dataLoader = new SearchTransactionEventDataLoader(segment.getOrigSegment() == null ? segment : segment.getOrigSegment(), this);

					for (SimpleTransactionWrapper wrapper : wrappers) {
						SearchDataModelTransactionEvent tranEvent = wrapper.getTranEvent();
						if (tranEvent != null && !tranEvent.isNodesLoaded()) {

							if (tranEvent.getDataLoader() == null) {

								tranEvent.setDataLoader(dataLoader);
							}

						}
					}
				}
			}

			return transactionsWrapper;

		} catch (Exception e) {

			log.error("Failed to readTransactionsWrappersPerSegment for segment " + segment, e);
		}

		return null;
	}

	/**
	 * Factory hook that createSegment calls to get each new segment instance.
	 */
	protected SimpleTransactionsSegment createDefaultSegment() {
		return new SimpleTransactionsSegment();

	}

	/**
	 * Segment id is the creation millisecond. If it is not after the last id handed out, it is
	 * moved to the millisecond after that id.
	 */
	protected SimpleTransactionsSegment createSegment() {

		SimpleTransactionsSegment result = createDefaultSegment();

		long time = System.currentTimeMillis();
		// Example: with maxTimeStamp 1000 and the clock also at 1000, the id becomes "1001"; with
		// the clock at 1005 it stays "1005". The created time is read from the clock again, so it
		// can differ from the id.
		if (time <= maxTimeStamp) {
			time = maxTimeStamp + 1; // make time on next ms
		}

		maxTimeStamp = time;

		result.setId("" + time);
		result.setCreatedTime(System.currentTimeMillis());

		return result;
	}

	/**
	 * Writes the segments to the cache directory and returns an empty marker.
	 * updateFromFunctionSerialiaze reloads from the directory when it is given this type.
	 */
	@Override
	public Serializable getRepositorySerialiaze() throws Exception {
		// write transactions to file

		SimpleTransactionRepositorySer repSer = new SimpleTransactionRepositorySer();

		writeRepositorySerialiaze();

		return repSer;
	}

	
	
	/**
	 * Without repository info the repository is treated as writable.
	 */
	public boolean isReadOnly() {
		return (this.repositoryInfo!=null)&&(this.repositoryInfo.isReadingGlobalCache()||this.repositoryInfo.isReadOnly());
	}

	
	/**
	 * Returns at once when read-only. Otherwise it runs the pre-write action, pushes changed
	 * events into segment info and scans the segments. Once a changed live segment that is loaded
	 * or has temp wrappers has been seen, every later unloaded segment is loaded before the write.
	 * It also works out where the file handler should clear data for deleted segments.
	 */
	protected void writeRepositorySerialiaze() throws Exception {
		// make sure that in case of read only no write this
		
		if(isReadOnly())
		{
			return;
		}

		if (prinMemory) {

			System.out.println("writeRepositorySerialiaze starting " + summary() + " with memory " + ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / (1024 * 1024 * 1024));
		}

		preUpdateActions();

		// make sure updated all segemnts information - if is this is needed
		updateChangedSegments();

		List<SimpleTransactionsSegment> segments = multiSegment.getSegmentsList();

		boolean shouldUpdateSegmentsTransactionWrapper = false;

		String firstNotDeletedTransaction = null;

		boolean foundDeletedChanged = false;

		boolean allDeleted = true;

		for (SimpleTransactionsSegment segment : segments) {

			if (!segment.isDeleted()) {
				allDeleted = false;

				if (firstNotDeletedTransaction == null) {
					firstNotDeletedTransaction = segment.getFirstNodeId();
				}

			}

			if (segment.isChanged()) {

				if (!segment.isDeleted()) {

					if (segment.getTransactionsWrapper() != null || segment.isContainsTempWrappers()) {

						shouldUpdateSegmentsTransactionWrapper = true;
					}

					// The flag is never reset in this loop, so every segment after the first
					// qualifying one is loaded as well.
					if (shouldUpdateSegmentsTransactionWrapper) {

						if (segment.getTransactionsWrapper() == null) {

							updatePartialSegmentForWriting(segment);
						}
					}

					segment.updateTransactionsTimes();

				} else {

					foundDeletedChanged = true;
				}

			} else if (shouldUpdateSegmentsTransactionWrapper) { // after first changed

				if (segment.getTransactionsWrapper() == null) {

					updatePartialSegmentForWriting(segment);
					segment.updateTransactionsTimes();
				}
			}
		}

		// When every segment is deleted, clearing is keyed on the last node id of the final
		// segment. Example: segments A and B both deleted and changed gives B's last node id.
		if (foundDeletedChanged && allDeleted && firstNotDeletedTransaction == null && !segments.isEmpty()) {
			firstNotDeletedTransaction = segments.get(segments.size() - 1).getLastNodeId();
		}

		if (prinMemory) {

			System.out.println("writeRepositorySerialiaze before writing " + summary() + " with memory " + ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / (1024 * 1024 * 1024));
		}

		// With an empty cache directory nothing is written, but the loading and merging above has
		// already taken place.
		if (StringUtil.isNotEmpty(getCacheBaseDirectory())) {

			final SimpleTransactionsRepositoryWriteRequest request = new SimpleTransactionsRepositoryWriteRequest(getCacheBaseDirectory());
			request.setMultiSegments(multiSegment);
			request.setWritePolicy(getWritePolicy());

			if (foundDeletedChanged) {

				request.setClearBeforeFirstTransaction(firstNotDeletedTransaction);
			}

			// Global caches write under the directory lock. Other repositories write directly,
			// even when an external lock is set.
			if (isGlobalCache()) {

				ZalmerioProcessLock lockProcess = createLockProcess();
				lockProcess.run(new ZalmerioProcessLockRunner() {
					@Override
					public void execute() throws Exception {

						fileHandler.writeTransactions(request);

						if (prinMemory) {

							System.out.println("writeRepositorySerialiaze after lock writing " + summary() + " with memory " + ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / (1024 * 1024 * 1024));
						}

					}

					@Override
					public String toString() {
						return "writeRepositorySerialiaze for " + getCacheBaseDirectory();
					}
				});

			} else {

				fileHandler.writeTransactions(request);

				if (prinMemory) {

					System.out.println("writeRepositorySerialiaze after writing " + summary() + " with memory " + ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / (1024 * 1024 * 1024));
				}
			}

		}
	}

	/**
	 * Hands the current wrappers in the id map to the configured pre-write action, if there is
	 * one.
	 */
	public void preUpdateActions() {

		if (transactionRepositoryActions != null && transactionRepositoryActions.getPreWriteAction() != null) {

			TransactionRepositoryActionRequest req = new TransactionRepositoryActionRequest(transactionsIdsToWrappers.values());
			transactionRepositoryActions.getPreWriteAction().apply(req);
		}

	}

	/**
	 * Each call creates a new lock object for the cache directory.
	 */
	protected ZalmerioProcessLock createLockProcess() {

		return new SimpleTransactionRepositoryWriteLock(getCacheBaseDirectory());
	}

	/**
	 * Keeps the lock for the caller. Until removeExternalLock is called, reads skip their own
	 * lock, while writes to a global cache still take one.
	 */
	public ZalmerioProcessLock createExternalLockProcess() {

		externalLock = new SimpleTransactionRepositoryWriteLock(getCacheBaseDirectory());

		return externalLock;
	}

	public void removeExternalLock() {

		this.externalLock = null;
	}

	protected boolean isGlobalCache() {

		return repositoryInfo != null && repositoryInfo.isGlobalCache();
	}

	/**
	 * Loads the segment's data from disk and attaches it, or attaches null if the read fails. Temp
	 * wrappers recorded while the segment was unloaded are then applied. A loaded wrapper with the
	 * same node id takes the temp event, and events flagged deleted are removed.
	 */
	protected void updatePartialSegmentForWriting(SimpleTransactionsSegment segment) {

		SimpleSegementTransactionsWrapper simpleSegementTransactionsWrapper = readTransactionsWrappersPerSegment(segment);

		segment.setTransactionsWrapper(simpleSegementTransactionsWrapper);

		if (segment.isContainsTempWrappers() && simpleSegementTransactionsWrapper != null) {

			Map<String, SimpleTransactionWrapper> tempTransactionsWrapperMap = segment.getTempTransactionsWrapperMap();

			// Merges only when the read returned data; otherwise temp wrappers are kept.
			List<SimpleTransactionWrapper> wrappers = simpleSegementTransactionsWrapper.getWrappers();
			Set<SimpleTransactionWrapper> removeWrappers = new HashSet<SimpleTransactionWrapper>();

			for (int i = 0; i < wrappers.size(); i++) {

				SimpleTransactionWrapper transactionWrapper = wrappers.get(i);

				SimpleTransactionWrapper tempWrapper = tempTransactionsWrapperMap.get(transactionWrapper.getTranEvent().getNodeId());

				if (tempWrapper != null) {

					transactionWrapper.setTranEvent(tempWrapper.getTranEvent());

					if (tempWrapper.getTranEvent().isDeleted()) {

						removeWrappers.add(transactionWrapper);
					}
				}

			}

			// Clearing the temp map prevents the same changes from being merged again on the next
			// write.
			tempTransactionsWrapperMap.clear();

			if (!removeWrappers.isEmpty()) {
				List<SimpleTransactionWrapper> newWrappers = new ArrayList<SimpleTransactionWrapper>();

				for (SimpleTransactionWrapper wrapper : wrappers) {

					if (!removeWrappers.contains(wrapper)) {

						newWrappers.add(wrapper);
					}
				}

				// The list is changed in place because it is the segment wrapper's own list and a
				// new list would not reach the segment.
				wrappers.clear();
				wrappers.addAll(newWrappers);
			}

			// Recomputes the segment info after the merge, because events may have been replaced
			// or removed.
			segment.updateInfo(); // now update info
		}
	}

	/**
	 * Events flagged changed are pushed into their segment's info, or into its temp list if the
	 * segment is not loaded, before the write scan checks which segments changed.
	 */
	protected void updateChangedSegments() {

		for (SimpleTransactionWrapper wrapper : transactionsIdsToWrappers.values()) {
			SimpleTransactionsSegment segment = wrapper.getSegment();
			if (segment != null && wrapper.getTranEvent() != null && wrapper.getTranEvent().isChanged()) {

				wrapperUpdateSegmentInfo(wrapper, segment);
			}

		}

	}

	public int getMaxTransactionsPerSegment() {
		return maxTransactionsPerSegment;
	}

	public void setMaxTransactionsPerSegment(int maxTransactionsPerSegment) {
		this.maxTransactionsPerSegment = maxTransactionsPerSegment;
	}

	public int getMaxTransactionsToBeUse() {
		return maxTransactionsToBeUse;
	}

	public void setMaxTransactionsToBeUse(int maxTransactionsToBeUse) {
		this.maxTransactionsToBeUse = maxTransactionsToBeUse;
	}

	public int getMaxSegmentsDataToBeUse() {
		return maxSegmentsDataToBeUse;
	}

	public void setMaxSegmentsDataToBeUse(int maxSegmentsDataToBeUse) {
		this.maxSegmentsDataToBeUse = maxSegmentsDataToBeUse;
	}

	public int getMaxSegmentsToBeUse() {
		return maxSegmentsToBeUse;
	}

	public void setMaxSegmentsToBeUse(int maxSegmentsToBeUse) {
		this.maxSegmentsToBeUse = maxSegmentsToBeUse;
	}

	public int getMaxObjectPerSegment() {
		return maxObjectPerSegment;
	}

	public void setMaxObjectPerSegment(int maxObjectPerSegment) {
		this.maxObjectPerSegment = maxObjectPerSegment;
	}

	public int getMaxObjectToBeUse() {
		return maxObjectToBeUse;
	}

	public void setMaxObjectToBeUse(int maxObjectToBeUse) {
		this.maxObjectToBeUse = maxObjectToBeUse;
	}

	/**
	 * Counts the wrappers indexed by node id. This can differ from the key count, because keys are
	 * optional and can be skipped.
	 */
	public int getTransactionsCount() {

		return transactionsIdsToWrappers.size();
	}

	public int getTransactionsKeysCount() {
		return transactionsKeys.size();
	}

	/**
	 * Formats maxTimeStamp as a date and reports the map sizes, objectsCount and segment count. It
	 * is used by the memory printouts.
	 */
	public String summary() {

		return "SimpleTransactionRepository{" + "cacheBaseDirectory='" + cacheBaseDirectory + '\'' + ", maxTimeStamp=" + new Date(maxTimeStamp) + ", objectsCount=" + objectsCount + ", transactionsSize=" + (transactionsIdsToWrappers.size()) + ", transactionsKeysSize=" + transactionsKeys.size() + ", segmentsSize=" + multiSegment.getSegmentsList().size() + '}';
	}

	public long getTranIdCount() {
		return tranIdCount;
	}

	public void setTranIdCount(long tranIdCount) {
		this.tranIdCount = tranIdCount;
	}

	public TransactionRepositoryInfo getRepositoryInfo() {
		return repositoryInfo;
	}

	public void setRepositoryInfo(TransactionRepositoryInfo repositoryInfo) {
		this.repositoryInfo = repositoryInfo;
	}

	public TransactionRepositoryFillEventsHandler getFillEventsHandler() {
		return fillEventsHandler;
	}

	public void setFillEventsHandler(TransactionRepositoryFillEventsHandler fillEventsHandler) {
		this.fillEventsHandler = fillEventsHandler;
	}

	public ReadTransactionRepositoryPolicy getDefaultReadTransactionPolicy() {
		return defaultReadTransactionPolicy;
	}

	public void setDefaultReadTransactionPolicy(ReadTransactionRepositoryPolicy defaultReadTransactionPolicy) {
		this.defaultReadTransactionPolicy = defaultReadTransactionPolicy;
	}

	public SimpleTransactionsRepositoryWritePolicy getWritePolicy() {
		return writePolicy;
	}

	public void setWritePolicy(SimpleTransactionsRepositoryWritePolicy writePolicy) {
		this.writePolicy = writePolicy;
	}

	/**
	 * Runs getTransactions0 inside the process lock. The result stays null until execute
	 * completes.
	 */
	protected class ZalmerioProcessLockRunnerTransactionsRead implements ZalmerioProcessLockRunner {

		protected TransactionRepositoryFilter filter = null;

		protected SearchDataModelTransactionEvent[] result = null;

		public ZalmerioProcessLockRunnerTransactionsRead(TransactionRepositoryFilter filter) {
			this.filter = filter;
		}

		@Override
		public void execute() throws Exception {

			result = getTransactions0(filter);

		}

		public SearchDataModelTransactionEvent[] getResult() {
			return result;
		}

		@Override
		public String toString() {
			return "get transactions for " + getCacheBaseDirectory() + "and filter " + filter;
		}
	}

	/**
	 * Clears the in-memory indexes first, then lets each segment release its own data.
	 */
	public void dispose() {

		if (prinMemory) {

			System.out.println("writeRepositorySerialiaze dispose " + summary() + " with memory " + ((double) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / (1024 * 1024 * 1024));
		}
		reset();

		if (multiSegment != null) {
			ArrayList<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			if (segmentsList != null) {
				for (SimpleTransactionsSegment simpleTransactionsSegment : segmentsList) {

					simpleTransactionsSegment.dispose();
				}
			}
		}

	}

	/**
	 * Returns the largest segment modification time, or -1 when there are no segments. Example:
	 * segments at 10 and 30 give 30.
	 */
	public long getLastModifiedTime() {
		long result = -1;
		if (multiSegment != null) {
			ArrayList<SimpleTransactionsSegment> segmentsList = multiSegment.getSegmentsList();
			if (segmentsList != null) {
				for (SimpleTransactionsSegment simpleTransactionsSegment : segmentsList) {

					long lastModified = simpleTransactionsSegment.getLastModified();

					if (result == -1 || result < lastModified) {

						result = lastModified;
					}
				}
			}
		}

		return result;
	}

	public long getPreviousModifiedTime() {
		return previousModifiedTime;
	}


	public void setPreviousModifiedTime(long previousModifiedTime) {
		this.previousModifiedTime = previousModifiedTime;
	}

	

	public TransactionRepositoryActions getTransactionRepositoryActions() {
		return transactionRepositoryActions;
	}


	public void setTransactionRepositoryActions(TransactionRepositoryActions transactionRepositoryActions) {
		this.transactionRepositoryActions = transactionRepositoryActions;
	}





}
