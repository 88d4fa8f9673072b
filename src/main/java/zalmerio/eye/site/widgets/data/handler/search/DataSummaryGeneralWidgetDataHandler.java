/*
 * Builds the widget request for a search-driven summary widget and picks the chart response type
 * for it. createWidgetDataHandlerRequest copies the basic settings first and then sets the search
 * query. If that fails, it stops; otherwise it adds the record cap, the time filter and the user
 * context. getWidgetDataResponseType uses xplg_resultType when it is given and falls back to the
 * general chart type. validateWidgetPrefs merges the parent's messages with the complex-query
 * messages. updateFormat turns the format parameters into a SearchDataFormat stored as
 * "dataFormat" ext data, which the highlights subclass calls and reads back.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.data.format.SearchDataFormat;
import zalmerio.eye.search.data.format.units.UnitSearchDataFormat;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;

public class DataSummaryGeneralWidgetDataHandler extends SearchWidgetDataHandler
{
    /**
     * Request parameter read by getWidgetDataResponseType; an empty value is treated the same as a
     * missing one.
     */
    public static final String PARAM_XPLG_RESULT_TYPE = "xplg_resultType";

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
        // When the query cannot be set, the request goes back with only the basic settings, and
        // the record cap, time filter and user context are never added.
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
        // Links are attached only to search results that are not errors; any other result is left
        // untouched.
        if (result instanceof UISearchDataResult && !result.isError()) {
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);

            populateComplexResultLinks(widgetDataHandlerRequest, result);
        }
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        String resultType = widgetDataHandlerRequest.getParam(PARAM_XPLG_RESULT_TYPE);

        // Example: xplg_resultType="" fails the length check, so the method returns
        // RESPONSE_TYPE_DATA_GENERAL_CHART.
        if(resultType != null && resultType.length() != 0)
        {
            return getWidgetDataResponseTypeByDataGraphType(resultType);
        } 
        return RESPONSE_TYPE_DATA_GENERAL_CHART;
    }

    @Override
    protected boolean isLimitSearchRecordsResult() {
        return true;
    }

    @Override
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The parent may return null, and a new list is created only when complex-query messages
        // exist, so the result stays null when neither side reports anything.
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
     * Turns on complex-query validation, whose messages validateWidgetPrefs merges in.
     */
    public DataSummaryGeneralWidgetDataHandler() {
        setAllowedResultType(2);
        setValidateComplexQuery(true);
    }

    /**
     * Does nothing when xplg_format is missing or empty; otherwise it builds, configures and
     * initialises a format and stores it on the request.
     */
    protected void updateFormat(WidgetDataRequest widgetDataRequest, WidgetDataHandlerRequest request)
    {
        String formatType = widgetDataRequest.getParam("xplg_format");
        String formatParams = widgetDataRequest.getParam("xplg_formatValue");
        String decimalFormat = widgetDataRequest.getParam("xplg_decimalFormat");

        if(formatType != null && formatType.length() > 0)
        {
            String appendedText = null;
            // Example: xplg_format="custom" with xplg_formatValue=" ms" becomes a "unit" format
            // created with null params, and " ms" is later set as its appended text.
            if(formatType.equals("custom"))
            {
                formatType = "unit";
                appendedText = formatParams;
                formatParams = null;
            }
            else
            {
                // For every non-custom type, xplg_formatValue is dropped and the format is created
                // with null params.
                formatParams = null;
            }
            SearchDataFormat format = GadgetsHelper.createDataFormat(formatType, formatParams);
            if(format != null)
            {
                // Appended text and decimal pattern apply only to unit formats; other format types
                // ignore them.
                if(format instanceof UnitSearchDataFormat)
                {
                    UnitSearchDataFormat unitFormat = (UnitSearchDataFormat)format;

                    if(appendedText != null)
                    {
                        unitFormat.setAppendedText(appendedText);
                    }

                    if(decimalFormat != null && decimalFormat.length() > 0)
                    {
                        // An invalid pattern makes the DecimalFormat constructor throw here,
                        // before the try block below.
                        unitFormat.setDecFormat(new DecimalFormat(decimalFormat));
                    }
                }
                // The format is stored only after init succeeds; on failure it is logged, no
                // "dataFormat" is added, and readers of that ext data get null.
                try
                {
                    format.init();

                    request.addExtData("dataFormat", format);
                }
                catch(Exception e)
                {
                    log.error("Failed to init format " + formatType + " with params " + formatParams + " and decimal " + decimalFormat);
                }
            }
        }
    }

}
