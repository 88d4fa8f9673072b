/*
 * Abstract base for a bridge search data model that turns prepared, time-keyed results for each
 * log into one flat list of bridge events, then serves that list through a movable cursor. The
 * first init builds the time frames, waits for the bridge services, narrows the log ids, and then
 * hands the frames to the subclass's initBridgeModelResult0, either once or once per frame.
 * initBridgeModelSlots and addEventsFromWrapper fill eventsList through createStreamWrapper and
 * createBridgeStreamEvents. next, prev, goStart, goEnd and goToRef all call init first and then
 * move eventRefIndex over eventsList. close and dispose drop the list and the slots.
 */
package zalmerio.eye.search.data.impl.enhancements.bridge.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.common.prepared.PreparedTimeDataResult;
import zalmerio.eye.data.common.prepared.TimePreparedDataWrapper;
import zalmerio.eye.enhancements.bridge.EnhancementsBridgeServiceManager;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrame;
import zalmerio.eye.enhancements.bridge.common.BridgeTimeFrames;
import zalmerio.eye.enhancements.bridge.common.BridgejobStatusUpdater;
import zalmerio.eye.enhancements.bridge.services.ServiceTimeBridgeLogResult;
import zalmerio.eye.search.SearchResultLogInfo;
import zalmerio.eye.search.common.IndexSearchResults;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.SearchDataModelRef;
import zalmerio.eye.search.data.impl.enhancements.bridge.SearchDataModelBridgeEvent;
import zalmerio.eye.search.data.impl.enhancements.bridge.SearchDataModelBridgeMeta;
import zalmerio.eye.search.data.impl.enhancements.bridge.SearchResultDataBridgeModel;
import zalmerio.eye.search.data.impl.enhancements.bridge.TimeFrameRepresentative;
import zalmerio.eye.search.data.impl.enhancements.bridge.datastream.BridgeDataStreamRef;
import zalmerio.eye.search.query.ComplexSearchQuery;

/**
 * P is the prepared per-time result read from the services, and T is the wrapper built from each P
 * by createStreamWrapper, which is then turned into events.
 */
public abstract class SearchResultDataBridgeStreamModel<P extends PreparedTimeDataResult,T extends BridgeStreamWrapper> extends SearchResultDataBridgeModel {
    private static final long serialVersionUID = 1061540510267175218L;
    
    /**
     * Time given to events when shouldUseTimestampInEvent is false, so those events carry no real
     * time.
     */
    public static final int DEFAULT_TIMESTAMP = 0;


    /**
     * Taken from the creation time in milliseconds and stamped on every ref from getRef; goToRef
     * rejects refs whose uid differs from this one.
     */
    protected String uid = String.valueOf(System.currentTimeMillis());
    protected boolean useMetaCache = true;
    /**
     * Keyed by log id and filled by getBridgeMeta while useMetaCache is true.
     */
    protected Map<String, SearchDataModelBridgeMeta> metasCache = new HashMap<>();
    /**
     * Set by initBridgeModelTimeFrames; decides whether initBridgeModelSlots groups wrappers into
     * timestamp slots or emits their events at once with DEFAULT_TIMESTAMP.
     */
    protected boolean shouldUseTimestampInEvent = false;

    protected BridgeStreamSlotsInfos<T>  bridgeStreamSlotsInfos = null;
    protected List<Long> timestamps = null;
    protected  List<SearchDataModelBridgeEvent> eventsList = new ArrayList<SearchDataModelBridgeEvent>();
    /**
     * Cursor between events, kept in the range 0 to eventsList.size(); the value size() means past
     * the last event.
     */
    protected  int eventRefIndex = 0;
    
    protected BridgeTimeFrames timeFrames = new BridgeTimeFrames();
    protected boolean addTimeFrameKey = true;
    protected boolean shouldSplitByTimeFrames = false;
    /**
     * Non-null only while one frame is processed in split mode, so getEventTime can use that
     * frame's event time.
     */
    protected BridgeTimeFrame currTimeFrame = null;
    protected transient String statusMessage = null;

    protected abstract T createStreamWrapper(P preparedResult);
    protected abstract boolean initBridgeModelResult0(BridgeTimeFrames timeFrames);
    protected abstract BridgeStreamRef createRef();
    protected abstract List<SearchDataModelBridgeEvent> createBridgeStreamEvents(String logId, long timestamp, T wrapper);


	/**
	 * Returns false when a frame fails or the job is cancelled mid-split; the status text seen on
	 * entry is restored in the finally block.
	 */
	protected boolean initBridgeModelResult() {
		String message = null;
		BridgejobStatusUpdater statusUpdater = null;
		if(status != null) {
			message = status.getCurrentStatus();
			statusUpdater = new BridgejobStatusUpdater(status);
			status.setCurrentStatus("Init function model");
		}
		
		// Blocks here before any work while the bridge services are still loading.
		checkForInitBridge();
		try {
			if(shouldSplitByTimeFrames) {
				boolean result = true;
				
				verifyLogs();
				
				if(status != null) {
					status.setCurrentStatus("started processing complex query");
					setStatusMessage(status.getCurrentStatus());
				}
				if(statusUpdater != null) {
					// The divider is the frame count, so each finished frame advances the progress
					// by one unit.
					statusUpdater.setDivider(timeFrames.getTimeFrames().size());
					statusUpdater.init();
				}
				for(BridgeTimeFrame timeFrame: timeFrames.getTimeFrames()) {
					if(isCancel()) {
						result = false;
						break;
					}
					// each time frame is processed on its own
					BridgeTimeFrames timeFrames = new BridgeTimeFrames();
					// Must be set before initBridgeModelResult0 and cleared after it, because
					// events built during the call take their time from this frame.
					currTimeFrame = timeFrame;
					timeFrames.addTimeFrame(timeFrame);
					// Combined with AND, so one failing frame makes the result false while later
					// frames are still processed.
					result &= initBridgeModelResult0(timeFrames);
					currTimeFrame = null;
					if(statusUpdater != null) {
						statusUpdater.nextUnit();
					}
				}
				return result;
			}
			if(statusUpdater != null) {
				statusUpdater.init();
			}
			if(status != null) {
				status.setCurrentStatus("started processing complex query");
				setStatusMessage(status.getCurrentStatus());
			}
			
			verifyLogs();
			
			if(status != null) {
				status.setCurrentStatus("started processing complex query");
			}
			
			return initBridgeModelResult0(timeFrames);
		}
		finally {
			// Only restored when a status text was captured on entry.
			if(status != null && message != null) {
				status.setCurrentStatus(message);
			}
			if(statusUpdater != null) {
				statusUpdater.complete();
			}
		}
	}
    
	protected abstract  Map<String, ServiceTimeBridgeLogResult<P>> getVerifiedLogs(BridgeTimeFrames timeFrames);


	/**
	 * Narrows logsIds to the logs the services report for the whole requested span; any missing
	 * precondition, disabled setting or non-matching query type leaves logsIds untouched.
	 */
	public void verifyLogs() {
    	if(isCancel()) {
    		return;
    	}
    	
    	if(!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.verifyLogs", true)) {
    		return; //nothing  to do
    	}

    	if(timeFrames == null ||  logsIds == null) {
    		return;
    	}
        if(CollectionUtils.isEmpty(timeFrames.getTimeFrames())) {
			return; //nothing  to do
        }

        SearchDataResult dataResult = getDataResult();
        if(dataResult == null) {
        	return;
        }
        
        SearchDataRequest request = dataResult.getRequest();
    	if(request == null) {
    		return;
    	}
    	ComplexSearchQuery complexQuery = request.getComplexQuery();
    	if(complexQuery == null) {
    		return;
    	}
    	
    	// Both the global and the per-type setting must be true for the restriction to apply; for
    	// example, global true with per-type false lets non-statistics queries through.
    	boolean isOnlyForStatistics = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.verifyLogs.isOnlyForStatistics", true) &&
    									Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge."+ getBridgeModelType() +".verifyLogs.isOnlyForStatistics", true);
    	boolean isStatisticsQuery = complexQuery.isStatisticsQuery();
    	if(isOnlyForStatistics && !isStatisticsQuery) {
    		return; //nothing  to do
    	}
    	
    	boolean isOnlyForAnomaly = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge.verifyLogs.isOnlyForAnomaly", true) &&
									Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("bridge." + getBridgeModelType() +".verifyLogs.isOnlyForAnomaly", true);
    	boolean isAnomalyQuery = complexQuery.isAnomalyQuery();
    	if(isOnlyForAnomaly && !isAnomalyQuery) {
    		return; //nothing  to do
    	}
    	
		// Computes the envelope of all frames: frames 100–200 and 150–300 give start 100 and end
		// 300.
		BridgeTimeFrame firstTimeFrame = timeFrames.getTimeFrames().get(0);
		long startTime = firstTimeFrame.getStartTime();
		long endTime = firstTimeFrame.getEndTime();
		for(BridgeTimeFrame timeFrame: timeFrames.getTimeFrames()) {
			if(timeFrame.getStartTime() < startTime) {
				startTime = timeFrame.getStartTime();
			}
			if(timeFrame.getEndTime() > endTime) {
				endTime = timeFrame.getEndTime();
			}
		}
		
        // a single time frame covering all requested frames
        BridgeTimeFrames timeFrames = new BridgeTimeFrames();
        // The third argument is the span length, 200 in the example above.
        timeFrames.addTimeFrame(new BridgeTimeFrame(startTime, endTime, endTime - startTime));
        Map<String, ServiceTimeBridgeLogResult<P>> logsToServiceResult = getVerifiedLogs(timeFrames);

        // Filtering happens only when the counts differ; it keeps the existing order of logsIds
        // and drops the ids missing from the result keys.
        if(logsToServiceResult != null && logsIds.size() != logsToServiceResult.size()) {
        	Set<String> logIdsToKeep = logsToServiceResult.keySet();
            logsIds = logsIds.stream().filter(logIdsToKeep::contains).collect(Collectors.toList());
        }
    }
    
    @Override
    protected void init() {
        // Makes the init calls in eventsCount, next, prev and the other navigation methods cost
        // nothing once the model is built.
        if(isInitialized()) {
            return;
        }
        super.init();

        initBridgeModel();
    }

    protected boolean initBridgeModel() {
        if(dataResult == null) {
            // The new Exception is logged only for its stack trace, which shows the caller.
            log.error("No dataResult for datastream function, returning", new Exception());
            return false;
        }

        boolean result = initBridgeModelTimeFrames();
        
        if(result) {
            // Reset before the subclass builds results, so events from an earlier build are not
            // kept.
            eventsList = new ArrayList<SearchDataModelBridgeEvent>();
            result = initBridgeModelResult();
        }

        debugPrint("finished %s func with result = %b", getType(), result);
        return result;
    }
    
    /**
     * Always returns true; it adds the frames from the data result, plus a current-time frame when
     * requested, then calls doFinal once every frame is in.
     */
    protected boolean initBridgeModelTimeFrames() {
        BridgeTimeFramesInfo bridgeTimeFramesInfo = BridgeUtil.getBridgeTimeFramesInfo(dataResult);
        long overTimeStep = bridgeTimeFramesInfo.getOverTimeStep();
        boolean isOvertimeAuto = bridgeTimeFramesInfo.isOvertimeAuto();
        boolean hasIntervalsForStatistics = bridgeTimeFramesInfo.isHasIntervalsForStatistics();
        boolean shouldAddCurrentTime = bridgeTimeFramesInfo.isShouldAddCurrentTime();
        debugPrint("isOvertimeAuto = %b", isOvertimeAuto);
        debugPrint("hasIntervalsForStatistics = %b", hasIntervalsForStatistics);
        debugPrint("shouldAddCurrentTime = %b", shouldAddCurrentTime);
        BridgeTimeFrames bridgeTimeFrames = bridgeTimeFramesInfo.getTimeFrames();
        timeFrames.addTimeFrames(bridgeTimeFrames);

        // Over-time mode is on when the step is automatic or a positive fixed step is given.
        boolean isOverTime = (isOvertimeAuto || overTimeStep > 0);
        shouldUseTimestampInEvent = isOverTime || hasIntervalsForStatistics;
        debugPrint("isOverTime = %b", isOverTime);
        debugPrint("shouldUseTimestampInEvent = %b", shouldUseTimestampInEvent);

        if(shouldAddCurrentTime) {
            // The step is passed only in over-time mode, otherwise null.
            BridgeTimeFrame currentTimeFrame = BridgeUtil.getCurrentTimeFrame(dataResult, isOverTime ? overTimeStep : null);
            timeFrames.addTimeFrame(currentTimeFrame);
        }
        timeFrames.doFinal();
        
        shouldSplitByTimeFrames = bridgeTimeFramesInfo.isShouldSplitByTimeFrames();
        debugPrint("shouldSplitByTimeFrames = %b", shouldSplitByTimeFrames);

        return true;
    }

    /**
     * Walks log id, then time-frame wrapper, then each prepared result; null wrapper lists, null
     * result lists and null stream wrappers are skipped, and the method always returns true.
     */
    protected boolean initBridgeModelSlots(Map<String, ServiceTimeBridgeLogResult<P>> logsToBridgeStreamResult) {
        bridgeStreamSlotsInfos = new BridgeStreamSlotsInfos<>();
        for(Map.Entry<String, ServiceTimeBridgeLogResult<P>> entry: logsToBridgeStreamResult.entrySet()) {
            String logId = entry.getKey();
            ServiceTimeBridgeLogResult<P> bridgeStreamResult = entry.getValue();
            List<TimePreparedDataWrapper<P>> bridgeStreamResultWrappers = bridgeStreamResult.getWrappers();
            if(bridgeStreamResultWrappers == null) {
                continue;
            }
            for (TimePreparedDataWrapper<P> bridgeStreamResultWrapper : bridgeStreamResultWrappers) {
                String timeFrameKey = bridgeStreamResultWrapper.getKey();
                List<P> logBridgeStreamList = bridgeStreamResultWrapper.getPreparedDataResults();
                if(logBridgeStreamList == null) {
                    continue;
                }

                for(P dataResult: logBridgeStreamList) {
                    T streamWrapper = createStreamWrapper(dataResult);
                    if(streamWrapper == null) {
                        continue;
                    }
                    // The frame key set here is what updateBasicEventInfo later uses as the group
                    // representative.
                    streamWrapper.setTimeFrameKey(timeFrameKey);
                    if(shouldUseTimestampInEvent) {
                        long time = dataResult.getTime();
                        // Slotted by the result's own time and log id, so events come out grouped
                        // by timestamp rather than by log.
                        bridgeStreamSlotsInfos.add(time, logId, streamWrapper);
                    } else {
                    	// Without timestamps, events are appended right away in map iteration
                    	// order.
                    	addEventsFromWrapper(logId, DEFAULT_TIMESTAMP, streamWrapper);
                    }
                }
            }
        }
        timestamps = bridgeStreamSlotsInfos.getTimestamps();
        // Emits events slot by slot in the order getTimestamps returns; in the non-timestamp case
        // the slots stay empty and nothing happens here.
        if (!timestamps.isEmpty() && shouldUseTimestampInEvent) {
            BridgeStreamSlotInfo<T> slot = null;
            for (Long timestamp : timestamps) {
                slot = bridgeStreamSlotsInfos.getSlot(timestamp);
                Map<String, T> logIdToBridgeStreamWrapper = slot.getLogIdToBridgeStreamWrapper();
                for (Map.Entry<String, T> entry : logIdToBridgeStreamWrapper.entrySet()) {
                    String logId = entry.getKey();
                    T streamWrapper = entry.getValue();
                    addEventsFromWrapper(logId, timestamp, streamWrapper);
                }
            }
        }
        debugPrint("initBridgeModelSlots, number of events = %d", CollectionUtils.isEmpty(eventsList) ? 0 : eventsList.size());
        debugPrint("initBridgeModelSlots, timestamps = %s", timestamps);

        return true;
    }

    /**
     * A null event list from the subclass adds nothing.
     */
    protected void addEventsFromWrapper(String logId, long timestamp, T wrapper) {
        List<SearchDataModelBridgeEvent> bridgeStreamEvents = createBridgeStreamEvents(logId, timestamp, wrapper);
        if (bridgeStreamEvents != null) {
            eventsList.addAll(bridgeStreamEvents);
        }
    }
    

    @Override
    public long eventsCount() {
        // Once events exist, their count is returned without any further work.
        if(eventsList.size() > 0) {
            return eventsList.size();
        }
        // Before init, any log id in the index results makes this return 1 as an estimate, which
        // avoids building the model just to count.
        if(!isInitialized() && dataResult != null && dataResult.getIndexResults() != null) {
            IndexSearchResults indexResults = dataResult.getIndexResults();
            if(indexResults != null) {
                String[] logsIdsArr = indexResults.getLogsIds();
                if(logsIdsArr != null && logsIdsArr.length > 0) {
                    return 1;
                }
            }
        }
        init();

        return eventsList.size();
    }

    @Override
    public void goStart() {
        init();
        if (eventsList.isEmpty()) {
            // With no events, the inherited bridgeRef is replaced by a fresh ref instead of moving
            // the cursor.
            bridgeRef = createRef();
        } else {
            eventRefIndex = 0;
        }
    }

    @Override
    public void goEnd() {
        init();
        if (eventsList.isEmpty()) {
            bridgeRef = new BridgeDataStreamRef();
        } else {
            // Puts the cursor past the last event, so the next prev returns the last one.
            eventRefIndex = eventsList.size();
        }
    }

    @Override
    public SearchDataModelOperationResponse next(SearchDataModelOperationRequest request) {
        init();

        return doOp(request, true);
    }

    @Override
    public SearchDataModelOperationResponse prev(SearchDataModelOperationRequest request) {
        init();

        return doOp(request, false);
    }



    /**
     * Collects up to the requested number of events and stops at the first null, so fewer may
     * return at either end of the list.
     */
    protected SearchDataModelOperationResponse doOp(SearchDataModelOperationRequest request, boolean isForward) {
        SearchDataModelOperationResponse result = new SearchDataModelOperationResponse();

        List<SearchDataModelEvent> list = new ArrayList<>();
        for (int i = 0; i < request.getNumberOfEvents(); i++) {
            SearchDataModelEvent event = getEvent(isForward);

            if (event == null) {
                break;
            }
            list.add(event);
        }
        result.setDataEvents(list.toArray(new SearchDataModelEvent[0]));
        return result;
    }

    /**
     * Backward moves first and then reads; forward reads and then moves. With 3 events and the
     * cursor at 3, prev moves to 2 and returns event 2, while next returns null and stays at 3. At
     * 0, prev stays at 0 and returns event 0.
     */
    protected SearchDataModelBridgeEvent getEvent(boolean forward) {
        SearchDataModelBridgeEvent result = null;
        if (!forward) {
            if (eventRefIndex > 0) {
                eventRefIndex--;
            }
        }
        if (eventRefIndex >= 0 && eventRefIndex < eventsList.size()) {
            result = eventsList.get(eventRefIndex);
        }
        if (forward) {
            if (eventRefIndex < eventsList.size()) {
                eventRefIndex++;
            }
        }

        return result;
    }

    /**
     * Fills the meta, time and frame grouping shared by every event that a subclass creates.
     */
    protected void updateBasicEventInfo(SearchDataModelBridgeEvent bridgeEvent, String logId, long timestamp, String timeFrameKey) {
        bridgeEvent.setMeta(getBridgeMeta(logId));

        long eventTime = getEventTime(timestamp);
        bridgeEvent.setTime(eventTime);

        bridgeEvent.setGroupRepresentative(new TimeFrameRepresentative(timeFrameKey));
    }

    /**
     * Uses the current split frame's event time when BridgeUtil accepts it; otherwise uses the
     * given timestamp.
     */
    protected long getEventTime(long timestamp) {
        Long eventTime = null;
        if(currTimeFrame != null) {
            eventTime = currTimeFrame.getEventTime();
        }
        if(!BridgeUtil.isEventTimeValid(eventTime)) {
            eventTime = timestamp;
        }

        return eventTime;
    }

    @Override
    public SearchDataModelRef getRef() {
        // Any failure while building the ref makes this return null instead of throwing.
        BridgeStreamRef ref = null;
        try {
            ref = createRef();
            ref.setIndex(eventRefIndex);
            ref.setUid(uid);
        } catch (Exception e) {
            ref = null;
        }

        return ref;
    }

    @Override
    public boolean goToRef(SearchDataModelRef ref) {
        init();

        if (ref instanceof BridgeStreamRef) {
            BridgeStreamRef bridgeRef = (BridgeStreamRef) ref;
            // Refs made by another model instance have a different uid and are refused.
            if (!uid.equals(bridgeRef.getUid())) {
                return false;
            }
            // A negative index leaves the cursor where it is, yet still returns true; a larger
            // index is clamped to the list size.
            if (bridgeRef.getIndex() >= 0) {
                eventRefIndex = bridgeRef.getIndex();
                if (eventRefIndex > eventsList.size()) {
                    eventRefIndex = eventsList.size();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void close() {
        if(bridgeStreamSlotsInfos != null) {
            bridgeStreamSlotsInfos.dispose();
        }
        bridgeStreamSlotsInfos = null;
        eventsList = null;
    }

    @Override
    public void dispose() {
    	// Unlike close, this also raises the cancel flag, which stops verifyLogs, the per-frame
    	// loop and the wait in checkForInitBridge.
    	setCancel(true);
        if(bridgeStreamSlotsInfos != null) {
            bridgeStreamSlotsInfos.dispose();
        }
        bridgeStreamSlotsInfos = null;
        eventsList = null;
    }

    /**
     * When lookup or filling fails, the error is logged and the new, possibly incomplete meta is
     * still returned, but it is not cached, so a later call retries.
     */
    protected SearchDataModelBridgeMeta getBridgeMeta(String logId) {
        SearchDataModelBridgeMeta bridgeMeta = useMetaCache ? metasCache.get(logId) : null;
        if (bridgeMeta == null){
            try {
                bridgeMeta = new SearchDataModelBridgeMeta();

                LogBrowsingManager lbm = SiteManagment.getInstance().getLogBrowserManager(logId,false, false, true);
                SearchResultLogInfo logInfo = dataResult.getIndexResults().getLogInfo(logId);

                bridgeMeta.updateExtraData(lbm, logInfo);

                if(useMetaCache) {
                    metasCache.put(logId, bridgeMeta);
                }
            } catch (Exception e) {
                log.error("Could not create bridge meta for logId = " + logId, e);
            }
        }

        return bridgeMeta;
    }

    @Override
    public boolean allowCached() {
        return true;
    }

    @Override
    public boolean isSupportPreviousResult() {
        return false;
    }
    
    
    public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	
	 // waits until the bridge services are loaded, showing their loading progress in the job status
	 protected boolean checkForInitBridge() {
	    	// Returns true only when the services were not loaded and a job status existed to wait
	    	// with.
	    	boolean result = false;
	    	if(!EnhancementsBridgeServiceManager.loaded()) {
	    		JobStatus status = getStatus();
	    		if(status != null) {
	    			result = true;
	    			String message = status.getOriginalCurrentStatus();
	    			try {
	    				// The loop ends only on cancel, job failure, a null init status, or an
	    				// exception; it does not test loaded() again.
	    				while(!isCancel() && !status.isFailed()) {
	    					JobStatus initStatus = EnhancementsBridgeServiceManager.getInitStatus();
	    					if(initStatus == null) {
	    						break;
	    					}
	    					
	    					String currentStatus = initStatus.getCurrentStatus();
	    					if(currentStatus != null) {
	    						int index = currentStatus.indexOf("(");
	    						if(index >= 0) {
	    							int index1 = currentStatus.indexOf(")", index);
	    							if(index1 > 0) {
	    								// Copies the parenthesized part of the init status,
	    								// parentheses included, into this job's status.
	    								String percent = currentStatus.substring(index, index1+1);
	    								status.setCurrentStatus("waiting for first loading " + percent);	
	    							}
	    						}
	    					}
	    					// Polls every 250 ms; an interrupt lands in the empty catch and ends
	    					// the wait.
	    					Thread.sleep(250);
	    				}
	    			} catch(Exception e) {
	    				
	    			}
	    			// Restores the status text read before waiting, even when the loop ended by
	    			// exception.
	    			status.setCurrentStatus(message);
	    		}
	    	}
	    	return result;
	    }
}
