/*
 * Serializable snapshot of the data view: an update number, whether events exist, a status
 * message, and view values paired with flags asking for them to be pushed to the view. Getters and
 * setters only store and return. Nothing in the class clears a need-to-update flag after it is
 * read.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public class SearchUIDataState implements Serializable{

	
	private static final long serialVersionUID = 6621586226757854214L;
	
	/**
	 * Held as an int and never changed by the class itself.
	 */
	protected int lastUpdate;
	protected boolean hasEvents;
	protected String statusMessage;
	/**
	 * Starts false, so a new state asks for no dashboard view refresh even though the active value
	 * starts true.
	 */
	protected boolean needToUpdateDashboardAnalysisActiveViewState;
	protected boolean dashboardAnalysisActive = true;  
	protected boolean needToUpdateAllEventsCollapsedViewState;
    /**
     * Events start collapsed, but the matching refresh flag starts false.
     */
    protected boolean allEventsCollapsed = true;  
    /**
     * Unlike the other two refresh flags this one starts true, so a new state asks for a color
     * marking update.
     */
    protected boolean needToUpdateColorMarking = true;
    

	public SearchUIDataState(){
	}

	public int getLastUpdate(){
		return lastUpdate;
	}

	public void setLastUpdate(int lastUpdate){
		this.lastUpdate = lastUpdate;
	}

	public boolean isHasEvents(){
		return hasEvents;
	}

	public void setHasEvents(boolean hasEvents){
		this.hasEvents = hasEvents;
	}

	public String getStatusMessage(){
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage){
		this.statusMessage = statusMessage;
	}

	public boolean isNeedToUpdateDashboardAnalysisActiveViewState(){
		return needToUpdateDashboardAnalysisActiveViewState;
	}

	public void setNeedToUpdateDashboardAnalysisActiveViewState(boolean needToUpdateDashboardAnalysisActiveViewState){
		this.needToUpdateDashboardAnalysisActiveViewState = needToUpdateDashboardAnalysisActiveViewState;
	}

	public boolean isDashboardAnalysisActive(){
		return dashboardAnalysisActive;
	}

	public void setDashboardAnalysisActive(boolean dashboardAnalysisActive){
		this.dashboardAnalysisActive = dashboardAnalysisActive;
	}

	public boolean isNeedToUpdateAllEventsCollapsedViewState(){
		return needToUpdateAllEventsCollapsedViewState;
	}

	public void setNeedToUpdateAllEventsCollapsedViewState(boolean needToUpdateAllEventsCollapsedViewState){
		this.needToUpdateAllEventsCollapsedViewState = needToUpdateAllEventsCollapsedViewState;
	}

	public boolean isAllEventsCollapsed(){
		return allEventsCollapsed;
	}

	public void setAllEventsCollapsed(boolean allEventsCollapsed){
		this.allEventsCollapsed = allEventsCollapsed;
	}

    public boolean isNeedToUpdateColorMarking(){
        return needToUpdateColorMarking;
    }

    public void setNeedToUpdateColorMarking(boolean needToUpdateColorMarking){
        this.needToUpdateColorMarking = needToUpdateColorMarking;
    }
}
