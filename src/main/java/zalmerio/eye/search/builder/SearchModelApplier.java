package zalmerio.eye.search.builder;

import zalmerio.config.Configuration;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchRunnerQuery;
import zalmerio.eye.search.context.SavedSearchContext;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.model.plus.SearchPlusModel;

/**
 * Base class to apply configurations on {@linkplain SearchModel}.
 */
public abstract class SearchModelApplier {

    /**
     * WORK_WITH_LAYOUT is read once per applier instance when it is constructed, so a property
     * change takes effect only for appliers created afterwards; it defaults to true.
     */
    public final boolean WORK_WITH_LAYOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerio.eye.search.workWithLayout", true);
    /**
     * Config id that marks a search gadget; both concrete appliers compare it to pick the widget
     * layout ahead of the saved-search one.
     */
    public static String SEARCH_GADGET_DEFAULT_CONFIG_ID = "searchGadgetDefault";

    /**
     * The search model to configure.
     */
    protected SearchModel searchModel = null;
    /**
     * The runner query that will be run to get the data.
     */
    protected SearchRunnerQuery runnerQuery = null;
    /**
     * Set the action type.
     */
    protected String actionType = null;

    /**
     * Applies the layout settings on the search context.
     */
    public void applyLayout() {
        // Layout is skipped entirely when no model is set or layout work is switched off, leaving
        // the context's existing layout untouched.
        if (searchModel == null || !WORK_WITH_LAYOUT) {
            return;
        }
        // The query is resolved before the abstract hook so subclasses receive the saved-search
        // runner query when one applies.
        ComplexSearchQuery complexSearchQuery = getComplexSearchQuery();
        SearchContext searchContext = searchModel.getContext();
        applyLayout(complexSearchQuery, searchContext);
    }

    /**
     * Do layout update based on complex query and context.
     */
    protected abstract void applyLayout(ComplexSearchQuery complexSearchQuery, SearchContext searchContext);

    /**
     * Update the {@linkplain SearchModel#multiUpdaters} that should be applied on the data model.
     */
    public void applyUpdaters() {
        // With no model there is nothing to update; subclasses never see a null model through this
        // path.
        if (searchModel == null) {
            return;
        }

        SearchPlusModel searchPlusModel = searchModel.getSearchPlusModel();
        // Subclasses are only called with a non-null plus model, so their override need not check
        // it.
        if (searchPlusModel != null) {
            applyUpdaters(searchPlusModel);
        }
    }

    /**
     * Hook with no effect by default; subclasses that build updaters override it.
     */
    protected void applyUpdaters(SearchPlusModel searchPlusModel) {

    }

    /**
     * Updates the search context with and data that is needed for the search to run.
     */
    public void applyExecutionContext() {
        // Unlike applyLayout, this runs regardless of WORK_WITH_LAYOUT, so event limits are
        // applied even when layouts are off.
        if (searchModel == null) {
            return;
        }
        SearchContext searchContext = searchModel.getContext();
        ComplexSearchQuery complexSearchQuery = getComplexSearchQuery();
        applyExecutionContext(complexSearchQuery, searchContext);
    }

    /**
     * Retrieves the {@linkplain ComplexSearchQuery} from the {@linkplain #searchModel}.
     * Initially this is the query on the searchComponent but if applied from a saved search (not running from a result) then the full runner query is used.
     */
    private ComplexSearchQuery getComplexSearchQuery() {
        // Assumes the model has a plus model and a context; either being null throws here.
        SearchPlusModel searchPlusModel = searchModel.getSearchPlusModel();
        ComplexSearchQuery complexSearchQuery = searchPlusModel.getComplexSearchQuery();

        SavedSearchContext savedSearchContext = searchModel.getContext().getSavedSearchContext();
        if (savedSearchContext != null) {
            SearchQueryParseResponse swieComplexQueryParseResponse = savedSearchContext.getFullRunnerQueryParseResponse();
            // The saved search's full query wins only when it was parsed and the run is not from a
            // result; otherwise the plus model's query is kept.
            if (swieComplexQueryParseResponse != null && !savedSearchContext.isSavedSearchRunningFromResult()) {
                complexSearchQuery = swieComplexQueryParseResponse.getComplexQuery();
            }
        }
        return complexSearchQuery;
    }

    /**
     * Updates the search context with and data that is needed for the search to run based on the search layout is applied to search context.
     */
    protected void applyExecutionContext(ComplexSearchQuery complexSearchQuery, SearchContext searchContext) {

        // The query type selects which configured events limit applies; a null type leaves the
        // context unchanged.
        String queryType = complexSearchQuery.getQueryTypeForLimitation();
        SearchModelApplierUtil.getAndUpdateContextWithEventsLimit(searchContext, queryType);
    }

    //Getters and Setters

    public SearchModel getSearchModel() {
        return searchModel;
    }

    public void setSearchModel(SearchModel searchModel) {
        this.searchModel = searchModel;
    }

    public SearchRunnerQuery getRunnerQuery() {
        return runnerQuery;
    }

    public void setRunnerQuery(SearchRunnerQuery runnerQuery) {
        this.runnerQuery = runnerQuery;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }
}
