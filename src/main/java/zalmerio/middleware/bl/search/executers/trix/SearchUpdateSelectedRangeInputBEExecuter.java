/*
 * Parses the range widget from the request filter and records the user's selected range in the
 * search context. When the selection matches the full range, it removes the stored context
 * instead. The range context is created lazily on first use. Its SelectedRange object is updated
 * in place, and the parsed widget is always returned as JSON once parsing succeeds.
 */
package zalmerio.middleware.bl.search.executers.trix;

import jakarta.servlet.http.HttpServletRequest;

import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.search.SearchContext;
import zalmerio.eye.search.context.SearchUIInputSelectedRangeContext;
import zalmerio.eye.search.context.SelectedRange;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.range.WidgetsViewUIInputDataRange;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.search.executers.v1_0.SearchFilterBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public class SearchUpdateSelectedRangeInputBEExecuter <T extends Number> extends SearchFilterBEExecuter {

    protected String contextKey;

    public SearchUpdateSelectedRangeInputBEExecuter(HttpServletRequest request, SearchConfigWrapper config, GetDataGenericInput genericInput, String contextKey) {
        super(request, config, genericInput);
        this.contextKey = contextKey;
    }

    @Override
    protected Object innerExecuteSearchProcess() throws Exception {
        // A missing input or an empty filter returns null and leaves the search context untouched.
        if (genericInput == null || StringUtil.isEmpty(genericInput.getDataFilter())) {
            return null;
        }
        WidgetsViewUIInputDataRange dataRange = UserAppsManagerHelper.getViewUIInputDataRange(genericInput.getDataFilter()) ;
        // A filter that UserAppsManagerHelper cannot turn into a range also returns null.
        if (dataRange == null){
            return null;
        }
        SearchContext  searchContext = getSearchContext();
        String contextKey = getContextKey();
        SelectedRange<T> selectedRangeFromInput = dataRange.getSelectedRange();
        SelectedRange fullRangeFromInput = dataRange.getFullRange();

        // For example, with a full range of 0 to 100, a selection of 0 to 100 that equals reports
        // as equal removes the context, so no range filter is kept. A selection of 10 to 50 is
        // stored. A null selection also removes it.
        if (selectedRangeFromInput != null && !selectedRangeFromInput.equals(fullRangeFromInput)){
            SearchUIInputSelectedRangeContext<T> inputContext = (SearchUIInputSelectedRangeContext) searchContext.getComponentContext(contextKey);
            // On the first narrowed selection the context is created and registered. The new-run
            // reset flag is set only at creation, not on later updates.
            if (inputContext == null){
                inputContext = new SearchUIInputSelectedRangeContext<>();
                inputContext.setNewRunReset(isNewRunReset());
                searchContext.addComponentContext(contextKey, inputContext);
            }
            SelectedRange<T> selectedRange = inputContext.getSelectedRange();
            // An existing SelectedRange is mutated rather than replaced, so anything holding that
            // reference sees the new bounds.
            if (selectedRange == null){
                selectedRange = new SelectedRange<>();
                inputContext.setSelectedRange(selectedRange);
            }
            // The full range is overwritten on every narrowed update with the bounds from the
            // latest input.
            inputContext.setAllRange(dataRange.getFullRange());
            selectedRange.setSelectedMax(selectedRangeFromInput.getSelectedMax());
            selectedRange.setSelectedMin(selectedRangeFromInput.getSelectedMin());
        }else{
            searchContext.removeComponentContext(contextKey);
        }

        // The parsed widget is returned as JSON in both branches, whether the range was stored or
        // removed.
        return dataRange.toJsonBasicObject();

    }



    protected String getContextKey() {
        return contextKey;
    }
}
