package zalmerio.eye.search.computation.function.complexevent.complexhistory;

import java.util.Set;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

/**
 * History of closed complex events kept ordered by start time, bounded in size, and used to find
 * events that may combine with a new one.
 */
public interface ComplexEventHistory {
    boolean isEmpty();

    void addComplexEventToHistory(final SearchDataModelComplexEvent event);

    /**
     * Trims the oldest events once the size limit is exceeded; an implementation may call this on
     * its own when adding.
     */
    void removeOlderEvents();

    /**
     * @param time
     *
     * @return the latest history event that starts before the given time, returns null if such event could not be found
     */
    SearchDataModelComplexEvent startsBeforeTime(long time);

    /**
     * @param time
     *
     * @return the first history event that starts at or after the given time, returns null if such event could not be found
     */
    SearchDataModelComplexEvent startsAfterTime(long time);

    /**
     * Removing an event that is not in the history leaves it unchanged.
     */
    void removeIfExists(final SearchDataModelComplexEvent removeFromHistory);

    void debugPrint(final StringBuilder out);

    /**
     * returns the history events that can potentially create a new event together
     * with the given event, selected by their times.
     *
     * @param event
     */
    Set<SearchDataModelComplexEvent> populateWithPotentialFriendsByTime(final SearchDataModelComplexEvent event);
}
