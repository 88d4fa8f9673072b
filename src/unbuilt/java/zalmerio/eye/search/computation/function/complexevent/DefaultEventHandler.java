/*
 * Chooses, for one event and one partial key, the complex event that should receive it, and then
 * merges the chosen candidates. The constructor turns ComplexEventInfo limits into a
 * ValidationGateKeeper, which every placement decision asks through canAddEvent.
 * handleCurrentEvent routes to one of three flows: a new event when the current one is empty, a
 * history search when the event predates it, or a fit against the current one.
 * mergeAllRelevantEvents passes the collected candidates, with repository, key extractor, gate
 * keeper and enrichment, to ComplexEventMerger and keeps the response for getFinalMergeResponse.
 */
package zalmerio.eye.search.computation.function.complexevent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import zalmerio.config.Configuration;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.computation.function.complexevent.enrichment.MetaDataEnrichment;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeRequest;
import zalmerio.eye.search.computation.function.complexevent.requests.ComplexEventMergeResponse;
import zalmerio.eye.search.computation.function.complexevent.requests.EventHandlerRequest;
import zalmerio.eye.search.computation.function.complexevent.validator.EndQueryValidator;
import zalmerio.eye.search.computation.function.complexevent.validator.GlobalCacheTimeValidator;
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
import zalmerio.eye.search.data.impl.transactions.TransactionQueryFilterWrapper;

/**
 * Class that responsible for handling of every event arrived to the complex event flow
 *
 */
public class DefaultEventHandler {
	
	/**
	 * Response of the most recent mergeAllRelevantEvents call; it is null before the first merge
	 * and overwritten by each merge.
	 */
	protected ComplexEventMergeResponse response;
	/**
	 * repository wrapper
	 */
	protected ComplexEventRepositoryWrapper repositoryWrapper;
	
	/**
	 * main validation gate keeper
	 */
	protected ValidationGateKeeper vcMain;
	
	/**
	 * Not used for placement; it is only forwarded to the merge request.
	 */
	protected MetaDataEnrichment enrichmentManager;
	
	/**
	 * Not set by the constructor, so it stays null in the merge request unless setKeyExtractor is
	 * called before mergeAllRelevantEvents.
	 */
	protected EventKeyExtractor keyExtractor;
	
	
	public DefaultEventHandler(ComplexEventRepositoryWrapper repositoryWrapper,ComplexEventInfo complexEventInfo,MetaDataEnrichment enrichmentManager) {
		this.repositoryWrapper=repositoryWrapper;
		// buildValidationGateKeeper reads repositoryWrapper, so the field must be assigned on the
		// line above first. Otherwise the global-cache validator would never be added.
		this.vcMain = buildValidationGateKeeper(complexEventInfo);
		this.enrichmentManager=enrichmentManager;
	}
	
	/**
	 * main handlers. Returns the complex event where the event of the <code>request</code> should be merged 
	 * @param request
	 * @return the complex event to merge the event into
	 */
	public SearchDataModelComplexEvent handleCurrentEvent(EventHandlerRequest request) {
		// Example: if the current complex event starts at 1000 and the event time is 900, the
		// before flow searches history. A time of 1000 or later tries the current event.
		if (ComplexEventUtil.isComplexEventEmpty(request.getCurrentComplexEvent())) {
			
			return doEmptyFlow(request);
			
		} else if (request.getEvent().getTime()<request.getCurrentComplexEvent().getStartTime()) {
			

			return doBeforeFlow(request);
		} else {
			return fitCurrent(request);
			
		}

	}
	
	private SearchDataModelComplexEvent doEmptyFlow(EventHandlerRequest request) {
		//create new complex event for the key
		return ComplexEventUtil.createSearchDataModelTransactionEvent(request.getComplexEventKey());
	}
	
	/**
	 * Prefers the latest historical event starting before the event's time, then the first
	 * starting after it, each only if the gate keeper accepts. A missing or empty history, or no
	 * acceptable candidate, falls back to fitCurrent.
	 */
	private SearchDataModelComplexEvent doBeforeFlow(EventHandlerRequest request) {
		
		ComplexEventHistory complexEventHistory = repositoryWrapper.getHistoricalEvents(request.getPartialKey());
		if (complexEventHistory==null || complexEventHistory.isEmpty()) {
			return fitCurrent(request);
		} else {
			SearchDataModelComplexEvent complexEventBefore = complexEventHistory.findLatestEventThatStartsBeforeTime(request.getEvent().getTime());
			SearchDataModelComplexEvent complexEventAfter = complexEventHistory.findFirstEventTatStartsAfterTime(request.getEvent().getTime());
			if (complexEventBefore!=null && vcMain.canAddEvent(complexEventBefore, request.getEvent())) {
				return complexEventBefore;
			} else if (complexEventAfter!=null && vcMain.canAddEvent(complexEventAfter, request.getEvent())) {
				return complexEventAfter;
			} 
			
		}
		
		return fitCurrent(request);
		
	}
	/**
	 * returns the current complex event if the event can be added to it, otherwise a new complex event.
	 * @param request
	 */
	protected SearchDataModelComplexEvent fitCurrent(EventHandlerRequest request) {
		SearchDataModelComplexEvent current = request.getCurrentComplexEvent();
		// A weak request never joins a non-weak current event; it always gets a fresh one under
		// the full key.
		if (request.isWeakComplexEvent() && current.getComplexEventType()!=ComplexEventType.WEAK) {
			//get new empty complex in case if this is weak and current is not weak
			return ComplexEventUtil.createSearchDataModelTransactionEvent(request.getComplexEventKey());
		}
		// The current event is reused only when the gate keeper accepts the event. A null current
		// or a rejection yields a new complex event for the request's full key.
		if (current!=null && vcMain.canAddEvent(current,request.getEvent())) {
			return current;
		} else {
			return ComplexEventUtil.createSearchDataModelTransactionEvent(request.getComplexEventKey());
		}
		
	}

	/**
	 * Two validators are always added. Size, time and time-from-start are added only when their
	 * limit is above 0, so 0 or negative disables them. The start and end query validators are
	 * added only when their filter exists.
	 */
	private ValidationGateKeeper buildValidationGateKeeper(ComplexEventInfo complexEventInfo) {
		ValidationGateKeeper.ValidationGateKeeperBuilder validationGateKeeperBuilder = ValidationGateKeeper.ValidationGateKeeperBuilder.builder();
		validationGateKeeperBuilder.addValidatorClass(new PreventAddingToEndOfCloseEventThatAlreadyHasCloseEventValidator());
		validationGateKeeperBuilder.addValidatorClass(new PreventAddingToBeginingOfCEventThatAlreadyHasStartValidator());
		if(complexEventInfo.getMaxEventsPerNode()>0) {
			validationGateKeeperBuilder.addValidatorClass(new SizeValidator(complexEventInfo.getMaxEventsPerNode()));
		}
		if(complexEventInfo.getLimitTime()>0) {
			validationGateKeeperBuilder.addValidatorClass(new TimeValidator(complexEventInfo.getLimitTime()));
		}
		
		if(complexEventInfo.getLimitTimeFromStart()>0) {
			validationGateKeeperBuilder.addValidatorClass(new TimeFromStartValidator(complexEventInfo.getLimitTimeFromStart()));
		} 
		
		TransactionQueryFilterWrapper startQueryFilterWrapper = complexEventInfo.getStartQueryFilterWrapper();
		
		if (startQueryFilterWrapper!=null) {
			validationGateKeeperBuilder.addValidatorClass(new StartQueryValidator(startQueryFilterWrapper));
		}
		
		TransactionQueryFilterWrapper endQueryFilterWrapper = complexEventInfo.getEndQueryFilterWrapper();
		
		if (endQueryFilterWrapper!=null) {
			validationGateKeeperBuilder.addValidatorClass(new EndQueryValidator(endQueryFilterWrapper));
		}
		
		// Only global-cache requests get the extra validator, and wrapper, data result and request
		// must all be non-null. Its limit is limitTime plus the property, which defaults to
		// 86,400,000 ms. For example, a limitTime of 3,600,000 gives 90,000,000. A property of 0
		// or less skips it.
		if (repositoryWrapper!=null && repositoryWrapper.getDataResult()!=null && repositoryWrapper.getDataResult().getRequest()!=null){
			SearchDataRequest request = repositoryWrapper.getDataResult().getRequest();
			if (request.isGlobalCache()) {
				long globalCacheLimitTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.search.complex.trix.globalCache.additionTimeValidator.timeFromStart",60L*60L*24L*1000L);
				if(globalCacheLimitTime>0) {
					validationGateKeeperBuilder.addValidatorClass(new GlobalCacheTimeValidator(complexEventInfo.getLimitTime()+globalCacheLimitTime));
				}
				
			}
		}
		
		
		return validationGateKeeperBuilder.build();
	}
	
	public SearchDataModelComplexEvent mergeAllRelevantEvents(List<SearchDataModelComplexEvent> allRelevantEvents,SearchDataModelEvent event) {
		// The HashSet collapses duplicates by equals/hashCode, so a complex event returned for
		// several partial keys is merged once.
		Set<SearchDataModelComplexEvent> allEventsToMerge = new HashSet<>(allRelevantEvents);
		ComplexEventMerger merger = new ComplexEventMerger();
		ComplexEventMergeRequest request = new ComplexEventMergeRequest();
		//empty events are filtered out, otherwise an empty event could overwrite
		//the event we already have and the entry would lose data
		allEventsToMerge = allEventsToMerge.stream().filter(e->!e.isEmpty()).collect(Collectors.toSet());
		request.setComplexEventsToMerge(allEventsToMerge);
		request.setRepositoryWrapper(repositoryWrapper);
		request.setKeyExtractor(keyExtractor);
		request.setVcMain(vcMain);
		request.setEnrichmentManager(enrichmentManager);
		request.setOriginalEvent(event);
		// Stored so the caller can persist it through getFinalMergeResponse after this returns.
		response = merger.runMergeFlow(request);
		return response.getResultEvent();
	}

	protected ComplexEventMergeResponse getFinalMergeResponse() {
		return response;
	}

	public ComplexEventRepositoryWrapper getRepositoryWrapper() {
		return repositoryWrapper;
	}

	public void setRepositoryWrapper(ComplexEventRepositoryWrapper repositoryWrapper) {
		this.repositoryWrapper = repositoryWrapper;
	}

	public ValidationGateKeeper getVcMain() {
		return vcMain;
	}

	/**
	 * Replaces the gate keeper built in the constructor; later placement decisions and merges use
	 * the new one.
	 */
	public void setVcMain(ValidationGateKeeper vcMain) {
		this.vcMain = vcMain;
	}

	public EventKeyExtractor getKeyExtractor() {
		return keyExtractor;
	}

	public void setKeyExtractor(EventKeyExtractor keyExtractor) {
		this.keyExtractor = keyExtractor;
	}
}
