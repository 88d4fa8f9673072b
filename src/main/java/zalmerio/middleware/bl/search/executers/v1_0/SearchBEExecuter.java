/*
 * Base for search executers that run against a SearchHandler. executeProcess creates a handler
 * when none was injected, binds it to the request and config, and loads its model. It then
 * delegates to executeSearchProcess. A handler created here is dropped afterwards, while one
 * injected through setHandler is kept. This lets a parent executer share its handler and model
 * with child executers. Auditing is turned off for all subclasses.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchContext;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchBEExecuter extends BEExecuter {

    /**
     * A single ObjectMapper shared by every instance and subclass.
     */
    protected static ObjectMapper objectMapper = new ObjectMapper();

    protected HttpServletRequest request;
    protected SearchConfigWrapper config;
    protected SearchHandler handler = null;

    public SearchBEExecuter(HttpServletRequest request, SearchConfigWrapper config) {
        this.request = request;
        this.config = config;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }

    public SearchConfigWrapper getConfig() {
        return config;
    }

    public void setConfig(SearchConfigWrapper config) {
        this.config = config;
    }

    @Override
    protected Object executeProcess() throws Exception {

        // Recorded before creation so the finally block knows whether this run owns the handler.
        boolean handlerCreated = this.handler == null;

        if (this.handler == null) {
            this.handler = new SearchHandler();
            this.handler.setRequest(request);
            this.handler.setConfig(getConfig());
            this.handler.setModel();
        }

        try {

            return executeSearchProcess();

        } finally {
            // A self-created handler is cleared even when an exception is thrown, so the next
            // execute builds a fresh one from the current config.
            if (handlerCreated) {
                this.handler = null;
            }
        }
    }

    protected abstract Object executeSearchProcess() throws Exception;

    public void setHandler(SearchHandler handler) {
        this.handler = handler;
    }

    protected SearchContext getSearchContext() throws Exception {
        if (handler != null && handler.getModel() != null) {
            return handler.getModel().getContext();
        }
        // Thrown when no handler or model is available, such as when called outside executeProcess
        // without an injected handler.
        throw new Exception(getModelNotExistsError());
    }

    protected String getModelNotExistsError() {
        // The search id, or N/A when there is no config, is appended to the message.
        return "Unable to find model for searchId" + (config == null ? "N/A" : config.getSearchId());
    }

}
