/*
 * Applies the request's data filter to a multi-select list input kept in the search context under
 * a key given at construction. The lazy-loading component context is fetched by that key and
 * flagged with the new-run reset setting. It is then passed, with the filter string, to
 * TrixUtil.updateMultiSelectListUIInput, and the resulting list entries are returned.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputLazyLoadingValueQueryReplaceContext;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.executers.v1_0.SearchFilterBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchUpdateSelectedListInputBEExecuter extends SearchFilterBEExecuter{

    /**
     * Key of the component context to update, fixed when the executer is built.
     */
    protected String contextKey;

    public SearchUpdateSelectedListInputBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput genericInput, String contextKey) {
        super(request, config, genericInput);
        this.contextKey = contextKey;
    }

    @Override
    protected Object innerExecuteSearchProcess() throws Exception {
        // A missing input or an empty filter returns null before the search context is touched.
        if (genericInput == null || StringUtil.isEmpty(genericInput.getDataFilter())) {
            return null;
        }
        SearchContext context = getSearchContext();
        String contextKey = getContextKey();
        // The component must already be registered under this key as a lazy-loading context,
        // because nothing here creates it; the element type of the list is an unchecked cast.
        SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>> searchUIInputContext = (SearchUIInputLazyLoadingValueQueryReplaceContext) context.getComponentContext(contextKey);
        searchUIInputContext.setNewRunReset(isNewRunReset());
        List<WidgetsViewUIInputDataList.ListEntry> entries = TrixUtil.updateMultiSelectListUIInput(searchUIInputContext,genericInput.getDataFilter());
        if (entries == null){
            return null;
        }
        return entries;
    }

    /**
     * The lookup above calls this getter rather than reading the field, so a subclass overriding
     * it changes which context is updated.
     */
    public String getContextKey() {
        return contextKey;
    }
}
