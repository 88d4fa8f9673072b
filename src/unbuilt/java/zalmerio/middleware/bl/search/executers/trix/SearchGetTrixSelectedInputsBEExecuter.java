/*
 * Turns one meta key's values from the input-filter model into a multi-select list input for the
 * UI. The same list is kept in a lazy-loading query-replace context inside the search context.
 * Subclasses supply the column, context key and meta key. A context already stored under the key
 * is reused; otherwise one is created with a TrixUtil query function for the column. Its list is
 * replaced on every call, and any exception falls back to the parent's view.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputLazyLoadingValueQueryReplaceContext;
import zalmerio.eye.search.ui.cep.CEPMetaInputFiltersDataModel;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;

public abstract class SearchGetTrixSelectedInputsBEExecuter  extends SearchTrixInputFilterBEExecuter {

    public SearchGetTrixSelectedInputsBEExecuter(HttpServletRequest request, GetMetaParams params) {
        super(request, params);
    }

    @Override
    protected ZalmerioView createViewFromInputFilterModel(CEPMetaInputFiltersDataModel uiDataModel) {
        try {
            SearchContext context = getSearchContext();
            // Reuses the context an earlier call stored under this key, so repeated calls update
            // one context instead of adding new ones.
            SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>> searchContext = (SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>>)context.getComponentContext(getContextKey());
            if (searchContext == null) {
                // A new context gets TrixUtil's value-building function for the subclass's column;
                // it is registered before its list is set below.
                searchContext = new SearchUIInputLazyLoadingValueQueryReplaceContext(TrixUtil.getFuncToBuildValueForQuery(getExtColumnName()));
                context.addComponentContext(getContextKey(), searchContext);
            }
            Collection<String> values = null;
            // A missing map or a missing meta key leaves values null, and that null is passed to
            // convertToListEntries unchanged.
            Map<String, Collection<String>> metaKeyToValues = uiDataModel.getMetaKeyToValues();
            if (metaKeyToValues != null) {
                values = metaKeyToValues.get(getMetaKey());
            }
            searchContext.setObj((List<WidgetsViewUIInputDataList.ListEntry>)UserAppsManagerHelper.convertToListEntries(values));
            // The list is read back from the context so the UI input shows the same entries the
            // query replacement uses.
            List<WidgetsViewUIInputDataList.ListEntry> listEntries = (List<WidgetsViewUIInputDataList.ListEntry>)searchContext.getObj();
            WidgetsViewUIInputDataList staticInputDataList = UserAppsManagerHelper.createStaticInputDataList(listEntries);
            staticInputDataList.setMultiSelect(true);
            JSONObject jsonObject = staticInputDataList.toJsonObject(null);
            // The list input is serialized to JSON and wrapped in a DataView as the returned view.
            return (ZalmerioView)new DataView(jsonObject);
        }
        catch (Exception e) {
            // The failure is logged with getStateKey, and then the parent's view is returned so
            // the caller still receives a view.
            this.log.error("Failed to update selected filter " + getStateKey(), e);
            return super.createViewFromInputFilterModel(uiDataModel);
        }
    }

    /**
     * Column that the query function builds values for.
     */
    protected abstract String getExtColumnName();

    /**
     * Search-context key for this filter's context; subclasses returning the same key would share
     * one context and overwrite each other's list.
     */
    protected abstract String getContextKey();

    /**
     * Key into getMetaKeyToValues that selects which values are listed.
     */
    protected abstract String getMetaKey();
}
