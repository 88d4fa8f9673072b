/*
 * Fans the node events of a complex-event data model out to a list of per-node updaters in three
 * phases. First each updater is initialized. Then, unless skipping is set, events are read in
 * batches from the model's start and each event is handed to every updater in the order they were
 * added. Finally each updater is finalized. Exceptions from any phase are caught and only printed,
 * so update never throws them to its caller.
 */
package zalmerio.eye.search.ui.cep.drilldown;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.ui.updaters.AbstractUIDataUpdater;

public class CEPAllNodesUIDataUpdater extends AbstractUIDataUpdater{

	protected SearchResultComplexEventDataModel cepNodesDataModel;
	protected List<CEPNodeUIDataUpdater> cepUpdaters;
	/**
	 * When true, updaters get only init and doFinal, with no per-event calls.
	 */
	boolean skipOverEvents = false;
	
	public void addUpdater(CEPNodeUIDataUpdater updater) {
		if (cepUpdaters == null)  
			cepUpdaters = new ArrayList<>();
		
		cepUpdaters.add(updater);
	}
	
	@Override
	public void update() throws Exception {
		// Without a model or at least one updater, nothing runs, not even init.
		if (cepNodesDataModel == null 
				|| cepUpdaters == null || cepUpdaters.isEmpty())
			return;
		
		try {
			// init;
			for (CEPNodeUIDataUpdater cepUpdater : cepUpdaters) 
				cepUpdater.init(dataModelManager,cepNodesDataModel);
			
			if (!skipOverEvents) {
				cepNodesDataModel.goStart();
				SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
				// Batches hold up to 100 events, and the inner loop also stops at 100 even if a
				// response returns more.
				opRequest.setNumberOfEvents(100);
				SearchDataModelEvent[] dataEvents = getDataEvents(opRequest);
				// The loop ends on cancel, or when the next batch is null or empty.
				while (!isCancel() && ArrayUtils.isNotEmpty(dataEvents)) {
					for (int i = 0; i < dataEvents.length && i < 100; i++) {
						// Each event must be a node event; anything else throws
						// ClassCastException, which the catch below swallows.
						SearchDataModelNodeEvent dataEvent = (SearchDataModelNodeEvent)dataEvents[i];
						for (CEPNodeUIDataUpdater cepUpdater : cepUpdaters) 
							cepUpdater.updateWithNodeEvent(cepNodesDataModel,dataEvent);
					}
					dataEvents = getDataEvents(opRequest); 
				}
			}
			
			for (CEPNodeUIDataUpdater cepUpdater : cepUpdaters) 
				cepUpdater.doFinal(dataModelManager,cepNodesDataModel);
		}catch (Exception e) {
			System.out.println("allNodesUpdater Failed");
		}
	}	
	/**
	 * Null is returned when there is no model or no response, which ends the batch loop.
	 */
	private SearchDataModelEvent[] getDataEvents(SearchDataModelOperationRequest opRequest) {
		if (cepNodesDataModel == null)
			return null;
		SearchDataModelOperationResponse response = cepNodesDataModel.next(opRequest);
		if (response == null)
			return null;
		return response.getDataEvents();
	}
	
	
	public void setCepNodesDataModel(
			SearchResultComplexEventDataModel cepNodesDataModel) {
		this.cepNodesDataModel = cepNodesDataModel;
	}
	public void setSkipOverEvents(boolean skipOverEvents) {
		this.skipOverEvents = skipOverEvents;
	}
	
	
}
