/*
 * Builds running per-column, per-dimension statistics from log records and flags values that stray
 * from them. init must run first: it loads the log fields and the computation-logic configuration.
 * analyze takes the shared base StatisticsResults from the metadata once, then walks the fields.
 * Each field's value is a context, and each of its dimension fields supplies a number. For every
 * computation logic on that dimension, updateStatistics finds or creates the base node for the
 * column_dimension key and time frame, and tracks first and last timestamps per context. It tests
 * the new value against the accumulated mean, then merges it in. Alerts land in an "ERROR" map and
 * field statistics in a "STATISTICS" map inside every per-time-unit result.
 */
package zalmerio.eye.analytics.analyzer.impl.columnstatistics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import zalmerio.eye.analytics.analyzer.AnalyzerInfo;
import zalmerio.eye.analytics.analyzer.AnalyzerResult;
import zalmerio.eye.analytics.analyzer.error.AnalyzerError;
import zalmerio.eye.analytics.analyzer.error.AnalyzerErrorData;
import zalmerio.eye.analytics.analyzer.impl.ZalmeRioAbstractAnalyzer;
import zalmerio.eye.analytics.common.AnalyticsMetaData;
import zalmerio.eye.analytics.common.AnalyticsQuery;
import zalmerio.eye.analytics.conf.AnalyticsConfigurationManager;
import zalmerio.eye.analytics.conf.AnalyzerConfiguration;
import zalmerio.eye.analytics.conf.AnalyzerFieldStatistics;
import zalmerio.eye.analytics.conf.AnalyzerFieldsMapping;
import zalmerio.eye.analytics.conf.AnalyzerLogField;
import zalmerio.eye.analytics.impl.AnalyticsStatisticsMetaData;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.reports.anomaly.admin.AnomalyAlert;
import zalmerio.eye.reports.anomaly.admin.AnomalyComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.result.StatisticsContextInfo;
import zalmerio.eye.site.statistics.result.StatisticsContextResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResult;
import zalmerio.eye.site.statistics.result.StatisticsDimResults;
import zalmerio.eye.site.statistics.result.StatisticsDimTimeUnitResult;
import zalmerio.eye.site.statistics.result.StatisticsResult;
import zalmerio.eye.site.statistics.result.StatisticsResults;
import zalmerio.eye.site.statistics.result.StatisticsTimeUnitResult;

public class ColumnStatisticsAnalyzer extends ZalmeRioAbstractAnalyzer {
	public static final String ANALYZER_KEY = "columnStatistics";
	/**
	 * The [C], [D] and [T] prefixes join names into one key, e.g. "[C]url[D]bytes[T]7/42" in
	 * addColumnInfo.
	 */
	public static final String COLUMN_PREFIX  = "[C]";
	public static final String DIMENSION_PREFIX  = "[D]";
	public static final String CONTEXT_PREFIX  = "[T]";
	public static final String LOGIC_PREFIX  = "[L]";
	public static final String ALERT_PREFIX  = "[A]";
	protected static final int DEFAULT_ANALYZER_ERROR_RISK = 1;
	/**
	 * Set by init only when the loaded configuration is a ColumnStatisticsAnalyzerConfiguration;
	 * read by getStatisticsComputationLogics.
	 */
	protected ColumnStatisticsAnalyzerConfiguration columnStatisticsAnalyzerConf;
	
	protected AnalyzerLogField[] analyzerLogFields = null;	
	/**
	 * Taken from the first AnalyticsStatisticsMetaData seen. While it is null, getDimBaseResults
	 * builds nodes that are not stored anywhere.
	 */
	protected StatisticsResults baseResults = null;
	
	protected HashMap anomaliesLogicsToResultsByTimeUnit = new HashMap();
	protected HashMap statisticsLogicsToResultsByTimeUnit = new HashMap();

	@Override
	public void analyze(LogRecord record, AnalyticsMetaData metaData) {
		// Only the first qualifying call captures the base results; later metadata is ignored.
		if (baseResults == null && metaData instanceof AnalyticsStatisticsMetaData) {
			AnalyticsStatisticsMetaData analyticsStatisticsMetaData = (AnalyticsStatisticsMetaData) metaData;
			baseResults = analyticsStatisticsMetaData.getBaseResults();
		}
		
		updateFromLogRecord(record);
	}	
	
	
	public void updateFromLogRecord(LogRecord record) {
		// Records are dropped until init has loaded the field list.
		if (analyzerLogFields == null) {
			return;
		}
		
		long recordTime = getEventTimestamp(record);
		
		String sep = null;
		for (int i = 0; i < analyzerLogFields.length; i++) {
			AnalyzerLogField f = analyzerLogFields[i];
			Object v = f.getFieldValue(record);
			String context = (v != null) ? v.toString() : null;
			
			// A missing value or the bare "/" value yields no context to attribute statistics to.
			if (context == null || context.equals("/")) {
				continue;
			}
			
			sep = f.getSep();
			
			AnalyzerLogField[] df = f.getDimensionLogFields();
			if (df == null || df.length <= 0) {
				continue;
			}
			
			String colName = f.getKey();
			for (int j = 0; j < df.length; j++) {	
				String dimensionName = df[j].getKey();
				
				String dim = COLUMN_PREFIX + colName + DIMENSION_PREFIX + dimensionName;
				dim = dim.replaceAll("\\s+", "_");
				
				Object dfv = df[j].getFieldValue(record);
				// A String dimension value counts only if numeric reading is enabled, it is
				// non-empty and not "-", and it starts with a digit. So "-5" is skipped, and
				// "12abc" fails parsing and is skipped.
				long dfl = -1;
				if (dfv instanceof String) {
					String dfvStr = (String) dfv;
					if (dfvStr == null || dfvStr.length() <= 0 || dfvStr.equals("-") || !df[j].isGetNumericalValue()) {
						continue;
					}
					char c = dfvStr.charAt(0);
					if (!Character.isDigit(c)) {
						continue;
					}
					try {
						dfl = Long.parseLong(dfvStr);
						
						updateStatistics(colName, dimensionName, context, f, df[j], sep, dfl, recordTime);
					} catch (Exception e) {
						continue;
					}
					
				} else if (dfv instanceof Long) {
					// Long values are used directly. Any other type, such as Integer or Double, is
					// ignored.
					dfl = ((Long) dfv).longValue();
					updateStatistics(colName, dimensionName, context, f, df[j], sep, dfl, recordTime);
				}
				
				
			}
		}	
		
	}
	
	/**
	 * Runs once per computation logic configured on the dimension field. An empty logic array does
	 * nothing.
	 */
	protected void updateStatistics(String colName, String dimensionName, String context, AnalyzerLogField f, AnalyzerLogField df, String sep, long value, long recordTime) {
		StatisticsComputationLogic[] logics = getStatisticsComputationLogics(df);
		//no computation logics configured for this dimension
		if (logics == null) {
			return;
		}
		for (int i = 0; i < logics.length; i++) {	
		
			// -1 tells addTimeUnitResult not to apply last-value weighting for this logic.
			long minLastValueWeight = (logics[i].useLastValueAsMean() ? logics[i].getMinLastValueWeight() : -1);
			String timeFrameType = logics[i].getTimeFrameType();
			// For column "url" and dimension "bytes" the key is "url_bytes", shared by every time
			// frame of that pair.
			String dimKey = colName + "_" + dimensionName;

			//get base statistics results
			StatisticsDimResults dimBaseResults = getDimBaseResults(dimKey);
			StatisticsDimResult dimBaseResult = getDimBaseResult(dimKey, timeFrameType);

			String contextKey = context;
			
			// With a separator, the context's prefix is replaced by a short sequence number (see
			// getContextKey).
			if (sep != null && sep.length() > 0) {
				contextKey = getContextKey(contextKey, sep, dimBaseResults);
			}			
			HashMap contextInfos = dimBaseResult.getContextInfos();

			
			// Global frames use the fixed key "global". Other frames get a time-bucket key derived
			// from the logic's steps, the record time and the day-of-week and weekend flags.
			String key = (timeFrameType.equals("global")) ? "global" : StatisticsComputationLogic.createBaseResultKey(logics[i].getSteps(), recordTime, logics[i].useDow(), logics[i].computeWeekends());
			StatisticsTimeUnitResult baseTur = dimBaseResult.getResultByKey(key);
			StatisticsDimTimeUnitResult baseStatDimTur = null;
			// A missing bucket is created on demand, so the first record in a new bucket always
			// gets a node.
			if (baseTur == null) {
				baseStatDimTur = new StatisticsDimTimeUnitResult();
				baseStatDimTur.setId(contextKey);
				baseStatDimTur.setResultKey(key);
				
				dimBaseResult.addStatisticsTimeUnitResult(baseStatDimTur);
			} else if (baseTur instanceof StatisticsDimTimeUnitResult) {
				baseStatDimTur = (StatisticsDimTimeUnitResult) baseTur;
			}
			
			// If the existing bucket has another result type, the method leaves, skipping this and
			// all remaining logics for the record.
			if (baseStatDimTur == null) {
				return;
			}
			
			StatisticsContextInfo contextInfo = (StatisticsContextInfo) contextInfos.get(contextKey);
			if (contextInfo == null) {
				contextInfo = new StatisticsContextInfo(context, contextKey);
				contextInfos.put(contextKey, contextInfo);
			}
			
			// -1 means the first-seen time is unset; a timestamp of -1 is never recorded.
			if (recordTime != -1 && (contextInfo.getFirstData() == -1 || recordTime < contextInfo.getFirstData())) {
				contextInfo.setFirstData(recordTime);
			}
			
			if (recordTime > contextInfo.getLastData()) {
				contextInfo.setLastData(recordTime);
			}
			
			//column analytics data
			if (i == 0) {
				// Only done for the first logic, so each record adds to the column statistics
				// once, however many logics the dimension has.
				addColumnInfo(contextKey, context, f, df, value);
			}
			
			
			//----------------------
			//compute anomalies
			//----------------------
			
			StatisticsContextResult baseContextResult = baseStatDimTur.getResultByContext(contextKey);
			
			// Wraps the single new value as a one-sample result: weight 1, mean equal to the
			// value.
			StatisticsContextResult contextResult = new StatisticsContextResult();
			contextResult.setWeight(1);
			contextResult.setMean(value);
			contextResult.setContextKey(contextKey);
			
			// The first value for a context becomes the base without any anomaly test. E.g. values
			// 10 then 50: 10 becomes the base, then 50 is tested against a weight-1 base of mean
			// 10 and merged.
			if (baseContextResult == null) {
				baseContextResult = contextResult;
			} else {
				// Testing before the merge compares the value with history that does not yet
				// include it.
				computeAnomalies(contextKey, context, value,  f, df, logics[i], baseContextResult, contextResult);
				baseContextResult = (StatisticsContextResult) baseContextResult.addTimeUnitResult(contextResult, null, minLastValueWeight);
			}
			// Stores the merged result back, since addTimeUnitResult may return a different
			// object.
			baseStatDimTur.addStatisticsContextResult(baseContextResult);

		}
		
	}
	
	/**
	 * Splits at the last separator and maps the prefix to a stable number shared by the dimension.
	 * E.g. "/shop/item/42" with "/" gives prefix "/shop/item" and rest "42". If the prefix is new
	 * and the next number is 7, the key is "7/42".
	 */
	protected String getContextKey(String context, String sep, StatisticsDimResults dimBaseResults) {
		String contextPrefix = context;
		String rest = null;
		
		int index = context.lastIndexOf(sep);
		// A separator at the very end, as in "/a/", leaves the whole context as the prefix, with
		// no rest.
		if (index != -1 && index < context.length() - 1) {
			contextPrefix = context.substring(0, index);
			rest = context.substring(index + 1); 
		}
		
		Properties contextKeys = dimBaseResults.getContextKeys();
		String key = (String) contextKeys.get(contextPrefix);
		if (key == null) {
			long newSeqNum = dimBaseResults.getNextSeqNumber();
			key = String.valueOf(newSeqNum);
			contextKeys.put(contextPrefix, key);
		}
		
		if (rest != null) {
			key += sep + rest;
		}
		
		return key;
	}
	
	/**
	 * Returns null when the field names no logic ids, and an empty array when none of the ids
	 * resolve. Unknown ids are dropped.
	 */
	protected StatisticsComputationLogic[] getStatisticsComputationLogics(AnalyzerLogField f) {
		String computationLogicId = f.getComputationLogicId();
		if (computationLogicId == null || computationLogicId.length() <= 0) {
			return null;
		}

		// Ids are not trimmed, so "a, b" looks up " b" with its leading space.
		String[] ids = computationLogicId.split(",");
		
		List list = new LinkedList();
		for (int i = 0; i < ids.length; i++) {
			StatisticsComputationLogic logic = columnStatisticsAnalyzerConf.getStatisticsCompuationLogicByid(ids[i]);
			if (logic != null) {
				list.add(logic);
			}
		}
		
		return (StatisticsComputationLogic[]) list.toArray(new StatisticsComputationLogic[list.size()]);
	}
	
	
	/**
	 * Checks each anomaly logic of the statistics logic in turn, so one value can raise several
	 * alerts.
	 */
	protected void computeAnomalies(String contextKey, String context, long value, AnalyzerLogField f, AnalyzerLogField df, StatisticsComputationLogic statCompLogic, StatisticsContextResult base, StatisticsContextResult tur) {
		AnomalyComputationLogic[] logics = statCompLogic.getAnomaliesComputationLogics();
		
		for (int i = 0; i < logics.length; i++) {
			long minStatisticsData = logics[i].getMinStatisticsData();

			//if current item weight is less than the minimal statistics data - do not compute anomalies
			if (base.getWeight() < minStatisticsData) {
				continue;
			}
			
			//only compute an anomaly when the threshold is exceeded
			if (!logics[i].thresholdExceeded(tur, base)) {
				continue;
			}
			
			computeAnomaly(contextKey, context, value,  f, df, logics[i], base, tur);

		}	
	}
	
	/**
	 * Records the alert in every per-time-unit result, keyed by alert key plus context, e.g.
	 * "spike[/home]".
	 */
	protected void computeAnomaly(String contextKey, String context, long value, AnalyzerLogField f, AnalyzerLogField df, AnomalyComputationLogic logic, StatisticsContextResult base, StatisticsContextResult tur) {
		String colName = f.getKey();
		String dimensionName = df.getKey();
		String dimKey = colName + "_" + dimensionName;
		
		AnomalyAlert anomalyAlert = logic.getAnomalyAlert(tur, base, dimKey);
		if (anomalyAlert == null) {
			return;
		}
		
		String alertKey = anomalyAlert.getKey() + "[" + context + "]";
		
		double analyzerWeight = anomalyAlert.getRiskWeight();

		// Iterates over a copy of the inherited per-time-unit map rather than the map itself.
		HashMap resultsByTime = new HashMap();
		resultsByTime.putAll(resultsByTimeUnit);
		
		AnalyzerResult resultByTimeUnit = null;
		HashMap resultData = null;
		HashMap errorResultData = null;
		AnalyzerError analyzerError = null;
		
		Iterator it = resultsByTime.values().iterator();
		while (it.hasNext()) {
			resultByTimeUnit = (AnalyzerResult) it.next();
			
			// Creates the result map and its "ERROR" sub-map on demand, so results without errors
			// stay untouched until now.
			resultData = (HashMap) resultByTimeUnit.getResultData();
			if (resultData == null) {
				resultData = new HashMap();
				errorResultData = new HashMap();
				resultData.put("ERROR", errorResultData);
				
				resultByTimeUnit.setResultData(resultData);
			} else {
				errorResultData = (HashMap) resultData.get("ERROR");
				if (errorResultData == null) {
					errorResultData = new HashMap();
					resultData.put("ERROR", errorResultData);
				}
			}
		
			analyzerError = (AnalyzerError) errorResultData.get(alertKey);
			// The first occurrence creates an error of type "2" whose weight is the risk weight
			// truncated to int (2.7 becomes 2). Later occurrences only raise the stored value when
			// the new value is larger.
			if (analyzerError == null) {
				analyzerError = new AnalyzerError();
				analyzerError.setType("2");
				analyzerError.setId(alertKey);
				analyzerError.setName(context);
				analyzerError.setWeight((int) analyzerWeight);
				analyzerError.setValue(value);	
				
				if (anomalyAlert != null) {
					analyzerError.putData(alertKey, anomalyAlert);
				}
				
				errorResultData.put(alertKey, analyzerError);
				
			} else if (value > analyzerError.getValue()) {
				analyzerError.setValue(value);
			}
			
			// Incremented on every occurrence, including the one that created the error.
			int errorCount = analyzerError.getCount();
			analyzerError.setCount(errorCount + 1);
		}
	}
	
	/**
	 * Adds the value to each statistic configured on the dimension field.
	 */
	protected void addColumnInfo(String contextKey, String context, AnalyzerLogField f, AnalyzerLogField df, long value) {
		AnalyzerFieldStatistics[] fieldStatistics = df.getFieldStatistics();
		for (int i = 0; i < fieldStatistics.length; i++) {
			addColumnInfo(fieldStatistics[i], contextKey, context, f, df, value);
		}
	}
	
	protected void addColumnInfo(AnalyzerFieldStatistics fieldStatistics, String contextKey, String context, AnalyzerLogField f, AnalyzerLogField df, long value) {
		String colName = f.getKey();
		String dimensionName = df.getKey();
		// Prefixes keep column, dimension and context apart, e.g. "[C]url[D]bytes[T]7/42".
		String combinedContextKey = COLUMN_PREFIX + colName + DIMENSION_PREFIX + dimensionName + CONTEXT_PREFIX +contextKey;
		String statKey = fieldStatistics.getKey();
		
		HashMap resultsByTime = new HashMap();
		resultsByTime.putAll(resultsByTimeUnit);
		
		AnalyzerResult resultByTimeUnit = null;
		HashMap resultData = null;
		HashMap statisticsResultData = null;
		AnalyzerInfo analyzerInfo = null;
		
		Iterator it = resultsByTime.values().iterator();
		while (it.hasNext()) {
			resultByTimeUnit = (AnalyzerResult) it.next();
			
			resultData = (HashMap) resultByTimeUnit.getResultData();
			if (resultData == null) {
				resultData = new HashMap();
				statisticsResultData = new HashMap();
				resultData.put("STATISTICS", statisticsResultData);
				resultByTimeUnit.setResultData(resultData);
			} else {
				statisticsResultData = (HashMap) resultData.get("STATISTICS");
				if (statisticsResultData == null) {
					statisticsResultData = new HashMap();
					resultData.put("STATISTICS", statisticsResultData);
				}
			}
			
			// One-sample entry: count 1 with the current value, later merged into any existing
			// member.
			AnalyzerInfo tmpInfo = new AnalyzerInfo();
			tmpInfo.setType(statKey);
			tmpInfo.setId(statKey);
			tmpInfo.setName(context);
			tmpInfo.setCount(1);
			tmpInfo.setValue(value);				
			
			// One info per combined key, holding one member per statistic key. An existing member
			// is combined with the new sample by the field statistic's own addAnalyzerInfo.
			analyzerInfo = (AnalyzerInfo) statisticsResultData.get(combinedContextKey);
			if (analyzerInfo == null) {
				analyzerInfo = new AnalyzerInfo();
				analyzerInfo.setId(combinedContextKey);
				analyzerInfo.setName(context);
				analyzerInfo.addMember(tmpInfo);
				
				statisticsResultData.put(combinedContextKey, analyzerInfo);
			} else {
				AnalyzerInfo statInfo = analyzerInfo.getMember(statKey);
				if (statInfo == null) {
					statInfo = tmpInfo;
				} else {
					statInfo = fieldStatistics.addAnalyzerInfo(statInfo, tmpInfo);
				}
				
				// Re-adds the member so the merged object replaces the previous one.
				analyzerInfo.addMember(statInfo);
			}
		}
	}
	
	@Override
	public void updateResults() {
	
	}

	@Override
	protected AnalyzerErrorData getAnalyzerErrorData(HashMap data) {
		return null;
	}	
	
	/**
	 * Looks up the node for the dimension key or creates a new "Column" node. It registers the
	 * node with the base results on every call, so new nodes join the shared results.
	 */
	protected StatisticsDimResults getDimBaseResults(String dim) {
		StatisticsDimResults dimBaseResults = null;
		
		if (baseResults != null) {
			dimBaseResults = baseResults.getDimStatResults(dim);
		}
		
		if (dimBaseResults == null) {
			dimBaseResults = new StatisticsDimResults();
			dimBaseResults.setId(dim);
			dimBaseResults.setName(dim);
			dimBaseResults.setType("Column");
		}
		
		if (baseResults != null) {
			baseResults.addDimStatisticsResults(dimBaseResults);
		}
		
		return dimBaseResults;
	}
	
	/**
	 * Returns the dimension's result for one time frame, e.g. "global".
	 */
	protected StatisticsDimResult getDimBaseResult(String dim, String timeFrameType) {
		//get base statistics results
		StatisticsDimResults dimBaseResults = getDimBaseResults(dim);
		StatisticsResult baseResult = dimBaseResults.getResultByKey(timeFrameType);
		
		StatisticsDimResult dimBaseResult = null;
		
		if (baseResult == null) {
			dimBaseResult = new StatisticsDimResult();
			dimBaseResult.setId(dim);
			dimBaseResult.setName(dim);
			dimBaseResult.setTimeFrameType(timeFrameType);
			
			dimBaseResults.addStatisticsResult(dimBaseResult);
			
			// A new frame shares the dimension's context-info and context-key maps, so every time
			// frame of a dimension uses the same context numbering and first/last times.
			dimBaseResult.setContextInfos(dimBaseResults.getContextInfos());
			dimBaseResult.setContextKeys(dimBaseResults.getContextKeys());
		} else {
			dimBaseResult = (StatisticsDimResult) baseResult;
		}
		
		return dimBaseResult;
	}

	@Override
	public void init(AnalyticsQuery analyticsQuery) {
		super.init(analyticsQuery);
			
		// Only the first init loads fields and configuration; later calls keep the existing ones.
		if (analyzerLogFields == null) {
			AnalyzerFieldsMapping fieldsMapping = configurationQuery.getAnalyzerFieldsMapping();
			analyzerLogFields = fieldsMapping.getAllFields();
			if (analyzerLogFields != null) {
				for (int i = 0; i < analyzerLogFields.length; i++) {
					// Each field is initialised before any record reads values through it.
					analyzerLogFields[i].init();
				}
			}
						
			AnalyticsConfigurationManager analyticsConfigurationManager = AnalyticsConfigurationManager.getInstance();
			AnalyzerConfiguration conf = analyticsConfigurationManager.getAnalyzerConfiguration(getConfigurationQuery());
			if (conf != null && conf instanceof ColumnStatisticsAnalyzerConfiguration) {
				this.columnStatisticsAnalyzerConf = (ColumnStatisticsAnalyzerConfiguration) conf;
			}
			
		}
	}	
	
}
