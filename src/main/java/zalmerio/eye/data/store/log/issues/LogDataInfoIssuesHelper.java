/*
 * Folds one commit's statistics into the data-integrity issues held on a LogDataInfo. Three blocks
 * run in turn: unparsed records, time difference and out-of-range times. Each block fetches its
 * stored issue and moves the figures into the prev fields when the stored day start is not today.
 * It then adds the new counts, drops the issue when nothing is left to report, and stores the
 * result, creating the container only if needed. The container goes back onto the LogDataInfo at
 * the end, so figures carry over from one call to the next.
 */
package zalmerio.eye.data.store.log.issues;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataPostCommitInfo;

public class LogDataInfoIssuesHelper {

    /**
     * These values are read once, when the class loads. The default time-difference range is
     * 1800000 ms, which is 30 minutes. MAX_TIME_RANGE turns an hour count into milliseconds: the
     * default of 48 gives 172800000.
     */
    public static final long TIME_DIFF_RANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.health.collection.timeDiffRange", 1800000L);
    public static final long MAX_TIME_RANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("system.health.collection.upperTimeRange", 48L) * 3600000L;
    public static final boolean DATA_INTEGRITY_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("system.health.collection.dataIntegrityEnabled", true);

    public static void addLogDataIssues(LogDataInfo dataInfo, LogDataPostCommitInfo info) {

        // Without commit info, or with the check switched off, dataInfo is left untouched.
        if ((info == null) || !DATA_INTEGRITY_ENABLED) {
            return;
        }

        long time = System.currentTimeMillis();
        // startOfDay rounds the current time down to UTC midnight in epoch milliseconds. For
        // example, a time of 90,000,000 gives a startOfDay of 86,400,000. This value marks the day
        // that each issue's counts belong to.
        long startOfDay = time - (time % 86400000L);

        LogDataInfoIssues dataIntegrityIssues = dataInfo.getDataIntegrityIssues();

        {
            long unparsed = info.getUnparsedCount();
            UnparsedLogDataInfoIssue unparsedIssue = dataIntegrityIssues == null ? null : dataIntegrityIssues.getUnparsedIssue();

            // This block is skipped when the batch has no unparsed records and there is no stored
            // issue, so clean batches never create one.
            if ((unparsed > 0) || (unparsedIssue != null)) {

                if (unparsedIssue == null) {
                    unparsedIssue = new UnparsedLogDataInfoIssue();
                }

                // A day start that is set but is not today means a new day has begun: today's
                // figures become the prev figures and counting starts again from zero.
                if ((unparsedIssue.getFromTime() > 0) && (unparsedIssue.getFromTime() != startOfDay)) {
                    unparsedIssue.setPrevFromTime(unparsedIssue.getFromTime());
                    unparsedIssue.setPrevTotal(unparsedIssue.getTotal());
                    unparsedIssue.setPrevUnparsed(unparsedIssue.getUnparsed());

                    unparsedIssue.setTotal(0);
                    unparsedIssue.setUnparsed(0);
                }

                unparsedIssue.setFromTime(startOfDay);
                unparsedIssue.setTotal(info.getEventsCount() + unparsedIssue.getTotal());
                unparsedIssue.setUnparsed(info.getUnparsedCount() + unparsedIssue.getUnparsed());

                if ((unparsedIssue.getUnparsed() > 0) || (unparsedIssue.getPrevUnparsed() > 0)) {

                } else {
                    unparsedIssue = null;
                }

                // Storing null into an existing container clears the slot.
                if ((dataIntegrityIssues != null) || (unparsedIssue != null)) {

                    if (dataIntegrityIssues == null) {
                        dataIntegrityIssues = new LogDataInfoIssues();
                    }

                    dataIntegrityIssues.setUnparsedIssue(unparsedIssue);
                }

            }
        }


        {
            TimeDiffLogDataInfoIssue timeIssue = dataIntegrityIssues == null ? null : dataIntegrityIssues.getTimeIssue();
            long avgTime = info.getAverageTime();

            // The first run never touches this issue. When an issue is already stored, a batch
            // without a positive average time leaves it unchanged.
            if (!info.isFirstRun() && ((avgTime > 0) || (timeIssue == null))) {

                if ((timeIssue != null) && (timeIssue.getTime() > 0) && (timeIssue.getTime() != startOfDay)) {
                    timeIssue.setPrevAvgTimeDiff(timeIssue.getAvgTimeDiff());
                    timeIssue.setPrevEeventsCount(timeIssue.getEventsCount());
                    timeIssue.setPrevTime(timeIssue.getTime());

                    timeIssue.setAvgTimeDiff(0);
                    timeIssue.setEventsCount(0);
                }

                // avgDiff is negative when the average event time lies in the past. For example,
                // an average time 1,000,000 ms before now gives -1,000,000, which is inside the
                // default range.
                long avgDiff = (avgTime > 0) ? (avgTime - time) : 0;

                // An average time that falls between the last check and now counts as on time,
                // however far it is from now.
                if ((timeIssue != null) && (timeIssue.getCheckTime() > 0) && (avgTime >= timeIssue.getCheckTime()) && (avgTime <= time)) {
                    // average time lies between the last check and now
                    avgDiff = 0;
                }

                boolean outOfDiff = (avgDiff > TIME_DIFF_RANGE) || (avgDiff < -TIME_DIFF_RANGE);

                if (outOfDiff || (timeIssue != null)) {
                    if (timeIssue == null) {
                        timeIssue = new TimeDiffLogDataInfoIssue();
                    }

                    // No average is formed until a check time exists. Out-of-range batches are
                    // weighted by their event count: a stored 2,000,000 over 10 events plus
                    // 3,000,000 over 30 events gives 110,000,000 / 40 = 2,750,000. An in-range
                    // batch resets the day's average to zero.
                    if (!info.isFirstRun() && (timeIssue.getCheckTime() > 0)) {
                        if (outOfDiff) {
                            long count = timeIssue.getEventsCount() + info.getEventsCount();
                            long avg = timeIssue.getAvgTimeDiff();
                            long sum = (avg * timeIssue.getEventsCount()) + (avgDiff * info.getEventsCount());
                            long newAvg = sum / count;

                            timeIssue.setAvgTimeDiff(newAvg);
                            timeIssue.setEventsCount(count);
                        } else {
                            timeIssue.setAvgTimeDiff(0);
                            timeIssue.setEventsCount(0);
                        }
                    }
                }

                if (timeIssue != null) {
                    long prevCheckTime = timeIssue.getCheckTime();
                    timeIssue.setCheckTime(time);
                    timeIssue.setTime(startOfDay);

                    // On a new issue's first check, only checkTime is recorded and its figures are
                    // zeroed. After that, the issue is dropped once both today's and the previous
                    // day's averages are zero.
                    if (prevCheckTime > 0) {
                        if ((timeIssue.getAvgTimeDiff() == 0) && ((timeIssue.getPrevAvgTimeDiff() == 0))) {
                            timeIssue = null;
                        }

                    } else {
                        timeIssue.setAvgTimeDiff(0);
                        timeIssue.setEventsCount(0);
                    }
                }

                if ((dataIntegrityIssues != null) || (timeIssue != null)) {

                    if (dataIntegrityIssues == null) {
                        dataIntegrityIssues = new LogDataInfoIssues();
                    }

                    dataIntegrityIssues.setTimeIssue(timeIssue);
                }

            }
        }


        {
            OutOfRangeTimeLogDataInfoIssue timeRangeIssue = dataIntegrityIssues == null ? null : dataIntegrityIssues.getTimeRangeIssue();
            long maxTime = info.getTimeRangeMax();

            // This block runs only when the batch reports a positive maximum or an issue already
            // exists, so timeRangeIssue is never null below this point.
            if ((maxTime > 0) || (timeRangeIssue != null)) {

                if ((timeRangeIssue != null) && (timeRangeIssue.getTime() > 0) && (timeRangeIssue.getTime() != startOfDay)) {
                    timeRangeIssue.setPrevTime(timeRangeIssue.getTime());
                    timeRangeIssue.setPrevMinTime(timeRangeIssue.getMinTime());
                    timeRangeIssue.setPrevMax(timeRangeIssue.getMaxTime());
                    timeRangeIssue.setPrevEventsCount(timeRangeIssue.getEventsCount());
                    timeRangeIssue.setPrevIssueCount(timeRangeIssue.getIssueCount());

                    timeRangeIssue.setMinTime(-1);
                    timeRangeIssue.setMaxTime(-1);
                    timeRangeIssue.setEventsCount(0);
                    timeRangeIssue.setIssueCount(0);
                }

                // Min and max are replaced by this batch's values rather than widened, while the
                // issue count keeps adding up.
                if (maxTime > 0) {
                    if (timeRangeIssue == null) {
                        timeRangeIssue = new OutOfRangeTimeLogDataInfoIssue();
                    }

                    timeRangeIssue.setMaxTime(maxTime);
                    timeRangeIssue.setMinTime(info.getTimeRangeMin());
                    timeRangeIssue.setIssueCount(timeRangeIssue.getIssueCount() + info.getTimeRangeCount());
                }

                timeRangeIssue.setTime(startOfDay);
                // Every batch handled here adds its event count, even one with no out-of-range
                // records.
                timeRangeIssue.setEventsCount(timeRangeIssue.getEventsCount() + info.getEventsCount());

                if ((timeRangeIssue.getIssueCount() > 0) || (timeRangeIssue.getPrevIssueCount() > 0)) {

                } else {
                    timeRangeIssue = null;
                }

                if ((dataIntegrityIssues != null) || (timeRangeIssue != null)) {

                    if (dataIntegrityIssues == null) {
                        dataIntegrityIssues = new LogDataInfoIssues();
                    }

                    dataIntegrityIssues.setTimeRangeIssue(timeRangeIssue);
                }
            }

        }

        // Writes back the same container, a newly created one, or null when none existed and none
        // was needed.
        dataInfo.setDataIntegrityIssues(dataIntegrityIssues);

    }

}
