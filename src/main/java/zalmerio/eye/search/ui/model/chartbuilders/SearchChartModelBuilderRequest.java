/*
 * Carries every input that a chart model builder's createChartModel reads in one mutable bean,
 * filled through setters before the call. SimpleSearchChartModelBuilder reads the search source,
 * the time window, the series from the previous chart and a few per-series overrides from it. Only
 * the analytics layer and the series shadow default to on; everything else starts null or false.
 */
package zalmerio.eye.search.ui.model.chartbuilders;

import java.util.List;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.state.SearchUISearchState;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

public class SearchChartModelBuilderRequest {
	private SearchModel model;
	/**
	 * Checked before the model's own context, so setting this replaces the context that
	 * getModel().getContext() would supply.
	 */
	private SearchContext searchContext;
	private SearchResult currentResult;
	/**
	 * Copied unchanged into the response; the builder never reads it itself.
	 */
	private boolean needToCreateChart;
	/**
	 * Series from the chart now shown: their colours are carried over to new series with the same
	 * id, and ids that no longer match are returned for removal.
	 */
	private List<ZalmeRioChartDataSet> previousDataSets;
	/**
	 * When set, its start time, end time and UI steps are used for the time axis instead of the
	 * context's times.
	 */
	private SearchUISearchState searchState;
	private List<SearchViewOptionsGroup> optionsGroups;
	/**
	 * Starts true; the builder adds the analytics series only when this flag and the configuration
	 * property are both true.
	 */
	private boolean includeAnalyticsLayer = true;
	/**
	 * Makes the builder chart only the root "Log" element, as it does for the "summary" view
	 * group.
	 */
	private boolean forceSummaryChart;
	/**
	 * When set, every over-time series built gets this id, replacing the element's id.
	 */
	private String dataSetId = null;
	/**
	 * Replaces the requested chart type on each series when not null.
	 */
	private String dataSetType = null;
	/**
	 * Wins over the element's own colour when not null.
	 */
	private String dataSetColor = null;
	private boolean dataSetShadow = true;
	public SearchModel getModel() {
		return model;
	}
	public void setModel(SearchModel model) {
		this.model = model;
	}
	public SearchContext getSearchContext() {
		return searchContext;
	}
	public void setSearchContext(SearchContext searchContext) {
		this.searchContext = searchContext;
	}
	public SearchResult getCurrentResult() {
		return currentResult;
	}
	public void setCurrentResult(SearchResult currentResult) {
		this.currentResult = currentResult;
	}
	public boolean isNeedToCreateChart() {
		return needToCreateChart;
	}
	public void setNeedToCreateChart(boolean needToCreateChart) {
		this.needToCreateChart = needToCreateChart;
	}
	public List<ZalmeRioChartDataSet> getPreviousDataSets() {
		return previousDataSets;
	}
	public void setPreviousDataSets(List<ZalmeRioChartDataSet> previousDataSets) {
		this.previousDataSets = previousDataSets;
	}
	public SearchUISearchState getSearchState() {
		return searchState;
	}
	public void setSearchState(SearchUISearchState searchState) {
		this.searchState = searchState;
	}
	public List<SearchViewOptionsGroup> getOptionsGroups() {
		return optionsGroups;
	}
	public void setOptionsGroups(List<SearchViewOptionsGroup> optionsGroups) {
		this.optionsGroups = optionsGroups;
	}
	
	public boolean isIncludeAnalyticsLayer() {
		return includeAnalyticsLayer;
	}
	public void setIncludeAnalyticsLayer(boolean includeAnalyticsLayer) {
		this.includeAnalyticsLayer = includeAnalyticsLayer;
	}
	public boolean isForceSummaryChart() {
		return forceSummaryChart;
	}
	public void setForceSummaryChart(boolean forceSummaryChart) {
		this.forceSummaryChart = forceSummaryChart;
	}
	public String getDataSetId() {
		return dataSetId;
	}
	public void setDataSetId(String dataSetId) {
		this.dataSetId = dataSetId;
	}
	public String getDataSetType() {
		return dataSetType;
	}
	public void setDataSetType(String dataSetType) {
		this.dataSetType = dataSetType;
	}
	public String getDataSetColor() {
		return dataSetColor;
	}
	public void setDataSetColor(String dataSetColor) {
		this.dataSetColor = dataSetColor;
	}
	public boolean isDataSetShadow() {
		return dataSetShadow;
	}
	public void setDataSetShadow(boolean dataSetShadow) {
		this.dataSetShadow = dataSetShadow;
	}
}
