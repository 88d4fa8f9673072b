/*
 * View step that attaches the configured format columns to the result model and, after final
 * processing, has the model apply them. It strips any events comparator from a truncate request
 * before passing it on, and reports that it does not affect the cache.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.computation.function.SearchDataTruncateRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultFromatFunction extends SearchDataComputationViewFunction {

	private static final long serialVersionUID = -651456288193859321L;
	protected SearchComputationColumnInfo[] columns=null;
	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}
	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}
	@Override
	protected void initViewModel(SearchResultDataModel model) {
		// columns may be null and is passed to the model as it is.
		model.setFormatColumns(columns);
	}
	
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		if (getResultModel()!=null)
			getResultModel().updateFormatColumns();
	}
	
	@Override
	public void truncate(SearchDataTruncateRequest truncateRequest) {
		// The request is truncated without an events comparator, whatever comparator it carried
		// before.
		truncateRequest.setEventsComparator(null);
		super.truncate(truncateRequest);
	}
	
	@Override
	protected boolean isImpactCache0() {
		return false;
	}
	
}
