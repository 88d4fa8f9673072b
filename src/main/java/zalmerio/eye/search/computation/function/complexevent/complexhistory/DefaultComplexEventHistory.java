/*
 * Keeps a bounded history of complex events in a list ordered by ascending start time, and answers
 * time queries by linear scans over that order. Adding inserts each event at its sorted position
 * and skips events equal to one already stored. Before inserting into a non-empty list, it cuts
 * the list to its newest entries once the size passes a configured limit. The lookups and the
 * friend search all rely on that sort order, so events must enter only through the add method.
 */
package zalmerio.eye.search.computation.function.complexevent.complexhistory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.util.Strings;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class DefaultComplexEventHistory implements ComplexEventHistory {
    public static final int MAX_SIZE_BEFORE_TRUNCATE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.complex.trix.maxSizeBeforeTruncate", 50);
    public static final int SIZE_OF_EVENTS_AFTER_TRUNCATE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.complex.trix.sizeOfEventAfterTruncate", 20);

    //TODO: optimize this (tree set/tree map?)
    protected List<SearchDataModelComplexEvent> historicalEvents;

    @Override
    public void addComplexEventToHistory(final SearchDataModelComplexEvent event) {
        // Open events are rejected only when sanity exceptions are enabled; otherwise they are
        // stored like closed ones.
        if (!event.isClosed() && ComplexEventUtil.THROW_SANITY_EXCEPTIONS)
            throw new ComplexEventException("tried to put open event to history");

        if (historicalEvents == null) {
            historicalEvents = new ArrayList<>();
        }

        if (historicalEvents.isEmpty()) {
            historicalEvents.add(event);
            return;
        }

        // Truncation runs before the new event goes in, so the list can hold one more than the
        // limit until the next add.
        removeOlderEvents();

        SearchDataModelComplexEvent lastEventInHistory = historicalEvents.get(historicalEvents.size() - 1);

        // Fast path: an event starting after the last stored one is appended, and an event equal
        // to the last one is dropped.
        if (!lastEventInHistory.equals(event)) {
            if (lastEventInHistory.getStartTime() < event.getStartTime()) {
                historicalEvents.add(event);
            } else {
                //event.getStartTime() <= lastEventInHistory.getStartTime()
                for (int i = historicalEvents.size() - 1; i >= 0; i--) {
                    SearchDataModelComplexEvent existingEvent = historicalEvents.get(i);
                    if (existingEvent.equals(event)) {
                        return;
                    }

                    // Scanning backward, the first event starting at or before the new one marks
                    // its slot, and the inner loop checks earlier events with the same start time
                    // for an equal one. Example: with starts [10,20,30], adding a new event
                    // starting at 20 stops at index 1, sees that 10 is earlier, and inserts at
                    // index 2.
                    if (existingEvent.getStartTime() <= event.getStartTime()) {
                        for (int j = i - 1; j >= 0; j--) {
                            SearchDataModelComplexEvent tempEventToCompare = historicalEvents.get(j);
                            if (event.equals(tempEventToCompare)) {
                                return;
                            }

                            if (tempEventToCompare.getStartTime() < event.getStartTime()) {
                                //todo: stop earlier?
                                break;
                            }
                        }

                        historicalEvents.add(i + 1, event);
                        return;
                    }
                }

                //we've only reached here if we've iterated over the entire list and found no place
                //for the new event - it's the oldest one in the history.
                historicalEvents.add(0, event);
            }
        }
    }

    @Override
    public void removeOlderEvents() {
        // With the defaults 50 and 20, a list of 51 is cut to its last 20 entries, which are the
        // ones with the latest start times; a limit of zero or below turns truncation off.
        if (historicalEvents.size() > MAX_SIZE_BEFORE_TRUNCATE && MAX_SIZE_BEFORE_TRUNCATE > 0 && SIZE_OF_EVENTS_AFTER_TRUNCATE > 0) {
            // Keeps the newest events in a fresh list, so the old list can be released.
            historicalEvents = new ArrayList<>(historicalEvents.subList(historicalEvents.size() - SIZE_OF_EVENTS_AFTER_TRUNCATE, historicalEvents.size()));
        }
    }

    @Override
    public SearchDataModelComplexEvent startsBeforeTime(final long time) {
        if (CollectionUtils.isEmpty(historicalEvents)) {
            return null;
        }

        // Returns the last event seen before the first one that starts at or after time. Example:
        // starts [10,20,30] give 20 for time 25, null for time 5 and 30 for time 40.
        SearchDataModelComplexEvent current, prev = null;
        for (SearchDataModelComplexEvent historicalEvent : historicalEvents) {
            current = historicalEvent;
            if (current.getStartTime() >= time) {
                return prev;
            } else {
                prev = current;
            }
        }

        return prev;
    }

    @Override
    public SearchDataModelComplexEvent startsAfterTime(final long time) {
        if (CollectionUtils.isEmpty(historicalEvents)) {
            return null;
        }

        SearchDataModelComplexEvent current = null;
        for (SearchDataModelComplexEvent historicalEvent : historicalEvents) {
            current = historicalEvent;
            if (current.getStartTime() >= time)
                return current;
        }

        return null;
    }

    @Override
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(historicalEvents);
    }

    @Override
    public void removeIfExists(final SearchDataModelComplexEvent removeFromHistory) {
        if (CollectionUtils.isNotEmpty(historicalEvents)) {
            historicalEvents.remove(removeFromHistory);
        }
    }

    @Override
    public void debugPrint(final StringBuilder out) {
        out.append("\nHistory:  ");
        if (historicalEvents == null || historicalEvents.isEmpty())
            out.append(" history is empty");
        else
            out.append(Strings.join(historicalEvents, '\n'));

        out.append("\n");
    }


    @Override
    public Set<SearchDataModelComplexEvent> populateWithPotentialFriendsByTime(final SearchDataModelComplexEvent event) {
        // Null is returned only when the history is empty; otherwise a set is returned, and it may
        // include events from before the range.
        Set<SearchDataModelComplexEvent> friends = null;

        if (CollectionUtils.isNotEmpty(historicalEvents)) {
            boolean found = false, foundLast = false;
            long startTime = event.getStartTime();
            long endTime = event.getEndTime();

            friends = new HashSet<>();
            SearchDataModelComplexEvent prevEvent = null;
            // Events that end at or before the query start are skipped, and the last of them is
            // kept. Once an event ends after that start, the kept event is added, and every later
            // event is added up to the second one that starts after the query end. Example: query
            // [15,25] over (0,5),(6,10),(12,18),(20,30),(26,28),(27,40) returns all but (0,5).
            for (SearchDataModelComplexEvent historicalEvent : historicalEvents) {
                if (!found) {
                    if (historicalEvent.getEndTime() <= startTime) {
                        prevEvent = historicalEvent;
                        continue;
                    }

                    if (prevEvent != null) {
                        friends.add(prevEvent);
                        prevEvent = null;
                    }

                    found = true;
                }

                //not else - do not change! this is not precisely-else, it is an immediate check after found was set
                friends.add(historicalEvent);
                if (historicalEvent.getStartTime() > endTime) {
                    if (foundLast) {
                        break;
                    }
                    foundLast = true;
                }
            }

            // When every event ends at or before the query start, only the last of them is
            // returned.
            if (prevEvent != null) {
                friends.add(prevEvent);
            }
        }

        return friends;
    }
}
