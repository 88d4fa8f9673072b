/*
 * Search-panel executer built from GetDataParams, whose model status is RUNNING while the handler
 * reports a running model and DONE otherwise.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.search.executers.trix.enums.State;
import zalmerio.middleware.bl.search.pojo.GetDataParams;

public class SearchDataBEExecuter extends SearchPanelBEExecuter {
    protected GetDataParams getDataParams;

    public SearchDataBEExecuter(HttpServletRequest request, GetDataParams params) {
        // Null params give the superclass a null config instead of failing.
        super(request, (params == null ? null : params.getConfig()));

        getDataParams = params;
    }

    @Override
    public State getModelStatus() {
        // Reads handler directly, so a handler must be in place when this is called.
        boolean modelRunning = handler.isModelRunning();
        if (modelRunning) {
            return State.RUNNING;
        }

        return State.DONE;
    }
}
