/*
 * Mutable parameter bundle that groups a SearchModel, the current SearchResult, a SearchUIState,
 * previously built chart data sets, and options for one chart data set. Unlike the state classes
 * in this package, it does not implement Serializable, and every accessor reads or writes one
 * field.
 */
package zalmerio.eye.search.ui.state;

import java.util.List;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.site.ui.charts.view.data.ZalmeRioChartDataSet;

public class SearchUISearchStateRequest {
	private SearchModel model;
	private SearchResult currentResult;
	private SearchUIState uiState;
	/**
	 * Stored by reference and null until set; nothing here copies or checks it.
	 */
	private List<ZalmeRioChartDataSet> previousDataSets;
	/**
	 * Defaults to true, so the analytics layer is included unless a caller turns it off.
	 */
	private boolean includeAnalyticsLayer = true;
	
	private boolean forceSummaryChart;
	
	/**
	 * The data-set id, type and colour start as null, meaning no value has been chosen, while
	 * dataSetShadow defaults to true.
	 */
	private String dataSetId = null;
	private String dataSetType = null;
	private String dataSetColor = null;
	private boolean dataSetShadow = true;
	
	/**
	 * Defaults to false, as forceSummaryChart does, so both options stay off until set.
	 */
	private boolean allowParentChartInTopZoom = false;
	
	public SearchModel getModel() {
		return model;
	}

	public void setModel(SearchModel model) {
		this.model = model;
	}

	public SearchResult getCurrentResult() {
		return currentResult;
	}

	public void setCurrentResult(SearchResult currentResult) {
		this.currentResult = currentResult;
	}

	public SearchUIState getUiState() {
		return uiState;
	}

	public void setUiState(SearchUIState uiState) {
		this.uiState = uiState;
	}

	public List<ZalmeRioChartDataSet> getPreviousDataSets() {
		return previousDataSets;
	}

	public void setPreviousDataSets(List<ZalmeRioChartDataSet> previousDataSets) {
		this.previousDataSets = previousDataSets;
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

	public boolean isAllowParentChartInTopZoom() {
		return allowParentChartInTopZoom;
	}
	
	public void setAllowParentChartInTopZoom(boolean allowParentChartInTopZoom) {
		this.allowParentChartInTopZoom = allowParentChartInTopZoom;
	}
	
}
