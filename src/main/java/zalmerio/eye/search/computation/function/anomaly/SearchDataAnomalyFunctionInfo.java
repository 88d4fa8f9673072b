/*
 * Holds the anomaly function's settings: output and metric columns, total comparison, showing all
 * buffered data instead of plugin results, log level, logging only runs that found anomalies, and
 * extra expected, min and max threshold columns. SearchDataAnomalyFunction reads each one through
 * these getters.
 */
package zalmerio.eye.search.computation.function.anomaly;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;

public class SearchDataAnomalyFunctionInfo {
	
	protected SearchComputationColumnInfo[] outputColumns = null;
	protected SearchDataMetaColumnInfo[] metricMetaCols = null;
	protected  boolean compareWithTotal = false;
	protected boolean showAllData = false;
	/**
	 * A null or empty level turns off the plugin logger entirely.
	 */
	protected String logLevel = null;
	/**
	 * Defaults to true, so results are logged only when the first algorithm result holds
	 * anomalies.
	 */
	protected boolean logAnomalyResultsOnly = true;
	/**
	 * When on, each result row gets three extra cells, so outputColumns needs three more columns
	 * to match.
	 */
	protected boolean showMinMaxThresholds=false;
	
	
	public SearchComputationColumnInfo[] getOutputColumns() {
		return outputColumns;
	}
	public void setOutputColumns(SearchComputationColumnInfo[] outputColumns) {
		this.outputColumns = outputColumns;
	}
	
	public SearchDataMetaColumnInfo[] getMetricMetaCols() {
		return metricMetaCols;
	}
	public void setMetricMetaCols(SearchDataMetaColumnInfo[] metricMetaCols) {
		this.metricMetaCols = metricMetaCols;
	}
	public boolean isCompareWithTotal() {
		return compareWithTotal;
	}
	public void setCompareWithTotal(boolean compareWithTotal) {
		this.compareWithTotal = compareWithTotal;
	}
	
	public boolean isShowAllData() {
		return showAllData;
	}
	public void setShowAllData(boolean showAllData) {
		this.showAllData = showAllData;
	}
	public String getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}
	public boolean isLogAnomalyResultsOnly() {
		return logAnomalyResultsOnly;
	}
	public void setLogAnomalyResultsOnly(boolean logAnomalyResultsOnly) {
		this.logAnomalyResultsOnly = logAnomalyResultsOnly;
	}
	
	public boolean isShowMinMaxThresholds() {
		return showMinMaxThresholds;
	}
	
	public void setShowMinMaxThresholds(boolean showMinMaxThresholds) {
		this.showMinMaxThresholds = showMinMaxThresholds;
	}
	
}
