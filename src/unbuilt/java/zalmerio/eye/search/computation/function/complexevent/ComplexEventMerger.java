package zalmerio.eye.search.computation.function.complexevent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.Nullable;

import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeRequest;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeResponse;
import zalmerio.eye.search.computation.function.complexevent.validator.ClosingReason;
import zalmerio.eye.search.computation.function.complexevent.validator.ValidationGateKeeper;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;

/**
 * Merges a new simple event, wrapped as a routine event, with the complex events it may belong to,
 * and keeps widening the set of complex events to merge until no further matching events turn up.
 * The state held in fields is replaced on every call to runMergeFlow, so one instance must not run
 * two merges at the same time.
 */
public class ComplexEventMerger {
    protected ComplexEventRepositoryWrapper repositoryWrapper;
    protected ValidationGateKeeper vcMain;
    protected MetaDataEnrichment enrichmentManager;
    protected EventKeyExtractor keyExtractor;
    protected ComplexEventMergeResponse response;
    protected SearchDataModelComplexRoutineEvent originalEvent;

    protected ComplexEventMergeResponse runMergeFlow(ComplexEventMergeRequest request) {
        this.repositoryWrapper = request.getRepositoryWrapper();
        this.vcMain = request.getVcMain();
        this.enrichmentManager = request.getEnrichmentManager();
        this.keyExtractor = request.getKeyExtractor();

        this.response = new ComplexEventMergeResponse();
        // The wrapped event gets a fresh node id here. Later steps compare against this exact
        // instance by reference, for example "event == originalEvent" in doMerge.
        this.originalEvent = wrapEventAsRoutineEvent(request.getOriginalEvent());

        Set<SearchDataModelComplexEvent> complexEventsToMerge = request.getComplexEventsToMerge();

        // Both sets are copied, so the recursion never changes the caller's set from the request.
        Set<SearchDataModelComplexEvent> mergedEvents = mergeComplexEventsRecursively(new HashSet<>(), new HashSet<>(complexEventsToMerge));

        response.setUpdatedComplexEvents(mergedEvents);

        return response;
    }

    /**
     * this is the actual magic loop function. Here we will calculate and merge the events that meet our criteria.
     * Note that since we are looking for complex events and are not sure where to search for the actual complex event
     * boundaries we are basically executing this search in waves of trying to guess correctly and if not we look in
     * adjacent event, after doing the work of merging, one stage up until we failed to expend the search
     *
     * @param knownCE - the already merged known complex events
     * @param friends - the following complex events we need to iterate over to merge with known
     * @return the complex events resulting from the merge
     */
    Set<SearchDataModelComplexEvent> mergeComplexEventsRecursively(Set<SearchDataModelComplexEvent> knownCE, Set<SearchDataModelComplexEvent> friends) {
        // before doing anything - we must clear all references to these complex event from the history of the event repository
        clearComplexEventReferences(friends);

        // the actual merge logic happens here
        Set<SearchDataModelComplexEvent> result = doMerge(knownCE, friends);

        // Each partial key of every merged result is searched for further matching complex events.
        // These become the next wave, merged with the result of this one.
        Set<SearchDataModelComplexEvent> newFriends = new HashSet<>();
        for (SearchDataModelComplexEvent searchDataModelComplexEvent : result) {
            // This lookup creates and caches a key object when none exists yet, so iterating it is
            // never done on a null key.
            ComplexEventKey key = repositoryWrapper.getComplexEventByKey(searchDataModelComplexEvent.getKey());

            for (String partialKey : key) {
                Set<SearchDataModelComplexEvent> tempFriends = lookForFriends(partialKey, searchDataModelComplexEvent);
                if (CollectionUtils.isNotEmpty(tempFriends)) {
                    newFriends.addAll(tempFriends);
                }
            }
        }

        // we don't want to merge again with what we just merged and "remove" it from the ce
        newFriends.removeAll(result);

        // that is the recursion stopping condition is that we did not manage to merge any more complex event to our reign
        // and so we will stop here and not have further recursion here
        if (newFriends.isEmpty()) {
            // Each step either returns here or passes a result set and a non-empty set of friends
            // that are not part of that result. The recursion ends once a wave finds no event
            // outside the result.
            return result;
        }

        // this next statement is the recursion step
        return mergeComplexEventsRecursively(result, newFriends);
    }



    /**
     * Does nothing when the set is null or empty.
     */
    public void clearComplexEventReferences(Set<SearchDataModelComplexEvent> complexEventsToPurge) {
        if (CollectionUtils.isNotEmpty(complexEventsToPurge)) {
            for (SearchDataModelComplexEvent removeFromHistory : complexEventsToPurge) {
                repositoryWrapper.clearComplexEventReferences(removeFromHistory);
            }
        }
    }

    /**
     * unions knownCE and friends and merges them together with the new routine event, maybe creating new complex events,
     * and also states changes (there will always be a closing if there is going to be an opening next and multiple states could happen in one merge)
     * the result Complex event(s) may or may not include the original event for which this merge was called for
     *
     * @param knownCE - the already merged known complex events
     * @param friends - the complex events to merge with known
     * @return the complex events resulting from the merge
     */
    private Set<SearchDataModelComplexEvent> doMerge(Set<SearchDataModelComplexEvent> knownCE, Set<SearchDataModelComplexEvent> friends) {
        // If a complex event appears in both sets, it is counted once.
        Set<SearchDataModelComplexEvent> allTheFun = new HashSet<>(knownCE);
        allTheFun.addAll(friends);

        // Only complex events that already have a node id count as stored. The earliest of these
        // is kept and reused as the first output complex event, and every other stored one is
        // removed from the repository.
        SearchDataModelComplexEvent earliest = getEarliestStartingWithNodeID(allTheFun);

        Set<SearchDataModelComplexEvent> toRemove = allTheFun.stream().filter(ce -> ce.getNodeId() != null).collect(Collectors.toSet());
        toRemove.remove(earliest);

        repositoryWrapper.removeComplexEvents(toRemove);

        Set<SearchDataModelComplexEvent> newStuff = new HashSet<>();
        // The return value is discarded, so this call has no effect.
        System.currentTimeMillis();

        // getting all the simple events associated with all the complex events and the original event
        List<SearchDataModelComplexRoutineEvent> events = null;

        boolean doReset = true;
        // Fast path. Only one stored complex event is involved, and the new event comes strictly
        // after its end. The new event is then appended to that event without rebuilding it: the
        // event list holds just the original event and earliest is not reset.
        if (earliest != null && toRemove.isEmpty()) {
            // that means we are just adding this event after earliest
            if (originalEvent.getTime() > earliest.getEndTime()) {
                events = new ArrayList<>();
                doReset = false;
            }
        }

        if (events == null) {
            events = ComplexEventUtil.extractAllSimpleEventsFromListOfComplex(allTheFun);
        }

        // The original event is already in the list when it was extracted from a complex event
        // whose node list holds that same instance.
        if (!events.contains(originalEvent)) {
            // an event at the very end time of earliest is simply appended to it
            if (earliest != null && toRemove.isEmpty() && originalEvent.getTime() == earliest.getEndTime()) {
                events = new ArrayList<>();
                doReset = false;
            }
            events.add(originalEvent);
        }

        if (events.size() > 1) {
            events.sort(ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_ROUTINE_EVENT_COMPARATOR);
        }

        SearchDataModelComplexEvent ceCurr = null;
        ComplexEventIterator ceIterator = new ComplexEventIterator(earliest);
        boolean openNewOne = true;

        // Rebuild path. earliest is cleared and all the sorted simple events are replayed into it,
        // and into new complex events when needed. Append path: earliest stays as it is and
        // becomes the current complex event.
        if (doReset && earliest != null) {
            earliest.reset();
        } else if (!doReset) {
            ceCurr = ceIterator.next();
            newStuff.add(ceCurr);
            openNewOne = false;
        }

        // Without a start condition, every newly opened complex event is marked open (state 1)
        // right away. With a start condition, it only becomes open when a start event is added to
        // it.
        boolean hasStartCondition = vcMain.hasStartCondition();

        // now that we have all the simple events in order we can merge them here
        for (SearchDataModelComplexRoutineEvent event : events) {
            // The first event on the rebuild path always opens a complex event, either earliest or
            // a new one. After a closing, the next event opens a new one.
            if (openNewOne || vcMain.shouldOpenUponAddition(ceCurr, event)) {
                ceCurr = ceIterator.next();
                newStuff.add(ceCurr);
                if (!hasStartCondition) {
                    ceCurr.setState(1);
                }
                openNewOne = false;
            }

            boolean canBeAdded = vcMain.canAddEvent(ceCurr, event);

            if (canBeAdded) {
                addEventAndUpdateKey(ceCurr, event);
                if (event == originalEvent) {
                    response.setResultEvent(ceCurr);
                }

                if (hasStartCondition && event.getMetaInfo().isStartEvent()) {
                    ceCurr.setState(1);
                }

                ClosingReason closingReason = vcMain.shouldCloseUponAddition(ceCurr, event);
                // A reason other than NOT_CLOSING can still ask not to close. Both checks must
                // pass before the state changes.
                if (closingReason != ClosingReason.NOT_CLOSING && closingReason.isShouldClose()) {
                    ceCurr.setState(closingReason.getClosingState());
                    openNewOne = true;
                }
            } else {
                // should be unreachable
                if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS) {
                    throw new ComplexEventException("we shuold not be able to get here under any circumstances ");
                }
            }
        }
        // The result holds every complex event that received or could receive events in this pass.
        // That can be more than one when closings split the events.
        return newStuff;
    }

    /**
     * if we can merge this means that now the event routine key does not contains any new key - so we are simply adding it
     * to the complex event, otherwise, essentially this is unique event and we need to merge the key first
     *
     * @param ceCurr - the complex event to add to
     * @param routineEvent - the routine event to add
     */
    private void addEventAndUpdateKey(SearchDataModelComplexEvent ceCurr, SearchDataModelComplexRoutineEvent routineEvent) {
        // Adds the routine event to the complex event. The complex event's key is widened to cover
        // the routine event's partial keys when it does not already contain them.
        String key = ceCurr.getKey();

        String rouineKey = routineEvent.getMetaInfo().getCepKey();

        if (key == null || !key.equalsIgnoreCase(rouineKey)) {
            // For a null key, a throwaway key object is built instead of a cached one, so that no
            // entry for a null key goes into the cache.
            ComplexEventKey complexEventByKey = key == null ? new ComplexEventKey(key) : repositoryWrapper.getComplexEventByKey(key);
            ComplexEventKey routineComplexEventByKey = repositoryWrapper.getComplexEventByKey(rouineKey);
            if (!complexEventByKey.containsOther(routineComplexEventByKey)) {
                // we are creating a new key here because we don't want to pollute the cache with complex keys that we don't use
                ComplexEventKey fromCurrent = new ComplexEventKey(key);
                fromCurrent.mergeOtherIntoCurrent(routineComplexEventByKey);
                ceCurr.setKey(fromCurrent.toString());
            }
        }

        // This is always added, whether the key changed or not.
        ceCurr.addNode(routineEvent, repositoryWrapper.addEventPolicy);
    }

    protected SearchDataModelComplexRoutineEvent wrapEventAsRoutineEvent(SearchDataModelEvent originalEvent) {
        SearchDataModelComplexRoutineEvent wrapperRoutineEvent = new SearchDataModelComplexRoutineEvent();
        wrapperRoutineEvent.setParadigmId(ComplexEventRepositoryWrapper.PARADIGM_ID);
        wrapperRoutineEvent.setSourceEvent(originalEvent);
        wrapperRoutineEvent.setTime(originalEvent.getTime());
        fillRoutineEventMetaInfo(wrapperRoutineEvent, originalEvent);
        return wrapperRoutineEvent;
    }

    private void fillRoutineEventMetaInfo(SearchDataModelComplexRoutineEvent wrapperRoutineEvent, SearchDataModelEvent event) {
        ComplexEventKey cepKey = keyExtractor.extractKeyFromEvent(event);
        wrapperRoutineEvent.getMetaInfo().setCepKey(cepKey.toString());

        wrapperRoutineEvent.setNodeId(generateNodeId());
        if (vcMain.isStartEvent(event)) {
            wrapperRoutineEvent.getMetaInfo().setStartEvent(true);
        }
        if (vcMain.isEndEvent(event)) {
            wrapperRoutineEvent.getMetaInfo().setEndEvent(true);
        }
        enrichmentManager.enrichRoutine(wrapperRoutineEvent);
    }

    /**
     * The counter starts at the class load time, and the current time is put in front of it. Ids
     * within one running JVM are unique because of the counter, not the clock.
     */
    private static final AtomicLong nodeIdCounter = new AtomicLong(System.currentTimeMillis());

    private String generateNodeId() {
        return System.currentTimeMillis() + "_" + nodeIdCounter.getAndIncrement();
    }

    /**
     * Finds the complex events stored under one partial key that may be merged with the given
     * complex event. It checks the current event for the key when that event ends at or before the
     * given one's start time. Otherwise it checks the key's history. The history scan assumes the
     * events are ordered by time.
     */
    private Set<SearchDataModelComplexEvent> lookForFriends(String partialKey, SearchDataModelComplexEvent searchDataModelComplexEvent) {
        Set<SearchDataModelComplexEvent> friends = new HashSet<>();

        // picks the current even for which the new complex event is temporarily valid
        SearchDataModelComplexEvent currentEventForPartialKey = repositoryWrapper.getCurrentEventForPartialKey(partialKey);

        // if end time of current is before 'searchDataModelComplexEvent' start time we either have the best friend
        // for 'searchDataModelComplexEvent' or we could look in the history of 'partialKey'
        if (currentEventForPartialKey != null && currentEventForPartialKey.getEndTime() <= searchDataModelComplexEvent.getStartTime()) {
            if (isFriendsWith(searchDataModelComplexEvent, currentEventForPartialKey)) {
                friends.add(currentEventForPartialKey);
            }
        } else {
            // here we know that the end time of the current is greater than 'searchDataModelComplexEvent' start time and
            // so we need to look in the history for candidates of ce which start time is
            // smaller that 'searchDataModelComplexEvent' end time and end time is greater that 'searchDataModelComplexEvent' start time
            ComplexEventHistory historicalEventsWrapper = repositoryWrapper.getHistoricalEvents(partialKey);
            // For the history, it checks the last event that ended at or before the start time,
            // plus every event after it. The scan stops at the second event that starts after the
            // end time, so one event past the window is still checked.
            List<SearchDataModelComplexEvent> historicalEvents = historicalEventsWrapper.getHistoricalEvents();

            // only when there is history
            if (CollectionUtils.isNotEmpty(historicalEvents)) {
                boolean found = false;
                boolean foundLast = false;
                long startTime = searchDataModelComplexEvent.getStartTime();
                long endTime = searchDataModelComplexEvent.getEndTime();

                SearchDataModelComplexEvent prevEvent = null;

                for (SearchDataModelComplexEvent historicalEvent : historicalEvents) {

                    if (!found) {
                        // we still looking for 'historicalEvent' that ends after the start of 'searchDataModelComplexEvent' start time
                        if (historicalEvent.getEndTime() <= startTime) {
                            // the 'historicalEvent' is temporarily prior 'searchDataModelComplexEvent' - record it as the first candidate so far
                            prevEvent = historicalEvent;
                            // Only the latest event that ended before the start time is kept as a
                            // candidate. Earlier ones are overwritten.
                            continue;
                        } else {
                            // that mean that we found the first historical event that is later than the 'searchDataModelComplexEvent' start time
                            // we can mark it has 'found'
                            if (prevEvent != null) {
                                // since 'found' was not set to true before it mean that prevEvent.end time is before than 'searchDataModelComplexEvent' start time
                                if (isFriendsWith(searchDataModelComplexEvent, prevEvent)) {
                                    friends.add(prevEvent);
                                }
                                // we don't look at prevEvent anymore
                                prevEvent = null;
                            }
                            found = true;
                        }
                    }
                    if (isFriendsWith(searchDataModelComplexEvent, historicalEvent)) {
                        friends.add(historicalEvent);
                    }

                    if (historicalEvent.getStartTime() > endTime) {
                        // the 'historicalEvent' start time is later than the end time of 'searchDataModelComplexEvent'
                        // we can stop looking ahead of time
                        if (foundLast) {
                            break;
                        }
                        foundLast = true;
                    }
                }

                // all historical events ended before 'searchDataModelComplexEvent' start time - the last one is still a candidate
                if (prevEvent != null && isFriendsWith(searchDataModelComplexEvent, prevEvent)) {
                    friends.add(prevEvent);
                }
            }
        }

        return friends;
    }

    /**
     * Two complex events are friends when their keys allow merging and the later one's first node
     * can be added to the earlier one. A later event that opens with a start event at or after the
     * earlier one's end does not merge. Neither does an earlier event that ended with an end event
     * before the later one starts. Returns false if either event is null.
     */
    private boolean isFriendsWith(SearchDataModelComplexEvent searchDataModelComplexEvent, SearchDataModelComplexEvent historicalEvent) {
        if (searchDataModelComplexEvent != null && historicalEvent != null) {
            ComplexEventKey complexEventByKey = repositoryWrapper.getComplexEventByKey(searchDataModelComplexEvent.getKey());
            ComplexEventKey historicalKey = repositoryWrapper.getComplexEventByKey(historicalEvent.getKey());

            if (!complexEventByKey.isShouldMergeWith(historicalKey)) {
                return false;
            }

            SearchDataModelComplexEvent earlier = historicalEvent;
            SearchDataModelComplexEvent later = searchDataModelComplexEvent;
            // Ordering follows the complex event comparator, not only the start time.
            if (ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR.compare(searchDataModelComplexEvent, historicalEvent) < 0) {
                earlier = searchDataModelComplexEvent;
                later = historicalEvent;
            }
            boolean canBeAdded = false;
            SearchDataModelComplexRoutineEvent firstEventInComplex = (SearchDataModelComplexRoutineEvent) later.getFirstNode();
            // a later complex starting with a start event at or after the earlier one's end opens its own complex
            if (vcMain.canAddEvent(earlier, firstEventInComplex)) {
                canBeAdded = firstEventInComplex.getTime() < earlier.getEndTime() || !firstEventInComplex.getMetaInfo().isStartEvent();
            }
            // an earlier complex that ended with an end event before the later one starts is already complete
            if (canBeAdded) {
                SearchDataModelComplexRoutineEvent lastEventInComplex = (SearchDataModelComplexRoutineEvent) earlier.getLastNode();
                canBeAdded = earlier.getEndTime() >= later.getStartTime() || !lastEventInComplex.getMetaInfo().isEndEvent();
            }

            return canBeAdded;
        } else {
            return false;
        }
    }

    /**
     * hands out the initial event first (if any) and a new complex event on every further call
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
                return initialEvent;
            }

            return ComplexEventUtil.createSearchDataModelTransactionEvent((String) null);
        }

        @Override
        public boolean hasNext() {
            return true;
        }
    }

    @Nullable
    private SearchDataModelComplexEvent getEarliestStartingWithNodeID(Set<SearchDataModelComplexEvent> oldComplexEvents) {
        SearchDataModelComplexEvent initialEvent = null;
        for (SearchDataModelComplexEvent oldComplexEvent : oldComplexEvents) {
            if (oldComplexEvent.getNodeId() != null) {
                if (initialEvent == null || oldComplexEvent.getStartTime() < initialEvent.getStartTime()) {
                    initialEvent = oldComplexEvent;
                }
            }
        }
        return initialEvent;
    }
}
