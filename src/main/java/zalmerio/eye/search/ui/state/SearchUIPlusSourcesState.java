/*
 * Serializable state for four fixed source categories, each built once in the constructor. Each
 * category is reachable both by its string key in a map and by position in an array. Updates find
 * a category by key and change its counts in place, so the array returned by getSourceStates sees
 * them as well.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.HashMap;

import zalmerio.eye.search.ui.model.plus.SearchPlusModel;

public class SearchUIPlusSourcesState implements Serializable{
	private static final long serialVersionUID = 5180715231992459849L;
	
	protected int lastUpdate;
	protected HashMap<String, SearchUISourceState> sourceStates;
	/**
	 * Holds the same objects as the map, in slots 0 to 3.
	 */
	protected SearchUISourceState[] sourceStatesArr;
	
	public SearchUIPlusSourcesState(){
		
		this.sourceStates = new HashMap<String, SearchUISourceState>();
		// The array is sized to ZALMERIO_SOURCE_TYPES. Slots past 3 stay null, and fewer than 4
		// types would throw here.
		this.sourceStatesArr = new SearchUISourceState[SearchPlusModel.ZALMERIO_SOURCE_TYPES.length];
		
		SearchUISourceState logsState = new SearchUISourceState(0, "Log", "Logs");
		this.sourceStates.put("Log", logsState);
		this.sourceStatesArr[0] = logsState;

		SearchUISourceState foldersState = new SearchUISourceState(1, "Module", "Folders");
		this.sourceStates.put("Module", foldersState);
		this.sourceStatesArr[1] = foldersState;
		
		SearchUISourceState applicationsState = new SearchUISourceState(2, "MetaData", "AppTags");
		this.sourceStates.put("MetaData", applicationsState);
		this.sourceStatesArr[2] = applicationsState;
		
		// The server entry's type comes from SearchPlusModel, while the other three use literals;
		// its array slot is 3 either way.
		SearchUISourceState serversState = new SearchUISourceState(SearchPlusModel.SOURCE_TYPE_SERVER, "Host", "Servers");
		this.sourceStates.put("Host", serversState);
		this.sourceStatesArr[3] = serversState;
	}

	public int getLastUpdate(){
		return lastUpdate;
	}

	public void setLastUpdate(int lastUpdate){
		this.lastUpdate = lastUpdate;
	}

	/**
	 * Returns the internal array, not a copy, so callers can replace its slots.
	 */
	public SearchUISourceState[] getSourceStates(){
		return sourceStatesArr;
	}
	
	/**
	 * Lookup goes by the string key only, matched exactly with case. An unknown key leaves every
	 * state unchanged.
	 */
	public void updateSourceState(int type, String zalmerioType, int numberOfSources, int numberOfSelectedSources){
		SearchUISourceState sourceState = this.sourceStates.get(zalmerioType);
		if(sourceState != null){
			sourceState.setNumberOfSources(numberOfSources);
			sourceState.setNumberOfSelectedSources(numberOfSelectedSources);
		}
	}
	
}
