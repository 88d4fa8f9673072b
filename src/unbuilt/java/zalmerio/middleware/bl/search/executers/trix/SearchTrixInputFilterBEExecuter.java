/*
 * Serves the multi-select input-filter model as a plain data view. The constructor passes the
 * parent an empty key and the key "trix-multi-select-filters". createView wraps the incoming UI
 * data model in a DataView, and uses an empty CEPMetaInputFiltersDataModel when it receives null.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPMetaInputFiltersDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.SearchMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchTrixInputFilterBEExecuter extends SearchMetaBEExecuter {

    public SearchTrixInputFilterBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params, "", "trix-multi-select-filters");
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        if (uiDataModel == null) {
            uiDataModel = new CEPMetaInputFiltersDataModel();
        }
        // A non-null model of another UIDataModel subtype makes this cast throw
        // ClassCastException.
        return createViewFromInputFilterModel((CEPMetaInputFiltersDataModel)uiDataModel);
    }

    /**
     * Subclasses can override this to build a different view from the same input-filter model.
     */
    protected ZalmerioView createViewFromInputFilterModel(CEPMetaInputFiltersDataModel uiDataModel) {
        return new DataView<>(uiDataModel);
    }
}
