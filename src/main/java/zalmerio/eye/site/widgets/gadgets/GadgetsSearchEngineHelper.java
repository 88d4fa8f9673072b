/*
 * Builds a SearchModel for a gadget from request parameters prefixed "xplg_". The model starts
 * from a configured row limit and the default display date filter, and then gets the user context.
 * View type, group type and search term are set only when their parameters are non-empty. A query
 * starting with "search." (any case) is resolved as a saved search, which updates the model and
 * supplies the term; any other query takes its time range from GadgetsHelper. Environment
 * variables are substituted into the final term.
 */
package zalmerio.eye.site.widgets.gadgets;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.config.Configuration;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineConfigurationHelper;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Helper class for constructing Search engine model
 * using request parameters
 */
public class GadgetsSearchEngineHelper {

    /**
     * Create a Model object by extracting request parameters set by user in request
     * @param request request
     * @return Model object
     */
    public static SearchModel createSearchModel(HttpServletRequest request) {
        // Falls back to 100 records when the property is not configured.
        int rowsNumber = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("gadgets.events.maxNumOfRecords", 100);

        String numStr = request.getParameter("xplg_maxNumOfRecords");
        if (numStr != null && numStr.length() > 0) {
            // A non-numeric value such as "abc" is silently ignored and the configured limit is
            // kept.
            try {
                rowsNumber = Integer.parseInt(numStr);
            } catch (Exception e) {
                // do nothing;
            }
        }

        // Models built here are kept out of the user's search history.
        SearchModel model = SearchModel.createBuilder().addToSearchHistory(false).build();
        model.setMaxRecordsToFetch(rowsNumber);

        SearchEngineConfiguration searchEngineConfiguration = SearchEngineManager.getInstance().getConfiguration();
        // The default display filter is set first so that a saved search or a request time range
        // below can replace it.
        DateFilter defaultDisplayDateFilter = SearchEngineConfigurationHelper.getDefaultDisplayDateFilter(model, searchEngineConfiguration);
        model.setTimeFilter(defaultDisplayDateFilter);

        // The context is also needed by the saved-search lookup below.
        UserContext context = UserEnvironment.getUserContext(request);
        model.setUserContext(context);

        String viewType = request.getParameter("xplg_graphType");
        if (viewType != null && viewType.length() > 0) {
            model.setViewType(viewType);
        }

        String viewGroupType = request.getParameter("xplg_viewGroupType");
        if (viewGroupType != null && viewGroupType.length() > 0) {
            model.setViewGroupType(viewGroupType);
        }

        String searchQuery = request.getParameter("xplg_searchQuery");
        // Trimming makes a whitespace-only query count as absent, so no search term is set.
        if (searchQuery != null) {
            searchQuery = searchQuery.trim();
        }
        if (searchQuery != null && searchQuery.length() > 0) {
            // if searchQuery is a saved search, override them
            if (searchQuery.toLowerCase().startsWith("search.")) {
                // If no saved search is returned, the literal "search.xxx" text stays as the
                // search term.
                SavedSearch savedSearch = SearchViewHelper.updateModelBySavedSearch(searchQuery, context, model);
                if (savedSearch != null) {
                    searchQuery = savedSearch.getSearchTerm();
                }
            } else {
                // Only plain queries read the request's time range; the saved-search branch never
                // consults it.
                DateFilter timeFilter = GadgetsHelper.getDateFilter(request);
                if (timeFilter != null) {
                    model.updateDefaultCustomTimeFilter(timeFilter.getMinDate(), timeFilter.getMaxDate());
                }
            }
            // Substitution runs after saved-search resolution, so variables inside a saved term
            // are expanded too.
            searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery, true);
            model.setSearchTerm(searchQuery);
        }
        // When the query is missing or empty, the model is returned without a search term.
        return model;
    }
}
