/*
 * Narrows the chart to the time range between two timestamps, with a flag passed to the model as
 * text. It then marks the data state for update and records that a zoom happened. It recomputes
 * the result for "zoomInGraph" and returns the resulting UI state. Requests that lack any of the
 * three inputs are rejected before the model is touched.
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

public class SearchChartZoomInBEExecuter extends SearchChartActionBEExecuter {

    protected String startTimestamp;
    /**
     * The timestamps are kept as strings and passed to the model unparsed, so their format is
     * whatever zoomInGraph accepts.
     */
    protected String endTimestamp;
    protected Boolean isParent;

    public SearchChartZoomInBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    public String getAction() {
        return "zoomInGraph";
    }

    @Override
    protected boolean isValid() {
        // All three inputs are required. A missing isParent would otherwise fail at
        // isParent.toString() below.
        return this.startTimestamp != null && this.endTimestamp != null && isParent != null;
    }

    @Override
    protected SearchUIState updateModelWithAction(SearchModel model) {
        UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        // Boolean.toString turns the flag into the text "true" or "false".
        model.zoomInGraph(startTimestamp, endTimestamp, isParent.toString());
        updateSearchModelRequest.setNeedToUpdateDataState(true);
        updateSearchModelRequest.setHasZoomAction(true);
        // Both flags are set before handleUpdateFlags runs, so the helper sees the data-state and
        // zoom markers.
        UpdateSearchModelRequestHelper.handleUpdateFlags(updateSearchModelRequest);
        // The result is recomputed before the requester type is set, which is the reverse of the
        // selection-option action.
        model.updateCurrentResult(action, null, getUserContext());

        model.setRequesterType(1);
        SearchUIStateRequest searchUIStateRequest = new SearchUIStateRequest();
        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(searchUIStateRequest, updateSearchModelRequest);
        return SearchUpdateStateHelper.getCurrentSearchUIState("-1", action, updateSearchModelRequest.isOngoingAction(), model, searchUIStateRequest);
    }

    public void setStartTimestamp(String startTimestamp) {
        this.startTimestamp = startTimestamp;
    }

    public void setEndTimestamp(String endTimestamp) {
        this.endTimestamp = endTimestamp;
    }

    public void setParent(Boolean parent) {
        isParent = parent;
    }
}
