/*
 * Event search executer that, before the inherited model update runs, copies the source index and
 * source row id of the complex event stored in the search context into the transaction-event
 * parameters. updateUISearchModel does the override first and then delegates to the parent, so the
 * parent works with the adjusted parameters. The stored context is written by SearchCepBEExecuter
 * when a complex event is opened.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.context.SearchUIInputContext;
import zalmerio.eye.search.context.cep.SelectedCEP;
import zalmerio.middleware.bl.search.executers.v1_0.SearchEventsBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetDataParams;
import zalmerio.middleware.bl.search.pojo.GetTransactionEventsParams;
import zalmerio.middleware.bl.search.pojo.searchpanels.SearchPanelResult;

public class SearchCEPEventsBEExecuter extends SearchEventsBEExecuter {

    public SearchCEPEventsBEExecuter(HttpServletRequest request, GetDataParams getDataParams) {
        super(request, getDataParams);
    }

    @Override
    protected void updateUISearchModel(SearchPanelResult res) {
        // This must run before super.updateUISearchModel so that the parent reads the selected
        // complex event's source instead of the values the request carried.
        overrideTransactionEventsParamsWithContext(getDataParams.getTransactionEventsParams());
        super.updateUISearchModel(res);
    }

    /**
     * The parameters are left unchanged if any link is missing: no handler, no parameters, no
     * model, no stored selected-CEP context, no selection, or a selection without a source row id.
     */
    public void overrideTransactionEventsParamsWithContext(GetTransactionEventsParams transactionEventsParams){
        if(handler == null || transactionEventsParams == null){
            return;
        }
        SearchModel model = handler.getModel();
        if(model ==null){
            return;
        }
        // The cast is unchecked, so a stored context holding some other value type fails only at
        // the SelectedCEP assignment below, with a ClassCastException.
        zalmerio.eye.search.context.SearchUIInputContext<SelectedCEP> selectedCEPSearchUIInputContext = (zalmerio.eye.search.context.SearchUIInputContext<SelectedCEP>)model.getContext().getComponentContext(SearchConstants.CEP_SELECTED_CEP_FILTER_CONTEXT);
        if(selectedCEPSearchUIInputContext == null){
            return;
        }
        SelectedCEP selectedCEP = selectedCEPSearchUIInputContext.getValue();
        if(selectedCEP == null || selectedCEP.getSourceRowId() == null){
            return;
        }
        transactionEventsParams.setSourceIndex(selectedCEP.getSourceIndex());
        transactionEventsParams.setSourceRowId(selectedCEP.getSourceRowId());


    }


}
