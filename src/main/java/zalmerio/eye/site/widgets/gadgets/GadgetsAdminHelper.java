/*
 * Builds JSON that the gadget admin side uses, starting from a search. One path picks a gadget
 * spec id from the search model's data type, gadget type and view type. It fetches that spec from
 * the widgets manager and seeds the spec's preferences with defaults and with the title, query,
 * time range and axis or grouping values derived here. The other path takes a query from an HTTP
 * request or a prebuilt request object and expands saved searches and environment variables. It
 * then rewrites the query with app and dashboard data sources and dashboard inputs, and parses it
 * to report complexity, output columns, any error and the resolved query.
 */
package zalmerio.eye.site.widgets.gadgets;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.data.filters.query.inputs.InputQueryInfoRequest;
import zalmerio.eye.search.SavedSearch;
import zalmerio.eye.search.SearchModel;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.search.data.SearchDataMetaColumnInfo;
import zalmerio.eye.search.query.ComplexSearchQuery;
import zalmerio.eye.search.query.ComputationComplexQuery;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.views.SearchViewOptionsGroup;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class GadgetsAdminHelper {
	/**
	 * Same as the seven-argument overload with no explicit search string, so the query comes from
	 * the model.
	 */
	public static JSONObject getGadgetSpecDataJsonObj(SearchModel model,String xplg_gadgetType, String xplg_title,	String xplg_timeType, String xplg_timeAmount, String xplg_timeUnit) {
		return getGadgetSpecDataJsonObj(model,xplg_gadgetType, xplg_title,	xplg_timeType, xplg_timeAmount, xplg_timeUnit, null);
	}
	
	/**
	 * Returns null when no spec id is chosen or the manager has no spec for that id. No id is
	 * chosen for an unknown data type or an unmatched view type. Otherwise it returns the spec's
	 * JSON with its pref values filled in.
	 */
	public static JSONObject getGadgetSpecDataJsonObj(SearchModel model,String xplg_gadgetType, String xplg_title,	String xplg_timeType, String xplg_timeAmount, String xplg_timeUnit, String searchString) {
		JSONObject gadgetSpecDataObj = null;
		
		ZalmeRioWidgetsManager zalmeRioWidgetsManager = ZalmeRioWidgetsManager.getIntsance();
		
		// The view type selects the chart kind. The group type only matters for bar charts, where
		// "stack" switches to the stacked variant.
		String xplg_graphType = model.getViewType();
		String groupType = model.getViewGroupType();
		
		boolean isSimple = false;
		boolean isComplex = false;
		boolean isTransaction =false;
		boolean isChart = false;
		
		boolean isOverTime = false;
		boolean isEvents = false;
		
		// 0 = simple, 1 = complex, 2 = transactions
		int dataType = model.getDataType();
		// Any other value leaves all three flags false, so no spec id is chosen and the method
		// returns null.
		if (dataType == 0){
			isSimple = true;
		} else if (dataType == 1){
			isComplex = true;
		} else if (dataType == 2){
			isTransaction = true;
		}
		
		// xplg_title
		JSONArray userPrefsArray = new JSONArray();
		// Prefs collected here are only a source of values. Each one reaches the result only if
		// the spec declares a pref with the same name, and it is then merged into that spec entry
		// below.
		JSONObject xplg_titleObj = new JSONObject();
		xplg_titleObj.put("name", "xplg_title");
		xplg_titleObj.put("value", xplg_title);
		userPrefsArray.add(xplg_titleObj);
		
		// xplg_searchQuery
		String xplg_searchQuery = searchString!=null ? searchString : ( model.getOriginalSearchTerm()==null ? model.getSearchTerm(): 
																														model.getOriginalSearchTerm());
		// The query comes from the explicit searchString, else the model's original search term,
		// else its current search term. It is trimmed and each brace is replaced with a
		// placeholder token.
		if (xplg_searchQuery!=null){
			xplg_searchQuery = xplg_searchQuery.trim();
			xplg_searchQuery = ZalmerioUtil.replaceAll(xplg_searchQuery, "{", "XPLG_OPEN_CURLY");
			xplg_searchQuery = ZalmerioUtil.replaceAll(xplg_searchQuery, "}", "XPLG_CLOSE_CURLY");
		}
		
		JSONObject xplg_searchQueryObj = new JSONObject();
		xplg_searchQueryObj.put("name", "xplg_searchQuery");
		xplg_searchQueryObj.put("value", xplg_searchQuery);
		userPrefsArray.add(xplg_searchQueryObj);
		
		// xplg_viewGroupType
		String xplg_viewGroupType = "none";
		// These defaults hold when the view is not summary and no recognised simple-search group
		// option is selected. The options set both values: "Log" gives log, "MetaData" gives apps
		// and "Host" gives host.
		String xplg_groupBy = "log";
		String modelViewGroupType = model.getViewGroupType();
		// Summary view always sends "none" as the group type, while the pie group-by keeps its
		// "log" default.
		if (modelViewGroupType.equals("summary")){
			xplg_viewGroupType = "none";
		} else {
			String selectedOption = model.getOptionsGroupSelectedOptions("simpleSearchGroup");
			if (selectedOption!=null){
				if (selectedOption.equals("Log")){
					xplg_viewGroupType = "log";
					xplg_groupBy = "log";
				} else if (selectedOption.equals("MetaData")){
					xplg_viewGroupType = "apps";
					xplg_groupBy = "apps";
				}else if (selectedOption.equals("Host")){
					xplg_viewGroupType = "host";
					xplg_groupBy = "host";
				}
			}
		}
		
		
		
		// xplg_timeRange
		String xplg_timeRange = "";
		// A time range is added only when a time type is given. "allTime" maps to "fixed#allData";
		// anything else appends amount and unit, so amount "15" and unit "minutes" give
		// "custom#last15minutes".
		if (xplg_timeType!=null){
			if (xplg_timeType.equals("allTime")){
				xplg_timeRange = "fixed#allData";
			}else{
				xplg_timeRange = "custom#last" + xplg_timeAmount + xplg_timeUnit;
			}
			JSONObject xplg_timeRangeObj = new JSONObject();
			xplg_timeRangeObj.put("name", "xplg_timeRange");
			xplg_timeRangeObj.put("value", xplg_timeRange);
			userPrefsArray.add(xplg_timeRangeObj);
		}
		
		// Simple data gives a chart id or "events". Complex data gives a chart id, "citiesMap" or
		// "table". Transactions always give "dataSummaryTransactionsTable", whatever the gadget
		// type.
		String gadgetSpecDataId = null;
		if (isSimple){
			if (xplg_gadgetType.equals("chart")){
				// Simple line, bar and heatmap charts plot against time and carry the group type;
				// pie charts carry the group-by value instead.
				if (xplg_graphType.equals("line")){ // Line Chart
					isOverTime = true;
					gadgetSpecDataId = "lineSplineChart";
					// xplg_xAxis
					JSONObject xplg_xAxisObj = new JSONObject();
					xplg_xAxisObj.put("name", "xplg_xAxis");
					xplg_xAxisObj.put("value", "time");
					userPrefsArray.add(xplg_xAxisObj);
					// xplg_viewGroupType
					JSONObject xplg_viewGroupTypeObj = new JSONObject();
					xplg_viewGroupTypeObj.put("name", "xplg_viewGroupType");
					xplg_viewGroupTypeObj.put("value", xplg_viewGroupType);
					userPrefsArray.add(xplg_viewGroupTypeObj);
				}else if (xplg_graphType.equals("bar")){// column chart 
					isOverTime = true;
					gadgetSpecDataId = "columnChart";
					if (groupType.equals("stack")){
						gadgetSpecDataId = "stackedColumnChart";
					}
					// xplg_xAxis
					JSONObject xplg_xAxisObj = new JSONObject();
					xplg_xAxisObj.put("name", "xplg_xAxis");
					xplg_xAxisObj.put("value", "time");
					userPrefsArray.add(xplg_xAxisObj);
					// xplg_viewGroupType
					JSONObject xplg_viewGroupTypeObj = new JSONObject();
					xplg_viewGroupTypeObj.put("name", "xplg_viewGroupType");
					xplg_viewGroupTypeObj.put("value", xplg_viewGroupType);
					userPrefsArray.add(xplg_viewGroupTypeObj);
				}else if (xplg_graphType.equals("heatmap")){// column chart 
					isOverTime = true;
					// Heatmap uses the plain column chart spec and, unlike bar, ignores a "stack"
					// group type.
					gadgetSpecDataId = "columnChart";
					// xplg_xAxis
					JSONObject xplg_xAxisObj = new JSONObject();
					xplg_xAxisObj.put("name", "xplg_xAxis");
					xplg_xAxisObj.put("value", "time");
					userPrefsArray.add(xplg_xAxisObj);
					// xplg_viewGroupType
					JSONObject xplg_viewGroupTypeObj = new JSONObject();
					xplg_viewGroupTypeObj.put("name", "xplg_viewGroupType");
					xplg_viewGroupTypeObj.put("value", xplg_viewGroupType);
					userPrefsArray.add(xplg_viewGroupTypeObj);
				}else if (xplg_graphType.equals("pie")){// pie Chart
					gadgetSpecDataId = "pieChart";
					// xplg_groupBy
					JSONObject xplg_groupByObj = new JSONObject();
					xplg_groupByObj.put("name", "xplg_groupBy");
					xplg_groupByObj.put("value", xplg_groupBy);
					userPrefsArray.add(xplg_groupByObj);
					
				}
			}else {//events
				// Any simple-data gadget type other than "chart" becomes an events gadget.
				isEvents = true;
				gadgetSpecDataId = "events";
			}
		} else if (isComplex){
			if (xplg_gadgetType.equals("chart")){
				if (xplg_graphType.equals("line")){ // Line Chart
					isOverTime = true;
					gadgetSpecDataId = "lineSplineChart";
					// xplg_xAxis
					JSONObject xplg_xAxisObj = new JSONObject();
					xplg_xAxisObj.put("name", "xplg_xAxis");
					// For complex data the x axis is "time" only when the model has an
					// "overtimeGroup" options group, otherwise "label". No group type pref is sent
					// in this case.
					SearchViewOptionsGroup overTimeGroup = model.getOptionsGroup("overtimeGroup");
					if (overTimeGroup == null) {
						xplg_xAxisObj.put("value", "label");
					}else {
						xplg_xAxisObj.put("value", "time");
					}
					userPrefsArray.add(xplg_xAxisObj);
				}else if (xplg_graphType.equals("bar")){// column chart 
					isOverTime = true;
					gadgetSpecDataId = "columnChart";
					if (groupType.equals("stack")){
						gadgetSpecDataId = "stackedColumnChart";
					}
					// xplg_xAxis
					JSONObject xplg_xAxisObj = new JSONObject();
					xplg_xAxisObj.put("name", "xplg_xAxis");
					SearchViewOptionsGroup overTimeGroup = model.getOptionsGroup("overtimeGroup");
					if (overTimeGroup == null) {
						xplg_xAxisObj.put("value", "label");
					}else {
						xplg_xAxisObj.put("value", "time");
					}
					userPrefsArray.add(xplg_xAxisObj);
				}else if (xplg_graphType.equals("heatmap")){// column chart 
					isOverTime = true;
					gadgetSpecDataId = "columnChart";
					// xplg_xAxis
					JSONObject xplg_xAxisObj = new JSONObject();
					xplg_xAxisObj.put("name", "xplg_xAxis");
					SearchViewOptionsGroup overTimeGroup = model.getOptionsGroup("overtimeGroup");
					if (overTimeGroup == null) {
						xplg_xAxisObj.put("value", "label");
					}else {
						xplg_xAxisObj.put("value", "time");
					}
					userPrefsArray.add(xplg_xAxisObj);
				}else if (xplg_graphType.equals("pie")){// pie Chart
					gadgetSpecDataId = "pieChart";
				}
				
				// This is checked after the chart chain, so a map or geomap view type selects the
				// cities map spec.
				if (xplg_graphType.equals("map") || xplg_graphType.equals("geomap") ){
					gadgetSpecDataId = "citiesMap";
				}
				
			} else {//table
				// A complex-data gadget that is not a chart is shown as a table.
				gadgetSpecDataId = "table";
			}
		} else if (isTransaction){
			gadgetSpecDataId = "dataSummaryTransactionsTable";
		}
		
		
		if (gadgetSpecDataId!=null){
			GadgetSpecData gadgetSpecData = zalmeRioWidgetsManager.getGadgetSpecData(gadgetSpecDataId);
			if (gadgetSpecData!=null){
				gadgetSpecDataObj = gadgetSpecData.toJSONObject();
				if (gadgetSpecDataObj!=null){
					// update userprefs
					JSONArray specUserPrefsArray = (JSONArray) gadgetSpecDataObj.get("userPrefs");
					if (specUserPrefsArray!=null){
						for (int i=0; i<specUserPrefsArray.size(); i++) {
							JSONObject specObj = (JSONObject) specUserPrefsArray.get(i);
							String specObjName = (String) specObj.get("name");
							if (specObjName!=null){

								String specDefaultValue = (String) specObj.get("default_value");
								if (specDefaultValue!=null){
									specObj.put("value", specDefaultValue);
								}
								// find same key in new obj
								for (int j=0; j<userPrefsArray.size(); j++) {
									JSONObject obj = (JSONObject) userPrefsArray.get(j);
									String objName = (String) obj.get("name");
									if (objName!=null && objName.equals(specObjName)){
										ZalmerioUtil.mergeJson(specObj, obj);
										break;
									}
								}
							}
						}
					}
					
					// UI prefs only get their defaults copied to value; none of the values built
					// above apply to them.
					JSONArray specUiPrefsArray = (JSONArray) gadgetSpecDataObj.get("uiPrefs");
					if (specUiPrefsArray!=null){
						for (int i=0; i<specUiPrefsArray.size(); i++) {
							JSONObject specObj = (JSONObject) specUiPrefsArray.get(i);
							String specDefaultValue = (String) specObj.get("default_value");
							if (specDefaultValue!=null){
								specObj.put("value", specDefaultValue);
							}
						}
					} 
					
				}
			}
		}
		
		return gadgetSpecDataObj;
	}
	
	/**
	 * Holds the inputs for getSearchParseResponse. A null dashboardDataSources makes the parse
	 * look up the dashboard's sources by app and dashboard id; a non-null one, even an empty one,
	 * is used as given.
	 */
	public static class GadgetSearchParseRequest {
		protected String searchQuery;
		protected String appId;
		protected String dashboardId;
		protected String gadgetId;
		/**
		 * When true, dashboard data sources are never applied, and app data sources are skipped
		 * whenever the dashboard is found.
		 */
		protected boolean overrideDS = false;
		
		protected UserContext userContext;
		/**
		 * Controls whether output column names of computation queries are gathered into the
		 * response.
		 */
		protected boolean getColumnInfo = true;
		protected boolean getQueryLogs = false;
		
		protected ZalmerioDataSources dashboardDataSources = null;
		
		
		public GadgetSearchParseRequest() {
		}
		
		/**
		 * Leaves gadgetId null and overrideDS false, and keeps getColumnInfo at its default of
		 * true.
		 */
		public GadgetSearchParseRequest(String searchQuery, String appId, String dashboardId, UserContext userContext) {
			this.searchQuery = searchQuery;
			this.appId = appId;
			this.dashboardId = dashboardId;
			this.userContext = userContext;
		}
		
		/**
		 * Reads each field from the request parameter of the same name and takes the user context
		 * from the request's UserEnvironment. Data sources are parsed last, from the
		 * dashboardDataSources parameter.
		 */
		public GadgetSearchParseRequest(HttpServletRequest request) {
			this.searchQuery = request.getParameter("searchQuery");
			this.appId = request.getParameter("appId");
			this.dashboardId = request.getParameter("dashboardId");
			this.gadgetId = request.getParameter("gadgetId");
			this.overrideDS =StringUtil.isTrue(request.getParameter("overrideDS"));
			
			UserEnvironment env = UserEnvironment.getUserEnvironment(request);
			this.userContext  = env.getUserContext();
			
			updateDataSources(request);
		}

		/**
		 * Expects JSON like {"required":[{"type":..,"value":..}]} and skips entries with a null or
		 * empty value. If the parameter is absent, the field stays null. If it is present, the
		 * field is set even when an exception interrupts parsing, holding whatever was added
		 * before that point, which may be nothing.
		 */
		private void updateDataSources(HttpServletRequest request) {
			String dashboardDataSourcesJsonStr = request.getParameter("dashboardDataSources");
			if (dashboardDataSourcesJsonStr!=null){
				ZalmerioDataSources dashboardDataSources = new ZalmerioDataSources();
				try{
					JSONParser jsonParser = new JSONParser();
					JSONObject dashboardDataSourcesJsonObj = (JSONObject) jsonParser.parse(dashboardDataSourcesJsonStr);
					if (dashboardDataSourcesJsonObj!=null){
						JSONArray required = (JSONArray) dashboardDataSourcesJsonObj.get("required");
						for (int i=0; i<required.size(); i++) {
							JSONObject dataSourceObj = (JSONObject) required.get(i);
							String sourceType = (String) dataSourceObj.get("type");
							String sourceName = (String) dataSourceObj.get("value");
							if (sourceName!=null && sourceName.length()>0){
								ZalmerioDataSource zalmerioDataSource = new ZalmerioDataSource(sourceType, sourceName);
								dashboardDataSources.addDataSource(zalmerioDataSource, false);
							}
						}
					}
				}catch (Exception e){
				}
				this.dashboardDataSources = dashboardDataSources;
			}
		}
		
		public String getSearchQuery() {
			return searchQuery;
		}

		public void setSearchQuery(String searchQuery) {
			this.searchQuery = searchQuery;
		}

		public String getAppId() {
			return appId;
		}

		public void setAppId(String appId) {
			this.appId = appId;
		}

		public String getDashboardId() {
			return dashboardId;
		}

		public void setDashboardId(String dashboardId) {
			this.dashboardId = dashboardId;
		}

		public String getGadgetId() {
			return gadgetId;
		}

		public void setGadgetId(String gadgetId) {
			this.gadgetId = gadgetId;
		}

		public boolean isOverrideDS() {
			return overrideDS;
		}

		public void setOverrideDS(boolean overrideDS) {
			this.overrideDS = overrideDS;
		}

		public UserContext getUserContext() {
			return userContext;
		}

		public void setUserContext(UserContext userContext) {
			this.userContext = userContext;
		}

		public boolean isGetColumnInfo() {
			return getColumnInfo;
		}

		public void setGetColumnInfo(boolean getColumnInfo) {
			this.getColumnInfo = getColumnInfo;
		}

		public boolean isGetQueryLogs() {
			return getQueryLogs;
		}

		public void setGetQueryLogs(boolean getQueryLogs) {
			this.getQueryLogs = getQueryLogs;
		}

		public ZalmerioDataSources getDashboardDataSources() {
			return dashboardDataSources;
		}

		public void setDashboardDataSources(ZalmerioDataSources dashboardDataSources) {
			this.dashboardDataSources = dashboardDataSources;
		}
		
		
	}
	
	/**
	 * Builds the parse request from HTTP parameters, then parses as the overload below does.
	 */
	public static JSONObject getSearchParseResponse(HttpServletRequest request){
		GadgetSearchParseRequest parseRequest = new GadgetSearchParseRequest(request);
		
		return getSearchParseResponse(parseRequest);
	}
		
	/**
	 * Always returns isSimple, isComplex, columns, isError and errorMessage. resolvedSearchQuery
	 * is added only when data sources or dashboard inputs rewrote the query. A null query gives
	 * isSimple true, no columns and no error.
	 */
	public static JSONObject getSearchParseResponse(GadgetSearchParseRequest parseRequest){
		JSONObject jsonObject = new JSONObject();
		
		boolean isComplex = false;
		boolean isError = false;
		String errorMessage = "";
		
		String searchQuery = parseRequest.getSearchQuery();
		String appId = parseRequest.getAppId();
		String dashboardId = parseRequest.getDashboardId();
		String gadgetId = parseRequest.getGadgetId();
		boolean overrideDS = parseRequest.isOverrideDS();
		UserContext userContext = parseRequest.getUserContext();
		String resolvedSearchQuery = null;
			
		JSONArray columnInfosJsonArr = new JSONArray();
			
		if (searchQuery!=null){
			// CHECK IF QUERY IS SAVED SEARCH
			if (searchQuery.startsWith("search.")){
				// A leading saved-search reference runs up to the first "|". When that saved
				// search exists, its name is replaced by its term, so "search.errors | count"
				// becomes "<term> | count".
				int end = searchQuery.indexOf("|",0);
				String search =   end==-1 ? searchQuery : searchQuery.substring(0, end).trim() ;	
				if (search.length()>0){
					SavedSearch savedSearch = SearchViewHelper.getSavedSearchBySearchTerm(search, userContext, true);
					if (savedSearch!=null){
						searchQuery = searchQuery.replace(search,savedSearch.getSearchTerm());
					} 
				}
			}

			// A query that still starts with "search." after expansion is looked up again. If that
			// lookup finds nothing, the error is set and every later resolution step is skipped.
			boolean searchQueryOk = true;
			if (searchQuery.startsWith("search.")){// SAVED SEARCH
				int end = searchQuery.indexOf("|",0);
				String search =   end==-1 ? searchQuery : searchQuery.substring(0, end).trim() ;
				if (search.length()>0){
					SavedSearch savedSearch = SearchViewHelper.getSavedSearchBySearchTerm(search, userContext, true);
					if (savedSearch==null){
						isError = true;
						errorMessage = "Saved search " + search + " does not exist";	
						searchQueryOk = false;
					}
				}else{
					searchQuery = SearchViewHelper.getSavedSearchSearchTerm(searchQuery, userContext);
				}
			}
			
			// REPLACE ENV VARS
		    searchQuery = ZalmerioUtil.replaceWithEnvVariables(searchQuery,true);
		    
		    if (searchQueryOk){
			   
			   // GET DATA PROVIDERS FROM APP MANIFEST
			   WidgetsView dash = AppsManager.getInstance().getDashboard(appId, dashboardId, false);
			   // App data sources are applied first and the dashboard's second. Each step calls
			   // updateSearchQuery on the query left by the step before.
			   ZalmerioDataSources zalmerioDataSources = null;
			   if (dash!=null){
				   dash.getGadgetById(gadgetId);
				   // A found dashboard applies app data sources unless it or the request overrides
				   // them.
				   if (!dash.isOverrideDataSources() && !overrideDS){
					   zalmerioDataSources = WidgetsDataHelper.getAppDataSources(appId);
				   }
			   }else{
				   zalmerioDataSources = WidgetsDataHelper.getAppDataSources(appId); 
			   }

			   // resolvedSearchQuery always holds the latest rewritten query; environment-variable
			   // replacement alone never sets it.
			   if (zalmerioDataSources!=null && !zalmerioDataSources.isEmpty()){
				   searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
				   resolvedSearchQuery = searchQuery;
			   }
			   
			   // GET DATA PROVIDERS FROM DASHBOARD INFO
			   if (parseRequest.dashboardDataSources==null){
				   // Sources supplied with the request take precedence over those stored for the
				   // dashboard, and overrideDS makes either set be ignored.
				   zalmerioDataSources = WidgetsDataHelper.getDashboardDataSources(appId,dashboardId);
			   }else{
				   zalmerioDataSources = parseRequest.dashboardDataSources;
			   }
			   if (!overrideDS){
				   if (zalmerioDataSources!=null && !zalmerioDataSources.isEmpty()){
					   searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
					   resolvedSearchQuery = searchQuery;
				   }
			   }

			   
				   // CHECK FOR MISSING INPUT VALUES 
				   AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
				   // Set only when dashboard inputs rewrote the query and that parse reports
				   // missing input keys; it later suppresses the parse error.
				   boolean hasMissingInputs = false;
				   if (appDeploy!=null){
					   WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
					   if (dashboard!=null){
						   PortalGadget gadget = dashboard.getGadgetById(gadgetId);
						   if (gadget!=null){
							   // When the deployed dashboard holds this gadget, the gadget's user
							   // context replaces the caller's for both parses that follow.
							   userContext = gadget.getUserContext();
						   }
						   
						   WidgetsViewUIInputs uiInputs = dashboard.getUiInputs();
						   if (uiInputs!=null && uiInputs.hasInputs()){
							   // Fills the dashboard's UI input values into the query. The
							   // rewritten query is kept only when it is non-empty.
							   SearchQueryParseRequest queryarseRequest = new SearchQueryParseRequest(userContext,searchQuery);
							   WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(queryarseRequest, uiInputs);
						   	   SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(queryarseRequest);
						   	   if (response!=null){
						    	   if (response.getUpdatedQuery()!=null && response.getUpdatedQuery().length()>0){
						    		   searchQuery = response.getUpdatedQuery();
						    		   resolvedSearchQuery = searchQuery;
						    		   hasMissingInputs = response.getComplexQuery()!=null && 
						    				   					response.getComplexQuery().getInputsResponse()!=null && 
						    				   					response.getComplexQuery().getInputsResponse().hasMissingKeys();
						    	   } 
						       }
					   
							   
						   }
						   
					   }
					   
				   
				   }
				   
				   // The final parse uses an empty input request on the fully resolved query and
				   // drives error reporting and column discovery.
				   SearchQueryParseRequest searchQueryParseRequest= new SearchQueryParseRequest(userContext,searchQuery);
				   InputQueryInfoRequest inputRequest = new InputQueryInfoRequest();
				   searchQueryParseRequest.setInputRequest(inputRequest);
				   SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(searchQueryParseRequest);
				   if (response!=null){
					    // GET INFORMATION ABOUT COMPLEX QUERIES
					   ComplexSearchQuery complexSearchQuery = response.getComplexQuery();
					   // A parse error is reported only when the query has no inputs, counting
					   // both the missing ones found above and inputs seen in this parse. Queries
					   // that depend on dashboard inputs are therefore not flagged.
					   boolean hasInputs = hasMissingInputs ||     
							   					(complexSearchQuery!=null && complexSearchQuery.getInputsResponse()!=null && complexSearchQuery.getInputsResponse().haveInputs());
					    if (response.getErrorMessage()!=null && !hasInputs){
					    	isError = true;
							errorMessage = response.getErrorDescriptionString();
							
					    }else if (complexSearchQuery !=null){
					    	// isComplex comes from whether the parsed query is a function query,
					    	// and is set only when no error was reported and a complex query
					    	// exists.
					    	isComplex = response.isFunctionQuery();
					    	List computationQueries = complexSearchQuery.getComputationQueries();
					    	
					    	if (computationQueries!=null && computationQueries.size()>0){
					    		// Each output column of each computation query yields one entry
					    		// whose value and display_value are both the column name. Entries
					    		// follow query order, then column order, and repeated names are
					    		// kept; columns host and count give two entries.
					    		if (parseRequest.isGetColumnInfo()){
					    			for (int i=0; i<computationQueries.size(); i++) {
						    			ComputationComplexQuery computationQuery = (ComputationComplexQuery) computationQueries.get(i);
						    			
						    			SearchDataMetaColumnInfo[] searchDataMetaColumnInfo = computationQuery.getOutputColumnsInfo();
						    			if (searchDataMetaColumnInfo!=null && searchDataMetaColumnInfo.length>0){
						    				for (int j=0; j<searchDataMetaColumnInfo.length; j++) {
						    					
						    					JSONObject columnInfoObj = new JSONObject();
						    					String columnName = searchDataMetaColumnInfo[j].getColumnName();
						    					
						    					columnInfoObj.put("value",columnName);
												columnInfoObj.put("display_value",columnName);
						    					
						    					columnInfosJsonArr.add(columnInfoObj);
											}
						    			}
									}
					    		}
					    		
					    		
					    	}
					    }
					    
					    
				   }
		    }  
		}
		
		// isSimple is always the negation of isComplex, so an error or an absent query reports
		// simple.
		jsonObject.put("isSimple", !isComplex);
		jsonObject.put("isComplex", isComplex);
		jsonObject.put("columns", columnInfosJsonArr);
		jsonObject.put("isError", isError);
		jsonObject.put("errorMessage", errorMessage);
		
		if (resolvedSearchQuery!=null){
			jsonObject.put("resolvedSearchQuery", resolvedSearchQuery);
		}
		
		
		return jsonObject;
	}
	
	
}
