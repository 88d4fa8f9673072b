/*
 * Produces a widget's search-query data. On a normal request it builds a JSON description of the
 * search (search id, time interval, live flag, full query) plus a "View in Search" link. On an
 * export it hands request building, data creation and response typing to a search-result events
 * handler. createWidgetDataHandlerRequest must run before createWidgetUIData, because it stores
 * the incoming request in a field that createWidgetUIData reuses; createWidgetUIData in turn sets
 * fullQuery, which createLinkWrapper reads. createCustomWidgetDataResponseByType turns the simple
 * result into a JSON data model or, for exports carrying stored records, into a records result.
 */
package zalmerio.eye.site.widgets.data.handler;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;

import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.search.common.SearchDataRequest;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.search.SearchResultEventsWidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.simple.SimpleDataModel;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.data.ui.WidgetRecordsDataResult;
import zalmerio.eye.site.widgets.view.export.WidgetsViewGadgetExportHelper;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.WebUtil;
import zalmerio.eye.util.ZalmerioUtil;

public class QueryWidgetDataHandler extends WidgetDataHandler {
	
	public final static String SEARCH_ID_TO_CLONE_FROM = "searchIdToCloneFrom";
	
	public final static String SEARCH_ID_JSON_KEY = "searchId";
	
	public final static String UI_RECORDS_DATA_RESULT = "uiRecordsDataResult";
	
	/**
	 * Delegate used for export requests and to build the search request behind the query JSON.
	 */
	protected SearchResultEventsWidgetDataHandler searchResultEventsWidgetDataHandler = new SearchResultEventsWidgetDataHandler();
	
	/**
	 * Per-request state held on the handler: set only on the non-export path of
	 * createWidgetDataHandlerRequest and read later by createWidgetUIData.
	 */
	protected WidgetDataRequest widgetDataRequest;
	
	/**
	 * Stays "" until createWidgetUIData fills it from the search request; createLinkWrapper puts
	 * it into the link.
	 */
	protected String fullQuery = "";
	
	public QueryWidgetDataHandler () {
		
	}
	
	@Override
	public WidgetDataHandlerRequest createWidgetDataHandlerRequest (WidgetDataRequest wdr) {
		
		// Either an export flag or an export key sends the whole request through the events
		// handler with fresh data generation forced, and widgetDataRequest is not updated.
		if(wdr.isExport() || wdr.getExportKey()!=null) {
			WidgetDataHandlerRequest whdr = searchResultEventsWidgetDataHandler.createWidgetDataHandlerRequest(wdr);
			whdr.setExport(true);
			whdr.setForceDataGeneration(true);
			return whdr;
		}
		
		this.widgetDataRequest=wdr;
		
		WidgetDataHandlerRequest whdr = new WidgetDataHandlerRequest(wdr);
		
		//no cache
		whdr.setUseCache(false);
		
		// The gadget id doubles as the id of the search to clone from, stored below under
		// SEARCH_ID_TO_CLONE_FROM.
		String newSearchId = whdr.gadgetId;
		
		//basic WidgetDataHandlerRequest setup
		updateBasicWidgetDataHandlerRequest(wdr, whdr);
		
		String searchQuery = wdr.getParam("xplg_searchQuery");
		
		whdr.addParam("xplg_searchQuery", searchQuery);
		
		whdr.addParam(SEARCH_ID_TO_CLONE_FROM, newSearchId);
		
		updateTimeFilter(wdr, whdr);
		
		// When the servlet request asks for export, the records for this search id are fetched now
		// and kept in ext data for createCustomWidgetDataResponseByType, which removes them after
		// use.
		if(wdr.getExtDataObj() instanceof HttpServletRequest && "true".equals(wdr.getParam("isExport"))) {
			HttpServletRequest request = (HttpServletRequest) wdr.getExtDataObj();
			
			UISearchRecordsDataResult uiRecordsDataResult = WidgetsViewGadgetExportHelper.getUiRecordsDataResult(request, newSearchId);
		
			whdr.addExtData(UI_RECORDS_DATA_RESULT, uiRecordsDataResult);
			whdr.addExtData("isExport", "true");
		}
			
					
		return whdr;
		
	}
	
	@Override
	protected UIDataResult createWidgetUIData (WidgetDataHandlerRequest whdr) {
		if(whdr.isExport()) {
			return searchResultEventsWidgetDataHandler.createNotSynchedWidgetUIData(whdr);
		}
		
		UISimpleDataResult dr = new UISimpleDataResult();
		
		JSONObject json = new JSONObject();
		
		//data generation
		WidgetDataHandlerRequest createWidgetDataHandlerRequest = searchResultEventsWidgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
		
		SearchDataRequest searchDataRequest = searchResultEventsWidgetDataHandler.createSearchDataRequest(createWidgetDataHandlerRequest);
		
		searchDataRequest.updateComplexQuery();
		
		ComplexSearchQuery complexSearchQuery = searchDataRequest.getComplexQuery();
		
		if(complexSearchQuery != null) {

			// Error type 1 means missing input keys, found either in the query's inputs response
			// or on whdr, and carries no details; type 0 carries the query's title, message and
			// query text.
			if(complexSearchQuery.getErrorMessage()!=null && complexSearchQuery.getErrorMessage().length()>0) {
				
				InputQueryInfoResponse iqir = complexSearchQuery.getInputsResponse();

				if((iqir!=null && ((iqir).hasMissingKeys())) || whdr.hasMissingKeys()) {

					dr.setErrorType(1);
					
					return dr;
				}

				dr.setErrorType(0);
				dr.setErrorTitle(complexSearchQuery.getErrorTitle());
				dr.setErrorMessage(complexSearchQuery.getErrorMessage());
				dr.setErrorQuery(complexSearchQuery.getErrorQuery());
						
				return dr;
			}
			else {

				// Without an error message, missing keys still give error type 1, but in a
				// UISearchDataResult rather than the UISimpleDataResult.
				InputQueryInfoResponse iqir = complexSearchQuery.getInputsResponse();

				if((iqir!=null && ((iqir).hasMissingKeys())) || whdr.hasMissingKeys()) {

					UISearchDataResult uisdr = new UISearchDataResult();
					
					uisdr.setErrorType(1);
					
					return uisdr;
				}

			}
		}
				
		// Holds the gadget id stored by createWidgetDataHandlerRequest.
		json.put(SEARCH_ID_JSON_KEY, whdr.getParam(SEARCH_ID_TO_CLONE_FROM));
		
		DateFilter timeFilter = createWidgetDataHandlerRequest.getTimeFilter();
		
		String dateFormat = "MM/dd/yyyy;HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		
		// no time filter: all the data ("fixed#allData")
		if (timeFilter == null) {
			json.put("fixedInterval", "fixed#allData");
		} else {
			// Each bound is formatted as MM/dd/yyyy;HH:mm:ss and the two are joined by ';' behind
			// a "range#" prefix, so the value has four ';'-separated parts, date and time for each
			// bound.
			String fixedInterval = sdf.format(timeFilter.getMinDate())+";"+sdf.format(timeFilter.getMaxDate());
			
			json.put("fixedInterval", "range#"+fixedInterval);
			
			json.put("isLive", timeFilter.isLiveOpType());
		}
	
		// Must be set before createLinkWrapper is called below, since the link is built from
		// fullQuery.
		fullQuery = searchDataRequest.getQuery();
		
		json.put("query", fullQuery);

		dr.setJson(json.toJSONString());
		
		dr.setGeneralLinkWrapper(createLinkWrapper(whdr));
		
		return dr;
	}
 	
	@Override
	protected int getWidgetDataResponseType (WidgetDataHandlerRequest whdr) {

		if(whdr.isExport()) {
			return searchResultEventsWidgetDataHandler.getWidgetDataResponseType(whdr);
		}
		
		return RESPONSE_TYPE_EVENTS_SEARCH_QUERY;

	}
	
	/**
	 * Builds a one-link wrapper that opens the search view with the full query, the clone-from
	 * search id, the time bounds in epoch milliseconds and the gadget id.
	 */
	protected GridValueWrapper createLinkWrapper (WidgetDataHandlerRequest whdr) {
		
		String searchQuery = whdr.getParam("xplg_searchQuery");
		
		String[] links = new String[1];
		
		if(searchQuery != null) {
			searchQuery = WebUtil.formatSearchTermForLink(searchQuery, false, true);

			searchQuery = ZalmerioUtil.replaceAll(searchQuery, "&", "XPLG_AMPERSAND");
		}
		
		String linkQuery = fullQuery;
		
		if(linkQuery != null) {
			linkQuery = WebUtil.formatSearchTermForLink(linkQuery, false, true);

			// Done after link formatting, so an '&' inside the query is not read as a separator
			// between the link's own parameters.
			linkQuery = ZalmerioUtil.replaceAll(linkQuery, "&", "XPLG_AMPERSAND");
		}
		
		String searchId = whdr.getParam(SEARCH_ID_TO_CLONE_FROM);
		
		// Falls back to the gadget id when the parameter is missing or empty.
		if(StringUtil.isEmpty(searchId)) {
			searchId = whdr.gadgetId;
		}
							
		// -1 marks an absent bound; each bound is checked on its own, so a filter with only a
		// minimum date yields a real startTime and endTime=-1.
		long min = -1;
		long max = -1;
		
		DateFilter timeFilter = whdr.getTimeFilter();
		
		if(timeFilter!=null) {
			
			Date minDate = timeFilter.getMinDate();
			if(minDate != null) {
				min = minDate.getTime();
			}
			
			Date maxDate = timeFilter.getMaxDate();
			
			if(maxDate!=null) {
				max = maxDate.getTime();
			}
		}
					
		links[0] = "javascript:openGadgetLink('[BASE_DIRECTORY]search/view/loadSearchModel.jsp?', 'searchQuery="+linkQuery+"&searchIdToCloneFrom="+searchId+"&requesterType=2&startTime="+min+"&endTime="+max+"&gadgetId="+whdr.getGadgetId()+"')";
				
		String[] texts = null;
		texts = new String[1];
		texts[0] = "View in Search";
		
		GridValueWrapper linkWrapper = GridValueWrapper.createTextLinkGridValueWrapper("View in Search", links, texts);
		
		linkWrapper.setTarget(null);
		
		linkWrapper.addClassName("WIDGETS_PORTAL_GADGET_GENERAL_ZOOM_IN_LINK");
		
		linkWrapper.setCanNotBeUpdated();
		
		return linkWrapper;
		
	}
	
	@Override
	protected WidgetDataResponse createCustomWidgetDataResponseByType (int responseType, WidgetDataHandlerRequest whdr, UIDataResult uidr) {
		
		// Only the events-search-query type with a simple result is handled here; any other
		// combination returns null.
		if(responseType==RESPONSE_TYPE_EVENTS_SEARCH_QUERY && uidr instanceof UISimpleDataResult) {
		 	WidgetDataResponse wdr = new WidgetDataResponse();
	
		 	UISimpleDataResult uiSimpleDataResult = (UISimpleDataResult) uidr;

		 	Object data = null;
		 	
		 	Object uiRecordsDataResultObj = whdr.getExtData(UI_RECORDS_DATA_RESULT);
		 	
		 	boolean isExport = "true".equals(whdr.getExtData("isExport"));
		 	
		 	if(isExport && uiRecordsDataResultObj instanceof UISearchRecordsDataResult) {
		 		UISearchRecordsDataResult uiRecordsDataResult = (UISearchRecordsDataResult) uiRecordsDataResultObj;
		 		
		 		// Removed so the records object does not stay attached to the request after it has
		 		// been used.
		 		whdr.removeExtData(UI_RECORDS_DATA_RESULT);
		 		
		 		int numOfEvents = -1;
		 		boolean needToTruncateResult = false;
		 		
		 		// Both values are optional: if "custom_numOfEvents" is absent, unboxing null
		 		// throws before the truncate flag is read, leaving -1 and false; a value of
		 		// another type fails the cast the same way.
		 		try {
		 			numOfEvents = (Integer)whdr.getExtData("custom_numOfEvents");
		 			needToTruncateResult = Boolean.TRUE.equals(whdr.getExtData("custom_needToTruncateResult"));
		 		}
		 		catch (Exception e) {
					
				}
		 		
		 		WidgetRecordsDataResult widgetUIDataResult = createWidgetRecordsDataResult(whdr, uiRecordsDataResult, numOfEvents,
								needToTruncateResult);
		 		
		 		data = widgetUIDataResult;
		 	}
		 	else {
		 		SimpleDataModel simpleDataModel = new SimpleDataModel();
				
				simpleDataModel.setJson(uiSimpleDataResult.getJson());
		
				data = simpleDataModel;
				
				// Status 0 is set only on this JSON path; the export path leaves the status as
				// constructed.
				wdr.setStatus(0);
		 	}

		 	wdr.setDataObject(data);
		    
		    return wdr;
		}
		
		return null;
	}

}
