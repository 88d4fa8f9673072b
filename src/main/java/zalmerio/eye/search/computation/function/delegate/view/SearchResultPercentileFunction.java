/*
 * View step that keeps a percentile of the result model's rows. It stores the percentile number
 * and the upper flag on the model and has the model apply them after final processing. Only a
 * positive percentile configures the model; the default -1 and 0 leave it unset, yet percentile is
 * still called on the model at the end.
 */
package zalmerio.eye.search.computation.function.delegate.view;

import zalmerio.eye.search.computation.function.SearchDataDoFinalRequest;
import zalmerio.eye.search.data.SearchResultDataModel;

public class SearchResultPercentileFunction extends SearchDataComputationViewFunction {

	private static final long serialVersionUID = -3717727184523206366L;
	
	/**
	 * Passed to the model alongside the percentile as its upper flag.
	 */
	protected boolean upper=false;
	protected double percentile=-1;
	
	public SearchResultPercentileFunction()
	{
		
	}
	
	public SearchResultPercentileFunction(double percentile,boolean upper) {
		super();
		this.percentile = percentile;
		this.upper=upper;
	}

	@Override
	protected void initViewModel(SearchResultDataModel model) {
		// A percentile of 0 or below writes nothing to the model.
		if (percentile>0)
		{
			model.setViewPercentileNumber(percentile);
			model.setViewPercentileUpper(upper);
		}		
	}
	
	@Override
	protected void updateFinalView(SearchDataDoFinalRequest request) {
		if (getResultModel()!=null)
			getResultModel().percentile();
	}

	
	public boolean isUpper() {
		return upper;
	}

	public void setUpper(boolean upper) {
		this.upper = upper;
	}

	public double getPercentile() {
		return percentile;
	}

	public void setPercentile(double percentile) {
		this.percentile = percentile;
	}

}
