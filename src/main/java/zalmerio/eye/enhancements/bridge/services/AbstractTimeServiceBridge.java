/*
 * Provides the shared machinery for bridge services that answer time-bucketed questions about logs
 * from precomputed, in-memory caches. `init` reads the configuration and builds one
 * `ServiceBridgeOverTime` level per `interval:timeframe` pair of the steps string. It then lets
 * the subclass's `fillCache` populate those levels. A request flows through `calculateTimeService`
 * → `calculateServiceTimeFrame`, which picks the coarsest level whose step fits the requested
 * step, and then through the recursive `calculateLogsTimeResults`. That method regroups cached
 * items into the requested slots and drills into the next finer level at the frame edges. Time
 * before the cached window can be filled into an expiring side cache, and helpers cover log
 * filtering, freshness checks, serialized save/load, maintenance trimming and job-status progress.
 */
package zalmerio.eye.enhancements.bridge.services;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.audit.event.SystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;
import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.common.BridgejobStatusUpdater;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeService;
import zalmerio.eye.enhancements.bridge.common.MaintenanceBridgeServiceUpdate;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeUtil;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * `T` is the per-log cache entry holding wrappers of time-stamped `E` items. Subclasses supply the
 * service name, the steps string and `fillCache`, and can override the property key, the
 * verification hook and the out-of-range fill hook.
 */
@SuppressWarnings("all")
public abstract class AbstractTimeServiceBridge<T extends ServiceTimeBridgeLogResult<E>,E extends PreparedTimeDataResult> extends EnhancementsBridgeService {

    /**
     * Holds one level per steps-string pair, and each level's index equals its list position. The
     * step search and the drill-down to `index - 1` treat lower indexes as finer steps, and
     * `verifyLogs` reads only index 0.
     */
    protected List<ServiceBridgeOverTime<T,E>> overtimesCache = new ArrayList<>();
    /**
     * Out-of-range results keyed `start-end-step`, expiring after write. It stays null when the
     * service is disabled, has no property key, or its resolved time-to-live is zero or negative,
     * and then nothing is reused between requests.
     */
    protected Cache<String,ServiceBridgeOverTime<T,E>> customOvertimesCacheMap = null;
    /**
     * Filter sets written only by `getLogsIds`, where null means no filter. `includeLogs` already
     * has the excluded ids removed.
     */
    protected Set<String> includeLogs = null;
    protected Set<String> excludeLogs = null;
    /**
     * Cleared on agent or master-only nodes, by configuration, or when `fillCache` fails in
     * `init`; while false, `calculateTimeService` returns without touching the result.
     */
    protected boolean enabled = true;
    protected boolean printPerformance = false;
    /**
     * Decides whether `saveBridgeResult` writes anything, and which maximum file age
     * `loadBridgeResult` accepts.
     */
    protected boolean savingCacheResults = false;
    /**
     * Milliseconds `fillCache` took during `init`, or -1 until an init succeeds.
     * `isAllowLoadOutOfRangeByTime` compares it against a limit.
     */
    protected long initLoadedTime = -1;
    /**
     * Fallback status for progress reporting when a request has none. When it reports failure,
     * every `isCancel` check answers true.
     */
    protected JobStatus initStatus = null;

    /**
     * Global properties are read first, and the service-specific ones layered on top. The service
     * `enabled` property is read only while the global value is true, so it can switch a service
     * off but never on. The service `printPerformance` property is read only while the global
     * value is false, so it can only switch output on. Cache time-to-live example: global 300 with
     * service -1 keeps 300 seconds, while service 0 wins and leaves `customOvertimesCacheMap`
     * null.
     */
    protected void initParameters() {
        // On these nodes nothing else is configured: no custom cache is built, and the save flag
        // keeps its current value.
        if (Configuration.getInstance().isAgentMode() || Configuration.getInstance().isThisMasterOnly()) {
            enabled = false;
            return;
        }
        PropertyManager propMgr = Configuration.getInstance().getPropertiesManager();
        enabled = propMgr.getPropertyAsBoolean("bridge.enabled",true);
        printPerformance = propMgr.getPropertyAsBoolean("bridge.printPerformance",false);
        String serviceKey =  getServicePropertyKey();
        // The service block, including the custom cache and the save setting, runs only when the
        // subclass returns a non-empty key.
        if (StringUtil.isNotEmpty(serviceKey)) {
            if (enabled) {
                enabled = propMgr.getPropertyAsBoolean("bridge." + serviceKey + ".enabled", enabled);
            }
            if (!printPerformance) {
                printPerformance = propMgr.getPropertyAsBoolean("bridge." + serviceKey + ".printPerformance",printPerformance);
            }
            if (enabled) {
                int timeToCache  = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge.time.to.cache.scheme.in.seconds",300);
                int timeToCacheService = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge." + getServicePropertyKey() + ".time.to.cache.scheme.in.seconds",timeToCache);
                // Any non-negative service value, zero included, replaces the global one; only a
                // negative service value falls back to the global value.
                if (timeToCacheService >= 0) {
                    timeToCache = timeToCacheService;
                }
                if (timeToCache > 0) {
                    customOvertimesCacheMap = CacheBuilder.newBuilder()
                            .expireAfterWrite(timeToCache, TimeUnit.SECONDS).build();
                }
                // Runs only for enabled services with a key, so a disabled service never becomes a
                // saving node.
                updateSaveCacheResults();
            }
        }
    }

    /**
     * Saving is considered when the service's `saveCacheResult` flag is set, or on large-scale
     * installs unless `bridge.largeScale.cacheResult` is false. After that, a pinned instance uid,
     * the `uiOnly` flag and the node role decide. The method never sets the flag back to false; it
     * only sets it to true.
     */
    protected void updateSaveCacheResults() {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getServicePropertyKey() + ".saveCacheResult",false) ||
                (Configuration.getInstance().isLargeScale() &&
                    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.largeScale.cacheResult",true))) {
            String uid = Configuration.getInstance().getPropertiesManager().getProperty("bridge." + getServicePropertyKey() + ".saveCacheResult.instance.uid","");
            // A configured uid means exactly the instance whose uid matches (case-insensitively)
            // saves, and all other instances return without saving.
            if (StringUtil.isNotEmpty(uid)) {
                if (uid.equalsIgnoreCase(Configuration.getUid())) {
                    savingCacheResults = true;
                }
                return;
            }
            // Defaults to true. In that mode every node saves except cluster nodes allowed to act
            // as master or processor; with `uiOnly` false, only the master saves.
            boolean uiOnly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getServicePropertyKey() + ".saveCacheResult.instance.uiOnly",true);
            if (uiOnly) {
                if (Configuration.getInstance().isCluster() &&
                        Configuration.getInstance().isAllowedMasterOrProcessor()) {
                    return;
                }
                savingCacheResults = true;
            } else {
                if (Configuration.getInstance().isMaster()) {
                    savingCacheResults = true;
                }
                return;
            }
        }
    }

    /**
     * Default returns null. String concatenation then produces property names like
     * `bridge.null.verifyLogs`, and `initParameters` skips the per-service setup.
     */
    protected String getServicePropertyKey() {
        return null;
    }

    /**
     * Records the message as an audit event, with -1 standing for "no duration measured".
     */
    protected void printPerformance(String message) {
        printPerformance(message,-1);
    }

    /**
     * Despite the name, output goes to the audit log as a VIEW event, in the form `<message> in
     * <time> ms with info service name:<name>`.
     */
    protected void printPerformance(String message,long time) {
        String info = "service name:" + getServiceName();
        AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
                getServiceName(), "Bridge Service",  message + " in " + time + " ms with info " + info));
    }

    /**
     * Returns true when the service is disabled (nothing is built) and false only when `fillCache`
     * throws. The failure also disables the service for later requests. `initStepsCache` runs
     * outside the try, so an exception while parsing the steps string propagates to the caller.
     * The levels must exist before `fillCache` runs, because the subclass fills them.
     */
    @Override
    public boolean init() {
        initParameters();
        if (enabled) {
            initStepsCache();
            try {
                long start = System.currentTimeMillis();
                fillCache();
                long diff = System.currentTimeMillis() - start;
                AuditManager.getInstance().write(new SystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
                        getServiceName() + " bridge cache", "Bridge Service", "update " + getServiceName() + " bridge cache in " + diff + " ms"));
                // Set only after a successful fill; the fill duration is what
                // `isAllowLoadOutOfRangeByTime` later compares.
                initLoadedTime = diff;
            } catch (Throwable e) {
                log.error("Failed to init data stream service ",e);
                enabled = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the set of log ids the service covers and, as a side effect, stores the include and
     * exclude filters on the fields. An empty include query means every log browser. Otherwise the
     * query is parsed as a search, and the source keys it names become the include set. Returns
     * null when listing the logs fails or the include query does not parse. A bad exclude query is
     * only logged and then ignored.
     */
    protected Set<String> getLogsIds() {
        // These locals shadow the fields so the fields are replaced only at the end. An early null
        // return therefore leaves the previous filters in place.
        Set<String> includeLogs = null;
        Set<String> excludeLogs = null;
        String logsInclude = getLogsInclude();
        String logsExclude = getLogsExclude();
        Set<String> result = new HashSet<>();
        if (StringUtil.isEmpty(logsInclude)) {
            try {
                ModuleMember[] allLogBrowsersIds = SiteManagment.getInstance().getAllLogBrowsersIds();
                if (allLogBrowsersIds != null) {
                    for (ModuleMember allLogBrowsersId : allLogBrowsersIds) {
                        result.add(allLogBrowsersId.getId());
                    }
                }
            } catch(Exception e) {
                log.error("Failed to load logs for " + getServiceName(),e);
                return null;
            }
        } else {
            logsInclude = logsInclude.toLowerCase().trim();
            // Bare source lists are turned into a search query. For example, an include of `x` is
            // parsed as `* in x`, and the lower-casing happens first.
            if (!logsInclude.startsWith("* in ")) {
                logsInclude = "* in " + logsInclude;
            }
            SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, logsInclude);
            if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
                log.error(getServiceName() + " logs include failed to parse search query " + logsInclude + ", error message is " + response.getErrorDescriptionString());
                return null;
            }
            // When the parse yields no sources map, the include filter stays null, so
            // `isExcludedLog` accepts every id even though the result set is empty.
            if (response.getSourcesToQueries() != null) {
                includeLogs = new HashSet<>();
                includeLogs.addAll(response.getSourcesToQueries().keySet());
                result.addAll(includeLogs);
            }
        }
        if (!StringUtil.isEmpty(logsExclude)) {
            logsExclude = logsExclude.toLowerCase().trim();
            if (!logsExclude.startsWith("* in ")) {
                logsExclude = "* in " + logsExclude;
            }
            SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(null, logsExclude);
            if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
                log.error(getServiceName() + " logs exclude failed to parse search query " + logsExclude + ", error message is " + response.getErrorDescriptionString());
            } else if (response.getSourcesToQueries() != null) {
                excludeLogs = new HashSet<>();
                excludeLogs.addAll(response.getSourcesToQueries().keySet());
                result.removeAll(excludeLogs);
                // Removing excludes from the include set lets `isExcludedLog` and
                // `updateWithIncludeExcludeLogs` rely on the include set alone when it exists.
                if (includeLogs != null) {
                    includeLogs.removeAll(excludeLogs);
                }
            }
        }

        this.includeLogs = includeLogs;
        this.excludeLogs = excludeLogs;

        return result;
    }

    /**
     * Works only from the filters stored by the last `getLogsIds`. A null id is always excluded,
     * an include filter admits only its members, and the exclude filter is checked last.
     */
    protected boolean isExcludedLog(String logId) {
        if (logId == null) {
            return true;
        }
        if (includeLogs != null) {
            if (!includeLogs.contains(logId)) {
                return true;
            }
        }
        if (excludeLogs != null) {
            if (excludeLogs.contains(logId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes the given set in place. When an include filter exists, the exclude set is not
     * applied here, because `getLogsIds` already removed those ids from the include set.
     */
    protected void updateWithIncludeExcludeLogs(Set<String> logs) {
        if (includeLogs != null) {
            logs.retainAll(includeLogs);
        } else if (excludeLogs != null) {
            logs.removeAll(excludeLogs);
        }
    }

    protected String getLogsInclude() {
        // An empty default means all log browsers are used.
        return Configuration.getInstance().getPropertiesManager().getProperty("bridge.logs.include.query", "");
    }

    protected String getLogsExclude() {
        // An empty default means nothing is excluded.
        return Configuration.getInstance().getPropertiesManager().getProperty("bridge.logs.exclude.query", "");
    }

    protected abstract String getServiceName();

    protected abstract String getStepsCacheString();

    /**
     * Parses the comma-separated `interval:timeframe` pairs into cache levels in string order. A
     * pair that does not split into exactly two parts is skipped, and skipped pairs consume no
     * index. Each level's index is set to its list position before it is appended.
     */
    protected void initStepsCache() {
        String stepsStr = getStepsCacheString();
        String[] arr = stepsStr.split(",");
        for (String pair : arr) {
            String[] arr2 = pair.split(":");
            if (arr2.length == 2) {
                ServiceBridgeOverTime<T, E> overTime = createBridgeOverTime();
                long timeInterval = DateUtil.getDescriptiveTimeInterval(arr2[0]);
                // Each level's window is rounded to whole minutes.
                updateOvertimeTimeFrame(overTime, timeInterval, arr2[1], DateUtil.MINUTE);
                overTime.setIndex(overtimesCache.size());
                overtimesCache.add(overTime);
            }
        }
    }

    /**
     * Turns a time-frame key into the level's window. A key without `#` is treated as relative,
     * for example `X` becomes `last#X`. The start is the filter's minimum date, and the step is
     * the parsed interval in milliseconds.
     */
    protected void updateOvertimeTimeFrame(ServiceBridgeOverTime<T, E> overTime, long timeInterval, String timeFrameKey, long timeFrameRound) {
        String period = timeFrameKey;
        if (!period.contains("#")) {
            period = "last#" + period;
        }
        DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(period, timeFrameRound, false, true);
        overTime.setStartTime(dateFilter.getMinDate().getTime());
        // end time is moved forward by two days minus an hour and rounded to midnight
        overTime.setEndTime(DateUtil.getMidnightTimestamp(dateFilter.getMaxDate().getTime() + 172800000L - DateUtil.HOUR));
        overTime.setStep(timeInterval);
    }

    /**
     * Returns a clone of the result with each wrapper's items cut to the range `time >= startTime`
     * and `time < endTime`, where a non-positive bound means unbounded. With `removeTimeFrame`,
     * the items in the range are deleted; otherwise only those items are kept. Example: items at
     * 10, 20, 30, 40 with `startTime` -1, `endTime` 30 and remove mode give start 0 and end 1,
     * bumped to 2. Clearing `[0, 2)` leaves 30 and 40.
     */
    protected T truncateTimeFrameCaches(String logId, T logBridgeResult,long startTime, long endTime,boolean removeTimeFrame) {
        T result;
        try {
            // A clone failure is logged and turns into a null result for that log.
            result = (T) logBridgeResult.clone();
            if (result != null) {
                List<TimePreparedDataWrapper<E>> wrappers = result.getWrappers();
                if (wrappers != null) {
                    for (TimePreparedDataWrapper<E> wrapper : wrappers) {
                        List<E> preparedDataResults = wrapper.getPreparedDataResults();
                        if (preparedDataResults == null) {
                            // A wrapper without an item list ends the scan, so the clone is
                            // returned with any later wrappers left untouched.
                            return result;
                        }
                        int start = -1;
                        int end = -1;
                        for (int i = 0; i < preparedDataResults.size(); i++) {
                            E simpleLogDataStreamResult = preparedDataResults.get(i);
                            long time = simpleLogDataStreamResult.getTime();
                            if (startTime > 0) {
                                if (time >= startTime) {
                                    if (start == -1) {
                                        start = i;
                                    }
                                }
                            } else {
                                if (start == -1) {
                                    start = i;
                                }
                            }
                            if (endTime > 0) {
                                if (time >= endTime) {
                                    // Stopping at the first item at or past `endTime` assumes the
                                    // items are in ascending time order.
                                    break;
                                }
                                if (start != -1) {
                                    // `end` moves only after a start has been found, so items
                                    // before `startTime` never extend the range.
                                    end = i;
                                }
                            } else {
                                end = i;
                            }
                        }

                        // When no item falls in the range, the wrapper's list is left as it is.
                        if (start != -1 && end != -1) {
                            end++;
                            int diff = end - start;
                            if (removeTimeFrame) {
                                if (diff <= preparedDataResults.size()) {
                                    preparedDataResults.subList(start, end).clear();
                                }
                            } else {
                                // In keep mode the list is trimmed only when the range is smaller
                                // than the whole list. The tail goes first so the head indexes
                                // stay valid.
                                if (diff < preparedDataResults.size()) {
                                    if (end < preparedDataResults.size()) {
                                        preparedDataResults.subList(end, preparedDataResults.size()).clear();
                                    }
                                    if (start > 0) {
                                        preparedDataResults.subList(0, start).clear();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (CloneNotSupportedException e) {
            log.error("Failed to clone log bridge result for log " + logId, e);
            return null;
        }
        return result;
    }

    /**
     * Hook for subclasses that need their own level type; `initStepsCache` and maintenance both
     * call it.
     */
    protected ServiceBridgeOverTime<T, E> createBridgeOverTime() {
        return new ServiceBridgeOverTime<>();
    }

    /**
     * Subclasses populate the levels in `overtimesCache`. Any exception makes `init` disable the
     * service.
     */
    protected abstract void fillCache() throws Exception;

    /**
     * Adds each requested log that has data in the finest level and passes `verifyLogResult`,
     * storing a null log result as a presence marker. Logs with no entry in level 0 are skipped,
     * and cancellation returns what has been collected so far. When the service's `verifyLogs`
     * property is false, the result comes back unchanged.
     */
    protected TimeServiceBridgeResult<E> verifyLogs(TimeServiceBridgeRequest request,BridgeTimeFrame timeFrame, TimeServiceBridgeResult<E> result) {
        if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getServicePropertyKey() + ".verifyLogs",true)) {
            return result;
        }
        List<String> logsIdsToCheck = request.getLogsIds();
        if (logsIdsToCheck != null && CollectionUtils.isNotEmpty(overtimesCache)) {
            ServiceBridgeOverTime<T, E> serviceBridgeOverTime = overtimesCache.get(0);
            Map<String, T> logsToBridgeResult = serviceBridgeOverTime.getLogsToBridgeResult();
            if (logsToBridgeResult == null) {
                return result;
            }
            for (String logId : logsIdsToCheck) {
                if (isCancel(request)) {
                    return result;
                }
                T bridgeResult = logsToBridgeResult.get(logId);
                if (bridgeResult == null) {
                    continue;
                }
                boolean isVerifyOK = verifyLogResult(request,timeFrame,logId, bridgeResult);
                if (isVerifyOK) {
                    result.addLogToServiceResult(logId, null);
                }
            }
        }
        return result;
    }

    /**
     * Processes each requested time frame in order. The status updater is initialized with one
     * unit per frame and advanced after every frame, so progress still moves when a request has no
     * log ids.
     */
    public void calculateTimeService(TimeServiceBridgeResult<E> result, TimeServiceBridgeRequest request) {
        if (!enabled) {
            return;
        }
        BridgeTimeFrames timeFrames= request.getTimeFrames();
        if (timeFrames == null || timeFrames.getTimeFrames() == null) {
            return;
        }
        int size = timeFrames.getTimeFrames().size();
        BridgejobStatusUpdater statusUpdater = createStatusUpdater(request,size,true);
        int i=0;
        for (BridgeTimeFrame timeFrame : timeFrames.getTimeFrames()) {
            List<String> logsIds = request.getLogsIds();
            if (logsIds != null) {
                calculateServiceTimeFrame(result, request, timeFrame);
            }
            if (statusUpdater != null) {
                statusUpdater.nextUnit();
            }
            i++;
        }
        if (statusUpdater != null) {
            statusUpdater.complete();
        }
    }

    /**
     * Normalizes the frame, picks the cache level, and decides whether regrouping into slots is
     * needed before collecting results.
     */
    protected void calculateServiceTimeFrame(TimeServiceBridgeResult<E> result, TimeServiceBridgeRequest request, BridgeTimeFrame timeFrame) {
        // round end times and steps ending in .999 up to the next whole second
        if (timeFrame.getEndTime() % 1000 == 999) {
            try {
                // If cloning fails, the request's own frame object receives the adjusted end time
                // and step.
                timeFrame = timeFrame.clone();
            } catch (CloneNotSupportedException e) {
            }
            timeFrame.setEndTime(timeFrame.getEndTime() + 1);
            if (timeFrame.getStep() % 1000 == 999) {
                // Example: an end of 59,999 becomes 60,000, and a step of 59,999 becomes 60,000 as
                // well. The step is only rounded when the end time was.
                timeFrame.setStep(timeFrame.getStep() + 1);
            }
        }
        if (request.isDoPrint()) {
            System.out.println("start calculate time frame " + timeFrame);
        }
        long startTime = timeFrame.getStartTime();
        long endTime = timeFrame.getEndTime();
        long steps = timeFrame.getStep();
        // A step of -1 asks for one slot covering the frame. Start 1,000 with end 61,000 gives a
        // step of 60,000, which then selects the level.
        if (steps == -1) {
            if (startTime > 0 && endTime > 0) {
                steps = endTime - startTime;
            }
        }
        // Searches from the coarsest level down and picks the first whose step is not larger than
        // the requested step, or the coarsest level when the step is non-positive. Example with
        // levels of 1m, 1h and 1d: a 2h request picks 1h, and a 30s request matches nothing and
        // keeps index 0.
        int index = overtimesCache == null || overtimesCache.isEmpty() ? -1 : 0;
        for (int i = overtimesCache.size(); --i >= 0;) {
            ServiceBridgeOverTime<T, E> serviceBridgeOverTime = overtimesCache.get(i);
            if (steps <= 0 || steps >= serviceBridgeOverTime.getStep()) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            ServiceBridgeOverTime<T, E> current = overtimesCache.get(index);
            long[] startTimesBySlots = null;
            // Slots are needed when the level's step differs from the frame's step or a frame
            // bound is not aligned to that step. Otherwise `startTimesBySlots` stays null, and
            // cached items are copied as they are.
            if (current.getStep() != timeFrame.getStep() || DateUtil.getStartTimeByStep(timeFrame.getStartTime(), timeFrame.getStep()) != timeFrame.getStartTime()
                    || DateUtil.getStartTimeByStep(timeFrame.getEndTime(), timeFrame.getStep()) != timeFrame.getEndTime()) {
                if (timeFrame.getStep() <= 0) {
                    // A frame without a positive step gets a single slot starting at the frame
                    // start, so every item merges into one result.
                    startTimesBySlots = new long[]{timeFrame.getStartTime()};
                } else {
                    startTimesBySlots = BridgeUtil.preparedTimesSteps(timeFrame);
                }
            }
            try {
                if (request.getIgnoreTimeFromLastUpdated() == TimeServiceBridgeRequest.SYSTEM_DEFAULT_TIME_TO_BE_CHECKED) {
                    // Replaces the request's sentinel with the configured default once, so later
                    // per-log checks see a concrete tolerance.
                    request.setIgnoreTimeFromLastUpdated(getDefaultIgnoreTimeFromLastExecution());
                }
                calculateLogsTimeResults(result, request, current, timeFrame, startTimesBySlots);
            } catch (Exception e) {
                // Failures are logged per frame, and the caller goes on with the next frame.
                log.error("Failed to calculate logs data tream for time frame " + timeFrame, e);
            }
        }
    }

    /**
     * Opens a new wrapper per log for this frame, then appends into it from the out-of-range fill
     * (when allowed) and afterwards from the chosen level. Because the out-of-range data ends
     * where the level begins, the items arrive in time order. When both phases run, the status
     * updater is split into two units.
     */
    protected void calculateLogsTimeResults(TimeServiceBridgeResult<E> result, TimeServiceBridgeRequest request, ServiceBridgeOverTime<T,E> overTime, BridgeTimeFrame timeFrame, long[] startTimesBySlots) throws Exception {
        if (startTimesBySlots != null && request.isDoPrint()) {
            for (long startTimesBySlot : startTimesBySlots) {
                System.out.println("slot :" + DateUtil.formatDate(startTimesBySlot));
            }
        }
        List<String> logsIds = request.getLogsIds();
        JobStatus status = request.getStatus();
        String statusMessage = request.getStatusMessage();
        if (logsIds != null) {
            BridgejobStatusUpdater statusUpdater = createStatusUpdater(request,1,false);
            for (String logId : logsIds) {
                // Each frame gets its own wrapper up front, because the per-log pass below always
                // appends to the last wrapper of the log.
                initLogsTimeResults(result, request, logId, timeFrame);
            }
            // Four conditions must all hold: the request allows out-of-range loading, the frame
            // starts before the level's window, the service property (default true) allows it, and
            // `init` finished quickly enough.
            if (request.isAllowLoadOutOfRangeCache() &&
                    timeFrame.getStartTime() < overTime.getStartTime() &&
                    Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getServicePropertyKey() + ".loadOutOfRangeCache",true) &&
                    isAllowLoadOutOfRangeByTime()) {
                BridgeTimeFrame outOfRangeTimeFrame = timeFrame.clone();
                if (outOfRangeTimeFrame.getEndTime() > overTime.getStartTime()) {
                    // The out-of-range frame is clipped to end where the level's window starts, so
                    // the two phases never cover the same time.
                    outOfRangeTimeFrame.setEndTime(overTime.getStartTime());
                }
                long maxTimeFramesTotalTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge." + getServicePropertyKey() + ".loadOutOfRangeCache.maxTimeFramesTotalTime",-1);
                // The default -1 means no limit. With a limit of one day and a gap of three days
                // before the window, the whole out-of-range phase is skipped.
                if (maxTimeFramesTotalTime == -1 || outOfRangeTimeFrame.getEndTime() - outOfRangeTimeFrame.getStartTime() <= maxTimeFramesTotalTime) {
                    if (statusUpdater != null) {
                        statusUpdater.setDivider(2);
                        statusUpdater.init();
                    }
                    // The status maximum is lowered while the out-of-range fill runs and raised
                    // again once it returns data. `maxPercent` stays -1 when the status has no
                    // range, and then the maximum is not raised afterwards.
                    double maxPercent = -1;
                    double change = -1;
                    if (status != null) {
                        double minPercent = status.getMinPercent();
                        if (minPercent >= 0 && status.getMaxPercent() >= 0) {
                            maxPercent = status.getMaxPercent();
                            change = status.getMinPercent() + (status.getMaxPercent() - status.getMinPercent()/2);
                            status.setMaxPercent(status.getMinPercent() + change / 2d);
                        }
                    }
                    ServiceBridgeOverTime<T, E> serviceBridgeOverTime = fillOutOfCacheTimeFrame(request, outOfRangeTimeFrame);
                    if (serviceBridgeOverTime != null) {
                        if (status != null && maxPercent > 0) {
                            double max = status.getMinPercent() + change;
                            status.setMaxPercent(max);
                        }
                        for (String logId : logsIds) {
                            if (isCancel(request)) {
                                break;
                            }
                            if (request.isDoPrint()) {
                                System.out.println("calculateLogsTimeResults out of cache data for log " + logId);
                            }
                            // Each log starts with no pending aggregate and flushes its last one,
                            // so out-of-range slots are complete before the in-cache pass begins.
                            calculateLogsTimeResults(result, request, logId, serviceBridgeOverTime, timeFrame, startTimesBySlots, null, true);
                        }
                    }
                    if (statusUpdater != null) {
                        statusUpdater.nextUnit();
                    }
                }
            }
            // A divider still at 1 means the out-of-range phase did not run, so the updater is
            // initialized here instead.
            if (statusUpdater != null && statusUpdater.getDivider() == 1) {
                statusUpdater.init();
            }
            int count=0;
            for (String logId : logsIds) {
                if (isCancel(request)) {
                    break;
                }
                if (request.isDoPrint()) {
                    System.out.println("calculateLogsTimeResults for log " + logId);
                }
                if (statusMessage != null) {
                    // Progress text is updated before each log, using the count of logs already
                    // done.
                    updateStatusPercent(request,count,logsIds.size(),statusMessage);
                }
                calculateLogsTimeResults(result, request, logId, overTime, timeFrame, startTimesBySlots, null, true);
                count++;
            }
            if (statusUpdater != null) {
                statusUpdater.nextUnit();
                statusUpdater.complete();
            }
        }
    }

    /**
     * Hook for subclasses; by default every log with cached data passes `verifyLogs`.
     */
    protected boolean verifyLogResult(TimeServiceBridgeRequest request, BridgeTimeFrame timeFrame, String logId, ServiceTimeBridgeLogResult<E> logResult) {
        return true;
    }

    /**
     * Returns false only when a log has clearly received data that the service's last analytics
     * run has not covered. Every missing piece of information, and every case inside the
     * tolerance, counts as verified. A value under one day in milliseconds is treated as no
     * analytics time at all. Analytics at or after the frame end also passes.
     */
    protected boolean verifyLastExecutionAgainstData(TimeServiceBridgeRequest request, BridgeTimeFrame timeFrame, String logId, ServiceTimeBridgeLogResult<E> logResult, long analyticsLastExecution) {
        if (analyticsLastExecution < DateUtil.DAY || timeFrame == null || analyticsLastExecution >= timeFrame.getEndTime()) {
            return true;
        }
        long ignoreTimeFromLastUpdated = request.getIgnoreTimeFromLastUpdated();
        if (ignoreTimeFromLastUpdated == TimeServiceBridgeRequest.SYSTEM_DEFAULT_TIME_TO_BE_CHECKED) {
            ignoreTimeFromLastUpdated = getDefaultIgnoreTimeFromLastExecution();
        }
        // A negative tolerance, including -1 from configuration, turns the check off.
        if (ignoreTimeFromLastUpdated < 0) {
            return true;
        }
        LogManager logManager = LogsManager.getInstance().getLogManager(logId);
        if (logManager == null) {
            return true;
        }
        LogInfo logInfo = logManager.getLogInfo();
        if (logInfo == null) {
            return true;
        }
        LogDataInfo logDataInfo = logInfo.getLogDataInfo();
        if (logDataInfo == null) {
            return true;
        }
        long logLastUpdated = logDataInfo.getStoreLastModified();
        if (logLastUpdated <= 0) {
            return true;
        }
        if (logLastUpdated <= analyticsLastExecution) {
            return true;
        }
        // Example: analytics ran at T and the store changed at T plus 5 minutes. With the default
        // 10-minute tolerance the log passes without looking at statistics.
        if (logLastUpdated - analyticsLastExecution <= ignoreTimeFromLastUpdated) {
            return true;
        }
        long maxSizeOfDataWithoutAnalytics =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.query.ignoreTimeFromLastUpdated.checkStatistics.maxDataSizeWithoutAnalytics",1024*1024);
        int maxNumOfMinutesWithoutAnalytics =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge.query.ignoreTimeFromLastUpdated.checkStatistics.maxNumOfMinutesWithoutAnalytics",10);
        int minNumOfMinutesWithData =  Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge.query.ignoreTimeFromLastUpdated.checkStatistics.minNumOfMinutesWithData",5);
        // Setting all three limits negative disables the statistics check. Each limit also
        // disables only its own test when it is zero or negative.
        if (maxSizeOfDataWithoutAnalytics < 0 && maxNumOfMinutesWithoutAnalytics < 0 && minNumOfMinutesWithData < 0) {
            return true;
        }
        LogDataInfoStatistics logStatistics = logDataInfo.getStatistics();
        if (logStatistics == null) {
            return true;
        }
        LogDataInfoStatistics.AbstractSizesList minutesList = logStatistics.getMinutesList();
        if (minutesList == null) {
            return true;
        }
        long startOfLastMinuteWithData = minutesList.getStartOfLastUnit();
        // Measured from the start of the newest minute slot that has data, which can be earlier
        // than the store's last-modified time.
        long gapBetweenLastDataAndLastAnalytics = startOfLastMinuteWithData - analyticsLastExecution;
        if (gapBetweenLastDataAndLastAnalytics <= ignoreTimeFromLastUpdated) {
            return true;
        }
        long minutes[] = minutesList.toLongArr();
        int minutesLen = minutes.length;
        long slotStep = LogDataInfoStatistics.minutesInterval * 60 * 1000L;
        // Whole slots in the gap, minus one, capped at the array length. For example, a gap of
        // five slot lengths counts as four slots.
        int numOfSlotsBetweenDataAndAnalytics = (int)(gapBetweenLastDataAndLastAnalytics/slotStep);
        if (--numOfSlotsBetweenDataAndAnalytics > minutesLen) {
            numOfSlotsBetweenDataAndAnalytics = minutesLen;
        }
        long sizeOfData = 0;
        int numOfSlotsWithData = 0;
        long time = startOfLastMinuteWithData;
        // Walks the slot sizes as newest first, stepping back one slot length per entry from the
        // newest slot with data. Slots at or after the frame end are not counted, and the walk
        // stops at the first slot not after the analytics time.
        for (int i=0; i<minutesLen; i++) {
            if (time < timeFrame.getEndTime()) {
                if (time <= analyticsLastExecution) {
                    break;
                }
                long minuteSize = minutes[i];
                if (minuteSize > 0) {
                    sizeOfData += minuteSize;
                    numOfSlotsWithData++;
                }
            }
            time -= slotStep;
        }
        // Example: with the default 1 MiB limit, 2 MiB of unanalyzed data makes the check fail.
        boolean hasTooMuchDataWithOutAnalytics = maxSizeOfDataWithoutAnalytics > 0 && maxSizeOfDataWithoutAnalytics < sizeOfData;
        boolean hasTooManyMinutesWithDataAndNoAnalytics = maxNumOfMinutesWithoutAnalytics > 0 && numOfSlotsBetweenDataAndAnalytics * LogDataInfoStatistics.minutesInterval > maxNumOfMinutesWithoutAnalytics;
        // A log also fails when fewer minutes than the minimum (default 5) hold data after the
        // analytics time.
        boolean hasTooLittleMinutesWithData = minNumOfMinutesWithData > 0 && minNumOfMinutesWithData > numOfSlotsWithData * LogDataInfoStatistics.minutesInterval;
        boolean isLogVerifyOK = !hasTooManyMinutesWithDataAndNoAnalytics && !hasTooMuchDataWithOutAnalytics && !hasTooLittleMinutesWithData;
        if (printPerformance) {
            if (!isLogVerifyOK) {
                printPerformance(String.format("Log has data and is missing analytics: %s, sizeOfData = %d, numOfSlotsWithData = %d, numOfSlotsBetweenDataAndAnalytics = %d",
                        logId,sizeOfData,numOfSlotsWithData,numOfSlotsBetweenDataAndAnalytics));
            }
        }
        return isLogVerifyOK;
    }

    /**
     * Default tolerance is 600,000 ms (10 minutes). A service value of -1 or more overrides it, so
     * -1 disables the check for that service. -2 is the "not set" default and keeps the global
     * value.
     */
    protected long getDefaultIgnoreTimeFromLastExecution() {
        long ignoreTimeFromLastUpdated = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.query.ignoreTimeFromLastUpdated", 600000L);
        long ignoreTimeFromLastUpdatedService = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge." + getServicePropertyKey() + ".query.ignoreTimeFromLastUpdated", -2);
        if (ignoreTimeFromLastUpdatedService >= -1) {
            ignoreTimeFromLastUpdated = ignoreTimeFromLastUpdatedService;
        }
        return ignoreTimeFromLastUpdated;
    }

    /**
     * Builds or reuses a level for an arbitrary frame before the main cache window. The level's
     * window is exactly the frame itself. The subclass hook then fills only the requested logs
     * this level does not yet hold. Returns null for a missing frame or a non-positive start, and
     * otherwise the level, even if nothing was filled.
     */
    protected ServiceBridgeOverTime<T,E> fillOutOfCacheTimeFrame(TimeServiceBridgeRequest request,BridgeTimeFrame timeFrame) {

        if (timeFrame == null || timeFrame.getStartTime() <= 0) {
            return null;
        }

        // Identical frames share one entry. For example, start 1,000, end 5,000 and step 60,000
        // give the key `1000-5000-60000`.
        String key = timeFrame.getStartTime() + "-" + timeFrame.getEndTime() + "-" + timeFrame.getStep();

        ServiceBridgeOverTime<T,E> result = customOvertimesCacheMap == null ? null : customOvertimesCacheMap.getIfPresent(key);
        if (result == null) {
            result = new ServiceBridgeOverTime<>();
            result.setStartTime(timeFrame.getStartTime());
            result.setEndTime(timeFrame.getEndTime());
            result.setStep(timeFrame.getStep());
            if (customOvertimesCacheMap != null) {
                customOvertimesCacheMap.put(key,result);
            }
        }

        Set<String> members = new HashSet<>();
        List<String> logsIds = request.getLogsIds();
        if (logsIds != null) {
            Map<String, T> logsToBridgeResult = result.getLogsToBridgeResult();
            for (String logId : logsIds) {
                // Logs already present in the reused level are skipped, so repeated requests fill
                // only new logs.
                if (logsToBridgeResult != null && logsToBridgeResult.containsKey(logId)) {
                } else {
                    members.add(logId);
                }
            }
        }

        if (!members.isEmpty()) {
            if (!isCancel(request)) {
                TimeServiceBridgeFillCacheRequest<T,E> fillCacheRequest = new TimeServiceBridgeFillCacheRequest<>();
                fillCacheRequest.setTimeFrame(timeFrame);
                fillCacheRequest.setOverTime(result);
                fillCacheRequest.setMembers(members);
                // Delegates to the overload below, whose default body does nothing, so without an
                // override the level stays empty.
                fillOutOfCacheTimeFrame(fillCacheRequest, request);
                if (customOvertimesCacheMap != null) {
                    ServiceBridgeOverTime<T, E> tmpResult = customOvertimesCacheMap.getIfPresent(key);
                    if (tmpResult != null) {
                        // Putting the entry again restarts its expire-after-write clock. An entry
                        // that expired during the fill is not re-added, but it is still returned
                        // to the caller.
                        customOvertimesCacheMap.put(key, result);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Subclasses fill `fillRequest`'s level for its member logs over its time frame;
     * `processRequest` carries status and cancellation.
     */
    protected void fillOutOfCacheTimeFrame(TimeServiceBridgeFillCacheRequest<T,E> fillRequest,TimeServiceBridgeRequest processRequest) {
    }

    /**
     * Finds or creates the log's result and appends a fresh wrapper tagged with the frame key.
     * Later appends for this frame go into that wrapper.
     */
    protected void initLogsTimeResults(TimeServiceBridgeResult<E> result, TimeServiceBridgeRequest request, String logId, BridgeTimeFrame timeFrame) throws Exception {
        ServiceTimeBridgeLogResult<E> serviceBridgeLogResult = result.getLogsToServiceResult().get(logId);
        if (serviceBridgeLogResult == null) {
            serviceBridgeLogResult = createServiceTimeBridgeLogResult();
            result.addLogToServiceResult(logId, serviceBridgeLogResult);
        }
        TimePreparedDataWrapper<E> wrapper = new TimePreparedDataWrapper<E>();
        wrapper.setLogId(logId);
        wrapper.setCreatedTime(System.currentTimeMillis());
        wrapper.setKey(timeFrame.getKey());
        serviceBridgeLogResult.addWrapper(wrapper);
    }

    protected ServiceTimeBridgeLogResult<E> createServiceTimeBridgeLogResult() {
        return new ServiceTimeBridgeLogResult<>();
    }

    /**
     * Copies or regroups one log's cached items from `overTime` into the requested slots,
     * appending them to the log's last wrapper. With slots, items in one slot merge into a single
     * result stamped with the slot start. Moving to a later slot appends the finished aggregate.
     * At the frame edges, a coarse item that only partly overlaps is replaced by a call on the
     * next finer level. The still-open aggregate is returned, so a caller can keep merging into
     * it.
     */
    protected E calculateLogsTimeResults(TimeServiceBridgeResult<E> result, TimeServiceBridgeRequest request, String logId, ServiceBridgeOverTime<T,E> overTime, BridgeTimeFrame timeFrame, long[] startTimesBySlots, E dataResult, boolean addLastDataResult) throws Exception {
        ServiceTimeBridgeLogResult<E> serviceBridgeLogResult = result.getLogsToServiceResult().get(logId);
        if (serviceBridgeLogResult == null) {
            serviceBridgeLogResult = createServiceTimeBridgeLogResult();
            result.addLogToServiceResult(logId, serviceBridgeLogResult);
        }
        // Normally the wrapper created by `initLogsTimeResults` for this frame; a wrapper is
        // created here only if the log has none.
        TimePreparedDataWrapper<E> wrapper = serviceBridgeLogResult.getLastWrapper();
        if (wrapper == null) {
            wrapper = new TimePreparedDataWrapper<E>();
            wrapper.setLogId(logId);
            wrapper.setCreatedTime(System.currentTimeMillis());
            wrapper.setKey(timeFrame.getKey());
            serviceBridgeLogResult.addWrapper(wrapper);
        }
        ServiceTimeBridgeLogResult<E> serviceBridgeResult = overTime.getLogBridgeResult(logId);
        if (serviceBridgeResult != null) {
            List<TimePreparedDataWrapper<E>> wrappers = serviceBridgeResult.getWrappers();
            if (wrappers != null) {
                // `i` is the current slot index, shared across all wrappers and items, and it only
                // moves forward. This relies on cached items coming in ascending time order.
                int i = 0;
                for (TimePreparedDataWrapper<E> timePreparedDataWrapper : wrappers) {
                    if (isCancel(request)) {
                        return dataResult;
                    }
                    List<E> logTimePreparedDataList = timePreparedDataWrapper.getPreparedDataResults();
                    if (logTimePreparedDataList != null) {
                        boolean drillDownLast = false;
                        for (PreparedTimeDataResult logDataResult : logTimePreparedDataList) {
                            if (isCancel(request)) {
                                break;
                            }
                            if (!(logDataResult.getTime() >= timeFrame.getStartTime() && logDataResult.getTime() < timeFrame.getEndTime())) {
                                // Start-edge drill-down: only while still on the first slot, only
                                // on a level that has a finer level below it, and only for an item
                                // starting before the frame.
                                if (startTimesBySlots != null && overTime.getIndex() > 0 && logDataResult.getTime() < timeFrame.getEndTime() && i == 0) {
                                    long nextStep = logDataResult.getTime() + overTime.getStep();
                                    // Example: the frame and slot 0 start at 00:30, and an hourly
                                    // item sits at 00:00. `nextStep` is 01:00, so the finer level
                                    // supplies 00:30 to 01:00 instead of the whole hour.
                                    if (nextStep > startTimesBySlots[i] && nextStep > timeFrame.getStartTime()) {
                                        BridgeTimeFrame startTimeFrame = timeFrame.clone();
                                        startTimeFrame.setStartTime(startTimesBySlots[i]);
                                        if (nextStep < timeFrame.getEndTime()) {
                                            startTimeFrame.setEndTime(nextStep);
                                        }
                                        if (request.isDoPrint()) {
                                            System.out.println("drill down 2 data result of " + dataResult + " with time frame " + startTimeFrame + " , cache step " + overTime.getStep() + " , currentResult = " + logDataResult);
                                        }
                                        // Passing `false` keeps the finer level's partial
                                        // aggregate open, so it comes back and merges with the
                                        // next items of this slot.
                                        dataResult = calculateLogsTimeResults(result, request, logId, overtimesCache.get(overTime.getIndex() - 1), startTimeFrame, new long[]{startTimesBySlots[i]}, dataResult, false);
                                    }
                                }
                                continue;
                            }
                            if (drillDownLast) {
                                // After an end-edge drill-down, the finer level already covered
                                // the rest of the frame, so the remaining coarse items are
                                // ignored.
                                break;
                            }
                            if (startTimesBySlots != null) {
                                int curr = i;
                                for (;i<startTimesBySlots.length;i++) {
                                    boolean isLast = i == startTimesBySlots.length - 1;
                                    if (logDataResult.getTime() >= startTimesBySlots[i] && (isLast || logDataResult.getTime() < startTimesBySlots[i+1])) {
                                        // End-edge case: the item is in the last slot but runs
                                        // past the frame end. For example, an hourly item at 23:00
                                        // with the frame ending at 23:30 is replaced by finer data
                                        // from 23:00.
                                        if (isLast && logDataResult.getTime() + overTime.getStep() > timeFrame.getEndTime()) {
                                            if (overTime.getIndex() > 0) {
                                                BridgeTimeFrame endTimeFrame = timeFrame.clone();
                                                endTimeFrame.setStartTime(logDataResult.getTime());
                                                if (request.isDoPrint()) {
                                                    System.out.println("drill down 1 data result of " + dataResult + " with time frame " + endTimeFrame + " , cache step " + overTime.getStep() + " , currentResult = " + logDataResult);
                                                }
                                                dataResult = calculateLogsTimeResults(result, request, logId, overtimesCache.get(overTime.getIndex() - 1), endTimeFrame, new long[]{startTimesBySlots[i]}, dataResult, false);
                                                drillDownLast = true;
                                                break;
                                            }
                                        }
                                        if (dataResult == null) {
                                            // The first item of a slot is cloned and stamped with
                                            // the slot start, so the output times follow the
                                            // requested slots rather than the cache step.
                                            dataResult = (E) logDataResult.clone();
                                            dataResult.setTime(startTimesBySlots[i]);
                                            if (request.isDoPrint()) {
                                                System.out.println("clone data result of " + dataResult + " with time frame " + timeFrame + " , cache step " + overTime.getStep());
                                            }
                                        } else {
                                            dataResult.merge(logDataResult.clone());
                                            if (request.isDoPrint()) {
                                                System.out.println("merge data result of " + dataResult + " with time frame " + timeFrame + " , cache step " + overTime.getStep() + " , currentResult = " + logDataResult);
                                            }
                                        }
                                        break;
                                    } else {
                                        // The item belongs to a later slot, so the finished
                                        // aggregate is appended and the scan moves on. Example:
                                        // with hourly items and 2h slots at 00:00 and 02:00, items
                                        // at 00:00 and 01:00 merge. The item at 02:00 flushes that
                                        // result and starts the 02:00 aggregate.
                                        if (dataResult != null) {
                                            if (request.isDoPrint()) {
                                                System.out.println("Add data result of " + dataResult + " with time frame " + timeFrame + " , cache step " + overTime.getStep());
                                            }
                                            ((TimePreparedDataWrapper) wrapper).addPreparedDataResult(dataResult.clone());
                                        }
                                        dataResult = null;
                                    }
                                }
                            } else {
                                if (request.isDoPrint()) {
                                    System.out.println("Add simple data result of " + logDataResult + " with time frame " + timeFrame + " , cache step " + overTime.getStep());
                                }
                                ((TimePreparedDataWrapper) wrapper).addPreparedDataResult(logDataResult.clone());
                            }
                        }
                        // The top-level call flushes the last open aggregate of each cached
                        // wrapper. Nested calls leave it open for the caller.
                        if (addLastDataResult && dataResult != null) {
                            if (request.isDoPrint()) {
                                System.out.println("Add last data result of " + dataResult + " with time frame " + timeFrame + " , cache step " + overTime.getStep());
                            }
                            ((TimePreparedDataWrapper) wrapper).addPreparedDataResult(dataResult.clone());
                            dataResult = null;
                        }
                    }
                }
            }
        }
        return dataResult;
    }

    /**
     * Rough total for all levels: 24 per level plus each log result's own estimate. Map keys are
     * not counted.
     */
    protected long getOvertimeMemorySize() {
        long size = 0;
        if (overtimesCache != null) {
            for (ServiceBridgeOverTime<T,E> serviceBridgeOverTime : overtimesCache) {
                size += getOvertimeMemorySize(serviceBridgeOverTime);
            }
        }

        return size;
    }

    protected long getOvertimeMemorySize(ServiceBridgeOverTime<T,E> serviceBridgeOverTime) {
        long size = 0;
        if (serviceBridgeOverTime != null) {
            size += 24;
            Map<String, T> logsToBridgeResult = serviceBridgeOverTime.getLogsToBridgeResult();
            for (Map.Entry<String,T> entry : logsToBridgeResult.entrySet()) {
                String key = entry.getKey();
                T value = entry.getValue();
                size += getOvertimeMemorySize(value);
            }
        }
        return size;
    }

    /**
     * Hook for subclasses that need a different per-log estimate.
     */
    protected long getOvertimeMemorySize(T logResult) {
        return logResult.getMemorySize();
    }

    /**
     * Writes `data.ser` under the service data path. This happens only on saving nodes, only while
     * the service's init status has not failed, and only when a path resolves. Write errors are
     * logged and not rethrown.
     */
    protected void saveBridgeResult(Serializable ser) {
        if (!isSavingCacheResults()) {
            return;
        }
        if (isCancel(null)) {
            return;
        }
        String path = getServiceDataRootPath();
        if (StringUtil.isEmpty(path)) {
            return;
        }
        File dir = new File(path);
        File f = new File(dir,"data.ser");
        long s = System.currentTimeMillis();
        try {
            FileUtil.writeToSerializedFile(f.getAbsolutePath(),ser,true,true,true);
        } catch (Exception e) {
            log.error("Failed to save bridge result for service " + getServiceName() + " nad file " + f.getAbsolutePath(),e);
        }
        if (printPerformance) {
            printPerformance("completed save dump file from  " + f.getAbsolutePath() + " , with length " + f.length(), System.currentTimeMillis() - s);
        }
    }

    /**
     * Reading is enabled by the service's `loadCacheResult` flag or by large-scale mode,
     * independently of the save flag. Returns null when the file is absent or too old, or when
     * reading fails. The maximum age defaults to 82,800,000 ms (23 hours) on saving nodes and
     * 259,200,000 ms (72 hours) elsewhere. A negative age disables the age check.
     */
    protected Object loadBridgeResult() {
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getServicePropertyKey() + ".loadCacheResult",false) ||
                (Configuration.getInstance().isLargeScale() &&
                        Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.largeScale.cacheResult",true))) {
        } else {
            return null;
        }
        String path = getServiceDataRootPath();
        if (StringUtil.isEmpty(path)) {
            return null;
        }
        File dir = new File(path);
        File f = new File(dir,"data.ser");
        long s = System.currentTimeMillis();
        try {
            if (!f.exists()) {
                return null;
            }
            long timeFromLastSave = savingCacheResults ? Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge." + getServicePropertyKey() + ".loadCacheResult.timeFromLastSave.savingNode",82800000L) :
                    Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge." + getServicePropertyKey() + ".loadCacheResult.timeFromLastSave.notSavingNode",259200000L);
            if (timeFromLastSave >= 0 && ((System.currentTimeMillis() - f.lastModified()) > timeFromLastSave)) {
                return null;
            }
            Object result = FileUtil.readFromSerializedFile(f.getAbsolutePath(),true,true);
            if (printPerformance) {
                printPerformance("completed load dump file from  " + f.getAbsolutePath() + " , with length " + f.length(), System.currentTimeMillis() - s);
            }
            return result;
        } catch (Exception e) {
            log.error("Failed to load bridge result for service " + getServiceName() + " nad file " + f.getAbsolutePath(),e);
            return null;
        }
    }

    /**
     * Uses the configured data path, or by default `${zalmerio.root.path}platform/bridge/<key>/`.
     * A trailing slash is ensured before variables are substituted, and an empty setting returns
     * an empty string, which makes save and load skip the file.
     */
    public String getServiceDataRootPath() {
        String rootDir = Configuration.getInstance().getPropertiesManager().getProperty("bridge." + getServicePropertyKey() + ".writer.default.dataPath",
                "${zalmerio.root.path}platform/bridge/" + getServicePropertyKey()+ "/");
        if (rootDir == null || rootDir.length() == 0) {
            return "";
        }
        if (!rootDir.endsWith("/")) {
            rootDir += "/";
        }
        rootDir = ZalmerioUtil.replaceWithEnvVariables(rootDir);
        return rootDir;
    }

    public boolean isSavingCacheResults() {
        return savingCacheResults;
    }

    public void setSavingCacheResults(boolean savingCacheResults) {
        this.savingCacheResults = savingCacheResults;
    }

    /**
     * Drops log entries not in `members` from every level of `overtimesCache`; the out-of-range
     * cache is not touched. The service property defaults to true, and any failure is logged
     * instead of thrown.
     */
    public void cleanNotUsedMembers(Set<String> members) {
        try {
            if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getServicePropertyKey() + ".cleanNotUsedMembers",true)) {

                for (ServiceBridgeOverTime<T, E> overTime : overtimesCache) {
                    Map<String, T> logsToBridgeResult = overTime.getLogsToBridgeResult();
                    if (logsToBridgeResult != null) {
                        logsToBridgeResult.entrySet().removeIf(e -> !members.contains(e.getKey()));
                    }
                }
            }
        } catch(Exception e) {
            log.error("Failed to clean not used members for service " + getServiceName(),e);
        }
    }

    /**
     * Maintenance here only shifts the cache windows; subclasses can extend it.
     */
    protected void updateMaintenance(MaintenanceBridgeServiceUpdate maintenanceUpdate) {
        updateMaintenanceOvertimes(maintenanceUpdate);
    }

    /**
     * Recomputes each level's window from the steps string and slides levels whose start moved.
     * The same map and index are kept, and each log's data before the new start is trimmed. The
     * method does nothing when the pair count differs from the number of levels. A level whose
     * step no longer matches is left alone, and `count` advances even for malformed pairs.
     */
    protected void updateMaintenanceOvertimes(MaintenanceBridgeServiceUpdate maintenanceUpdate) {
        String stepsStr = getStepsCacheString();
        String[] arr = stepsStr.split(",");
        if (overtimesCache == null || overtimesCache.size() != arr.length) {
            return;
        }
        int count = 0;
        for (String pair : arr) {
            String[] arr2 = pair.split(":");
            if (arr2.length == 2) {
                ServiceBridgeOverTime<T, E> overTime = createBridgeOverTime();
                long timeInterval = DateUtil.getDescriptiveTimeInterval(arr2[0]);
                ServiceBridgeOverTime<T, E> cacheOverTime = overtimesCache.get(count);
                updateOvertimeTimeFrame(overTime, timeInterval, arr2[1], DateUtil.MINUTE);
                if (cacheOverTime == null || cacheOverTime.getStep() != timeInterval) {
                } else {
                    if (overTime.getStartTime() == cacheOverTime.getStartTime()) {
                    } else {
                        overTime.setIndex(cacheOverTime.getIndex());
                        overTime.setLogsToBridgeResult(cacheOverTime.getLogsToBridgeResult());
                        // The replacement level takes the old level's slot in the list, so
                        // index-based drill-down keeps working.
                        overtimesCache.set(cacheOverTime.getIndex(), overTime);
                        Map<String, T> logsToBridgeResult = overTime.getLogsToBridgeResult();
                        for (Iterator<Map.Entry<String, T>> iterator = logsToBridgeResult.entrySet().iterator(); iterator.hasNext(); ) {
                            Map.Entry<String, T> entry = iterator.next();
                            // Remove mode with no lower bound drops every item before the new
                            // window start. For example, with a new start of 30, items at 10, 20,
                            // 30 keep only 30. A failed clone stores null for that log.
                            T t = truncateTimeFrameCaches(entry.getKey(),entry.getValue(),-1,overTime.getStartTime(),true);
                            entry.setValue(t);
                        }
                    }
                }
            }
            count++;
        }
    }

    /**
     * Writes `<message> (completed N%)` into the status, where N = min + done × (max − min) /
     * total, capped at 100. Example: min 20, max 60, 3 of 10 logs gives 20 + 3 × 40 / 10 = 32. A
     * max that is not positive counts as 100, and zero total logs leaves the status unchanged.
     */
    public void updateStatusPercent(TimeServiceBridgeRequest processRequest,int currentLogsCount,int totalLogs,String message) {
        if (processRequest == null || processRequest.getStatus() == null || message == null) {
            return;
        }
        JobStatus status = processRequest.getStatus();
        status.getCurrentStatus();
        double maxPercentage = status.getMaxPercent() > 0 ? status.getMaxPercent() : 100d;
        if (status.getMinPercent() > 0) {
            maxPercentage -= status.getMinPercent();
        }
        if (totalLogs > 0) {
            double total = totalLogs;
            double count = currentLogsCount;
            double d = (count * maxPercentage / total);
            if (status.getMinPercent() > 0) {
                d = status.getMinPercent() + d;
            }
            if (d > 100d) {
                d = 100d;
            }
            message += " (completed " + ZalmerioUtil.formatDecimal(d) + "%)";
            status.setCurrentStatus(message);
        }
    }

    public long getInitLoadedTime() {
        return initLoadedTime;
    }

    public void setInitLoadedTime(long initLoadedTime) {
        this.initLoadedTime = initLoadedTime;
    }

    /**
     * Blocks out-of-range loading when the last successful init took at least the limit (default
     * 60,000 ms). For example, a 90-second init disables it. Before any successful init, or with a
     * negative limit, loading is allowed.
     */
    public boolean isAllowLoadOutOfRangeByTime() {
        if (getInitLoadedTime() >= 0) {
            long allowOutOfRangeByLoadingTime = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge." + getServicePropertyKey() + ".loadOutOfRangeCache.byTime", 60 * 1000);
            if (allowOutOfRangeByLoadingTime >= 0 && getInitLoadedTime() >= allowOutOfRangeByLoadingTime) {
                return false;
            }
        }
        return true;
    }

    public JobStatus getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(JobStatus initStatus) {
        this.initStatus = initStatus;
    }

    /**
     * Prefers the request's status, falls back to `initStatus`, and returns null when neither
     * exists. Callers must handle that null. `init` decides whether the updater is initialized
     * immediately.
     */
    protected BridgejobStatusUpdater createStatusUpdater(TimeServiceBridgeRequest request,int divider,boolean init) {
        BridgejobStatusUpdater statusUpdater = null;
        JobStatus status = request != null ? request.getStatus() : null;
        if (status != null) {
            statusUpdater = new BridgejobStatusUpdater(status, divider);
        } else if (initStatus != null) {
            statusUpdater = new BridgejobStatusUpdater(initStatus, divider);
        }
        if (statusUpdater != null && init) {
            statusUpdater.init();
        }
        return statusUpdater;
    }

    /**
     * A null request checks only the init status, which is how `saveBridgeResult` stops after a
     * failed init.
     */
    protected boolean isCancel(TimeServiceBridgeRequest request) {
        return (request != null && request.isCancel()) || (initStatus != null && initStatus.isFailed());
    }
}
