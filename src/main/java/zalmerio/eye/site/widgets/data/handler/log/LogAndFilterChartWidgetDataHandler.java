/*
 * Builds chart data that counts a log's events per filter. The request stage requires a log id,
 * then collects filter ids, registers cache execution, fixes a graph type and sets the time
 * filter. The data stage runs a count-grouped-by-filter query through the inherited
 * generateWidgetUIData, and doFinal shapes the output as a table. populateResultLinks then
 * attaches a link to each filter row and one general link, while the stored graph type chooses the
 * response type. Prefs validation merges the base checks with the filter checks.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.SearchResultDataModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Data handler for log-based data presented using tables. Also used for filter based layout display.
 * 
 * 1. Log-based data presented using tables is generated based on specified log/result model and time range.
 * 
 * 2. Filter-based data is generated based on log/results model and filters applied to it
 * 
 *
 */
public class LogAndFilterChartWidgetDataHandler extends LogWidgetDataHandler
{
    public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";

    /**
     * Graph type stored when the incoming request gives none or an empty one.
     */
    public static final String DEFAULT_GRAPH_TYPE = "bar";
    
    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
    {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        // A log id is mandatory: when updateLogId reports failure the request is dropped by
        // returning null, before filters, cache registration or graph type are handled.
        if(! updateLogId(widgetDataRequest, widgetDataHandlerRequest)) return null;
        updateFilterIds(widgetDataRequest, widgetDataHandlerRequest);
        
        addRequestCacheExecution(widgetDataHandlerRequest);
        
        String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        // Missing and empty graph types both fall back to DEFAULT_GRAPH_TYPE, so the request
        // always carries a graph type for getWidgetDataResponseType to read.
        if(xplgGraphType != null && xplgGraphType.length() > 0)
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
        else
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
        
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        
        // Item clicks are enabled alongside the per-row links built in populateResultLinks.
        widgetDataHandlerRequest.setAllowItemClick(true);
        
        return widgetDataHandlerRequest;
    }
    
    @Override
    protected UIDataResult createWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        GenerateLogUIDataQuery query = new GenerateLogUIDataQuery();
        String logId = widgetDataHandlerRequest.getParam("xplg_logId");
        query.logId = logId;
        FilterCollection fc = getFilterCollection(widgetDataHandlerRequest);
        query.filterCollection = fc;
        String extKey = SearchConstants.getExtDataKey("Filters");
        // The pipeline counts events, groups them by the extension data key for Filters, orders
        // groups by descending count and shows two columns, Filter and Count. populateResultLinks
        // relies on the Filter value being in column 0.
        query.complexQuery = "count | group by "+extKey+" | order by count desc | show "+extKey+" as Filter, Count"; 
        query.forward = true;
        return generateWidgetUIData(widgetDataHandlerRequest, query);
    }

    @Override
    protected void doFinal(WidgetDataHandlerRequest widgetDataHandlerRequest, SearchResultDataModel resultModel, UISearchDataResult dataResult) 
    {
        // Output is always post-processed as a table, matching the tabular shape of the grouped
        // query.
        doFinalTable(widgetDataHandlerRequest, resultModel, dataResult);
    }

    @Override
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result)
    {
        // Error results and non-search results get no links at all, not even the general link.
        if(result instanceof UISearchDataResult && ! result.isError())
        {
            UISearchDataResult searchResult = (UISearchDataResult) result;
            List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();
            if(eventWrappers != null && eventWrappers.size() > 0)
            {
                DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
                Date minDate = null;
                Date maxDate = null;
                // Without a time filter both bounds stay null and are passed to createLinkWrapper
                // as null.
                if(dateFilter != null)
                {
                    minDate = dateFilter.getMinDate();
                    maxDate = dateFilter.getMaxDate();
                }
                SearchResultTableDataRow tableRow = null;
                for(int i=0; i < eventWrappers.size(); i++)
                {
                    // Each event is handled as a table row produced by the grouped query.
                    tableRow = (SearchResultTableDataRow) eventWrappers.get(i).getEvent();
                    Object obj = tableRow.getValueAt(0);
                    // Column 0 holds the Filter value. Only rows whose value is an identity
                    // wrapper get a link, and it targets that filter id within the request's time
                    // range.
                    if(obj instanceof SearchObjectIdentityWrapper)
                    {
                        String filterId = ((SearchObjectIdentityWrapper)obj).getId();
                        GridValueWrapper linkWrapper = createLinkWrapper(widgetDataHandlerRequest, minDate, maxDate, null,  filterId, false);
                        tableRow.setLinkWrapper(linkWrapper);
                    }
                }
            }
            
            // The general link is set even when the result has no rows.
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);
        }
    }
    
    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) 
    {
        // The request stage always stores a graph type, defaulting to bar, before this lookup.
        String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        return getWidgetDataResponseTypeByDataGraphType(graphType);
    }
    
    /**
     * Used to perform validation of widget prefs. Returns either null if there are no validation errors
     * or a list of messages describing the validation errors.
     * 
     * @param widgetDataHandlerRequest
     * @return
     */
    @Override
    public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest)
    {
        List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
        List filtersValidationMessages = validateFilters(widgetDataHandlerRequest);
        // Base messages may be null, and a list is created only when the filter checks report
        // problems. A request without errors anywhere therefore still returns null, as documented
        // above.
        if(filtersValidationMessages != null && filtersValidationMessages.size() > 0)
        {
            if(validationMessages == null) validationMessages = new ArrayList();
            validationMessages.addAll(filtersValidationMessages);
        }
        return validationMessages;
    }    
}
