/*
 * Returns what a chart model builder produced: the chart model, whether the chart may be shown,
 * and the ids of earlier series the caller should drop. The builder creates one instance per call
 * and fills it field by field before returning it.
 */
package zalmerio.eye.search.ui.model.chartbuilders;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;

public class SearchChartModelBuilderResponse {
	private ZalmeRioChartModel chartModel;
	private boolean needToCreateChart;
	/**
	 * SimpleSearchChartModelBuilder always sets this to true.
	 */
	private boolean allowDisplayChart;
	/**
	 * Is true only for an over-time chart model built for a model that is not live.
	 */
	private boolean allowDisplayParentChart;
	/**
	 * Stays null until addDataSetToRemove is first called, so callers must handle a null list.
	 */
	private List<String> dataSetsToRemove;
	public ZalmeRioChartModel getChartModel() {
		return chartModel;
	}
	public void setChartModel(ZalmeRioChartModel chartModel) {
		this.chartModel = chartModel;
	}
	public boolean isNeedToCreateChart() {
		return needToCreateChart;
	}
	public void setNeedToCreateChart(boolean needToCreateChart) {
		this.needToCreateChart = needToCreateChart;
	}
	public boolean isAllowDisplayChart() {
		return allowDisplayChart;
	}
	public void setAllowDisplayChart(boolean allowDisplayChart) {
		this.allowDisplayChart = allowDisplayChart;
	}
	public boolean isAllowDisplayParentChart() {
		return allowDisplayParentChart;
	}
	public void setAllowDisplayParentChart(boolean allowDisplayParentChart) {
		this.allowDisplayParentChart = allowDisplayParentChart;
	}
	public List<String> getDataSetsToRemove() {
		return dataSetsToRemove;
	}
	public void setDataSetsToRemove(List<String> dataSetsToRemove) {
		this.dataSetsToRemove = dataSetsToRemove;
	}
	/**
	 * Creates the list on the first call and appends without checking for duplicates, so order
	 * matches the order of the calls.
	 */
	public void addDataSetToRemove(String dataSetId) {
		if(dataSetsToRemove == null) {
			dataSetsToRemove = new ArrayList<String>();
		}
		dataSetsToRemove.add(dataSetId);	
	}
}
