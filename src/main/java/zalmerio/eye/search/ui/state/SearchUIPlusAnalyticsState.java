/*
 * Serializable list of per-analytic states with an update number and a load-more flag; the list is
 * created only on the first add.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchUIPlusAnalyticsState implements Serializable{

    private static final long serialVersionUID = 4809332057805211631L;
    
    protected int lastUpdate;
    protected List<SearchUIPlusAnalyticState> analyticStates;
    protected boolean displayLoadMoreLink;
    
    public SearchUIPlusAnalyticsState(){
    }

    public int getLastUpdate(){
        return lastUpdate;
    }

    public void setLastUpdate(int lastUpdate){
        this.lastUpdate = lastUpdate;
    }

    public List<SearchUIPlusAnalyticState> getAnalyticStates(){
        return analyticStates;
    }

    /**
     * Stores the given list itself, so later adds go into it; null returns to the not-yet-created
     * state.
     */
    public void setAnalyticStates(List<SearchUIPlusAnalyticState> analyticStates){
        this.analyticStates = analyticStates;
    }
    
    /**
     * A new state holds null, not an empty list, until the first add. Null entries and duplicates
     * are appended as given.
     */
    public void addAnalyticState(SearchUIPlusAnalyticState analyticState){
        
        if(analyticStates == null){
            analyticStates = new ArrayList<SearchUIPlusAnalyticState>();
            
        }
        analyticStates.add(analyticState);
    }

    /**
     * Reports 0 while the list has not been created.
     */
    public int getNumberOfAnalyticStates(){
        return (analyticStates == null ? 0 : analyticStates.size());
    }

    public boolean isDisplayLoadMoreLink(){
        return displayLoadMoreLink;
    }

    public void setDisplayLoadMoreLink(boolean displayLoadMoreLink){
        this.displayLoadMoreLink = displayLoadMoreLink;
    }

    
    
}
