/*
 * Base for analytics widget handlers: it checks widget preferences and builds a HealthViewModel
 * for a widget request. Validation merges the base class's messages with an entity-selection check
 * and a time-range check. Model building takes the request's time filter or a configured default
 * and picks the view-by entity type. It then narrows the model to the logs matched by a search
 * query built from the widget's entity selection plus the app and dashboard data sources.
 * updateXplgAnalyticsEntities separately rewrites an entity query against the dashboard's global
 * UI inputs.
 */
package zalmerio.eye.site.widgets.data.handler.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.computation.conf.ComputationConfiguration;
import zalmerio.eye.computation.conf.ComputationConfigurationHelper;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.reports.health.ui.HealthViewContextFilter;
import zalmerio.eye.reports.health.ui.HealthViewModel;
import zalmerio.eye.search.SearchQueryParseRequest;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.util.WidgetsViewUIInputsUtil;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.datasources.ZalmerioDataSource;
import zalmerio.eye.util.datasources.ZalmerioDataSources;

public abstract class AnalyticsWidgetDataHandler extends WidgetDataHandler{
	
	/**
	 * Request parameter naming the entity type to view by; an empty value or "none" means no
	 * entity filter is chosen.
	 */
	public static final String PARAM_XPLG_ANALYTICS_ENTITIES_TYPE = "xplg_analyticsEntitiesType";
	public static final String PARAM_XPLG_ANALYTICS_ENTITIES = "xplg_analyticsEntities";
	
	public static final String DEFAULT_ANALYTICS_ENTITIES_TYPE = "none";
	
	public static final String ANALYTICS_TIME_FILTER_KEY = "analyticsTimeFilter";
	
	@Override
	public List validateWidgetPrefs(WidgetDataHandlerRequest widgetDataHandlerRequest){
		// The base class's list may be null, and a list is created only when a check adds a
		// message, so the result stays null when nothing fails.
		List validationMessages = super.validateWidgetPrefs(widgetDataHandlerRequest);
		
		//add out-of-box validations...
		List entitiesValidationMessages = validateEntities(widgetDataHandlerRequest);
		if(entitiesValidationMessages != null && entitiesValidationMessages.size() > 0){
			if(validationMessages == null)
				validationMessages = new ArrayList();
			
			validationMessages.addAll(entitiesValidationMessages);
		}
		
		List timeFilterValidationMessages = validateTimeFilter(widgetDataHandlerRequest);
		if(timeFilterValidationMessages != null && timeFilterValidationMessages.size() > 0){
			if(validationMessages == null)
				validationMessages = new ArrayList();
			
			validationMessages.addAll(timeFilterValidationMessages);
		}
		
		return validationMessages;
	}
	
	/**
	 * Returns null when valid. A message is added only when an entity type other than "none" is
	 * chosen and the entity value is missing or equals the fixed default-selection literal. A
	 * missing or empty type skips the check entirely.
	 */
	public List validateEntities(WidgetDataHandlerRequest widgetDataHandlerRequest){
		List validationMessages = null;
		
		String xplgAnalyticsEntitiesType = widgetDataHandlerRequest.getParam(PARAM_XPLG_ANALYTICS_ENTITIES_TYPE);
		if(xplgAnalyticsEntitiesType != null && xplgAnalyticsEntitiesType.length() > 0){
			String xplgAnalyticsEntities = widgetDataHandlerRequest.getParam(PARAM_XPLG_ANALYTICS_ENTITIES);
			if(!xplgAnalyticsEntitiesType.equals("none")){
				if(xplgAnalyticsEntities == null || xplgAnalyticsEntities.equals("*1**2**3*")) {//this is to detect default selection value...
					validationMessages = new ArrayList();
					validationMessages.add("Filter by entities selection is missing");
				}
			}
		}
		return validationMessages;
	}
	
	public List validateTimeFilter(WidgetDataHandlerRequest widgetDataHandlerRequest){
		List validationMessages = null;
		
		// Only presence is checked: any non-empty xplg_timeAmount passes, whatever its format.
		String timeAmount = widgetDataHandlerRequest.getParam("xplg_timeAmount");
		if(timeAmount == null || timeAmount.length() == 0) {
			validationMessages = new ArrayList();
			validationMessages.add("Invalid time range");
		}
		
		return validationMessages;
	}
	
	/**
	 * Returns null, not a partial model, when resolving the context filter throws, so callers must
	 * handle a null model. An entity type that is empty or "none" yields view-by "folders"; any
	 * other type string is passed straight to setViewBy.
	 */
	protected HealthViewModel createHealthViewModel(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		HealthViewModel model = new HealthViewModel();
		
		ComputationConfiguration computationConfiguration = ComputationConfiguration.getInstance();
		
		DateFilter timeFilter = widgetDataHandlerRequest.getTimeFilter();
		// Without a request time filter the configured default display filter is used, so the
		// model always gets a time filter.
		if(timeFilter == null)	
			timeFilter = ComputationConfigurationHelper.getDefaultDisplayDateFilter(model, computationConfiguration);
		
		
		model.setTimeFilter(timeFilter);
		
		String xplgAnalyticsEntitiesType = widgetDataHandlerRequest.getParam(PARAM_XPLG_ANALYTICS_ENTITIES_TYPE);
		if(xplgAnalyticsEntitiesType == null || xplgAnalyticsEntitiesType.length() == 0)
			xplgAnalyticsEntitiesType = DEFAULT_ANALYTICS_ENTITIES_TYPE;
		
		
		if(!xplgAnalyticsEntitiesType.equals("none")) {
			model.setViewBy(xplgAnalyticsEntitiesType);
		}else {
			model.setViewBy("folders");
		}
		
		// These view settings come from the global ComputationConfiguration singleton, not from
		// the widget's preferences.
		model.setViewType(computationConfiguration.getViewType());
		model.setViewGroupType(computationConfiguration.getViewGroupType());
		model.setShowMetrics(computationConfiguration.isShowMetrics());
		
		model.setViewHierarchyType(computationConfiguration.getViewHierarchyType());
		
		
		UserContext userContext = null;
		// The UI user context wins over the request's user context; the chosen one drives both the
		// search parse and updateModel.
		if(widgetDataHandlerRequest.getUiUserContext() != null)
			userContext = widgetDataHandlerRequest.getUiUserContext();
		else
			userContext = widgetDataHandlerRequest.getUserContext();
		
		
		String xplgAnalyticsEntities = widgetDataHandlerRequest.getParam(PARAM_XPLG_ANALYTICS_ENTITIES);
		try {
			HealthViewContextFilter contextFilter = getHealthViewContextFilter(widgetDataHandlerRequest, userContext);
			// A null filter, returned when no sources matched and no parse error was reported,
			// leaves the model without a context filter rather than failing.
			if(contextFilter != null)
				model.setContextFilter(contextFilter);
		}catch(Exception e) {
			log.error("Failed to get context filter from request's sources "+(xplgAnalyticsEntities != null ? xplgAnalyticsEntities : "NA"), e);
			return null;
		}
		
		//update default model
		model.updateModel("loadData", userContext, null, true,false);
		
		return model;
	}
	
	/**
	 * Builds the search query in layers, each applied through updateSearchQuery: it starts from
	 * "*", then adds the widget's entity selection, then app data sources, then dashboard data
	 * sources. A dashboard that overrides data sources drops only the app layer. A gadget that
	 * overrides drops both the app and dashboard layers, leaving just the widget selection. The
	 * final query is parsed for the user, and each source key in the result is added to the filter
	 * as both a log and a log id.
	 */
	protected HealthViewContextFilter getHealthViewContextFilter(WidgetDataHandlerRequest widgetDataHandlerRequest, UserContext userContext) throws Exception{
		HealthViewContextFilter contextFilter = null;
		String searchQuery = "*";
		
		//First update user's selections from prefs
		String xplgAnalyticsEntities = widgetDataHandlerRequest.getParam(PARAM_XPLG_ANALYTICS_ENTITIES);
		if(xplgAnalyticsEntities != null && xplgAnalyticsEntities.length() > 0) {
			ZalmerioDataSources zalmerioDataSources = new ZalmerioDataSources();
			// The entity value is wrapped as a single unnamed data source so the shared
			// query-update logic applies to it.
			ZalmerioDataSource zalmerioDs = new ZalmerioDataSource("", xplgAnalyticsEntities);
			zalmerioDataSources.addDataSource(zalmerioDs, false);
			
			searchQuery = zalmerioDataSources.updateSearchQuery(searchQuery);
		}
		
		String appId = widgetDataHandlerRequest.getAppId();
		String dashboardId = widgetDataHandlerRequest.getDashboardId();
		String gadgetId = widgetDataHandlerRequest.getGadgetId();
		
		// Without an app id in the request, the parent app and dashboard are looked up from the
		// gadget id and used only when exactly two ids come back.
		if(appId == null){
			String[] appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(gadgetId);
			if(appAndDashboardId!=null && appAndDashboardId.length==2){
				appId = appAndDashboardId[0];
				dashboardId = appAndDashboardId[1];
			}
		}
		
		if(appId != null){
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if(appDeploy != null){
				boolean isGadgetOverridesDataSources = false;
				ZalmerioDataSources appDataSources = appDeploy.getConfig().getDataSources();
				
				WidgetsView dashboard = null;
				if(dashboardId != null) {
					dashboard = appDeploy.getDashboard(dashboardId);
					if(dashboard != null && dashboard.isOverrideDataSources())
						appDataSources = null;//ignore app's data sources
					
					if(gadgetId != null && dashboard != null){
						PortalGadget gadget = dashboard.getGadgetById(gadgetId);
						if(gadget != null && gadget.isOverrideDataSources()){
							isGadgetOverridesDataSources = true;
							appDataSources = null;//ignore app's data sources
						}
					}
				}
				
				if(appDataSources != null){
					searchQuery = appDataSources.updateSearchQuery(searchQuery);
				}
				
				if(dashboard != null){
					ZalmerioDataSources dashboardDataSources = dashboard.getDataSources();
					
					if(isGadgetOverridesDataSources){
						dashboardDataSources = null;
					}
					
					if(dashboardDataSources != null){
						searchQuery = dashboardDataSources.updateSearchQuery(searchQuery);
					}
				}
			}
		}
		
		
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, searchQuery);
		if(response != null){
			HashMap sourcesToQueries = response.getSourcesToQueries();
			
			// With no matched sources, a parse error message is thrown as an exception, which
			// createHealthViewModel turns into a null model. With no sources and no error, or no
			// response at all, null is returned.
			if(sourcesToQueries != null && sourcesToQueries.size() > 0){
				contextFilter = new HealthViewContextFilter();
				Iterator it = sourcesToQueries.keySet().iterator();
				String logId = null;
				while(it.hasNext()){
					logId = (String)it.next();
					contextFilter.addLog(logId);
					contextFilter.addLogId(logId);
				}
			}else if(response.getErrorMessage() != null){
				throw new Exception(response.getErrorMessage());
			}
		}
		
		return contextFilter;
	}
	
	/**
	 * Returns the input unchanged when it is null, empty or "*", when no UI inputs are available,
	 * or when the parse yields no non-empty updated query.
	 */
	protected String updateXplgAnalyticsEntities(WidgetDataRequest widgetDataRequest, String xplgAnalyticsEntities){
		//update query as per search global context selections...
		if(xplgAnalyticsEntities == null || xplgAnalyticsEntities.length() == 0 || xplgAnalyticsEntities.equals("*"))
			return xplgAnalyticsEntities;
		
		WidgetsViewUIInputs uiInputs = null;
		// The user's own data filter takes precedence over the widget's data filter as the source
		// of UI inputs.
		WidgetDataFilter widgetDataFilter = widgetDataRequest.getUserDataFilter();
		if(widgetDataFilter == null)
			widgetDataFilter = widgetDataRequest.getDataFilter();
		
		if(widgetDataFilter != null)
			uiInputs = widgetDataFilter.getUiInputs();
		
		
		if(uiInputs != null){
			SearchQueryParseRequest parseRequest = new SearchQueryParseRequest(widgetDataRequest.getUserContext(), xplgAnalyticsEntities);
			WidgetsViewUIInputsUtil.updateInputQueryInfoRequest(parseRequest, uiInputs);
			
			SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(parseRequest);
			if(response != null && response.getUpdatedQuery() != null && response.getUpdatedQuery().length() > 0){
				xplgAnalyticsEntities = response.getUpdatedQuery();
			}
		}
		return xplgAnalyticsEntities;
	}

}
