package zalmerio.eye.computation.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationAggregationInfo;
import zalmerio.eye.computation.ComputationExecutionManager;
import zalmerio.eye.computation.ComputationExecutionQuery;
import zalmerio.eye.computation.ComputationQuery;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.LogStatisticsManager;
import zalmerio.eye.computation.execution.ComputationExecutionResult;
import zalmerio.eye.computation.execution.ComputationExecutionResultFilter;
import zalmerio.eye.reports.ExecutionInfo;
import zalmerio.eye.reports.ExecutionInfoWrapper;
import zalmerio.eye.reports.ExecutionResult;
import zalmerio.eye.reports.ExecutionResultFilter;
import zalmerio.eye.site.statistics.admin.StatisticsComputationLogic;
import zalmerio.eye.site.statistics.admin.StatisticsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;

/**
 * Holds only static helpers and a logger; all mutable state lives in the manager singleton, in the
 * ExecutionInfo objects passed in or cached in the caller's map, and in files under each query's
 * base directory.
 */
public class LogComputationHelper {

    /**
     * Used for the file copy, delete and lastRef read and write failures, which are logged rather
     * than thrown.
     */
    protected static final Logger log = Logger.getLogger(LogComputationHelper.class);

    /**
     * Builds a query with object type "Log", the given id and a null aggregation type, then
     * delegates with no ExecutionInfo and with saveExecutionInfo set to true.
     */
    public static void mergeLogExecutions(int type, ComputationQuery query, String lbmId, int dataType) {
        ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(type, "Log", lbmId, null);
        LogComputationHelper.mergeComputationExecutions(query, compExecQuery, dataType, null, true);
    }

    /**
     * Tries aggregation first and stops if any monthly or daily interval was merged. Otherwise it
     * merges the whole hour and/or the whole day just before the query end, as the query's flags
     * ask, always with alwaysMerge false.
     */
    public static void mergeComputationExecutions(ComputationQuery query, ComputationExecutionQuery compExecQuery, int dataType, ExecutionInfo execInfo, boolean saveExecutionInfo) {

        boolean isAggregated = LogComputationHelper.aggregateLogExecutions(execInfo, compExecQuery);
        if (isAggregated) {
            return;
        }

        long endTime = query.getEndTime();

        // Rounds an end that sits 1 ms before a second boundary up to that boundary. In a UTC
        // zone, 7199999 becomes 7200000, so the truncation below gives the hour ending at 7200000
        // instead of the one ending at 3600000.
        if (endTime % 1000 == 999) {
            endTime = endTime + 1;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTime);

        //see if hourly results need to be merged
        if (query.isMergeHourResults()) {
            // Works on a clone so the minute and second fields cleared here do not leak into the
            // day calculation below.
            Calendar hoursCal = (Calendar) cal.clone();
            hoursCal.set(Calendar.MILLISECOND, 0);
            hoursCal.set(Calendar.SECOND, 0);
            hoursCal.set(Calendar.MINUTE, 0);

            long end = hoursCal.getTimeInMillis();

            // The merged window is the full hour that ends at the truncated time; for an end of
            // 7200000 it is 3600000 to 7200000.
            long start = end - DateUtil.HOUR;
            mergeLogExecutions(compExecQuery, start, end, dataType, execInfo, saveExecutionInfo, false);
        }

        //see if daily results need to be merged
        if (query.isMergeDayResults()) {
            Calendar daysCal = (Calendar) cal.clone();
            daysCal.set(Calendar.MILLISECOND, 0);
            daysCal.set(Calendar.SECOND, 0);
            daysCal.set(Calendar.MINUTE, 0);
            // Truncating to the start of the day in the calendar's zone makes the window the whole
            // day before the one containing the end time.
            daysCal.set(Calendar.HOUR_OF_DAY, 0);

            long end = daysCal.getTimeInMillis();
            long start = end - DateUtil.DAY;
            mergeLogExecutions(compExecQuery, start, end, dataType, execInfo, saveExecutionInfo, false);
        }
    }

    /**
     * Returns true only when at least one monthly or daily interval was merged; it does nothing
     * unless the manager holds aggregation info for the query key and an ExecutionInfo is given.
     */
    protected static boolean aggregateLogExecutions(ExecutionInfo execInfo, ComputationExecutionQuery compExecQuery) {

        boolean aggregated = false;
        String key = compExecQuery.getKey();
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        ComputationAggregationInfo compAggInfo = compExecMgr.getComputationAggregationInfo(key);

        if (compAggInfo != null && execInfo != null) {

            //find the last month time interval for which monthly aggregation was executed
            long lastMergedIntervalEnd = -1;

            //execute monthly aggregation
            if (compAggInfo.shouldExecuteMonthlyAggregation()) {
                // Each list entry is a long[] pair of start and end times for one month with
                // executions to aggregate.
                List monthIntervals = execInfo.getAggIntervals("monthly");
                if (monthIntervals != null && monthIntervals.size() > 0) {
                    long[] interval;
                    for (int i = 0; i < monthIntervals.size(); i++) {
                        interval = (long[]) monthIntervals.get(i);

                        //month interval is included in monthly aggregation if the interval is not present in the last 2 months of data
                        if (checkMonthIntervals(interval, 2)) {
                            //update last merged interval end
                            if (interval[1] > lastMergedIntervalEnd) {
                                // Keeps the latest end among the months merged in this call,
                                // rounded up from a 999 ms end the same way as the query end, so
                                // the daily step can start from there.
                                lastMergedIntervalEnd = interval[1];
                                if (lastMergedIntervalEnd % 1000 == 999) {
                                    lastMergedIntervalEnd = lastMergedIntervalEnd + 1;
                                }
                            }
                            // Data types 1 and 2 are merged separately, each with alwaysMerge true
                            // and without saving the execution info at this stage.
                            mergeLogExecutions(compExecQuery, interval[0], interval[1], 1, execInfo, false, true);
                            mergeLogExecutions(compExecQuery, interval[0], interval[1], 2, execInfo, false, true);
                            // The last monthly aggregation time is refreshed after every merged
                            // month, so it ends up at the time of the last one.
                            compAggInfo.setLastMonthlyAggregation(System.currentTimeMillis());
                            aggregated = true;
                        }
                    }
                }
            }

            if (compAggInfo.shouldExecuteDailyAggregation()) {
                List dayIntervals = null;

                //daily aggregation should be executed starting either from the time stamps included in the last day
                //or from the month time intervals which are not merged
                if (lastMergedIntervalEnd == -1) {
                    // The -1 sentinel means no month was merged in this call, so all daily
                    // intervals are taken.
                    dayIntervals = execInfo.getAggIntervals("daily");
                } else {
                    // Only days from the end of the last merged month up to now are taken, so days
                    // already covered by the monthly merge are not merged again.
                    dayIntervals = execInfo.getAggIntervals("daily", lastMergedIntervalEnd, System.currentTimeMillis());
                }
                if (dayIntervals != null && dayIntervals.size() > 0) {
                    long[] interval;
                    for (int i = 0; i < dayIntervals.size(); i++) {
                        interval = (long[]) dayIntervals.get(i);

                        // Same pair of merges as for months, one per data type, and each merged
                        // day counts as an aggregation for the return value.
                        mergeLogExecutions(compExecQuery, interval[0], interval[1], 1, execInfo, false, true);
                        mergeLogExecutions(compExecQuery, interval[0], interval[1], 2, execInfo, false, true);
                        compAggInfo.setLastDailyAggregation(System.currentTimeMillis());
                        aggregated = true;
                    }
                }


            }
        }
        return aggregated;
    }

    /**
     * Returns true when the interval ends before the start of the month reached by going back one
     * fewer month than asked. With 2, the reference is the start of the previous month, so only
     * intervals ending two or more months back pass.
     */
    public static boolean checkMonthIntervals(long[] month, int numberOfLastMonthsToIgnore) {
        Calendar cal = Calendar.getInstance();

        // Values of 1 or less leave the reference in the current month; 2 becomes -1 and 3 becomes
        // -2 months.
        if (numberOfLastMonthsToIgnore > 1) {
            numberOfLastMonthsToIgnore = -1 * (numberOfLastMonthsToIgnore - 1);
            cal.add(Calendar.MONTH, numberOfLastMonthsToIgnore);
        }
        Date d = cal.getTime();
        // The reference point is what DateUtil.getBeginningOfMonth returns for the shifted date.
        long beginningOfMonth = DateUtil.getBeginningOfMonth(d);

        // The comparison is strict, so an interval ending exactly at the reference time is not
        // accepted.
        return (month[1] < beginningOfMonth);
    }

    /**
     * Reads the executions of one data type in the window, groups them with
     * ExecutionResult.checkExecutions, and replaces each group of two or more by a single
     * execution spanning the group. Each group's loaded results are merged in list order, each
     * original record is removed, and the merged results are saved under the id of the new record.
     */
    protected static void mergeLogExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime, int dataType,
            ExecutionInfo execInfo, boolean saveExecutionInfo, boolean alwaysMerge) {
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        // -1 means no bound has been seen yet; the bounds are widened per execution further down.
        long minTime = -1;
        long maxTime = -1;

        //splitting of results exceeding the time interval is disabled
        boolean splitExceedingResults = false;
        if (splitExceedingResults) {
            minTime = startTime;
            maxTime = endTime;
        }

        // The filter restricts results to the window and to the given data type.
        ExecutionResultFilter filter = new ExecutionResultFilter();
        filter.setStartTime(startTime);
        filter.setEndTime(endTime);
        filter.setDataType(dataType);

        //get the execution results for the time interval
        ExecutionResult[] execResults = (execInfo != null) ? execInfo.getExecutionResults(filter) : null;
        // With no ExecutionInfo or no matching executions there is nothing to merge.
        if (execResults == null || execResults.length == 0) {
            return;
        }

        List[] execResultsLists = null;
        List execResultsList = null;

        String errorMessage = "";

        //group the execution results into lists of overlapping executions
        execResultsLists = ExecutionResult.checkExecutions(startTime, endTime, execResults, alwaysMerge);
        if (execResultsLists == null || execResultsLists.length == 0) {
            return;
        }
        //merge each list of overlapping executions
        for (int i = 0; i < execResultsLists.length; i++) {
            execResultsList = execResultsLists[i];
            // A group with a single execution needs no merge and is kept as it is.
            if (execResultsList == null || execResultsList.size() <= 1) {
                continue;
            }

            ExecutionResult execResult = null;
            String executionId = null;
            ComputationResults logResults = null;
            ComputationResults tmp = null;
            File logBaseFile;

            // All execution ids of one query share this base directory, under which results are
            // stored.
            File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);

            for (int j = 0; j < execResultsList.size(); j++) {
                tmp = null;
                execResult = (ExecutionResult) execResultsList.get(j);
                executionId = execResult.getExecutionId();

                //get the error message
                if (errorMessage != null) {
                    errorMessage = execResult.getErrorMessage();
                    if (errorMessage != null && errorMessage.length() == 0) {
                        errorMessage = null;
                    }
                }

                //load the computation results for the execution id
                logBaseFile = new File(logComputationBaseDir, executionId);
                // Version below 1 means each execution has its own subdirectory named by its id;
                // from version 1 the results are loaded from the base directory by id.
                if (execInfo.getVersion() < 1) {
                    tmp = ComputationResults.load(logBaseFile, null);
                } else {
                    tmp = ComputationResults.load(logComputationBaseDir, executionId, null);
                }

                if (tmp != null) {

                    //if execResult exceeds the time interval, reduce the results to
                    //its maximum time limit and save it
                    if (splitExceedingResults && ((execResult.getStartTime() < startTime && execResult.getEndTime() > startTime) || (execResult.getStartTime() < endTime && execResult.getEndTime() > endTime))) {
                        ComputationResults cr = null;
                        if (execResult.getStartTime() < startTime) {
                            cr = tmp.getResultsByTime(execResult.getStartTime(), startTime);
                        } else {
                            cr = tmp.getResultsByTime(endTime, execResult.getEndTime());
                        }
                        if (cr != null) {
                            if (!cr.isEmpty()) {
                                cr.save(logComputationBaseDir, String.valueOf(executionId));
                            }

                            if (execResult.getStartTime() < startTime) {
                                execResult = createExecutionResult(execResult.getStartTime(), startTime - 1, tmp);
                            } else {
                                execResult = createExecutionResult(endTime + 1, execResult.getEndTime(), tmp);
                            }
                            compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);
                        }
                    }

                    //if the results are overriden by subsequent results having the same time interval, no need to save them
                    //but their range must be used in merging the results
                    if (logResults == null) {
                        // The first loaded result becomes the accumulator, and each later one is
                        // merged into it, so the group's list order decides how results combine.
                        logResults = tmp;
                    } else {
                        logResults = logResults.mergeResults(new ComputationResults[]{tmp});
                    }
                }

                // The bounds are widened even when no results could be loaded, so the new record
                // still covers the span of every execution in the group. For a group spanning 0 to
                // 3599 and 3600 to 7199 the result is 0 to 7199.
                if (minTime == -1 || execResult.getStartTime() < minTime) {
                    minTime = execResult.getStartTime();
                }
                if (maxTime == -1 || execResult.getEndTime() > maxTime) {
                    maxTime = execResult.getEndTime();
                }

                // Each original record is removed right after it has been read, leaving the record
                // added below as the only one for the group.
                compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfo);
            }

            // When no result of the group could be loaded, an empty result carrying the query's
            // object type and id is used, so a record for the span is still added.
            if (logResults == null) {
                logResults = new ComputationResults();
                logResults.setType(compExecQuery.getObjectType());
                logResults.setId(compExecQuery.getObjectId());
            }

            //update the computed result and save the merged results
            boolean empty = logResults.isEmpty();

            //update execution result for the merged results
            execResult = ExecutionResult.generateFromComputationResults(logResults);
            // The record takes the combined span of the group rather than the time range reported
            // by the merged results.
            execResult.setStartTime(minTime);
            execResult.setEndTime(maxTime);
            execResult.setExecutionTime(System.currentTimeMillis());

            // Only data type 2 is marked dirty here; data type 1 records are left as produced.
            if (dataType == 2) {

                //mark execution as dirty since only data up to current time was inserted
                //thus realignments can take new values in to consideration
                execResult.setDirty(true);
            }

            execResult.setEmpty(empty);
            execResult.setErrorMessage(errorMessage);

            // The manager assigns the new id, and result files are written under that id only when
            // the merged results are not empty.
            String newExecutionId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);

            logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
            if (!empty) {
                logResults.save(logComputationBaseDir, String.valueOf(newExecutionId));
            }
            execResult = ExecutionResult.generateFromComputationResults(logResults);
        }
    }

    /**
     * Builds a record from the results and then overrides its start and end, so the record's span
     * is the given one rather than that of the results.
     */
    private static ExecutionResult createExecutionResult(long startTime, long endTime, ComputationResults compResults) {
        ExecutionResult execResult = null;
        execResult = ExecutionResult.generateFromComputationResults(compResults);
        execResult.setStartTime(startTime);
        execResult.setEndTime(endTime);
        return execResult;
    }

    /**
     * For every aggregation type with a defined time step, splits the range into intervals of the
     * parent aggregation type and updates one aggregated execution per interval through
     * addCompResultsAgg. Ranges with a -1 bound or spanning 1 ms or less are ignored.
     */
    protected static void updateCompResultsAgg(ComputationExecutionQuery compExecQuery, long startTime, long endTime, int dataType,
            ComputationResults logResults, LogStatisticsManager logStatMgr, HashSet computedStatisticsLogics, JobStatus jobStatus,
            HashMap executionInfos, boolean saveExecutionInfos, String objectId) {
        if (startTime == -1 || endTime == -1 || endTime - startTime <= 1) {
            return;
        }

        if (jobStatus != null) {
            // The status message uses the log result's name and is set before any work starts.
            jobStatus.setCurrentStatus("Computing aggregated health status for log " + logResults.getName());
        }

        // The range is only widened to the statistics manager's range, never narrowed, and an
        // unset -1 bound on the manager is ignored.
        if (logStatMgr != null) {
            //adjust the startTime and endTime to that of logStatMgr
            if (logStatMgr.getStartTime() != -1 && logStatMgr.getStartTime() < startTime) {
                startTime = logStatMgr.getStartTime();
            }
            if (logStatMgr.getEndTime() != -1 && logStatMgr.getEndTime() > endTime) {
                endTime = logStatMgr.getEndTime();
            }
        }

        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        String[] aggTypes = compExecMgr.getAllAggTypes();

        String parentAggType = null;
        for (int i = 0; i < aggTypes.length; i++) {
            // Each aggregation type gets its own query with the result's object type, the given
            // object id and the original group, so its executions live under a separate key and
            // directory.
            ComputationExecutionQuery query = new ComputationExecutionQuery(compExecQuery.getComputationType(),
                    logResults.getType(), objectId, aggTypes[i]);

            query.setGroup(compExecQuery.getGroup());

            long step = ComputationExecutionManager.getTimeIntervalByAggType(aggTypes[i]);

            // Aggregation types for which no time step is defined are skipped.
            if (step == -1) {
                continue;
            }
            parentAggType = ComputationExecutionManager.getParentAggregationType(aggTypes[i]);

            // A type is skipped unless getAggStartEndTimes yields a pair of two set times for the
            // range.
            long[] aggResultTimeInterval = ComputationExecutionManager.getAggStartEndTimes(startTime, endTime, aggTypes[i]);
            if (aggResultTimeInterval == null || aggResultTimeInterval.length != 2 || aggResultTimeInterval[0] == -1 || aggResultTimeInterval[1] == -1) {
                continue;
            }

            // The chunks come from the parent aggregation type, while the step passed on comes
            // from the type itself, so each chunk is re-bucketed into the finer step.
            List parentAggTypeIntervals = ComputationExecutionManager.getTimeIntervalsListByAggType(startTime, endTime, parentAggType);
            if (parentAggTypeIntervals == null || parentAggTypeIntervals.size() <= 0) {
                continue;
            }
            for (int j = 0; j < parentAggTypeIntervals.size(); j++) {
                long[] interval = (long[]) parentAggTypeIntervals.get(j);
                // Intervals 1 ms long or shorter are skipped.
                if (interval[1] - interval[0] <= 1) {
                    continue;
                }
                // Changes the long[] in the list in place, turning an end of 86400000 into
                // 86399999 so that consecutive intervals do not share a boundary millisecond.
                if (interval[1] % 1000 == 0) {
                    //substract 1 so that there can be 0-23:59:59  and not 0-24:00
                    interval[1] = interval[1] - 1;
                }
                // ds and de are the interval clamped to the actual range. With interval 0 to
                // 86399999, start 3600000 and end 90000000, ds is 3600000 and de is 86399999;
                // these become the data bounds of the execution.
                long ds = interval[0] < startTime ? startTime : interval[0];
                long de = interval[1] > endTime ? endTime : interval[1];
                addCompResultsAgg(query, interval[0], interval[1], step, ds, de, dataType,
                        logResults, logStatMgr, computedStatisticsLogics, executionInfos, saveExecutionInfos);
            }
        }

    }

    /**
     * Takes the part of logResults inside the window, re-buckets it by step and either folds it
     * into existing executions of the aggregation query found in the window or adds a new one.
     * Each updated execution is removed and added again under a fresh id, with the merged results
     * saved under that id.
     */
    protected static void addCompResultsAgg(ComputationExecutionQuery compExecQuery, long startTime, long endTime, long step, long ds, long de, int dataType,
            ComputationResults logResults, LogStatisticsManager logStatMgr, HashSet computedStatisticsLogics,
            HashMap executionInfos, boolean saveExecutionInfos) {
        // Same 1 ms trim as in updateCompResultsAgg, so a window always ends on a 999 ms value
        // when the caller passed a whole second.
        if (endTime % 1000 == 0) {
            endTime = endTime - 1;
        }

        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

        ComputationResults aggResults = null;

        boolean isEmpty = logResults.isEmpty();

        if (!isEmpty) {
            // The results are used only if they overlap the window at all; otherwise aggResults
            // stays null.
            if (startTime < logResults.getEndTime() && endTime > logResults.getStartTime()) {
                //check if aggResults exactly match aggStartTime and aggEndTime but accept a 1 ms interval between aggStartTime and logResults startTime and endTime
                if (startTime > logResults.getStartTime() || logResults.getEndTime() - endTime > 1) {
                    // A slice is taken when the window starts after the results or the results run
                    // more than 1 ms past its end. With results 0 to 7200000 and window 0 to
                    // 3599999 the gap is 3600001, so a slice is cut; with window 0 to 7199999 the
                    // gap is 1 and the whole results are deep-cloned.
                    aggResults = logResults.getResultsByTime(startTime, endTime);
                } else {
                    aggResults = (ComputationResults) logResults.deepClone();
                }
            }

            if (aggResults != null) {
                // The re-bucketing uses the time step of this aggregation type.
                aggResults.updateResultsOverTime(step);
            }
        }

        // The map caches one wrapper per query key for the caller's run: on first use the info is
        // taken from the manager, or a new ExecutionInfo(false) is made, and registered with the
        // base directory, so later calls see records added by earlier ones.
        ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper) executionInfos.get(compExecQuery.getKey());
        ExecutionInfo execInfo = null;

        File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
        if (execInfoWrapper == null) {
            execInfo = compExecMgr.getExecutionInfo(compExecQuery);
            if (execInfo == null) {
                execInfo = new ExecutionInfo(false);
            }
            execInfoWrapper = new ExecutionInfoWrapper(compExecQuery.getKey(), execInfo, logComputationBaseDir);
            executionInfos.put(compExecQuery.getKey(), execInfoWrapper);
        } else {
            execInfo = execInfoWrapper.getExecInfo();
        }

        ExecutionResultFilter filter = new ExecutionResultFilter();
        filter.setStartTime(startTime);
        filter.setEndTime(endTime);
        filter.setDataType(dataType);

        //get the execution results for the time interval
        ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
        // When nothing overlaps the window, a candidate record is built only to compute its key;
        // if a stored execution has that key it is updated below, otherwise the creation branch
        // runs.
        if (execResults == null || execResults.length == 0) {
            ExecutionResult execResult = null;
            if (aggResults != null) {
                execResult = ExecutionResult.generateFromComputationResults(aggResults);
            } else {
                execResult = ExecutionResult.generateFromComputationResults(logResults);
            }

            execResult.setStartTime(startTime);
            execResult.setEndTime(endTime);

            if (dataType == 2) {
                execResult.setDirty(true);
            }

            //check if execution exists for some previous time interval that exceeded the final data time interval
            String key = execResult.getKey();
            ExecutionResult availableExecResult = execInfo.getExecutionResultByKey(key);
            if (availableExecResult != null) {
                execResults = new ExecutionResult[]{availableExecResult};
            }
        }

        if (execResults != null && execResults.length > 0) {
            //update each computation result
            boolean execResultUpdated = false;

            ExecutionResult execResult;
            String executionId = null;
            for (int i = 0; i < execResults.length; i++) {
                //work on a clone of the stored execution result
                execResult = (ExecutionResult) execResults[i].clone();
                executionId = execResult.getExecutionId();

                ComputationResults compResults = null;

                if (!isEmpty) {
                    // The anomaly window runs from the later of the two starts to the later of the
                    // two ends.
                    long s = Math.max(startTime, execResult.getStartTime());
                    long e = Math.max(endTime, execResult.getEndTime());

                    compResults = loadComputationResultsByExecutionId(compExecQuery, executionId);
                    if (compResults != null) {
                        //updates the time stamp range for the comp results
                        compResults.updateData();
                        // Flattens subject members before merging, so saved and new results have
                        // the same member layout.
                        updateComputationResult(compResults);
                        if (aggResults != null) {
                            //merge the aggregated results with the already saved ones
                            compResults = compResults.mergeResults(new ComputationResults[]{aggResults});
                            // The merged results are re-bucketed to the step, as the new slice
                            // was.
                            compResults.updateResultsOverTime(step);
                        }
                    } else {
                        if (aggResults != null) {
                            // When the execution has no saved results, the new slice alone is
                            // used.
                            compResults = aggResults;
                        }
                    }

                    if (compResults != null && logStatMgr != null) {
                        // Anomaly results are requested only when there are results to merge into
                        // and a statistics manager is given; the cast below needs compResults to
                        // be a LogComputationResults.
                        LogStatisticsManager.AnomalyComputationResponse anomalyCompResponse = logStatMgr.createAnomalyComputationResults(s, e, step, computedStatisticsLogics);
                        if (anomalyCompResponse != null) {
                            HashMap anomalyComputationResults = anomalyCompResponse.getAnomalyComputationResults();
                            if (anomalyComputationResults != null && !anomalyComputationResults.isEmpty()) {
                                compResults = updateWithAnomalyComputationResults(anomalyComputationResults, (LogComputationResults) compResults);

                            }
                        }
                    }
                }

                // The stored span is only widened to cover the window, never shrunk.
                if (execResult.getStartTime() > startTime) {
                    execResult.setStartTime(startTime);
                    execResultUpdated = true;
                }
                if (execResult.getEndTime() < endTime) {
                    execResult.setEndTime(endTime);
                    execResultUpdated = true;
                }

                //update only if the computation was not empty
                if (!isEmpty && (execResult.getDataStartTime() == 0 || execResult.getDataStartTime() > ds)) {
                    // A data start of 0 is treated as unset and replaced by ds.
                    execResult.setDataStartTime(ds);
                    execResultUpdated = true;
                }
                if (!isEmpty && execResult.getDataEndTime() < de) {
                    if (de > execResult.getDataEndTime()) {
                        execResult.setDataEndTime(de);
                        execResultUpdated = true;
                    }
                }
                //if old execution result was empty and the new one is not emty, update
                if (execResult.isEmpty() && !isEmpty) {
                    // A record that was empty becomes non-empty once non-empty data is folded in;
                    // it never turns empty here.
                    execResult.setEmpty(false);
                }
                // The execution time is refreshed on every update, empty or not.
                execResult.setExecutionTime(System.currentTimeMillis());
                if (!isEmpty) {
                    //remove and add new computation
                    compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfos);
                    execResult.setExecutionId(null);
                    String newExecutionId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfos);

                    if (compResults != null && !compResults.isEmpty()) {
                        compResults.save(logComputationBaseDir, String.valueOf(newExecutionId));
                    }
                } else {
                    // For empty input no results change, so only the widened bounds are copied
                    // onto the original array element and the record keeps its id.
                    if (execResultUpdated) {
                        execResults[i].setStartTime(execResult.getStartTime());
                        execResults[i].setEndTime(execResult.getEndTime());
                        execResults[i].setDataStartTime(execResult.getDataStartTime());
                        execResults[i].setDataEndTime(execResult.getDataEndTime());
                    }
                }
            }
        } else {
            // Creation branch: no execution overlaps the window and none shares the candidate's
            // key.
            ExecutionResult execResult = null;

            if (aggResults != null) {
                execResult = ExecutionResult.generateFromComputationResults(aggResults);

                // Anomaly results are merged into aggResults after the record has been generated
                // and before aggResults is saved below.
                if (logStatMgr != null) {
                    LogStatisticsManager.AnomalyComputationResponse anomalyCompResponse = logStatMgr.createAnomalyComputationResults(startTime, endTime,
                            step, computedStatisticsLogics);
                    if (anomalyCompResponse != null) {
                        HashMap anomalyComputationResults = anomalyCompResponse.getAnomalyComputationResults();
                        if (anomalyComputationResults != null && !anomalyComputationResults.isEmpty()) {
                            aggResults = updateWithAnomalyComputationResults(anomalyComputationResults, (LogComputationResults) aggResults);
                        }
                    }
                }
            } else {
                // Without a slice the record is built from the whole log results, but no result
                // files are saved for it.
                execResult = ExecutionResult.generateFromComputationResults(logResults);
            }

            execResult.setStartTime(startTime);
            execResult.setEndTime(endTime);

            if (dataType == 2) {
                execResult.setDirty(true);
            }

            // The empty flag comes from the whole log results, and data bounds are set only when
            // they are not empty.
            execResult.setEmpty(isEmpty);

            if (!isEmpty) {
                execResult.setDataStartTime(ds);
                execResult.setDataEndTime(de);
            }

            //save the execution result
            String executionId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfos);

            //save aggregated results
            if (aggResults != null && !aggResults.isEmpty()) {
                // Files are written only for a non-empty slice, under the id the manager just
                // assigned.
                aggResults.save(logComputationBaseDir, String.valueOf(executionId));
            }
        }
    }

    /**
     * Flattens one level of nesting: each SubjectComputationResults member is replaced by its own
     * members in place, others are kept. Members A, Subj(B, C), D become A, B, C, D; anything but
     * a LogComputationResults with members is left unchanged.
     */
    protected static void updateComputationResult(ComputationResults compResults) {
        if (compResults == null || !(compResults instanceof LogComputationResults)) {
            return;
        }

        LogComputationResults logResults = (LogComputationResults) compResults;
        ComputationResults[] memberResults = logResults.getMembersResults();

        ArrayList results = new ArrayList();

        if (memberResults == null || memberResults.length == 0) {
            return;
        }
        ComputationResults[] knowledgeResults = null;

        for (int i = 0; i < memberResults.length; i++) {
            if (memberResults[i] instanceof SubjectComputationResults) {
                SubjectComputationResults subjCompResults = (SubjectComputationResults) memberResults[i];
                knowledgeResults = subjCompResults.getMembersResults();
                for (int j = 0; j < knowledgeResults.length; j++) {
                    results.add(knowledgeResults[j]);
                }
            } else {
                results.add(memberResults[i]);
            }
        }

        // The member list is replaced as a whole by the flattened list.
        logResults.setMemberResults(results);

    }

    /**
     * Wraps the anomaly results in a new LogComputationResults carrying the basic data of result,
     * then merges it into result and returns the merged object; a null map gives null.
     */
    protected static LogComputationResults updateWithAnomalyComputationResults(HashMap anomalyComputationResults, LogComputationResults result) {
        if (anomalyComputationResults != null) {
            LogComputationResults anomalyLogCompResults = new LogComputationResults();
            anomalyLogCompResults.updateBasicDataFromComputationResults(result);
            Iterator it = anomalyComputationResults.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                ComputationResults r = (ComputationResults) entry.getValue();
                // The "allAnomalyEvents" entry is not added as a member but folded into the
                // wrapper through LogComputationUnit; all other ids except "all" become members.
                if (r.getId().equals("allAnomalyEvents")) {
                    LogComputationUnit.updateAllResultWithAllAnomalyEvents(anomalyLogCompResults, r);
                } else if (r.getId().equals("all")) {
                    //the "all" result is skipped
                } else {
                    anomalyLogCompResults.addMemeberResult(r);
                }
            }

            // The two true flags select a merge mode of mergeResults; the merged object is cast
            // back to LogComputationResults.
            return (LogComputationResults) result.mergeResults(new ComputationResults[]{anomalyLogCompResults}, true, true);
        }
        return null;
    }

    /**
     * Looks only in the caller's cache and returns null for a key not cached yet, without asking
     * the manager.
     */
    protected static ExecutionInfo getExecutionInfo(ComputationExecutionQuery compExecQuery, HashMap executionInfos) {
        return getExecutionInfo(compExecQuery, executionInfos, false);
    }

    /**
     * With create set, a key not cached yet is loaded from the manager, or given a new
     * ExecutionInfo(false), and cached with its base directory; without it, null is returned.
     */
    protected static ExecutionInfo getExecutionInfo(ComputationExecutionQuery compExecQuery, HashMap executionInfos, boolean create) {
        ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper) executionInfos.get(compExecQuery.getKey());
        if (execInfoWrapper == null) {
            if (!create) {
                return null;
            }
            ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
            ExecutionInfo execInfo = compExecMgr.getExecutionInfo(compExecQuery);
            if (execInfo == null) {
                execInfo = new ExecutionInfo(false);
            }
            File baseDir = compExecMgr.getBaseDir(compExecQuery);
            execInfoWrapper = new ExecutionInfoWrapper(compExecQuery.getKey(), execInfo, baseDir);
            executionInfos.put(compExecQuery.getKey(), execInfoWrapper);
        }

        return execInfoWrapper.getExecInfo();
    }

    /**
     * Drops dirty records of the base query that overlap the range: those lying fully inside are
     * removed, the rest are cropped to the parts outside. The ExecutionInfo must already be cached
     * in executionInfos, and the aggregation types are cleaned only when the base query had at
     * least one dirty record in the range.
     */
    public static void removeDirtyExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime,
            boolean isEmpty, HashMap executionInfos, boolean saveExecutionInfos) {
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
        filter.setStartTime(startTime);
        filter.setEndTime(endTime);
        filter.setDirtyOnly();
        //get the execution information
        ExecutionInfo execInfo = getExecutionInfo(compExecQuery, executionInfos);
        //get the execution results for the time interval
        ExecutionResult[] execResults = (execInfo != null) ? execInfo.getExecutionResults(filter) : null;
        if (execResults == null || execResults.length == 0) {
            return;
        }

        File compResultsBaseFile = compExecMgr.getBaseDir(compExecQuery);
        for (int i = 0; i < execResults.length; i++) {
            //remove dirty executions lying inside the interval, crop the others
            if ((execResults[i].getStartTime() >= startTime && endTime >= execResults[i].getEndTime())) {
                // Bounds are inclusive: a dirty record from 1000 to 1999 is removed by a range
                // 1000 to 1999, while one from 999 to 1999 is cropped.
                compExecMgr.removeExecutionResult(compExecQuery, execResults[i].getExecutionId(), execInfo, saveExecutionInfos);
            } else {
                // Records only partly inside are replaced by the pieces before and after the
                // range.
                cropDirtyResults(compResultsBaseFile, execResults[i], execInfo, saveExecutionInfos, compExecQuery, compExecMgr, startTime, endTime);
            }
        }

        // isEmpty is used only for the aggregation records, to decide whether partly covered ones
        // are cropped.
        removeDirtyAggExecutions(compExecQuery, startTime, endTime, isEmpty, executionInfos, saveExecutionInfos);
    }

    /**
     * Per aggregation type, removes dirty non-empty records whose span or data span lies inside
     * the range, and crops the others only when the new execution is not empty. ExecutionInfo
     * objects are loaded and cached in executionInfos the same way as in addCompResultsAgg.
     */
    public static void removeDirtyAggExecutions(ComputationExecutionQuery compExecQuery, long startTime, long endTime,
            boolean isEmpty, HashMap executionInfos, boolean saveExecutionInfos) {
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        //REMOVE ALL THE DIRTY AGGREGATION RESULTS
        String[] aggTypes = compExecMgr.getAllAggTypes();
        for (int i = 0; i < aggTypes.length; i++) {

            ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();
            filter.setStartTime(startTime);
            filter.setEndTime(endTime);
            filter.setDirtyOnly();

            // Each type works on its own clone, so the caller's query keeps its aggregation type.
            ComputationExecutionQuery q = (ComputationExecutionQuery) compExecQuery.clone();
            q.setAggType(aggTypes[i]);

            ExecutionInfo execInfo = null;
            ExecutionInfoWrapper execInfoWrapper = (ExecutionInfoWrapper) executionInfos.get(q.getKey());
            File baseFile = compExecMgr.getBaseDir(q);
            if (execInfoWrapper == null) {
                execInfo = compExecMgr.getExecutionInfo(q);
                if (execInfo == null) {
                    execInfo = new ExecutionInfo(false);
                }
                execInfoWrapper = new ExecutionInfoWrapper(q.getKey(), execInfo, baseFile);
                executionInfos.put(q.getKey(), execInfoWrapper);
            } else {
                execInfo = execInfoWrapper.getExecInfo();
            }

            //get the dirty execution results for the time interval
            ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
            // When one aggregation type has no dirty results in range, it is skipped and later
            // types in the list are still examined.
            if (execResults == null || execResults.length == 0) {
                continue;
            }

            for (int j = 0; j < execResults.length; j++) {
                // Empty dirty aggregation records are left in place.
                if (execResults[j].isEmpty()) {
                    continue;
                }

                //ACCEPT ONLY CASES WHEN THE DIRTY EXECUTION IS INSIDE THE NEW EXECUTION OR THE DATA START AND END TIME OF DIRTY EXECUTION ARE INSIDE THE NEW EXECUTION
                if ((execResults[j].getStartTime() >= startTime && execResults[j].getEndTime() <= endTime)
                        || (execResults[j].getDataStartTime() >= startTime && execResults[j].getDataEndTime() <= endTime)) {
                    // A record whose data lies inside the range is removed even when its span
                    // reaches beyond it.
                    compExecMgr.removeExecutionResult(q, execResults[j].getExecutionId(), execInfo, saveExecutionInfos);
                } else if (!isEmpty) {
                    //CROP THE DIRTY RESULTS TO THE BOUNDARIES OF THE NEW EXECUTION IF THE NEW EXECUTION IS NOT EMPTY
                    cropDirtyResults(baseFile, execResults[j], execInfo, saveExecutionInfos, q, compExecMgr, startTime, endTime);
                }
            }
        }


    }

    /**
     * Replaces one execution by up to two dirty executions for the parts before startTime and
     * after endTime, with results cut to match, then removes the original. Results are read in the
     * layout given by the execution info version.
     */
    protected static void cropDirtyResults(File compResultsBaseFile, ExecutionResult execResult, ExecutionInfo execInfo,
            boolean saveExecutionInfo, ComputationExecutionQuery compExecQuery, ComputationExecutionManager compExecMgr, long startTime, long endTime) {
        // Each piece gets a new id from the manager, so the original id is read before any record
        // is added.
        String executionId = execResult.getExecutionId();
        boolean isEmpty = execResult.isEmpty();

        File logBaseFile = new File(compResultsBaseFile, executionId);
        // For version 1 and above, whether results exist is decided by the load returning
        // something; below version 1, by the execution's subdirectory existing.
        boolean fileExists = logBaseFile.exists();

        ComputationResults compResults = null;

        if (execInfo.getVersion() >= 1) {
            compResults = ComputationResults.load(compResultsBaseFile, executionId, null);
            fileExists = compResults != null;
        } else if (fileExists) {
            compResults = ComputationResults.load(logBaseFile, null);
        }

        //if execResult exceeds the time interval, reduce the results to
        //its maximum time limit and save it
        ExecutionResult execResultOrig = execResult;
        ComputationResults tmp = null;

        long dataStartTime = execResultOrig.getDataStartTime();
        long dataEndTime = execResultOrig.getDataEndTime();

        // A left piece is made only when the record starts more than 1 ms before startTime. A
        // record from 0 to 9999 cropped by 5000 to 6999 yields a left piece 0 to 4999 and a right
        // piece 7000 to 9999.
        if (execResultOrig.getStartTime() < startTime - 1) {
            //process the execution from the left and crop it at startTime - 1
            execResult = createExecutionResult(execResultOrig.getStartTime(), startTime - 1, tmp);
            // Pieces stay dirty and keep the original's empty flag and error message.
            execResult.setDirty(true);
            execResult.setEmpty(execResultOrig.isEmpty());
            execResult.setErrorMessage(execResultOrig.getErrorMessage());
            execResult.setExecutionTime(System.currentTimeMillis());
            if (!isEmpty) {
                // The left piece gets data bounds only when the data starts before its end, with
                // the data end capped at startTime - 1.
                if (startTime - 1 > dataStartTime) {
                    execResult.setDataStartTime(dataStartTime);

                    execResult.setDataEndTime(startTime - 1 < dataEndTime ? startTime - 1 : dataEndTime);
                }
            }

            String execId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);

            if (!isEmpty) {
                if (fileExists) {
                    // Only the time slice before startTime is saved under the piece's id, and only
                    // when the original had results and the slice is not empty.
                    tmp = compResults.getResultsByTime(execResultOrig.getStartTime(), startTime - 1);
                    if (tmp != null && !tmp.isEmpty()) {
                        tmp.save(compResultsBaseFile, String.valueOf(execId));
                    }
                }
            }
        }

        // A right piece is made only when the record ends more than 1 ms after endTime.
        if (execResultOrig.getEndTime() > endTime + 1) {
            //process the execution from the right and crop it at endTime + 1
            execResult = createExecutionResult(endTime + 1, execResultOrig.getEndTime(), tmp);
            // Same flags as the left piece; each piece gets its own new id from the manager.
            execResult.setDirty(true);
            execResult.setEmpty(execResultOrig.isEmpty());
            execResult.setErrorMessage(execResultOrig.getErrorMessage());
            execResult.setExecutionTime(System.currentTimeMillis());
            if (!isEmpty) {
                // The right piece gets data bounds only when the data ends after endTime + 1, with
                // the data start raised to at least endTime + 1.
                if (endTime + 1 < dataEndTime) {
                    execResult.setDataStartTime(endTime + 1 > dataStartTime ? endTime + 1 : dataStartTime);
                    execResult.setDataEndTime(dataEndTime);
                }
            }

            String execId = compExecMgr.addExecutionResult(compExecQuery, execResult, execInfo, saveExecutionInfo);

            if (!isEmpty) {
                if (fileExists) {
                    // Only the slice after endTime is saved under the right piece's id.
                    tmp = compResults.getResultsByTime(endTime + 1, execResultOrig.getEndTime());
                    if (tmp != null && !tmp.isEmpty()) {
                        tmp.save(compResultsBaseFile, String.valueOf(execId));
                    }
                }
            }
        }

        //remove the execution result
        compExecMgr.removeExecutionResult(compExecQuery, executionId, execInfo, saveExecutionInfo);
    }

    /**
     * Shorthand for the object type "Log".
     */
    public static ComputationResults loadLogComputationResultsByExecutionId(int type, String lbmId, String executionId, String aggType) {
        return loadLogComputationResultsByExecutionId(type, "Log", lbmId, executionId, aggType);
    }

    public static ComputationResults loadLogComputationResultsByExecutionId(int type, String objectType, String objectId, String executionId, String aggType) {
        ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(type, objectType, objectId, aggType);
        return loadComputationResultsByExecutionId(compExecQuery, executionId);
    }

    /**
     * Reads the ExecutionInfo from the manager, not from any caller cache, and picks the storage
     * layout by its version, as the merge code does.
     */
    public static ComputationResults loadComputationResultsByExecutionId(ComputationExecutionQuery compExecQuery, String executionId) {
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
        ExecutionInfo execInfo = compExecMgr.getExecutionInfo(compExecQuery);
        File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);
        File logBaseFile = new File(logComputationBaseDir, executionId);
        if (execInfo.getVersion() < 1) {
            return ComputationResults.load(logBaseFile, null);
        } else {
            return ComputationResults.load(logComputationBaseDir, executionId, null);
        }
    }

    /**
     * Removes the stored type 2 executions of lbmId in the time range whose comma-separated
     * statistics logic keys contain every logic id currently defined for lbmId. With ids a and b,
     * keys "a,b,c" count 2 and are removed, while "a,c" count 1 and are kept.
     */
    public static void deleteStatisticsComputationResults(String lbmId, long startTime, long endTime) {
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

        ComputationExecutionResultFilter filter = new ComputationExecutionResultFilter();

        StatisticsManager statMgr = StatisticsManager.getInstance();
        StatisticsComputationLogic[] logics = statMgr.getStatisticsComputationLogics(lbmId);
        HashSet logicsIds = new HashSet();

        if (logics != null && logics.length > 0) {
            for (int i = 0; i < logics.length; i++) {
                logicsIds.add(logics[i].getId());
            }
        }

        filter.setStartTime(startTime);
        filter.setEndTime(endTime);

        // Only executions of computation type 2 are examined; without execution info there is
        // nothing to delete.
        ExecutionInfo execInfo = compExecMgr.getExecutionInfo(2, lbmId);

        if (execInfo == null) {
            return;
        }
        ExecutionResult[] execResults = execInfo.getExecutionResults(filter);
        if (execResults == null) {
            return;
        }

        ComputationExecutionResult execResult = null;
        String statCompLogicKeys = null;

        for (int i = 0; i < execResults.length; i++) {
            // Only ComputationExecutionResult records carry logic keys; other records and records
            // with empty keys are kept.
            if (execResults[i] instanceof ComputationExecutionResult) {
                execResult = (ComputationExecutionResult) execResults[i];

                statCompLogicKeys = execResult.getStatisticsCompLogicKeys();
                if (statCompLogicKeys == null || statCompLogicKeys.length() <= 0) {
                    continue;
                }

                String[] computedLogicsIds = statCompLogicKeys.split(",");
                int totalComputed = 0;

                for (int j = 0; j < computedLogicsIds.length; j++) {
                    if (logicsIds.contains(computedLogicsIds[j])) {
                        totalComputed++;
                    }
                }
                if (totalComputed == logicsIds.size()) {
                    // Removal goes through the manager by type, id and execution id, without an
                    // ExecutionInfo of this method.
                    compExecMgr.removeExecutionResult(2, lbmId, execResult.getExecutionId());
                }
            }
        }
    }

    /**
     * Upgrades the base query and then every aggregation type, each through its cached or newly
     * loaded ExecutionInfo. The query is cloned first, so the caller's object keeps its
     * aggregation type.
     */
    public static void upgradeToVersion1(ComputationExecutionQuery compExecQuery, HashMap executionInfos) {
        compExecQuery = (ComputationExecutionQuery) compExecQuery.clone();
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

        ExecutionInfo execInfo = getExecutionInfo(compExecQuery, executionInfos, true);

        upgradeToVersion1(compExecQuery, execInfo);

        String[] aggTypes = compExecMgr.getAllAggTypes();
        for (int i = 0; i < aggTypes.length; i++) {
            // Each type clones the previous clone and overwrites its aggregation type.
            compExecQuery = (ComputationExecutionQuery) compExecQuery.clone();
            compExecQuery.setAggType(aggTypes[i]);

            execInfo = getExecutionInfo(compExecQuery, executionInfos, true);

            upgradeToVersion1(compExecQuery, execInfo);
        }
    }

    /**
     * Moves each execution's subdirectory files into the base directory under prefixed names, then
     * deletes the subdirectories and records version 1. A copy failure stops all further copying
     * and leaves the version below 1, so the upgrade can be run again; files already copied stay.
     * A failed directory delete is only logged, and the version is still raised.
     */
    protected static void upgradeToVersion1(ComputationExecutionQuery compExecQuery, ExecutionInfo execInfo) {
        if (execInfo.getVersion() < 1) {
            ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();
            File logComputationBaseDir = compExecMgr.getBaseDir(compExecQuery);

            List executionResultsList = execInfo.getExecutionList();

            if (executionResultsList != null) {
                ExecutionResult execResult = null;
                String executionId = null;
                File execResultDirectory;
                boolean copyOk = true;
                List executionDirs = new LinkedList();

                for (int i = 0; i < executionResultsList.size(); i++) {
                    execResult = (ExecutionResult) executionResultsList.get(i);
                    executionId = execResult.getExecutionId();

                    execResultDirectory = new File(logComputationBaseDir, executionId);
                    // Executions without a subdirectory have nothing to move and are skipped.
                    if (execResultDirectory.exists()) {
                        executionDirs.add(execResultDirectory);

                        File[] execResultFiles = execResultDirectory.listFiles();
                        if (execResultFiles != null) {
                            // copyOk is part of the loop condition, so after a failure no file of
                            // any later directory is copied either.
                            for (int j = 0; copyOk && j < execResultFiles.length; j++) {
                                File sourceFile = execResultFiles[j];
                                String fileName = sourceFile.getName();

                                File targetFile = new File(logComputationBaseDir,
                                        ComputationResults.createComputationResultsPrefixFileName(executionId, fileName));
                                try {
                                    FileUtil.copy(sourceFile, targetFile, true);
                                } catch (IOException e) {
                                    log.error("Failed to copy file " + sourceFile + " to " + targetFile, e);
                                    copyOk = false;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (copyOk) {
                    //delete the execResults directories
                    execResultDirectory = null;
                    for (int i = 0; i < executionDirs.size(); i++) {
                        execResultDirectory = (File) executionDirs.get(i);
                        try {
                            FileUtil.deleteFile(execResultDirectory);
                        } catch (IOException e) {
                            log.error("Failed to delete computation directory " + execResultDirectory);
                        }
                    }
                    // The version is raised and saved only after every copy succeeded, so readers
                    // keep using the subdirectory layout until the new files exist.
                    execInfo.setVersion(1);
                    execInfo.saveData(logComputationBaseDir);
                }
            }
        }
    }

    /**
     * Rebuilds the base query's ExecutionInfo from its directory with a null aggregation type,
     * then each aggregation type's from its own directory. Infos come from or go into the caller's
     * cache, and the query is cloned so the caller's object is not changed.
     */
    public static void reconrstructExecutionInfos(ComputationExecutionQuery compExecQuery, HashMap executionInfos) {
        compExecQuery = (ComputationExecutionQuery) compExecQuery.clone();
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

        ExecutionInfo execInfo = getExecutionInfo(compExecQuery, executionInfos, true);

        File baseFile = compExecMgr.getBaseDir(compExecQuery);

        execInfo.reconstruct(baseFile, null);

        String[] aggTypes = compExecMgr.getAllAggTypes();
        for (int i = 0; i < aggTypes.length; i++) {
            compExecQuery = (ComputationExecutionQuery) compExecQuery.clone();
            compExecQuery.setAggType(aggTypes[i]);

            execInfo = getExecutionInfo(compExecQuery, executionInfos, true);

            baseFile = compExecMgr.getBaseDir(compExecQuery);

            execInfo.reconstruct(baseFile, aggTypes[i]);
        }
    }

    /**
     * Writes the string into a file named "lastRef" in the base directory of the type 1 "Log"
     * query for logId. The parent directory is created when missing and the file is truncated
     * before writing; write errors are logged, not thrown.
     */
    public static void saveLastRefComputation(String logId, String lastRef) {
        File f = getLastRefComputationFile(logId);
        if (f != null) {
            File baseDir = f.getParentFile();
            if (baseDir != null) {
                if (!baseDir.exists()) {
                    baseDir.mkdirs();
                }
                try {
                    // getBytes uses the platform default charset, and readLastRefComputation
                    // decodes with the same default.
                    Files.write(f.toPath(), lastRef.getBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                } catch (Exception e) {
                    log.error("Failed to save last computation result for log " + logId + " and ref " + lastRef + " on path " + f.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Returns the stored string, or null when the file or its directory is missing or the read
     * fails.
     */
    public static String readLastRefComputation(String logId) {
        File f = getLastRefComputationFile(logId);
        if (f != null) {

            if (f.exists()) {
                try {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    if (bytes == null) {
                        return null;
                    }
                    return new String(bytes);
                } catch (Exception e) {
                    log.error("Failed to load last computation result for log " + logId + " on path " + f.getAbsolutePath(), e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Deletes the lastRef file if present and returns null in every case.
     */
    public static String deleteLastRefComputation(String logId) {
        File f = getLastRefComputationFile(logId);
        if (f != null) {

            if (f.exists()) {
                f.delete();
            }
        }
        return null;
    }

    /**
     * The path depends only on logId: the manager's base directory for computation type 1, object
     * type "Log" and no aggregation type, with null when the manager gives no directory.
     */
    public static File getLastRefComputationFile(String logId) {
        ComputationExecutionQuery compExecQuery = new ComputationExecutionQuery(1, "Log", logId, null);
        ComputationExecutionManager compExecMgr = ComputationExecutionManager.getInstance();

        File baseDir = compExecMgr.getBaseDir(compExecQuery);
        if (baseDir != null) {
            return new File(baseDir, "lastRef");
        }
        return null;
    }

    /**
     * Runs deleteStatisticsComputationResults once for a fixed id over a parsed time range and
     * prints a marker before and after.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("start");

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date start = sdf.parse("10/07/2006 00:00:00");
        Date end = sdf.parse("15/07/2006 00:00:00");
        String lbmId = "WP4_Access_short_1248335337237";

        LogComputationHelper.deleteStatisticsComputationResults(lbmId, start.getTime(), end.getTime());

        System.out.println("finish");
    }
}
