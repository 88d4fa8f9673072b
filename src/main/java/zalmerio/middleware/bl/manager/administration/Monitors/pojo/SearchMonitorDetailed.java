/*
 * Adds a search query, a show-link flag that starts true and a time delay that starts empty to the
 * simple monitor settings. The query stays null until it is set.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.pojo;

public class SearchMonitorDetailed extends SimpleMonitorDetailed {

	private static final long serialVersionUID = -6689438902288139191L;

	public static final String CLASS_KEY = "searchMonitor";

	private String searchQuery;

	private boolean isShowLink = true;
	
	private String timeDelay = "";

	public String getSearchQuery() {
		return searchQuery;
	}

	public void setSearchQuery(String searchQuery) {
		this.searchQuery = searchQuery;
	}

	public boolean isShowLink() {
		return isShowLink;
	}

	public void setShowLink(boolean showLink) {
		this.isShowLink = showLink;
	}

	public String getTimeDelay() {
		return timeDelay;
	}

	public void setTimeDelay(String timeDelay) {
		this.timeDelay = timeDelay;
	}

}
