/*
 * Recomputes the whole search UI model for a request. It drives one SearchHandler through a fixed
 * sequence: the handler takes the request and config, derives the UI response, UI state and plus
 * state from the params, loads the model, then fills the top panels, left panels and context into
 * one UISearchModel. If the handler flags the query as an error, only the error and search state
 * are returned.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.state.SearchUIPlusState;
import zalmerio.eye.search.ui.state.SearchUIState;
import zalmerio.eye.search.ui.state.SearchViewUIResponse;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.SearchErrorState;
import zalmerio.middleware.bl.search.pojo.SearchParams;
import zalmerio.middleware.bl.search.pojo.SearchState;
import zalmerio.middleware.bl.search.pojo.UISearchModel;

public class SearchGetUpdatedDataBEExecuter extends BEExecuter {

    private HttpServletRequest request;
    private SearchParams params;
    public SearchGetUpdatedDataBEExecuter(HttpServletRequest request, SearchParams params) {
        this.request = request;
        this.params = params;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        UISearchModel res = new UISearchModel();
        // The handler is built per call. Request and config must be set before getUiResponse,
        // which reads params through it.
        SearchHandler handler = new SearchHandler();
        handler.setRequest(request);
        handler.setConfig(params.getConfig());
        SearchViewUIResponse uiResponse = handler.getUiResponse(params);
        SearchUIState uiState = handler.getUIState(uiResponse);
        SearchUIPlusState searchUIPlusState = handler.getSearchState(uiState);
        // The model is loaded after the UI and plus states are derived and before any panel is
        // filled.
        handler.setModel();
        handler.getSearchTopPanels(uiResponse, uiState, res);
        handler.getSearchLeftPanels(searchUIPlusState, res);
        handler.getSearchContext(uiResponse, res);
        // isErrorQuery receives res, so it may set the error state that is read back here.
        if (handler.isErrorQuery(uiResponse, res)) {
            SearchErrorState errorState = res.getErrorState();
            SearchState searchState = res.getSearchState();
            // A fresh model drops the panels and context filled above, keeping only the error and
            // search state.
            res = new UISearchModel();
            res.setErrorState(errorState);
            res.setSearchState(searchState);
        }
        return res;
    }
}
