/*
 * Abstract base for filter executers. executeSearchProcess runs the subclass's
 * innerExecuteSearchProcess. Then, unless isNeedToUpdateModel is overridden to return false, it
 * refreshes the search model's current result as a "filterSearch" action. The refresh goes through
 * a ResultByActionUpdater when one has been set, otherwise directly through the model.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchFilterBEExecuter extends SearchBEExecuter {

	protected GetDataGenericInput genericInput;
	protected ResultByActionUpdater resultByActionUpdater;
	/**
	 * Only stored and exposed here through its getter and setter.
	 */
	protected boolean newRunReset=false;
	
	public SearchFilterBEExecuter(HttpServletRequest request,SearchConfigWrapper config,GetDataGenericInput genericInput) {
		super(request, config);	
		this.genericInput=genericInput;
	}
	
	protected abstract Object innerExecuteSearchProcess() throws Exception;
	
	@Override
	protected Object executeSearchProcess() throws Exception{
		// The inner result is computed before the model update and returned unchanged; an
		// exception from updateSearchModel propagates, so the result is then not returned.
		Object result = innerExecuteSearchProcess();
		
		if(isNeedToUpdateModel()){
			updateSearchModel();
		}
		return result;
	}
	
	protected boolean isNeedToUpdateModel(){
		return true;
	}
	
	protected void updateSearchModel() throws Exception{
		// Nothing is updated when the handler or its model is null.
		if (handler != null && handler.getModel() != null) {
			
			if(resultByActionUpdater!=null){
				resultByActionUpdater.updateResultByAction(handler.getModel(), "filterSearch", this.getUserContext());
				
			}
			
			else{
				SearchModel model = handler.getModel();
				model.updateCurrentResult("filterSearch", "filter", this.getUserContext());
			}
			
		}		
	}

	public ResultByActionUpdater getResultByActionUpdater() {
		return resultByActionUpdater;
	}

	public void setResultByActionUpdater(ResultByActionUpdater resultByActionUpdater) {
		this.resultByActionUpdater = resultByActionUpdater;
	}
	
	public boolean isNewRunReset() {
		return newRunReset;
	}
	
	public void setNewRunReset(boolean newRunReset) {
		this.newRunReset = newRunReset;
	}
	
}
