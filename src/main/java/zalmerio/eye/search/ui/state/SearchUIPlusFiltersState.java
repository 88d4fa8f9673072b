/*
 * Serializable list of filter UI states with an update number and a cap on how many are returned.
 * getFilterStates builds a fresh list, optionally drops source filters, optionally reverses it,
 * then cuts it to the cap. getNumberOfFilters counts without applying the cap. The list is created
 * only on the first add.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchUIPlusFiltersState  implements Serializable{

	private static final long serialVersionUID = 8243294442760270592L;
	
	protected int lastUpdate;
	protected List<SearchUIPlusFilterState> filterStates;
	/**
	 * Defaults to 0, and with 0 any non-empty result of getFilterStates is cut to an empty list,
	 * so the cap must be set before reading filters.
	 */
	protected int activeFiltersMaxSize;

	public SearchUIPlusFiltersState(){
	}

	public int getLastUpdate(){
		return lastUpdate;
	}

	public void setLastUpdate(int lastUpdate){
		this.lastUpdate = lastUpdate;
	}
	
	/**
	 * Always returns a new list, never the stored one. An uncreated store gives an empty list.
	 */
	public List<SearchUIPlusFilterState> getFilterStates(boolean includeSourceFilters, boolean reverse){
	    
	    List<SearchUIPlusFilterState> result = new ArrayList<SearchUIPlusFilterState>();
	    
	    if(filterStates == null){
	        return result;
	    }
	    
	    if(includeSourceFilters){
	        result.addAll(filterStates);
	    }
	    else{
	        for(int i=0; i<filterStates.size(); i++){
	            SearchUIPlusFilterState filterState = filterStates.get(i);
	            // Source filters are recognised by type alone and skipped; everything else keeps
	            // its order.
	            if( !(filterState instanceof SearchUIPlusSourceFilterState) ){
	                if(result == null){
	                    result = new ArrayList<SearchUIPlusFilterState>();
	                }
	                result.add(filterState);
	            }
	        }
	    }

	    // Reversal comes before the cut, so a reversed call keeps the newest entries. For example,
	    // with A, B, C, D and cap 2, reverse gives D, C and no reverse gives A, B.
	    if(reverse){
	        Collections.reverse(result);
	    }
	    
	    if(result.size() > activeFiltersMaxSize){
	        // subList gives a view of the fresh list. A negative cap makes subList throw
	        // IndexOutOfBoundsException.
	        result = result.subList(0, activeFiltersMaxSize);
	    }
	    
	    return result;
	}

    public void setFilterStates(List<SearchUIPlusFilterState> filterStates){
        this.filterStates = filterStates;
    }
	
	public void addFilterState(SearchUIPlusFilterState filterState){
	    
	    if(filterStates == null){
	        filterStates = new ArrayList<SearchUIPlusFilterState>();
	        
	    }
	    filterStates.add(filterState);
	}
	
	/**
	 * Counts by the same type test as getFilterStates but ignores the cap, so it can exceed the
	 * size of the returned list.
	 */
	public int getNumberOfFilters(boolean includeSourceFilters){
	    
	    if(filterStates == null){
	        return 0;
	    }
	    
	    if(includeSourceFilters){
	        return filterStates.size();
	    }
	    else{
	        int numberOfFilters = 0;
	        for(int i=0; i<filterStates.size(); i++){
	            SearchUIPlusFilterState filterState = filterStates.get(i);
	            if( !(filterState instanceof SearchUIPlusSourceFilterState) ){
	                numberOfFilters++;
	            }
	        }
	        return numberOfFilters;
	    }
	}

	public int getActiveFiltersMaxSize(){
        return activeFiltersMaxSize;
    }

    public void setActiveFiltersMaxSize(int activeFiltersMaxSize){
        this.activeFiltersMaxSize = activeFiltersMaxSize;
    }

    
	
}
