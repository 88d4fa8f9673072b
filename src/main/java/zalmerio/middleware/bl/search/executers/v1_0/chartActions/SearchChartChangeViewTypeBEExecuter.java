/*
 * Switches the chart's view type in the search model and returns the UI state for the
 * "changeViewType" action. A request without a view type is rejected by isValid. After the model
 * is updated, the helper fills the change flags, the chart is marked for redraw, and those flags
 * are copied into the UI state request from which the returned state is built.
 */
package zalmerio.middleware.bl.search.executers.v1_0.chartActions;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.context.SearchUIChartComponentContext;
import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.helper.UpdateSearchModelRequestHelper;
import zalmerio.eye.search.ui.helper.pojos.UpdateSearchModelRequest;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchChartChangeViewTypeBEExecuter extends SearchChartActionBEExecuter {

    protected String chartViewType;

    public SearchChartChangeViewTypeBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    public String getAction() {
        return "changeViewType";
    }

    @Override
    protected boolean isValid() {
        // Only a null view type is rejected. Any string, including an empty one, is passed to the
        // model unchecked.
        return this.chartViewType != null;
    }

    @Override
    protected SearchUIState updateModelWithAction(SearchModel model) {

        UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        SearchUIStateRequest searchUIStateRequest = new SearchUIStateRequest();

        // The new view type is stored before the helper flags and the state are built, so both
        // reflect it.
        model.setViewType(this.chartViewType);
        UpdateSearchModelRequestHelper.handleChangeViewType(updateSearchModelRequest);
        model.setRequesterType(1);
        SearchUIChartComponentContext uiChartContext = model.getContext().getUIChartContext();
        // The redraw flag is set on the model's chart context and is not carried in
        // updateSearchModelRequest.
        uiChartContext.setNeedToRedrawChart(true);

        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(searchUIStateRequest, updateSearchModelRequest);
        // No updateCurrentResult call is made here, and null is passed as the first argument,
        // unlike the edit and zoom actions, which pass "-1".
        return SearchUpdateStateHelper.getCurrentSearchUIState(null, action, updateSearchModelRequest.isOngoingAction(), model, searchUIStateRequest);
    }

    public void setChartViewType(String chartViewType) {
        this.chartViewType = chartViewType;
    }
}
