/*
 * Serializable list of per-column states with an update number and a load-more flag; the list is
 * created only on the first add.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchUIPlusColumnsState  implements Serializable{
    
    private static final long serialVersionUID = 2020677546363007669L;
    
    protected int lastUpdate;
	protected List<SearchUIPlusColumnState> columnStates;
	protected boolean displayLoadMoreLink;
	
	public SearchUIPlusColumnsState(){
	}

	public int getLastUpdate(){
		return lastUpdate;
	}

	public void setLastUpdate(int lastUpdate){
		this.lastUpdate = lastUpdate;
	}

	public List<SearchUIPlusColumnState> getColumnStates(){
		return columnStates;
	}

	/**
	 * Stores the given list itself, so later adds go into it; null returns to the not-yet-created
	 * state.
	 */
	public void setColumnStates(List<SearchUIPlusColumnState> columnStates){
		this.columnStates = columnStates;
	}
	
	/**
	 * A new state holds null until the first add, so readers of getColumnStates must allow null;
	 * entries are appended as given.
	 */
	public void addColumnState(SearchUIPlusColumnState columnState){
	    
	    if(columnStates == null){
	        columnStates = new ArrayList<SearchUIPlusColumnState>();
	        
	    }
	    columnStates.add(columnState);
	}
	
	/**
	 * Reports 0 while the list has not been created.
	 */
	public int getNumberOfColumnStates(){
		if(columnStates == null){
			return 0;
		}
		return columnStates.size();
	}
	
    public boolean isDisplayLoadMoreLink(){
        return displayLoadMoreLink;
    }

    public void setDisplayLoadMoreLink(boolean displayLoadMoreLink){
        this.displayLoadMoreLink = displayLoadMoreLink;
    }
	
}
