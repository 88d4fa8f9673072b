/*
 * Loads the search model for a monitor's results and puts it into the caller's HTTP session for
 * the search view. The handler returns the model for monitorId and searchId. If a model comes back
 * and a request was set, the session's current SearchModel passes on its search type and has its
 * running search stopped. MultiSearchModelHelper then puts the new model into the request, and an
 * auto-complete cache with search history is built for the session. The method always returns
 * null; with no model or no request, nothing is changed.
 */
package zalmerio.middleware.bl.manager.administration.Monitors.executers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import zalmerio.eye.search.AutoCompleteCacheRequest;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.manager.administration.Monitors.MonitorsHandler;

public class MonitorViewResultsBEExecuter extends BEExecuter {
    private String monitorId;
    private MonitorsHandler handler = new MonitorsHandler();
    /**
     * Must be set through setRequest for the session to be updated; without it the call only
     * fetches the model.
     */
    protected HttpServletRequest request;
    private String searchId;

    @Override
    protected Object executeProcess() throws Exception {

        SearchModel model = this.handler.getViewResultsSearchModel(getUserContext(), monitorId, searchId);
        if (model != null && request != null) {
            HttpSession session = request.getSession();
            SearchModel currentModel = (SearchModel) session.getAttribute("SearchModel");
            // keep the search type of the model in the session and stop its running search
            if (currentModel != null && model != currentModel) {
                model.setSearchType(currentModel.getSearchType());
                currentModel.stopCurrentSearch(true);
            }
            // The model is placed with the same searchId it was fetched with.
            MultiSearchModelHelper.updateModelInRequest(request, model, searchId);
            // The session's auto-complete cache is rebuilt with the current user context and with
            // search history included.
            AutoCompleteCacheRequest autoCompleteCacheRequest = new AutoCompleteCacheRequest();
            autoCompleteCacheRequest.setUserContext(getUserContext());
            autoCompleteCacheRequest.setIncludeSearchHistory(true);
            SearchViewHelper.createAutoCompleteCache(session, autoCompleteCacheRequest);
        }
        return null;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    /**
     * @return the request
     */
    public HttpServletRequest getRequest() {
        return request;
    }

    /**
     * @param request the request to set
     */
    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public String getSearchId() {
        return searchId;
    }
}
