/*
 * Builds the data requests behind dashboard gadgets, picks which of them a background pass should
 * run, exports dashboards to PDF, CSV and Excel, and prunes old exports. Request builders layer
 * request parameters, gadget preferences, a resolved time range and merged data sources onto a
 * WidgetDataRequest. The collectors walk deployed dashboards, clone each gadget's handler request
 * and merge duplicates through a shared list, key set and key-to-request map. shouldExecuteRequest
 * weighs cached request and result times against a frequency resolved from app and dashboard
 * settings. Exports are written under the site's temp folders, copied to task export folders, and
 * later deleted there by modification time.
 */
package zalmerio.eye.site.widgets.data;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.runtime.GadgetRuntime;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.automation.tasks.system.XpoReportsMaintenanceTask;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.pack.ArchiveService;
import zalmerio.eye.search.computation.core.SearchComputationColumnInfo;
import zalmerio.eye.search.query.operation.GroupBySearchComputationOperation;
import zalmerio.eye.search.ui.SearchViewHelper;
import zalmerio.eye.search.ui.model.result.UISearchGraphDataResult;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserProperties;
import zalmerio.eye.site.ui.charts.models.graph.GraphChartModel;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.ui.UIDataResult;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewContainer;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.site.widgets.view.export.WidgetsViewExportExcel;
import zalmerio.eye.site.widgets.view.export.WidgetsViewGadgetExportCSV;
import zalmerio.eye.site.widgets.view.export.WidgetsViewGadgetExportExcel;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsViewContainer;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.eye.util.pdf.HTMLRequest;
import zalmerio.eye.util.pdf.HTMLRequestQuery;
import zalmerio.eye.util.pdf.PDFRequest;
import zalmerio.eye.util.pdf.PDFRequestQuery;
import zalmerio.eye.util.pdf.PDFResponse;
import zalmerio.eye.util.pdf.PDFUtil;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;

public class WidgetsDataHelper {

	/**
	 * Logs under the XpoReportsMaintenanceTask category, so errors from this class appear with
	 * that task's logger configuration rather than under this class name.
	 */
	private static Logger log = Logger.getLogger(XpoReportsMaintenanceTask.class);
	/**
	 * Successful deletions of exported files are reported on the separate "events" logger, while
	 * failed deletions go to log.
	 */
	private static Logger evtlog = Logger.getLogger("events");
	
	public static final String LOCK_FILE_NAME = "widgetData.lck"; 
	public static final String IN_PROCESS_FILE_NAME = "running"; 
	
	/**
	 * Site-relative folder used to build the path that the CSV export returns; it names the same
	 * folder as CSV_OUTPUT_FILES_DIR, where the files are actually written, so the two must change
	 * together.
	 */
	public static final String CSV_FILES_DIR = "temp/csv/"; 
	/**
	 * Folder the CSV export files are written to, formed by prefixing the site root;
	 * getCSVOutputFilesDir creates it on first use.
	 */
	public static final String CSV_OUTPUT_FILES_DIR = Configuration.ZALMERIO_SITE_ROOT + "temp/csv/";
	
	/**
	 * Site-relative folder used in the path returned by the Excel export; it must stay in step
	 * with EXCEL_OUTPUT_FILES_DIR.
	 */
	public static final String EXCEL_FILES_DIR = "temp/excel/"; 
	/**
	 * Folder the Excel files are written to under the site root; getExcelOutputFilesDir creates it
	 * on first use.
	 */
	public static final String EXCEL_OUTPUT_FILES_DIR = Configuration.ZALMERIO_SITE_ROOT + "temp/excel/";

	private static UserProperties userProp = null;
	
	public static final String PARAM_XPLG_FILTER_QUERY_COLORS = "xplg_sankeyFilterQueryColors";
	public static final String PARAM_XPLG_SANKEY_IS_MULTI_COLOR_SCHEME = "xplg_sankeyColorScheme";
	public static final String IS_DARK_THEME = "xplg_isDarkTheme"; 
	public static final String PARAM_XPLG_VENN_GROUP_LABELS = "xplg_vennGroupLabels";
	public static final String PARAM_XPLG_VENN_INTERSECTION_LABELS = "xplg_vennIntersectionLabels";
	public static final String PARAM_XPLG_VENN_LEGEND = "xplg_vennLegend";
	public static final String PARAM_XPLG_VENN_DATA_PRIORITY = "xplg_vennPriorityOfData";
	
	/**
	 * Builds a request from an HTTP call that names its gadget in xplg_gadgetId. The dashboard id
	 * is the part before the last underscore, so "sales_view_g3" resolves dashboard "sales_view".
	 * Every request parameter is copied in, then the matched gadget's user preferences are added
	 * after them. The caller's user context is kept as the UI context, while the data context
	 * switches to the dashboard's own user context when the dashboard has one.
	 */
	public static WidgetDataRequest createWidgetDataRequest(HttpServletRequest request, UserContext userContext) {
		
		WidgetDataRequest widgetDataRequest = new WidgetDataRequest();
		
		widgetDataRequest.setUiUserContext(userContext);
		
		PortalGadget gadget = null;
		
		String gadgetId = request.getParameter("xplg_gadgetId");
		// A missing or empty gadget id skips the whole lookup, leaving no gadget id, offline flag
		// or gadget preferences on the request.
		if (gadgetId != null && gadgetId.length() > 0) {
			widgetDataRequest.setGadgetId(gadgetId);
			// An id without any underscore names no dashboard, so no offline flag, dashboard
			// context or gadget preferences are applied, though the gadget id itself is still
			// stored.
			int index = gadgetId.lastIndexOf("_");
			if (index != -1) {
				String widgetsViewId = gadgetId.substring(0, index);
				ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();
				WidgetsView view = mgr.getDefaultWidgetsView(widgetsViewId);
				if (view != null) {
					widgetDataRequest.setOffline(view.isOffline());
					if (view.getUserContext() != null) {
						userContext = view.getUserContext();
					}
					
					PortalGadget[] gadgets = view.getAllGadgets();
					if (gadgets != null) {
						for (int i=0; i<gadgets.length; i++) {
							// Matches by exact id, skips gadgets with no id, and stops at the
							// first match.
							if (gadgets[i].getId() != null && gadgets[i].getId().equals(gadgetId)) {
								gadget = gadgets[i];
								break;
							}
						}
					}
				}
			}
		}
		
		String gadgetType = request.getParameter("gadgetType");
		if (gadgetType != null && gadgetType.length() > 0) {
			widgetDataRequest.setGadgetType(gadgetType);
		}
		
		// Copies each parameter's first value only, since getParameter returns a single value even
		// when a name repeats in the query.
		Enumeration e = request.getParameterNames();
		String parameterName = null;
		
		while (e.hasMoreElements()) {
			parameterName = (String)e.nextElement();
			widgetDataRequest.addParam(parameterName, request.getParameter(parameterName));
		}
		
		// Gadget preferences are added after all request parameters, so both sets end up in the
		// same param map with the preferences applied last.
		if (gadget != null) {
			Properties properties = gadget.getUserPrefsAsProperties();
			if (properties != null) {
				widgetDataRequest.addAllParams(properties);
			}
		}
		
		
		widgetDataRequest.setUserContext(userContext);
		
		// Zoom stays on unless the parameter is exactly "false"; a missing or empty parameter
		// leaves it enabled.
		boolean allowZoom = !"false".equals(request.getParameter("allowZoom"));
		
		widgetDataRequest.setAllowZoom(allowZoom);
		
		return widgetDataRequest;
	}
	
	/**
	 * Converts the servlet request into a GetDataGenericInput and delegates to the main builder
	 * with the app config.
	 */
	public static WidgetDataRequest createWidgetDataRequest(AppConfig appConfig, WidgetsView view, PortalGadget gadget, HttpServletRequest request, UserContext userContext) {
		return createWidgetDataRequest(appConfig, view, gadget, userContext, GetDataGenericInput.buildGenericGetDataInputFromRequest(request));
	}
	
	public static WidgetDataRequest createWidgetDataRequest(WidgetsView view, PortalGadget gadget, HttpServletRequest request, UserContext userContext) {
		return createWidgetDataRequest(view, gadget, GetDataGenericInput.buildGenericGetDataInputFromRequest(request), userContext);
	}
	
	/**
	 * Builds without an app, so no app id, source key prefix, data sources or data limit time are
	 * set on the request.
	 */
	public static WidgetDataRequest createWidgetDataRequest(WidgetsView view, PortalGadget gadget, GetDataGenericInput input, UserContext userContext) {
		return createWidgetDataRequest(null, view, gadget, userContext, input);
	}

	/**
	 * Main builder for a gadget on a known dashboard. The source key is the dashboard id, prefixed
	 * by the app id and an underscore when an app is given, e.g. app "a1" and dashboard "d7" give
	 * "a1_d7". Parameters arrive in three layers in this order: the generic input's params, the
	 * gadget's user preferences with a "default" time range already resolved, then its UI
	 * preferences; window size and forceDataGeneration from the input are then put directly into
	 * params.
	 */
	public static WidgetDataRequest createWidgetDataRequest(AppConfig appConfig, WidgetsView view, PortalGadget gadget, UserContext userContext, GetDataGenericInput input) {
		
		WidgetDataRequest widgetDataRequest = new WidgetDataRequest();
		
		widgetDataRequest.setUiUserContext(userContext);
		
		// The gadget is dereferenced here before any null check, so callers must pass a non-null
		// gadget.
		widgetDataRequest.setCombinedGadget(gadget.isCombinedGadget());
		
		String key = view.getId();
		
		// The dashboard id is stored on its own as well as inside the source key, so later lookups
		// by app and dashboard id can use it directly.
		widgetDataRequest.setDashboardId(view.getId());
		
		if (appConfig != null) {
			widgetDataRequest.setAppId(appConfig.getId());
			key = appConfig.getId() + "_" + key;
		}
		
		widgetDataRequest.setSourceKey(key);
		
		String gadgetId = gadget.getId();
		
		// The offline flag and the dashboard's user context are applied only when the gadget has
		// an id; otherwise the caller's context is used for data as well.
		if (gadgetId != null && gadgetId.length() > 0) {
			widgetDataRequest.setGadgetId(gadgetId);
			widgetDataRequest.setOffline(view.isOffline());
			
			if (view.getUserContext() != null) {
				userContext = view.getUserContext();
			}
		}
		
		String gadgetType = gadget.getGadgetType();
		if (gadgetType != null && gadgetType.length() > 0) {
			widgetDataRequest.setGadgetType(gadgetType);
		}
		
		if (input != null) {
			// Input parameters go in first, so gadget preferences added below are applied after
			// them.
			widgetDataRequest.addAllParams(input.getParams());
		}
		
		if (gadget != null) {
			Properties properties = gadget.getUserPrefsAsProperties();
			if (properties != null) {
				// Rewrites a "default" xplg_timeRange in the gadget's preferences to a concrete
				// range before the preferences are copied into the request.
				updateTimeRangeProperty(appConfig, view, properties);
				widgetDataRequest.addAllParams(properties);
			}
			
			// UI preferences are added last, after user preferences.
			properties = gadget.getUIPrefsAsProperties();
			if (properties != null) {
				widgetDataRequest.addAllParams(properties);
			}
			
		}
		
		// The data user context is set only now, after the gadget-id branch may have replaced it
		// with the dashboard's context; the UI context set at the top keeps the caller's.
		widgetDataRequest.setUserContext(userContext);
		
		if (input != null) {
			// As in the HTTP builder, zoom is disabled only by the literal "false".
			boolean allowZoom = !"false".equals(input.getAllowZoom());
			
			widgetDataRequest.setAllowZoom(allowZoom);
			
			if (input.getWindowWidth() != null) {
				// Window size is stored as text in params; getGraphWidgetDataResponse later parses
				// windowWidth back from this param.
				widgetDataRequest.params.put("windowWidth", input.getWindowWidth().toString());
			}
			if (input.getWindowHeight() != null) {
				widgetDataRequest.params.put("windowHeight", input.getWindowHeight().toString());
			}
			if (input.getForceDataGeneration() != null) {
				widgetDataRequest.params.put("forceDataGeneration", input.getForceDataGeneration());
			}
		}
		
		// Data sources apply only when an app is known. A gadget that overrides data sources gets
		// none from here; a dashboard that overrides drops the app's sources. When both remaining
		// sets are non-empty they are merged app-first via
		// appDataSources.merge(dashboardDataSources); when only one is non-empty it is used as is;
		// when both are empty nothing is set.
		if (appConfig != null) {
			if (!gadget.isOverrideDataSources()) {
				ZalmerioDataSources appDataSources = appConfig.getDataSources();
				ZalmerioDataSources dashboardDataSources = view.getDataSources();
				
				if (view.isOverrideDataSources()) {
					appDataSources = null;
				}
				
				if ((appDataSources != null && !appDataSources.isEmpty()) || 
					(dashboardDataSources != null && !dashboardDataSources.isEmpty())) {
		
					if (appDataSources != null && !appDataSources.isEmpty()) {
						if (dashboardDataSources != null && !dashboardDataSources.isEmpty()) {
							ZalmerioDataSources dataSources = appDataSources.merge(dashboardDataSources);
							widgetDataRequest.setZalmerioDataSources(dataSources);
						}
						else {
							widgetDataRequest.setZalmerioDataSources(appDataSources);
						}
					}
					else {
						widgetDataRequest.setZalmerioDataSources(dashboardDataSources);
					}
				}
			}
			
			// The app's data limit time is copied even when the gadget overrides data sources.
			widgetDataRequest.setDataLimitTime(appConfig.getDataLimitTime());
		}
		
		// A data filter from the gadget's init request, when present, is carried onto the data
		// request.
		AppInitRequest initRequest = gadget.getInitRequest();
		if (initRequest != null) {
			if (initRequest.getDataFilter() != null) {
				widgetDataRequest.setDataFilter(initRequest.getDataFilter());
			}
		}
		
		return widgetDataRequest;
	}

	/**
	 * Resolves xplg_timeRange in place only when it is the literal "default": the view's time
	 * frame wins, then the app's, then the widgets.defaultTimeRange property, whose built-in
	 * fallback is "last#last24hours". A candidate that is null, empty or itself "default" passes
	 * to the next level. Example: view frame "default" and app frame T give T. Any other value, a
	 * missing property or null properties leave everything untouched.
	 */
	public static void updateTimeRangeProperty(AppConfig appConfig, WidgetsView view, Properties properties) {
		if (properties != null) {
			
			String timeRange = properties.getProperty("xplg_timeRange");
			if (timeRange != null && timeRange.equals("default")) {
				timeRange = view != null ? view.getTimeFrame() : null;
				
				if (timeRange == null || timeRange.length() == 0 || timeRange.equals("default")) {
					timeRange = appConfig != null ? appConfig.getTimeFrame() : null;
					
					if (timeRange == null || timeRange.length() == 0 || timeRange.equals("default")) {
						timeRange = Configuration.getInstance().getPropertiesManager().getProperty("widgets.defaultTimeRange", "last#last24hours");
					}
				}
				
				properties.setProperty("xplg_timeRange", timeRange);
			}
		}
	}
	
	/**
	 * Builds a request from a gadget id alone. The dashboard id is everything before the last
	 * underscore; the default dashboard supplies the offline flag and data user context, while the
	 * gadget type and user preferences come from the "portal" view with the same id. Unlike the
	 * other builders, no data sources, UI preferences or zoom flag are set here.
	 */
	public static WidgetDataRequest createWidgetDataRequest(String gadgetId, UserContext userContext) {
		
		WidgetDataRequest widgetDataRequest = new WidgetDataRequest();
		
		widgetDataRequest.setUiUserContext(userContext);
		
		String widgetsViewId = null;
		
		if (gadgetId != null && gadgetId.length() > 0) {
			widgetDataRequest.setGadgetId(gadgetId);
			int index = gadgetId.lastIndexOf("_");
			if (index != -1) {
				widgetsViewId = gadgetId.substring(0, index);
				ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();
				WidgetsView view = mgr.getDefaultWidgetsView(widgetsViewId);
				if (view != null) {
					widgetDataRequest.setOffline(view.isOffline());
					if (view.getUserContext() != null) {
						userContext = view.getUserContext();
					}
				}
			}
		}
		
		if (widgetsViewId != null) {
			// The portal view is looked up again by the same id; if it does not exist,
			// there is no container and no gadget settings are added.
			WidgetsView portalView = ZalmeRioWidgetsManager.getIntsance().getWidgetsView("portal", widgetsViewId);
			WidgetsViewContainer container = portalView != null ? portalView.getContainer() : null;
			// Only a PortalWidgetsViewContainer can list its gadgets; any other container type, or
			// a missing portal view, adds nothing.
			if (container instanceof PortalWidgetsViewContainer) {
				PortalGadget[] gadgets = ((PortalWidgetsViewContainer)container).getAllGadgets(true);
				PortalGadget gadget = null;
				
				// gadget is reset to null at the end of every non-matching pass, so after the loop
				// it holds the match or null.
				for (int i=0; i<gadgets.length; i++) {
					gadget = gadgets[i];
					if (gadget.getId().equals(gadgetId)) {
						break;
					}
					
					gadget = null;
				}
				
				if (gadget != null) {
					String gadgetType = gadget.getGadgetType();
					if (gadgetType != null && gadgetType.length() > 0) {
						widgetDataRequest.setGadgetType(gadgetType);
					}
					
					Properties userPrefs = gadget.getUserPrefsAsProperties();
					if (userPrefs != null) {
						
						// Preferences are copied entry by entry; keys and values are cast to
						// String, so a non-string entry would fail with a ClassCastException.
						Iterator it = userPrefs.entrySet().iterator();
						Map.Entry entry = null;
						String key = null;
						String value = null;
						
						while (it.hasNext()) {
							entry = (Map.Entry)it.next();
							key = (String)entry.getKey();
							value = (String)entry.getValue();
							
							widgetDataRequest.addParam(key, value);
						}
					}
				}
				
			}
		}
		
		widgetDataRequest.setUserContext(userContext);
		
		return widgetDataRequest;
	}

	/**
	 * Collects requests across all deployed dashboards with the defaults: online dashboards only,
	 * no cache requests, and all apps rather than only usable ones.
	 */
	public static List /*WidgetDataHandlerRequest*/ getAllPortalGadgetsRequests(boolean forceDataGeneration, boolean generateGadgetImage) {
		return getAllPortalGadgetsRequests(forceDataGeneration, generateGadgetImage, true, false, false);
	}
	
	/**
	 * Gathers background requests over every deployed dashboard in two passes that share one list,
	 * key set and map, so a key seen in the first pass is merged rather than added again in the
	 * second. The first pass checks the regular widgets data cache and includes container gadgets;
	 * the second checks the system cache, excludes container gadgets and includes UI-input
	 * gadgets. All requests share one requestTime, and the list keeps insertion order.
	 */
	@SuppressWarnings("unchecked")
	public static List /*WidgetDataHandlerRequest*/ getAllPortalGadgetsRequests(boolean forceDataGeneration, boolean generateGadgetImage, boolean onlineOnly, boolean addCacheRequests, boolean usableAppsOnly) {
		
		// usableAppsOnly is passed straight to AppsManager to narrow which deployed dashboards are
		// returned.
		WidgetsView[] dashboards = AppsManager.getInstance().getAllDeployDashboards(usableAppsOnly);
		
		List /*WidgetDataHandlerRequest*/ requestsList = new LinkedList /*WidgetDataHandlerRequest*/ ();
		
		HashSet requestsKeys = new HashSet();
		HashMap /*WidgetDataHandlerRequest*/ requestsMap = new HashMap /*WidgetDataHandlerRequest*/ ();
		
		// One timestamp is taken for the whole collection and stamped on every accepted request,
		// so all requests from one call carry the same request time.
		long requestTime = System.currentTimeMillis();
		
		WidgetsDataCache cache;
		
		if (dashboards != null) {
			
			cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataCache();
			for (int i=0; i<dashboards.length; i++) {
				
				// With onlineOnly, offline dashboards are skipped in both passes.
				if (onlineOnly && dashboards[i].isOffline()) {
					continue;
				}
				
				WidgetsDataHelper.updatePortalGadgetsRequests(
						forceDataGeneration, 
						generateGadgetImage, 
						requestsList, 
						requestsKeys, 
						requestsMap, 
						cache, 
						requestTime, 
						dashboards[i], 
						onlineOnly, 
						true,
						false,
						addCacheRequests);
				
			}
			
			// second pass with the system cache, including ui inputs gadgets
			cache = ZalmeRioWidgetsManager.getIntsance().getSystemWidgetsDataCache();
			// The second pass walks the same dashboards again; only the cache consulted and the
			// gadget selection flags differ.
			for (int i=0; i<dashboards.length; i++) {
				
				if (onlineOnly && dashboards[i].isOffline()) {
					continue;
				}
				
				WidgetsDataHelper.updatePortalGadgetsRequests(
						forceDataGeneration, 
						generateGadgetImage, 
						requestsList, 
						requestsKeys, 
						requestsMap, 
						cache, 
						requestTime, 
						dashboards[i], 
						onlineOnly,
						false,
						true,
						addCacheRequests);
				
			}
		}
		
		return requestsList;
	}
	
	/**
	 * Lists the configuration of every cacheable request rather than what is due: it forces data
	 * generation and passes no cache, so shouldExecuteRequest accepts each request that uses the
	 * cache and has no validation messages. Predefined time frames are added without cache checks
	 * when that feature is enabled. Container and UI-input gadgets are both included in a single
	 * pass, and gadget images are never requested.
	 */
	@SuppressWarnings("unchecked")
	public static List<WidgetDataHandlerRequest> getAllPortalGadgetsRequestsConfigurations(boolean onlineOnly, boolean addCacheRequests, boolean usableAppsOnly) {
		
		WidgetsView[] dashboards = AppsManager.getInstance().getAllDeployDashboards(usableAppsOnly);
		
		List<WidgetDataHandlerRequest> requestsList = new LinkedList<WidgetDataHandlerRequest>();
		
		HashSet requestsKeys = new HashSet();
		HashMap /*WidgetDataHandlerRequest*/ requestsMap = new HashMap<>();
		
		long requestTime = System.currentTimeMillis();
		
		if (dashboards != null) {
			for (int i=0; i<dashboards.length; i++) {
				
				if (onlineOnly && dashboards[i].isOffline()) {
					continue;
				}
				
				WidgetsDataHelper.updatePortalGadgetsRequests(
						true, 
						false, 
						requestsList, 
						requestsKeys, 
						requestsMap, 
						null, 
						requestTime, 
						dashboards[i], 
						onlineOnly, 
						true,
						true,
						addCacheRequests);
				
			}
		}
		
		return requestsList;
	}
	
	/**
	 * Collects requests for one view regardless of its offline flag and of background permission.
	 * With no cache, every cache-using request without validation messages passes unless its app
	 * or dashboard interval is "none" and forceDataGeneration is false. Container gadgets are
	 * included, UI-input gadgets are not, and cache requests are not generated.
	 */
	@SuppressWarnings("unchecked")
	public static List /*WidgetDataHandlerRequest*/ getPortalGadgetsRequests(boolean forceDataGeneration, boolean generateGadgetImage, WidgetsView view) {
		List /*WidgetDataHandlerRequest*/ requestsList = new LinkedList /*WidgetDataHandlerRequest*/ ();
		
		HashSet requestsKeys = new HashSet();
		HashMap /*WidgetDataHandlerRequest*/ requestsMap = new HashMap /*WidgetDataHandlerRequest*/ ();
		
		long requestTime = System.currentTimeMillis();
		
		WidgetsDataHelper.updatePortalGadgetsRequests(
				forceDataGeneration, 
				generateGadgetImage, 
				requestsList, 
				requestsKeys, 
				requestsMap, 
				null, 
				requestTime, 
				view,
				false,
				true,
				false,
				false); 
		
		return requestsList;
	}
	
	/**
	 * Adds the requests of the view's gadgets to requestsList, or their cache requests when addCacheRequests is set
	 */
	private static void updatePortalGadgetsRequests(
			boolean forceDataGeneration, 
			boolean generateGadgetImage, 
			List requestsList, 
			HashSet requestsKeys, 
			HashMap requestsMap, 
			WidgetsDataCache cache, 
			long requestTime, 
			WidgetsView view, 
			boolean onlineOnly,
			boolean includeContainerGadgets,
			boolean includeUiInputsGadgets,
			boolean addCacheRequests) {

		// includeContainerGadgets and includeUiInputsGadgets choose the gadget set for this pass,
		// and addCacheRequests is passed through as the third flag. Gadgets without a handler
		// request contribute nothing.
		PortalGadget[] gadgets = view.getAllGadgets(includeContainerGadgets, includeUiInputsGadgets, addCacheRequests, true);
		if (gadgets != null) {
			for (int j=0; j<gadgets.length; j++) {
				
				WidgetDataHandlerRequest widgetDataHandlerRequest = gadgets[j].getWidgetDataHandlerRequest();
				
				if (widgetDataHandlerRequest != null) {
					
					// When onlineOnly is set a request must allow background execution, otherwise
					// the gadget is skipped entirely.
					if (onlineOnly && !widgetDataHandlerRequest.isAllowToRunInBackground()) {
						continue;
					}
					
					if (addCacheRequests) {
						// The handler is looked up by the request's explicit handler key, falling
						// back to the gadget type when the request has no key.
						WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(
								(widgetDataHandlerRequest.getHandlerKey() == null) ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());
						
						if (widgetDataHandler != null) {
							// In cache mode each cache request the handler derives from the
							// gadget's data request is merged separately, and no predefined time
							// frames are added; an unknown handler or no cache requests means the
							// gadget contributes nothing.
							WidgetDataHandlerRequest[] widgetRequests = widgetDataHandler.createWidgetDataHandlerCacheRequests(gadgets[j].getWidgetDataRequest());
							
							if (widgetRequests != null) {
								for (int i=0; i<widgetRequests.length; i++) {
									WidgetDataHandlerRequest widgetDataHandlerRequestCache = widgetRequests[i];
									
									updatePortalGadgetsRequests0(
											cache, 
											widgetDataHandlerRequestCache, 
											forceDataGeneration, 
											generateGadgetImage, 
											requestTime, 
											gadgets[j], 
											view,
											requestsList, 
											requestsKeys, 
											requestsMap);
								}
							}
						}
					}
					else {
						// The regular request is merged first and its predefined time-frame
						// variants after, so within one gadget the regular request is already in
						// the map when its own variants arrive.
						updatePortalGadgetsRequests0(
								cache, 
								widgetDataHandlerRequest, 
								forceDataGeneration, 
								generateGadgetImage, 
								requestTime, 
								gadgets[j], 
								view,
								requestsList, 
								requestsKeys, 
								requestsMap);
						
						// The same cache is passed on, so the variants are also filtered by
						// shouldExecuteRequest when a cache is present.
						createPredefinedTimeFrames(
								widgetDataHandlerRequest,
								forceDataGeneration, 
								requestTime, 
								gadgets[j],
								view,
								requestsList, 
								requestsKeys, 
								requestsMap,
								cache);
					}
				}
			}
		}
	}

	/**
	 * @param cache
	 * @param widgetDataHandlerRequest
	 * @param forceDataGeneration
	 * @param generateGadgetImage
	 * @param requestTime
	 * @param gadget
	 * @param view
	 * @param requestsList
	 * @param requestsKeys
	 * @param requestsMap
	 * @return true if execution should take place
	 */
	@SuppressWarnings("unchecked")
	private static boolean updatePortalGadgetsRequests0(WidgetsDataCache cache,
			WidgetDataHandlerRequest widgetDataHandlerRequest,
			boolean forceDataGeneration, boolean generateGadgetImage,
			long requestTime, PortalGadget gadget, WidgetsView view, List requestsList,
			HashSet requestsKeys, HashMap requestsMap) {
		
		// Only requests that pass shouldExecuteRequest are added. The stored request is cloned and
		// only the clone is changed: it gets the caller's force and image flags, repository-change
		// checking, the shared requestTime and a time filter derived by GadgetsHelper.
		if (WidgetsDataHelper.shouldExecuteRequest(cache, widgetDataHandlerRequest, forceDataGeneration)) {
			widgetDataHandlerRequest = (WidgetDataHandlerRequest)widgetDataHandlerRequest.clone();
			widgetDataHandlerRequest.setForceDataGeneration(forceDataGeneration);
			widgetDataHandlerRequest.setGenerateGadgetImage(generateGadgetImage);
			
			widgetDataHandlerRequest.setCheckRepositoryChange(true);
			
			widgetDataHandlerRequest.setRequestTime(requestTime);
			
			// The time filter is computed from the clone after its other fields are set, and
			// before its key is read below.
			DateFilter timeFilter = GadgetsHelper.getDateFilter(widgetDataHandlerRequest);
			widgetDataHandlerRequest.setTimeFilter(timeFilter);
			
			String requestKey = widgetDataHandlerRequest.getKey();
			// It is possible for two or more gadgets to contain common key (identical time filter, search query etc)
			// In that case the ids and names of all those gadgets are kept on the request stored in requestsMap
			
			String gadgetDisplayName = view.getName() + " - " + gadget.getTitle();
			// Display names join dashboard name and gadget title, and merged requests accumulate
			// them: gadget "CPU" on dashboard "Ops" and on dashboard "Sales" with one key yield
			// "Ops - CPU, Sales - CPU".
			if (!requestsKeys.contains(requestKey)) {
				requestsList.add(widgetDataHandlerRequest);
				requestsKeys.add(requestKey);
				requestsMap.put(requestKey, widgetDataHandlerRequest);
				widgetDataHandlerRequest.addGadgetId(gadget.getId());
				widgetDataHandlerRequest.setGadgetDisplayName(gadgetDisplayName);
			}
			else {
				// The map holds the request that later duplicates attach to; the list keeps
				// whichever request arrived first for this key.
				WidgetDataHandlerRequest tmp = (WidgetDataHandlerRequest)requestsMap.get(requestKey);
				if (tmp != null) {
					tmp.addGadgetId(gadget.getId());
					
					gadgetDisplayName = tmp.getGadgetDisplayName() + ", " + gadgetDisplayName;
					tmp.setGadgetDisplayName(gadgetDisplayName);
					
					// A predefined request from another gadget may have claimed this key first.
					// The regular request then takes its place in the map, inheriting the gadget
					// ids and the already extended display name, so later duplicates attach to it;
					// requestsList is not changed here.
					if (tmp.isPredefined()) {
						// Replace the predefined request in the map with this one
						requestsMap.put(requestKey, widgetDataHandlerRequest);
						// When replacing tmp copy the ids and names from it to the new one
						widgetDataHandlerRequest.setGadgetIds(tmp.getGadgetIds());
						widgetDataHandlerRequest.setGadgetDisplayName(tmp.getGadgetDisplayName());
					}
				}
			}
				
			// true means the request was accepted, either added or merged; false means
			// shouldExecuteRequest rejected it.
			return true;
		}
		
		return false;
	}
	
	/**
	 * 
	 * Get requests with possible predefined time frames
	 * 
	 * @param forceDataGeneration
	 * @param usingComplexInputsOnly - create predefined time frames only for searches using complex inputs
	 * @param includeGlobalCache
	 * @param view
	 * @param timeFrames
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List /*WidgetDataHandlerRequest*/ getPortalPredefinedGadgetsRequests(boolean forceDataGeneration, boolean usingComplexInputsOnly, boolean includeGlobalCache, WidgetsView view, String[] timeFrames) {
		// Builds predefined time-frame requests for one view and, when includeGlobalCache is set,
		// one global-cache request per gadget. No cache is passed, so predefined variants are
		// never filtered by due-ness, only by the feature switch inside
		// createPredefinedTimeFrames. A null timeFrames means the app's list, an empty one the
		// gadget's own resolved range.
		List /*WidgetDataHandlerRequest*/ requestsList = new LinkedList /*WidgetDataHandlerRequest*/ ();
		
		HashSet requestsKeys = new HashSet();
		HashMap /*WidgetDataHandlerRequest*/ requestsMap = new HashMap /*WidgetDataHandlerRequest*/ ();
		
		long requestTime = System.currentTimeMillis();
		
		// All four gadget-selection flags are on, so container and UI-input gadgets are both
		// covered.
		PortalGadget[] gadgets = view.getAllGadgets(true, true, true, true);
		if (gadgets != null) {
			for (int j=0; j<gadgets.length; j++) {
				
				WidgetDataHandlerRequest widgetDataHandlerRequest = gadgets[j].getWidgetDataHandlerRequest();
				
				if (widgetDataHandlerRequest != null) {
					
					// The complex-input test runs for every gadget but only matters when
					// usingComplexInputsOnly is set.
					boolean hasInputs = isComplexInputsSearch(widgetDataHandlerRequest);
					
					// With usingComplexInputsOnly false every gadget qualifies; with it true only
					// gadgets that isComplexInputsSearch accepts get predefined variants.
					if (!usingComplexInputsOnly || hasInputs) {
					
						createPredefinedTimeFrames(
								widgetDataHandlerRequest,
								forceDataGeneration, 
								requestTime, 
								gadgets[j], 
								view,
								requestsList, 
								requestsKeys, 
								requestsMap,
								null,
								timeFrames);
						
					}
					
					// The global-cache request is added independently of the complex-input filter
					// above.
					if (includeGlobalCache) {
						WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(
								(widgetDataHandlerRequest.getHandlerKey() == null) ? widgetDataHandlerRequest.getGadgetType() : widgetDataHandlerRequest.getHandlerKey());
						
						if (widgetDataHandler != null) {
							WidgetDataHandlerRequest[] widgetRequests = widgetDataHandler.createWidgetDataHandlerCacheRequests(gadgets[j].getWidgetDataRequest());
							
							if (widgetRequests != null && widgetRequests.length > 0) {
								// Only the first cache request the handler returns is used; an
								// unknown handler or an empty result adds nothing.
								WidgetDataHandlerRequest widgetDataHandlerRequestCache = widgetRequests[0];
								
								// Key and gadget id both get a "_globalcache" suffix on the
								// regular request's key and gadget id, so this entry is tracked
								// apart from the gadget's regular request; the display name ends
								// with " Global Cache".
								String requestKey = widgetDataHandlerRequest.getKey() + "_globalcache";
								String gadgetDisplayName = view.getName() + " - " + gadgets[j].getTitle() + " Global Cache";
								String gadgetId = gadgets[j].getId() + "_globalcache";
								
								if (!requestsKeys.contains(requestKey)) {
									// The handler's cache request is stored directly, without
									// cloning or stamping with requestTime, and its gadget ids and
									// display name are set on that object.
									requestsList.add(widgetDataHandlerRequestCache);
									requestsKeys.add(requestKey);
									requestsMap.put(requestKey, widgetDataHandlerRequestCache);
									widgetDataHandlerRequestCache.addGadgetId(gadgetId);
									widgetDataHandlerRequestCache.setGadgetDisplayName(gadgetDisplayName);
								}
								else {
									WidgetDataHandlerRequest tmp = (WidgetDataHandlerRequest)requestsMap.get(requestKey);
									if (tmp != null) {
										tmp.addGadgetId(gadgetId);
										
										gadgetDisplayName = tmp.getGadgetDisplayName() + ", " + gadgetDisplayName;
										tmp.setGadgetDisplayName(gadgetDisplayName);
									}
								}
							}
						}
					}
				}
			}
		}
		
		return requestsList;
	}

	/**
	 * Detects searches with complex inputs: the xplg_searchQuery ext data is split by
	 * SearchViewHelper.getSearchQueryParts, and the search qualifies when a second part exists and
	 * contains "[XI:". A missing, empty or single-part query gives false.
	 */
	public static boolean isComplexInputsSearch(WidgetDataHandlerRequest req) {
		boolean result = false;
		
		String origQuery = (String)req.getExtData("xplg_searchQuery");
		if (origQuery != null && origQuery.length() > 0) {
			String[] searchQueryParts = SearchViewHelper.getSearchQueryParts(origQuery);
			if (searchQueryParts != null && searchQueryParts.length > 1) {
				String complexQuery = searchQueryParts[1];

				if (complexQuery.indexOf("[XI:") >= 0) {
					return true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Resolves the predefined time frames for an app container. The
	 * widgets.gadgets.predefined.periods property, split on commas without trimming, is the
	 * default list. A container with no list gets the defaults; an empty list stays empty. A list
	 * containing "default" (any case) is rebuilt with that entry replaced by the defaults and
	 * duplicates dropped in first-seen order: [A, default, A] with property "B,A" gives [A, B].
	 * Without "default" the container's array is returned as is, duplicates included.
	 */
	public static String[] getAllPredefinedTimeFrames(AppContainer container) {
		
		if (container == null) {
			return null;
		}
		
		String[] timeFrames = container.getPredefinedTimeFrames();
		
		String timeFramesStr = Configuration.getInstance().getPropertiesManager().getProperty("widgets.gadgets.predefined.periods", "");
		// An unset or blank property leaves no defaults, so a container without its own list then
		// yields null.
		String[] defaultTimeFrames = (timeFramesStr != null && timeFramesStr.trim().length() != 0) ? timeFramesStr.split(",") : null;
		
		if (timeFrames == null) {
			timeFrames = defaultTimeFrames;
		}
		else if (timeFrames.length > 0) {
			Set<String> set = new HashSet<String>();
			List<String> list = new ArrayList<String>();

			boolean addDefaults = false;

			for (String timeFrame : timeFrames) {
				// Every "default" entry only sets the flag; it is never added to the list itself,
				// wherever it appears.
				if (timeFrame.equalsIgnoreCase("default")) {
					addDefaults = true;
				}
				else if (!set.contains(timeFrame)) {
					list.add(timeFrame);
					set.add(timeFrame);
				}
			}

			// The rebuilt list replaces the container's array only when "default" was present;
			// otherwise the de-duplicated list is discarded.
			if (addDefaults) {
				if (defaultTimeFrames != null) {
					for (String timeFrame : defaultTimeFrames) {
						if (!set.contains(timeFrame)) {
							list.add(timeFrame);
							set.add(timeFrame);
						}
					}
				}
				
				timeFrames = list.toArray(new String[list.size()]);
			}
		}
		
		return timeFrames;
	}

	/**
	 * Uses the app's predefined time frames, since a null timeFrames is passed on.
	 */
	public static void createPredefinedTimeFrames(
			WidgetDataHandlerRequest widgetDataHandlerRequest, 
			boolean forceDataGeneration,
			long requestTime,
			PortalGadget gadget,
			WidgetsView view,
			List requestsList, 
			HashSet requestsKeys, 
			HashMap requestsMap, 
			WidgetsDataCache cache) {
		WidgetsDataHelper.createPredefinedTimeFrames(
				widgetDataHandlerRequest, 
				forceDataGeneration, 
				requestTime, 
				gadget, 
				view,
				requestsList, 
				requestsKeys, 
				requestsMap, 
				cache, 
				null);
	}
	
	/**
	 * 
	 * @param widgetDataHandlerRequest
	 * @param forceDataGeneration
	 * @param requestTime
	 * @param gadget
	 * @param view
	 * @param requestsList
	 * @param requestsKeys
	 * @param requestsMap
	 * @param cache - should be used only when we need to consider if execution should take place - otherwise pass null
	 * @param timeFrames - null for the app's predefined time frames, empty for the gadget's actual time range
	 */
	public static void createPredefinedTimeFrames(
			WidgetDataHandlerRequest widgetDataHandlerRequest, 
			boolean forceDataGeneration,
			long requestTime,
			PortalGadget gadget,
			WidgetsView view,
			List requestsList, 
			HashSet requestsKeys, 
			HashMap requestsMap,
			WidgetsDataCache cache, 
			String[] timeFrames) {
		
		// The whole feature is off unless widgets.gadgets.predefined.periods.enable is true; its
		// default is false.
		if (!Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.predefined.periods.enable", false)) {
			return;
		}
		
		String appId = widgetDataHandlerRequest.getAppId();
		// Requests whose app id has no deployment get no predefined variants.
		AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
		if (appDeploy == null) {
			return;
		}
		
		// A null array selects the app's predefined list, resolved through
		// getAllPredefinedTimeFrames against the app deployment.
		if (timeFrames == null) {
			timeFrames = WidgetsDataHelper.getAllPredefinedTimeFrames(appDeploy);
		}
		else if (timeFrames.length == 0) {
			// An empty array asks for one variant at the gadget's actual range: a "default"
			// xplg_timeRange is resolved through dashboard, app and system settings, and a missing
			// one yields null so nothing is created.
			String tr = WidgetsDataHelper.getGadgetActualTimeRange(widgetDataHandlerRequest.getParam("xplg_timeRange"), widgetDataHandlerRequest);
			if (tr != null) {
				timeFrames = new String[] {tr};
			}
		}
		
		// No resolved frames, from either branch, means no variants.
		if (timeFrames == null) {
			return;
		}
		
		for (int i=0; i<timeFrames.length; i++) {
			String timeFrame = timeFrames[i];
			// Each iteration clones the request left by the previous iteration, then clears its
			// gadget ids so the new variant starts with none.
			widgetDataHandlerRequest = (WidgetDataHandlerRequest)widgetDataHandlerRequest.clone();
			widgetDataHandlerRequest.setGadgetIds(null);
			widgetDataHandlerRequest.setForceDataGeneration(forceDataGeneration);
			// Predefined variants never generate gadget images and are flagged predefined, which
			// lets a regular request with the same key replace them in the map later.
			widgetDataHandlerRequest.setGenerateGadgetImage(false);
			widgetDataHandlerRequest.setCheckRepositoryChange(true);
			widgetDataHandlerRequest.setRequestTime(requestTime);
			// The frame overrides xplg_timeRange before the time filter is derived, so each
			// variant's filter and key follow its own frame.
			widgetDataHandlerRequest.addParam("xplg_timeRange", timeFrame);
			
			widgetDataHandlerRequest.setPredefined(true);
			
			DateFilter timeFilter = GadgetsHelper.getDateFilter(widgetDataHandlerRequest);
			widgetDataHandlerRequest.setTimeFilter(timeFilter);
			
			String requestKey = widgetDataHandlerRequest.getKey();
			// It is possible for two or more gadgets to contain common key (identical time filter, search query etc)
			// In that case the ids and names of all those gadgets are kept on the request stored in requestsMap
			
			String gadgetDisplayName = view.getName() + " - " + gadget.getTitle() + " Predefined " + timeFrame;
			
			// Without a cache every variant is accepted; with one, it must pass
			// shouldExecuteRequest like a regular request.
			if (cache == null || WidgetsDataHelper.shouldExecuteRequest(cache, widgetDataHandlerRequest, forceDataGeneration)) {
			
				// The variant's gadget id appends the time frame, e.g. gadget "g1" with frame T
				// becomes "g1_T", keeping it apart from the gadget's regular id.
				String gadgetId = gadget.getId() + "_" + timeFrame;
				
				if (!requestsKeys.contains(requestKey)) {
					requestsList.add(widgetDataHandlerRequest);
					requestsKeys.add(requestKey);
					requestsMap.put(requestKey, widgetDataHandlerRequest);
					widgetDataHandlerRequest.addGadgetId(gadgetId);
					widgetDataHandlerRequest.setGadgetDisplayName(gadgetDisplayName);
				}
				else {
					// A duplicate key only gains the id and display name; unlike regular requests,
					// a variant never replaces the entry already in the map.
					WidgetDataHandlerRequest tmp = (WidgetDataHandlerRequest)requestsMap.get(requestKey);
					if (tmp != null) {
						tmp.addGadgetId(gadgetId);
						
						gadgetDisplayName = tmp.getGadgetDisplayName() + ", " + gadgetDisplayName;
						tmp.setGadgetDisplayName(gadgetDisplayName);
					}
				}			
			}
		}
	}
	
	/**
	 * Returns the app's configured data limit time, or -1 when the app id is null or the app is
	 * not deployed.
	 */
	public static long getAppLimitTime(String appId) {
		
		if (appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				return appDeploy.getConfig().getDataLimitTime();
			}
		}
		
		return -1;
	}
	
	/**
	 * Resolves the effective data sources for an app dashboard with the same rules used when
	 * building requests: a dashboard that overrides drops the app's sources, two non-empty sets
	 * merge app-first, a single non-empty set is returned alone, and null comes back when both are
	 * empty or missing.
	 */
	public static ZalmerioDataSources getDataSources(String appId, String dashboardId) {
		ZalmerioDataSources appDataSources = WidgetsDataHelper.getAppDataSources(appId);
		
		// The dashboard is fetched through AppsManager with false as its last flag, and its data
		// sources and override flag are read from its widgets info.
		WidgetsView dashboard = AppsManager.getInstance().getDashboard(appId, dashboardId, false);
		ZalmerioDataSources dashboardDataSources = null;
		if (dashboard != null) {
			dashboardDataSources = dashboard.getWidgetsInfo().getDataSources();
			if (dashboard.getWidgetsInfo().isOverrideDataSources()) {
				appDataSources = null;
			}
		}
		
		if ((appDataSources != null && !appDataSources.isEmpty()) ||
			(dashboardDataSources != null && !dashboardDataSources.isEmpty())) {
		
			if (appDataSources != null && !appDataSources.isEmpty()) {
				if (dashboardDataSources != null && !dashboardDataSources.isEmpty()) {
					return appDataSources.merge(dashboardDataSources);
				}
				else {
					return appDataSources;
				}
			}
			else {
				return dashboardDataSources;
			}
		}
		
		return null;
	}
	
	/**
	 * Dashboard-level global cache settings take precedence; the app's settings apply only when
	 * the dashboard has none.
	 */
	public static WidgetDataGlobalCacheInfo getGlobalCacheInfo(String appId, String dashboardId) {
		WidgetDataGlobalCacheInfo result = WidgetsDataHelper.getDashboardGlobalCacheInfo(appId, dashboardId);
		
		if (result == null) {
			result = WidgetsDataHelper.getAppGlobalCacheInfo(appId);
		}
		
		return result;
	}
	
	/**
	 * Returns null for a null or undeployed app id.
	 */
	public static ZalmerioDataSources getAppDataSources(String appId) {
		if (appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				return appDeploy.getConfig().getDataSources();
			}
		}
		
		return null;
	}
	
	public static WidgetDataGlobalCacheInfo getAppGlobalCacheInfo(String appId) {
		if (appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				return appDeploy.getConfig().getGlobalCacheInfo();
			}
		}
		
		return null;
	}
	
	/**
	 * Needs both ids and a deployed app; any missing piece gives null.
	 */
	public static ZalmerioDataSources getDashboardDataSources(String appId, String dashboardId) {
		if (dashboardId != null && appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
				if (dashboard != null) {
					return dashboard.getWidgetsInfo().getDataSources();
				}
			}
		}
		
		return null;
	}
	
	public static WidgetDataGlobalCacheInfo getDashboardGlobalCacheInfo(String appId, String dashboardId) {
		if (dashboardId != null && appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
				if (dashboard != null) {
					return dashboard.getWidgetsInfo().getGlobalCacheInfo();
				}
			}
		}
		
		return null;
	}
	
	public static String getGadgetSearchContext(String appId, String dashboardId) {
		return getGadgetSearchContext(appId, dashboardId, null);
	}
	
	/**
	 * Builds the search scope string for a gadget, starting from "*" and letting the app's data
	 * sources and then the dashboard's rewrite it through updateSearchQuery. A dashboard that
	 * overrides data sources removes the app's step; a gadget that overrides removes both steps,
	 * leaving "*". Returns null when the app is not deployed or the result is empty.
	 */
	public static String getGadgetSearchContext(String appId, String dashboardId, String gadgetId) {
		if (appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				boolean isGadgetOverridesDataSources = false;
				
				String query = "*";
				
				ZalmerioDataSources appDataSources = appDeploy.getConfig().getDataSources();
				WidgetsView dashboard = null;
				if (dashboardId != null) {
					 dashboard = appDeploy.getDashboard(dashboardId);
					if (dashboard != null && dashboard.isOverrideDataSources()) {
						appDataSources = null;
					}
					
					if (gadgetId != null && dashboard != null) {
						// The gadget is looked up only when both a gadget id and the dashboard
						// exist.
						PortalGadget gadget = dashboard.getGadgetById(gadgetId);
						if (gadget != null && gadget.isOverrideDataSources()) {
							isGadgetOverridesDataSources = true;
							appDataSources = null;
						}
					}
				}
				
				if (appDataSources != null && !appDataSources.isEmpty()) {
					// The app step runs first, so the dashboard's updateSearchQuery receives the
					// app-scoped query as its input.
					query = appDataSources.updateSearchQuery(query);
				}
				
				if (dashboard != null) {
					ZalmerioDataSources dashboardDataSources = dashboard.getWidgetsInfo().getDataSources();
					
					// A gadget override also cancels the dashboard step, not only the app step.
					if (isGadgetOverridesDataSources) {
						dashboardDataSources = null;
					}
					
					if (dashboardDataSources != null && !dashboardDataSources.isEmpty()) {
						query = dashboardDataSources.updateSearchQuery(query);
					}
				}
				
				if (query != null && query.length() > 0) {
					return query;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Reads the app and dashboard ids from the handler request and resolves the range with them.
	 */
	public static String getGadgetActualTimeRange(String xplgTimeRange, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		String appId = widgetDataHandlerRequest.getAppId();
		String dashboardId = widgetDataHandlerRequest.getDashboardId();
		return getGadgetActualTimeRange(xplgTimeRange, appId, dashboardId);
	}
	
	public static String getGadgetActualTimeRange(String xplgTimeRange, WidgetDataRequest widgetDataRequest) {
		String appId = widgetDataRequest.getAppId();
		String dashboardId = widgetDataRequest.getDashboardId();
		return getGadgetActualTimeRange(xplgTimeRange, appId, dashboardId);
	}
	
	/**
	 * 
	 * Resolves a "default" time range to the dashboard time frame, then the app time frame, then the system default time range
	 * 
	 * @param xplgTimeRange
	 * @param appId
	 * @param dashboardId
	 * @return
	 */
	public static String getGadgetActualTimeRange(String xplgTimeRange, String appId, String dashboardId) {
		// A null range stays null and any value other than "default" is returned unchanged. For
		// "default", a dashboard time frame that is set and not "default" wins; otherwise the
		// app's time frame is used, and a missing or "default" one falls back to
		// widgets.defaultTimeRange, whose built-in fallback is "last#last24hours". If the app is
		// not deployed, "default" itself comes back.
		if (xplgTimeRange != null) {
			if (!xplgTimeRange.equals("default")) {
				return xplgTimeRange;
			}
			else {
				AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
				if (appDeploy != null) {
					WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
					if (dashboard != null) {
						String dashboardTimeFrame = dashboard.getTimeFrame();
						
						if (dashboardTimeFrame != null && !dashboardTimeFrame.equals("default")) {
							return dashboardTimeFrame;
						}
					}
					
					String appTimeFrame = appDeploy.getTimeFrame();
					// A missing app time frame is treated as "default", so the system range
					// applies.
					if (appTimeFrame == null) {
						appTimeFrame = "default";
					}
					
					if (appTimeFrame != null) {
						if (appTimeFrame.equals("default")) {
							return Configuration.getInstance().getPropertiesManager().getProperty("widgets.defaultTimeRange", "last#last24hours");
						}
						else {
							return appTimeFrame;
						}
					}
				}
			}
		}
		
		return xplgTimeRange;
	}
	
	/**
	 * Unknown app ids report false, as they do in isAppEditable below.
	 */
	public static boolean isAppEditableByAdminOnly(String appId) {
		AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
		if (appDeploy != null) {
			return appDeploy.isEditByAdminOnly();
		}
		
		return false;
	}
	
	public static boolean isAppEditable(String appId) {
		AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
		if (appDeploy != null) {
			return appDeploy.isEditable();
		}
		
		return false;
	}
	
	/**
	 * Decides whether a request is due. It is never due if it does not use the cache or has
	 * validation messages. An interval of "none" (frequency 0) makes it due only when generation
	 * is forced. Without an app or dashboard interval the configured query frequency applies. If a
	 * frequency exists and the cache has a request time, the timing rules below decide; otherwise,
	 * including a null cache or a request never seen, it is due.
	 */
	@SuppressWarnings("rawtypes")
	protected static boolean shouldExecuteRequest(WidgetsDataCache cache, WidgetDataHandlerRequest widgetDataHandlerRequest, boolean forceDataGeneration) {
		if (!widgetDataHandlerRequest.isUseCache()) {
			// requests that do not use the cache are not scheduled
			return false;
		}
		
		// Any validation message rules the request out, whatever the cache or frequency say.
		List validationMessages = widgetDataHandlerRequest.getValidationMessages();
		if (validationMessages != null && validationMessages.size() > 0) {
			return false;
		}
		
		ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();
		// 0 means generation is off for the app or dashboard, -1 that none of them sets an
		// interval.
		long executionFrequency = getExecutionFrequencyFromApp(widgetDataHandlerRequest);
		
		// Frequency 0 returns the force flag before any cache lookup is made.
		if (executionFrequency == 0) {
			return forceDataGeneration;
		}
		
		if (executionFrequency == -1) {
			executionFrequency = widgetsConf.getQueryExecutionFrequency(widgetDataHandlerRequest);
		}
		
		// The latency is subtracted from each threshold below, so runs may start slightly before a
		// full period has passed.
		long latency = widgetsConf.getExecutionTimesLatency();

		// Each lookup uses the request key, so requests merged under one key share cache history;
		// -1 stands for no entry or no cache.
		long requestTime = (cache != null) ? cache.getRequestTime(widgetDataHandlerRequest.getKey()) : -1;
		long resultTime = (cache != null) ? cache.getResultTime(widgetDataHandlerRequest.getKey()) : -1;
		long avgRunningTime = (cache != null) ? cache.getAvgRunningTime(widgetDataHandlerRequest.getKey()) : -1;
		
		if (executionFrequency != -1 && requestTime != -1) {
			
			// The last request time is floored to its period boundary, e.g. with a 15 minute
			// frequency a request at 10:07 UTC counts as 10:00, so timing is measured from
			// boundaries.
			requestTime = updateLastCacheRequestTime(requestTime, executionFrequency);
			
			long currTime = System.currentTimeMillis();
			// Base rule: due once a full period, less the latency, has passed since that boundary.
			boolean execute = (currTime - requestTime) >= (executionFrequency - latency);
			
			// Merge mode, on by default through widgets.gadgets.frequency.mergeTimeFrame, replaces
			// the base rule.
			if (Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.gadgets.frequency.mergeTimeFrame", true)) {
				
				// when the current minute falls on a frequency boundary allow execution after half a period, otherwise wait two periods
				long timeToBeRun = currTime - (currTime % DateUtil.MINUTE);
				if (timeToBeRun % executionFrequency == 0) {
					// Example with a 10 minute frequency and zero latency: at 10:20 UTC the minute
					// is a multiple of the frequency since the epoch, so 5 minutes since the last
					// boundary are enough; at 10:23 UTC 20 minutes are needed.
					execute = (currTime - requestTime) >= ((executionFrequency / 2) - latency);
				}
				else {
					execute = (currTime - requestTime) >= ((executionFrequency * 2) - latency);
				}
			}
			
			// A request that is not due by timing can still run when its cached result has
			// expired.
			if (!execute) {
				// Should execute is false - execute may still take place due to possible expiration period
				execute = cachedDataExpired(resultTime, widgetDataHandlerRequest);
				
			}
			else {
				// Even when due, a request whose average running time is too large relative to the
				// time since its last result is held back; see checkDataRunningTime.
				execute = checkDataRunningTime(resultTime, avgRunningTime);
			}
			
			return execute;
		}
		
		return true;
	}

	/**
	 * Get execution frequency based on relevant Apps and Dashboards ids from gadget, and not from original parent Dashboard 
	 * This will allow to get the actual requested execution frequency 
	 * @param widgetDataHandlerRequest
	 * @return
	 */
	protected static long getExecutionFrequencyFromApp(WidgetDataHandlerRequest widgetDataHandlerRequest) {
		// Starts at -1 (no interval). The app's interval sets the value, "none" giving 0. The
		// dashboard's interval then applies: "none" gives 0 only if nothing was set, "default" is
		// ignored, and any other parsed interval replaces the current value when that is 0, unset,
		// or longer. Example: app every hour and dashboard every 15 minutes give 15 minutes; app
		// "none" and dashboard 30 minutes give 30 minutes, since a positive interval overrides 0.
		long executionFrequency = -1;
		
		// Remembers which app and dashboard ids were already applied so the gadget loop below does
		// not re-apply them.
		HashSet<String> appsAndDashboards = new HashSet<String>();
		
		String gadgetId = widgetDataHandlerRequest.getGadgetId();
		
		String appId = widgetDataHandlerRequest.getAppId();
		String dashboardId = widgetDataHandlerRequest.getDashboardId();
		
		String[] appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(gadgetId);
			
		if (appId != null) {
			appsAndDashboards.add(appId);
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				String dataGenerationInterval = appDeploy.getConfig().getDataGenerationInterval();
				if (dataGenerationInterval != null) {
					if (dataGenerationInterval.equals("none")) {
						executionFrequency = 0;
					}
					else {
						executionFrequency = DateUtil.getDescriptiveTimeInterval(dataGenerationInterval);
					}
				}
				
				if (dashboardId != null) {
					appsAndDashboards.add(dashboardId);
					WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
					if (dashboard != null) {
						dataGenerationInterval = dashboard.getWidgetsInfo().getDataGenerationInterval();
						if (dataGenerationInterval != null) {
							// A dashboard "none" cannot switch off an interval already set by the
							// app; it only matters when the app set none.
							if (dataGenerationInterval.equals("none") && executionFrequency == -1) {
								executionFrequency = 0;
							}
							else if (!dataGenerationInterval.equals("default")) {
								long dashboardExecutionFrequency = DateUtil.getDescriptiveTimeInterval(dataGenerationInterval);
								// A parse result of -1 is ignored, so an interval that does not
								// parse leaves the current value unchanged.
								if (dashboardExecutionFrequency != -1 && (executionFrequency <= 0 || dashboardExecutionFrequency < executionFrequency)) {
									// Override app execution frequency if dashboard execution frequency is shorter
									executionFrequency = dashboardExecutionFrequency;
								}
							}
						}
					}
				}
			}
		}
		
		// Merged requests carry the ids of every gadget sharing the key; each gadget's parent app
		// and dashboard are consulted too, so the shortest interval among all of them wins. Gadget
		// ids that do not resolve to an app and dashboard pair are skipped.
		List gadgetIds = widgetDataHandlerRequest.getGadgetIds();
		if (gadgetIds != null) {
			for (int i=0; i<gadgetIds.size(); i++) {
				gadgetId = (String)gadgetIds.get(i);
				appAndDashboardId = AppsAdminHelper.getPortalGadgetParentAppAndDashboard(gadgetId);
				if (appAndDashboardId == null || appAndDashboardId.length != 2) {
					continue;
				}
				
				appId = appAndDashboardId[0];
				dashboardId = appAndDashboardId[1];

				// A pair is processed again unless both its app id and its dashboard id were
				// already seen; the app's interval is then reapplied with the same shortest-wins
				// rule.
				if (!appsAndDashboards.contains(appId) || !appsAndDashboards.contains(dashboardId)) {
					appsAndDashboards.add(appId);
					AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
					if (appDeploy != null) {
						String dataGenerationInterval = appDeploy.getConfig().getDataGenerationInterval();
						if (dataGenerationInterval != null) {
							if (dataGenerationInterval.equals("none") && executionFrequency == -1) {
								executionFrequency = 0;
							}
							else {
								long appExecutionFrequency = DateUtil.getDescriptiveTimeInterval(dataGenerationInterval);
								if (appExecutionFrequency != -1 && (executionFrequency <= 0 || appExecutionFrequency < executionFrequency)) {
									// Override current execution frequency if app execution frequency is shorter
									executionFrequency = appExecutionFrequency;
								}
							}
						}
						
						if (dashboardId != null) {
							appsAndDashboards.add(dashboardId);
							WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
							if (dashboard != null) {
								dataGenerationInterval = dashboard.getWidgetsInfo().getDataGenerationInterval();
								if (dataGenerationInterval != null) {
									if (dataGenerationInterval.equals("none") && executionFrequency == -1) {
										executionFrequency = 0;
									}
									else {
										long dashboardExecutionFrequency = DateUtil.getDescriptiveTimeInterval(dataGenerationInterval);
										if (dashboardExecutionFrequency != -1 && (executionFrequency <= 0 || dashboardExecutionFrequency < executionFrequency)) {
											// Override current execution frequency if dashboard execution frequency is shorter
											executionFrequency = dashboardExecutionFrequency;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return executionFrequency;
	}
	
	/**
	 * Floors a request time to the start of its execution period. Up to one hour the floor is
	 * arithmetic on epoch milliseconds: 15 minutes turns 10:07 UTC into 10:00. Below one day the
	 * local-time hour is floored to a multiple of the whole hours in the period: with 6 hours,
	 * 14:35 becomes 12:00. A day or more floors to local midnight.
	 */
	public static long updateLastCacheRequestTime(long requestTime, long executionFrequency) {
		if (executionFrequency <= DateUtil.HOUR) {
			// execution frequency up to 1 hour
			return requestTime - (requestTime % executionFrequency);
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(requestTime);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		
		if (executionFrequency < DateUtil.DAY) {
			// execution frequency less than 1 day, greater than one hour
			
			int execFreqHours = (int)((executionFrequency - (executionFrequency %  DateUtil.HOUR)) / DateUtil.HOUR);
			
			// Partial hours are dropped from the period, so a 90 minute frequency floors to whole
			// hours and a 150 minute one to multiples of 2 hours.
			int hours = cal.get(Calendar.HOUR_OF_DAY);
			hours = hours - (hours % execFreqHours);
			cal.set(Calendar.HOUR_OF_DAY, hours);
		}
		else { // one day or more
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
		
		return cal.getTimeInMillis();
	}
	
	/**
	 * Uses the configured execution latency.
	 */
	public static boolean cachedDataExpired(long resultTime, WidgetDataHandlerRequest widgetDataHandlerRequest) {
		return cachedDataExpired(resultTime, widgetDataHandlerRequest, -1);
	}
	
	/**
	 * A missing result time (-1) always counts as expired, as does an unset expiration period.
	 * Otherwise data expires once the time since the result reaches the expiration period plus
	 * latency; e.g. a 60 minute period with 1 minute latency expires 61 minutes after the result.
	 * A latencyParam of -1 selects the configured latency.
	 */
	public static boolean cachedDataExpired(long resultTime, WidgetDataHandlerRequest widgetDataHandlerRequest, long latencyParam) {
		ZalmeRioWidgetsConfiguration widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();

		boolean cachedDataExpired = true;

		long latency = latencyParam == -1 ? widgetsConf.getExecutionTimesLatency() : latencyParam;

		if (resultTime != -1) {
			long expirationPeriod = widgetsConf.getQueryExpirationPeriod(widgetDataHandlerRequest);

			cachedDataExpired = expirationPeriod != -1 ? ((System.currentTimeMillis() - resultTime) >= (expirationPeriod + latency)) : true;
		}
		
		return cachedDataExpired;
	}

	/**
	 * Checks whether the ratio of average running time to the time since the last result is at most a minimum ratio - default is 0.5
	 * 
	 * @param lastResultTime
	 * @param avgRunningTime
	 * @return
	 */
	public static boolean checkDataRunningTime(long lastResultTime, long avgRunningTime) {
		// Unknown times let the request run. Otherwise the ratio of average running time to time
		// since the last result must not exceed widget.data.minRunningTimeToFrequencyRatio: with a
		// 30 second average, a result 2 minutes old gives 0.25 and passes at the default 0.5,
		// while one 40 seconds old gives 0.75 and is held back.
		if (lastResultTime == -1 || avgRunningTime == -1) {
			return true;
		}
		
		long timeFromLastExecution = System.currentTimeMillis() - lastResultTime;
		double minRunningTimeToFrequencyRatio = Configuration.getInstance().getPropertiesManager().getPropertyAsDouble("widget.data.minRunningTimeToFrequencyRatio", 0.5);
		
		// The division is done in double, so a result stamped in the current millisecond gives an
		// infinite or NaN ratio, which fails the comparison.
		return (((double)avgRunningTime / timeFromLastExecution) <= minRunningTimeToFrequencyRatio);
	}
	
	/**
	 * Resolves a request's data folder under WidgetsDataManager.GADGETS_DATA_PATH to an absolute
	 * path.
	 */
	public static String getRequestDataFullPath(String requestDataDirectoryName) {
		return new File(WidgetsDataManager.GADGETS_DATA_PATH, requestDataDirectoryName).getAbsolutePath();
	}
	
	/**
	 * Prunes app-level exports for every deployed app task. For each of PDF, CSV and Excel, a task
	 * with its own deletion interval uses the cutoff computed from it when positive; otherwise the
	 * system default cutoff is used when above -1, and nothing of that type is removed if neither
	 * applies. Files last modified before the cutoff are deleted.
	 */
	public static void removeAppWidgetsExportToFile() {
		
		final long defaultExportToPDFDeletionTimestamp = WidgetsDataManager.getExportToPDFDeletionTimestamp();
		final long defaultExportToCSVDeletionTimestamp = WidgetsDataManager.getExportToCSVDeletionTimestamp();
		final long defaultExportToExcelDeletionTimestamp = WidgetsDataManager.getExportToExcelDeletionTimestamp();
		
		List<AppDeploy> appDeploys = AppsManager.getInstance().getAllAppDeploys(); 
		
		for (int i=0; i<appDeploys.size(); i++) {
			
			AppDeploy appDeploy = appDeploys.get(i);

			AppTasks tasks = appDeploy.getAppTasks();
			if (tasks == null) {
				tasks = new AppTasks();
			}
			
			List<AppTask> appTasksList = tasks.getAppTasksList();
			
			if (appTasksList != null) {

				for (int j=0; j<appTasksList.size(); j++) {
					
					AppTask task = appTasksList.get(j);
					String exportToPDFDeletionInterval = task.getExportToPDFDeletionInterval();
					int exportToPDFDeletionIntervalUnit = task.getExportToPDFDeletionIntervalUnit();
					
					// timeToKeep is a cutoff timestamp, not a duration: files last modified before
					// it are deleted.
					long timeToKeep = -1;
					
					if (exportToPDFDeletionInterval != null && exportToPDFDeletionInterval.length() > 0) {
						timeToKeep = WidgetsDataManager.getExportToPDFDeletionTimestamp(exportToPDFDeletionInterval, exportToPDFDeletionIntervalUnit);
					}
					
					// A task cutoff of 0 or below falls through to the default, so a task interval
					// cannot switch pruning off while a default exists.
					if (timeToKeep > 0) {
						removeAppDeployExportToPDF(appDeploy, task, timeToKeep);
					}
					else if (defaultExportToPDFDeletionTimestamp > -1) {
						removeAppDeployExportToPDF(appDeploy, task, defaultExportToPDFDeletionTimestamp);
					}
					
					String exportToCSVDeletionInterval = task.getExportToCSVDeletionInterval();
					int exportToCSVDeletionIntervalUnit = task.getExportToCSVDeletionIntervalUnit();
					
					timeToKeep = -1;
					
					if (exportToCSVDeletionInterval != null && exportToCSVDeletionInterval.length() > 0) {
						timeToKeep = WidgetsDataManager.getExportToCSVDeletionTimestamp(exportToCSVDeletionInterval, exportToCSVDeletionIntervalUnit);
					}
					
					if (timeToKeep > 0) {
						removeAppDeployExportToCSV(appDeploy, task, timeToKeep);
					}
					else if (defaultExportToCSVDeletionTimestamp > -1) {
						removeAppDeployExportToCSV(appDeploy, task, defaultExportToCSVDeletionTimestamp);
					}
					
					String exportToExcelDeletionInterval = task.getExportToExcelDeletionInterval();
					int exportToExcelDeletionIntervalUnit = task.getExportToExcelDeletionIntervalUnit();
					
					timeToKeep = -1;
					
					if (exportToExcelDeletionInterval != null && exportToExcelDeletionInterval.length() > 0) {
						timeToKeep = WidgetsDataManager.getExportToExcelDeletionTimestamp(exportToExcelDeletionInterval, exportToExcelDeletionIntervalUnit);
					}
					
					if (timeToKeep > 0) {
						removeAppDeployExportToExcel(appDeploy, task, timeToKeep);
					}
					else if (defaultExportToExcelDeletionTimestamp > -1) {
						removeAppDeployExportToExcel(appDeploy, task, defaultExportToExcelDeletionTimestamp);
					}
				}
			}
		}
	}
	
	/**
	 * Dashboard-level counterpart of removeAppWidgetsExportToFile, walking each app's dashboards
	 * and their tasks; it prunes PDF and CSV exports only, with the same task-first,
	 * default-second cutoff choice.
	 */
	public static void removeWidgetsExportToFile() {
		
		final long defaultExportToPDFDeletionTimestamp = WidgetsDataManager.getExportToPDFDeletionTimestamp();
		final long defaultExportToCSVDeletionTimestamp = WidgetsDataManager.getExportToCSVDeletionTimestamp();
		
		List<AppDeploy> appDeploys = AppsManager.getInstance().getAllAppDeploys(); 
		
		for (int i=0; i<appDeploys.size(); i++) {
			
			AppDeploy appDeploy = appDeploys.get(i);
			// Dashboards come from each app's config list, so only dashboards of deployed apps are
			// pruned here.
			ArrayList<WidgetsView> dashboards = appDeploy.getConfig().getDashboardsList();
			
			for (int j=0; j<dashboards.size(); j++) {

				WidgetsView dashboard = dashboards.get(j);
				WidgetsViewTasks tasks = dashboard.getWidgetsViewTasks();
				if (tasks == null) {
					tasks = new WidgetsViewTasks();
				}
				
				List<WidgetsViewTask> widgetsViewTasksList = tasks.getWidgetsViewTasksList();
				
				if (widgetsViewTasksList != null) {

					for (int k=0; k<widgetsViewTasksList.size(); k++) {
						
						WidgetsViewTask task = widgetsViewTasksList.get(k);
						String exportToPDFDeletionInterval = task.getExportToPDFDeletionInterval();
						int exportToPDFDeletionIntervalUnit = task.getExportToPDFDeletionIntervalUnit();
						
						long timeToKeep = -1;
						
						if (exportToPDFDeletionInterval != null && exportToPDFDeletionInterval.length() > 0) {
							timeToKeep = WidgetsDataManager.getExportToPDFDeletionTimestamp(exportToPDFDeletionInterval, exportToPDFDeletionIntervalUnit);
						}
						
						if (timeToKeep > 0) {
							removeWidgetsViewExportToPDF(dashboard, task, timeToKeep);
						}
						else if (defaultExportToPDFDeletionTimestamp > -1) {
							removeWidgetsViewExportToPDF(dashboard, task, defaultExportToPDFDeletionTimestamp);
						}
						
						String exportToCSVDeletionInterval = task.getExportToCSVDeletionInterval();
						int exportToCSVDeletionIntervalUnit = task.getExportToCSVDeletionIntervalUnit();
						
						timeToKeep = -1;
						
						if (exportToCSVDeletionInterval != null && exportToCSVDeletionInterval.length() > 0) {
							timeToKeep = WidgetsDataManager.getExportToCSVDeletionTimestamp(exportToCSVDeletionInterval, exportToCSVDeletionIntervalUnit);
						}
						
						if (timeToKeep > 0) {
							removeWidgetsViewExportToCSV(dashboard, task, timeToKeep);
						}
						else if (defaultExportToCSVDeletionTimestamp > -1) {
							removeWidgetsViewExportToCSV(dashboard, task, defaultExportToCSVDeletionTimestamp);
						}
					}
				}
			}
		}
	}

	private static void removeWidgetsViewExportToPDF(final WidgetsView dashboard, final WidgetsViewTask task, final long timeToCheck) {
		String exportToPDFPath = getExportToPDFPath(dashboard, task);
		removeWidgetsViewExportToFile(exportToPDFPath, dashboard.getName(), task.getName(), "pdf", timeToCheck);
	}
	
	private static void removeWidgetsViewExportToCSV(final WidgetsView dashboard, final WidgetsViewTask task, final long timeToCheck) {
		String exportToCSVPath = getExportToCSVPath(dashboard, task);
		// "csv/zip" is split on the slash into the extensions matched, so both .csv files and .zip
		// archives in the folder are removed.
		removeWidgetsViewExportToFile(exportToCSVPath, dashboard.getName(), task.getName(), "csv/zip", timeToCheck);
	}
	
	/**
	 * Deletes files directly inside the export folder whose last modification is before
	 * timeToCheck and whose name ends with one of the extensions in type; subfolders are not
	 * entered. Each deletion is logged, and a failure or exception is logged while the loop
	 * continues with the next file.
	 */
	private static void removeWidgetsViewExportToFile(String exportPath, String dashboardName, String taskName, final String type, final long timeToCheck) {
		
		final String[] types = type.split("/");
		
		File exportFolder = new File(exportPath);
		if (exportFolder.exists()) {
			
			// listFiles returns null when the folder cannot be read, which the null check below
			// skips.
			File[] exportedFiles = exportFolder.listFiles(new FileFilter() {
					
				@Override
				public boolean accept(File pathname) {
					// The age test runs first, so recent files are kept whatever their extension.
					if (pathname.lastModified() < timeToCheck) {
						for (int i=0; i<types.length; i++) {
							if (pathname.getName().endsWith("." + types[i])) {
								return true;
							}
						}
					}
					
					return false;
				}
			});
			
			if (exportedFiles != null) {
				for (int i=0; i<exportedFiles.length; i++) {
					try {
						boolean deleted = FileUtil.deleteFile(exportedFiles[i]);
						if (deleted) {
							evtlog.info("Delete dashboard " + type + " " + exportedFiles[i].getAbsolutePath() + " for dashboard " + dashboardName + " (" + taskName + ")");
						}
						else {
							log.error("Failed to delte dashboard " + type + " " + exportedFiles[i].getAbsolutePath() + " for dashboard " + dashboardName + " (" + taskName + ")");
						}
					}
					catch (Exception e) {
						log.error("Failed to delte dashboard " + type + " " + exportedFiles[i].getAbsolutePath() + " for dashboard " + dashboardName + " (" + taskName + ")", 
								e);
					}
				}
			}
		}
	}
	
	private static void removeAppDeployExportToPDF(AppDeploy appDeploy, final AppTask task, final long timeToCheck) {
		String exportToPDFPath = WidgetsDataHelper.getAppDeployExportToPDFPath(appDeploy, task); 
		removeAppDeployExportToFile(exportToPDFPath, appDeploy.getName(), "pdf", timeToCheck);
	}
	
	private static void removeAppDeployExportToCSV(AppDeploy appDeploy, final AppTask task, final long timeToCheck) {
		String exportToCSVPath = WidgetsDataHelper.getAppDeployExportToCSVPath(appDeploy, task); 
		removeAppDeployExportToFile(exportToCSVPath, appDeploy.getName(), "csv/zip", timeToCheck);
	}
	
	private static void removeAppDeployExportToExcel(AppDeploy appDeploy, final AppTask task, final long timeToCheck) {
		String exportToExcelPath = WidgetsDataHelper.getAppDeployExportToExcelPath(appDeploy, task); 
		// Excel exports are matched by the two extensions taken from "excel/zip".
		removeAppDeployExportToFile(exportToExcelPath, appDeploy.getName(), "excel/zip", timeToCheck);
	}
	
	/**
	 * App exports sit one level down: the app folder is scanned for subfolders and only files
	 * inside those subfolders are considered, with the same age and extension test as dashboard
	 * exports; files lying directly in the app folder are left alone.
	 */
	private static void removeAppDeployExportToFile(String exportPath, String appDeployName, final String type, final long timeToCheck) {
		
		final String[] types = type.split("/");
		
		File exportFolder = new File(exportPath);
		
		if (exportFolder.exists()) {
			
			File[] dashboardsFiles = exportFolder.listFiles(new FileFilter() {

				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			
			if (dashboardsFiles != null) {
				for (int i=0; i<dashboardsFiles.length; i++) {
					File[] exportedFiles = dashboardsFiles[i].listFiles(new FileFilter() {
						
						@Override
						public boolean accept(File pathname) {
							if (pathname.lastModified() < timeToCheck) {
								for (int i=0; i<types.length; i++) {
									if (pathname.getName().endsWith("." + types[i])) {
										return true;
									}
								}
							}
							
							return false;
						}
					});
					
					if (exportedFiles != null) {
						for (int j=0; j<exportedFiles.length; j++) {
							try {
								boolean deleted = FileUtil.deleteFile(exportedFiles[j]);
								if (deleted) {
									evtlog.info("Delete App " + type + " "  + exportedFiles[j].getAbsolutePath() + " for App " + appDeployName);
								}
								else {
									log.error("Failed to delete App " + type + " "  + exportedFiles[j].getAbsolutePath() + " for App " + appDeployName);
								}
							}
							catch (Exception e) {
								log.error("Failed to delete App " + type + " "  + exportedFiles[j].getAbsolutePath() + " for App " + appDeployName, e);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the dashboard task's index, name and description and returns an absolute path.
	 */
	public static String createWidgetsViewPDFAttachment(WidgetsView view, WidgetsViewTask widgetsTask, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests) {
		return createWidgetsViewPDFAttachment(view, widgetsTask, dataFilter, extWidgetDataRequests, true);
	}
	
	public static String createWidgetsViewPDFAttachment(WidgetsView view, WidgetsViewTask widgetsTask, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot) {
		int index = 0;
		String exportName = "";
		String exportDescription = "";
		if (widgetsTask != null) {
			index = widgetsTask.getIndex();
			exportName = widgetsTask.getName();
			exportDescription = widgetsTask.getDesc();
		}
		return WidgetsDataHelper.createWidgetsViewPDFAttachment(view, index, exportName, exportDescription, dataFilter, extWidgetDataRequests, appendSiteRoot);
	}
	
	public static String createWidgetsViewPDFAttachment(WidgetsView view, AppTask appTask, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests) {
		return createWidgetsViewPDFAttachment(view, appTask, dataFilter, extWidgetDataRequests, true);
	}
	
	/**
	 * App-task form; with no task the index is 0 and name and description are empty, so neither is
	 * passed to the renderer.
	 */
	public static String createWidgetsViewPDFAttachment(WidgetsView view, AppTask appTask, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot) {
		int index = 0;
		String exportName = "";
		String exportDescription = "";
		if (appTask != null) {
			index = appTask.getIndex();
			exportName = appTask.getName();
			exportDescription = appTask.getDesc();
		}
		return WidgetsDataHelper.createWidgetsViewPDFAttachment(view, index, exportName, exportDescription, dataFilter, extWidgetDataRequests, appendSiteRoot);
	}
	
	/**
	 * Renders the dashboard to HTML and converts it to a PDF, returning its path or null.
	 */
	public static String createWidgetsViewPDFAttachment(WidgetsView view, int index, String exportName, String exportDescription, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot) {
		// Renders the dashboard through PDFUtil.createHTMLRequest in mode 1 with pdfType
		// "dashboard", then passes the produced HTML to PDF generation. Gadget data requests are
		// sent keyed by gadget id, and an entry in extWidgetDataRequests replaces the gadget's own
		// request. Returns the generated path, prefixed with the absolute site root when
		// appendSiteRoot is set, or null if rendering or generation fails.
		String path = null;
		
		HTMLRequestQuery htmlQuery = new HTMLRequestQuery();
		htmlQuery.addParameter("mode", String.valueOf(1));
		htmlQuery.addParameter("pdfType", "dashboard");
		htmlQuery.addParameter("dashboardId", view.getId());
		
		// Chart export file names are passed only when WidgetsViewHelper produces a non-empty list
		// for the view and external requests.
		String exportChartsFileNames = WidgetsViewHelper.getExportChartsFileNames(view, extWidgetDataRequests);
		if (exportChartsFileNames != null && exportChartsFileNames.length() > 0) {
			htmlQuery.addParameter("exportChartsFileNames", exportChartsFileNames);
		}
		
		// The index is passed as an attribute rather than a text parameter, as are the data filter
		// and request map below.
		htmlQuery.addAttribute("index", index);
		
		// Blank names and descriptions are left out rather than sent as empty parameters.
		if (exportName != null && exportName.trim().length() > 0) {
			htmlQuery.addParameter("exportName", exportName);
		}
 		if (exportDescription != null && exportDescription.trim().length() > 0) {
 			htmlQuery.addParameter("exportDescription", exportDescription);
 		}
		
 		if (dataFilter != null) {
 			htmlQuery.addAttribute("dataFilter", dataFilter);
 		}
		
		HashMap<String, WidgetDataRequest> widgetDataRequests = new HashMap<String, WidgetDataRequest>();
		PortalGadget[] allGadgets = view.getAllGadgets();
		
		if (allGadgets != null) {
			for (int i=0; i<allGadgets.length; i++) {
				PortalGadget gadget = allGadgets[i];
				WidgetDataRequest widgetDataRequest = gadget.getWidgetDataRequest();
				
				// Gadgets without a data request of their own are left out even if
				// extWidgetDataRequests has an entry for them.
				if (widgetDataRequest != null) {
					if (extWidgetDataRequests != null && extWidgetDataRequests.containsKey(gadget.getId())) {
						widgetDataRequest = extWidgetDataRequests.get(gadget.getId());
					}
					
					widgetDataRequests.put(gadget.getId(), widgetDataRequest);
				}
			}
		}
		
		htmlQuery.addAttribute("widgetDataRequests", widgetDataRequests);
		
		// A null HTML request skips PDF generation and the method returns null.
		HTMLRequest htmlRequest = PDFUtil.createHTMLRequest(null, htmlQuery);
		
		if (htmlRequest != null) {
			String html = htmlRequest.getHtml();
			PDFRequestQuery pdfQuery = new PDFRequestQuery();
			pdfQuery.addParameter("html", html);
			
			// Header and footer settings produced by the HTML step are forwarded to the PDF query
			// only when non-empty.
			String outputFilePrefix = htmlRequest.getParameter("outputFilePrefix");
			if (outputFilePrefix != null && outputFilePrefix.length() > 0) {
				pdfQuery.addParameter("outputFilePrefix", outputFilePrefix);
			}
			
			String pageHeaderString = htmlRequest.getParameter("pageHeaderString");
			if (pageHeaderString != null && pageHeaderString.length() > 0) {
				pdfQuery.addParameter("pageHeaderString", pageHeaderString);
			}
			
			String pageHeaderHeight = htmlRequest.getParameter("pageHeaderHeight");
			if (pageHeaderHeight != null && pageHeaderHeight.length() > 0) {
				pdfQuery.addParameter("pageHeaderHeight", pageHeaderHeight);
			}
			
			String pageHeaderPagesToSkip = htmlRequest.getParameter("pageHeaderPagesToSkip");
			if (pageHeaderPagesToSkip != null && pageHeaderPagesToSkip.length() > 0) {
				pdfQuery.addParameter("pageHeaderPagesToSkip", pageHeaderPagesToSkip);
			}
			
			String pageFooterString = htmlRequest.getParameter("pageFooterString");
			if (pageFooterString != null && pageFooterString.length() > 0) {
				pdfQuery.addParameter("pageFooterString", pageFooterString);
			}
			
			String pageFooterHeight = htmlRequest.getParameter("pageFooterHeight");
			if (pageFooterHeight != null && pageFooterHeight.length() > 0) {
				pdfQuery.addParameter("pageFooterHeight", pageFooterHeight);
			}
			
			String pageFooterPagesToSkip = htmlRequest.getParameter("pageFooterPagesToSkip");
			if (pageFooterPagesToSkip != null && pageFooterPagesToSkip.length() > 0) {
				pdfQuery.addParameter("pageFooterPagesToSkip", pageFooterPagesToSkip);
			}
			
			// landscapeValue
			pdfQuery.addParameter("landscapeValue", "false");
			
			
			PDFRequest pdfRequest = PDFUtil.createPDFRequest(pdfQuery);
			pdfRequest.setExportFormat("pdf");
			
			// save export pdf
			PDFResponse pdfResponse = PDFUtil.generatePDF(pdfRequest);
			// Only status 0 yields a path; any other status or a null response leaves path null.
			if (pdfResponse != null && pdfResponse.getStatus() == 0) {
				
				path = pdfResponse.getPath();
			}
		}
		
		String attachmentPath = path;
		
		// When appendSiteRoot is false the path relative to the site root is returned.
		if (path != null && path.length() > 0 && appendSiteRoot) {
			// For a generated path P the result is the absolute site root, a slash, then P.
			attachmentPath = new File(Configuration.ZALMERIO_SITE_ROOT).getAbsolutePath() + "/" + path;
		}
		
		return attachmentPath;
	}
	
	public static boolean copyWidgetsViewPDF(String attachmentPath, WidgetsView widgetsView, WidgetsViewTask widgetsTask) throws IOException {
		return copyWidgetsViewPDF(attachmentPath, widgetsView, widgetsTask, null);
	}
	
	/**
	 * 
	 * if exportPath is null the task export path is used, or GADGETS_EXPORT_PATH when the task has none
	 * 
	 * @param attachmentPath
	 * @param widgetsView
	 * @param widgetsTask
	 * @param exportPath
	 * @return
	 * @throws IOException
	 */
	public static boolean copyWidgetsViewPDF(String attachmentPath, WidgetsView widgetsView, WidgetsViewTask widgetsTask, String exportPath) throws IOException {
		// Resolves the target folder first, then copies; see the four-argument form for the copy
		// rules.
		String exportToPDFPath = getExportToPDFPath(widgetsView, widgetsTask, exportPath);
		return copyWidgetsViewPDF(attachmentPath, widgetsView, exportToPDFPath, exportPath);
	}
	
	public static boolean copyWidgetsViewPDF(String attachmentPath, WidgetsView widgetsView, AppTask appTask) throws IOException {
		return copyWidgetsViewPDF(attachmentPath, widgetsView, appTask, null);
	}
	
	public static boolean copyWidgetsViewPDF(String attachmentPath, WidgetsView widgetsView, AppTask appTask, String exportPath) throws IOException {
		String exportToPDFPath = getExportToPDFPath(widgetsView, appTask, exportPath);
		return copyWidgetsViewPDF(attachmentPath, widgetsView, exportToPDFPath, exportPath);
	}
	
	/**
	 * Copies the generated file into the export folder under its own file name, creating the
	 * folder when needed. Overwriting follows widgets.pdf.exportToPDFOverwrite, default true.
	 * Returns false for an empty attachment path or a folder that cannot be created, true once the
	 * copy call returns.
	 */
	public static boolean copyWidgetsViewPDF(String attachmentPath, WidgetsView widgetsView, String exportToPDFPath, String exportPath) throws IOException {
		if (attachmentPath != null && attachmentPath.length() > 0) {
			
			File sourceFile = new File(attachmentPath);
			File targetDir = new File(exportToPDFPath);
			
			if (!targetDir.exists() && !targetDir.mkdirs()) {
				return false;
			}
			
			if (targetDir.exists()) {
				File targetFile = new File(targetDir, sourceFile.getName());
				
				boolean exportToPDFOverwrite = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.pdf.exportToPDFOverwrite", true);
				FileUtil.copy(sourceFile, targetFile, exportToPDFOverwrite);
				
				return true;
			}
			else {
				return false;
			}
			
		}
		else {
			return false;
		}
	}
	
	public static String getExportToPDFPath(WidgetsView widgetsView, WidgetsViewTask widgetsTask) {
		return getExportToPDFPath(widgetsView, widgetsTask, null);
	}
	
	public static String getExportToPDFPath(WidgetsView widgetsView, WidgetsViewTask widgetsTask, String exportPath) {
		String taskExportToPdfPath = null;
		if (widgetsTask != null) {
			taskExportToPdfPath = widgetsTask.getExportToPdfPath();
		}
		
		return getExportToPDFPath(widgetsView, taskExportToPdfPath, exportPath);
	}
	
	public static String getExportToPDFPath(WidgetsView widgetsView, AppTask appTask) {
		return getExportToPDFPath(widgetsView, appTask, null);
	}
	
	public static String getExportToPDFPath(WidgetsView widgetsView, AppTask appTask, String exportPath) {
		String taskExportToPdfPath = null;
		if (appTask != null) {
			taskExportToPdfPath = appTask.getExportToPdfPath();
		}
	
		return getExportToPDFPath(widgetsView, taskExportToPdfPath, exportPath);
	}
	
	/**
	 * Builds the absolute export folder for a dashboard. An explicit exportPath is used with the
	 * bare dashboard name; without it the task path is used and the name is prefixed with the
	 * parent app's name when the dashboard belongs to a deployed app. The name is sanitized with
	 * replaceSpecialCharectersFromId. Example: task path "/exports", app "Ops", dashboard "CPU"
	 * give "/exports/" plus the sanitized "Ops_CPU".
	 */
	public static String getExportToPDFPath(WidgetsView widgetsView, String taskExportToPdfPath, String exportPath) {
		String exportToPDFPath = exportPath;
		String name = widgetsView.getName();
		if (exportToPDFPath == null) {
			exportToPDFPath = taskExportToPdfPath == null ? null : taskExportToPdfPath;
			String appId = AppsAdminHelper.getDashboardParentApp(widgetsView.getId());
			if (appId != null) {
				AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
				if (appDeploy != null) {
					name = appDeploy.getName() + "_" + name;
				}
			}
		}
		
		String widgetsViewNameForExportToPDFPath = ZalmerioUtil.replaceSpecialCharectersFromId(name);
		
		// A blank base or the marker "[GADGETS_EXPORT_PATH_DEFAULT]" selects GADGETS_EXPORT_PATH
		// instead of the task or explicit path.
		if (exportToPDFPath != null && exportToPDFPath.length() != 0 && !exportToPDFPath.equals("[GADGETS_EXPORT_PATH_DEFAULT]")) {
			exportToPDFPath = exportToPDFPath + "/" + widgetsViewNameForExportToPDFPath;
		}
		else {
			// No slash is inserted in this branch, unlike the custom-path branch above; the name
			// is appended directly to GADGETS_EXPORT_PATH.
			exportToPDFPath = WidgetsDataManager.GADGETS_EXPORT_PATH + widgetsViewNameForExportToPDFPath;
		}
		
		return new File(exportToPDFPath).getAbsolutePath();
	}
	
	/**
	 * App-level export folder: the task path, or GADGETS_EXPORT_PATH when it is blank or the
	 * marker "[APPS_EXPORT_PATH_DEFAULT]", followed by the sanitized app name.
	 */
	public static String getAppDeployExportToPDFPath(AppDeploy appDeploy, AppTask task) {
		
		String exportToPDFPath = (task == null) ? null : task.getExportToPdfPath();
		
		String appDeployNameForExportToPDFPath = ZalmerioUtil.replaceSpecialCharectersFromId(appDeploy.getName());
		
		if (exportToPDFPath != null && exportToPDFPath.length() != 0 && !exportToPDFPath.equals("[APPS_EXPORT_PATH_DEFAULT]")) {
			exportToPDFPath = exportToPDFPath + "/" + appDeployNameForExportToPDFPath;
		}
		else {
			exportToPDFPath = WidgetsDataManager.GADGETS_EXPORT_PATH + appDeployNameForExportToPDFPath;
		}
		
		return new File(exportToPDFPath).getAbsolutePath();
	}	 

	/**
	 * Exports every exportable gadget with index -1, so no index is added to the file name.
	 */
	public static String createWidgetsViewCSVAttachment(WidgetsView view) {
		return createWidgetsViewCSVAttachment(null, view, -1);
	}

	public static String createWidgetsViewCSVAttachment(WidgetsView view, int index) {
		return createWidgetsViewCSVAttachment(null, view, index);
	}
	
	public static String createWidgetsViewCSVAttachment(UserContext userContext, WidgetsView view, int index) {
		return createWidgetsViewCSVAttachment(userContext, view, index, null);
	}
	
	public static String createWidgetsViewCSVAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId) {
		return createWidgetsViewCSVAttachment(userContext, view, index, gadgetId, null, true);
	}
	
	public static String createWidgetsViewCSVAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests) {
		return createWidgetsViewCSVAttachment(userContext, view, index, gadgetId, extWidgetDataRequests, true);
	}
	
	public static String createWidgetsViewCSVAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot) {
		return createWidgetsViewCSVAttachment(userContext, view, index, gadgetId, extWidgetDataRequests, appendSiteRoot, null, null, null);
	}
	
	public static String createWidgetsViewCSVAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot, UserAppsManager userAppsManager, String runtimeKey, String externalParams) {
		return createWidgetsViewCSVAttachment(userContext, view, index, gadgetId, extWidgetDataRequests, appendSiteRoot, userAppsManager, runtimeKey, externalParams, null);
	}
	
	/**
	 * Exports the dashboard's gadgets to CSV and returns the file path, or null if nothing was
	 * exported. A null gadgetId selects every gadget; otherwise the gadget with that id and any
	 * gadget whose container id matches it. Each selected gadget that can be exported gets its own
	 * exporter and data request, and the produced files are either zipped together or, for a
	 * single file, renamed to the final name.
	 */
	public static String createWidgetsViewCSVAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot, UserAppsManager userAppsManager, String runtimeKey, String externalParams, HttpServletRequest request) {
		
		String path = null;
		
		List<PortalGadget> gadgetsList = new ArrayList<PortalGadget>();
		
		// The container is cast unchecked, so a view whose container is not a
		// PortalWidgetsViewContainer throws ClassCastException here.
		PortalWidgetsViewContainer container = (PortalWidgetsViewContainer)view.getContainer();
		
		PortalGadget[] gadgets = container.getAllGadgets(true);
		PortalGadget gadget = null;
		for (int i=0; i<gadgets.length; i++) {
			if (gadgetId == null || gadgets[i].getId().equals(gadgetId) || (gadgets[i].getContainerGadgetId() != null && gadgets[i].getContainerGadgetId().equals(gadgetId))) {
				gadget = gadgets[i];
				// Gadgets that match the id but cannot be exported to CSV are silently dropped.
				if (WidgetsViewHelper.canBeExportedToCSV(gadget)) {
					gadgetsList.add(gadget); 
				}
			}
		}
		
		JSONObject externalParamsObj = null;
		// Anything of two characters or fewer, such as "{}", counts as no external parameters; a
		// parse failure is logged and ignored. The parsed object maps gadget ids to per-gadget
		// parameter objects.
		if (externalParams != null && externalParams.length() > 2) {
			try {
				JSONParser parser = new JSONParser();
				externalParamsObj = (JSONObject)parser.parse(externalParams);
			}
			catch (Exception e) {
				log.error("Failed to parse external params for dashboard " + view.getName());
			}
		}
		
		// One timestamp taken before exporting names the final output file.
		long timestamp = System.currentTimeMillis();
		
		if (gadgetsList.size() > 0) {
			List<File> csvFiles = new ArrayList<File>();
			
			String gadgetTitle = null;
			// Passed to every gadget exporter; getCSVOutputFile can use such a set to keep names
			// distinct within one export.
			HashSet<String> csvFileNames = new HashSet<String>();
			
			AppsManager appsManager = AppsManager.getInstance();
			String appDeployId = null;
			if (appsManager != null) {
				// The dashboard's app id is needed both for the runtime lookup and for building a
				// fresh request below.
				appDeployId = appsManager.getAppIdForDashboard(view.getId());
			}
			
			for (int i=0; i<gadgetsList.size(); i++) {
				gadget = gadgetsList.get(i);
				WidgetsViewGadgetExportCSV exportCSV = WidgetsViewGadgetExportCSV.createExportCSV(gadget);

				WidgetDataRequest widgetDataRequest = null;
				// The data request is chosen in order: the user's live gadget runtime for
				// runtimeKey, then extWidgetDataRequests by gadget id, then a fresh request built
				// from the app config.
				if (userAppsManager != null && runtimeKey != null) {
					GadgetRuntime gadgetRuntime = null;
					if (appsManager != null && appDeployId != null) {
						gadgetRuntime = userAppsManager.getGadgetRuntime(runtimeKey, appDeployId, view.getId(), gadget.getId());
					}
					if (gadgetRuntime != null) {
						widgetDataRequest = gadgetRuntime.getWidgetDataRequest();
					}
				}
				
				if (widgetDataRequest == null && extWidgetDataRequests != null) {
					widgetDataRequest = extWidgetDataRequests.get(gadget.getId());
				}
				
				if (widgetDataRequest == null && appDeployId != null && appsManager != null) {
					AppDeploy appDeploy = appsManager.getAppDeploy(appDeployId);
					if (appDeploy != null) {
						// The fresh request's params are then set from the gadget's user
						// preferences.
						widgetDataRequest = WidgetsDataHelper.createWidgetDataRequest(appDeploy.getConfig(), view, gadget, null, userContext);
						widgetDataRequest.setParams(gadget.getUserPrefsAsProperties());
					}
				}
				
				exportCSV.setRequest(request);
				exportCSV.setWidgetDataRequest(widgetDataRequest);
				exportCSV.setCsvFileNames(csvFileNames);
				exportCSV.setCurrentyGadgetNumber(i);
				exportCSV.setGadget(gadget);
				exportCSV.setDashboard(view);
				exportCSV.setIndex(index);
				
				if (externalParamsObj != null) {
					// Only the entry keyed by this gadget's id is handed to its exporter.
					JSONObject gadgetExternalParams = (JSONObject)externalParamsObj.get(gadget.getId());
					if (gadgetExternalParams != null) {
						exportCSV.setExternalParamsObj(gadgetExternalParams);
					}
				}
				// update runs after every setter and before export, so it sees the final request,
				// gadget and parameters.
				exportCSV.update();
				List<File> files = exportCSV.export();
				
				if (files != null) {
					csvFiles.addAll(files);
				}
			}
			
			if (csvFiles.size() > 0) {
				
				String singleFileFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.csv.exportToCSV.singleFileFormat", "zip");
				// Several files are always zipped; a single file is zipped too unless
				// widgets.csv.exportToCSV.singleFileFormat is "csv" (any case), the default being
				// "zip".
				boolean doZip = csvFiles.size() > 1 || (singleFileFormat != null && !singleFileFormat.equalsIgnoreCase("csv"));
				
				if (csvFiles.size() > 1) {
					gadgetTitle = null;
				}
				
				// The final name carries no timestamp suffix and is not checked against the
				// per-gadget names set.
				File outputFile = getCSVOutputFile(view.getName(), index, gadgetTitle, false, timestamp, doZip);
				
				if (doZip) {
					try {
						ArchiveService service = new ArchiveService(outputFile);
						service.createArchive();
						
						for (int i=0; i<csvFiles.size(); i++) {
							File csvFile = csvFiles.get(i);
							try {
								service.addFileToArchive(csvFile, csvFile.getName(), "");
								
								// Each CSV is deleted once archived; a file that fails to archive
								// is logged and left in place, and the rest are still added.
								if (!csvFile.delete()) {
									log.error("Failed to delete CSV file " + csvFile.getAbsolutePath() + " after adding to zip during export of dashboard " + view.getName());
								}
							} 
							catch (Exception e) {
								log.error("Failed to add CSV file " + csvFile.getAbsolutePath() + " to zip during export of dashboard " + view.getName(), e);
							}
						}
						
						service.closeArchive();
						// If archiving fails as a whole, the error is logged and outputFile keeps
						// the planned zip name, which is still returned.
						outputFile = service.getArchiveFile();
					} 
					catch (Exception e) {
						log.error("Failed to create zip when exporting dashboard " + view.getName() + " to CSV", e);
					}
				}
				else {
					File csvFile = csvFiles.get(0);
					// If the rename fails, the gadget's own file is returned under its original
					// name.
					if (!csvFile.renameTo(outputFile)) {
						outputFile = csvFile;
					}
				}
				
				// The returned path is relative to the site root unless appendSiteRoot turns it
				// into its absolute form.
				path = CSV_FILES_DIR + outputFile.getName();
				
				String attachmentPath = path;
				
				if (path != null && path.length() > 0 && appendSiteRoot) {
					attachmentPath = new File(Configuration.ZALMERIO_SITE_ROOT).getAbsolutePath() + "/" + path;
				}
				
				return attachmentPath;
			}
			else {
				log.error("Failed to export dashboard " + view.getName() + " to CSV, no CSV files were created");
				return null;
			}
		}
		else {
			return null;
		}
		
	}
	
	private static File getCSVOutputFile(String viewName, int index, String gadgetTitle, boolean includeTimestampInFileName, long timestamp, boolean doZip) {
		return getCSVOutputFile(viewName, index, gadgetTitle, includeTimestampInFileName, timestamp, doZip, null);
	}

	/**
	 * 
	 * @param viewName
	 * @param index
	 * @param gadgetTitle
	 * @param includeTimestampInFileName
	 * @param timestamp
	 * @param doZip - whether zip or csv file should be returned
	 * @param csvFileNames - optional - adds file name if unique and resolves the case of name equals to an existing name
	 * @return
	 */
	public static File getCSVOutputFile(String viewName, int index, String gadgetTitle, boolean includeTimestampInFileName, long timestamp, boolean doZip, HashSet<String> csvFileNames) {
		// Appends "_csv.zip" or ".csv" to the generated name and places it in the CSV output
		// folder; returns null when that folder cannot be created.
		String fileName = getCSVOutputFileName(viewName, index, gadgetTitle, includeTimestampInFileName, timestamp, csvFileNames);
		
		if (doZip) {
			fileName = fileName + "_csv.zip";
		}
		else {
			fileName = fileName + ".csv";
		}
		
		File csvFilesDir = getCSVOutputFilesDir();
		
		if (csvFilesDir == null) {
			return null;
		}
		
		return new File(csvFilesDir, fileName);
	}
	
	/**
	 * Builds the base name from widgets.csv.exportToCSVFileNameFormat, default
	 * "[WIDGETS_VIEW_NAME]_[GADGET_TITLE]_[EXPORTED_TIME]". The view name is sanitized and gets
	 * "_" plus the index when the index is 0 or more; a blank gadget title removes
	 * "_[GADGET_TITLE]" entirely. Example: view "Ops", index 2 and no title give "Ops_2_" followed
	 * by the formatted time, if sanitizing leaves "Ops" as it is. An empty format gives
	 * "ZalmeRio_Center_Dashboard-" plus the current time.
	 */
	private static String getCSVOutputFileName(String viewName, int index, String gadgetTitle, boolean includeTimestampInFileName, long timestamp, HashSet<String> csvFileNames) {
		
		String outputFilePrefix = "ZalmeRio_Center_Dashboard";
		
		String exportToCSVFileNameFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.csv.exportToCSVFileNameFormat", "[WIDGETS_VIEW_NAME]_[GADGET_TITLE]_[EXPORTED_TIME]");
		final String defaultExportToCSVFileNameDateFormat = "yyyyMMdd_HHmmss";
		
		if (exportToCSVFileNameFormat != null && exportToCSVFileNameFormat.length() > 0) {
			if (viewName != null) {
				viewName = ZalmerioUtil.replaceSpecialCharectersFromId(viewName);
				if (index >= 0) {
					viewName = viewName + "_" + index;
				}
				exportToCSVFileNameFormat = ZalmerioUtil.replaceAll(exportToCSVFileNameFormat, "[WIDGETS_VIEW_NAME]", viewName);
			}
			if (gadgetTitle != null && gadgetTitle.trim().length() > 0) {
				gadgetTitle = ZalmerioUtil.replaceSpecialCharectersFromId(gadgetTitle);
				exportToCSVFileNameFormat = ZalmerioUtil.replaceAll(exportToCSVFileNameFormat, "[GADGET_TITLE]", gadgetTitle);
			}
			else {
				exportToCSVFileNameFormat = ZalmerioUtil.replaceAll(exportToCSVFileNameFormat, "_[GADGET_TITLE]", "");
			}
			
			String exportToCSVFileNameDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.csv.exportToCSVFileNameDateFormat", defaultExportToCSVFileNameDateFormat);
			if (exportToCSVFileNameDateFormat == null || exportToCSVFileNameDateFormat.length() == 0) {
				exportToCSVFileNameDateFormat = defaultExportToCSVFileNameDateFormat;
			}
			
			// The time is formatted from the passed timestamp with
			// widgets.csv.exportToCSVFileNameDateFormat, default yyyyMMdd_HHmmss.
			try {
				exportToCSVFileNameFormat = ZalmerioUtil.replaceAll(exportToCSVFileNameFormat, "[EXPORTED_TIME]", DateUtil.formatDate(timestamp, exportToCSVFileNameDateFormat));
			}
			catch (Exception e) {
				// in case illegal date format is inserted replace [EXPORTED_TIME] with default format
				exportToCSVFileNameFormat = ZalmerioUtil.replaceAll(exportToCSVFileNameFormat, "[EXPORTED_TIME]", DateUtil.formatDate(timestamp, defaultExportToCSVFileNameDateFormat));
			}
			
			outputFilePrefix = exportToCSVFileNameFormat;
		}
		else {
			// This branch formats the current time, not the passed timestamp.
			outputFilePrefix = outputFilePrefix + "-" + DateUtil.formatDate(System.currentTimeMillis(), defaultExportToCSVFileNameDateFormat);
		}
		
		String fileName = "";
		String prefix = outputFilePrefix;
		
		if (prefix != null) {
			fileName = prefix;
			// includeTimestampInFileName appends the raw millisecond value after an underscore.
			if (includeTimestampInFileName) {
				fileName = fileName + "_" + timestamp;
			}
		}
		else {
			fileName = String.valueOf(timestamp);
		}
		
		// With a name set, a taken name gets the first free suffix _0, _1 and so on: if X and X_0
		// are taken, X_1 is used. The chosen name is then recorded in the set.
		if (csvFileNames != null) {
			if (csvFileNames.contains(fileName)) {
				String origFileName = fileName;
				int i = -1;
				do {
					i++;
					origFileName = fileName + "_" + i;
				}
				while (csvFileNames.contains(origFileName) && i < 100);
				
				if (i <= 100) {
					fileName = origFileName;
				}
				else {
					log.error("Failed to resolve gadget csv file name, viewName=" + viewName + ", gadgetTitle=" + gadgetTitle);
				}
			}
			
			csvFileNames.add(fileName);
		}
		
		return fileName;
	}
	
	/**
	 * Creates the CSV output folder on first use; null signals it could not be created.
	 */
	public static File getCSVOutputFilesDir() {
		File csvFilesDir = new File(CSV_OUTPUT_FILES_DIR);
		if (!csvFilesDir.exists() && !csvFilesDir.mkdirs()) {
			log.error("Failed to create csv files folder " + csvFilesDir.getAbsolutePath());
			return null;
		}
		
		return csvFilesDir;
	}
	
	public static boolean copyWidgetsViewCSV(String attachmentPath, WidgetsView widgetsView, WidgetsViewTask widgetsTask) throws IOException {
		return copyWidgetsViewCSV(attachmentPath, widgetsView, widgetsTask, null);
	}
	
	/**
	 * 
	 * if exportPath is null the task export path is used, or GADGETS_EXPORT_PATH when the task has none
	 * 
	 * @param attachmentPath
	 * @param widgetsView
	 * @param widgetsTask
	 * @param exportPath
	 * @return 
	 * @throws IOException
	 */
	public static boolean copyWidgetsViewCSV(String attachmentPath, WidgetsView widgetsView, WidgetsViewTask widgetsTask, String exportPath) throws IOException {
		String exportToCSVPath = getExportToCSVPath(widgetsView, widgetsTask, exportPath);
		return copyWidgetsViewCSV(attachmentPath, widgetsView, exportToCSVPath, exportPath);
	}
	
	public static boolean copyWidgetsViewCSV(String attachmentPath, WidgetsView widgetsView, AppTask appTask) throws IOException {
		return copyWidgetsViewCSV(attachmentPath, widgetsView, appTask, null);
	}
	
	public static boolean copyWidgetsViewCSV(String attachmentPath, WidgetsView widgetsView, AppTask appTask, String exportPath) throws IOException {
		String exportToCSVPath = getExportToCSVPath(widgetsView, appTask, exportPath);
		return copyWidgetsViewCSV(attachmentPath, widgetsView, exportToCSVPath, exportPath);
	}
	
	/**
	 * Same copy rules as the PDF variant, with overwriting controlled by
	 * widgets.csv.exportToCSVOverwrite, default true.
	 */
	public static boolean copyWidgetsViewCSV(String attachmentPath, WidgetsView widgetsView, String exportToCSVPath, String exportPath) throws IOException {
		if (attachmentPath != null && attachmentPath.length() > 0) {
			
			File sourceFile = new File(attachmentPath);
			File targetDir = new File(exportToCSVPath);
			
			if (!targetDir.exists() && !targetDir.mkdirs()) {
				return false;
			}
			
			if (targetDir.exists()) {
				
				File targetFile = new File(targetDir, sourceFile.getName());
				
				boolean exportToCSVOverwrite = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.csv.exportToCSVOverwrite", true);
				FileUtil.copy(sourceFile, targetFile, exportToCSVOverwrite);
				
				return true;
			}
			else {
				return false;
			}
			
		}
		else {
			return false;
		}
	}
	
	public static String getExportToCSVPath(WidgetsView widgetsView, WidgetsViewTask widgetsTask) {
		return getExportToCSVPath(widgetsView, widgetsTask, null);
	}

	public static String getExportToCSVPath(WidgetsView widgetsView, WidgetsViewTask widgetsTask, String exportPath) {
		
		String taskExportToCsvPath = null;
		if (widgetsTask != null) {
			taskExportToCsvPath = widgetsTask.getExportToCsvPath();
		}
		return getExportToCSVPath(widgetsView, taskExportToCsvPath, exportPath);
	}
	
	public static String getExportToCSVPath(WidgetsView widgetsView, AppTask appTask) {
		return getExportToCSVPath(widgetsView, appTask, null);
	}

	public static String getExportToCSVPath(WidgetsView widgetsView, AppTask appTask, String exportPath) {
		String taskExportToCsvPath = null;
		if (appTask != null) {
			taskExportToCsvPath = appTask.getExportToCsvPath();
		}
		return getExportToCSVPath(widgetsView, taskExportToCsvPath, exportPath);
	}
	
	/**
	 * Same resolution as getExportToPDFPath, reading the task's CSV path instead.
	 */
	public static String getExportToCSVPath(WidgetsView widgetsView, String taskExportToCsvPath, String exportPath) {
		
		String exportToCSVPath = exportPath;
		String name = widgetsView.getName();
		if (exportToCSVPath == null) {
			exportToCSVPath = taskExportToCsvPath == null ? null : taskExportToCsvPath;
			String appId = AppsAdminHelper.getDashboardParentApp(widgetsView.getId());
			if (appId != null) {
				AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
				if (appDeploy != null) {
					name = appDeploy.getName() + "_" + name;
				}
			}
		}
		String widgetsViewNameForExportToCSVPath = ZalmerioUtil.replaceSpecialCharectersFromId(name);
		
		if (exportToCSVPath != null && exportToCSVPath.length() != 0 && !exportToCSVPath.equals("[GADGETS_EXPORT_PATH_DEFAULT]")) {
			exportToCSVPath = exportToCSVPath + "/" + widgetsViewNameForExportToCSVPath;
		}
		else {
			exportToCSVPath = WidgetsDataManager.GADGETS_EXPORT_PATH + widgetsViewNameForExportToCSVPath;
		}
		
		return new File(exportToCSVPath).getAbsolutePath();
	}
	
	/**
	 * App-level CSV folder, resolved like getAppDeployExportToPDFPath.
	 */
	public static String getAppDeployExportToCSVPath(AppDeploy appDeploy, AppTask task) {
		
		String exportToCSVPath = (task == null) ? null : task.getExportToCsvPath();
		
		String appDeployNameForExportToCSVPath = ZalmerioUtil.replaceSpecialCharectersFromId(appDeploy.getName());
		
		if (exportToCSVPath != null && exportToCSVPath.length() != 0 && !exportToCSVPath.equals("[APPS_EXPORT_PATH_DEFAULT]")) {
			exportToCSVPath = exportToCSVPath + "/" + appDeployNameForExportToCSVPath;
		}
		else {
			exportToCSVPath = WidgetsDataManager.GADGETS_EXPORT_PATH + appDeployNameForExportToCSVPath;
		}
		
		return new File(exportToCSVPath).getAbsolutePath();
	}	 
	
	public static String createWidgetsViewExcelAttachment(WidgetsView view) {
		return createWidgetsViewExcelAttachment(null, view, -1);
	}

	public static String createWidgetsViewExcelAttachment(WidgetsView view, int index) {
		return createWidgetsViewExcelAttachment(null, view, index);
	}
	
	public static String createWidgetsViewExcelAttachment(UserContext userContext, WidgetsView view, int index) {
		return createWidgetsViewExcelAttachment(userContext, view, index, null);
	}
	
	public static String createWidgetsViewExcelAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId) {
		return createWidgetsViewExcelAttachment(userContext, view, index, gadgetId, null, true);
	}
	
	public static String createWidgetsViewExcelAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests) {
		return createWidgetsViewExcelAttachment(userContext, view, index, gadgetId, extWidgetDataRequests, true);
	}
	
	public static String createWidgetsViewExcelAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot) {
		return createWidgetsViewExcelAttachment(userContext, view, index, gadgetId, extWidgetDataRequests, appendSiteRoot, null, null, null);
	}
	
	public static String createWidgetsViewExcelAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot, UserAppsManager userAppsManager, String runtimeKey, String externalParams) {
		return createWidgetsViewExcelAttachment(userContext, view, index, gadgetId, extWidgetDataRequests, appendSiteRoot, userAppsManager, runtimeKey, externalParams, null);
	}
	
	/**
	 * Excel counterpart of the CSV export. Gadgets are selected the same way and their data
	 * requests resolved in the same order, but each gadget exporter is added to one
	 * WidgetsViewExportExcel, which exports all of them in a single call. Returns the path, or
	 * null when no gadget qualifies or no file was produced.
	 */
	public static String createWidgetsViewExcelAttachment(UserContext userContext, WidgetsView view, int index, String gadgetId, HashMap<String, WidgetDataRequest> extWidgetDataRequests, boolean appendSiteRoot, UserAppsManager userAppsManager, String runtimeKey, String externalParams, HttpServletRequest request) {
		
		String path = null;
		
		List<PortalGadget> gadgetsList = new ArrayList<PortalGadget>();
		
		PortalWidgetsViewContainer container = (PortalWidgetsViewContainer)view.getContainer();
		
		PortalGadget[] gadgets = container.getAllGadgets(true);
		PortalGadget gadget = null;
		for (int i=0; i<gadgets.length; i++) {
			if (gadgetId == null || gadgets[i].getId().equals(gadgetId) || (gadgets[i].getContainerGadgetId() != null && gadgets[i].getContainerGadgetId().equals(gadgetId))) {
				gadget = gadgets[i];
				// Gadgets that match the id but cannot be exported to Excel are silently dropped.
				if (WidgetsViewHelper.canBeExportedToExcel(gadget)) {
					gadgetsList.add(gadget); 
				}
			}
		}
		
		JSONObject externalParamsObj = null;
		if (externalParams != null && externalParams.length() > 2) {
			try {
				JSONParser parser = new JSONParser();
				externalParamsObj = (JSONObject)parser.parse(externalParams);
			}
			catch (Exception e) {
				log.error("Failed to parse external params for dashboard " + view.getName());
			}
		}
		
		long timestamp = System.currentTimeMillis();
		
		if (gadgetsList.size() > 0) {
			List<File> excelFiles = new ArrayList<File>();
			
			String gadgetTitle = null;
			HashSet<String> excelFileNames = new HashSet<String>();
			
			AppsManager appsManager = AppsManager.getInstance();
			String appDeployId = null;
			if (appsManager != null) {
				appDeployId = appsManager.getAppIdForDashboard(view.getId());
			}
			
			// A single workbook exporter shares the file-name set and dashboard across all gadget
			// exporters.
			WidgetsViewExportExcel exportExcel = new WidgetsViewExportExcel();
			exportExcel.setExcelFileNames(excelFileNames);
			exportExcel.setDashboard(view);
			
			for (int i=0; i<gadgetsList.size(); i++) {
				gadget = gadgetsList.get(i);
				WidgetsViewGadgetExportExcel gadgetExportExcel = WidgetsViewGadgetExportExcel.createExportExcel(gadget);
				
				WidgetDataRequest widgetDataRequest = null;
				if (userAppsManager != null && runtimeKey != null) {
					GadgetRuntime gadgetRuntime = null;
					if (appsManager != null && appDeployId != null) {
						gadgetRuntime = userAppsManager.getGadgetRuntime(runtimeKey, appDeployId, view.getId(), gadget.getId());
					}
					if (gadgetRuntime != null) {
						widgetDataRequest = gadgetRuntime.getWidgetDataRequest();
					}
				}
				
				if (widgetDataRequest == null && extWidgetDataRequests != null) {
					widgetDataRequest = extWidgetDataRequests.get(gadget.getId());
				}
				if (widgetDataRequest == null && appDeployId != null && appsManager != null) {
					AppDeploy appDeploy = appsManager.getAppDeploy(appDeployId);
					if (appDeploy != null) {
						widgetDataRequest = WidgetsDataHelper.createWidgetDataRequest(appDeploy.getConfig(), view, gadget, null, userContext);
						widgetDataRequest.setParams(gadget.getUserPrefsAsProperties());
					}
				}
				
				gadgetExportExcel.setRequest(request);
				gadgetExportExcel.setWidgetDataRequest(widgetDataRequest);
				gadgetExportExcel.setCurrentyGadgetNumber(i);
				gadgetExportExcel.setGadget(gadget);
				gadgetExportExcel.setIndex(index);
				
				if (externalParamsObj != null) {
					JSONObject gadgetExternalParams = (JSONObject)externalParamsObj.get(gadget.getId());
					if (gadgetExternalParams != null) {
						gadgetExportExcel.setExternalParamsObj(gadgetExternalParams);
					}
				}
				gadgetExportExcel.update();
				exportExcel.addGadgetExportExcel(gadgetExportExcel);
			}
			
			// Export runs once, after every gadget exporter has been added and updated.
			List<File> files = exportExcel.export();
			
			if (files != null) {
				excelFiles.addAll(files);
			}
			
			if (excelFiles.size() > 0) {
				
				String singleFileFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.excel.exportToExcel.singleFileFormat", "zip");
				// Zipped unless exactly one file results and
				// widgets.excel.exportToExcel.singleFileFormat is "xlsx" (any case); the default
				// is "zip".
				boolean doZip = excelFiles.size() > 1 || (singleFileFormat != null && !singleFileFormat.equalsIgnoreCase("xlsx"));
				
				if (excelFiles.size() > 1) {
					gadgetTitle = null;
				}
				
				File outputFile = getExcelOutputFile(view.getName(), index, gadgetTitle, false, timestamp, doZip);
				
				if (doZip) {
					try {
						ArchiveService service = new ArchiveService(outputFile);
						service.createArchive();
						
						for (int i=0; i<excelFiles.size(); i++) {
							File excelFile = excelFiles.get(i);
							try {
								service.addFileToArchive(excelFile, excelFile.getName(), "");
								
								if (!excelFile.delete()) {
									log.error("Failed to delete Excel file " + excelFile.getAbsolutePath() + " after adding to zip during export of dashboard " + view.getName());
								}
							} 
							catch (Exception e) {
								log.error("Failed to add Excel file " + excelFile.getAbsolutePath() + " to zip during export of dashboard " + view.getName(), e);
							}
						}
						
						service.closeArchive();
						outputFile = service.getArchiveFile();
					} 
					catch (Exception e) {
						log.error("Failed to create zip when exporting dashboard " + view.getName() + " to Excel", e);
					}
				}
				else {
					File excelFile = excelFiles.get(0);
					// If the rename fails, the exported file is returned under its original name.
					if (!excelFile.renameTo(outputFile)) {
						outputFile = excelFile;
					}
				}
				
				// As for CSV, the path is site-relative unless appendSiteRoot makes it absolute.
				path = EXCEL_FILES_DIR + outputFile.getName();
				
				String attachmentPath = path;
				
				if (path != null && path.length() > 0 && appendSiteRoot) {
					attachmentPath = new File(Configuration.ZALMERIO_SITE_ROOT).getAbsolutePath() + "/" + path;
				}
				
				return attachmentPath;
			}
			else {
				log.error("Failed to export dashboard " + view.getName() + " to Excel, no Excel files were created");
				return null;
			}
		}
		else {
			return null;
		}
		
	}
	
	private static File getExcelOutputFile(String viewName, int index, String gadgetTitle, boolean includeTimestampInFileName, long timestamp, boolean doZip) {
		return getExcelOutputFile(viewName, index, gadgetTitle, includeTimestampInFileName, timestamp, doZip, null);
	}

	/**
	 * 
	 * @param viewName
	 * @param index
	 * @param gadgetTitle
	 * @param includeTimestampInFileName
	 * @param timestamp
	 * @param doZip - whether zip or excel file should be returned
	 * @param excelFileNames - optional - adds file name if unique and resolves the case of name equals to an existing name
	 * @return
	 */
	public static File getExcelOutputFile(String viewName, int index, String gadgetTitle, boolean includeTimestampInFileName, long timestamp, boolean doZip, HashSet<String> excelFileNames) {
		// Appends "_xlsx.zip" or ".xlsx" and places the file in the Excel output folder, or
		// returns null when that folder cannot be created.
		String fileName = getExcelOutputFileName(viewName, index, gadgetTitle, includeTimestampInFileName, timestamp, excelFileNames);
		
		if (doZip) {
			fileName = fileName + "_xlsx.zip";
		}
		else {
			fileName = fileName + ".xlsx";
		}
		
		File excelFilesDir = getExcelOutputFilesDir();
		
		if (excelFilesDir == null) {
			return null;
		}
		
		return new File(excelFilesDir, fileName);
	}
	
	/**
	 * Same naming rules as the CSV variant, driven by widgets.excel.exportToExcelFileNameFormat
	 * and widgets.excel.exportToExcelFileNameDateFormat.
	 */
	private static String getExcelOutputFileName(String viewName, int index, String gadgetTitle, boolean includeTimestampInFileName, long timestamp, HashSet<String> excelFileNames) {
		
		String outputFilePrefix = "ZalmeRio_Center_Dashboard";
		
		String exportToExcelFileNameFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.excel.exportToExcelFileNameFormat", "[WIDGETS_VIEW_NAME]_[GADGET_TITLE]_[EXPORTED_TIME]");
		final String defaultExportToExcelFileNameDateFormat = "yyyyMMdd_HHmmss";
		
		if (exportToExcelFileNameFormat != null && exportToExcelFileNameFormat.length() > 0) {
			if (viewName != null) {
				viewName = ZalmerioUtil.replaceSpecialCharectersFromId(viewName);
				if (index >= 0) {
					viewName = viewName + "_" + index;
				}
				exportToExcelFileNameFormat = ZalmerioUtil.replaceAll(exportToExcelFileNameFormat, "[WIDGETS_VIEW_NAME]", viewName);
			}
			if (gadgetTitle != null && gadgetTitle.trim().length() > 0) {
				gadgetTitle = ZalmerioUtil.replaceSpecialCharectersFromId(gadgetTitle);
				exportToExcelFileNameFormat = ZalmerioUtil.replaceAll(exportToExcelFileNameFormat, "[GADGET_TITLE]", gadgetTitle);
			}
			else {
				exportToExcelFileNameFormat = ZalmerioUtil.replaceAll(exportToExcelFileNameFormat, "_[GADGET_TITLE]", "");
			}
			
			String exportToExcelFileNameDateFormat = Configuration.getInstance().getPropertiesManager().getProperty("widgets.excel.exportToExcelFileNameDateFormat", defaultExportToExcelFileNameDateFormat);
			if (exportToExcelFileNameDateFormat == null || exportToExcelFileNameDateFormat.length() == 0) {
				exportToExcelFileNameDateFormat = defaultExportToExcelFileNameDateFormat;
			}
			
			try {
				exportToExcelFileNameFormat = ZalmerioUtil.replaceAll(exportToExcelFileNameFormat, "[EXPORTED_TIME]", DateUtil.formatDate(timestamp, exportToExcelFileNameDateFormat));
			}
			catch (Exception e) {
				// in case illegal date format is inserted replace [EXPORTED_TIME] with default format
				exportToExcelFileNameFormat = ZalmerioUtil.replaceAll(exportToExcelFileNameFormat, "[EXPORTED_TIME]", DateUtil.formatDate(timestamp, defaultExportToExcelFileNameDateFormat));
			}
			
			outputFilePrefix = exportToExcelFileNameFormat;
		}
		else {
			outputFilePrefix = outputFilePrefix + "-" + DateUtil.formatDate(System.currentTimeMillis(), defaultExportToExcelFileNameDateFormat);
		}
		
		String fileName = "";
		String prefix = outputFilePrefix;
		
		if (prefix != null) {
			fileName = prefix;
			if (includeTimestampInFileName) {
				fileName = fileName + "_" + timestamp;
			}
		}
		else {
			fileName = String.valueOf(timestamp);
		}
		
		// Same collision handling as for CSV names: the first free _N suffix is used and recorded.
		if (excelFileNames != null) {
			if (excelFileNames.contains(fileName)) {
				String origFileName = fileName;
				int i = -1;
				do {
					i++;
					origFileName = fileName + "_" + i;
				}
				while (excelFileNames.contains(origFileName) && i < 100);
				
				if (i <= 100) {
					fileName = origFileName;
				}
				else {
					log.error("Failed to resolve gadget excel file name, viewName=" + viewName + ", gadgetTitle=" + gadgetTitle);
				}
			}
			
			excelFileNames.add(fileName);
		}
		
		return fileName;
	}
	
	/**
	 * Creates the Excel output folder on first use; null signals it could not be created.
	 */
	public static File getExcelOutputFilesDir() {
		File excelFilesDir = new File(EXCEL_OUTPUT_FILES_DIR);
		if (!excelFilesDir.exists() && !excelFilesDir.mkdirs()) {
			log.error("Failed to create excel files folder " + excelFilesDir.getAbsolutePath());
			return null;
		}
		
		return excelFilesDir;
	}
	
	public static boolean copyWidgetsViewExcel(String attachmentPath, WidgetsView widgetsView, WidgetsViewTask widgetsTask) throws IOException {
		return copyWidgetsViewExcel(attachmentPath, widgetsView, widgetsTask, null);
	}
	
	/**
	 * 
	 * if exportPath is null the task export path is used, or GADGETS_EXPORT_PATH when the task has none
	 * 
	 * @param attachmentPath
	 * @param widgetsView
	 * @param widgetsTask
	 * @param exportPath
	 * @return 
	 * @throws IOException
	 */
	public static boolean copyWidgetsViewExcel(String attachmentPath, WidgetsView widgetsView, WidgetsViewTask widgetsTask, String exportPath) throws IOException {
		String exportToExcelPath = getExportToExcelPath(widgetsView, widgetsTask, exportPath);
		return copyWidgetsViewExcel(attachmentPath, widgetsView, exportToExcelPath, exportPath);
	}
	
	public static boolean copyWidgetsViewExcel(String attachmentPath, WidgetsView widgetsView, AppTask appTask) throws IOException {
		return copyWidgetsViewExcel(attachmentPath, widgetsView, appTask, null);
	}
	
	public static boolean copyWidgetsViewExcel(String attachmentPath, WidgetsView widgetsView, AppTask appTask, String exportPath) throws IOException {
		String exportToExcelPath = getExportToExcelPath(widgetsView, appTask, exportPath);
		return copyWidgetsViewExcel(attachmentPath, widgetsView, exportToExcelPath, exportPath);
	}
	
	/**
	 * Same copy rules as the PDF variant, with overwriting controlled by
	 * widgets.excel.exportToExcelOverwrite, default true.
	 */
	public static boolean copyWidgetsViewExcel(String attachmentPath, WidgetsView widgetsView, String exportToExcelPath, String exportPath) throws IOException {
		if (attachmentPath != null && attachmentPath.length() > 0) {
			
			File sourceFile = new File(attachmentPath);
			File targetDir = new File(exportToExcelPath);
			
			if (!targetDir.exists() && !targetDir.mkdirs()) {
				return false;
			}
			
			if (targetDir.exists()) {
				
				File targetFile = new File(targetDir, sourceFile.getName());
				
				boolean exportToExcelOverwrite = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("widgets.excel.exportToExcelOverwrite", true);
				FileUtil.copy(sourceFile, targetFile, exportToExcelOverwrite);
				
				return true;
			}
			else {
				return false;
			}
			
		}
		else {
			return false;
		}
	}
	
	public static String getExportToExcelPath(WidgetsView widgetsView, WidgetsViewTask widgetsTask) {
		return getExportToExcelPath(widgetsView, widgetsTask, null);
	}

	public static String getExportToExcelPath(WidgetsView widgetsView, WidgetsViewTask widgetsTask, String exportPath) {
		
		String taskExportToExcelPath = null;
		if (widgetsTask != null) {
			taskExportToExcelPath = widgetsTask.getExportToExcelPath();
		}
		return getExportToExcelPath(widgetsView, taskExportToExcelPath, exportPath);
	}
	
	public static String getExportToExcelPath(WidgetsView widgetsView, AppTask appTask) {
		return getExportToExcelPath(widgetsView, appTask, null);
	}

	public static String getExportToExcelPath(WidgetsView widgetsView, AppTask appTask, String exportPath) {
		String taskExportToExcelPath = null;
		if (appTask != null) {
			taskExportToExcelPath = appTask.getExportToExcelPath();
		}
		return getExportToExcelPath(widgetsView, taskExportToExcelPath, exportPath);
	}
	
	/**
	 * Same resolution as getExportToPDFPath, reading the task's Excel path.
	 */
	public static String getExportToExcelPath(WidgetsView widgetsView, String taskExportToExcelPath, String exportPath) {
		
		String exportToExcelPath = exportPath;
		String name = widgetsView.getName();
		if (exportToExcelPath == null) {
			exportToExcelPath = taskExportToExcelPath == null ? null : taskExportToExcelPath;
			String appId = AppsAdminHelper.getDashboardParentApp(widgetsView.getId());
			if (appId != null) {
				AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
				if (appDeploy != null) {
					name = appDeploy.getName() + "_" + name;
				}
			}
		}
		String widgetsViewNameForExportToExcelPath = ZalmerioUtil.replaceSpecialCharectersFromId(name);
		
		if (exportToExcelPath != null && exportToExcelPath.length() != 0 && !exportToExcelPath.equals("[GADGETS_EXPORT_PATH_DEFAULT]")) {
			exportToExcelPath = exportToExcelPath + "/" + widgetsViewNameForExportToExcelPath;
		}
		else {
			exportToExcelPath = WidgetsDataManager.GADGETS_EXPORT_PATH + widgetsViewNameForExportToExcelPath;
		}
		
		return new File(exportToExcelPath).getAbsolutePath();
	}
	
	/**
	 * App-level Excel folder, resolved like getAppDeployExportToPDFPath.
	 */
	public static String getAppDeployExportToExcelPath(AppDeploy appDeploy, AppTask task) {
		
		String exportToExcelPath = (task == null) ? null : task.getExportToExcelPath();
		
		String appDeployNameForExportToExcelPath = ZalmerioUtil.replaceSpecialCharectersFromId(appDeploy.getName());
		
		if (exportToExcelPath != null && exportToExcelPath.length() != 0 && !exportToExcelPath.equals("[APPS_EXPORT_PATH_DEFAULT]")) {
			exportToExcelPath = exportToExcelPath + "/" + appDeployNameForExportToExcelPath;
		}
		else {
			exportToExcelPath = WidgetsDataManager.GADGETS_EXPORT_PATH + appDeployNameForExportToExcelPath;
		}
		
		return new File(exportToExcelPath).getAbsolutePath();
	}
	
	/**
	 * Wraps a graph search result in an initialized GraphChartModel for the graph chart response
	 * type; any other type or result class yields null.
	 */
	public static WidgetDataResponse getGraphWidgetDataResponse(int responseType, WidgetDataHandlerRequest widgetDataHandlerRequest, UIDataResult uiDataResult) {
		WidgetDataResponse widgetDataResponse = null;
		if (responseType == WidgetDataHandler.RESPONSE_TYPE_DATA_GRAPH_CHART) {
			if (uiDataResult instanceof UISearchGraphDataResult) {
				UISearchGraphDataResult uiSearchGraphDataResult = (UISearchGraphDataResult)uiDataResult;
				GraphChartModel graphChartModel = new GraphChartModel();
				graphChartModel.setResultGraph(uiSearchGraphDataResult);
				
				// windowWidth from the request params sizes the model; a missing or non-numeric
				// value leaves -1.
				int windowsWidth = -1;
				try {
					String widthStr = widgetDataHandlerRequest.getParam("windowWidth");
					if (widthStr != null && widthStr.length() > 0) {
						windowsWidth = Integer.parseInt(widthStr);
					}
				}
				catch (Exception e) {
				}
				graphChartModel.setWindowsWidth(windowsWidth);
				
				// init runs after the result graph and width are set.
				graphChartModel.init();
			
				widgetDataResponse = new WidgetDataResponse();
				widgetDataResponse.setDataObject(graphChartModel);
				
			}
		}
		
		return widgetDataResponse;
	}

	/**
	 * Returns how many multiplication periods fit in the filter's date span, e.g. a 24 hour filter
	 * with a type that resolves to one hour gives 24.0. Falls back to 1 when the filter, its
	 * bounds or the type are missing, the span is not positive, or the type resolves to no
	 * positive period.
	 */
	public static double getMultiplicationPlot(DateFilter dateFilter, String multiplicationType) {
		
		if (dateFilter != null && multiplicationType != null && multiplicationType.length() > 0) {
			Date min = dateFilter.getMinDate();
			Date max = dateFilter.getMaxDate();
			
			if (min != null && max != null) {
				double diff = max.getTime() - min.getTime();
				if (diff > 0) {
					// Get multiplication type definition
					long period = DateUtil.getTimeUnitByDesc(multiplicationType);
					if (period > 0) {
						return diff/period;
					}
				}
			}
		}
		
		return 1;
	}
	
	/**
	 * Counts the group-by columns of a search query. The last "group by" (any case) is located,
	 * and the text from it up to the next pipe, or to the end, is parsed by
	 * GroupBySearchComputationOperation. Example: "* | count group by a, b | sort" parses "group
	 * by a, b ". Returns 0 when there is no group by or on any error, including a null query; a
	 * failed updateData is logged and getOperationColumns is still read.
	 */
	public static int getNumberOfColumnsForQuery(String searchQuery, String chartName) {
		try {
			int groupByIndex = searchQuery.toLowerCase().lastIndexOf("group by");
			// Index 0 is excluded, so a query beginning with "group by" counts as having none.
			if (groupByIndex > 0) {
				String operationData;
				
				// The pipe is searched from the group-by position, so pipes earlier in the query
				// do not cut the operation text.
				int indexOfPipe = searchQuery.indexOf("|", groupByIndex);
				if(indexOfPipe >=0) {
					operationData = searchQuery.substring(groupByIndex, indexOfPipe);
				}else {
					operationData =  searchQuery.substring(groupByIndex);
				}
				GroupBySearchComputationOperation groupBySearchComputationOperation = new GroupBySearchComputationOperation();
				groupBySearchComputationOperation.setOperationData(operationData);
				try {
					groupBySearchComputationOperation.updateData();
				}
				catch (Exception e) {
					WidgetsDataHelper.log.error("Could not update data for " + chartName + " parsing", e);
				}
				SearchComputationColumnInfo[] operationColumns = groupBySearchComputationOperation.getOperationColumns();
				return operationColumns.length;
			}
		}
		catch (Exception e) {
			WidgetsDataHelper.log.error("Could not update query for " + chartName, e);
		}
		return 0;
	}
}
