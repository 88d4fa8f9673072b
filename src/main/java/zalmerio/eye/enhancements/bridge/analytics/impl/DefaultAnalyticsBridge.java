/*
 * Caches per-log analytics issue results across several time buckets (overtimesCache), each with
 * its own step and range, for the time-service base class whose calculateTimeService and
 * verifyLogs calls answer bridge requests. At startup, fillCache either restores a saved dump and
 * then revalidates each log, or builds everything by querying DashboardDataManager one bucket at a
 * time. A restored log is refilled either fully or only over a recent window. When a bucket is
 * built, the part it shares with the preceding bucket is derived from that bucket instead of being
 * reloaded. Each log's computation results become time-slot entries of issue records whose info
 * objects are interned in cacheIssuesInfo, while usedCachedInfo and knowledgeCachedInfo record
 * which issue keys already had a search query derived. dataUpdate later merges newer computation
 * results into cached entries or refills listed logs, and buckets are always walked in index order
 * because a later bucket reads the one before it.
 */
package zalmerio.eye.enhancements.bridge.analytics.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.computation.impl.AnalyticsFilterHelper;
import zalmerio.eye.computation.impl.AnalyticsTypeHelper;
import zalmerio.eye.computation.impl.KnowledgeComputationResults;
import zalmerio.eye.computation.impl.LogComputationResults;
import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;
import zalmerio.eye.data.common.prepared.types.AnalyticsIssueInfoDataResult;
import zalmerio.eye.data.common.prepared.types.AnalyticsIssuePreparedDataResult;
import zalmerio.eye.data.common.prepared.types.AnalyticsPreparedDataResult;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.util.FilterHelper;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridge;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeLogResult;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeRequest;
import zalmerio.eye.enhancements.bridge.analytics.AnalyticsBridgeResult;
import zalmerio.eye.enhancements.bridge.analytics.common.AnalyticsBridgeAnalyticsRef;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.common.BridgejobStatusUpdater;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeServiceAnalyticsUpdate;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeServiceUpdate;
import zalmerio.eye.enhancements.bridge.common.MaintenanceBridgeServiceUpdate;
import zalmerio.eye.enhancements.bridge.services.AbstractTimeServiceBridge;
import zalmerio.eye.enhancements.bridge.services.ServiceBridgeOverTime;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeFillCacheRequest;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;
import zalmerio.eye.knowledge.common.filters.KnowledgeResultFilter;
import zalmerio.eye.knowledge.helpers.KnowledgeLogHelper;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataQuery;
import zalmerio.eye.reports.health.ui.DashboardDataResult;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeUtil;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

/**
 * Specialises the generic time bridge with AnalyticsBridgeLogResult as the per-log cache entry and
 * AnalyticsPreparedDataResult as the per-slot payload. Apart from the two key sets, which become
 * concurrent sets once cleared, the mutable fields below are plain collections and a shared
 * Calendar.
 */
public class DefaultAnalyticsBridge extends AbstractTimeServiceBridge<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> implements AnalyticsBridge
{
    /**
     * Delegates to the natural ordering of the issue results. It is used only by
     * sortAnalyticsPreparedDataResult to order the issues within one time slot.
     */
    protected static Comparator<AnalyticsIssuePreparedDataResult> AnalyticsIssuePreparedDataResultComparator = new Comparator<>() {
        @Override
        public int compare(AnalyticsIssuePreparedDataResult o1, AnalyticsIssuePreparedDataResult o2) {
            return o1.compareTo(o2);
        }
    };

    /**
     * Interning table from issue cache key to info object, so every slot, bucket and log that
     * reports the same issue points at one shared info instance. It is written to and read from
     * the dump together with overtimesCache, and its entries are what getIssuesMemorySize
     * measures.
     */
    protected Map<String, AnalyticsIssueInfoDataResult> cacheIssuesInfo = new HashMap<String, AnalyticsIssueInfoDataResult>();
    /**
     * Keys of issues already processed since the last periodic clear. When a key is present and
     * filtersReuseCache is on, fillFilterCacheIssues skips re-deriving the query, because the
     * interned info already carries it from the first pass.
     */
    protected Set<String> usedCachedInfo = new HashSet<String>();
    /**
     * Knowledge issue keys whose query filter has already been derived since the last clear.
     * fillKnowledgeCacheIssues consults it together with usedCachedInfo before rebuilding a
     * knowledge query.
     */
    protected Set<String> knowledgeCachedInfo = new HashSet<String>();

    /**
     * The value -1 marks "never cleared". It makes the first clear check fire: the elapsed time
     * then equals the current time plus one, which always exceeds the period.
     */
    protected long lastClearUsedCachedInfo = -1;
    protected long lastClearKnowledgeCachedInfo = -1;
    /**
     * These three switches are read once, when the instance is created, and all default to true.
     * reuseCacheInfo gates both key sets, while the other two only decide whether a used key lets
     * knowledge or filter processing return early.
     */
    protected boolean knowledgeReuseCache = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("bridge.analyticsstream.knowledgeReuseCache", true);
    protected boolean filtersReuseCache = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("bridge.analyticsstream.filtersReuseCache", true);
    protected boolean reuseCacheInfo = Configuration.getInstance().getPropertiesManager()
            .getPropertyAsBoolean("bridge.analyticsstream.reuseCacheInfo", true);
    /**
     * Created on first use in fillLogOverTimeCache and then reused for every later step alignment,
     * instead of allocating a new Calendar for each slot.
     */
    protected Calendar cal = null;
    /**
     * Stays null when bridge.analyticsstream.ignoreIssueTypes is empty; in that case no issue type
     * is filtered out in fillLogOverTimeCacheIssues.
     */
    protected Set<String> ignoreTypes = null;

    @Override
    protected void initParameters()
    {
        // The base class settles enabled first, so the dashboard check below runs only for a
        // bridge that the generic configuration already enabled.
        super.initParameters();
        if (enabled)
        {
            // Without a valid dashboard with its component, no data source exists for fillCache,
            // so the bridge switches itself off for good in this call.
            if (!SiteManagment.getInstance().getZalmerioManagment().isDashboardValidAndComponentExists())
            {
                enabled = false;
            } else
            {
                // A comma-separated list whose entries are trimmed, so "a, b" yields the two types
                // "a" and "b". Types are compared by exact string match against each member
                // result's getType().
                String types = Configuration.getInstance().getPropertiesManager().getProperty("bridge.analyticsstream.ignoreIssueTypes", "");
                if (StringUtil.isNotEmpty(types))
                {
                    String[] arr = types.split(",");
                    ignoreTypes = new HashSet<String>();
                    for (String s : arr)
                    {
                        ignoreTypes.add(s.trim());
                    }
                }
            }
        }
    }


    /**
     * Display name of this bridge as reported to the base class.
     */
    protected String getServiceName()
    {
        return "Analytics";
    }

    /**
     * Middle segment of this bridge's configuration keys, matching the "bridge.analyticsstream."
     * prefix used throughout the class.
     */
    protected String getServicePropertyKey()
    {
        return "analyticsstream";
    }

    /**
     * Cache layout as step:range pairs; the default defines three buckets. The base class turns
     * this string into overtimesCache.
     */
    protected String getStepsCacheString()
    {
        return Configuration.getInstance().getPropertiesManager().getProperty("bridge.analyticsstream.cacheSteps", "5m:last7days,1h:last30days,1d:last60days");
    }

    /**
     * A service-specific include query takes precedence. When it is empty, the generic include
     * rule from the base class applies instead.
     */
    protected String getLogsInclude()
    {
        String result = Configuration.getInstance().getPropertiesManager().getProperty("bridge.analyticsstream.logs.include.query", "");
        if (StringUtil.isEmpty(result))
        {
            result = super.getLogsInclude();
        }
        return result;
    }

    /**
     * Same precedence as getLogsInclude: the service-specific exclude query, or the inherited one
     * when that is empty.
     */
    protected String getLogsExclude()
    {
        String result = Configuration.getInstance().getPropertiesManager().getProperty("bridge.analyticsstream.logs.exclude.query", "");
        if (StringUtil.isEmpty(result))
        {
            result = super.getLogsExclude();
        }
        return result;
    }

    /**
     * Factory the base class uses whenever it needs an empty per-log result of this bridge's type.
     */
    protected AnalyticsBridgeLogResult createServiceTimeBridgeLogResult()
    {
        return new AnalyticsBridgeLogResult();
    }

    /**
     * Only the first time frame of the request is verified. A request without frames yields null
     * rather than an empty result, so callers must tell null apart from an empty result. This
     * method does not check enabled.
     */
    public AnalyticsBridgeResult verifyLogs(AnalyticsBridgeRequest request)
    {
        AnalyticsBridgeResult result = new AnalyticsBridgeResult();
        if (request != null && request.getTimeFrames() != null && !CollectionUtils.isEmpty(request.getTimeFrames().getTimeFrames()))
        {
            verifyLogs(request, request.getTimeFrames().getTimeFrames().get(0), result);
            return result;
        }
        return null;
    }

    /**
     * A disabled bridge returns an empty, non-null result. Otherwise the inherited
     * calculateTimeService fills the result from the cached buckets.
     */
    public AnalyticsBridgeResult calculateAnalytics(AnalyticsBridgeRequest request)
    {
        AnalyticsBridgeResult result = new AnalyticsBridgeResult();
        if (!enabled)
        {
            return result;
        }

        calculateTimeService(result, request);
        return result;
    }


    /**
     * Startup fill. A null member set disables the bridge, and the dashboard cache is refreshed
     * before any query. A restored dump is revalidated per log through postLoadCache; otherwise
     * every bucket is built from scratch. Memory use is sampled before and after each path so the
     * log line can report the growth.
     */
    protected void fillCache() throws Exception
    {
        Set<String> members = getLogsIds();
        if (members == null)
        {
            enabled = false;
            return;
        }
        DashboardDataManager dashboardDataManager = DashboardDataManager.getInstance();
        dashboardDataManager.checkForupdateCache();
        Runtime runtime = Runtime.getRuntime();
        long usage = runtime.totalMemory() - runtime.freeMemory();
        long start = System.currentTimeMillis();

        // loadResult replaces overtimesCache and cacheIssuesInfo only when a dump of the right
        // type exists. A false result leaves both fields as they were and falls through to a full
        // build.
        if (!loadResult())
        {
            fillCache(members);
            // Logging happens when printPerformance is on or when printMemory (default true) is
            // set, so by default every non-empty fill is reported.
            if ((printPerformance || Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("bridge.analyticsstream.printMemory", true))
                    && !members.isEmpty())
            {
                String logsStr = "logs count : " + members.size();
                // A single log is named by its id instead of a count of one; the loop only fetches
                // the set's sole element.
                if (members.size() == 1)
                {
                    for (String member : members)
                    {
                        logsStr = "log " + member;
                        break;
                    }
                }
                long usageAfter = runtime.totalMemory() - runtime.freeMemory();
                // Only the full-build path adds the interned issue info to the reported size. The
                // dump path reports the bucket size alone.
                long issuesSize = getIssuesMemorySize();
                long size = issuesSize + getOvertimeMemorySize();
                String message = "analytics fill full cache for " + logsStr + " , with runtime memory: started = "
                        + ZalmerioUtil.formatSize(usage) + " completed = "
                        + ZalmerioUtil.formatSize(usageAfter) + " , issuesTypes: count = " + cacheIssuesInfo.size() + " , issues size = "
                        + ZalmerioUtil.formatSize(issuesSize) + " , full size = "
                        + ZalmerioUtil.formatSize(size);
                printPerformance(message, System.currentTimeMillis() - start);
            }
            // A dump is written only if the full build was slow enough to be worth persisting.
            // With the default of 5000 ms, a 3 s build is not saved and an 8 s build is.
            long minTimeToSave = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.analyticsstream.saveCacheResult.minTime", 5000l);
            if (savingCacheResults && System.currentTimeMillis() - start > minTimeToSave)
            {
                saveResult();
            }
        } else
        {
            postLoadCache(members);
            if ((printPerformance || Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("bridge.analyticsstream.printMemory", true)) && !members.isEmpty())
            {
                String logsStr = "logs count : " + members.size();
                if (members.size() == 1)
                {
                    for (String member : members)
                    {
                        logsStr = "log " + member;
                        break;
                    }
                }
                long usageAfter = runtime.totalMemory() - runtime.freeMemory();
                long size = getOvertimeMemorySize();
                String message = "analytics stream fill from dump data cache for " + logsStr
                        + " , with runtime memory: started = "
                        + ZalmerioUtil.formatSize(usage) + " completed = "
                        + ZalmerioUtil.formatSize(usageAfter) + " , full size = "
                        + ZalmerioUtil.formatSize(size);
                printPerformance(message, System.currentTimeMillis() - start);
            }
            // After loading a dump, a new save is made only when this property is set (default
            // false), so a restored and revalidated cache normally leaves the old dump in place.
            if (Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsBoolean("bridge.analyticsstream.saveCacheResultAfterLoading", false))
            {
                saveResult();
            }
        }
    }

    /**
     * Persists both structures together, because the cached slot entries refer to issue info
     * objects that live in cacheIssuesInfo.
     */
    protected void saveResult()
    {
        AnalyticsBridgeDumpWrapper wrapper = new AnalyticsBridgeDumpWrapper();
        wrapper.setOvertimesCache(overtimesCache);
        wrapper.setCacheIssuesInfo(cacheIssuesInfo);
        saveBridgeResult(wrapper);
    }

    /**
     * Anything other than an AnalyticsBridgeDumpWrapper, including nothing at all, counts as no
     * dump.
     */
    protected boolean loadResult()
    {
        Object o = loadBridgeResult();
        if (o instanceof AnalyticsBridgeDumpWrapper)
        {
            AnalyticsBridgeDumpWrapper wrapper = (AnalyticsBridgeDumpWrapper) o;
            overtimesCache = wrapper.overtimesCache;
            cacheIssuesInfo = wrapper.cacheIssuesInfo;
            return true;
        }
        return false;
    }

    /**
     * Sorts each log of a restored dump into a full or a partial refill, runs both refills, and
     * then hands the member set to the base cleanup. A log with no entry in any bucket, or whose
     * analytics directory timestamp no longer matches the one recorded in its full-update ref, is
     * refilled completely. Any other log gets only the recent-window update.
     */
    protected void postLoadCache(Set<String> members) throws Exception
    {
        Set<String> fullLoading = new HashSet<String>();
        Set<String> partialLoading = new HashSet<String>();
        for (String member : members)
        {
            ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> logBridgeResult = null;
            // Stops at the first bucket that holds an entry for the member, so only that entry's
            // ref decides between the two refills. When no bucket has the member, logBridgeResult
            // stays null and the log is fully refilled.
            for (ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsBridgeOverTime : overtimesCache)
            {
                logBridgeResult = analyticsBridgeOverTime.getLogBridgeResult(member);
                if (logBridgeResult == null)
                {
                    continue;
                }
                AnalyticsBridgeAnalyticsRef fullRef
                        = (AnalyticsBridgeAnalyticsRef) logBridgeResult.getLastFullUpdateRef();
                // Only refs that recorded a created time are checked; such times are present only
                // when result saving was on at fill time. For example, a ref created at 1000
                // against a directory modified at 2000 forces a full refill. A missing directory
                // (-1) forces one too.
                if (fullRef != null && fullRef.getCreatedTime() > 0)
                {
                    long time = getAnalyticsCreatedTime(member);
                    if (time > 0)
                    {
                        if (fullRef.getCreatedTime() != time)
                        {
                            logBridgeResult = null;
                        }
                    } else
                    {
                        logBridgeResult = null;
                    }
                }
                break;
            }
            if (logBridgeResult == null)
            {
                fullLoading.add(member);
            } else
            {
                partialLoading.add(member);
            }
        }
        // Fully refilled logs go through every bucket again via fillCache(Set), which rebuilds
        // their entries from dashboard data.
        if (!fullLoading.isEmpty())
        {
            long start = System.currentTimeMillis();
            fillCache(fullLoading);
            if (printPerformance)
            {
                String logsStr = "logs count : " + fullLoading.size();
                if (fullLoading.size() == 1)
                {
                    for (String member : fullLoading)
                    {
                        logsStr = "log " + member;
                        break;
                    }
                }
                getOvertimeMemorySize();
                String message = "analytics stream post load cache fill full data cache for " + logsStr;
                printPerformance(message, System.currentTimeMillis() - start);
            }
        }
        // Partially refilled logs keep their older slots and only have the recent window
        // recomputed.
        if (!partialLoading.isEmpty())
        {
            long start = System.currentTimeMillis();
            updatePartialCache(partialLoading);
            if (printPerformance)
            {
                String logsStr = "logs count : " + partialLoading.size();
                if (partialLoading.size() == 1)
                {
                    for (String member : partialLoading)
                    {
                        logsStr = "log " + member;
                        break;
                    }
                }
                getOvertimeMemorySize();
                String message = "analytics stream post load cache fill partial data cache for " + logsStr;
                printPerformance(message, System.currentTimeMillis() - start);
            }
        }
        cleanNotUsedMembers(members);
    }

    /**
     * Combined estimate of the interned issue info and the bucket contents.
     */
    protected long getMemorySize()
    {
        return getIssuesMemorySize() + getOvertimeMemorySize();
    }

    /**
     * Each entry adds 4 to the value's own size estimate; for example, two infos of 100 each give
     * 208. The key strings themselves are not measured.
     */
    protected long getIssuesMemorySize()
    {
        long size = 0;
        for (Map.Entry<String, AnalyticsIssueInfoDataResult> entry : cacheIssuesInfo.entrySet())
        {
            AnalyticsIssueInfoDataResult value = entry.getValue();
            size += (4 + value.getMemorySize());
        }
        return size;
    }

    /**
     * Builds the given members into every bucket, in index order. The reuse key sets are cleared
     * first once their periods have passed, so keys seen in older runs do not stop queries from
     * being re-derived. A status request is created only when an init status exists and there are
     * buckets, and cancellation stops the remaining buckets.
     */
    protected void fillCache(Set<String> members) throws Exception
    {
        DashboardDataManager dashboardDataManager = DashboardDataManager.getInstance();
        checkForClearCacheResult();
        AnalyticsBridgeRequest initRequest = null;
        if (initStatus != null && !overtimesCache.isEmpty())
        {
            initRequest = new AnalyticsBridgeRequest();
            initRequest.setStatusMessage("Init analytics stream");
            initRequest.setStatus(initStatus);
            // Puts the init progress at 0 of 1 before any bucket is filled.
            updateStatusPercent(initRequest,0,1,initRequest.getStatusMessage());
        }

        // The updater counts one unit per bucket; it is null-checked below because no updater may
        // be created when there is no init request.
        BridgejobStatusUpdater statusUpdater = createStatusUpdater(initRequest,
                overtimesCache.size(),
                true);

        for (ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsOverTime : overtimesCache)
        {
            if (isCancel(null))
            {
                break;
            }
            // A bucket with an index above 0 may copy from the one before it, which must already
            // be filled; that is why the loop runs in list order.
            fillCache(dashboardDataManager, members, analyticsOverTime,initRequest);
            if (statusUpdater != null)
            {
                updateStatusPercent(initRequest,1,1,initRequest.getStatusMessage());
                statusUpdater.nextUnit();
            }
        }
        if (statusUpdater != null) {
            statusUpdater.complete();
        }
    }

    /**
     * Fills a single bucket for the requested members. The processing request is passed through so
     * that batch loading can honour cancellation and report progress against it.
     */
    protected void fillOutOfCacheTimeFrame(TimeServiceBridgeFillCacheRequest<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> fillRequest, TimeServiceBridgeRequest processRequest)
    {
        fillCache(DashboardDataManager.getInstance(), fillRequest.getMembers(),
                fillRequest.getOverTime(),processRequest);
    }

    /**
     * Recomputes a recent window, bridge.analyticsstream.partialCache.updateTimeFrame (default
     * last3days, rounded by a day), at the first bucket's step in a temporary bucket. Each cached
     * bucket then drops its data for that window, and also data outside its own range, and
     * rebuilds the window from a finer source. Bucket 0 takes it from the temporary bucket, and
     * every later bucket takes it from the bucket before it, which this same loop has just
     * refreshed. Nothing happens when there are no buckets.
     */
    protected void updatePartialCache(Set<String> members) throws Exception
    {
        if (overtimesCache.size() > 0)
        {
            DashboardDataManager dashboardDataManager = DashboardDataManager.getInstance();
            ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> lowerOverTimeCache = overtimesCache.get(0);
            String updateTimeFrame = Configuration.getInstance().getPropertiesManager()
                    .getProperty("bridge.analyticsstream.partialCache.updateTimeFrame", "last3days");
            long roundTimeFrame = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsLong("bridge.analyticsstream.partialCache.updateTimeFrame.round", DateUtil.DAY);
            ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> overTime = createBridgeOverTime();
            updateOvertimeTimeFrame(overTime, lowerOverTimeCache.getStep(), updateTimeFrame, roundTimeFrame);
            fillCache(dashboardDataManager, members, overTime,null);

            for (ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> overTimeCache : overtimesCache)
            {
                // The window start is aligned to this bucket's step, so the rebuilt frame starts
                // on one of the bucket's own slot boundaries.
                long startTruncate = DateUtil.getStartTimeByStep(overTime.getStartTime(), overTimeCache.getStep());
                BridgeTimeFrame timeFrame = new BridgeTimeFrame(startTruncate, overTime.getEndTime(), overTimeCache.getStep());
                Set<String> lowerMembers = new HashSet<String>();
                Set<String> fullembers = new HashSet<String>();
                for (String member : members)
                {
                    AnalyticsBridgeLogResult logBridgeResult
                            = overTimeCache.getLogBridgeResult(member);
                    // The first call passes the window start with -1, the second -1 with the
                    // bucket start. A null result from either call means nothing usable remains,
                    // and the member falls into the full-fill set instead.
                    AnalyticsBridgeLogResult currLogBridgeResult = logBridgeResult == null ? null :
                            truncateTimeFrameCaches(member, logBridgeResult, startTruncate,
                                    -1, true);
                    if (currLogBridgeResult != null)
                    {
                        currLogBridgeResult = truncateTimeFrameCaches(member, currLogBridgeResult, -1,
                                overTimeCache.getStartTime(), true);
                    }
                    if (currLogBridgeResult != null)
                    {
                        // Stores the trimmed entry back into the bucket before the merge, so
                        // fillCacheWithLower appends the recomputed window onto it.
                        overTimeCache.putLogToBridgeResult(member, currLogBridgeResult);
                        lowerMembers.add(member);
                    } else
                    {
                        fullembers.add(member);
                    }
                }
                if (lowerMembers != null && !lowerMembers.isEmpty())
                {
                    if (overTimeCache.getIndex() == 0)
                    {
                        fillCacheWithLower(dashboardDataManager, lowerMembers, overTimeCache, overTime, timeFrame);
                    } else
                    {
                        fillCacheWithLower(dashboardDataManager, lowerMembers, overTimeCache,
                                overtimesCache.get(overTimeCache.getIndex() - 1), timeFrame);
                    }
                }
                // Members whose entry was missing or trimmed to nothing are rebuilt for the whole
                // bucket from dashboard data.
                if (!fullembers.isEmpty())
                {
                    fillCache(dashboardDataManager, fullembers, overTimeCache,null);
                }
            }
        }
    }

    /**
     * Loads one bucket for the members from DashboardDataManager, then, for buckets after the
     * first, overlays the span covered by the preceding bucket. The query copies the member set,
     * asks for per-log data without hosts or summary-only mode, and spans the bucket's range at
     * its step. Each log's result replaces its existing entry through fillLogCache.
     */
    protected void fillCache(DashboardDataManager dashboardDataManager, Set<String> members,
                             ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsOverTime,
                             TimeServiceBridgeRequest processRequest)
    {
        DashboardDataQuery query = new DashboardDataQuery();
        query.setStartTime(analyticsOverTime.getStartTime());
        query.setEndTime(analyticsOverTime.getEndTime());
        query.setSteps(analyticsOverTime.getStep());
        query.setIncludeHosts(false);
        query.setMembers(new HashSet<>(members));
        query.setTotalSummaryOnly(false);
        query.setLoadAllData(true);
        long start = System.currentTimeMillis();
        // The dashboard's own cache is bypassed when future periods are not loaded and
        // bridge.analyticsstream.noFutureLoad.ignoreCache allows it (default true), or whenever
        // bridge.analyticsstream.ignoreCache is set.
        if ((!dashboardDataManager.isLoadFutureTimePeriod() && Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("bridge.analyticsstream.noFutureLoad.ignoreCache", true)) ||
                Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("bridge.analyticsstream.ignoreCache", false))
        {
            query.setIgnoreCache(true);
        }
        ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> lowerStepOverTime = null;
        // When the preceding bucket starts inside this bucket's range, the dashboard query is cut
        // to end where that bucket begins, and the rest is derived from it below. For example,
        // with this bucket spanning 0–60 and the preceding one 30–60, only 0–30 is queried.
        if (analyticsOverTime.getIndex() > 0 && Configuration.getInstance().getPropertiesManager()
                .getPropertyAsBoolean("bridge.analyticsstream.initWithLowerStepCache", true))
        {
            lowerStepOverTime = overtimesCache.get(analyticsOverTime.getIndex() - 1);
            if (lowerStepOverTime != null && lowerStepOverTime.getStartTime() > 0
                    && lowerStepOverTime.getStartTime() < analyticsOverTime.getEndTime())
            {
                query.setEndTime(lowerStepOverTime.getStartTime());
            }
        }

        // The dashboard load is skipped only when a preceding bucket exists and the cut has left
        // an empty or inverted range, meaning the preceding bucket covers everything.
        if (lowerStepOverTime == null || query.getEndTime() > query.getStartTime())
        {
            // A single member is never batched (-1). Otherwise batches hold
            // bridge.analyticsstream.maxMembersForLoading members (default 100). When a processing
            // request is present, the search-specific property overrides that value, with the
            // general value as its default.
            int maxMembersForLoading = members.size() <= 1 ? -1 : Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsInt("bridge.analyticsstream.maxMembersForLoading", 100);
            if (maxMembersForLoading > 0 && processRequest != null)
            {
                maxMembersForLoading = Configuration.getInstance().getPropertiesManager()
                    .getPropertyAsInt("bridge.analyticsstream.search.maxMembersForLoading",maxMembersForLoading);
            }
            // Loads in batches. For example, 250 members with a limit of 100 load as 100, 100 and
            // 50, reporting progress at 100/250, 200/250 and 250/250.
            if (maxMembersForLoading > 0 && members.size() > maxMembersForLoading)
            {
                // The current status text is captured here, so every progress update can reuse it
                // and it can be put back at the end.
                JobStatus status = processRequest==null?null: processRequest.getStatus();
                String message = null;
                if (status != null)  {
                    message = status.getCurrentStatus();
                }
                int count = 0;
                int totalCount = 0;
                // A single set object is handed to the query for each batch and is cleared only
                // after that batch's synchronous load has returned.
                HashSet<String> set = new HashSet<>();
                for (String member : members)
                {
                    // Cancellation is checked before each member is added. Returning here also
                    // skips the lower-step overlay and the performance log for this bucket.
                    if (isCancel(processRequest))
                    {
                        return;
                    }
                    set.add(member);
                    count++;
                    totalCount++;
                    if (count >= maxMembersForLoading)
                    {
                        query.setMembers(set);
                        fillCacheWithDashboardManager(query, dashboardDataManager, analyticsOverTime);
                        set.clear();
                        count = 0;
                        if(status != null) {
                            updateStatusPercent(processRequest,totalCount,members.size(),message);
                        }
                    }
                }
                if (!set.isEmpty())
                {
                    if (isCancel(processRequest))
                    {
                        return;
                    }
                    query.setMembers(set);
                    fillCacheWithDashboardManager(query, dashboardDataManager, analyticsOverTime);
                    set.clear();
                    if(status != null) {
                        updateStatusPercent(processRequest,members.size(),members.size(),message);
                    }
                }
                if (status != null) {
                    status.setCurrentStatus(message);
                }
            } else
            {
                if (isCancel(processRequest))
                {
                    return;
                }
                fillCacheWithDashboardManager(query, dashboardDataManager, analyticsOverTime);
            }
        }

        String lowerStepCalculationDesc = "";
        // The preceding bucket's whole range is merged at this bucket's step, including when the
        // dashboard load was skipped above.
        if (lowerStepOverTime != null)
        {
            long s = System.currentTimeMillis();
            BridgeTimeFrame timeFrame = new BridgeTimeFrame(lowerStepOverTime.getStartTime(),
                    lowerStepOverTime.getEndTime(), analyticsOverTime.getStep());
            fillCacheWithLower(dashboardDataManager, members, analyticsOverTime, lowerStepOverTime, timeFrame);
            lowerStepCalculationDesc = " , reuse lowerStep with timeFrame " + timeFrame + " in "
                    + (System.currentTimeMillis() - s);
        }

        // Times the whole bucket fill, dashboard load plus overlay, and appends the overlay's own
        // duration when it ran.
        if (printPerformance && !members.isEmpty())
        {
            String logsStr = "logs count : " + members.size();
            if (members.size() == 1)
            {
                for (String member : members)
                {
                    logsStr = "log " + member;
                    break;
                }
            }
            String message = "analytics fill full cache for " + logsStr + " , timeFrame: "
                    + analyticsOverTime.toShortString() + lowerStepCalculationDesc;
            printPerformance(message, System.currentTimeMillis() - start);
        }
    }

    /**
     * Runs one dashboard query and turns each returned log result into this bucket's entry for
     * that log. The knowledge key set is checked for its periodic clear once per query, before the
     * results are processed.
     */
    protected void fillCacheWithDashboardManager(DashboardDataQuery query,
                                                 DashboardDataManager dashboardDataManager,
                                                 ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsOverTime
                                                 )
    {
        DashboardDataResult dashboardData = dashboardDataManager.getDashboardData(query);
        if (dashboardData != null)
        {
            ArrayList<ComputationResults> logResults = dashboardData.getLogResults();
            if (logResults != null)
            {
                // By default each computation result is fully cleared right after being copied
                // into the cache, releasing its memory before the next log is handled.
                boolean doClean = Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsBoolean("bridge.analyticsstream.loadAnalytics.clean", true);
                checkForClearKnoledgeCacheResult();
                for (ComputationResults logResult : logResults)
                {
                    fillLogCache(analyticsOverTime, logResult);
                    if (doClean)
                    {
                        logResult.fullClear();
                    }
                }
            }
        }
    }

    /**
     * Computes the members' results over timeFrame from the source bucket through the inherited
     * calculateLogsTimeResults, then merges them into the target bucket. A missing target entry is
     * created first. The incoming wrappers are merged into the entry's last wrapper, or appended
     * when the entry had none. An exception is logged, and logs already merged keep their changes.
     */
    protected void fillCacheWithLower(DashboardDataManager dashboardDataManager, Set<String> members,
                                      ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsBridgeOverTime,
                                      ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> lowerStepOverTime,
                                      BridgeTimeFrame timeFrame)
    {
        // Slot start times for the frame, passed to the base calculation so its output lines up
        // with the target bucket's step.
        long[] startTimesBySlots = BridgeUtil.preparedTimesSteps(timeFrame);
        AnalyticsBridgeResult result = new AnalyticsBridgeResult();
        AnalyticsBridgeRequest request = new AnalyticsBridgeRequest();
        BridgeTimeFrames timeFrames = new BridgeTimeFrames();
        timeFrames.addTimeFrame(timeFrame);
        request.setTimeFrames(timeFrames);
        List<String> list = new ArrayList<>(members);
        request.setLogsIds(list);
        try
        {
            calculateLogsTimeResults(result, request, lowerStepOverTime, timeFrame, startTimesBySlots);
            Map<String, ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult>> logsToServiceResult
                    = result.getLogsToServiceResult();
            if (logsToServiceResult != null)
            {
                for (Map.Entry<String, ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult>> entry : logsToServiceResult.entrySet())
                {
                    String logId = entry.getKey();
                    ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> logBridgeResult
                            = analyticsBridgeOverTime.getLogBridgeResult(logId);
                    if (logBridgeResult == null)
                    {
                        AnalyticsBridgeLogResult analyticsLogResult = new AnalyticsBridgeLogResult();
                        logBridgeResult = analyticsLogResult;
                        analyticsBridgeOverTime.putLogToBridgeResult(logId, analyticsLogResult);
                    }
                    ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> value = entry.getValue();
                    List<TimePreparedDataWrapper<AnalyticsPreparedDataResult>> wrappers = value.getWrappers();
                    // Read once before the loop, so when the entry had no wrapper every incoming
                    // wrapper is appended and none is merged into another.
                    TimePreparedDataWrapper<AnalyticsPreparedDataResult> lastWrapper = logBridgeResult.getLastWrapper();
                    if (wrappers != null)
                    {
                        for (TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper : wrappers)
                        {
                            if (lastWrapper != null)
                            {
                                lastWrapper.merge(wrapper);
                            } else
                            {
                                logBridgeResult.addWrapper(wrapper);
                            }
                        }
                    }
                    ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> logBridgeResult1
                            = lowerStepOverTime.getLogBridgeResult(logId);
                    // The refs are copied from the source bucket, so later freshness checks on the
                    // target see the same update times as the data it was derived from.
                    if (logBridgeResult1 != null)
                    {
                        logBridgeResult.setLastRef(logBridgeResult1.getLastRef());
                        logBridgeResult.setLastFullUpdateRef(logBridgeResult1.getLastFullUpdateRef());
                    }
                }
            }

        } catch (Exception e)
        {
            log.error("Failed to load with lower logs analytics stream for time frame " + timeFrame, e);
        }
    }

    /**
     * Builds a new entry for the log from its computation results and replaces whatever the bucket
     * held. A wrapper is created only when there are over-time results. Each result becomes or
     * extends one time slot of it.
     */
    protected void fillLogCache(ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsOverTime,
                                ComputationResults logComputationResults)
    {
        String logId = logComputationResults.getId();
        AnalyticsBridgeLogResult logResult = new AnalyticsBridgeLogResult();
        TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper = null;
        ComputationResults[] resultsOverTime = logComputationResults.getResultsOverTime();
        if (printPerformance)
        {
            printPerformance("analytics fill log computation results for log " + logId
                    + " , timeFrame: " + analyticsOverTime.toShortString()
                    + " , analytics info -  read: "
                    + new Date(logComputationResults.getDataReadTime()) + " , execute: "
                    + new Date(logComputationResults.getExecutionTime()) + " , startTime"
                    + new Date(logComputationResults.getStartTime()) + " , endTime"
                    + new Date(logComputationResults.getEndTime()));
        }
        if (resultsOverTime != null && resultsOverTime.length > 0)
        {
            wrapper = new TimePreparedDataWrapper<AnalyticsPreparedDataResult>();
            wrapper.setLogId(logId);
            wrapper.setCreatedTime(System.currentTimeMillis());
            logResult.addWrapper(wrapper);
            for (ComputationResults computationResults : resultsOverTime)
            {
                fillLogOverTimeCache(analyticsOverTime, wrapper, logComputationResults, computationResults);
            }
        }
        // The same ref object becomes both the last ref and the last full-update ref. Its time is
        // the execution time when that is positive, and its created time is set only when saving
        // is on.
        AnalyticsBridgeAnalyticsRef ref = createAnalyticsRef(logId);
        long time = logComputationResults.getExecutionTime();
        if (time > 0)
        {
            ref.setTime(time);
        }
        logResult.setLastFullUpdateRef(ref);
        logResult.setLastRef(ref);
        analyticsOverTime.putLogToBridgeResult(logId, logResult);
    }

    protected AnalyticsBridgeAnalyticsRef createAnalyticsRef(String logId)
    {
        AnalyticsBridgeAnalyticsRef ref = new AnalyticsBridgeAnalyticsRef();
        if (isSavingCacheResults())
        {
            ref.setCreatedTime(getAnalyticsCreatedTime(logId));
        }
        return ref;
    }

    /**
     * Modification time of the log's analytics directory, used to spot a dump built from older
     * analytics. It is -1 when the path is empty or the directory does not exist.
     */
    protected long getAnalyticsCreatedTime(String logId)
    {
        String analyticsDirectory = ZalmerioDataStoreManager.getInstance()
                .getAnalyticsDirectory("Log", logId);
        if (StringUtil.isNotEmpty(analyticsDirectory))
        {
            File f = new File(analyticsDirectory);
            if (f.exists())
            {
                return f.lastModified();
            }
        }
        return -1;
    }

    /**
     * Adds one computation result as a time slot of the wrapper. If the result's step equals this
     * bucket's step, its start time is used as it is. Otherwise the time is aligned to the
     * bucket's step. Either way, if the wrapper's last slot has the same time, the new data is
     * merged into it, so consecutive finer results that align to one coarser slot become one slot
     * instead of several.
     */
    protected void fillLogOverTimeCache(ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsOverTime,
                                        TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper,
                                        ComputationResults logComputationResults, ComputationResults computationResults)
    {
        AnalyticsPreparedDataResult dataResult = new AnalyticsPreparedDataResult();
        long time = computationResults.getStartTime();
        AnalyticsPreparedDataResult preparedLastDataResult = null;
        if (logComputationResults.getSteps() > 0 && logComputationResults.getSteps() == analyticsOverTime.getStep())
        {
            preparedLastDataResult = wrapper.getPreparedLastDataResult();
            if (preparedLastDataResult != null && preparedLastDataResult.getTime() != time)
            {
                preparedLastDataResult = null;
            }
        } else
        {
            if (cal == null)
            {
                cal = Calendar.getInstance();
            }
            time = DateUtil.getStartTimeByStep(time, analyticsOverTime.getStep(), cal);
            preparedLastDataResult = wrapper.getPreparedLastDataResult();
            if (preparedLastDataResult != null && preparedLastDataResult.getTime() != time)
            {
                preparedLastDataResult = null;
            }
        }
        dataResult.setTime(time);
        // Issues are collected only from LogComputationResults. The parent is passed on only when
        // it is also of that type; with a null parent, knowledge results lose their fallback
        // lookup by id.
        if (computationResults instanceof LogComputationResults)
        {
            LogComputationResults parentLogComputationResults = null;
            if (logComputationResults instanceof LogComputationResults)
            {
                parentLogComputationResults = (LogComputationResults) logComputationResults;
            }
            LogComputationResults logResults = (LogComputationResults) computationResults;
            ComputationResults[] membersResults = logResults.getMembersResults();
            if (membersResults != null)
            {
                for (ComputationResults membersResult : membersResults)
                {
                    fillLogOverTimeCacheIssues(dataResult, analyticsOverTime, wrapper, membersResult, parentLogComputationResults);
                }
            }
            // The issues are sorted before a merge, so each newly built slot is ordered.
            sortAnalyticsPreparedDataResult(dataResult);
        }
        if (preparedLastDataResult != null)
        {
            preparedLastDataResult.merge(dataResult);
        } else
        {
            wrapper.addPreparedDataResult(dataResult);
        }
    }

    /**
     * Sorts the slot's issues in place with the shared comparator; empty, single or null lists are
     * left untouched.
     */
    public void sortAnalyticsPreparedDataResult(AnalyticsPreparedDataResult dataResult)
    {
        List<AnalyticsIssuePreparedDataResult> preparedIssueDataResults = dataResult.getPreparedIssueDataResults();
        if (preparedIssueDataResults != null && preparedIssueDataResults.size() > 1)
        {
            Collections.sort(preparedIssueDataResults, AnalyticsIssuePreparedDataResultComparator);
        }
    }

    /**
     * Both key sets are checked against their clear periods before a fill or update starts.
     */
    protected void checkForClearCacheResult()
    {
        checkForClearKnoledgeCacheResult();
        checkForClearUsedCacheResult();
    }

    /**
     * Replaces the knowledge key set once the period has passed. The period defaults to 0, so the
     * set is replaced whenever at least one millisecond has elapsed since the last clear.
     * Knowledge keys are therefore reused only within the same millisecond unless a longer period
     * is configured.
     */
    protected void checkForClearKnoledgeCacheResult()
    {
        if ((reuseCacheInfo && knowledgeReuseCache && lastClearKnowledgeCachedInfo == -1)
                || (System.currentTimeMillis() - lastClearKnowledgeCachedInfo)
                > Configuration.getInstance().getPropertiesManager()
                .getPropertyAsLong("bridge.analyticsstream.reuseKnowledgeCacheInfo.clearPeriod", 0l))
        {
            lastClearKnowledgeCachedInfo = System.currentTimeMillis();
            knowledgeCachedInfo = ConcurrentHashMap.newKeySet();
        }
    }

    /**
     * Replaces the used-key set after the period elapses, by default one DateUtil.MINUTE. A call
     * inside that minute keeps the set, while a later call starts a new one. On the very first
     * call the -1 start guarantees a clear.
     */
    protected void checkForClearUsedCacheResult()
    {
        if ((reuseCacheInfo && lastClearUsedCachedInfo == -1)
                || (System.currentTimeMillis() - lastClearUsedCachedInfo)
                        > Configuration.getInstance().getPropertiesManager()
                        .getPropertyAsLong("bridge.analyticsstream.reuseCacheInfo.clearPeriod", DateUtil.MINUTE))
        {
            lastClearUsedCachedInfo = System.currentTimeMillis();
            usedCachedInfo = ConcurrentHashMap.newKeySet();
        }
    }

    /**
     * Turns one member result into an issue record of the slot. Null results and ignored types are
     * dropped. The info is interned by key: knowledge issues use the plain cache key, others a key
     * that also includes the name. When the key is already interned, the stored info is used and
     * the freshly computed risk and confidence are discarded, so the setters that follow change
     * the shared instance.
     */
    protected void fillLogOverTimeCacheIssues(AnalyticsPreparedDataResult dataResult,
                                              ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult> analyticsOverTime,
                                              TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper,
                                              ComputationResults membersResult, LogComputationResults logComputationResults)
    {
        if (membersResult == null)
        {
            return;
        }
        String type = membersResult.getType();
        if (ignoreTypes != null && type != null && ignoreTypes.contains(type))
        {
            return;
        }
        AnalyticsIssueInfoDataResult info = new AnalyticsIssueInfoDataResult(membersResult.getId(),
                membersResult.getName(), membersResult.getType());
        // The weight is narrowed to int to become the risk.
        info.setRisk((int) membersResult.getWeight());
        info.setConfidence(membersResult.getConfidenceLevel());
        boolean isKnowledge = "knowledge".equalsIgnoreCase(type);
        String key = isKnowledge ? info.getCacheKey() : info.getCacheKeyWithName();
        // Read before the key is marked below, so the first encounter of a key within a clear
        // period always derives its query.
        boolean usedKey = reuseCacheInfo && usedCachedInfo.contains(key);
        info = getCachedIssueInfo(info, key);
        AnalyticsIssuePreparedDataResult issueResult = new AnalyticsIssuePreparedDataResult(info);
        issueResult.setCount(membersResult.getTotal());
        if (isKnowledge)
        {
            fillKnowledgeCacheIssues(wrapper, membersResult, issueResult, info,
                    logComputationResults, usedKey, key);
        } else if (AnalyticsTypeHelper.isFilterFromAnyType(type))
        {
            fillFilterCacheIssues(wrapper, membersResult, issueResult, info, logComputationResults, usedKey, key);
        }
        // Marked after processing, so any later encounter can skip query derivation while the key
        // set lasts.
        if (reuseCacheInfo && !usedKey)
        {
            usedCachedInfo.add(key);
        }
        dataResult.addPreparedIssueDataResult(issueResult);
    }

    /**
     * Sets the confidence and derives a search query from the knowledge filters. It returns early
     * when knowledge reuse is on and the key has been seen both as used and as knowledge; the
     * interned info then already holds its query. The key is recorded before the filters are read.
     */
    protected void fillKnowledgeCacheIssues(TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper,
                                            ComputationResults membersResult,
                                            AnalyticsIssuePreparedDataResult issueResult,
                                            AnalyticsIssueInfoDataResult info,
                                            LogComputationResults logComputationResults,
                                            boolean usedKey, String key)
    {
        membersResult.getType();
        if (membersResult instanceof KnowledgeComputationResults)
        {
            KnowledgeComputationResults knowledgeResult = (KnowledgeComputationResults) membersResult;
            info.setConfidence(knowledgeResult.getConfidenceLevel());
            String id = membersResult.getId();
            if (knowledgeReuseCache && usedKey && knowledgeCachedInfo.contains(key))
            {
                return;
            }
            if (knowledgeReuseCache && reuseCacheInfo)
            {
                knowledgeCachedInfo.add(key);
            }

            // Filters may stay null after the fallback below; the helper then receives null to
            // build the query from.
            KnowledgeResultFilter[] filters = knowledgeResult.getFilters();

            // fall back to the filters of the matching member in the parent log results
            if (filters == null && logComputationResults != null && StringUtil.isNotEmpty(id))
            {
                ComputationResults memberById = logComputationResults.getMemberById(id);
                if (memberById instanceof KnowledgeComputationResults)
                {
                    KnowledgeComputationResults memberByIdKnowledge = (KnowledgeComputationResults) memberById;
                    filters = memberByIdKnowledge.getFilters();
                    // The parent's confidence is used only when this result reports a negative
                    // confidence.
                    if (knowledgeResult.getConfidenceLevel() < 0)
                    {
                        info.setConfidence(memberByIdKnowledge.getConfidenceLevel());
                    }
                }
            }
            String searchQuery = KnowledgeLogHelper.getSearchQueryForResult(filters);
            info.setQueryFilter(searchQuery);
        }
    }

    /**
     * Derives a filter issue's search query. Ids recognised as a filter type get a predefined
     * query from the helper. Any other id is looked up in the log's filter manager, preferring a
     * query filter over combined search terms. When the key was already used and filter reuse is
     * on, nothing is changed, because the interned info kept the first pass's query and
     * confidence.
     */
    protected void fillFilterCacheIssues(TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper,
                                         ComputationResults membersResult,
                                         AnalyticsIssuePreparedDataResult issueResult,
                                         AnalyticsIssueInfoDataResult info,
                                         LogComputationResults logComputationResults,
                                         boolean usedKey, String key)
    {
        membersResult.getType();
        String searchQuery = null;
        String id = membersResult.getId();
        boolean isPredefinedSearch = AnalyticsTypeHelper.idStartsWithAnyFilterType(id);
        if (filtersReuseCache && usedKey)
        {
            return;
        }

        if (isPredefinedSearch)
        {
            searchQuery = AnalyticsFilterHelper.getQuery(id, null);
        } else
        {
            // The browsing manager is opened with static data only. An exception while opening it
            // is ignored, and the query then stays null.
            LbmRequest lbmRequest = LogsManager.getInstance().getLoadOnlineLbmRequest();
            if (lbmRequest != null)
            {
                lbmRequest.setStaticDataOnly(true);
                LogBrowsingManager lbm = null;
                try
                {
                    lbm = SiteManagment.getInstance().getLogBrowserManager(wrapper.getLogId(), lbmRequest);
                } catch (Exception e)
                {

                }
                if (lbm != null)
                {
                    FilterManager fMgr = lbm.getFilterManager();
                    if (fMgr != null)
                    {
                        FilterCollection filterCollection = fMgr.getFilterCollectionById(id);
                        if (filterCollection != null)
                        {
                            // Works on the object returned by clone(), so the search-term changes
                            // below are made on that object rather than on the collection held by
                            // the filter manager.
                            FilterCollection fc = (FilterCollection) filterCollection.clone();
                            QueryFilter queryFilter = FilterHelper.createQueryFilter(fc.getFilters());
                            if (queryFilter != null)
                            {
                                searchQuery = queryFilter.getQuery();
                            } else
                            {
                                SearchTerm searchTerm = fc.getAllFilterTermsAsSearchTerms();
                                if (searchTerm != null)
                                {
                                    // Only term type 2 gets whole-word matching before conversion
                                    // with target 3.
                                    if (searchTerm.getTermType() == 2)
                                    {
                                        searchTerm.setMatchWholeWords(true);
                                    }
                                    searchTerm = SearchTermConverter.convertSearchTerm(searchTerm,
                                            3);
                                    searchQuery = SearchTermConverter.getFormattedTerm(searchTerm);
                                }
                            }
                        }
                    }
                    // Every manager opened here is disposed, whether or not a query was found.
                    lbm.dispose();
                }
            }
        }
        // Filter issues always end with confidence 10, even when no query could be derived.
        info.setConfidence(10);
        info.setQueryFilter(searchQuery);
    }

    /**
     * Handles cache updates pushed to the bridge. Analytics updates that carry computation results
     * are merged into every bucket. Updates with only log ids trigger a full refill of the logs
     * that pass the include and exclude rules. Maintenance updates go to the base class. Updates
     * of other types, and any update while disabled, are ignored.
     */
    public void dataUpdate(EnhancementsBridgeServiceUpdate updateInfo)
    {
        if (!enabled)
        {
            return;
        }
        if (updateInfo instanceof EnhancementsBridgeServiceAnalyticsUpdate)
        {
            EnhancementsBridgeServiceAnalyticsUpdate analyticsUpdate = (EnhancementsBridgeServiceAnalyticsUpdate) updateInfo;
            DashboardUpdateCacheQuery query = analyticsUpdate.getQuery();
            if (query != null)
            {
                ComputationResults computationResults = query.getComputationResults();
                if (computationResults != null)
                {
                    for (ServiceBridgeOverTime<AnalyticsBridgeLogResult, AnalyticsPreparedDataResult>
                            analyticsBridgeOverTime : overtimesCache)
                    {
                        updateLogCachResult(analyticsBridgeOverTime, computationResults);
                    }
                } else
                {
                    Set<String> members = new HashSet<String>();
                    members.addAll(query.getLogsIds());
                    // Log ids are filtered first, so an update that touches only excluded logs
                    // does nothing.
                    updateWithIncludeExcludeLogs(members);
                    if (members.isEmpty())
                    {
                        return;
                    }
                    try
                    {
                        if (printPerformance)
                        {
                            printPerformance("update full analytics computation results for log "
                                    + query.getLogsIds());
                        }
                        // A failed refill is logged and swallowed, so the caller is never notified
                        // of it.
                        fillCache(members);
                    } catch (Exception e)
                    {
                        log.error("Failed to update analytics stream service for logs ids " + query.getLogsIds(), e);
                    }
                }
            }
        } else if (updateInfo instanceof MaintenanceBridgeServiceUpdate)
        {
            updateMaintenance((MaintenanceBridgeServiceUpdate) updateInfo);
        }
    }

    /**
     * Merges one log's newer computation results into one bucket. An excluded log is ignored, and
     * a log with no entry is built from scratch. An existing entry is left alone when its
     * full-update ref is at least as recent as the results; for example, a full ref at 5000
     * ignores results executed at 4000 but takes ones at 6000 (check on by default). Otherwise the
     * last ref is moved forward and the new slots are merged onto the last wrapper.
     */
    protected void updateLogCachResult(ServiceBridgeOverTime<AnalyticsBridgeLogResult,
            AnalyticsPreparedDataResult> analyticsBridgeOverTime, ComputationResults logComputationResults)
    {
        String logId = logComputationResults.getId();
        if(isExcludedLog(logId)) {
            return;
        }
        checkForClearCacheResult();
        ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> logResult = analyticsBridgeOverTime.getLogBridgeResult(logId);
        if (logResult == null)
        {
            fillLogCache(analyticsBridgeOverTime, logComputationResults);
        } else
        {
            long time = logComputationResults.getExecutionTime();
            if (time > 0)
            {
                AnalyticsBridgeAnalyticsRef fullRef = (AnalyticsBridgeAnalyticsRef) logResult.getLastFullUpdateRef();
                if (fullRef != null && fullRef.getTime() >= time
                        && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.analyticsstream.analyticsUpdate.checkFullResultTime", true))
                {
                    if (printPerformance)
                    {
                        printPerformance("no update computation results for log " + logId
                                + " , timeFrame: " + analyticsBridgeOverTime.toShortString()
                                + " , analytics info -  read: "
                                + new Date(logComputationResults.getDataReadTime()) + " , execute: "
                                + new Date(logComputationResults.getExecutionTime()) + " , startTime: "
                                + new Date(logComputationResults.getStartTime()) + " , endTime: "
                                + new Date(logComputationResults.getEndTime()) + " , count: " + logComputationResults.getTotal()
                                + " , dataVolume: " + logComputationResults.getDataVolume()
                                + " , full ref execution time " + new Date(fullRef.getTime()));
                    }
                    return;
                }
            }
            ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> cloneLogResult = null;
            try
            {
                // Changes are made on a clone; the wrappers and a newer lastRef are copied back.
                cloneLogResult = logResult.clone();
            } catch (CloneNotSupportedException e)
            {
                log.error("Failed to clone AnalyticsBridgeLogResult on log " + logId);
                return;
            }
            // The ref is replaced when the time is positive and the current ref is missing, unset
            // (-1) or older. For example, a ref at 3000 moves to 4000 but stays put for 3000. Both
            // the clone and the original get the new ref.
            AnalyticsBridgeAnalyticsRef lastRef = (AnalyticsBridgeAnalyticsRef) cloneLogResult.getLastRef();
            if (time > 0 && (lastRef == null || lastRef.getTime() == -1 || time > lastRef.getTime()))
            {
                if (lastRef != null)
                {
                    try
                    {
                        // Working on a copy matters because fillLogCache stores one object as both
                        // last and full-update ref; setting the time on it directly would also
                        // move the full-update time. If cloning fails, that shared object is
                        // changed in place.
                        lastRef = lastRef.clone();
                    } catch (CloneNotSupportedException e)
                    {

                    }
                } else
                {
                    lastRef = createAnalyticsRef(logId);
                }
                lastRef.setTime(time);
                cloneLogResult.setLastRef(lastRef);
                logResult.setLastRef(lastRef);
            }

            TimePreparedDataWrapper<AnalyticsPreparedDataResult> wrapper = null;
            ComputationResults[] resultsOverTime = logComputationResults.getResultsOverTime();
            if (printPerformance)
            {
                printPerformance("update analytics computation results for log " + logId
                        + " , timeFrame: " + analyticsBridgeOverTime.toShortString()
                        + " , analytics info -  read: "
                        + new Date(logComputationResults.getDataReadTime()) + " , execute: "
                        + new Date(logComputationResults.getExecutionTime()) + " , startTime: "
                        + new Date(logComputationResults.getStartTime()) + " , endTime: "
                        + new Date(logComputationResults.getEndTime()) + " , count: " + logComputationResults.getTotal()
                        + " , dataVolume: " + logComputationResults.getDataVolume());
            }
            // Without over-time results only the ref changes. Otherwise the new slots are built in
            // a fresh wrapper, merged into the clone's last wrapper or appended, and the clone's
            // wrapper list is set on the original entry.
            if (resultsOverTime != null && resultsOverTime.length > 0)
            {
                wrapper = new TimePreparedDataWrapper<AnalyticsPreparedDataResult>();
                wrapper.setLogId(logId);
                wrapper.setCreatedTime(System.currentTimeMillis());
                for (ComputationResults computationResults : resultsOverTime)
                {
                    fillLogOverTimeCache(analyticsBridgeOverTime, wrapper, logComputationResults, computationResults);
                }
                List<TimePreparedDataWrapper<AnalyticsPreparedDataResult>> wrappers = cloneLogResult.getWrappers();
                if (wrappers != null && !wrappers.isEmpty())
                {
                    wrappers.get(wrappers.size() - 1).merge(wrapper);
                } else
                {
                    cloneLogResult.addWrapper(wrapper);
                }
                logResult.setWrappers(cloneLogResult.getWrappers());
            }
        }
    }

    /**
     * Interns issue info: the first info seen for a key is stored and returned, and later callers
     * get that stored instance instead of their own. A null key falls back to the info's plain
     * cache key.
     */
    protected AnalyticsIssueInfoDataResult getCachedIssueInfo(AnalyticsIssueInfoDataResult info, String key)
    {
        if (key == null)
        {
            key = info.getCacheKey();
        }
        AnalyticsIssueInfoDataResult analyticsIssueInfoDataResult = cacheIssuesInfo.get(key);
        if (analyticsIssueInfoDataResult == null)
        {
            cacheIssuesInfo.put(key, info);
        } else
        {
            info = analyticsIssueInfoDataResult;
        }
        return info;
    }

    /**
     * When the last ref carries a positive execution time, the result is checked against the data
     * using that time; otherwise the base check decides.
     */
    protected boolean verifyLogResult(TimeServiceBridgeRequest request,
                                      BridgeTimeFrame timeFrame, String logId, ServiceTimeBridgeLogResult<AnalyticsPreparedDataResult> logResult)
    {
        Object lastRef = logResult.getLastRef();
        if (lastRef instanceof AnalyticsBridgeAnalyticsRef)
        {
            long time = ((AnalyticsBridgeAnalyticsRef) lastRef).getTime();
            if (time > 0)
            {
                return verifyLastExecutionAgainstData(request, timeFrame, logId, logResult, time);
            }
        }
        return super.verifyLogResult(request, timeFrame, logId, logResult);
    }
}
