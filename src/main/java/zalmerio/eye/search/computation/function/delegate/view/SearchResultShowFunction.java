/*
 * View step that sets the columns to display on the result model and has the model update them
 * after final processing. It reports those columns as the ones it uses and marks itself as not
 * affecting the cache.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultShowFunction extends SearchDataComputationViewFunction {

	private static final long serialVersionUID = -7377156327118526872L;
	protected SearchComputationColumnInfo[] columns=null;
	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}
	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}
	@Override
	protected void initViewModel(SearchResultDataModel model) {
		// columns is passed even when null.
		model.setViewColumns(columns);
	}
	
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		// Runs only when a result model exists.
		if (getResultModel()!=null)
			getResultModel().updateViewColumns();
	}
	
	@Override
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		return getColumns();
	}
	
	@Override
	protected boolean isImpactCache0() {
		return false;
	}
	
}
