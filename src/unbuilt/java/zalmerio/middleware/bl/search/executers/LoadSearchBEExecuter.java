/*
 * Loads a search into the request's search model, either from a saved search id or from
 * LoadSearchParams. executeProcess builds a SearchModelRequest and gets the model for
 * searchModelId. It then stops the search of any different model held in the session or registered
 * in the request under that id, registers the new model, and rebuilds the session autocomplete
 * cache with search history.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import zalmerio.eye.search.AutoCompleteCacheRequest;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelHelper;
import zalmerio.eye.search.savedsearch.SavedSearchManager;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchModelRequest;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.LoadSearchParams;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class LoadSearchBEExecuter extends BEExecuter {
    private HttpServletRequest request;
    private String savedSearchId;
    private String searchModelId;
    private LoadSearchParams params;

    public LoadSearchBEExecuter(HttpServletRequest request, String searchId, String searchModelId) {
        this.request = request;
        this.savedSearchId = searchId;
        this.searchModelId = searchModelId;
        this.params = null;
    }

    /**
     * Here savedSearchId stays null, so the params path is taken; searchModelId comes from the
     * config's search id and stays null if params, config or id is missing.
     */
    public LoadSearchBEExecuter(HttpServletRequest request, LoadSearchParams params) {
        this.request = request;
        this.params = params;

        this.savedSearchId = null;

        if (params != null) {
            SearchConfigWrapper config = params.getConfig();
            if (config != null) {
                String searchId = config.getSearchId();
                if (searchId != null) {
                    this.searchModelId = searchId;
                }
            }
        }
    }

    @Override
    protected Object executeProcess() throws Exception {
        UserContext userContext = UserEnvironment.getUserContext(request);
        SearchModelRequest searchModelRequest;

        //If there is no saved search data -> create a new search model request with query given
        //Else -> get the actual query from the saved search.
        if (this.savedSearchId == null) {
            searchModelRequest = SearchModelHelper.createSearchModelRequest(request, userContext, this.params);
        } else {
            SavedSearch savedSearch = SavedSearchManager.getInstance().getSavedSearchById(getUserContext(), savedSearchId);
            // A missing saved search is logged with a stack trace, and the request is then built
            // from the id string itself in place of the name.
            if (savedSearch != null) {
                searchModelRequest = SearchModelHelper.createSearchModelRequest(request, userContext, savedSearch.getName());
            } else {
                log.error("Can't redirect to view saved search because the name is null", new Throwable());
                searchModelRequest = SearchModelHelper.createSearchModelRequest(request, userContext, this.savedSearchId);
            }
        }

        searchModelRequest.setUseSavedSearchDisplayQuery(true);

        SearchModel model = SearchModelHelper.getSearchModel(searchModelRequest, this.searchModelId);

        // false tells the caller no model was found; nothing in the session or request changes in
        // that case.
        if (model == null) {
            return false;
        }

        HttpSession session = request.getSession();
        // Both the session model and the one registered for searchModelId are checked because they
        // can be different objects; one that is the same object as the new model is left running.
        SearchModel currentModel = (SearchModel) session.getAttribute(SearchHandler.SEARCH_MODEL);
        if (currentModel != null && model != currentModel) {
            currentModel.stopCurrentSearch(true);  //stop previous search query
        }

        currentModel = MultiSearchModelHelper.getSearchModelFromRequest(request, searchModelId);
        if (currentModel != null && model != currentModel) {
            currentModel.stopCurrentSearch(true);  //stop previous search query
        }

        MultiSearchModelHelper.updateModelInRequest(request, model, searchModelId);

        // The cache is created for the session with search history included, after the new model
        // is in place.
        AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
        autoCompleteCacheRequest.setUserContext(userContext);
        autoCompleteCacheRequest.setIncludeSearchHistory(true);
        SearchViewHelper.createAutoCompleteCache(session, autoCompleteCacheRequest);

        return true;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return BEExecuter.NO_AUDIT;
    }
}
