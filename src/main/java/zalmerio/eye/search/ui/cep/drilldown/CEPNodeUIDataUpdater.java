/*
 * Base class for per-node updaters driven by CEPAllNodesUIDataUpdater: init, then
 * updateWithNodeEvent for each event, then doFinal. The defaults do nothing, except that init
 * removes the model stored under the subclass's key when a manager is given.
 */
package zalmerio.eye.search.ui.cep.drilldown;

import org.apache.log4j.Logger;

import zalmerio.eye.search.computation.function.complexevent.SearchResultComplexEventDataModel;
import zalmerio.eye.search.data.impl.transactions.SearchDataModelNodeEvent;
import zalmerio.eye.search.ui.model.data.UIDataModelManager;

public abstract class CEPNodeUIDataUpdater {
	protected final Logger log = Logger.getLogger(getClass());
	
	public void init(UIDataModelManager dataModelManager,SearchResultComplexEventDataModel model) {
		if (dataModelManager != null)
			dataModelManager.removeUIDataModel(getKey());
	} 
	
	public void updateWithNodeEvent(SearchResultComplexEventDataModel model,SearchDataModelNodeEvent dataEvent) {
		
	}
	
	public void doFinal(UIDataModelManager dataModelManager,SearchResultComplexEventDataModel model) {
		
	}
	
	/**
	 * Names the model key that init removes before an update.
	 */
	public abstract String getKey();
	
}
