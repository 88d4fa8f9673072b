package zalmerio.eye.search.data;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

/**
 * This is a particular event is used for grouped data scenarios 
 * where we are aggregating all the event data 
 */
public class SearchDataModelMultiRecordEvent extends SearchDataModelRecordEvent{

	private static final long serialVersionUID = -606453055537788173L;
	/**
	 * Stores all the grouped events
	 */
	protected List events;

	/**
	 * Will make a multi grouped event out of other events
	 * @param events
	 * @return
	 */
	public static SearchDataModelEvent createSearchDataModelMultiRecordEvent(SearchDataModelEvent[] events) {
		//check the events input
		if(events == null || events.length == 0){
			// No events gives null rather than an empty group.
			return null;
		}
		
		if(events.length == 1){
			// A single event is returned as is, not wrapped, so the result is not always a multi
			// record event.
			return events[0];
		}
		
		SearchDataModelMultiRecordEvent multiRecordEvent = new SearchDataModelMultiRecordEvent();
		
		//set other attributes
		multiRecordEvent.setMeta(events[0].getMeta());
		multiRecordEvent.setStartTime(events[0].getStartTime());
		multiRecordEvent.setEndTime(events[0].getEndTime());
		multiRecordEvent.setTime(events[0].getTime());
		multiRecordEvent.setLinkWrapper(events[0].getLinkWrapper());
		
		//sum up events count
		int totalEventsCount = 0;
		List eventsList = new ArrayList();
		//set events count and events data
		for (int i = 0; i < events.length; i++) {
			eventsList.add(events[i]); 
			// Example: events with counts 2, 3 and 5 give a total of 10.
			totalEventsCount += events[i].eventsCount;
		}
		multiRecordEvent.setEvents(eventsList);
		multiRecordEvent.setEventsCount(totalEventsCount);
		
		return multiRecordEvent;
	}

	/**
	 * Will make a multi grouped event holding a single event
	 * @param searchDataModelEvent
	 * @return
	 */
	public static SearchDataModelMultiRecordEvent createSearchDataModelMultiRecordEventFromEvent(SearchDataModelEvent searchDataModelEvent) {
		
		if(searchDataModelEvent == null){
			return null;
		}
		
		SearchDataModelMultiRecordEvent multiRecordEvent = new SearchDataModelMultiRecordEvent();
		
		//set other attributes
		multiRecordEvent.setMeta(searchDataModelEvent.getMeta());
		multiRecordEvent.setStartTime(searchDataModelEvent.getStartTime());
		multiRecordEvent.setEndTime(searchDataModelEvent.getEndTime());
		multiRecordEvent.setTime(searchDataModelEvent.getTime());
		multiRecordEvent.setLinkWrapper(searchDataModelEvent.getLinkWrapper());
		
		//set the list of event one item
		multiRecordEvent.events = new ArrayList();
		multiRecordEvent.events.add(searchDataModelEvent);
		
		//set events count and events data
		multiRecordEvent.setEventsCount(searchDataModelEvent.getEventsCount());
		
		return multiRecordEvent;
	}
	
	
	/**
	 * Add an event data
	 * @param searchDataModelEvent
	 */
	public void addSearchDataModelEvent(SearchDataModelEvent searchDataModelEvent){
		// Fails when the events list was never set, as on an instance built with the default
		// constructor.
		events.add(searchDataModelEvent);
	}

	public List getEvents() {
		return events;
	}

	public void setEvents(List events) {
		this.events = events;
	}
	

}
