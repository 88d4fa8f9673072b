/*
 * Aggregates the six per-area view configurations into one object, holding a reference to each
 * section through a getter and setter. Sections start null, so a new instance has no section
 * objects until each setter is called.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchViewConfig {
	
	/**
	 * Any of these references may be null, so callers check before reading a section's flags.
	 */
	protected SearchQueryConfig searchQuery;
	protected SearchSummaryConfig summary;
	protected SearchButtonsConfig buttons;
	protected SearchLeftPanelsConfig leftPanels;
	protected SearchChartConfig chart;
	protected SearchEventsConfig events;
	
	/**
	 * Returns the stored reference itself. Calling a setter on the returned object changes the
	 * configuration held here.
	 */
	public SearchQueryConfig getSearchQuery() {
		return searchQuery;
	}
	
	public void setSearchQuery(SearchQueryConfig searchQuery) {
		this.searchQuery = searchQuery;
	}
	
	public SearchSummaryConfig getSummary() {
		return summary;
	}
	
	public void setSummary(SearchSummaryConfig summary) {
		this.summary = summary;
	}
	
	public SearchButtonsConfig getButtons() {
		return buttons;
	}
	
	public void setButtons(SearchButtonsConfig buttons) {
		this.buttons = buttons;
	}
	
	public SearchLeftPanelsConfig getLeftPanels() {
		return leftPanels;
	}
	
	public void setLeftPanels(SearchLeftPanelsConfig leftPanels) {
		this.leftPanels = leftPanels;
	}
	
	public SearchChartConfig getChart() {
		return chart;
	}
	
	public void setChart(SearchChartConfig chart) {
		this.chart = chart;
	}
	
	public SearchEventsConfig getEvents() {
		return events;
	}
	
	public void setEvents(SearchEventsConfig events) {
		this.events = events;
	}
	
	
}
