/*
 * Builds the data view for a numeric range filter and keeps the range state in a component context
 * of the search context under the given key. Callers set the context, key and current min and max,
 * then call build. The context holds an allowed range, which is replaced whenever the given bounds
 * fall outside it, and an optional user-selected range. The returned RangeFilter carries the
 * allowed range as its bounds and, as its value, the selected range, or the allowed range when
 * nothing is selected.
 */
package zalmerio.middleware.bl.search.executers.common.dataviewbuilder;

import java.util.Arrays;

import org.apache.log4j.Logger;

import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputSelectedRangeContext;
import zalmerio.eye.search.context.SelectedRange;
import zalmerio.middleware.bl.commons.view.common.DataView;
import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.searchfilters.RangeFilter;

public class InputRangeDataViewBuilder<N extends Number> {
    protected Logger log = Logger.getLogger(getClass());
    private SearchContext context;
    private String contextKey;
    private N min;
    private N max;


    public InputRangeDataViewBuilder<N> setContext(SearchContext context) {
        this.context = context;
        return this;
    }

    public InputRangeDataViewBuilder<N> setContextKey(String contextKey) {
        this.contextKey = contextKey;
        return this;
    }

    public InputRangeDataViewBuilder<N> setMin(N min) {
        this.min = min;
        return this;
    }

    public InputRangeDataViewBuilder<N> setMax(N max) {
        this.max = max;
        return this;
    }

    public ZalmerioView build() {
        // Filter bounds and selected values start at the given min and max, so they remain the
        // result if a step below throws.
        RangeFilter<N> rangeFilter = new RangeFilter<>();
        rangeFilter.setMin(min);
        rangeFilter.setMax(max);

        N selectedMin = min;
        N selectedMax = max;

        try {
            SearchUIInputSelectedRangeContext<N> searchContext = (SearchUIInputSelectedRangeContext) context.getComponentContext(contextKey);

            if (searchContext == null) {
                // First build for this key: the allowed range starts as the given bounds.
                searchContext = new SearchUIInputSelectedRangeContext<>();
                searchContext.setNewRunReset(true);
                context.addComponentContext(contextKey, searchContext);
                searchContext.setAllRange(new SelectedRange<>(min, max));
            }
            // replace the allowed range with the given one when the given range is not within it
            if(min.doubleValue() < searchContext.getAllRange().getSelectedMin().doubleValue()
                ||
                max.doubleValue() > searchContext.getAllRange().getSelectedMax().doubleValue()
            ) {
                // For a stored range 0..10 and given bounds 2..12 the max exceeds it, so the
                // stored range becomes 2..12, while given bounds 2..8 leave 0..10 in place. A null
                // min or max throws here and lands in the catch.
                searchContext.setAllRange(new SelectedRange<>(min, max));
            }


            if (searchContext != null) {

                SelectedRange<N> selectedRange = searchContext.getSelectedRange();
                if (selectedRange == null) {
                    // With no user selection the whole allowed range counts as selected.
                    selectedRange = searchContext.getAllRange();
                }
                selectedMin = selectedRange.getSelectedMin();
                selectedMax = selectedRange.getSelectedMax();
            }


            rangeFilter.setMin(searchContext.getAllRange().getSelectedMin());
            rangeFilter.setMax(searchContext.getAllRange().getSelectedMax());
        } catch (Exception e) {
            log.error("Failed to update range filter " + contextKey, e);
        }

        // The value is always a two-element list: selected min, then selected max.
        rangeFilter.setValue(Arrays.asList(selectedMin, selectedMax));

        return new DataView<>(rangeFilter);
    }
}
