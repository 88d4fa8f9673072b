/*
 * Reuses the trix selected-types input executer but places its context key and model key under the
 * CEP drill-down view prefix. The inherited type-selection logic then works on drill-down state.
 */
package zalmerio.middleware.bl.search.executers.trix.cep;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.middleware.bl.search.executers.trix.SearchGetTrixSelectedTypesInputsBEExecuter;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixCepSelectedTypesInputsBEExecuter extends SearchGetTrixSelectedTypesInputsBEExecuter {

    public SearchGetTrixCepSelectedTypesInputsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected String getContextKey() {
        // The fixed context name gets the drill-down prefix, so it does not collide with the main
        // view's type filter.
        return SearchConstants.ContextPrefixes.getCepDrillDownViewKey("cep-selected-types-filter-context");
    }

    @Override
    public String getModelKey() {
        // The inherited modelKey is prefixed each time this is called.
        return SearchConstants.ContextPrefixes.getCepDrillDownViewKey(modelKey);
    }
}
