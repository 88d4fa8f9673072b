/*
 * Keeps a list of complex events ordered by start time and answers time queries against it.
 * addComplexEventToHistory creates the list on first use. It drops an event equal to one already
 * stored with the same or a later start time, and inserts the rest so start times stay ascending.
 * Both finders scan from the front and depend on that order. A history that is empty or never
 * filled gives null from the finders and true from isTimeAfterEndOfHistory and isEmpty.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class ComplexEventHistory {
	
	private List<SearchDataModelComplexEvent> historicalEvents;
	
	protected List<SearchDataModelComplexEvent> getHistoricalEvents() {
		return historicalEvents;
	}
	
	public boolean isTimeAfterEndOfHistory(long time) {
		if (CollectionUtils.isEmpty(historicalEvents))
			return true;

		// Compares with the end time of the last event in the list, which is the one with the
		// latest start.
		return time > historicalEvents.get(historicalEvents.size() - 1).getEndTime();
	}
	
	public void addComplexEventToHistory(SearchDataModelComplexEvent event) {
		// The closed-event check only throws when the sanity flag is on; otherwise open events are
		// stored like any other.
		if (!event.isClosed() && ComplexEventUtil.THROW_SANITY_EXCEPTIONS)
			throw new ComplexEventException("tried to put open event to history");
		if (historicalEvents == null)
			historicalEvents = new ArrayList<>();
		if (historicalEvents.isEmpty()) {
			historicalEvents.add(event);
			return;
		}
			
		SearchDataModelComplexEvent lastEventInHistory = historicalEvents.get(historicalEvents.size() - 1);
		if (lastEventInHistory.equals(event))
			return;
		// Fast path for a strictly later start. An equal start falls through to the scan, so
		// duplicates with that start can be found.
		if (lastEventInHistory.getStartTime() < event.getStartTime()) {
			historicalEvents.add(event);
			return;
		}
		// inserting to other location than end of array !
		for (int i = historicalEvents.size() - 1; i >= 0; i--) {
			SearchDataModelComplexEvent searchDataModelComplexEvent = historicalEvents.get(i);
			// event already in history
			if (searchDataModelComplexEvent.equals(event))
				return;

			if (searchDataModelComplexEvent.getStartTime() > event.getStartTime())
				continue;
			// Walks back over earlier events with an equal start to find a duplicate, stopping at
			// the first one that starts strictly earlier.
			for (int j = i - 1; j >= 0; j--) {
				SearchDataModelComplexEvent tempEventToCompare = historicalEvents.get(j);
				if (event.equals(tempEventToCompare)) return;
				if (tempEventToCompare.getStartTime() < event.getStartTime())
					break;	
			}
			
			
			// all events before start at lower then event time
			historicalEvents.add(i + 1, event);
			return;
		}
		// event should be first in list
		historicalEvents.add(0, event);
	}
	
	/**
	 * Returns the last event whose start is strictly below time, or null if the first event
	 * already starts at or after it. Example: with starts [10, 20, 30] and time 25 it returns the
	 * event at 20.
	 */
	public SearchDataModelComplexEvent findLatestEventThatStartsBeforeTime(long time) {
		if (CollectionUtils.isEmpty(historicalEvents)) return null;
		SearchDataModelComplexEvent prev = null;
		SearchDataModelComplexEvent current = null;
		for (SearchDataModelComplexEvent searchDataModelComplexEvent : historicalEvents) {
			current = searchDataModelComplexEvent;
			if (current.getStartTime() >= time) return prev;
			prev = current;
		}
		return prev;
		
	}
	
	
	/**
	 * The comparison is inclusive. With starts [10, 20, 30] and time 20 it returns the event at
	 * 20; if every event starts earlier, it returns null.
	 */
	public SearchDataModelComplexEvent findFirstEventTatStartsAfterTime (long time) {
		if (CollectionUtils.isEmpty(historicalEvents))
			return null;
		SearchDataModelComplexEvent current = null;
		for (SearchDataModelComplexEvent searchDataModelComplexEvent : historicalEvents) {
			current = searchDataModelComplexEvent;
			if (current.getStartTime() >= time) return current;
		}
		return null;
	}
	
	public boolean isEmpty() {
		return CollectionUtils.isEmpty(historicalEvents);
	}
	
	/**
	 * Removes only the first stored event that is equal to the argument.
	 */
	public void purgeIfExists(SearchDataModelComplexEvent removeFromHistory) {
		if (CollectionUtils.isNotEmpty(historicalEvents))
			historicalEvents.remove(removeFromHistory);
	}
}
