/*
 * Keeps a bounded history of complex events in a tree set ordered by a shared comparator, so adds,
 * lookups and range queries use the tree's ordering. Time queries build a probe event that carries
 * only a start time and ask the tree for its floor, ceiling or inclusive sub-range under that
 * comparator. After each add into a non-empty set, the lowest-ordered entries are dropped once the
 * size passes a configured limit.
 */
package zalmerio.eye.search.computation.function.complexevent.complexhistory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.util.Strings;

import zalmerio.config.Configuration;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventException;
import zalmerio.eye.search.computation.function.complexevent.ComplexEventUtil;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class TreeSetComplexEventHistory implements ComplexEventHistory {
    public static final int MAX_SIZE_BEFORE_TRUNCATE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.complex.trix.maxSizeBeforeTruncate", 50);
    public static final int SIZE_OF_EVENTS_AFTER_TRUNCATE = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsInt("complexQuery.computation.search.complex.trix.sizeOfEventAfterTruncate", 20);

    /**
     * These are reusable probes: each lookup overwrites the start time of one of them, so a probe
     * holds only the most recent time set on it.
     */
    private final SearchDataModelComplexEvent dummyStartEvent = new SearchDataModelComplexEvent(String.valueOf(Long.MAX_VALUE));
    private final SearchDataModelComplexEvent dummyEndEvent = new SearchDataModelComplexEvent(String.valueOf(Long.MAX_VALUE));

    protected TreeSet<SearchDataModelComplexEvent> historicalEvents;

    @Override
    public void addComplexEventToHistory(final SearchDataModelComplexEvent event) {
        if (!event.isClosed() && ComplexEventUtil.THROW_SANITY_EXCEPTIONS)
            throw new ComplexEventException("tried to put open event to history");

        if (historicalEvents == null) {
            historicalEvents = new TreeSet<>(ComplexEventUtil.SEARCH_DATA_MODEL_COMPLEX_EVENT_COMPARATOR);
        }

        if (historicalEvents.isEmpty()) {
            historicalEvents.add(event);
            return;
        }

        // TreeSet keeps no element that the comparator finds equal to a stored one, so such an
        // event is not added a second time.
        historicalEvents.add(event);
        removeOlderEvents();
    }

    @Override
    public void removeOlderEvents() {
        if (historicalEvents.size() > MAX_SIZE_BEFORE_TRUNCATE && MAX_SIZE_BEFORE_TRUNCATE > 0 && SIZE_OF_EVENTS_AFTER_TRUNCATE > 0) {
            Iterator<SearchDataModelComplexEvent> each = historicalEvents.iterator();
            // Counts how many lowest-ordered elements to remove. With the defaults 50 and 20, a
            // set of 51 loses 31 and keeps 20.
            int i = historicalEvents.size() - SIZE_OF_EVENTS_AFTER_TRUNCATE;

            while (each.hasNext() && i-- > 0) {
                each.next();
                each.remove();
            }
        }
    }

    @Override
    public SearchDataModelComplexEvent startsBeforeTime(final long time) {
        if (isEmpty()) {
            return null;
        }

        // Returns the greatest stored event that the comparator places at or below the probe, or
        // null if there is none.
        return historicalEvents.floor(wrapTimeWithComplexEvent(time));
    }

    @Override
    public SearchDataModelComplexEvent startsAfterTime(final long time) {
        if (CollectionUtils.isEmpty(historicalEvents)) {
            return null;
        }

        // Returns the least stored event that the comparator places at or above the probe, or null
        // if there is none.
        return historicalEvents.ceiling(wrapTimeWithComplexEvent(time));
    }

    private SearchDataModelComplexEvent wrapTimeWithComplexEvent(final long time) {
        dummyStartEvent.setStartTime(time);
        return dummyStartEvent;
    }

    private SearchDataModelComplexEvent wrapAdditionalTimeWithComplexEvent(final long time) {
        dummyEndEvent.setStartTime(time);
        return dummyEndEvent;
    }

    @Override
    public boolean isEmpty() {
        return CollectionUtils.isEmpty(historicalEvents);
    }

    @Override
    public void removeIfExists(final SearchDataModelComplexEvent removeFromHistory) {
        if (!isEmpty()) {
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
        if (CollectionUtils.isEmpty(historicalEvents)) {
            return null;
        }

        // Fresh probes are built here instead of reusing the fields. The returned set is a view
        // backed by the tree, so later adds and removes inside the range show in it. The
        // comparator must not place the end probe before the start probe, or subSet throws
        // IllegalArgumentException.
        final SearchDataModelComplexEvent fromEvent = new SearchDataModelComplexEvent(String.valueOf(Long.MAX_VALUE));
        fromEvent.setStartTime(event.getStartTime());
        final SearchDataModelComplexEvent toEvent = new SearchDataModelComplexEvent(String.valueOf(Long.MAX_VALUE));
        toEvent.setStartTime(event.getEndTime());
        return historicalEvents.subSet(fromEvent, true, toEvent, true);
    }
}
