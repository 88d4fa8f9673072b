/*
 * Multi-select input filter for complex-event groups. It fills the hooks of
 * SearchGetTrixSelectedInputsBEExecuter: it reads values under the meta key groups, filters on the
 * column formed from the CEP prefix and groups, and keeps its list state under a collapsed-view
 * context key.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public class SearchGetTrixSelectedGroupsInputsBEExecuter extends SearchGetTrixSelectedInputsBEExecuter {


    public SearchGetTrixSelectedGroupsInputsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }


    @Override
    protected String getExtColumnName() {
        // This column name appears before contains in the generated query clause.
        return SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR + "groups";
    }

    @Override
    protected String getContextKey() {
        // The context key and the model key both go through getCepCollapsedViewKey.
        return SearchConstants.ContextPrefixes.getCepCollapsedViewKey("cep-selected-groups-filter-context");
    }


    @Override
    protected String getMetaKey() {
        return "groups";
    }

    @Override
    public String getModelKey() {
        // modelKey is an inherited field; only its prefixed form is returned.
        return SearchConstants.ContextPrefixes.getCepCollapsedViewKey(modelKey);
    }
}
