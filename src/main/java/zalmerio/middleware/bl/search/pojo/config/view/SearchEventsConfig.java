/*
 * Holds eight boolean switches for the event list of a search view, covering time frame, paging,
 * per-event actions and metadata, and two drill-down targets. Each switch has its own getter and
 * setter, and all start false.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchEventsConfig {
	/**
	 * This field is separate from the one with the same name in SearchSummaryConfig. Setting one
	 * leaves the other unchanged.
	 */
	protected boolean eventsTimeFrame;
	protected boolean paging;
	protected boolean eventActions;
	/**
	 * eventMeta and eventMetaActions are stored separately, so the second can be true while the
	 * first is false. Nothing here enforces a dependency between them.
	 */
	protected boolean eventMeta;
	protected boolean eventMetaActions;
	protected boolean eventTime;
	/**
	 * Both drill-down flags may be true at once. No code here makes them exclusive.
	 */
	protected boolean drillDownToAnalytics;
	protected boolean drillDownToLogViewer;
	
	public boolean isEventsTimeFrame() {
		return eventsTimeFrame;
	}
	public void setEventsTimeFrame(boolean eventsTimeFrame) {
		this.eventsTimeFrame = eventsTimeFrame;
	}
	public boolean isPaging() {
		return paging;
	}
	public void setPaging(boolean paging) {
		this.paging = paging;
	}
	public boolean isEventActions() {
		return eventActions;
	}
	public void setEventActions(boolean eventActions) {
		this.eventActions = eventActions;
	}
	public boolean isEventMeta() {
		return eventMeta;
	}
	public void setEventMeta(boolean eventMeta) {
		this.eventMeta = eventMeta;
	}
	public boolean isEventMetaActions() {
		return eventMetaActions;
	}
	public void setEventMetaActions(boolean eventMetaActions) {
		this.eventMetaActions = eventMetaActions;
	}
	public boolean isEventTime() {
		return eventTime;
	}
	public void setEventTime(boolean eventTime) {
		this.eventTime = eventTime;
	}
	public boolean isDrillDownToAnalytics() {
		return drillDownToAnalytics;
	}
	public void setDrillDownToAnalytics(boolean drillDownToAnalytics) {
		this.drillDownToAnalytics = drillDownToAnalytics;
	}
	public boolean isDrillDownToLogViewer() {
		return drillDownToLogViewer;
	}
	public void setDrillDownToLogViewer(boolean drillDownToLogViewer) {
		this.drillDownToLogViewer = drillDownToLogViewer;
	}	
}
