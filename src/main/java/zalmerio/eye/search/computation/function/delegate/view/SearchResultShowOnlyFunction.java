/*
 * View step that restricts the result model to the view-only columns and has the model update them
 * after final processing. It reports those columns as the ones it uses and marks itself as not
 * affecting the cache.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultShowOnlyFunction extends SearchDataComputationViewFunction {

	private static final long serialVersionUID = -5321485223718467202L;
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
		model.setViewOnlyColumns(columns);
	}
	
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		// Runs only when a result model exists.
		if (getResultModel()!=null)
			getResultModel().updateViewOnlyColumns();
	}
	
	@Override
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		// The shown columns count as the columns this step uses.
		return getColumns();
	}
	
	@Override
	protected boolean isImpactCache0() {
		return false;
	}
}
