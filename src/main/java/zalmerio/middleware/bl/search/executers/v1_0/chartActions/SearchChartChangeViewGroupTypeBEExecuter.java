/*
 * Applies a new view group type to the search model and returns the UI state built for the
 * "changeViewGroupType" action. The request is rejected when no view group type was set. The flags
 * produced by the view-group helper are copied into the UI state request, and the current state is
 * read with a null first argument.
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

public class SearchChartChangeViewGroupTypeBEExecuter extends SearchChartActionBEExecuter {

    protected String viewGroupType;

    public SearchChartChangeViewGroupTypeBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    public String getAction() {
        return "changeViewGroupType";
    }

    @Override
    protected boolean isValid() {
        // Only null is rejected, so an empty string is still passed to the model.
        return this.viewGroupType != null;
    }

    @Override
    protected SearchUIState updateModelWithAction(SearchModel model) {


         UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        SearchUIStateRequest searchUIStateRequest = new SearchUIStateRequest();

          // The model is changed first, so that handleChangeViewGroupType and the state built
          // below work from the new grouping.
          model.setViewGroupType(this.viewGroupType);
          UpdateSearchModelRequestHelper.handleChangeViewGroupType(updateSearchModelRequest);
          model.setRequesterType(1);

        // This method makes no updateCurrentResult call. The returned state is built from the
        // model as it stands after setViewGroupType.
        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(searchUIStateRequest, updateSearchModelRequest);
        return SearchUpdateStateHelper.getCurrentSearchUIState(null, action, updateSearchModelRequest.isOngoingAction(), model, searchUIStateRequest);
    }

    public void setViewGroupType(String viewGroupType) {
        this.viewGroupType = viewGroupType;
    }
}
