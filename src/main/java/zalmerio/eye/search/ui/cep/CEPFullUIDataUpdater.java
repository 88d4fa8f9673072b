/*
 * Runs a list of CEPEventUIDataUpdater children over the complex events of the model and hands
 * them the search data result and data manager. update works on a clone when the model has a
 * delegate, then resets statistics and rewinds the model. It replays events to every child in
 * batches of 100, flushing children periodically. It then finalizes each child and copies
 * statistics back to the original model. The model field is restored in a finally block, so the
 * original survives any failure.
 */
package zalmerio.eye.search.ui.cep;

import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelMeta;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionsMeta;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CEPFullUIDataUpdater extends CEPUIDataUpdater {
	
	public static final String TRIX_MULTI_SELECT_FILTERS_MODEL_KEY = "trix-multi-select-filters";
	public static final String TRIX_ALL_EVENTS_MODEL_KEY = SearchConstants.ContextPrefixes.getCepCollapsedViewKey("trix-all-events");
	
	protected List<CEPEventUIDataUpdater> cepUpdaters = null;
	/**
	 * Forwarded to the children in setSearchDataResult; children assigned later via setCepUpdaters
	 * do not receive it, so setCepUpdaters must come first.
	 */
	protected SearchDataResult searchDataResult = null;
	
	@Override
	public void setSearchDataResult(SearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
		if(cepUpdaters != null){
			for(CEPEventUIDataUpdater cepUpdater : cepUpdaters){
				cepUpdater.setSearchDataResult(searchDataResult);
			}
		}
	}
	
	@Override
	public void setDataModelManager(UIDataModelManager dataModelManager) {
		this.dataModelManager = dataModelManager;
		if(cepUpdaters != null){
			for(CEPEventUIDataUpdater cepUpdater : cepUpdaters){
				// Each child gets preInit here, so the data manager must be set after
				// setCepUpdaters for preInit to reach the children.
				cepUpdater.preInit(dataModelManager);
			}
		}
	}
	
	@Override
	public void update() throws Exception {
		if (model == null || cepUpdaters == null || cepUpdaters.isEmpty()) {
			return;
		}
		SearchResultComplexEventsModel origModel = model;
		try {
			// Cloning makes the resets and cursor moves act on a copy; origModel != model then
			// triggers updateWithOrigModel at the end.
			if (model.getDelegateDataModel() != null) {
				model = (SearchResultComplexEventsModel) model.clone();
			}
			model.getRef();
			boolean updateStatistics = model.isUpdateStatistics();
			
			// Only statistics-updating models replay events; otherwise the children are just
			// initialized and finalized.
			if (updateStatistics) {
				
				if (updateStatistics && model.getDelegateDataModel() != null) {
					SearchDataModelMeta metaData = model.getMetaData();
					if (metaData instanceof SearchDataModelTransactionsMeta) {
						SearchDataModelTransactionsMeta cepMeta = (SearchDataModelTransactionsMeta) metaData;
						cepMeta.getStatistics();
						model.resetStatistics();
					} else {
						// not a transactions meta, just reset the statistics
						model.resetStatistics();
					}
				}
				
				// Rewinds so the replay starts from the first complex event after the statistics
				// reset.
				model.goStart();
				
				for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
					cepUpdater.init(dataModelManager,model);
				}
				
				
				int flushCount = 0;
				// flushCount grows once per child per event, so with two children each 100-event
				// batch adds 200. Against the default 1000, the count is 1000 before batch six
				// (not greater) and 1200 before batch seven, so the flush happens there. The check
				// runs only at the start of a batch.
				int flushEventCount = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("searchUpdaters.CEPUpdaters.flushEventsCount",1000);
				
				
				SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
				opRequest.setNumberOfEvents(100);
				SearchDataModelEvent[] dataEvents = model.next(opRequest).getDataEvents();
				// Cancellation is checked once per batch, so at most one batch is processed after
				// a cancel.
				while(!isCancel() && ArrayUtils.isNotEmpty(dataEvents)){
					if(flushCount > flushEventCount){
						for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
							flushCount = 0;
							cepUpdater.doFlush(dataModelManager,model);
						}
					}
					
					// Processes at most 100 events, matching the size requested from next.
					for(int i = 0;i<dataEvents.length && i < 100; i++){
						SearchDataModelComplexEvent dataEvent = (SearchDataModelComplexEvent) dataEvents[i];
						for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
							cepUpdater.updateWithComplexEvent(model, dataEvent);
							flushCount++;
						}
					}
					dataEvents = model.next(opRequest).getDataEvents();
				}
			}
			
			if(!updateStatistics){
				for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
					cepUpdater.init(dataModelManager,model);
				}
			}
			
			
			for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
				cepUpdater.doFinal(dataModelManager,model);
				if(origModel != model) {
					cepUpdater.updateWithOrigModel(dataModelManager, model, origModel);
				}
			}
		} finally {
			// Puts the original model back even if a child throws, so the clone never stays in the
			// field.
			model = origModel;
		}
	}
	
	
	public List<CEPEventUIDataUpdater> getCepUpdaters() {
		return cepUpdaters;
	}
	public void setCepUpdaters(List<CEPEventUIDataUpdater> cepUpdaters) {
		this.cepUpdaters = cepUpdaters;
	}
}
