/*
 * Copies the min and max a user selected in a range input into a
 * SearchUIInputSelectedRangeContext, stored in the search context under the subclass's key. The
 * context and its SelectedRange are created on first use. It then updates the search model if
 * needed and echoes the input range back as basic JSON. It returns null when the input, its data
 * filter, or the parsed range is missing.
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
import zalmerio.middleware.bl.search.executers.SearchFilterBEExecuter;
import zalmerio.middleware.bl.search.pojo.config.SearchConfigWrapper;

public abstract class SearchUpdateTrixSelectedRangeAbstractBEExecuter<T extends Number>
        extends SearchFilterBEExecuter {

    public SearchUpdateTrixSelectedRangeAbstractBEExecuter(HttpServletRequest request, SearchConfigWrapper config,
            GetDataGenericInput genericInput) {
        super(request, config, genericInput);
    }

    @Override
    protected Object executeSearchProcess() throws Exception {
        if (genericInput == null || StringUtil.isEmpty(genericInput.getDataFilter())) {
            return null;
        } else {
            WidgetsViewUIInputDataRange dataRange = UserAppsManagerHelper
                    .getViewUIInputDataRange(genericInput.getDataFilter());
            if (dataRange == null) {
                return null;
            } else {
                SearchContext context = getSearchContext();
                String contextKey = getContextKey();
                SearchUIInputSelectedRangeContext<T> searchContext =
                        (SearchUIInputSelectedRangeContext)context
                                .getComponentContext(contextKey);
                // Created and registered on first use, so later calls with the same key update the
                // same range object.
                if (searchContext == null) {
                    searchContext = new SearchUIInputSelectedRangeContext<>();
                    context.addComponentContext(contextKey, searchContext);
                }

                SelectedRange<T> selectedRange = searchContext.getSelectedRange();
                if (selectedRange == null) {
                    selectedRange = new SelectedRange<>();
                    searchContext.setSelectedRange(selectedRange);
                }
                // Min and max are copied through raw types, so the stored values keep whatever
                // Number type the input produced, whatever T is.
                SelectedRange selectedRangeFromInput = dataRange.getSelectedRange();
                ((SelectedRange)selectedRange).setSelectedMax(selectedRangeFromInput.getSelectedMax());
                ((SelectedRange)selectedRange).setSelectedMin(selectedRangeFromInput.getSelectedMin());
                if (isNeedToUpdateModel()) {
                    updateSearchModel();
                }

                // Returns the range from the input, not the stored context object.
                return dataRange.toJsonBasicObject();
            }
        }
    }

    protected abstract String getContextKey();
}
