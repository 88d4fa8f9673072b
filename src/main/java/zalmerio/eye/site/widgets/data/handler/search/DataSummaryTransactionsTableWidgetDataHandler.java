/*
 * Builds and post-processes the request for a transactions table widget driven by a search.
 * createWidgetDataHandlerRequest copies the basic settings and stops early if the search query
 * cannot be set. Otherwise it adds the record limit, time filter and user context. Error-free
 * search results get a general link wrapper. Preference validation merges the parent's messages
 * with complex-query messages, and the constructor switches complex-query validation on.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class DataSummaryTransactionsTableWidgetDataHandler extends SearchWidgetDataHandler {


    public DataSummaryTransactionsTableWidgetDataHandler() {
        setValidateComplexQuery( true );
    }

    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest( widgetDataRequest );
        updateBasicWidgetDataHandlerRequest( widgetDataRequest , widgetDataHandlerRequest  );

        // When the query cannot be set, the request is returned with only the basic settings: no
        // record limit, time filter or user context is added.
        if ( !updateSearchQuery( widgetDataRequest , widgetDataHandlerRequest ) )
            return widgetDataHandlerRequest;

        // add max_num_of_records
        updateMaxNumOfRecords( widgetDataRequest , widgetDataHandlerRequest  , true );
        updateTimeFilter( widgetDataRequest  ,  widgetDataHandlerRequest );
        updateUiUserContext( widgetDataRequest  ,  widgetDataHandlerRequest );

        return widgetDataHandlerRequest;
    }

    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest  , UIDataResult result )
    {
        // Only search results without an error get links; other result types and error results are
        // left as they are.
        if (result instanceof UISearchDataResult && !result.isError() )
        {
            GridValueWrapper linkWrapper = createGeneralLinkWrapper( widgetDataHandlerRequest );
            result.setGeneralLinkWrapper( linkWrapper );
        }  // end if
    }

    protected int getWidgetDataResponseType( WidgetDataHandlerRequest widgetDataHandlerRequest )
    {
        // The type is fixed; the request argument is not consulted.
        return RESPONSE_TYPE_TRANSACTIONS;
    }

    /**
     * override the ancestor method . Add validation for complex query.
     * @param widgetDataHandlerRequest widgetDataHandlerRequest
     * @return List(sring) messages
     */
    public List validateWidgetPrefs( WidgetDataHandlerRequest widgetDataHandlerRequest ) {
        List validationMessages = super.validateWidgetPrefs( widgetDataHandlerRequest );

        // validate complex query
        List complexQueryValidationMessages= validateComplexQuery( widgetDataHandlerRequest );
        // The parent may return null, so a list is created only when there are complex-query
        // messages to add. With no such messages, the parent's value, which may be null, is
        // returned unchanged.
        if ( (complexQueryValidationMessages!=null) && (complexQueryValidationMessages.size()>0) )
        {
            if ( validationMessages==null )
                validationMessages = new ArrayList();

            validationMessages.addAll( complexQueryValidationMessages );
        }

        return validationMessages;
    }



}
