/*
 * Serves the summary model as a plain data view. The constructors pass the parent the key
 * "trix-summary" and CEPModelSummaryUpdater's summary model key. createView wraps whatever UI data
 * model arrives in a DataView, and uses an empty CEPSummaryUIDataModel when it receives null.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.ui.cep.CEPModelSummaryUpdater;
import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.eye.search.ui.model.data.UIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.executers.SearchMetaBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchTrixSummaryBEExecuter extends SearchMetaBEExecuter {

    public SearchTrixSummaryBEExecuter(HttpServletRequest request) {
        // Delegates with null meta params for callers that only have the servlet request.
        this(request, null);
    }
    public SearchTrixSummaryBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params, "trix-summary", CEPModelSummaryUpdater.TRIX_SUMMARY_MODEL_KEY);
    }

    @Override
    protected ZalmerioView createView(UIDataModel uiDataModel) {
        if (uiDataModel == null) {
            uiDataModel = new CEPSummaryUIDataModel();
        }
        // A non-null model of another UIDataModel subtype makes this cast throw
        // ClassCastException.
        return createViewFromSummaryModel((CEPSummaryUIDataModel)uiDataModel);
    }

    /**
     * Subclasses can override this to build a richer view from the same summary model.
     */
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {
        return new DataView<>(uiDataModel);
    }
}
