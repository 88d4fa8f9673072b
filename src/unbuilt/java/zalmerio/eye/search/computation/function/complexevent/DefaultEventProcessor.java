/*
 * Processes each incoming event into complex events. processEvent extracts the event's key, builds
 * a fresh DefaultEventHandler, and under the repository wrapper's monitor gathers one candidate
 * complex event per strong partial key and then per weak one. It merges all candidates and
 * persists the merge response through the repository wrapper. complexEventInfo, repositoryWrapper
 * and enrichmentManager must be set before processEvent is called. clone is shallow, so clones
 * share the wrapper, and with it the lock, and the BreakPointHolder.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeResponse;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventPersistResultRequest;
import zalmerio.eye.search.computation.function.complexevent.requests.EventHandlerRequest;
import zalmerio.eye.search.computation.function.complexevent.trix.BreakPointHolder;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventType;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

/**
 * Iterative event processor 
 *	
 */
public class DefaultEventProcessor implements Serializable , Cloneable{

	private static final long serialVersionUID = -2476586359431864806L;

	/**
	 * original complex info containing parsing information
	 */
	protected ComplexEventInfo complexEventInfo;
	
	/**
	 * repository wrapper
	 */
	protected ComplexEventRepositoryWrapper repositoryWrapper;
	
	/**
	 * only for run-time debugging
	 */
	protected BreakPointHolder bph = new BreakPointHolder();

    
    /**
     * Forwarded to each per-event handler for the merge step.
     */
    protected MetaDataEnrichment enrichmentManager;
	
	public void processEvent(SearchDataModelEvent event) {
		
		if (ComplexEventUtil.PRINT_LOGS) {
			// With logging on, the event is cast to SearchDataModelRecordEvent; any other event
			// type fails here.
			ComplexEventUtil.trixDebugLog(Thread.currentThread().getName()+"\t\t ### NEW RECORD"+((SearchDataModelRecordEvent)event).getRecResult().getRecord().toString().replaceAll("\r\n", "\t"));	
		}
		
		// A new handler per event keeps its stored merge response tied to this event alone.
		DefaultEventHandler eventHandler= new DefaultEventHandler(repositoryWrapper, complexEventInfo, enrichmentManager);
		
		
		
		//the complex event is expressed by key , and every event in this set of events
		// have an identical key
		EventKeyExtractor keyExtractor = new EventKeyExtractor(complexEventInfo);
		eventHandler.setKeyExtractor(keyExtractor);

		ComplexEventKey complexEventKey = keyExtractor.extractKeyFromEvent(event);
		// Events without a key return before the lock is taken, so nothing is merged or persisted.
		if (complexEventKey==null || complexEventKey.isEmpty() ) {
			return;//case when key is empty , then event is not interesting for us
		}
		
		List<SearchDataModelComplexEvent> allRelevantEvents = new ArrayList<>();
		// One request object is reused for every partial key; each iteration overwrites its
		// fields. The weak flag, once set, stays true.
		EventHandlerRequest request = new EventHandlerRequest();
		request.setEvent(event);
		request.setComplexEventKey(complexEventKey);
		
		// The lookup, merge and persist sequence holds the wrapper's monitor, so processors
		// sharing the wrapper, such as clones, cannot interleave their updates.
		synchronized (repositoryWrapper) {
			bph.increaseCounter();
			
			SearchDataModelComplexEvent currentEventWhereAllWasMerged = null;
			if(CollectionUtils.isNotEmpty(complexEventKey.getKeySet())) {
				for (String partialKeyStrong:complexEventKey.getKeySet()) {
					
					if (ComplexEventUtil.PRINT_LOGS) {
						ComplexEventUtil.trixDebugLog("<<<<<<<<<<<<<<<<<<< handling partial STRONG key "+partialKeyStrong+">>>>>>>>>>>>>>>>>>>>>>>>");
					}
					
					SearchDataModelComplexEvent currentEventForPartialKey = repositoryWrapper.getCurrentEventForPartialKey(partialKeyStrong);
					// A partial key with history but no current event is treated as an impossible
					// state when sanity checks are enabled.
					if (ComplexEventUtil.THROW_SANITY_EXCEPTIONS) {
						ComplexEventHistory historicalEvents = repositoryWrapper.getHistoricalEvents(partialKeyStrong);
						if (currentEventForPartialKey==null && !historicalEvents.isEmpty()) {
							throw new ComplexEventException("we shuold not be able to get here under any circumstances ");
						}
					}

					request.setPartialKey(partialKeyStrong);
					request.setCurrentComplexEvent(currentEventForPartialKey);	
					SearchDataModelComplexEvent complexWhereEventWasEventuallyAdded = eventHandler.handleCurrentEvent(request);
					allRelevantEvents.add(complexWhereEventWasEventuallyAdded);
					
				}
				
			}
			
			
			if (CollectionUtils.isNotEmpty(complexEventKey.getKeySetWeak())) {
			
			
				for (String partialKeyWeak:complexEventKey.getKeySetWeak()) {
	
					SearchDataModelComplexEvent currentWeakEventForPartialKey = repositoryWrapper.getCurrentWeakEventForPartialKey(partialKeyWeak);
					// Only the first weak key can take this branch, because every iteration adds
					// to the list. In that case the event is handled as weak under the WEAK_PREFIX
					// key. Later weak keys add an existing WEAK current event as a candidate. When
					// neither applies, the request keeps the previous key's partial key and
					// current event.
					if (allRelevantEvents.isEmpty()) {
						//no strong event was handled
						request.setCurrentComplexEvent(currentWeakEventForPartialKey);
						request.setPartialKey(ComplexEventKey.WEAK_PREFIX + partialKeyWeak);
						request.setWeakComplexEvent(true);
					} else if (currentWeakEventForPartialKey!=null && !currentWeakEventForPartialKey.isEmpty() && currentWeakEventForPartialKey.getComplexEventType()==ComplexEventType.WEAK) {
						//we have previous weak event and strong event that handled the weak  
						allRelevantEvents.add(currentWeakEventForPartialKey);
						request.setCurrentComplexEvent(currentWeakEventForPartialKey);
						request.setPartialKey(ComplexEventKey.WEAK_PREFIX + partialKeyWeak);
					}
					
					SearchDataModelComplexEvent complexWhereEventWasEventuallyAdded = eventHandler.handleCurrentEvent(request);
					allRelevantEvents.add(complexWhereEventWasEventuallyAdded);
					
				}
			}
		
			
			// The returned event is ignored; the full response is read back from the handler for
			// persisting.
			eventHandler.mergeAllRelevantEvents(allRelevantEvents,event);

			if (ComplexEventUtil.PRINT_LOGS) {
				ComplexEventUtil.trixDebugLog(">>>>>>>>>>>>>>>>>>>>>>>> end of the road persist <<<<<<<<<<<<<<<<<<<");
			}
			
			persistResult( eventHandler.getFinalMergeResponse());
			
			if (ComplexEventUtil.PRINT_LOGS) {
				ComplexEventUtil.trixDebugLog(">>>>>>>>>>>>>>>>>>>>>>>> end of the road persist end <<<<<<<<<<<<<<<<<<<");
			}
			
			//only for run-time debugging
			String logId = ((SearchDataModelRecordEvent) event).getRecResult().getLogId();
			// The per-log-id counter starts at 1 and grows by one per processed event. This cast
			// runs regardless of logging, so events must be SearchDataModelRecordEvent instances.
			int value = bph.logToCounter.get(logId)!=null?bph.logToCounter.get(logId)+1:1;
			bph.logToCounter.put(logId, value);
			if(ComplexEventUtil.PRINT_LOGS)
			    ComplexEventUtil.trixDebugLog(Thread.currentThread().getName()+"\t\t END OF NEW RECORD "+((SearchDataModelRecordEvent)event).getRecResult().getRecord().toString().replaceAll("\r\n", "\t")+"\r\n");
		}
		
	}

	/**
	 * Wraps the merge response into a persist request. With logging on, the repository is printed
	 * before and after, with the elapsed nanoseconds.
	 */
	private void persistResult(ComplexEventMergeResponse response) {
		String output = "";
		long nanoTimeStartMerge = System.nanoTime();
		if (ComplexEventUtil.PRINT_LOGS) {
			output += printRepository("before merge "+nanoTimeStartMerge)+"\r\n";
		}
		 
		ComplexEventPersistResultRequest request = new ComplexEventPersistResultRequest(response);

		repositoryWrapper.persistResultsAfterMerge(request);
		if (ComplexEventUtil.PRINT_LOGS) {
			output += 	printRepository("after merge, it took "+(	System.nanoTime()-nanoTimeStartMerge)+" to complete")+"\r\n";
			
			ComplexEventUtil.trixDebugLog(output);
		}
		
		
		 
	}
	private String printRepository(String text) {
		String output = "";
		output+=Thread.currentThread().getName()+"\t\t#######################\t"+text+"\t##################################\r\n";
		 output+=Thread.currentThread().getName()+repositoryWrapper.getRepository().getPrintDebugString();
		 output+= Thread.currentThread().getName()+"\t\t#######################\t"+text+"  END \t##################################\r\n";
		
		return output;
	}
	/**
	 * Object.clone copies fields by reference, so the clone shares complexEventInfo,
	 * repositoryWrapper, enrichmentManager and bph with the original.
	 */
	@Override
	public DefaultEventProcessor clone() {
		 
		try {
			return (DefaultEventProcessor) super.clone();
		} catch (CloneNotSupportedException e) {
			// The class implements Cloneable, so this wraps a checked exception that super.clone
			// does not throw for it.
			throw new ComplexEventException("cloning of DataEventProcessor failed",e);
		}
	}

	public ComplexEventInfo getComplexEventInfo() {
		return complexEventInfo;
	}

	public void setComplexEventInfo(ComplexEventInfo complexEventInfo) {
		this.complexEventInfo = complexEventInfo;
	}

	public ComplexEventRepositoryWrapper getRepositoryWrapper() {
		return repositoryWrapper;
	}

	public void setRepositoryWrapper(ComplexEventRepositoryWrapper repositoryWrapper) {
		this.repositoryWrapper = repositoryWrapper;
	}

	public MetaDataEnrichment getEnrichmentManager() {
		return enrichmentManager;
	}

	public void setEnrichmentManager(MetaDataEnrichment enrichmentManager) {
		this.enrichmentManager = enrichmentManager;
	}

		
}
