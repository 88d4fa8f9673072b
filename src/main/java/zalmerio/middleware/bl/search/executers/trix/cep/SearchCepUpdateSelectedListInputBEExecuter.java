/*
 * Clears the CEP selected-node filter from the search context and then runs the inherited
 * list-input update. The node selection therefore does not carry over into the search that the
 * list change triggers.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchContext;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.executers.trix.SearchUpdateSelectedListInputBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchCepUpdateSelectedListInputBEExecuter extends SearchUpdateSelectedListInputBEExecuter {


    public SearchCepUpdateSelectedListInputBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput genericInput, String contextKey) {
        super(request, config, genericInput, contextKey);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        // A missing context skips the removal, but the inherited update still runs.
        SearchContext searchContext = handler.getModel().getContext();
        if (searchContext != null) {
            searchContext.removeComponentContext(SearchConstants.CEP_SELECTED_NODE_FILTER_CONTEXT);
        }
        // The removal comes first so that the parent's search no longer sees the node filter.
        return super.executeSearchProcess();
    }
}
