/*
 * Supplies the minimum-duration highlight for a Trix summary. The summary model's complex-events
 * min duration is formatted by TrixUtil and shown under the "Min Duration" label in a
 * HighlightZalmerioView.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.middleware.bl.commons.view.common.HighlightZalmerioView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixMinDurationBEExecuter extends SearchTrixSummaryBEExecuter {

    public SearchGetTrixMinDurationBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {
        HighlightZalmerioView view = new HighlightZalmerioView();
        // Formatted the same way as the max and average durations, so all three highlights read
        // alike.
        Object formattedValue = TrixUtil.getFormattedValue(uiDataModel.getComplexEventsMinDuration());
        HighlightsViewData viewData = new HighlightsViewData("Min Duration", formattedValue);
        view.setData(viewData);
        return view;
    }
}
