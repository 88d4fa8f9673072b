/*
 * Builds time frames that pair each slot of the current statistics range with frames for every
 * earlier statistics period, and tags result rows with their slot's group representative. The
 * constructor stores the interval text, and init turns it into the statistics period keys.
 * updateTimeFramesInfo then builds the frames once per instance and sets them on the data request.
 * During event processing, processEventWrapper puts the slot's representative on the query and
 * restores the original afterwards. getStatisticsColumnsData renders that representative as the
 * TimeFrameKey column, plus an optional debug column, and input-model support for fast time frames
 * decides whether events are also checked against time.
 */
package zalmerio.eye.search.computation.function.timeframes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.common.SearchDataTimeFramesInfo;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataComputationFunction;
import zalmerio.eye.search.computation.function.SearchDataComputationFunctionQuery;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsComputationFunction;
import zalmerio.eye.search.computation.function.statistics.SearchDataStatisticsData;
import zalmerio.eye.search.data.GroupRepresentative;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.enhancements.bridge.TimeFrameRepresentative;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeTimeFramesInfo;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeUtil;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.util.DateUtil;

/**
 * Time frames computation function. Builds time frames for the current and the previous statistics periods
 * and adds a time frame key column to the result.
 */
public class SearchDataTimeframesComputationFunction extends SearchDataStatisticsComputationFunction {

    private static final long serialVersionUID = -8573844982461514292L;

    /**
     * Orders frames by ascending start time. Long.compare avoids the overflow a subtraction could
     * hit, and frames with equal starts keep their order because Collections.sort is stable.
     */
    public static final Comparator<SearchDataTimeFrame> SEARCH_DATA_TIME_FRAME_COMPARATOR = new Comparator<SearchDataTimeFrame>() {
        @Override
        public int compare(SearchDataTimeFrame first, SearchDataTimeFrame second) {
            return Long.compare(first.getStartTime(), second.getStartTime());
        }
    };


    /**
     * Turns on the DebugTimeFrame column and the attaching of frames to representatives. It is
     * true only when the props ask for debug and the configuration flag, which defaults to false,
     * also allows it.
     */
    protected boolean isShowDebug = false;

    /**
     * time frame interval
     */
    protected String timeFrameStr;

    public SearchDataTimeframesComputationFunction(String timeFrameStr, boolean isUsingFixedTimeFrame, Properties props) {
        this.timeFrameStr = timeFrameStr;
        isShowDebug = props != null &&
                "true".equals(props.getProperty("debug")) &&
                Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
                        "complexQuery.computation.timeframes.isShowDebugInfo", false
                );
        this.isUsingFixedTimeFrame = isUsingFixedTimeFrame;
    }

    @Override
    public void init() {
        // The interval text doubles as the period keys string and is in place before super.init()
        // runs.
        setAutoStatisticsPeriodsKeysMapString(timeFrameStr);
        super.init();
    }

    @Override
    public void initStatisticsColumns() {
        // Columns that were already built are kept. Otherwise the time-frame columns are used
        // instead of the parent's statistics columns.
        if (columns != null) {
            return;
        }
        initTimeFrameColumns();
    }

    @Override
    protected String getFixedInterval() {
        if (isUsingFixedTimeFrame) {
            return timeFrameStr;
        }
        return super.getFixedInterval();
    }

    @Override
    protected void updateTimeFramesInfo() {
        if (dataResult == null || MapUtils.isEmpty(statisticsDataMap)) {
            return;
        }
        SearchDataRequest request = dataResult.getRequest();
        if (request == null) {
            return;
        }
        // getAndSet is evaluated first, so the first call that passes the guards above uses up the
        // one-shot flag, even if it then returns because the input model is null or unsupported.
        // The earlier guards do not use up the flag.
        if (timeFramesInitiliazed.getAndSet(true) || getInputModel() == null || (!getInputModel().isSupportTimeFrames() && !getInputModel().isSupportTimeFramesStatistics())) {
            return;
        }

        Collection<SearchDataTimeFrame> searchDataTimeFrames = new ArrayList<SearchDataTimeFrame>();
        String currKey = "current";
        // Frames are added slot by slot: the current frame, then one frame per earlier period key
        // over the same slot. For example, 3 slots and 2 keys give 9 frames in that order.
        List<SearchDataTimeFrame> currTimeIntervals = getTimeFramesForStatisticsData(currentData);
        updateGroupRepresentative(currentData, currKey);
        for (SearchDataTimeFrame currTimeInterval : currTimeIntervals) {
            // Index -1 marks the current period, while each earlier period passes its position in
            // statisticsPeriodsKeys.
            SearchDataStatisticsData currStatisticData  = createSearchDataStatisticsData(currKey, -1, currTimeInterval);
            SearchDataTimeFrame currTimeFrame = convertStatisticDataToTimeFrame(currStatisticData, currTimeInterval);
            // In debug mode each slot replaces the frame stored on the representative, so the
            // representative ends up holding the last slot's frame.
            updateGroupRepresentativeWithDebugInfo(currentData, currTimeFrame);
            currTimeFrame.setKey(currKey);
            searchDataTimeFrames.add(currTimeFrame);
            if (statisticsPeriodsKeys != null) {
                for (int i = 0; i < statisticsPeriodsKeys.length; i++) {
                    String prevKey = statisticsPeriodsKeys[i];
                    SearchDataStatisticsData prevStatisticsData = statisticsDataMap.get(prevKey);
                    updateGroupRepresentative(prevStatisticsData, prevKey);
                    // The earlier period's data is built from the current slot together with the
                    // key and its index, which keeps current and earlier frames aligned slot for
                    // slot.
                    SearchDataStatisticsData tempPrevStatisticData  = createSearchDataStatisticsData(statisticsPeriodsKeys[i], i, currTimeInterval);
                    SearchDataTimeFrame prevTimeFrame = convertStatisticDataToTimeFrame(tempPrevStatisticData, currTimeInterval);
                    updateGroupRepresentativeWithDebugInfo(prevStatisticsData, prevTimeFrame);
                    prevTimeFrame.setKey(prevKey);
                    searchDataTimeFrames.add(prevTimeFrame);
                }
            }
        }

        SearchDataTimeFramesInfo timeFrameInfo = new SearchDataTimeFramesInfo(searchDataTimeFrames, false, true);
        request.setTimeFrameInfo(timeFrameInfo);
    }

    protected void updateGroupRepresentativeWithDebugInfo(SearchDataStatisticsData data, SearchDataTimeFrame timeFrame) {
        // Only a TimeFrameRepresentative can hold a frame. getStatisticsColumnsData reads it back
        // into the DebugTimeFrame column.
        if (isShowDebug && data instanceof SearchDataStatisticsRepresentativeData) {
            GroupRepresentative groupRepresentative = ((SearchDataStatisticsRepresentativeData)data).getGroupRepresentative();
            if (groupRepresentative instanceof TimeFrameRepresentative) {
                ((TimeFrameRepresentative)groupRepresentative).setSearchDataTimeFrame(timeFrame);
            }
        }
    }

    @Override
    protected void updateGroupRepresentative(SearchDataStatisticsData statisticsData, String key) {
        super.updateGroupRepresentative(statisticsData, key);
    }

    /**
     * Splits the range of statisticsData into slots and returns them sorted by start, each keyed
     * with the data's statistics key. An overTimeStep of -1 from the bridge info means the result
     * is not over time.
     */
    protected List<SearchDataTimeFrame> getTimeFramesForStatisticsData(SearchDataStatisticsData statisticsData) {
        BridgeTimeFramesInfo bridgeTimeFramesInfo = BridgeUtil.getBridgeTimeFramesInfo(dataResult, false);
        long overTimeStep = bridgeTimeFramesInfo.getOverTimeStep();
        long resultStartTime = statisticsData.getResultStartTime();
        long resultEndTime = statisticsData.getResultEndTime();

        // Over time: one slot per step; otherwise a single slot covering the whole range
        long[] slotStartTimes = null;
        boolean isOvertime = overTimeStep != -1L;
        if (isOvertime) {
            slotStartTimes = DateUtil.preparedTimesSteps(resultStartTime, resultEndTime, overTimeStep);
        } else {
            // The +1 makes the single slot cover both ends: a start of 1000 and an end of 1999
            // give a step of 1000 and a frame from 1000 to 2000.
            overTimeStep = resultEndTime - resultStartTime + 1;
            slotStartTimes = new long[]{resultStartTime};
        }

        List<SearchDataTimeFrame> searchDataTimeFrames = new ArrayList<SearchDataTimeFrame>();

        for (long slotStartTime : slotStartTimes) {
            SearchDataTimeFrame timeFrame = new SearchDataTimeFrame(slotStartTime, slotStartTime + overTimeStep, overTimeStep, resultStartTime);
            timeFrame.setKey(statisticsData.getStatisticsKey());
            searchDataTimeFrames.add(timeFrame);
        }
        Collections.sort(searchDataTimeFrames, SEARCH_DATA_TIME_FRAME_COMPARATOR);

        return searchDataTimeFrames;
    }

    /**
     * Unlike the single-slot case above, the length here is end minus start with no +1, so 1000 to
     * 1999 gives 999. Null data gives null.
     */
    protected SearchDataTimeFrame getTimeFrame(SearchDataStatisticsData statisticsData) {
        if (statisticsData == null) {
            return null;
        }
        long startTime = statisticsData.getResultStartTime();
        long endTime = statisticsData.getResultEndTime();
        return new SearchDataTimeFrame(startTime, endTime, endTime - startTime, statisticsData.getResultStartTime());
    }

    @Override
    protected void processEventWrapper(SearchDataComputationFunctionQuery query, SearchDataStatisticsData data) throws Exception {
        // The query's own representative is kept here so it can be put back after processing.
        GroupRepresentative groupRepresentative = query.getGroupRepresentative();
        SearchDataModelEvent event = query.getEvent();
        boolean useEventTime = false;
        if (data instanceof SearchDataStatisticsRepresentativeData) {
            // When fast time frames are unsupported and the query has no representative, the
            // event's own time decides, and events outside the data's range return before any
            // processing.
            if (!isSupportFastTimeFrames() &&  groupRepresentative == null) {
                useEventTime = true;
                long time = event.getTime();
                if (!inTimeRange(time, data, null)) {
                    return;
                }
            }
            // For representative data, processEvent sees the slot's representative in place of the
            // query's.
            query.setGroupRepresentative(((SearchDataStatisticsRepresentativeData)data).getGroupRepresentative());
        }

        // The value saved is the event's own time, and that is what gets written back after
        // processing.
        long origTime = event.getTime();
        if (useEventTime && groupRepresentative != null) {
            event.setTime(data.getResultStartTime());
        }

        processEvent(query, data);
        // The time and representative are restored once processEvent returns normally. An
        // exception from processEvent leaves neither of them restored.
        event.setTime(origTime);

        //then return original values
        query.setGroupRepresentative(groupRepresentative);
    }

    /**
     * Column order has to match the arrays from getStatisticsColumnsData: the debug column first,
     * then TimeFrameKey.
     */
    public void initTimeFrameColumns() {
        String[] colsKeys;
        if (isShowDebug) {
            colsKeys = new String[]{"DebugTimeFrame", "TimeFrameKey"};
        } else {
            colsKeys = new String[]{"TimeFrameKey"};
        }
        columns = new SearchComputationColumnInfo[colsKeys.length];
        for (int i = 0; i < colsKeys.length; i++) {
            columns[i] = new SearchComputationColumnInfo();
            // A key that fails to parse is logged, and its column object stays in the array
            // unparsed.
            try {
                columns[i].parseColumnInfo(colsKeys[i], null);
            } catch (Exception e) {
                log.error("Failed to parse column key " + colsKeys[i], e);
            }
        }
    }

    @Override
    protected SearchDataStatisticsData createDefaultSearchDataStatisticsData() {
    	// Every default data object is representative data, which the unconditional cast in
    	// getStatisticsColumnsData relies on. A missing representative is allowed only without
    	// fast time frames, which matches the event-time path in processEventWrapper.
    	SearchDataStatisticsRepresentativeData result = new SearchDataStatisticsRepresentativeData();
    	if (!isSupportFastTimeFrames()) {
    		result.setAllowNoGroupRepresentative(true);
    	}
    	return result;
    }

    @Override
    protected void updateRowWithRepresentative(SearchResultTableDataRow row,
			SearchResultTableDataRow rowEvent,
			SearchDataStatisticsData data,
			SearchDataComputationFunction function) {
    	super.updateRowWithRepresentative(row, rowEvent, data, function);
    	// After the parent's update, the row is given the data's representative.
    	if (data instanceof SearchDataStatisticsRepresentativeData) {
    		row.setGroupRepresentative(((SearchDataStatisticsRepresentativeData)data).getGroupRepresentative());
    	}
	}

    @Override
	public void doFinal(SearchDataDoFinalRequest request,
			 SearchDataStatisticsData data,
			 SearchDataComputationFunction function) {
    	super.doFinal(request, data, function);
	}

    @Override
    protected String[] getStatisticsColumnsData(SearchDataStatisticsData data) {
        // The cast requires representative data, and a null representative makes getAsString throw
        // a NullPointerException.
        GroupRepresentative groupRepresentative = ((SearchDataStatisticsRepresentativeData) data).getGroupRepresentative();
        if (isShowDebug) {
            // Stays empty when the representative is not a TimeFrameRepresentative or holds no
            // frame.
            String debugInfo = "";
            if (groupRepresentative instanceof TimeFrameRepresentative) {
                SearchDataTimeFrame searchDataTimeFrame = ((TimeFrameRepresentative) groupRepresentative).getSearchDataTimeFrame();
                if (searchDataTimeFrame != null) {
                    debugInfo = searchDataTimeFrame.toString();
                }
            }
            return new String[]{debugInfo, groupRepresentative.getAsString()};
        } else {
            return new String[]{groupRepresentative.getAsString()};
        }
    }


    @Override
	public Object clone() throws CloneNotSupportedException {
    	SearchDataTimeframesComputationFunction result = (SearchDataTimeframesComputationFunction)super.clone();
		return result;
	}

    @Override
    protected boolean doFinalAllStatistics() {
        return true;
    }

    @Override
    public boolean isMultiEvents() {
        return true;
    }

    @Override
    protected boolean inTimeRange(long time, SearchDataStatisticsData data) {
    	// With fast time frames every event counts as in range; otherwise the parent's time check
    	// applies. The three-argument inTimeRange used in processEventWrapper is a separate
    	// overload.
    	if (!isSupportFastTimeFrames()) {
    		return super.inTimeRange(time, data);
    	}
    	return true;
    }

	@Override
	protected void updateBasicInnerData(
			SearchDataStatisticsData data,
			SearchDataStatisticsData innerData) {
		super.updateBasicInnerData(data, innerData);
        // The inner data takes the outer data's representative, but only when both are
        // representative data.
        if (data instanceof SearchDataStatisticsRepresentativeData && innerData instanceof SearchDataStatisticsRepresentativeData) {
        	((SearchDataStatisticsRepresentativeData) innerData).setGroupRepresentative(((SearchDataStatisticsRepresentativeData) data).getGroupRepresentative());
        }
	}

    @Override
    protected void updateWithInnerData(
			SearchDataStatisticsData data,
			SearchDataStatisticsData[] innersData) {
    	// The empty body means whatever the parent does with inner data is skipped for this
    	// function.
    	return;
    }

    protected boolean isSupportFastTimeFrames() {
    	// A missing input model counts as supporting fast time frames, so only a model that
    	// reports no time-frame support turns the event time checks on.
    	return getInputModel() == null || getInputModel().isSupportTimeFrames();
    }
}
