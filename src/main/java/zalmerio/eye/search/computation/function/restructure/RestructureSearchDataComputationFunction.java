/*
 * Passes a preset RestructureInfo to the result model when the view model is initialized, and asks
 * that model to restructure on the final view update. setRestructureInfo must be called before
 * initViewModel, or the model receives null.
 */
package zalmerio.eye.search.computation.function.restructure;

import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.delegate.view.SearchDataComputationViewFunction;
import zalmerio.eye.search.data.SearchResultDataModel;

/**
 * Custom Restructure results to table 
 */
public class RestructureSearchDataComputationFunction extends SearchDataComputationViewFunction{

	private RestructureInfo restructureInfo = null;
	
	public RestructureSearchDataComputationFunction() {
		
	}
	
	@Override
	protected void initViewModel(SearchResultDataModel model) {
		model.setRestructureInfo(restructureInfo);
	}
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		// Skips the restructure when no result model exists yet.
		if(getResultModel() != null) {
			getResultModel().restructure();
		}
	}
	

	public void setRestructureInfo(RestructureInfo restructureInfo) {
		this.restructureInfo = restructureInfo;
	}
}
