/*
 * Collects search result events in order, and for events added together with query filters records
 * the set of query strings that accepted each one.
 */
package zalmerio.eye.shredder.impl.handler.models;

import java.util.ArrayList;
import java.util.Collection;
import java.util.stream.Collectors;

import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

public class ShredderDataEventsModel extends ShredderDataModel
{
	private static final long serialVersionUID = -2418071298861191297L;

	protected ArrayList<SearchDataModelRecordEvent> events = new ArrayList<SearchDataModelRecordEvent>();

	/**
	 * Gets one entry for each call of the two-argument addEvent; the one-argument form adds an
	 * event without adding an entry here.
	 */
	protected ArrayList<Collection<String>> acceptingQueries = new ArrayList<Collection<String>>();

	public ArrayList<SearchDataModelRecordEvent> getEvents()
	{
		return events;
	}

	public void setEvents(ArrayList<SearchDataModelRecordEvent> events)
	{
		this.events = events;
	}

	public void addEvent(SearchDataModelRecordEvent event, Collection<QueryFilter> queryFilters)
	{
		// Keeps only each filter's query string, deduplicated into a set; an empty filter
		// collection still adds an empty set.
		Collection<String> acceptingQueries = queryFilters.stream().map(QueryFilter::getQuery).collect(Collectors.toSet());
		this.acceptingQueries.add(acceptingQueries);
		addEvent(event);
	}

	public void addEvent(SearchDataModelRecordEvent event)
	{
		events.add(event);
	}

	public ArrayList<Collection<String>> getAcceptingQueries()
	{
		return acceptingQueries;
	}
}
