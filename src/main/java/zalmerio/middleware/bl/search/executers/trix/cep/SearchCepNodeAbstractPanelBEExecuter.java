package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.search.executers.enums.State;
import zalmerio.middleware.bl.search.executers.v1_0.SearchPanelBEExecuter;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;

/**
 * Base of the panels that show one complex event node. The node's UI data model is filled in the
 * background, so the panel is done once that model is completed or the search no longer runs.
 */
public abstract class SearchCepNodeAbstractPanelBEExecuter extends SearchPanelBEExecuter {

    public SearchCepNodeAbstractPanelBEExecuter(HttpServletRequest request, CommonSearchParams params, String stateKey, String modelKey) {
        super(request, params, stateKey, modelKey);
    }

    @Override
    public State getModelStatus() {
        UIDataModel uiDataModel = getUIDataModel();
        if (uiDataModel != null && uiDataModel.isCompleted()) {
            return State.DONE;
        }
        if (this.handler.isModelDataRunning()) {
            return State.RUNNING;
        }
        return State.DONE;
    }
}
