package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputSelectedRangeContext;
import zalmerio.eye.search.ui.cep.CEPSummaryUIDataModel;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.GetMetaParams;
import zalmerio.middleware.bl.search.pojo.searchfilters.RangeFilter;

/**
 * Abstract class represent executer for get trix range component data
 *
 * @param <T> type of range inputs
 */
public abstract class SearchGetTrixSelectedRangeAbstractBEExecuter<T extends Number> extends SearchTrixSummaryBEExecuter {

    /**
     * Constructor for SearchGetTrixSelectedRangeAbstractBEExecuter execution
     *
     * @param request        http servlet request
     * @param searchDataMeta data of SearchAbstractBEExecuter
     */
    public SearchGetTrixSelectedRangeAbstractBEExecuter(HttpServletRequest request, GetMetaParams searchDataMeta) {
        // Passes the request and meta params through unchanged; the range logic lives in
        // createViewFromSummaryModel.
        super(request, searchDataMeta);
    }

    /**
     * Builds the range filter. The bounds come from the summary model, and the selected values
     * fall back to those bounds.
     */
    @Override
    protected ZalmerioView createViewFromSummaryModel(CEPSummaryUIDataModel uiDataModel) {

        RangeFilter<T> rangeFilter = new RangeFilter<>();
        T min = getMin(uiDataModel);
        T max = getMax(uiDataModel);
        rangeFilter.setMin(min);
        rangeFilter.setMax(max);

        // Starting the selection at the full bounds means that a missing or failing component
        // context still produces a filter covering the whole range.
        T selectedMin = min;
        T selectedMax = max;
        SearchContext context = null;
        try {
            context = getSearchContext();

            // This is an unchecked cast. The component context stored under getContextKey() is
            // assumed to hold values of type T.
            SearchUIInputSelectedRangeContext<T> searchContext = (SearchUIInputSelectedRangeContext<T>) context.getComponentContext(getContextKey());
            // When no context is stored for this key, nothing has been selected yet, so the full
            // range is kept.
            if (searchContext != null) {
                selectedMin = searchContext.getSelectedRange().getSelectedMin();
                selectedMax = searchContext.getSelectedRange().getSelectedMax();
            }
        } catch (Exception e) {
            // fail to get the search context, we'll simple state that it contains all range
            log.error("Failed to update range filter " + getStateKey(), e);
        }

        // The value is always a two-element list [selectedMin, selectedMax]. For example, bounds
        // 0..100 with no stored selection give [0, 100].
        rangeFilter.setValue(Arrays.asList(selectedMin, selectedMax));

        return new DataView<RangeFilter<T>>(rangeFilter);
    }

    /**
     * Method to pull the context key
     *
     * @return key
     */
    protected abstract String getContextKey();

    /**
     * Method to pull the max range value
     *
     * @param uiDataModel range data model
     * @return Number
     */
    protected abstract T getMax(CEPSummaryUIDataModel uiDataModel);

    /**
     * Method to pull the min range value
     *
     * @param uiDataModel range data model
     * @return Number
     */
    protected abstract T getMin(CEPSummaryUIDataModel uiDataModel);
}
