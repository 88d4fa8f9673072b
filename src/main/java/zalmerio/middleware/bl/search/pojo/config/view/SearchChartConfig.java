/*
 * Groups four boolean switches for the chart area of a search view, each read and written through
 * a plain getter and setter.
 */
package zalmerio.middleware.bl.search.pojo.config.view;

public class SearchChartConfig {
	protected boolean chart;
	protected boolean filter;
	protected boolean analyticsLayer;
	/**
	 * Despite its name, chartType holds only true or false, not a choice among chart kinds.
	 */
	protected boolean chartType;
	
	public boolean isChart() {
		return chart;
	}

	public void setChart(boolean chart) {
		this.chart = chart;
	}

	public boolean isFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}

	public boolean isAnalyticsLayer() {
		return analyticsLayer;
	}

	public void setAnalyticsLayer(boolean analyticsLayer) {
		this.analyticsLayer = analyticsLayer;
	}

	/**
	 * Returns whether the switch is on. It starts false when unset.
	 */
	public boolean isChartType() {
		return chartType;
	}

	public void setChartType(boolean chartType) {
		this.chartType = chartType;
	}
}
