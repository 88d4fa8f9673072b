/*
 * Extends the generic data result with what a search produced: its metadata, an ordered list of
 * event wrappers, a total event and the covered time range. The wrapper list starts empty and
 * grows through three add methods that append in order, while the setter swaps the whole list.
 * toString reports only the wrapped events.
 */
package zalmerio.eye.search.ui.model.result;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class UISearchDataResult extends UIDataResult {
	
	private static final long serialVersionUID = -3967677848564885629L;
	
	protected SearchDataModelMeta searchDataModelMeta = null;
	
	protected List<UISearchDataModelEventWrapper> searchResultEventWrappers
				= new ArrayList<UISearchDataModelEventWrapper>();
	
	protected SearchDataModelEvent totalEvent = null;

	/**
	 * Time range the search covered (start and end in milliseconds), as reported by its
	 * execution; 0 when not set.
	 */
	protected long minTime;
	protected long maxTime;

	public SearchDataModelMeta getSearchDataModelMeta() {
		return searchDataModelMeta;
	}

	public void setSearchDataModelMeta(SearchDataModelMeta searchDataModelMeta) {
		this.searchDataModelMeta = searchDataModelMeta;
	}

	public List<UISearchDataModelEventWrapper> getSearchResultEventWrappers() {
		return searchResultEventWrappers;
	}

	/**
	 * Replaces the list object itself, so later add calls write into the caller's list.
	 */
	public void setSearchResultEventWrappers(List<UISearchDataModelEventWrapper> searchResultEventWrappers) {
		this.searchResultEventWrappers = searchResultEventWrappers;
	}
	
	/**
	 * Appends in the given order to the current list rather than replacing it.
	 */
	public void addSearchResultEventWrappers(List<UISearchDataModelEventWrapper> searchResultEventWrappers) {
		this.searchResultEventWrappers.addAll(searchResultEventWrappers);
	}

	public void addSearchResultEventWrapper(UISearchDataModelEventWrapper searchResultEventWrapper) {
		this.searchResultEventWrappers.add(searchResultEventWrapper);
	}
	
	/**
	 * A null array is ignored; otherwise every element, null ones included, is appended in order.
	 */
	public void addSearchResultEventWrappers(UISearchDataModelEventWrapper[] eventWrappers) {
		if (eventWrappers != null) {
			for (int i = 0; i < eventWrappers.length; i++) {
				this.searchResultEventWrappers.add(eventWrappers[i]);
			}
		}
	}

	public SearchDataModelEvent getTotalEvent() {
		return totalEvent;
	}

	public void setTotalEvent(SearchDataModelEvent totalEvent) {
		this.totalEvent = totalEvent;
	}
	
	public long getMinTime() {
		return minTime;
	}

	public void setMinTime(long minTime) {
		this.minTime = minTime;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public void setMaxTime(long maxTime) {
		this.maxTime = maxTime;
	}

	public void updateResultsTime(long startTime, long endTime, long step) {
	}
	
	/**
	 * Entries are joined with no separator, as "event 0 = ...event 1 = ..."; the metadata, total
	 * event and times are left out.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		for (int i = 0; i < searchResultEventWrappers.size(); i++) {
			UISearchDataModelEventWrapper eventWrapper = searchResultEventWrappers.get(i);
			buffer.append("event " + i + " = " + eventWrapper.getEvent());
		}
		
		return buffer.toString();
	}

}
