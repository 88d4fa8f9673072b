/*
 * Processes one incoming record event end to end: it extracts the event's complex event key, wraps
 * it as a routine event, finds the complex event it should join for each strong and weak partial
 * key, then merges those candidates and persists the result through the repository wrapper.
 * Everything from the counter increment to the per-log count runs while holding the wrapper's
 * monitor, so processors sharing a wrapper handle events one at a time. The setters must be called
 * before processEvent, and the DefaultEventHandler is created lazily on the first keyed event.
 * clone is shallow, so clones share the wrapper, the BreakPointHolder and any handler already
 * created.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistory;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeResponse;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventPersistResultRequest;
import zalmerio.eye.search.computation.function.complexevent.requests.EventHandlerRequest;
import zalmerio.eye.search.computation.function.complexevent.trix.BreakPointHolder;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventType;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;

public class DefaultEventProcessor  implements Cloneable{

	protected ComplexEventInfo complexEventInfo;
	protected ComplexEventRepositoryWrapper repositoryWrapper;
	
	/**
	 * Holds a global event counter and a count per log id; with a shallow clone these are shared
	 * by all copies.
	 */
	protected BreakPointHolder bph = new BreakPointHolder();
	
	protected EventKeyExtractor keyExtractor;
	
	protected MetaDataEnrichment enrichmentManager;
	
	/**
	 * Created lazily in processEvent; it captures the wrapper, info, enrichment manager and key
	 * extractor present at that moment.
	 */
	protected DefaultEventHandler eventHandler;
	
	public void processEvent(SearchDataModelEvent event) {
		if (ComplexEventUtil.PRINT_LOGS) {
			// This cast only runs when logging, but the one after persisting always runs, so
			// processEvent requires SearchDataModelRecordEvent instances.
			ComplexEventUtil.trixDebugLog(Thread.currentThread().getName() +  "\t\t ### NEW RECORD" + ((SearchDataModelRecordEvent)event).getRecResult().getRecord().toString().replaceAll("\r\n", "\t"));
		}
		
		ComplexEventKey complexEventKey = keyExtractor.extractKeyFromEvent(event);
		// Events without a key are dropped before any counter is touched.
		if (complexEventKey == null || complexEventKey.isEmpty()) {
			return;
		}

		// The key is resolved through the wrapper by its string form, and the instance the wrapper
		// returns is used from here on.
		complexEventKey = repositoryWrapper.getComplexEventKeyByKey(complexEventKey.toString());
		
		// Setter calls made after this point do not reach an existing handler, because it keeps
		// the references passed to its constructor.
		if (eventHandler == null) {
			eventHandler = new DefaultEventHandler(repositoryWrapper, complexEventInfo, enrichmentManager, keyExtractor);
		}
	
		SearchDataModelComplexRoutineEvent routineEvent = eventHandler.wrapEventAsRoutineEvent(event, complexEventKey);

		List<SearchDataModelComplexEvent> allRelevantEvents = new ArrayList<SearchDataModelComplexEvent>();
		
		// One request object is reused for every partial key, so each iteration overwrites its
		// fields, and a weak flag set once stays set for the rest of this event.
		EventHandlerRequest request = new EventHandlerRequest();
		
		request.setEvent(routineEvent);
		request.setComplexEventKey(complexEventKey);
		
		// Lookups, fitting, merging and persisting must see a consistent repository, so all of
		// them run under the wrapper's lock.
		synchronized (repositoryWrapper) {
			bph.increaseCounter();
			if (CollectionUtils.isNotEmpty(complexEventKey.getKeySet())) {
				for(String partialKeyStrong: complexEventKey.getKeySet() ) {
					
					if (ComplexEventUtil.PRINT_LOGS) {
						ComplexEventUtil.trixDebugLog("<<<<<<<<<<<<<<<<<<< handling partial STRONG key " + partialKeyStrong + ">>>>>>>>>>>>>>>>>>>>>>>>");
					}
					
					SearchDataModelComplexEvent currentEventForPartialKey = repositoryWrapper.getCurrentEventForPartialKey(partialKeyStrong);
					
					// With sanity checks on, a partial key that has history but no current complex
					// event is an inconsistent state and aborts this event with an exception.
					boolean SANITY = ComplexEventUtil.THROW_SANITY_EXCEPTIONS;
					if (SANITY) {
						ComplexEventHistory historicalEvents =  repositoryWrapper.getHistoricalEvents(partialKeyStrong);
						if (currentEventForPartialKey == null && !historicalEvents.isEmpty()) {
							throw new ComplexEventException("we should not be able to get here under any circumstances ");
						}
					}
					
					request.setPartialKey(partialKeyStrong);
					request.setCurrentComplexEvent(currentEventForPartialKey);
					
					SearchDataModelComplexEvent complexWhereEventWasEventuallyAdded = eventHandler.handleCurrentEvent(request);
					allRelevantEvents.add(complexWhereEventWasEventuallyAdded);
				}
			}
			
			if (CollectionUtils.isNotEmpty(complexEventKey.getKeySetWeak())) {
				for(String partialKeyWeak: complexEventKey.getKeySetWeak() ) {
					SearchDataModelComplexEvent currentWeakEventForPartialKey = repositoryWrapper.getCurrentWeakEventForPartialKey(partialKeyWeak);
					
					// If no strong key produced a candidate, the weak key is tried against its
					// current weak complex event under the WEAK_PREFIX key. When none exists, the
					// request is marked weak so only a WEAK complex event can receive the event.
					if (allRelevantEvents.isEmpty()) {
						request.setCurrentComplexEvent(currentWeakEventForPartialKey);
						request.setPartialKey(ComplexEventKey.WEAK_PREFIX + partialKeyWeak);
						if (currentWeakEventForPartialKey == null) {
							request.setWeakComplexEvent(true);
						}
					} else {
						// When strong candidates already exist, a non-empty WEAK complex event for
						// this key is added as a candidate and the request is pointed at it.
						// Otherwise the request keeps the last key and complex event it held, and
						// handleCurrentEvent is evaluated against those again.
						if (currentWeakEventForPartialKey != null && !currentWeakEventForPartialKey.isEmpty()) {
							if (currentWeakEventForPartialKey.getComplexEventType() == ComplexEventType.WEAK) {
								allRelevantEvents.add(currentWeakEventForPartialKey);
								request.setCurrentComplexEvent(currentWeakEventForPartialKey);
								request.setPartialKey(ComplexEventKey.WEAK_PREFIX + partialKeyWeak);
							}
						}	
					}
					SearchDataModelComplexEvent complexWhereEventWasEventuallyAdded = eventHandler.handleCurrentEvent(request);
					allRelevantEvents.add(complexWhereEventWasEventuallyAdded);
				}
			}
			
			// Every strong and weak candidate is merged in one pass, and repeats collapse in the
			// handler's set.
			ComplexEventMergeResponse complexEventMergeResponse = eventHandler.mergeAllRelevantEvents(allRelevantEvents, routineEvent);
			
			if (ComplexEventUtil.PRINT_LOGS) {
				ComplexEventUtil.trixDebugLog(">>>>>>>>>>>>>>>>>>>>>>>> end of the road persist <<<<<<<<<<<<<<<<<<<");
			}
			persistResult(complexEventMergeResponse);
			if (ComplexEventUtil.PRINT_LOGS) {
				ComplexEventUtil.trixDebugLog(">>>>>>>>>>>>>>>>>>>>>>>> end of the road persist end <<<<<<<<<<<<<<<<<<<");
			}

			
			// Counts the events processed per log id: the first event for a log records 1, the
			// next 2.
			String logId = ((SearchDataModelRecordEvent) event).getRecResult().getLogId();
			int value = bph.logToCounter.get(logId) != null ? bph.logToCounter.get(logId) + 1 : 1;
			bph.logToCounter.put(logId, value);
			
			if (ComplexEventUtil.PRINT_LOGS) {
				ComplexEventUtil.trixDebugLog(Thread.currentThread().getName()  +  "\t\t END OF NEW RECORD " + ((SearchDataModelRecordEvent)event).getRecResult().getRecord().toString().replaceAll("\r\n", "\t") + "\r\n");
			}
		}
	}
	
	
	
	/**
	 * Persists the merge and, only when logging, dumps the repository before and after with the
	 * elapsed System.nanoTime difference in nanoseconds.
	 */
	private void persistResult(ComplexEventMergeResponse response) {
		String output = "";
		
		long nanoTimeStartMerge = System.nanoTime();
		if (ComplexEventUtil.PRINT_LOGS) {
			output = output + printRepository("before merge " + nanoTimeStartMerge) + "\r\n";
		}
		
		ComplexEventPersistResultRequest request = new ComplexEventPersistResultRequest(response);
		repositoryWrapper.persistResultsAfterMerge(request);
		
		if (ComplexEventUtil.PRINT_LOGS) {
			output = output + printRepository("after merge, it took "+ (System.nanoTime() - nanoTimeStartMerge) + " to complete") + "\r\n";
			ComplexEventUtil.trixDebugLog(output);
		}
	}
	
	private String  printRepository(String text) {
		String temp = "";
		
		temp = temp + Thread.currentThread().getName() + "\t\t#######################\t" + text +  "\t##################################\r\n";
		
		
		temp = temp + Thread.currentThread().getName() + repositoryWrapper.getRepository().getPrintDebugString();
		
		temp = temp + Thread.currentThread().getName() + "\t\t#######################\t" + text + "  END \t##################################\r\n";
		
		return temp;
	}
	
	
	@Override
	public DefaultEventProcessor clone() {
		try {
			return (DefaultEventProcessor) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new ComplexEventException("cloning of DataEventProcessor failed", e);
		}
	}




	/**
	 * All four setters need to run before the first processEvent call, since the lazily built
	 * handler keeps the values present when it is created.
	 */
	public void setComplexEventInfo(ComplexEventInfo complexEventInfo) {
		this.complexEventInfo = complexEventInfo;
	}




	public void setRepositoryWrapper(ComplexEventRepositoryWrapper repositoryWrapper) {
		this.repositoryWrapper = repositoryWrapper;
	}
	
	public void setEnrichmentManager(MetaDataEnrichment enrichmentManager) {
		this.enrichmentManager = enrichmentManager;
	}




	public void setKeyExtractor(EventKeyExtractor keyExtractor) {
		this.keyExtractor = keyExtractor;
	}
}
