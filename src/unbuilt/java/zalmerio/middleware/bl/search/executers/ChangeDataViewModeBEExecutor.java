/*
 * Applies a view-state change from UpdateViewParams to the current search through a SearchHandler
 * built for the request and the params' config.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.search.SearchHandler;
import zalmerio.middleware.bl.search.pojo.searchpanels.UpdateViewParams;

public class ChangeDataViewModeBEExecutor extends BEExecuter {
    private HttpServletRequest request;
    private UpdateViewParams updateViewParams;

    public ChangeDataViewModeBEExecutor(HttpServletRequest request, UpdateViewParams updateViewParams) {
        this.request = request;
        this.updateViewParams = updateViewParams;
    }

    @Override
    public AuditMessage getAuditMessage() {
        return BEExecuter.NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        // A new handler is built on each call, with request and config set before setModel; true
        // is returned whenever updateViewState completes without throwing.
        SearchHandler handler = new SearchHandler();
        handler.setRequest(request);
        handler.setConfig(updateViewParams.getConfig());
        handler.setModel();
        handler.updateViewState(updateViewParams);
        return true;
    }
}
