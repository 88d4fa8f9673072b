/*
 * Builds the request for an events view of search results, then gives each result event a
 * javascript link that opens the event's log with a search query narrowed to that event.
 * createWidgetDataHandlerRequest copies the query, view type, columns, record limit, time filter
 * and user context into the handler request. populateResultLinks reads those values back, along
 * with the cached query parse response, to build one link per event. When the parsed query has a
 * zoom view operation, the link's query is also ANDed with the record's values for that
 * operation's columns. toJavaScriptStringContent escapes every string placed inside the link's
 * single-quoted arguments.
 */
package zalmerio.eye.site.widgets.data.handler.search;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.data.impl.records.SearchDataModelRecordEvent;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.operation.SearchComputationOperation;
import zalmerio.eye.search.ui.SearchResultRecord;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.log.LogWidgetDataHandler;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class SearchResultEventsWidgetDataHandler extends SearchWidgetDataHandler {

	/**
	 * Read from the widget params at 47 and read back at 234 to choose the response type.
	 */
	public static final String PARAM_XPLG_VIEW_TYPE = "xplg_viewType";
	
	public static final String DEFAULT_VIEW_TYPE = "events";
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest(WidgetDataRequest widgetDataRequest) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = new WidgetDataHandlerRequest(widgetDataRequest);   				
		updateBasicWidgetDataHandlerRequest(widgetDataRequest, widgetDataHandlerRequest);
		// When the search query cannot be set, the request is returned with only the basic
		// settings, and no view type, columns, record limit or time filter.
		if (!updateSearchQuery(widgetDataRequest, widgetDataHandlerRequest)) {
			 return widgetDataHandlerRequest;
		}
		
    	//xplg_viewType param
        String xplgViewType = widgetDataRequest.getParam(PARAM_XPLG_VIEW_TYPE);        
        // A missing or empty view type falls back to "events", so every request that gets past the
        // query step carries a view type.
        if (xplgViewType == null || xplgViewType.length() == 0)  {
        	xplgViewType = DEFAULT_VIEW_TYPE; 
        }
        widgetDataHandlerRequest.addParam(PARAM_XPLG_VIEW_TYPE, xplgViewType, false);
        
        updateColumnNames(widgetDataRequest, widgetDataHandlerRequest);
        
        updateMaxNumOfRecords(widgetDataRequest, widgetDataHandlerRequest, true);
        updateTimeFilter(widgetDataRequest, widgetDataHandlerRequest);
                        
        updateUiUserContext(widgetDataRequest, widgetDataHandlerRequest);
                 
        return widgetDataHandlerRequest;
	}	
	
    @Override
    protected void populateResultLinks(WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult result) {
    	// Non-search and error results return here, before both the per-event links and the
    	// general link wrapper at 228.
    	if (! (result instanceof UISearchDataResult) || result.isError()) {
    		return;
    	}	   

        UISearchDataResult searchResult = (UISearchDataResult)result;
        //This is Text or UI Text Query
        String searchQuery = widgetDataHandlerRequest.getParam("xplg_searchQuery");      
        // This query, after any rewriting by the inherited overload, is the fallback used at 143
        // when the parse response has no query for an event's log.
        searchQuery = updateSearchQuery(widgetDataHandlerRequest, searchQuery);
        
        DateFilter dateFilter = widgetDataHandlerRequest.getTimeFilter();
        Date minDate = null;
        Date maxDate = null;
        
        if (dateFilter != null) {
        	minDate = dateFilter.getMinDate();
        	maxDate = dateFilter.getMaxDate();	
        }

        List<UISearchDataModelEventWrapper> eventWrappers = searchResult.getSearchResultEventWrappers();
        if (eventWrappers != null && eventWrappers.size() > 0) {
        	// An unbounded side of the time filter is passed to the link as an empty string
        	// argument.
        	String minDateString = "";
        	String maxDateString = "";

        	if (dateFilter!= null) {
        		if (minDate != null) {
        			minDateString = DateUtil.transformDateToString(minDate);	
        		}
        		if (maxDate != null) {
        			maxDateString = DateUtil.transformDateToString(maxDate);
        		}
        	}
        	
        	SearchDataModelRecordEvent event = null;
        	// The parse response is cached on the request as ext data; when it is absent,
        	// addRequestExtData supplies it.
        	SearchQueryParseResponse response = (SearchQueryParseResponse)widgetDataHandlerRequest.getExtData("SearchQueryParseResponse");        	
            if (response == null) {
            	response = addRequestExtData(widgetDataHandlerRequest);
            }
            
        	HashMap<String, String> mountValues = new HashMap<String, String>();
            
        	//If the request is to Zoom into CDR that was an aggregated event, we need to modify the search query and add the aggregated fields
        	//This search query will be used when user open a log.
            int maxColumnLinkLength = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("widget.ui.events.maxColumnLinkLength", 1000);

        	// Stays null unless the parsed query has a zoom view operation with columns. Null
        	// means no mask lookup and no zoom clause. Names are lower-cased so the match at 196
        	// ignores case.
        	HashSet<String> operationColumnsSet = null;
        	ComplexSearchQuery complexQuery = response.getComplexQuery();
        	if (complexQuery != null) {
        		SearchComputationOperation zoomOperation = complexQuery.getZoomViewOperation();
        		if (zoomOperation != null) {
        			SearchComputationColumnInfo[] operationColumns = zoomOperation.getOperationColumns();
        			if (operationColumns != null) {
        				operationColumnsSet = new HashSet<String>();
        				for (int i = 0; i < operationColumns.length; i++) {
        					operationColumnsSet.add(operationColumns[i].getColumnName().toLowerCase());
        				}
        			}
        		}
        	}
        	
        	for (int i  = 0; i < eventWrappers.size(); i++) {
        		event = (SearchDataModelRecordEvent) eventWrappers.get(i).getEvent();
        		SearchResultRecord resultRecord = event.getRecResult();
        		if (resultRecord != null) {
             		// Each event gets exactly one link, so the arrays hold a single entry.
             		int numberOfLinks = 1;
             		String[] links = new String[numberOfLinks];
             		String[] tooltips = new String[numberOfLinks];
             		String[] imagePaths = new String[numberOfLinks];
             		     
              		String logId = event.getRecResult().getLogId();
              		// The log's mask names and formats the record's columns for the zoom clause; it
              		// is read only when there is a zoom operation.
              		RecordMask mask = operationColumnsSet == null ? null : LogWidgetDataHandler.getRecordMask(logId);
              		String searchString = "";
              		if (response != null) {
              			// Takes the log-specific query from the parse response; a null result
              			// falls back to the widget's query.
              			searchString = getSearchQuery(response, logId);
              		}              		
             		
             		if (searchString == null) {
             			searchString = searchQuery;
             		}
              		             		             		
             		DataReference dataReference = event.getRecResult().getDataReference();
             		String zoomWithClause = "";
             		if (operationColumnsSet != null) {
             			//We need to add the group by zoom information to the search query
                  		Record record = resultRecord.getRecord();            		
                  		
                  		// A record whose special type mask is 2 contributes no zoom columns.
                  		if (record != null && record.getSpecialTypeMask() != 2) {
                  			Object[] fields = record.getAllFields();                    		
                    		for (int j = 0; j < fields.length; j++) {	
                    			// Date fields never become zoom conditions; the time range reaches
                    			// the link through the min and max date arguments instead.
                    			if (fields[j] instanceof Date) {
                    				continue;
                    			}	                			
                  					String columnName = null;
                  					if (mask != null) {
                  						MaskColumn maskColumn = mask.getMaskColumn(j);
                  						if (maskColumn != null) {
                  							columnName = maskColumn.getName();	
                  						}
                  					}

                  					String columnValue = null;
                  					if (mask != null) {
                  						MaskColumn col = mask.getMaskColumn(j);
                  						if (col != null) {
                  							columnValue = col.format(fields[j]).toString();
                  							//If the value length is larger than the configured maximum we do not add this value into the link
                  							if (maxColumnLinkLength > 0 && columnValue.length() > maxColumnLinkLength) {
                  								columnValue = null;
                  							}
                  						}
                  					}

                  					// A field is skipped when the mask has no column for its
                  					// index, or when its formatted value was dropped for length.
                  					// For example, with the default limit, a 1500-character value
                  					// is left out.
                  					if (columnName == null || columnValue == null) {
                  						continue;
                  					}
                  					
                  					// Parentheses in column names get a backslash, so count(x)
                  					// becomes count\(x\).
                  					columnName = ZalmerioUtil.replaceAll(columnName, "(", "\\(");
                  					columnName = ZalmerioUtil.replaceAll(columnName, ")", "\\)");
            
                  					String columnValueLink = columnValue;
                  					columnValueLink = "\"" + columnValueLink + "\"";
                  					// Newlines and tabs are flattened to spaces so the value stays
                  					// on one line.
                  					columnValueLink = ZalmerioUtil.replaceAll(columnValueLink, "\n", " ");
                  					columnValueLink = ZalmerioUtil.replaceAll(columnValueLink, "\t", " ");
                  					// The value is wrapped in double quotes first, and then every
                  					// double quote, including the wrapping ones, becomes the
                  					// &quot; entity; apostrophes become the XPLG_APOS marker. For
                  					// example, ab"c becomes &quot;ab&quot;c&quot;.
                  					columnValueLink = ZalmerioUtil.replaceAll(columnValueLink, "\"", "&quot;");
                  					columnValueLink = ZalmerioUtil.replaceAll(columnValueLink, "'", "XPLG_APOS");

                  					// Only the zoom operation's columns are added, joined with
                  					// AND. For example: host=&quot;srv1&quot; AND
                  					// app=&quot;web&quot;.
                  					if (operationColumnsSet != null && operationColumnsSet.contains(columnName.toLowerCase())) {
                  						if (zoomWithClause.length() == 0) {
                  							zoomWithClause = columnName + "=" + columnValueLink;
                  						} else {
                  							zoomWithClause = zoomWithClause + " AND " + columnName + "=" + columnValueLink;
                  						}
                  					}                  					
                  			}            
                  		}    
             		}
             		
             		if (zoomWithClause.length() > 0) {
             			// A bare "*" query is replaced by the zoom clause. Any other query is
             			// wrapped in parentheses and ANDed with it, so error becomes (error) AND
             			// host=&quot;srv1&quot;.
             			if (searchString.trim().equals("*")) {
             				searchString = zoomWithClause;
             			} else {
             				searchString = "(" + searchString + ") AND " + zoomWithClause;
             			}             			
             		}
             		
            		String searchStringForJavaScript = toJavaScriptStringContent(searchString);
            		String logIdForJavaScript = toJavaScriptStringContent(logId);
            		String dataReferenceKeyForJavaScript = (dataReference != null ? toJavaScriptStringContent(dataReference.getKey()) : "");
             		
             		// [BASE_DIRECTORY] stays as literal text in the link. The arguments are the
             		// log id, the query, the data reference key (empty when there is none) and the
             		// two date strings, each escaped for a single-quoted string.
             		links[0] = "javascript:openLogFromSearch('[BASE_DIRECTORY]','" + logIdForJavaScript + "', '" + searchStringForJavaScript + "', 'true', null, false, '" + dataReferenceKeyForJavaScript + "', '" + toJavaScriptStringContent(minDateString)  + "', '" + toJavaScriptStringContent(maxDateString) + "')";
                                          
                   
                     GridValueWrapper linkWrapper = GridValueWrapper.createImageLinkGridValueWrapper(links, null, null);
                     linkWrapper.setTarget("");
                     event.setLinkWrapper(linkWrapper);                     
        		}
        	}
        }        
        // Every non-error search result gets a general link wrapper, even when it has no events.
        GridValueWrapper linkWrapper = createGeneralLinkWrapper(widgetDataHandlerRequest);         
        result.setGeneralLinkWrapper(linkWrapper);        
    }
    	
	@Override
	public int getWidgetDataResponseType(WidgetDataHandlerRequest widgetDataHandlerRequest) {
    	String viewType = widgetDataHandlerRequest.getParam(PARAM_XPLG_VIEW_TYPE);
    	return getWidgetDataResponseTypeByViewType(viewType);
	}
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Query validation messages are appended after the inherited ones. A list is created only
		// when the parent returned null and the query produced messages, so the result may still
		// be null.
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
	protected boolean isForward() {
		return false;
	}

	/**
	 * Returns null for null. The value is HTML-encoded first. Backslashes are doubled before
	 * quotes are escaped, so the backslashes added for quotes are not doubled again; after the
	 * HTML step, an apostrophe becomes \' and a line feed becomes \n.
	 */
	private static String toJavaScriptStringContent(String value) {
		if (value == null) {
			return null;
		}
		String result = ZalmerioUtil.updateAsHtmlString(value);
		result = ZalmerioUtil.replaceAll(result, "\\", "\\\\");
		result = ZalmerioUtil.replaceAll(result, "'", "\\'");
		result = ZalmerioUtil.replaceAll(result, "\"", "\\\"");
		result = ZalmerioUtil.replaceAll(result, "\r", "\\r");
		result = ZalmerioUtil.replaceAll(result, "\n", "\\n");
		// A percent sign becomes \x25, the same character inside a JavaScript string, so no raw %
		// is left in the javascript: URL to be percent-decoded.
		result = ZalmerioUtil.replaceAll(result, "%", "\\x25");
		return result;
	}
}
