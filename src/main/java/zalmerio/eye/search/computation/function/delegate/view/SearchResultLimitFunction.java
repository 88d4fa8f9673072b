/*
 * View step that caps the number of rows in the result model. It stores the direction, the row
 * limit and optional for-each columns on the model, then has the model apply the limit after final
 * processing. A negative limit, the default -1, leaves the model unconfigured, though
 * updateFinalView still calls limit.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultLimitFunction extends SearchDataComputationViewFunction {

	private static final long serialVersionUID = -4783740553358897237L;
	
	protected boolean forward=true;
	/**
	 * -1 means no limit; 0 and above are passed to the model, 0 included.
	 */
	protected long limitNumber=-1;
	/**
	 * Optional columns handed to the model together with the limit; may stay null.
	 */
	protected SearchComputationColumnInfo[] forEachColumns=null;
	
	public SearchResultLimitFunction()
	{
		
	}
	
	public SearchResultLimitFunction(boolean forward, long limitNumber) {
		super();
		this.forward = forward;
		this.limitNumber = limitNumber;
	}

	@Override
	protected void initViewModel(SearchResultDataModel model) {
		// Settings are written only when a limit was given; with -1 the model keeps whatever view
		// settings it already holds.
		if (limitNumber>=0)
		{
			model.setViewForward(isForward());
			model.setViewRowsLimit(getLimitNumber());
			model.setForEachColumns(getForEachColumns());
		}		
	}

	public long getLimitNumber() {
		return limitNumber;
	}

	public void setLimitNumber(long limitNumber) {
		this.limitNumber = limitNumber;
	}

	public boolean isForward() {
		return forward;
	}

	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		// limit is called on the model whatever limitNumber is; the result without settings
		// depends on the model.
		if (getResultModel()!=null)
			getResultModel().limit();
	}

	public SearchComputationColumnInfo[] getForEachColumns() {
		return forEachColumns;
	}

	public void setForEachColumns(SearchComputationColumnInfo[] forEachColumns) {
		this.forEachColumns = forEachColumns;
	}
	
}
