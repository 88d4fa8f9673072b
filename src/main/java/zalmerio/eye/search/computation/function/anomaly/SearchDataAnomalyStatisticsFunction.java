/*
 * Computes anomaly statistics over time windows on top of the general statistics computation
 * function. init reads option pairs from the anomaly operation string and from configuration to
 * choose the statistics period keys, the external step, the merge type and empty-slot handling,
 * then calls the parent init. setDelegateFunction wraps the column functions in the delegate chain
 * with anomaly over-time functions that share overtimeInfo; each statistics data later gets its
 * own copy of that info. Events are routed to per-period sub data by an index prefix in the group
 * key. doFinal installs a short-lived handler so that final rows with the same group and time
 * values are merged by their confidence value.
 */
package zalmerio.eye.search.computation.function.anomaly;

import com.zalmerio.plugins.common.interfaces.functions.anomaly.ZalmeRioAnomalyMetric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataComputationMultiColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsComputationFunction;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsDataFunctionWrapper;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsHelper;
import zalmerio.eye.search.computation.function.statistics.SearchStatisticsOverTimeComputationFunction;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.impl.enhancements.bridge.TimeFrameRepresentative;
import zalmerio.eye.search.data.impl.table.SearchDataModelDistributionMeta;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.query.operation.anomaly.AnomalySearchComputationOperation;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchDataAnomalyStatisticsFunction extends SearchDataStatisticsComputationFunction 
{
	
	private static final long serialVersionUID = 809568196758679114L;
	
	/**
	 * Set only through setOutputColumns, which also rebuilds metaCols from these columns.
	 */
	protected transient SearchComputationColumnInfo[] outputColumns = null;
	/**
	 * Either built by setOutputColumns or filled lazily by createResultModel; once non-null it is
	 * reused as the result model's column meta.
	 */
	protected transient SearchDataMetaColumnInfo[] metaCols = null;
	protected transient SearchDataMetaColumnInfo inputCol = null;
	protected long count = 0L;
	/**
	 * Template info shared by every anomaly over-time function that createStatisticsColumnFunction
	 * builds; initSearchDataStatisticsAnomalyData clones it for each statistics data so per-period
	 * times stay separate.
	 */
	protected transient AnomalyOverTimeFunctionInfo overtimeInfo;
	protected SearchAnomalyMetricDataSets dataSets = new SearchAnomalyMetricDataSets();
	/**
	 * Semicolon-separated key:value pairs; init reads dataStep, configurationKey, addEmptySlots
	 * and mergeAnomaliesType from it, and createStatisticsColumnFunction passes the whole string
	 * to AnomalySearchComputationOperation.
	 */
	protected String anomalyOperationData = "";
	/**
	 * Exists only while doFinal runs; addFinalTableRow adds rows without merging whenever it is
	 * null.
	 */
	protected transient AnomalyStatisticsFinalHandler finalHandler = null;
	protected boolean showAllData = false;
	protected boolean simpleAllData = false;
	protected boolean addEmptyResults = false;
	/**
	 * Chooses how mergeSameRows combines two rows with the same key: "max" keeps the higher
	 * confidence, "sum" adds both confidences, and any other value keeps the newer row; init may
	 * replace it.
	 */
	protected String mergeType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.anomaly.mergeAnomalies.type","max"); //other sum,max
	
	/**
	 * Returns the period key used to pick comparison statistics. The order is: null without a
	 * request, the parent result for out-of-range times, "last#last" plus the frame for an
	 * external step, a "fixed#start-end" key for empty, custom or range intervals, and otherwise a
	 * key one time frame below the requested interval.
	 */
	@Override
	protected String getFixedInterval()
	{
		if(getDataResult() == null || getDataResult().getRequest() == null)
			return null;
		
		if(isUseTimesOutOfRange())
			return super.getFixedInterval();
		
		if(getExternalStep() > 0) {
			String interval = SearchDataStatisticsHelper.getTimeFrameByStep(getExternalStep());
			if(interval != null)
				return "last#last" + interval;
		}
		
		SearchDataRequest request = getDataResult().getRequest();
		String interval = request.getFixedInterval();
		// indexOf(...) > 0 means a "_range" at position 0 does not count as a range interval.
		if(interval == null || interval.length() == 0 || interval.endsWith("_custom") || interval.indexOf("_range") > 0)
		{
			SearchDataTimeFrame frame = getResultStartEndTime();
			interval = "fixed#" + frame.getStartTime() + "-" + frame.getEndTime();
			return interval;
		} else {
			// Only the text after the last underscore is looked up, so a prefixed interval name
			// resolves to its plain frame part.
			int index = interval.lastIndexOf("_");
			if(index >= 0)
				interval = interval.substring(index + 1);
		
			SearchDataStatisticsHelper.TimeFrameInfo info = SearchDataStatisticsHelper.getTimeFrameInfo(interval);
			//always calculate lower main statistics
			boolean calaculeLowerFrame = true;
			if(calaculeLowerFrame && info != null && info.getUnitAction() != null) {
				// Takes the frame one step below the interval's unit; the two range values then
				// show how many of those lower frames fit in the interval.
				String type = SearchDataStatisticsHelper.getBiggerTimeFrame(info.getTimeUnit(), info.getTimeAmount(), -1);
				if(type != null) {
					long diff = DateUtil.getGadgetTimeRange(info.getTimeUnit(), String.valueOf(info.getTimeAmount()));
					long diff2 = DateUtil.getGadgetTimeRange(type, String.valueOf(1));
					// diff2 > 0 guards the division; if the ratio is below 15 (for example
					// 3,600,000 / 300,000 = 12) the frame moves down one more step.
					if(diff > 0 && diff2 > 0 && (diff/diff2) < 15) {
						type = SearchDataStatisticsHelper.getBiggerTimeFrame(type, 1 , -1);
					}	
				}
				if(type != null)
					interval = info.getUnitAction() + "#" + info.getUnitAction() + "1" + type;
			}
		}	
		
		return interval;
	}
	
	/**
	 * Returns the window used for the current statistics. The step comes from, in order of
	 * priority, an external step, steps computed by DateUtil for out-of-range times, or a unit
	 * taken from the fixed interval. Unless times are out of range, the window is then cut down to
	 * the last single step before the end.
	 */
	@Override
	protected SearchDataTimeFrame getResultStartEndTime()
	{
		if(getDataResult() == null)
			return null;
		
		long start = getDataResult().getResultStartTime();
		long step = getDataResult().getRequest().getStep();
		// -1 in the request means no step was requested, so the step the result actually used is
		// taken instead.
		if(step == -1)
			step = getDataResult().getResultStep();
		
		long externalStep = getExternalStep();
		if(externalStep > 0)
			step = externalStep;
		
		long end = getDataResult().getResultEndTime();
		
		if(externalStep > 0) {
			step = externalStep;
		} else if(isUseTimesOutOfRange()) {
			long fixedStep = DateUtil.getSteps(start, end, step, end - start, 1); 
			if(fixedStep > 0)
				step = fixedStep;
		} else {
			String interval = getDataResult().getRequest().getFixedInterval();
			if(StringUtil.isNotEmpty(interval)) {
				int index = interval.lastIndexOf("_");
				if(index >= 0)
					interval = interval.substring(index + 1);
				
				SearchDataStatisticsHelper.TimeFrameInfo info = SearchDataStatisticsHelper.getTimeFrameInfo(interval);
				//always calculate lower main statistics
				boolean calaculeLowerFrame = true;
				// && binds tighter than ||, so the branch runs when the frame has a unit action or
				// when its type is "fixed".
				if(calaculeLowerFrame && info != null && (info.getUnitAction() != null || info.getType() != null && info.getType().equals("fixed"))) {
					int index2 = SearchDataStatisticsHelper.getTimeFrameIndex(info.getTimeUnit(), info.getTimeAmount(), -1);
					// index2 > 0 keeps the decrement below from going under 0; fewer than 15 units
					// of that size moves to the next smaller entry of GADGET_TIME_UNIT_VALUES.
					if(index2 > 0) {
						long diff = DateUtil.getGadgetTimeRange(info.getTimeUnit(), String.valueOf(info.getTimeAmount()));
						if(diff > 0 && (diff/DateUtil.GADGET_TIME_UNIT_VALUES[index2]) < 15)
							index2--;
					}
					if(index2 >= 0) {
						step = DateUtil.GADGET_TIME_UNIT_VALUES[index2];
					}
				}
			}
		}
		
		// start becomes the aligned start of end minus one step; end is moved to its own aligned
		// step start unless that equals the new start, which would leave an empty window.
		if(!isUseTimesOutOfRange() && step > 0) {
			start = end - step;
			start = DateUtil.getStartTimeByStep(start, step);
			long stepEnd = DateUtil.getStartTimeByStep(end, step);
			if(stepEnd != start)
				end = stepEnd;
		}
		
		return new SearchDataTimeFrame(start, end, step);	
	}
	
	/**
	 * Uses the cached metaCols if present, else columns built from the output columns, else a
	 * single numeric "Value" column in the "function" group; the chosen array is cached in
	 * metaCols.
	 */
	protected SearchResultTableDataModel createResultModel()
	{
		SearchResultTableDataModel model = new SearchResultTableDataModel();
		
		SearchComputationColumnInfo[] viewColumns = getOutputColumns();
		SearchDataMetaColumnInfo[] columns = metaCols;
		if(metaCols == null)
		{
			if(viewColumns != null && viewColumns.length > 0)
			{
				columns = new SearchDataMetaColumnInfo[viewColumns.length];
				for(int i=0; i<viewColumns.length; i++)
					columns[i] = viewColumns[i].createSearchMetaColumn(); 
			}	
			if(columns == null)
			{
				SearchDataMetaColumnInfo column = new SearchDataMetaColumnInfo("Value", "number" , "");
				column.setGroupTypeKey("function");
				columns = new SearchDataMetaColumnInfo[] { column};
			}
			metaCols = columns;
		}
		model.setMeta(columns);
		return model;
	}
	
	/**
	 * The order matters: the period keys and the operation options are settled, then a temporary
	 * over-time function works out the step for overtimeInfo, and super.init runs last so it sees
	 * the external step, the keys and the flags.
	 */
	@Override
	public void init()
	{
		String keys = null;
		// Configured keys are only picked when no period keys were already set; a monitor request
		// uses its own property if that is non-empty.
		if(autoStatisticsPeriodsKeys == null) {
			// Format: entries separated by ";", each a period key, "=", then a comma-separated
			// list of statistics keys.
			keys = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.anomaly.statisticsKeys","last#last1hour=last24unit,previous24similiarunit;last#last1day=last30unit,previous24similiarunit;last#last1week=last24unit,previous24similiarunit");
			if(getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isMonitor()) {
				String monitorKeys = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.anomaly.statisticsKeys.monitor","last#last1hour=last24unit,previous24similiarunit;last#last1day=last30unit,previous24similiarunit;last#last1week=last24unit,previous24similiarunit");
				if(StringUtil.isNotEmpty(monitorKeys)) {
					keys = monitorKeys;
				}
			}
		}
		
		if(StringUtil.isNotEmpty(anomalyOperationData)) {
			// Pairs use ";" between entries and ":" between name and value, e.g.
			// "dataStep:60000;mergeAnomaliesType:sum".
			Properties prop = ZalmerioUtil.getPropertiesFromString(anomalyOperationData, ";", ":", false);
			if(prop != null) {
				String dataStep = prop.getProperty("dataStep");
				if(StringUtil.isNotEmpty(dataStep)) {
					try {
						// A non-numeric value is logged and ignored; zero or negative steps are
						// ignored as well, leaving the external step unchanged.
						long step = Long.parseLong(dataStep.trim());
						if(step > 0)
							setExternalStep(step);
					} catch(Exception e) {
						log.error("Failed to parse anomaly data step " + dataStep, e);
					}
				}
				// A configurationKey of "stop" (case-insensitive) switches to the stop merge type
				// (falling back to the current one), turns on empty results and, for monitors, may
				// replace the period keys; addEmptySlots is only read when configurationKey is
				// absent.
				if(prop.containsKey("configurationKey")) {
					String val = prop.getProperty("configurationKey");
					if(val != null && val.trim().equalsIgnoreCase("stop")) {
						mergeType = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.anomaly.mergeAnomalies.stop.type",mergeType);
						setAddEmptyResults(true);
						if(getDataResult() != null && getDataResult().getRequest() != null && getDataResult().getRequest().isMonitor()) {
							String stopKeys = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.anomaly.statisticsKeys.monitor.stop","");
							if(StringUtil.isNotEmpty(stopKeys)) {
								keys = stopKeys;
							}		
						}
					}
				} else if(prop.containsKey("addEmptySlots")) {
					String val = prop.getProperty("addEmptySlots");
					if(val != null && val.trim().equalsIgnoreCase("true"))
						setAddEmptyResults(true);
				}
				// Read after configurationKey, so an explicit merge type overrides the one chosen
				// for "stop".
				if(prop.containsKey("mergeAnomaliesType")) {
					String val = prop.getProperty("mergeAnomaliesType");
					if(val != null)
						mergeType = val.trim();
				}
			}
		}
		// Empty or null keys leave the period keys already set untouched.
		if(StringUtil.isNotEmpty(keys))
			setAutoStatisticsPeriodsKeysMapString(keys);
		// This over-time function is only used to work out the step after its cache has been
		// initialised; it is not kept.
		SearchStatisticsOverTimeComputationFunction overTimeFunc = new SearchStatisticsOverTimeComputationFunction();
		overTimeFunc.setDataResult(getDataResult());
		long externalStep = getExternalStep();
		if(externalStep > 0)
			overTimeFunc.setExternalStep(externalStep);
		overTimeFunc.initCache();
		
		long step = overTimeFunc.getStep(); //already external was taken into account
		if(step > 0)
		{
			if(overtimeInfo == null)
				overtimeInfo = new AnomalyOverTimeFunctionInfo();
			
			// Only when the external step is exactly -1 does the larger of the over-time step and
			// the result window step become the step.
			if(externalStep == -1) {
				SearchDataTimeFrame resultTime = getResultStartEndTime();
				if(resultTime != null)
				{
					if(resultTime.getStep() > step)
						step = resultTime.getStep();
				}
			}	
			
			overtimeInfo.setStep(step);
		}
		super.init();
	}
	
	/**
	 * updateTotalOnly defaults to true from configuration but is cleared when the delegate has no
	 * external function, and by default it is kept only for out-of-range times; the merge memory
	 * limit is read only when it stays on.
	 */
	@Override
	protected void initLimitations() {
		updateTotalOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.anomaly.updateTotalOnly",true);
		if(updateTotalOnly && (delegateFunction == null || delegateFunction.getExternalFunction() == null))
			updateTotalOnly = false;
		//for now only monitors
		if(updateTotalOnly && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.anomaly.updateTotalOnly.monitorOnly",true))
			updateTotalOnly = isUseTimesOutOfRange();
		
		if(updateTotalOnly)
			maxMemorytoMerge = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.anomaly.maxMemorytoMerge",0L);
	}
	
	/**
	 * Builds distribution meta and also sets the inherited startTime and endTime fields, both -1
	 * when there is no data result.
	 */
	@Override
	protected SearchDataModelTableMeta createResultMeta()
	{
		SearchDataModelDistributionMeta meta = new SearchDataModelDistributionMeta();
		startTime = (dataResult == null)?-1:dataResult.getResultStartTime();
		endTime = (dataResult == null)?-1:dataResult.getResultEndTime();
		meta.setStartTime(startTime);
		meta.setEndTime(endTime);
		
		return meta; 
	}
	
	/**
	 * Columns are built once; later calls keep the existing array.
	 */
	@Override
	protected void initStatisticsColumns() {
		if(columns != null)
			return;
		initAnomalyColumns();
	}
	
	/**
	 * Normal mode has one column for the statistics type; simple-all-data mode has a key column
	 * and a time column. A column that fails to parse is logged and keeps its default info.
	 */
	public void initAnomalyColumns() {
		String[] colsKeys = new String[] {"Anomaly Statistics Type"};
		if(isSimpleAllData()) {
			colsKeys = new String[] {"Anomaly Statistics Key", "Anomaly Statistics Time"};
		}
		
		columns = new SearchComputationColumnInfo[colsKeys.length];
		for(int i=0; i<colsKeys.length; i++)
		{
			columns[i] = new SearchComputationColumnInfo();
			try
			{
				columns[i].parseColumnInfo(colsKeys[i], null);
			} catch(Exception e)
			{
				log.error("Failed to parse column key " + colsKeys[i], e);
			}
		}
	}
	
	/**
	 * Returns the cached labels of a statistics data if it has them, otherwise builds and caches
	 * them; null data gets empty strings and nothing is cached.
	 */
	@Override
	protected String[] getStatisticsColumnsData(SearchDataStatisticsData data)
	{
		String[] result = new String[columns.length];
		if(data == null)
			Arrays.fill(result, "");
		else
		{
			if(result.length == 0)
				return result;
			
			if(data.getFixedData() != null)
				return data.getFixedData();
			
			String statisticsKeyDesc = data.getStatisticsKey();
			// The "similiarunit" test must come first because such keys also end with "unit":
			// "previous24similiarunit" becomes "Same period" and "last24unit" becomes "Previous
			// period"; show-all-data mode keeps the raw key.
			if(statisticsKeyDesc != null && !isShowAllData()) {
				if(statisticsKeyDesc.endsWith("similiarunit"))
					statisticsKeyDesc = "Same period";
				else if(statisticsKeyDesc.endsWith("unit"))
					statisticsKeyDesc = "Previous period";
			}
			
			result[0] = statisticsKeyDesc;
			// The second column exists only in simple-all-data mode and holds the formatted start,
			// plus " - " and the end when the end time is positive.
			if(result.length > 1) {
				if(data.getResultStartTime() > 0)
				{
					StringBuilder builder = new StringBuilder();
					builder.append(DateUtil.formatDate(data.getResultStartTime()));
					if(data.getResultEndTime() > 0)
					{
						builder.append(" - ");
						builder.append(DateUtil.formatDate(data.getResultEndTime()));
					}
					result[1] = builder.toString();
				} else
					result[1] = "";
			}
				
			data.setFixedData(result);	
		}
		return result;
	}
	
	/**
	 * Sets up the row-merging handler before the parent's final pass and disposes of it in
	 * finally, so addFinalTableRow only merges during this call.
	 */
	@Override
	public void doFinal(SearchDataDoFinalRequest request)
	{
		finalHandler = new AnomalyStatisticsFinalHandler();
		try {
			SearchResultTableDataModel tableModel = (SearchResultTableDataModel) getResultModel();
			SearchDataModelMeta metaData = tableModel.getMetaData();
			SearchDataMetaColumnInfo[] columns = (metaData != null) ? metaData.getColumns() : null;
			if(columns != null) {
				List<Integer> indexes = new ArrayList<Integer>();
				for(int i=0; i<columns.length; i++) {
					// Group and time column positions form the row key, so rows from different
					// periods with the same group and time collapse into one.
					if(columns[i].isGroupColumn() || columns[i].isTimeColumn()) {
						indexes.add(i);
					}
				}
				finalHandler.setColumnsIndexes(indexes);
				// The confidence column index is looked up by meta; mergeSameRows treats a
				// negative index as having no confidence column and keeps the newer row.
				int confidenceIndex = metaData.getColumnIndexByMeta(new SearchDataMetaQuery("confidence"));
				finalHandler.setConfidenceIndex(confidenceIndex);
			}
			super.doFinal(request);
		} finally {
			finalHandler.dispose();
			finalHandler = null;
		}
	}
	
	/**
	 * Simple-all-data mode finishes each period separately instead of using the parent's combined
	 * final pass.
	 */
	@Override
	public void doMultiFinal(SearchDataDoFinalRequest request, SearchDataStatisticsData data) {
		if(isSimpleAllData())
			doMultiFinalForAll(request, data);
		else
			super.doMultiFinal(request, data);
	}
	
	/**
	 * Finishes each sub data with the merge cache function of the over-time function at the same
	 * index, so multiData and the wrapper's functions must line up by position. Any exception is
	 * logged and stops the remaining entries.
	 */
	public void doMultiFinalForAll(SearchDataDoFinalRequest request, SearchDataStatisticsData data) {
		getDelegateFinalRequest(request);
		SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
		if(wrapper == null || wrapper.getMainFunction() == null || wrapper.getFunctions() == null)
			return;
		SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
		SearchStatisticsOverTimeComputationFunction mainFunction = wrapper.getMainFunction();
		try {
			mainFunction.getMergeCacheFunction();
			SearchDataStatisticsData[] multiData = data.getMultiData();
			
			for(int i=0; i<multiData.length; i++) {
				SearchStatisticsOverTimeComputationFunction function = functions[i].getMainFunction();
				doFinal(request, multiData[i], function.getMergeCacheFunction());
			}	
		} catch (Exception e) {
			log.error("Failed to get merge cache function for statistics", e);
		}
	}
	
	
	/**
	 * Merging is skipped without a handler or in either all-data mode. Otherwise the first row of
	 * a key is appended and its position recorded, and later rows with that key replace that slot
	 * with the merged row.
	 */
	@Override
	protected void addFinalTableRow(SearchResultTableDataModel tableModel, SearchResultTableDataRow row) {
		if(finalHandler == null || isSimpleAllData() ||  isShowAllData()) {
			super.addFinalTableRow(tableModel, row);
			return;
		}
		String key = finalHandler.getRowKey(row);
		if(key != null) {
			int index = finalHandler.getTableIndex(key);
			if(index >= 0) {
				SearchResultTableDataRow prevRow = tableModel.getRowAt(index);
				row = mergeSameRows(prevRow, row);
				tableModel.setRow(row, index);
			} else {
				tableModel.addRow(row);
				// The index is taken as the last event after adding, which relies on addRow
				// appending at the end of the model.
				finalHandler.addKeyToIndex(key, (int)(tableModel.eventsCount() - 1));
			}
		} else {
			tableModel.addRow(row);
		}
	}
	
	/**
	 * Confidence is read from each row's real data at the handler's index; a missing, non-numeric
	 * or negative value on either side returns the new row.
	 */
	protected SearchResultTableDataRow mergeSameRows(SearchResultTableDataRow prevRow, SearchResultTableDataRow newRow) {
		if(finalHandler == null || finalHandler.getConfidenceIndex() < 0 || StringUtil.isEmpty(mergeType))
			return newRow;
		int index = finalHandler.getConfidenceIndex();
		double prevConfidence = -1;
		double newConfidence = -1;
		Object[] realData = prevRow.getRealData();
		if(realData != null) {
			Object d = realData[index];
			if(d instanceof Number)
				prevConfidence = ((Number)d).doubleValue();
		}
		realData = newRow.getRealData();
		if(realData != null) {
			Object d = realData[index];
			if(d instanceof Number)
				newConfidence = ((Number)d).doubleValue();
		}
		
		if(prevConfidence < 0 || newConfidence < 0)
			return newRow;
		
		// "sum" keeps the row with the higher confidence (the new one on a tie) and writes the
		// total into it in place, e.g. 0.3 and 0.5 give the new row with 0.8.
		if(mergeType.equalsIgnoreCase("sum")) {
			SearchResultTableDataRow result = (newConfidence >= prevConfidence) ? newRow : prevRow;
			realData = result.getRealData();
			realData[index] = Double.valueOf(prevConfidence + newConfidence);
			return result;
		}
		
		// "max" keeps the previous row only when it is strictly higher, so ties go to the new row.
		if(mergeType.equalsIgnoreCase("max")) {
			if(prevConfidence > newConfidence)
				return prevRow;
		}
		
		return newRow;
	}
	
	/**
	 * Wraps one column function in an anomaly over-time function that shares overtimeInfo; its
	 * delegate comes from an AnomalySearchComputationOperation built from the operation data, and
	 * the wrapped function is initialised before it is returned.
	 */
	protected SearchDataComputationFunction createStatisticsColumnFunction(SearchDataComputationFunction func)
	{
		SearchDataComputationAnomalyOverTimeFunction result = new SearchDataComputationAnomalyOverTimeFunction();
		if(overtimeInfo == null) {
			overtimeInfo = new AnomalyOverTimeFunctionInfo();
			// The anomaly start time is only set when this call creates the shared info; info
			// created earlier by init keeps its own fields.
			if(dataResult != null && dataResult.getRequest() != null) {
				overtimeInfo.setAnomalyStartTime(dataResult.getRequest().getStartTime());
			}
		}
		result.setAnomalyOverTimeInfo(overtimeInfo);
		SearchDataComputationFunction delegateFunc = null;
		if(delegateFunc == null) {
			AnomalySearchComputationOperation op = new AnomalySearchComputationOperation();
			try
			{
				String opData = anomalyOperationData;
				if(getDataResult() != null && getDataResult().getRequest() != null) {
					boolean isMonitor = getDataResult().getRequest().isMonitor();
					// Monitor requests read a separate log-level property; a non-empty level is
					// appended as "defaults.anomalyLogLevel:<level>", with ";" only when there is
					// existing data.
					String key = isMonitor ? "complexQuery.computation.anomaly.anomalyLogLevel.monitor" : "complexQuery.computation.anomaly.anomalyLogLevel";
					String anomalyLogLevel = Configuration.getInstance().getPropertiesManager().getProperty(key,"");
					if(StringUtil.isNotEmpty(anomalyLogLevel)) {
						if(StringUtil.isNotEmpty(opData))
							opData += ";";
						else
							opData = "";
						opData += "defaults.anomalyLogLevel:" + anomalyLogLevel;
					}
				}
				
				if(opData != null)
					op.setOperationData(opData);
				op.updateData();
				delegateFunc = op.createSearchDataComputationFunction();
				
				// The data result is passed to the delegate only when a log level is part of the
				// operation data.
				if(delegateFunc != null && opData != null && opData.contains("anomalyLogLevel")) {
					delegateFunc.setDataResult(getDataResult());
				}
				
			} catch(Exception e)
			{
				// On failure the error is logged and the delegate set below may be null.
				log.error("Failed to create statistcs function " + delegateFunc, e);
			}
		}
		result.setDelegateFunction(delegateFunc);
		result.updateWithExternalFunction(func);
		result.init();
		return result;
	}
	
	/**
	 * For multi data, each sub data whose time range holds the event may process it. A group key
	 * such as "2^rest" sends the event only to the sub data at index 2, and "rest" becomes the new
	 * group representative. A key without "^" clears the representative, and with no key all
	 * matching sub data receive the event.
	 */
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query, SearchDataStatisticsData data) throws Exception
	{
		if(data.getMultiData() != null) {
			SearchDataStatisticsData[] multiData = data.getMultiData();
			int count = 0;
			SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			for(SearchDataStatisticsData multiDatum : multiData) {
				
				long time = query.getEvent().getTime();
				if(inTimeRange(time, multiDatum)) {
					// The representative is rewritten on the first matching sub data, so a later
					// match reads the shortened key, not the original.
					String key = query.getGroupRepresentative() == null ? null : query.getGroupRepresentative().getAsString();
					int keyIndex = -1;
					if(StringUtil.isNotEmpty(key)) {
						int index = key.indexOf("^");
						if(index > 0) {
							String continuesKey = key.substring(index + 1);
							query.setGroupRepresentative(new TimeFrameRepresentative(continuesKey));
							key = key.substring(0, index);
						} else
							query.setGroupRepresentative(null);
						
						// A non-numeric index part throws NumberFormatException out of this
						// method.
						keyIndex = Integer.parseInt(key);
					}
					
					if(keyIndex == -1 || keyIndex == count) {
						processEvent(query, multiDatum, functions[count].getFunction());
					}	
				}
				count++;
			}
			return;
		}
		super.processEvent(query, data);
	}
	
	/**
	 * Applies the same index-prefix routing one level down for nested multi data; without nested
	 * data, or in show-all-data mode, the given function processes the event directly.
	 */
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query, SearchDataStatisticsData data, SearchDataComputationFunction func) throws Exception
	{
		if(data == null || func == null)
			return;
		if(!isShowAllData() && data.getMultiData() != null) {
			SearchDataStatisticsData[] multiData = data.getMultiData();
			int count = 0;
			SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			for(SearchDataStatisticsData multiDatum : multiData) {
				long time = query.getEvent().getTime();
				if(inTimeRange(time, multiDatum)) {
					String key = query.getGroupRepresentative() == null ? null : query.getGroupRepresentative().getAsString();
					int keyIndex = -1;
					if(StringUtil.isNotEmpty(key)) {
						int index = key.indexOf("^");
						if(index > 0) {
							String continuesKey = key.substring(index + 1);
							query.setGroupRepresentative(new TimeFrameRepresentative(continuesKey));
							key = key.substring(0, index);
						} else
							query.setGroupRepresentative(null);
						
						keyIndex = Integer.parseInt(key);
					}
					if(keyIndex == -1 || keyIndex == count) {
						processEvent(query, multiDatum, functions[count].getFunction());
					}
				}
				count++;
			}
		} else {
			func.processEvent(query);
		}
	}

	/**
	 * Merges the over-time function of the other data into this one, then merges the per-period
	 * functions pairwise by index, skipping pairs where either is null; both wrappers are expected
	 * to have the same number of functions.
	 */
	@Override
	public void mergeStatisticsFunction(SearchDataStatisticsData data, SearchDataStatisticsData funcData, SearchDataStatisticsComputationFunction func) throws Exception
	{
		SearchDataComputationFunction currFunc = getOvertimeFunctionByData(data);
		SearchDataComputationFunction otherFunc = func.getOvertimeFunctionByData(funcData);
		if(currFunc != null && otherFunc != null)
			currFunc.mergeFunction(otherFunc);
		if(data.getMultiData() != null && funcData.getMultiData() != null) {
			SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
			SearchDataStatisticsDataFunctionWrapper otherWrapper = func.getOvertimeFunctionWrapperByData(funcData);
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			SearchDataStatisticsDataFunctionWrapper[] functions1 = otherWrapper.getFunctions();
			
			for(int i=0; i<functions.length; i++) {
				SearchDataComputationFunction multiFunc = functions[i].getFunction();
				SearchDataComputationFunction multiFunc1 = functions1[i].getFunction();
				if(multiFunc == null || multiFunc1 == null)
					continue;
				multiFunc.mergeFunction(multiFunc1);
			}
		}
	}
	
	/**
	 * Copies only the time and the values into the plugin metric type.
	 */
	protected ZalmeRioAnomalyMetric convertMetricToPluginMetric(SearchAnomalyMetric metric)
	{
		ZalmeRioAnomalyMetric pluginMetric = new ZalmeRioAnomalyMetric();
		pluginMetric.setTime(metric.getTime());
		pluginMetric.setValues(metric.getValues());
		return pluginMetric;
	}

	public SearchComputationColumnInfo[] getOutputColumns()
	{
		return outputColumns;
	}

	/**
	 * The last column is always the numeric anomaly function column and the first is a group and
	 * category column; with a single column, the last-column rule wins, so it becomes the anomaly
	 * column and no group column is set.
	 */
	public void setOutputColumns(SearchComputationColumnInfo[] outputColumns)
	{
		this.outputColumns = outputColumns;
		if(outputColumns == null)
			metaCols = null;
		else
		{
			metaCols = new SearchDataMetaColumnInfo[outputColumns.length];
			for(int i=0; i<outputColumns.length; i++)
			{
				metaCols[i] = outputColumns[i].createSearchMetaColumn();
				metaCols[i].setFunctionColumn(false);
				if(i == outputColumns.length-1)
				{
					metaCols[i].setFunctionColumn(true);
					metaCols[i].setGroupTypeKey("anomaly");
					metaCols[i].setColumnType("number");
				} else if(i == 0)
				{
					metaCols[i].setGroupColumn(true);
					metaCols[i].setCategoryColumn(true);
				} else if(i == 1)
					metaCols[i].setFunctionColumn(true);
				else if(i > 1)
				{
					metaCols[i].setFunctionColumn(true);
				}
			}
		}	
	}
	
	@Override
	protected boolean doFinalAllStatistics()
	{
		return true;
	}
	
	@Override
	public boolean isMultiEvents() {
		return true;
	}
	
	/**
	 * Walks the delegate chain to the first column function, multi-column function, function, or
	 * anomaly over-time function. A column function or function is replaced by its anomaly
	 * wrapper, as the new head or linked into the previous delegate. A multi-column function gets
	 * its column children wrapped in place. An anomaly over-time function ends the walk unchanged,
	 * and a chain with no match is kept as it is. Simple-all-data mode skips the wrapping.
	 */
	@Override
	public void setDelegateFunction(SearchDataComputationFunction delegateFunction) {
		if(isSimpleAllData()) {
			super.setDelegateFunction(delegateFunction);
			return;
		}
		
		SearchDataComputationFunction origFunction = delegateFunction;
		SearchDataComputationFunction currFunc = null;
		boolean findFunction = false;
		while(delegateFunction != null) {
			if(delegateFunction instanceof SearchDataComputationColumnFunction) {
				SearchDataComputationFunction statistcsColumn = createStatisticsColumnFunction(delegateFunction);
				if(currFunc == null) {
					origFunction = statistcsColumn;
				} else {
					currFunc.setDelegateFunction(statistcsColumn);
				}
				findFunction = true;
				break;
			
			} else if(delegateFunction instanceof SearchDataComputationMultiColumnFunction) {
				SearchDataComputationMultiColumnFunction multiColumnsFunc = (SearchDataComputationMultiColumnFunction)delegateFunction;
				SearchDataComputationFunction[] functions = multiColumnsFunc.getFunctions();
				if(functions != null && functions.length > 0) {
					SearchDataComputationFunction[] newFunctions = new SearchDataComputationFunction[functions.length];
					for(int i=0; i<functions.length; i++) {
						if(functions[i] instanceof SearchDataComputationColumnFunction)
							newFunctions[i] = createStatisticsColumnFunction(functions[i]);
						else 	
							newFunctions[i] = functions[i];
					}
					multiColumnsFunc.setFunctions(newFunctions);
				}
				findFunction = true;
				break;
			} else if (delegateFunction.isFunction()) {
				SearchDataComputationFunction statistcsColumn = createStatisticsColumnFunction(delegateFunction);
				if(currFunc == null) {
					origFunction = statistcsColumn;
				} else {
					currFunc.setDelegateFunction(statistcsColumn);
				}	
				findFunction = true;
				break;
			} else if(delegateFunction instanceof SearchDataComputationAnomalyOverTimeFunction) {
				findFunction = true;
				break;
			}
			currFunc = delegateFunction;
			delegateFunction = delegateFunction.getDelegateFunction();
		}
		
		super.setDelegateFunction(origFunction);
	}
	
	@Override
	protected boolean isMainOvertimeReplaceFunction()
	{
		return false;
	}
	
	/**
	 * Anomaly data is needed because initSearchDataStatisticsAnomalyData and
	 * updateSearchStatisticsOverTimeComputationFunction ignore any other data type.
	 */
	@Override
	protected SearchDataStatisticsData createDefaultSearchDataStatisticsData()
	{
		return new SearchDataAnomalyStatisticsData();
	}
	
	/**
	 * In simple-all-data mode, sub data without a key inherit the parent's key so their labels in
	 * getStatisticsColumnsData are not null.
	 */
	@Override
	protected void initSearchDataStatisticsData(SearchDataStatisticsData data, SearchDataTimeFrame startEndTimes)
	{
		super.initSearchDataStatisticsData(data, startEndTimes);
		initSearchDataStatisticsAnomalyData(data);	
		if(isSimpleAllData() && data.getMultiData() != null) {
			SearchDataStatisticsData[] multiData = data.getMultiData();
			for(SearchDataStatisticsData multiDatum : multiData) {
				if(StringUtil.isEmpty(multiDatum.getStatisticsKey()))
					multiDatum.setStatisticsKey(data.getStatisticsKey());
			}
		}
	}
	
	/**
	 * Gives each statistics data, and recursively its sub data, its own copy of the shared
	 * over-time info filled with that data's times; if cloning throws, the shared instance itself
	 * is changed.
	 */
	protected void initSearchDataStatisticsAnomalyData(SearchDataStatisticsData data) {
		if(!(data instanceof SearchDataAnomalyStatisticsData))
			return;
		SearchDataAnomalyStatisticsData anomalyData = (SearchDataAnomalyStatisticsData)data;	
		if(overtimeInfo == null)
			overtimeInfo = new AnomalyOverTimeFunctionInfo();
		AnomalyOverTimeFunctionInfo currInfo = overtimeInfo;
		try {
			currInfo = (AnomalyOverTimeFunctionInfo)overtimeInfo.clone();
		} catch(CloneNotSupportedException e) {	
		}
		
		// Only the "current" statistics key is marked as new data; every other period is marked as
		// history.
		if(data.getStatisticsKey() != null && data.getStatisticsKey().equals("current")) {
			currInfo.setNewData(true);
		} else {
			currInfo.setNewData(false);
		}
		
		if(data.getResultStartTime() > 0) {
			currInfo.setStartTime(data.getResultStartTime());
			currInfo.setForceUseStartTime(isUseTimesOutOfRange());
		}
		// When current data exists its end time replaces this data's end, so every period shares
		// the current end time.
		if(data.getResultEndTime() > 0) {
			currInfo.setEndTime(data.getResultEndTime());
			if(currentData != null) {
				currInfo.setEndTime(currentData.getResultEndTime());
			}
		}
		if(dataResult != null && dataResult.getRequest() != null) {
			currInfo.setAnomalyStartTime(dataResult.getRequest().getStartTime());
		}
		
		if(!data.isContinuousData())
			currInfo.addExtraInfo("ContinuousData", false);
		
		// Empty-slot time frames (current plus this data's frames) are only collected for multi
		// data in normal mode with empty results on and the configuration flag left at its default
		// true.
		if(isAddEmptyResults() && !isSimpleAllData() && !isShowAllData() && data.getMultiData() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.anomaly.addEmptySlotsTimeFrames",true)) {
			List<SearchDataTimeFrame> searchDataTimeFrames = new ArrayList<SearchDataTimeFrame>();
			addCurrentTimeFrame(searchDataTimeFrames);
			addDataTimeFrame(data, searchDataTimeFrames);
			currInfo.setSearchDataTimeFrames(searchDataTimeFrames);
		}
		
		anomalyData.setOvertimeInfo(currInfo);
		SearchDataStatisticsData[] multiData = data.getMultiData();
		if(multiData != null && multiData.length > 0) {
			for(SearchDataStatisticsData multiDatum : multiData) {
				initSearchDataStatisticsAnomalyData(multiDatum);
			}
		}
	}
	
	@Override
	protected boolean doFinalCurrentWithAllStatistics() {
		return !isShowAllData();
	}
	
	@Override
	protected boolean isUpdateReuseLocalOnMerge() {
		return true;
	}
	
	/**
	 * Both creation paths pass this data's own over-time info to the anomaly functions inside the
	 * new over-time function.
	 */
	@Override
	protected SearchStatisticsOverTimeComputationFunction createSearchStatisticsOverTimeComputationFunction(SearchDataStatisticsData data) {
		SearchStatisticsOverTimeComputationFunction overTime = super.createSearchStatisticsOverTimeComputationFunction(data);
		updateSearchStatisticsOverTimeComputationFunction(overTime, data);
		return overTime;
	}
	
	@Override
	protected SearchStatisticsOverTimeComputationFunction createMainSearchStatisticsOverTimeComputationFunction(SearchDataStatisticsData data) {
		SearchStatisticsOverTimeComputationFunction overTime = super.createMainSearchStatisticsOverTimeComputationFunction(data);
		updateSearchStatisticsOverTimeComputationFunction(overTime, data);
		return overTime;
	}
	
	/**
	 * Walks the delegate chain and stops at the first anomaly over-time function, giving it the
	 * info, or at the first multi-column function, giving the info to each anomaly child.
	 */
	protected void updateSearchStatisticsOverTimeComputationFunction(SearchStatisticsOverTimeComputationFunction overTime, SearchDataStatisticsData data) {
		if(!(data instanceof SearchDataAnomalyStatisticsData))
			return;
		SearchDataAnomalyStatisticsData anomalyData = (SearchDataAnomalyStatisticsData)data;
		
		if(overTime != null) {
			SearchDataComputationFunction delegateFunction = overTime.getDelegateFunction();
			while(delegateFunction != null) {
				if(delegateFunction instanceof SearchDataComputationAnomalyOverTimeFunction) {
					SearchDataComputationAnomalyOverTimeFunction anomalyFunction = (SearchDataComputationAnomalyOverTimeFunction)delegateFunction;
					anomalyFunction.setAnomalyOverTimeInfo(anomalyData.getOvertimeInfo());
					break;
				} else if(delegateFunction instanceof SearchDataComputationMultiColumnFunction) {
					SearchDataComputationMultiColumnFunction multiColumnsFunc = (SearchDataComputationMultiColumnFunction)delegateFunction;
					SearchDataComputationFunction[] functions = multiColumnsFunc.getFunctions();
					if(functions != null && functions.length > 0) {
						for(int i=0; i<functions.length; i++) {
							if(functions[i] instanceof SearchDataComputationAnomalyOverTimeFunction) {
								SearchDataComputationAnomalyOverTimeFunction anomalyFunction = (SearchDataComputationAnomalyOverTimeFunction)functions[i];
								anomalyFunction.setAnomalyOverTimeInfo(anomalyData.getOvertimeInfo());
							}
						}
					}
					break;
				}
				delegateFunction = delegateFunction.getDelegateFunction();
			}	
		}
	}

	public String getAnomalyOperationData() {
		return anomalyOperationData;
	}

	public void setAnomalyOperationData(String anomalyOperationData) {
		this.anomalyOperationData = anomalyOperationData;
	}
	
	@Override
	protected boolean isNeedToUdateCurrentOvertimeTimeFrame() {
		return true;
	}
	
	/**
	 * True for execute mode 1, requester type 2 or the user gadget requester type; the two methods
	 * below use only the requester type checks.
	 */
	@Override
	protected boolean isCompleteUnitsToTimeFrame() {
		if(dataResult != null && dataResult.getRequest() != null)
			return dataResult.getRequest().getExecuteMode() == 1 || dataResult.getRequest().getRequesterType() == 2 || dataResult.getRequest().getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET;
		return false;
	}
	
	@Override
	protected boolean isCompleteUnitsToTimeFrameBiggerOnly() {
		if(dataResult != null && dataResult.getRequest() != null)
			return dataResult.getRequest().getRequesterType() == 2 || dataResult.getRequest().getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET;
		return false;
	}
	
	@Override
	protected boolean isCompleteUnitsBeforeDataStart() {
		return isCompleteUnitsToTimeFrameBiggerOnly();
	}

	public boolean isShowAllData() {
		return showAllData;
	}

	public void setShowAllData(boolean showAllData) {
		this.showAllData = showAllData;
	}

	public boolean isSimpleAllData() {
		return simpleAllData;
	}

	public void setSimpleAllData(boolean simpleAllData) {
		this.simpleAllData = simpleAllData;
	}
	
	/**
	 * Simple-all-data mode skips merging and clearing, leaving each period's function in place for
	 * doMultiFinalForAll.
	 */
	@Override
	protected void mergeAndClearFunction(SearchDataStatisticsData data, SearchStatisticsOverTimeComputationFunction mainFunction, SearchStatisticsOverTimeComputationFunction parentOverTime) throws Exception {
		if(isSimpleAllData())
			return;
		super.mergeAndClearFunction(data, mainFunction, parentOverTime);
	}

	public boolean isAddEmptyResults() {
		return addEmptyResults;
	}

	/**
	 * init sets this for the "stop" configuration key or for addEmptySlots set to true.
	 */
	public void setAddEmptyResults(boolean addEmptyResults) {
		this.addEmptyResults = addEmptyResults;
	}
}
