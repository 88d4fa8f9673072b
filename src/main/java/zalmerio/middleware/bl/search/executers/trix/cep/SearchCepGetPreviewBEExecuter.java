package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import zalmerio.eye.search.ui.cep.CEPDetailedUIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.search.pojo.CommonSearchParams;

/**
 * The preview panel of a complex event node: the details panel, built only for the complex event
 * that is loaded in the drill down under the requested cep id.
 */
public class SearchCepGetPreviewBEExecuter extends SearchCepGetDetailsBEExecuter {

    protected String cepId;

    public SearchCepGetPreviewBEExecuter(HttpServletRequest request, CommonSearchParams params) {
        super(request, params);
    }

    public void setCepId(String cepId) {
        this.cepId = cepId;
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // The details model is filled in the background, so the state goes back with the panel.
        return executeSearchProcessWithState();
    }

    @Override
    protected DataView<Map<String, Object>> createView(UIDataModel uiDataModel) {
        CEPDetailedUIDataModel model = (CEPDetailedUIDataModel) uiDataModel;
        if (model != null && cepId != null && !cepId.equals(model.getCepNodeId())) {
            return new DataView<>(Map.of("message", "complex event " + cepId + " is not loaded"));
        }
        return super.createView(uiDataModel);
    }
}
