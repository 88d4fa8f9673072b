/*
 * Builds the request for an over-time graph of search results and extends the query to sum events
 * per automatically sized time bucket, optionally grouped into the top ten groups.
 * createWidgetDataHandlerRequest stores the graph type, group type, time filter, empty-point
 * flags, stacking, window size and a fixed record cap as params. getFullSearchQuery reads the
 * group type to build the aggregation pipeline. populateResultLinks reads it again to give each
 * time slot, and each group row within a slot, a link bounded by the slot's start and end times.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.search.SearchConstants;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.data.impl.overtime.SearchDataModelSlotEvent;
import zalmerio.eye.search.data.impl.table.SearchResultTableDataRow;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;

public class SearchResultOverTimeWidgetDataHandler extends SearchWidgetDataHandler {

	public static final String PARAM_XPLG_GRAPH_TYPE = "xplg_graphType";	

	public static final String PARAM_XPLG_VIEW_GROUP_TYPE = "xplg_viewGroupType";
	
	public static final String PARAM_BASE_DIRECTORY = "baseDirectory";
	
	public static final String PARAM_WINDOW_WIDTH = "windowWidth";
	
    public static final String PARAM_WINDOW_HEIGHT = "windowHeight";

	public static final String DEFAULT_GRAPH_TYPE = "bar";
	
	public static final String DEFAULT_VIEW_GROUP_TYPE = "summary";

	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);   				
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
			 return widgetDataHandlerRequest;
		}
		
       	String xplgGraphType = widgetDataRequest.getParam(PARAM_XPLG_GRAPH_TYPE);						
		// A missing or empty graph type falls back to "bar"; it is read back at 440 to choose the
		// response type.
		if (xplgGraphType != null && xplgGraphType.length() > 0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, xplgGraphType, false);
		} else {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_GRAPH_TYPE, DEFAULT_GRAPH_TYPE, false);
		}       
		
       	String xplgViewGroupType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);						
		// A missing or empty group type falls back to "summary". Because that is not "none", the
		// default takes the grouped branch at 378 and 409.
		if (xplgViewGroupType != null && xplgViewGroupType.length() > 0) {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, xplgViewGroupType);
		} else {
			widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_GROUP_TYPE, DEFAULT_VIEW_GROUP_TYPE);
		}
       	
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
                
        updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);
        
        String xplgSkipEmptyPoints = widgetDataRequest.getParam("xplg_skipEmptyPoints");
        // Only the exact value "true" is copied; any other value leaves the flag unset.
        if (xplgSkipEmptyPoints != null && xplgSkipEmptyPoints.equals("true")) {
        	widgetDataHandlerRequest.addParam("xplg_skipEmptyPoints", "true");
        }
        String xplgIgnoreEmptyPoints = widgetDataRequest.getParam("xplg_ignoreEmptyPoints");
        if (xplgIgnoreEmptyPoints != null && xplgIgnoreEmptyPoints.equals("true")) {
        	widgetDataHandlerRequest.addParam("xplg_ignoreEmptyPoints", "true");
        }

        
        //Stacked        
        String columnType =  widgetDataRequest.getParam("column.type");
        String areaType =  widgetDataRequest.getParam("area.stack.type");
        // column.type takes precedence. area.stack.type is consulted only when column.type is
        // absent, so column.type "normal" with a stacked area type sets no stacked flag.
        if (columnType != null) {
	        if (columnType.indexOf("stacked") != -1 ) {
	        	widgetDataHandlerRequest.addParam("xplg_stacked", "true");
	        }
        } else if (areaType != null) {
	        if (areaType.indexOf("stacked") != -1) {
	        	widgetDataHandlerRequest.addParam("xplg_stacked", "true");
	        }
        }

        
        widgetDataHandlerRequest.setAllowItemClick(true);
        
        String baseDirectory = widgetDataRequest.getParam(PARAM_BASE_DIRECTORY);
        // Base directory and window size are copied only when present.
        if (baseDirectory != null) {
        	widgetDataHandlerRequest.addParam(PARAM_BASE_DIRECTORY, baseDirectory, false);
        }
        
        String windowWidth = widgetDataRequest.getParam(PARAM_WINDOW_WIDTH);
        if (windowWidth != null) {
        	widgetDataHandlerRequest.addParam(PARAM_WINDOW_WIDTH, windowWidth, false);
        }
        
        String windowHeight = widgetDataRequest.getParam(PARAM_WINDOW_HEIGHT);
        if (windowHeight != null) {
        	widgetDataHandlerRequest.addParam(PARAM_WINDOW_HEIGHT, windowHeight, false);
        }
        //We need to set some high max num for over time
        widgetDataHandlerRequest.addParam("xplg_maxNumOfRecords", String.valueOf(100000), false);
        return widgetDataHandlerRequest;
	}
	
	@Override
	protected String getFullSearchQuery(WidgetDataHandlerRequest widgetDataHandlerRequest, String searchQuery) {
		// For example, query error with group type host becomes: error| sum <summary column> |
		// bucket auto| group by searchSummary.column.host | order by sum desc  | show host,sum  |
		// first 10.
		searchQuery = searchQuery + "| sum " + SearchConstants.getSearchSummaryColumn("Total") + " | bucket auto";
		String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
    	// A null group type, or "none" in any case, skips grouping and shows the bucket sums as a
    	// Count column.
    	if (groupType != null && !groupType.equalsIgnoreCase("none")) {
    		String groupTypeClause = groupType;
    		String showClause = groupType;
    		// Only the exact value "Log" also groups by the log id column; the show clause still
    		// lists only "Log".
    		if (groupTypeClause.equals("Log")) {
    			groupTypeClause = groupTypeClause + ",searchSummary.column.log id";
    		} 
    		searchQuery = searchQuery + "| group by searchSummary.column." + groupTypeClause + " | order by sum desc  | show "+ showClause +",sum  | first 10";
    	} else {	    
    		searchQuery = searchQuery + " | show sum as Count";
    	}
    	return searchQuery;
	}
	
	@Override
	protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
    	// Non-search and error results get neither slot links nor the general link wrapper.
    	if (! (result instanceof UISearchDataResult) || result.isError()) {
    		return;
    	}	    	
    	
        UISearchDataResult searchResult = (UISearchDataResult)result;
        List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();        
        if (eventWrappers != null && eventWrappers.size() > 0) {        	        	
        	SearchDataModelSlotEvent event = null;
        	for (int i  = 0; i < eventWrappers.size(); i++) {        		
        		event = (SearchDataModelSlotEvent)eventWrappers.get(i).getEvent();

        		//Add link wrappers to inner events rows        		            		                            
                long startTime = event.getStartTime();
                long endTime = event.getEndTime();        
                
        		String groupType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_GROUP_TYPE);
        		if (groupType != null && !groupType.equalsIgnoreCase("none")) {
	        		// Group rows get links only in grouped mode, and only when the slot has a rows
	        		// model.
	        		List innerEvents =  (event.getRowsModel() == null ? null : event.getRowsModel().getRows());
	            	if (innerEvents != null) {
	            		String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");
	            		// These matches are case-sensitive. For "log", "apps" and "host", the
	            		// query becomes (q) in log., (q) in apptag. or (q) in host.; other group
	            		// types append the row value directly to the bare query.
	            		if (groupType.equals("log")) {
	            			searchQuery = "(" + searchQuery + ") in log.";
	            		} else if (groupType.equals("apps")) {
	            			searchQuery = "(" + searchQuery + ") in apptag.";
	            		} else if (groupType.equals("host")) {
	            			searchQuery = "(" + searchQuery + ") in host.";
	            		}
	            		SearchResultTableDataRow innerEvent = null;
	            		for (int j = 0; j < innerEvents.size(); j++) {
	            			innerEvent = (SearchResultTableDataRow)innerEvents.get(j);		                        		
	                		// The row's first column value completes the query, for example
	                		// (error) in host.srv1.
	                		String currentSearchQuery = searchQuery + innerEvent.getValueAt(0);
	                		GridValueWrapper linkWrapper = createLinkWrapper(widgetDataHandlerRequest, currentSearchQuery, startTime, endTime);
	                		innerEvent.setLinkWrapper(linkWrapper);	
	                	}
	            	}
        		}
        		                         
                // Each slot also gets its own link, built from the slot's start and end times
                // without a per-row query.
                GridValueWrapper linkWrapper = createLinkWrapper(widgetDataHandlerRequest, startTime, endTime);
                event.setLinkWrapper(linkWrapper);
        	}
        }        
        GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);         
        result.setGeneralLinkWrapper(linkWrapper);
	}
	
	@Override
	protected int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String graphType = widgetDataHandlerRequest.getParam(PARAM_XPLG_GRAPH_TYPE);
		return getWidgetDataResponseTypeByOverTimeGraphType(graphType);
	}
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Query validation messages are appended after the inherited ones, and the result may be
		// null when neither source produced messages.
		List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
		List searchQueryValidationMessages = validateSearchQuery(widgetDataHandlerRequest);
		if (searchQueryValidationMessages != null && searchQueryValidationMessages.size() > 0) {
			if (validationMessages == null) {
				validationMessages = new ArrayList();
			}
			validationMessages.addAll(searchQueryValidationMessages);
		}
		return validationMessages;
	}
	
	@Override
	protected boolean needToRunValidationResponse() {
		return true;
	}
	
	@Override
	protected void updateRequest(SearchDataRequest request) {
		// Document scores are not kept for over-time requests.
		request.setKeepDocScoresList(false);
	}	
}
