/*
 * Base for executers that filter the current search result, carrying the generic get-data input.
 * Subclasses can check isNeedToUpdateModel and call updateSearchModel to refresh the model's
 * current result through the inherited handler.
 */
package zalmerio.middleware.bl.search.executers;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchModel;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchFilterBEExecuter extends SearchBEExecuter {
    protected GetDataGenericInput genericInput;

    public SearchFilterBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput genericInput) {
        super(request, config);
        this.genericInput = genericInput;
    }

    protected boolean isNeedToUpdateModel() {
        // Defaults to true; subclasses override it to skip the model update.
        return true;
    }

    protected void updateSearchModel() throws Exception {
        // update current result always after filter action
        if (handler != null && handler.getModel() != null) {
            SearchModel model = handler.getModel();
            model.updateCurrentResult("filterSearch", "filter", getUserContext());
        }
    }
}
