/*
 * Builds requests for search widgets whose response is a table. It copies the basic settings and
 * sets the search query. If that succeeds, it adds the record cap, the time filter and the user
 * context; otherwise it returns the partial request. Successful search results get a general link
 * plus complex-query links. Validation merges complex-query messages into the parent's list, and
 * the constructor turns that validation on and sets the allowed result type.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * {@link SearchWidgetDataHandler} implementation for managing request and producing response data for a search query with table as response
 */
public class DataSummaryTableWidgetDataHandler extends SearchWidgetDataHandler
{
    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The response type is fixed at 2 and does not depend on any request parameter.
        return 2;
    }

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
        // If the query cannot be set, the record cap, time filter and user context are skipped.
        if(!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest))
        {
            return widgetDataHandlerRequest;
        }

        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);

        return widgetDataHandlerRequest;
    }

    @Override
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
        // Error results and non-search results get no links.
        if (result instanceof UISearchDataResult && !result.isError()) {
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);

            populateComplexResultLinks(widgetDataHandlerRequest, result);
        }
    }

    @Override
    protected boolean isLimitSearchRecordsResult() {
        return true;
    }

    @Override
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The merged list may still be null when neither the parent nor the complex-query check
        // reports anything.
        List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);

        List complexQueryValidationMessages = validateComplexQuery(widgetDataHandlerRequest);
        if(complexQueryValidationMessages != null && complexQueryValidationMessages.size() > 0)
        {
            if(validationMessages == null)
            {
                validationMessages = new ArrayList();
            }

            validationMessages.addAll(complexQueryValidationMessages);
        }

        return validationMessages;
    }

    /**
     * Enables complex-query validation, whose messages validateWidgetPrefs merges in.
     */
    public DataSummaryTableWidgetDataHandler() {
        setAllowedResultType(6);
        setValidateComplexQuery(true);
    }
}
