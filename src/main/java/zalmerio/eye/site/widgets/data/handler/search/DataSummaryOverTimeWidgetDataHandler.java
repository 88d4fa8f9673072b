/*
 * Builds requests for over-time chart widgets. After the basic settings and a query that must
 * succeed, it copies chart options onto the request: graph type (default "bar"), stacking,
 * category columns, empty-point handling, axis range, time filter, user context, base directory,
 * window size and a no-limit flag. It ends with a fixed record cap. The overridden
 * updateSearchQuery appends an automatic interval when the query has neither "interval " nor a
 * piped "dist ". The response type comes from the graph type stored on the request, and validation
 * merges complex-query messages into the parent's list.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class DataSummaryOverTimeWidgetDataHandler extends SearchWidgetDataHandler
{
    public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
    public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
    public static final String PARAM_WINDOW_WIDTH = "windowWidth";
    public static final String PARAM_WINDOW_HEIGHT = "windowHeight";
    /**
     * Stored as the graph type whenever xplg_graphType is missing or empty.
     */
    public static final String DEFAULT_GRAPH_TYPE = "bar";

    public DataSummaryOverTimeWidgetDataHandler() {
        setAllowedResultType(ComplexSearchQuery.COMPLEX_OVERTIME_RESULT_TYPE);
        setValidateComplexQuery(true);
    }

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);

        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // An early return skips every step below, including the graph type, so
        // getWidgetDataResponseType then gets no stored graph type.
        if(!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest))
        {
            return widgetDataHandlerRequest;
        }

        String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        if(xplgGraphType != null && xplgGraphType.length() > 0) {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
        } else {
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
        }

        String columnType = widgetDataRequest.getParam("column.type");
        String areaType = widgetDataRequest.getParam("area.stack.type");
        // column.type takes priority; area.stack.type is read only when column.type is absent.
        // Example: column.type="normal" with area.stack.type="stacked" adds no xplg_stacked.
        if(columnType != null) {
            // Substring match, so any value containing "stacked" turns stacking on.
            if(columnType.indexOf("stacked") != -1) {
                widgetDataHandlerRequest.addParam("xplg_stacked", "true");
            }
        } else if(areaType != null) {
            if(areaType.indexOf("stacked") != -1) {
                widgetDataHandlerRequest.addParam("xplg_stacked", "true");
            }
        }

        String categoriesColumnsNames = widgetDataRequest.getParam("xplg_categoriesColumnsNames");
        if(categoriesColumnsNames != null && categoriesColumnsNames.length() > 0) {
            widgetDataHandlerRequest.addParam("xplg_categoriesColumnsNames", categoriesColumnsNames);
        }

        String xplgSkipEmptyPoints = widgetDataRequest.getParam("xplg_skipEmptyPoints");
        // Only the exact string "true" is forwarded; "TRUE" or "yes" are dropped.
        if(xplgSkipEmptyPoints != null && xplgSkipEmptyPoints.equals("true")) {
            widgetDataHandlerRequest.addParam("xplg_skipEmptyPoints", "true");
        }

        String autoScale = widgetDataRequest.getParam("xplg_autoScaleAxes");
        String xplgIgnoreEmptyPoints = widgetDataRequest.getParam("xplg_ignoreEmptyPoints");
        // Example: xplg_ignoreEmptyPoints absent and xplg_autoScaleAxes="true" still sets
        // xplg_ignoreEmptyPoints to "true".
        if(((xplgIgnoreEmptyPoints != null && xplgIgnoreEmptyPoints.equals("true")) || 
        ("true".equals(autoScale)))) 
        {
            widgetDataHandlerRequest.addParam("xplg_ignoreEmptyPoints", "true");
        }

        String rangeLow = widgetDataRequest.getParam("xplg_rangeLow");
        // Range bounds are copied unchanged as strings and only when non-empty.
        if(rangeLow != null && rangeLow.length() > 0) {
            widgetDataHandlerRequest.addParam("xplg_rangeLow", rangeLow, false);
        }

        String rangeHigh = widgetDataRequest.getParam("xplg_rangeHigh");
        if(rangeHigh != null && rangeHigh.length() > 0) {
            widgetDataHandlerRequest.addParam("xplg_rangeHigh", rangeHigh, false);
        }

        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);

        String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
        if(baseDirectory != null) {
            widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
        }

        String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
        if(windowWidth != null) {
            widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);
        }

        String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
        if(windowHeight != null) {
            widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
        }

        String noLimit = widgetDataRequest.getParam("xplg_noLimit");
        if(noLimit != null) {
            widgetDataHandlerRequest.addParam("xplg_noLimit", noLimit, false);
        }

        // The record cap is always 100000, whatever the incoming request holds, and it is added
        // last after all other parameters.
        widgetDataHandlerRequest.addParam("xplg_maxNumOfRecords", String.valueOf(100000), false);
        return widgetDataHandlerRequest;
    }

    /**
     * The parent fills xplg_searchQuery first; this override then makes sure the query carries an
     * interval, and it returns false for an empty query so the caller stops building.
     */
    @Override
    protected boolean updateSearchQuery(WidgetDataRequest widgetDataRequest,
                                        WidgetDataHandlerRequest widgetDataHandlerRequest) {
        if(!super.updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) return false;

        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
        if(searchQuery != null && searchQuery.length() > 0)
        {
            // "interval " counts at any position, including the start of the query.
            int index = searchQuery.indexOf("interval ");
            int index1 = searchQuery.indexOf("dist ");
            // Only the first "dist " is checked. Example: "error dist host" has prefix "error",
            // which does not end in "|", so the match is discarded; with no "interval ", the query
            // becomes "error dist host| interval auto".
            if (index1 > 0) {//"dist " only counts when it follows a pipe
                String tmp = searchQuery.substring(0, index1);
                tmp = tmp.trim();
                if (!tmp.endsWith("|")) {
                    index1 = -1;
                }
            } else {
                index1 = -1;
            }
            if(index == -1 && index1 == -1) {
                // Appended with no leading space, directly after the existing text.
                searchQuery += "| interval auto";
            }
            // Writes the possibly extended query back under the same key, replacing what the
            // parent stored.
            widgetDataHandlerRequest.addParam("xplg_searchQuery", searchQuery);

            return true;
        }
        return false;
    }

    @Override
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
        if (result instanceof UISearchDataResult && !result.isError()) {
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);

            populateComplexResultLinks(widgetDataHandlerRequest, result);
        }
    }

    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // Normally this is the value set in createWidgetDataHandlerRequest, or "bar" by default.
        String graphType = widgetDataHandlerRequest.getParam((PARAM_XPLG_GRAPH_TYPE));
        return getWidgetDataResponseTypeByOverTimeGraphType(graphType);
    }

    @Override
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
        // The parent result may be null; a list is created only when complex-query messages need a
        // home.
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

    @Override
    protected boolean isLimitSearchRecordsResult() {
        return true;
    }
}
