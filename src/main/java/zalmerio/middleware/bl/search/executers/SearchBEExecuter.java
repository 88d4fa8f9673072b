/*
 * Base for executers that work on a search model through a SearchHandler. executeProcess makes
 * sure a handler exists, runs the subclass's executeSearchProcess, and clears the handler
 * afterwards only if this call created it. A handler passed in through setHandler is reused and
 * kept across calls. getSearchContext gives subclasses the model's context, or throws when there
 * is no handler or model.
 */
package zalmerio.middleware.bl.search.executers;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchContext;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchBEExecuter extends BEExecuter {
    // parameters
    protected static ObjectMapper objectMapper = new ObjectMapper();

    protected HttpServletRequest request;
    protected SearchConfigWrapper config;

    // used members
    protected SearchHandler handler = null;

    public SearchBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        this.request = request;
        this.config = config;
    }

    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    };

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }

    protected Object executeProcess() throws Exception {
        // Recorded before the handler is created, so the finally block clears only a handler made
        // by this call and never one injected through setHandler.
        boolean handlerCreated = handler == null;
        if (handler == null) {
            // The new handler is given the request and the config, then its model is set, before
            // executeSearchProcess reads it.
            handler = new SearchHandler();
            handler.setRequest(request);
            handler.setConfig(getConfig());
            handler.setModel();
        }

        try {
            return executeSearchProcess();
        } finally {
            // Runs even when executeSearchProcess throws, so an internally created handler never
            // outlives a single run.
            if (handlerCreated) {
                handler = null;
            }
        }
    }

    protected abstract Object executeSearchProcess() throws Exception;

    public void setHandler(SearchHandler handler) {
        this.handler = handler;
    }

    protected SearchContext getSearchContext() throws Exception {
        SearchContext result;
        // Throws rather than returning null, so subclasses can use the result without checking for
        // a missing model.
        if (handler == null || handler.getModel() == null) {
            // model does not exists
            throw new Exception(getModelNotExistsError());
        }
        result = handler.getModel().getContext();
        return result;
    }

    protected String getModelNotExistsError() {
        // Worked example: search id "abc" gives "Unable to find model for searchIdabc", and a null
        // config gives "...searchIdN/A".
        return "Unable to find model for searchId" + (config == null ? "N/A" : config.getSearchId());
    }
}
