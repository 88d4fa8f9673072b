/*
 * Runs an index search for one request over a set of log ids and publishes per-log results into
 * the IndexSearchResults held by the caller's SearchDataResult, optionally reusing and storing
 * cached results in a repository. doSearch first calls setRequest and init to rebuild the result
 * holders and the shared repository. It then parses the query into per-source queries, picks and
 * filters the log ids, and either loads the cache, runs doLocalSearch through a LogsSearcher and
 * stores the cache, or fills results without searching. In user-search mode the searcher pushes
 * each finished log back through update and updateFailure, which synchronize on the runner. pause,
 * updateSearchState and resume share awaitingSearchers and partialSearchers, so a resumed run
 * searches only unfinished logs and waits first for any background cache store.
 */
package zalmerio.eye.search.engine;

import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.filters.query.AbstractQueryFilter;
import zalmerio.eye.data.filters.query.QueryFilterParser;
import zalmerio.eye.data.index.SearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DocScores;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchInfo;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchQuery;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResults;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearchResultsUpdater;
import zalmerio.eye.data.index.adapters.defaultadapter.LogsSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.MultiSegmentSearchState;
import zalmerio.eye.data.index.adapters.defaultadapter.impl.SearchState;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataIndexResult;
import zalmerio.eye.search.common.SearchDataRepository;
import zalmerio.eye.search.common.SearchDataRepositoryRequest;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.store.SearcComputationSharedMultiMeta;
import zalmerio.eye.search.computation.store.SearcComputationSharedRepository;
import zalmerio.eye.search.computation.store.SearchComputationSharedMetaInfo;
import zalmerio.eye.search.computation.store.SharedRepoisotryAddDataRequest;
import zalmerio.eye.search.computation.store.file.SearcComputationSharedFileRepository;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.search.SearchTerm;
import zalmerio.eye.util.search.SearchTermConverter;

/**
 * Implements LogsSearchResultsUpdater so that, in user-search mode, the LogsSearcher created in
 * doLocalSearch can hand each finished log's results back through update and updateFailure while
 * the search is still running.
 */
public class IndexSearchRunner implements LogsSearchResultsUpdater {
	/**
	 * Gates every cache step: loadCacheResults, createSharedRepository and storeCacheResults0 do
	 * nothing with the repository unless this is true.
	 */
	public final boolean cacheIndex = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.index.useCache",false);
	/**
	 * In monitor mode with index use off, true makes updateSearchLogsMonitorOnly run a bounded
	 * index search before building log infos.
	 */
	public final boolean monitorCheckWithIndex =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.index.monitorCheckWithIndex",false);
	/**
	 * Same as the flag above, but it applies only when the request has a start time above zero.
	 */
	public final boolean monitorPeriodCheckWithIndex =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.index.monitorPeriodCheckWithIndex",false);
	/**
	 * Passed to doLocalSearch as maxLogsInQuery by the monitor path, so it is the number of log
	 * ids searched per LogsSearcher batch.
	 */
	public final int monitorIndexMaxResults = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.index.monitorIndexMaxResults",100);
	/**
	 * Reaches the search query only in user-search mode, and even then it is turned off for
	 * complex queries and for global-cache results, unless the request is itself a global-cache
	 * request.
	 */
	public boolean allowLowerLevelUpdate =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.index.allowLowerLevelUpdate",true);
	
	/**
	 * When false, requests flagged as global cache skip repository creation, cache loading and
	 * storing. When true, a miss in the request's own repository falls back to the cache
	 * repository.
	 */
	public boolean useSearchEngineGlobalCache =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.globalCache.enabled",false);
	/**
	 * When cached results cover different times or a different step than the request, true keeps
	 * them if isUsable accepts the request. False always drops them.
	 */
	protected boolean useSearchCachePartialMatch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.usePartialMatch",false);
	//1024 * 1024 ~ 1 MB 
	public long maxCachedLogSearchResultsSize =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.maxCachedLogSearchResultsSize",1048576l);
	/**
	 * A value of 0 makes doLocalSearch return empty results without searching. A positive value
	 * skips the search while the newest global-cache entry is younger than this many milliseconds.
	 * The default of -1 disables both.
	 */
	protected long simpleSearchExecutionInterval = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchEngineCache.globalCache.simpleSearchExecutionInterval",-1l);
	/**
	 * Turns on audit events that record whether the global cache was used and how long loading and
	 * searching took.
	 */
	protected boolean writeToDebugLog = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("searchEngineCache.writeToDebugLog",false);
	//5 min
	protected long TIME_DIFF_GLOBAL_CACHE_USE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.timeDiffForUseGlobalCache",300000l);
	//1 day
	protected long CACHE_OVERFLOW_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.globalCache.overflowTime",DateUtil.DAY);
	/**
	 * Chooses the flags passed to getLogBrowserManager in createSearchResultLogInfo, and whether
	 * the log's filter manager is cloned before the search filter is added to it.
	 */
	protected boolean LOG_INFO_USE_BASIC_LOG = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("searchEngineCache.logInfoUseBasicLog",true);	
	/**
	 * When true, a user search that was stopped does not store its partial results into the cache.
	 */
	protected boolean SKIP_STORE_CACHE_FOR_STOPPED_USER_SEARCHES = Configuration.getInstance().getPropertiesManager().
			getPropertyAsBoolean("searchEngineCache.skipStoreCacheForStoppedUserSearches",true);
	
	/**
	 * The group and key under which cached results are loaded and stored. The group with an empty
	 * key gives the directory used by the shared file repositories.
	 */
	public static final String REPOSITORY_GROUP = "index";
	public static final String REPOSITORY_KEY = "obj";
	/**
	 * resume sets RUNNING and pause sets PAUSED. update drops incoming results while the status is
	 * PAUSED.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_STOPPED = 2;
	public static final int STATUS_PAUSED = 3;
	
	protected Logger log = Logger.getLogger(getClass());
	/**
	 * The last LogSearchResult converted for each log id, written by createSearchDataIndexResult.
	 * A later result for the same log replaces an earlier one.
	 */
	protected HashMap<String, LogSearchResult> logsResults = new HashMap<String, LogSearchResult>();
	protected boolean stop;
	protected Object resultsLock = new Object();
	protected IndexSearchRequest request = null;	
	/**
	 * The results of the current run. doLocalSearch fills this object and returns it, and doSearch
	 * and resume assign the returned object back here.
	 */
	protected IndexSearchCacheResults results = null;
	/**
	 * Loaded by loadCacheResults. It is handed to the search query for reuse and compared with the
	 * new map to decide whether the repository changed.
	 */
	protected IndexSearchCacheResults cacheResults = null;
	protected SearchDataRequest dataRequest = null;
	protected String searchString = "";
	/**
	 * Per-log query strings from the parsed search. These stay null when the search string is
	 * empty, and in that case every log uses searchString.
	 */
	protected HashMap<String, String> sourcesToQueries = null;
	/**
	 * A query that applies to all logs. When set, doLocalSearch uses it in place of searchString,
	 * and doSearch searches all indexed logs.
	 */
	protected String allQuery = null;
	protected SearchDataResult result = null;
	protected IndexSearchResults indexSearchResults = null;
	/**
	 * The newest lastModified time among global-cache entries read by createCacheResults. It stays
	 * -1 until one is seen.
	 */
	protected long globalCacheResultsTime = -1;
	/**
	 * True when cached results were loaded but then discarded as unusable. The search query is
	 * told so.
	 */
	protected boolean isCacheCleared = false;
	/**
	 * Per-log change codes produced by doLocalSearch: 2 for a log whose index creation differs
	 * from the cache, INDEX_NOT_CHANGED for an equal log. The map is left empty when the whole
	 * repository is unchanged.
	 */
	protected HashMap<String, Integer> logsIndexedChanged = null;
	protected LogsSearcher logsSearcher = null;
	protected boolean inUserSearchMode = false;
	protected boolean isAllTime = false;
	protected boolean isComplex = false;
	protected boolean isIndexSummary = false;
	/**
	 * Log ids still to be searched after a pause. Null means none, and in that case resume only
	 * marks the results complete.
	 */
	protected String[] awaitingSearchers = null;
	/**
	 * Search state of logs searched only in part. It is passed to every new search query so that
	 * the searcher can continue where it stopped, and addCompletedSegment records finished
	 * segments here.
	 */
	protected HashMap<String, SearchState> partialSearchers = new HashMap<String, SearchState>();
	protected int status;
	/**
	 * A writable file repository for the request's cache. sharedReadRepository is normally the
	 * same object, but loadCacheResults replaces it with a reader over the global cache
	 * repository. Both are disposed after a store.
	 */
	protected SearcComputationSharedRepository sharedRepository = null;	
	protected SearcComputationSharedRepository sharedReadRepository = null;
	protected boolean isGlobalCacheResult = false;
	
	/**
	 * Log ids removed from every log list by updateLbmsList. They are filled only for queries that
	 * do not name sources.
	 */
	protected Set<String> ignoreSources = null;
	
	/**
	 * Written by the search thread when the store runs in the background, and read by resume,
	 * which joins it; hence volatile.
	 */
	private volatile Thread storeThread = null;
	
	public IndexSearchRunner() {		
	}
	
	public IndexSearchRunner(IndexSearchRequest request) {
		setRequest(request);		
	}
	
	/**
	 * Uses the request's own index step when positive, else the data request's step. A step of -1
	 * with both times set is replaced by DateUtil.getSteps over the range. Otherwise the value is
	 * returned as it is, which may be -1 or 0.
	 */
	protected long getIndexStep() {		
		long result = request.getIndexStep() > 0 ? request.getIndexStep() : dataRequest.getStep();
		if(result == -1 && dataRequest.getStartTime() > 0 && dataRequest.getEndTime() > 0) {
			result = DateUtil.getSteps(dataRequest.getStartTime(),dataRequest.getEndTime());
		}
		return result;
	}
	/**
	 * Replaces results and indexSearchResults on every call, so a resumed run starts from empty
	 * holders. A SearchDataResult is created only when the caller gave none. dataRequest must
	 * already be set through setRequest.
	 */
	public void init() {
		if(result == null) {
			result = new SearchDataResult();
		}
		results = new IndexSearchCacheResults();	
		results.setStartTime(dataRequest.getStartTime());
		results.setEndTime(dataRequest.getEndTime());
		results.setStep(getIndexStep());
		indexSearchResults = new IndexSearchResults();
		indexSearchResults.setResultStartTime(dataRequest.getStartTime());
		indexSearchResults.setResultEndTime(dataRequest.getEndTime());
		indexSearchResults.setResultStep(getIndexStep());
		indexSearchResults.setIndexStep(getIndexStep());
		// Because && binds tighter than ||, this reads as: requester type 1 always counts, while
		// type 2 and gadget drill-down count only in execute mode 1.
		inUserSearchMode = dataRequest.getRequesterType() == 1
				|| (dataRequest.getRequesterType() == 2
				|| dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_GADGET_DRILLDOWN)
				&& dataRequest.getExecuteMode() == 1;
		// Both times at -1 marks an all-time search. updateSearchResults then derives the time
		// window from the results themselves.
		isAllTime = dataRequest.getStartTime() == -1 && dataRequest.getEndTime() == -1;
		result.setIndexResults(indexSearchResults);
		// Runs after dataRequest is known, because the repository depends on its repository,
		// global-cache and read-only flags.
		createSharedRepository();
	}	
	/**
	 * The order matters: setRequest and init come first because every later step reads dataRequest
	 * and the fresh result holders. Parse errors and search failures are logged, not rethrown, so
	 * the caller keeps whatever was filled in before the failure.
	 */
	public void doSearch(IndexSearchRequest request, SearchDataResult extResult) {
		setRequest(request);
		result = extResult;
		init();
		// init has already reset the result holders, so a request without a query leaves them
		// empty and not marked complete.
		if(request == null || request.getQuery() == null) return;
		try {
			updateSourcesToQueries();
			String[] lbms = null;
			// Searches every indexed log when the query names no sources or carries an all-logs
			// part. Otherwise only the named sources are searched.
			if(getSourcesToQueries() == null || (getAllQuery() != null && getAllQuery().length() > 0)) {							
				lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(dataRequest.getUserContext(), true,false, true);
			}else {
				Set<String> lbmIds = sourcesToQueries.keySet();
				lbms = new String[lbmIds.size()];
				lbms = lbmIds.toArray(lbms);				
			}
			// Drops the sources listed in ignoreSources. The array is returned unchanged when
			// there is nothing to drop.
			lbms = updateLbmsList(lbms);
			if(lbms != null) {
				for(int i = 0; i < lbms.length; i++) {
					indexSearchResults.addSearchedLogId(lbms[i]);
				}			
				// A live start time makes the chosen logs refresh as live logs before they are
				// searched.
				if(request.getDataRequest() != null && request.getDataRequest().getLiveStartTime() > 0) {
					LogDataStoreHelper.updateLiveLogs(lbms, true);
				}
			}
			boolean isUseIndex = true;
			// A complex query can switch index use off. Its computation flags are read here so
			// that doLocalSearch and createCacheResults see them.
			if(request.getDataRequest() != null && request.getDataRequest().getComplexQuery() != null) {
				ComplexSearchQuery complexQuery = request.getDataRequest().getComplexQuery();
				isUseIndex = complexQuery.isUseIndex();
				updateFlagsByQuery();
			}
			if(isUseIndex && request.isUseIndex()) {
				// The cache must be loaded before doLocalSearch, because the search query is built
				// from cacheResults, isCacheCleared and isGlobalCacheResult.
				loadCacheResults();
				results = doLocalSearch(lbms, -1);
				if(result != null && result.getIndexResults() != null) {
				  result.getIndexResults().setIndexSearchStatusPercentage(DefaultSearcherHelper.INDEX_SEARCH_PERCENTAGE);
				}
				// Converts the search output into indexSearchResults and marks it complete, even
				// if the conversion stops early.
				updateSearchResults();
				// Stores only when doLocalSearch did not find the new per-log map equal to the
				// cached one.
				if(cacheIndex && indexSearchResults.isRepositoryChanged()) {					
					storeCacheResults();
				}
			}else {
				// Without the index, monitor searches build per-log infos, while other searches
				// publish placeholder results for the whole time window.
				boolean isMonitor = (request != null && request.getDataRequest() != null &&  request.getDataRequest().getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR);  
				if(isMonitor) {
				  updateSearchLogsMonitorOnly(lbms);
				}else {
				  updateSearchLogsOnly(lbms);
				}
			}
		}
		catch(Exception e) {
			log.error("An error occurred while searching for "+searchString, e);
		}
	}
	
	/**
	 * Pauses the running searcher before the status changes. From then on, update calls from that
	 * searcher are ignored.
	 */
	public void pause() {
		if(logsSearcher != null) {
			logsSearcher.pause();
		}
		status = STATUS_PAUSED;
	}
	
	/**
	 * isComplex is true only when the complex query has at least one computation query.
	 * isIndexSummary can be true only for complex queries.
	 */
	protected void updateFlagsByQuery() {
		if(request.getDataRequest() != null && request.getDataRequest().getComplexQuery() != null) {
			ComplexSearchQuery complexQuery = request.getDataRequest().getComplexQuery();
			isComplex =  complexQuery != null 
					&& complexQuery.getComputationQueries() != null 
					&& complexQuery.getComputationQueries().size() > 0;
			isIndexSummary = false;
			if(isComplex) {
				isIndexSummary = complexQuery.isIndexSummaryUsed();
			}
		}
	}
	
	//TODO: optimize resume operation
	public void resume(SearchDataResult extResult) {
		try {
			status = STATUS_RUNNING;
			result = extResult;
			if(awaitingSearchers == null) {
				//nothing to do only update time, it is not the best solution
				//need to check such cases later
				if(indexSearchResults != null) {
					indexSearchResults.setComplete(true);
				}
				return;
			}
			// Waits for a background cache store, which reads results and disposes the
			// repositories, before init replaces both.
			Thread pendingStoreThread = storeThread;
			if(pendingStoreThread != null) {
				pendingStoreThread.join();
			}
			init();
			if(indexSearchResults != null) {
				indexSearchResults.setComplete(false);
			}
			// These are the ids that updateSearchState left after the paused run, so fully
			// searched logs are not searched again.
			String[] lbms = awaitingSearchers;
			if(lbms != null) {
				for(int i = 0; i < lbms.length; i++) {
					indexSearchResults.addSearchedLogId(lbms[i]);
				}			
				boolean isUseIndex = true;
				if(request.getDataRequest() != null && request.getDataRequest().getComplexQuery() != null) {
					ComplexSearchQuery complexQuery = request.getDataRequest().getComplexQuery();
					isUseIndex = complexQuery.isUseIndex();
					updateFlagsByQuery();
				}
				if(isUseIndex && request.isUseIndex()) {
					results = doLocalSearch(lbms, -1);
					updateSearchResults();
					if(cacheIndex && indexSearchResults.isRepositoryChanged()) {					
						storeCacheResults();
					}
				}else {
					boolean isMonitor = (request != null && request.getDataRequest() != null &&  request.getDataRequest().getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR);  
					if(isMonitor) {
					  updateSearchLogsMonitorOnly(lbms);
					}else {
					  updateSearchLogsOnly(lbms);
					}
				}
			}
		}
		catch(Exception e) {
			log.error("An error occurred while searching for "+searchString, e);
		}
	}
	
	/**
	 * Requester type 2 stores on the calling thread. Every other type stores on a new thread named
	 * with the current time, kept in storeThread so that resume can join it.
	 */
	private void storeCacheResults() {
		if(SKIP_STORE_CACHE_FOR_STOPPED_USER_SEARCHES && stop && inUserSearchMode) {
			return;
		}
		if (dataRequest.getRequesterType() == 2) {
			storeCacheResults0();
		} else {
			storeThread = new Thread("SearchCacheStoreThread_" + System.currentTimeMillis()) {
				public void run() {
					storeCacheResults0();
				}
			};
			storeThread.start();
		}
	}
	
	/**
	 * Acts only when the searcher is paused. It rebuilds the same log list as doSearch and marks
	 * as awaiting every log except those with a complete MultiSegmentSearchState. Logs with any
	 * other state, or none, are awaited in full.
	 */
	protected void updateSearchState() {
		if(!logsSearcher.isPaused()) {
			return;
		}
		String[] lbms = null;
		if(getSourcesToQueries() == null || (getAllQuery() != null && getAllQuery().length() > 0)) {							
			lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(dataRequest.getUserContext(), true,false, true);
		}else {
			Set<String> lbmIds = sourcesToQueries.keySet();
			lbms = new String[lbmIds.size()];
			lbms = lbmIds.toArray(lbms);				
		}
		lbms = updateLbmsList(lbms);
		awaitingSearchers = null;
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0;i < lbms.length; i++) {
			String lbmId = lbms[i];
			
			SearchState searchRunnerSearchState = partialSearchers.get(lbmId);
			if(searchRunnerSearchState instanceof MultiSegmentSearchState) {
				MultiSegmentSearchState multiSegmentSearchRunnerSearchState = (MultiSegmentSearchState)searchRunnerSearchState;
				if(!multiSegmentSearchRunnerSearchState.isComplete()) {
					list.add(lbmId);
				}
			}else {
				list.add(lbmId);
			}
		}
		if(list.size() > 0) {
			awaitingSearchers = list.toArray(new String[list.size()]);
		}
	}
	
	/**
	 * Waits for the pause to settle, then rebuilds awaitingSearchers from two sources. One is the
	 * ids of consumers still queued in the searcher. The other is the started searchers whose
	 * results are missing or whose state is null or incomplete. The incomplete ones are also kept
	 * in partialSearchers.
	 */
	protected void updateNonCompletedSearchers(LogsSearcher logsSearcher) {
		if(!logsSearcher.isPaused()) {
			return;
		}
		logsSearcher.waitForPauseCompletion();
		awaitingSearchers = null;
		partialSearchers = new HashMap<String, SearchState>();
		List<ResourceConsumer> awaitingConsumers = logsSearcher.getAwaitingConsumers();	
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0; awaitingConsumers != null && i < awaitingConsumers.size(); i++) {
			LogSearcher logSearcher = (LogSearcher) awaitingConsumers.get(i);
			LogSearchQuery lsq = logSearcher.getSearchQuery();
			String[] lbmIds = lsq.getLbmsIds();
			if(lbmIds != null) {
				for(int j = 0; j < lbmIds.length; j++) {
					list.add(lbmIds[j]);
				}
			}
		}
		// A started log with results but no state is put into partialSearchers with a null value,
		// and it is also added to the awaiting list.
		Map logsToSearchResults = logsSearcher.getLogsToSearchResults();
		HashMap<String, JobStatus> startedSearchers = logsSearcher.getStartedSearchers();
		Iterator<String> it = startedSearchers.keySet().iterator();
		while(it.hasNext()) {
			String lbmId = it.next();
			LogSearchResults logSearchResults = (LogSearchResults)logsToSearchResults.get(lbmId);
			if(logSearchResults != null) {
				SearchState searchState = logSearchResults.getSearchState();
				if(searchState == null || !searchState.isComplete()) {
					partialSearchers.put(lbmId, searchState);
					list.add(lbmId);
				}
			}else {
				list.add(lbmId);
			}
		}
		if(list.size() > 0) {
			awaitingSearchers = list.toArray(new String[list.size()]);
		}
	}
	
	/**
	 * True while any log is still waiting or any partial search state is kept.
	 */
	protected boolean needToCompleteSearch() {
		return (awaitingSearchers != null && awaitingSearchers.length > 0) || (partialSearchers != null && partialSearchers.size() > 0);
	}
	
	/**
	 * Builds one log info per id for monitor searches without the full index path. When an index
	 * check is enabled, logs found empty without error get the shared empty result and a minimal
	 * info. Every other log gets a full info with a null result.
	 */
	protected void updateSearchLogsMonitorOnly(String[] lbms) {
		if(indexSearchResults == null) {
			indexSearchResults = new IndexSearchResults();
		}
		Map map = null;
		// The period check needs a start time above zero. The plain check applies whatever the
		// time range is.
		if(monitorCheckWithIndex || (request.getDataRequest().getStartTime() > 0 && monitorPeriodCheckWithIndex)) {
			results = doLocalSearch(lbms, monitorIndexMaxResults);
			map = results.getLogsToSearchResults();
		}
		if(lbms != null) {
			String logSearchString = null;
			for(int i = 0; i < lbms.length; i++) {
				String logId = lbms[i];				
				// Picks the query for this log: its per-source query, else the all-logs query,
				// else the raw search string.
				if(getSourcesToQueries() == null) {
					logSearchString = searchString;
				} else {
					logSearchString = getSourcesToQueries().get(logId);
					if (logSearchString == null) {
						logSearchString = allQuery;
					}
					if (logSearchString == null) {
						logSearchString = searchString;
					}
				}
				SearchResult result = null;
				SearchResultLogInfo logInfo = null;
				LogSearchResults searchResults = map == null ? null : (LogSearchResults)map.get(logId);
				if(searchResults != null && searchResults.isEmpty() && !searchResults.isError()) {
					result = LogSearchResult.EMPTY_LOG_SEARCH_RESULT;
					logInfo = new SearchResultLogInfo();
					logInfo.setLogId(logId);
					logInfo.setSearchString(logSearchString);
				}else {
					logInfo = createSearchResultLogInfo(logId,logSearchString);					
				}
                // A log whose manager cannot be opened gets no info and no result entry.
                if(logInfo != null) {
                	indexSearchResults.addLogInfo(logInfo);
		    		indexSearchResults.addLogsToResult(logId, result);
                }
			}
			// Results are marked complete only when a log list was given.
			indexSearchResults.setComplete(true);
		}
	}
	
	/**
	 * Publishes placeholder results with zero frequency, flagged empty, for logs that the search
	 * returned nothing for. With a request start time, the request's window and step are used.
	 * Otherwise the window is taken from the log retention age.
	 */
	protected void addEmptyLogs(String[] lbms) {
		if(indexSearchResults == null) {
			indexSearchResults = new IndexSearchResults();
		}
		long startTime = System.currentTimeMillis();
		long endTime = startTime + 300000L;
		long step = 300000L;
		boolean updateResultTimes = true;
		if(dataRequest.getStartTime() > 0) {
			startTime = dataRequest.getStartTime();
			endTime = dataRequest.getEndTime();
			step = dataRequest.getStep();
		}else {
			// In the retention case the placeholders themselves carry no times. The computed
			// window is passed only to updateLogSearchResults.
			updateResultTimes = false;
			// When the retention age is -1, the window stays now to now plus five minutes with a
			// five-minute step.
			long interval = LogCollectionSystemManager.getInstance().getMaxDeleteFilesAgeInMs();
			if(interval > -1) {
				String maxDeleteFilesAgeDeltaStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.index.maxDeleteFilesAgeDelta", "2d");
				if(maxDeleteFilesAgeDeltaStr != null && maxDeleteFilesAgeDeltaStr.trim().length() > 0) {
					long maxDeleteFilesAgeDelta = DateUtil.getDescriptiveTimeInterval(maxDeleteFilesAgeDeltaStr);
					interval += maxDeleteFilesAgeDelta;
				}
				// Example: a retention of 30 days plus the default 2d gives a start 32 days back,
				// floored to a day boundary. An end at 10:07:30 is rounded down to 10:05 and then
				// moved forward to 10:10.
				startTime = System.currentTimeMillis() - interval;
				long mod = startTime % DateUtil.DAY;
				startTime -= mod;
				endTime = System.currentTimeMillis();
				mod = endTime % 300000L;
				endTime -= mod;
				endTime += 300000L;
				step = DateUtil.getSteps(startTime, endTime);
			}
		}
		if(lbms != null) {
			SearchDataIndexResult logSearchResult = null;
			ArrayList<SearchDataIndexResult> logsSearchResults = new ArrayList<SearchDataIndexResult>();
			for(int i = 0; i < lbms.length; i++) {
				String logId = lbms[i];
				LogSearchResult result = new LogSearchResult();
				result.setLogId(logId);
				result.setSearchTermFrequency(0L);
				result.setEmpty(true);
				if(updateResultTimes) {
					result.setStartTime(startTime);
					result.setEndTime(endTime);
					result.setSteps(step);
				}
				logSearchResult = createSearchDataIndexResult(result);
				if(logSearchResult != null) {
				  logsSearchResults.add(logSearchResult);
				}
			}
			indexSearchResults.updateLogSearchResults(logsSearchResults.toArray(new SearchDataIndexResult[logsSearchResults.size()])
					, startTime, endTime, step);
		}
	}
	
	/**
	 * Same window rules as addEmptyLogs, but the placeholders carry neither the empty flag nor a
	 * frequency. Results are marked complete even when no log list was given.
	 */
	protected void updateSearchLogsOnly(String[] lbms) {
		if(indexSearchResults == null) {
			indexSearchResults = new IndexSearchResults();
		}
		long startTime = System.currentTimeMillis();
		long endTime = startTime + 300000L;
		long step = 300000L;
		boolean updateResultTimes = true;
		if(dataRequest.getStartTime() > 0) {
			startTime = dataRequest.getStartTime();
			endTime = dataRequest.getEndTime();
			step = dataRequest.getStep();
		}else {
			updateResultTimes = false;
			long interval = LogCollectionSystemManager.getInstance().getMaxDeleteFilesAgeInMs();
			if(interval > -1) {
				String maxDeleteFilesAgeDeltaStr = Configuration.getInstance().getPropertiesManager().getProperty("zalmerio.eye.search.index.maxDeleteFilesAgeDelta", "2d");
				if(maxDeleteFilesAgeDeltaStr != null && maxDeleteFilesAgeDeltaStr.trim().length() > 0) {
					long maxDeleteFilesAgeDelta = DateUtil.getDescriptiveTimeInterval(maxDeleteFilesAgeDeltaStr);
					interval += maxDeleteFilesAgeDelta;
				}
				startTime = System.currentTimeMillis() - interval;
				long mod = startTime % DateUtil.DAY;
				startTime -= mod;
				endTime = System.currentTimeMillis();
				mod = endTime % 300000L;
				endTime -= mod;
				endTime += 300000L;
				step = DateUtil.getSteps(startTime, endTime);
			}
		}
		if(lbms != null) {
			SearchDataIndexResult logSearchResult = null;
			ArrayList<SearchDataIndexResult> logsSearchResults = new ArrayList<SearchDataIndexResult>();
			for(int i = 0; i < lbms.length; i++) {
				String logId = lbms[i];
				LogSearchResult result = new LogSearchResult();
				result.setLogId(logId);	
				if(updateResultTimes) {
					result.setStartTime(startTime);
					result.setEndTime(endTime);
					result.setSteps(step);
				}
				logSearchResult = createSearchDataIndexResult(result);
				if(logSearchResult != null) {
				  logsSearchResults.add(logSearchResult);
				}
			}
			indexSearchResults.updateLogSearchResults(logsSearchResults.toArray(new SearchDataIndexResult[logsSearchResults.size()])
					, startTime, endTime, step);
		}		
		indexSearchResults.setComplete(true);
	}
	
	/**
	 * Creates the writable repository only when caching is on and the request has a repository.
	 * Global-cache requests also need the global-cache feature. If init fails, the field stays
	 * null, and storeCacheResults0 then stores the whole results object instead.
	 */
	protected void createSharedRepository() {	
		if(cacheIndex && dataRequest != null && dataRequest.getRepository() != null) {
			if(dataRequest != null && dataRequest.isGlobalCache() && !useSearchEngineGlobalCache) {
				return;
			}			
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(REPOSITORY_GROUP,"");
			// The empty key gives the directory of the "index" group, and the file repository
			// lives there.
			String path = dataRequest.getRepository().getRepositoryPath(request);
			SearcComputationSharedFileRepository sharedFileRepository = new SearcComputationSharedFileRepository(path);
			sharedFileRepository.setKeepDataInMemory(false);
			sharedRepository = sharedFileRepository;
			sharedRepository.setGlobalCache(dataRequest.isGlobalCache());
			if(!sharedRepository.init()) {
				sharedRepository = null;
			}
			if(sharedRepository != null && dataRequest.isReadOnly()) {
				sharedRepository.setReadOnly(true);
			}
			// The reader starts as the same object. loadCacheResults may swap in a separate reader
			// over the global cache.
			sharedReadRepository = sharedRepository;
		}		
	}
	
	/**
	 * Loads cached results from the request's own repository and discards them if the times or
	 * step do not match. When nothing usable was loaded, it falls back to the global cache
	 * repository. isCacheCleared records that results were loaded and then discarded.
	 */
	protected void loadCacheResults() {		
		if(!useSearchEngineGlobalCache && dataRequest != null && dataRequest.isGlobalCache()) {
			return;
		}
		long start = System.currentTimeMillis();
		long startTime = dataRequest.getStartTime();
		long endTime= dataRequest.getEndTime();
		long step = dataRequest.getStep();
		boolean cacheResultsLoaded = false;
		SearchDataRepository repository = dataRequest.getRepository();
		if(cacheIndex && repository != null) {
			// The time range and step go with the request so that the repository can pick the
			// matching stored entry.
			SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(REPOSITORY_GROUP,REPOSITORY_KEY);
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			request.setStep(step);
			request.setReadOnly(dataRequest.isReadOnly());
			Serializable data = repository.loadData(request);			
			// The cache holds either a whole results object or a wrapper of references, which
			// createCacheResults resolves through sharedReadRepository.
			if(data instanceof IndexSearchCacheResults) {
				cacheResults = (IndexSearchCacheResults)data;
			}else if(data instanceof MultiIndexSearchCacheResultsWrapper) {
				MultiIndexSearchCacheResultsWrapper cacheResultsWrapper = (MultiIndexSearchCacheResultsWrapper)data;
				cacheResults = createCacheResults(cacheResultsWrapper);
			}
			// Recorded before the checks below, so that isCacheCleared can tell
			// loaded-then-discarded apart from never loaded.
			cacheResultsLoaded = cacheResults != null;
			long reuseSearchTime = dataRequest.getReuseSearchTime();
			long updateTime = -1;
			//for case reuseSearchTime >= 0
			IndexSearchCacheResults origResult = null;
			if(result != null && reuseSearchTime >= 0 && !dataRequest.isGlobalCache()) {
				updateTime = repository.getLastUpdateTime(request);
				// Example: with reuseSearchTime at 60000 and a repository last updated 2 minutes
				// ago, now minus 60000 is later than the update, so the cache counts as stale. The
				// writable repository is then opened for writing so that refreshed results can be
				// stored.
				if(System.currentTimeMillis() - reuseSearchTime > updateTime) {
					if(updateTime > 0 && dataRequest.getCacheRepository() != null) {
					  long cacheTime = dataRequest.getCacheRepository().getLastUpdateTime(request);
					  // If the cache repository is more than TIME_DIFF_GLOBAL_CACHE_USE newer, the
					  // own results are kept in origResult and cleared, so that the global cache
					  // is tried.
					  if(cacheTime >= 0 && (cacheTime - updateTime > TIME_DIFF_GLOBAL_CACHE_USE)) {
						  //update cache results using internal store cache repository for refreshing data
						  origResult  = cacheResults;
						  cacheResults = null;
					  }
					}
					if(sharedRepository != null) {
						sharedRepository.setReadOnly(false);
					}
				}
			} 
			if(cacheResults != null) {				
				// Any difference in start, end or step drops the cache, unless partial matching is
				// on and isUsable accepts the request.
				if(startTime != cacheResults.getStartTime() || 
						endTime != cacheResults.getEndTime() ||
						step != cacheResults.getStep()) {
				  if(!useSearchCachePartialMatch) {
					  cacheResults = null;
				  }else {
					  //for the case if reused search time is defined some result can be used even if the times did not match
					  if(!cacheResults.isUsable(request)) {
						cacheResults = null;  
					  }
				  }
				}
			}else {
				//sub result for case global cache
				if(useSearchEngineGlobalCache) {
					repository = dataRequest.getCacheRepository();
					if(repository != null) {
						// Requests that are not global-cache requests only read the cache
						// repository and never write to it.
						if(!dataRequest.isGlobalCache()) {
							request.setReadOnly(true);
						}
						data = repository.loadData(request);
						if(data instanceof IndexSearchCacheResults) {
							cacheResults = (IndexSearchCacheResults)data;
						}else if(data instanceof MultiIndexSearchCacheResultsWrapper) {
							// The wrapper's references point into the cache repository's own file
							// store. A separate reader is therefore opened at that path before
							// createCacheResults resolves them.
							SearchDataRepositoryRequest req = new SearchDataRepositoryRequest(REPOSITORY_GROUP,"");
							String path = dataRequest.getCacheRepository().getRepositoryPath(req);
							SearcComputationSharedFileRepository sharedReadFileRepository = new SearcComputationSharedFileRepository(path);
							sharedReadFileRepository.setKeepDataInMemory(false);
							sharedReadRepository = sharedReadFileRepository;
							sharedReadRepository.setGlobalCache(true);
							sharedReadRepository.setReadingGlobalCache(true);
							if(!sharedReadRepository.init()) {
								sharedReadRepository = null;
							}
							
							MultiIndexSearchCacheResultsWrapper cacheResultsWrapper = (MultiIndexSearchCacheResultsWrapper)data;
							cacheResults = createCacheResults(cacheResultsWrapper);							
							isGlobalCacheResult = true;
						}
						// Only start time and step are compared here, not end time.
						// setUpdateMaxRef is set on the request before isUsable judges it.
						if(cacheResults != null && 
								(startTime != cacheResults.getStartTime() || (step != cacheResults.getStep()))) {
							request.setUpdateMaxRef(true);
							if(!cacheResults.isUsable(request)) {
								cacheResults = null;
								isGlobalCacheResult = false;
							}
						}
						if(request != null && this.request.getQuery() != null && writeToDebugLog) {
							if(cacheResults != null) {
							  AuditManager.getInstance().write(
							  new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE", "Using global cache results for " + this.request.getQuery().getSearchString(), null));
							}else {
							  AuditManager.getInstance().write(
							  new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE", "Global cache results are empty for " + this.request.getQuery().getSearchString(), null));
							}							
						}
						// If the global cache gave nothing usable, the own results that were set
						// aside are restored.
						if(cacheResults == null && origResult != null) {
							cacheResults = origResult;
						}
					}else {
					  cacheResults = null;	
					}
				}
 			}
			
		}
		isCacheCleared = cacheResultsLoaded && cacheResults == null;
		long end = System.currentTimeMillis();		
		if(this.request != null && this.request.getQuery() != null &&  writeToDebugLog) {			
			AuditManager.getInstance().write(
			new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE", "Total time to load search results for " + this.request.getQuery().getSearchString() + ": " + (end - start), null));
		}
	}
	
	
	/**
	 * Writes each log's results into the shared repository and keeps the returned reference per
	 * log. It flushes, stops if the flush failed, then stores one wrapper of all references under
	 * the group and key, and commits only if that store succeeded. The finally block disposes the
	 * repositories on every exit, so a later run needs init to recreate them.
	 */
	protected void storeCacheResults0() {
		try {
			if(cacheIndex && dataRequest.getRepository() != null) {
				if(dataRequest != null && dataRequest.isGlobalCache() && !useSearchEngineGlobalCache) {
					return;
				}
				if(dataRequest != null && dataRequest.isGadgetDrillDownReadOnly()) {
					return;
				}
				if(sharedRepository != null) {				
					if(results != null) {
						HashMap<String, IndexSearchCacheResultsWrapper> wrappersMap = new HashMap<String, IndexSearchCacheResultsWrapper>();
						Map map = results.getLogsToSearchResults();
						if(map != null) {
							Iterator<String> it = map.keySet().iterator();
							while(it.hasNext()) {
								String id = it.next();
								LogSearchResults logSearchResults = (LogSearchResults) map.get(id);
								if(logSearchResults != null) {
									Serializable ser = null;
									
									// The default split returns one piece, so ser ends up as the
									// reference returned for that piece.
									LogSearchResults[] logSearchResultsArr = splitLogSearchResults(logSearchResults);
									if(logSearchResultsArr != null) {
										for(int i = 0; i < logSearchResultsArr.length; i++) {
											SharedRepoisotryAddDataRequest request = new SharedRepoisotryAddDataRequest(id,logSearchResultsArr[i]);
											request.setStartTime(logSearchResultsArr[i].getStartTime());
											request.setEndTime(logSearchResultsArr[i].getEndTime());
										    ser = sharedRepository.addData(request);
										}
									}
									
									// A log whose pieces produced no reference is left out of the
									// wrapper map.
									if(ser != null) {
										IndexSearchCacheResultsWrapper cacheResultsWrapper = new IndexSearchCacheResultsWrapper();
										cacheResultsWrapper.setLogId(id);
										// The wrapper records the request's times, not the times
										// of the pieces.
										cacheResultsWrapper.setStartTime(dataRequest.getStartTime());
										cacheResultsWrapper.setEndTime(dataRequest.getEndTime());
										cacheResultsWrapper.setData(ser);
										cacheResultsWrapper.setDataRef(logSearchResults.getMaxRefKey());
										wrappersMap.put(id, cacheResultsWrapper);
									}
								}
							}
							sharedRepository.flush();
							// A failed flush records nothing. The repositories are still disposed
							// in the finally block.
							if(sharedRepository.isFailed()) {
								return;
							}
							SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(REPOSITORY_GROUP,REPOSITORY_KEY);
							MultiIndexSearchCacheResultsWrapper multiCacheResultsWrapper = new MultiIndexSearchCacheResultsWrapper();
							multiCacheResultsWrapper.setStartTime(dataRequest.getStartTime());
							multiCacheResultsWrapper.setEndTime(dataRequest.getEndTime());
							multiCacheResultsWrapper.setStep(dataRequest.getStep());
							multiCacheResultsWrapper.setWrappers(wrappersMap);
							request.setData(multiCacheResultsWrapper);
							boolean result = dataRequest.getRepository().storeData(request);
							if(result) {
								sharedRepository.setShouldRunMaintenance(true);
								sharedRepository.commit();
							}
						}
					}
				}else {
					SearchDataRepositoryRequest request = new SearchDataRepositoryRequest(REPOSITORY_GROUP,REPOSITORY_KEY);
					request.setData(results);
				    dataRequest.getRepository().storeData(request);
				}
				// A global-cache store for a complex query with no non-view computation also marks
				// the repository update as completed.
				if(dataRequest.getRepository() != null && dataRequest.isGlobalCache() && 
						dataRequest.getComplexQuery() != null
						&& dataRequest.getComplexQuery().getFirstNonViewQuery() == null) {
					dataRequest.getRepository().updateCompleted();
				}
			}
		} finally {
			if(sharedRepository != null) {
				sharedRepository.dispose();
				// The separate global-cache reader is disposed only when it is a different object,
				// and only when a writable repository exists.
				if(sharedReadRepository != null && sharedReadRepository != sharedRepository) {
					sharedReadRepository.dispose();
				}
			}
		}
	}
	
	/**
	 * Overridable hook for storing one log's results in several pieces. Here it returns the
	 * results as a single piece.
	 */
	protected LogSearchResults[] splitLogSearchResults(LogSearchResults logSearchResults) {
		return new LogSearchResults[] {logSearchResults};
	}
	
	/**
	 * Resolves a wrapper of references into per-log results through sharedReadRepository. It
	 * returns null when there is no reader or the wrapper is empty. Logs whose references do not
	 * resolve to LogSearchResults are left out.
	 */
	protected IndexSearchCacheResults createCacheResults(MultiIndexSearchCacheResultsWrapper cacheResultsWrapper) {
		IndexSearchCacheResults indexSearchCacheResults = null;
		if(sharedReadRepository != null && cacheResultsWrapper != null) {
			HashMap<String, IndexSearchCacheResultsWrapper> wrappersMap = cacheResultsWrapper.getWrappers();
			if(wrappersMap != null && wrappersMap.size() > 0) {
				indexSearchCacheResults = new IndexSearchCacheResults();
				indexSearchCacheResults.setStartTime(cacheResultsWrapper.getStartTime()); 
				indexSearchCacheResults.setEndTime(cacheResultsWrapper.getEndTime());
				indexSearchCacheResults.setStep(cacheResultsWrapper.getStep());				
				HashMap<String, LogSearchResults> logsToSearchResults = new HashMap<String, LogSearchResults>();
				Iterator<Map.Entry<String, IndexSearchCacheResultsWrapper>> it = wrappersMap.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, IndexSearchCacheResultsWrapper> entry = it.next();
					String logId = entry.getKey();
					if(logId != null) {
						IndexSearchCacheResultsWrapper wrapper = entry.getValue();
						Serializable ser  = wrapper.getData();
						//TODO: need to be reviewed
						//For case concatenation if need to load and merge all these results
						if(ser != null) {
							// A multi-part reference is loaded piece by piece and merged into the
							// first piece. Complex queries merge with the index step when
							// DefaultSearcherHelper allows it.
							if(sharedReadRepository != null && ser instanceof SearcComputationSharedMultiMeta) {
								SearcComputationSharedMultiMeta multiSer = (SearcComputationSharedMultiMeta)ser;
								LogSearchResults logSearchResults = null;
								for(Iterator iterator = multiSer.getMultiMetaIterator();iterator.hasNext();) {
									Serializable iterSer = (Serializable) iterator.next();
									Serializable data = sharedReadRepository.getData(logId, iterSer);
									if(data instanceof LogSearchResults) {
										LogSearchResults lsr = (LogSearchResults) data;
										if(logSearchResults == null) {
											logSearchResults = lsr;
										}else {
											if(isComplex && DefaultSearcherHelper.mergeStepInComplex() && dataRequest != null) {
												logSearchResults.mergeWithSteps(lsr, getIndexStep());
											}
											else {
											  logSearchResults.merge(lsr);
											}
										}
									}
								}
								if(logSearchResults != null) {
									logsToSearchResults.put(logId, logSearchResults);
								}
							}
							else {
							 // For simple global-cache searches, tracks the newest modification
							 // time, so that doLocalSearch can skip searching again within
							 // simpleSearchExecutionInterval.
							 if(simpleSearchExecutionInterval >= 0 && dataRequest.isGlobalCache() && !isComplex) {
								SearchComputationSharedMetaInfo serInfo = sharedReadRepository.getMetaInfo(ser);
								if(serInfo != null && serInfo.getLastModified() > globalCacheResultsTime) {
									globalCacheResultsTime = serInfo.getLastModified();
								}
							  }
							  Serializable data = sharedReadRepository.getData(logId, ser);
							  if(data instanceof LogSearchResults) {
								LogSearchResults logSearchResults = (LogSearchResults)data;
								if(logSearchResults != null) {
									logsToSearchResults.put(logId, logSearchResults);
								}
							  }
							}
						}
					}
				}				
				indexSearchCacheResults.setLogsToSearchResults(logsToSearchResults);
			}
		}
		return indexSearchCacheResults;
	}

	/**
	 * In user-search mode the conversion is skipped here, because update already converted each
	 * log as it arrived. The finally block marks the results complete on every path, including a
	 * null result list.
	 */
	protected void updateSearchResults() {
		Collection<LogSearchResult> allResults = results.getAllResults();
		try {
			if(indexSearchResults == null) {
				indexSearchResults = new IndexSearchResults();
			}
			if(allResults == null) {
				return;
			}
			if(!inUserSearchMode) {
				updateSearchResults(allResults, false);
			}
			if(logsIndexedChanged != null) {
				indexSearchResults.setLogsIndexChanged(logsIndexedChanged);
			}
			indexSearchResults.setLbmIdsToXplgNodes(logsSearcher.getLbmIdsToXplgNodes());
			indexSearchResults.setLbmIdsToRemoteLbmIds(logsSearcher.getLbmIdsToRemoteLbmIds());
		} finally {
			indexSearchResults.setComplete(true);
		}
	}
	
	/**
	 * Converts each result and publishes them with a time window. For all-time requests the window
	 * comes from the results. The loops stop as soon as the runner is stopped, and whatever was
	 * converted by then is still published.
	 */
	protected void updateSearchResults(Collection<LogSearchResult> allResults, boolean asynchrony) {
		if (allResults == null) {
			return;
		}
		LogSearchResult tmp = null;
		ArrayList<SearchDataIndexResult> logsSearchResults = new ArrayList<SearchDataIndexResult>();

		SearchDataIndexResult logSearchResult = null;
		long startTime = dataRequest.getStartTime();
		long endTime = dataRequest.getEndTime();
		long steps = getIndexStep();
		if (dataRequest.getStartTime() == -1 && dataRequest.getEndTime() == -1) {
			startTime = indexSearchResults.getResultStartTime();
			endTime = indexSearchResults.getResultEndTime();
			Iterator<LogSearchResult> iter = allResults.iterator();
			while (iter.hasNext() && !isStop()) {
				tmp = iter.next();
				long currentStartTime = tmp.getStartTime();
				long currentEndTime = tmp.getEndTime();
				// Times below one day are treated as unset and do not widen the window.
				if (currentStartTime >= DateUtil.DAY && currentEndTime >= DateUtil.DAY) {
					if (startTime <= 0 || startTime > currentStartTime) {
						startTime = currentStartTime;
					}
					if (endTime < currentEndTime) {
						endTime = currentEndTime;
					}
				}
			}
			if (startTime != -1 && endTime != -1) {
				steps = DateUtil.getSteps(startTime, endTime);
				if (steps != -1) {
					// Example: with a one-hour step and an aligned start of 10:00, an end of 13:05
					// grows the aligned end 11:00, 12:00, 13:00, 14:00. If DateUtil.getSteps gives
					// a different step for that range, the alignment is redone once with the new
					// step.
					long startTimeByStep = DateUtil.getStartTimeByStep(startTime, steps);
					long endTimeByStep = startTimeByStep + steps;
					while (endTimeByStep < endTime) {
						endTimeByStep += steps;
					}
					long newSteps = DateUtil.getSteps(startTimeByStep, endTimeByStep);
					if (steps != newSteps) {
						steps = newSteps;
						startTimeByStep = DateUtil.getStartTimeByStep(startTimeByStep, steps);
						endTimeByStep = startTimeByStep + steps;
						while (endTimeByStep < endTime) {
							endTimeByStep += steps;
						}
					}
					startTime = startTimeByStep;
					endTime = endTimeByStep;
				}
			} else {
				startTime = 0;
				endTime = 0;
				steps = 0;
			}
		}
		Iterator<LogSearchResult> iter = allResults.iterator();
		while (iter.hasNext() && !isStop()) {
			tmp = iter.next();			
			logSearchResult = createSearchDataIndexResult(tmp);
			if (logSearchResult != null) {
				logsSearchResults.add(logSearchResult);
			}
		}
		indexSearchResults.updateLogSearchResults(
				logsSearchResults.toArray(new SearchDataIndexResult[logsSearchResults.size()]), startTime, endTime, steps);
	}
	
	/**
	 * Returns null for a result that starts before the live or request start (unless it came from
	 * the global cache) or after the request end. Otherwise it pairs the result with the log info,
	 * doc scores and search info taken from the current results.
	 */
	protected SearchDataIndexResult createSearchDataIndexResult(LogSearchResult searchResult) {
		long startTime = dataRequest.getLiveStartTime() > 0 ? dataRequest.getLiveStartTime() : dataRequest.getStartTime();
		if (((!isGlobalCacheResult && startTime > 0 && searchResult.getStartTime() < startTime))
				|| (dataRequest.getEndTime() > 0 &&  searchResult.getStartTime() > dataRequest.getEndTime())) {
			return null;
		}
		logsResults.put(searchResult.getLogId(), searchResult);		
		String logSearchString = null;
		if(getSourcesToQueries() == null) {
			logSearchString = searchString;
		}else {			
			logSearchString = getSourcesToQueries().get(searchResult.getLogId());
			if(logSearchString == null) {
				logSearchString = allQuery;
			}
			if(logSearchString == null) {
				logSearchString = searchString;
			}
		}
		SearchResultLogInfo logInfo = null;
		logInfo = createSearchResultLogInfo(searchResult.getLogId(),logSearchString);
		DocScores docScores = getLogDocScores(searchResult.getLogId(),
				results);
		LogSearchInfo logSearchInfo = getLogSearchInfo(searchResult.getLogId(),results);

		return new SearchDataIndexResult(
				searchResult, logInfo, docScores, logSearchInfo);
	}
	
	/**
	 * Reads the search string and parses it into per-source queries. A parse error sets the result
	 * status to 2 and throws, and doSearch logs that. For queries that do not name sources, the
	 * configured ignore list is parsed into ignoreSources. An empty search string returns early
	 * and leaves the earlier parse state in place.
	 */
	public void updateSourcesToQueries() throws Exception {
		searchString = request.getQuery().getSearchString();
		if(searchString == null || searchString.equals(""))
			return;
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(dataRequest.getUserContext(),searchString);
		if(response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
   		  result.setStatus(2);
   		  throw new Exception("Failed to parse search query "+searchString+", error message is "+response.getErrorDescriptionString());
		}
		sourcesToQueries = response.getSourcesToQueries();
		allQuery = response.getAllQuery();
		if(!response.isUsingSources()) {
			boolean isMonitor = (request != null && request.getDataRequest() != null && 
					request.getDataRequest().getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR);		
			// Monitor searches read their own ignore list first and fall back to the general list
			// when it is empty.
			String logsToIgnoreInGlobalSearch = isMonitor ? Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.search.logsToIgnoreInGlobalSearch.monitor", "") : null;
			if(StringUtil.isEmpty(logsToIgnoreInGlobalSearch)){
				logsToIgnoreInGlobalSearch = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.search.logsToIgnoreInGlobalSearch", "");
			}
			if(StringUtil.isNotEmpty(logsToIgnoreInGlobalSearch)) {
				// A bare list is turned into a query over those sources, so that the parser can
				// extract them. For example, logX becomes "* in logX".
				if(!logsToIgnoreInGlobalSearch.startsWith("*")) {
					logsToIgnoreInGlobalSearch = "* in " + logsToIgnoreInGlobalSearch;
				}
				SearchQueryParseResponse parseResponse = SearchUtil.getSearchQueryParseResponse(null, logsToIgnoreInGlobalSearch);
				if(parseResponse != null) {
					boolean isError = parseResponse.getErrorMessage() != null && parseResponse.getErrorMessage().length() > 0;
					if(!isError) {
						HashMap sourcesToQueries = parseResponse.getSourcesToQueries();
						boolean hasSourcesToQueries = sourcesToQueries != null;
						if(hasSourcesToQueries) {
							ignoreSources = new HashSet<String>();
							ignoreSources.addAll(sourcesToQueries.keySet()); 
						}
					}
				}
			}
		}
	}
	
	/**
	 * Builds a LogSearchQuery from the text term, the date range and the request flags, then runs
	 * one LogsSearcher, or one per batch when maxLogsInQuery is set. It fills this.results,
	 * compares the new per-log map with the cache to set change flags, and optionally adds
	 * placeholders for logs with no results.
	 */
	protected IndexSearchCacheResults doLocalSearch(String lbms[], int maxLogsInQuery) {		
		
		String currentSearchString = searchString;
		if(allQuery != null) {
			currentSearchString = allQuery;
		}		
		long current = System.currentTimeMillis();
		// Both early exits return a new empty result without touching this.results or the
		// searcher.
		if(simpleSearchExecutionInterval == 0) {
			return new IndexSearchCacheResults();
		}
		if(simpleSearchExecutionInterval > 0 && globalCacheResultsTime != -1 && 
				current - globalCacheResultsTime < simpleSearchExecutionInterval) {
			return new IndexSearchCacheResults();
		}
		SearchTerm st = null;

		// A non-empty string goes through the query parser. If parsing fails, the error is logged
		// and st stays null, so the search runs without a text term, and the date term is not
		// combined into it either.
		if (currentSearchString != null && currentSearchString.length() > 0) {
			QueryFilterParser parser = new QueryFilterParser();
			try {
				AbstractQueryFilter queryFilter = parser.parseQuery(currentSearchString, null);
				if(queryFilter == null) {
					return new IndexSearchCacheResults();
				}
				queryFilter.update();
				st = queryFilter.getFilterEntriesAsSearchTerm();
			} catch (Exception e) {
				log.error("Failed to parse user search query " + currentSearchString, e);
			}
		}else {
		  // An empty or null string builds its term through SearchTermConverter instead of the
		  // parser.
		  st = SearchTermConverter.createSearchTerm(currentSearchString,
				SearchTerm.SEARCH_ENGINE_TERM_TYPE, SearchTerm.CONTAIN_OP_TYPE, request.isFindAllWords(), 1, dataRequest.isMatchWholeWordsOnly());
		}
		SearchTerm dateSearchTerm = null;
		DateFilter df = null;
		DateFilter searchDf = null;
		// Two filters are kept: df holds the range as given and is used for setDateSearch, while
		// searchDf may have its end pulled back by one millisecond for the search term.
		if (dataRequest.getStartTime() > 0 || dataRequest.getEndTime() > 0) {
			df = new DateFilter();
			searchDf = new DateFilter();
			if (dataRequest.getLiveStartTime() > 0) {
				df.setMinDate(new Date(dataRequest.getLiveStartTime()));
				searchDf.setMinDate(new Date(dataRequest.getLiveStartTime()));
			} else if (dataRequest.getStartTime() > 0) {
				df.setMinDate(new Date(dataRequest.getStartTime()));
				searchDf.setMinDate(new Date(dataRequest.getStartTime()));
			}
			if (dataRequest.getEndTime() > 0) {
				long endTime = dataRequest.getEndTime();
				// Overflow applies only to complex queries that use a repository and a fixed
				// interval and do not validate cache times.
				if(isComplex && CACHE_OVERFLOW_TIME > 0 && dataRequest.getRepository() != null && dataRequest.getFixedInterval() != null && !dataRequest.isValidateCacheTimes()) {
					boolean doCheck = true;
					ComplexSearchQuery complexQuery = request.getDataRequest().getComplexQuery();
					ComputationComplexQuery firstQuery = complexQuery.getFirstNonViewQuery();
					// There is no overflow when there is no non-view query, or when the first one
					// has no over-time step (-1) and reads other queries' results.
					if(firstQuery == null) {
						doCheck = false;
					}else {
						if(firstQuery.getOveTimeStep() == -1) {
							String[] resultNames = firstQuery.getUsingResultsNames();
							if(resultNames != null && resultNames.length > 0) {
								doCheck = false;
							}
						}
					}
					if(doCheck) {
					  String types = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.globalCache.overflowTypes", "last,current");
					  if(types != null  && types.length() > 0) {
						 String[] arr = types.split(",");
						 if(arr != null) {
						   for(int i = 0; i < arr.length; i++) {
						     // A fixed interval whose name contains any listed type (by default
						     // last or current) extends the end. For example, an end at midnight
						     // moves to the next midnight with the one-day default.
						     if(dataRequest.getFixedInterval().indexOf(arr[i]) >= 0) {
						       long time = dataRequest.getEndTime() + CACHE_OVERFLOW_TIME;
						       indexSearchResults.setOverflowEndTime(time);
							   endTime = time;
							   break;
						     }
						   }
						 }
					  }
					}
				}
				df.setMaxDate(new Date(endTime));
				searchDf.setMaxDate(new Date(endTime));
				//an end time on a whole second is moved back one millisecond so the search does not take in the next second
				if((endTime - dataRequest.getStartTime() >= 1000 && endTime%1000 == 0)) {
					// Example: for 10:00:00.000 to 11:00:00.000 the search term ends at
					// 10:59:59.999, while df still reports 11:00:00.000.
					endTime = endTime - 1;
					searchDf.setMaxDate(new Date(endTime));
				}
			}
			
		}
		if(searchDf != null) {
			dateSearchTerm = searchDf.getFilterEntriesAsSearchTerm();
		}
		// The text term and the date term are joined under a new parent term, each added with
		// weight 1, and the whole term is then normalized.
		if (st != null) {
			if (dateSearchTerm != null) {
				SearchTerm tmp = new SearchTerm();
				tmp.addSearchTerm(st, 1);
				tmp.addSearchTerm(dateSearchTerm, 1);
				tmp.setTermType(SearchTerm.SEARCH_ENGINE_TERM_TYPE);
				st = tmp;
			}
			st.normalize();
		}
		
		LogSearchQuery searchQuery = new LogSearchQuery(lbms, "", st,
				true, true, request.isFindAllWords());
		// Partial states let the searcher skip the segments of a log that were already completed
		// before a pause.
		searchQuery.setSearchStates(partialSearchers);
		searchQuery.setSearchStringEnc(dataRequest.getEnc());
		searchQuery.setQuickGroupByLogs(false);
		searchQuery.setSourcesToQueries(sourcesToQueries);
		searchQuery.setSteps(getIndexStep());
		if (dateSearchTerm != null && df != null) {			
			searchQuery.setDateSearch(dateSearchTerm,
					df.getMinDate().getTime(), df.getMaxDate().getTime());
		}
		searchQuery.setFindAllWords(request.isFindAllWords());
		searchQuery.setMatchWholeWordsOnly(dataRequest.isMatchWholeWordsOnly());
		//TODO: need to review
		searchQuery.setSearchMode(1);
		if (cacheResults != null && cacheResults.getLogsToSearchResults() != null) {
			searchQuery.setLogsCacheResults(cacheResults.getLogsToSearchResults());
		}		
		searchQuery.setCacheCleared(isCacheCleared);	
		searchQuery.setExternalDataModel(dataRequest.getExternalDataModel());
		searchQuery.setKeepDocScoresList(request.isKeepDocScoresList());
		
		JobStatus jobStatus = request.getStatus();
		if (jobStatus != null) {
			searchQuery.setStatus(jobStatus);
		}
		
		searchQuery.setComplex(isComplex);
		searchQuery.setIndexSummary(isIndexSummary);
		boolean isGadgetSearch = dataRequest != null && (dataRequest.getRequesterType() == 2 ||
				dataRequest.getRequesterType() == SearchDataRequest.REQUESTER_TYPE_USER_GADGET);
		searchQuery.setGadgetSearch(isGadgetSearch);
		if(isGlobalCacheResult) {
			searchQuery.setGlobalCacheResult(true);
			searchQuery.setForceUseGlobalCacheOnly(dataRequest != null && dataRequest.isForceUseGlobalCacheOnly());
		}
		
		//TODO: need to be finalized		
		if(dataRequest != null && dataRequest.isGlobalCache()) {
			searchQuery.setGlobalCacheSearch(true);
			// Complex global-cache searches that keep doc score lists are searched with a one-day
			// step.
			if(isComplex && dataRequest.isKeepDocScoresList()) {
				searchQuery.setSteps(DateUtil.DAY);
			}
		}	
		if(dataRequest.getUserContext() != null && dataRequest.getUserContext().getTimeZoneId() != null) {
			String timeZoneId = dataRequest.getUserContext().getTimeZoneId();
			if(timeZoneId.length() > 0) {
				searchQuery.setTimeZoneId(timeZoneId);
			}
		}
		long start = System.currentTimeMillis();
		Map map = null;
		List searchResults = new ArrayList(); 
		// Example: 250 logs with a maximum of 100 run three searchers over 100, 100 and 50 ids,
		// all reusing one query object. Doc scores are cleared from each batch, and the maps are
		// merged, with later batches replacing equal keys.
		if(maxLogsInQuery != -1 && lbms != null && lbms.length > maxLogsInQuery) {
			int index = 0;
			int diff = lbms.length - index;
			while(diff > 0) {
				int count = diff <= maxLogsInQuery ? diff : maxLogsInQuery;
				String[] tmpLbms = new String[count];
				System.arraycopy(lbms, index, tmpLbms, 0, count);
				logsSearcher = new LogsSearcher();
				searchQuery.setLbmsIds(tmpLbms);				
				logsSearcher.setSearchQuery(searchQuery);
				logsSearcher.setUserContext(dataRequest.getUserContext());
				LogSearchResults currentSearchResults = (LogSearchResults)logsSearcher.search();
				searchResults.addAll(currentSearchResults.getAllResults());
				
				Map tmpMap = logsSearcher.getLogsToSearchResults();
				// After each batch, the awaiting and partial logs are recomputed from the searcher
				// that just ran.
				updateSearchState();
				
				if(tmpMap != null) {
					Iterator iterator = tmpMap.values().iterator();
					while(iterator.hasNext()) {
						LogSearchResults results = (LogSearchResults) iterator.next();
						results.setDocScores(null);
					}
					if(map == null) {
						map = tmpMap;
					}else {
						map.putAll(tmpMap);
					}
				}
				index += count;
				diff = lbms.length - index;
			}
			if(map == null) {
			    map = new HashMap();	
			}
			this.results.setLogsToSearchResults(map);
		}else {
			// In user-search mode the runner becomes the updater. An empty map is installed first,
			// so that the update callbacks fill this.results while the search runs.
			if(inUserSearchMode) {
				searchQuery.setUpdater(this);
				searchQuery.setAllowLowerLevelUpdate(allowLowerLevelUpdate
						&& !isComplex && (!isGlobalCacheResult || dataRequest.isGlobalCache()));
			}
			logsSearcher = new LogsSearcher();		
			
			logsSearcher.setSearchQuery(searchQuery);
			logsSearcher.setUserContext(dataRequest.getUserContext());
			if(inUserSearchMode) {
				//TODO: need to check different scenarios
			  //delayed result storing
			  map = new HashMap();
			  this.results.setLogsToSearchResults(map);
			}
			
			LogSearchResults currentSearchResults = (LogSearchResults)logsSearcher.search();
			if(currentSearchResults != null) {
				searchResults.addAll(currentSearchResults.getAllResults());
			}
			// The local map takes the searcher's map for the comparison and placeholder steps, but
			// in user-search mode this.results keeps the map filled by the callbacks.
			map = logsSearcher.getLogsToSearchResults();
			updateSearchState();
			if(!inUserSearchMode) {
			  map = logsSearcher.getLogsToSearchResults();			
			  if(map == null) {
			      map = new HashMap();	
			  }
			  this.results.setLogsToSearchResults(map);
			}
		}
        if(map == null) {
          map = new HashMap();	
        }
        Map logsToResults = cacheResults == null ? null : cacheResults.getLogsToSearchResults();
		// An equal map means the repository is unchanged, so the store is skipped. Otherwise, each
		// log present in both maps is marked 2 when the index creation values differ (neither
		// being -1), or INDEX_NOT_CHANGED when the results are equal.
		if(!request.isIgnoreUnchanged() && cacheResults != null && map.equals(logsToResults)) {
			indexSearchResults.setRepositoryChanged(false);
			logsIndexedChanged = new HashMap<String, Integer>();
			if(log.isDebugEnabled()) {
				log.debug("Repository was not changed ");
			}
		}else {
			if(cacheResults != null && logsToResults != null) {			
				logsIndexedChanged = new HashMap<String, Integer>();			
				Iterator<Map.Entry> iterator = logsToResults.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry entry = iterator.next();
					String key = (String)entry.getKey();
					LogSearchResults logSearchResults = (LogSearchResults) entry.getValue();
					LogSearchResults cacheLogSearchResults = (LogSearchResults) map.get(key);
					if(cacheLogSearchResults != null && logSearchResults != null) {
						if(logSearchResults.getCreatedIndexed() != -1 && cacheLogSearchResults.getCreatedIndexed() != -1 &&
								logSearchResults.getCreatedIndexed() != cacheLogSearchResults.getCreatedIndexed()) {
   						   if(log.isDebugEnabled()) {
							 log.debug("add log reindexed to search result " + key);
						   }
   						   if(writeToDebugLog) {
							  AuditManager.getInstance().write(
							  new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE", "Add log reindexed to search result " + key + ". logSearchResults.getCreatedIndexed() = " + logSearchResults.getCreatedIndexed() + ", cacheLogSearchResults.getCreatedIndexed() = " + cacheLogSearchResults.getCreatedIndexed(), null));
						   }
						   logsIndexedChanged.put(key, new Integer(2));
						}else if(cacheLogSearchResults != null && logSearchResults != null && cacheLogSearchResults.equals(logSearchResults)) {
							//important indicator floating log is not changed since log indexed
							logsIndexedChanged.put(key, new Integer(IndexSearchResults.INDEX_NOT_CHANGED));
						}
					}
				}
			}
		}
		long end = System.currentTimeMillis();	
		if(writeToDebugLog) {
		   AuditManager.getInstance().write(
		   new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW", "Search", "SEARCH_ENGINE", "Total time to run search " + request.getQuery().getSearchString() + ": " + (end - start), null));
		}
		// Logs with no entry in the searcher's map get empty placeholders when the request asks
		// for them.
		if(dataRequest != null && dataRequest.isAddEmptyLogs()) {
			ArrayList<String> emptyLogs = new ArrayList<String>();
			for(String logId: lbms) {
				SearchResultLogInfo logInfo = null;
				LogSearchResult result = null;
				LogSearchResults searchResults0 = (LogSearchResults) map.get(logId);
				if(searchResults0 == null) {
					emptyLogs.add(logId);
				}
			}
			if(!emptyLogs.isEmpty()) {
				addEmptyLogs(emptyLogs.toArray(new String[emptyLogs.size()]));
			}
		}
		this.results.setSearchResults(searchResults);
		return this.results;
	}

	/**
	 * Stops the searcher before setting the flag. The flag ends the conversion loops and, for user
	 * searches, skips storing the cache.
	 */
	public void stop() {
		if(logsSearcher != null) {
			logsSearcher.stop();
		}
		setStop(true);
	}

	public boolean isStop() {
		return stop;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public IndexSearchRequest getRequest() {
		return request;
	}

	/**
	 * dataRequest is always derived from the request here, so the two fields stay in step.
	 */
	public void setRequest(IndexSearchRequest request) {
		this.request = request;
		this.dataRequest = request == null ? null : request.getDataRequest(); 
	}

	public HashMap<String, String> getSourcesToQueries() {
		return sourcesToQueries;
	}

	public void setSourcesToQueries(HashMap<String, String> sourcesToQueries) {
		this.sourcesToQueries = sourcesToQueries;
	}

	public String getAllQuery() {
		return allQuery;
	}

	public void setAllQuery(String allQuery) {
		this.allQuery = allQuery;
	}	
	
	/**
	 * Returns null when there are no results, no map, or no entry for the log.
	 */
	protected DocScores getLogDocScores(String logId, IndexSearchCacheResults results){

		if(results == null){
			return null;
		}

		DocScores docScores = null;
		Map map = results.getLogsToSearchResults();
		if(map != null){
			LogSearchResults logSearchResults = (LogSearchResults) map.get(logId);
			
			if(logSearchResults != null){
				docScores = logSearchResults.getDocScores();
			}
		}
		return docScores; 
	}
	
	/**
	 * Returns null in the same cases as getLogDocScores.
	 */
	protected LogSearchInfo getLogSearchInfo(String logId, IndexSearchCacheResults results){

		if(results == null){
			return null;
		}

		LogSearchInfo info = null;
		Map map = results.getLogsToSearchResults();
		if(map != null){
			LogSearchResults logSearchResults = (LogSearchResults) map.get(logId);
			
			if(logSearchResults != null){
				info = logSearchResults.getLogSearchInfo(logId);
			}
		}
		return info ;
	}
	
	/**
	 * Builds display info for one log from its browsing manager: name, record mask, host,
	 * applications from metadata including parents, source and system types, and a filter for the
	 * search string. It returns null when the log cannot be opened. Exceptions are swallowed,
	 * leaving whatever was filled in, and the manager is always disposed.
	 */
	protected SearchResultLogInfo createSearchResultLogInfo(String logId,String searchString) {
		SearchResultLogInfo logInfo = null;
		LogBrowsingManager lbm = null;
		try {
		  if(LOG_INFO_USE_BASIC_LOG) {
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId, true, false, false);  
		  }else {
			lbm = SiteManagment.getInstance().getLogBrowserManager(logId, false, false, true);
		  }
		  if(lbm != null) {
			logInfo = new SearchResultLogInfo();
			logInfo.setLogId(lbm.getId());
			logInfo.setLogName(lbm.getName());
			logInfo.setRecordMask(lbm.getRecordMask());	
			logInfo.setCustomizationManager(lbm.getCustomizationManager());
			HostsManager hostsMgr = HostsManager.getInstance();
			String host = HostsManager.getInstance().getCachedHostForLog(lbm.getId(), false);
			if(host != null) {
				HostInfo hostInfo = HostsManager.getInstance().getHostInfo(host);
				if (hostInfo != null) {
					logInfo.setHostId(hostInfo.getId());
					logInfo.setHostName(hostInfo.getName());
					logInfo.setAccountName(hostsMgr.getHostAccountName(hostInfo));
				}
			}			
			Set metaDatas = SiteManagment.getInstance().getMetaDataMgr()
					.getMetaDatasByXplgObjectAndTypeWithParents("Log",
							lbm.getId(), true);
			if (metaDatas != null && metaDatas.size() > 0) {
				Iterator it = metaDatas.iterator();
				MetaData md = null;
				while (it.hasNext()) {
					md = (MetaData) it.next();
					logInfo.addApplication(md);
				}
			}
			List<String> list = lbm.getSourceTypesList();
			if (list != null) {
				logInfo.setLogsTypes(list);
			}
			List<String> systems = lbm.getSystemsTypesName();
			if (systems != null) {
				logInfo.setSystems(systems);
			}
			logInfo.setSearchString(searchString);					
			if (searchString != null && searchString.length() > 0) {
				logInfo.setSearchManager(new SearchManager());
				QueryFilter queryFilter = new QueryFilter(searchString, lbm.getRecordMask());					
				FilterCollection fc = new FilterCollection();
				fc.setName("SearchResultFilter");
				fc.addFilter(queryFilter);
				FilterManager filterManager =  lbm.getFilterManager();
				// In basic-log mode the filter collection is added to a clone of the manager's
				// filters. Otherwise it is added to the log manager's own filter manager.
				filterManager = LOG_INFO_USE_BASIC_LOG ? (FilterManager)filterManager.clone() : filterManager; 
				if (filterManager != null) {
					filterManager.addFilterCollection(fc);
					logInfo.setFilterManager(filterManager);
				}
			}
		  }
		}
		catch(Exception e) {
			//nothing todo here
		}
		finally {
			if(lbm != null) {
			  lbm.dispose();
			}
		}
		return logInfo;
	}

	/**
	 * Synchronized on the runner, because the searcher calls it while the search runs. The log id
	 * comes from the first result, whose segment is marked complete. If the log already had an
	 * entry, the entry is set to null after conversion, and storeCacheResults0 skips null entries.
	 */
	@Override
	public void update(LogSearchResults logResult) {	
		synchronized(this) {
			if(status == STATUS_PAUSED) {
				return;
			}
			Map map = results.getLogsToSearchResults();			
			List<LogSearchResult> list = logResult.getAllResults();
			boolean clearCache = false;
			String logId = null;
			if(list != null && list.size() > 0) {
				logId = list.get(0).getLogId();
				addCompletedSegment(logResult, list.get(0), logId);
				if(!map.containsKey(logId)) {
					map.put(logId,logResult);
				}else {
					clearCache = true;
					map.put(logId,logResult);
				}
			}
			// An empty list still publishes, but with an empty array and the request's window.
			updateSearchResults(list, true);
			if(logId != null && clearCache) {
			  map.put(logId,null);
			}
		}				
	}
	
	@Override
	public void updateFailure(String logId) {
		synchronized(this) {
			Map map = results.getLogsToSearchResults();
			if(map != null) {
				map.put(logId,null);
			}
		}
	}
	
    /**
     * Takes the log's state from partialSearchers, else from the results, else creates a new one,
     * and keeps it in partialSearchers. The cast assumes every state here is a
     * MultiSegmentSearchState.
     */
    protected void addCompletedSegment(LogSearchResults logSearchResults,LogSearchResult logSearchResult, String lbmId) {
		MultiSegmentSearchState searchState = (MultiSegmentSearchState) partialSearchers.get(lbmId);
		if(searchState == null) {
			searchState = (MultiSegmentSearchState) logSearchResults.getSearchState();			
			if(searchState == null) {
				searchState = new MultiSegmentSearchState();
			}
            partialSearchers.put(lbmId, searchState);
		}
		searchState.addCompletedSegment(logSearchResult.getSegmentId());		
	}
    
    
    /**
     * Keeps the original order. The same array is returned when the list is null or empty, or when
     * there is nothing to ignore.
     */
    protected String[] updateLbmsList(String[] lbms) {
   	  if(lbms != null && lbms.length > 0 && ignoreSources != null && !ignoreSources.isEmpty()) {
   		  List<String> list = new ArrayList<String>();
		  for(int i = 0; i < lbms.length; i++) {
			  if(!ignoreSources.contains(lbms[i])) {
				  list.add(lbms[i]);
			  }
		  }
		  lbms = list.toArray(new String[list.size()]);
   	  }	
   	  return lbms; 
    }
}
