/*
 * Loads a search model for the current HTTP request and makes it the active one. executeProcess
 * builds a SearchModelRequest from either a saved search id or LoadSearchParams, then fetches the
 * model stored under searchModelId. Any different model found in the session or in the request
 * under that id is stopped, and the new model is written into the request. An auto-complete cache
 * is then built in the session, and the method returns true; it returns false when no model is
 * found. The constructor used decides which request-building path runs.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import zalmerio.eye.search.AutoCompleteCacheRequest;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchModelHelper;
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

    // parameters
    private HttpServletRequest request;
    /**
     * When non-null, executeProcess builds the request from this saved search id; the params
     * constructor always leaves it null.
     */
    private String savedSearchId;
    /**
     * Key used both to fetch the model and to find and replace the model already held in the
     * request.
     */
    private String searchModelId;
    private LoadSearchParams params;

    public LoadSearchBEExecuter(HttpServletRequest request, String searchId, String searchModelId) {
        super();

        this.request = request;
        this.savedSearchId = searchId;
        this.searchModelId = searchModelId;
        this.params = null;
    }

    /**
     * Only searchModelId is taken from the config's search id (without a config, the id under
     * which updateSearchModel keeps a model of no config); savedSearchId stays null, so
     * executeProcess builds the request from params instead.
     */
    public LoadSearchBEExecuter(HttpServletRequest request, LoadSearchParams params) {
        this.request = request;
        this.params = params;
        this.savedSearchId = null;
        // Fallback id, kept whenever params, its config or the config's search id is null; e.g. a
        // config whose search id is "s1" gives searchModelId "s1".
        this.searchModelId = MultiSearchModelHelper.DUMMY_STRING_REPLACE_WITH_ID;
        if (params != null) {
            SearchConfigWrapper config = params.getConfig();
            if (config != null) {
                String searchId = config.getSearchId();
                if (searchId != null) {
                    searchModelId = searchId;
                }
            }
        }
    }

    protected Object executeProcess() throws Exception {

        UserContext userContext = UserEnvironment.getUserContext(request);
        SearchModelRequest searchModelRequest;
        // A null savedSearchId selects the params form of createSearchModelRequest, and a non-null
        // one selects the saved-search form.
        if (savedSearchId == null) {
            searchModelRequest = SearchModelHelper.createSearchModelRequest(request, userContext, params);
        } else {
            searchModelRequest = SearchModelHelper.createSearchModelRequest(request, userContext, savedSearchId);
        }

        SearchModel model = SearchModelHelper.getSearchModel(searchModelRequest, searchModelId);
        if (model != null) {
    
            // getSession() returns the existing session or creates one, so the session lookup
            // below always has a session to read.
            HttpSession session = request.getSession();
    
            // take model from session and make sure it is stopped
            SearchModel currentModel = (SearchModel) session.getAttribute(SearchHandler.SEARCH_MODEL);
            // Compares by identity, so reloading the very same instance does not stop its own
            // search; only a different model instance is stopped.
            if (currentModel != null && model != currentModel) {
                currentModel.stopCurrentSearch(true);
            }
    
            // take model from request and make sure it is stopped
            currentModel = MultiSearchModelHelper.getSearchModelFromRequest(request, searchModelId);
            if (currentModel != null && model != currentModel) {
                currentModel.stopCurrentSearch(true);
            }
    
            // update models
            MultiSearchModelHelper.updateModelInRequest(request, model, searchModelId);
            // create session cache based on user context
            AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
            autoCompleteCacheRequest.setUserContext(userContext);
            autoCompleteCacheRequest.setIncludeSearchHistory(true);
            // Built from the caller's user context with search history included, and stored in the
            // session.
            SearchViewHelper.createAutoCompleteCache(session, autoCompleteCacheRequest);
    
            // Returns a Boolean: true means a model was found and installed, false means none was
            // returned for searchModelId.
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

}
