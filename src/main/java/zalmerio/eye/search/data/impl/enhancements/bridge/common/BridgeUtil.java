/*
 * Converts search request and result data into bridge time-frame types. getBridgeTimeFramesInfo
 * walks from the result to its request and the first non-view query, tolerating null at each
 * level, to collect the over-time step and the request's time frames, while
 * convertToBridgeTimeFrame drops frames with a negative step. The getCurrentTimeFrame overloads
 * build a frame spanning the result's own start, end and step, and calculateKey formats a frame's
 * times into a text key.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import java.util.Collection;

import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchDataTimeFrame;
import zalmerio.eye.search.common.SearchDataTimeFramesInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.util.DateUtil;

public class BridgeUtil {

    public static final boolean useExtendedKeyPattern = true;

    /**
     * Null and any value below zero count as no event time, so 0 is valid: -1 gives false, while 0
     * and 5 give true.
     */
    public static boolean isEventTimeValid(Long eventTime) {
        return eventTime != null && eventTime > -1;
    }

    /**
     * Copies start, end, step and key into a BridgeTimeFrame, adding the event time only when it
     * is valid. Returns null for a null input or a negative step; a step of 0 passes.
     */
    public static BridgeTimeFrame convertToBridgeTimeFrame(SearchDataTimeFrame searchDataTimeFrame) {
        if (searchDataTimeFrame == null) {
            return null;
        }
        long startTime = searchDataTimeFrame.getStartTime();
        long endTime = searchDataTimeFrame.getEndTime();
        long step = searchDataTimeFrame.getStep();

        if (step < 0) {
            return null;
        }

        BridgeTimeFrame bridgeTimeFrame = new BridgeTimeFrame(startTime, endTime, step);
        long eventTime = searchDataTimeFrame.getEventTime();

        if (isEventTimeValid(eventTime)) {
            bridgeTimeFrame.setEventTime(eventTime);
        }

        bridgeTimeFrame.setKey(searchDataTimeFrame.getKey());

        return bridgeTimeFrame;
    }

    /**
     * Same as the two-argument version, with time frames collected.
     */
    public static BridgeTimeFramesInfo getBridgeTimeFramesInfo(SearchDataResult dataResult) {
        return getBridgeTimeFramesInfo(dataResult, true);
    }

    /**
     * overTimeStep starts at -1 and is read from the first non-view query only when there is a
     * complex query; with no result, request or complex query it stays -1 and isOvertimeAuto stays
     * false. When shouldGetTimeFrames is false or there is no request, timeFrames stays null;
     * otherwise it is a new BridgeTimeFrames even if the request has no time-frame info.
     */
    public static BridgeTimeFramesInfo getBridgeTimeFramesInfo(SearchDataResult dataResult, boolean shouldGetTimeFrames) {
        BridgeTimeFramesInfo timeFramesInfo = new BridgeTimeFramesInfo();

        boolean isOvertimeAuto = false;
        long overTimeStep = -1;
        boolean hasIntervalsForStatistics = false;

        if (dataResult != null) {
            SearchDataRequest request = dataResult.getRequest();

            if (request != null) {
                ComplexSearchQuery complexQuery = request.getComplexQuery();

                if (complexQuery != null) {
                    ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery();

                    if (firstNonViewQuery == null) {
                        overTimeStep = -1;
                    } else {
                        overTimeStep = firstNonViewQuery.getOveTimeStep();
                    }

                    // -2 marks an automatic over-time step, taken from the result
                    if (overTimeStep == -2L) {
                        // A query step of -2 with a result step of 60000 gives overTimeStep 60000
                        // and isOvertimeAuto true.
                        overTimeStep = dataResult.getResultStep();
                        isOvertimeAuto = true;
                    }
                }

                if (shouldGetTimeFrames) {
                    BridgeTimeFrames bridgeTimeFrames = new BridgeTimeFrames();

                    SearchDataTimeFramesInfo searchDataTimeFramesInfo = request.getTimeFrameInfo();

                    if (searchDataTimeFramesInfo != null) {
                        // The split and current-time flags are copied only here, so without
                        // time-frame info they keep the BridgeTimeFramesInfo defaults of false and
                        // true.
                        timeFramesInfo.setShouldSplitByTimeFrames(searchDataTimeFramesInfo.isShouldSplitByTimeFrames());
                        timeFramesInfo.setShouldAddCurrentTime(searchDataTimeFramesInfo.isShouldAddCurrentTime());

                        Collection<SearchDataTimeFrame> searchDataTimeFrames = searchDataTimeFramesInfo.getTimeFrames();

                        if (searchDataTimeFrames != null) {
                            for (SearchDataTimeFrame searchDataTimeFrame : searchDataTimeFrames) {
                                BridgeTimeFrame bridgeTimeFrame = convertToBridgeTimeFrame(searchDataTimeFrame);

                                if (bridgeTimeFrame != null) {
                                    bridgeTimeFrames.addTimeFrame(bridgeTimeFrame);
                                    // Frames with a negative step are skipped without notice:
                                    // frames with steps 10 and -1 add one frame and set the flag
                                    // true.
                                    hasIntervalsForStatistics = true;
                                }
                            }
                        }
                    }

                    timeFramesInfo.setTimeFrames(bridgeTimeFrames);
                }
            }
        }

        // These three values are written even when dataResult is null, so in that case callers get
        // -1, false and false.
        timeFramesInfo.setOverTimeStep(overTimeStep);
        timeFramesInfo.setOvertimeAuto(isOvertimeAuto);
        timeFramesInfo.setHasIntervalsForStatistics(hasIntervalsForStatistics);

        return timeFramesInfo;
    }

    /**
     * Spans the result's start and end; a null resultStep falls back to the result's own step,
     * which lets callers override the step that the other overload always takes. Returns null for
     * a null dataResult.
     */
    public static BridgeTimeFrame getCurrentTimeFrame(SearchDataResult dataResult, Long resultStep) {
        if (dataResult == null) {
            return null;
        }
        long resultStartTime = dataResult.getResultStartTime();
        long resultEndTime = dataResult.getResultEndTime();

        if (resultStep == null) {
            resultStep = dataResult.getResultStep();
        }

        return new BridgeTimeFrame(resultStartTime, resultEndTime, resultStep);
    }

    /**
     * Same span and step as the result, but as a SearchDataTimeFrame and always with the result's
     * step.
     */
    public static SearchDataTimeFrame getCurrentTimeFrame(SearchDataResult dataResult) {
        if (dataResult == null) {
            return null;
        }
        long resultStartTime = dataResult.getResultStartTime();
        long resultEndTime = dataResult.getResultEndTime();
        long resultStep = dataResult.getResultStep();

        return new SearchDataTimeFrame(resultStartTime, resultEndTime, resultStep);
    }

    /**
     * Hands the frame's start, end and step to DateUtil; a null timeFrame throws
     * NullPointerException.
     */
    public static long[] preparedTimesSteps(BridgeTimeFrame timeFrame) {
        return DateUtil.preparedTimesSteps(timeFrame.getStartTime(), timeFrame.getEndTime(), timeFrame.getStep());
    }

    /**
     * Formats both times with DateUtil.formatDate, joins them with " ____ ", then treats
     * patternSuffix as further format text that may use eventTime as the third argument: a suffix
     * of " %s" appends it, a suffix with no specifier leaves it out, and a stray % makes
     * String.format throw.
     */
    public static String calculateKey(long startTime, long endTime, long eventTime, String patternSuffix) {
        return String.format("%s ____ %s" + patternSuffix,
                DateUtil.formatDate(startTime),
                DateUtil.formatDate(endTime),
                eventTime);
    }
}
