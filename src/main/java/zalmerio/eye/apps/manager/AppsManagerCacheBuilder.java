/*
 * Tracks which widget data requests each app dashboard uses and checks or fills their search cache
 * in the background. Public calls record the dashboard and throttle activations. Accepted
 * activations go to a one-thread pool, where activateRequest0 turns the dashboard's gadgets into
 * entries in requestsMap and wakes a runner thread. The runner is started lazily. On each pass,
 * every RUNNING_INTERVAL or when woken, it copies requestsMap, resolves each request's repository
 * key once, checks or executes the cache per repository and then refreshes lastAccess for requests
 * that in-use dashboards still reference. cacheApps, each app entry, each dashboard entry and
 * requestsMap are guarded by locking on the object itself; cancel flags stop both the pool work
 * and the runner.
 */
package zalmerio.eye.apps.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.execute.SearchQueryExecuter;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.util.StringUtil;

/**
 * Builds caches for app dashboards
 * 
 */
public class AppsManagerCacheBuilder {

	protected Logger log = Logger.getLogger(AppsManagerCacheBuilder.class);

	/**
	 * Minimum gap in ms between repository checks for one running entry, 30 s by default; a value
	 * of zero or less turns the checks off in updatePredefinedCache(req).
	 */
	protected long RECHECK_FROM_LAST_UPDATE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.gadgets.predefined.uicache.recheckFromLastUpdate", 30 * 1000);
	/**
	 * Wait in ms between runner passes, 60 s by default; notifyAll on requestsMap ends a wait
	 * early.
	 */
	protected long RUNNING_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.gadgets.predefined.uicache.runningInterval", 60 * 1000);
	/**
	 * Requests and dashboards not accessed for longer than this, 1 h by default, are skipped by
	 * the runner and no longer refresh their request keys.
	 */
	protected long UNUSED_TIME_TO_KEEP = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.gadgets.predefined.uicache.unusedTimeToKeep", 60 * 60 * 1000);
	/**
	 * Dashboards younger than this, 1 h by default, are not cached: a dashboard created 20 minutes
	 * ago is skipped until it is 60 minutes old.
	 */
	protected long USE_FROM_TIME_CREATED = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("widgets.gadgets.predefined.uicache.useFromTimeCreates", 60 * 60 * 1000);
	protected boolean PRINT_PERFORMANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	/**
	 * The runner re-reads this flag on every pass, so it can be switched without a restart.
	 */
	protected boolean ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.uicache.enabled", true);
	protected boolean GLOBAL_CACHE_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.uicache.globalCache.enabled", false);
	protected boolean COMPLEX_INPUTS_ONLY = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.uicache.complexInputsOnly", true);
	/**
	 * Error count at which clearCache(int) disables caching instead of resetting access times.
	 */
	protected int MAX_ERROR_COUNT = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widgets.gadgets.predefined.uicache.maxErrorCount", 3);
	protected boolean CURRENT_PREDEFINED_ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.current.enabled", true);;
	/**
	 * When false, runPredefinedCache0 only checks for existing cache data and never runs the
	 * query.
	 */
	protected boolean CHECK_FOR_EXECUTE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.current.checkForExecute", false);;

	/**
	 * Because the pool has one thread, activateRequest0 calls run one after another, in the order
	 * they were submitted.
	 */
	public ExecutorService cacheThreadPool = Executors.newFixedThreadPool(1);// just one thread

	/**
	 * Keyed by appId; each AppCacheInfo holds that app's dashboards and is locked while they are
	 * read or changed.
	 */
	protected HashMap<String, AppCacheInfo> cacheApps = new HashMap<String, AppCacheInfo>();
	/**
	 * Keyed by widget request key; it is also the monitor the runner waits on and that
	 * activateRequest0 notifies.
	 */
	protected HashMap<String, RqeuestCacheInfo> requestsMap = new HashMap<String, RqeuestCacheInfo>();
	/**
	 * Keyed by repository path, so different request keys that resolve to the same repository
	 * share one entry and one timing; within this class it is only touched from the runner thread.
	 */
	protected HashMap<String, RqeuestCacheInfo> requestsRunningMap = new HashMap<String, RqeuestCacheInfo>();
	protected CacheThreadRunner runner = null;

	protected boolean cancel = false;

	protected boolean isEnabled() {
		return ENABLED && !cancel;
	}

	/*
	 * Activates dashboard of the app to add it into cache. This operation is done using seperate thread
	 */
	public void activateAppDashboard(String appId, String dashboardId, WidgetDataFilter filter) {

		if (!isEnabled()) {
			return;
		}

		// Creates the app and dashboard entries on first use. The lastAccess stamp keeps this
		// dashboard's request keys alive in the runner's in-use check.
		DashboardCacheInfo cacheInfo = getDashboardCachInfo(appId, dashboardId, true);
		cacheInfo.lastAccess = System.currentTimeMillis();
		String timeFrame = filter == null ? null : filter.getTimeRange();

		// An update is needed when the dashboard was never activated (lastUpdate -1) or when its
		// time frame is not yet tracked. For example, a first request for a new range on a known
		// dashboard triggers one.
		boolean update = cacheInfo.lastUpdate == -1;
		if (CURRENT_PREDEFINED_ENABLED && StringUtil.isNotEmpty(timeFrame)) {
			synchronized (cacheInfo) {
				update = update || !cacheInfo.timeFramesToAccess.containsKey(timeFrame);
			}
		}

		if (update) {
			// With forceRun false, the 10-second throttle and the creation-time window in
			// activateRequest still apply.
			activateRequest(cacheInfo, false, timeFrame);
		}
	}

	/**
	 * Update given dashboard of the app
	 */
	public void updateAppDashboard(String appId, String dashboardId) {

		if (!isEnabled()) {
			return;
		}

		DashboardCacheInfo cacheInfo = getDashboardCachInfo(appId, dashboardId, true);
		// No time frame is passed, so this call is also subject to the throttle and the
		// creation-time window.
		activateRequest(cacheInfo, false, null);
	}

	/**
	 * Activate app (any dashboard of the app) to reload later, using seperate thread
	 */
	public void updateApp(String appId) {

		if (!isEnabled()) {
			return;
		}

		AppCacheInfo app = getAppCachInfo(appId, true);
		if (app != null) {

			// Copies the dashboards under the app lock so that activateRequest, which locks each
			// dashboard and may submit work, runs without holding the app lock.
			List<DashboardCacheInfo> list = new ArrayList<DashboardCacheInfo>();
			synchronized (app) {
				for (DashboardCacheInfo dashboard : app.dashboards.values()) {
					list.add(dashboard);
				}
			}

			for (DashboardCacheInfo dashboard : list) {
				activateRequest(dashboard, false, null);
			}
		}
	}

	/*
	 * Runs thread for cache clean and re-filling
	 */
	protected void initRunner() {
		// Fast path without locking. The second check inside the lock makes sure only one runner
		// thread is ever started.
		if (runner != null) {
			return;
		}

		synchronized (this) {
			if (runner == null) {
				runner = new CacheThreadRunner();
				Thread thread = new Thread(runner, "AppsManagerCacheBuilder");
				thread.start();
			}
		}
	}

	/*
	 * Disposes threads and all work
	 */
	public void dispose() {
		// Setting cancel first makes isEnabled false and stops updatePredefinedCache at its next
		// request. shutdown lets queued tasks finish but accepts no new ones.
		cancel = true;
		cacheThreadPool.shutdown();
		synchronized (this) {
			if (runner != null) {
				runner.cancel = true;
			}
		}
	}

	/*
	 * Activates request for dashboard as a seperate thread, or it start real run if thread pool has free thread
	 */
	protected void activateRequest(final DashboardCacheInfo cacheInfo, final boolean forceRun, String timeFrame) {

		// The decision and the lastUpdate stamp happen under the dashboard lock, so of two
		// concurrent callers only the first passes the 10-second check.
		synchronized (cacheInfo) {
			boolean isNewTimeFrame = false;
			if (StringUtil.isNotEmpty(timeFrame)) {
				Long aLong = cacheInfo.timeFramesToAccess.get(timeFrame);
				isNewTimeFrame = aLong == null;
			}

			// A time frame seen for the first time skips both the throttle and the creation-time
			// check, and is always submitted.
			if (isNewTimeFrame) {
				cacheInfo.timeFramesToAccess.put(timeFrame, new Long(System.currentTimeMillis()));
				cacheInfo.lastUpdate = System.currentTimeMillis();
			} else {
				// Example: lastUpdate 5 s ago returns here; 12 s ago goes on, unless forceRun is
				// set.
				if ((!forceRun) && (cacheInfo.lastUpdate > 0) && (System.currentTimeMillis() - cacheInfo.lastUpdate < 10 * 1000))// do not reload more than one time
				// during
				// 10 seconds
				{
					return;
				}

				// createdTime is only known after activateRequest0 has run once for this
				// dashboard; until then it is -1 and this check passes.
				if (cacheInfo.createdTime > 0 && System.currentTimeMillis() - cacheInfo.createdTime < USE_FROM_TIME_CREATED) {
					return;
				}

				cacheInfo.lastUpdate = System.currentTimeMillis();
			}
		}

		// The task is submitted after the lock is released, so the pool thread never waits on a
		// lock that the caller holds.
		cacheThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				activateRequest0(cacheInfo);
			}

		});
	}

	/*
	 * Checks all request from dashboard and adds it to cache with time interval
	 */
	protected void activateRequest0(DashboardCacheInfo cacheInfo) {

		if (PRINT_PERFORMANCE) {
			AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE",
					"Apps Manager ui cache activate dashboard " + cacheInfo.dashboardId));
		}

		WidgetsView view = AppsManager.getInstance().getDashboard(cacheInfo.appId, cacheInfo.dashboardId, false);
		// Dashboards that are missing or offline are dropped without changing their timing.
		if (view == null || view.isOffline()) {
			return;
		}

		// Creation time is read from the view. Young dashboards reset lastUpdate to -1, so the
		// next activateAppDashboard call treats them as never updated.
		cacheInfo.createdTime = view.getCreatedTime();
		if (cacheInfo.createdTime > 0 && System.currentTimeMillis() - cacheInfo.createdTime < USE_FROM_TIME_CREATED) {
			if (PRINT_PERFORMANCE) {
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE",
						"Apps Manager ui cache remove dashboard " + cacheInfo.dashboardId + " activation from the reason of not caching dashboards on creating time"));
			}
			synchronized (cacheInfo) {
				cacheInfo.lastUpdate = -1;
			}
			return;
		}

		// The runner is only started once some dashboard passes the view and age checks.
		initRunner();

		String[] timeFrames = null;

		if (CURRENT_PREDEFINED_ENABLED) {
			// The dashboard's current range is added to the tracked frames, and all frames are
			// then copied to an array under the lock. If no range comes back, timeFrames stays
			// null even when other frames are tracked.
			String tr = WidgetsDataHelper.getGadgetActualTimeRange("default", cacheInfo.appId, cacheInfo.dashboardId);
			if (tr != null) {

				synchronized (cacheInfo) {
					if (!cacheInfo.timeFramesToAccess.containsKey(tr)) {
						cacheInfo.timeFramesToAccess.put(tr, new Long(System.currentTimeMillis()));
					}

					Set<String> strings = cacheInfo.timeFramesToAccess.keySet();
					timeFrames = strings.toArray(new String[strings.size()]);
				}
			}
		}

		// prepare all requests from the dashboard
		List<WidgetDataHandlerRequest> list = WidgetsDataHelper.getPortalPredefinedGadgetsRequests(true, COMPLEX_INPUTS_ONLY, GLOBAL_CACHE_ENABLED, view, timeFrames);
		if (list != null) {

			boolean hasNew = false;
			List<String> requestsKeys = new ArrayList<String>();

			for (WidgetDataHandlerRequest req : list) {

				String key = req.getKey();

				if (key != null) {

					synchronized (requestsMap) {

						// prepare requests for thread run
						RqeuestCacheInfo info = requestsMap.get(key);
						// A new key creates an entry and marks hasNew; a known key only refreshes
						// lastAccess, which keeps it within UNUSED_TIME_TO_KEEP.
						if (info == null) {
							info = new RqeuestCacheInfo(req);
							requestsMap.put(key, info);
							hasNew = true;

						} else {
							info.lastAccess = System.currentTimeMillis();
						}

						requestsKeys.add(key);
					}
				}
			}

			// A fresh list replaces the old one instead of being changed in place, because the
			// runner reads requestsKeys without a lock.
			cacheInfo.requestsKeys = requestsKeys;

			if (hasNew) {
				synchronized (requestsMap) {
					// Wakes the runner from its wait, so new requests are handled at once instead
					// of after RUNNING_INTERVAL.
					requestsMap.notifyAll();
				}
			}
		}
	}

	/**
	 * Looks up or creates the entry under the cacheApps lock; it returns null only when the entry
	 * is absent and createIfNotExists is false.
	 */
	protected AppCacheInfo getAppCachInfo(String appId, boolean createIfNotExists) {
		synchronized (cacheApps) {
			AppCacheInfo result = cacheApps.get(appId);
			if (result == null && createIfNotExists) {
				result = new AppCacheInfo(appId);
				cacheApps.put(appId, result);
			}

			return result;
		}
	}

	/**
	 * Returns null when the app or dashboard is absent and creation is off; otherwise the
	 * dashboard is created under the app lock.
	 */
	protected DashboardCacheInfo getDashboardCachInfo(String appId, String dashboardId, boolean createIfNotExists) {

		DashboardCacheInfo result = null;
		AppCacheInfo app = getAppCachInfo(appId, createIfNotExists);
		if (app != null) {

			synchronized (app) {
				result = app.dashboards.get(dashboardId);
				if (result == null && createIfNotExists) {
					result = new DashboardCacheInfo(appId, dashboardId);
					app.dashboards.put(dashboardId, result);
				}
			}
		}

		return result;
	}

	/**
	 * Takes a snapshot of all dashboards, locking cacheApps and then each app in turn. On any
	 * exception it logs and returns null, which callers check for.
	 */
	protected List<DashboardCacheInfo> getAllDashboardsCacheInfo() {
		try {
			List<DashboardCacheInfo> result = new ArrayList<DashboardCacheInfo>();

			List<AppCacheInfo> appsList = new ArrayList<AppCacheInfo>();
			synchronized (cacheApps) {
				appsList.addAll(cacheApps.values());
			}

			for (AppCacheInfo app : appsList) {
				synchronized (app) {
					result.addAll(app.dashboards.values());
				}
			}

			return result;

		} catch (Exception e) {
			log.error("Failed to get all dashboards cache info", e);
			return null;
		}
	}

	/*
	 * This is a key part responsible for running requests for cache
	 */
	protected void updatePredefinedCache(List<RqeuestCacheInfo> requests) {

		if (requests == null) {
			return;
		}

		long now = System.currentTimeMillis();
		HashSet<RqeuestCacheInfo> globalCacheRequest = new HashSet<RqeuestCacheInfo>();

		for (RqeuestCacheInfo req : requests) {
			// Checked before each request, so dispose or disableCache stops a pass partway
			// through.
			if (cancel) {
				return;
			}

			// hasError and noKey are never reset within this class, so flagged requests are left
			// out for good.
			if (!req.hasError && !req.noKey) {

				// skip requests that are not in use
				boolean reqInUse = req.lastAccess == -1 || now - req.lastAccess <= UNUSED_TIME_TO_KEEP;// not too old
				if (!reqInUse) {
					continue;
				}

				// The repository key is resolved only once per request; later passes go straight
				// to updatePredefinedCache(req).
				if (req.requestRepositoryKey == null) {

					// clone request object so the original is not modified
					WidgetDataHandlerRequest widgetDataHandlerRequest = (WidgetDataHandlerRequest) req.request.clone();
					WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey() == null ? widgetDataHandlerRequest
							.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());

					// create request
					SearchDataRequest searchReq = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);

					if (searchReq != null) {

						// update and use it just for collecting information for further process.
						searchReq.updateComplexQuery();
						searchReq.setReadOnly(true);	// do not modify widget requests

						updaterequestCacheInfo(req, searchReq);
					}

					// if searc request does not exists - do not take it into the account
					if (req.requestRepositoryKey == null) {
						req.noKey = true;
						continue;
					}

					// check if we need to run this request later to build global cache
					if (req.globalCache) {
						globalCacheRequest.add(req);
						continue;
					}
				}

				updatePredefinedCache(req);
			}
		}

		// now we can run global cache requests
		for (RqeuestCacheInfo request : globalCacheRequest) {
			updatePredefinedCache(request);
		}
	}

	/**
	 * Update request info related to cache
	 * 
	 */
	protected void updaterequestCacheInfo(RqeuestCacheInfo req, SearchDataRequest searchReq) {
		// Sets requestRepositoryKey to the repository's absolute path only if the query has no
		// error, has a non-empty cache key and is complex-optimized cached. An error sets
		// hasError, and a null complex query leaves the entry unchanged.
		ComplexSearchQuery complexQuery = searchReq.getComplexQuery();

		if (complexQuery != null) {
			if (StringUtil.isEmpty(complexQuery.getErrorMessage())) {
				String key = complexQuery.getCacheKey();
				if (StringUtil.isEmpty(key) || !complexQuery.isComplexOptimizedCached()) {
					req.requestRepositoryKey = null;

				} else {
					SearchDataRepository tmpRep = SearchEngineCacheManager.getIntsance().getSearchDataRepository(searchReq);
					if (tmpRep != null) {
						req.requestRepositoryKey = tmpRep.getPath().getAbsolutePath();
					}
				}
			} else {
				req.hasError = true;
			}
		}
	}

	/**
	 * Update given request for predefined cache
	 */
	protected void updatePredefinedCache(RqeuestCacheInfo req) {

		long now = System.currentTimeMillis();
		long updateTimeDiff = RECHECK_FROM_LAST_UPDATE;

		// get running request
		RqeuestCacheInfo request = requestsRunningMap.get(req.requestRepositoryKey);
		// Timing is kept on the shared running entry, not on req. With the 30 s default, an entry
		// checked 20 s ago is skipped and one checked 40 s ago is checked again.
		if (request == null) {
			// The constructor copies globalCache from the request, so the running entry takes the
			// same branch in runPredefinedCache.
			request = new RqeuestCacheInfo(req.request);
			request.requestRepositoryKey = req.requestRepositoryKey;
			requestsRunningMap.put(req.requestRepositoryKey, request);
		}

		long lastUpdate = request.lastUpdate;
		long lastAccess = request.lastAccess;

		if (updateTimeDiff > 0
				&& ((lastUpdate == -1) || (now - lastUpdate > updateTimeDiff))) {

			runPredefinedCache(request);
		}
	}

	/*
	 * This is key part of run given request
	 */
	protected void runPredefinedCache(RqeuestCacheInfo requestInfo) {
		// Running entries that failed once are never tried again.
		if (requestInfo.hasError) {
			return;
		}

		WidgetDataHandlerRequest widgetDataHandlerRequest = requestInfo.request;

		try {

			// Global-cache runs use a copy fixed to the last 30 days with a one-day step of
			// 86,400,000 ms.
			if (requestInfo.globalCache) {
				// modify request
				widgetDataHandlerRequest = (WidgetDataHandlerRequest) widgetDataHandlerRequest.clone();
				widgetDataHandlerRequest.addParam("xplg_timeRange", "last#last30Days");
				widgetDataHandlerRequest.addParam("xplg_timeStep", String.valueOf(24 * 60 * 60 * 1000));

				runPredefinedCache0(requestInfo, widgetDataHandlerRequest);

			} else {

				// Cloned so that setTimeFilter in runPredefinedCache0 changes only the copy.
				widgetDataHandlerRequest = (WidgetDataHandlerRequest) widgetDataHandlerRequest.clone();
				runPredefinedCache0(requestInfo, widgetDataHandlerRequest);
			}

		} catch (Throwable e) {
			// Any throwable marks only the running entry with hasError, so its repository is not
			// retried; the entry in requestsMap keeps its own flags.
			log.error("Failed to get build predfined cache for " + widgetDataHandlerRequest.getKey(), e);
			requestInfo.hasError = true;// do not process this request more
		}
	}

	/**
	 * Builds the search request with its time filter and rejects it if the query has errors or
	 * missing keys. It then finds the repository and either records existing cache data or, when
	 * CHECK_FOR_EXECUTE is set, runs the query to fill it.
	 */
	private void runPredefinedCache0(RqeuestCacheInfo requestInfo, WidgetDataHandlerRequest widgetDataHandlerRequest) {

		// get handler
		WidgetDataHandler widgetDataHandler = WidgetDataHandler
				.getWidgetDataHandler(widgetDataHandlerRequest.getHandlerKey() == null ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());

		// set filter
		DateFilter timeFilter = GadgetsHelper.getDateFilter(widgetDataHandlerRequest);
		// The date filter is derived from the request's own parameters, such as the time range
		// added for global-cache runs.
		widgetDataHandlerRequest.setTimeFilter(timeFilter);

		SearchQueryExecuter executer = new SearchQueryExecuter();

		// create request
		SearchDataRequest request = widgetDataHandler.createSearchDataRequest(widgetDataHandlerRequest);

		// update request query to check if it all right (do not verify validity of time filter
		request.updateComplexQuery();// this is to make sure query is correct and avoid taking too much time to process wrong requests

		ComplexSearchQuery complexQuery = request.getComplexQuery();

		// Query errors and missing input keys set hasError, so this repository entry is not
		// checked again.
		if (complexQuery != null) {
			if (complexQuery.getErrorMessage() != null && complexQuery.getErrorMessage().length() > 0) {
				requestInfo.hasError = true;
				return;
			}

			InputQueryInfoResponse inputsResponse = complexQuery.getInputsResponse();
			if ((inputsResponse != null && inputsResponse.hasMissingKeys()) || widgetDataHandlerRequest.hasMissingKeys()) { // we got missing keys
				requestInfo.hasError = true;
				return;
			}
		}

		if (requestInfo.globalCache) {
			request.setReadOnly(true);
		}

		// set execute mode
		request.setExecuteMode(SearchDataRequest.EXECUTE_MODE_GADGETS_MEMORY_UI);

		// get repository
		SearchDataRepository repository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(request);

		// With no repository, lastUpdate stays unchanged, so an entry still at -1 is tried again
		// on the next pass.
		if (repository == null) {

			if (PRINT_PERFORMANCE) {
				AuditManager.getInstance().write(
						new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE", "Apps Manager ui cache no repository for request "
								+ getPerformanceQuery(request, requestInfo)));
			}
			return;
		}

		if (repository != null) {
			request.setRepository(repository);
		}

		// check if data exists or we need to run
		SearchDataCacheRep rep = repository.getCacheRep(request);

		// check if we need to run this request
		if (rep != null) {
			// Existing cache data stamps lastUpdate, so the entry is not checked again for
			// RECHECK_FROM_LAST_UPDATE.
			requestInfo.lastUpdate = System.currentTimeMillis();
			return;
		}

		// When this is false, lastUpdate is not stamped, and an entry still at -1 is checked again
		// on every pass.
		boolean execute = CHECK_FOR_EXECUTE;
		if (execute) {

			if (PRINT_PERFORMANCE) {
				AuditManager.getInstance().write(
						new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE", "Apps Manager ui cache start running for request "
								+ getPerformanceQuery(request, requestInfo)));
			}

			// execute caching
			executer.setDataRequest(request);
			// The executer needs init after the request is set and before execute.
			executer.init();
			long start = System.currentTimeMillis();
			executer.execute();

			requestInfo.lastUpdate = System.currentTimeMillis();

			if (PRINT_PERFORMANCE) {
				AuditManager.getInstance().write(
						new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Complex Search", "SEARCH_ENGINE", "Apps Manager ui cache end running in "
								+ (System.currentTimeMillis() - start) + " for request " + getPerformanceQuery(request, requestInfo)));
			}
		}
	}

	/**
	 * Joins the request's mode, flags, key, timings and query text into one line for audit
	 * messages; the query is empty when there is no complex query.
	 */
	protected String getPerformanceQuery(SearchDataRequest req, RqeuestCacheInfo requestInfo) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("executeMode=").append(req.getExecuteMode());
		buffer.append(", requesterType=").append(req.getRequesterType());
		buffer.append(", isGlobalCache=").append(req.isGlobalCache());
		buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
		buffer.append(", requestKey=").append(requestInfo.requestRepositoryKey);
		buffer.append(", lastUpdate=").append(new Date(requestInfo.lastUpdate));
		buffer.append(", lastAccess=").append(new Date(requestInfo.lastAccess));

		String query = "";
		if (req.getComplexQuery() != null) {
			query = req.getComplexQuery().getQueryString();
		}

		buffer.append(", query=").append(query);

		return buffer.toString();
	}

	/**
	 * Holds one app's dashboards by dashboardId; callers lock this object around the map.
	 */
	static class AppCacheInfo {
		String appId;
		HashMap<String, DashboardCacheInfo> dashboards = new HashMap<String, DashboardCacheInfo>();

		public AppCacheInfo(String appId) {
			this.appId = appId;
		}
	}

	/**
	 * Per-dashboard state: activation timing, creation time, the request keys found on the last
	 * activation and the time frames requested so far.
	 */
	class DashboardCacheInfo {
		String appId;
		String dashboardId;
		long lastUpdate = -1;
		long lastAccess = System.currentTimeMillis();
		long createdTime = -1;
		List<String> requestsKeys;
		Map<String, Long> timeFramesToAccess = new HashMap<String, Long>();

		public DashboardCacheInfo(String appId, String dashboardId) {
			this.appId = appId;
			this.dashboardId = dashboardId;
		}

	}

	/**
	 * Used both as a request entry in requestsMap and as a shared running entry in
	 * requestsRunningMap; lastUpdate -1 means never checked.
	 */
	class RqeuestCacheInfo {
		WidgetDataHandlerRequest request = null;
		String requestRepositoryKey = null;
		String cacheRepositoryKey = null;
		long lastAccess = System.currentTimeMillis();
		long lastUpdate = -1;
		boolean hasError = false;
		boolean noKey = false;
		boolean globalCache = false;

		public RqeuestCacheInfo(WidgetDataHandlerRequest request) {
			this.request = request;
			globalCache = request.isGlobalCache();
		}
	}

	/**
	 * Background loop: process requests, then refresh access times, then wait; any throwable ends
	 * the loop after logging.
	 */
	class CacheThreadRunner implements Runnable {
		boolean cancel = false;

		@Override
		public void run() {

			try {
				while (!cancel) {

					// The current value is the default, so a missing property keeps the last
					// setting.
					ENABLED = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.uicache.enabled", ENABLED);
					if (ENABLED) {

						List<RqeuestCacheInfo> list = new ArrayList<RqeuestCacheInfo>();
						synchronized (requestsMap) {
							list.addAll(requestsMap.values());
						}

						if (!list.isEmpty()) {
							updatePredefinedCache(list);
						}

						// update time dashboard access
						List<DashboardCacheInfo> dashboards = getAllDashboardsCacheInfo();
						if (dashboards != null) {

							Set<String> usedKeys = new HashSet<String>();

							try {

								long now = System.currentTimeMillis();
								for (DashboardCacheInfo dashboard : dashboards) {

									// A dashboard counts as in use if it was never updated or was
									// accessed within UNUSED_TIME_TO_KEEP; its keys then have
									// their lastAccess refreshed, which keeps them in later
									// passes.
									boolean dashboardInUse = dashboard.lastUpdate == -1 || now - dashboard.lastAccess <= UNUSED_TIME_TO_KEEP;
									List<String> requestsKeys = dashboard.requestsKeys;
									if (dashboardInUse && requestsKeys != null && !requestsKeys.isEmpty()) {
										for (String key : requestsKeys) {
											usedKeys.add(key);
										}
									}
								}

							} catch (Exception e) {
								log.error("Failed to check dashboards access time", e);
							}

							if (!usedKeys.isEmpty()) {
								synchronized (requestsMap) {
									for (String key : usedKeys) {
										RqeuestCacheInfo info = requestsMap.get(key);
										if (info != null) {
											info.lastAccess = System.currentTimeMillis();
										}
									}
								}
							}
						}
					}

					// wait for it to run again
					synchronized (requestsMap) {
						// wait releases the requestsMap lock while sleeping, so activateRequest0
						// can add entries and notify.
						requestsMap.wait(RUNNING_INTERVAL);
					}
				}

			} catch (Throwable e) {
				log.error("Failed to run cache thread cleaner ", e);
			}
		}

	}

	/*
	 * Disables cache facility
	 */
	public void disableCache() {
		// Stops new activations through isEnabled and ends the runner loop after its current pass.
		cancel = true;
		if (runner != null) {
			runner.cancel = true;
		}
	}

	public void clearCache() {
		clearCache(0);
	}

	/*
	 * Disables cache if errorCount >= MAX_ERROR_COUNT, otherwise marks all dashboards as not accessed
	 */
	public void clearCache(int errorCount) {
		// Example with the default 3: errorCount 3 disables caching; errorCount 2 only resets
		// access times.
		if (errorCount >= MAX_ERROR_COUNT) {
			disableCache();
			return;
		}

		// update time dashboard access
		List<DashboardCacheInfo> dashboards = getAllDashboardsCacheInfo();
		if (dashboards != null) {
			for (DashboardCacheInfo dashboard : dashboards) {
				// With lastAccess at 0, now minus 0 exceeds UNUSED_TIME_TO_KEEP, so dashboards
				// that were updated stop refreshing their keys until they are activated again.
				dashboard.lastAccess = 0;
			}
		}
	}

}
