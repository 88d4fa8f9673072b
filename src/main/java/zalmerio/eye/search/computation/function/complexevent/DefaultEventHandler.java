/*
 * Decides which complex event a new routine event should join for one partial key, and merges the
 * candidates found across keys. The constructor builds one ValidationGateKeeper from the
 * ComplexEventInfo limits and queries. handleCurrentEvent sends each request down an empty,
 * earlier-than-start or normal path; each path asks that gate keeper through canAddEvent and falls
 * back to a freshly created complex event. wrapEventAsRoutineEvent turns a raw event into a
 * routine event carrying the cep key, a node id, start and end flags and enrichment.
 * mergeAllRelevantEvents hands the non-empty candidates, together with the shared wrapper, key
 * extractor, gate keeper and enrichment manager, to a ComplexEventMerger.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.complexevent.complexhistory.ComplexEventHistory;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeRequest;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeResponse;
import zalmerio.eye.search.computation.function.complexevent.requests.EventHandlerRequest;
import zalmerio.eye.search.computation.function.complexevent.validator.EndQueryValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.GlobalCacheTimeValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.PreventAddingStartEventToEndOfExistingEventValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.PreventAddingToEndOfCloseEventThatAlreadyHasCloseEventValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.SizeValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.StartQueryValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.TimeFromStartValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.TimeValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.ValidationGateKeeper;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventInfo;
import zalmerio.eye.search.data.impl.complexevent.ComplexEventType;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexRoutineEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

public class DefaultEventHandler {
	protected ComplexEventRepositoryWrapper repositoryWrapper;
	/**
	 * Built once in the constructor and reused both for every fit decision and for flagging start
	 * and end events.
	 */
	protected ValidationGateKeeper vcMain;
	protected MetaDataEnrichment enrichmentManager;
	protected EventKeyExtractor keyExtractor;
	
	public DefaultEventHandler(
			ComplexEventRepositoryWrapper repositoryWrapper,
			ComplexEventInfo complextEventInfo,  
			MetaDataEnrichment enrichmentManager, 
			EventKeyExtractor keyExtractor) {
		
		this.repositoryWrapper = repositoryWrapper;
		// buildValidationGateKeeper reads repositoryWrapper, so that field must be assigned first.
		// Otherwise its null check would fail and the global cache validator would never be added.
		vcMain = buildValidationGateKeeper(complextEventInfo);
		this.enrichmentManager = enrichmentManager;
		this.keyExtractor = keyExtractor;
	}
	
	/**
	 * Returns the complex event the routine event should go into: the current one, one from
	 * history, or a new one keyed by the request's complex event key.
	 */
	public SearchDataModelComplexEvent handleCurrentEvent( EventHandlerRequest request) {
		
		// With no usable current complex event, a new one is created without consulting any
		// validator.
		if (ComplexEventUtil.isComplexEventEmpty(request.getCurrentComplexEvent())) {
			return doEmptyFlow(request);
		}
		
		// An event older than the current complex event's start may belong to an earlier or later
		// historical complex event for this partial key.
		if (request.getEvent().getTime() < request.getCurrentComplexEvent().getStartTime()) {
			return doBeforeFlow(request);
		}
		
		return fitCurrent(request);
	}
	
	
	
	private SearchDataModelComplexEvent doEmptyFlow(EventHandlerRequest request) {
		return ComplexEventUtil.createSearchDataModelTransactionEvent(request.getComplexEventKey());
	}
	
	private SearchDataModelComplexEvent doBeforeFlow(EventHandlerRequest request) {

		// History is looked up per partial key, so each key is matched separately.
		ComplexEventHistory complexEventHistory = repositoryWrapper.getHistoricalEvents(request.getPartialKey());
		
		//early exit.
		if (complexEventHistory == null || complexEventHistory.isEmpty()) {
			return fitCurrent(request);
		}
		
		// The complex event starting before the event's time is tried first, then the one starting
		// after it, and the first one the gate keeper accepts wins. For an event at 100 with
		// history starting at 50 and 150, the one at 50 is offered first.
		SearchDataModelComplexEvent complexEventBefore = complexEventHistory.startsBeforeTime(request.getEvent().getTime());
		SearchDataModelComplexEvent complexEventAfter = complexEventHistory.startsAfterTime(request.getEvent().getTime());

		if (complexEventBefore != null && vcMain.canAddEvent(complexEventBefore, request.getEvent())) {
			return complexEventBefore;
		}
		
		if (complexEventAfter != null && vcMain.canAddEvent(complexEventAfter, request.getEvent())) {
			return complexEventAfter;
		}

		// When neither historical neighbour accepts the event, it falls back to the normal path
		// against the current complex event.
		return fitCurrent(request);
	}
	
	
	protected SearchDataModelComplexEvent fitCurrent(EventHandlerRequest request) {
		
		SearchDataModelComplexEvent current = request.getCurrentComplexEvent();
		
		// A request marked weak never joins a complex event that is not WEAK; it gets a new one
		// instead.
		if (request.isWeakComplexEvent() && current.getComplexEventType() !=  ComplexEventType.WEAK) {
			return ComplexEventUtil.createSearchDataModelTransactionEvent(request.getComplexEventKey());
		}
		
		// The current complex event is reused only if every validator accepts the event; otherwise
		// a new one is started.
		if (current != null && vcMain.canAddEvent(current, request.getEvent())) {
			return current;
		}
		
		return ComplexEventUtil.createSearchDataModelTransactionEvent(request.getComplexEventKey());
	}
	
	
	/**
	 * The two Prevent validators are always added. Each other validator is added only when its
	 * setting is positive or present, so a zero or negative limit switches that check off.
	 */
	private ValidationGateKeeper buildValidationGateKeeper(ComplexEventInfo complexEventInfo) {
		ValidationGateKeeper.ValidationGateKeeperBuilder validationGateKeeperBuilder = ValidationGateKeeper.ValidationGateKeeperBuilder.builder();
		
		validationGateKeeperBuilder.addValidatorClass(new PreventAddingToEndOfCloseEventThatAlreadyHasCloseEventValidator());
		validationGateKeeperBuilder.addValidatorClass(new PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator());

		if (complexEventInfo.getMaxEventsPerNode() > 0) {
			validationGateKeeperBuilder.addValidatorClass(new SizeValidator(complexEventInfo.getMaxEventsPerNode()));
		}
		
		if (complexEventInfo.getLimitTime() > 0) {
			validationGateKeeperBuilder.addValidatorClass(new TimeValidator(complexEventInfo.getLimitTime()));
		}
		
		if (complexEventInfo.getLimitTimeFromStart() > 0) {
			validationGateKeeperBuilder.addValidatorClass(new TimeFromStartValidator(complexEventInfo.getLimitTimeFromStart()));
		}
		
		
		TransactionQueryFilterWrapper startQueryFilterWrapper = complexEventInfo.getStartQueryFilterWrapper();
		// A start query brings two validators: one recognising start events and one stopping a
		// start event from being appended to the end of an existing complex event.
		if (startQueryFilterWrapper != null) {
			validationGateKeeperBuilder.addValidatorClass(new StartQueryValidator(startQueryFilterWrapper));
			validationGateKeeperBuilder.addValidatorClass(new PreventAddingStartEventToEndOfExistingEventValidator());
		}
	
		TransactionQueryFilterWrapper endQueryFilterWrapper = complexEventInfo.getEndQueryFilterWrapper();
		if (endQueryFilterWrapper != null) {
			validationGateKeeperBuilder.addValidatorClass(new EndQueryValidator(endQueryFilterWrapper));
		}
		
		// The global cache validator applies only when the wrapper carries a data request flagged
		// as global cache.
		if (repositoryWrapper != null && 
				repositoryWrapper.getDataResult() != null && 
				repositoryWrapper.getDataResult().getRequest() != null) {
			
			SearchDataRequest request = repositoryWrapper.getDataResult().getRequest();
			if (request.isGlobalCache()) {
				long globalCacheLimitTime =  Configuration.getInstance()
						.getPropertiesManager()
						.getPropertyAsLong("complexQuery.computation.search.complex.trix.globalCache.additionTimeValidator.timeFromStart", 24* 60 * 60 * 1000L);
					
				// The limit handed to the validator is the complex event's limit time plus the
				// configured extra. With the default 86,400,000 ms (24 hours) and a limit time of
				// 3,600,000, it gets 90,000,000.
				if (globalCacheLimitTime > 0) {
					//if the limit time is proper, we add the global cache diff to it
					validationGateKeeperBuilder.addValidatorClass(new GlobalCacheTimeValidator(complexEventInfo.getLimitTime() + globalCacheLimitTime));
				}
			}
		}
		
		return validationGateKeeperBuilder.build();
	}


	/**
	 * Collecting into a HashSet means a complex event returned for several partial keys is merged
	 * only once, as judged by its equals and hashCode. Empty candidates are dropped before
	 * merging.
	 */
	public ComplexEventMergeResponse mergeAllRelevantEvents(List<SearchDataModelComplexEvent> allRelevantEvents, SearchDataModelComplexRoutineEvent event)  {
		Set<SearchDataModelComplexEvent> allEventsToMerge = new HashSet<SearchDataModelComplexEvent>();
		
		for(SearchDataModelComplexEvent searchDataModelComplexEvent: allRelevantEvents) {
			if (!searchDataModelComplexEvent.isEmpty()) {
				allEventsToMerge.add(searchDataModelComplexEvent);
			}
		}
		// A fresh merger is made per call, and all shared collaborators travel in the request
		// object.
		ComplexEventMerger merger = new ComplexEventMerger();
		
		ComplexEventMergeRequest request = new ComplexEventMergeRequest();
		request.setComplexEventsToMerge(allEventsToMerge);
		request.setRepositoryWrapper(repositoryWrapper);
		request.setKeyExtractor(keyExtractor);
		request.setVcMain(vcMain);
		request.setEnrichmentManager(enrichmentManager);
		// The routine event being processed goes with the request as the original event.
		request.setOriginalEvent(event);
		
		return merger.runMergeFlow(request);
	}

	protected SearchDataModelComplexRoutineEvent wrapEventAsRoutineEvent(SearchDataModelEvent event, ComplexEventKey cepKey) {
		SearchDataModelComplexRoutineEvent routineEvent = new SearchDataModelComplexRoutineEvent();
		
		// Every routine event gets the wrapper's fixed paradigm id.
		routineEvent.setParadigmId(ComplexEventRepositoryWrapper.PARADIGM_ID);
		
		routineEvent.setSourceEvent(event);
		routineEvent.setTime(event.getTime());
		
		fillRoutineEventMetaInfo(routineEvent, event, cepKey);
		return routineEvent;
	}
	
	private void fillRoutineEventMetaInfo(SearchDataModelComplexRoutineEvent routineEvent, SearchDataModelEvent event, ComplexEventKey cepKey) {
		
		// The cep key is stored in its string form.
		routineEvent.getMetaInfo().setCepKey(cepKey.toString());
		routineEvent.setNodeId(generateNodeId());
		
		// Both flags come from the gate keeper's start and end checks, so one event can be marked
		// as both start and end.
		if (vcMain.isStartEvent(event)) {
			routineEvent.getMetaInfo().setStartEvent(true);
		}
		
		if (vcMain.isEndEvent(event)) {
			routineEvent.getMetaInfo().setEndEvent(true);
		}
		
		// Enrichment runs last, after the id, key and flags are set.
		enrichmentManager.enrichRoutine(routineEvent);
	}
	
	/**
	 * The counter is static, so it is shared by every handler, and it is seeded with the clock at
	 * class load. Because it is appended to the current milliseconds, two ids made in the same
	 * millisecond still differ by their counter part.
	 */
	private static final AtomicLong nodeIdCounter = new AtomicLong(System.currentTimeMillis());
	private String generateNodeId() {
		return System.currentTimeMillis() + "_" + nodeIdCounter.getAndIncrement() ;
	}

}
