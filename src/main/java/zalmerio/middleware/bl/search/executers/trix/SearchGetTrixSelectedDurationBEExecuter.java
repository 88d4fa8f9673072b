/*
 * Range-filter executer for complex-event duration. It supplies Float bounds to the abstract range
 * executer, taking the max and min from the summary model's complex-event max and min durations,
 * and names the context key under which the range state is kept.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedDurationBEExecuter extends SearchGetTrixSelectedRangeAbstractBEExecuter<Float> {


    public SearchGetTrixSelectedDurationBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected Float getMax( CEPSummaryUIDataModel uiDataModel) {
        if (uiDataModel.getParentCepSummary() != null) {
        }
        // The model's maximum duration is returned whether or not a parent summary exists.
        return  uiDataModel.getComplexEventsMaxDuration();
    }

    @Override
    protected Float getMin(CEPSummaryUIDataModel uiDataModel) {
        if (uiDataModel.getParentCepSummary() != null) {

        }
        // The model's minimum duration is returned whether or not a parent summary exists.
        return  uiDataModel.getComplexEventsMinDuration();
    }

    @Override
    protected String getContextKey() {
        // The duration range state is looked up under this search constant.
        return SearchConstants.CEP_EVENTS_DURATION_FILTER_CONTEXT;
    }

}
