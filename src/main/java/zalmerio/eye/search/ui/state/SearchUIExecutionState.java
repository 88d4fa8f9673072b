/*
 * Serializable set of five independent running flags for a search, covering search, data, sources,
 * columns and analytics, all false on creation and combined by isRunning.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;

public class SearchUIExecutionState implements Serializable{

	private static final long serialVersionUID = -2125316478515148969L;
	
	protected boolean searchRunning;
	protected boolean dataRunning;
	protected boolean sourcesRunning;
	protected boolean columnsRunning;
    protected boolean analyticsRunning;
	
	public SearchUIExecutionState(){
	}
	
	public boolean isSearchRunning(){
		return searchRunning;
	}

	public void setSearchRunning(boolean searchRunning){
		this.searchRunning = searchRunning;
	}

	public boolean isDataRunning(){
		return dataRunning;
	}

	public void setDataRunning(boolean dataRunning){
		this.dataRunning = dataRunning;
	}

	public boolean isSourcesRunning(){
		return sourcesRunning;
	}

	public void setSourcesRunning(boolean sourcesRunning){
		this.sourcesRunning = sourcesRunning;
	}

	public boolean isColumnsRunning(){
		return columnsRunning;
	}
	
	public void setColumnsRunning(boolean columnsRunning){
		this.columnsRunning = columnsRunning;
	}

    public boolean isAnalyticsRunning(){
        return analyticsRunning;
    }

    public void setAnalyticsRunning(boolean analyticsRunning){
        this.analyticsRunning = analyticsRunning;
    }

    /**
     * True while any one flag is set. For example, search finished but columns still running gives
     * true, and it turns false only when all five are cleared.
     */
    public boolean isRunning(){
		return isSearchRunning() || isDataRunning() || isSourcesRunning() || isColumnsRunning() || isAnalyticsRunning();
	}
}
