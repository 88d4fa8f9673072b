/*
 * Returns the user's search history from a SearchHandler. A handler can be injected through
 * setHandler. Otherwise one is created on first execution, bound to the request and given its
 * model. No audit message is produced.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.SearchHistory;

public class SearchHistoryBEExecuter extends BEExecuter {

    private HttpServletRequest request;
    private SearchHandler handler;

    public SearchHistoryBEExecuter(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    public void setHandler(SearchHandler handler) {
        this.handler = handler;
    }

    @Override
    protected Object executeProcess() throws Exception {

        // An injected handler is used as is, without setting the request or model here. A created
        // one is kept in the field and reused on later runs.
        if (handler == null) {
            handler = new SearchHandler();
            handler.setRequest(request);
            handler.setModel();
        }

        SearchHistory searchHistory = handler.getSearchHistory();
        return searchHistory;

    }
}
