/*
 * Keeps per-log data-stream caches (event counts and data volume per time slot) filled from
 * analytics results that DashboardDataManager returns, with one cache per entry of overtimesCache.
 * The no-argument fillCache either queries the dashboard for every log, or restores a saved dump
 * with loadResult and then checks each restored log in postLoadCache. Logs that fail the check get
 * a full reload, and the rest get a partial refresh of a recent window. A cache at index above
 * zero asks the dashboard only for the range before the previous cache starts, and rebuilds the
 * overlap from that cache with fillCacheWithLower. dataUpdate later merges new analytics results
 * into the stored entries, or reloads the logs that an update names.
 */
package zalmerio.eye.enhancements.bridge.datastream.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.computation.ComputationResults;
import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;
import zalmerio.eye.data.common.prepared.types.SimpleLogDataStreamResult;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.enhancements.bridge.analytics.common.AnalyticsBridgeAnalyticsRef;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.common.BridgejobStatusUpdater;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeServiceAnalyticsUpdate;
import zalmerio.eye.enhancements.bridge.common.EnhancementsBridgeServiceUpdate;
import zalmerio.eye.enhancements.bridge.common.MaintenanceBridgeServiceUpdate;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeLogResult;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeRequest;
import zalmerio.eye.enhancements.bridge.datastream.DataStreamBridgeResult;
import zalmerio.eye.enhancements.bridge.services.ServiceBridgeOverTime;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeFillCacheRequest;
import zalmerio.eye.enhancements.bridge.services.TimeServiceBridgeRequest;
import zalmerio.eye.reports.health.ui.DashboardDataManager;
import zalmerio.eye.reports.health.ui.DashboardDataQuery;
import zalmerio.eye.reports.health.ui.DashboardDataResult;
import zalmerio.eye.reports.health.ui.DashboardUpdateCacheQuery;
import zalmerio.eye.search.data.impl.enhancements.bridge.common.BridgeUtil;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class AnalyticsDataStreamBridge extends AbstractDataStreamBridge{
	
	/**
	 * Created lazily by fillLogOverTimeCache and then reused for every step alignment, so it is
	 * instance state shared across calls rather than local to one call.
	 */
	protected Calendar cal = null;

	/**
	 * Entry point for the whole bridge. The heap in use is sampled before and after only to build
	 * the log message. A fresh fill is saved only when savingCacheResults is set and the fill took
	 * longer than minTime (default 5000 ms). For example, a 7000 ms fill is saved, but a 3000 ms
	 * fill is not.
	 */
	@Override
	protected void fillCache() throws Exception {
		
		Set<String> members = getLogsIds();
		
		// A null set of logs turns the bridge off, so dataUpdate returns at once from then on.
		if(members == null) {
			enabled = false;
			
			return;
		}
		
		DashboardDataManager dashboardDataManager = DashboardDataManager.getInstance();
		
		dashboardDataManager.checkForupdateCache();
		
		Runtime runtime =  Runtime.getRuntime();
		// Used heap (total minus free). It is only a rough figure, because a garbage collection
		// between the two samples can make the later value smaller.
		long usage = (runtime.totalMemory() - runtime.freeMemory());
		
		long start = System.currentTimeMillis();		
		
		if(!loadResult()) {
			fillCache(members);
			
			// printMemory defaults to true, so this message is printed even when printPerformance
			// is off. It is skipped only for an empty member set or when the property is false.
			if((printPerformance || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.datastream.printMemory", true)) && !members.isEmpty()) {
				String logsStr;
				
				logsStr = "logs count : " + members.size();
				
				// With exactly one log, the message names that log instead of giving a count.
				if(members.size() == 1) {					
					for(String member : members) {
						logsStr = "log " + member;
						
						break;
					}
				}
				
				long usageAfter = (runtime.totalMemory() - runtime.freeMemory());
				
				long size = getOvertimeMemorySize();
				
				String message = "data stream fill full cache for " + logsStr + " , with runtime memory: started = " + ZalmerioUtil.formatSize(usage) + " completed = " + ZalmerioUtil.formatSize(usageAfter) + " , full size = " + ZalmerioUtil.formatSize(size);
				
				printPerformance(message, System.currentTimeMillis() - start);
			}
			
			// Measured from the start of this whole method, so the dashboard loading time counts
			// toward the threshold.
			long minTimeToSave = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.datastream.saveCacheResult.minTime", 5000);
			
			if(savingCacheResults && (System.currentTimeMillis() - start) > minTimeToSave){
				
				saveResult();
				
			}
			
		}else {
			// The dump may be older than the analytics data on disk, so each restored log is
			// checked before the cache is trusted.
			postLoadCache(members);
			
			if((printPerformance || Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.datastream.printMemory", true)) && !members.isEmpty()) {
				String logsStr;
				
				logsStr = "logs count : " + members.size();
				
				if(members.size() == 1) {					
					for(String member : members) {
						logsStr = "log " + member;
						
						break;
					}
				}
				
				long usageAfter = (runtime.totalMemory() - runtime.freeMemory());
				
				long size = getOvertimeMemorySize();
				
				String message = "data stream fill from dump data cache for " + logsStr + " , with runtime memory: started = " + ZalmerioUtil.formatSize(usage) + " completed = " + ZalmerioUtil.formatSize(usageAfter) + " , full size = " + ZalmerioUtil.formatSize(size);
				
				printPerformance(message, System.currentTimeMillis() - start);
			}
			
			// Off by default. When turned on, the dump is rewritten after being loaded, and it
			// then includes the refreshes that postLoadCache made.
			if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.datastream.saveCacheResultAfterLoading", false)) {
				saveResult();
			}
		}
		
	}

	
	/**
	 * Puts the live overtimesCache list into a dump wrapper and hands it to saveBridgeResult.
	 * loadResult later restores the wrapper by matching positions.
	 */
	protected void saveResult() {
		DataStreamBridgeDumpWrapper wrapper = new DataStreamBridgeDumpWrapper();
		wrapper.setOvertimesCache(overtimesCache);
		
		saveBridgeResult(wrapper);
	}
	
	/**
	 * Succeeds only when the stored object is a DataStreamBridgeDumpWrapper holding as many
	 * overtimes as the current cache. It then copies each saved log map into the cache at the same
	 * position, so both lists must keep the same order. For example, three current caches against
	 * two saved ones returns false, and the caller then does a full fill.
	 */
	protected boolean loadResult() {
		
		Object loaded = loadBridgeResult();
		
		if(loaded instanceof DataStreamBridgeDumpWrapper) {
			DataStreamBridgeDumpWrapper wrapper = (DataStreamBridgeDumpWrapper)loaded;
			
			if(overtimesCache.size() == wrapper.overtimesCache.size()) {
				for(int i = 0; i < overtimesCache.size(); i++) {
					ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> overTime = overtimesCache.get(i);
					
					ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> wrapperOverTime = (ServiceBridgeOverTime) wrapper.getOvertimesCache().get(i);
					
					overTime.setLogsToBridgeResult(wrapperOverTime.getLogsToBridgeResult());
				}
				
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	
	/**
	 * Splits the members into two groups. A member goes to full reload if no cache holds a result
	 * for it, or if its first stored result is out of date. Otherwise it goes to partial refresh.
	 */
	protected void postLoadCache(Set<String> members) throws Exception {
		
		Set<String> fullLoading = new HashSet<String>();
		Set<String> partialLoading = new HashSet<String>();
		
		for(String member : members) {
			ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> logBridgeResult = null;
			
			for(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime : overtimesCache) {
				logBridgeResult = dataStreamBridgeOverTime.getLogBridgeResult(member);
				
				if(logBridgeResult == null) {
					continue;
				}
				
				// a changed analytics directory invalidates the loaded result
				AnalyticsBridgeAnalyticsRef fullRef = (AnalyticsBridgeAnalyticsRef)logBridgeResult.getLastFullUpdateRef();
				
				// A result is out of date when it recorded an analytics creation time and the
				// analytics directory now has a different modification time or cannot be found.
				// For example, a saved time of 1000 against a directory time of 2000 forces a full
				// reload. A result with no full ref, or a creation time of zero or less, is kept
				// as it is.
				if(fullRef != null && fullRef.getCreatedTime() > 0) {
					long time = getAnalyticsCreatedTime(member);
					
					if(time > 0) {
						if(fullRef.getCreatedTime() != time) {
							logBridgeResult = null;
						}
					}else {
						logBridgeResult = null;
					}
				}
				
				// Only the first cache that holds a result for the member is checked, and the
				// remaining caches are assumed to match it.
				break;
			}
			
			 if(logBridgeResult == null) {
				 fullLoading.add(member);
			 }else {
				 partialLoading.add(member);
			 }
		}
		
		
		// The full reload runs before the partial refresh. Both groups then pass through
		// cleanNotUsedMembers, which gets the complete member set.
		if(!fullLoading.isEmpty()) {
			long start = System.currentTimeMillis();
					
			fillCache(fullLoading);
		
			if(printPerformance) {
				String logsStr;
				
				logsStr = "logs count : " + fullLoading.size();
				
				if(fullLoading.size() == 1) {					
					for(String member : fullLoading) {
						logsStr = "log " + member;
						
						break;
					}
				}
				getOvertimeMemorySize();
				
				String message = "data stream post load cache fill full data cache for " + logsStr;
				
				printPerformance(message, System.currentTimeMillis() - start);
			}
		}
			
		if(!partialLoading.isEmpty()) {
			long start = System.currentTimeMillis();
			
			updatePartialCache(partialLoading);
		
			if(printPerformance) {
				String logsStr;
				
				logsStr = "logs count : " + partialLoading.size();
				
				if(partialLoading.size() == 1) {					
					for(String member : partialLoading) {
						logsStr = "log " + member;
						
						break;
					}
				}
				getOvertimeMemorySize();
				
				String message = "data stream post load cache fill partial data cache for " + logsStr;
				
				 printPerformance(message, System.currentTimeMillis() - start);
			}
		}
		
		cleanNotUsedMembers(members);
		
	}
	
	
	/**
	 * Walks the caches in list order, so the cache at index i-1 is filled before the cache at
	 * index i. The four-argument fillCache depends on that order when it reuses the lower cache.
	 * The status updater has one unit per cache. A cancel stops the loop before the next cache
	 * starts, and the updater is still completed.
	 */
	protected void fillCache(Set<String> members) throws Exception {
		DashboardDataManager dashboardDataManager = DashboardDataManager.getInstance();
		
		BridgejobStatusUpdater statusUpdater = createStatusUpdater(null, overtimesCache.size(), true);
		
		DataStreamBridgeRequest initRequest = null;
		
		// The init request is made only when an initial status is present and there is at least
		// one cache, so its progress runs from 0 to 1.
		if(initStatus != null) {
			if(!overtimesCache.isEmpty()) {
				initRequest = new DataStreamBridgeRequest();
				initRequest.setStatusMessage("Init analytics stream");
				initRequest.setStatus(initStatus);
				
				updateStatusPercent(initRequest, 0, 1, initRequest.getStatusMessage());
			}
		}
		
		for(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime : overtimesCache) {
			
			if(isCancel(null)) {
				break;
			}
			
			fillCache(dashboardDataManager, members, dataStreamBridgeOverTime, initRequest);
									
			if(statusUpdater != null) {
				updateStatusPercent(initRequest, 1, 1, initRequest.getStatusMessage());
				
				statusUpdater.nextUnit();
			}
		}
		
		if(statusUpdater != null) {
			statusUpdater.complete();
		}
	}
	
	
	/**
	 * Fills a time frame that the cache does not cover. The process request is passed along, so
	 * cancelling, progress reporting and the search-specific member limit all apply.
	 */
	@Override
	protected void fillOutOfCacheTimeFrame(TimeServiceBridgeFillCacheRequest<DataStreamBridgeLogResult, SimpleLogDataStreamResult> fillRequest,
			TimeServiceBridgeRequest processRequest) {
		
		fillCache(DashboardDataManager.getInstance(), fillRequest.getMembers(), fillRequest.getOverTime(), processRequest);
		
	}
	
	
	
	/**
	 * Refreshes only a recent window. First a temporary overtime with the step of the first cache
	 * is built over updateTimeFrame (default "last3days", rounded by default to DateUtil.DAY) and
	 * filled from the dashboard. Then, for each cache, every member's stored result is cut back
	 * around that window and the window is rebuilt from the next finer data. Members whose cut
	 * result comes back null are reloaded in full for that cache.
	 */
	protected void updatePartialCache(Set<String> members) throws Exception {
		if(overtimesCache.size() > 0) {
			DashboardDataManager dashboardDataManager = DashboardDataManager.getInstance();
			
			ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> lowerOverTimeCache = overtimesCache.get(0);
			String updateTimeFrame = Configuration.getInstance().getPropertiesManager().getProperty("bridge.datastream.partialCache.updateTimeFrame", "last3days");
			long roundTimeFrame = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("bridge.datastream.partialCache.updateTimeFrame.round", DateUtil.DAY);
			
			ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> overTime = createBridgeOverTime();
			
			updateOvertimeTimeFrame(overTime, lowerOverTimeCache.getStep(), updateTimeFrame, roundTimeFrame);
			
			
			fillCache(dashboardDataManager, members, overTime, null);
			
			for(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> overTimeCache : overtimesCache) {
				
				// The window start is aligned to this cache's step, so the rebuilt slots line up
				// with the existing ones.
				long startTruncate = DateUtil.getStartTimeByStep(overTime.getStartTime(), overTimeCache.getStep());
				BridgeTimeFrame timeFrame = new BridgeTimeFrame(startTruncate, overTime.getEndTime(), overTimeCache.getStep());
				
				
				Set<String> lowerMembers = new HashSet<String>();
				Set<String> fullembers = new HashSet<String>();
								
				for(String member : members) {
					
					DataStreamBridgeLogResult logBridgeResult = overTimeCache.getLogBridgeResult(member);
					
					// The result is truncated in two passes, first bounded by the aligned window
					// start and then by the cache's own start time. A null from either pass sends
					// the member to full reload.
					DataStreamBridgeLogResult currLogBridgeResult = logBridgeResult == null? null : truncateTimeFrameCaches(member, logBridgeResult,
							startTruncate, -1, true);
					
					if(currLogBridgeResult != null){
						currLogBridgeResult = truncateTimeFrameCaches(member, currLogBridgeResult,
								-1, overTimeCache.getStartTime(), true);
					}
					
					if(currLogBridgeResult != null){
						overTimeCache.putLogToBridgeResult(member, currLogBridgeResult);
						
						lowerMembers.add(member);
					}else{
						fullembers.add(member);
					}
				}						
				
				if(lowerMembers != null && !lowerMembers.isEmpty()){
					
					// The first cache has no finer cache, so it is rebuilt from the temporary
					// overtime. Each later cache is rebuilt from the cache before it, which this
					// loop has already refreshed. This relies on getIndex() matching the position
					// in overtimesCache.
					if(overTimeCache.getIndex() == 0){
						fillCacheWithLower(dashboardDataManager, lowerMembers, overTimeCache, overTime, timeFrame);
					}else{
					
					
						fillCacheWithLower(dashboardDataManager, lowerMembers, overTimeCache, 
							overtimesCache.get(overTimeCache.getIndex() - 1), 
							timeFrame);
					}
				}
				if(!fullembers.isEmpty()){
					fillCache(dashboardDataManager, fullembers, overTimeCache, null);
				}
			}
			
		}
	}

	
	/**
	 * Loads one overtime from the dashboard as totals-only, host-free results over that overtime's
	 * range and step, and stores each log's result through fillCacheWithDashboardManager. The
	 * dashboard's own cache is bypassed when it does not load future periods and
	 * noFutureLoad.ignoreCache is true (the default), or when ignoreCache is forced.
	 */
	protected void fillCache(DashboardDataManager dashboardDataManager, Set<String> members, 
			ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime, TimeServiceBridgeRequest processRequest) {
		DashboardDataQuery query = new DashboardDataQuery();
		
		query.setStartTime(dataStreamBridgeOverTime.getStartTime());
		query.setEndTime(dataStreamBridgeOverTime.getEndTime());
		
		query.setSteps(dataStreamBridgeOverTime.getStep());
		
		query.setIncludeHosts(false);
		query.setMembers(new HashSet<String>(members));
		query.setTotalSummaryOnly(true);
		query.setLoadExternalBegin(true);
		
		long start = System.currentTimeMillis();

		if( (!dashboardDataManager.isLoadFutureTimePeriod() && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.datastream.noFutureLoad.ignoreCache", true)) ||
				Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.datastream.ignoreCache", false)) {
			query.setIgnoreCache(true);
		}
		
		
		// check between lower step overtime
		
		ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> lowerStepOverTime = null;
		
		
		// When lower-step reuse is on (the default), the query end is moved back to the start of
		// the previous cache. For example, if this overtime covers days 0 to 30 and the previous
		// cache starts at day 27, the dashboard is queried for days 0 to 27 only, and the rest is
		// rebuilt from the previous cache below.
		if(dataStreamBridgeOverTime.getIndex() > 0 && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.datastream.initWithLowerStepCache", true)){
			lowerStepOverTime = overtimesCache.get(dataStreamBridgeOverTime.getIndex() - 1);
			
			if(lowerStepOverTime != null && lowerStepOverTime.getStartTime() > 0){
				if(lowerStepOverTime.getStartTime() < dataStreamBridgeOverTime.getEndTime()){
					query.setEndTime(lowerStepOverTime.getStartTime());
				}
			}
		}
		
		// When the cut leaves no range (end not after start), the dashboard is not queried at all.
		if(lowerStepOverTime == null || query.getEndTime() > query.getStartTime()){//not empty timeFrame
			
			
			//check for a lot of logs
			
			int maxMembersForLoading = members.size() <= 1? -1 : Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge.datastream.maxMembersForLoading", 500);
			
			if(maxMembersForLoading > 0 && processRequest != null){
				maxMembersForLoading = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("bridge.datastream.search.maxMembersForLoading", maxMembersForLoading);
			}
			
			// Loads the members in batches of the limit. For example, 1200 members with a limit of
			// 500 are loaded as 500, then 500, then the remaining 200 after the loop. Progress is
			// reported at 500/1200, 1000/1200 and 1200/1200.
			if(maxMembersForLoading > 0 && members.size() > maxMembersForLoading){
				
				
				JobStatus status = processRequest == null? null : processRequest.getStatus();
				
				String message = null;
				
				if(status != null){
					message = status.getCurrentStatus();
				}
				
				int count = 0;
				int totalCount = 0;
				
				// The same set object is attached to the query for each batch and is cleared once
				// that batch has been loaded.
				HashSet<String> set = new HashSet<String>();
				
				for(String member : members){
					
					if(isCancel(processRequest)) {
						return;
					}
					
					set.add(member);
					count++;
					
					totalCount++;
					
					if(count >= maxMembersForLoading){
						query.setMembers(set);
						
						fillCacheWithDashboardManager(query, dashboardDataManager, dataStreamBridgeOverTime);
						
						set.clear();
						count = 0;
						
						if(status != null){
							updateStatusPercent(processRequest, totalCount, members.size(), message);
						}
					}					 
				}
				
				if(!set.isEmpty()){
					
					if(isCancel(processRequest)) {
						return;
					}
					
					query.setMembers(set);
					
					fillCacheWithDashboardManager(query, dashboardDataManager, dataStreamBridgeOverTime);
					set.clear();
					
					if(status != null){
						updateStatusPercent(processRequest, members.size(), members.size(), message);
					}
				}
				
				// Puts back the status text that was captured before batching, since the progress
				// updates may have changed it.
				if(status != null){
					status.setCurrentStatus(message);
				}
			}else{
				
				if(isCancel(processRequest)) {
					return;
				}
				
				fillCacheWithDashboardManager(query, dashboardDataManager, dataStreamBridgeOverTime);
				
				
			}
			
		}
		
		String lowerStepCalculationDesc = "";
		
		if(lowerStepOverTime != null){
			
			long calcStart = System.currentTimeMillis();
			
			
			// The frame covers the previous cache's range but uses this overtime's step, so the
			// finer data is summed into this overtime's slots.
			BridgeTimeFrame timeFrame = new BridgeTimeFrame(lowerStepOverTime.getStartTime(), lowerStepOverTime.getEndTime(), dataStreamBridgeOverTime.getStep());
			
			//here is not null!
			fillCacheWithLower(dashboardDataManager, members, dataStreamBridgeOverTime, lowerStepOverTime, timeFrame);
			
			
			lowerStepCalculationDesc = " , reuse lowerStep with timeFrame " + timeFrame + " in " + (System.currentTimeMillis() - calcStart);
		}
				
		
		if(printPerformance && !members.isEmpty()) {
			String logsStr;
			
			logsStr = "logs count : " + members.size();
			
			if(members.size() == 1) {					
				for(String member : members) {
					logsStr = "log " + member;
					
					break;
				}
			}
			
			String message = "analytics data stream fill full cache for " + logsStr + " , timeFrame: " + dataStreamBridgeOverTime.toShortString() + " , query ignore cache " + query.isIgnoreCache() + 
					lowerStepCalculationDesc;
			
			printPerformance(message, System.currentTimeMillis() - start);
		}
		
	}

	

	/**
	 * Each log result from the dashboard becomes a fresh entry through fillLogCache, which
	 * replaces any entry for that log in this overtime. The source result is then fully cleared
	 * when loadAnalytics.clean is true (the default). A null dashboard result or a null log list
	 * leaves the cache unchanged.
	 */
	protected void fillCacheWithDashboardManager(DashboardDataQuery query, DashboardDataManager dashboardDataManager,
			ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime) {
		
		DashboardDataResult dashboardData = dashboardDataManager.getDashboardData(query);
		
		if(dashboardData != null) {
			ArrayList<ComputationResults> logResults = dashboardData.getLogResults();
			
			if(logResults != null) {
				
				boolean doClean = Configuration.getInstance().getPropertiesManager()
						.getPropertyAsBoolean("bridge.datastream.loadAnalytics.clean", true);
				
				
				for(ComputationResults logResult : logResults) {
					
					fillLogCache(dataStreamBridgeOverTime, logResult);
					
					if(doClean) {
						logResult.fullClear();
					}
					
				}
			}
		}
	}
	
	
	/**
	 * Builds this overtime's slots for the frame from the already-filled lower overtime instead of
	 * the dashboard. The slot start times come from preparedTimesSteps, and
	 * calculateLogsTimeResults groups the lower data into those slots. Any exception is logged and
	 * swallowed, so results merged before the failure stay in place.
	 */
	protected void fillCacheWithLower(DashboardDataManager dashboardDataManager, Set<String> members, 
			ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime,
			ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> lowerStepOverTime,
			BridgeTimeFrame timeFrame){
		
		// build cache from lower
		
		long[] startTimesBySlots = BridgeUtil.preparedTimesSteps(timeFrame);
		
		
		DataStreamBridgeResult result = new DataStreamBridgeResult();
		
		DataStreamBridgeRequest request = new DataStreamBridgeRequest();
		
		BridgeTimeFrames timeFrames = new BridgeTimeFrames();
		timeFrames.addTimeFrame(timeFrame);
		
		request.setTimeFrames(timeFrames);
		
		List<String> list = new ArrayList<String>(members);
		
		request.setLogsIds(list);
		
		try {
			calculateLogsTimeResults(result, request, lowerStepOverTime, timeFrame, startTimesBySlots);
			
			Map<String, ServiceTimeBridgeLogResult<SimpleLogDataStreamResult>> logsToServiceResult = result.getLogsToServiceResult();
			
			
			if(logsToServiceResult != null){
				for(Map.Entry<String, ServiceTimeBridgeLogResult<SimpleLogDataStreamResult>> entry : logsToServiceResult.entrySet()){
					String logId = entry.getKey();
					
					ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> logBridgeResult = dataStreamBridgeOverTime.getLogBridgeResult(logId);
					
					// A log that has no entry in this overtime yet gets a new empty one, which
					// then receives the rebuilt data.
					if(logBridgeResult == null){
						
						DataStreamBridgeLogResult logResult =  new DataStreamBridgeLogResult();
						
						logBridgeResult = logResult;
						
						dataStreamBridgeOverTime.putLogToBridgeResult(logId, logResult);
					}
					
					
					ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> value = entry.getValue();
					
					List<TimePreparedDataWrapper<SimpleLogDataStreamResult>> wrappers = value.getWrappers();
					
					// The last wrapper is read once, before the loop. If it exists, every returned
					// wrapper is merged into it. If not, each returned wrapper is added as a
					// separate wrapper.
					TimePreparedDataWrapper<SimpleLogDataStreamResult> lastWrapper = logBridgeResult.getLastWrapper();
					
					if(wrappers != null){
						for(TimePreparedDataWrapper<SimpleLogDataStreamResult> wrapper : wrappers){
							
							if(lastWrapper != null){
								lastWrapper.merge(wrapper);
							}else{						
								
								logBridgeResult.addWrapper(wrapper);
							}
						}
					}
					
					ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> lowerLogBridgeResult = lowerStepOverTime.getLogBridgeResult(logId);
					
					// The refs are copied from the lower overtime, so later checks on this
					// overtime see the same analytics times as the data it was built from.
					if(lowerLogBridgeResult != null){
						logBridgeResult.setLastRef(lowerLogBridgeResult.getLastRef());
						logBridgeResult.setLastFullUpdateRef(lowerLogBridgeResult.getLastFullUpdateRef());
					}
					
				}
			}
		}catch(Exception e) {
			log.error("Failed to load with lower logs data stream for time frame " + timeFrame, e);
		}
	}
	

	
	/**
	 * Replaces a log's entry in the overtime with a new result. That result has one wrapper, and
	 * the wrapper gets one data point per sub-result or per merged slot. When there are no
	 * sub-results, an entry with refs but no wrapper is still stored. The last ref and the
	 * full-update ref are the same object, and it carries the execution time when that time is
	 * positive.
	 */
	protected void fillLogCache(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime,
			ComputationResults logComputationResults) {
		
		
		String logId = logComputationResults.getId();
		
		DataStreamBridgeLogResult logResult = new DataStreamBridgeLogResult();
		
		
		TimePreparedDataWrapper<SimpleLogDataStreamResult> wrapper = null;
		
		ComputationResults[] resultsOverTime = logComputationResults.getResultsOverTime();
		
		if(printPerformance){
			printPerformance("fill log computation results for log " + logId + " , timeFrame: " + dataStreamBridgeOverTime.toShortString() + 
					" , analytics info -  read: " + new Date(logComputationResults.getDataReadTime())
					+ " , execute: " + new Date(logComputationResults.getExecutionTime()) 
					+ " , startTime" + new Date(logComputationResults.getStartTime()) 
					+ " , endTime" + new Date(logComputationResults.getEndTime()));
		}
		
		if(resultsOverTime != null && resultsOverTime.length > 0) {
			wrapper = new TimePreparedDataWrapper<SimpleLogDataStreamResult>();
			
			wrapper.setLogId(logId);
			
			wrapper.setCreatedTime(System.currentTimeMillis());
			logResult.addWrapper(wrapper);
			
			
			for(ComputationResults computationResults : resultsOverTime) {
				
				fillLogOverTimeCache(dataStreamBridgeOverTime, wrapper, logComputationResults, computationResults);
							
			}
				
		}
		
		
		AnalyticsBridgeAnalyticsRef ref = createAnalyticsRef(logId);
		
		long time = logComputationResults.getExecutionTime();
		
		if(time > 0) {
			ref.setTime(time);			
		}
		
		logResult.setLastFullUpdateRef(ref);
		
		logResult.setLastRef(ref);			
		
				
		dataStreamBridgeOverTime.putLogToBridgeResult(logId, logResult);
		
		
	}
	
	
	/**
	 * The creation time is filled in only when cache results are being saved. Otherwise the ref is
	 * returned as constructed, and postLoadCache skips the directory comparison when the creation
	 * time is not above zero.
	 */
	protected AnalyticsBridgeAnalyticsRef createAnalyticsRef(String logId) {
		AnalyticsBridgeAnalyticsRef ref = new AnalyticsBridgeAnalyticsRef();
		
		
		if(isSavingCacheResults()) {
			ref.setCreatedTime(getAnalyticsCreatedTime(logId));			
		}
		
		return ref;
	}
	
	
	/**
	 * Uses the modification time of the log's analytics directory to tell whether saved results
	 * are still current. It returns -1 when the store gives no path or the path does not exist.
	 */
	protected long getAnalyticsCreatedTime(String logId) {
		
		String analyticsDirectory = ZalmerioDataStoreManager.getInstance().getAnalyticsDirectory("Log", logId);
	
		if(StringUtil.isNotEmpty(analyticsDirectory)) {
			File analyticsFile = new File(analyticsDirectory);
			
			if(analyticsFile.exists()) {
				return analyticsFile.lastModified();
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Adds one data point to the wrapper, holding the sub-result's total and data volume at its
	 * start time. When the log's analytics step is zero or less, or differs from the overtime
	 * step, the start time is aligned to the overtime step. In that case the point is merged into
	 * the wrapper's last point if that point has the same aligned time.
	 */
	protected void fillLogOverTimeCache(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime,
			TimePreparedDataWrapper<SimpleLogDataStreamResult> wrapper,
			ComputationResults logComputationResults, ComputationResults computationResults) {
		SimpleLogDataStreamResult dataResult = new SimpleLogDataStreamResult();
		
		
		long time = computationResults.getStartTime();
		
		SimpleLogDataStreamResult  preparedLastDataResult = null;
		
		if(logComputationResults.getSteps() <= 0 
				 || 
				 logComputationResults.getSteps() != dataStreamBridgeOverTime.getStep()) {
			
			if(cal == null) {
				cal = Calendar.getInstance();
			}
			
			// align to the overtime step and merge into the last result of the same slot
			time = DateUtil.getStartTimeByStep(time, dataStreamBridgeOverTime.getStep(), cal);
			
			// Only the last point is compared, so merging works only when sub-results arrive in
			// time order. For example, with a one-minute analytics step and a one-hour overtime
			// step, the sub-results at 10:00, 10:01 and so on all become one 10:00 point, and
			// 11:00 starts a new one.
			preparedLastDataResult = wrapper.getPreparedLastDataResult();
			
			if(preparedLastDataResult != null) {
				if(preparedLastDataResult.getTime() != time) {
					preparedLastDataResult = null;
				}			
			}			
		}
		
		
		
		dataResult.setTime(time);
		
		dataResult.setCount(computationResults.getTotal());
		dataResult.setDataVolume(computationResults.getDataVolume());
		
		if(preparedLastDataResult != null) {
			preparedLastDataResult.merge(dataResult);
		}else {
			wrapper.addPreparedDataResult(dataResult);			
		}
	}
	
	
	
	
	/**
	 * Does nothing while the bridge is disabled. An analytics update that carries results is
	 * merged into every overtime. One without results triggers a full reload of its logs, after
	 * the include and exclude lists have been applied.
	 */
	@Override
	public void dataUpdate(EnhancementsBridgeServiceUpdate updateInfo) {
		if(!enabled) {
			return;
		}
		
		if(updateInfo instanceof EnhancementsBridgeServiceAnalyticsUpdate) {
			
			EnhancementsBridgeServiceAnalyticsUpdate analyticsUpdate = (EnhancementsBridgeServiceAnalyticsUpdate)updateInfo;
			
			DashboardUpdateCacheQuery query = analyticsUpdate.getQuery();
			
			
			if(query != null) {
				
				ComputationResults computationResults = query.getComputationResults();
				
				if(computationResults != null) {
					
					for(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime : overtimesCache){
						updateLogCachResult(dataStreamBridgeOverTime, computationResults);
					}
					
				}else {
					
					// no results given: reload the whole stream for the query logs
					HashSet<String> members = new HashSet<>();
					
					
					members.addAll(query.getLogsIds());
					
					updateWithIncludeExcludeLogs(members);
					
					if(members.isEmpty()) {
						return;
					}
					
					// A failed reload is logged and not rethrown, so the caller of dataUpdate is
					// not interrupted.
					try {
						fillCache(members);
					}catch (Exception e) {
						log.error("Failed to update data stream service for logs ids " + query.getLogsIds(), e);
					}
				}
			}
		
		}else if(updateInfo instanceof MaintenanceBridgeServiceUpdate) {
			updateMaintenance((MaintenanceBridgeServiceUpdate)updateInfo);
		}
		
	}

	


	/**
	 * Merges one log's new analytics result into a single overtime. Excluded logs are ignored, and
	 * a log with no entry gets a fresh one from fillLogCache.
	 */
	protected void updateLogCachResult(ServiceBridgeOverTime<DataStreamBridgeLogResult, SimpleLogDataStreamResult> dataStreamBridgeOverTime,
			ComputationResults logComputationResults) {
		String logId = logComputationResults.getId();
		
		if(isExcludedLog(logId)) {
			return;
		}
		
		ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> logResult = dataStreamBridgeOverTime.getLogBridgeResult(logId);
		
		if(logResult == null) {			
			fillLogCache(dataStreamBridgeOverTime, logComputationResults);
		}else {
			
			long time = logComputationResults.getExecutionTime();
			
			// The update is skipped when the stored full result was executed at or after this
			// update. This check can be turned off with checkFullResultTime. For example, a full
			// ref at time 500 skips an update executed at 400 but applies one executed at 600.
			if(time > 0) {
				AnalyticsBridgeAnalyticsRef fullRef = (AnalyticsBridgeAnalyticsRef)logResult.getLastFullUpdateRef();
				
				if(fullRef != null && fullRef.getTime() >= time) {
					// no need update
					
					if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.analyticsstream.analyticsUpdate.checkFullResultTime", true)) {						
						
						if(printPerformance){
							printPerformance("no update computation results for log " + logId + " , timeFrame: " + dataStreamBridgeOverTime.toShortString() + 
									" , analytics info -  read: " + new Date(logComputationResults.getDataReadTime())
									+ " , execute: " + new Date(logComputationResults.getExecutionTime()) 
									+ " , startTime: " + new Date(logComputationResults.getStartTime()) 
									+ " , endTime: " + new Date(logComputationResults.getEndTime())
									+ " , count: " + logComputationResults.getTotal()
									+ " , dataVolume: " + logComputationResults.getDataVolume()
									+ " , full ref execution time " + new Date(fullRef.getTime()));
						}
						
						return;
					}
					
				}
			}
			
			// The changes are made on the clone, and at the end only its wrapper list is written
			// back to the stored entry.
			ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> cloneLogResult = null;
			
			try {
				cloneLogResult = logResult.clone();
			} catch (CloneNotSupportedException e) {
				
				log.error("Failed to clone DataStreamBridgeLogResult on log " + logId);
				
				return;
			} 
			
			
			
			AnalyticsBridgeAnalyticsRef lastRef = (AnalyticsBridgeAnalyticsRef)cloneLogResult.getLastRef();
			
			// The last ref is moved forward only when it is missing, unset (-1), or older than
			// this execution time.
			if(time > 0 && (lastRef == null || lastRef.getTime() == -1 ||  time > lastRef.getTime())) {
				
				
				if(lastRef != null) {
					try {
						lastRef = lastRef.clone();
					} catch (CloneNotSupportedException e) {}
				}else {					
					lastRef = createAnalyticsRef(logId);
				}
				lastRef.setTime(time);
				
				cloneLogResult.setLastRef(lastRef);
			}
			
			
			TimePreparedDataWrapper<SimpleLogDataStreamResult> wrapper = null;
			
			ComputationResults[] resultsOverTime = logComputationResults.getResultsOverTime();
			
			if(printPerformance) {
				
				printPerformance("update computation results for log " + logId + " , timeFrame: " + dataStreamBridgeOverTime.toShortString() + 
						" , analytics info -  read: " + new Date(logComputationResults.getDataReadTime())
						+ " , execute: " + new Date(logComputationResults.getExecutionTime()) 
						+ " , startTime: " + new Date(logComputationResults.getStartTime()) 
						+ " , endTime: " + new Date(logComputationResults.getEndTime())
						+ " , count: " + logComputationResults.getTotal()
						+ " , dataVolume: " + logComputationResults.getDataVolume());
			}
			
			// The new points are built in a separate wrapper and merged into the last existing
			// wrapper. This keeps one trailing wrapper per log instead of adding a new one on
			// every update.
			if(resultsOverTime != null && resultsOverTime.length > 0) {
				
				
				wrapper = new TimePreparedDataWrapper<SimpleLogDataStreamResult>();
				wrapper.setLogId(logId);
								
				wrapper.setCreatedTime(System.currentTimeMillis());
				
				for(ComputationResults computationResults : resultsOverTime) {
					
					fillLogOverTimeCache(dataStreamBridgeOverTime, wrapper, logComputationResults, computationResults);
				}

				
				List<TimePreparedDataWrapper<SimpleLogDataStreamResult>> wrappers = cloneLogResult.getWrappers();
				
				if(wrappers != null && !wrappers.isEmpty()) {
					
					wrappers.get(wrappers.size() - 1).merge(wrapper);
				}else {					
					cloneLogResult.addWrapper(wrapper);
				}
				
				logResult.setWrappers(cloneLogResult.getWrappers());
			}
		}
	}
	
	/**
	 * When the last ref carries a positive analytics execution time, the result is checked against
	 * that time. Otherwise the superclass check is used.
	 */
	@Override
	protected boolean verifyLogResult(TimeServiceBridgeRequest request, BridgeTimeFrame timeFrame, String logId,
			ServiceTimeBridgeLogResult<SimpleLogDataStreamResult> logResult) {
		Object lastRef = logResult.getLastRef();
		
		if(lastRef instanceof AnalyticsBridgeAnalyticsRef) {
			long time = ((AnalyticsBridgeAnalyticsRef) lastRef).getTime();
			
			if(time > 0) {
				return verifyLastExecutionAgainstData(request, timeFrame, logId, logResult, time);
			}
		}
		
		return super.verifyLogResult(request, timeFrame, logId, logResult);
	}
	
	/**
	 * Only the first time frame of the request is checked. A null request, or one with no time
	 * frames, returns null rather than an empty result.
	 */
	@Override
	public DataStreamBridgeResult verifyLogs(DataStreamBridgeRequest request) {
		
		DataStreamBridgeResult result = new DataStreamBridgeResult();
		
		if(request != null && request.getTimeFrames() != null && !CollectionUtils.isEmpty(request.getTimeFrames().getTimeFrames())) {
			verifyLogs(request, request.getTimeFrames().getTimeFrames().get(0), result);
		}else {
			return null;
		}
		
		return result;
	}
	
}
