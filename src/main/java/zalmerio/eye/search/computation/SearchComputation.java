/*
 * Runs one complex search: initSearch prepares the SearchDataRequest by choosing a global cache
 * repository, reuse time, read-only flags and whether to wait for the global cache, then
 * doSearch() picks one of three paths. These are reusing a cached repository snapshot, running
 * under a repository lock or a per-query FullSearchLockWrapper, or running a plain search.
 * runSearch runs the index search through IndexSearchRunner and then executeModels, which builds a
 * chain of computation data models fed by the index results and the event model. The request,
 * result, complexQuery, runner, model list and wait flags are instance state, so initSearch must
 * run before doSearch(). stop, pause and the resume methods act on the same runner and models.
 */
package zalmerio.eye.search.computation;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.common.JobStatusHandler;
import zalmerio.eye.data.index.SearchEngineCacheManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.util.cache.CacheRepair;
import zalmerio.eye.search.common.FullSearchLockWrapper;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataCacheRep;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.common.SearchLockWrapper;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.records.LiveSearchResultRecordsModel;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultIndexTableDataModel;
import zalmerio.eye.search.engine.IndexSearchRequest;
import zalmerio.eye.search.engine.IndexSearchRunner;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.query.DataSearchQuery;
import zalmerio.eye.search.query.operation.OverTimeSearchComputationOperation;
import zalmerio.eye.search.resources.SearchResourcesManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;

/**
 * Holds the state of a single search run; a new instance reads its configuration properties when
 * it is constructed.
 */
public class SearchComputation {
	protected static final Logger log = Logger.getLogger(SearchComputation.class);
	
	/**
	 * These property values are read once, in the field initializers, so a configuration change
	 * only reaches instances created afterwards.
	 */
	protected boolean USE_GLOBAL_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.enabled" , true);
	protected boolean GADGET_REUSE_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.reuseGadgetCache.enabled" , true);
	/**
	 * The default of -1 disables truncation, because executeModels only truncates when this value
	 * is above zero.
	 */
	protected long GLOBAL_CACHE_TRUNCATE_MAX = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.truncate.maxEvents" , -1);
	/**
	 * Length of the window kept when truncating: the new start time is the end time minus this
	 * frame, then aligned with GLOBAL_CACHE_TRUNCATE_TIME_UNIT.
	 */
	protected long GLOBAL_CACHE_TRUNCATE_TIME_FRAME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.truncate.timeFrame" , DateUtil.DAY);
	protected long GLOBAL_CACHE_TRUNCATE_TIME_UNIT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.truncate.timeUnit" , DateUtil.DAY);
	protected final boolean PRINT_PERFORMANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance" , false);
	
	/**
	 * Minimum step for statistics queries, defaulting to 300000 ms. initSearch raises smaller
	 * steps to it and floors start and end times to multiples of it.
	 */
	protected long STATISTICS_MIN_STEP =Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.statistics.minStep" , 5*60*1000);
	
	public final static int STATUS_IDLE = 0;
	public final static int STATUS_RUNNING = 1;
	public final static int STATUS_STOPPED = 2;
	public final static int STATUS_PAUSED = 3;


	protected SearchComputationRequest request = null;;
	protected IndexSearchRunner runner = null;
	protected SearchDataResult result = null;
	protected ComplexSearchQuery complexQuery = null;;
	protected SearchResourcesManager resourceMgr = null;
	/**
	 * Filled by updateComputationDataModels in query order; stop, pause and resumeExecuteModels
	 * walk every entry.
	 */
	protected List computationDataModels = new ArrayList();
	/**
	 * Last model of the computation chain, or the event model when no computation model applies;
	 * executeComputationDataModels only acts on it when it is a SearchComputationDataModel.
	 */
	protected SearchResultDataModel currentDataModel = null;

	/**
	 * Set by stop; doSearch, executeModels, runIndexSearch and the resume methods return early
	 * once it is true.
	 */
	protected boolean isCancel = false;
	protected int status;

	protected boolean isLive = false;

	protected String performanceQuery = null;
	
	/**
	 * Decided in initSearch. When true with maxEventsWaitForGlobalSearchCache at zero or below,
	 * runSearch returns a waiting status before any index search. With a positive limit,
	 * runIndexSearch waits only when the match count exceeds the limit.
	 */
	protected boolean waitForGlobalSearchCache = false;
	protected long maxEventsWaitForGlobalSearchCache = -1;
	
	
	/**
	 * Shared by every instance and keyed by the first function part of the complex query. Entries
	 * expire after the configured idle time (default 300000 ms). All reads, writes and
	 * releaseSource calls are made while synchronized on this cache object.
	 */
	protected static Cache<String, FullSearchLockWrapper>  keysToLocks = CacheBuilder.newBuilder()
		       .expireAfterAccess(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.ui.reuseResults.cache.maxTime", 5*60*1000), TimeUnit.MILLISECONDS)
			   .build();

	/**
	 * Passes a null result, so initSearch creates a fresh SearchDataResult.
	 */
	public void doSearch(SearchComputationRequest request) throws Exception{
		doSearch(request, null);
	}

	/**
	 * Must run before doSearch(): it stores request and result, resolves complexQuery and changes
	 * fields of the data request such as cache repository, reuse time, read-only, step and times.
	 * It also sets the wait-for-global-cache fields.
	 */
	public void initSearch(SearchComputationRequest request, SearchDataResult result) throws Exception {
		this.request = request;;
		// The result field is set even when request is null, so getResult is non-null after this
		// method.
		if (result == null)
			result = new SearchDataResult();
		this.result = result;
		if (request == null)
			return;;
			
			// Builds the complex query on the data request when it is missing; if none can be
			// built, the method stops here with no cache settings applied.
			updateComplexQuery();
			if (complexQuery == null)
				return;;

			SearchDataRequest dataRequest = request.getDataRequest();
			boolean useGlobalCacheInSearch = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("searchEngineCache.globalCache.useGlobalCacheInSearch", true);
			
			// Live-mode requests skip the global cache when the useGlobalCacheInSearch property is
			// off.
			boolean useInSearch = true;
			if (useGlobalCacheInSearch == false && dataRequest.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_LIVE)
				useInSearch = false;
			
			// isSearch is true when the execute mode equals 1.
			boolean isSearch = dataRequest.getExecuteMode() == 1;
			
			boolean gadgetDrilldown = dataRequest.isGadgetDrillDown() && 
					Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.gadgetDrillDown.useCache", true) ;
			
			boolean isSavedCacheEnabled = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("savedSearch.globalCache.enabled", true);
			
			boolean checkForGlobalUser = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("searchEngineCache.globalCache.checkForGlobalUser", false);
			
			String prepareQueryForGlobalCache = Configuration.getInstance().getPropertiesManager()
					.getProperty("searchEngineCache.globalCache.prepareQueryForGlobalCache", "");
			
			// A plain search also skips the global cache when saved-search caching, global cache
			// in search and gadget drill-down caching are all off.
			if (isSearch && isSavedCacheEnabled == false && useGlobalCacheInSearch == false && gadgetDrilldown == false)
				useInSearch = false;
			
			// The backup check runs before any repository lookup below.
			CacheRepair repair = new CacheRepair();
			repair.checkForBackupRevert(request);
			boolean statisticsQuery = false;
			if (complexQuery != null){
				statisticsQuery = complexQuery.isStatisticsQuery();
				
				// Query-level needs are copied onto the data request so that the index search
				// receives them; flags already set on the request are never cleared here.
				boolean addEmptyLogs = complexQuery.isUsedEmptyLogs();
				if (dataRequest != null && addEmptyLogs){
					dataRequest.setAddEmptyLogs(true);
				}
				
				boolean needOriginalData = complexQuery.isNeedOriginalData();
				if (dataRequest != null && needOriginalData){
					dataRequest.setNeedOriginalData(needOriginalData);
				}
			}
			
			boolean isMonitorStatistics = dataRequest.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR && statisticsQuery ;
		
			// Monitor requests with a fixed interval may reuse the global cache when the time
			// range is longer than minTimePeriod; the default of -1 disables this. Example:
			// minTimePeriod 3600000, start 1000 and end 7201000 give a range of 7200000, so the
			// request is verified.
			boolean isMonitorGlobalCacheVerified = false;
			if (dataRequest.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR && StringUtil.isNotEmpty(dataRequest.getFixedInterval())  
					&& (isMonitorStatistics == false || Configuration.getInstance().getPropertiesManager()
				.getPropertyAsBoolean("complexQuery.globalCache.monitor.reuse.statistics", false))) {
				
				long minTimePeriod = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsLong("complexQuery.globalCache.monitor.reuse.minTimePeriod", -1);
				
				if (minTimePeriod >= 0) {
					long startTime = dataRequest.getStartTime();
					long endTime = dataRequest.getEndTime();
					
					if (startTime > 0 && endTime > 0 && endTime - startTime > minTimePeriod)
						isMonitorGlobalCacheVerified = true;
				}
			}
			
			// The property is split on ';'. It is only used when there are exactly two parts, a
			// regular expression and its replacement for String.replaceAll on a global query.
			String[] prepareStrings = (prepareQueryForGlobalCache == null || prepareQueryForGlobalCache.length() == 0) ? null : prepareQueryForGlobalCache.split(";");
			// The global cache is considered only for requests that are not themselves
			// global-cache requests. Monitor requests qualify only as statistics or as verified
			// above.
			if (USE_GLOBAL_CACHE && dataRequest != null && dataRequest.isGlobalCache() == false 
					&& useInSearch && (dataRequest.getExecuteMode() != SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR || isMonitorStatistics || isMonitorGlobalCacheVerified) ) {
				
				dataRequest.setStatistcsData(statisticsQuery);
				// Example with the default step of 300000: a step of 60000 becomes 300000, and a
				// start of 1000123456 has remainder 223456, so it becomes 999900000.
				if (statisticsQuery && STATISTICS_MIN_STEP > 0 ){
					if (dataRequest.getStep() < STATISTICS_MIN_STEP )
						dataRequest.setStep(STATISTICS_MIN_STEP);
					
					if (dataRequest.getStartTime() > 0)
						dataRequest.setStartTime(roundTimeToMinUnit(dataRequest.getStartTime(), STATISTICS_MIN_STEP));
					if (dataRequest.getEndTime() > 0)
						dataRequest.setEndTime(roundTimeToMinUnit(dataRequest.getEndTime(), STATISTICS_MIN_STEP));
				}
				
				String globalQuery = complexQuery.getGlobalQueryCache();
				// Starts as null, so the global lookup below depends only on globalQuery being
				// present.
				SearchDataRepository searchDataRepository = null;
				
				String fixedInterval = dataRequest.getFixedInterval();
				// A fixed interval such as "usrgdt_userfilter_42" is rewritten to "gdt_42" to find
				// the matching gadget repository. The lookup runs read-only and without cache time
				// validation, and the finally block restores all three request fields even if the
				// lookup throws.
				if (GADGET_REUSE_CACHE && fixedInterval != null && fixedInterval.length() > 0 && 
						fixedInterval.startsWith("usrgdt_userfilter")){
						boolean readOnly = dataRequest.isReadOnly();
						boolean validateCacheTimes = dataRequest.isValidateCacheTimes();
						
						try{
							String tmpInterval = "gdt" + fixedInterval.substring("usrgdt_userfilter".length());
							dataRequest.setFixedInterval(tmpInterval);
							dataRequest.setReadOnly(true);
							dataRequest.setValidateCacheTimes(false);
							SearchDataRepository tmpRep = SearchEngineCacheManager.getIntsance().getSearchDataRepository(dataRequest);
							if (tmpRep != null)
								dataRequest.setGadgetRepository(tmpRep);
						}finally{
							dataRequest.setFixedInterval(fixedInterval);
							dataRequest.setReadOnly(readOnly);
							dataRequest.setValidateCacheTimes(validateCacheTimes);
						}
				}
				
				// Drill-down requests read the gadget repository with the unchanged interval, but
				// only when the request is not already read-only; read-only and time validation
				// are restored afterwards.
				if (GADGET_REUSE_CACHE && fixedInterval != null && fixedInterval.length() > 0 && gadgetDrilldown &&  dataRequest.isReadOnly() == false && 
						Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.gadgetDrillDown.readFromGadget", true)){
					
						boolean validateCacheTimes = dataRequest.isValidateCacheTimes();
						boolean readOnly = dataRequest.isReadOnly();
						
						try{
							dataRequest.setReadOnly(true);
							dataRequest.setValidateCacheTimes(false);
							SearchDataRepository tmpRep = SearchEngineCacheManager.getIntsance().getSearchDataRepository(dataRequest);
							if (tmpRep != null)
								dataRequest.setGadgetRepository(tmpRep);
						}finally{
							dataRequest.setReadOnly(readOnly);
							dataRequest.setValidateCacheTimes(validateCacheTimes);
						}
				}
				
				
				// The global repository is looked up with a separate read-only request carrying
				// the global query and the same time range. Lookups stop at the first hit, in this
				// order: global query, optional cache query, rewritten optional query, rewritten
				// global query.
				if (searchDataRepository == null && globalQuery != null && globalQuery.length() > 0) {
					SearchDataRequest req = new SearchDataRequest();
					req.setGlobalCache(true);
					req.setCheckForGlobalUser(checkForGlobalUser || isMonitorStatistics || isMonitorGlobalCacheVerified);
					req.setQuery(globalQuery);
					req.setStartTime(dataRequest.getStartTime());
					req.setEndTime(dataRequest.getEndTime());
					UserContext context = dataRequest.getUserContext();
					if ((isSearch && isSavedCacheEnabled) || (isMonitorStatistics||isMonitorStatistics) && context == null){
						UserContext noSecurity = UserContextManager.getInstance().getUserContext("noSecurity");
						if (noSecurity != null)
							context = noSecurity;
						else
							context = null;
					}
					req.setUserContext(context);
					req.setReadOnly(true);
					req.updateComplexQuery();
					searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(req);
					
					// Falls back to the global query of the optional cache query, then to its
					// regex-rewritten form; a rewrite that leaves the string unchanged is not
					// looked up again.
					if (searchDataRepository == null && dataRequest.getOptionalCacheQuery() != null && dataRequest.getOptionalCacheQuery().length() > 0){
						ComplexSearchQuery cacheQuery = dataRequest.getOptionalCacheComplexQuery();
						if (cacheQuery != null){
							String cacheGlobalQuery = cacheQuery.getGlobalQueryCache();
							if (cacheGlobalQuery != null && cacheGlobalQuery.length() > 0) {
								req.setQuery(cacheGlobalQuery);
								req.updateComplexQuery();
								searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(req);
								
								if (prepareStrings != null && prepareStrings.length == 2 && searchDataRepository == null) {
									String newCacheGlobalQuery = cacheGlobalQuery.replaceAll(prepareStrings[0], prepareStrings[1]);
									if (cacheGlobalQuery.equals(newCacheGlobalQuery) == false) {
										req.setQuery(newCacheGlobalQuery);
										req.updateComplexQuery();
										searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(req);
									}
								}
							}
						}
					}
					
					// Last fallback: the primary global query rewritten with the configured
					// pattern, tried only when the rewrite changes it.
					if (prepareStrings != null && prepareStrings.length == 2 && searchDataRepository == null) {
						String newCacheGlobalQuery = globalQuery.replaceAll(prepareStrings[0], prepareStrings[1]);
						if (globalQuery.equals(newCacheGlobalQuery) == false) {
							req.setQuery(newCacheGlobalQuery);
							req.updateComplexQuery();
							searchDataRepository = SearchEngineCacheManager.getIntsance().getSearchDataRepository(req);
						}
					}
				}
				
				if (searchDataRepository != null) {
					dataRequest.setCacheRepository(searchDataRepository);
					// Verified monitor requests take the configured reuse time (default -1). They
					// become read-only only if the readOnly property is on and the reuse time is
					// not -1.
					if (isMonitorGlobalCacheVerified) {
						long reuseTime = (Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.monitor.reuseTimeDefault", -1));
						dataRequest.setReuseSearchTime(reuseTime);
						if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.monitor.reuse.readOnly", false))
							dataRequest.setReadOnly(reuseTime != -1);
					}else{
					// -2 marks a user gadget with no reuse time of its own; it is replaced with
					// the reuseTimeDefault property (one hour by default). A -2 read directly from
					// a request of any other requester type becomes -1.
					long reuseTime = 
							(dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET && 
									Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.reuseOnUserGadget", true) && dataRequest.getReuseSearchTime() == -1)
							? -2 : dataRequest.getReuseSearchTime();
					
					if (reuseTime == -2){
						if (dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET){
							reuseTime = 	(Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.reuseTimeDefault", DateUtil.HOUR));
							dataRequest.setReuseSearchTime(reuseTime);
						} else{
							reuseTime = -1;
						}
					}
					
					// Drill-downs clear the request's reuse time to 0. The local value becomes 0
					// only if the request is already read-only, so an existing read-only state is
					// kept.
					if (gadgetDrilldown){
						dataRequest.setReuseSearchTime(0);
						if (dataRequest.isReadOnly())
							reuseTime = 0;
					}
					
					// Any reuse time other than -1 makes the request read-only; for example, a
					// user gadget given the one-hour default becomes read-only and -1 leaves it
					// writable.
					dataRequest.setReadOnly(reuseTime != -1);
					}
				}
				// waitPrefix selects the property family for the wait settings. A complex query
				// with a global query uses globalCache, or userGlobalCache for user gadgets. A
				// complex query without one uses noGlobalCache, noOptimizeGlobalCache or noCache,
				// and those families default to disabled.
				String waitPrefix = "globalCache";
				boolean defaultEnabled = true;
				boolean userDefaultEnabled = true;
				boolean allowToUseWait = false;
				boolean isComplex = complexQuery.isComplexQuery();
				// View-and-limit queries, and requests that do not allow waiting, leave
				// allowToUseWait false, so no wait or reuse settings are applied.
				if (complexQuery.isViewAndLimit() == false && dataRequest.isAllowWaitForGlobalCache()) {
					if (globalQuery!=null && globalQuery.length() > 0) {
						if (isComplex){
							allowToUseWait = true;
							if (dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET)
								waitPrefix = "userGlobalCache";
						}
					} else {
						if (isComplex) {
							defaultEnabled = false;
							userDefaultEnabled = false;
							ComputationComplexQuery firstNonViewQuery = complexQuery.getFirstNonViewQuery();
							if (firstNonViewQuery != null) {
								allowToUseWait = true;
								if (StringUtil.isNotEmpty(firstNonViewQuery.getCacheKey()) ){
									if (firstNonViewQuery.isOptimizedCached())
										waitPrefix = "noGlobalCache";
									else
										waitPrefix = "noOptimizeGlobalCache";
								}else
									waitPrefix = "noCache";
							}
						}
					}
				}
				
				// Requester type 2 reads the gadget property; a user-gadget requester then
				// replaces that value with the userGadget property.
				boolean updateWaitForGlobalSearchCache = allowToUseWait && dataRequest.getRequesterType() == 2 && Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("complexQuery."+waitPrefix+".waitForGlobalSearchCache.gadget.enabled", defaultEnabled);
				
				if (allowToUseWait && dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET)
					updateWaitForGlobalSearchCache = Configuration.getInstance().getPropertiesManager()
					.getPropertyAsBoolean("complexQuery."+waitPrefix+".waitForGlobalSearchCache.userGadget.enabled", userDefaultEnabled);
				
				
				// Requests with an external data model need a separate property, disabled by
				// default, to keep waiting enabled.
				if (updateWaitForGlobalSearchCache && dataRequest.getExternalDataModel() != null){
					boolean externalDefaultEnabled = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("complexQuery.waitForGlobalSearchCache.externalData.enabled", false);
					
					updateWaitForGlobalSearchCache = Configuration.getInstance().getPropertiesManager()
							.getPropertyAsBoolean("complexQuery." + waitPrefix + ".waitForGlobalSearchCache.externalData.enabled", externalDefaultEnabled);
					
				}
				
				// Three range checks follow. A range of at least minUnit waits unconditionally. A
				// range of at least maxEventsMinUnit waits only above minEvents index matches
				// (default 100000000). A range of at least reuse.minUnit sets a reuse time and may
				// force the global cache only.
				if (updateWaitForGlobalSearchCache && allowToUseWait) {
				    long minUnit = Configuration
				                 .getInstance()
				                 .getPropertiesManager()
				                 .getPropertyAsLong("complexQuery."+waitPrefix+".waitForGlobalSearchCache.minUnit", -1);
				    // Example: with minUnit 86400000 and a two-day range the diff is 172800000, so
				    // the search waits; every check requires a positive start time.
				    if (minUnit > 0 && dataRequest.getStartTime() > 0){
				    	long diff = dataRequest.getEndTime() - dataRequest.getStartTime();
				    	if (diff>=minUnit)
				    		waitForGlobalSearchCache = true;
				    }
				    
				    // The event-count limit is only set when the unconditional wait did not apply,
				    // so maxEventsWaitForGlobalSearchCache stays -1 in that case.
				    if (waitForGlobalSearchCache == false) {
					    minUnit = Configuration
			                 .getInstance()
			                 .getPropertiesManager()
			                 .getPropertyAsLong("complexQuery."+waitPrefix+".waitForGlobalSearchCache.maxEventsMinUnit", -1);
					    if (minUnit > 0 && dataRequest.getStartTime() > 0){
					    	long diff = dataRequest.getEndTime() - dataRequest.getStartTime();
					    	if (diff>=minUnit) {
					    		long minEvents = Configuration
						    			                 .getInstance()
						    			                 .getPropertiesManager()
						    			                 .getPropertyAsLong("complexQuery."+waitPrefix+".waitForGlobalSearchCache.minEvents", 100000000);
					    		if (minEvents > 0) {
					    			maxEventsWaitForGlobalSearchCache = minEvents;
					    			waitForGlobalSearchCache = true;
					    		}
					    	}
					    		
					    }
				    }
				    
				    minUnit = Configuration
			                 .getInstance()
			                 .getPropertiesManager()
			                 .getPropertyAsLong("complexQuery."+waitPrefix+".waitForGlobalSearchCache.reuse.minUnit", -1);
				    
				    if (minUnit > 0 && dataRequest.getStartTime() > 0){
				    	long diff = dataRequest.getEndTime() - dataRequest.getStartTime();
				    	if (diff>=minUnit){
				    		long reuseTime = Configuration
				    			                 .getInstance()
				    			                 .getPropertiesManager()
				    			                 .getPropertyAsLong("complexQuery."+waitPrefix+".waitForGlobalSearchCache.reuseTimeDefault", DateUtil.HOUR);
				    		
				    		// The reuse time is applied when the request has none (-1) or is a
				    		// user gadget, replacing any existing value for user gadgets.
				    		if (dataRequest.getReuseSearchTime() == -1 || dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET){
				    			dataRequest.setReuseSearchTime(reuseTime);
				    			
				    			minUnit = Configuration
				                 .getInstance()
				                 .getPropertiesManager()
				                 .getPropertyAsLong("complexQuery."+waitPrefix+".waitForGlobalSearchCache.forceUseGlobalCache.minUnit", -1);
				    			
				    			// A forceUseGlobalCache.minUnit of -1 follows the wait decision.
				    			// Zero or above compares it with the range. Any other negative
				    			// value turns forcing off.
				    			boolean reuseReadOnly = waitForGlobalSearchCache;
				    			if (minUnit != -1){
				    				if (minUnit >=0 && diff>=minUnit)
				    					reuseReadOnly = true;
				    				else
				    					reuseReadOnly = false;
				    			}
				    			
				    			if (reuseReadOnly){
				    				boolean reuseReadOnlyFlag = Configuration
				    					                .getInstance()
				    					                 .getPropertiesManager()
				    					                 .getPropertyAsBoolean("complexQuery."+waitPrefix+".waitForGlobalSearchCache.reuse.readOnly", false);
				    				// Forcing sets reuse time 0 and global-cache-only use;
				    				// read-only is set only when the reuse.readOnly property is
				    				// on.
				    				dataRequest.setForceUseGlobalCacheOnly(true);
				    				dataRequest.setReuseSearchTime(0);
				    				if (reuseReadOnlyFlag)
				    				dataRequest.setReadOnly(true);
				    			}
				    		}
				    	}
				    }
				    
				    
				    
				    // Waiting is cancelled when the found global repository is already complete.
				    // It is also cancelled when the request has a repository and a query with no
				    // non-view part, and the ignoreSearch property is on.
				    if (waitForGlobalSearchCache){
				    	if (searchDataRepository != null && searchDataRepository.isCompleted())
				    		waitForGlobalSearchCache = false;
				    	else if (dataRequest != null && dataRequest.getRepository() != null && 
				    				dataRequest.getComplexQuery() != null && dataRequest.getComplexQuery().getFirstNonViewQuery() == null &&
				    					 Configuration.getInstance().getPropertiesManager()
												.getPropertyAsBoolean("complexQuery."+waitPrefix+".waitForGlobalSearchCache.ignoreSearch", false))
				    		waitForGlobalSearchCache = false;
				    }
				}
				
			}
	}
	
	/**
	 * Floors time to a multiple of timeToRound; zero and negative times come back unchanged.
	 * Example: time 1000123456 and timeToRound 300000 give 999900000. A timeToRound of 0 would
	 * throw ArithmeticException, and the only call here passes a positive step.
	 */
	public long roundTimeToMinUnit(long time , long timeToRound){
		if (time <= 0)
			return time;
		long modTime = time % timeToRound;
		if (modTime > 0)
			time -= modTime;
		return time;
	}
	
	/**
	 * Runs initSearch and then doSearch() on the same instance, which is the order doSearch()
	 * relies on.
	 */
	public void doSearch(SearchComputationRequest request, SearchDataResult result) throws Exception {
		
		initSearch(request,result);	
		doSearch();;
	}
	
	/**
	 * Chooses among using a cache snapshot directly (runComplex), running while holding a lock, or
	 * calling runSearch, using the request prepared by initSearch.
	 */
	public void doSearch() throws Exception{
		SearchDataCacheRep cacheRep = null;
		if (isCancel())
			return;;

			SearchDataRequest dataRequest = request.getDataRequest();
			SearchDataRepository rep = null;
			
			SearchLockWrapper lock = null;
			boolean runComplex = false;
			// A read-only global-cache request uses the repository's cached snapshot when one
			// exists, and then only executes the models.
			if (dataRequest != null && dataRequest.isGlobalCacheReadOnly()){
				rep = dataRequest.getRepository();
				if (rep != null){
					cacheRep = rep.getCacheRep(dataRequest);
					if (cacheRep != null)
						runComplex = true;
				}
			}
			
			boolean isFullQueryLock = false;
			// The lock path applies only to non-global requests with a repository, requester type
			// 2 or user gadget, a repository that uses execute locks, and an optimized-cached
			// complex query.
			if (dataRequest != null && dataRequest.isGlobalCache() == false && dataRequest.getRepository() != null && 
					(dataRequest.getRequesterType() == 2 || dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET)){
					rep = dataRequest.getRepository();
					if (rep != null && rep.isExecuteLockRepository()) {
						boolean doLock = false;
						if (complexQuery != null) {
							if (complexQuery.isComplexOptimizedCached()) { 
								doLock = true;
							}
						}
						
						if (doLock) {
							lock = rep.getRunningLockWrapper();
							// The cache is read under the repository lock. On a miss the gadget
							// repository is tried, with requester type 4 switched to 2 for that
							// call and restored in the finally block.
							synchronized (lock) {
								cacheRep = rep.getCacheRep(request.getDataRequest());
								if (cacheRep == null && dataRequest.getGadgetRepository() != null){
									int reqType = dataRequest.getRequesterType();
									if (reqType == 4){
										dataRequest.setRequesterType(2);
									}
									try{
										cacheRep = dataRequest.getGadgetRepository().getCacheRep(request.getDataRequest());
									}finally{
										dataRequest.setRequesterType(reqType);
									}
								}
							}

							// On a miss the request either returns at once with
							// CHANGE_TO_REMOTE_STATUS, or keeps the repository lock so the search
							// runs under it.
							if (cacheRep == null) {
								if (dataRequest.isChangeToRemoteIfNoCache()){
									lock = null;
									result.setStatus(SearchDataResult.CHANGE_TO_REMOTE_STATUS);
									
									if (PRINT_PERFORMANCE)
											logPerfomance("change query to run in job allocation ", -1);;
										return;
								}else{
									if (lock == null)
										lock = rep.getRunningLockWrapper();
								}
							} else{
								lock = null;
								if (dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET 
										&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.ui.reuseResults.enabled", true) ){
									String query  = complexQuery.getFirstFunctionPartComplexTerm();
									if (query != null){
										synchronized (keysToLocks) {
											FullSearchLockWrapper fullSearchLockWrapper = keysToLocks.getIfPresent(query);
											if (fullSearchLockWrapper == null){
												fullSearchLockWrapper = new FullSearchLockWrapper(query);
												keysToLocks.put(query, fullSearchLockWrapper);
											}
											
											fullSearchLockWrapper.addSource();
											lock = fullSearchLockWrapper;
											isFullQueryLock = true;
										}
									}
								}
								runComplex = true;
							}
						}
					}
			} 
			
			
			try{
				if (lock != null) {
					// While this thread waits for the monitor, the job status handler is swapped
					// for a LockJobStatusListener that reports the lock holder's progress; the
					// original handler is restored once the lock is held.
					JobStatus status = request != null ? request.getStatus() : null;
					JobStatusHandler statusHandler = status != null ? status.getStatuseHandler() : null;
					long start = System.currentTimeMillis();
					if (status != null)
						status.setStatusHandler(new LockJobStatusListener(lock , request));
					synchronized (lock) {
						if (status != null)
							status.setStatusHandler(statusHandler);
						
						// Another thread holding the same repository lock may have stored results
						// while this one waited, so the cache is read again; only a miss runs
						// runSearch.
						if (isFullQueryLock == false){
							if (rep != null) {
								cacheRep = rep.getCacheRep(request.getDataRequest());
								if (cacheRep == null) {
									start = System.currentTimeMillis();
									// Putting the status on the lock lets waiting threads report
									// this run's progress; the finally block clears it.
									if (status != null)
										lock.setStatus(status);
									else
										lock.setStatus(null);
										
									try{
										runSearch();
										if (PRINT_PERFORMANCE)
											logPerfomance("Run with lock ", System.currentTimeMillis() - start);;
									}finally{
										lock.setStatus(null);
									}
									
								} else {
									runComplex = true;
									if (PRINT_PERFORMANCE)
											logPerfomance("Change from lock to use cache ", System.currentTimeMillis() - start);;
								}
							}
						}else{
							// The first holder of a per-query lock computes the models and stores
							// a clone of its snapshot in the wrapper. Later holders reuse the
							// wrapper's result data model instead.
							FullSearchLockWrapper lockWrapper = (FullSearchLockWrapper)lock;
							if (lockWrapper.getCacheRep() == null){
								start = System.currentTimeMillis();
								// runComplex is cleared so the models are not executed a second
								// time after the synchronized block.
								runComplex = false;
								updateWithCacheRep(cacheRep);
								
								SearchDataCacheRep localCacheRep = dataRequest.getCacheRep();
								SearchDataCacheRep origLocalRep = localCacheRep;
								
								// When the request has no snapshot of its own, a clone of the
								// shared one is set on it for this run. The finally block puts
								// back the original value, which may be null.
								if (localCacheRep == null){
									localCacheRep = (SearchDataCacheRep)cacheRep.clone();
									dataRequest.setCacheRep(localCacheRep);
								}
								boolean keepOutput = localCacheRep.isKeepOutputModel();
								// keepOutputModel is forced on so the computed model stays in the
								// snapshot to be copied into the wrapper; its earlier value is
								// restored afterwards.
								localCacheRep.setKeepOutputModel(true);
								try{
									if (status != null)
										lock.setStatus(status);
									else
										lock.setStatus(null);
									executeModels();
								}finally{
									lock.setStatus(null);
									localCacheRep.setKeepOutputModel(keepOutput);
									dataRequest.setCacheRep(origLocalRep);
								}
								
								if (localCacheRep.getSearchResultDataModel() != null){
									try{
										// If cloning throws, the wrapper keeps no snapshot, and
										// the next holder computes the models again.
										lockWrapper.setCacheRep((SearchDataCacheRep)localCacheRep.clone());
									}catch(Exception e){
									}
								}
								
								
								if (PRINT_PERFORMANCE)
										logPerfomance("Finish run complex from cache ", System.currentTimeMillis() - start);;
							}else{
								// Later holders work on a clone carrying the wrapper's model.
								// runComplex is still true, so executeModels runs on it after the
								// synchronized block.
								cacheRep = (SearchDataCacheRep)cacheRep.clone();
								cacheRep.setSearchResultDataModel(lockWrapper.getCacheRep().getSearchResultDataModel());
								if (dataRequest.getCacheRep() != null &&  dataRequest.getCacheRep().isKeepOutputModel())
									dataRequest.getCacheRep().setSearchResultDataModel(cacheRep.getSearchResultDataModel());
								
							}
						}
					}
					// Runs outside the synchronized block, so model execution from a cached
					// snapshot does not hold the lock.
					if (runComplex) {
						start = System.currentTimeMillis();
						updateWithCacheRep(cacheRep);
						
						try{
							if (status != null)
								lock.setStatus(status);
							else
								lock.setStatus(null);
							executeModels();
						}finally{
							lock.setStatus(null);
						}
						
						if (PRINT_PERFORMANCE)
								logPerfomance("Finish run complex from cache ", System.currentTimeMillis() - start);;
					}
				} else if (runComplex) {
					updateWithCacheRep(cacheRep);
					long start = System.currentTimeMillis();
					executeModels();
					if (PRINT_PERFORMANCE)
						logPerfomance("Finish run complex from cache ", System.currentTimeMillis() - start);;
				} else {
					runSearch();
				}
			}finally{
				// Always releases this run's registration on the per-query wrapper, even when the
				// search threw.
				if (isFullQueryLock)
					{
					FullSearchLockWrapper lockWrapper = (FullSearchLockWrapper)lock;
					if (lockWrapper != null){
					synchronized (keysToLocks) {
							lockWrapper.releaseSource();
						}
					}
				}
			}
	}
	
	/**
	 * Copies the snapshot's index results and serialized computation into the result and sets the
	 * index status percentage. A snapshot with only an output model sets the simple output model;
	 * otherwise its search result model is used.
	 */
	protected void updateWithCacheRep(SearchDataCacheRep cacheRep){
		if (cacheRep != null) {
			SearchDataRequest dataRequest = request.getDataRequest();
			getResult().setIndexResults(cacheRep.getIndexResults());
			getResult().setCacheComputation(cacheRep.getComputationSer());
			if (cacheRep.getIndexResults() != null){
				getResult().getIndexResults().setIndexSearchStatusPercentage(DefaultSearcherHelper.INDEX_SEARCH_PERCENTAGE);
			}
			if (dataRequest.getCacheRep() != null) {
				if (cacheRep.getSearchResultDataModel() == null && cacheRep.getOutputResultDataModel() != null)
					getResult().setComputationSimpleOutputDataModel(cacheRep.getOutputResultDataModel());
				else
					getResult().setComputationOutputDataModel(cacheRep.getSearchResultDataModel());
			} else{
				if (cacheRep.getSearchResultDataModel() == null && cacheRep.getOutputResultDataModel() != null)
					getResult().setComputationSimpleOutputDataModel(cacheRep.getOutputResultDataModel());
				else
					getResult().setComputationOutputDataModel(cacheRep.getSearchResultDataModel());
			}
		}
	}

	protected void runSearch() throws Exception {
		long time = System.currentTimeMillis();
		
		// A wait without an event limit returns a waiting status before any index search is made.
		if (waitForGlobalSearchCache && maxEventsWaitForGlobalSearchCache <= 0 ){
			result.setStatus(SearchDataResult.WAITING_FOR_GLOBAL_CACHE_STATUS);
			if (PRINT_PERFORMANCE)
					logPerfomance("Change query to waiting for global cache by period ", -1);;
			return;
		}
		runIndexSearch();
		if (PRINT_PERFORMANCE)
				logPerfomance("Finish run search on index ", System.currentTimeMillis() - time);;
		time = System.currentTimeMillis();
		// Status 2, overflow and waiting statuses end the run without executing the models.
		if (result != null && (result.getStatus() == 2 || result.getStatus() == SearchDataResult.OVERFLOW_MAX_RESULTS_STATUS || result.getStatus() == SearchDataResult.WAITING_FOR_GLOBAL_CACHE_STATUS)){
			return;
		}
		executeModels();
		if (PRINT_PERFORMANCE)
				logPerfomance("Finish run complex ", System.currentTimeMillis() - time);;
	}

	/**
	 * Builds or reuses the starting event model, chains the computation models onto it and runs
	 * the last one.
	 */
	public void executeModels() throws Exception{
		if (isCancel() || complexQuery == null)
			return;;
			SearchDataRequest dataRequest = request.getDataRequest();
			// When the index results report no repository change and an update is not forced, the
			// existing models are kept.
			if (result != null && result.getIndexResults() != null && result.getIndexResults().isRepositoryChanged() == false &&
					dataRequest != null && dataRequest.isForceUpdateDataModel() == false)
				return;;
			
			if (dataRequest != null ){
				// A model prepared in advance is used once as the result model and cleared from
				// the request.
				SearchResultDataModel preparedInAdvance = dataRequest.getPreparedInAdvance();
				if (preparedInAdvance != null) {
					getResult().setResultModel(preparedInAdvance);
					dataRequest.setPreparedInAdvance(null);
					return;
				}
			}
			
			boolean isGlobalCache = USE_GLOBAL_CACHE && dataRequest != null && dataRequest.isGlobalCache();
			// On the first run of a global-cache repository (search start time 0), more matches
			// than the limit narrow the range to one time frame ending at the end time. Example:
			// limit 1000000 and 3000000 matches keep only the last day, aligned to the time unit.
			// Otherwise the start time is set to -2, so later runs skip the check.
			if (GLOBAL_CACHE_TRUNCATE_MAX > 0 && isGlobalCache && dataRequest.isKeepDocScoresList() && complexQuery.isComplexQuery() && result.getIndexResults() != null 
					&& dataRequest.getRepository() != null && dataRequest.getRepository().getSearchStartTime() == 0){
				long eventsCount =  result.getIndexResults().getNumberOfEventsMatched();
				if (eventsCount > GLOBAL_CACHE_TRUNCATE_MAX){
					long endTime = dataRequest.getEndTime();
					if (endTime > 0){
						long startTime = endTime - GLOBAL_CACHE_TRUNCATE_TIME_FRAME;
						startTime = DateUtil.getStartTimeByStep(startTime, GLOBAL_CACHE_TRUNCATE_TIME_UNIT);
						result.getIndexResults().updateResultTimes(startTime, endTime, result.getIndexResults().getResultStep());
						dataRequest.setStartTime(startTime);
						dataRequest.setEndTime(endTime);
						dataRequest.getRepository().setSearchStartTime(startTime);
					}
				}else{
					dataRequest.getRepository().setSearchStartTime(-2);
				}
			}
			
			SearchResultDataModel model = null;
			// A new model is built only when the result has none: first the query's started input
			// model, then a records model, which is the live variant in live mode.
			if (result.getResultModel() == null) {
				if (complexQuery != null) {
					model = complexQuery.createStartedInputModel();
					if (model != null && request != null){
						model.setStatus(request.getStatus());
					}
				}
				boolean modelInitiated = false;
				if (model == null) {
					SearchResultRecordsModel recordsModel = isLive() ? new LiveSearchResultRecordsModel() :  new SearchResultRecordsModel();
					// Filtering by log ids takes priority over live initialisation; in that case
					// the live records model gets its resources and result set below instead of
					// through init.
					if (dataRequest != null && dataRequest.getFilterLogsIds() != null){
						Set<String> ids = dataRequest.getFilterLogsIds();
						String[] sources = ids.toArray(new String[ids.size()]);
						
						recordsModel.setLogIds(sources);
					} else if (isLive()){
						recordsModel.setResourcesManager(resourceMgr);
						recordsModel.setDataResult(result);
						recordsModel.init();
						modelInitiated = true;
					}
					model = recordsModel;
				} else if (dataRequest != null && dataRequest.getFilterLogsIds() != null){
					Set<String> ids = dataRequest.getFilterLogsIds();
					model = model.createModelBySources(ids);
				}
				if (modelInitiated == false){
					model.setResourcesManager(resourceMgr);
					model.setDataResult(result);
				}
				result.setResultModel(model);
			} else {
				model = result.getResultModel();;
			}

			// updateComputationDataModels replaces currentDataModel with the last computation
			// model when the query has computation queries.
			currentDataModel = model;
			updateComputationDataModels();
			if (currentDataModel != null) {
				executeComputationDataModels();
			}
	}
	
	/**
	 * Resumes every computation model and gives it the current job status, then re-runs the last
	 * model unless the index results are unchanged and no update is forced.
	 */
	public void resumeExecuteModels() throws Exception {
		if (isCancel() || complexQuery == null)
			return;;
			if (computationDataModels == null)
				return;
			
			for (int i=0;i<computationDataModels.size();i++){
				SearchResultDataModel model = (SearchResultDataModel)computationDataModels.get(i);
				model.resume();
				model.setStatus(request.getStatus());
			}
			
			if (result != null && result.getIndexResults() != null && result.getIndexResults().isRepositoryChanged() == false &&
					request.getDataRequest() != null && request.getDataRequest().isForceUpdateDataModel() == false)
				return;;
			
			if (currentDataModel != null) 
				executeComputationDataModels();
	}
	

	/**
	 * The status is stored only when a request exists.
	 */
	public void updateStatus(JobStatus status){
		if (request!= null)
			request.setStatus(status);;
	}

	/**
	 * Builds the complex query on the data request only when it is missing, then caches it in
	 * complexQuery.
	 */
	protected void updateComplexQuery() throws Exception {
		if (request == null)
			return;;
		if (request.getDataRequest() == null)
			return;;
		if (request.getDataRequest().getComplexQuery() == null)
			request.getDataRequest().updateComplexQuery();
		complexQuery = request.getDataRequest().getComplexQuery();
	}

	/**
	 * Each computation model takes the previous model as input; the first one takes the result
	 * model. A query that creates no model passes null as input to the next one. Every model
	 * shares one name-to-model map.
	 */
	protected void updateComputationDataModels() {
		if (complexQuery == null)
			return;;
		List queries = complexQuery.getComputationQueries();
		if (queries == null)
			return;;
		HashMap namesToModels = new HashMap();
		addComputationResultDataModels(namesToModels);
		SearchResultDataModel lastModel = result.getResultModel();
		boolean allowToPause = true;
		for (int i=0;i<queries.size();i++){
			ComputationComplexQuery query = (ComputationComplexQuery)queries.get(i);
			SearchComputationDataModel dataModel = query.createComputationDataModel();
			if (dataModel != null){
				dataModel.setDataResult(result);
				dataModel.setResourcesManager(getResourceMgr());
				dataModel.setInputModel(lastModel);
				dataModel.setNamesToDataModels(namesToModels);
				dataModel.setCpuLimit(request != null && request.getDataRequest()!= null ? request.getDataRequest().getCpuLimit() : -1);
				dataModel.setStatus(request.getStatus());
				dataModel.setIndex(i);
				dataModel.setAllowToPause(allowToPause);
				dataModel.init();
				computationDataModels.add(dataModel);
			}

			// The first query with a function operation is still allowed to pause, but no model
			// after it is.
			if (query.getFunctionOperation() != null )
				allowToPause = false;
			lastModel = dataModel;
		}
		currentDataModel = lastModel;

	}

	/**
	 * Registers the index summary under "searchsummary" and the event model under "searchevents",
	 * both lower-cased. The summary is marked over-time when getIndexSteps returns a positive step
	 * or -2.
	 */
	protected void addComputationResultDataModels(HashMap map) {
		if (result.getIndexResults() != null) {
			SearchResultIndexTableDataModel indexModel = new SearchResultIndexTableDataModel();
			indexModel.setIndexSearchResults(result.getIndexResults());
			long steps = getIndexSteps();
			if (steps > 0 || steps == -2){
				indexModel.setOverTime(true);
			}
			map.put("searchSummary".toLowerCase(), indexModel);
		}
		if (result.getResultModel() != null)
			map.put("searchEvents".toLowerCase(), result.getResultModel());
	}

	/**
	 * Only the last model in the chain is updated. Its output becomes the result model, and a
	 * distinct input model is fully disposed unless the model is paused.
	 */
	protected void executeComputationDataModels() throws Exception {
		if (!(currentDataModel instanceof SearchComputationDataModel))
			return;;
		
		SearchComputationDataModel lastDataModel = (SearchComputationDataModel)currentDataModel;
			lastDataModel.update();;
			SearchResultDataModel model = lastDataModel.getOutputModel();
			SearchResultDataModel inputModel = lastDataModel.getInputModel();
			if (model != null){
				result.setResultModel(model);
				if (inputModel != model && inputModel != null && lastDataModel.isPause() == false)
					inputModel.fulldispose();;
			}
	}

	/**
	 * Live and cancelled runs make no index search. A snapshot holding models, a drill-down hit,
	 * or a prepared model ends the method before the normal search.
	 */
	public void runIndexSearch() {
		if (isLive() || isCancel())
			return;;
			if (result != null && result.getRequest() != null){
				SearchDataRequest dataRequest = result.getRequest(); 
				SearchDataCacheRep cacheRep = dataRequest.getCacheRep();
				if (cacheRep != null && (cacheRep.getSearchResultDataModel() != null || cacheRep.getOutputResultDataModel() != null)){
					updateWithCacheRep(cacheRep);
					return;
				}
				
				// Monitor requests take the snapshot's computation and index results, but still go
				// on to search.
				if (cacheRep != null && cacheRep.getComputationSer() != null && dataRequest.isMonitor()){
					updateWithCacheRep(cacheRep);
				}
				
				// Read-only drill-downs on a complex query try the repository cache, then the
				// gadget repository with requester type 4 shown as 2, and return on a hit.
				if (result.getRequest().isGadgetDrillDownReadOnly() &&
						Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.drillDown.reuseGadgetCache", true) && 
						dataRequest.getComplexQuery() != null && dataRequest.getComplexQuery().isComplexQuery()){
					SearchDataRepository rep = dataRequest.getRepository();
					cacheRep = null;
					if (rep != null){
						cacheRep = rep.getCacheRep(request.getDataRequest());
						
						if (cacheRep == null && dataRequest.getGadgetRepository() != null){
							int reqType = dataRequest.getRequesterType();
							if (reqType == 4){
								dataRequest.setRequesterType(2);
							}
							try{
								cacheRep = dataRequest.getGadgetRepository().getCacheRep(request.getDataRequest());
							}finally{
								dataRequest.setRequesterType(reqType);
							}
						}
						
						if (cacheRep != null){
							updateWithCacheRep(cacheRep);
							return;
						}
					}
				}
				
				// A prepared model either drives a search with useIndex turned off, or gets an
				// empty complete result when there is no search query. If neither case applies,
				// the method returns without searching and leaves the model for executeModels.
				SearchResultDataModel preparedInAdvance = dataRequest.getPreparedInAdvance() ;
				if (preparedInAdvance != null) {
					if (dataRequest.getComplexQuery() != null && (dataRequest.getComplexQuery().isComplexQuery() == false ||  preparedInAdvance.shouldCalculateIndexResults())){
						getResult().setResultModel(preparedInAdvance);
						runner = new IndexSearchRunner();
						IndexSearchRequest runnerRequest = new IndexSearchRequest(request.getDataRequest());
						DataSearchQuery query = complexQuery == null ? null : complexQuery.getSearchQuery();
						if (query != null) {
							runnerRequest.setQuery(query);
							runnerRequest.setStatus(request.getStatus());
							request.getDataRequest().setUseIndex(false);
							runner.doSearch(runnerRequest, result);
							getResult().getIndexResults().setComplete(true);
						} else {
							IndexSearchResults indexResults = new IndexSearchResults();
							indexResults.setComplete(true);
							getResult().setIndexResults(indexResults);
						}

						dataRequest.setPreparedInAdvance(null);
					}
					
					return;
				}
			}

			DataSearchQuery query = complexQuery == null ? null : complexQuery.getSearchQuery();
			if (query != null) {
				runner = new IndexSearchRunner();
				boolean keepDocScores = request.getDataRequest().isKeepDocScoresList();
				IndexSearchRequest runnerRequest = new IndexSearchRequest(request.getDataRequest());
				runnerRequest.setQuery(query);
				runnerRequest.setIndexStep(getIndexSteps());
				runnerRequest.setKeepDocScoresList(keepDocScores);
				// Optimized-cached queries with a positive start time tell the runner to ignore
				// unchanged data.
				if (complexQuery != null && complexQuery.isComplexOptimizedCached()) {
					if (request.getDataRequest() != null && request.getDataRequest().getStartTime() > 0)
						runnerRequest.setIgnoreUnchanged(true);
					;

				}
				runnerRequest.setStatus(request.getStatus());
				runner.doSearch(runnerRequest, result);
				if (result != null && result.getRequest() != null) {
					// With return-on-max enabled, a match count above a positive max results sets
					// OVERFLOW_MAX_RESULTS_STATUS, so runSearch skips the models.
					if (result != null && result.getRequest() != null && result.getRequest().isReturnOnMaxResults()) {
						if (result.getRequest().getMaxResults() > 0 && result.getIndexResults()!= null) {
							long numOfResults = result.getIndexResults().getNumberOfEventsMatched();;
							if (numOfResults > 0)
								if (numOfResults > result.getRequest().getMaxResults()) {
									result.setStatus(SearchDataResult.OVERFLOW_MAX_RESULTS_STATUS);
									if (PRINT_PERFORMANCE)
											logPerfomance("Return without complex run. Index results = " + numOfResults + " , max results = " + result.getRequest().getMaxResults(), -1);;
									return;
								}
						}

					}
				}
				
				// After a search ending with status 1, a match count above the event limit turns
				// the run into a wait for the global cache.
				if (waitForGlobalSearchCache && maxEventsWaitForGlobalSearchCache > 0 && result.getStatus() == 1) {
					long numOfResults = result.getIndexResults().getNumberOfEventsMatched();;
					
					if (numOfResults > 0) {
						if (numOfResults > maxEventsWaitForGlobalSearchCache) {
							result.setStatus(SearchDataResult.WAITING_FOR_GLOBAL_CACHE_STATUS);
							if (PRINT_PERFORMANCE)
									logPerfomance("Change query to waiting for global cache by number of results. Index results = " + numOfResults + " , max results = " + result.getRequest().getMaxResults(), -1);;
							return;
						}
					}
				}
			}
	}

	/**
	 * Returns the step of the overTime operation of the first computation query that has a column
	 * whose result name is "searchSummary", ignoring case. Example: step unit 60000 and unit count
	 * 5 give 300000; a non-positive step unit such as -2 is returned as is. Otherwise it returns
	 * -1.
	 */
	protected long getIndexSteps() {
		long result = -1;
		if (complexQuery == null)
			return result;
		List queries = complexQuery.getComputationQueries();
		if (queries == null)
			return result;

		for (int i = 0; i < queries.size(); i++) {
			ComputationComplexQuery query = (ComputationComplexQuery) queries.get(i);
			SearchComputationColumnInfo[] allColumns = query.getAllQueryColumns();
			if (allColumns != null) {
				for (int j = 0; j < allColumns.length; j++) {
					SearchComputationColumnInfo searchComputationColumnInfo = allColumns[j];
					if (searchComputationColumnInfo.getResultName() != null
							&& searchComputationColumnInfo.getResultName().equalsIgnoreCase("searchSummary")) {
						Object op = query.getOperationByType("overTime");
						if (op != null) {
							OverTimeSearchComputationOperation overTime = (OverTimeSearchComputationOperation) op;;
							return overTime.getStepUnit() > 0 ? overTime.getStepUnit() * overTime.getUnitCount() : overTime.getStepUnit();
						}
						// Only leaves the column loop, so a query without an overTime operation
						// lets the search go on to the next query.
						break;
					}
				}

			}
		}

		return result;
	}

	public SearchResourcesManager getResourceMgr() {
		return resourceMgr;
	}

	public void setResourceMgr(SearchResourcesManager resourceMgr) {
		this.resourceMgr = resourceMgr;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}

	/**
	 * Marks the run cancelled, stops the index runner and cancels every computation model.
	 */
	public void stop() {
		isCancel = true;;
		if (runner != null)
			runner.stop();;
		for (int i=0;i<computationDataModels.size();i++){
			SearchResultDataModel model = (SearchResultDataModel)computationDataModels.get(i);
			model.cancel();
		}
	}

	/**
	 * Pauses the runner and every listed model. currentDataModel is paused as well, even when it
	 * is also in the list.
	 */
	public void pause() {
		
		
		
		if (runner != null)
			runner.pause();
		
		for (int i=0;i<computationDataModels.size();i++){
			SearchResultDataModel model = (SearchResultDataModel)computationDataModels.get(i);
			model.pause();
		}
		
		
		if (currentDataModel != null){
			currentDataModel.pause();
		}
	}

	/**
	 * Resumes the current model, then the index runner, creating a runner if none exists.
	 */
	public void resumeIndexSearch() {
		if (isCancel())
			return;;
		if (currentDataModel != null) 
			currentDataModel.resume();
		
		DataSearchQuery query = complexQuery == null ? null : complexQuery.getSearchQuery();
		if (query != null) {
			if (runner == null)
				runner = new IndexSearchRunner();;
			boolean keepDocScores = request.getDataRequest().isKeepDocScoresList();
				IndexSearchRequest runnerRequest = new IndexSearchRequest(request.getDataRequest());
				runnerRequest.setQuery(query);
				runnerRequest.setIndexStep(getIndexSteps());
				runnerRequest.setKeepDocScoresList(keepDocScores);
				if (complexQuery != null && complexQuery.isComplexOptimizedCached()) {
					if (request.getDataRequest() != null && request.getDataRequest().getStartTime() > 0)
						runnerRequest.setIgnoreUnchanged(true);;
					
				}
				runner.resume(result);
			
		}
	}

	/**
	 * Stops only when not already cancelled.
	 */
	public void dispose() {
		if (!isCancel){
			stop();;
		}
	}

	public SearchDataResult getResult() {
		return result;
	}

	public void setResult(SearchDataResult result) {
		this.result = result;
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	/**
	 * Builds the description once and caches it. When no request or query string is available, it
	 * stores "" and returns null from then on, even if a request appears later.
	 */
	protected String getPerformanceQuery(){
		if (performanceQuery == null && getResult() != null && getResult().getRequest() != null){
			SearchDataRequest req = getResult().getRequest();
			if (req.getComplexQuery()  != null){
				String query = req.getComplexQuery().getQueryString();
				if (query != null && query.length() > 0){
					StringBuffer buffer = new StringBuffer();
					buffer.append("dataResultObj=").append(getResult());
					buffer.append(", executeMode=").append(req.getExecuteMode());
					buffer.append(", requesterType=").append(req.getRequesterType());
					buffer.append(", isGlobalCache=").append(req.isGlobalCache());
					buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
					buffer.append(", isExternalModel=").append(req.getExternalDataModel() != null);
					buffer.append(", isUsingPreviousModel=").append(req.getCacheRep() != null ? req.getCacheRep().getSearchResultDataModel() != null || req.getCacheRep().getOutputResultDataModel() != null: false);
					buffer.append(", cacheKey=").append(req.getCacheKey());
					buffer.append(", query=").append(query);
					buffer.append(", opionalCacheQuery=").append(req.getOptionalCacheQuery());
					buffer.append(", sharedReadPath=").append((req.getRepository() != null) ?req.getRepository().getPath() : "");
					buffer.append(", sharedGlobalReadPath=").append((req.getCacheRepository() != null) ?req.getCacheRepository().getPath() : "");
					
					performanceQuery = buffer.toString();
				}
			}
			
		}
		
		if (performanceQuery != null)
			if (performanceQuery.length() > 0)
				return performanceQuery;
			else
				return null;
		performanceQuery = "";
		return null;
	}
	
	/**
	 * Writes an audit event with the message, the duration and the cached description; a time of
	 * -1 marks events without a duration, and nothing is written when there is no description.
	 */
	protected void logPerfomance(String message , long time){
			String info = getPerformanceQuery();
			if (info != null){
				AuditManager.getInstance().write(
						       new LogSystemAuditEvent(
						    		   AuditConstants.BASIC_AUDIT_LEVEL,  
						    		    SystemUserConext.getSystemUserContext(), 
						    	 	 	"VIEW", 
						    		 	 	"Complex Search", "SEARCH_ENGINE", 
						    		 	message + " in " + time + " ms with info " + info));
			}
		
	}
	
	
	
	/**
	 * Reports the progress of the thread holding the lock to a job that is waiting for it, keeping
	 * the last values seen in lastStatus.
	 */
	static class LockJobStatusListener implements JobStatusHandler{
		protected SearchLockWrapper lock = null;
		protected SearchComputationRequest req = null;
		protected JobStatus lastStatus = new JobStatus();
		
		
		
		public LockJobStatusListener(SearchLockWrapper lock, SearchComputationRequest req) {
			this.lock = lock;
			this.req = req;
		}

		/**
		 * Falls back to the lastStatus snapshot while the lock carries no status.
		 */
		private JobStatus getJobStatus(){
			JobStatus result = lock.getStatus();
			if (result == null)
				result = lastStatus;
			
			return result;
		}
		@Override
		public String getCurrentStatus() {
				JobStatus status = getJobStatus();
				if (status != null){
					// Each reading is copied into lastStatus, so the last value is still reported
					// after the holder clears its status.
					String result = status.getCurrentStatus();
					lastStatus.setCurrentStatus(result);
					return result;
				}
				return null;
		}

		@Override
		public long getPosition() {
			JobStatus status = getJobStatus();
			if (status != null){
				long result = status.getPosition();
				lastStatus.setPosition(result);
				return result;
			}
			return 0;
		}

		@Override
		public long getTotalSize() {
			JobStatus status = getJobStatus();
			if (status != null){
				long result = status.getTotalSize();
				lastStatus.setTotalSize(result);
				return result;
			}
			return 0;
		}

		@Override
		public double getPrecentPosition() {
			// Unlike the other getters, the percentage is not copied into lastStatus; when the
			// lock has no status it comes from lastStatus itself.
			JobStatus status = getJobStatus();
			if (status != null){
				return status.getPrecentPosition();
			}
			return 0;
		}
		
	}
	
	

}
