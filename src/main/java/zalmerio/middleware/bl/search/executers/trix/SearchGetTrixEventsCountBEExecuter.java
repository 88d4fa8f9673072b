/*
 * Supplies the event-count highlight for a Trix summary. The summary model's complex-events count
 * is shown under the "Trix Events" label in a HighlightZalmerioView.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;
import zalmerio.middleware.bl.commons.view.common.HighlightZalmerioView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixEventsCountBEExecuter extends SearchTrixSummaryBEExecuter {

    public SearchGetTrixEventsCountBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {
        HighlightZalmerioView view = new HighlightZalmerioView();
        // The count is passed as it is, unlike the durations, which go through
        // TrixUtil.getFormattedValue.
        HighlightsViewData viewData = new HighlightsViewData("Trix Events", uiDataModel.getComplexEventsCount());
        view.setData(viewData);
        return view;
    }
}
