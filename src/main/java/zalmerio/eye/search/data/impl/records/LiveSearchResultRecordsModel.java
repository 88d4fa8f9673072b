/*
 * Streams live search results. It selects logs whose collection policy has an active scheduled
 * operation and loads each one through LiveLbmLoader into a per-log SearchResultRecord slot. A
 * background loop then repeatedly emits the earliest slot's record as an event and counts it into
 * a per-log time window. Three runnables submitted from init share this model's state: one pulls
 * records through doOp0 into the bounded eventsQueue, one rolls the per-log windows in
 * logsSearchResults into the index results every 100 ms and then empties them, and one refreshes
 * live log data every second while not paused. doOp hands queued events to callers only for logs
 * that updateStreaming has marked as initiated, and per-log data commit ids decide when an
 * exhausted log is read again.
 */
package zalmerio.eye.search.data.impl.records;

import com.zalmerio.logcollection.system.LogCollectionPolicy;
import com.zalmerio.logcollection.system.LogCollectionSystemManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SearchManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.admin.helpers.SearchEngineAdminHelper;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.filters.FilterManager;
import zalmerio.eye.data.filters.QueryFilter;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcher;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.LogSearchResult;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.meta.MetaData;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataIndexResult;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.resources.SearchedLbm;
import zalmerio.eye.search.ui.LiveSearchResultRecord;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.hosts.HostInfo;
import zalmerio.eye.util.hosts.HostsManager;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

/**
 * isLive returns true and startStreaming does nothing here, so data reaches this model only
 * through the runnables that init submits to the shared thread pool.
 */
public class LiveSearchResultRecordsModel extends SearchResultRecordsModel {
	private static final long serialVersionUID = -1108561189375206435L;
	
	protected long lastRunnerResultsUpdate = -1;
	/**
	 * Maps a log id to the data commit id seen the last time records were fetched for that log;
	 * needToFetchNewData compares the current commit id against this value.
	 */
	protected HashMap<String,Integer> usedLogs = new HashMap<String,Integer>();
	/**
	 * Maps a log id to its commit id at the moment updateStreaming first saw results for it; doOp
	 * releases events only for log ids present here.
	 */
	protected HashMap<String,Integer> initiatedLogs = new HashMap<String,Integer>();
	/**
	 * Maps a log id to a map from window start time (as a decimal string) to the merged hit result
	 * for that window. addRecordToSearchResult and addEmptySearchResult fill it, and
	 * updateSearchResults and pause empty it, all while holding this model's monitor.
	 */
	protected HashMap<String,HashMap<String,LogSearchResult>> logsSearchResults = new HashMap<String,HashMap<String,LogSearchResult>>();
	/**
	 * Holds the last computed [start, end) window for each log, {-1,-1} until the first record
	 * arrives, so consecutive records that fall into the same window reuse it without recomputing.
	 */
	protected HashMap<String,long[]> logsLastWindows = new HashMap<String,long[]>();
	/**
	 * Caches the log infos built by createSearchResultLogInfo, keyed by log id;
	 * createSearchDataIndexResult reads from it.
	 */
	protected HashMap<String,SearchResultLogInfo> logsSearchResultLogInfos = new HashMap<String,SearchResultLogInfo>();
	/**
	 * Window width used for the result and index steps (property default 1000); a value of -1
	 * makes addRecordToSearchResult derive a width from the query range.
	 */
	protected long steps = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("zalmerio.eye.search.ui.liveSteps",
			1000L);
	
	/**
	 * Number of events the background updater asks doOp0 for on each pass, carried by
	 * reuseSingleRequest.
	 */
	protected int liveRecordsToFetch = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerio.eye.search.ui.liveRecordsToFetch",
			1);
	protected String searchString = "";
	/**
	 * Per-log queries from the parsed search string; stays null when the query is empty or fails
	 * to parse, and allQuery serves as the fallback for logs without an entry.
	 */
	protected HashMap<String,String> sourcesToQueries = null;
	protected String allQuery = null;
	/**
	 * Calendar shared by the DateUtil window calculations; both methods that use it are
	 * synchronized on this model, so they do not run over it at the same time.
	 */
	protected Calendar cal = Calendar.getInstance();

	/**
	 * Guarded by its own monitor rather than this model's; doOp0 appends to it and doOp drains it.
	 */
	protected ArrayList<SearchDataModelRecordEvent> eventsQueue = new ArrayList<SearchDataModelRecordEvent>();
	protected int maxEventsQueueSize = 200;
	/**
	 * Evaluates to 240 for the default size of 200: the queue is trimmed only after it grows past
	 * 240, and then back down to 200.
	 */
	protected int maxEventsQueueSizeGrace = (int)(maxEventsQueueSize*1.2);
	/**
	 * The futures returned by the pool submits in init; dispose1 cancels them.
	 */
	protected transient Future<?> eventsFuture = null;
	protected transient EventsQueueUpdater eventsQueueUpdater;
	protected transient Future<?> updaterFuture = null;
	protected transient LogsSearchResultsUpdater logsSearchResultsUpdater;
	protected transient Future<?> liveLogsUpdaterFuture = null;
	protected transient LiveLogsUpdater liveLogsUpdater;
	protected long liveStartTime = -1;
	protected long liveEndTime = -1;
	
	/*
	 *  Log id under which time windows without any search result are recorded.
	 */
	public static final String BASE_LINE_ID = "baseLineId";
	
	/**
	 * With an empty query the method returns before setting log ids, creating index results or
	 * starting any runnable. A parse error sets status 2, skips log selection, and still creates
	 * index results and starts the runnables.
	 */
	@Override
	public void init() {
		super.init();
		SearchDataRequest request = dataResult.getRequest();
		searchString = request.getQuery();
		if (searchString == null || searchString.equals("")) {
			return;
		}
		
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(request.getUserContext(), searchString);
		if (response.getErrorMessage() != null && response.getErrorMessage().length() > 0) {
			dataResult.setStatus(2);
		}
		else {
			sourcesToQueries = response.getSourcesToQueries();
			allQuery = response.getAllQuery();
			String[] lbms = null;
			// When parsing yields per-source queries and no query that applies to all logs, only
			// those sources are searched; otherwise every indexed log returned for the user
			// context is searched.
			if (sourcesToQueries != null && (allQuery == null || allQuery.length() <= 0)) {
				Set<String> lbmIds = sourcesToQueries.keySet();
				lbms = lbmIds.toArray(new String[lbmIds.size()]);
			}
			else {
				lbms = SearchEngineAdminHelper.getAllIndexedLogBrowsingManagers(request.getUserContext(), false, false, true);
			}
			
			// Narrows the list to logs that have an active scheduled collection policy, because
			// only those receive new data.
			lbms = getCollectedLbms(lbms);
			
			setLogIds(lbms);
			updateLiveLogs();
		}
		
		// Must run before the runnables start, since doOp0 and updateSearchResults read
		// dataResult.getIndexResults() without a null check.
		initIndexSearchResults();
		
		initSearchResultRecords();
		
		// Each runnable loops until isCancel() is true. The three share this model's fields, which
		// is why the queue and the window maps are accessed under locks.
		eventsQueueUpdater = new EventsQueueUpdater();
		eventsFuture = Configuration.generalCacheThreadPool.submit(eventsQueueUpdater);
		
		logsSearchResultsUpdater  = new LogsSearchResultsUpdater();
		updaterFuture = Configuration.generalCacheThreadPool.submit(logsSearchResultsUpdater);
		
		liveLogsUpdater  = new LiveLogsUpdater();
		liveLogsUpdaterFuture = Configuration.generalCacheThreadPool.submit(liveLogsUpdater);
	}
	
	/**
	 * Keeps a log only if its LogInfo names a collection policy that exists and whose scheduled
	 * operation is active. Each policy's result is cached in collectionPoliciesScheduling, so a
	 * policy shared by several logs is looked up once per call. Example: logs A and B share active
	 * policy P, and C names a policy that does not exist, giving [A, B]. A null or empty input is
	 * returned unchanged; otherwise a new array in input order is returned, which may be empty.
	 */
	protected String[] getCollectedLbms(String[] lbms) {
		if (lbms == null || lbms.length == 0) {
			return lbms;
		}
		ArrayList<String> lbmIds = new ArrayList<String>();
		HashMap<String, Boolean> collectionPoliciesScheduling = new HashMap<String, Boolean>();
		LogCollectionSystemManager logCollectionSystemMgr = LogCollectionSystemManager.getInstance();
		LogsManager logsMgr = LogsManager.getInstance();
		String lbmId = null;
		LogInfo logInfo = null;
		String logCollectionPolicyId = null;
		LogCollectionPolicy logCollectionPolicy = null;
		Boolean scheduled = null;
		XpoScheduledOperation schedOp = null;
		
		for (int i=0; i<lbms.length; i++) {
			lbmId = lbms[i];
			logInfo = logsMgr.getLogInfo(lbmId);
			if (logInfo != null) {
				logCollectionPolicyId = logInfo.getLogCollectionPolicyId();
				if (logCollectionPolicyId != null) {
					scheduled = collectionPoliciesScheduling.get(logCollectionPolicyId);
					// Cache miss for this policy id: resolve it now and store the result below,
					// including negative results.
					if (scheduled == null) {
						logCollectionPolicy = logCollectionSystemMgr.getLogCollectionPolicy(logCollectionPolicyId);
						if (logCollectionPolicy != null) {
							schedOp = logCollectionPolicy.getSchedOp();
							if (schedOp != null && schedOp.isActive()) {
								scheduled = new Boolean(true);
								if (log.isDebugEnabled()) {
									log.debug("Collection policy " + logCollectionPolicyId + " is " + "scheduled");
								}
							}
							else {
								scheduled = new Boolean(false);
								if (log.isDebugEnabled()) {
									log.debug("Collection policy " + logCollectionPolicyId + " is not " + "scheduled");
								}
							}
						}
						else {
							if (log.isDebugEnabled()) {
								log.debug("Collection policy " + logCollectionPolicyId + " does not exist");
							}
							scheduled = new Boolean(false);
						}
						collectionPoliciesScheduling.put(logCollectionPolicyId, scheduled);
					}
					if (scheduled != null && scheduled.booleanValue() == true) {
						lbmIds.add(lbmId);
						if (log.isDebugEnabled()) {
							log.debug("Log " + lbmId + " added to searched live logs");
						}
					}
					else {
						if (log.isDebugEnabled()) {
							log.debug("Log " + lbmId + " not added to searched live logs" + " - collection policy " + logCollectionPolicyId + " is not scheduled");
						}
					}
				}
				else {
					if (log.isDebugEnabled()) {
						log.debug("Log " + lbmId + " not added to searched live logs" + " - no log collection policy available");
					}
				}
			}
			else {
				if (log.isDebugEnabled()) {
					log.debug("Log " + lbmId + " not added to searched live logs" + " - no log info available");
				}
			}
		}
		
		return lbmIds.toArray(new String[lbmIds.size()]);
	}
	
	/**
	 * Refreshes live data for the current logIds. It is called once from init and then every
	 * second by LiveLogsUpdater while the model is not paused.
	 */
	protected void updateLiveLogs() {
		LogDataStoreHelper.updateLiveLogs(logIds, true);
	}
	
	/**
	 * Creates index results only if none exist yet, using the same steps value for both the result
	 * step and the index step.
	 */
	protected void initIndexSearchResults() {
		IndexSearchResults indexSearchResults = dataResult.getIndexResults();
		if (indexSearchResults == null) {
			indexSearchResults = new IndexSearchResults();
			indexSearchResults.setResultStartTime(getStartTime());
			indexSearchResults.setResultEndTime(getEndTime());
			indexSearchResults.setResultStep(getSteps());
			indexSearchResults.setIndexStep(getSteps());
			dataResult.setIndexResults(indexSearchResults);
		}
	}
	
	/**
	 * Allocates one slot per log id and then calls updateLbms; a null logIds leaves
	 * searchResultRecords untouched.
	 */
	protected void initSearchResultRecords() {
		if (logIds != null) {
			searchResultRecords = new SearchResultRecord[logIds.length];
			updateLbms();
		}
	}
	
	/**
	 * Opens the log's browsing manager and copies its name, mask, customization, host, metadata,
	 * source types and system types into a new info. It then resolves the per-log query and caches
	 * the info in logsSearchResultLogInfos. Returns null if the manager is not found or any step
	 * throws. The finally block disposes the manager on every path, including the return inside
	 * the try.
	 */
	protected SearchResultLogInfo createSearchResultLogInfo(String lbmId) {
		SearchResultLogInfo logInfo = null;
        LogBrowsingManager lbm = null;
        try {
		    lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, false, false, true);
		    if (lbm != null) {
			    logInfo = new SearchResultLogInfo();
			    logInfo.setLogId(lbm.getId());
			    logInfo.setLogName(lbm.getName());
			    logInfo.setRecordMask(lbm.getRecordMask());
			    logInfo.setCustomizationManager(lbm.getCustomizationManager());
			    
			    HostsManager hostsMgr = HostsManager.getInstance();
			    
			    // Host data is optional: when no host is cached or no HostInfo exists for it, the
			    // host fields stay unset.
			    String host = hostsMgr.getCachedHostForLog(lbm.getId(), false);
			    if (host != null) {
			    	HostInfo hostInfo = hostsMgr.getHostInfo(host);
			    	
			    	if (hostInfo != null) {
			    		logInfo.setHostId(hostInfo.getId());
			    		logInfo.setHostName(hostInfo.getName());
			    		logInfo.setAccountName(hostsMgr.getHostAccountName(hostInfo));
			    	}
			    }
			    
				// Each metadata entry found for the log, including entries inherited from parents,
				// is added to the info as an application.
				Set metaDatas = SiteManagment.getInstance().getMetaDataMgr().getMetaDatasByXplgObjectAndTypeWithParents("Log", lbm.getId(), true);
				if (metaDatas != null && metaDatas.size() > 0) {
					Iterator it = metaDatas.iterator();
					MetaData md = null;
					while (it.hasNext()) {
						md = (MetaData)it.next();
						logInfo.addApplication(md);
					}
				}
				
				List<String> list = lbm.getSourceTypesList();
				if (list != null) {
					logInfo.setLogsTypes(list);
				}
				
				List<String> systems  = lbm.getSystemsTypesName();
				if (systems != null) {
					logInfo.setSystems(systems);
				}
				
				// Query resolution order is the per-source query, then allQuery, then the raw
				// search string; with sourcesToQueries null the raw string is used. Example:
				// sources {A:"err"} with allQuery null gives "err" for A and the raw string for B.
				String logSearchString = null; 
				if (sourcesToQueries == null) {
					logSearchString = searchString;
				}
				else {
					logSearchString = sourcesToQueries.get(lbmId);
					if (logSearchString == null) {
						logSearchString = allQuery;
					}
					if (logSearchString == null) {
						logSearchString = searchString;
					}
				}
				if (logSearchString == null) {
					logSearchString = searchString;
				}
				logInfo.setSearchString(logSearchString);
				// For a non-empty query, a QueryFilter collection named SearchResultFilter is
				// added to the manager's FilterManager, and that FilterManager is stored on the
				// info.
				if (logSearchString != null && logSearchString.length() > 0) {
					logInfo.setSearchManager(new SearchManager());
					QueryFilter queryFilter = new QueryFilter(logSearchString, lbm.getRecordMask());
					FilterCollection fc = new FilterCollection();
					fc.setName("SearchResultFilter");
					fc.addFilter(queryFilter);
					FilterManager filterManager = lbm.getFilterManager();
					filterManager.addFilterCollection(fc);
					logInfo.setFilterManager(filterManager);
				}
				
			    logsSearchResultLogInfos.put(logInfo.getLogId(), logInfo);
			    return logInfo;
		    }
        }
		catch (Exception e) {
			return null;
		}
		finally {
			if (lbm != null) {
				lbm.dispose();
			}
		}
		return logInfo;
	}
	
	/**
	 * Drains the queue under its lock. Events for initiated logs go into the response; the others
	 * are put back in their original order for a later call. Example: queue [A1, B1, A2] with only
	 * A initiated gives a response of [A1, A2] and leaves [B1] queued. An empty queue leaves the
	 * response's events unset.
	 */
	@Override
	protected void doOp(SearchDataModelOperationRequest request, SearchDataModelOperationResponse result) {
		synchronized (eventsQueue) {
			ArrayList<SearchDataModelRecordEvent> initiatedLogsEvent = new ArrayList<SearchDataModelRecordEvent>();
			ArrayList<SearchDataModelRecordEvent> nonInitiatedLogsEvent = new ArrayList<SearchDataModelRecordEvent>();
			if (eventsQueue.size() > 0) {
				for (int i=0; i<eventsQueue.size(); i++) {
					SearchDataModelRecordEvent recordEvent = eventsQueue.get(i);
					
					SearchResultRecord record = recordEvent.getRecResult();
					String lbmId = record.getLogId();
					if (!initiatedLogs.containsKey(lbmId)) {
						nonInitiatedLogsEvent.add(recordEvent);
					}
					else {
						initiatedLogsEvent.add(recordEvent);
					}
				}
				result.setDataEvents(initiatedLogsEvent.toArray(new SearchDataModelRecordEvent[initiatedLogsEvent.size()]));
				eventsQueue.clear();
				if (nonInitiatedLogsEvent.size() > 0) {
					eventsQueue.addAll(nonInitiatedLogsEvent);
				}
			}
		}
	}
	
	/**
	 * Returns -1 when the log has no LogInfo, no data info or no commit yet, and the latest commit
	 * id otherwise.
	 */
	protected int getLastDataCommitId(String lbmId) {
		int lastDataCommitId = -1;
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if (logInfo != null) {
			LogDataInfo logDataInfo = logInfo.getLogDataInfo();
			if (logDataInfo != null) {
				DataCommit lastDataCommit = logDataInfo.getLastDataCommit();
				if (lastDataCommit != null) {
					return lastDataCommit.getCommitId();
				}
			}
		}
		return lastDataCommitId;
	}
	
	/**
	 * The slots array is kept sorted by recordsComparator when there is more than one log, so slot
	 * 0 holds the next record to emit. Each loop pass emits slot 0's record and its multi-record
	 * siblings as events and time-window hits, refills slot 0 from its log, and re-sorts. A second
	 * loop then refills empty slots whose log has newer data. Returns the last Record read from a
	 * log in this pass, or null; the updater sleeps on null.
	 */
	protected zalmerio.eye.data.Record doOp0(SearchDataModelOperationRequest request) {
		if (logIds == null || logIds.length == 0) {
			return null;
		}
		if (isPause()) {
			return null;
		}
		// Local copy of the array reference, so this pass keeps working on one array even if the
		// field is replaced meanwhile.
		SearchResultRecord[] currSearchResultRecords = searchResultRecords;
		if (currSearchResultRecords == null) {
			return null;
		}
		int count = 0;
		int maxRecs = request.getNumberOfEvents();
		RecordsMaskTableModel model = null;
		zalmerio.eye.data.Record record = null;
		SearchResultRecord recResult = null;
		SearchDataModelRecordEvent event = null;
		int recodsToFetch = 1;
		recodsToFetch = Math.min(maxRecs, 100);
		ArrayList list = new ArrayList();
		IndexSearchResults indexSearchResults = dataResult.getIndexResults();
		boolean resultAdded = false;
        // Runs while slot 0 holds a record, the count is under maxRecs (-1 means unlimited) and
        // the model is not cancelled. The count is post-incremented, so with maxRecs 1 the first
        // check passes with count then at 1.
        while (currSearchResultRecords[0] != null && currSearchResultRecords[0].getRecord() != null && 
        		(count++ < maxRecs || maxRecs == -1) && !isCancel()) {
        	String lbmId = currSearchResultRecords[0].getLogId();
        	SearchResultLogInfo searchResultLogInfo = 
        			indexSearchResults.getLogInfo(lbmId);
        	// The log info for a log is built the first time that log's record is emitted, and is
        	// then reused from the index results.
        	if (searchResultLogInfo == null) {
        		searchResultLogInfo = createSearchResultLogInfo(lbmId);
        		if (searchResultLogInfo != null) {
        			indexSearchResults.addLogInfo(searchResultLogInfo);
        		}
        	}
        	
        	// Siblings are read before slot 0 is cloned, and each is emitted right after the main
        	// record without its own updateRef call.
        	ArrayList multiRecResults = getMultiRecordSearchResultRecords(currSearchResultRecords[0]);
        	
        	// Cloned so that the slot can be overwritten by the next fetch without changing the
        	// emitted event.
        	recResult = (SearchResultRecord)currSearchResultRecords[0].clone();
	        addRecordToSearchResult(recResult);
	        resultAdded = true;
	        event = new SearchDataModelRecordEvent(recResult);
            list.add(event);
	        event.setMeta(getMetaData());
	        updateExt(event);
	        updateRef(recResult, forward);
	        
	        if (multiRecResults != null && multiRecResults.size() > 0) {
	        	for (int i=0; i<multiRecResults.size(); i++) {
	        		recResult = (SearchResultRecord)multiRecResults.get(i);
	    	        addRecordToSearchResult(recResult);
	    	        resultAdded = true;
	    	        event = new SearchDataModelRecordEvent(recResult);
	                list.add(event);
	    	        event.setMeta(getMetaData());
	    	        updateExt(event);
	        	}
	        }
	        
	        // Sizes the refill by what is left of the budget, capped at 25. Example: maxRecs 1 and
	        // count 1 gives 0, raised to 1. With maxRecs -1 the difference is negative, so it also
	        // becomes 1.
	        recodsToFetch = Math.min(maxRecs-count, 25);
	        if (recodsToFetch <= 0) {
	        	recodsToFetch = 1;
	        }
	        
	        LogBrowsingManager currLbm = currSearchResultRecords[0] == null ? null : currSearchResultRecords[0].getLbm();

	        // The manager is registered as working for the duration of the fetch and removed in
	        // finally even if the fetch throws.
	        try {
				if (currLbm != null) {
					updateWorkingLbm(currLbm);
				}
				LiveSearchResultRecord searchResultRecord = (LiveSearchResultRecord)currSearchResultRecords[0];
				// A fetch happens only when the live record has nothing queued through addRecord
				// from an earlier batch.
				if (searchResultRecord.getNextRecord() == null) {
					if (forward) {
						model = currSearchResultRecords[0] == null ? null : currSearchResultRecords[0].getLbm().getNextEntries(recodsToFetch);
					}
					else {
						model = currSearchResultRecords[0] == null ? null : currSearchResultRecords[0].getLbm().getPrevEntries(recodsToFetch);
					}
					
					// The commit id is stored before the fetched rows are examined, so
					// needToFetchNewData asks for more data only after a newer commit than the one
					// this read saw.
					int lastDataCommitId = getLastDataCommitId(lbmId);
					usedLogs.put(lbmId, new Integer(lastDataCommitId));

					if (!isCancel() && currSearchResultRecords[0] != null) {
						if (model != null && model.getRowCount() > 0) {
							List records = model.getRecords();
							// Backward fetches are reversed so that index 0 is the first record in
							// the backward direction, matching the slot handling below.
							if (!forward && records.size() > 1) {
								Collections.reverse(records);
							}
							for (int i=0; i<model.getRowCount(); i++) {
								record = (zalmerio.eye.data.Record)records.get(i);
								if (i == 0) {//first fetched record becomes the current record
									currSearchResultRecords[0].setRecord(record);

									LogBrowsingManager lbm = currSearchResultRecords[0].getLbm();
									int dateColumnIndex = currSearchResultRecords[0].getDateColumnIndex();
									
									if (lbm != null) {
										RecordMask mask = lbm.getRecordMask();
										if (mask != null) {
											dateColumnIndex = mask.getDateColumnIndex(record);
										}
									}
									// The record's own date is used when it is not -1; otherwise
									// the mask's date column field is read, and a non-Date value
									// clears the slot's date.
									long recordDate = record.getRecordDate();
									Object obj = recordDate != -1L ? new Date(recordDate) :
										record.getFieldAt(dateColumnIndex);
									if (obj != null && obj instanceof Date) {
										currSearchResultRecords[0].setRecordDate((Date)obj);
									}
									else {
										currSearchResultRecords[0].setRecordDate(null);
									}
									currSearchResultRecords[0].setDataReference(((LogRecord)record).getDataReference());
									// The first row is emitted at once when more rows follow in
									// this batch or when the batch came back shorter than
									// requested. Example: ask 1, get 1 gives 0<0 false and 1<1
									// false, so it waits in slot 0 for the next pass; ask 5, get 3
									// means it is emitted now.
									if (i < model.getRowCount()-1||
									    model.getRowCount() < recodsToFetch) {
									    
										recResult = (SearchResultRecord)currSearchResultRecords[0].clone();
										recResult.setDateColumnIndex(dateColumnIndex);
										addRecordToSearchResult(recResult);
										resultAdded = true;
										event = new SearchDataModelRecordEvent(recResult);
							            list.add(event);
								        event.setMeta(getMetaData());
								        updateExt(event);
								        
								        // The extra emit counts against maxRecs, just as a loop
								        // pass does.
								        count++;
								        updateRef(recResult, forward);
									}
								}
								else {//remaining records are queued as next records
									searchResultRecord.addRecord(record);
								}
							}
						}
						else {
							// No rows means the log is exhausted for now: the slot keeps its
							// manager but loses its record, and the second loop refills it once
							// the log's commit id advances.
							currSearchResultRecords[0].setRecord(null);
						    currSearchResultRecords[0].setRecordDate(null);
					    }
					}
				}
			}
			finally {
				if (currLbm != null) {
					removeWorkingLbm(currLbm);
				}
			}
	        
	        recordsWithData ++;
	        if (logIds.length > 1) {
	        	// Re-sorting brings the slot with the next record to index 0 before the loop
	        	// condition is checked again.
	        	Arrays.sort(currSearchResultRecords, recordsComparator);
				clearResultsMemory(currSearchResultRecords);
	        }
	        // Widens the model's start and end times to cover the date of the new head record.
	        if (currSearchResultRecords[0] != null && currSearchResultRecords[0].getRecordDate() != null) {
	            long recordTime = currSearchResultRecords[0].getRecordDate().getTime();
	            
	            if (recordTime != -1 && (startTime == -1 || startTime > recordTime)) {
	            	setStartTime(recordTime);
                }
	            
	            if (recordTime != -1 && (endTime == -1 || endTime < recordTime)) {
	            	setEndTime(recordTime);
                }
	        }
        }
        
        boolean recordsFetched = false;
        // For each slot without a record whose log has a newer commit than the one last used, one
        // record is read in the current direction and installed. Nothing is emitted here; the next
        // pass emits it from slot 0.
        for (int i=0; i<currSearchResultRecords.length; i++) {
        	String lbmId = currSearchResultRecords[i] == null ? null : currSearchResultRecords[i].getLogId();
        	if (currSearchResultRecords[i] != null && currSearchResultRecords[i].getRecord() == null &&
        		needToFetchNewData(currSearchResultRecords[i].getLogId())) {
					if (forward) {
						model = currSearchResultRecords[i] == null ? null : currSearchResultRecords[i].getLbm().getNextEntries(1);
					}
					else {
						model = currSearchResultRecords[i] == null ? null : currSearchResultRecords[i].getLbm().getPrevEntries(1);
					}
					
					int lastDataCommitId = getLastDataCommitId(lbmId);
					usedLogs.put(lbmId, new Integer(lastDataCommitId));
					
					if (!isCancel() && currSearchResultRecords[i] != null && model != null && model.getRowCount() > 0) {
						List records = model.getRecords();
						for (int j=0; j<model.getRowCount(); j++) {
							record = (zalmerio.eye.data.Record)records.get(j);
							currSearchResultRecords[i].setRecord(record);

							LogBrowsingManager lbm = currSearchResultRecords[i].getLbm();
							int dateColumnIndex = currSearchResultRecords[i].getDateColumnIndex();
							
							if (lbm != null) {
								RecordMask mask = lbm.getRecordMask();
								if (mask != null) {
									dateColumnIndex = mask.getDateColumnIndex(record);
								}
							}
							long recordDate = record.getRecordDate();
							Object obj = recordDate != -1L ? new Date(recordDate) :
								record.getFieldAt(dateColumnIndex);
							if (obj != null && obj instanceof Date) {
								currSearchResultRecords[i].setRecordDate((Date)obj);
							}
							else {
								currSearchResultRecords[i].setRecordDate(null);
							}
							currSearchResultRecords[i].setDataReference(((LogRecord)record).getDataReference());
							
							recordsFetched = true;
						}
			        }
			}
		}
		
		// A pass with no hits records a zero-count window under BASE_LINE_ID at the current time,
		// so the timeline advances even when nothing matches.
		if (!resultAdded) {
			addEmptySearchResult();
		}
		
        if (logIds.length > 1 && recordsFetched) {
        	Arrays.sort(currSearchResultRecords, recordsComparator);
			clearResultsMemory(currSearchResultRecords);
        }
        
        // Example: 230 queued plus 15 new is 245, which is over 240, so the oldest 45 are dropped
        // and 200 remain.
        synchronized (eventsQueue) {
        	if (list.size() > 0) {
        		eventsQueue.addAll(list);
        		int eventsQueueSize = eventsQueue.size();
        		if (eventsQueueSize > maxEventsQueueSizeGrace) {
                	eventsQueue.subList(0, eventsQueueSize-maxEventsQueueSize).clear();
        		}
        	}
        }
        return record;
	}

	
	/**
	 * True only when the log has a commit and either was never read or its commit id is now
	 * larger. Example: last used 7 with current 8 gives true; current 7 gives false; current -1
	 * gives false.
	 */
	protected boolean needToFetchNewData(String lbmId) {
		int currentCommitId = getLastDataCommitId(lbmId);
		Integer lastCommitId = usedLogs.get(lbmId);
		return (currentCommitId != -1 && 
				(lastCommitId == null || currentCommitId > lastCommitId.intValue()));
	}
	
	/**
	 * Counts one hit into the time window that contains the record. The record time comes from the
	 * result's date, or from the record itself when the result has no date. The window is found
	 * through logsLastWindows or computed with DateUtil. Runs under this model's monitor, like
	 * updateSearchResults, so windows do not change while they are being published.
	 */
	protected synchronized void addRecordToSearchResult(SearchResultRecord searchResultRecord) {
		String lbmId = searchResultRecord.getLogId();
		LogBrowsingManager lbm = searchResultRecord.getLbm();
		LogRecord record = (LogRecord)searchResultRecord.getRecord();
		Date recordDate = searchResultRecord.getRecordDate();
		long recordTime = recordDate != null ? recordDate.getTime() : record.getRecordDate();
		long[] lastWindow = logsLastWindows.get(lbmId);
		if (lastWindow == null) {
			lastWindow = new long[]{-1,-1};
			logsLastWindows.put(lbmId, lastWindow);
		}
		if (recordTime < getStartTime()) {
		}
		long startTimeLong = recordTime;
		long startTimeByStep = -1;
		long endTimeByStep = -1;
		
		long queryStartTime = getStartTime();
		long queryEndTime = getEndTime();
		long steps = getSteps();
		// The window is half open: a time equal to the stored end starts a new window.
		if (startTimeLong >= lastWindow[0] && startTimeLong < lastWindow[1]) {
			startTimeByStep = lastWindow[0];
			endTimeByStep = lastWindow[1];
		}
		else {
			// This local steps shadows the field. At -1 it is derived from the query range. Above
			// the fixed threshold, windows align to month starts and advance by
			// steps/DateUtil.MONTH months until the next start passes the record time, and the
			// width becomes the real gap between the two month starts. Otherwise windows align
			// through DateUtil.getStartTimeByStep.
			if (steps == -1) {
				steps = DateUtil.getSteps(queryStartTime, queryEndTime);
				if (steps > 1209600000L) {
					startTimeByStep = DateUtil.getMonthStartTime(queryStartTime, cal);
					int monthsToAdd = (int)(steps/DateUtil.MONTH);
					long nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
					while (nextStartTime < startTimeLong) {
						startTimeByStep = nextStartTime;
						nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
					}
					steps = nextStartTime-startTimeByStep;
				}
				else {
					startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong,
		                    steps, cal);
				}
			}
			else {
				startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong,
	                    steps, cal);
			}
            // Stores the new window so that following records inside it take the fast path above.
            endTimeByStep = startTimeByStep+steps;
            lastWindow[0] = startTimeByStep;
            lastWindow[1] = endTimeByStep;
		}
		DataReference endRef = null;
		DataReference ref = record.getDataReference();
        LogSearchResult result = null;
        // Records without a data reference add no hit.
        if (ref != null) {
        	if (endRef != null) {
                result = new LogSearchResult(ref, endRef);
        	}
        	else {
        		result = new LogSearchResult(ref);
        	}
        	result.setLogName(lbm.getName());
        	result.setLogId(lbm.getId());
        	result.setStartTimeOfBlockLong(startTimeLong);
        	result.setSearchTermFrequency(1L);
        	result.setSteps(steps);
        	result.setStartTime(startTimeByStep);
        	result.setEndTime(endTimeByStep);
        	
        	HashMap<String,LogSearchResult> resultsOverTime = logsSearchResults.get(lbmId);
        	if (resultsOverTime == null) {
        		resultsOverTime = new HashMap<String,LogSearchResult>();
        		logsSearchResults.put(lbmId, resultsOverTime);
        	}
        	// Windows are keyed by their start time. A hit in an existing window is merged into
        	// the stored result, and that result's end reference is taken from the new hit.
        	LogSearchResult r = resultsOverTime.get(String.valueOf(startTimeByStep));
        	if (r != null) {
        		r.mergeLogSearchResult(result);
        		r.setEndRef(result.getEndRef());
        		result = r;
        	}
        	resultsOverTime.put(String.valueOf(startTimeByStep), result);
        }
	}
	
	/**
	 * Uses the same window computation as addRecordToSearchResult, but with the current time under
	 * BASE_LINE_ID and a zero count. A baseline entry is stored only when the time falls outside
	 * the last baseline window, and it replaces any entry stored at that key.
	 */
	protected synchronized void addEmptySearchResult() {
		String lbmId = BASE_LINE_ID;
		Date recordDate = new Date();
		long recordTime = recordDate.getTime();
		long[] lastWindow = logsLastWindows.get(lbmId);
		if (lastWindow == null) {
			lastWindow = new long[]{-1,-1};
			logsLastWindows.put(lbmId, lastWindow);
		}
		if (recordTime < getStartTime()) {
		}
		long startTimeLong = recordTime;
		long startTimeByStep = -1;
		long endTimeByStep = -1;
		
		long queryStartTime = getStartTime();
		long queryEndTime = getEndTime();
		long steps = getSteps();
		if (startTimeLong >= lastWindow[0] && startTimeLong < lastWindow[1]) {
			startTimeByStep = lastWindow[0];
			endTimeByStep = lastWindow[1];
		}
		else {
			if (steps == -1) {
				steps = DateUtil.getSteps(queryStartTime, queryEndTime);
				if (steps > 1209600000L) {
					startTimeByStep = DateUtil.getMonthStartTime(queryStartTime, cal);
					int monthsToAdd = (int)(steps/DateUtil.MONTH);
					long nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
					while (nextStartTime < startTimeLong) {
						startTimeByStep = nextStartTime;
						nextStartTime = DateUtil.getMonthStartTime(startTimeByStep, monthsToAdd, cal);
					}
					steps = nextStartTime-startTimeByStep;
				}
				else {
					startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong,
		                    steps, cal);
				}
			}
			else {
				startTimeByStep = DateUtil.getStartTimeByStep(queryStartTime, startTimeLong,
	                    steps, cal);
			}
            endTimeByStep = startTimeByStep+steps;
            lastWindow[0] = startTimeByStep;
            lastWindow[1] = endTimeByStep;
        	LogSearchResult result = new LogSearchResult();
        	result.setLogName("");
        	result.setLogId(BASE_LINE_ID);
        	result.setStartTimeOfBlockLong(startTimeLong);
        	result.setSearchTermFrequency(0L);
        	result.setSteps(steps);
        	result.setStartTime(startTimeByStep);
        	result.setEndTime(endTimeByStep);
        	
        	HashMap<String,LogSearchResult> resultsOverTime = logsSearchResults.get(BASE_LINE_ID);
        	if (resultsOverTime == null) {
        		resultsOverTime = new HashMap<String,LogSearchResult>();
        		logsSearchResults.put(BASE_LINE_ID, resultsOverTime);
        	}
        	resultsOverTime.put(String.valueOf(startTimeByStep), result);
		}
	}
	
	/**
	 * After the superclass disposal, empties the per-log maps, the query map and the event queue.
	 * usedLogs is not cleared here.
	 */
	@Override
	public void dispose0(boolean forceClose) {
		super.dispose0(forceClose);
		initiatedLogs.clear();
		logsSearchResults.clear();
		logsLastWindows.clear();
		logsSearchResultLogInfos.clear();
		if (sourcesToQueries != null) {
			sourcesToQueries.clear();
		}
		eventsQueue.clear();
	}
	
	/**
	 * Stops each runnable and cancels its future with interruption. The run loops exit only when
	 * isCancel() is true; an interrupt only cuts a sleep short.
	 */
	@Override
	public void dispose1() {
		Future<?> currEventsFuture = eventsFuture;
		EventsQueueUpdater currentEventsQueueUpdater = eventsQueueUpdater;
		if (currentEventsQueueUpdater != null) {
			currentEventsQueueUpdater.stop();
			if (currEventsFuture != null) {
				currEventsFuture.cancel(true);
			}
		}
		
		Future<?> currUpdaterFuture = updaterFuture;
		LogsSearchResultsUpdater currentLogsSearchResultsUpdater = logsSearchResultsUpdater;
		if (currentLogsSearchResultsUpdater != null) {
			currentLogsSearchResultsUpdater.stop();
			if (currUpdaterFuture != null) {
				currUpdaterFuture.cancel(true);
			}
		}
		
		Future<?> currLiveLogsUpdaterFuture = liveLogsUpdaterFuture;
		LiveLogsUpdater currentLiveLogsUpdater = liveLogsUpdater;
		if (currentLiveLogsUpdater != null) {
			currentLiveLogsUpdater.stop();
			if (currLiveLogsUpdaterFuture != null) {
				currLiveLogsUpdaterFuture.cancel(true);
			}
		}
	}
	
	/**
	 * Marks each log in the results, other than the baseline, as initiated with its current commit
	 * id the first time it appears; from then on doOp releases that log's queued events.
	 */
	@Override
	public void updateStreaming(LogSearchResult[] allResults) {
		for (int i=0; i<allResults.length; i++) {
			String lbmId = allResults[i].getLogId();
			if (lbmId.equals(BASE_LINE_ID)) {
				continue;
			}
			if (!initiatedLogs.containsKey(lbmId)) {
				int lastDataCommitId = getLastDataCommitId(lbmId);
				initiatedLogs.put(lbmId, new Integer(lastDataCommitId));
			}
		}
	}
	
	/**
	 * The request is created once and sized by liveRecordsToFetch, so each background pass asks
	 * doOp0 for that many events.
	 */
	@Override
	protected void createReuseSingleRequest() {
		if (reuseSingleRequest == null) {
			reuseSingleRequest = new SearchDataModelOperationRequest();
			reuseSingleRequest.setNumberOfEvents(liveRecordsToFetch);
		}
	}
	
	/**
	 * Calls doOp0 repeatedly and sleeps 100 ms only when a pass returns null, so passes that yield
	 * a record run back to back.
	 */
	class EventsQueueUpdater implements Runnable {
		@Override
		public void run() {
			if (reuseSingleRequest == null) {
				createReuseSingleRequest();
			}
			while (!isCancel()) {
				zalmerio.eye.data.Record record = doOp0(reuseSingleRequest);
				if (record == null) {
					try {
						Thread.sleep(100);
					} 
					catch (InterruptedException e) {
					}
				}
			}
		}
		
		public void stop() {
		}
	}
	
	/**
	 * Publishes the collected window hits every 100 ms until the model is cancelled.
	 */
	class LogsSearchResultsUpdater implements Runnable {
		@Override
		public void run() {
			while (!isCancel()) {
				updateSearchResults();
				try {
					Thread.sleep(100);
				} 
				catch (InterruptedException e) {
				}
			}
		}
		
		public void stop() {
		}
	}
	
	/**
	 * Refreshes live log data every second, skipping the refresh while the model is paused.
	 */
	class LiveLogsUpdater implements Runnable {
		@Override
		public void run() {
			while (!isCancel()) {
				if (!isPause()) {
					updateLiveLogs();
				}
				try {
					Thread.sleep(1000);
				} 
				catch (InterruptedException e) {
				}
			}
		}
		
		public void stop() {
		}
	}
	
	/**
	 * While paused, marks the index results complete and leaves the windows alone. Otherwise each
	 * log's windows are merged into one result, converted, and pushed to the index results. The
	 * range ends at the step boundary for the current time and spans the same length as the
	 * query's start-to-end range. All windows are cleared at the end, so each call publishes only
	 * the hits gathered since the previous call.
	 */
	protected synchronized void updateSearchResults() {
		Iterator<Map.Entry<String,HashMap<String,LogSearchResult>>> it = logsSearchResults.entrySet().iterator();
		LogSearchResult tmp = null;
		IndexSearchResults indexSearchResults = dataResult.getIndexResults();
		
		if (isPause()) {
			if (!indexSearchResults.isComplete()) {
				indexSearchResults.setComplete(true);
			}
			return;
		}
		
		while (it.hasNext()) {
			ArrayList<SearchDataIndexResult> logsSearchResultsList = new ArrayList<SearchDataIndexResult>();
			Map.Entry<String,HashMap<String,LogSearchResult>> entry = it.next();
			HashMap<String,LogSearchResult> resultsOverTime = entry.getValue();
			if (resultsOverTime == null || resultsOverTime.size() == 0) {
				continue;
			}
			List<LogSearchResult> list = new ArrayList<LogSearchResult>(resultsOverTime.values());
			list = mergeLogSearchResults(list);
		    if (list != null && list.size() > 0) {
		        for (int i=0; i<list.size(); i++) {
		            tmp = list.get(i);
		            SearchDataIndexResult logSearchResult = createSearchDataIndexResult(tmp);
		            if (logSearchResult != null) {
		                logsSearchResultsList.add(logSearchResult);
		            }
	            }
		        if (logsSearchResultsList.size() > 0) {
			        long curr = System.currentTimeMillis();
			        
			        // Slides the published range forward with the clock while keeping its width
			        // equal to getEndTime()-getStartTime(), with the start aligned to a step
			        // boundary.
			        long end = DateUtil.getEndTimeByStep(curr, getSteps());
			        long start = end - (getEndTime()-getStartTime());
			        start = DateUtil.getStartTimeByStep(start, getSteps());
			        
		        	indexSearchResults.updateLogSearchResults(logsSearchResultsList.
		        			toArray(new SearchDataIndexResult[logsSearchResultsList.size()]),
		        			start, end, steps);
		        }
		    }
	    }
		logsSearchResults.clear();
	}
	
	/**
	 * Wraps the result together with the cached log info for its log id; the info is null if
	 * createSearchResultLogInfo never succeeded for that log.
	 */
	protected SearchDataIndexResult createSearchDataIndexResult(LogSearchResult searchResult) {
		if (getStartTime() > 0 && searchResult.getStartTime() < getStartTime() || getEndTime() <= 0
				|| searchResult.getStartTime() > getEndTime()) {
		}
		String logSearchString = null; 
		if (sourcesToQueries == null) {
			logSearchString = searchString;
		}
		else {
			logSearchString = sourcesToQueries.get(searchResult.getLogId());
			if (logSearchString == null) {
				logSearchString = allQuery;
			}
			if (logSearchString == null) {
				logSearchString = searchString;
			}
		}
		SearchResultLogInfo logInfo = logsSearchResultLogInfos.get(searchResult.getLogId());
		return new SearchDataIndexResult(searchResult, logInfo, null, null);
	}
	
	/**
	 * Sorts with the default searcher's comparator and, when the query has neither a start nor an
	 * end time, first merges entries over time through DefaultSearcherHelper. It then folds every
	 * entry into one new result whose identity fields are copied from the first entry, and returns
	 * a one-element list.
	 */
	protected List mergeLogSearchResults(List list) {
    	List resultList = new ArrayList();
    	Collections.sort(list, DefaultSearcher.logSearchResultComparator);
    	
        long queryStartTime = getStartTime();
        long queryEndTime = getEndTime();
        
        if (queryStartTime == -1 && queryEndTime == -1) {
        	list = DefaultSearcherHelper.mergeLogSearchResultsOverTime(list);
        }

        LogSearchResult result = null;
        LogSearchResult tmp = null;
        for (int i=0; i<list.size(); i++) {
            tmp = (LogSearchResult)list.get(i);
            if (result == null) {
            	result = new LogSearchResult();
                result.setLogId(tmp.getLogId());
                result.setLogName(tmp.getLogName());
                result.setHostId(tmp.getHostId());
                result.setHostName(tmp.getHostName());
                result.setSteps(tmp.getSteps());
                result.setIndexingDate(tmp.getIndexingDate());
                result.setSearchTerm(tmp.getSearchTerm());
                result.setSourceDate(tmp.getSourceDate());
                result.setSourceName(tmp.getSourceName());
                result.setSegmentId(tmp.getSegmentId());
            }
            result.addLogSearchResultOverTime(tmp);
        }
        resultList.add(result);
        return resultList;
    }
	
	/**
	 * Both factory methods return live loaders, so slots are created with LiveSearchResultRecord
	 * and live mode enabled.
	 */
	@Override
	protected LbmLoader createLbmLoader(LogBrowsingManager lbm) {
		return new LiveLbmLoader(lbm);
    }
	
	@Override
	protected LbmLoader createLbmLoader(String lbmId) {
		return new LiveLbmLoader(lbmId);
	}
	
	/**
	 * Opens or reuses a log's browsing manager, positions it, reads at most one record, and
	 * registers a slot for the log, even when no record is found.
	 */
	class LiveLbmLoader extends LbmLoader {

		public LiveLbmLoader(LogBrowsingManager lbm) {
			super(lbm);
		}
		
		public LiveLbmLoader(String lbmId) {
			super(lbmId);
		}

		@Override
		public void run(ResourceConsumptionInfo info) throws Exception {
			LinearDataSource lds = null;
			LogBrowsingManager currLbm = lbm;
			try {
				long start = System.currentTimeMillis();
				long startLoad = start;
			    long endLoad = -1;
				
		        if (isCancel) {
		        	return;
				}
		        
				// An existing manager is used only if updateWorkingLbm accepts it; otherwise a
				// fresh offline manager is loaded below.
				if (lbm != null) {
					if (!updateWorkingLbm(lbm)) {
						lbm = null;
                    }
				}
				
				boolean isNewLbm = lbm == null;
	            if (lbm == null && !isCancel()) {
	        		SiteManagment mgmt = SiteManagment.getInstance();
	                slrm.getSearchedLbm(lbmId,true);
	                LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
	                lbmRequest.setLbmId(lbmId);
	                lbmRequest.setDataEventListener(false);
	                // When the model has a top reference, the load request also asks for actual
	                // reference ids to be updated.
	                if (topRef != null) {
		                lbmRequest.setUpdateActualRefIds(true);
                    }
	                lbm = mgmt.getLogBrowserManager(lbmId, lbmRequest);
	                if (lbm == null) {
	                	return;
	                }
	                // Applies the model's masking choice and switches the manager to live mode
	                // before any data is read.
	                lbm.setMaskData(!showMaskedData);
	                lbm.setLiveMode(true);
	                boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
	                
	                // The manager is kept open for later reuse only when that option is on and the
	                // load is neither cancelled nor fast-forward; SSH logs are registered without
	                // fast mode.
	                if (slrm.KEEP_SEARCHED_LBMS_OPEN && !isCancel && !isFastForward()) {
	                	SearchedLbm searchedLbm = new SearchedLbm(lbmId, lbm);
	                	searchedLbm.setFastMode(!isSsh);
	                	slrm.addSearchedLbm(searchedLbm);
	                }
	                LinearDataBuilder ldb = lbm.getLinearDataBuilder();
				    if (ldb != null) {
				        lds = ldb.getLinearDataSource();
				    }
				    endLoad = System.currentTimeMillis();
				    // Marks the loaded manager for disposal; this is undone once a slot takes
				    // ownership of it.
				    doDispose = true;
	                
				    start = System.currentTimeMillis();
	                if (lbm != null && !isCancel()) {
	                	
	                	lbm.setUsingProxy(false);

	                	lbm.setTextIndexed(false);
	                	// Fast-forward selects a different data view mode on the linear data
	                	// source than normal loading does.
	                	if (isFastForward()) {
	                		lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(6);
	                	}
	                	else {
	                		lbm.getLinearDataBuilder().getLinearDataSource().setDataViewMode(0);
	                	}
	                	
	                	updateFilter(lbm);
	                }
				}
				else {
					boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
	                if (isSsh) {
	                	slrm.updateSearchedLbmLastUsageTimestamp(lbm);
	                }
	                LinearDataBuilder ldb = lbm.getLinearDataBuilder();
	                if (ldb != null) {
	                	lds = ldb.getLinearDataSource();
	                }
				}
				if (lbm != null && !isCancel()) {
					RecordsMaskTableModel recordsModel = null;
					if (lds != null) {
						// With no df to go to, and no ref outside fast-forward, the manager moves
						// to the last entry and then one forward. recordsModel stays null, so an
						// empty slot is registered at the end of the log, and doOp0's second loop
						// fills it after the next commit.
						if (df == null) {
							if (ref == null && !isFastForward()) {
								lbm.getLastEntries(1);
		                    	lbm.getNextEntries(1);
							}
						}
						else {
		                	// With a df, a newly loaded SSH log is updated first, then positioned
		                	// at df through its builder, or by reference when it has no builder,
		                	// and one record is read in the current direction.
		                	boolean isSsh = lbm.getType().equals("SSH_LOG_TYPE");
		                	if (isNewLbm && isSsh) {
		                		lds.update();
		                	}
		                    if (lbm.getLinearDataBuilder() != null) {
	                	        lbm.getLinearDataBuilder().goTo(df);
		                    }
		                    else {
			                    lds.goToByRef(df);
		                    }
							if (forward) {
			                    recordsModel = lbm.getNextEntries(1);
							}
							else {
			                    recordsModel = lbm.getPrevEntries(1);
							}
						}
					}
					// Records the commit id this load saw, so doOp0 reads this log again only
					// after a newer commit.
					int lastDataCommitId = getLastDataCommitId(lbmId);
					usedLogs.put(lbmId, new Integer(lastDataCommitId));
					// A negative MIN_LOAD_TIME_TO_LOG turns the timing audit off; otherwise an
					// audit event is written when load time plus first-fetch time reaches it.
					if (MIN_LOAD_TIME_TO_LOG >= 0) {
						long end = System.currentTimeMillis();
						long timeToLoadLog = endLoad-startLoad;
						long timeToGetFirstEvent = end-start;
						if (timeToLoadLog+timeToGetFirstEvent >= MIN_LOAD_TIME_TO_LOG) {
				        	String host = lbm != null ? lbm.getHost() : "";
				        	if (host == null) {
				        		host = "";
				        	}
				        	if (host != null && host.length() > 0) {
				        		host = " of host " + host;
				        	}
				        	
							String lbmDesc = lbm.getName()+" (" + lbm.getId() + ")" + host;
							AuditManager.getInstance().write(new LogSystemAuditEvent(
			                        AuditConstants.BASIC_AUDIT_LEVEL,
			                        SystemUserConext.getSystemUserContext(),
			                        "VIEW",
                                    "Search",
			                        "SEARCH_ENGINE",
			                        "Time to load log "+lbmDesc+": " + timeToLoadLog + ", time for fetch first event: " + timeToGetFirstEvent,lbm));
						}
					}
					
					if (recordsModel != null && recordsModel.getRowCount() > 0) {
						lbm.setOnline(false);
						RecordMask mask = lbm.getRecordMask();
						// Builds a map from category to column indexes out of the mask's
						// comma-separated column categories. Example: column 2 "a,b" and column 5
						// "b" give {a:[2], b:[2,5]}. The map is stored only if at least one column
						// has a category.
						HashMap<String,int[]> categoriesMap = null;
						MaskColumn[] columns = mask.getMaskColumns();
						for (int i=0; i<columns.length; i++) {
							String categories = columns[i].getCategory();
							if (categories != null && categories.length() > 0) {
			        			String[] categoriesArr = categories.split(",");
			        			for (int j=0; j<categoriesArr.length; j++) {
			        				String category = categoriesArr[j];
			        				if (categoriesMap == null) {
			        					categoriesMap = new HashMap<String,int[]>();
			        				}
			        				int[] indexes = categoriesMap.get(category);
			        				if (indexes == null) {
			        					indexes = new int[] {i};
			        				}
			        				else {
			        					int[] tmpIndexes = new int[indexes.length + 1];
			        					System.arraycopy(indexes, 0, tmpIndexes, 0, indexes.length);
			        					tmpIndexes[tmpIndexes.length-1] = i;
			        					indexes = tmpIndexes;
			        				}
			        				categoriesMap.put(category, indexes);
			        			}
			        		}
		        		}
						if (categoriesMap != null) {
							logsToCategoriesMap.put(lbm.getId(), categoriesMap);
						}

						zalmerio.eye.data.Record record = null;
						SearchResultRecord baseSearchResultRecord = null;
						// The first record becomes the base slot added to the model, and later
						// records are attached to it as multi-record siblings. doDispose is
						// cleared once a slot holds the manager.
						for (int i=0; i<recordsModel.getRowCount(); i++) {
							record = recordsModel.getRecordAt(i);
							if (record != null) {
								SearchResultRecord searchResultRecord = new LiveSearchResultRecord();
								searchResultRecord.setLogId(lbm.getId());
								searchResultRecord.setRecord(record);
								searchResultRecord.setLbm(lbm);
								searchResultRecord.setDateColumnIndex(lbm.getRecordMask().getDateColumnIndex(record));

								long recordDate = record.getRecordDate();
								Object obj = recordDate != -1L ? new Date(recordDate) :
									record.getFieldAt(searchResultRecord.getDateColumnIndex());
								if (obj != null && obj instanceof Date) {
									searchResultRecord.setRecordDate((Date)obj);
								}
								searchResultRecord.setDataReference(((LogRecord)record).getDataReference());
								if (i==0) {
									baseSearchResultRecord = searchResultRecord;
									addSearchResultRecord(searchResultRecord);
								}
								else {
									addMultiRecordSearchResultRecord(baseSearchResultRecord, searchResultRecord);
								}
								doDispose = false;
	                    		
		                    }
                        }
					}
					else {
						// With no record read, a slot holding the manager and no record is still
						// added, so the log is watched for later data.
						SearchResultRecord searchResultRecord = new LiveSearchResultRecord();
						searchResultRecord.setLogId(lbm.getId());
						searchResultRecord.setLbm(lbm);
						searchResultRecord.setDateColumnIndex(lbm.getRecordMask().getDateColumnIndex(null));
						addSearchResultRecord(searchResultRecord);
						doDispose = false;
                    }
				}
			}
			catch (Exception e)  {
				// Load failures are logged, not rethrown. The finally block then disposes through
				// the loader and removes the working-manager mark whether or not loading
				// succeeded.
				log.error("Failed to load lbm " + lbmId, e);
			}
			finally {
				dispose();
				if (currLbm != null) {
					removeWorkingLbm(currLbm);
				}
			}
		}
	}
	
	
	@Override
	public void updateFilter(LogBrowsingManager lbm) {
		FilterManager filterManager = lbm.getFilterManager();
		boolean containsLog = logIdToFilterCollection.containsKey(lbm.getId());
		FilterCollection filterCollection = null;
		
		boolean clearFilterManager = true;
        if (containsLog) {
            filterCollection = (FilterCollection)logIdToFilterCollection.get(lbm.getId());
        }
        else {
        	RecordMask recordMask = lbm.getRecordMask(); 
                    	
        	filterCollection = new FilterCollection();
        	filterCollection.setName("Search portal filter");
        	filterCollection.setTransientFilter(true);
        	DateFilter d = null;
        	// When the request carries a start or end time, a DateFilter is added on the mask's
        	// date column with the current time as its minimum and no maximum, so only records
        	// from now on pass.
        	if (dataResult != null && dataResult.getRequest() != null && 
        			(dataResult.getRequest().getStartTime() > 0 ||
        			 dataResult.getRequest().getEndTime() > 0)) {
        		d = new DateFilter();
        		d.setMinDate(new Date());
        		d.setMaxDate(null);
        		d.setIndexing(lbm.getRecordMask());
            	d.setColInd(recordMask.getDateColumnIndex());
            	filterCollection.addFilter(d);
            	filterManager.addFilterCollection(filterCollection);
            	clearFilterManager = false;
        	}
        	
        	// The term is the per-source query, falling back to allQuery, with no fallback to the
        	// raw search string. "*" adds no query filter.
        	String searchTerm = sourcesToQueries != null ? 
        			sourcesToQueries.get(lbm.getId()) : null;
            if (searchTerm == null) {
            	searchTerm = allQuery;
            }
            if (searchTerm != null) {
            	boolean isAll = searchTerm.equals("*");
                if (!isAll) {
                	QueryFilter queryFilter = new QueryFilter(searchTerm, recordMask);
                	filterCollection.addFilter(queryFilter);
                	filterManager.addFilterCollection(filterCollection);
                	clearFilterManager = false;
                }
            }
        }
        if (clearFilterManager) {
        	filterManager.setActiveFilterId(null);
        }
	}
	
	/**
	 * Does nothing, because init already submits the runnables that drive this model.
	 */
	@Override
	public void startStreaming() {
	}
	
	@Override
	public boolean isLive() {
		return true;
	}

    @Override
    public void pause() {
        // After the superclass pause, empties the collected windows under this model's monitor, so
        // hits gathered before the pause are not published after it.
        super.pause();
        synchronized (this) {
        	logsSearchResults.clear();
        }
    }
	
	/**
	 * Returns the configured window width; -1 makes the window methods derive a width from the
	 * query range.
	 */
	public long getSteps() {
		return steps;
	}
	
	public void setSteps(long steps) {
		this.steps = steps;
	}
}
