/*
 * Supplies the average-duration highlight for a Trix summary. The summary model's complex-events
 * average duration is formatted by TrixUtil and shown under the "Avg Duration" label in a
 * HighlightZalmerioView.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.middleware.bl.commons.view.common.HighlightZalmerioView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixAvgDurationBEExecuter extends SearchTrixSummaryBEExecuter {

    public SearchGetTrixAvgDurationBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {
        HighlightZalmerioView view = new HighlightZalmerioView();
        // The duration goes through TrixUtil.getFormattedValue, as in the min and max duration
        // executers, while the event count is shown raw.
        Object formattedValue = TrixUtil.getFormattedValue(uiDataModel.getComplexEventsAvgDuration());
        HighlightsViewData viewData = new HighlightsViewData("Avg Duration", formattedValue);
        view.setData(viewData);
        return view;
    }
}
