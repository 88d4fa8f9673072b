/*
 * Snapshot of one executed search as shown in the UI. It holds result counts, a start and end time
 * with data and UI step sizes, the date range, a chart model with the data sets to remove, a
 * summary text and display flags. It can also hold a parent state of the same type, so states can
 * form a chain that is serialised along with the child. Every accessor reads or writes its field
 * directly, without validation.
 */
package zalmerio.eye.search.ui.state;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;

public class SearchUISearchState implements Serializable{
	private static final long serialVersionUID = 7773507478803126247L;

	/**
	 * Defaults to 0 and changes only through setLastUpdate.
	 */
	protected int lastUpdate;
	/**
	 * Matching events and results are long counts, while numberOfLogs and resultsType are int, and
	 * no relation between them is enforced.
	 */
	protected long numberOfMatchingEvents;
	protected long numberOfResults;
	protected int resultsType;
	protected int numberOfLogs;
	/**
	 * startTime, endTime, dataSteps and uiSteps are raw longs, with no check that endTime follows
	 * startTime or that a step is positive. The accessors for uiSteps are spelled getUISteps and
	 * setUISteps, so JavaBeans introspection exposes the property as UISteps rather than uiSteps.
	 */
	protected long startTime;
	protected long endTime;
	protected long dataSteps;
	protected long uiSteps;
	/**
	 * Null means no time zone has been recorded, and the value is a plain string that is not
	 * checked against known zone ids.
	 */
	protected String timeZoneId = null;
	
	/**
	 * The Dates are kept by reference, so mutating a Date passed to or returned from these
	 * accessors changes this state.
	 */
	protected Date minDate;
	protected Date maxDate;
	
	/**
	 * Nothing here resets this flag when chartModel is set, so it keeps its value until a caller
	 * changes it.
	 */
	protected boolean needToCreateChart;
	protected ZalmeRioChartModel chartModel;
	/**
	 * The list is stored as given, without copying, and is null until set.
	 */
	protected List<String> dataSetsToRemove;
	
	protected String resultsSummary;
	protected boolean allowDisplayChart;
	
	protected boolean allowDisplayParentChart;
	/**
	 * Holds another state of the same type, or null when no parent has been set. Serialising this
	 * object also serialises the whole parent chain.
	 */
	protected SearchUISearchState parentSearchState;
	/**
	 * Defaults to true, unlike the other boolean fields here, which default to false.
	 */
	protected boolean displayParentChartPlotBand = true;
	
	/**
	 * Explicitly false by default; like the other flags, it has no effect inside this class.
	 */
	protected boolean ignore = false;
	
	public int getLastUpdate() {
		return lastUpdate;
	}
	
	public void setLastUpdate(int lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public long getNumberOfMatchingEvents() {
		return numberOfMatchingEvents;
	}

	public void setNumberOfMatchingEvents(long numberOfMatchingEvents) {
		this.numberOfMatchingEvents = numberOfMatchingEvents;
	}

	public long getNumberOfResults() {
		return numberOfResults;
	}
	
	public void setNumberOfResults(long numberOfResults) {
		this.numberOfResults = numberOfResults;
	}
		
	public int getResultsType() {
		return resultsType;
	}
	
	public void setResultsType(int resultsType) {
		this.resultsType = resultsType;
	}
	
	public int getNumberOfLogs() {
		return numberOfLogs;
	}
	
	public void setNumberOfLogs(int numberOfLogs) {
		this.numberOfLogs = numberOfLogs;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}
	
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	
	public long getDataSteps() {
		return dataSteps;
	}
	
	public void setDataSteps(long dataSteps) {
		this.dataSteps = dataSteps;
	}
	
	public long getUISteps() {
		return uiSteps;
	}
	
	public void setUISteps(long uiSteps) {
		this.uiSteps = uiSteps;
	}
	
	public String getTimeZoneId() {
		return timeZoneId;
	}
	
	public void setTimeZoneId(String timeZoneId) {
		this.timeZoneId = timeZoneId;
	}
	
	public Date getMinDate() {
		return minDate;
	}
	
	public void setMinDate(Date minDate) {
		this.minDate = minDate;
	}
	
	public Date getMaxDate() {
		return maxDate;
	}
	
	public void setMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}
	
	public boolean isNeedToCreateChart() {
		return needToCreateChart;
	}
	
	public void setNeedToCreateChart(boolean needToCreateChart) {
		this.needToCreateChart = needToCreateChart;
	}
	
	public ZalmeRioChartModel getChartModel() {
		return chartModel;
	}

	public void setChartModel(ZalmeRioChartModel chartModel) {
		this.chartModel = chartModel;
	}

	public List<String> getDataSetsToRemove() {
		return dataSetsToRemove;
	}

	public void setDataSetsToRemove(List<String> dataSetsToRemove) {
		this.dataSetsToRemove = dataSetsToRemove;
	}

	public String getResultsSummary() {
		return resultsSummary;
	}
	
	public void setResultsSummary(String resultsSummary) {
		this.resultsSummary = resultsSummary;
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
	
	public SearchUISearchState getParentSearchState() {
		return parentSearchState;
	}
	
	public void setParentSearchState(SearchUISearchState parentSearchState) {
		this.parentSearchState = parentSearchState;
	}		
	
	public boolean isDisplayParentChartPlotBand() {
		return displayParentChartPlotBand;
	}
	
	public void setDisplayParentChartPlotBand(boolean displayParentChartPlotBand) {
		this.displayParentChartPlotBand = displayParentChartPlotBand;
	}
	
	public boolean isIgnore() {
		return ignore;
	}
	
	public void setIgnore(boolean ignore) {
		this.ignore = ignore;
	}
	
	
}
