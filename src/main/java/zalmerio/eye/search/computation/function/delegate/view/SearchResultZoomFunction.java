/*
 * View step that keeps columns only to report them as the columns it uses. Its initViewModel does
 * nothing and it inherits the empty updateFinalView, so it leaves the result model as it is.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultZoomFunction extends SearchDataComputationViewFunction {
	
	private static final long serialVersionUID = -4744071479336472327L;

	protected SearchComputationColumnInfo[] columns=null;
	
	@Override
	protected void initViewModel(SearchResultDataModel model) {
	}
	
	public SearchComputationColumnInfo[] getColumns() {
		return columns;
	}

	public void setColumns(SearchComputationColumnInfo[] columns) {
		this.columns = columns;
	}

	@Override
	protected SearchComputationColumnInfo[] getOutgoingUseColumns() {
		return getColumns();
	}
	
}
