/*
 * Applies a user's list selection to the entries cached in the search context under a key that
 * each subclass supplies. It parses the data filter into a WidgetsViewUIInputDataList and marks
 * each cached entry selected when its value is among the chosen values. It updates the search
 * model if required and returns the cached entries. It returns null when the input or its data
 * filter is empty, when no cached entries exist, or when the filter holds no list data.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputLazyLoadingValueQueryReplaceContext;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.executers.SearchFilterBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchUpdateTrixSelectedListInputAbstractBEExecuter extends SearchFilterBEExecuter {

    public SearchUpdateTrixSelectedListInputAbstractBEExecuter(HttpServletRequest request, SearchConfigWrapper config,
            GetDataGenericInput genericInput) {
        super(request, config, genericInput);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        if (genericInput == null || StringUtil.isEmpty(genericInput.getDataFilter())) {
            return null;
        } else {
            SearchContext context = getSearchContext();
            String contextKey = getContextKey();
            // Entries are changed in place on the cached list, so the context itself carries the
            // new selection flags afterwards.
            SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>> searchContext =
                    (SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>>)context
                            .getComponentContext(contextKey);
            if (searchContext == null || CollectionUtils.isEmpty((searchContext.getObj()))) {
                return null;
            } else {
                WidgetsViewUIInputDataList selectedListEntries = UserAppsManagerHelper
                        .getFirstViewUIInputData(genericInput.getDataFilter(), WidgetsViewUIInputDataList.class);
                if (selectedListEntries == null) {
                    return null;
                } else {
                    Set<String> selectedValues = null;
                    // A null selected list clears every entry rather than leaving flags as they
                    // were. For example, cached values a, b and c with b selected become false,
                    // true, false, and with no selected list they all become false.
                    boolean hasSelected = selectedListEntries.getSelectedListEntries() != null;
                    if (hasSelected) {
                        selectedValues = selectedListEntries.getSelectedListEntries().stream()
                                .map(WidgetsViewUIInputDataList.ListEntry::getValue).collect(Collectors.toSet());

                    }
                    List<WidgetsViewUIInputDataList.ListEntry> entries = searchContext.getObj();
                    for (WidgetsViewUIInputDataList.ListEntry entry : entries) {
                        if (!hasSelected) {
                            entry.setSelected(false);
                        } else {
                            entry.setSelected(selectedValues.contains(entry.getValue()));
                        }
                    }

                    // Runs after the flags are set, so a model update sees the new selection.
                    if (isNeedToUpdateModel()) {
                        updateSearchModel();
                    }

                    return entries;
                }

            }
        }
    }

    /**
     * Names the component context that holds the cached list entries for this filter.
     */
    protected abstract String getContextKey();
}
