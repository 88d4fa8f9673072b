/*
 * Builds statistics over time windows around a search result, using a cloned delegate function to
 * fill each window. init turns statistics period keys into one SearchDataStatisticsData per key,
 * kept in statisticsDataMap, plus one for the current period, kept in currentData. Each one is
 * paired with an over-time function wrapper, so one key can hold several inner windows, each with
 * its own function. processEvent routes each event to a window by a key taken from a statistics
 * column or the group representative, and only when the event time falls in that window. doFinal
 * turns each window's merged function into table rows that start with statistics columns. The
 * serialize, merge and statistics-update methods move the accumulated state between instances by
 * the same keys, so their order of use matters.
 */
package zalmerio.eye.search.computation.function.statistics;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.common.SearchDataTimeFramesInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationAvgFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationDelegateFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataComputationMaxFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMinFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationMultiColumnFunction;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.computation.function.delegate.SearchDataOverTimeComputationFunction;
import zalmerio.eye.search.computation.function.statistics.filter.StatisticsFilter;
import zalmerio.eye.search.computation.function.statistics.filter.StatisticsFilterRequest;
import zalmerio.eye.search.computation.function.statistics.filter.StatisticsFilterResponse;
import zalmerio.eye.search.computation.function.statistics.filter.StatisticsFilterTypes;
import zalmerio.eye.search.data.GroupRepresentative;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.TimeFrameRepresentative;
import zalmerio.eye.search.data.impl.overtime.SearchResultOverTimeDataModel;
import zalmerio.eye.search.data.impl.table.SearchDataModelTableMeta;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

/**
 * Implements the statistics updater itself (getStatisticsUpdater returns this), so every
 * statistics update call acts on this instance's data map and wrappers.
 */
public class SearchDataStatisticsComputationFunction extends SearchDataComputationDelegateFunction implements StatisticsComputationFunctionUpdater {
	private static final long serialVersionUID = -1267581826993192984L;

	/**
	 * A fallback source of the routing key in processEvent, read from the event only when neither
	 * a statistics column nor the group representative supplied one.
	 */
	protected static final SearchDataMetaQuery REPRESENTATIVE_META = new SearchDataMetaQuery(
			SearchConstants.getExtDataKey("Representative"));

	/**
	 * Unit names that a statistics key may carry as its time unit;
	 * initStatisticsDataStatisticsData and getCompareDesc compare them case-insensitively.
	 */
	public static final String SIMILIAR_BIGGER_UNIT = "similiarbiggerunit";
	public static final String SIMILIAR_UNIT = "similiarunit";
	public static final String BIGGER_UNIT = "biggerunit";
	
	/**
	 * The key of the current period; its data lives in currentData with function index -1, not in
	 * statisticsDataMap.
	 */
	public static final String CURRENT = "current";
	/**
	 * LAST and PREVIOUS are the unit actions that send a key to the window-stepping handlers.
	 */
	public static final String LAST = "last";
	public static final String PREVIOUS = "previous";
	public static final String UNIT = "unit";
	public static final String FIXED = "fixed";
	/**
	 * A key such as "range#1000-2000" gives an explicit start and end, parsed in
	 * initStatisticsDataStatisticsData.
	 */
	public static final String RANGE_PREFIX = "range#";
	
	/**
	 * These six unit names form the default content of allowedFixedTimeFrames.
	 */
	public static final String YEAR = "year";
	public static final String MONTH = "month";
	public static final String WEEK = "week";
	public static final String DAY = "day";
	public static final String HOUR = "hour";
	public static final String MINUTE = "minute";
	
	/**
	 * A clone of the delegate made in init; every over-time function gets its own clone of this
	 * one. While it is null no over-time function can be created, so no wrappers exist.
	 */
	protected transient SearchDataComputationFunction reuseFunction = null;
	/**
	 * One parsed column per statistics period key, at the same index; initStatisticsModel places
	 * these columns ahead of the delegate's columns.
	 */
	protected transient SearchComputationColumnInfo[] columns = null;
	/**
	 * Maps each statistics key to its window data. The current period is kept apart in
	 * currentData, so loops over this map never touch it.
	 */
	protected Map<String, SearchDataStatisticsData> statisticsDataMap = new HashMap<String, SearchDataStatisticsData>();
	/**
	 * Indexed by SearchDataStatisticsData.getFunctionIndex(), which is each key's position in
	 * statisticsPeriodsKeys; index -1 selects currentFunction instead.
	 */
	protected SearchDataStatisticsDataFunctionWrapper[] functions = null;
	protected SearchDataStatisticsDataFunctionWrapper currentFunction = null;
	protected SearchDataStatisticsData currentData;
	/**
	 * The order of these keys fixes the function index of each window and the order of statistics
	 * columns.
	 */
	protected String[] statisticsPeriodsKeys;
	
	/**
	 * Set by updateFromStatisticsFunctionSerialiaze and carried over on merges; once true,
	 * updateFromFunctionSerialiaze no longer restores the per-period state.
	 */
	protected transient boolean firstUpdateStatistics = false;
	/**
	 * -1 means not yet looked up, -2 means looked up with no statistics column found, and 0 or
	 * more is the column index; the lookup runs once per instance.
	 */
	protected transient int statisticsInputColumnIndex = -1;
	protected transient SearchDataMetaQuery statisticsInputKeyColumn = null;
	/**
	 * The start time of the last statistics read, passed back and forth with the updater info;
	 * updateFromFunctionSerialiaze compares it with window ends.
	 */
	protected transient long statisticsLastStartTime = -1;

	/**
	 * Set only by prepareUsingStatistics; it makes doFinal pass non-current values through
	 * getNoStatisticsData and lets serialized period state be dropped.
	 */
	protected transient boolean hasStatisticsData = false;

	protected transient boolean statisticsUpdateFirst = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.statistics.statisticsUpdateFirst", false);
	/**
	 * Only kept true when the delegate has an external function, as initLimitations checks; when
	 * true, non-current windows get total-only functions and no overflow end.
	 */
	protected transient boolean updateTotalOnly =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.statistics.updateTotalOnly", false);
	protected transient boolean updateReprestativeKeys = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.statistics.updateReprestativeKeys", true);
	/**
	 * Memory limit for total-only merging: only values above 0 turn on the size check in
	 * updateFromStatisticsFunctionSerialiaze, and 0 merges inner functions after every update.
	 */
	protected transient long maxMemorytoMerge = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.statistics.maxMemorytoMerge", -1);

	/**
	 * Time units that the last and previous keys may name directly, besides "unit"; read from
	 * configuration with the six unit names as the default.
	 */
	public transient Set<String> allowedFixedTimeFrames = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsStringSet("complexQuery.computation.timeframes.allowedFixedTimeFrames",
					new HashSet<String>(Arrays.<String>asList(YEAR, MONTH, WEEK, DAY, HOUR, MINUTE)));
	
	
	/**
	 * Auto keys in their configured order; initAutoStatisticsColumns checks them in this order and
	 * the first "last#" match that fits wins.
	 */
	protected transient String[] autoStatisticsPeriodsKeys;
	/**
	 * Maps each auto key, or a "custom#" interval, to a comma-separated list of statistics period
	 * keys.
	 */
	protected transient Map<String, String> autoStatisticsPeriodsKeysMap;
	/**
	 * An external step, applied to new over-time functions only when above 0.
	 */
	protected transient long externalStep = -1;

	/**
	 * When true, a "previous" window is aligned to the start of its unit, only one inner window is
	 * filled, and inner windows end at the original startTime.
	 */
	protected boolean isUsingFixedTimeFrame = false;
	
	/**
	 * Makes updateTimeFramesInfo publish time frames at most once per instance.
	 */
	protected transient AtomicBoolean timeFramesInitiliazed = new AtomicBoolean(false);
	
	/**
	 * Replaced from configuration by each filterInnerData call.
	 */
	protected transient StatisticsFilter statisticsFilter = null;

	public SearchDataStatisticsComputationFunction() {
		super();
	}

	public SearchComputationColumnInfo[] getColumns() {
		return this.columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

	public String[] getStatisticsPeriodsKeys() {
		return this.statisticsPeriodsKeys;
	}

	public void setStatisticsPeriodsKeys(String[] statisticsPeriodsKeys) {
		this.statisticsPeriodsKeys = statisticsPeriodsKeys;
	}

	public SearchDataStatisticsDataFunctionWrapper getCurrentFunction() {
		return currentFunction;
	}

	public void setCurrentFunction(SearchDataStatisticsDataFunctionWrapper currentFunction) {
		this.currentFunction = currentFunction;
	}

	public SearchDataStatisticsData getCurrentData() {
		return currentData;
	}

	public void setCurrentData(SearchDataStatisticsData currentData) {
		this.currentData = currentData;
	}

	/**
	 * Passes an empty event to the current function and to every period's over-time function, with
	 * no time check, so all of them see it.
	 */
	@Override
	public void processEmptyEvent(SearchDataComputationFunctionQuery query) throws Exception {
		if (currentFunction != null && currentFunction.hasFunction())
			currentFunction.getFunction().processEmptyEvent(query);
		if (statisticsDataMap != null) {
			for (SearchDataStatisticsData data : this.statisticsDataMap.values()) {
				SearchStatisticsOverTimeComputationFunction func = getOvertimeFunctionByData(data);
				if (func != null)
					func.processEmptyEvent(query);
			}
		}
	}
	
	/**
	 * True for monitor runs. Otherwise, when the configuration flag is on, it is true if the input
	 * model supports time frames or the request already has time frames.
	 */
	protected boolean isUseTimesOutOfRange() {
		SearchDataResult dataResult = getDataResult();
		if (dataResult == null)
			return false;
		SearchDataRequest request = dataResult.getRequest();
		if (request == null)
			return false;
		if (request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR)
			return true;
		if (Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.computation.anomaly.search.bridge.getDataOutOfRange", true)) {
			SearchResultDataModel inputModel = getInputModel();
			if (inputModel != null && inputModel.isSupportTimeFrames()) 
				return true;
			SearchDataTimeFramesInfo timeFrameInfo = request.getTimeFrameInfo();
			if (timeFrameInfo != null && timeFrameInfo.getTimeFrames() != null && !timeFrameInfo.getTimeFrames().isEmpty()) 
				return true;
		}
		return false;
	}

	/**
	 * Routes one event to the windows that its key selects. The key comes from the statistics
	 * column if there is one, else from the group representative, else from REPRESENTATIVE_META.
	 */
	@Override
	public void processEvent(SearchDataComputationFunctionQuery query) throws Exception {
		SearchDataModelEvent event = query.getEvent();
		if (event != null) {
			SearchDataModelMeta meta = event.getMeta();
			// Set to -2 before the scan so that an event model without a statistics column is not
			// scanned again on every event.
			if (statisticsInputColumnIndex == -1 && meta != null) {
				statisticsInputColumnIndex = -2;
				SearchDataMetaColumnInfo[] columns = meta.getColumns();
				if (ArrayUtils.isNotEmpty(columns)) {
					for (int i = 0; i < columns.length; i++) {
						if (columns[i] != null && columns[i].isStatisticsColumn()) {
							statisticsInputColumnIndex = i;
							statisticsInputKeyColumn = columns[i].getMetaQuery();
							break;
						}
					}
				}

			}
			String key = query.getGroupRepresentative() == null ? null : query.getGroupRepresentative().getAsString();
			// A statistics column takes over from the group representative; when its value is
			// missing or empty the event belongs to no window and is dropped.
			if (statisticsInputKeyColumn != null) {
				Object obj = event.getDataByMeta(statisticsInputKeyColumn);
				key = obj == null ? "" : obj.toString();
				if (key.length() == 0)
					return;
			}
			if (key == null) {
				Object obj = event.getDataByMeta(REPRESENTATIVE_META);
				if (obj != null)
					key = obj.toString();
			}
			GroupRepresentative groupRepresentative = query.getGroupRepresentative();
			if (key != null) {
				// A key such as "K^3" is split: "3" becomes a temporary time-frame representative
				// for the inner window and "K" selects the data. The check index > 0 leaves a key
				// that starts with "^" unsplit.
				int index = key.indexOf("^");
				if (index > 0) {
					// assume time represenatative
					query.setGroupRepresentative(new TimeFrameRepresentative(key.substring(index + 1)));
					key = key.substring(0, index);
				}
			}
			// The current period takes events that have no key or the key "current", in any case;
			// such events can also reach the map below.
			if (currentData != null && (key == null || key.equalsIgnoreCase(CURRENT))) {
				processEventWrapper(query, currentData);
			}
			if (this.statisticsDataMap != null) {
				// A key selects at most one window; with no key the event goes to every window,
				// and each window's time check decides.
				if (key != null) {
					SearchDataStatisticsData data = this.statisticsDataMap.get(key);
					if (data != null)
						processEventWrapper(query, data);
				} else {
					for (SearchDataStatisticsData data : this.statisticsDataMap.values()) {
						processEventWrapper(query, data);
					}
				}
			}
			// Puts back the representative that was replaced above, so callers see the query
			// unchanged.
			query.setGroupRepresentative(groupRepresentative);
		}
	}

	protected void processEventWrapper(SearchDataComputationFunctionQuery query, SearchDataStatisticsData data)
			throws Exception {
		processEvent(query, data);
	}

	/**
	 * Checks the event time against the window, using the query's current representative, before
	 * handing the event to that window's over-time function.
	 */
	public void processEvent(SearchDataComputationFunctionQuery query, SearchDataStatisticsData data) throws Exception {
		SearchDataModelEvent event = query.getEvent();
		if (event != null) {
			long time = event.getTime();
			if (inTimeRange(time, data, query.getGroupRepresentative())) {
				processEvent(query, data, getOvertimeFunctionByData(data));
			}
		}
	}

	/**
	 * Returns the merge cache function of the window's over-time function; a failure is logged and
	 * gives null, so doFinal then writes no rows for that window.
	 */
	protected SearchDataComputationFunction getFunctionByData(SearchDataStatisticsData data) {
		if (data == null)
			return null;
		SearchStatisticsOverTimeComputationFunction overTimeFunc = getOvertimeFunctionByData(data);
		if (overTimeFunc != null) {
			try {
				return overTimeFunc.getMergeCacheFunction();
			} catch (Exception e) {
				log.error("Failed to get merge cache function for statistics", e);
				return null;
			}
		}
		return null;
	}

	public SearchStatisticsOverTimeComputationFunction getOvertimeFunctionByData(SearchDataStatisticsData data) {
		if (data == null)
			return null;
		SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
		if (wrapper != null && wrapper.hasFunction())
			return wrapper.getFunction();
		return null;
	}

	public SearchDataStatisticsDataFunctionWrapper getOvertimeFunctionWrapperByData(SearchDataStatisticsData data) {
		return getFunctionByData0(data);
	}

	/**
	 * Function index -1 maps to currentFunction; an index past the end of functions, or functions
	 * being null, gives null.
	 */
	protected SearchDataStatisticsDataFunctionWrapper getFunctionByData0(SearchDataStatisticsData data) {
		if (data == null)
			return null;
		if (data.getFunctionIndex() == -1) {
			return currentFunction;
		} else if (functions != null && data.getFunctionIndex() < functions.length) {
			return functions[data.getFunctionIndex()];
		}

		return null;
	}

	/**
	 * Serializes a window as its wrapper object, which the wrapper branch of
	 * updateFromFunctionSerialiaze then receives.
	 */
	protected Serializable geSerialiazeFunctionByData(SearchDataStatisticsData data) {
		return getFunctionByData0(data);
	}

	/**
	 * For a window with inner windows, hands the event to each inner window whose time range holds
	 * it. Inner functions are matched by position, since createSearchStatisticsFunctionWrapper
	 * builds them in the same order as multiData.
	 */
	public void processEvent(SearchDataComputationFunctionQuery query, SearchDataStatisticsData data,
			SearchDataComputationFunction func) throws Exception {
		if (data == null || func == null)
			return;
		if (data.getMultiData() != null) {
			SearchDataStatisticsData[] multiData = data.getMultiData();
			int funcIndex = 0;
			SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			GroupRepresentative groupRepresentative = query.getGroupRepresentative();
			String key = query.getGroupRepresentative() == null ? null
					: query.getGroupRepresentative().getAsString();
			int keyIndex = -1;
			// A representative "2^x" limits delivery to inner window 2 and passes "x" on as the
			// representative; "2" alone clears the representative. With no representative keyIndex
			// stays -1 and every inner window is tried.
			if (StringUtil.isNotEmpty(key)) {
				int index = key.indexOf("^");
				if (index > 0) {
					// assume time represenatative
					String continuesKey = key.substring(index + 1);
					query.setGroupRepresentative(new TimeFrameRepresentative(continuesKey));
					key = key.substring(0, index);
				} else {
					query.setGroupRepresentative(null);
				}
				keyIndex = Integer.parseInt(key);
			}

			for (SearchDataStatisticsData multiDatum : multiData) {
				long time = query.getEvent().getTime();
				if (inTimeRange(time, multiDatum, query.getGroupRepresentative())) {
					if (keyIndex == -1 || keyIndex == funcIndex)
						processEvent(query, multiDatum, functions[funcIndex].getFunction());
				}
				// Counted for every inner window, including those whose time check fails, so
				// funcIndex stays equal to the inner window's position.
				funcIndex++;
			}
			query.setGroupRepresentative(groupRepresentative);
		} else {
			// A window with no inner windows hands the event straight to its function, since
			// processEvent(query, data) already checked its time range.
			func.processEvent(query);
		}
	}

	/**
	 * A null window never matches, so events for it are dropped.
	 */
	protected boolean inTimeRange(long time, SearchDataStatisticsData data, GroupRepresentative groupRepresentative) {
		if (data != null) {
			return data.inTimeRange(time, groupRepresentative);
		}
		return false;
	}

	protected boolean inTimeRange(long time, SearchDataStatisticsData data) {
		return inTimeRange(time, data, null);
	}

	/**
	 * The order matters: keys come first, columns are parsed from the keys, the model uses the
	 * columns, reuseFunction must exist before initStatisticsData clones it, and time frames are
	 * published from the finished data.
	 */
	@Override
	public void init() {
		super.init();
		initStatisticsKeys();
		initStatisticsColumns();
		initLimitations();
		initStatisticsModel();
		if (this.delegateFunction != null) {
			try {
				this.reuseFunction = (SearchDataComputationFunction) this.delegateFunction.clone();
			} catch (CloneNotSupportedException e) {
				log.error("Failed to clone delegate function " + this.delegateFunction, e);
				// If cloning fails the delegate itself is used as the template, and it is then
				// marked reusable too.
				this.reuseFunction = this.delegateFunction;
			}
			this.reuseFunction.setReusable(true);
		}
		initStatisticsData();

		updateTimeFramesInfo();

	}
	
	/**
	 * Publishes each window's start and end on the request as time frames. The once-only flag is
	 * set before the input-model checks, so if a check stops the first call, later calls do not
	 * try again.
	 */
	protected void updateTimeFramesInfo() {
		if (dataResult == null || MapUtils.isEmpty(statisticsDataMap)) 
			return;
		if (timeFramesInitiliazed.getAndSet(true))
			return;
		if (getInputModel() == null) 
			return;
		if (!getInputModel().isSupportTimeFrames()) 
			return;
		SearchDataRequest request = dataResult.getRequest();
		if (request == null)
			return;
		Collection<SearchDataTimeFrame> searchDataTimeFrames = new ArrayList<SearchDataTimeFrame>();
		for (SearchDataStatisticsData statisticsData : statisticsDataMap.values()) {
			if (statisticsData == null)
				continue;
			SearchDataStatisticsData[] multiData = statisticsData.getMultiData();
			// A window without inner windows gives one frame, keyed by its representative if it
			// has one.
			if (ArrayUtils.isEmpty(multiData)) {
				long startTime = statisticsData.getResultStartTime();
				long endTime = statisticsData.getResultEndTime();
				SearchDataTimeFrame timeFrame = new SearchDataTimeFrame(startTime, endTime, endTime - startTime);
				if (statisticsData.getGroupRepresentative() != null)
					timeFrame.setKey(statisticsData.getGroupRepresentative().getAsString());
				searchDataTimeFrames.add(timeFrame);
				continue;
			}
			// Each inner window gives its own frame keyed "parent^inner", for example "K^0",
			// "K^1"; processEvent splits keys of this form back apart.
			for (SearchDataStatisticsData multiDatum : multiData) {
				if (multiDatum == null)
					continue;
				long startTime = multiDatum.getResultStartTime();
				long endTime = multiDatum.getResultEndTime();
				SearchDataTimeFrame timeFrame = new SearchDataTimeFrame(startTime, endTime, endTime - startTime);
				if (statisticsData.getGroupRepresentative() != null) {
					String key = statisticsData.getGroupRepresentative().getAsString();
					if (multiDatum.getGroupRepresentative() != null)
						key = key + "^" + multiDatum.getGroupRepresentative().getAsString();
					timeFrame.setKey(key);
				}
				searchDataTimeFrames.add(timeFrame);
			}
		}
		addCurrentTimeFrame(searchDataTimeFrames);
		SearchDataTimeFramesInfo timeFrameInfo = new SearchDataTimeFramesInfo(searchDataTimeFrames, false, true);
		// When the request already has time frames and merging is enabled in configuration, the
		// new frames are crossed with them before they replace them.
		if (request.getTimeFrameInfo() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.statistics.mergeTimeFramesInfo", true))
			mergeTimeFramesRequest(timeFrameInfo, request.getTimeFrameInfo());
		request.setTimeFrameInfo(timeFrameInfo);
	}
	
	/**
	 * Crosses each new frame with each previous frame that has a key. A previous key of "current"
	 * keeps a clone of the new frame; any other key builds a window from that key over the new
	 * frame. For example, 2 new and 3 previous frames, 2 of them keyed, give 4 frames.
	 */
	protected void  mergeTimeFramesRequest(SearchDataTimeFramesInfo timeFrameInfoNew,SearchDataTimeFramesInfo timeFrameInfoPrev){
		List<SearchDataTimeFrame> timeFrames= new ArrayList<SearchDataTimeFrame>();
		Collection<SearchDataTimeFrame> newTimeIntervals = timeFrameInfoNew.getTimeFrames();
		Collection<SearchDataTimeFrame> prevTimeFrames = timeFrameInfoPrev.getTimeFrames();
		for (SearchDataTimeFrame newTimeInterval : newTimeIntervals) {
			for (SearchDataTimeFrame prevTimeInterval : prevTimeFrames) {
				if(prevTimeInterval.getKey()!=null){
					SearchDataTimeFrame currTimeInterval= newTimeInterval.clone();
					if(prevTimeInterval.getKey().equalsIgnoreCase(CURRENT)){
						timeFrames.add(currTimeInterval);
					}else{
						SearchDataStatisticsData data = createDefaultSearchDataStatisticsData();
						data.setStatisticsKey(prevTimeInterval.getKey());
						initSearchDataStatisticsData(data, currTimeInterval);
						currTimeInterval=convertStatisticDataToTimeFrame(data, currTimeInterval);
						timeFrames.add(currTimeInterval);	
					}
					// The frame is already in the list, so setting its key here changes the list
					// entry; the key becomes "newKey^prevKey", or just prevKey when the new frame
					// has no key.
					if(newTimeInterval.getKey()!=null){
						currTimeInterval.setKey(newTimeInterval.getKey()+"^"+prevTimeInterval.getKey());						
					}else{
						currTimeInterval.setKey(prevTimeInterval.getKey());
					}
				}
			}
		}
		// If no previous frame had a key, the new frames are kept as they are.
		if(!timeFrames.isEmpty()){
			timeFrameInfoNew.setTimeFrames(timeFrames);	
		}
	}
	
	/**
	 * Builds a frame from the window's computed start and end, with the source frame's start as a
	 * fourth argument, and copies the source frame's key.
	 */
	protected SearchDataTimeFrame convertStatisticDataToTimeFrame(SearchDataStatisticsData currStatisticData,
																  SearchDataTimeFrame currTimeInterval) {
		SearchDataTimeFrame searchDataTimeFrame = new SearchDataTimeFrame(currStatisticData.getResultStartTime(),
				currStatisticData.getResultEndTime(), currStatisticData.getResultEndTime() - currStatisticData.getResultStartTime(), currTimeInterval.getStartTime());
		searchDataTimeFrame.setKey(currTimeInterval.getKey());
		return searchDataTimeFrame;
	}
	
	/**
	 * Adds frames with no key: one per non-null inner window, or one for the window itself when it
	 * has no inner windows.
	 */
	protected void addDataTimeFrame(SearchDataStatisticsData statisticsData,
			Collection<SearchDataTimeFrame> searchDataTimeFrames) {
		SearchDataStatisticsData[] multiData = statisticsData.getMultiData();
		if (multiData != null) {
			for (SearchDataStatisticsData multiDatum : multiData) {
				if (multiDatum != null) {
					long startTime = multiDatum.getResultStartTime();
					long endTime = multiDatum.getResultEndTime();
					SearchDataTimeFrame timeFrame = new SearchDataTimeFrame(startTime, endTime, endTime - startTime);
					searchDataTimeFrames.add(timeFrame);
				}
			}
		} else {
			long startTime = statisticsData.getResultStartTime();
			long endTime = statisticsData.getResultEndTime();
			SearchDataTimeFrame timeFrame = new SearchDataTimeFrame(startTime, endTime, endTime - startTime);
			searchDataTimeFrames.add(timeFrame);
		}
	}

	/**
	 * Returns false when there is no current data, otherwise the result of the collection's add.
	 */
	protected boolean addCurrentTimeFrame(Collection<SearchDataTimeFrame> searchDataTimeFrames) {
		if (currentData != null) {
			long startTime = currentData.getResultStartTime();
			long endTime = currentData.getResultEndTime();
			SearchDataTimeFrame timeFrame = new SearchDataTimeFrame(startTime, endTime, endTime - startTime);
			if (currentData.getGroupRepresentative() != null)
				timeFrame.setKey(currentData.getGroupRepresentative().getAsString());
			return searchDataTimeFrames.add(timeFrame);
		}
		return false;
	}

	/**
	 * Explicit statistics period keys take priority; auto selection runs only when none were set.
	 */
	protected void initStatisticsKeys() {
		if (this.statisticsPeriodsKeys == null)
			initAutoStatisticsColumns();
	}
	
	/**
	 * Parsing happens once; a key that fails to parse is logged and its column stays in place
	 * unparsed, so column indices still match key indices.
	 */
	protected void initStatisticsColumns() {
		if (columns != null)
			return;
		if (this.statisticsPeriodsKeys != null) {
			columns = new SearchComputationColumnInfo[this.statisticsPeriodsKeys.length];
			for (int i = 0; i < this.statisticsPeriodsKeys.length; i++) {
				columns[i] = new SearchComputationColumnInfo();
				try {
					columns[i].parseColumnInfo(this.statisticsPeriodsKeys[i], null);
				} catch (Exception e) {
					log.error("Failed to parse column key " + this.statisticsPeriodsKeys[i], e);
				}
			}
		} else {
			columns = new SearchComputationColumnInfo[0];
		}
	}
	
	/**
	 * Chooses statistics period keys from the auto map, first by the request's interval and then
	 * by the length of the result's time range.
	 */
	protected void initAutoStatisticsColumns() {
		if (ArrayUtils.isEmpty(autoStatisticsPeriodsKeys))
			return;
		// Set to empty before the request checks, so that later init steps see a non-null array
		// even when no keys are chosen.
		statisticsPeriodsKeys = new String[0];
		if (dataResult == null || this.getDataResult().getRequest() == null)
			return;
		String interval = getFixedInterval();
		String result = null;

		if (StringUtil.isNotEmpty(interval)) {
			// Looks up "custom#<interval>" first, then the same key with the "fixed#" prefix
			// removed, so "fixed#a-b" can also match "custom#a-b".
			result = autoStatisticsPeriodsKeysMap.get("custom#" + interval);
			if (result == null && interval.startsWith("fixed#"))
				result = autoStatisticsPeriodsKeysMap.get("custom#" + interval.substring("fixed#".length()));
		}
		
		if (StringUtil.isEmpty(result)) {
			SearchDataTimeFrame startEndTimes = getResultStartEndTime();
			long startTime = startEndTimes == null ? -1L : startEndTimes.getStartTime();
			long endTime = startEndTimes == null ? -1L : startEndTimes.getEndTime();
			if (startTime > 0) {
				// Both ends are rounded down to a multiple of 300000; for example, 1000123 becomes
				// 1000123 - 100123 = 900000.
				startTime = startTime - startTime % 300000;
				endTime = endTime - endTime % 300000;
				long diff = endTime - startTime;
				for (String autoStatisticsPeriodsKey : this.autoStatisticsPeriodsKeys) {
					// "last#other" is a fallback taken only if nothing matched yet; the loop goes
					// on, so a later fitting "last#" key still replaces it.
					if (autoStatisticsPeriodsKey.equalsIgnoreCase("last#other")) {
						if (StringUtil.isEmpty(result)) {
							String tmp = this.autoStatisticsPeriodsKeysMap.get(autoStatisticsPeriodsKey);
							if (tmp != null)
								result = tmp;
						}
						continue;
					}
					if (autoStatisticsPeriodsKey.startsWith("last#")) {
						SearchDataStatisticsHelper.TimeFrameInfo timeFrameInfo = SearchDataStatisticsHelper
								.getTimeFrameInfo(autoStatisticsPeriodsKey);
						if (timeFrameInfo != null && timeFrameInfo.timeUnit != null
								&& timeFrameInfo.timeUnit.length() > 0) {
							long period = DateUtil.getGadgetStepByRange(timeFrameInfo.timeUnit);
							if (period > 0) {
								period = period * timeFrameInfo.timeAmount;
								// The first "last#" key whose span (unit step times amount) is
								// longer than the result's range wins and ends the search, so
								// shorter spans should be listed first.
								if (diff < period) {
									String tmp = this.autoStatisticsPeriodsKeysMap.get(autoStatisticsPeriodsKey);
									if (tmp != null)
										result = tmp;
									break;
								}
							}
						}
						continue;
					}
				}
			}
		}

		if (StringUtil.isNotEmpty(result)) {
			// The chosen value is a comma-separated list; each part becomes one statistics period
			// key.
			statisticsPeriodsKeys = result.split(",");
		}
	}
	
	/**
	 * Turns total-only updates off when the delegate has no external function.
	 */
	protected void initLimitations() {
		if (updateTotalOnly && (this.delegateFunction == null || this.delegateFunction.getExternalFunction() == null)) {
			updateTotalOnly = false;
		}
	}

	/**
	 * The current data is created first and sets currentFunction through index -1. The functions
	 * array must exist before the loop so that each window's wrapper can be stored at its index.
	 */
	protected void initStatisticsData() {
		currentData = createCurrentSearchDataStatisticsData();
		if (this.statisticsPeriodsKeys != null) {
			functions = new SearchDataStatisticsDataFunctionWrapper[this.statisticsPeriodsKeys.length];
			for (int i = 0; i < this.statisticsPeriodsKeys.length; i++) {
				SearchDataStatisticsData data = createSearchDataStatisticsData(this.statisticsPeriodsKeys[i], i);
				// The window is stored under its own key, which equals the period key; it is
				// stored even when no wrapper could be made for it.
				if (data != null)
					this.statisticsDataMap.put(data.getStatisticsKey(), data);
			}
		} else {
			functions = new SearchDataStatisticsDataFunctionWrapper[0];
		}
	}

	protected SearchDataStatisticsData createCurrentSearchDataStatisticsData() {
		return createSearchDataStatisticsData(CURRENT, -1);
	}

	protected SearchDataStatisticsData createSearchDataStatisticsData(String key, int index) {
		return createSearchDataStatisticsData(key, index, null);
	}

	/**
	 * Creates the window, computes its times (which may add inner windows), then builds its
	 * wrapper and stores it in currentFunction or functions by index; a null wrapper is not
	 * stored.
	 */
	protected SearchDataStatisticsData createSearchDataStatisticsData(String key, int index, SearchDataTimeFrame startEndTimes) {
		SearchDataStatisticsData data = createDefaultSearchDataStatisticsData();
		data.setStatisticsKey(key);
		data.setFunctionIndex(index);
		initSearchDataStatisticsData(data, startEndTimes);
		SearchDataStatisticsDataFunctionWrapper overTimeFunc = createSearchStatisticsFunctionWrapper(data);
		if (overTimeFunc != null) {
			if (index == -1) {
				this.currentFunction = overTimeFunc;
			} else if (functions != null && index < functions.length) {
				functions[index] = overTimeFunc;
			}
		}
		return data;

	}

	/**
	 * Builds the wrapper recursively. A window with inner windows gets one child wrapper per inner
	 * window in the same order, plus a main function that may be null. A plain window gets null
	 * back when no over-time function could be made.
	 */
	protected SearchDataStatisticsDataFunctionWrapper createSearchStatisticsFunctionWrapper(
			SearchDataStatisticsData data) {
		SearchDataStatisticsDataFunctionWrapper wrapper = new SearchDataStatisticsDataFunctionWrapper();
		if (data.getMultiData() != null) {
			SearchDataStatisticsData[] multiData = data.getMultiData();
			SearchDataStatisticsDataFunctionWrapper[] funcs = new SearchDataStatisticsDataFunctionWrapper[multiData.length];
			for (int i = 0; i < multiData.length; i++) {
				funcs[i] = createSearchStatisticsFunctionWrapper(multiData[i]);
			}
			wrapper.setMainFunction(createMainSearchStatisticsOverTimeComputationFunction(data));
			wrapper.setFunctions(funcs);
		} else {
			SearchStatisticsOverTimeComputationFunction func = createSearchStatisticsOverTimeComputationFunction(data);
			if (func == null)
				return null;
			wrapper.setMainFunction(func);
		}

		return wrapper;
	}

	/**
	 * Hook: when true, the main function of a window with inner windows has its column functions
	 * replaced by statistics column functions.
	 */
	protected boolean isMainOvertimeReplaceFunction() {
		return true;
	}

	/**
	 * Walks down the delegate chain to the first column or multi-column function and replaces it,
	 * through its parent, with statistics column functions. When no such function is found null is
	 * returned, so finalizing uses the path with no main function.
	 */
	protected SearchStatisticsOverTimeComputationFunction createMainSearchStatisticsOverTimeComputationFunction(
			SearchDataStatisticsData data) {
		SearchStatisticsOverTimeComputationFunction overTime = createSearchStatisticsOverTimeComputationFunction(data);
		if (!isMainOvertimeReplaceFunction()) {
			return overTime;
		}

		boolean findFunction = false;
		if (overTime != null) {
			SearchDataComputationFunction currFunc = overTime;
			SearchDataComputationFunction delegateFunction = currFunc.getDelegateFunction();
			while (delegateFunction != null) {
				if (delegateFunction instanceof SearchDataComputationColumnFunction) {
					SearchDataComputationFunction statistcsColumn = createStatisticsColumnFunction(data,
							delegateFunction);
					currFunc.setDelegateFunction(statistcsColumn);
					findFunction = true;
					break;
				}
				if (delegateFunction instanceof SearchDataComputationMultiColumnFunction) {
					SearchDataComputationMultiColumnFunction multiColumnsFunc = (SearchDataComputationMultiColumnFunction) delegateFunction;
					SearchDataComputationFunction[] functions = multiColumnsFunc.getFunctions();
					if (functions != null && functions.length > 0) {
						SearchDataComputationFunction[] newFunctions = new SearchDataComputationFunction[functions.length];
						for (int i = 0; i < functions.length; i++) {
							if (functions[i] instanceof SearchDataComputationColumnFunction) {
								newFunctions[i] = createStatisticsColumnFunction(data, functions[i]);
							} else {
								newFunctions[i] = functions[i];
							}
						}

						multiColumnsFunc.setFunctions(newFunctions);
					}
					findFunction = true;
					break;
				}

				currFunc = delegateFunction;
				delegateFunction = delegateFunction.getDelegateFunction();
			}
		}

		if (!findFunction) {
			return null;
		}

		return overTime;
	}

	/**
	 * Picks the merge function from the window's merge type: "max" or "min" in any case; anything
	 * else, including null, gives an average. It is then updated with the original column function
	 * and initialized.
	 */
	protected SearchDataComputationFunction createStatisticsColumnFunction(SearchDataStatisticsData data,
			SearchDataComputationFunction func) {
		SearchDataComputationStatisticsColumnFunction result = new SearchDataComputationStatisticsColumnFunction();
		String type = data.getMergeType();
		if (type == null)
			type = "";

		SearchDataComputationFunction delegateFunc = null;

		if (type.equalsIgnoreCase("max")) {
			delegateFunc = new SearchDataComputationMaxFunction();
		} else if (type.equalsIgnoreCase("min")) {
			delegateFunc = new SearchDataComputationMinFunction();
		}

		if (delegateFunc == null)
			delegateFunc = new SearchDataComputationAvgFunction();
		result.setDelegateFunction(delegateFunc);
		result.updateWithExternalFunction(func);
		result.init();
		return result;
	}

	/**
	 * Each call clones reuseFunction into a new over-time function, so windows never share state.
	 * Windows with index 0 or more are limited to their start, end and overflow end; the current
	 * window stays open and may overflow. A failed clone gives null.
	 */
	protected SearchStatisticsOverTimeComputationFunction createSearchStatisticsOverTimeComputationFunction(
			SearchDataStatisticsData data) {
		int index = data.getFunctionIndex();
		if (reuseFunction != null) {
			try {
				SearchDataComputationFunction func = (SearchDataComputationFunction) this.reuseFunction.clone();
				SearchStatisticsOverTimeComputationFunction overTimeFunc = new SearchStatisticsOverTimeComputationFunction();
				overTimeFunc.setDelegateFunction(func);
				overTimeFunc.setDataResult(getDataResult());
				long externalStep = getExternalStep();
				if (externalStep > 0)
					overTimeFunc.setExternalStep(externalStep);
				overTimeFunc.initCache();
				if (index >= 0) {
					overTimeFunc.setOvertimeStartTime(data.getResultStartTime());
					overTimeFunc.setOvertimeEndTime(data.getResultEndTime());
					overTimeFunc.setOverFlowEndTime(data.getResultOverflowEndTime());
				} else {
					if (isNeedToUdateCurrentOvertimeTimeFrame()) {
						overTimeFunc.setOvertimeStartTime(data.getResultStartTime());
						overTimeFunc.setOvertimeEndTime(data.getResultEndTime());
					}
					overTimeFunc.setAllowOverFlow(true);
				}
				overTimeFunc.setUpdateTotalOnly(isUpdateOverTimeTotalOnly(data));
				return overTimeFunc;
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Total-only updates apply only when the flag is on and the key is not exactly "current"; a
	 * null key counts as not current.
	 */
	protected boolean isUpdateOverTimeTotalOnly(SearchDataStatisticsData data) {
		if (data == null)
			return false;
		return updateTotalOnly && (data.getStatisticsKey() == null || !data.getStatisticsKey().equals(CURRENT));
	}

	protected boolean isNeedToUdateCurrentOvertimeTimeFrame() {
		return false;
	}

	protected long getExternalStep() {
		return this.externalStep;
	}

	public void setExternalStep(long externalStep) {
		this.externalStep = externalStep;
	}

	/**
	 * Returns the request's fixed interval cut to the text after its last underscore, so "x_y"
	 * gives "y". Without one it builds "fixed#start-end" from the request times, or from the
	 * result times when both request times are 0 or less, as in "fixed#1000-5000".
	 */
	protected String getFixedInterval() {
		SearchDataResult dataResult = getDataResult();
		if (dataResult == null)
			return null;
		SearchDataRequest request = dataResult.getRequest();
		if (request == null)
			return null;
		String interval = request.getFixedInterval();
		if (StringUtil.isEmpty(interval)) {
			// a search over all data has no times of its own: the times of its result
			if (request.getStartTime() <= 0 && request.getEndTime() <= 0)
				interval = "fixed#" + dataResult.getResultStartTime() + "-" + dataResult.getResultEndTime();
			else
				interval = "fixed#" + request.getStartTime() + "-" + request.getEndTime();
		} else {
			int index = interval.lastIndexOf("_");
			if (index >= 0)
				interval = interval.substring(index + 1);
		}
		return interval;
	}

	/**
	 * Uses the result's start and end, and the request step, or the result's step when the request
	 * step is -1.
	 */
	protected SearchDataTimeFrame getResultStartEndTime() {
		if (getDataResult() == null)
			return null;
		long startTime = getDataResult().getResultStartTime();
		long endTime = getDataResult().getResultEndTime();
		long step = getDataResult().getRequest().getStep();
		if (step == -1)
			step = getDataResult().getResultStep();
		return new SearchDataTimeFrame(startTime, endTime, step);
	}

	/**
	 * This hook and the two below default to false, which leaves timeFrameInfo.timeAmount as it
	 * was parsed from the key.
	 */
	protected boolean isCompleteUnitsToTimeFrame() {
		return false;
	}

	protected boolean isCompleteUnitsToTimeFrameBiggerOnly() {
		return false;
	}

	protected boolean isCompleteUnitsBeforeDataStart() {
		return false;
	}

	/**
	 * A window with an empty key gets no times. With no frame given, the result's times are used,
	 * and a missing result or request leaves the window without times.
	 */
	protected void initSearchDataStatisticsData(SearchDataStatisticsData data, SearchDataTimeFrame startEndTimes) {
		if (StringUtil.isEmpty(data.getStatisticsKey()))
			return;
		if(startEndTimes==null){
			if (getDataResult() == null || getDataResult().getRequest() == null)
				return;
			startEndTimes=getResultStartEndTime();			
		}
		initStatisticsDataStatisticsData( data, startEndTimes);
	}

	/**
	 * Sets the window's key as its representative only when the update flag is on, the window has
	 * none yet and the key is not empty.
	 */
	protected void updateGroupRepresentative(SearchDataStatisticsData statisticsData, String key) {
		if (isUpdateGroupRepresntative() && statisticsData.getGroupRepresentative() == null && StringUtil.isNotEmpty(key))
			statisticsData.setGroupRepresentative(new TimeFrameRepresentative(key));
	}

	protected boolean isUpdateGroupRepresntative() {
		return updateReprestativeKeys;
	}

	/**
	 * Works out a window's start, end, description and inner windows from its key, measured
	 * against the base interval from getFixedInterval.
	 */
	protected void initStatisticsDataStatisticsData(SearchDataStatisticsData data, SearchDataTimeFrame startEndTimes) {

		SearchDataRequest request = getDataResult().getRequest();
		String key = data.getStatisticsKey();
		updateGroupRepresentative(data, key);

		long startTime = startEndTimes == null ? -1L : startEndTimes.getStartTime();
		long endTime = startEndTimes == null ? -1L : startEndTimes.getEndTime();
		long step = startEndTimes == null ? -1L : startEndTimes.getStep();
		String interval = getFixedInterval();
		// For "range#1000-2000" the start is 1000, the end 2000 and the interval "custom". If
		// parsing fails it is logged and the frame times and the request interval are kept.
		if (key.startsWith(RANGE_PREFIX)) {
			try {
				String[] startEndTimesAsStr = key.substring(RANGE_PREFIX.length()).split("-");
				startTime = Long.parseLong(startEndTimesAsStr[0]);
				endTime = Long.parseLong(startEndTimesAsStr[1]);
				interval = "custom";
			} catch (Exception e) {
				log.error("Could not parse range time frame for statistics data", e);
			}
		}
		if ("custom".equals(interval))
			interval = RANGE_PREFIX + startTime + "-" + (endTime + 1);
		SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo = SearchDataStatisticsHelper
				.getTimeFrameInfo(interval);
		// An interval with a unit action but no type is prefixed with that action, and the action
		// is used as its type.
		if (fixedTimeFrameInfo != null && fixedTimeFrameInfo.type == null && fixedTimeFrameInfo.unitAction != null) {
			interval = fixedTimeFrameInfo.unitAction + "#" + interval;
			fixedTimeFrameInfo.type = fixedTimeFrameInfo.unitAction;
		}
		if (key.equalsIgnoreCase(CURRENT)) {
			handleCurrent(data, request, startTime, endTime, interval, fixedTimeFrameInfo);
		} else if (fixedTimeFrameInfo != null) {
			SearchDataStatisticsHelper.TimeFrameInfo timeFrameInfo = SearchDataStatisticsHelper.getTimeFrameInfo(key);
			if (timeFrameInfo != null) {
				if (timeFrameInfo.unitAction != null) {
					String timeUnit = timeFrameInfo.timeUnit;
					boolean isLast = timeFrameInfo.unitAction.equalsIgnoreCase(LAST);
					boolean isPrev = timeFrameInfo.unitAction.equalsIgnoreCase(PREVIOUS);
					// For "previous" with fixed time frames, both ends move back by the same delta
					// to the start of the unit: a start 50 past its unit boundary moves back by
					// 50, and the end does too.
					if (isPrev && isUsingFixedTimeFrame()) {
						long startTimeByStep = DateUtil.getStartTimeByStep(startTime,
								DateUtil.convertTimeframeDescToMilli(timeUnit));
						long delta = startTime - startTimeByStep;
						startTime -= delta;
						endTime -= delta;
					}

					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(startTime);

					if (isLast || isPrev) {
						// "unit" or an allowed unit name steps back whole base intervals. The two
						// "similar" names and "bigger" step by a larger unit. Other unit names
						// leave the window without times.
						if (timeUnit.equalsIgnoreCase(UNIT) || (allowedFixedTimeFrames != null && allowedFixedTimeFrames.contains(timeUnit))) {
							handleLastOrPrevUnit(data, startTime, endTime, fixedTimeFrameInfo, timeFrameInfo, cal);
						} else {
							if (timeUnit.equalsIgnoreCase(SIMILIAR_UNIT)
									|| timeUnit.equalsIgnoreCase(SIMILIAR_BIGGER_UNIT)) {
								handleSimilarUnit(data, key, startTime, endTime, fixedTimeFrameInfo, timeFrameInfo,
										cal);
							} else if (timeUnit.equalsIgnoreCase(BIGGER_UNIT)) {
								handleBiggerUnit(data, key, startTime, endTime, fixedTimeFrameInfo, timeFrameInfo, cal);
							}
						}
					}

				} else if (timeFrameInfo.type.equalsIgnoreCase(FIXED)) {
					handleFixed(data, startTime, endTime, interval, fixedTimeFrameInfo);
				}
			}

		}

		// Runs for every key, the current one included, even when no branch above set any times.
		handleOverflow(data, step);

	}

	/**
	 * Stores the interval as the frame key together with the times; the display text is set only
	 * when the base interval parsed and DateUtil gives text for it.
	 */
	protected void updateDateWithTimeRelatedInfo(SearchDataStatisticsData data, long startTime, long endTime,
			String interval, SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo) {
		data.setTimeFrameKey(interval);
		data.setResultStartTime(startTime);
		data.setResultEndTime(endTime);
		if (fixedTimeFrameInfo != null) {
			String desc = DateUtil.getTimeFrameKeyDisplayText(interval);
			if (desc != null)
				data.setDescription(desc);
		}
	}

	/**
	 * With no request the current window gets no times or description.
	 */
	protected void handleCurrent(SearchDataStatisticsData data, SearchDataRequest request, long startTime, long endTime,
			String interval, SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo) {
		if (request == null)
			return;
		updateDateWithTimeRelatedInfo(data, startTime, endTime, interval, fixedTimeFrameInfo);

	}

	/**
	 * Steps back from startTime one base interval at a time, timeAmount times. With more than one
	 * step each step becomes an inner window; with one step the window itself moves back.
	 */
	protected void handleLastOrPrevUnit(SearchDataStatisticsData data, long startTime, long endTime,
			SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo,
			SearchDataStatisticsHelper.TimeFrameInfo timeFrameInfo, Calendar cal) {
		// An amount of zero or less gives no window times at all.
		if (timeFrameInfo.timeAmount <= 0)
			return;
		if (isCompleteUnitsToTimeFrame() && getDataResult() != null && getDataResult().getResultStartTime() > 0) {
			int amounts = DateUtil.getGadgetCalendarTimeAmounts(fixedTimeFrameInfo.timeUnit,
					fixedTimeFrameInfo.timeAmount * -1, cal, getDataResult().getResultStartTime());
			if (amounts > 0) {
				if (isCompleteUnitsBeforeDataStart()) {
					timeFrameInfo.timeAmount = amounts + timeFrameInfo.timeAmount;
				} else if (isCompleteUnitsToTimeFrameBiggerOnly()) {
					if (amounts > timeFrameInfo.timeAmount)
						timeFrameInfo.timeAmount = amounts;
				} else {
					timeFrameInfo.timeAmount = amounts;
				}
			}
			// cal is reset to startTime before stepping, so stepping always begins at the window
			// start whatever the amount lookup did to it.
			cal.setTimeInMillis(startTime);
		}

		SearchDataStatisticsData[] innersData = timeFrameInfo.timeAmount > 1
				? new SearchDataStatisticsData[timeFrameInfo.timeAmount] : null;
		long minTime = -1L;
		long maxTime = -1L;
		// A search over all data steps back by its result's own span (in seconds), so the span
		// before it ends where the result begins.
		SearchDataRequest request = getDataResult() == null ? null : getDataResult().getRequest();
		// A search over all data has no interval of its own, so each step goes back by its own
		// span in seconds: a span of 3600000 gives -3600 seconds.
		boolean overAllData = request != null && StringUtil.isEmpty(request.getFixedInterval())
				&& request.getStartTime() <= 0 && request.getEndTime() <= 0;
		for (int i = 0; i < timeFrameInfo.timeAmount; i++) {
			Calendar currCal = overAllData ? DateUtil.getGadgetCalendar("sec", (int) ((startTime - endTime) / 1000), cal)
					: DateUtil.getGadgetCalendar(fixedTimeFrameInfo.timeUnit, fixedTimeFrameInfo.timeAmount * -1, cal);
			if (currCal != null) {
				cal = currCal;
			}
			// With a single window, a failed step stops the loop; with inner windows an empty
			// inner entry is still stored for that slot.
			if (innersData == null && currCal == null)
				break;
			if (innersData != null) {
				SearchDataStatisticsData innerData = createDefaultSearchDataStatisticsData();

				if (currCal != null) {
					long time = cal.getTimeInMillis();
					innerData.setResultStartTime(time);
					// Each inner window has the length of the original span: a step to time t
					// gives t to t + (endTime - startTime), unless fixed time frames are used.
					innerData.setResultEndTime(calculateResultEndTimeForLastOrPrev(startTime, endTime, time));
					if (minTime == -1L || minTime > time)
						minTime = time;
					if (maxTime == -1L || maxTime < innerData.getResultEndTime())
						maxTime = innerData.getResultEndTime();
					updateBasicInnerData(data, innerData);
				}
				innersData[i] = innerData;
			}
			// With fixed time frames only the first step is taken.
			if (isUsingFixedTimeFrame())
				break;
		}
		if (cal != null) {
			// When there are inner windows the outer window spans from the earliest inner start to
			// the latest inner end; otherwise it covers the last step.
			if (minTime != -1L && maxTime != -1L) {
				data.setResultStartTime(minTime);
				data.setResultEndTime(maxTime);
			} else {
				long time = cal.getTimeInMillis();
				data.setResultStartTime(time);
				data.setResultEndTime(calculateResultEndTimeForLastOrPrev(startTime, endTime, time));
			}
			// Builds a key such as "previous#previous3U" for the action previous, 3 steps and a
			// base interval of 1 unit U.
			data.setTimeFrameKey(
					timeFrameInfo.unitAction + "#" + timeFrameInfo.unitAction + timeFrameInfo.timeAmount * fixedTimeFrameInfo.timeAmount + fixedTimeFrameInfo.timeUnit);
			String desc = getCompareDesc(data, fixedTimeFrameInfo, timeFrameInfo);
			// When getCompareDesc gives nothing, a default text is used, with "Over" when there
			// are two or more inner windows.
			if (desc == null || desc.length() == 0) {
				desc = "The Previous " + timeFrameInfo.timeAmount * fixedTimeFrameInfo.timeAmount + " "
						+ fixedTimeFrameInfo.timeUnit;
				if (innersData != null && innersData.length > 1)
					desc = "Over Previous " + timeFrameInfo.timeAmount * fixedTimeFrameInfo.timeAmount + " "
							+ fixedTimeFrameInfo.timeUnit;
			}
			data.setDescription(desc);

		}
		// A fixed time frame fills only the first inner slot, so the array is cut to that slot.
		if (innersData != null && isUsingFixedTimeFrame())
			innersData = Arrays.copyOf(innersData, 1);
		updateWithInnerData(data, innersData);

	}

	/**
	 * With fixed time frames an inner window ends at the original startTime, so it reaches up to
	 * the current window; otherwise it keeps the original span.
	 */
	protected long calculateResultEndTimeForLastOrPrev(long startTime, long endTime, long time) {
		if (isUsingFixedTimeFrame())
			return startTime;
		return time + (endTime - startTime);
	}

	/**
	 * Attaches the inner windows (null makes a plain window). With the representative flag on,
	 * each inner window gets the key "K^i", the representative "i" and the parent's frame key and
	 * description, which is the form that processEvent later parses.
	 */
	protected void updateWithInnerData(SearchDataStatisticsData data, SearchDataStatisticsData[] innersData) {
		data.setMultiData(innersData);
		if (isUpdateGroupRepresntative() && innersData != null) {
			for (int i = 0; i < innersData.length; i++) {
				innersData[i].setTimeFrameKey(data.getTimeFrameKey());
				innersData[i].setStatisticsKey(data.getStatisticsKey() + "^" + String.valueOf(i));
				innersData[i].setDescription(data.getDescription());
				innersData[i].setGroupRepresentative(new TimeFrameRepresentative(String.valueOf(i)));
			}
		}
	}

	/**
	 * Runs the configured filter over the inner windows, wrapped in a holder window, with the
	 * current window for reference. When the filter returns statistics data the inner array is
	 * read back from the holder; otherwise the input array is kept.
	 */
	protected SearchDataStatisticsData[] filterInnerData(SearchDataStatisticsData[] innersData) {
		if (innersData != null && innersData.length > 0 &&
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.anomaly.statisticsKeys.monitor.filter.enabled", true)) {
			statisticsFilter = StatisticsFilterTypes.getFilter(Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.anomaly.statisticsKeys.monitor.filter.type", "dateType"));
			SearchDataStatisticsData filter = new SearchDataStatisticsData();
			filter.setMultiData(innersData);
			if (statisticsFilter != null) {
				StatisticsFilterRequest statisticsFilterRequest = new StatisticsFilterRequest();
				statisticsFilterRequest.setStatisticsData(filter);
				statisticsFilterRequest.setCurrentData(getCurrentData());
				StatisticsFilterResponse filterResponse = statisticsFilter.filter(statisticsFilterRequest);
				SearchDataStatisticsData result = filterResponse == null ? null : filterResponse.getStatisticsData();
				if (result != null) {
					innersData = filter.getMultiData();
				}
			}
		}
		return innersData;
	}

	/**
	 * Steps back by a larger unit, one or two sizes up for the "similar bigger" name, keeping the
	 * original span. For example, an amount of 3 gives windows one, two and three larger units
	 * back.
	 */
	protected void handleSimilarUnit(SearchDataStatisticsData data, String key, long startTime, long endTime,
			SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo,
			SearchDataStatisticsHelper.TimeFrameInfo timeFrameInfo, Calendar cal) {
		int biggerCount = 1;
		if (timeFrameInfo.timeUnit.equalsIgnoreCase(SIMILIAR_BIGGER_UNIT))
			biggerCount = 2;
		// Without a base unit, or with no larger unit above it, the window gets no times.
		if (fixedTimeFrameInfo.timeUnit == null)
			return;
		String newTimeUnit = SearchDataStatisticsHelper.getBiggerTimeFrame(fixedTimeFrameInfo.timeUnit,
				fixedTimeFrameInfo.timeAmount <= 0 ? 1 : fixedTimeFrameInfo.timeAmount, biggerCount);
		if (newTimeUnit == null)
			return;
		if (isCompleteUnitsToTimeFrame() && getDataResult() != null && getDataResult().getResultStartTime() > 0) {
			int amounts = DateUtil.getGadgetCalendarTimeAmounts(newTimeUnit, -1, cal,
					getDataResult().getResultStartTime());
			if (amounts > 0) {
				if (isCompleteUnitsBeforeDataStart()) {
					timeFrameInfo.timeAmount = amounts + timeFrameInfo.timeAmount;
				} else if (isCompleteUnitsToTimeFrameBiggerOnly()) {
					if (amounts > timeFrameInfo.timeAmount)
						timeFrameInfo.timeAmount = amounts;
				} else {
					timeFrameInfo.timeAmount = amounts;
				}
			}
			cal.setTimeInMillis(startTime);
		}
		SearchDataStatisticsData[] innersData = timeFrameInfo.timeAmount > 1
				? new SearchDataStatisticsData[timeFrameInfo.timeAmount] : null;
		long minTime = -1L;
		long maxTime = -1L;
		for (int i = 0; i < timeFrameInfo.timeAmount; i++) {
			Calendar currCal = DateUtil.getGadgetCalendar(newTimeUnit, -1, cal);
			if (currCal != null) {
				cal = currCal;
			}
			if (innersData == null && currCal == null)
				break;
			if (innersData != null) {
				SearchDataStatisticsData innerData = createDefaultSearchDataStatisticsData();
				if (currCal != null) {
					long time = cal.getTimeInMillis();
					innerData.setResultStartTime(time);
					innerData.setResultEndTime(time + (endTime - startTime));
					if (minTime == -1L || minTime > time)
						minTime = time;
					if (maxTime == -1L || maxTime < innerData.getResultEndTime())
						maxTime = innerData.getResultEndTime();
					updateBasicInnerData(data, innerData);
					// Windows one larger unit apart are not continuous, so both the inner windows
					// and the parent are marked non-continuous.
					innerData.setContinuousData(false);
				}
				innersData[i] = innerData;
			}
		}

		data.setContinuousData(false);
		if (cal != null) {
			data.setTimeFrameKey(key);
			if (minTime != -1L && maxTime != -1L) {
				data.setResultStartTime(minTime);
				data.setResultEndTime(maxTime);
			} else {
				long time = cal.getTimeInMillis();
				data.setResultStartTime(time);
				data.setResultEndTime(time + (endTime - startTime));
			}
			String desc = getCompareDesc(data, fixedTimeFrameInfo, timeFrameInfo);
			if (desc == null || desc.length() == 0) {
				desc = timeFrameInfo.timeAmount + " " + newTimeUnit + " ago";
			}
			data.setDescription(desc);
		}
		innersData = filterInnerData(innersData);
		updateWithInnerData(data, innersData);
	}

	/**
	 * Steps back one base interval at a time from startTime until the time passes a limit
	 * timeAmount larger units back, so every base interval in that range becomes an inner window.
	 */
	protected void handleBiggerUnit(SearchDataStatisticsData data, String key, long startTime, long endTime,
			SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo,
			SearchDataStatisticsHelper.TimeFrameInfo timeFrameInfo, Calendar cal) {
		int biggerCount = 1;

		if (fixedTimeFrameInfo.timeUnit == null)
			return;
		String newTimeUnit = SearchDataStatisticsHelper.getBiggerTimeFrame(fixedTimeFrameInfo.timeUnit,
				fixedTimeFrameInfo.timeAmount <= 0 ? 1 : fixedTimeFrameInfo.timeAmount, biggerCount);
		if (newTimeUnit == null)
			return;
		if (isCompleteUnitsToTimeFrame() && getDataResult() != null && getDataResult().getResultStartTime() > 0) {
			int amounts = DateUtil.getGadgetCalendarTimeAmounts(newTimeUnit,
					-1 * timeFrameInfo.timeAmount, cal, getDataResult().getResultStartTime());
			if (amounts > 0) {
				if (isCompleteUnitsBeforeDataStart()) {
					timeFrameInfo.timeAmount = amounts + timeFrameInfo.timeAmount;
				} else if (isCompleteUnitsToTimeFrameBiggerOnly()) {
					if (amounts > timeFrameInfo.timeAmount)
						timeFrameInfo.timeAmount = amounts;
				} else {
					timeFrameInfo.timeAmount = amounts;
				}
			}
			cal.setTimeInMillis(startTime);
		}

		SearchDataStatisticsData[] innersData = timeFrameInfo.timeAmount > 1
				? new SearchDataStatisticsData[timeFrameInfo.timeAmount] : null;
		List<SearchDataStatisticsData> innersList = new ArrayList<SearchDataStatisticsData>();

		long minTime = -1L;
		long maxTime = -1L;

		// The limit is taken with no base calendar, not from cal. The loop checks the limit before
		// each step, so the last inner window can start at or before the limit.
		Calendar currCal = DateUtil.getGadgetCalendar(newTimeUnit, -1 * timeFrameInfo.timeAmount, null);
		if (currCal != null) {
			long limitTime = currCal.getTimeInMillis();
			long time = cal.getTimeInMillis();
			while (time > limitTime) {
				currCal = DateUtil.getGadgetCalendar(fixedTimeFrameInfo.timeUnit,
						-1 * fixedTimeFrameInfo.timeAmount, cal);
				if (currCal != null) {
					cal = currCal;
				}
				if (currCal == null)
					break;
				SearchDataStatisticsData innerData = createDefaultSearchDataStatisticsData();
				time = cal.getTimeInMillis();
				innerData.setResultStartTime(time);
				innerData.setResultEndTime(time + (endTime - startTime));
				if (minTime == -1L || minTime > time)
					minTime = time;
				if (maxTime == -1L || maxTime < innerData.getResultEndTime())
					maxTime = innerData.getResultEndTime();
				updateBasicInnerData(data, innerData);
				innerData.setContinuousData(false);
				innersList.add(innerData);
			}

			data.setContinuousData(false);
			if (cal != null) {
				data.setTimeFrameKey(key);
				if (minTime != -1L && maxTime != -1L) {
					data.setResultStartTime(minTime);
					data.setResultEndTime(maxTime);
				} else {
					time = cal.getTimeInMillis();
					data.setResultStartTime(time);
					data.setResultEndTime(time + (endTime - startTime));
				}
				String desc = getCompareDesc(data, fixedTimeFrameInfo, timeFrameInfo);
				if (desc == null || desc.length() == 0) {
					desc = timeFrameInfo.timeAmount + " " + newTimeUnit + " ago";
				}
				data.setDescription(desc);
			}

			// Inner windows are set only when at least one step succeeded; otherwise the window
			// keeps no inner windows.
			if (!innersList.isEmpty()) {
				SearchDataStatisticsData[] innersDataArr = innersList
						.toArray(new SearchDataStatisticsData[innersList.size()]);
				innersDataArr = filterInnerData(innersDataArr);
				updateWithInnerData(data, innersDataArr);
			}
		}
	}

	/**
	 * Sets an overflow end one clamped step past the result end, aligned by DateUtil to that step,
	 * and keeps it only when it lies after the result end. A step of 60000 with the default bounds
	 * is raised to 1800000.
	 */
	protected void handleOverflow(SearchDataStatisticsData data, long step) {
		long overFlowMin = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.statistics.overFlowMin", 1800000L);
		long overFlowMax = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.statistics.overFlowMax", 7200000L);
		// A max of 0 or less turns overflow off; total-only windows never get an overflow end.
		if (overFlowMax > 0 && dataResult != null && dataResult.getRequest() != null && !isUpdateOverTimeTotalOnly(data)) {
			if (step < overFlowMin)
				step = overFlowMin;
			else if (step > overFlowMax)
				step = overFlowMax;
			long newTime = dataResult.getResultEndTime() + step;
			long overFlowTime = DateUtil.getStartTimeByStep(newTime, step);
			if (overFlowTime > dataResult.getResultEndTime()) {
				data.setResultOverflowEndTime(overFlowTime);
			}
		}

	}

	protected void handleFixed(SearchDataStatisticsData data, long startTime, long endTime, String interval,
			SearchDataStatisticsHelper.TimeFrameInfo fixedTimeFrameInfo) {
		updateDateWithTimeRelatedInfo(data, startTime, endTime, interval, fixedTimeFrameInfo);

	}

	/**
	 * An inner window carries its parent's function index, so getFunctionByData0 maps it to the
	 * parent's wrapper.
	 */
	protected void updateBasicInnerData(SearchDataStatisticsData data, SearchDataStatisticsData innerData) {
		innerData.setFunctionIndex(data.getFunctionIndex());
	}

	/**
	 * Builds a description from a prefix, a period and a suffix joined by single spaces, skipping
	 * null parts. For example, "Average Over" and "3 X" give "Average Over 3 X"; when no branch
	 * applies the result is empty and callers use their own default.
	 */
	public String getCompareDesc(SearchDataStatisticsData data, SearchDataStatisticsHelper.TimeFrameInfo fixedInfo,
			SearchDataStatisticsHelper.TimeFrameInfo timeFrameInfo) {
		StringBuilder builder = new StringBuilder();
		String period = null;
		String suffix = null;
		String prefix = null;
		if (timeFrameInfo.timeAmount <= 1 && !timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.BIGGER_UNIT)) {
			if (timeFrameInfo.timeUnit.equalsIgnoreCase(UNIT)) {
				int index = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit, 1, 0);
				if (index >= 0) {
					prefix = "The previous";
					// Lengths up to DateUtil.DAY are shown with their amount and unit
					// abbreviation; longer ones are shown as "(period)".
					if (DateUtil.GADGET_TIME_UNIT_VALUES[index] * fixedInfo.timeAmount <= DateUtil.DAY)
						suffix = " " + fixedInfo.timeAmount + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index][2];
					else
						suffix = "(period)";
				}
			} else if (timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.SIMILIAR_UNIT) || timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.SIMILIAR_BIGGER_UNIT)) {

				int biggerCount = 1;
				if (timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.SIMILIAR_BIGGER_UNIT))
					biggerCount = 2;
				int index = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit,
						fixedInfo.timeAmount <= 0 ? 1 : fixedInfo.timeAmount, biggerCount);
				if (index >= 0) {
					suffix = "ago";
					long dividedResult = 0;
					long divideUnit = index == 0 ? 1 : DateUtil.GADGET_TIME_UNIT_VALUES[index - 1];
					// The period is the ratio of the larger unit to the unit just below it in
					// DateUtil.GADGET_TIME_UNIT_VALUES, shown with that lower unit's name.
					dividedResult = DateUtil.GADGET_TIME_UNIT_VALUES[index] / divideUnit;
					period = dividedResult + " " + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index - 1][1];
				}
			}
		} else {

			if (timeFrameInfo.timeUnit.equalsIgnoreCase(UNIT)) {
				int index = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit,
						fixedInfo.timeAmount * timeFrameInfo.timeAmount, 0);
				int index1 = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit, 1, 0);
				if (index >= 0 && index1 >= 0) {
					prefix = "Average Over previous";
					long dividedResult = 0;
					long time = DateUtil.GADGET_TIME_UNIT_VALUES[index1] * fixedInfo.timeAmount * timeFrameInfo.timeAmount;
					long divideUnit = index == 0 ? 1 : DateUtil.GADGET_TIME_UNIT_VALUES[index];
					// When the total length divides evenly by the chosen unit it is shown in that
					// unit; otherwise as the raw amount of the base unit.
					if (time % divideUnit == 0) {
						dividedResult = time / divideUnit;
						period = dividedResult + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index][2];
					} else {
						period = fixedInfo.timeAmount * timeFrameInfo.timeAmount
								+ SearchDataStatisticsHelper.GADGET_TIME_UNITS[index1][2];
					}
				}
			} else if (!timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.SIMILIAR_UNIT) && !timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.SIMILIAR_BIGGER_UNIT)) {
				if (timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.BIGGER_UNIT)) {
					int biggerCount = 1;
					int index = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit,
							fixedInfo.timeAmount <= 0 ? 1 : fixedInfo.timeAmount, biggerCount);
					if (index >= 0) {
						prefix = "Average Over";
						period = timeFrameInfo.timeAmount + " " + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index][1];
					}
				}
			} else {
				int biggerCount = 1;
				if (timeFrameInfo.timeUnit.equalsIgnoreCase(SearchDataStatisticsComputationFunction.SIMILIAR_BIGGER_UNIT))
					biggerCount = 2;
				int index = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit,
						fixedInfo.timeAmount <= 0 ? 1 : fixedInfo.timeAmount, biggerCount);
				if (index >= 0) {
					prefix = "Average Over";
					int index1 = SearchDataStatisticsHelper.getTimeFrameIndex(fixedInfo.timeUnit, 1, 0);
					if (index1 >= 0) {
						// Base lengths under a day are shown as a prefix; lengths up to 259200000
						// get the length and the weekday of the result end; longer ones are
						// labelled "(Same Period)".
						if (DateUtil.GADGET_TIME_UNIT_VALUES[index1] * fixedInfo.timeAmount < DateUtil.DAY) {
							prefix = fixedInfo.timeAmount + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index1][2] + " " + prefix;
						} else if (DateUtil.GADGET_TIME_UNIT_VALUES[index1] * fixedInfo.timeAmount <= 259200000L) {
							SimpleDateFormat format = new SimpleDateFormat("EEE");
							String timeText = "";
							long time = DateUtil.GADGET_TIME_UNIT_VALUES[index1] * fixedInfo.timeAmount;
							long divideUnit = index == 0 ? 1 : DateUtil.GADGET_TIME_UNIT_VALUES[index];
							long dividedResult = 0;
							if (time % divideUnit == 0) {
								dividedResult = time / divideUnit;
								timeText = dividedResult + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index][2];
							} else {
								timeText = fixedInfo.timeAmount + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index1][2];
							}
							String dayText = "";

							long endTime = getDataResult().getResultEndTime();
							if (endTime > 0)
								dayText = format.format(new Date(endTime));
							prefix = "(" + timeText + "/" + dayText + ") " + prefix;
						} else {
							prefix = "(Same Period) " + prefix;
						}
					}
					period = timeFrameInfo.timeAmount + " " + SearchDataStatisticsHelper.GADGET_TIME_UNITS[index][1];
				}
			}
		}

		if (prefix != null) {
			builder.append(prefix);
		}
		if (period != null) {
			if (builder.length() > 0)
				builder.append(" ");
			builder.append(period);
		}
		if (suffix != null) {
			if (builder.length() > 0)
				builder.append(" ");
			builder.append(suffix);
		}
		return builder.toString();
	}

	protected SearchDataStatisticsData createDefaultSearchDataStatisticsData() {
		return new SearchDataStatisticsData();
	}

	protected SearchDataModelTableMeta createResultMeta() {
		return new SearchDataModelTableMeta();
	}

	/**
	 * The table's columns are the statistics columns, as strings, followed by the delegate's
	 * columns; doFinal fills each row in this same order.
	 */
	protected void initStatisticsModel() {
		SearchResultTableDataModel tableModel = createStatisticsModel();
		resultModel = tableModel;
		SearchDataModelMeta meta = delegateFunction == null ? null : delegateFunction.getMeta();
		if (meta == null) {
			meta = new SearchDataModelTableMeta();
		}
		List<SearchDataMetaColumnInfo> list = new ArrayList<SearchDataMetaColumnInfo>();
		for (int i = 0; columns != null && i < columns.length; i++) {
			if (columns[i] != null) {
				SearchDataMetaColumnInfo columnInfo = null;

				columnInfo = new SearchDataMetaColumnInfo(columns[i].getShowName(), "string",
						"");
				columnInfo.setRealName(columns[i].getColumnName());
				if (columnInfo != null) {
					columnInfo.setFunctionColumn(false);
					columnInfo.setGroupColumn(false);
					columnInfo.setStatisticsColumn(isStatisticsColumn());
					list.add(columnInfo);
				}
			}
		}

		if (meta != null) {
			SearchDataMetaColumnInfo[] functionColumns = meta.getColumns();
			if (functionColumns != null) {
				for (int i = 0; i < functionColumns.length; i++) {
					SearchDataMetaColumnInfo searchDataMetaColumnInfo = functionColumns[i];
					list.add(searchDataMetaColumnInfo);
				}
			}
		}

		tableModel.setMeta(list.toArray(new SearchDataMetaColumnInfo[0]));
	}

	protected boolean isStatisticsColumn() {
		return true;
	}

	/**
	 * Copies the over-time flag from the delegate's table model and reuses the existing table meta
	 * if the result model is already a table; otherwise the meta starts new.
	 */
	protected SearchResultTableDataModel createStatisticsModel() {
		SearchResultTableDataModel result = new SearchResultTableDataModel();
		SearchResultDataModel delegateModel = delegateFunction == null ? null : delegateFunction.getResultModel();
		if (delegateModel instanceof SearchResultTableDataModel
				&& ((SearchResultTableDataModel) delegateModel).isOverTime()) {
			result.setOverTime(true);
		}
		if (this.resultModel != null && this.resultModel instanceof SearchResultTableDataModel)
			result.setMeta((SearchDataModelTableMeta) this.resultModel.getMetaData());
		else
			result.setMeta(createResultMeta());
		return result;
	}

	/**
	 * The delegate is finalized first; statistics rows are added only when both the current data
	 * and its function exist.
	 */
	@Override
	public void doFinal(SearchDataDoFinalRequest request) {
		SearchDataDoFinalRequest finalRequest = getDelegateFinalRequest(request);
		super.doFinal(finalRequest);
		SearchResultTableDataModel tableModel = (SearchResultTableDataModel) getResultModel();
		if (currentData != null && this.currentFunction != null) {
			if (doFinalCurrentWithAllStatistics()) {
				doFinalCurrentWithStatistics(request);
			} else {
				doFinalStatistics(request);
			}
		}
	}

	/**
	 * The current window is always finalized; the other windows only when doFinalAllStatistics is
	 * true, which by default it is not.
	 */
	protected void doFinalStatistics(SearchDataDoFinalRequest request) {

		this.doFinal(request, currentData);
		if (doFinalAllStatistics()) {
			if (this.statisticsPeriodsKeys != null) {
				for (String statisticsPeriodsKey : this.statisticsPeriodsKeys) {
					SearchDataStatisticsData data = this.statisticsDataMap.get(statisticsPeriodsKey);
					if (data.getMultiData() != null) {
						doMultiFinal(request, data);
					} else {
						this.doFinal(request, data);
					}
				}
			}
		}

	}

	/**
	 * Each period is merged with the current window and written as one set of rows; the current
	 * window gets no rows of its own on this path.
	 */
	protected void doFinalCurrentWithStatistics(SearchDataDoFinalRequest request) {
		if (doFinalAllStatistics()) {
			if (this.statisticsPeriodsKeys != null) {
				for (String statisticsPeriodsKey : this.statisticsPeriodsKeys) {
					SearchDataStatisticsData data = this.statisticsDataMap.get(statisticsPeriodsKey);
					doMultiFinalWithCurrent(request, data, currentData);
				}
			}
		}

	}
	
	protected boolean doFinalCurrentWithAllStatistics() {
		return false;
	}

	protected boolean doFinalAllStatistics() {
		return false;
	}

	public void doFinal(SearchDataDoFinalRequest request, SearchDataStatisticsData data) {
		SearchDataComputationFunction function = getFunctionByData(data);
		doFinal(request, data, function);
	}

	/**
	 * Finalizes the function and copies each table row into a new row of the statistics table. For
	 * 2 statistics columns and 3 function columns, function column 0 lands at index 2, and link
	 * wrappers move by 2 as well.
	 */
	public void doFinal(SearchDataDoFinalRequest request, SearchDataStatisticsData data,
			SearchDataComputationFunction function) {

		SearchDataDoFinalRequest finalRequest = getDelegateFinalRequest(request);
		SearchResultTableDataModel tableModel = (SearchResultTableDataModel) getResultModel();
		if (data == null || function == null)
			return;
		// Empty data is not skipped, so windows with no events still produce rows.
		function.setIgnoreEmptyData(false);
		function.doFinal(finalRequest);
		SearchResultDataModel functionModel = function.getResultModel();
		if (functionModel != null) {

			// Over-time output is converted to a table first, since only table rows are copied;
			// events of any other kind are skipped.
			if (functionModel instanceof SearchResultOverTimeDataModel) {
				functionModel = ((SearchResultOverTimeDataModel) functionModel).convertOverTimeToTableDataModel();
			}

			functionModel.goStart();
			SearchDataModelEvent event = null;
			int colsCount = functionModel.getMetaData().getColumnsCount();
			String[] dataColumns = getStatisticsColumnsData(data);
			while ((event = functionModel.nextEvent()) != null) {
				if (event instanceof SearchResultTableDataRow) {
					Object[] arr = new Object[dataColumns.length + colsCount];
					for (int i = 0; i < dataColumns.length; i++) {
						arr[i] = dataColumns[i];
					}
					SearchResultTableDataRow rowEvent = (SearchResultTableDataRow) event;
					SearchResultTableDataRow row=createTableDataRow(data,dataColumns);
					row.setData(arr);
					for (int i = 0; i < colsCount; i++) {
						arr[i + dataColumns.length] = rowEvent.getValueAt(i);
						// Before statistics data is prepared, values of non-current windows pass
						// through getNoStatisticsData, which by default returns them unchanged.
						if (!this.hasStatisticsData && data != null && data.getFunctionIndex() >= 0)
							arr[i + dataColumns.length] = getNoStatisticsData(arr[i + dataColumns.length]);
						if (rowEvent.getLinkWrapperAt(i) != null) {
							row.addLinkWrapper(i + dataColumns.length, rowEvent.getLinkWrapperAt(i));
						}
					}
					
					updateRowWithRepresentative(row, rowEvent, data, function);
					addFinalTableRow(tableModel, row);
				}
			}
		}
	}

	/**
	 * The row gets the window's start, end and event count. Its time is the window start when the
	 * function supports statistics; otherwise it is the event time, or the window start when the
	 * event time is 0 or less.
	 */
	protected void updateRowWithRepresentative(SearchResultTableDataRow row, SearchResultTableDataRow rowEvent,
			SearchDataStatisticsData data, SearchDataComputationFunction function) {
		row.setStartTime(data.getResultStartTime());
		row.setEndTime(data.getResultEndTime());
		row.setEventsCount(function.getNumberOfEvents());
		if(function.isSupportStatistics()){
			row.setTime(row.getStartTime());
		}else{
			if (rowEvent.getTime() > 0) {
				row.setTime(rowEvent.getTime());			
			} else {
				row.setTime(row.getStartTime());
			}
			
		}
	}

	protected void addFinalTableRow(SearchResultTableDataModel tableModel, SearchResultTableDataRow row) {
		tableModel.addRow(row);
	}

	protected Object getNoStatisticsData(Object obj) {
		return obj;
	}

	/**
	 * With a main function, every inner window's merge cache is merged into the main one and
	 * written as one set of rows for the parent window. Without one, each inner function writes
	 * its own rows against its own inner window, paired by position.
	 */
	public void doMultiFinal(SearchDataDoFinalRequest request, SearchDataStatisticsData data) {
		SearchDataDoFinalRequest finalRequest = getDelegateFinalRequest(request);
		SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
		if (wrapper != null && wrapper.getMainFunction() != null && wrapper.getFunctions() != null) {
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			SearchStatisticsOverTimeComputationFunction mainFunction = wrapper.getMainFunction();
			try {
				SearchDataComputationFunction mergeCacheFunction = mainFunction.getMergeCacheFunction();
				// Merging may reuse the local state of the merge cache function.
				if (isUpdateReuseLocalOnMerge()) {
					mergeCacheFunction.setReuseLocalOnMerging(true);
				}
				for (SearchDataStatisticsDataFunctionWrapper functionWrapper : functions) {
					SearchStatisticsOverTimeComputationFunction function = functionWrapper.getMainFunction();
					mergeCacheFunction.mergeFunction(function.getMergeCacheFunction());
				}
				doFinal(request, data, mergeCacheFunction);
			} catch (Exception e) {
				log.error("Failed to get merge cache function for statistics", e);
			}
		} else if (doFinalSupportNoMainFunction()){
			if(wrapper!=null && wrapper.getFunctions() != null){
				SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
				try {
					int count=0;
					SearchDataStatisticsData[] multiData = data.getMultiData();
					for (SearchDataStatisticsDataFunctionWrapper functionWrapper : functions) {
						SearchStatisticsOverTimeComputationFunction function = functionWrapper.getMainFunction();
						SearchDataComputationFunction mergeCacheFunction =   function.getMergeCacheFunction();
						doFinal(request, multiData[count], mergeCacheFunction);							
						count++;
					}
				} catch (Exception e) {
					log.error("Failed to get merge cache function for statistics", e);
				}				
			}			
		}
	}

	protected boolean doFinalSupportNoMainFunction() {
		return true;
	}

	/**
	 * Merges the inner windows and then the current window into the period's main merge cache, so
	 * the rows cover the period together with the current data; both main functions are required.
	 */
	public void doMultiFinalWithCurrent(SearchDataDoFinalRequest request, SearchDataStatisticsData data,
			SearchDataStatisticsData current) {
		SearchDataDoFinalRequest finalRequest = getDelegateFinalRequest(request);
		SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
		SearchDataStatisticsDataFunctionWrapper currentWrapper = getOvertimeFunctionWrapperByData(current);
		if (wrapper != null && wrapper.getMainFunction() != null && currentWrapper != null && currentWrapper.getMainFunction() != null) {
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			SearchStatisticsOverTimeComputationFunction mainFunction = wrapper.getMainFunction();
			try {
				SearchDataComputationFunction mergeCacheFunction = mainFunction.getMergeCacheFunction();
				if (functions != null) {
					if (isUpdateReuseLocalOnMerge()) {
						mergeCacheFunction.setReuseLocalOnMerging(true);
					}
					for (SearchDataStatisticsDataFunctionWrapper functionWrapper : functions) {
						SearchStatisticsOverTimeComputationFunction function = functionWrapper.getMainFunction();
						mergeCacheFunction.mergeFunction(function.getMergeCacheFunction());
					}
				}
				SearchStatisticsOverTimeComputationFunction currentMainFunction = currentWrapper.getMainFunction();
				SearchDataComputationFunction mergeCacheFunction1 = currentMainFunction.getMergeCacheFunction();
				mergeCacheFunction.mergeFunction(mergeCacheFunction1);
				doFinal(request, data, mergeCacheFunction);
			} catch (Exception e) {
				log.error("Failed to get merge cache function for statistics with current", e);
			}
		}
	}

	protected boolean isUpdateReuseLocalOnMerge() {
		return true;
	}

	protected SearchResultTableDataRow createTableDataRow(SearchDataStatisticsData data, String[] statisticsData) {
		return new SearchResultTableDataRow();
	}

	protected String[] getStatisticsColumnsData(SearchDataStatisticsData data) {
		return new String[0];
	}

	/**
	 * Gives the clone new wrappers built through its own createSearchStatisticsFunctionWrapper, so
	 * its current and period functions are new objects from reuseFunction rather than this
	 * instance's functions; a key with no window data leaves its slot null.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		SearchDataStatisticsComputationFunction result = (SearchDataStatisticsComputationFunction) super.clone();
		if (result.currentData != null) {
			result.currentFunction = result.createSearchStatisticsFunctionWrapper(result.currentData);
		}
		if (functions != null && statisticsPeriodsKeys != null) {
			result.functions = new SearchDataStatisticsDataFunctionWrapper[statisticsPeriodsKeys.length];
			for (int i = 0; i < statisticsPeriodsKeys.length; i++) {
				SearchDataStatisticsData data = this.statisticsDataMap.get(statisticsPeriodsKeys[i]);
				if (data != null) {
					result.functions[i] = result.createSearchStatisticsFunctionWrapper(data);
				}
			}
		}
		// The clone also gets a new statistics table model.
		SearchResultTableDataModel statisticsModel = result.createStatisticsModel();
		result.resultModel = statisticsModel;
		return result;
	}

	/**
	 * A statistics function merges its current window and all its windows; an over-time function
	 * is merged only into the current window.
	 */
	@Override
	public void mergeFunction(SearchDataComputationFunction func) throws Exception {
		super.mergeFunction(func);
		if (func instanceof SearchDataStatisticsComputationFunction) {
			mergeStatisticsFunction((SearchDataStatisticsComputationFunction) func, true, true);
		} else if (func instanceof SearchDataOverTimeComputationFunction) {
			if (currentFunction.hasFunction()) {
				currentFunction.getFunction().mergeFunction(func);
			}
		}
	}

	/**
	 * Merges windows by key. A matching key merges its functions; a key missing here gets a clone
	 * of the other window's data added to the map.
	 */
	public void mergeStatisticsFunction(SearchDataStatisticsComputationFunction func, boolean addCurrent,
			boolean addStatistics) throws Exception {
		if (func == null)
			return;
		firstUpdateStatistics = firstUpdateStatistics || func.firstUpdateStatistics;
		SearchDataStatisticsData curData = null;
		if (addCurrent)
			mergeStatisticsFunction(currentData, func.currentData, func);
		if (addStatistics && func.statisticsDataMap != null) {
			if (this.statisticsDataMap == null)
				this.statisticsDataMap = new HashMap<String, SearchDataStatisticsData>();
			for (Map.Entry<String, SearchDataStatisticsData> entry : func.statisticsDataMap.entrySet()) {
				curData = this.statisticsDataMap.get(entry.getKey());
				if (curData != null) {
					mergeStatisticsFunction(curData, entry.getValue(), func);
				} else {
					curData = (SearchDataStatisticsData) entry.getValue().clone();
					this.statisticsDataMap.put(entry.getKey(), curData);
				}
			}
		}
	}

	/**
	 * Windows with inner windows merge their inner functions pairwise by position, up to the
	 * shorter list; plain windows merge their single functions; a missing function on either side
	 * is skipped.
	 */
	public void mergeStatisticsFunction(SearchDataStatisticsData data, SearchDataStatisticsData funcData,
			SearchDataStatisticsComputationFunction func) throws Exception {
		SearchDataStatisticsDataFunctionWrapper currWrapper = getOvertimeFunctionWrapperByData(data);
		SearchDataStatisticsDataFunctionWrapper otherWrapper = func.getOvertimeFunctionWrapperByData(funcData);
		SearchDataComputationFunction currFunc = currWrapper != null && currWrapper.hasFunction()
				? currWrapper.getFunction() : null;
		SearchDataComputationFunction otherFunc = otherWrapper != null && otherWrapper.hasFunction()
				? otherWrapper.getFunction() : null;
		if (currWrapper != null && currWrapper.isMulti()) {
			SearchDataStatisticsDataFunctionWrapper[] currFunctions = currWrapper.getFunctions();
			SearchDataStatisticsDataFunctionWrapper[] otherFunctions = otherWrapper.getFunctions();
			if (otherFunctions != null && currFunctions != null) {
				for (int j = 0; j < currFunctions.length && j < otherFunctions.length; j++) {
					currFunc = currFunctions[j] != null && currFunctions[j].hasFunction()
							? currFunctions[j].getFunction() : null;
					otherFunc = otherFunctions[j] != null && otherFunctions[j].hasFunction()
							? otherFunctions[j].getFunction() : null;
					if (currFunc != null && otherFunc != null) {
						currFunc.mergeFunction(otherFunc);
					}
				}
			}
		} else {
			if (currFunc != null && otherFunc != null) {
				currFunc.mergeFunction(otherFunc);
			}
		}

	}

	@Override
	protected Serializable getDelegateFunctionSerialiaze() throws Exception {
		return super.getDelegateFunctionSerialiaze();
	}

	/**
	 * Restores state from a serialized copy. Statistics copies restore the current function and,
	 * unless statistics have already been applied, each window by key. Over-time state goes to the
	 * current function, and any other function is merged.
	 */
	@Override
	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		if (ser instanceof SearchDataStatisticsComputationFunction) {
			SearchDataStatisticsComputationFunction func = (SearchDataStatisticsComputationFunction) ser;
			if (currentFunction != null && func.getCurrentFunction() != null
					&& func.getCurrentFunction().getSer() != null && currentFunction.hasFunction()) {
				Serializable serializable = func.getCurrentFunction().getSer();
				currentFunction.getFunction().updateFromFunctionSerialiaze(serializable);
			}

			// Once firstUpdateStatistics is set, period state is left to the statistics updates
			// and not restored from the serialized copy.
			if (!firstUpdateStatistics && statisticsDataMap != null && func.statisticsDataMap != null) {
				this.statisticsLastStartTime = func.statisticsLastStartTime;
				for (Map.Entry<String, SearchDataStatisticsData> entry : statisticsDataMap.entrySet()) {
					String key = entry.getKey();
					SearchDataStatisticsData value = entry.getValue();
					SearchDataStatisticsData funcData = func.statisticsDataMap.get(key);
					if (funcData != null) {
						Serializable serializable = func.geSerialiazeFunctionByData(funcData);
						long startTime = -1L;
						long endTime = -1L;
						boolean ignoreStatistics = false;
						// With statistics data in use, the saved state is kept only if the saved
						// window, extended to its overflow end, ended before the last statistics
						// start and holds this window. For example, a saved window 1000-5000, last
						// start 6000 and this window 2000-4000 keep it and mark the window to
						// ignore statistics.
						if (funcData != null && this.hasStatisticsData) {
							startTime = funcData.getResultStartTime();
							endTime = funcData.getResultOverflowEndTime() > 0 ? funcData.getResultOverflowEndTime()
									: funcData.getResultEndTime();
							if (startTime > 0 && endTime > 0 && statisticsLastStartTime > 0) {
								if (statisticsLastStartTime > endTime) {
									long currStartTime = value.getResultStartTime();
									long currEndTime = value.getResultEndTime();
									if (currStartTime >= startTime && currEndTime <= endTime) {
										ignoreStatistics = true;
									}
								}
							}
							if (!ignoreStatistics)
								serializable = null;
						}

						if (serializable != null) {
							SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(value);
							// A whole wrapper is restored directly; for a plain window its flag
							// records whether statistics updates should skip it.
							if (serializable instanceof SearchDataStatisticsDataFunctionWrapper) {
								wrapper.updateFromFunctionSerialiaze(serializable);
								if (funcData.getMultiData() == null)
									wrapper.setIgnoreStatisticsUpdate(ignoreStatistics);
							} else if (funcData.getMultiData() != null) {
								if (serializable instanceof SearchDataStatisticsDataFunctionWrapper) {
									wrapper.updateFromFunctionSerialiaze(serializable);
								} else if (serializable instanceof Serializable[]) {
									Serializable[] sers = (Serializable[]) serializable;
									if (wrapper != null && wrapper.hasFunction()) {
										wrapper.setIgnoreStatisticsUpdate(ignoreStatistics);
										SearchDataStatisticsDataFunctionWrapper[] innerFunctions = wrapper
												.getFunctions();
										for (int i = 0; i < innerFunctions.length && i < sers.length; i++) {
											innerFunctions[i].getMainFunction().updateFromFunctionSerialiaze(sers[i]);
										}
									}

								}
							} else {
								if (wrapper != null)
									wrapper.setIgnoreStatisticsUpdate(ignoreStatistics);
								SearchStatisticsOverTimeComputationFunction overtimeFunctionByData = getOvertimeFunctionByData(
										value);
								if (overtimeFunctionByData != null)
									overtimeFunctionByData.updateFromFunctionSerialiaze(serializable);
							}
						}
					}
				}
			}
		} else if (ser instanceof SearchDataOverTimeComputationFunction) {
			if (currentFunction != null && currentFunction.hasFunction()) {
				currentFunction.getFunction().updateFromFunctionSerialiaze(ser);
			}
		} else if (ser instanceof SearchDataComputationFunction) {
			SearchDataComputationFunction funcSer = (SearchDataComputationFunction) ser;
			mergeFunction(funcSer);
		}
	}

	@Override
	public boolean isSupportStatistics() {
		return true;
	}

	/**
	 * Applies statistics read from a store. A statistics function merges into the windows only,
	 * not the current one. Over-time data goes to every window whose range overlaps its start and
	 * end. firstUpdateStatistics is set first, so later serialized restores skip windows.
	 */
	@Override
	public void updateFromStatisticsFunctionSerialiaze(StatisticsUpdateRequest req) throws Exception {
		Serializable ser = req == null ? null : req.getSer();
		firstUpdateStatistics = true;
		if (ser instanceof SearchDataStatisticsComputationFunction) {
			SearchDataStatisticsComputationFunction func = (SearchDataStatisticsComputationFunction) ser;
			mergeStatisticsFunction(func, false, true);
		} else if (ser instanceof SearchDataOverTimeComputationFunction) {
			// A map created here is empty, so the loop below then updates nothing.
			if (statisticsDataMap == null)
				statisticsDataMap = new HashMap<String, SearchDataStatisticsData>();
			
			SearchDataOverTimeComputationFunction overTime = (SearchDataOverTimeComputationFunction) ser;
			for (Map.Entry<String, SearchDataStatisticsData> entry : statisticsDataMap.entrySet()) {
				SearchDataStatisticsData curData = statisticsDataMap.get(entry.getKey());
				if (curData != null && curData.inTimeRange(overTime.getStartTime(), overTime.getEndTime())) {
					if(curData.getMultiData() != null){
						SearchDataStatisticsData[] multiData = curData.getMultiData();
						SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(curData);
						if (wrapper != null && wrapper.hasFunction()) {
							// The memory check applies only to total-only updates with a positive
							// limit. When the inner functions' flush sizes add up to more than the
							// limit, each inner function is merged into the main function and
							// cleared.
							boolean checkForMemory = updateTotalOnly && maxMemorytoMerge>0;
							SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
							SearchStatisticsOverTimeComputationFunction mainFunction = wrapper.getMainFunction();
							long total = 0;
							for (int i = 0; i < multiData.length && functions != null && i < functions.length; i++) {
								updateFunctionFromStatistics(req, overTime, multiData[i], functions[i], true, mainFunction);
								if (checkForMemory) {
									SearchStatisticsOverTimeComputationFunction mainFunction1 = functions[i].getMainFunction();
									if (mainFunction1 != null)
										total = total + mainFunction1.getMemoryFlushSize();
								}
							}
							if (checkForMemory && total > maxMemorytoMerge) {
								for (int i = 0; i < multiData.length && functions != null && i < functions.length; i++) {
									SearchStatisticsOverTimeComputationFunction mainFunction1 = functions[i]
											.getMainFunction();
									mergeAndClearFunction(multiData[i], mainFunction1, mainFunction);
								}
							}
						}
					}else{
						SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(curData);
						updateFunctionFromStatistics(req, overTime, curData, wrapper, true, null);
					}
				}
			}
		}
	}

	/**
	 * Applies one statistics read to a window's function, tracking the step and the start and end
	 * of that window's statistics for each read. Returns true only when the function was updated.
	 */
	protected boolean updateFunctionFromStatistics(StatisticsUpdateRequest req,
			SearchDataOverTimeComputationFunction overTime, SearchDataStatisticsData data,
			SearchDataStatisticsDataFunctionWrapper wrapper, boolean checkForTime,
			SearchStatisticsOverTimeComputationFunction parentOverTime) throws Exception {
		if (wrapper == null)
			return false;
		if (checkForTime) {
			if (!data.inTimeRange(overTime.getStartTime(), overTime.getEndTime())) 
				return false;
		}
		boolean doUpdate = true;
		if (wrapper.getLastStatistcsStep() == -2 || wrapper.getLastStatistcsStep() != req.getStep()) {
			// On a main step with a positive previous step, the window moves on: it starts at the
			// previous end and ends at the window end.
			if (req.isMainStep()) {
				if (wrapper.getLastStatistcsStep() > 0) {
					wrapper.setStartStatistcsTime(wrapper.getEndStatistcsTime());
					wrapper.setEndStatistcsTime(data.getResultEndTime());
					wrapper.setLastStatistcsStep(req.getStep());
				}
			} else {
				// A finer step than before starts a new statistics window: the first time from the
				// window's step-aligned start, later from the previous end, up to the step-aligned
				// window end.
				if (wrapper.getLastStatistcsStep() > req.getStep()) {
					if (wrapper.getStartStatistcsTime() == -1L) {
						long start = DateUtil.getStartTimeByStep(data.getResultStartTime(), req.getStep(),
								req.getReuseCal());
						long end = DateUtil.getStartTimeByStep(data.getResultEndTime(), req.getStep(),
								req.getReuseCal());
						wrapper.setStartStatistcsTime(start);
						wrapper.setEndStatistcsTime(end);
						wrapper.setLastStatistcsStep(req.getStep());
					} else {
						long start = DateUtil.getStartTimeByStep(wrapper.getEndStatistcsTime(), req.getStep(),
								req.getReuseCal());
						long end = DateUtil.getStartTimeByStep(data.getResultEndTime(), req.getStep(), req.getReuseCal());
						wrapper.setStartStatistcsTime(start);
						wrapper.setEndStatistcsTime(end);
						wrapper.setLastStatistcsStep(req.getStep());
					}
				}
			}
		}
		// Once a step is set, the read is applied only when its step matches and the statistics
		// window is unset or has zero length; a zero-length window also requires the read to reach
		// that point. Without a step, every read is applied.
		if (wrapper.getLastStatistcsStep() != -2) {
			if (wrapper.getLastStatistcsStep() == req.getStep() && (wrapper.getStartStatistcsTime() == -1L
					|| wrapper.getStartStatistcsTime() == wrapper.getEndStatistcsTime())) {
				if (wrapper.getStartStatistcsTime() > 0) {
					if (overTime.getStartTime() >= wrapper.getEndStatistcsTime()
							|| overTime.getEndTime() < wrapper.getStartStatistcsTime())
						doUpdate = false;
				}
			} else {
				doUpdate = false;
			}
		}
		if (doUpdate) {
			SearchStatisticsOverTimeComputationFunction dataOverTime = wrapper.getMainFunction();
			if (dataOverTime != null) {
				long startOverTime = dataOverTime.getOvertimeStartTime();
				long endOverTime = dataOverTime.getOvertimeEndTime();
				boolean overFlow = dataOverTime.isAllowOverFlow();
				// The function's own limits are narrowed to the statistics window only for this
				// update, with overflow allowed only for reads that are not main steps, and then
				// put back, so later events still see the full window.
				if (wrapper.getStartStatistcsTime() > 0)
					dataOverTime.setOvertimeStartTime(wrapper.getStartStatistcsTime());
				if (wrapper.getEndStatistcsTime() > 0)
					dataOverTime.setOvertimeEndTime(wrapper.getEndStatistcsTime());
				dataOverTime.setAllowOverFlow(!req.isMainStep());
				dataOverTime.updateFromFunctionSerialiaze(overTime);
				dataOverTime.setOvertimeStartTime(startOverTime);
				dataOverTime.setOvertimeEndTime(endOverTime);
				dataOverTime.setAllowOverFlow(overFlow);
				// A zero memory limit in total-only mode merges an inner function into its parent
				// and clears it right after each update.
				if (updateTotalOnly && maxMemorytoMerge==0 && parentOverTime != null) {
					SearchStatisticsOverTimeComputationFunction mainFunction = wrapper.getMainFunction();
					mergeAndClearFunction(data, mainFunction, parentOverTime);
				}
				return true;
			}
		}
		return false;
	}

	protected void mergeAndClearFunction(SearchDataStatisticsData data,
			SearchStatisticsOverTimeComputationFunction mainFunction,
			SearchStatisticsOverTimeComputationFunction parentOverTime) throws Exception {
		if (mainFunction != null) {
			mainFunction.getMemoryFlushSize();
			parentOverTime.mergeFunction(mainFunction);
			mainFunction.clearAfterMerge();
		}
	}

	@Override
	public boolean isHandleOverTime() {
		return true;
	}

	/**
	 * Serializes a clone whose wrappers carry this instance's state: serialization state normally,
	 * or the merge cache functions for output. The clone's functions line up by index because both
	 * are built from statisticsPeriodsKeys.
	 */
	@Override
	public Serializable getFunctionSerialiaze() throws Exception {
		return getFunctionSerialiaze(false);
	}

	protected Serializable getFunctionSerialiaze(boolean isOutput) throws Exception {
		SearchDataStatisticsComputationFunction result = (SearchDataStatisticsComputationFunction) this.clone();
		Serializable ser = null;
		if (this.currentFunction != null && this.currentFunction.hasFunction()) {
			ser = isOutput ? this.currentFunction.getFunction().getMergeCacheFunction()
					: this.currentFunction.getFunction().getFunctionSerialiaze();
			result.currentFunction.setSer(ser);
		}
		if (this.functions != null) {
			for (int i = 0; i < this.functions.length; i++) {
				if (this.functions[i].isMulti()) {
					SearchDataStatisticsDataFunctionWrapper[] innerFunctions = functions[i].getFunctions();
					SearchDataStatisticsDataFunctionWrapper[] resultInnerFunctions = result.functions[i].getFunctions();
					if (innerFunctions != null) {
						for (int j = 0; j < innerFunctions.length; j++) {
							ser = innerFunctions != null && innerFunctions[j] != null
									&& innerFunctions[j].getMainFunction() != null
											? isOutput ? innerFunctions[j].getMainFunction().getMergeCacheFunction()
													: innerFunctions[j].getMainFunction().getFunctionSerialiaze()
											: null;
							if (ser != null) {
								resultInnerFunctions[j].setSer(ser);
							}
						}
					}
				} else {
					ser = this.functions[i] != null && this.functions[i].hasFunction()
							? isOutput ? this.functions[i].getFunction().getMergeCacheFunction()
									: this.functions[i].getFunction().getFunctionSerialiaze()
							: null;
					result.functions[i].setSer(ser);
				}
			}
		}
		return result;
	}

	@Override
	public Serializable getOutputFunctionSerialiaze() throws Exception {
		return getFunctionSerialiaze(true);
	}

	/**
	 * The first window that overlaps the range decides: false if its wrapper skips statistics
	 * updates, otherwise true. Because HashMap iteration order is not fixed, when several windows
	 * overlap, which one decides is not defined.
	 */
	@Override
	public boolean inStatisticsTimeRange(SearchDataComputationFunctionStatisticsVerify verifyRequest) {
		if (statisticsDataMap != null) {
			for (SearchDataStatisticsData data : statisticsDataMap.values()) {
				if (data.inTimeRange(verifyRequest.getStartTime(), verifyRequest.getEndTime())) {
					SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
					if (wrapper != null && wrapper.isIgnoreStatisticsUpdate())
						return false;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isStatisticsUpdateFirst() {
		return statisticsUpdateFirst;
	}

	@Override
	public void prepareUsingStatistics() {
		this.hasStatisticsData = true;
	}

	@Override
	public StatisticsComputationFunctionUpdater getStatisticsUpdater() {
		return this;
	}

	/**
	 * Reports the span that statistics must cover: the earliest window start and the latest end,
	 * using the overflow end where set. For windows 1000-3000 with overflow 3500 and 2000-4000
	 * this gives 1000 and 4000; an empty map gives -1 and -1. The current window is not counted.
	 */
	@Override
	public StatisticsComputationFunctionUpdaterInfo getStatisticsUpdateInfo() {
		StatisticsComputationFunctionUpdaterInfo result = new StatisticsComputationFunctionUpdaterInfo();
		SearchDataStatisticsData data = null;
		long startTime = -1L;
		long endTime = -1L;
		long step = -1L;
		for (Map.Entry<String, SearchDataStatisticsData> entry : this.statisticsDataMap.entrySet()) {
			data = entry.getValue();
			if (startTime == -1L || data.getResultStartTime() < startTime) {
				startTime = data.getResultStartTime();
			}
			long time = data.getResultOverflowEndTime() > 0 ? data.getResultOverflowEndTime()
					: data.getResultEndTime();
			if (endTime == -1L || endTime < time) {
				endTime = time;
			}
		}
		result.setStartTime(startTime);
		result.setEndTime(endTime);
		// The read step is the request step, 0 when unset, capped by the configured maximum when
		// one is set.
		long maxStep = dataResult != null && dataResult.getRequest() != null ? dataResult.getRequest().getStep() : -1L;
		if (maxStep == -1L)
			maxStep = 0L;
		long maxAllowedStep = Configuration.getInstance().getPropertiesManager()
				.getPropertyAsLong("complexQuery.computation.statistics.maxAllowedReadStep", -1L);
		if (maxAllowedStep != -1L && maxStep > maxAllowedStep)
			maxStep = maxAllowedStep;
		result.setMaxStep(maxStep);
		result.setStatisticsLastStartTime(statisticsLastStartTime);
		return result;
	}

	/**
	 * Reconsiders only the windows that are marked to skip statistics updates, then stores the new
	 * last statistics start time.
	 */
	@Override
	public void updateWithNewStatisticsInfo(StatisticsComputationFunctionUpdaterInfo info) {
		if (info == null)
			return;
		long lastStatisticsTime = info.getStatisticsLastStartTime();
		if (this.statisticsDataMap != null) {
			for (Map.Entry<String, SearchDataStatisticsData> entry : this.statisticsDataMap.entrySet()) {
				String key = entry.getKey();
				SearchDataStatisticsData data = entry.getValue();
				if (data != null) {
					SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
					if (wrapper != null && wrapper.isIgnoreStatisticsUpdate()) {
						updateWithNewStatisticsTime(data, wrapper, lastStatisticsTime);
					}
				}
			}
		}
		this.statisticsLastStartTime = lastStatisticsTime;
	}

	/**
	 * Starts a skipped window over with a new over-time function when the new time is unknown, the
	 * window has no times, or the time falls before the window end (or the overflow end). For
	 * example, an end of 5000 with a time of 6000 keeps it skipped, and a time of 4000 resets it.
	 */
	protected void updateWithNewStatisticsTime(SearchDataStatisticsData data,
			SearchDataStatisticsDataFunctionWrapper wrapper, long lastStatisticsTime) {
		long startTime = data.getResultStartTime();
		long endTime = data.getResultOverflowEndTime() == -1 ? data.getResultEndTime()
				: data.getResultOverflowEndTime();
		boolean needToResetFunction = lastStatisticsTime == -1 && wrapper.getMainFunction() != null;
		if (!needToResetFunction) {
			if (startTime > 0 && endTime > 0) {
				if (lastStatisticsTime < endTime)
					needToResetFunction = true;
			} else {
				needToResetFunction = true;
			}
		}
		if (needToResetFunction) {
			wrapper.setMainFunction(createSearchStatisticsOverTimeComputationFunction(data));
			wrapper.setIgnoreStatisticsUpdate(false);
		}
		if (data.getMultiData() != null) {
			SearchDataStatisticsDataFunctionWrapper[] functions = wrapper.getFunctions();
			SearchDataStatisticsData[] multiData = data.getMultiData();
			if (functions != null) {
				for (int i = 0; i < multiData.length && i < functions.length; i++) {
					// Inner windows are passed -1, which resets each of them.
					updateWithNewStatisticsTime(multiData[i], functions[i], -1L);
				}
			}
		}
	}

	public String[] getAutoStatisticsPeriodsKeys() {
		return autoStatisticsPeriodsKeys;
	}

	public void setAutoStatisticsPeriodsKeys(String[] autoStatisticsPeriodsKeys) {
		this.autoStatisticsPeriodsKeys = autoStatisticsPeriodsKeys;
	}

	public Map<String, String> getAutoStatisticsPeriodsKeysMap() {
		return autoStatisticsPeriodsKeysMap;
	}

	public void setAutoStatisticsPeriodsKeysMap(Map<String, String> autoStatisticsPeriodsKeysMap) {
		this.autoStatisticsPeriodsKeysMap = autoStatisticsPeriodsKeysMap;
	}

	/**
	 * Text with no "=" after its first character becomes a comma-separated list of keys. Otherwise
	 * ";"-separated "key=value" entries fill the auto keys in order, and entries without "=" after
	 * their first character are dropped. For example, "custom#X=c;last#other=a,b" gives two auto
	 * keys whose values initAutoStatisticsColumns later splits on commas.
	 */
	public void setAutoStatisticsPeriodsKeysMapString(String autoStatisticsPeriodsKeysMapStr) {
		if (autoStatisticsPeriodsKeysMapStr != null) {
			int index = autoStatisticsPeriodsKeysMapStr.indexOf("=");
			if (index <= 0) {
				this.statisticsPeriodsKeys = autoStatisticsPeriodsKeysMapStr.split(",");
			} else {
				String[] keys = autoStatisticsPeriodsKeysMapStr.split(";");
				List<String> list = new ArrayList<String>();
				autoStatisticsPeriodsKeysMap = new HashMap<String, String>();
				for (String autoStatisticsPeriodsKey : keys) {
					index = autoStatisticsPeriodsKey.indexOf("=");
					if (index > 0) {
						String key = autoStatisticsPeriodsKey.substring(0, index);
						String value = autoStatisticsPeriodsKey.substring(index + 1);
						list.add(key);
						autoStatisticsPeriodsKeysMap.put(key, value);
					}
				}
				autoStatisticsPeriodsKeys = list.toArray(new String[0]);
			}
		}
	}

	/**
	 * Reports the largest memory size among this function and the over-time functions, not their
	 * sum.
	 */
	@Override
	public long getMemorySize() {
		long result = super.getMemorySize();
		long maxResult = result;
		long tmp = 0;
		if (currentFunction != null && currentFunction.hasFunction()) {
			tmp = currentFunction.getMainFunction().getMemorySize();
			if (tmp > maxResult)
				maxResult = tmp;
		}
		if (functions != null) {
			for (SearchDataStatisticsDataFunctionWrapper function : functions) {
				if (function != null) {
					if (function.getMainFunction() != null) {
						tmp = function.getMainFunction().getMemorySize();
						if (tmp > maxResult)
							maxResult = tmp;
					}
					if (function.getFunctions() != null) {
						for (SearchDataStatisticsDataFunctionWrapper innerFunction : function.getFunctions()) {
							if (innerFunction.getMainFunction() != null) {
								tmp = innerFunction.getMainFunction().getMemorySize();
								if (tmp > maxResult)
									maxResult = tmp;
							}
						}
					}
				}
			}
		}
		return maxResult;
	}

	/**
	 * Uses the current window's instance count when it has a function; otherwise the count from
	 * the superclass.
	 */
	@Override
	public long getNumberOfInstances() {
		if (currentFunction != null && currentFunction.hasFunction()) {
			return currentFunction.getMainFunction().getNumberOfInstances();
		}
		return super.getNumberOfInstances();
	}

	/**
	 * Truncates every over-time function, inner ones included, but only when the current window
	 * has a function.
	 */
	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		if (currentFunction != null && currentFunction.hasFunction()) {
			currentFunction.getMainFunction().truncate(truncateRequest);
			if (functions != null) {
				for (SearchDataStatisticsDataFunctionWrapper function : functions) {
					if (function != null) {
						if (function.getMainFunction() != null) {
							function.getMainFunction().truncate(truncateRequest);
						}
						if (function.getFunctions() != null) {
							for (SearchDataStatisticsDataFunctionWrapper innerFunction : function.getFunctions()) {
								if (innerFunction.getMainFunction() != null) {
									innerFunction.getMainFunction().truncate(truncateRequest);
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Prints the current window and then every window in the map, one nested block each.
	 */
	@Override
	public void printData(StringBuffer buffer, String prefix) {
		buffer.append(prefix + "statistics { \n");
		prefix += "\t";
		this.printData(buffer, prefix, currentData);
		if (this.statisticsDataMap != null) {
			for (Map.Entry<String, SearchDataStatisticsData> entry : this.statisticsDataMap.entrySet()) {
				String key = entry.getKey();
				SearchDataStatisticsData data = entry.getValue();
				if (data != null) {
					this.printData(buffer, prefix, data);
				}
			}
		}
		buffer.append("}\n");
	}

	/**
	 * Prints the window's merge cache function in a nested block under its key; when it has none,
	 * prints the saved serialized function if there is one.
	 */
	public void printData(StringBuffer buffer, String prefix, SearchDataStatisticsData data) {
		buffer.append(prefix + data.getStatisticsKey() + " { \n");
		SearchDataStatisticsDataFunctionWrapper wrapper = getOvertimeFunctionWrapperByData(data);
		if (wrapper != null) {
			SearchDataComputationFunction functionByData = getFunctionByData(data);
			if (functionByData != null) {
				if (functionByData != null) {
					buffer.append(prefix + data.getStatisticsKey() + " { \n");
					functionByData.printData(buffer, prefix + "\t");
					buffer.append(prefix + "}\n");
				}
			} else {
				if (wrapper.getSer() != null) {
					((SearchDataComputationFunction) wrapper.getSer()).printData(buffer, prefix + "\t");
				}
			}

		}
		buffer.append(prefix + "}\n");
	}

	public boolean isUsingFixedTimeFrame() {
		return isUsingFixedTimeFrame;
	}

	public void setUsingFixedTimeFrame(boolean usingFixedTimeFrame) {
		isUsingFixedTimeFrame = usingFixedTimeFrame;
	}
}
