/*
 * Builds over-time UI results. runUpdate rewinds the data model, wraps its events into a new list
 * and wraps its total event. createCurrentResultSet copies that list into an over-time result set
 * along with the total event. The list field is replaced only after the loop, so a rebuild during
 * an update sees the previous list.
 */
package zalmerio.eye.search.ui.model;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchOverTimeDataResult;

public class SearchUIOverTimeDataModel extends SearchUIDataModel{

	protected List<UISearchDataModelEventWrapper> eventsList = new ArrayList<UISearchDataModelEventWrapper>();

	protected UISearchDataModelEventWrapper totalEvent = null;

	@Override
	protected void runUpdate(SearchUIQuery query) {
		if ( dataModel == null ){
			return;
		}
		dataModel.goStart();
		SearchDataModelEvent event = dataModel.nextEvent();
		int maxRecs = 1000000;
		int count = 0;
		//wrap the events from the start of the data model, up to maxRecs or until stopped
		ArrayList<UISearchDataModelEventWrapper> eventsList = new ArrayList<UISearchDataModelEventWrapper>();
		// count++ compares the old value, so at most 1,000,000 events are wrapped. After the
		// millionth wrapper count is 1,000,000, so no further event is read, and the next check
		// ends the loop. A stop keeps the events wrapped so far.
		while ( event != null && (count++ < maxRecs || maxRecs == -1) && !isStop()){
			UISearchDataModelEventWrapper wrapper = createUISearchDataModelEventWrapper(event);
			eventsList.add(wrapper);
			if ( !isStop() && (count < maxRecs || maxRecs == -1) ){
				event = dataModel.nextEvent();
			}
		}

		this.eventsList = eventsList;

		SearchDataModelEvent totalEvent = dataModel.getTotalEvent();
		// With no total event, the previous wrapper stays in place.
		if ( totalEvent != null ){
			this.totalEvent = createUISearchDataModelEventWrapper(totalEvent);
		}
	}

	protected UISearchDataResult createUIDataResultSet(){
		return new UISearchOverTimeDataResult();
	}

	@Override	
	protected UISearchDataResult createCurrentResultSet(){
		UISearchDataResult result = createUIDataResultSet();
		// A copy, so the result set does not share the model's list.
		List<UISearchDataModelEventWrapper> currentPageEventWrappers = new ArrayList<UISearchDataModelEventWrapper>(eventsList);
		result.setSearchResultEventWrappers(currentPageEventWrappers);
		if ( totalEvent != null ){
			result.setTotalEvent(totalEvent.getEvent());
		}
		return result;
	}

	public UISearchDataModelEventWrapper getTotalEvent() {
		return totalEvent;
	}

	public void setTotalEvent(UISearchDataModelEventWrapper totalEvent) {
		this.totalEvent = totalEvent;
	}

}
