/*
 * A deprecated search result view holding a list of events, column lists keyed by string, and a
 * flag telling whether more events exist. It reports its type as "events" through SearchView.
 */
package zalmerio.middleware.bl.commons.view.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.ColumnInfo;
import zalmerio.middleware.bl.search.pojo.eventtable.SearchEvent;

@Deprecated
public class SearchEventsView implements ZalmerioView, SearchView {

	/**
	 * Both collections start empty, but their setters accept null.
	 */
	protected Map<String, List<ColumnInfo>> schemes = new HashMap<String, List<ColumnInfo>>();
	protected List<SearchEvent> events = new ArrayList<SearchEvent>();
	protected boolean hasMoreEvents;
	
	
	public SearchEventsView() {
	}

	/**
	 * Runs the no-argument constructor first, so the field initializers apply before the flag is
	 * set.
	 */
	public SearchEventsView(boolean hasMoreEvents) {
		this();
		this.hasMoreEvents = hasMoreEvents;
	}

	public Map<String, List<ColumnInfo>> getSchemes() {
		return schemes;
	}

	public void setSchemes(Map<String, List<ColumnInfo>> schemes) {
		this.schemes = schemes;
	}

	public List<SearchEvent> getEvents() {
		return events;
	}

	public void setEvents(List<SearchEvent> events) {
		this.events = events;
	}
	
	/**
	 * Recreates the list when setEvents(null) was called, so adding never fails on a null list.
	 */
	public void addEvent(SearchEvent event) {
		if(events == null){
			events = new ArrayList<SearchEvent>();	
		}
		events.add(event);
	}
	
	
	public boolean isHasMoreEvents() {
		return hasMoreEvents;
	}

	public void setHasMoreEvents(boolean hasMoreEvents) {
		this.hasMoreEvents = hasMoreEvents;
	}
	
	@Override
	public String getType() {
		return "events";
	}
	
}
