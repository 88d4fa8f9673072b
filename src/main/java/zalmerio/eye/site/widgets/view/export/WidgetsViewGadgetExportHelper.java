/*
 * Turns a simple widget data result into a grid model by finding the search it refers to. The
 * result's JSON names a searchId. That id is looked up among the search models held for the HTTP
 * request, and the current table result of that search is repackaged as a records result and
 * wrapped in a SearchEngineEventsGridTableModel. Each step returns null when something is missing
 * or fails, so callers must handle a null model.
 */
package zalmerio.eye.site.widgets.view.export;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchResult;
import zalmerio.eye.search.ui.MultiSearchModelHelper;
import zalmerio.eye.search.ui.model.UISearchDataModelEventWrapper;
import zalmerio.eye.search.ui.model.result.UISearchDataResult;
import zalmerio.eye.search.ui.model.result.UISearchRecordsDataResult;
import zalmerio.eye.search.ui.model.result.UISearchTableDataResult;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.widgets.data.handler.simple.UISimpleDataResult;
import zalmerio.eye.site.widgets.view.portal.gadgets.SearchEngineEventsGridTableModel;

public class WidgetsViewGadgetExportHelper {

	protected static final Logger log = Logger.getLogger(WidgetsViewGadgetExportHelper.class);

	/**
	 * The export flags are set before init is called. Returns null when the simple result cannot
	 * be resolved to search records.
	 */
	public static GridTableModel getTableModelFromSimpleDataResult(HttpServletRequest request,
			UISimpleDataResult uiDataResult, boolean exportToCsv, boolean exportToExcel) 
	{
		UISearchRecordsDataResult uiRecordsDataResult = getUiRecordsDataResult(request, uiDataResult);
		if (uiRecordsDataResult == null)
			return null;

		SearchEngineEventsGridTableModel searchEngineEventsGridTableModel = new SearchEngineEventsGridTableModel(uiRecordsDataResult);
		searchEngineEventsGridTableModel.setExportToCsv(exportToCsv);
		searchEngineEventsGridTableModel.setExportToExcel(exportToExcel);

		searchEngineEventsGridTableModel.init();

		return searchEngineEventsGridTableModel;
	}

	/**
	 * Only a search whose current UI result is a UISearchTableDataResult qualifies. Its event
	 * wrappers and model meta are passed into a new records result. A null request or id, an
	 * unknown search, a missing current result, or any exception gives null.
	 */
	public static UISearchRecordsDataResult getUiRecordsDataResult(HttpServletRequest request, String searchId)
	{
		if (request == null || searchId == null)
			return null;

		try {

			SearchModel searchModel = MultiSearchModelHelper.getSearchModelFromRequest(request, searchId);
			if (searchModel == null)
				return null;

			SearchResult currentResult = searchModel.getCurrentResult();
			if (currentResult == null || currentResult.getTableDataModel() == null)
				return null;

			UISearchDataResult currentUISearchDataResult = currentResult.getTableDataModel().getCurrentUISearchDataResult();
			if (!(currentUISearchDataResult instanceof UISearchTableDataResult))
				return null;

			UISearchTableDataResult uiSearchTableDataResult = (UISearchTableDataResult)currentUISearchDataResult;
			List<UISearchDataModelEventWrapper> searchResultEventWrappers = uiSearchTableDataResult.getSearchResultEventWrappers();

			UISearchRecordsDataResult uiSearchRecordsDataResult = new UISearchRecordsDataResult();
			uiSearchRecordsDataResult.setSearchResultEventWrappers(searchResultEventWrappers);
			uiSearchRecordsDataResult.setSearchDataModelMeta(uiSearchTableDataResult.getSearchDataModelMeta());

			return uiSearchRecordsDataResult;
		}
		catch (Exception e) 
		{
			log.error("Could not parse json from UISimpleDataResult obj", e);
			return null;
		}    

	}

	/**
	 * Expects a JSON object with a string searchId. Unparseable JSON, a non-object root or a
	 * non-string id throws inside the try and yields null. A missing id yields null from the other
	 * overload.
	 */
	public static UISearchRecordsDataResult getUiRecordsDataResult(HttpServletRequest request, UISimpleDataResult uiDataResult)
	{
		if (request == null || uiDataResult == null)
			return null;

		try {

			String json = uiDataResult.getJson();
			if (json == null)
				return null;

			JSONParser parser=new JSONParser(); 
			JSONObject parsed = (JSONObject)parser.parse(json);
			String searchId = (String)parsed.get("searchId");
			
			return getUiRecordsDataResult(request, searchId);
		}
		catch (Exception e) 
		{
			log.error("Could not parse json from UISimpleDataResult obj", e);
			return null;
		}    
	}
}
