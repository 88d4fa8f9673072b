/*
 * Picks a layout for a standard search and stores it, with placeholders filled, as the search
 * context's layout context. A search gadget's default config wins over a saved search, which wins
 * over the plain default layout.
 */
package zalmerio.eye.search.builder;

import org.apache.commons.lang3.StringUtils;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.layout.SearchLayoutContext;
import zalmerio.middleware.bl.commons.layout.LayoutsManager;
import zalmerio.middleware.bl.commons.layout.pojo.Layout;

/**
 * Default {@linkplain SearchModelApplier}.
 */
public class SearchModelDefaultApplier extends SearchModelApplier {

    public static final String DEFAULT_SEARCH_LAYOUT = "defaultSearchLayout";
    public static final String DEFAULT_DYNAMIC_SEARCH_LAYOUT = "widgetSearchLayout";
    public static final String SAVED_SEARCH_LAYOUT = "savedSearchLayout";

    @Override
    protected void applyLayout(ComplexSearchQuery complexSearchQuery, SearchContext searchContext) {
        String layoutId;
        // Config and config id are null-checked first; a model with no config falls through to the
        // saved-search or default choice.
        if (searchModel.getConfig() !=null && searchModel.getConfig().getConfigId() != null && SEARCH_GADGET_DEFAULT_CONFIG_ID.equals(searchModel.getConfig().getConfigId())) {
            layoutId = DEFAULT_DYNAMIC_SEARCH_LAYOUT;

        } else if (searchContext.getSavedSearchContext() != null && searchContext.getSavedSearchContext().getSavedSearch() != null) {
            layoutId = SAVED_SEARCH_LAYOUT;
        } else {
            layoutId = DEFAULT_SEARCH_LAYOUT;
        }

        //For search we initialize it every time.
        Layout searchLayout = LayoutsManager.getInstance().getClonedLayoutById(layoutId);
        // A fresh layout context is built on every call and replaces whatever the search context
        // held before.
        SearchLayoutContext searchLayoutContext = new SearchLayoutContext();
        searchLayoutContext.setLayout(searchLayout);
        if (StringUtils.isNotEmpty(searchModel.getSearchId())) {
            //Replace the {searchId} placeholder in the layout
            searchLayoutContext.addPropForReplacement("{searchId}", searchModel.getSearchId());
        }
        // Replacement runs after all props are added; with an empty search id no {searchId} value
        // is registered.
        searchLayoutContext.updateLayoutWithProps();
        // set the context
        searchContext.setLayoutContext(searchLayoutContext);
    }
}
