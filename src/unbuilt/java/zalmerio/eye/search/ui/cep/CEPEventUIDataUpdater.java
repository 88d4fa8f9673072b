/*
 * Per-event hook base for CEPFullUIDataUpdater, which calls init once, updateWithComplexEvent for
 * each event, then doFinal; every hook here does nothing, so subclasses override only the steps
 * they need. The UI model held here is what subclasses fill and register.
 */
package zalmerio.eye.search.ui.cep;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public class CEPEventUIDataUpdater {

	protected UIDataModel uiDataModel = null;

	public void init(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
	}

	public void updateWithComplexEvent(SearchResultComplexEventsModel model, SearchDataModelComplexEvent event) {

	}

	public void doFinal(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {

	}

	public UIDataModel getUiDataModel() {
		return uiDataModel;
	}

	public void setUiDataModel(UIDataModel uiDataModel) {
		this.uiDataModel = uiDataModel;
	}

}
