/*
 * Reuses the trix selected-groups input executer but places both its context key and its model key
 * under the CEP drill-down view prefix. The inherited logic then reads and writes CEP drill-down
 * group selections under separate keys from the main view.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedGroupsInputsBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixCepSelectedGroupsInputsBEExecuter extends SearchGetTrixSelectedGroupsInputsBEExecuter {

    public SearchGetTrixCepSelectedGroupsInputsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected String getContextKey() {
        // The fixed context name is wrapped by getCepDrillDownViewKey so it is kept apart from the
        // same name outside the drill-down.
        return SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cep-selected-groups-filter-context");
    }

    @Override
    public String getModelKey() {
        // Wraps the inherited modelKey on every call instead of storing the prefixed form.
        return SearchConstants.ContextPrefixes.getCepDrillDownViewKey(modelKey);
    }
}
