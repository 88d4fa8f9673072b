package zalmerio.middleware.bl.applications.gadgets.monitors.pojo;

/**
 * The events part of one alert's detailed view: the events of the alert, one row each, and the
 * link to the search that shows them (null when the alert has no time frame).
 */
public class GadgetAlertEventsDetailed {
	protected Object[] events;
	protected String searchLink;

	public Object[] getEvents() {
		return events;
	}
	public void setEvents(Object[] events) {
		this.events = events;
	}
	public String getSearchLink() {
		return searchLink;
	}
	public void setSearchLink(String searchLink) {
		this.searchLink = searchLink;
	}
}
