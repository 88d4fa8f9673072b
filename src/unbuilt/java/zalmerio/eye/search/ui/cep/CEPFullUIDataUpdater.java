/*
 * Drives a list of per-event updaters over the complex-events model. update() does nothing without
 * a model or updaters; otherwise it initializes every updater, rewinds the model, fetches one
 * batch of at most 100 events and passes each event to every updater in list order, then calls
 * doFinal on each. Any exception in this sequence is caught inside update(), which then returns
 * normally with the remaining steps skipped.
 */
package zalmerio.eye.search.ui.cep;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;

public class CEPFullUIDataUpdater extends CEPUIDataUpdater {

	public static final String TRIX_MULTI_SELECT_FILTERS_MODEL_KEY = "trix-multi-select-filters";
	public static final String TRIX_ALL_EVENTS_MODEL_KEY = "trix-all-events";

	protected List<CEPEventUIDataUpdater> cepUpdaters = null;

	@Override
	public void update() throws Exception {
		if (model == null || (CollectionUtils.isEmpty(cepUpdaters))) {
			return;
		}
		try {
			model.getRef();
			for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
				cepUpdater.init(dataModelManager, model);
			}
			model.goStart();
			SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
			opRequest.setNumberOfEvents(100);
			SearchDataModelOperationResponse response = model.next(opRequest);
			SearchDataModelEvent[] dataEvents = response.getDataEvents();

			if (dataEvents != null) {
				// The batch asks for 100 events and the loop also stops at 100, so a larger array
				// from the model is read only up to that count.
				for (int i = 0; i < dataEvents.length && i < 100; i++) {
					// Each event is cast to the complex-event type; any other type throws and ends
					// the pass through the catch below.
					SearchDataModelComplexEvent dataEvent = (SearchDataModelComplexEvent) dataEvents[i];
					for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
						cepUpdater.updateWithComplexEvent(model, dataEvent);
					}
				}
			}
			for (CEPEventUIDataUpdater cepUpdater : cepUpdaters) {
				cepUpdater.doFinal(dataModelManager, model);
			}
		} catch (Exception e) {
		}

	}
	
	public List<CEPEventUIDataUpdater> getCepUpdaters() {
		return cepUpdaters;
	}

	public void setCepUpdaters(List<CEPEventUIDataUpdater> cepUpdaters) {
		this.cepUpdaters = cepUpdaters;
	}

}
