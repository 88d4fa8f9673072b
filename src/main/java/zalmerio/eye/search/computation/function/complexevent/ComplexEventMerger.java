/*
 * Merges a set of related complex events with a newly inserted routine event, then keeps merging
 * any further related events found in the repository until none remain. runMergeFlow copies the
 * collaborators and the original event from the request into instance fields, which every other
 * method reads, so it must run first. mergeComplexEventsRecursively alternates between doMerge and
 * lookForFriends. doMerge rebuilds complex events by replaying all their routine events in sorted
 * order through the validator's open and close rules. lookForFriends searches current and
 * historical events by each partial key and filters them with isFriendsWith, while
 * addEventAndUpdateKey widens keys as events join.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistory;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeRequest;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeResponse;
import zalmerio.eye.search.computation.function.complexevent.validator.ClosingReason;
import zalmerio.eye.search.computation.function.complexevent.validator.ValidationGateKeeper;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventType;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;

/**
 * Functional unit which is responsible for merging all related complex events upon single event insertion
 */
public class ComplexEventMerger {

	/**
	 * These collaborators and the per-run fields below are overwritten at the start of each
	 * runMergeFlow call and read by the private merge steps.
	 */
	protected ComplexEventRepositoryWrapper repositoryWrapper;

	protected ValidationGateKeeper vcMain;

	protected MetaDataEnrichment enrichmentManager;

	protected EventKeyExtractor keyExtractor;

	/**
	 * Besides the updated events, receives the complex event that ends up holding the original
	 * event; doMerge sets it when that event is replayed.
	 */
	protected ComplexEventMergeResponse response;

	protected SearchDataModelComplexRoutineEvent originalEvent;

	/**
	 * Read once from configuration, default true; while true, doMerge never asks the validator's
	 * canAddEvent, so every replayed event is added and the sanity exception branch is not
	 * reached.
	 */
	public static final boolean SKIP_CAN_ADD_EVENT_IN_MERGE

	= Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.complex.merging.skipCanAddEventInMerge", true);

	/**
	 * when a merge changes a complex event key whose weak key set is larger than this size, the old key is evicted from the key cache
	 */
	public static final int MIN_SIZE_WEAK_KEYS_TO_CLEAR_FROM_CACHE = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsInt("complexQuery.computation.search.complex.repository.simple.cepKeysCache.minSizeWeakKeysToClearFromCache", 3);

	/**
	 * Starts from an empty known set, so the first doMerge sees only the request's complex events
	 * plus the original event.
	 */
	protected ComplexEventMergeResponse runMergeFlow(ComplexEventMergeRequest request) {
		this.repositoryWrapper = request.getRepositoryWrapper();
		this.vcMain = request.getVcMain();
		this.enrichmentManager = request.getEnrichmentManager();
		this.keyExtractor = request.getKeyExtractor();
		this.response = new ComplexEventMergeResponse();
		this.originalEvent = request.getOriginalEvent();

		Set<SearchDataModelComplexEvent> complexEventsToMerge = request.getComplexEventsToMerge();
		Set<SearchDataModelComplexEvent> mergedEvents = mergeComplexEventsRecursively(new HashSet<SearchDataModelComplexEvent>(), complexEventsToMerge);
		response.setUpdatedComplexEvents(mergedEvents);
		return response;
	}

	/**
	 * Each round evicts the new friends from the caches, merges them with the events known so far,
	 * then looks for repository events related through any partial key of the results. Friends
	 * already in the result are dropped, and recursion stops once a round finds nothing new. The
	 * result of one round becomes the known set of the next, and doMerge adds to it in place.
	 */
	private Set<SearchDataModelComplexEvent> mergeComplexEventsRecursively(Set<SearchDataModelComplexEvent> knownCE, Set<SearchDataModelComplexEvent> friends) {
		clearComplexEventReferences(friends);
		Set<SearchDataModelComplexEvent> result = doMerge(knownCE, friends);

		Set<SearchDataModelComplexEvent> newFriends = null;
		for (SearchDataModelComplexEvent searchDataModelComplexEvent : result) {
			// now we need to find whether any other complex events within repository has the same, in order to merge right away
			ComplexEventKey key = repositoryWrapper.getComplexEventKeyByKey(searchDataModelComplexEvent.getKey());
			// The key is iterated as its partial key strings, and each one is searched separately.
			for (String partialKey : key) {
				Set<SearchDataModelComplexEvent> tempFriends = lookForFriends(partialKey, searchDataModelComplexEvent);
				if (CollectionUtils.isNotEmpty(tempFriends)) {
					// The first batch is copied into a new HashSet, so the single-element set
					// lookForFriends may return is never modified.
					newFriends = addAllToSetAndInitIfEmpty(newFriends, tempFriends);
				}
			}
		}

		if (newFriends != null) {
			newFriends.removeAll(result);
		}
		if (CollectionUtils.isEmpty(newFriends)) {
			return result;
		} else {
			return mergeComplexEventsRecursively(result, newFriends);
		}
	}

	public void clearComplexEventReferences(Set<SearchDataModelComplexEvent> complexEventsToPurge) {
		// this will evict those complex events that we were merging out of caches
		if (CollectionUtils.isNotEmpty(complexEventsToPurge)) {
			for (SearchDataModelComplexEvent removeFromHistory : complexEventsToPurge) {
				repositoryWrapper.clearComplexEventReferences(removeFromHistory);
			}
		}
	}

	/**
	 * Keeps only the earliest known event that has a node id and removes the other node-id events
	 * from the repository. It then replays every routine event, including the original, in
	 * comparator order to rebuild the complex events. Returns the complex events opened or
	 * continued in this pass.
	 */
	private Set<SearchDataModelComplexEvent> doMerge(Set<SearchDataModelComplexEvent> knownCE, Set<SearchDataModelComplexEvent> friends) {
		knownCE.addAll(friends);
		// Events without a node id are never chosen here and never removed below.
		SearchDataModelComplexEvent earliest = getEarliestStartingWithNodeID(knownCE);

		List<SearchDataModelComplexEvent> toRemove = null;
		for (SearchDataModelComplexEvent searchDataModelComplexEvent : knownCE) {
			if (searchDataModelComplexEvent.getNodeId() != null) {
				if (!searchDataModelComplexEvent.equals(earliest)) {
					toRemove = addToListAndInitIfEmpty(toRemove, searchDataModelComplexEvent);
				}
			}
		}

		// toRemove is still null here when no event qualified.
		repositoryWrapper.removeComplexEvents(toRemove);

		boolean doReset = true;
		// if nothing was removed and the original event is not earlier than the end of the earliest event, keep the earliest as is
		if (earliest != null && CollectionUtils.isEmpty(toRemove)) {
			// Example: earliest ends at 100, no other node-id events and the original event is at
			// 120, so doReset is false and the original is appended after earliest's nodes. With
			// the original at 90 it would fall inside earliest's span, so earliest is reset and
			// refilled.
			if (originalEvent.getTime() >= earliest.getEndTime()) {
				doReset = false;
			}
		}

		boolean eventsContainOriginalEvent = false;
		if (!doReset) {
			// Taking earliest out keeps its existing nodes out of the replay list, because it is
			// continued rather than rebuilt.
			knownCE.remove(earliest);
		}
		List<SearchDataModelComplexRoutineEvent> events = new ArrayList<SearchDataModelComplexRoutineEvent>();
		for (SearchDataModelComplexEvent searchDataModelComplexEvent : knownCE) {
			ArrayList<SearchDataModelNodeEvent> nodes = searchDataModelComplexEvent.getNodes();
			for (SearchDataModelNodeEvent searchDataModelNodeEvent : nodes) {

				// Identity check: the original event may already sit in one of the merged complex
				// events, and it must not be replayed twice.
				if (searchDataModelNodeEvent == originalEvent) {
					eventsContainOriginalEvent = true;
				}
				// The cast requires every node of a complex event to be a routine event.
				events.add((SearchDataModelComplexRoutineEvent) searchDataModelNodeEvent);

			}
		}
		if (!eventsContainOriginalEvent) {
			events.add(originalEvent);
		}
		if (events.size() > 1) {
			events.sort(ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_ROUTINE_EVENT_COMPARATOR);
		}

		SearchDataModelComplexEvent ceCurr = null;
		Set<SearchDataModelComplexEvent> newStuff = new HashSet<SearchDataModelComplexEvent>();

		// The iterator hands out earliest first, if there is one, then new empty complex events,
		// so the earliest instance is reused as the first container.
		ComplexEventIterator ceIterator = new ComplexEventIterator(earliest);

		boolean openNewOne = true;

		if (doReset && earliest != null) {
			// Reset empties earliest so the replay can refill it from its first event.
			earliest.reset();
		} else if (!doReset){
			// Without a reset, earliest is already the open current event, so the replayed events
			// continue it.
			ceCurr = ceIterator.next();
			newStuff.add(ceCurr);
			openNewOne = false;
		}

		boolean hasStartCondition = vcMain.hasStartCondition();

		for (SearchDataModelComplexRoutineEvent event : events) {
			// A complex event is opened for the first event of a fresh rebuild, after a close, or
			// whenever the validator asks for one.
			if (openNewOne || vcMain.shouldOpenUponAddition(ceCurr, event)) {
				ceCurr = ceIterator.next();
				newStuff.add(ceCurr);
				// if no start condition is specified, the first event we meet opens by definition !
				if (!hasStartCondition) {
					ceCurr.setState(1);
				}

				openNewOne = false;
			}
			boolean canBeAdded = SKIP_CAN_ADD_EVENT_IN_MERGE || vcMain.canAddEvent(ceCurr, event);
			if (canBeAdded) {
				addEventAndUpdateKey(ceCurr, event);
				if (event == originalEvent) {
					response.setResultEvent(ceCurr);
				}
				if (hasStartCondition && event.getMetaInfo().isStartEvent()) {
					ceCurr.setState(1);
				}
				// A closing reason gives the current event its closing state and forces the next
				// event to open a new complex event.
				ClosingReason closingReason = vcMain.shouldCloseUponAddition(ceCurr, event);
				if (closingReason != ClosingReason.NOT_CLOSING && closingReason.isShouldClose()) {
					ceCurr.setState(closingReason.getClosingState());
					openNewOne = true;
				}
			} else {
				if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS) {
					throw new ComplexEventException("we shuold not be able to get here under any circumstances ");
				}
			}
		}
		return newStuff;
	}

	/**
	 * Adds the routine event to the complex event, first widening the complex event's key when the
	 * routine's key differs, ignoring case. A complex event without a key takes the routine's key,
	 * and a current key that already contains the routine's key stays as it is. Otherwise a copy
	 * of the current key absorbs the routine's key and is resolved through the repository by its
	 * string form. The event type is then recomputed as WEAK or DEFAULT from the resulting key.
	 */
	private void addEventAndUpdateKey(SearchDataModelComplexEvent ceCurr, SearchDataModelComplexRoutineEvent routineEvent) {
		String key = ceCurr.getKey();
		String rouineKey = routineEvent.getMetaInfo().getCepKey();
		if (key == null || !key.equalsIgnoreCase(rouineKey)) {

			ComplexEventKey complexEventByKey = null;
			if (key != null) {
				complexEventByKey = repositoryWrapper.getComplexEventKeyByKey(key);
			}
			ComplexEventKey routineComplexEventByKey = repositoryWrapper.getComplexEventKeyByKey(rouineKey);
			if (key == null) {
				ceCurr.setKey(routineComplexEventByKey.toString());
			} else {
				if (!complexEventByKey.containsOther(routineComplexEventByKey)) {
					// merge the routine event key into a copy of the current key
					ComplexEventKey fromCurrent = new ComplexEventKey(complexEventByKey);
					String oldKeyToRemove = null;
					// With the default threshold of 3 and a strict greater-than, the old key is
					// evicted only when its weak set has at least 4 entries; its string is
					// captured before the merge changes the copy.
					if (fromCurrent.getKeySetWeak() != null && fromCurrent.getKeySetWeak().size() > MIN_SIZE_WEAK_KEYS_TO_CLEAR_FROM_CACHE) {
						oldKeyToRemove = fromCurrent.toString();
					}
					fromCurrent.mergeOtherIntoCurrent(routineComplexEventByKey);
					// Looking up the merged key's string fetches the repository's key object for
					// it, the same path every other key lookup here uses.
					fromCurrent = repositoryWrapper.getComplexEventKeyByKey(fromCurrent.toString());
					if (oldKeyToRemove != null) {
						repositoryWrapper.removeComplexEventKeyFromCache(oldKeyToRemove);
					}
					ceCurr.setKey(fromCurrent.toString());
				}
			}

			ComplexEventKey resultkey = repositoryWrapper.getComplexEventKeyByKey(ceCurr.getKey());
			ceCurr.getComplexInfo().setComplexEventType(resultkey.isWeakKey() ? ComplexEventType.WEAK : ComplexEventType.DEFAULT);

		}
		// The node is added whether or not the key changed, under the repository's add policy.
		ceCurr.addNode(routineEvent, repositoryWrapper.addEventPolicy);
	}

	/**
	 * Returns null rather than an empty set when nothing related is found; the caller checks with
	 * isNotEmpty.
	 */
	private Set<SearchDataModelComplexEvent> lookForFriends(String partialKey, SearchDataModelComplexEvent searchDataModelComplexEvent) {
		Set<SearchDataModelComplexEvent> friends = null;
		SearchDataModelComplexEvent currentEventForPartialKey = repositoryWrapper.getCurrentEventForPartialKey(partialKey);
		// When the current event for the partial key ended no later than this one starts, the
		// history is not searched. Note that the returned set then holds the current event, if it
		// is related.
		if (currentEventForPartialKey != null && currentEventForPartialKey.getEndTime() <= searchDataModelComplexEvent.getStartTime()) {
			// the current event for this partial key ended earlier, check whether it's related to this one or not
			if (isFriendsWith(searchDataModelComplexEvent, currentEventForPartialKey)) {
				friends = Collections.singleton(currentEventForPartialKey);
			}
		} else {
			ComplexEventHistory historicalEventsWrapper = repositoryWrapper.getHistoricalEvents(partialKey);

			// Candidates come from this partial key's history by time alone, so each still has to
			// pass isFriendsWith.
			Set<SearchDataModelComplexEvent> tempFriends = historicalEventsWrapper.populateWithPotentialFriendsByTime(searchDataModelComplexEvent);
			// check each candidate found by time
			if (CollectionUtils.isNotEmpty(tempFriends)) {
				for (SearchDataModelComplexEvent tempFriend : tempFriends) {
					if (isFriendsWith(searchDataModelComplexEvent, tempFriend)) {
						friends = addToSetAndInitIfEmpty(friends, tempFriend);
					}
				}
			}
		}

		return friends;
	}

	/**
	 * These helpers create the collection lazily, so callers can hold null until the first element
	 * arrives.
	 */
	private static <T> Set<T> addAllToSetAndInitIfEmpty(Set<T> set, Collection<T> data) {
		if (set == null) {
			return new HashSet<T>(data);
		} else {
			set.addAll(data);
		}
		return set;
	}

	private static <T> Set<T> addToSetAndInitIfEmpty(Set<T> set, T data) {
		if (set == null) {
			set = new HashSet<>();
		}
		set.add(data);
		return set;
	}

	private static <T> List<T> addToListAndInitIfEmpty(List<T> set, T data) {
		if (set == null) {
			set = new ArrayList<>();
		}
		set.add(data);
		return set;
	}

	/**
	 * Two complex events are related only if their keys call for a merge and the validator allows
	 * the later one's first routine event to be added to the earlier one. A merge is also blocked
	 * if the later one starts with a start event at or after the earlier one's end. It is blocked
	 * as well if the earlier one ends with an end event strictly before the later one starts.
	 * Example: earlier ends at 50 with an end event, later starts at 60, so they are not related.
	 */
	private boolean isFriendsWith(SearchDataModelComplexEvent searchDataModelComplexEvent, SearchDataModelComplexEvent historicalEvent) {
		if (searchDataModelComplexEvent == null || historicalEvent == null) {
			return false;
		}
		ComplexEventKey complexEventByKey = repositoryWrapper.getComplexEventKeyByKey(searchDataModelComplexEvent.getKey());
		ComplexEventKey historicalKey = repositoryWrapper.getComplexEventKeyByKey(historicalEvent.getKey());

		if (!complexEventByKey.isShouldMergeWith(historicalKey)) {
			return false;
		}
		SearchDataModelComplexEvent earlier = historicalEvent, later = searchDataModelComplexEvent;
		// Only a negative comparison puts the new event first; on a tie the historical event is
		// treated as the earlier one.
		if (ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR.compare(searchDataModelComplexEvent, historicalEvent) < 0) {
			earlier = searchDataModelComplexEvent;
			later = historicalEvent;
		}

		SearchDataModelComplexRoutineEvent firstEventInComplex = (SearchDataModelComplexRoutineEvent) later.getFirstNode();

		boolean canBeAdded = vcMain.canAddEvent(earlier, firstEventInComplex);

		if (canBeAdded) {
			// the later complex event begins with a start event after the earlier one ended, so it must not be merged forwards
			if (firstEventInComplex.getTime() >= earlier.getEndTime() && firstEventInComplex.getMetaInfo().isStartEvent()) {
				canBeAdded = false;
			}
		}
		if (canBeAdded) {
			// the earlier complex event ended with an end event before the later one started, so it must not be merged backwards
			SearchDataModelComplexRoutineEvent lastEventInComplex = (SearchDataModelComplexRoutineEvent) earlier.getLastNode();
			if (earlier.getEndTime() < later.getStartTime() && lastEventInComplex.getMetaInfo().isEndEvent()) {
				canBeAdded = false;
			}
		}

		return canBeAdded;
	}

	/**
	 * Unbounded supplier of complex events: hasNext is always true, so the caller alone decides
	 * when to stop calling next.
	 */
	static class ComplexEventIterator implements Iterator<SearchDataModelComplexEvent> {
		SearchDataModelComplexEvent initialEvent;
		boolean shouldUseInitialEvent = true;

		ComplexEventIterator(SearchDataModelComplexEvent initialEvent) {
			this.initialEvent = initialEvent;
			if (initialEvent == null) {
				shouldUseInitialEvent = false;
			}
		}

		@Override
		public SearchDataModelComplexEvent next() {
			if (shouldUseInitialEvent) {
				shouldUseInitialEvent = false;
				// for the first guy we do not need to allocate a new one, just take the old instance
				return initialEvent;
			}
			// otherwise a fresh complex event
			return ComplexEventUtil.createSearchDataModelTransactionEvent((String) null);
		}

		@Override
		public boolean hasNext() {
			return true;
		}
	}

	/**
	 * Picks the event with the smallest start time among those with a node id, or null if none has
	 * one. Strict less-than keeps the first one met on ties, so with equal start times the choice
	 * follows the input set's iteration order.
	 */
	private SearchDataModelComplexEvent getEarliestStartingWithNodeID(Set<SearchDataModelComplexEvent> oldComplexEvents) {
		SearchDataModelComplexEvent initialEvent = null;
		for (SearchDataModelComplexEvent oldComplexEvent : oldComplexEvents) {
			if (oldComplexEvent.getNodeId() != null && (initialEvent == null || oldComplexEvent.getStartTime() < initialEvent.getStartTime())) {
				initialEvent = oldComplexEvent;
			}
		}
		return initialEvent;
	}

}
