/*
 * Builds the shredder's configuration repository and keeps it up to date. init reads feature
 * flags, fills a fresh ShredderConfgurationRepository through one builder per monitor, gadget
 * request and de-duplicated cached search, then merges flow infos that have matching query sets
 * and attaches a QueryOptimizer to each log's flow info. Builders share a
 * ShredderOptimizationCache that exists only while init runs. init records modification timestamps
 * of modules, apps and monitors. checkForReset compares those timestamps and the ignore-query
 * properties with current values so the caller can tell when to run init again, and
 * checkForChanged rereads the flags before that rebuild.
 */
package zalmerio.eye.shredder.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.config.PropertyManager;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.ModuleMemberChecker;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SearchHistoryManager;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.shredder.conf.builder.ShredderQueryInfoBuilder;
import zalmerio.eye.shredder.conf.builder.ShredderQueryInfoGadgetsBuilder;
import zalmerio.eye.shredder.conf.builder.ShredderQueryInfoGlobalCacheBuilder;
import zalmerio.eye.shredder.conf.builder.ShredderQueryInfoMonitorBuilder;
import zalmerio.eye.shredder.conf.cache.ShredderOptimizationCache;
import zalmerio.eye.shredder.conf.common.ShredderConfgurationRepository;
import zalmerio.eye.shredder.conf.query.ShredderQueryFlowInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryInfo;
import zalmerio.eye.shredder.conf.query.ShredderQueryLogFlowInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQueryLogInfo;
import zalmerio.eye.shredder.conf.query.simple.ShredderQuerySearchInfo;
import zalmerio.eye.shredder.impl.filter.ShredderFilterManager;
import zalmerio.eye.shredder.impl.optimize.GetQueryOptimizerForLbmRequest;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizer;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerFactory;
import zalmerio.eye.shredder.impl.optimize.QueryOptimizerUtil;
import zalmerio.eye.shredder.impl.optimize.cache.GetCachedQueryOptimizerRequest;
import zalmerio.eye.shredder.impl.optimize.cache.QueriesRecordMaskWrapper;
import zalmerio.eye.shredder.impl.optimize.cache.QueryOptimizerCache;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.verifiers.SearchVerifier;
import zalmerio.eye.verifiers.Verifier;
import zalmerio.eye.verifiers.VerifierManager;

/**
 * The flags and ignore strings are read from properties when the instance is built.
 * checkForChanged and buildConfigurationRepository refresh them later. The repository and
 * timestamps stay as the last init left them.
 */
public class ShredderConfigurationManager {
    protected Logger log = Logger.getLogger(getClass());


    /**
     * Replaced as a whole by buildConfigurationRepository. Every builder created during init
     * writes into the instance held here at that time.
     */
    protected ShredderConfgurationRepository confgurationRepository;
    /**
     * Non-null only inside init, and only when cache optimization is enabled. The finally block in
     * init clears it and sets it back to null, so builders and newMergeFlows see it only during
     * one init pass.
     */
    protected ShredderOptimizationCache cache = null;
    /**
     * Agent mode forces this off whatever the property says. When it is false, init and
     * checkForReset return at once.
     */
    protected boolean isEnabled = !Configuration.getInstance().isAgentMode() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.enabled", true);
    protected boolean isMonitorsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.monitors.enabled", true);
    protected boolean isGadgetsEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.gadgets.enabled", true);
    protected boolean isGlobalCacheEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.globalCache.enabled", true);

    protected boolean isQueryOptimizerEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.enabled", true);


    protected boolean isCacheOptimizationEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.cacheOptimization.enabled", true);

    /**
     * The older merge runs only when this is true and the newer merge flag is false. See the end
     * of init.
     */
    protected boolean isFlowInfoMergeEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.flowInfoMergeEnabled.enabled", false);

    protected boolean isNewFlowInfoMergeEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.newFlowInfoMergeEnabled.enabled", true);

    /**
     * Holds -1 until an init pass completes. checkForReset measures the minimum update interval
     * from this value, so -1 makes the first interval check pass at once.
     */
    protected long lastFullUpdateConfiguration = -1;
    /**
     * The three timestamps below stay at -1 while not recorded. checkForReset skips a comparison
     * whose stored value is not positive, so a source that init never read cannot trigger a reset.
     */
    protected long lastAppsModified = -1;
    protected long lastMonitorsModified = -1;
    protected long lastModulesModified = -1;

    /**
     * Stage timing uses all three debug points. initStart is the base time, lastKnownPoint is the
     * elapsed time at the end of the last stage, and lastTempKnownPoint is the elapsed time within
     * the current stage. See performancePrint.
     */
    protected long initStartTimeForDebugPrint = -1;
    protected long lastKnownPointForDebugPrint = 0;
    protected long lastTempKnownPointForDebugPrint = 0;
    protected boolean debugTimersPrintToConsole = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.debugTimer.printDebugToConsole", false);
    protected boolean debugTimerPrintToLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.debugTimer.printDebugToLog", false);

    protected boolean debugTimerPrint = debugTimersPrintToConsole || debugTimerPrintToLog;

    protected boolean debugPrintToConsole = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.printDebugToConsole", false);
    protected boolean debugPrintToLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.printDebugToLog", false);
    protected boolean debugPrint = debugPrintToConsole || debugPrintToLog;

    /**
     * These hold the values used for the last repository build. checkForReset compares them with
     * the live properties to detect a changed ignore list.
     */
    protected String queriesToIgnoreMonitor = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.queriesToIgnore.monitor", "");
    protected String queriesToIgnore = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.queriesToIgnore", "");


    /**
     * Builds the repository from scratch. Exceptions thrown outside the init* helpers propagate to
     * the caller after the cache is released, and in that case lastFullUpdateConfiguration is not
     * advanced.
     */
    public void init() {
        if (!isEnabled) {
            return;
        }
        // On a cluster, nodes that are neither master nor processor skip loading unless the
        // property is set to false. The property defaults to true.
        if (Configuration.getInstance().isCluster()
                && !Configuration.getInstance().isAllowedMasterOrProcessor()
                && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.loadOnlyForMasterAndProcessor", true)) {
            return;

        }

        try {
            // The cache must exist before any builder is created, because each builder receives
            // the current value of the field through setCache.
            if (isCacheOptimizationEnabled()) {
                cache = new ShredderOptimizationCache();
            }

            if (debugPrint || debugTimerPrint) {
                initStartTimeForDebugPrint = System.currentTimeMillis();
            }
            // The module timestamp is captured here so that checkForReset can later detect a newer
            // module change.
            ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
            moduleMemberChecker.update();
            lastModulesModified = moduleMemberChecker.getLastMemberModified();
            performancePrint("updating module members");

            // The repository must be built before the init* steps, because each builder is handed
            // confgurationRepository when it is created.
            buildConfigurationRepository();
            performancePrint("updating building configuration repository");

            if (isMonitorsEnabled()) {
                initMonitors();
                performancePrint("initializing monitors");
            }

            if (isGadgetsEnabled()) {
                initGadgets();
                performancePrint("initializing gadgets");
            }
            if (isGlobalCacheEnabled()) {
                initGlobalCache();
                performancePrint("initializing global cache");

            }
            // The newer merge depends on the entries the builders added to the cache, so it runs
            // after all of them. It also runs before the query optimizer, so the optimizers are
            // built from the merged flows.
            if (isNewFlowInfoMergeEnabled()) {
                newMergeFlows();
                performancePrint("merging flows");

            }
            if (isQueryOptimizerEnabled()) {
                initQueryOptimizer();
                performancePrint("initializing Query Optimizer");
            }

            // The older merge is a fallback that runs after the optimizers are attached, and only
            // when the newer merge is switched off.
            if (!isNewFlowInfoMergeEnabled() && isFlowInfoMergeEnabled()) {
                mergeFlows();
                performancePrint("merging flows");

            }

            performancePrintTimeFromStart("all init flow");

            // Set only when every stage above returned normally. It starts the minimum interval
            // that checkForReset waits.
            lastFullUpdateConfiguration = System.currentTimeMillis();
        } finally {
            // This runs even when a stage throws, so no builder state lingers in the cache between
            // init passes.
            if (cache != null) {
                cache.clear(); //free memory for garbage collector memory
                cache = null;
            }
        }
    }

    /**
     * Goes through every log the builders recorded in the cache. Logs whose combined query keys
     * and search keys form an equal QueriesRecordMaskWrapper together with their log browsing
     * manager share one flow info. The first such log gets its flow info built, and each later log
     * receives a clone with its own ShredderQueryLogInfo as the current query info.
     */
    private void newMergeFlows() {
        // the merge relies on the optimization cache, which exists only when cache optimization is enabled
        if (cache == null) {
            return;
        }
        HashMap<String, ShredderQueryLogFlowInfo> logsToFlowsInfos = confgurationRepository.getLogsToFlowsInfos();

        Map<QueriesRecordMaskWrapper, ShredderQueryLogFlowInfo> wrapperToQueryLogInfoTempCache = new HashMap<>();
        Map<String, ShredderOptimizationCache.KeyToShredderQueryFlowInfo> logToKeyToQueryInfo = cache.getLogToKeyToQueryInfo();

        for (Map.Entry<String, ShredderOptimizationCache.KeyToShredderQueryFlowInfo> logIdToShredderQueryFlowInfoEntry : logToKeyToQueryInfo.entrySet()) {
            String logId = logIdToShredderQueryFlowInfoEntry.getKey();
            ShredderOptimizationCache.KeyToShredderQueryFlowInfo keyToShredderQueryFlowInfo = logIdToShredderQueryFlowInfoEntry.getValue();
            Map<String, ShredderOptimizationCache.ShredderQueryFlowInfoCacheWrapper> keyToQueryFlowInfo = keyToShredderQueryFlowInfo.getKeyToQueryFlowInfo();

            LogBrowsingManager lbm = QueryOptimizerUtil.getLbm(logId);

            // The set is copied before the search keys are added, so the cache's own key set is
            // not modified.
            Set<String> queries = new HashSet<>(keyToQueryFlowInfo.keySet());
            queries.addAll(keyToShredderQueryFlowInfo.getSearchKeys());
            QueriesRecordMaskWrapper recordMaskWrapper = new QueriesRecordMaskWrapper(queries, lbm);
            ShredderQueryLogFlowInfo shredderQueryLogFlowInfo = wrapperToQueryLogInfoTempCache.get(recordMaskWrapper);
            // A cached match means an equal query set has already been handled for another log.
            // The clone replaces this log's entry, and continue skips the build below. If cloning
            // fails, the code falls through and builds normally.
            if (shredderQueryLogFlowInfo != null) {
                try {
                    ShredderQueryLogFlowInfo clone = (ShredderQueryLogFlowInfo) shredderQueryLogFlowInfo.clone();
                    clone.setCurrentQueryInfo(new ShredderQueryLogInfo(logId));
                    logsToFlowsInfos.put(logId, clone);
                    continue;
                } catch (Exception e) {
                    log.error("cloning failed", e);
                }
            }

            ShredderQueryLogFlowInfo current = logsToFlowsInfos.get(logId);
            // Existing repository entries are kept as they are. Only logs with no flow info yet
            // are filled from the cached builder and info pairs.
            if (current == null) {
                for (Map.Entry<String, ShredderOptimizationCache.ShredderQueryFlowInfoCacheWrapper> entry : keyToQueryFlowInfo.entrySet()) {
                    String key = entry.getKey();
                    ShredderOptimizationCache.ShredderQueryFlowInfoCacheWrapper wrapper = entry.getValue();
                    ShredderQueryInfoBuilder builder = wrapper.getBuilder();
                    if (builder != null) {
                        List<ShredderQueryFlowInfo> infos = wrapper.getInfos();
                        for (ShredderQueryFlowInfo info : infos) {
                            try {
                                builder.addLogFlowInfo(info, logId, key);
                            } catch (Exception e) {
                                log.error("cloning failed", e);

                            }
                        }
                    }
                }
            }
            // The map is read again because addLogFlowInfo may have created the entry. Only a log
            // that ends up with a flow info becomes a template for later logs.
            current = logsToFlowsInfos.get(logId);
            if (current != null) {
                wrapperToQueryLogInfoTempCache.put(recordMaskWrapper, current);
            }
        }
    }


    private void performancePrint(String message) {
        performancePrint(message, false);
    }

    /**
     * Prints the total time since init started. Like the stage prints, it appears only when timer
     * debugging is on.
     */
    private void performancePrintTimeFromStart(String message) {
        print("finished " + message + " after " + (System.currentTimeMillis() - initStartTimeForDebugPrint), debugTimerPrint);

    }

    /**
     * Subtracts the accumulated points from the elapsed time since initStart to get the duration
     * of the step just finished. Example for a stage: initStart 1000, point 0, clock 1300 gives
     * 300 and moves the point to 300. At clock 1450 the next stage gives 1450-300-1000=150, and
     * the point becomes 450. An internal step subtracts the stage point and the temp point, giving
     * the time within the current stage.
     */
    private void performancePrint(String message, boolean useTempLastKnownPoint) {
        if (debugTimerPrint) {

            long timePassed = 0;
            if (useTempLastKnownPoint) {
                timePassed = (System.currentTimeMillis() - lastTempKnownPointForDebugPrint) - lastKnownPointForDebugPrint - initStartTimeForDebugPrint;
            } else {
                timePassed = (System.currentTimeMillis() - lastKnownPointForDebugPrint) - initStartTimeForDebugPrint;
            }


            print((useTempLastKnownPoint ? "[INTERNAL] " : "[STAGE] ") + message + " it took  " + timePassed + (useTempLastKnownPoint ? " relative to current flow" : ""), debugTimerPrint);
            if (useTempLastKnownPoint) {
                lastTempKnownPointForDebugPrint = lastTempKnownPointForDebugPrint + timePassed;
            } else {
                lastKnownPointForDebugPrint = lastKnownPointForDebugPrint + timePassed;
            }


        }
    }

    /**
     * The older merge works only from the repository. Each log's source keys, together with its
     * log browsing manager, form a wrapper. The first log seen for a wrapper is kept as a
     * template, and each later log with an equal wrapper is replaced by a clone of that template
     * that keeps the later log's own current query info.
     */
    private void mergeFlows() {
        HashMap<String, ShredderQueryLogFlowInfo> logsToFlowsInfos = confgurationRepository.getLogsToFlowsInfos();

        Map<QueriesRecordMaskWrapper, ShredderQueryLogFlowInfo> wrapperToQueryLogInfoTempCache = new HashMap<>();
        Set<String> logIds = logsToFlowsInfos.keySet();
        // Putting values for keys that already exist does not change the map's structure, so
        // replacing entries while iterating the key set does not break the iteration.
        for (String logId : logIds) {
            ShredderQueryLogFlowInfo current = logsToFlowsInfos.get(logId);
            LogBrowsingManager lbm = QueryOptimizerUtil.getLbm(logId);
            QueriesRecordMaskWrapper wrapper = new QueriesRecordMaskWrapper(current.getSourcesToInfos().keySet(), lbm);
            ShredderQueryLogFlowInfo shredderQueryLogFlowInfoFromCache = wrapperToQueryLogInfoTempCache.get(wrapper);
            if (shredderQueryLogFlowInfoFromCache == null) {
                wrapperToQueryLogInfoTempCache.put(wrapper, current);
            } else {
                try {
                    ShredderQueryLogFlowInfo clone = (ShredderQueryLogFlowInfo) shredderQueryLogFlowInfoFromCache.clone();
                    clone.setCurrentQueryInfo(current.getCurrentQueryInfo());
                    logsToFlowsInfos.put(logId, clone);
                } catch (Throwable e) {
                    log.error("failed to clone object", e);
                }
            }
        }
        // The template map is local, so clearing it only releases the references sooner.
        wrapperToQueryLogInfoTempCache.clear();
    }

    /**
     * Creates one builder per SearchVerifier. Monitors of other types are not shredded. The
     * Throwable catch means a failure stops the remaining monitors but lets init continue with the
     * other stages.
     */
    protected void initMonitors() {

        try {

            VerifierManager mgr = VerifierManager.getInstance();
            // Recorded before the monitors are read, so a change made during the build still shows
            // as newer to checkForReset.
            lastMonitorsModified = mgr.getLastVerifierModified();
            Verifier[] monitors = mgr.getAllVerifiers();
            if (monitors != null) {
                boolean includeSuspended = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.monitors.includeSuspended", true);
                for (Verifier monitor : monitors) {

                    if (monitor instanceof SearchVerifier) {
                        SearchVerifier searchMonitor = (SearchVerifier) monitor;
                        XpoScheduledOperation schedOp = searchMonitor.getSchedOp();
                        // When suspended monitors are excluded, a monitor is still kept if it has
                        // no scheduled operation, or if its operation is not suspended.
                        if (includeSuspended || schedOp == null || (!schedOp.isSuspended())) {
                            ShredderQueryInfoMonitorBuilder builder = new ShredderQueryInfoMonitorBuilder();
                            builder.setRepository(confgurationRepository);
                            builder.setCache(cache);
                            builder.setSearchMonitor(searchMonitor);
                            buildShederQueryInfo(builder);
                        }
                    }

                }
            }
        } catch (Throwable e) {
            log.error("Failed to init monitors", e);
        }

    }

    /**
     * Creates one gadgets builder per portal gadget request. It resets the temp debug point so the
     * internal timings are measured from the start of this stage.
     */
    protected void initGadgets() {

        try {
            lastTempKnownPointForDebugPrint = 0;
            performancePrint("start gadgets", true);
            lastAppsModified = AppsManager.getInstance().getLastAppsDeployFileUpdateTime();

            List<WidgetDataHandlerRequest> widgetDataHandlerRequests = WidgetsDataHelper.getAllPortalGadgetsRequestsConfigurations(true, false, true);
            performancePrint("finished getting widget data handler requests", true);

            if (widgetDataHandlerRequests != null) {

                for (WidgetDataHandlerRequest widgetDataHandlerRequest : widgetDataHandlerRequests) {
                    ShredderQueryInfoGadgetsBuilder builder = new ShredderQueryInfoGadgetsBuilder();
                    builder.setRepository(confgurationRepository);
                    builder.setCache(cache);
                    builder.setWidgetDataHandlerRequest(widgetDataHandlerRequest);
                    buildShederQueryInfo(builder);
                }
            }
            performancePrint("finished building shredder query infos", true);
        } catch (Throwable e) {
            log.error("Failed to init monitors", e);
        }

    }

    /**
     * Gathers search requests from cache search monitors, then saved searches, then gadget
     * handlers. It de-duplicates them by cache key plus user name and creates one global cache
     * builder per request left in the list. Because of the source order, a monitor request wins a
     * tie against a saved search or gadget with the same key and step.
     */
    protected void initGlobalCache() {

        try {
            lastTempKnownPointForDebugPrint = 0;
            performancePrint("start global cache", true);

            // The app timestamp is normally captured by initGadgets. When gadgets are disabled, it
            // is captured here so checkForReset can still see app deployments.
            if (!isGadgetsEnabled()) {
                lastAppsModified = AppsManager.getInstance().getLastAppsDeployFileUpdateTime();
            }

            HashMap<String, SearchDataRequest> mapKeys = new HashMap<>();
            List<SearchDataRequest> searchCacheRequests = new ArrayList<SearchDataRequest>();

            List<SearchDataRequest> monitorsSearchList = VerifierManager.getInstance().getAllCacheSearchMonitorsRequest();
            if (monitorsSearchList != null && !monitorsSearchList.isEmpty()) {
                SearchDataRequest searchRequest;
                String key;
                SearchDataRequest prevRequest;
                for (int i = 0; i < monitorsSearchList.size(); i++) {
                    searchRequest = monitorsSearchList.get(i);
                    searchRequest.updateComplexQuery(); //implicit update of cache key
                    key = searchRequest.getCacheKey();
                    // The user name is appended so that equal queries run for different users are
                    // not merged into one cached request.
                    if (searchRequest.getUserContext() != null) {
                        key = key + "*;*user=" + searchRequest.getUserContext().getUserName();
                    }
                    prevRequest = mapKeys.get(key);
                    // A request is compared with the one first stored in mapKeys for its key. It
                    // takes that one's place in the list only when its step is strictly smaller.
                    // Example: a stored step of 300 and a new step of 60 puts the 60 request in
                    // the list, while equal steps keep the stored one.
                    if (prevRequest != null) {
                        //take request with the shortest timeframe
                        if (prevRequest.getStep() > searchRequest.getStep()) {
                            searchCacheRequests.remove(prevRequest);
                            searchCacheRequests.add(searchRequest);
                        }
                        //otherwise keep the previous one
                    } else {
                        mapKeys.put(key, searchRequest);
                        searchCacheRequests.add(searchRequest);
                    }
                }
            }
            performancePrint("finished monitor queries ", true);

            List<SearchDataRequest> savedSearchList = SearchHistoryManager.getInstance().getAllSavedSearchAsDataRequest();
            if (savedSearchList != null && !savedSearchList.isEmpty()) {
                SearchDataRequest searchRequest;
                String key;
                SearchDataRequest prevRequest;
                for (int i = 0; i < savedSearchList.size(); i++) {
                    searchRequest = savedSearchList.get(i);
                    searchRequest.updateComplexQuery(); //implicit update of cache key
                    key = searchRequest.getCacheKey();
                    if (searchRequest.getUserContext() != null) {
                        key = key + "*;*user=" + searchRequest.getUserContext().getUserName();
                    }
                    prevRequest = mapKeys.get(key);

                    if (prevRequest != null) {
                        //take request with the shortest timeframe
                        if (prevRequest.getStep() > searchRequest.getStep()) {
                            searchCacheRequests.remove(prevRequest);
                            searchCacheRequests.add(searchRequest);
                        }
                        //otherwise keep the previous one
                    } else {
                        mapKeys.put(key, searchRequest);
                        searchCacheRequests.add(searchRequest);
                    }
                }
            }

            performancePrint("saved search queries ", true);

            List widgetDataHandlerRequests = WidgetsDataHelper.getAllPortalGadgetsRequests(true, false, true, true, true);

            if (widgetDataHandlerRequests != null) {
                SearchDataRequest searchRequest;
                WidgetDataHandlerRequest widgetDataHandlerRequest;
                WidgetDataHandler widgetDataHandler;
                String key;
                SearchDataRequest prevRequest;
                for (int i = 0; i < widgetDataHandlerRequests.size(); i++) {

                    widgetDataHandlerRequest = (WidgetDataHandlerRequest) widgetDataHandlerRequests.get(i);
                    // The handler is looked up by its handler key, or by the gadget type when the
                    // request has no handler key. Requests with no handler, or whose handler
                    // returns no search request, are skipped.
                    widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey() == null ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());
                    if (widgetDataHandler != null) {
                        searchRequest = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);
                        if (searchRequest != null) {

                            searchRequest.updateComplexQuery(); //implicit update cache key
                            key = searchRequest.getCacheKey();
                            if (searchRequest.getUserContext() != null) {
                                key = key + "*;*user=" + searchRequest.getUserContext().getUserName();
                            }

                            prevRequest = mapKeys.get(key);
                            if (prevRequest != null) {
                                //take request with the shortest timeframe
                                if (prevRequest.getStep() > searchRequest.getStep()) {
                                    searchCacheRequests.remove(prevRequest);
                                    searchCacheRequests.add(searchRequest);
                                }
                                //otherwise keep the previous one
                            } else {
                                mapKeys.put(key, searchRequest);
                                searchCacheRequests.add(searchRequest);
                            }

                        }
                    }
                }

            }
            performancePrint("widget data handlers  ", true);

            if (searchCacheRequests != null) {


                for (SearchDataRequest searchDataRequest : searchCacheRequests) {
                    ShredderQueryInfoGlobalCacheBuilder builder = new ShredderQueryInfoGlobalCacheBuilder();
                    builder.setRepository(confgurationRepository);
                    builder.setCache(cache);
                    builder.setSearchDataRequest(searchDataRequest);
                    buildShederQueryInfo(builder);
                }
            }
            performancePrint("finished building", true);
        } catch (Throwable e) {
            log.error("Failed to init monitors", e);
        }

    }

    /**
     * Attaches a QueryOptimizer to every log's flow info. The first pass collects, for each log
     * id, the search queries of the flow's next steps. The second pass either fetches an optimizer
     * per log from QueryOptimizerCache, or splits one shared optimizer into per-log clones. The
     * casts assume each current query info is a ShredderQueryLogInfo and each next one is a
     * ShredderQuerySearchInfo.
     */
    protected void initQueryOptimizer() {
        QueryOptimizerCache queryOptimizerCache = QueryOptimizerCache.getInstance();

        try {
            print("Starting to load query optimizer", debugPrint);
            long start = System.currentTimeMillis();
            HashMap<String, ShredderQueryLogFlowInfo> logsToFlowsInfos = confgurationRepository.getLogsToFlowsInfos();
            Map<String, Collection<String>> logIdVsQueries = new HashMap<>();
            Collection<ShredderQueryLogFlowInfo> logFlowInfos = logsToFlowsInfos.values();
            for (ShredderQueryLogFlowInfo logFlowInfo : logFlowInfos) {
                ShredderQueryInfo currentQueryInfo = logFlowInfo.getCurrentQueryInfo();
                ShredderQueryLogInfo currentShredderQueryLogInfo = (ShredderQueryLogInfo) currentQueryInfo;
                String logId = currentShredderQueryLogInfo.getLogId();
                // Every log gets a set, even one with no next flows, so the lookup in the second
                // pass never returns null for a log seen here.
                logIdVsQueries.putIfAbsent(logId, new HashSet<>());
                List<ShredderQueryFlowInfo> nextQueryFlowInfoList = logFlowInfo.getNextQueryFlowInfoList();
                for (ShredderQueryFlowInfo nextQueryFlowInfo : nextQueryFlowInfoList) {
                    ShredderQueryInfo nextQueryInfo = nextQueryFlowInfo.getCurrentQueryInfo();
                    ShredderQuerySearchInfo nextQuerySearchInfo = (ShredderQuerySearchInfo) nextQueryInfo;
                    // The query string is routed through the cache's getCachedString before it is
                    // stored in the log's set.
                    String searchQuery = queryOptimizerCache.getCachedString(nextQuerySearchInfo.getSearchQuery());
                    logIdVsQueries.get(logId).add(searchQuery);
                }
            }

            print("Finished building flow info tree with " + logFlowInfos.size() + " flows in " + (System.currentTimeMillis() - start) + " milliseconds", debugPrint);


            int i = 0;
            start = System.currentTimeMillis();
            boolean shouldCreateOptimizerPerLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.shouldCreateOptimizerPerLog", true);
            if (shouldCreateOptimizerPerLog) {
                // One request object is reused for every log, so its log id and queries are
                // overwritten on each iteration before the cache lookup.
                GetCachedQueryOptimizerRequest getCachedQueryOptimizerRequest = new GetCachedQueryOptimizerRequest(null, null);
                long createQueryOptimizerTime = 0;
                for (ShredderQueryLogFlowInfo logFlowInfo : logFlowInfos) {
                    ShredderQueryInfo currentQueryInfo = logFlowInfo.getCurrentQueryInfo();
                    ShredderQueryLogInfo currentShredderQueryLogInfo = (ShredderQueryLogInfo) currentQueryInfo;
                    String logId = currentShredderQueryLogInfo.getLogId();
                    if (debugPrint) {
                        createQueryOptimizerTime = System.currentTimeMillis();
                    }

                    Collection<String> queries = logIdVsQueries.get(logId);
                    getCachedQueryOptimizerRequest.setLogId(logId);
                    getCachedQueryOptimizerRequest.setQueries(queries);
                    QueryOptimizer queryOptimizer = queryOptimizerCache.getCachedQueryOptimizer(getCachedQueryOptimizerRequest);


                    currentShredderQueryLogInfo.setQueryOptimizer(queryOptimizer);
                    // The timing covers only the cache lookup for this log. It is printed together
                    // with the running total on every 500th log, for example after logs 500 and
                    // 1000.
                    if (debugPrint) {
                        createQueryOptimizerTime = System.currentTimeMillis() - createQueryOptimizerTime;
                        i++;
                        if (i % 500 == 0) {
                            print("Create query optimizer with " + queries.size() + " queries in " + createQueryOptimizerTime + " milliseconds", debugPrint);
                            print("Finished creating query optimizers for " + i + " logs in " + (System.currentTimeMillis() - start) + " milliseconds", debugPrint);
                        }
                    }
                }
            } else {
                // In this mode, one optimizer receives the queries of all logs. A clone limited to
                // each log is then requested from it, so logs do not share mutable optimizer
                // state.
                QueryOptimizer baseOptimizer = QueryOptimizerFactory.getNewQueryOptimizer();
                logIdVsQueries.values().forEach(baseOptimizer::addQueries);
                GetQueryOptimizerForLbmRequest getQueryOptimizerForLbmRequest = new GetQueryOptimizerForLbmRequest();
                for (ShredderQueryLogFlowInfo logFlowInfo : logFlowInfos) {
                    ShredderQueryInfo currentQueryInfo = logFlowInfo.getCurrentQueryInfo();
                    ShredderQueryLogInfo currentShredderQueryLogInfo = (ShredderQueryLogInfo) currentQueryInfo;
                    String logId = currentShredderQueryLogInfo.getLogId();
                    getQueryOptimizerForLbmRequest.setShouldClone(true);
                    getQueryOptimizerForLbmRequest.setLbmId(logId);
                    QueryOptimizer queryOptimizerForLbm = baseOptimizer.getQueryOptimizerForLbm(getQueryOptimizerForLbmRequest);
                    currentShredderQueryLogInfo.setQueryOptimizer(queryOptimizerForLbm);
                }

            }

            print("Finished loading shredder query optimizer in " + (System.currentTimeMillis() - start) + " milliseconds", debugPrint);

        } catch (Throwable t) {
            log.error("Failed to init query optimizers", t);
        } finally {

            // The cache is cleared even after a failure, and errors from clearing are swallowed so
            // they cannot hide the original outcome.
            try {
                queryOptimizerCache.clearCache();
            } catch (Throwable e) {
                // ignore
            }

        }
    }

    /**
     * The message is skipped unless its own flag is set. Once allowed, it goes to every
     * destination enabled by either the query-optimizer or the timer debug properties, so console
     * and audit output are shared by both kinds of message.
     */
    private void print(String s, boolean toPrint) {
        if (!toPrint) {
            return;
        }

        if (debugPrintToConsole || debugTimersPrintToConsole) {
            System.out.println(s);
        }
        if (debugPrintToLog || debugTimerPrintToLog) {
            AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "shredder", "Shredder conf performance", s));
        }
    }

    /**
     * Null builders are ignored. Subclasses can override this to change how each builder is run.
     */
    protected void buildShederQueryInfo(ShredderQueryInfoBuilder builder) {
        if (builder != null) {
            builder.build();
        }

    }


    /**
     * Rereads the ignore-query properties into the fields first. buildIgnoreQueries reads those
     * fields, and checkForReset compares against them. The new repository is published only after
     * all four filters are set.
     */
    protected void buildConfigurationRepository() {
        queriesToIgnoreMonitor = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.queriesToIgnore.monitor", "");
        queriesToIgnore = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.queriesToIgnore", "");
        ShredderConfgurationRepository rep = new ShredderConfgurationRepository();
        rep.setIgnoreMonitorSources(buildIgnoreSources(true));
        rep.setIgnoreSources(buildIgnoreSources(false));

        rep.setFilterManagerMonitorQueries(buildIgnoreQueries(true));
        rep.setFilterManagerQueries(buildIgnoreQueries(false));

        confgurationRepository = rep;
    }

    /**
     * Merges two ignore lists: the global search one and the shredder-specific one. For monitors,
     * each list first reads the .monitor variant of its property and falls back to the general
     * property when that is empty. It returns null when neither list yields a set, and otherwise
     * the shredder set alone or the union of both.
     */
    protected HashSet<String> buildIgnoreSources(boolean isMonitor) {
        String logsToIgnoreInGlobalSearch = isMonitor ? Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.search.logsToIgnoreInGlobalSearch.monitor", "") : null;

        if (StringUtil.isEmpty(logsToIgnoreInGlobalSearch)) {
            logsToIgnoreInGlobalSearch = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.search.logsToIgnoreInGlobalSearch", "");
        }
        HashSet<String> ignoreSourcesGlobal = buildIgnoreSources(logsToIgnoreInGlobalSearch);

        logsToIgnoreInGlobalSearch = isMonitor ? Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.logsToIgnore.monitor", "") : null;
        if (StringUtil.isEmpty(logsToIgnoreInGlobalSearch)) {
            logsToIgnoreInGlobalSearch = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.logsToIgnore", "");
        }
        HashSet<String> ignoreSourcesShredder = buildIgnoreSources(logsToIgnoreInGlobalSearch);

        if (ignoreSourcesShredder != null) {
            if (ignoreSourcesGlobal == null) {
                return ignoreSourcesShredder;
            }
            // The global set is built freshly in this call, so adding the shredder sources to it
            // changes no shared state.
            ignoreSourcesGlobal.addAll(ignoreSourcesShredder);

        }
        return ignoreSourcesGlobal;
    }

    /**
     * Turns a source list into a search query and collects the source names the parser finds. A
     * value that does not start with "*" is prefixed, so "x" becomes "* in x". Empty input, a null
     * parse response or a non-empty parse error gives null. A successful parse with no sources
     * gives an empty set.
     */
    protected HashSet<String> buildIgnoreSources(String logsToIgnoreInGlobalSearch) {
        if (StringUtil.isNotEmpty(logsToIgnoreInGlobalSearch)) {
            if (!logsToIgnoreInGlobalSearch.startsWith("*")) {
                logsToIgnoreInGlobalSearch = "* in " + logsToIgnoreInGlobalSearch;
            }
            SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null, logsToIgnoreInGlobalSearch);

            if (parseResponse != null) {
                boolean isError = parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0;
                if (!isError) {
                    HashSet<String> usingIgnoreSources = new HashSet<String>();
                    HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
                    boolean hasSourcesToQueries = sourcesToQueries != null;
                    if (hasSourcesToQueries) {
                        usingIgnoreSources.addAll(sourcesToQueries.keySet());
                    }
                    return usingIgnoreSources;
                }
            }
        }
        return null;

    }

    /**
     * Always returns a manager. When no ignore queries are configured, the manager has no filters.
     * The query strings come from the fields, which buildConfigurationRepository refreshes from
     * the current properties.
     */
    protected ShredderFilterManager buildIgnoreQueries(boolean isMonitor) {
        ShredderFilterManager shredderFilterManager = new ShredderFilterManager();
        // This local variable hides the field of the same name, which is why the fallback below
        // reads this.queriesToIgnore explicitly.
        String queriesToIgnore = isMonitor ? queriesToIgnoreMonitor : null;
        if (StringUtil.isEmpty(queriesToIgnore)) {
            queriesToIgnore = this.queriesToIgnore;
        }


        if (StringUtil.isNotEmpty(queriesToIgnore)) {
            shredderFilterManager.addQueryFilters(queriesToIgnore);
        }

        return shredderFilterManager;
    }


    public ShredderConfgurationRepository getConfgurationRepository() {
        return confgurationRepository;
    }

    /**
     * A repository set here is used until the next buildConfigurationRepository replaces it.
     */
    public void setConfgurationRepository(ShredderConfgurationRepository confgurationRepository) {
        this.confgurationRepository = confgurationRepository;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Rereads all feature and debug flags from the current properties. It does not rebuild
     * anything, so the new flags take effect on the next init. The enabled flag falls back to its
     * own current value when the property is absent, and agent mode still forces it off.
     */
    public void checkForChanged() {
        PropertyManager propertiesManager = Configuration.getInstance().getPropertiesManager();
        isEnabled = !Configuration.getInstance().isAgentMode() && propertiesManager.getPropertyAsBoolean("data.consumer.shredder.enabled", isEnabled);
        isMonitorsEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.monitors.enabled", true);
        isGadgetsEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.gadgets.enabled", true);
        isGlobalCacheEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.globalCache.enabled", true);
        isQueryOptimizerEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.enabled", true);
        isCacheOptimizationEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.cacheOptimization.enabled", true);
        isFlowInfoMergeEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.flowInfoMergeEnabled.enabled", true);
        isNewFlowInfoMergeEnabled = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.newFlowInfoMergeEnabled.enabled", true);

        // The timing points are reset so that the next init measures its stages from its own start
        // time.
        initStartTimeForDebugPrint = -1;
        lastKnownPointForDebugPrint = 0;
        lastTempKnownPointForDebugPrint = 0;
        debugTimersPrintToConsole = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.debugTimer.printDebugToConsole", false);
        debugTimerPrintToLog = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.debugTimer.printDebugToLog", false);

        debugTimerPrint = debugTimersPrintToConsole || debugTimerPrintToLog;

        debugPrintToConsole = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.printDebugToConsole", false);
        debugPrintToLog = propertiesManager.getPropertyAsBoolean("data.consumer.shredder.queryOptimizer.printDebugToLog", false);
        debugPrint = debugPrintToConsole || debugPrintToLog;

    }

    /**
     * Returns true when the repository should be rebuilt. Timestamp checks run only when the
     * minimum interval has passed since the last full update. The ignore-query strings are checked
     * on every call, as long as reset checking is enabled.
     */
    public boolean checkForReset() {
        if (!isEnabled) {
            return false;
        }
        boolean result = false;
        if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("shredder.config.checkForReset", true)) {
            // The default interval is 10000 ms. Cluster nodes that are neither master nor
            // processor use a separate property with a default of 3600000 ms, which is one hour.
            long minimumInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.config.updates.minimumInterval", 10000l);

            if (Configuration.getInstance().isCluster() && !Configuration.getInstance().isAllowedMasterOrProcessor()) {
                minimumInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("shredder.config.updates.ui.minimumInterval", 60 * 60 * 1000l);
            }
            // A non-positive interval disables the timestamp checks completely. Example: with an
            // interval of 10000 and a last update at 50000, the checks run only once the clock
            // passes 60000.
            if (minimumInterval > 0 && System.currentTimeMillis() - lastFullUpdateConfiguration > minimumInterval) {

                ModuleMemberChecker moduleMemberChecker = ModuleMemberChecker.getInstance();
                moduleMemberChecker.update();

                long lastModified = moduleMemberChecker.getLastMemberModified();
                // The module checker is updated first so that getLastMemberModified reflects
                // current module membership and not the value cached at the last init.
                if (lastModulesModified > 0 && lastModified > lastModulesModified) {

                    return true;
                }

                // Apps are checked only when a stage that records the apps timestamp is enabled.
                // The timestamp is recorded by initGadgets, or by initGlobalCache when gadgets are
                // off.
                if (isGadgetsEnabled() || isGlobalCacheEnabled()) {
                    long lastAppsDeployFileUpdateTime = AppsManager.getInstance().getLastAppsDeployFileUpdateTime();
                    if (lastAppsModified > 0 && lastAppsModified < lastAppsDeployFileUpdateTime) {
                        return true;
                    }
                }
                if (isMonitorsEnabled()) {
                    long lastVerifierModified = VerifierManager.getInstance().getLastVerifierModified();
                    if (lastMonitorsModified > 0 && lastMonitorsModified < lastVerifierModified) {
                        return true;
                    }
                }
            }

            // Compared against the values captured when the repository was last built, so a
            // changed value keeps returning true until the next rebuild picks it up.
            String queriesToIgnoreMonitor = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.queriesToIgnore.monitor", "");
            if (!queriesToIgnoreMonitor.equals(this.queriesToIgnoreMonitor)) {
                return true;
            }
            String queriesToIgnore = Configuration.getInstance().getPropertiesManager().getProperty("shredder.filter.queriesToIgnore", "");
            if (!queriesToIgnore.equals(this.queriesToIgnore)) {
                return true;
            }

        }
        return result;
    }

    public boolean isCacheOptimizationEnabled() {
        return isCacheOptimizationEnabled;
    }

    public boolean isMonitorsEnabled() {
        return isMonitorsEnabled;
    }

    public boolean isGadgetsEnabled() {
        return isGadgetsEnabled;
    }

    public boolean isGlobalCacheEnabled() {
        return isGlobalCacheEnabled;
    }

    public boolean isQueryOptimizerEnabled() {
        return isQueryOptimizerEnabled;
    }

    public boolean isFlowInfoMergeEnabled() {
        return isFlowInfoMergeEnabled;
    }

    public boolean isNewFlowInfoMergeEnabled() {
        return isNewFlowInfoMergeEnabled;
    }

    public long getLastFullUpdateConfiguration() {
        return lastFullUpdateConfiguration;
    }

    /**
     * Moving this value changes when checkForReset next runs its timestamp checks. Setting it to
     * -1 makes the next check run at once.
     */
    public void setLastFullUpdateConfiguration(long lastFullUpdateConfiguration) {
        this.lastFullUpdateConfiguration = lastFullUpdateConfiguration;
    }
}
