/*
 * Serves the search-sources panel, using "search-sources" as both the state key and the model key.
 * Each request reads the status first, then builds the view from the sources the handler puts into
 * a new UISearchModel.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.helper.SearchUpdateStateHelper;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.eye.search.ui.state.SearchUIPlusState;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.UISearchModel;

public class SearchSourcesBEExecuter extends SearchMetaBEExecuter {

    public SearchSourcesBEExecuter(HttpServletRequest request, GetMetaParams metaParams) {
        super(request, metaParams, "search-sources", "search-sources");
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // As in the top-summary executer, the status is read before the panel update.
        return executeSearchProcessWithState();
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        SearchModel model = this.handler.getModel();
        // The uiDataModel argument is not used; the view is built from a plus state derived from
        // the model's plus model with fixed flags.
        SearchUIPlusState searchUIPlusState = SearchUpdateStateHelper.getSearchUIPlusState(model.getSearchPlusModel(), false, true, false, false);
        UISearchModel uiSearchModel = new UISearchModel();
        this.handler.getSearchSources(searchUIPlusState, uiSearchModel);


        // Only the sources list is sent, not the whole UISearchModel.
        return new DataView<>(uiSearchModel.getSources());
    }

}
