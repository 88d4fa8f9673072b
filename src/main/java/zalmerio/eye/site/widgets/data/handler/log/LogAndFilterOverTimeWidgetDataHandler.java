/*
 * Builds over-time hit counts for one log and its filters. The request stage requires a log id and
 * gathers filter ids, a graph type, a view group type, the time filter and optional base directory
 * and window sizes. The data stage runs a count that is automatically bucketed over time, grouped
 * by the chosen group type unless that type is "none". populateResultLinks links each time slot to
 * its time range and, when grouped, links each inner row to its filter within that slot. The graph
 * type decides the response type.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.Date;
import java.util.List;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.data.SearchObjectIdentityWrapper;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Used to generate OverTime data for filter collection.
 * 
 * 1. OverTime data itself is just a hit counter which retrieves data grouped by slot-field specified and/or bucket 
 * 
 *
 */
public class LogAndFilterOverTimeWidgetDataHandler extends LogWidgetDataHandler
{
    public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";
    public static final String PARAM_XPLG_VIEW_GROUP_TYPE = "xplg_viewGroupType";
    
    public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
    
    public static final String PARAM_WINDOW_WIDTH = "windowWidth";
    public static final String PARAM_WINDOW_HEIGHT = "windowHeight";

    public static final String DEFAULT_GRAPH_TYPE = "bar";
    /**
     * Group type used when the request gives none; it is not "none", so the default output is
     * grouped.
     */
    public static final String DEFAULT_VIEW_GROUP_TYPE = "summary";

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest)
    {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        if(! updateLogId(widgetDataRequest, widgetDataHandlerRequest)) return null;
        updateFilterIds(widgetDataRequest, widgetDataHandlerRequest);
        
        addRequestCacheExecution(widgetDataHandlerRequest);
        
        String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        if(xplgGraphType != null && xplgGraphType.length() > 0)
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
        else
            widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
        
        String xplgViewGroupType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
        // A missing or empty group type falls back to "summary", so createWidgetUIData and
        // populateResultLinks always find one.
        if(xplgViewGroupType != null && xplgViewGroupType.length() > 0)
            widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, xplgViewGroupType);
        else
            widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, DEFAULT_VIEW_GROUP_TYPE);
        
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        
        widgetDataHandlerRequest.setAllowItemClick(true);
        
        String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
        // These optional values are copied whenever they are not null, so an empty string is still
        // copied, unlike the graph and group types.
        if(baseDirectory != null) widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
        
        String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
        if(windowWidth != null) widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);

        String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
        if(windowHeight != null) widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
        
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
        String searchQuery = "";
        String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
        // Any group type other than "none" (case ignored), including the default "summary", groups
        // by column.<ext key> of that type before bucketing; "none" gives plain count | bucket
        // auto.
        if(groupType != null && ! groupType.equalsIgnoreCase("none"))
        {
            String extKey = SearchConstants.getExtDataKey(groupType);
            searchQuery = "count | group by column."+extKey+" | bucket auto";
        }
        else
            searchQuery = "count | bucket auto";
        
        query.complexQuery = searchQuery; 
        query.forward = true;
        return generateWidgetUIData(widgetDataHandlerRequest, query);
    }

    @Override
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result)
    {
        if(result instanceof UISearchDataResult && ! result.isError())
        {
            UISearchDataResult searchResult = (UISearchDataResult) result;
            List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();
            if(eventWrappers != null && eventWrappers.size() > 0)
            {
                SearchDataModelSlotEvent event = null;
                for(int i=0; i < eventWrappers.size(); i++)
                {
                    // Each event is treated as a time slot whose start and end are millisecond
                    // times, as taken by the Date constructor.
                    event = (SearchDataModelSlotEvent) eventWrappers.get(i).getEvent();
                    long startTime = event.getStartTime();
                    long endTime = event.getEndTime();
                    String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
                    // Only grouped queries have inner rows to link. Each row whose column 0 is an
                    // identity wrapper links to its filter id, limited to this slot's start and
                    // end.
                    if(groupType != null && ! groupType.equalsIgnoreCase("none"))
                    {
                        //the rows model of a slot may be null
                        List innerEvents = (event.getRowsModel() == null) ? null : event.getRowsModel().getRows();
                        if(innerEvents != null)
                        {
                            SearchResultTableDataRow innerEvent = null;
                            for(int j=0; j < innerEvents.size(); j++)
                            {
                                innerEvent = (SearchResultTableDataRow) innerEvents.get(j);
                                Object obj = innerEvent.getValueAt(0);
                                if(obj instanceof SearchObjectIdentityWrapper)
                                {
                                    String filterId = ((SearchObjectIdentityWrapper)obj).getId();
                                    GridValueWrapper linkWrapper = createLinkWrapper(widgetDataHandlerRequest, new Date(startTime), new Date(endTime), null, filterId, false);
                                    innerEvent.setLinkWrapper(linkWrapper);
                                }
                            }
                        }
                    }
                    // -1 marks an unknown bound, so a slot gets its own time-range link only when
                    // both bounds are known.
                    if(startTime != -1 && endTime != -1)
                    {
                        GridValueWrapper linkWrapper = createLinkWrapper(widgetDataHandlerRequest, new Date(startTime), new Date(endTime), null);
                        event.setLinkWrapper(linkWrapper);
                    }
                    
                }
            }
            
            // The general link is attached even when there are no slots.
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);
        }
    }
    
    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) 
    {
        String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
        // The graph type, defaulting to bar, is mapped through the over-time mapping rather than
        // the plain chart one.
        return getWidgetDataResponseTypeByOverTimeGraphType(graphType);
    }
    
}
