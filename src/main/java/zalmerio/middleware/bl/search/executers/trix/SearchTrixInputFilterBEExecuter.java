/*
 * Serves the "trix-multi-select-filters" meta model as a plain data view. createView swaps a null
 * model for an empty CEPMetaInputFiltersDataModel, so a view is produced even before any model
 * exists. It then calls createViewFromInputFilterModel, which subclasses can override to shape the
 * view differently.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPMetaInputFiltersDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.v1_0.SearchMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchTrixInputFilterBEExecuter extends SearchMetaBEExecuter {

    public SearchTrixInputFilterBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request,params,"", "trix-multi-select-filters");
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        if (uiDataModel == null){
            uiDataModel = new CEPMetaInputFiltersDataModel();
        }
        // The cast holds only if the model stored under this key is a
        // CEPMetaInputFiltersDataModel; any other type throws ClassCastException.
        return createViewFromInputFilterModel((CEPMetaInputFiltersDataModel)uiDataModel);
    }

    protected ZalmerioView createViewFromInputFilterModel(CEPMetaInputFiltersDataModel uiDataModel) {
        return new DataView<>(uiDataModel);
    }
}
