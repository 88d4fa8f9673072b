/*
 * Produces a list of raw log records for a widget, optionally narrowed by filters. The request
 * stage requires a log id and stores filter ids, a view type, column names, a record limit and the
 * time filter. Unlike the chart handlers, generateWidgetUIData is overridden here to read records
 * straight from a SearchResultRecordsModel instead of running a grouped query. Each fetched event
 * is wrapped according to its concrete type. populateResultLinks then links every record to its
 * data reference and adds a general link, and the stored view type picks the response type.
 */
package zalmerio.eye.site.widgets.data.handler.log;

import java.util.List;

import zalmerio.eye.ModuleMember;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.search.data.SearchDataModelEvent;
import zalmerio.eye.search.data.SearchDataModelOperationRequest;
import zalmerio.eye.search.data.SearchDataModelOperationResponse;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.data.impl.records.SearchResultRecordsModel;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelRecordEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelSlotEventWrapper;
import zalmerio.eye.search.ui.model.UISearchDataModelTableRowEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

/**
 * Used to generate widget data for:
 * 
 * 1. Log-based rows.
 * 
 * 2. Filter-based rows. 
 * 
 *
 */
public class LogAndFilterEventsWidgetDataHandler extends LogWidgetDataHandler
{
    public static final String PARAM_XPLG_VIEW_TYPE = "xplg_viewType";
    public static final String DEFAULT_VIEW_TYPE = "events";

    @Override
    public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) 
    {
        WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);
        
        updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);

        if(! updateLogId(widgetDataRequest, widgetDataHandlerRequest)) return null;
        updateFilterIds(widgetDataRequest, widgetDataHandlerRequest);
        
        String xplgViewType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_TYPE);

        // A missing or empty view type becomes "events" before it is stored, so the response type
        // lookup always receives a value.
        if(xplgViewType == null || xplgViewType.length() == 0) xplgViewType = DEFAULT_VIEW_TYPE; 

        widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_TYPE, xplgViewType, false);
        
        updateColumnNames(widgetDataRequest, widgetDataHandlerRequest);
        
        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
        
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
        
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
        // Forward means generateWidgetUIData starts at the model's beginning and reads with next.
        // No complexQuery is set because records are read directly.
        query.forward = true;
        return generateWidgetUIData(widgetDataHandlerRequest, query);
    }
    
    /**
     * Generates UIData result based on the log event search query.
     * 
     * @param widgetDataHandlerRequest
     * @param query
     * @return
     */
    @Override
    protected UIDataResult generateWidgetUIData(WidgetDataHandlerRequest widgetDataHandlerRequest, GenerateLogUIDataQuery query)
    {
        UISearchDataResult dataResult = null;
        
        try
        {
            // The log is looked up first, and an unknown log id short-circuits with an error
            // result instead of an empty record list.
            ModuleMember moduleMember = SiteManagment.getInstance().getModuleMember(query.logId);
            
            if(moduleMember == null)
            {
                dataResult = new UISearchDataResult();
                dataResult.setErrorTitle("[Sources Error]");
                dataResult.setErrorMessage("Selected log was not found");
                // The error query text is HTML, with <br> breaks listing the likely causes.
                StringBuffer buffer = new StringBuffer();
                buffer.append("<br>Possible reasons:");
                buffer.append("<br>Log does not exist");
                buffer.append("<br>Permissions problem");
                dataResult.setErrorQuery(buffer.toString());
                return dataResult;
            }
        }
        catch(Exception e)
        {
            // A failure in the lookup itself is only logged; processing continues and tries to
            // read the log anyway.
            log.error("Failed to check if log "+query.logId+" exists", e);
        }

        SearchResultRecordsModel recordsModel = new SearchResultRecordsModel();
        
        //1. We initialize data model with log id
        String[] logIds = new String[] {query.logId};
        // The model is bound to exactly one log id, and the filters are attached for that same
        // log.
        recordsModel.setLogIds(logIds);

        recordsModel.addLogIdToFilterCollection(query.logId, query.filterCollection);
        
        //2. We check if we have number of results places explicitly and honor this number.
        int numOfEvents = query.maxNumOfEvents;
        // A limit of -1 means the query gave no explicit limit. The value then comes from
        // xplg_maxNumOfRecords, or 100 if that is absent: a param of "250" gives 250, while "abc"
        // logs an error and keeps 100.
        if(numOfEvents == -1)
        {
            numOfEvents = 100;
            String numOfEventsStr = widgetDataHandlerRequest.getParam("xplg_maxNumOfRecords");
            if(numOfEventsStr != null && numOfEventsStr.length() > 0)
                try
                {
                    numOfEvents = Integer.parseInt(numOfEventsStr);
                }
                catch(Exception e)
                {
                    log.error("Failed to parse max number of records "+numOfEventsStr);
                }
        }
        
        dataResult = new UISearchRecordsDataResult();
        // The total event count is recorded before any navigation or paging.
        dataResult.setTotalEvent(recordsModel.getTotalEvent());
        
        //3. We navigate to the start or the end depending on the query direction
        if(query.forward)
            recordsModel.goStart();
        else recordsModel.goEnd();
        
        SearchDataModelOperationRequest opRequest = new SearchDataModelOperationRequest();
        opRequest.setNumberOfEvents(numOfEvents);
        // A single operation fetches up to numOfEvents events, using next from the start when
        // forward and prev from the end otherwise.
        SearchDataModelOperationResponse response = (query.forward) ? recordsModel.next(opRequest) : recordsModel.prev(opRequest);
        
        SearchDataModelEvent[] dataEvents = response.getDataEvents();
        if(dataEvents != null && dataEvents.length > 0)
        {
            for(int i=0; i < dataEvents.length; i++)
            {
                UISearchDataModelEventWrapper eventWrapper = null;
                // Events of any other type get no wrapper and are left out of the result without
                // notice.
                if(dataEvents[i] instanceof SearchDataModelRecordEvent)
                    eventWrapper = new UISearchDataModelRecordEventWrapper();
                else if(dataEvents[i] instanceof SearchResultTableDataRow)
                    eventWrapper = new UISearchDataModelTableRowEventWrapper();
                else if(dataEvents[i] instanceof SearchDataModelSlotEvent)
                    eventWrapper = new UISearchDataModelSlotEventWrapper();
                
                if(eventWrapper != null)
                {
                    eventWrapper.setEvent(dataEvents[i]);
                    dataResult.addSearchResultEventWrapper(eventWrapper);
                }
            }
        }
        
        // Metadata is read after dispose, so the model must still answer getMetaData once
        // disposed.
        recordsModel.dispose();

        dataResult.setSearchDataModelMeta(recordsModel.getMetaData());

        return dataResult;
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
                SearchDataModelRecordEvent event = null;
                for(int i=0; i < eventWrappers.size(); i++)
                {
                    // Each wrapped event is treated as a record event; a record without a result
                    // record gets no link.
                    event = (SearchDataModelRecordEvent) eventWrappers.get(i).getEvent();
                    SearchResultRecord resultRecord = event.getRecResult();
                    if(resultRecord != null)
                    {
                        // Each record's link points at its own data reference.
                        GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest, resultRecord.getDataReference());
                        event.setLinkWrapper(linkWrapper);
                    }
                }
            }
            
            GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);
            result.setGeneralLinkWrapper(linkWrapper);
        }
    }
    
    @Override
    protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) 
    {
        // The request stage always stores a view type, defaulting to events, before this lookup.
        String viewType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_TYPE);
        return getWidgetDataResponseTypeByViewType(viewType);
    }
}
