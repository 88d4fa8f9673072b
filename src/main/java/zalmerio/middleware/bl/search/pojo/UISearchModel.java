/*
 * Gathers the parts of a UI search model into one object: search state, chart panel, summary,
 * execution state, filters, sources, analytics, columns, error state and context. Each part is a
 * separate object that is set and read through plain accessors. Nothing is created here, so every
 * part stays null until set, and callers must null-check before reaching into one.
 */
package zalmerio.middleware.bl.search.pojo;

import java.util.List;

import zalmerio.middleware.bl.search.pojo.searchpanels.ChartPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchAnalyticsPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchColumnsPanel;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchFilterPanel;

public class UISearchModel{

	private SearchState searchState;
	private ChartPanel chart;
	private SearchSummary summary;
	private SearchExecutionState executionState;
	private SearchFilterPanel filters;
	/**
	 * Declared as List<SearchSource>, so SearchSourceTrix entries can be mixed in. The list is
	 * stored and returned by reference, not copied.
	 */
	private List<SearchSource> sources;
	private SearchAnalyticsPanel analytics;
	private SearchColumnsPanel columns;
	private SearchErrorState errorState;
	private SearchContext searchContext;

	public SearchExecutionState getExecutionState() {
		return executionState;
	}

	public void setExecutionState(SearchExecutionState executionState) {
		this.executionState = executionState;
	}

	public SearchState getSearchState() {
		return searchState;
	}

	public void setSearchState(SearchState searchState) {
		this.searchState = searchState;
	}

	/**
	 * The field is named chart, but the accessors name the bean property chartPanel, so
	 * serializers and bean tools see chartPanel.
	 */
	public ChartPanel getChartPanel() {
		return chart;
	}

	public void setChartPanel(ChartPanel chart) {
		this.chart = chart;
	}

	public SearchSummary getSummary() {
		return summary;
	}

	public void setSummary(SearchSummary summary) {
		this.summary = summary;
	}

	public SearchFilterPanel getFilters() {
		return filters;
	}

	public void setFilters(SearchFilterPanel filters) {
		this.filters = filters;
	}

	public List<SearchSource> getSources() {
		return sources;
	}

	public void setSources(List<SearchSource> sources) {
		this.sources = sources;
	}

	public SearchAnalyticsPanel getAnalytics() {
		return analytics;
	}

	public void setAnalytics(SearchAnalyticsPanel analytics) {
		this.analytics = analytics;
	}

	public SearchColumnsPanel getColumns() {
		return columns;
	}

	public void setColumns(SearchColumnsPanel columns) {
		this.columns = columns;
	}

	public SearchErrorState getErrorState() {
		return errorState;
	}

	public void setErrorState(SearchErrorState errorState) {
		this.errorState = errorState;
	}

	public SearchContext getSearchContext() {
		return searchContext;
	}

	public void setSearchContext(SearchContext searchContext) {
		this.searchContext = searchContext;
	}
}
