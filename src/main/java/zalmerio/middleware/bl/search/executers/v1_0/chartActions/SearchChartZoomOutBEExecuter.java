/*
 * Undoes a zoom on the search model's chart and returns the UI state for the "zoomOutGraph"
 * action. It needs no inputs, so it keeps the base check, which accepts every request. The model
 * is zoomed out, the zoom-out flags are filled, and the result is recomputed. The state is then
 * built from a UI request that carries those flags.
 */
package zalmerio.middleware.bl.search.executers.v1_0.chartActions;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.helper.UpdateSearchModelRequestHelper;
import zalmerio.eye.search.ui.helper.pojos.UpdateSearchModelRequest;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchChartZoomOutBEExecuter extends SearchChartActionBEExecuter {

    public SearchChartZoomOutBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    public String getAction() {
        return "zoomOutGraph";
    }

    @Override
    protected SearchUIState updateModelWithAction(SearchModel model) {
        UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        // The zoom is reverted before the flags and the result update, so both work from the
        // restored range.
        model.zoomOutGraph();
        UpdateSearchModelRequestHelper.handleZoomOut(updateSearchModelRequest);
        model.updateCurrentResult(action, null, getUserContext());
        model.setRequesterType(1);
        SearchUIStateRequest searchUIStateRequest = new SearchUIStateRequest();
        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(searchUIStateRequest, updateSearchModelRequest);
        // As with zoom-in, "-1" is passed as the first argument when the state is built.
        return SearchUpdateStateHelper.getCurrentSearchUIState("-1", action, updateSearchModelRequest.isOngoingAction(), model, searchUIStateRequest);
    }
}
