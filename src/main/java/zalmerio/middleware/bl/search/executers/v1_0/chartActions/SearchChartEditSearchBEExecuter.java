/*
 * Adds a selected analytics-layer query to the search model from the source fields and query type
 * set through the setters. It then applies the common edit-search flags and recomputes the current
 * result for "editSearch" with the given action type. It returns the resulting UI state, and
 * afterwards it refreshes the model's fancy search term.
 */
package zalmerio.middleware.bl.search.executers.v1_0.chartActions;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.SearchUIStateRequest;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.helper.UpdateSearchModelRequestHelper;
import zalmerio.eye.search.ui.helper.pojos.UpdateSearchModelRequest;
import zalmerio.eye.search.ui.model.plus.query.SearchPlusAnalyticsLayerQueryModelRequest;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchChartEditSearchBEExecuter extends SearchChartActionBEExecuter {

    protected String actionType;

    protected Integer queryType;

    protected String sourceKey;

    protected String sourceKeyType;

    protected String sourceName;

    protected String sourceSource;

    protected String type;

    public SearchChartEditSearchBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        super(request, config);
    }

    @Override
    public String getAction() {
        return "editSearch";
    }

    @Override
    protected boolean isValid() {
        // Four string fields must be non-null and non-empty, and queryType must be non-null. For
        // example, sourceKey "" fails the check. The type and actionType fields are not checked
        // and may reach the model as null.
        return this.sourceKey!= null && this.sourceKey.length()>0
                && this.queryType != null
                && this.sourceName!= null && this.sourceName.length()>0
                && this.sourceSource!= null && this.sourceSource.length()>0
                && this.sourceKeyType!= null && this.sourceKeyType.length()>0;
    }

    @Override
    protected SearchUIState updateModelWithAction(SearchModel model) {
        UpdateSearchModelRequest updateSearchModelRequest = new UpdateSearchModelRequest();
        // The request carries the type field as its source type, so the setter name and the
        // request property differ.
        SearchPlusAnalyticsLayerQueryModelRequest analyticsLayerQueryModelRequest = new SearchPlusAnalyticsLayerQueryModelRequest();
        analyticsLayerQueryModelRequest.setSourceType(this.type);
        analyticsLayerQueryModelRequest.setQueryType(this.queryType);
        analyticsLayerQueryModelRequest.setSourceKey(this.sourceKey);
        analyticsLayerQueryModelRequest.setSourceName(this.sourceName);
        analyticsLayerQueryModelRequest.setSourceSource(this.sourceSource);
        analyticsLayerQueryModelRequest.setSourceKeyType(this.sourceKeyType);
        // The query model is added before the result update below, so updateCurrentResult already
        // includes it.
        model.addSelectedQueryModel(analyticsLayerQueryModelRequest);

        UpdateSearchModelRequestHelper.handleEditSearchCommonPart(updateSearchModelRequest);
        model.setRequesterType(1);
        // Unlike the other chart actions, this passes the caller-supplied actionType, which may be
        // null, alongside the action name.
        model.updateCurrentResult(action, actionType, getUserContext());
        SearchUIStateRequest searchUIStateRequest = new SearchUIStateRequest();
        UpdateSearchModelRequestHelper.updateUiRequestWithFlags(searchUIStateRequest, updateSearchModelRequest);
        // The state is built from the model after the result update. "-1" is passed as the first
        // argument.
        SearchUIState currentSearchUIState = SearchUpdateStateHelper.getCurrentSearchUIState("-1", action,updateSearchModelRequest.isOngoingAction(), model, searchUIStateRequest);
        // The fancy term is rebuilt from the model's current search term, in "search" mode, after
        // the UI state has already been built.
        model.setFancySearchTerm(SearchViewHelper.convertSearchTermToFancy(model.getSearchTerm(), model, "search"));
        return currentSearchUIState;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setQueryType(Integer queryType) {
        this.queryType = queryType;
    }

    public void setSourceKey(String sourceKey) {
        this.sourceKey = sourceKey;
    }

    public void setSourceKeyType(String sourceKeyType) {
        this.sourceKeyType = sourceKeyType;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setSourceSource(String sourceSource) {
        this.sourceSource = sourceSource;
    }

    public void setType(String type) {
        this.type = type;
    }
}
