/*
 * Supplies the bounds for the Trix event-count range filter. The max and min are taken as Long
 * from the summary model's complex-event max and min. The filter's context key is
 * "cep-events-count-filter-context".
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedNumberOfEventsBEExecuter extends SearchGetTrixSelectedRangeAbstractBEExecuter<Long> {
	public SearchGetTrixSelectedNumberOfEventsBEExecuter(HttpServletRequest request, GetMetaParams params) {
		super(request, params);
	}

	@Override
	protected Long getMax(CEPSummaryUIDataModel uiDataModel) {
		if(uiDataModel.getParentCepSummary() != null)
		{
		}
		// The bound always comes from this summary model, whether or not it has a parent summary.
		return uiDataModel.getComplexEventMax();
	}

	@Override
	protected Long getMin(CEPSummaryUIDataModel uiDataModel) {
		if(uiDataModel.getParentCepSummary() != null)
		{
		}
		return uiDataModel.getComplexEventMin();
	}

	@Override
	protected String getContextKey() {
		return "cep-events-count-filter-context";
	}
}
