/*
 * Switches one chart option on or off in the search model from the optionKey and isSelected values
 * set through the setters. Turning the "simpleSearchLayer;Filter" option on or off also switches
 * the knowledge option off and sets dashboard analysis to match. The method then handles the view
 * group type, recomputes the current result for this action and returns the resulting UI state.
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

public class SearchChartChangeSelectionOptionBEExecuter extends SearchChartActionBEExecuter {

    protected String optionKey;

    protected Boolean isSelected;

    public SearchChartChangeSelectionOptionBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    public String getAction() {
        return "changeOptionSelection";
    }

    @Override
    protected boolean isValid() {
        // Both setters must have been called with non-null values. Otherwise the base run returns
        // false before the model is touched.
        return optionKey != null && isSelected != null;
    }


    @Override
    protected SearchUIState updateModelWithAction(SearchModel model){
         UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        SearchUIChartComponentContext uiChartContext = model.getContext().getUIChartContext();
        // The chart is flagged for redraw before the option changes, whatever option is toggled.
        uiChartContext.setNeedToRedrawChart(true);
        model.setOptionSelection(optionKey, isSelected);
        // Only this exact key triggers the extra steps. For example, selecting
        // "simpleSearchLayer;Filter" with true sets the knowledge option to false and sets
        // dashboard analysis active to true. Deselecting it sets both to false.
        if (optionKey.equals("simpleSearchLayer;Filter")) {
            model.setOptionSelection("simpleSearchLayer;knowledge", false);
            model.setDashboardAnalysisActive(isSelected);
            // This flag is set before handleOngoingAction runs, so the helper sees the dashboard
            // view-state update request.
            updateSearchModelRequest.setNeedToUpdateDashboardAnalysisActiveViewState(true);
            UpdateSearchModelRequestHelper.handleOngoingAction(updateSearchModelRequest);
        }
        UpdateSearchModelRequestHelper.handleChangeViewGroupType(updateSearchModelRequest);
        model.setRequesterType(1);
        // No action type is passed, so the result is updated only for the "changeOptionSelection"
        // action.
        model.updateCurrentResult(action, null, getUserContext());
        SearchUIStateRequest searchUIStateRequest = new SearchUIStateRequest();
        // The flags gathered in updateSearchModelRequest are copied into the UI request before the
        // state is built from it.
        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(searchUIStateRequest, updateSearchModelRequest);
        return SearchUpdateStateHelper.getCurrentSearchUIState(null, action, updateSearchModelRequest.isOngoingAction(), model, searchUIStateRequest);
    }

    public void setOptionKey(String optionKey) {
        this.optionKey = optionKey;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
