/*
 * Panel executer for meta requests. It keeps the GetMetaParams and reports model status as RUNNING
 * or DONE, from whether the handler's search model is still running.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.middleware.bl.search.executers.trix.enums.State;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchMetaBEExecuter extends SearchPanelBEExecuter {

    /**
     * This field is typed as GetMetaParams so subclasses can read meta-specific params without
     * casting.
     */
    protected GetMetaParams params;

    public SearchMetaBEExecuter(HttpServletRequest request, GetMetaParams params, String stateKey, String modelKey) {
        super(request, params, stateKey, modelKey);
        this.params = params;
    }


    public SearchMetaBEExecuter(HttpServletRequest request, GetMetaParams params) {
      // This constructor sets no state or model key, so the inherited getUIState and
      // getUIDataModel return null unless the keys are set later. When params is null, the parent
      // receives a null config.
      super(request, params == null ? null : params.getConfig());
        this.params = params;
    }

    @Override
    public State getModelStatus() {
        boolean modelRunning = handler.isModelRunning();
        if (modelRunning) {
            return State.RUNNING;
        }
        return State.DONE;
    }


}
