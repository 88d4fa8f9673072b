/*
 * Prepares a search model for Trix requests: it chooses one of three Trix layouts, installs the
 * Trix data updaters, and before a run turns the filter inputs held in the search context into a
 * where clause on the runner query. The layout choice follows the same order as the default
 * applier but with Trix layout ids. The execution step reads searchModel and actionType, and
 * runnerQuery must be set when actionType is "filter". It also aligns the model's page size with
 * the Trix events table config.
 */
package zalmerio.eye.search.builder;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.context.SearchComponentContext;
import zalmerio.eye.search.context.SearchUIInputQueryReplaceContext;
import zalmerio.eye.search.context.SearchUIInputSelectedRangeContext;
import zalmerio.eye.search.context.SelectedRange;
import zalmerio.eye.search.data.impl.complexevent.SearchDataModelComplexEvent;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.eye.search.ui.model.MultiSearchModelDataUpdater;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;
import zalmerio.eye.search.ui.updaters.SearchUIUpatersHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.commons.configuration.Config;
import zalmerio.middleware.bl.commons.configuration.TableConfig;
import zalmerio.middleware.bl.commons.layout.LayoutsManager;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;
import zalmerio.middleware.bl.commons.view.table.TableView;

/**
 * {@linkplain SearchModelApplier} for Trix requests.
 */
public class SearchModelTrixApplier extends SearchModelApplier {

    /**
     * Table view config whose results-per-page value becomes the model's page size in
     * applyExecutionContext.
     */
    protected final String tableConfigPath = Configuration.ZALMERIO_ROOT_PATH + "conf/resources/search/views/system/trix/trixEventsTableDetails.json";

    public static final String DEFAULT_TRIX_SEARCH_LAYOUT = "defaultTrixSearchLayout";
    public static final String DEFAULT_DYNAMIC_TRIX_SEARCH_LAYOUT = "widgetTrixSearchLayout";
    public static final String SAVED_TRIX_SEARCH_LAYOUT = "savedTrixSearchLayout";

    @Override
    protected void applyLayout(ComplexSearchQuery complexSearchQuery, SearchContext searchContext) {
        String layoutId;
        // Same precedence as the default applier: gadget default config, then a saved search, then
        // the plain default.
        if (searchModel.getConfig() != null && searchModel.getConfig().getConfigId() != null && SEARCH_GADGET_DEFAULT_CONFIG_ID.equals(searchModel.getConfig().getConfigId())) {
            layoutId = DEFAULT_DYNAMIC_TRIX_SEARCH_LAYOUT;
        } else if (searchContext.getSavedSearchContext() != null && searchContext.getSavedSearchContext().getSavedSearch() != null) {
            layoutId = SAVED_TRIX_SEARCH_LAYOUT;
        } else {
            layoutId = DEFAULT_TRIX_SEARCH_LAYOUT;
        }

        //For search we initialize it every time.
        Layout searchLayout = LayoutsManager.getInstance().getClonedLayoutById(layoutId);
        SearchLayoutContext searchLayoutContext = new SearchLayoutContext();
        searchLayoutContext.setLayout(searchLayout);
        if (StringUtils.isNotEmpty(searchModel.getSearchId())) {
            //Replace the {searchId} placeholder in the layout
            searchLayoutContext.addPropForReplacement("{searchId}", searchModel.getSearchId());
        }
        searchLayoutContext.updateLayoutWithProps();
        // set the context
        searchContext.setLayoutContext(searchLayoutContext);
    }

    @Override
    protected void applyUpdaters(SearchPlusModel searchPlusModel) {
        // A new updater set replaces the model's updaters; when the view query is not Trix the
        // model is left with an empty set.
        MultiSearchModelDataUpdater newMultiUpdaters = new MultiSearchModelDataUpdater();
        // The view query of the query returned here decides whether the Trix summary and
        // all-events updaters are added.
        ComplexSearchQuery viewComplexQuery = searchPlusModel.getSearchPlusComplexSearchQueryOrComplexSearchQuery().getViewComplexQuery();
        if (viewComplexQuery.isTrix()) {
            newMultiUpdaters.addUpdater(SearchUIUpatersHelper.createTrixSummeryUpdater(searchModel));
            newMultiUpdaters.addUpdater(SearchUIUpatersHelper.createAllTrixEventsUpdater(searchModel));
        }

        //Clean cep collapsed view models
        searchPlusModel.getDataModelsManager().removeModelsWithKeyPrefixes(Arrays.asList(SearchConstants.ContextPrefixes.CEP_COLLAPSED_VIEW));

        // set the updaters. this will be used in search
        searchModel.setMultiUpdaters(newMultiUpdaters);
    }

    @Override
    protected void applyExecutionContext(ComplexSearchQuery complexSearchQuery, SearchContext searchContext) {
        // Only the "filter" action builds a where clause; the paging step below runs for every
        // action. This override does not call the base version, so the events-limit context is not
        // updated for Trix.
        if ("filter".equals(actionType)) {
            StringBuilder whereQueryBuilder = new StringBuilder();
            if (searchContext != null) {
                // Event count and duration ranges each add up to two bounds, joined with AND.
                SearchUIInputSelectedRangeContext<?> componentContext = (SearchUIInputSelectedRangeContext) searchContext.getComponentContext(SearchConstants.CEP_EVENTS_COUNT_FILTER_CONTEXT);
                updateWhereFilter(componentContext, whereQueryBuilder, "eventscount");
                componentContext = (SearchUIInputSelectedRangeContext) searchContext.getComponentContext(SearchConstants.CEP_EVENTS_DURATION_FILTER_CONTEXT);
                updateWhereFilter(componentContext, whereQueryBuilder, "time");
            }

            List<String> components = Arrays.asList("cep-selected-groups-filter-context", "cep-selected-types-filter-context");
            // Group and type selections are read under their CEP collapsed view keys and appended
            // as they are, AND-joined to earlier parts.
            components.forEach(componentId -> updateWithUIInputFilter(whereQueryBuilder, searchContext, SearchConstants.ContextPrefixes.getCepCollapsedViewKey(componentId)));

            // If no filter was built, use the configured default filter instead.
            if (whereQueryBuilder.isEmpty() && StringUtil.isNotEmpty(actionType)) {
                // When no range or selection was set, the configured empty filter (default "cep.id
                // contains *") is used and the runner query is flagged as using it; an empty
                // configured value leaves the filter unset.
                String whereFilter = Configuration.getInstance().getPropertiesManager().getProperty("complexQuery.computation.search.complex..trix.applier.emptyFilter", "cep.id contains *");
                if (!whereFilter.isEmpty()) {
                    whereQueryBuilder.append(whereFilter);
                    runnerQuery.setUseEmptyFilter(true);
                }
            }

            // An empty builder leaves the runner query's existing result filter untouched.
            if (whereQueryBuilder.length() > 0) {
                runnerQuery.setSearchResultFilter(whereQueryBuilder.toString()); // set search filter ("where clause")
            }
        }

        // set the paging size for the trix
        TableView defaultTrixTableView = SearchUtil.getTableView(tableConfigPath, false);
        // Page size changes only when the config is a TableConfig and its value differs; a missing
        // view keeps the model's current page size.
        if (defaultTrixTableView != null) {
            Config defaultTrixTableViewConfig = defaultTrixTableView.getConfig();
            if (defaultTrixTableViewConfig instanceof TableConfig) {
                int defaultTrixTableViewRecordsPerPage = ((TableConfig) defaultTrixTableViewConfig).getResultPerPage();
                if (defaultTrixTableViewRecordsPerPage != searchModel.getRecordsPerPage()) {
                    searchModel.setRecordsPerPage(defaultTrixTableViewRecordsPerPage);
                }
            }
        }
    }

    /**
     * Appends inclusive bounds for one column, each with CEP_PREFIX_NAME_WITH_SEPARATOR before the
     * column name and preceded by AND when the builder already has text. For example, min 2 and
     * max 5 on "eventscount" give a >= 2 part and a <= 5 part joined by AND; a null bound is
     * skipped.
     */
    private static void updateWhereFilter(SearchUIInputSelectedRangeContext<?> componentContext, StringBuilder whereQueryBuilder, String colName) {
        if (componentContext != null) {
            SelectedRange<?> selectedRange = componentContext.getSelectedRange();
            if (selectedRange != null) {
                Number selectedMin = selectedRange.getSelectedMin();
                if (selectedMin != null) {
                    if (whereQueryBuilder.length() > 0) {
                        whereQueryBuilder.append(" AND ");
                    }
                    // intValue drops any fraction, so a selected minimum of 2.7 is written as 2.
                    whereQueryBuilder.append(" ").append(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR).append(colName).append(" >= ").append(selectedMin.intValue());
                }
                Number selectedMax = selectedRange.getSelectedMax();
                if (selectedMax != null) {
                    if (whereQueryBuilder.length() > 0) {
                        whereQueryBuilder.append(" AND ");
                    }
                    whereQueryBuilder.append(" ").append(SearchDataModelComplexEvent.CEP_PREFIX_NAME_WITH_SEPARATOR).append(colName).append(" <= ").append(selectedMax.intValue());
                }
            }
        }
    }

    protected void updateWithUIInputFilter(StringBuilder whereQueryBuilder, SearchContext searchContext, String contextKey) {
        SearchComponentContext componentContext = searchContext.getComponentContext(contextKey);
        // Contexts of any other type under this key are ignored.
        if (componentContext instanceof SearchUIInputQueryReplaceContext uiInputQueryReplaceContext) {
            appendComponentContextToQueryBuilder(whereQueryBuilder, uiInputQueryReplaceContext);
        }
    }

    /**
     * Empty values add nothing; otherwise the raw value is appended, after AND if the builder
     * already has text.
     */
    public static void appendComponentContextToQueryBuilder(StringBuilder whereQueryBuilder, SearchUIInputQueryReplaceContext componentContext) {
        String value = componentContext.getValue();
        if (StringUtil.isNotEmpty(value)) {
            if (whereQueryBuilder.length() > 0) {
                whereQueryBuilder.append(" AND ");
            }
            whereQueryBuilder.append(value);
        }
    }
}
