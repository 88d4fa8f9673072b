/*
 * Builds the JSON data view for a multi-select list filter and keeps the list entries, with their
 * selected flags, in a component context of the search context so they carry over to later builds.
 * Callers set the context, context key, column name and currently available values through the
 * chained setters, then call build. build merges the stored entries with the available values,
 * sorts them by value and stores them back. When the context is first created it receives the
 * function from getFuncToBuildValueForQuery, which turns the selected entries into a contains
 * clause on the column.
 */
package zalmerio.middleware.bl.search.executers.common.dataviewbuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputLazyLoadingValueQueryReplaceContext;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;

public class InputMultiSelectListDataViewBuilder {
    protected Logger log = Logger.getLogger(getClass());

    private SearchContext context;
    private String contextKey;
    private String columnName;
    /**
     * Values currently available for the list; build removes the stored values from this same
     * collection, so the collection the caller passed in is changed.
     */
    private Collection<String> allValues;

    public InputMultiSelectListDataViewBuilder setContext(SearchContext context) {
        this.context = context;
        return this;
    }

    public InputMultiSelectListDataViewBuilder setContextKey(String contextKey) {
        this.contextKey = contextKey;
        return this;
    }

    public InputMultiSelectListDataViewBuilder setColumnName(String columnName) {
        this.columnName = columnName;
        return this;
    }

    public InputMultiSelectListDataViewBuilder setAllValues(Collection<String> allValues) {
        this.allValues = allValues;
        return this;
    }

    /**
     * Returns an empty DataView when any step throws, for example when the context or key was
     * never set.
     */
    public ZalmerioView build() {
        try {
            // Looks up the stored state under contextKey; the raw cast expects any existing entry
            // under this key to be this context type, otherwise the ClassCastException ends in the
            // catch below.
            SearchUIInputLazyLoadingValueQueryReplaceContext<List<WidgetsViewUIInputDataList.ListEntry>> searchContext = (SearchUIInputLazyLoadingValueQueryReplaceContext) context.getComponentContext(contextKey);
            if (searchContext == null) {
                // First build for this key: the new context carries the function that later
                // renders the selected entries as a query clause on columnName.
                searchContext = new SearchUIInputLazyLoadingValueQueryReplaceContext<>(getFuncToBuildValueForQuery(columnName));
                context.addComponentContext(contextKey, searchContext);
            }

            // Entries stored by the previous build, or null when nothing was stored yet.
            List<WidgetsViewUIInputDataList.ListEntry> selectedListEntries = searchContext.getObj();

            List<WidgetsViewUIInputDataList.ListEntry> listEntries = null;
            // When the sizes match and every stored value is still available, the stored entries
            // are taken as they are.
            if (allValues != null && selectedListEntries != null && allValues.size() == selectedListEntries.size()
                    && selectedListEntries.stream().allMatch(entry -> allValues.contains(entry.getValue()))) {
                listEntries = selectedListEntries;
            } else {

                if (allValues != null && selectedListEntries != null) {
                    // keep the existing entries and append entries only for values not already in the list
                    selectedListEntries.forEach(selectedListEntry -> allValues.remove(selectedListEntry.getValue()));
                    // Stored entries keep their selected flags and only values new since the last
                    // build become fresh entries: stored [a, b] with available [b, c] gives [a, b,
                    // c], and a stays even though it is no longer available.
                    List<WidgetsViewUIInputDataList.ListEntry> newListEntries = UserAppsManagerHelper.convertToListEntries(allValues);
                    selectedListEntries.addAll(newListEntries);
                    listEntries = selectedListEntries;
                } else {
                    // With no stored entries, or no available values, the list is built from the
                    // available values alone.
                    listEntries = UserAppsManagerHelper.convertToListEntries(allValues);
                }
            }
            if (CollectionUtils.isNotEmpty(listEntries)) {
                // Sorting by value gives one order no matter how the entries were merged.
                Collections.sort(listEntries, Comparator.comparing(WidgetsViewUIInputDataList.ListEntry::getValue));
            }

            // The merged list becomes the base for the next build and the input to the query
            // function.
            searchContext.setObj(listEntries);
            WidgetsViewUIInputDataList staticInputDataList = UserAppsManagerHelper.createStaticInputDataList(listEntries);
            staticInputDataList.setMultiSelect(true);
            JSONObject jsonObject = staticInputDataList.toJsonObject(null);

            return new DataView<>(jsonObject);
        } catch (Exception e) {
            log.error("Failed to update selected filter " + contextKey, e);
            return new DataView<>();
        }
    }

    /**
     * Only selected entries with a non-empty value count; each value is trimmed, has its double
     * quotes escaped with a backslash, and is joined to the others with OR inside one contains
     * group. For column col and selected values "a" and " b " the result is col contains ( "a" OR
     * "b" ); a null or empty list, or one with no selected non-empty value, gives an empty string.
     */
    public static Function<List<WidgetsViewUIInputDataList.ListEntry>, String> getFuncToBuildValueForQuery(String columnName) {
        return listEntries -> {
            if (CollectionUtils.isEmpty(listEntries)) {
                return "";
            }
            StringBuilder builder = new StringBuilder();

            for (WidgetsViewUIInputDataList.ListEntry entry : listEntries) {
                if (!entry.isSelected()) {
                    continue;
                }
                String val = entry.getValue();
                if (StringUtil.isNotEmpty(val)) {
                    // The column name and opening bracket are written only before the first
                    // matching value.
                    if (builder.length() > 0) {
                        builder.append(" OR ");
                    } else {
                        builder.append(columnName);
                        builder.append(" contains ( ");
                    }
                    val = val.trim();
                    val = ZalmerioUtil.replaceAll(val, "\"", "\\\"");
                    builder.append("\"").append(val).append("\"");
                }
            }
            if (!builder.isEmpty()) {
                builder.append(" )");
            }
            return builder.toString();
        };
    }

}
