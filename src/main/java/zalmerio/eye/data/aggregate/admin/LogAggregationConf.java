/*
 * Holds the settings for aggregating one log, named by logId: column index arrays for numeric and
 * content aggregation, filter ids, one sub-configuration object per step, and an is* flag that
 * switches each step on. The constructor passes LogAggregationConfBuilder's class name to
 * setBuilderClass; that builder fills this object from XML and writes it back. Most flags start
 * true, so an object built in code has those steps on while their arrays and sub-configurations
 * are still null. The builder sets a flag to false when the step's XML section is missing.
 */
package zalmerio.eye.data.aggregate.admin;

import java.util.HashSet;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.source.DataReference;

public class LogAggregationConf extends AggregationConf {

	private static final long serialVersionUID = -6029007989020200814L;
	String logId;
	boolean onAllLog=true;
	String[] filters;
	/**
	 * Filled by the builder from NumericConf's comma-separated indexes attribute, e.g. "2, 7"
	 * gives {2, 7}; it stays null when the section is absent or empty.
	 */
	int[] numericIndexToAgg;
	/**
	 * Filled the same way from ContentConf; byAllContentColumns is read only when this array is
	 * set.
	 */
	int[] contentIndexToAgg;
	int[] contentIndexToAggAverage;
	KnowledgeAggConf knowledgeConf;
	AnalyticsAggConf analyticsConf;
	ExpressionAggConf expressionConf;
	SimilarityAggConf similarityConf;
	/**
	 * These defaults hold until something calls the setters. The builder clears numeric, content
	 * and filters when their section is missing or lists nothing, and clears knowledge, similarity
	 * and expression only when their element is missing.
	 */
	boolean isNumeric=true;
	boolean isContent = true;
	boolean isFilters = true;
	boolean isKnowledge = true;
	boolean isAnalytics = false;
	boolean isExpression =true;
	boolean isSimilarity=true;
	protected boolean byAllContentColumns = false;
	
	protected HashSet minResultToClear;
	boolean ignoreEmptyContent = true;
	
	/**
	 * The builder neither reads nor writes these run-time fields, so they never appear in the XML.
	 */
	public LogBrowsingManager externalLbm;
	protected FilterManager externalFilterMgr;
	protected DataReference startRef;
	protected long consumerCallTimeInterval=-1;
	protected boolean goToEnd = false;
	
	/**
	 * The builder is named by its fully qualified class name as a string, so moving or renaming
	 * LogAggregationConfBuilder means changing this literal too.
	 */
	public LogAggregationConf(){
		super();
		setBuilderClass("zalmerio.eye.data.aggregate.admin.LogAggregationConfBuilder");
	}

	public int[] getContentIndexToAgg() {
		return contentIndexToAgg;
	}

	public void setContentIndexToAgg(int[] contentIndexToAgg) {
		this.contentIndexToAgg = contentIndexToAgg;
	}
	public int[] getContentIndexToAggAverage() {
		return contentIndexToAggAverage;
	}

	public void setContentIndexToAggAverage(int[] contentIndexToAggAverage) {
		this.contentIndexToAggAverage = contentIndexToAggAverage;
	}

	public String[] getFilters() {
		return filters;
	}

	/**
	 * This overload only stores the ids, and setFilters(boolean) only sets the flag; neither
	 * changes the other. The builder calls both after it resolves filter ids.
	 */
	public void setFilters(String[] filters) {
		this.filters = filters;
	}

	public boolean isContent() {
		return isContent;
	}

	public void setContent(boolean isContent) {
		this.isContent = isContent;
	}

	public boolean isFilters() {
		return isFilters;
	}

	public void setFilters(boolean isFilters) {
		this.isFilters = isFilters;
	}

	public boolean isNumeric() {
		return isNumeric;
	}

	public void setNumeric(boolean isNumeric) {
		this.isNumeric = isNumeric;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}


	public int[] getNumericIndexToAgg() {
		return numericIndexToAgg;
	}

	public void setNumericIndexToAgg(int[] numericIndexToAgg) {
		this.numericIndexToAgg = numericIndexToAgg;
	}

	public boolean isOnAllLog() {
		return onAllLog;
	}

	public void setOnAllLog(boolean onAllLog) {
		this.onAllLog = onAllLog;
	}

	public LogBrowsingManager getExternalLbm() {
		return externalLbm;
	}

	public void setExternalLbm(LogBrowsingManager externalLbm) {
		this.externalLbm = externalLbm;
	}

	public boolean isIgnoreEmptyContent() {
		return ignoreEmptyContent;
	}

	public void setIgnoreEmptyContent(boolean ignoreEmptyContent) {
		this.ignoreEmptyContent = ignoreEmptyContent;
	}

	/**
	 * Returns the stored set itself, or null until setMinResultToClear is called.
	 */
	public HashSet getMinResultToClear() {
		return minResultToClear;
	}

	public void setMinResultToClear(HashSet minResultToClear) {
		this.minResultToClear = minResultToClear;
	}

	public boolean isKnowledge() {
		return isKnowledge;
	}

	public void setKnowledge(boolean isKnowledge) {
		this.isKnowledge = isKnowledge;
	}

	public KnowledgeAggConf getKnowledgeConf() {
		return knowledgeConf;
	}

	public void setKnowledgeConf(KnowledgeAggConf knowledgeConf) {
		this.knowledgeConf = knowledgeConf;
	}

	public boolean isAnalytics() {
		return isAnalytics;
	}

	public void setAnalytics(boolean isAnalytics) {
		this.isAnalytics = isAnalytics;
	}

	public AnalyticsAggConf getAnalyticsConf() {
		return analyticsConf;
	}

	public void setAnalyticsConf(AnalyticsAggConf analyticsConf) {
		this.analyticsConf = analyticsConf;
	}

	public FilterManager getExternalFilterMgr() {
		return externalFilterMgr;
	}

	public void setExternalFilterMgr(FilterManager externalFilterMgr) {
		this.externalFilterMgr = externalFilterMgr;
	}

	public DataReference getStartRef() {
		return startRef;
	}

	public void setStartRef(DataReference startRef) {
		this.startRef = startRef;
	}

	public ExpressionAggConf getExpressionConf() {
		return expressionConf;
	}

	public void setExpressionConf(ExpressionAggConf expressionConf) {
		this.expressionConf = expressionConf;
	}

	public boolean isExpression() {
		return isExpression;
	}

	public void setExpression(boolean isExpression) {
		this.isExpression = isExpression;
	}

	public boolean isSimilarity() {
		return isSimilarity;
	}

	public void setSimilarity(boolean isSimilarity) {
		this.isSimilarity = isSimilarity;
	}

	public SimilarityAggConf getSimilarityConf() {
		return similarityConf;
	}

	public void setSimilarityConf(SimilarityAggConf similarityConf) {
		this.similarityConf = similarityConf;
	}

	/**
	 * Set by the builder from the byAllColumns attribute, and only when content indexes are
	 * present; otherwise it stays false.
	 */
	public boolean isByAllContentColumns() {
		return byAllContentColumns;
	}

	public void setByAllContentColumns(boolean byAllContentColumns) {
		this.byAllContentColumns = byAllContentColumns;
	}

	public boolean isGoToEnd() {
		return goToEnd;
	}

	public void setGoToEnd(boolean goToEnd) {
		this.goToEnd = goToEnd;
	}
	
}
