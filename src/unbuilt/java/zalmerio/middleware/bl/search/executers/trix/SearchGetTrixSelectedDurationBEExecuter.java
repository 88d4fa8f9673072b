/*
 * Supplies the bounds for the Trix duration range filter. The max and min are taken as Float from
 * the summary model's complex-events max and min durations. The filter's context key is
 * "cep-events-duration-filter-context".
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedDurationBEExecuter extends SearchGetTrixSelectedRangeAbstractBEExecuter<Float>
{
	public SearchGetTrixSelectedDurationBEExecuter(HttpServletRequest request, GetMetaParams params) {
		super(request, params);
	}

	@Override
	protected Float getMax(CEPSummaryUIDataModel uiDataModel) {
		if(uiDataModel.getParentCepSummary() != null)
		{
		}
		// The bound always comes from this summary model, whether or not it has a parent summary.
		return uiDataModel.getComplexEventsMaxDuration();
	}

	@Override
	protected Float getMin(CEPSummaryUIDataModel uiDataModel) {
		if(uiDataModel.getParentCepSummary() != null)
		{
		}
		return uiDataModel.getComplexEventsMinDuration();
	}

	@Override
	protected String getContextKey() {
		return "cep-events-duration-filter-context";
	}
}
