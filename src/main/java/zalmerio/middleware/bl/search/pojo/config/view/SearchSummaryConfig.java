/*
 * Holds three boolean switches for the summary line of a search view, each false until its setter
 * is called.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchSummaryConfig {
	
	protected boolean numOfResults;
	protected boolean numOfLogs;
	/**
	 * This is distinct from SearchEventsConfig.eventsTimeFrame. The two can differ.
	 */
	protected boolean eventsTimeFrame;
	
	
	public boolean isNumOfResults() {
		return numOfResults;
	}
	public void setNumOfResults(boolean numOfResults) {
		this.numOfResults = numOfResults;
	}
	public boolean isNumOfLogs() {
		return numOfLogs;
	}
	public void setNumOfLogs(boolean numOfLogs) {
		this.numOfLogs = numOfLogs;
	}
	public boolean isEventsTimeFrame() {
		return eventsTimeFrame;
	}
	public void setEventsTimeFrame(boolean eventsTimeFrame) {
		this.eventsTimeFrame = eventsTimeFrame;
	}
	
	
}
