/*
 * Base type for per-event updaters run by CEPFullUIDataUpdater, where every lifecycle hook is a
 * no-op for subclasses to override. The driver calls preInit when the data manager is set, then
 * init, then updateWithComplexEvent for each event, with doFlush in between. doFinal and
 * updateWithOrigModel run last. The type holds the UI data model an updater fills and the search
 * data result handed down by the driver.
 */
package zalmerio.eye.search.ui.cep;

import org.apache.log4j.Logger;

import zalmerio.eye.search.common.SearchDataResult;
import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventsModel;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public abstract class CEPEventUIDataUpdater {

	/**
	 * Logger is bound to the runtime class, so subclasses log under their own name.
	 */
	protected Logger log = Logger.getLogger(this.getClass());

	/**
	 * Set by subclasses in preInit or init; their doFinal and doFlush return early while it is
	 * null.
	 */
	protected UIDataModel uiDataModel = null;
	protected SearchDataResult searchDataResult = null;

	public void preInit(UIDataModelManager dataManager) {
	}
	public void init(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
	}
	public void updateWithComplexEvent(SearchResultComplexEventsModel model, SearchDataModelComplexEvent event) {
	}
	public void doFinal(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
	}
	public void updateWithOrigModel(UIDataModelManager dataManager, SearchResultComplexEventsModel model, SearchResultComplexEventsModel origModel){
	}

	public void doFlush(UIDataModelManager dataManager, SearchResultComplexEventsModel model) {
	}

	public UIDataModel getUiDataModel() {
		return uiDataModel;
	}
	public void setUiDataModel(UIDataModel uiDataModel) {
		this.uiDataModel = uiDataModel;
	}
	public SearchDataResult getSearchDataResult() {
		return searchDataResult;
	}
	public void setSearchDataResult(SearchDataResult searchDataResult) {
		this.searchDataResult = searchDataResult;
	}
}
