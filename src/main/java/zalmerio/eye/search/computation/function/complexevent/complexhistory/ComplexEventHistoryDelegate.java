/*
 * Implements the history contract by forwarding each call, unchanged, to one held history
 * instance, so callers depend on this class while the storage behind it is chosen in one place.
 * The held instance is a tree-set based history created with the delegate, and all history state
 * lives there.
 */
package zalmerio.eye.search.computation.function.complexevent.complexhistory;

import java.util.Set;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class ComplexEventHistoryDelegate implements ComplexEventHistory {
    /**
     * Created eagerly and not reassigned in this class, so each delegate owns its own separate
     * history.
     */
    private ComplexEventHistory curr = new TreeSetComplexEventHistory();

    @Override
    public boolean isEmpty() {
        return curr.isEmpty();
    }

    @Override
    public void addComplexEventToHistory(final SearchDataModelComplexEvent event) {
        curr.addComplexEventToHistory(event);
    }

    @Override
    public void removeOlderEvents() {
        curr.removeOlderEvents();
    }

    @Override
    public SearchDataModelComplexEvent startsBeforeTime(final long time) {
        return curr.startsBeforeTime(time);
    }

    @Override
    public SearchDataModelComplexEvent startsAfterTime(final long time) {
        return curr.startsAfterTime(time);
    }

    @Override
    public void removeIfExists(final SearchDataModelComplexEvent removeFromHistory) {
        curr.removeIfExists(removeFromHistory);
    }

    @Override
    public void debugPrint(final StringBuilder out) {
        curr.debugPrint(out);
    }

    @Override
    public Set<SearchDataModelComplexEvent> populateWithPotentialFriendsByTime(SearchDataModelComplexEvent event) {
        return curr.populateWithPotentialFriendsByTime(event);
    }
}
