/*
 * Connects dashboard UI inputs with the search queries of the dashboard's gadgets.
 * updateDashboardWithUiInputs parses each gadget's search query, with that gadget's input values
 * attached by updateInputQueryInfoRequest, and collects the input names the parser reports. It
 * then adds a text input to the dashboard for each reported name it lacks. It drops the
 * dashboard's input set when nothing is reported and the set holds no inputs, and it removes
 * temporary inputs whose names were not reported. The remaining static methods turn the predefined
 * list manager's lists into JSON arrays for the view.
 */
package zalmerio.eye.site.widgets.view.common.uiinputs.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.data.filters.query.inputs.InputQueryInfo;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoResponse;
import zalmerio.eye.data.filters.query.inputs.InputQueryValue;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.search.SearchWidgetDataHandler;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.WidgetsViewUIInputDataFactory;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListPredefinedManager;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;

public class WidgetsViewUIInputsUtil {
	
	/**
	 * Attaches to parseRequest a new InputQueryInfoRequest with one InputQueryValue for each UI
	 * input whose value is non-null, keyed by the input map key and carrying the input's extra
	 * data. With a null argument nothing happens, and parseRequest keeps its previous input
	 * request.
	 */
	public static void updateInputQueryInfoRequest(SearchQueryParseRequest parseRequest,
			WidgetsViewUIInputs uiInputs) {
		if(parseRequest==null||uiInputs==null)
			return;
		
		InputQueryInfoRequest inputRequest=new InputQueryInfoRequest();
		HashMap<String, WidgetsViewUIInput> inputs=uiInputs.getUiInputs();
		
		for(Iterator<Map.Entry<String, WidgetsViewUIInput>> it=inputs.entrySet().iterator();it.hasNext();)
		{
			Map.Entry<String, WidgetsViewUIInput> entry=it.next();
			String key=entry.getKey();
			WidgetsViewUIInput uiInput=entry.getValue();
			Object value=uiInput.getValue();
			if(value!=null)
			{
				InputQueryValue inputValue=new InputQueryValue(key, value);
				inputValue.setExtraData(uiInput.getExtraData());
				
				inputRequest.addInputValue(key, inputValue);
			}
				
		}
		
		parseRequest.setInputRequest(inputRequest);
		
		
	}

	/**
	 * allowTemporaryUiInputs becomes the temporary flag of each input this call creates.
	 */
	public static void updateDashboardWithUiInputs(WidgetsView dashboard,boolean allowTemporaryUiInputs) {
		// Input infos reported by all gadgets, keyed by name; when two gadgets report the same
		// name, the later gadget's info wins.
		Map<String, InputQueryInfo> gadgetsUiInputInfos=new HashMap<String, InputQueryInfo>();
		
		WidgetsViewUIInputs dashboardUiInputs=dashboard.getUiInputs();
		
		PortalGadget[] gadgets=dashboard.getAllGadgets();
		if(gadgets!=null)
		{
			for(int i=0;i<gadgets.length;i++)
			{
				PortalGadget gadget=gadgets[i];
				WidgetDataRequest widgetDataRequest=gadget.getWidgetDataRequest();		
				WidgetsViewUIInputs gadgetUiInputs=null;
				WidgetDataFilter widgetDataFilter=widgetDataRequest.getDataFilter();
				// Gadget inputs are used only for a filtered gadget handled by
				// SearchWidgetDataHandler; every other gadget is parsed with an empty input set.
				if(widgetDataFilter!=null)
				{
					WidgetDataHandler widgetDataHandler=WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
					if(widgetDataHandler instanceof SearchWidgetDataHandler)
					{
						gadgetUiInputs=widgetDataFilter.getUiInputs();
					}
				}
				
				// The query is parsed for every gadget, whatever its handler.
				String searchQuery=SearchWidgetDataHandler.getSearchQuery0(widgetDataRequest);
				SearchQueryParseRequest parseRequest=new SearchQueryParseRequest(widgetDataRequest.getUserContext(), searchQuery);
				
				if(gadgetUiInputs==null)
					gadgetUiInputs=new WidgetsViewUIInputs();
				updateInputQueryInfoRequest(parseRequest, gadgetUiInputs);
				SearchQueryParseResponse response=SearchUtil.getSearchQueryParseResponse(parseRequest);
				
				if(response!=null&&response.getComplexQuery()!=null&&response.getComplexQuery().getInputsResponse()!=null)
				{
					InputQueryInfoResponse inputsResponse=response.getComplexQuery().getInputsResponse();
					if(inputsResponse!=null)
					{
					Map<String, InputQueryInfo> inputInfos=inputsResponse.getInputsInfoMap();
					if(inputInfos!=null&&inputInfos.isEmpty()==false)
						gadgetsUiInputInfos.putAll(inputInfos);
					
					}
				}
						
				
				
			}
			
			if(gadgetsUiInputInfos!=null&&gadgetsUiInputInfos.isEmpty()==false)
			{
				if(dashboardUiInputs==null) //create dashboardUiInputs if needed
				{
					dashboardUiInputs=new WidgetsViewUIInputs();
					dashboard.setUiInputs(dashboardUiInputs); // register with dashboard
				}

				// add each uiinput part of dashboardUiInputs if not exist yet
				for(Iterator<InputQueryInfo> it=gadgetsUiInputInfos.values().iterator();it.hasNext();)
				{
					InputQueryInfo inputInfo=it.next();
					
					String name=inputInfo.getName();
					
					WidgetsViewUIInput uiInput=dashboardUiInputs.getUIInput(name);
					// An existing dashboard input with the same name is kept as it is; only
					// missing names get a new input.
					if(uiInput==null)
					{
						uiInput=new WidgetsViewUIInput();
						uiInput.setKey(name);
						uiInput.setLabel(name);
						uiInput.setTemporary(allowTemporaryUiInputs);
						
						// Placed after the current last position, so after a maximum of 3 the new
						// input takes 4.
						uiInput.setPosition(dashboardUiInputs.getMaxPosition() + 1);
						
						// New inputs are text inputs; if the factory returns null, the input is
						// added without data.
						WidgetsViewUIInputData data = WidgetsViewUIInputDataFactory
								.getWidgetsViewUIInputDataByType("text");
						if (data != null) {
							uiInput.setData(data);
						}
						dashboardUiInputs.addUIInput(uiInput);
					}
					
				}
		

			}
			else
			{
				// no uiinputs of type input in the dashboard, there might be another types while deleting a gadget
				if(dashboardUiInputs!=null&&dashboardUiInputs.hasInputs()==false)
				{
					// The set is dropped only when it holds no inputs; a set that still has inputs
					// is kept and trimmed below.
					dashboard.setUiInputs(null);// cancel dashboard uiinputs
				}
			}
			
		}
		
		// if there are any inputs left in dashboarduiinputs part of dashboard uiinputs, will remove temporary one 
		if(dashboardUiInputs!=null&&dashboardUiInputs.hasInputs())
		{
			// Receives the names the gadgets reported, an empty set when none were reported. The
			// local still refers to a set removed above, but that set had no inputs, so this
			// branch is not taken for it.
			dashboardUiInputs.removeTemporaryUiInputs(gadgetsUiInputInfos.keySet());
			
		}
		
	}


	/**
	 * Each predefined list name becomes an object whose value and display_value are both the name;
	 * a null list from the manager yields an empty array.
	 */
	public static JSONArray getUiInputListPredefinedNames() {
		JSONArray predefinedNamesJsonArr=new JSONArray();
		WidgetsViewUIInputDataListPredefinedManager predefinedManager=WidgetsViewUIInputDataListPredefinedManager.getInstance();
		List<String> predefinedsList=predefinedManager.getPredefineds();
		
		if(predefinedsList!=null)
		{
			for(int i=0;i<predefinedsList.size();i++)
			{
				String predefined=predefinedsList.get(i);
				JSONObject obj=new JSONObject();
				obj.put("value", predefined);
				obj.put("display_value", predefined);
				predefinedNamesJsonArr.add(obj);
			}
		}
		
		return predefinedNamesJsonArr;
	}
	
	public static boolean isPredefinedListNameExists(String name) {
		
		return WidgetsViewUIInputDataListPredefinedManager.getInstance().isPredefinedListExist(name);
	}
	
	/**
	 * Returns at most the first five entries of the named list as value and displayValue objects.
	 * The array is empty when the list does not exist or its entries are null.
	 */
	public static JSONArray getUiInputListPredefinedEntriesPreview(String name) {
		JSONArray entriesPreviewJsonArr=new JSONArray();
		WidgetsViewUIInputDataListPredefinedManager predefinedManager=WidgetsViewUIInputDataListPredefinedManager.getInstance();
		
		if(predefinedManager.isPredefinedListExist(name))
		{
			List<WidgetsViewUIInputDataList.ListEntry> entries=predefinedManager.getPredefinedListEntries(name);
			
			if(entries!=null)
			{
				// preview only the first few entries
				for(int i=0;i<entries.size()&&i<5;i++)
				{
					WidgetsViewUIInputDataList.ListEntry predefined=entries.get(i);
					JSONObject obj=new JSONObject();
					obj.put("value", predefined.getValue());
					obj.put("displayValue", predefined.getDisplayValue());
					entriesPreviewJsonArr.add(obj);
				}
			}
			
		}
		
		
		return entriesPreviewJsonArr;
	}

	

}
