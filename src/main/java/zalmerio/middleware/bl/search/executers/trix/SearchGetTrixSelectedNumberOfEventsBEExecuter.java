/*
 * Range-filter executer for the number of events in a complex event. It supplies Long bounds to
 * the abstract range executer, taking the max and min from the summary model's complex-event max
 * and min, and names the context key under which the range state is kept.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedNumberOfEventsBEExecuter extends SearchGetTrixSelectedRangeAbstractBEExecuter<Long> {


    public SearchGetTrixSelectedNumberOfEventsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected Long getMax( CEPSummaryUIDataModel uiDataModel) {
        if (uiDataModel.getParentCepSummary() != null) {
        }
        // The model's maximum is returned whether or not a parent summary exists.
        return  uiDataModel.getComplexEventMax();
    }

    @Override
    protected Long getMin(CEPSummaryUIDataModel uiDataModel) {
        if (uiDataModel.getParentCepSummary() != null) {
        }
        // The model's minimum is returned whether or not a parent summary exists.
        return  uiDataModel.getComplexEventMin();
    }

    @Override
    protected String getContextKey() {
        return SearchConstants.CEP_EVENTS_COUNT_FILTER_CONTEXT;
    }

}
