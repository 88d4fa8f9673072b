/*
 * Holds four boolean switches for the query bar of a search view, each exposed through a getter
 * and setter and false until set.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchQueryConfig {
	protected boolean query;
	protected boolean timeFilter;
	protected boolean searchButton;
	/**
	 * Each flag is stored alone. Turning on searchMenu does not turn on searchButton or query.
	 */
	protected boolean searchMenu;
	
	public boolean isQuery() {
		return query;
	}
	
	public void setQuery(boolean query) {
		this.query = query;
	}
	
	public boolean isTimeFilter() {
		return timeFilter;
	}
	
	public void setTimeFilter(boolean timeFilter) {
		this.timeFilter = timeFilter;
	}
	
	public boolean isSearchButton() {
		return searchButton;
	}
	
	public void setSearchButton(boolean searchButton) {
		this.searchButton = searchButton;
	}
	
	public boolean isSearchMenu() {
		return searchMenu;
	}
	
	public void setSearchMenu(boolean searchMenu) {
		this.searchMenu = searchMenu;
	}
	
	
	
}
