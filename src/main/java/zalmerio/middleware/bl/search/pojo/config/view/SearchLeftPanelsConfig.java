/*
 * Holds four boolean switches for the left-hand panels of a search view, read and written through
 * plain getters and setters, all false by default.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchLeftPanelsConfig {
	protected boolean filters;
	protected boolean sources;
	/**
	 * This flag is independent of the analytics flag in SearchExecutionConfig.
	 */
	protected boolean analytics;
	protected boolean sort;
	
	public boolean isFilters() {
		return filters;
	}
	public void setFilters(boolean filters) {
		this.filters = filters;
	}
	public boolean isSources() {
		return sources;
	}
	public void setSources(boolean sources) {
		this.sources = sources;
	}
	public boolean isAnalytics() {
		return analytics;
	}
	public void setAnalytics(boolean analytics) {
		this.analytics = analytics;
	}
	public boolean isSort() {
		return sort;
	}
	public void setSort(boolean sort) {
		this.sort = sort;
	}

}
