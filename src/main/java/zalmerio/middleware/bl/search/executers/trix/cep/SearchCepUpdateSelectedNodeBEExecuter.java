/*
 * Toggles the CEP selected-node filter kept in the shared search context. When the incoming type
 * and value equal the stored node, the filter is removed. Otherwise a new node context is stored
 * under the same key, replacing any earlier one. The call always answers with a fixed "OK"
 * DataView, and the updated context is what later searches read.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.cep.SearchUIInputSelectedCEPNodeContext;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.search.executers.v1_0.SearchFilterBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;
import zalmerio.middleware.rest.resources.search.trix.SelectedNodeInput;

public class SearchCepUpdateSelectedNodeBEExecuter extends SearchFilterBEExecuter {

    /**
     * Holds the node's type and value as sent by the client; the constructor sets it and execution
     * only reads it.
     */
    protected SelectedNodeInput selectedNodeInput;

    public SearchCepUpdateSelectedNodeBEExecuter(HttpServletRequest request, SearchConfigWrapper config, SelectedNodeInput selectedNodeInput) {
        // No generic input is passed to the parent, so this executer works only from the selected
        // node.
        super(request, config, null);

        this.selectedNodeInput = selectedNodeInput;
    }

    @Override
    protected Object innerExecuteSearchProcess() throws Exception {
        SearchContext searchContext = handler.getModel().getContext();

        // selecting the already selected node toggles the selection off
        SearchUIInputSelectedCEPNodeContext selectedNodeUIContext = (SearchUIInputSelectedCEPNodeContext) searchContext.getComponentContext(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT);
        // Both the type and the value must match. For example, a stored node ("host", "a") with
        // input ("host", "a") is removed, while input ("host", "b") replaces it.
        if (selectedNodeUIContext != null && selectedNodeUIContext.getType().equals(selectedNodeInput.getType())
                && selectedNodeUIContext.getValue().equals(selectedNodeInput.getValue())) {
            searchContext.removeComponentContext(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT);
        } else {
            selectedNodeUIContext = new SearchUIInputSelectedCEPNodeContext(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT, selectedNodeInput.getValue(), selectedNodeInput.getType());
            // Adding under the fixed key replaces whatever node was stored there before.
            searchContext.addComponentContext(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT, selectedNodeUIContext);
        }

        return new DataView<>("OK");
    }
}
