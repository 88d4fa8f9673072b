/*
 * Targets the "type" field of complex events for the selected-inputs executer. It gives the column
 * name with the CEP prefix, the meta key and a context key. The context key and the model key are
 * both passed through the collapsed-view prefix helper.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedTypesInputsBEExecuter extends SearchGetTrixSelectedInputsBEExecuter {
    public SearchGetTrixSelectedTypesInputsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected String getExtColumnName() {
        // The column name is the CEP prefix with its separator followed by "type", so it matches
        // the meta key below.
        return SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + "type";
    }

    @Override
    protected String getContextKey() {
        return SearchConstants.ContextPrefixes.getCepCollapsedViewKey("cep-selected-types-filter-context");
    }

    @Override
    protected String getMetaKey() {
        return "type";
    }

    /**
     * This wraps the inherited modelKey field in the collapsed-view prefix, so the key returned
     * differs from the raw field value.
     */
    @Override
    public String getModelKey() {
        return SearchConstants.ContextPrefixes.getCepCollapsedViewKey(modelKey);
    }
}
