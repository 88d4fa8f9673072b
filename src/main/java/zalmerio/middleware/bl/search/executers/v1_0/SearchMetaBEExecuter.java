/*
 * Gives metadata panels a status rule and keeps the GetMetaParams they were built with. A
 * completed UI data model means DONE. Otherwise the status recorded by preModelStatus before a
 * standalone update is used. Otherwise the handler's running flag decides between RUNNING and
 * DONE.
 */
package zalmerio.middleware.bl.search.executers.v1_0;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchMetaBEExecuter extends SearchPanelBEExecuter {
    protected GetMetaParams getMetaParams;

    public SearchMetaBEExecuter(HttpServletRequest request, GetMetaParams metaParams, String stateKey, String modelKey) {
        super(request, metaParams, stateKey, modelKey);
        this.getMetaParams = metaParams;
    }

    public SearchMetaBEExecuter(HttpServletRequest request, GetMetaParams metaParams) {
        // This constructor leaves the state and model keys null, so getUIDataModel returns null
        // and isModelCompleted is false unless the keys are set later.
        super(request, (metaParams == null) ? null : metaParams.getConfig());
        this.getMetaParams = metaParams;
    }

    @Override
    public State getModelStatus() {
        // A completed data model wins even over a recorded pre-status.
        if (isModelCompleted()) {
            return State.DONE;
        }

        if (this.getPreStatus() != null) {
            return this.getPreStatus();
        }

        boolean modelRunning = this.handler.isModelDataRunning();
        // if the search is not running it is treated as done
        if (modelRunning) {
            return State.RUNNING;
        }
        return State.DONE;
    }

    protected boolean isModelCompleted() {
        UIDataModel uiDataModel = getUIDataModel();
        // A missing data model counts as not completed.
        if (uiDataModel != null && uiDataModel.isCompleted()) {
            return true;
        }
        return false;
    }
}
