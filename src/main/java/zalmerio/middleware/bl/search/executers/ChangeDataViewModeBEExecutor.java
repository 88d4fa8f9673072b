/*
 * Switches the data view mode of the current search. A fresh SearchHandler is bound to the request
 * and the config from the parameters, loads its search model, and then applies the requested mode.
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
        return NO_AUDIT;
    }

    @Override
    protected Object executeProcess() throws Exception {
        SearchHandler handler = new SearchHandler();
        handler.setRequest(request);
        handler.setConfig(updateViewParams.getConfig());
        // setModel takes no arguments, so the request and config must be set before it.
        handler.setModel();
        handler.setDataViewMode(updateViewParams);

        // Success is always reported as true; any failure reaches the caller as an exception.
        return true;
    }
}
