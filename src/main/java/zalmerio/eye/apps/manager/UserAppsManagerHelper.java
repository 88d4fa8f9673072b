/*
 * Serves per-user app and dashboard data for the web layer, keeping one user's AppsMetaData in a
 * serialized object under that user's environment folder and guarding reads and writes with one
 * shared lock. It builds JSON for app deploys, dashboards and dashboard groups, and overlays each
 * user's saved view metadata (layout, columns and applied ui inputs) on the deployed dashboards.
 * It also turns admin JSON into new PortalGadget objects or saved gadget specs, and parses the
 * client's data filter string into a WidgetDataFilter. Gadget data is produced either inline or
 * through a GadgetRuntime that the client polls. The response object is then turned into gadget
 * JSON and passed through any configured post-process scripts.
 */
package zalmerio.eye.apps.manager;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import zalmerio.config.Configuration;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppInitRequest;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.DashboardJsonObjectRequest;
import zalmerio.eye.apps.config.DashboardsGroup;
import zalmerio.eye.apps.config.DashboardsGroupItem;
import zalmerio.eye.apps.config.DashboardsJsonObjectRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.pojo.ThinDashboard;
import zalmerio.eye.apps.manager.script.ScriptSearchGadgetPostProcessContext;
import zalmerio.eye.apps.manager.script.ZalmerioScriptGadgetPostProcessInfo;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.eye.apps.metadata.AppsMetaData;
import zalmerio.eye.apps.metadata.DashboardMetaData;
import zalmerio.eye.apps.metadata.DashboardViewColumnMetaData;
import zalmerio.eye.apps.metadata.DashboardViewGadgetMetaData;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.metadata.DashboardsViewMetaData;
import zalmerio.eye.apps.metadata.GadgetUIInputsMetaData;
import zalmerio.eye.apps.metadata.UIInputMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.apps.runtime.DashboardRuntime;
import zalmerio.eye.apps.runtime.GadgetRuntime;
import zalmerio.eye.apps.runtime.UiInputRuntime;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.graph.GraphUtil;
import zalmerio.eye.search.ui.transaction.WidgetTransactionsDataResult;
import zalmerio.eye.site.SiteUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserContextManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.eye.site.UserProperties;
import zalmerio.eye.site.ui.charts.ZalmeRioChartModel;
import zalmerio.eye.site.ui.charts.models.graph.GraphChartModel;
import zalmerio.eye.site.ui.charts.view.ChartConfiguration;
import zalmerio.eye.site.ui.charts.view.ChartUIOption;
import zalmerio.eye.site.ui.general.ZalmeRioDataModel;
import zalmerio.eye.site.ui.grid.GridTableModel;
import zalmerio.eye.site.ui.grid.types.GridValueWrapper;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsManager;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataCache;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.data.WidgetsDataManager;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerProcessingStatus;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.data.handler.html.WidgetHTMLDataResult;
import zalmerio.eye.site.widgets.data.handler.simple.SimpleDataModel;
import zalmerio.eye.site.widgets.data.ui.WidgetDataResponse;
import zalmerio.eye.site.widgets.data.ui.WidgetRecordsDataResult;
import zalmerio.eye.site.widgets.gadgets.GadgetSpecData;
import zalmerio.eye.site.widgets.gadgets.GadgetUIPref;
import zalmerio.eye.site.widgets.gadgets.GadgetUIPrefs;
import zalmerio.eye.site.widgets.gadgets.GadgetUserPref;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.WidgetsViewHelper;
import zalmerio.eye.site.widgets.view.common.WidgetsViewInfo;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputData;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataList.ListEntry;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.list.WidgetsViewUIInputDataListStatic;
import zalmerio.eye.site.widgets.view.common.uiinputs.types.range.WidgetsViewUIInputDataRange;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.site.widgets.view.portal.PortalStructureWidgetsViewContainer;
import zalmerio.eye.site.widgets.view.portal.PortalWidgetsLayout;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.script.ZalmerioScriptEngine;
import zalmerio.eye.util.script.ZalmerioScriptWrapper;
import zalmerio.eye.util.script.ZalmerioScriptsGroupWrapper;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.UpdateDashboardLayoutInput;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.GadgetAdminActionsInput;
import zalmerio.middleware.bl.applications.gadgetAdminActions.pojo.input.PortalGadgetAdminInput;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.UserData;

/**
 * Every member, including both nested classes, is static, so callers pass in the user context,
 * UserAppsManager or UserEnvironment each method needs, and no per-instance state exists.
 */
public class UserAppsManagerHelper {
	private static final Logger log = Logger.getLogger(UserAppsManagerHelper.class);
	
	/**
	 * Name of the serialized AppsMetaData object kept inside each user's "apps" folder;
	 * loadAppsMetaData and storeAppsMetaData both resolve it against getUserAppsMetaDataFolder.
	 */
	private static final String APPS_META_DATA_FILE_NAME = "appsMetaData.ser";
	private static final String DASHBOARDS_VIEW_META_DATA_FILE_NAME = "dashboardsViewMetaData.ser";
	
	/**
	 * One monitor shared by loadAppsMetaData and storeAppsMetaData, so within this JVM a read
	 * never overlaps a write of the same object for any user, at the cost of serializing all
	 * users' access.
	 */
	private static final Object appsMetaDataLock = new Object();
	
	/**
	 * Deserializes the user's AppsMetaData. It returns null when the folder cannot be created or
	 * nothing has been stored yet; read or cast failures propagate to the caller as exceptions.
	 */
	public static AppsMetaData loadAppsMetaData(UserContext userContext) throws Exception {
		AppsMetaData data= null;
		File userAppsMetaDataFolder = getUserAppsMetaDataFolder(userContext);
		if(userAppsMetaDataFolder!= null){
			File metaDataFile = new File(userAppsMetaDataFolder, APPS_META_DATA_FILE_NAME);
			// The existence check happens before taking the lock, so a store that runs in between
			// only affects whether this call sees the new object, not whether the read is
			// consistent.
			if(metaDataFile.exists()){
				synchronized (appsMetaDataLock) {
					FileInputStream fis = null;
					ObjectInputStream in = null;
					try {
						fis = new FileInputStream(metaDataFile);
						in = new ObjectInputStream(fis);
						// The cast fails with ClassCastException if the stored object is of
						// another type, and that exception reaches the caller after the finally
						// block closes the streams.
						AppsMetaData appsMetaData = (AppsMetaData) in.readObject();
						data = appsMetaData;
					} catch (Exception e) {
						throw e;
					} finally {
						// Closing the ObjectInputStream also closes the FileInputStream it wraps;
						// the FileInputStream is closed directly only when the object stream could
						// not be constructed.
						if (in != null) {
							in.close();
						} else if (fis != null) {
							fis.close();
						}
					}
				}
			}
		}
		return data;
	}
	
	/**
	 * Serializes the whole AppsMetaData object, replacing any previous content; when the folder
	 * cannot be created the call silently does nothing. Write failures propagate, while close
	 * failures are swallowed so they cannot hide the original exception.
	 */
	public static void storeAppsMetaData(UserContext userContext, AppsMetaData appsMetaData) throws Exception {
		File userAppsMetaDataFolder = getUserAppsMetaDataFolder(userContext);
		if(userAppsMetaDataFolder!= null){
			File metaDataFile = new File(userAppsMetaDataFolder, APPS_META_DATA_FILE_NAME);
			synchronized (appsMetaDataLock) {
				FileOutputStream fos = null;
				ObjectOutputStream out = null;
				try {
					fos = new FileOutputStream(metaDataFile);
					out = new ObjectOutputStream(fos);
					out.writeObject(appsMetaData);
				} catch (Exception e) {
					throw e;
				} finally {
					if (out != null) {
						// Closing the object stream flushes buffered serialized bytes before
						// closing the underlying FileOutputStream, so this branch is what actually
						// completes the write.
						try{out.close();}catch(IOException e){}
					} else if (fos != null) {
						try{fos.close();}catch(IOException e){}
					}
				}
			}
		}
	}
	
	/**
	 * Dashboard view metadata is persisted by AppsManagerHelper, so this and
	 * storeDashboardsViewMetaData only delegate and do not use appsMetaDataLock.
	 */
	public static DashboardsViewMetaData loadDashboardsViewMetaData(UserContext userContext) throws Exception {
		return AppsManagerHelper.loadDashboardsViewMetaData(userContext);
	}
	
	public static void storeDashboardsViewMetaData(UserContext userContext, DashboardsViewMetaData dashboardsViewMetaData) throws Exception {
		AppsManagerHelper.storeDashboardsViewMetaData(userContext, dashboardsViewMetaData);
	}
	
	private synchronized static File getUserAppsMetaDataFolder(UserContext userContext) {
		String username = "noSecurity";
		if(userContext!= null && userContext.getUserName()!= null){
			username = userContext.getUserName();
		}
		String userEnvFolderPath = ZalmerioUtil.getUserEnvFolderForUsername(username);
		
		File userAppsMetaDataFolder = new File(userEnvFolderPath, "apps");
		// mkdirs returns false when the directory already exists, so the exists check must come
		// first or an existing folder would be reported as a failure and null returned.
		if(!userAppsMetaDataFolder.exists() && !userAppsMetaDataFolder.mkdirs()){
			log.error("Failed to create apps metadata directory for user "+username+", path: "+userEnvFolderPath);
			return null;
		}
		return userAppsMetaDataFolder;
	}
	
	
	/**
	 * Builds the client JSON for one deployed app: the deploy's own JSON, flags from the request,
	 * a resolved default time frame, optional per-user metadata, the home page marker, and
	 * optionally its dashboards and groups plus time selection options.
	 */
	public static JSONObject getAppDeployJsonObject(AppDeployJsonObjectRequest jsonObjectRequest){
		UserAppsManager userAppsManager = jsonObjectRequest.getUserAppsManager();
		AppDeploy appDeploy = jsonObjectRequest.getAppDeploy();
		AppDeployMetaData appDeployMetaData = jsonObjectRequest.getAppDeployMetaData();

		JSONObject appDeployJsonObject= appDeploy.toJsonObject(jsonObjectRequest);
		appDeployJsonObject.put("active", jsonObjectRequest.isActive());
		appDeployJsonObject.put("allowRename", jsonObjectRequest.isAllowRename());

		//time frame
		updateJsonTimeFrameWithParent(null, null, appDeployJsonObject);
		
		if(appDeployMetaData!= null){
			JSONObject appDeployMetaDataJsonObject = appDeployMetaData.toJsonObject();
			appDeployJsonObject.put("metaData", appDeployMetaDataJsonObject);
		}
		
		//home page dashboard
		String homePageDashboardId = getHomePageDashboardId(userAppsManager.getUserContext());
		String homePageAppId = null;
		if(homePageDashboardId!= null){
			int index = homePageDashboardId.indexOf("#");
			if(index>= 0){
				homePageAppId = homePageDashboardId.substring(0, index);
				homePageDashboardId = homePageDashboardId.substring(index+1);
			}
			if(homePageAppId!= null){
				appDeployJsonObject.put("containsHomePageDashboard", homePageAppId.equals(appDeploy.getId()));
			}
		}
		
		AppConfig appConfig = appDeploy.getConfig();
		if(appConfig!= null){
			// Dashboards are only listed on request; appLevelDataOnly makes each dashboard
			// serialize through the three-argument toJsonObject used for app-level summaries.
			if(jsonObjectRequest.isIncludeDashboards()){
				DashboardsJsonObjectRequest dashboardsJsonObjectRequest = new DashboardsJsonObjectRequest();
				dashboardsJsonObjectRequest.setUserAppsManager(userAppsManager);
				dashboardsJsonObjectRequest.setAppConfig(appConfig);
				dashboardsJsonObjectRequest.setAllInfo(jsonObjectRequest.isAllInfo());
				dashboardsJsonObjectRequest.setAppLevelDataOnly(true);

				JSONArray jsonDashboards = getDashboardsJsonObject(dashboardsJsonObjectRequest);
				appDeployJsonObject.put("dashboards", jsonDashboards);
				// With configured groups, each group carries a "selected" flag; without any, the
				// single orphans group is wrapped in a one-element array so the client always sees
				// the same shape.
				if(appConfig.getDashboardsGroups()!= null && appConfig.getDashboardsGroups().size()>0){
					JSONArray jsonDashboardsGroups = getDashboardsGroupsJsonObject(dashboardsJsonObjectRequest);
					if(jsonDashboardsGroups!= null && jsonDashboardsGroups.size()>0){
						appDeployJsonObject.put("dashboardsGroups", jsonDashboardsGroups);
					}
				}else{
					HashMap<String, Object> map = new HashMap<String, Object>();
					DashboardsGroup group = appConfig.getOrphansDashboardsGroup();
					JSONObject obj = group.toJsonObject(map);
					if(obj!= null){
						JSONArray groupsArray = new JSONArray();
						groupsArray.add(obj);
						appDeployJsonObject.put("dashboardsGroups", groupsArray);
					}
				}
			}
			
			// A null dashboard asks for the app-level time selection options; the key is written
			// only when options exist.
			Object timeSelectionOptions = AppsManager.getInstance().getTranslatedTimeSelectionOptions(appConfig, null);
			if(timeSelectionOptions!= null){
				appDeployJsonObject.put("timeSelectionOptions", timeSelectionOptions);
			}
		}
		
		return appDeployJsonObject;
	}
	
	/**
	 * Lists the dashboards the user may see in the request's app as JSON, each marked inactive
	 * and, when a home page is known, flagged with whether it is that home page.
	 */
	public static JSONArray getDashboardsJsonObject(DashboardsJsonObjectRequest jsonObjectRequest){
		UserAppsManager userAppsManager = jsonObjectRequest.getUserAppsManager();
		AppConfig appConfig = jsonObjectRequest.getAppConfig();
		ArrayList<WidgetsView> dashboardsList = getVisibleDashboards(appConfig, userAppsManager);
		JSONArray jsonDashboards = new JSONArray();
		
		// A null UserAppsManager yields an empty array even though getVisibleDashboards accepts
		// null and would still return the app's list.
		if(userAppsManager!= null && dashboardsList!= null){
			//home page dashboard
			String homePageDashboardId = getHomePageDashboardId(userAppsManager.getUserContext());
			if(homePageDashboardId!= null){
				int index = homePageDashboardId.indexOf("#");
				if(index>= 0){
					// Only the dashboard part after "#" is kept because the comparison below is
					// against dashboard ids within the current app.
					homePageDashboardId = homePageDashboardId.substring(index+1);
				}
			}
			
			for(int i= 0; i< dashboardsList.size(); i++){
				WidgetsView dashboard = dashboardsList.get(i);
				
				// Per-user DashboardMetaData is fetched for each dashboard and is what later
				// triggers the time frame and "metaData" fields in getDashboardJsonObject.
				DashboardMetaData dashboardMetaData = userAppsManager.getDashboardMetaData(dashboard.getId(), true);
			
				DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
				dashboardJsonObjectRequest.setDashboard(dashboard);
				dashboardJsonObjectRequest.setDashboardMetaData(dashboardMetaData);
				dashboardJsonObjectRequest.setActive(false);
				dashboardJsonObjectRequest.setAppConfig(appConfig);
				dashboardJsonObjectRequest.setAppLevelDataOnly(jsonObjectRequest.isAppLevelDataOnly());
				
				JSONObject dashboardObj = getDashboardJsonObject(dashboardJsonObjectRequest);
				
				if(homePageDashboardId!= null){
					dashboardObj.put("isHomePageDashboard", homePageDashboardId.equals(dashboard.getId()));
				}
				jsonDashboards.add(dashboardObj);
			}
		}		
		return jsonDashboards;
	}
	
	/**
	 * Builds the groups array for an app; a group's "selected" flag is false only when the groups
	 * read through getDashboardsGroupsFromFileIfPresent list it as not selected, so groups absent
	 * there default to selected.
	 */
	public static JSONArray getDashboardsGroupsJsonObject(DashboardsJsonObjectRequest jsonObjectRequest){
		AppConfig appConfig = jsonObjectRequest.getAppConfig();
		JSONArray jsonDashboards = new JSONArray();
		List<DashboardsGroup> dashboardsGroups = appConfig.getDashboardsGroups();
		HashMap<String, Object> extData = new HashMap<String, Object>();
		if(dashboardsGroups!= null && dashboardsGroups.size()>0){
			// Collects ids of unselected groups into a set so each configured group is tested in
			// constant time instead of rescanning the list.
			Set<String> notSelectedDashboardsGroupsIds = appConfig.getDashboardsGroupsFromFileIfPresent().stream().
					filter(dashboardsGroup -> !dashboardsGroup.isSeleceted()).
					map(DashboardsGroupItem::getId).
					collect(Collectors.toSet());
			for(DashboardsGroup group: dashboardsGroups){
				boolean notSelected = notSelectedDashboardsGroupsIds.contains(group.getId());
				JSONObject obj = group.toJsonObject(extData);
				if(obj!= null){
					obj.put("selected", !notSelected);
					jsonDashboards.add(obj);
				}
			}
		}else{
			// Without configured groups, the orphans group is the only entry; unlike the branch
			// above, it gets no "selected" key.
			DashboardsGroup group = appConfig.getOrphansDashboardsGroup();
			JSONObject obj = group.toJsonObject(extData);
			if(obj!= null){
				jsonDashboards.add(obj);
			}
		}
		return jsonDashboards;
	}
	
	/**
	 * Turns one dashboard into JSON. When a UserAppsManager is present, the user's saved view
	 * layout is merged into a copy of the dashboard first, then app and time selection data go
	 * into extData for the dashboard's own serializer.
	 */
	public static JSONObject getDashboardJsonObject(DashboardJsonObjectRequest jsonObjectRequest){
		WidgetsView dashboard = jsonObjectRequest.getDashboard();
		DashboardMetaData dashboardMetaData = jsonObjectRequest.getDashboardMetaData();
		
		if(jsonObjectRequest.getUserAppsManager()!= null){
			DashboardViewMetaData dashViewMetaData = jsonObjectRequest.getUserAppsManager().getDashboardViewMetaData(dashboard.getId(), false);
			if(dashViewMetaData!= null){
				// updateDashboardWithMetaView works on a clone, so the deployed dashboard shared
				// by all users keeps its original layout.
				dashboard = updateDashboardWithMetaView(dashboard, dashViewMetaData);
			}
		}
		
		
		HashMap<String, Object> extData= new HashMap<String, Object> ();
		if(jsonObjectRequest.getUserAppsManager()!= null){
			extData.put("userContext", jsonObjectRequest.getUserAppsManager().getUserContext());
		}
		// extData keys set here are consumed by WidgetsView.toJsonObject;
		// "checkMaxEntriesToReturn" is always true when an app config is given.
		if(jsonObjectRequest.getAppConfig()!= null){
			extData.put("appId", jsonObjectRequest.getAppConfig().getId());
			extData.put("dashboardId", dashboard.getId());
			extData.put("checkMaxEntriesToReturn", true);
			// Time selection options are only added when the app defines predefined time frames;
			// an empty or null array skips them.
			if(jsonObjectRequest.getAppConfig().getPredefinedTimeFrames()!= null && 
					jsonObjectRequest.getAppConfig().getPredefinedTimeFrames().length>0){
				String defaultTimeFrame = jsonObjectRequest.getAppConfig().getTimeFrame();
				if(dashboard.getTimeFrame()!= null && !dashboard.getTimeFrame().equals("default")){
					defaultTimeFrame = dashboard.getTimeFrame();
				}
				
				Object timeSelectionOptions = AppsManager.getInstance().getTranslatedTimeSelectionOptions(jsonObjectRequest.getAppConfig(), dashboard);
				if(timeSelectionOptions!= null){
					extData.put("timeSelectionOptions", timeSelectionOptions);
				}
			}
		}else{
			// Without an app config, whether max entries are checked follows the request's
			// admin-action flag.
			extData.put("checkMaxEntriesToReturn", jsonObjectRequest.isAdminAction());
		}
		
		JSONObject dashboardJsonObject;
		if(jsonObjectRequest.isAppLevelDataOnly()){
			dashboardJsonObject= dashboard.toJsonObject(extData, false, true);
		}else{
			dashboardJsonObject= dashboard.toJsonObject(extData);
		}
		
		if(dashboardMetaData!= null){
			// A null dashboard is passed, so the default key resolves from the app's time frame
			// and then from the "widgets.defaultTimeRange" property.
			updateJsonTimeFrameWithParent(jsonObjectRequest.getAppConfig(), null, dashboardJsonObject);
			
			JSONObject dashboardMetaDataJsonObject= dashboardMetaData.toJsonObject();
			dashboardJsonObject.put("metaData", dashboardMetaDataJsonObject);
		}
		return dashboardJsonObject;
	}
	
	/**
	 * Same as the three-argument overload with publicOnly false, so the caller's own private
	 * dashboards are included.
	 */
	public static ArrayList<WidgetsView> getVisibleDashboards(AppConfig appConfig, UserAppsManager userAppsManager){
		return getVisibleDashboards(appConfig, userAppsManager, false);
	}
	
	/**
	 * Filters the app's dashboards for one user. Without private dashboards the app's own list
	 * object is returned untouched. Otherwise private dashboards are kept only for their owner,
	 * and public ones only when the user's allowed log ids cover every log id the dashboard's
	 * gadgets use.
	 */
	public static ArrayList<WidgetsView> getVisibleDashboards(AppConfig appConfig, UserAppsManager userAppsManager, boolean publicOnly){
		ArrayList<WidgetsView> dashboardsList = appConfig.getDashboardsList();
		if(appConfig.hasPrivateDashboards()){
			ArrayList<WidgetsView> visibleDashboardsList = new ArrayList<WidgetsView>();
			UserContext userContext = userAppsManager!= null ? userAppsManager.getUserContext() : null;
			Set userLogIdsSet = null;
			// Log-id filtering only applies when module member permissions are in use; if fetching
			// the ids fails, the set stays null and every public dashboard passes.
			if(SiteManagment.getInstance().isModuleMembersPermissionsUsed(userContext)){
				try{
					userLogIdsSet = SiteManagment.getInstance().getAllLogBrowsersIdsSet(userContext, false);
				}catch(Exception e){
					log.error("Failed to get all lbm IDs set", e);
				}
			}
			String userName = userContext!= null ? userContext.getUserName() : null;
			// When the user name is null or empty, no filtering happens and the app's full list is
			// returned.
			if(dashboardsList!= null && userName!= null && userName.length()>0){
				for(int i= 0; i< dashboardsList.size(); i++){
					WidgetsView dashboard = dashboardsList.get(i);
					String dashboardOwner = dashboard.getOwner();
					if(dashboard.isPrivate()){
						//private dashboards are visible to their owner only
						if(!publicOnly && dashboardOwner!= null && dashboardOwner.equals(userName)){
							visibleDashboardsList.add(dashboard);
						}
					}else{
						Set dashboardLogIds = dashboard.getAllGadgetsLogIds();
						// containsAll means every log id is required: with user ids {a,b}, a
						// dashboard using {a} is shown, one using {a,c} is hidden, and one using
						// none is shown.
						if(userLogIdsSet== null || userLogIdsSet.containsAll(dashboardLogIds)){
							visibleDashboardsList.add(dashboard);
						}
					}
				}
				dashboardsList = visibleDashboardsList;
			}
		}
		return dashboardsList;
	}
	
	@Deprecated
	public static String savePredifinedPortalGadget(HttpServletRequest request){
		String gadgetId = request.getParameter("gadgetId");
		if(gadgetId== null){
			return "Gadget was not selected";
		}
		String appId = request.getParameter("appId");
		String dashboardId = request.getParameter("dashboardId");
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserAppsManager userAppsManager = env.getUserAppsManager();
		PortalGadget gadget = userAppsManager.getPortalGadget(appId, dashboardId, gadgetId);
		if(gadget== null){
			return "Gadget was not selected";
		}
		String name = request.getParameter("predefinedName");
		String filter = request.getParameter("predefinedFilter");
		String overrideGadget = request.getParameter("overrideGadget");
		// A blank name falls back to the gadget's current title and a blank filter to "Custom",
		// matching the input-object overload below.
		if(name== null || name.trim().length()==0){
			name = gadget.getTitle();
		}
		if(filter== null || filter.trim().length()==0){
			filter = "Custom";
		}
		return savePredifinedPortalGadget(gadget, name, filter, overrideGadget);
	}
	
	/**
	 * Same flow as the servlet overload but reads the ids and options from
	 * GadgetAdminActionsInput; a missing gadget returns the message without touching any spec.
	 */
	public static String savePredifinedPortalGadget(GadgetAdminActionsInput input, UserAppsManager userAppsManager){
		String gadgetId = input.getGadgetId();
		String appId = input.getAppId();
		String dashboardId = input.getDashboardId();
		PortalGadget gadget = userAppsManager.getPortalGadget(appId, dashboardId, gadgetId);
		if(gadget== null){
			return "Gadget was not selected";
		}
		String name = input.getPredefinedName();
		String filter = input.getPredefinedFilter();
		String overrideGadget = input.getOverrideGadget();
		if(name== null || name.trim().length()==0){
			name = gadget.getTitle();
		}
		if(filter== null || filter.trim().length()==0){
			filter = "Custom";
		}
		return savePredifinedPortalGadget(gadget, name, filter, overrideGadget);
	}
	
	/**
	 * Creates a new gadget spec from the spec of the gadget's type, giving it a new id, the given
	 * name and filters, and the gadget's current user and ui pref values as defaults. It returns
	 * null on success or a message when the type's spec cannot be loaded.
	 */
	public static String savePredifinedPortalGadget(PortalGadget gadget, String name, String filters, String overrideGadget){
		ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();
		String gadgetType = gadget.getGadgetType();
		GadgetSpecData gadgetSpecData = mgr.loadGadgetSpecData(gadgetType);
		if(gadgetSpecData!= null){
			// A non-empty overrideGadget is used as the id verbatim, so saving targets that
			// existing spec id rather than creating a fresh one.
			if(overrideGadget!= null && overrideGadget.length()>0){
				gadgetSpecData.setId(overrideGadget);
			}else{
				// The id is derived from the name with special characters replaced; if a spec with
				// that id already exists, the current millisecond time is appended, giving
				// "<id>_<millis>".
				String id = ZalmerioUtil.replaceSpecialCharectersFromId(name);
				if(mgr.loadGadgetSpecData(id)!= null){
					id = id+"_"+System.currentTimeMillis();
				}
				gadgetSpecData.setId(id);
			}
			gadgetSpecData.setFilters(filters);
			gadgetSpecData.setName(name);
			gadgetSpecData.setPosition(1000);
			
			//copy the gadget user prefs as the defaults of the new spec
			List<GadgetUserPref> userPrefs = gadgetSpecData.getUserPrefs();
			if(userPrefs!= null){
				Properties prop = gadget.getUserPrefsAsProperties();
				// Each pref's default becomes the gadget's stored value, or keeps its old default
				// when the gadget has none for that name.
				for(int i= 0; i< userPrefs.size(); i++){
					GadgetUserPref gadgetUserPref = userPrefs.get(i);
					String value = prop.getProperty(gadgetUserPref.getName(), gadgetUserPref.getDefaultValue());
					gadgetUserPref.setDefaultValue(value);
				}
				// The title image is carried over only when the gadget names one, knows its parent
				// folder, and the resolved image path exists on disk.
				String titleImageName = prop.getProperty("xplg_titleImageName");
				if(titleImageName!= null && titleImageName.length()>0 && gadget.getInitRequest()!= null){
					File parentFolder = gadget.getInitRequest().getParentFolder();
					if(parentFolder!= null){
						String titleImagePath = gadget.getTitleImagePath(parentFolder, titleImageName);
						if(titleImagePath!= null && titleImagePath.length()>0){
							File titleImageFile = new File(titleImagePath);
							if(titleImageFile.exists()){
								GadgetUserPref titleImageNameUserPref = new GadgetUserPref();
								titleImageNameUserPref.setDataType("string");
								titleImageNameUserPref.setDisabled("");
								// The part after the last "_" is kept and prefixed with the new
								// spec id: for spec id "Sales" and image "old_logo.png" the
								// default becomes "Sales_logo.png". An underscore at index 0 is
								// not treated as a separator.
								int index = titleImageName.lastIndexOf("_");
								if(index>0){
									titleImageName = titleImageName.substring(index+1);
								}
								String defaultValue = gadgetSpecData.getId()+"_"+titleImageName;
								titleImageNameUserPref.setDefaultValue(defaultValue);
								titleImageNameUserPref.setDisplayName("xplg_titleImageName");
								titleImageNameUserPref.setEnumSource("");
								titleImageNameUserPref.setName("xplg_titleImageName");
								// The title image pref is appended, not merged, so the new spec
								// lists it after the type's own user prefs.
								userPrefs.add(titleImageNameUserPref);
								gadgetSpecData.setTitleImageName(defaultValue);
								gadgetSpecData.setTitleImagePath(titleImagePath);
							}
						}
					}
				}
			}
			
			//copy the gadget ui prefs as the defaults of the new spec
			GadgetUIPrefs gadgetUiPrefs = gadgetSpecData.getUiPrefs();
			if(gadgetUiPrefs!= null){
				List<GadgetUIPref> prefs = gadgetUiPrefs.getUiPrefs();
				if(prefs!= null){
					Properties prop = gadget.getUIPrefsAsProperties();
					for(int i= 0; i< prefs.size(); i++){
						GadgetUIPref gadgetUIPref = prefs.get(i);
						// UI prefs are matched by their chart UI option key, unlike user prefs,
						// which are matched by name.
						String value = prop.getProperty(gadgetUIPref.getChartUIOptionKey(), gadgetUIPref.getDefaultValue());
						gadgetUIPref.setDefaultValue(value);
					}
				}
			}
			mgr.saveGadgetSpecData(gadgetSpecData);
			return null;
		}
		return "An error occured, please try again";
	}
	
	/**
	 * Saves an already prepared spec at the same position value as the other overload; a null spec
	 * returns the error message.
	 */
	public static String savePredifinedPortalGadget(GadgetSpecData gadgetSpecData){
		ZalmeRioWidgetsManager mgr = ZalmeRioWidgetsManager.getIntsance();
		if(gadgetSpecData!= null){
			gadgetSpecData.setPosition(1000);
			mgr.saveGadgetSpecData(gadgetSpecData);
			return null;
		}
		return "An error occured, please try again";
	}
	
	@Deprecated
	public static PortalGadgetWrapper createPortalGadget(HttpServletRequest request){
		PortalGadgetAdminRequest adminRequest = new PortalGadgetAdminRequest(request);
		return createPortalGadget(adminRequest);
	}
	
	/**
	 * Wraps the admin input with the caller's user context so the created gadget can be given that
	 * context.
	 */
	public static PortalGadgetWrapper createPortalGadget(PortalGadgetAdminInput request, UserContext userContext){
		PortalGadgetAdminRequest adminRequest = new PortalGadgetAdminRequest(request, userContext);
		return createPortalGadget(adminRequest);
	}
	
	/**
	 * Builds a new PortalGadget from the admin request's JSON user prefs and ui prefs, validating
	 * required values. Prefs, displayability and the title update are applied only when every
	 * check passed; per-field errors are returned in the wrapper.
	 */
	public static PortalGadgetWrapper createPortalGadget(PortalGadgetAdminRequest adminRequest){
		if(adminRequest== null){
			return null;
		}
		String gadgetType = adminRequest.getGadgetType();
		String gadgetId = adminRequest.getGadgetId();
		String dashboardId = adminRequest.getDashboardId();
		String appId = adminRequest.getAppId();
		String containerGadgetId = adminRequest.getContainerGadgetId();
		PortalGadget gadget = null;
		String userPrefs = adminRequest.getUserPrefs();
		String uiPrefs = adminRequest.getUiPrefs();
		String chartId = adminRequest.getChartId();
		// An empty chart id falls back to a fixed default chart configuration id, used below to
		// decide which ui option values are worth saving.
		if(chartId== null || chartId.length()==0){
			chartId = "highcharts";
		}
		String status = "ok";
		List fieldIds = new ArrayList();
		List messages = new ArrayList();
		String gadgetTitle = null;
		HashMap<String, String> userPrefsErrors = null;
		HashMap<String, String> uiPrefsErrors = null;
		JSONParser jsonParser = new JSONParser();
		
		//user prefs
		Object userPrefsObj = null;
		// A parse failure only sets status to "error", which keeps all prefs off the gadget; it
		// adds no entry to userPrefsErrors.
		if(userPrefs!= null){
			try{
				userPrefsObj = jsonParser.parse(userPrefs);
			}catch(ParseException e){
				status = "error";
				messages.add("Failed to parse json string "+userPrefs);
			}
		}
		JSONObject reformattedUserPrefs = new JSONObject();
		// Expects an array of objects with "name", "display_name", "required" and "value";
		// "required" counts only as the exact string "true", and non-array JSON is ignored.
		if(userPrefsObj instanceof JSONArray){
			JSONArray userPrefsArr = (JSONArray) userPrefsObj;
			for(int i= 0; i< userPrefsArr.size(); i++){
				JSONObject userPrefObj = (JSONObject) userPrefsArr.get(i);
				if(userPrefObj!= null){
					String name = (String) userPrefObj.get("name");
					String displayName = (String) userPrefObj.get("display_name");
					String requiredStr = (String) userPrefObj.get("required");
					boolean required = requiredStr!= null && requiredStr.equals("true");
					String value = (String) userPrefObj.get("value");
					// A required pref with a null or empty value marks the whole request failed
					// and records "is missing" under the pref name.
					if(required && (value== null || value.length()==0)){
						status = "error";
						fieldIds.add(name);
						messages.add(displayName+" is missing");
						if(userPrefsErrors== null){
							userPrefsErrors = new HashMap<String, String>();
						}
						userPrefsErrors.put(name, "is missing");
					}else{
						// The client escapes braces as placeholders, so
						// "aXPLG_OPEN_CURLYbXPLG_CLOSE_CURLY" is restored to "a{b}" before
						// storing.
						if(value!= null){
							value = ZalmerioUtil.replaceAll(value, "XPLG_OPEN_CURLY", "{");
							value = ZalmerioUtil.replaceAll(value, "XPLG_CLOSE_CURLY", "}");
						}
						// The title is taken out for setTitle but, because the store below is
						// unconditional, it is also kept as a regular user pref.
						if("title".equals(name)){
							gadgetTitle = value;
						}else if("xplg_searchQuery".equals(name)){
							String overrideDS = (String) userPrefObj.get("overrideDS");
							JSONObject reformattedUserPrefObj = new JSONObject();
							reformattedUserPrefObj.put("value", StringUtil.isTrue(overrideDS) ? "true" : "false");
							reformattedUserPrefs.put("xplg_overrideDS", reformattedUserPrefObj);
						}
						// Each user pref is stored as {"value": value} under its name; a repeated
						// name overwrites the earlier entry.
						JSONObject reformattedUserPrefObj = new JSONObject();
						reformattedUserPrefObj.put("value", value);
						reformattedUserPrefs.put(name, reformattedUserPrefObj);
					}
				}
			}
		}
		
		//ui prefs
		Object uiPrefsObj = null;
		if(uiPrefs!= null){
			try{
				uiPrefsObj = jsonParser.parse(uiPrefs);
			}catch(ParseException e){
				status = "error";
				messages.add("Failed to parse json string "+uiPrefs);
			}
		}
		ChartConfiguration chartConf = ZalmeRioWidgetsManager.getIntsance().getChartConfiguration(chartId);
		JSONObject reformattedUIPrefs = new JSONObject();
		if(uiPrefsObj instanceof JSONArray){
			JSONArray uiPrefsArr = (JSONArray) uiPrefsObj;
			for(int i= 0; i< uiPrefsArr.size(); i++){
				JSONObject uiPrefObj = (JSONObject) uiPrefsArr.get(i);
				if(uiPrefObj!= null){
					String chartUIOptionKey = (String) uiPrefObj.get("chartUIOptionKey");
					String displayName = (String) uiPrefObj.get("display_name");
					String requiredStr = (String) uiPrefObj.get("required");
					boolean required = requiredStr!= null && requiredStr.equals("true");
					String value = (String) uiPrefObj.get("value");
					// Child entries are converted through the gadget type's ui pref definition
					// into a JSON members array that replaces the plain value; a conversion
					// failure is recorded under the option key without changing status.
					JSONArray children = (JSONArray) uiPrefObj.get("children");
					if(children!= null && children.size()>0){
						GadgetSpecData gadgetSpecData = ZalmeRioWidgetsManager.getIntsance().getGadgetSpecData(gadgetType);
						if(gadgetSpecData!= null){
							GadgetUIPrefs gadgetUiPrefs = gadgetSpecData.getUiPrefs();
							if(gadgetUiPrefs!= null){
								GadgetUIPref gadgetUiPref = gadgetUiPrefs.getUiPref(chartUIOptionKey);
								if(gadgetUiPref!= null){
									JSONArray membersJson = null;
									try{
										membersJson = gadgetUiPref.getMembersJson(children);
									}catch(Exception e){
										if(uiPrefsErrors== null){
											uiPrefsErrors = new HashMap<String, String>();
										}
										uiPrefsErrors.put(chartUIOptionKey, e.getMessage());
									}
									if(membersJson!= null){
										value = membersJson.toJSONString();
									}
								}
							}
						}
					}
					// The required check runs after the children conversion, so a value produced
					// from children satisfies it.
					if(required && (value== null || value.length()==0)){
						status = "error";
						fieldIds.add(chartUIOptionKey);
						messages.add(displayName+" is missing");
						if(uiPrefsErrors== null){
							uiPrefsErrors = new HashMap<String, String>();
						}
						uiPrefsErrors.put(chartUIOptionKey, "is missing");
					}else if(value!= null){
						if(chartConf!= null){
							ChartUIOption chartUiOption = chartConf.getChartUIOption(chartUIOptionKey);
							// Values the chart configuration says not to save are skipped
							// entirely; unlike user prefs, ui prefs are stored as raw strings
							// rather than {"value": ...} objects.
							if(chartUiOption!= null && !chartUiOption.shouldSaveByValue(value)){
								continue;
							}
						}
						reformattedUIPrefs.put(chartUIOptionKey, value);
					}
				}
			}
		}
		
		// A new PortalGadget is always built, even when gadgetId names an existing gadget, so only
		// fields set below survive an edit.
		gadget = new PortalGadget();
		if(adminRequest.getUiPrefsJSON()!= null && adminRequest.getUiPrefsJSON().size()>0){
			gadget.setuiPrefsJSON(adminRequest.getUiPrefsJSON());
		}
		gadget.setGadgetType(gadgetType);
		gadget.setTitle(gadgetTitle);
		if(gadgetId!= null){
			gadget.setId(gadgetId);
		}
		gadget.setDashboardId(dashboardId);
		gadget.setAppId(appId);
		gadget.setContainerGadgetId(containerGadgetId);
		
		//keep the inner gadgets of an existing container gadget
		if(gadget.isContainerGadget() && appId!= null && dashboardId!= null && gadgetId!= null && gadgetId.length()>0){
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if(appDeploy!= null){
				WidgetsView dashboard = appDeploy.getConfig().getDashboardById(dashboardId);
				if(dashboard!= null){
					PortalGadget prevGadget = dashboard.getGadgetById(gadgetId);
					if(prevGadget!= null){
						List<PortalGadget> innerGadgets = prevGadget.getInnerGadgets();
						if(innerGadgets!= null){
							gadget.setInnerGadgets(innerGadgets);
						}
					}
				}
			}
		}
		// Only a fully valid request stores prefs; on error the gadget keeps type, title, ids and
		// sizes so the caller can redisplay it with the error maps.
		if(status.equals("ok")){
			userPrefs = reformattedUserPrefs.toString();
			gadget.setUserPrefs(userPrefs);
			// UI prefs are set only when at least one survived, so an all-skipped set leaves the
			// gadget's ui prefs untouched.
			if(reformattedUIPrefs.size()>0){
				uiPrefs = reformattedUIPrefs.toString();
				gadget.setUiPrefs(uiPrefs);
			}
			gadget.setCanBeDisplayed(true);
			gadget.updateTitle();
		}
		// The request's user context is applied only when the gadget does not already report one.
		UserContext currUserContext = gadget.getUserContext();
		if(currUserContext== null){
			gadget.setUserContext(adminRequest.getUserContext());
		}
		gadget.setTitleImageName(adminRequest.getTitleImageName());
		gadget.setEditTitleImagePath(adminRequest.getEditTitleImagePath());
		gadget.setMinHeight(adminRequest.getMinHeight());
		gadget.setMaxHeight(adminRequest.getMaxHeight());
		gadget.setMinWidth(adminRequest.getMinWidth());
		gadget.setMaxWidth(adminRequest.getMaxWidth());
		
		PortalGadgetWrapper gadgetWrapper = new PortalGadgetWrapper();
		gadgetWrapper.portalGadget = gadget;
		gadgetWrapper.userPrefsErrors = userPrefsErrors;
		gadgetWrapper.uiPrefsErrors = uiPrefsErrors;
		return gadgetWrapper;
	}
	
	public static PortalGadgetWrapper createGadgetFromTemplate(HttpServletRequest request){
		PortalGadgetAdminRequest adminRequest = new PortalGadgetAdminRequest(request);
		return createGadgetFromTemplate(adminRequest);
	}
	
	/**
	 * Returns the existing deployed gadget when a gadget id is given, otherwise a template gadget
	 * for the app and dashboard; the wrapper never carries errors, and its gadget is null when the
	 * lookup fails.
	 */
	public static PortalGadgetWrapper createGadgetFromTemplate(PortalGadgetAdminRequest adminRequest){
		if(adminRequest== null){
			return null;
		}
		String dashboardId = adminRequest.getDashboardId();
		String appId = adminRequest.getAppId();
		String gadgetId = adminRequest.getGadgetId();
		PortalGadget gadget = null;
		if(gadgetId!= null && gadgetId.length()>0){
			AppsManager appsManager = AppsManager.getInstance();
			AppDeploy appDeploy = appsManager.getAppDeploy(appId);
			if(appDeploy!= null){
				WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
				if(dashboard!= null){
					gadget = dashboard.getGadgetById(gadgetId);
				}
			}
		}else{
			gadget = AppsManagerHelper.getGadgetFromTemplate(appId, dashboardId);
		}
		PortalGadgetWrapper gadgetWrapper = new PortalGadgetWrapper();
		gadgetWrapper.portalGadget = gadget;
		return gadgetWrapper;
	}
	
	@Deprecated
	public static JSONObject getUpdatedAppsModelJsonObject(HttpServletRequest request){
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserAppsManager userAppsManager = env.getUserAppsManager();
		JSONObject updatedAppsModelObj = new JSONObject();
		long lastUpdateTimeResponse = -1;
		JSONArray appsResponse = new JSONArray();
		String appsModelObjStr = request.getParameter("appsModelObj");
		if(appsModelObjStr!= null && appsModelObjStr.length()>0){
			JSONParser parser = new JSONParser();
			try{
				JSONObject appsModelObj = (JSONObject) parser.parse(appsModelObjStr);
				if(appsModelObj!= null){
					// Pulls the latest state from AppsManager first so the manager's last update
					// time used in the comparison is current.
					userAppsManager.updateFromAppsManager();
					long lastUpdateTimeParam = -1;
					try{
						// A missing or non-Long value keeps -1, which is treated as stale and
						// forces the per-app check.
						lastUpdateTimeParam = (Long) appsModelObj.get("lastUpdateTime");
					}catch(Exception e){
					}
					long userAppsManagerLastUpdateTime = userAppsManager.getLastUpdateTime();
					// When the client is already current, the reply is {"lastUpdateTime": -1,
					// "apps": []}. Only apps the client listed are checked, so new apps do not
					// appear here.
					if(lastUpdateTimeParam<= 0 || lastUpdateTimeParam< userAppsManagerLastUpdateTime){
						lastUpdateTimeResponse = userAppsManagerLastUpdateTime;
						JSONArray appsParam = (JSONArray) appsModelObj.get("apps");
						if(appsParam!= null){
							for(int i= 0; i< appsParam.size(); i++){
								JSONObject app = (JSONObject) appsParam.get(i);
								String appIdParam = (String) app.get("id");
								// A present app lastUpdateTime must be a Long; otherwise the cast
								// throws, the outer catch logs it, and the reply keeps whatever
								// apps were gathered before that point.
								long appLastUpdateTimeParam = app.containsKey("lastUpdateTime") ? ((Long) app.get("lastUpdateTime")).longValue() : -1;
								JSONObject appResponse = null;
								AppDeploy appDeploy = userAppsManager.getAppDeploy(appIdParam);
								if(appDeploy== null){
									//the app was removed
									appResponse = new JSONObject();
									appResponse.put("id", appIdParam);
									appResponse.put("removed", true);
								}else if(appLastUpdateTimeParam< appDeploy.getLastUpdateTime()){
									AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
									jsonObjectRequest.setUserAppsManager(userAppsManager);
									jsonObjectRequest.setAppDeploy(appDeploy);
									jsonObjectRequest.setIncludeDashboards(true);
									appResponse = getAppDeployJsonObject(jsonObjectRequest);
								}
								if(appResponse!= null){
									appsResponse.add(appResponse);
								}
							}
						}
					}
				}
			}catch(Exception e){
				log.error("Failed to parse JSON string: "+appsModelObjStr, e);
			}
		}
		updatedAppsModelObj.put("lastUpdateTime", lastUpdateTimeResponse);
		updatedAppsModelObj.put("apps", appsResponse);
		return updatedAppsModelObj;
	}
	
	@Deprecated
	public static boolean updateDashboardsViewMetaData(HttpServletRequest request){
		DashboardMetadataInput input = new DashboardMetadataInput();
		input.setAppDeployId(request.getParameter("appDeployId"));
		input.setDashboardId(request.getParameter("dashboardId"));
		input.setDashboardObj(request.getParameter("dashboardObj"));
		return updateDashboardsViewMetaData(input, UserEnvironment.getUserAppsManager(request));
	}
	
	/**
	 * Parses the client's dashboard view JSON and merges it into the user's DashboardViewMetaData,
	 * then persists it. It returns false for empty ids or JSON, unparsable or non-object JSON, or
	 * when no metadata is available.
	 */
	public static boolean updateDashboardsViewMetaData(DashboardMetadataInput input, UserAppsManager userAppsManager){
		input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		String dashboardModelObjStr = input.getDashboardObj();
		if(dashboardId!= null && dashboardId.length()>0 && dashboardModelObjStr!= null && dashboardModelObjStr.length()>0){
			JSONParser parser = new JSONParser();
			try{
				JSONObject dashboardViewModelObj = (JSONObject) parser.parse(dashboardModelObjStr);
				if(dashboardViewModelObj== null){
					return false;
				}
				// Fetched with true here, while the read paths in this class pass false.
				DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, true);
				if(dashViewMetaData== null){
					return false;
				}
				dashViewMetaData.updateFromUserObject(dashboardViewModelObj);
				userAppsManager.updateDashboardViewMetaData(dashViewMetaData, true);
				return true;
			}catch(Exception e){
				log.error("Failed to parse JSON string: "+dashboardModelObjStr, e);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Layout-only variant: both app and dashboard ids must be non-empty and a layout structure
	 * present. The structure's toString is re-parsed so updateFromUserObject receives a
	 * json-simple object.
	 */
	public static boolean updateDashboardsLayoutViewMetaData(UpdateDashboardLayoutInput input, UserAppsManager userAppsManager){
		String appId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		if(StringUtil.isAllNotEmpty(appId, dashboardId) && input.getLayout()!= null && input.getLayout().getStructure()!= null){
			JSONParser parser = new JSONParser();
			try{
				// If the structure serializes to something other than a JSON object, the cast
				// throws and the method logs and returns false.
				JSONObject layoutJsonObject = (JSONObject) parser.parse(input.getLayout().getStructure().toString());
				if(layoutJsonObject== null){
					return false;
				}
				DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, true);
				if(dashViewMetaData== null){
					return false;
				}
				dashViewMetaData.updateFromUserObject(layoutJsonObject);
				userAppsManager.updateDashboardViewMetaData(dashViewMetaData, true);
				return true;
			}catch(Exception e){
				log.error("Failed to parse JSON string: "+input.getLayout().getStructure(), e);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Stores the applied ui inputs array for one gadget in the dashboard's view metadata and
	 * persists it. Nothing is written when the manager or gadget id is null or no metadata is
	 * available.
	 */
	public static boolean updateGadgetUIInputsMetaData(UserAppsManager userAppsManager, String dashboardId, String gadgetId, JSONArray uiInputsJsonArr){
		if(userAppsManager!= null && gadgetId!= null){
			DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, true);
			if(dashViewMetaData!= null){
				dashViewMetaData.updateFromGadgetUiInputs(gadgetId, uiInputsJsonArr);
				userAppsManager.updateDashboardViewMetaData(dashViewMetaData, true);
				return true;
			}
		}
		return true;
	}
	
	/**
	 * Concrete ListEntry subclass that only forwards constructors, used below to build list
	 * entries from plain strings.
	 */
	public static class InnerListEntry extends ListEntry{
		public InnerListEntry() {
			super();
		}
		public InnerListEntry(String value, String displayValue) {
			super(value, displayValue);
		}
		public InnerListEntry(String value, String displayValue, boolean selected) {
			super(value, displayValue, selected);
		}
	}
	
	/**
	 * Makes one entry per string with the string as both value and display value, in the
	 * collection's iteration order; duplicates are kept, and null input gives an empty list.
	 */
	public static List<ListEntry> convertToListEntries(Collection<String> values){
		List<ListEntry> listEntries = new ArrayList<>();
		if(values!= null){
			for (String value : values) {
				listEntries.add(new InnerListEntry(value, value));
			}
		}
		return listEntries;
	}
	
	/**
	 * As convertToListEntries(values), each entry marked selected or not as given.
	 */
	public static List<ListEntry> convertToListEntries(Collection<String> values, boolean selected){
		List<ListEntry> listEntries = new ArrayList<>();
		if(values!= null){
			for (String value : values) {
				listEntries.add(new InnerListEntry(value, value, selected));
			}
		}
		return listEntries;
	}
	
	/**
	 * Wraps the given entries in a static list data object; null input returns null rather than an
	 * empty list.
	 */
	public static WidgetsViewUIInputDataList createStaticInputDataList(List<ListEntry> values){
		if(values == null){
			return null;
		}
		WidgetsViewUIInputDataList list = new WidgetsViewUIInputDataListStatic();
		((WidgetsViewUIInputDataListStatic)list).setStaticEntries(values);
		return list;
	}
	
	/**
	 * Standalone entry point that parses sample ui input JSON in three shapes into
	 * WidgetsViewUIInput objects: a bare input, one nested under "dataFilter", and a full filter
	 * with a "uiInputs" array. It prints only blank lines and ignores every exception.
	 */
	public static void main(String[] args) {
		String list = """
{
			"key": "limitInputKey",
			"label": "limitInputKey",
			"visible": true,
			"data": {
				"uiType": "list",
				"type": "listStatic",
				"multiSelect": false,
				"listEntries": [{
						"displayValue": "4000",
						"title": "",
						"value": "first 4000",
						"selected": true
					}
				]
			}
		}""";
		
		String range ="""
{
			"key": "limitInputKey",
			"label": "limitInputKey",
			"visible": true,
			"data": {
				"uiType": "range",
				"type": "range",
				"minSelected": 20,
				"maxSelected": 40
			}
		}""";
		
		String dataFilter ="""
{
	"dataFilter": {
		"key": "limitInputKey",
		"label": "limitInputKey",
		"visible": true,
		"data": {
			"uiType": "range",
			"type": "range",
			"minSelected": 20,
			"maxSelected": 40
		}
	}
}
""";
		
		String allDataFilter ="""
{
	"dataFilter": {
		"date": "",
		"freetext": "",
		"uiInputs": [{
				"key": "limitInputKey",
				"label": "limitInputKey",
				"visible": true,
				"data": {
					"uiType": "range",
					"type": "range",
					"minSelected": 20,
					"maxSelected": 40
				}
			}
		],
		"inputsReset": false
	}
}
""";
		
		
		try {
			// A bare input object goes straight to updateFromJsonObject.
			JSONObject uiInputJson = (JSONObject) new JSONParser().parse(range);
			WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
			rtUiInput.updateFromJsonObject(uiInputJson, false);
			System.out.println();
		} catch (Exception e) {
		}
		
		try {
			// Here the input sits under "dataFilter", so that inner object is what gets parsed.
			JSONObject dataFilterJson = (JSONObject) new JSONParser().parse(dataFilter);
			JSONObject uiInputJson = (JSONObject) dataFilterJson.get("dataFilter");
			WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
			rtUiInput.updateFromJsonObject(uiInputJson, false);
			System.out.println();
		} catch (Exception e) {
		}

		// The full filter shape: inputs are read from dataFilter.uiInputs, and each range input's
		// data is cast to WidgetsViewUIInputDataRange.
		try {
			JSONObject allDataFilterJson = (JSONObject) new JSONParser().parse(allDataFilter);
			JSONObject dateFilter = (JSONObject) allDataFilterJson.get("dataFilter");
			JSONArray uiInputs = (JSONArray) dateFilter.get("uiInputs");
			for(Object uiInput: uiInputs){
				JSONObject uiInputJson = (JSONObject) uiInput;
				WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
				rtUiInput.updateFromJsonObject(uiInputJson, false);
				WidgetsViewUIInputDataRange data = (WidgetsViewUIInputDataRange)rtUiInput.getData();
				data.getSelectedRange().getSelectedMax();
				System.out.println();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Parses a data filter string and returns the data of the first ui input whose data class is
	 * clazz or a subclass. A null or malformed string, a missing "uiInputs" array, or any other
	 * exception yields null.
	 */
	public static <T extends WidgetsViewUIInputData> T getFirstViewUIInputData(String dataFilter, Class<T> clazz){
		try {
			JSONObject allDataFilterJson = (JSONObject) new JSONParser().parse(dataFilter);
			JSONArray uiInputs = (JSONArray) allDataFilterJson.get("uiInputs");
			for(Object uiInput: uiInputs){
				JSONObject uiInputJson = (JSONObject) uiInput;
				WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
				rtUiInput.updateFromJsonObject(uiInputJson, false);
				if(rtUiInput.getData() != null && clazz.isAssignableFrom(rtUiInput.getData().getClass())){
				    return (T)rtUiInput.getData();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * For a filter whose first range-typed input has min 20 and max 40, this returns that
	 * WidgetsViewUIInputDataRange; filters without a range input return null.
	 */
	public static WidgetsViewUIInputDataRange getViewUIInputDataRange(String dataFilter){
		return getFirstViewUIInputData(dataFilter, WidgetsViewUIInputDataRange.class);
	}
	
	public static String getTimeZoneId(HttpServletRequest request, WidgetDataRequest widgetDataRequest){
	    return getTimeZoneId(UserEnvironment.getUserContext(request), widgetDataRequest);
	}
	
	/**
	 * The data request's UI user context wins over the HTTP request's context; null is returned
	 * only when neither is available.
	 */
	public static String getTimeZoneId(UserContext userContextFromHttpRequest, WidgetDataRequest widgetDataRequest){
		UserContext uiUserContext = null;
		if(widgetDataRequest != null){
		    uiUserContext = widgetDataRequest.getUiUserContext();
		}
	    if(uiUserContext == null){
	        uiUserContext = userContextFromHttpRequest;
	    }
	    if(uiUserContext != null) {
	    	return uiUserContext.getTimeZoneId();
	    }
	    return null;
	}
	
	public static WidgetDataFilter getWidgetDataFilter(HttpServletRequest request){
		return getWidgetDataFilter(request, null);
	}
	
	/**
	 * Builds a GetDataGenericInput from the request parameters so servlet callers share the
	 * input-based overload.
	 */
	public static WidgetDataFilter getWidgetDataFilter(HttpServletRequest request, WidgetDataRequest widgetDataRequest){
		return getWidgetDataFilter(UserEnvironment.getUserContext(request), GetDataGenericInput.buildGenericGetDataInputFromRequest(request), widgetDataRequest);
	}
	
	/**
	 * Reads the "dataFilter" request parameter and extracts its "uiInputs" array.
	 */
	public static JSONArray getUIInputsJsonArray(HttpServletRequest request, WidgetDataRequest widgetDataRequest){
		String dataFilter= request.getParameter("dataFilter");
		return getUIInputsJsonArray(dataFilter);
	}
	
	
	
	/**
	 * Returns the "uiInputs" array of a data filter string, or null when the string is empty,
	 * unparsable, not an object, or has no such key; parse problems are logged.
	 */
	public static JSONArray getUIInputsJsonArray(String dataFilter){
		if(dataFilter!= null && dataFilter.length()>0){
			try{
				JSONParser parser = new JSONParser();
				JSONObject obj= (JSONObject) parser.parse(dataFilter);
				if(obj== null){
					return null;
				}
				return (JSONArray) obj.get("uiInputs");
			}catch(Exception e){
				log.error("Failed prase user data filter json object "+dataFilter, e);
			}
		}
		return null;
	}
	
	/**
	 * Converts the client's data filter JSON into a WidgetDataFilter carrying a date filter, free
	 * text query, handler type and ui inputs, and a key listing which parts were set. For
	 * {"date":"last#last24hours","freetext":"error"} the key is
	 * "date:last#last24hours:freetext:error:". It returns null when nothing applies or parsing
	 * fails.
	 */
	public static WidgetDataFilter getWidgetDataFilter(UserContext userContext, GetDataGenericInput input, WidgetDataRequest widgetDataRequest){
		String dataFilter= input.getDataFilter();
		if(dataFilter!= null && dataFilter.length()>0){
			try{
				JSONParser parser = new JSONParser();
				JSONObject obj= (JSONObject) parser.parse(dataFilter);
				if(obj== null){
					return null;
				}
				StringBuffer keyBuffer = new StringBuffer();
				WidgetDataFilter widgetDataFilter= null;
				String timeFilter= (String) obj.get("date");
				// A "default" or empty date leaves the time range to the dashboard or app, so no
				// date filter is created for it.
				if(timeFilter!= null && timeFilter.length()>0 && !timeFilter.equals("default")){
					DateFilter dateFilter= WidgetDataFilter.DEFAULT_DATE_FILTER;
					keyBuffer.append("date").append(":").append(timeFilter).append(":");
					
					String timeZoneId = getTimeZoneId(userContext, widgetDataRequest);
					// The date filter is resolved in the user's time zone, taken from the data
					// request's UI context first and then from the given context.
					dateFilter = GadgetsHelper.getDateFilterFromTimeRange(widgetDataRequest, timeFilter, timeZoneId);
					
					widgetDataFilter= new WidgetDataFilter();
					widgetDataFilter.setDateFilter(dateFilter);
					widgetDataFilter.setTimeRange(timeFilter);
				}
				String queryFilter= (String) obj.get("freetext");
				if(queryFilter!= null && queryFilter.length()>0){
					keyBuffer.append("freetext").append(":").append(queryFilter).append(":");
					if(widgetDataFilter == null){
						widgetDataFilter= new WidgetDataFilter();
					}
					widgetDataFilter.setQuery(queryFilter);
				}
				String handlerType= (String) obj.get("handlerType");
				if(handlerType!= null && handlerType.length()>0){
					keyBuffer.append("handlerType").append(":").append(handlerType).append(":");
					if(widgetDataFilter == null){
						widgetDataFilter= new WidgetDataFilter();
					}
					widgetDataFilter.setHandlerType(handlerType);
				}
				// Both a JSON boolean true and the string "true", in any case, set reset, because
				// the value is compared through toString.
				boolean reset = false;
				Object inputsReset= obj.get("inputsReset");
				if(inputsReset!= null && inputsReset.toString().length()>0){
					reset= inputsReset.toString().equalsIgnoreCase("true");
				}
				JSONArray uiInputsArr = (JSONArray) obj.get("uiInputs");
				if(uiInputsArr!= null && uiInputsArr.size()>0){
					// The app id falls back to appDeployId, so either input field can identify the
					// dashboard's app.
					String appId = input.getAppId();
					if(appId == null){
						appId = input.getAppDeployId();
					}
					String dashboardId = input.getDashboardId();
					// A fresh UserAppsManager for this context is created just to find the
					// dashboard and its defined inputs.
					UserAppsManager userAppsManager = UserAppsManager.createUserAppsManager(userContext);
					WidgetsView dashboard = userAppsManager.getDashboard(appId, dashboardId);
					if(dashboard!= null){
						WidgetsViewUIInputs rtUiInputs = new WidgetsViewUIInputs();
						WidgetsViewUIInputs uiInputs = dashboard.getUiInputs();
						if(uiInputs!= null && uiInputs.hasInputs()){
							boolean found= false;
							for(int i= 0; i< uiInputsArr.size(); i++){
								JSONObject uiInputJson= (JSONObject) uiInputsArr.get(i);
								if(uiInputJson!= null){
									String key= (String) uiInputJson.get("key");
									JSONObject dataObj= (JSONObject) uiInputJson.get("data");
									// An input needs a key, a "data" object and a "data.uiType" to
									// be considered; anything else is skipped silently.
									if(key!= null && dataObj!= null){
										String uiType= (String) dataObj.get("uiType");
										if(uiType!= null){
											WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
											rtUiInput.updateFromJsonObject(uiInputJson, false);
											
											Object value = rtUiInput.getValue();
											boolean hasDefault = false;
											// After a reset, an input with no value is still kept
											// when the dashboard's own definition of that key has
											// default data, so the default is applied later.
											if(reset && value == null && rtUiInput.getKey() != null){
											    WidgetsViewUIInput uiInput = uiInputs.getUIInput(rtUiInput.getKey());
											    if(uiInput != null && uiInput.hasDefaultData()){
											        hasDefault = true;
											    }
											}
											if(value!= null || hasDefault){
												found= true;
												rtUiInputs.addUIInput(rtUiInput);
											}
										}
									}
								}
							}
							// Inputs are attached when at least one was kept, or whenever the
							// "complexQuery.globalCache.inputs.defaultOnReset" property is false,
							// which is its default; then even an empty set is attached.
							if(found || !(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.globalCache.inputs.defaultOnReset", false))){
								// The key only records that ui inputs were applied, not their
								// values.
								keyBuffer.append("uiInput").append(":");
								if(widgetDataFilter== null){
									widgetDataFilter= new WidgetDataFilter();
								}
								widgetDataFilter.setUiInputs(rtUiInputs);
							}
						}
					}
				}
				if(widgetDataFilter== null){
					return null;
				}
				widgetDataFilter.setKey(keyBuffer.toString());
				return widgetDataFilter;
			}catch(Exception e){
				log.error("Failed prase user data filter json object "+dataFilter, e);
			}
		}
		return null;
	}
	
	@Deprecated
	@SuppressWarnings("unchecked")
	public static JSONObject getGadgetDetailsStatus(HttpServletRequest request, String appId, String dashboardId, String gadgetId, String runtimeKey){
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		return getGadgetDetailsStatus(env, appId, dashboardId, gadgetId, runtimeKey);
	}
	
	/**
	 * Poll for a gadget being generated in a GadgetRuntime. It returns {"id"} alone when no
	 * runtime exists. Otherwise it adds a "runtime" block with a status; once the response is
	 * ready the full gadget JSON is returned with status "Finished".
	 */
	public static JSONObject getGadgetDetailsStatus(UserEnvironment env, String appId, String dashboardId, String gadgetId, String runtimeKey){
		UserAppsManager userAppsManager = env.getUserAppsManager();
		JSONObject gadgetObject = new JSONObject();
		
		gadgetObject.put("id", gadgetId);
		// An empty runtime key means the default runtime, matching how getGadgetDetails names
		// runtimes.
		if(runtimeKey== null || runtimeKey.length()==0){
			runtimeKey= "default";
		}
		if(runtimeKey!= null && runtimeKey.length()>0){
			GadgetRuntime gadgetRuntime = userAppsManager.getGadgetRuntime(runtimeKey, appId, dashboardId, gadgetId);
			if(gadgetRuntime!= null){
				JSONObject runtime = new JSONObject();
				runtime.put("key", runtimeKey);
				JSONObject status = new JSONObject();
				status.put("message", "Processing...");
				status.put("state", gadgetRuntime.getState()== null?"":gadgetRuntime.getState());
				// A percent of -1 tells the client progress is unknown until the processing status
				// reports a non-negative value.
				status.put("percent", -1);
				runtime.put("status", status);
				if(gadgetRuntime.getWidgetDataResponse()!= null){
					
					WidgetDataRequest widgetDataRequest= gadgetRuntime.getWidgetDataRequest();
					
					//save the graph to the user data if needed
					saveToUserDataIfNeeded(env, gadgetRuntime.getWidgetDataResponse());
					
					//update status and clear the response
					gadgetObject = getGadgetDetailsFromResponse(widgetDataRequest, gadgetRuntime.getWidgetDataResponse(), gadgetRuntime.getGadget(), runtimeKey);
					status.put("message", "Finished");
					// The response is cleared after delivery, so a later poll on the same runtime
					// falls to the processing-status branch instead of returning the data again.
					gadgetRuntime.setWidgetDataResponse(null);
				}else{
					WidgetDataRequest widgetDataRequest= gadgetRuntime.getWidgetDataRequest();
					// Progress comes from the data manager, looked up by the register id that
					// getGadgetDetails set on the request.
					WidgetDataHandlerProcessingStatus processingStatus = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().
							getWidgetDataHandlerProcessingStatus(widgetDataRequest.getRegisterId());
					if(processingStatus!= null){
						if(processingStatus.getStatus()!= null){
							String message= processingStatus.getStatus();
							// "running" is shown as "Processing..." and "finished" as
							// "Completing...", since the data may still be converting into a
							// response; other status strings pass through unchanged.
							if(message.equalsIgnoreCase("running")){
								message= "Processing...";
							}else if(message.equalsIgnoreCase("running")){
								message= "Waiting...";
							}else if(message.equalsIgnoreCase("finished")){
								message= "Completing...";
							}
							status.put("message", message);
						}
						if(processingStatus.getPercentage()>= 0){
							status.put("percent", processingStatus.getPercentage());
						}
					}
				}
				gadgetObject.put("runtime", runtime);
			}
		}
		return gadgetObject;
	}

	@Deprecated
	public static JSONObject getUiInputDetailsStatus(HttpServletRequest request, String appId, String dashboardId, String inputRuntimeKey) {
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		GetDataGenericInput input = GetDataGenericInput.buildGenericGetDataInputFromRequest(request);
		return getUiInputDetailsStatus(input, env);
	}

	/**
	 * Poll for a ui input computed in the background by getUiInputDetails. It returns
	 * {"state","result"} from the input runtime, or state "error" with a message when the
	 * dashboard runtime or the input runtime is not found.
	 */
	public static JSONObject getUiInputDetailsStatus(GetDataGenericInput input, UserEnvironment env) {
		UserAppsManager userAppsManager = env.getUserAppsManager();

		JSONObject obj = new JSONObject();
		String appId = input.getAppId();
		String dashboardId = input.getDashboardId();
		String inputRuntimeKey = input.getInputRuntimeKey();

		try {
			DashboardRuntime dashboardRuntime = userAppsManager.getDashboardRuntime(appId, dashboardId);
			if (dashboardRuntime == null) {
				log.error(String.format("no dashboardRuntime for appId = %s, dashboardId = %s", appId, dashboardId));
			    // The bare exception only jumps to the catch block, which builds the error reply;
			    // the log line above carries the detail.
			    throw new Exception();
			}
			UiInputRuntime inputRuntime = dashboardRuntime.getWidgetView(inputRuntimeKey);
			if (inputRuntime == null) { 
				log.error("no inputRunetime for inputRuntimeKey = " + inputRuntimeKey);
				throw new Exception();
			}
			obj.put("state", inputRuntime.getState());
			obj.put("result", inputRuntime.getResult());
			// Once finished, the runtime is removed after its state and result were read, so the
			// result is delivered once and a later poll gets the error reply.
			if ("finished".equals(inputRuntime.getState())) {
				synchronized (dashboardRuntime) {
					dashboardRuntime.removeInputRuntime(inputRuntimeKey);
				}
			}
		} catch (Exception e) {
			obj.put("state", "error");
			obj.put("result", String.format("No input with this runtime key [%s] is running", inputRuntimeKey));
		}
		return obj;
	}

	@Deprecated
	public static JSONObject getUiInputDetails(HttpServletRequest request, AppRuntime app, WidgetsView dashboard, 
			WidgetsViewUIInput uiInput, String runtimeKey, 
			DashboardViewMetaData dashViewMetaData,
			String gadgetId, 
			String appId,
			String dashboardId,
			String uiInputKey,
			String dateFilter) {

		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		GetDataGenericInput input = GetDataGenericInput.buildGenericGetDataInputFromRequest(request);
		return getUiInputDetails(input, env, dashboard, uiInput, dashViewMetaData);
	}
	
	/**
	 * Starts computing one ui input's JSON on the general cache thread pool and returns at once
	 * with {"inputRuntimeKey"}, which the client polls through getUiInputDetailsStatus. A null ui
	 * input returns an empty object and starts nothing.
	 */
	public static JSONObject getUiInputDetails(GetDataGenericInput input, UserEnvironment env, WidgetsView dashboard, WidgetsViewUIInput uiInput, DashboardViewMetaData dashViewMetaData) {
		JSONObject uiInputObj = new JSONObject();
		String appId= input.getAppId();
		String dashboardId= input.getDashboardId();
		String gadgetId= input.getGadgetId();
		String uiInputKey= input.getUiInputKey();
		String dateFilter= input.getDateFilter();
		String source= input.getSource();
		
		
		String runtimeKey= input.getRuntimeKey();
		
		if(uiInput == null){
			return uiInputObj;
		}
		// The job works on a clone, so filling in values and defaults does not change the
		// dashboard's shared input definition.
		uiInput = (WidgetsViewUIInput)uiInput.clone();
			
		//save uiInput runtime
		String inputRuntimeKey= dashboardId+"_"+appId+"_"+gadgetId+ "_" +uiInputKey+"_"+runtimeKey;
		uiInputObj.put("inputRuntimeKey", inputRuntimeKey);
		
		final UiInputRuntime inputRuntime = new UiInputRuntime();
		inputRuntime.setUiInput(uiInput);
		inputRuntime.setState("started");

		String selectedInputs = input.getSelectedListEntries();
		if (selectedInputs == null) {
			selectedInputs = "";
		}
		// Previously selected entries are kept as a JSON string, with null turned into "", and are
		// merged into the computed list by the job.
		inputRuntime.setSelectedListEntries(selectedInputs);
		
		GadgetUIInputsMetaData gadgetUIInputsMetaData= null;
		if(dashViewMetaData!= null && gadgetId!= null){
			gadgetUIInputsMetaData= dashViewMetaData.getGadgetUIInputsMetaData(gadgetId);
		}
			
		UserAppsManager userAppsManager = env.getUserAppsManager();
		UserContext userContext = env.getUserContext();

		DashboardRuntime dashboardRuntime;
		// An empty or "default" key goes through getDefaultDashboardRuntime with true, while any
		// other key must name an existing dashboard runtime.
		if(runtimeKey== null || runtimeKey.length()==0 || runtimeKey.equals("default")){
			dashboardRuntime= userAppsManager.getDefaultDashboardRuntime(appId, dashboardId, true);
		}else{
			dashboardRuntime= userAppsManager.getDashboardRuntime(appId, dashboardId);
		}

		// Without a dashboard runtime nothing is registered and no job runs, so polling the
		// returned key answers with the error state.
		if (dashboardRuntime != null) {
			dashboardRuntime.setWidgetView(inputRuntimeKey, inputRuntime);
		}
		HashMap<String, Object> extData= new HashMap<String, Object> ();
		extData.put("userContext", userContext);
		extData.put("checkMaxEntriesToReturn", false);
		extData.put("appId", appId);
		extData.put("dashboardId", dashboardId);
		extData.put("isUI", true);
		if(gadgetUIInputsMetaData!= null){
			extData.put("gadgetUIInputsMetaData", gadgetUIInputsMetaData);
			extData.put("updateDefaults", true);
		}
		boolean addDateFilter = false;
		String init= input.getInit();
		String dependencyChange= input.getDependencyChange();
		// On init, the basic JSON of every other dashboard input is passed as
		// dependenciesResolution so this input can resolve values that depend on them.
		if(init!= null && init.equals("true")){
			WidgetsViewUIInputs uiInputs = dashboard.getUiInputs();
			if(uiInputs!= null){
				HashSet<String> keysToExclude= new HashSet<String>();
				keysToExclude.add(uiInputKey);
				extData.put("keysToExclude", keysToExclude);
				extData.put("basicOnly", "true");
				JSONObject jsonObj= uiInputs.toJsonObject(extData);
				extData.remove("basicOnly");
				if(jsonObj!= null && jsonObj.containsKey("inputs")){
					JSONArray inputsArr= (JSONArray) jsonObj.get("inputs");
					// Iterating backwards lets remove(i) drop entries for this input's own key
					// without shifting the indexes still to be visited.
					for(int i= inputsArr.size()-1; i>= 0; i--){
						JSONObject inputObj= (JSONObject) inputsArr.get(i);
						String key= (String) inputObj.get("key");
						if(key!= null && key.equals(uiInputKey)){
							inputsArr.remove(i);
						}
					}
					if(inputsArr.size()>0){
						extData.put("init", true);
						extData.put("dependenciesResolution", inputsArr);
						addDateFilter = true;
					}
				}
			}
		}else if(dependencyChange!= null && dependencyChange.equals("true")){
			
			// On a dependency change, the client's resolution JSON is passed through; a parse
			// failure leaves all these flags unset, so the input is computed without dependencies.
			String dependenciesResolution= input.getDependenciesResolution();
			if(StringUtil.isNotEmpty(dependenciesResolution)){
				try{
					JSONParser parser= new JSONParser();
					Object dependenciesResolutionObj= parser.parse(dependenciesResolution);
					extData.put("dependencyChange", true);
					extData.put("dependenciesResolution", dependenciesResolutionObj);
					extData.put("useRegisterId", true);
					
					addDateFilter = true;
				}catch(Exception e){
						e.printStackTrace();
				}
			}
		}
		
		// A date filter is attached only to cacheable inputs, and only when dependencies were
		// resolved or the request names a time frame key.
		if((addDateFilter || (dateFilter!= null && DateUtil.isTimeFrameKey(dateFilter)))  &&
				uiInput.isCacheable()){
			// An explicit time frame key takes precedence over the dashboard runtime's filter;
			// "fixed#allData" sets only timeRange with no date bounds.
			if(dateFilter!= null && DateUtil.isTimeFrameKey(dateFilter)){
				String allDateTimeRange = "fixed#allData";
				if(!dateFilter.equals(allDateTimeRange)){
					DateFilter df= DateUtil.getDateFilterFromTimeFrameKey(dateFilter, DateUtil.SECOND, true, true);
					extData.put("dateFilter", df);
				}
				extData.put("timeRange", dateFilter);
			}else if(dashboardRuntime!= null && dashboardRuntime.getDataFilter()!= null){
				if(dashboardRuntime.getDataFilter().getDateFilter()!= null){
					DateFilter df= dashboardRuntime.getDataFilter().getDateFilter();					
					extData.put("dateFilter", df);
					String timeRange = dashboardRuntime.getDataFilter().getTimeRange();
					if(timeRange != null){
						extData.put("timeRange", timeRange);
					}
				}
			}
		}
		inputRuntime.setExtData(extData);
		if (dashboardRuntime != null) {
			// The job moves the state from "started" to "running" and then to "finished", set in
			// finally so polling ends even when toJsonObject throws and no result was stored.
			Configuration.generalCacheThreadPool.submit(new Runnable() {
			@Override
				public void run() {
					inputRuntime.setState("running");
					try {
						JSONObject res = inputRuntime.getUiInput().toJsonObject(inputRuntime.getExtData());
						addSelectedEntriesToInput(res, inputRuntime.getSelectedListEntries());

						inputRuntime.setResult(res);
					} finally {
						inputRuntime.setState("finished");
					}
				}

				// Merges previously selected entries missing from the fresh list to its front,
				// marked isExist false, and marks fresh entries isExist true. For current [A,B]
				// and selected [C,A,D], A is skipped and each new entry is inserted at index 0,
				// giving [D,C,A,B].
				private void addSelectedEntriesToInput(JSONObject res, String selectedListEntries) {
					if (StringUtil.isEmpty(selectedListEntries)) {
						return;
					}
					JSONParser parser = new JSONParser();
					try {
						JSONArray newListEntries = new JSONArray();
						List<JSONObject> uiInputsList = new LinkedList<>();
						Set<String> alreadySeen = new HashSet<>();
						JSONObject dataObj = (JSONObject) res.get("data");
						// A missing "data" object throws NullPointerException, which is not caught
						// here and escapes to run, where the result stays unset.
						JSONArray currentEntries = (JSONArray) dataObj.get("listEntries");
						if (currentEntries != null) {
							for (Object current : currentEntries) {
								JSONObject entry = (JSONObject) current;
								alreadySeen.add((String) entry.get("value"));
								entry.put("isExist", true);
								uiInputsList.add(entry);
							}
						}

						JSONArray arr = (JSONArray)parser.parse(selectedListEntries);
						for (Object current : arr) {
							JSONObject entry = (JSONObject) current;
							if (alreadySeen.contains((String) entry.get("value"))) {
								continue;
							}
							entry.put("isExist", false);
							uiInputsList.add(0, entry);
						}
						
						for (JSONObject uiInput : uiInputsList) {
							newListEntries.add(uiInput);
						}
						dataObj.put("listEntries", newListEntries);
					} catch (ParseException e) {
						log.error("could not add selected inputs to inputs list", e);
					}
				}
			});
		}
		
		return uiInputObj;
	}
	
	/**
	 * Servlet form that builds a GetDataGenericInput from the request and delegates.
	 */
	public static JSONObject getGadgetDetails(HttpServletRequest request, AppRuntime app, WidgetsView dashboard, PortalGadget gadget, String runtimeKey){
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserAppsManager userAppsManager = env.getUserAppsManager();
		GetDataGenericInput input = GetDataGenericInput.buildGenericGetDataInputFromRequest(request);
		return getGadgetDetails(userAppsManager, env, input, app, dashboard, gadget, runtimeKey);
	}
	
	/**
	 * Builds the JSON for one gadget. It creates the data request, applies the user's filter, live
	 * start time and saved or applied ui inputs. It then either registers a GadgetRuntime and
	 * returns the gadget JSON with a "runtime" block for polling, or fetches the data inline and
	 * returns the full result.
	 */
	public static JSONObject getGadgetDetails(UserAppsManager userAppsManager, UserEnvironment env, GetDataGenericInput input, AppRuntime app, WidgetsView dashboard, PortalGadget gadget, String runtimeKey){
		UserContext uiUserContext = env.getUserContext();
		String timeZoneId = uiUserContext != null ? uiUserContext.getTimeZoneId() : null;
		boolean isSaveAppliedInputs = false;
		if(dashboard!= null){
			WidgetsViewUIInputs dashboardUIInputs = dashboard.getWidgetsInfo().getUiInputs();
			if(dashboardUIInputs!= null){
				isSaveAppliedInputs = dashboardUIInputs.isSaveAppliedInputs();
			}
		}

		String appId = app.getAppDeploy().getId();
		WidgetDataRequest widgetDataRequest = WidgetsDataHelper.createWidgetDataRequest(app.getAppDeploy().getConfig(), dashboard, gadget, uiUserContext, input);
		
		// The user filter comes from the request's dataFilter; when it carries no ui inputs, those
		// of the request's own data filter are copied in so they are not lost.
		WidgetDataFilter widgetDataFilter= getWidgetDataFilter(uiUserContext, input, widgetDataRequest);
		WidgetsViewUIInputs widgetsViewUIInputs= null;
		if(widgetDataFilter!= null){
			widgetsViewUIInputs= widgetDataFilter.getUiInputs();
			if(widgetsViewUIInputs == null && widgetDataRequest.getDataFilter() != null){
				widgetDataFilter.setUiInputs(widgetDataRequest.getDataFilter().getUiInputs());
			}
			widgetDataRequest.setUserDataFilter(widgetDataFilter);
		}
		widgetDataRequest.setUi(true);
		boolean isDarkTheme = false; 
		try {
			isDarkTheme = SiteUtil.isDarkTheme(env);
		} catch (Exception e) {
			log.error("Could not check dark theme");
			isDarkTheme = false;
		}
		widgetDataRequest.setDarkTheme(isDarkTheme);

		//check if we need to generate the data on a separate thread
		boolean doRun= true;
		//live data is generated on a separate thread
		boolean isLive= widgetDataRequest.isLive();
		
		long liveStartTime= System.currentTimeMillis();
		// isBasic is taken from the caller's runtime key before defaults are filled in, so only
		// explicitly requested runtimes get basic-only gadget JSON.
		boolean isBasic= runtimeKey!= null && runtimeKey.length()>0;
		
		// Live start time precedence: an explicit liveStartTime parameter, then the user date
		// filter's min date, then the start of xplg_timeRange when
		// xplg_displayLiveFromIntervalStart is "true". Otherwise it stays at the current time,
		// which is also what an unparsable parameter leaves.
		if(isLive){
			String liveStartTimeStr= input.getLiveStartTime();
			if(liveStartTimeStr!= null && liveStartTimeStr.length()>0){
				try{
					liveStartTime= Long.parseLong(liveStartTimeStr);
					Properties properties = gadget.getUserPrefsAsProperties();
					String xplg_displayLiveFromIntervalStart = null;
					if(properties != null){
						xplg_displayLiveFromIntervalStart = properties.getProperty("xplg_displayLiveFromIntervalStart");
					}
				}catch(Exception e){
				}
			}else if(widgetDataFilter!= null && widgetDataFilter.getDateFilter()!= null && widgetDataFilter.getDateFilter().getMinDate() != null){
				liveStartTime= widgetDataFilter.getDateFilter().getMinDate().getTime();
			}else{
				Properties properties = gadget.getUserPrefsAsProperties();
				if(properties != null){
					String xplg_displayLiveFromIntervalStart = properties.getProperty("xplg_displayLiveFromIntervalStart");
					if(xplg_displayLiveFromIntervalStart != null && xplg_displayLiveFromIntervalStart.equals("true")){
						String timeRange = widgetDataRequest.getParam("xplg_timeRange");
						if(timeRange != null && timeRange.length() > 0){
							liveStartTime = DateUtil.getStartTimeFromTimeFrameKeyLive(timeRange);
						}
					}
				}
			}
			widgetDataRequest.setLiveStartTime(liveStartTime);
			if(widgetDataFilter!= null && widgetDataFilter.getDateFilter()!= null){
				widgetDataFilter.getDateFilter().setLiveStartTime(liveStartTime);
			}
		}
		
		String liveKey= input.getLiveKey();
		
		WidgetsDataManager widgetsDataManager = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
		//without a runtime key decide whether the data should be generated in the default runtime
		if(runtimeKey== null || runtimeKey.length()==0){
			if(isLive){
				runtimeKey= "default";
				if(liveKey== null || liveKey.length()== 0){
					// The live key encodes the start time, so a start of 5000 gives "live_5000",
					// and the key is stable across polls for the same live window.
					liveKey= "live_"+String.valueOf(liveStartTime);
				}
			}else{
				String forceDataGenerationStr= input.getForceDataGeneration();
				if(forceDataGenerationStr!= null && forceDataGenerationStr.equals("true")){
					runtimeKey= "default";
				}else{
					//find out if there is already a data ready for this gadget. if not - run in default mode
					WidgetsDataCache cache = ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager().getWidgetsDataCache();
					if(cache!= null){
						WidgetDataHandlerRequest handlerRequest= gadget.getWidgetDataHandlerRequest();
						String handlerKey = handlerRequest== null ? null : handlerRequest.getKey();
						if(handlerKey!= null){
							long time= cache.getResultTime(handlerKey);
							if(time <= 0){
								//we don't have data in cache
								runtimeKey= "default";
							}
						}
					}
				}
			}
		}else if(isLive){
			if(liveKey== null || liveKey.length()== 0){
				liveKey= "live_"+String.valueOf(liveStartTime);
			}
		}

		
		String gadgetUiInputsAppliedStr= input.getGadgetUiInputsApplied();
		boolean gadgetUiInputsApplied= gadgetUiInputsAppliedStr!= null && gadgetUiInputsAppliedStr.equals("true");
		// When the dashboard saves applied inputs and this call did not apply them, the array is
		// null so the gadget falls back to the inputs saved for it.
		JSONArray uiInputsJsonArr= isSaveAppliedInputs && !gadgetUiInputsApplied ? null :
			getUIInputsJsonArray(input.getDataFilter());
		
		//check if we need to use the datafilter from the gadget cache
		if(uiInputsJsonArr== null){
			// Saved inputs replace the filter's ui inputs; a filter is created and attached when
			// the request had none.
			WidgetsViewUIInputs uiInputs= getGadgetCachedUIInputs(userAppsManager, gadget, widgetDataRequest);
			if(uiInputs!= null){
				if(widgetDataFilter== null){
					widgetDataFilter= new WidgetDataFilter();
					widgetDataRequest.setUserDataFilter(widgetDataFilter);
				}
				widgetDataFilter.setUiInputs(uiInputs);
			}
		}
		
		//check if we need to generate in a thread
		if(runtimeKey!= null && runtimeKey.length()>0){
			if(!runtimeKey.equals("default")){
				widgetDataRequest.setRegisterId(runtimeKey+"_"+gadget.getId());
			}else if(isLive && liveKey!= null && liveKey.length()>0){
				widgetDataRequest.setRegisterId(liveKey+"_"+gadget.getId());
			}
			GadgetRuntime gadgetRuntime= userAppsManager.createGadgetRuntime(runtimeKey, appId, dashboard.getId(), gadget, widgetDataRequest);
			// When no runtime is created, doRun stays true and the data is generated inline below.
			if(gadgetRuntime!= null){
				doRun= false;
				
				// Applied inputs are persisted first, then the array is nulled so the saved
				// metadata is read back and sent with the gadget.
				if(widgetsViewUIInputs != null && isSaveAppliedInputs){
					uiInputsJsonArr= getUIInputsJsonArray(input.getDataFilter());
					if(uiInputsJsonArr!= null && gadgetUiInputsApplied){
						//store the applied uiInputs in the user's dashboard view metadata
						updateGadgetUIInputsMetaData(userAppsManager, dashboard.getId(), gadget.getId(), uiInputsJsonArr);
					}
					
					//we need to pass the uiInputs meta data to the gadget
					uiInputsJsonArr= null;
				}
				
				HashMap<String, Object> extData= new HashMap<String, Object>(); 
				
				if(uiInputsJsonArr== null){
					DashboardViewMetaData dashViewMetaData= userAppsManager.getDashboardViewMetaData(dashboard.getId(), false);
					
					// A user with no saved view on a dashboard owned by someone else gets the
					// owner's saved gadget inputs instead.
					if(isSaveAppliedInputs){
						if(dashViewMetaData== null){
							String owner= dashboard.getOwner();
							if(owner!= null && userAppsManager.getUserContext()!= null && !owner.equals(userAppsManager.getUserContext().getUserName())){
								UserContext ownerUserContext= UserContextManager.getInstance().loadUserContext(owner);
								if(ownerUserContext!= null){
									UserAppsManagerRequest userAppsManagerRequest= new UserAppsManagerRequest();
									userAppsManagerRequest.setUserContext(ownerUserContext);
									UserAppsManager ownerAppsManager= UserAppsManager.createUserAppsManager(userAppsManagerRequest);
									dashViewMetaData= ownerAppsManager.getDashboardViewMetaData(dashboard.getId(), false);
								}
							}
						}
						if(dashViewMetaData!= null){
							GadgetUIInputsMetaData gadgetUIInputsMetaData= dashViewMetaData.getGadgetUIInputsMetaData(gadget.getId());
							if(gadgetUIInputsMetaData!= null){
								extData.put("gadgetUIInputsMetaData", gadgetUIInputsMetaData);
							}
						}
					}
				}
				
				extData.put("basicOnly", String.valueOf(isBasic));
				JSONObject gadgetObject= gadget.toJsonObject(extData);
				if(gadgetObject!= null){
					JSONObject runtime = new JSONObject();
					runtime.put("key", runtimeKey);
					runtime.put("isLive", isLive);
					if(isLive && liveKey!= null && liveKey.length()>0){
						runtime.put("liveStartTime", String.valueOf(liveStartTime));
					}
					JSONObject status = new JSONObject();
					// The async reply always starts with message "started" and percent -1; real
					// progress comes from getGadgetDetailsStatus.
					status.put("message", "started");
					status.put("state", gadgetRuntime.getState()== null?"":gadgetRuntime.getState());
					status.put("percent", -1);
					runtime.put("status", status);
					// The header's time info is shown in the user's time zone for the filter's
					// time range.
					if(widgetDataFilter!= null && widgetDataFilter.getTimeRange()!= null && widgetDataFilter.getTimeRange() != null){
						JSONObject headerObj= (JSONObject) gadgetObject.get("header");
						if(headerObj!= null){
							headerObj.put("timeinfo", DateUtil.getTimeFrameKeyDisplayText(widgetDataFilter.getTimeRange(), timeZoneId));
						}
					}
					gadgetObject.put("runtime", runtime);
					// When the gadget JSON is null, this return is skipped and, with doRun false,
					// the method returns null.
					return gadgetObject;
				}
			}
		}else{
			DashboardRuntime dashboardRuntime= userAppsManager.getDashboardRuntime(appId, dashboard.getId());
		}
		
		if(doRun){
			WidgetDataResponse widgetDataResponse= widgetsDataManager.getWidgetData(widgetDataRequest);
			
			HashMap<String, Object> extData= new HashMap<String, Object>();
			// Inline path: with no applied inputs, the saved gadget inputs are attached; with
			// applied inputs and saving on, they are persisted instead.
			if(uiInputsJsonArr== null){
				//we need to pass the repo user uiInputs to the gadget
				DashboardViewMetaData dashViewMetaData= userAppsManager.getDashboardViewMetaData(dashboard.getId(), false);
				
				if(dashViewMetaData!= null){
					GadgetUIInputsMetaData gadgetUIInputsMetaData= dashViewMetaData.getGadgetUIInputsMetaData(gadget.getId());
					if(gadgetUIInputsMetaData!= null){
						extData.put("gadgetUIInputsMetaData", gadgetUIInputsMetaData);
					}
				}
			}else if(widgetsViewUIInputs!= null && isSaveAppliedInputs){
				//store the applied uiInputs in the user's dashboard view metadata
				updateGadgetUIInputsMetaData(userAppsManager, dashboard.getId(), gadget.getId(), uiInputsJsonArr);
			}
			
			saveToUserDataIfNeeded(env, widgetDataResponse);
			
			return getGadgetDetailsFromResponse(widgetDataRequest, widgetDataResponse, gadget, runtimeKey, extData);
		}
		return null;
	}
	
	/**
	 * Stores a graph result in the user's data under a key derived from the gadget id when the
	 * response is flagged for it. Any other data type, or a missing user data object, is logged as
	 * an error.
	 */
	private static void saveToUserDataIfNeeded(UserEnvironment env, WidgetDataResponse widgetDataResponse) {
		if(widgetDataResponse != null && env != null && widgetDataResponse.isWriteToUserData()) {
			UserData userData = env.getUserData();
			if(userData != null){
				Object dataObject = widgetDataResponse.getDataObject();
				if(dataObject instanceof GraphChartModel){
					GraphChartModel graphChartModel = (GraphChartModel) dataObject;
					String cacheKey = GraphUtil.createCacheKey(widgetDataResponse.getGadgetId());
					userData.storeModel(cacheKey, graphChartModel.getUiSearchGraphDataResult(), null);
				}
				else {
					log.error("could not save graph to user data. dataObject not of type GraphChartModel");
				}
			}
			else {
				log.error("could not save graph to user data. userData is null");
			}
		}
		else {
			// In the debug text "!" marks a non-null value, so "widgetDataResponse ! null" means a
			// response was present.
			if(log.isDebugEnabled()){
				log.debug(String.format("could not save graph to user data. widgetDataResponse %s null, isWriteToUserData = %s, env %s null"
						, widgetDataResponse != null ? "!" : ""
						, widgetDataResponse != null && widgetDataResponse.isWriteToUserData() ? widgetDataResponse.isWriteToUserData() : "null"
								, env != null ? "!" : ""));
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static JSONObject getGadgetDetailsFromResponse(WidgetDataRequest widgetDataRequest, WidgetDataResponse widgetDataResponse, PortalGadget gadget, String runtimeKey){
		return getGadgetDetailsFromResponse(widgetDataRequest, widgetDataResponse, gadget, runtimeKey, null);
	}	
	
	/**
	 * Serializes the gadget, then fills "type", "content" and header info from the response. There
	 * are three outcomes: success with data, a response carrying errors, and no response at all.
	 * Every outcome except waiting-for-data then goes through post-process scripts.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getGadgetDetailsFromResponse(WidgetDataRequest widgetDataRequest, WidgetDataResponse widgetDataResponse, PortalGadget gadget, String runtimeKey, HashMap<String, Object> extData){
		JSONObject gadgetObject = gadget.toJsonObject(extData);
				
		if(gadgetObject != null){
			UserContext uiUserContext = widgetDataRequest != null ? widgetDataRequest.getUiUserContext() : null;
			String timeZoneId = uiUserContext != null ? uiUserContext.getTimeZoneId() : null;
			try{
				// Header time info is written before the success check, so even error replies show
				// the time range the user picked.
				if(widgetDataRequest!= null && widgetDataRequest.getUserDataFilter()!= null &&
						widgetDataRequest.getUserDataFilter().getTimeRange()!= null){
					JSONObject headerObj= (JSONObject) gadgetObject.get("header");
					if(headerObj!= null){
						headerObj.put("timeinfo", DateUtil.getTimeFrameKeyDisplayText(widgetDataRequest.getUserDataFilter().getTimeRange(), timeZoneId));
					}
				}
								
				// Success requires status 0 and a data object; a status-0 response without data
				// goes to the error branch below.
				if(widgetDataResponse!= null && widgetDataResponse.getStatus()== 0 && widgetDataResponse.getDataObject()!= null){
					Object widgetDataObj = widgetDataResponse.getDataObject();
					long resultTimestamp= widgetDataResponse.getTimestamp();
					
					// The result timestamp is shifted by the difference computed for the user's
					// zone before formatting, and "N/A" is shown when no timestamp is known.
					if(resultTimestamp>0 && timeZoneId!= null){
						TimeZone timeZone= TimeZone.getTimeZone(timeZoneId);
						if(timeZone!= null){
							resultTimestamp += DateUtil.getTimeDiff(timeZone, resultTimestamp);
						}
					}
					String resultTime= "N/A";
					if(resultTimestamp>0){
						resultTime= DateUtil.sdfMinutes.format(new Date(resultTimestamp));
					}
					
					JSONObject headerObj= (JSONObject) gadgetObject.get("header");
					if(widgetDataResponse.getOrderByJSON()!= null){
						gadgetObject.put("orderBy", widgetDataResponse.getOrderByJSON());
					}
					if(headerObj!= null){
						headerObj.put("info", resultTime);
						String xplg_isFullScreen = widgetDataRequest.getParam("xplg_isFullScreen");
						if("true".equals(xplg_isFullScreen)){
							headerObj.put("xplg_isFullScreen", true);
						}
					}
					
					String responseType= "";
					JSONObject contentObj= null;
					
					String baseDirectory = widgetDataRequest.getParam("baseDirectory");
					if(baseDirectory == null){
						baseDirectory = "";
					}
					
					// The order of instanceof checks decides the type of an object matching
					// several: a GraphChartModel becomes "graph" before the generic chart case,
					// and SimpleDataModel is tested before ZalmeRioDataModel.
					if(widgetDataObj instanceof GridTableModel){
						responseType="table";
						GridTableModel tableModel = (GridTableModel) widgetDataObj;
						contentObj = WidgetsViewHelper.getGadgetContentTableJson(widgetDataRequest, widgetDataResponse, tableModel, gadget);
					}else if(widgetDataObj instanceof ZalmeRioChartModel){
						if(widgetDataObj instanceof GraphChartModel){
							responseType="graph";
						}else{							
							responseType="chart";
						}
						contentObj = WidgetsViewHelper.getGadgetContentChart(widgetDataRequest, gadget, widgetDataResponse, headerObj, (ZalmeRioChartModel) widgetDataObj);
						// A chart rendered to an image is marked "imagechart" so the client shows
						// an image instead of drawing a chart.
						if(contentObj.containsKey("imgPath")){
							responseType="imagechart";
						}
					}else if(widgetDataObj instanceof WidgetRecordsDataResult){
						responseType = "events";
						contentObj = WidgetsViewHelper.getGadgetContentEventsJson(widgetDataRequest, widgetDataResponse, (WidgetRecordsDataResult) widgetDataObj, gadget);
					}else if(widgetDataObj instanceof WidgetHTMLDataResult){
						responseType="htmlResult";
						JSONObject tmp = new JSONObject();
						WidgetsViewHelper.updateExternalContentJson(gadget, tmp);
						// HTML content is attached only when the external content JSON is
						// non-empty; otherwise "content" is left out.
						if(!tmp.isEmpty()){
							contentObj = tmp;
						}
					}else if(widgetDataObj instanceof WidgetTransactionsDataResult){
						responseType = "transactions";
						contentObj = WidgetsViewHelper.getGadgetContentTransactionsJson(widgetDataRequest, widgetDataResponse, (WidgetTransactionsDataResult) widgetDataObj, gadget);
					}else if(widgetDataObj instanceof SimpleDataModel){
						SimpleDataModel dummyModel= (SimpleDataModel) widgetDataObj;
						responseType= dummyModel.getResponseType();
						contentObj = WidgetsViewHelper.getGadgetContentGeneralJson(widgetDataRequest, widgetDataResponse, dummyModel, gadget);
					}else if(widgetDataObj instanceof ZalmeRioDataModel){
						ZalmeRioDataModel dataModel= (ZalmeRioDataModel) widgetDataObj;
						responseType= dataModel.getResponseType();
						contentObj = WidgetsViewHelper.getGadgetContentGeneralJson(widgetDataRequest, widgetDataResponse, dataModel, gadget);
					}else{
						responseType = "empty";
					}
					
					gadgetObject.put("type", responseType);
					
					if(contentObj!= null){
						// The general link is added only when zoom is allowed and the wrapper has
						// a value; "[BASE_DIRECTORY]" is replaced by the baseDirectory parameter,
						// or by "" when it is absent.
						if(widgetDataResponse.getGeneralLinkWrapper() != null && widgetDataRequest.isAllowZoom()){
							GridValueWrapper wrapper = widgetDataResponse.getGeneralLinkWrapper();
							if(wrapper.getValue()!= null){
								String generalLink= GridValueWrapper.getLink(widgetDataResponse.getGeneralLinkWrapper());
								if(generalLink!= null && generalLink.length()>0){
									generalLink= ZalmerioUtil.replaceAll(generalLink, "[BASE_DIRECTORY]", baseDirectory);
									
									JSONObject linkObject= new JSONObject();
									linkObject.put("ref", generalLink);
									linkObject.put("name", wrapper.getValue());
									
									contentObj.put("generalLink", linkObject);
								}
							}
						}
						// A combined gadget also carries its first data object rendered as a table
						// under "table", without its "uiprefs"; a non-table object there throws
						// and falls into the generic error reply.
						if(gadget.isCombinedGadget()) {
							if(widgetDataResponse != null && widgetDataResponse.getDataObjects().size() > 0 && widgetDataResponse.getDataObjects().get(0) != null){
								GridTableModel tableModel = (GridTableModel) widgetDataResponse.getDataObjects().get(0);
								JSONObject combinedGadgetDataObject = WidgetsViewHelper.getGadgetContentTableJson(widgetDataRequest, widgetDataResponse, tableModel, gadget);
								combinedGadgetDataObject.remove("uiprefs");
								contentObj.put("table", combinedGadgetDataObject);
							}
						}
						gadgetObject.put("content", contentObj);
					}
						
					// Only unfiltered results read the stored result's modification time, since
					// filtered data does not come from the shared cached result; File.lastModified
					// gives 0 when the stored result is missing.
					if(widgetDataRequest.getUserDataFilter()== null){
						WidgetsDataManager widgetsDataManager= ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
						WidgetsDataCache widgetsDataCache= widgetsDataManager.getWidgetsDataCache();
						
						WidgetDataHandlerRequest handlerRequest= gadget.getWidgetDataHandlerRequest();
						if(handlerRequest!= null){
							String handlerKey= handlerRequest.getKey();
							if(handlerKey!= null && handlerKey.length()>0){
								String requestDataDirectoryName= widgetsDataCache.getRequestDataDirectory(handlerKey);
								if(requestDataDirectoryName!= null){
									File gadgetDataDirectory = new File(WidgetsDataManager.GADGETS_DATA_PATH, requestDataDirectoryName+"/gadgetResult.ser");
									long time= gadgetDataDirectory.lastModified();
									
									headerObj.put("resultFileTime", time);
								}
							}
						}
					}
				}else if(widgetDataResponse!= null){
					long resultTimestamp= widgetDataResponse.getTimestamp();
					String resultTime= "N/A";
					if(resultTimestamp>0){
						resultTime= DateUtil.sdfMinutes.format(new Date(resultTimestamp));
					}
					
					JSONObject headerObj= (JSONObject) gadgetObject.get("header");
					if(headerObj!= null){
						headerObj.put("info", resultTime);
					}
					
					String responseType= "error";
					int errorType= widgetDataResponse.getErrorType();
					// Error type 1 means the ui inputs were invalid; 2 or 3 mean data is still
					// awaited, which returns at once with no content and skips the post-process
					// scripts.
					if(errorType == 1){
						responseType= "uiInputsError";
					}else if(errorType == 2 || errorType == 3){
						responseType= "uiWaitingForDataError";
						gadgetObject.put("type", responseType);
						gadgetObject.put("uiWaitingForData", responseType);
						return gadgetObject;//no need for any more data here
					}
					
					if(responseType!= null && responseType.equals("uiInputsError")){
						gadgetObject.put("uiInputsShow", true);
					}
					
					
					boolean hasUIInputs= false;
					AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(widgetDataRequest.getAppId());
					if(appDeploy!= null){
						WidgetsView dashboard= appDeploy.getDashboard(widgetDataRequest.getDashboardId());
						if(dashboard!= null){
							WidgetsViewUIInputs uiInputs= dashboard.getUiInputs();
							hasUIInputs= (uiInputs!= null && uiInputs.hasInputs());
						}
					}
					
					List errorMessages = widgetDataResponse.getErrorMessages();
					// A dashboard with inputs but no user filter replaces the error messages with
					// "Enter Search Criteria" and turns the reply into a ui inputs error.
					boolean awaitingInput= hasUIInputs && widgetDataRequest.getUserDataFilter()== null;
					if(awaitingInput){
						errorMessages= new ArrayList();
						errorMessages.add("Enter Search Criteria");
						responseType= "uiInputsError";
					}
					
					//collapse the ui inputs when the gadget is set to collapse valid ui inputs
					if(responseType!= null && !responseType.equals("uiInputsError")){
						Properties properties = gadget.getUserPrefsAsProperties();
						if(properties != null){
							String xplg_collapseValidUIInputs = properties.getProperty("xplg_collapseValidUIInputs");
							if(xplg_collapseValidUIInputs!= null&& xplg_collapseValidUIInputs.equals("true")){
								gadgetObject.put("uiInputsShow", false);
							}
						}						
					}
									
					gadgetObject.put("type", responseType);
					
					JSONObject contentObj= new JSONObject();
					
					contentObj.put("errors", errorMessages);
					
					gadgetObject.put("content", contentObj);
					
				}else{//no data response
					// No response at all gets a generic error asking the user to refresh.
					String responseType= "error";
					gadgetObject.put("type", responseType);
					
					JSONObject contentObj= new JSONObject();
					JSONArray errorsArr= new JSONArray();
					errorsArr.add("Failed to load gadget data, please refresh");
					contentObj.put("errors", errorsArr);
					
					gadgetObject.put("content", contentObj);
				}
			}catch(Throwable e){
				log.error("Failed to load gadget "+gadget.getId(), e);
				
				String responseType= "error";
				gadgetObject.put("type", responseType);
				
				JSONObject contentObj= new JSONObject();
				JSONArray errorsArr= new JSONArray();
				errorsArr.add("Failed to load gadget data, please refresh");
				contentObj.put("errors", errorsArr);
				
				gadgetObject.put("content", contentObj);
			}
		}
		// Post-processing always runs after the branches above; if it fails, the gadget JSON built
		// so far is returned unchanged.
		try{
			gadgetObject = postPorcessResponse(widgetDataRequest, widgetDataResponse, gadget, gadgetObject);
		}catch(Throwable e){
			log.error("Failed to post process gadget response "+gadget.getId(), e);
		}
		return gadgetObject;
	}
	
	/**
	 * Runs the comma-separated scripts named in xplg_postScripts, in order, each receiving the
	 * previous script's output together with the data filter as JSON. For "a, b", "a" runs first
	 * and "b" gets its result; a name with no matching script is logged and skipped.
	 */
	public static JSONObject postPorcessResponse(WidgetDataRequest widgetDataRequest, WidgetDataResponse widgetDataResponse, PortalGadget gadget, JSONObject gadgetObject){
		String postScripts= widgetDataRequest.getParam("xplg_postScripts");
		if(postScripts!= null && postScripts.length()>0){
			String[] scriptNames= postScripts.split(",");
			if(scriptNames!= null && scriptNames.length>0){
				// The user's filter is preferred over the request's own; with neither, scripts get
				// an empty JSON object.
				WidgetDataFilter dataFilter= widgetDataRequest.getUserDataFilter();
				if(dataFilter== null){
					dataFilter= widgetDataRequest.getDataFilter();
				}
				JSONObject dataFilterObj = dataFilter== null ? new JSONObject() : dataFilter.toJsonObject();
				
				
				for(int i= 0; i< scriptNames.length; i++){
					String scriptName= scriptNames[i].trim();
					
					ScriptSearchGadgetPostProcessContext context= null;
					
					// The "gadgetsPostResponse" group is scanned again for every name, and the
					// first script whose name matches ignoring case is used.
					ZalmerioScriptsGroupWrapper groupWrapper = ZalmerioScriptEngine.getInstance().getGroupWrapper("gadgetsPostResponse");
					List<ZalmerioScriptWrapper> list = groupWrapper == null ? null : groupWrapper.getScriptsInfoList();
					if(list != null && !list.isEmpty()){
						for(int j = 0; j < list.size(); j++){
							ZalmerioScriptWrapper wrapper= list.get(j);
							ZalmerioScriptGadgetPostProcessInfo info= ZalmerioScriptGadgetPostProcessInfo.createScriptFormat(wrapper);
							if(info != null && scriptName.equalsIgnoreCase(info.getName())){
								context= new ScriptSearchGadgetPostProcessContext(info);
								break;
							}
						}
					}
					
					if(context!= null){
						try{
							// A failing script is logged and the JSON is left as the previous step
							// produced it, so later scripts still run.
							gadgetObject= context.postProcess(gadgetObject, dataFilterObj);
						}catch(Exception e){
							log.error("Failed to post process response with filter "+dataFilterObj+" and response "+gadgetObject, e);
						}
					}else{
						log.error("missing script with name "+scriptName);
					}
				}
			}
		}
		return gadgetObject;
	}
	
	@Deprecated
	@SuppressWarnings("unchecked")
	public static JSONObject getDashboardUpdatesStatus(HttpServletRequest request, WidgetsView dashboard){
		return getDashboardUpdatesStatus(dashboard);
	}
	
	/**
	 * Returns {"id", "gadgetsTimes"}, mapping each gadget id to its last result time and each
	 * dynamic ui input key to its last modification time; the client compares these to see what
	 * needs reloading.
	 */
	public static JSONObject getDashboardUpdatesStatus(WidgetsView dashboard){
		JSONObject dashboardObject= new JSONObject();
		
		dashboardObject.put("id", dashboard.getId());
		JSONObject gadgetsTimes= new JSONObject();

		PortalGadget gadgets[] = dashboard.getAllGadgets();
		
		if(gadgets!= null){
			// Gadgets sharing a handler key share one lookup through this map, so the same stored
			// result is checked once per call.
			HashMap<String, Long> keysToTimes= new HashMap<String, Long>();
			WidgetsDataManager widgetsDataManager= ZalmeRioWidgetsManager.getIntsance().getWidgetsDataManager();
			for(int i= 0; i< gadgets.length; i++){
				PortalGadget gadget= gadgets[i];
				WidgetsDataCache widgetsDataCache= widgetsDataManager.getWidgetsDataCache();
				updateGadgetLastUpdateTime(gadget, widgetsDataCache, keysToTimes, gadgetsTimes);
			}
		}
		WidgetsViewUIInputs uiInputs= dashboard.getUiInputs();
		if(uiInputs!= null && uiInputs.hasDynamicInputs()){
			List< WidgetsViewUIInput > dynamicUiInputs= uiInputs.getDynamicUiInputs();
			if(dynamicUiInputs!= null){
				for(int i= 0; i< dynamicUiInputs.size(); i++){
					WidgetsViewUIInput dynamicInput= dynamicUiInputs.get(i);
					long lastModified= dynamicInput.getLastModified();
					// Input keys and gadget ids share one JSON object, so an input key equal to a
					// gadget id overwrites that gadget's time.
					gadgetsTimes.put(dynamicInput.getKey(), lastModified);
				}
			}
		}
		
		dashboardObject.put("gadgetsTimes", gadgetsTimes);
		return dashboardObject;
	}
	
	/**
	 * Writes the gadget's last result time under its id, reusing a time already found for the same
	 * handler key. Gadgets with no handler request or empty key are left out, and -1 results are
	 * not memoized, so they are looked up again.
	 */
	public static void updateGadgetLastUpdateTime(PortalGadget gadget, WidgetsDataCache cache, HashMap<String, Long> keysToTimes, JSONObject gadgetsTimes){
		WidgetDataHandlerRequest handlerRequest= gadget.getWidgetDataHandlerRequest();
		if(handlerRequest!= null){
			String handlerKey= handlerRequest.getKey();
			if(handlerKey!= null && handlerKey.length()>0){
				long time= -1;
				if(keysToTimes!= null && keysToTimes.containsKey(handlerKey)){
					time= keysToTimes.get(handlerKey);
				}else{
					time= getGadgetLastUpdateTime(gadget, cache);
					if(time!= -1 && keysToTimes!= null){
						keysToTimes.put(handlerKey, time);
					}
				}
				gadgetsTimes.put(gadget.getId(), time);
			}
		}
	}
	
	/**
	 * Returns -1 when the gadget has no handler request, key or cached directory; otherwise the
	 * stored result's modification time, which File.lastModified reports as 0 when that result no
	 * longer exists.
	 */
	public static long getGadgetLastUpdateTime(PortalGadget gadget, WidgetsDataCache cache){
		long gadgetLastUpdateTime= -1;
		WidgetDataHandlerRequest handlerRequest= gadget.getWidgetDataHandlerRequest();
		if(handlerRequest!= null){
			String handlerKey= handlerRequest.getKey();
			if(handlerKey!= null && handlerKey.length()>0){
				String requestDataDirectoryName= cache.getRequestDataDirectory(handlerKey);
				if(requestDataDirectoryName!= null){
					File gadgetDataDirectory = new File(cache.getGadgetsDataPath(), requestDataDirectoryName+"/gadgetResult.ser");
					gadgetLastUpdateTime= gadgetDataDirectory.lastModified();
				}
			}
		}
		return gadgetLastUpdateTime;
	}
	
	public static String getHomePageDashboardId(HttpServletRequest request){
		UserContext userContext= UserEnvironment.getUserContext(request);
		return getHomePageDashboardId(userContext);
	}
	
	/**
	 * Same as the two-argument overload with writeError true.
	 */
	public static String getHomePageDashboardId(UserContext userContext){
		return getHomePageDashboardId(userContext, true);
	}
	
	/**
	 * Resolves the user's home page as "appId#dashboardId". A stored id whose dashboard no longer
	 * resolves is dropped in favour of the default home page id. A bare id gets its app prefix by
	 * lookup, so "dash5" in app "app2" gives "app2#dash5"; null is returned when nothing resolves.
	 */
	public static String getHomePageDashboardId(UserContext userContext, boolean writeError){
		ZalmeRioWidgetsManager widgetsManager= ZalmeRioWidgetsManager.getIntsance();
		String homePageDashboardId= widgetsManager.loadHomePageDashboardId(userContext);
		if(homePageDashboardId!= null && homePageDashboardId.length()>0){
			WidgetsView dashboard= AppsManager.getInstance().getDashboard(homePageDashboardId, writeError);
			if(dashboard== null){//dashboard removed or not allowed to view
				homePageDashboardId= null;
			}
		}
		if(homePageDashboardId== null || homePageDashboardId.length()==0){
			homePageDashboardId= widgetsManager.getDefaultHomePageDashboardId();
		}
		if (homePageDashboardId!= null && homePageDashboardId.length()>0) {
			int index = homePageDashboardId.indexOf("#");
			String appId;
			String dashboardId;
			if (index >= 0) {
				dashboardId = homePageDashboardId.substring(index + 1);
				appId = homePageDashboardId.substring(0, index);
				// An id already containing "#" is returned as it is, without looking up its app.
				return homePageDashboardId;
			} else {
				appId = AppsManager.getInstance().getAppIdForDashboard(homePageDashboardId);
				if (appId != null && appId.length() > 0) {
					return appId + "#" + homePageDashboardId;
				}
			}
		}
		return null;
	}
	
	/**
	 * Rebuilds a gadget's ui inputs from values saved in view metadata, for dashboards that save
	 * applied inputs. The current user's metadata is used first, then the dashboard owner's. It
	 * returns a clone with those values applied, or null when saving is off or nothing was saved.
	 */
	public static WidgetsViewUIInputs getGadgetCachedUIInputs(UserAppsManager userAppsManager, PortalGadget gadget, WidgetDataRequest widgetDataRequest) {
		//check the dash uiinputs isSaveAppliedInputs
		String dashboardId= null;
		// The dashboard id comes from the gadget's init request and falls back to the data
		// request.
		AppInitRequest initRequest= gadget.getInitRequest();
		if(initRequest!= null){
			dashboardId= initRequest.getDashboardId();
		}
		if(dashboardId == null && widgetDataRequest != null){
			dashboardId = widgetDataRequest.getDashboardId();
		}
		if(dashboardId!= null){
			WidgetsView dashboard= AppsManager.getInstance().getDashboard(dashboardId);
			if(dashboard!= null){
				WidgetsViewInfo info= dashboard.getWidgetsInfo();
				if(info!= null){
					WidgetsViewUIInputs uiInputs= info.getUiInputs();
					if(uiInputs!= null && uiInputs.isSaveAppliedInputs()){
						DashboardViewMetaData dashViewMetaData= userAppsManager.getDashboardViewMetaData(dashboardId, false);
						
						GadgetUIInputsMetaData gadgetUIInputsMetaData= dashViewMetaData!= null ? dashViewMetaData.getGadgetUIInputsMetaData(gadget.getId()) : null;
						if(gadgetUIInputsMetaData== null){
							String owner= dashboard.getOwner();
							if(owner!= null && userAppsManager.getUserContext()!= null && !owner.equals(userAppsManager.getUserContext().getUserName())){
								UserContext ownerUserContext= UserContextManager.getInstance().loadUserContext(owner);
								if(ownerUserContext!= null){
									UserAppsManagerRequest userAppsManagerRequest= new UserAppsManagerRequest();
									userAppsManagerRequest.setUserContext(ownerUserContext);
									UserAppsManager ownerAppsManager= UserAppsManager.createUserAppsManager(userAppsManagerRequest);
									
									dashViewMetaData= ownerAppsManager.getDashboardViewMetaData(dashboardId, false);
									gadgetUIInputsMetaData= dashViewMetaData!= null ? dashViewMetaData.getGadgetUIInputsMetaData(gadget.getId()) : null;
								}
							}
						}
						if(gadgetUIInputsMetaData!= null){
							// The dashboard's inputs are cloned before updating so saved values
							// never leak into the shared dashboard definition.
							uiInputs= (WidgetsViewUIInputs) uiInputs.clone();
							HashMap<String, WidgetsViewUIInput> uiInputsMap = uiInputs.getUiInputs();
							if(uiInputsMap!= null){
								HashMap<String, Object> extData= new HashMap<String, Object>();
								extData.put("dependenciesUiInputs", uiInputs);
								extData.put("init", true);
								
								//go over the sorted inputs and update each from its saved metadata
								List<WidgetsViewUIInput> uiInputsList = new ArrayList<>();
								uiInputsList.addAll(uiInputsMap.values());
								// Inputs are updated in their natural compareTo order rather than
								// HashMap order, so the order of updates is repeatable.
								Collections.sort(uiInputsList);
								
								for(int i = 0; i < uiInputsList.size(); i++){
									WidgetsViewUIInput uiInput = uiInputsList.get(i);
								    if(uiInput != null){
								    	String key = uiInput.getKey();
								    	UIInputMetaData uiInputMetaData = gadgetUIInputsMetaData.getUIInputMetaData(key);
								    	if(uiInputMetaData != null){
								    		JSONObject uiInputMetaDataJsonObject = (JSONObject) uiInputMetaData.getDefaultValue();
								    		if(uiInputMetaDataJsonObject != null){
								    			uiInput.updateFromJsonObject(uiInputMetaDataJsonObject, false, false, true);
								    		}
								    	}
								    }
								}
								return uiInputs;
							}
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a clone of the dashboard rearranged by the user's saved view: an optional layout
	 * structure, and columns listing gadget ids, each gadget getting its saved changes. A failure
	 * is logged and the dashboard is returned in whatever state it reached.
	 */
	public static WidgetsView updateDashboardWithMetaView(WidgetsView dashboard, DashboardViewMetaData dashViewMetaData){
		if(dashViewMetaData== null){
			return dashboard;
		}
		try{
			dashboard= (WidgetsView) dashboard.clone();
			if(dashboard== null){
				throw new NullPointerException("dashboard shouldnt be null");
			}
			PortalGadget sourceGadgets[] = dashboard.getAllGadgets();
			
			// Gadgets are indexed by id so columns can claim them; whatever is left afterwards was
			// not in the saved view.
			HashMap<String, PortalGadget> gadgetsMap= new HashMap<String, PortalGadget>();
			if(sourceGadgets!= null){
				for(int i= 0; i< sourceGadgets.length; i++){
					PortalGadget portalGadget = sourceGadgets[i];
					gadgetsMap.put(portalGadget.getId(), portalGadget);
				}
			}

			PortalStructureWidgetsViewContainer container = null;
			JSONObject dashboardLayoutObject= dashViewMetaData.getLayout();
			if(dashboardLayoutObject!= null){
				container= new PortalStructureWidgetsViewContainer();
				container.setStructure(dashboardLayoutObject);
				
				dashboard.setContainer(container);
			}
			
			DashboardViewColumnMetaData columns[]= dashViewMetaData.getColumns();
			
			PortalWidgetsLayout layouts[] = null;
			if(columns!= null && columns.length>0){
				layouts= new PortalWidgetsLayout[columns.length];
				for(int i= 0; i< layouts.length; i++){
					PortalWidgetsLayout portalWidgetsLayout= new PortalWidgetsLayout();
					DashboardViewColumnMetaData pojo= columns[i];
					DashboardViewGadgetMetaData gadgets[]= pojo.getGadgets();
					ArrayList<PortalGadget> list = new ArrayList<PortalGadget>();
					if(gadgets!= null){
						for(int j= 0; j< gadgets.length; j++){
							DashboardViewGadgetMetaData dashboardViewGadgetMetaData= gadgets[j];
							// Removing from the map places each gadget once: ids saved twice are
							// used only the first time, and ids of gadgets no longer on the
							// dashboard are dropped.
							PortalGadget gadget= gadgetsMap.remove(dashboardViewGadgetMetaData.getId());
							if(gadget!= null){
								gadget.applyChanges(dashboardViewGadgetMetaData);
								list.add(gadget);
							}
						}
					}
					portalWidgetsLayout.setGadgets(list.toArray(new PortalGadget[list.size()]));
					
					portalWidgetsLayout.setUi(pojo.getUi());
					// Column ids follow their position: "column-0", "column-1", and so on.
					portalWidgetsLayout.setId("column-"+i);
					layouts[i]= portalWidgetsLayout;
				}
			}
			
			// With no saved columns, a single empty column receives every gadget through the
			// placement loop below.
			if(layouts== null){
				layouts= new PortalWidgetsLayout[1];
				layouts[0]= new PortalWidgetsLayout();
				
			}
			
			//gadgets missing from the saved view go to the least populated column
			if(gadgetsMap.size()>0){
				// Each leftover gadget goes to the column with the fewest gadgets, with ties going
				// to the lowest index; for counts [3,1,1] the next gadget lands in column 1.
				Iterator<PortalGadget> iter= gadgetsMap.values().iterator();
				while(iter.hasNext()){
					PortalGadget newGadget= iter.next();
					int gadgetsCount= layouts[0].getNumberOfGadgets();
					int index= 0;
					for(int i= 1; i< layouts.length; i++){
						PortalWidgetsLayout portalWidgetsLayout= layouts[i];
						if(layouts[i].getNumberOfGadgets()<gadgetsCount){
							index= i;
							gadgetsCount=layouts[i].getNumberOfGadgets();
						}
					}
					layouts[index].addGadget(newGadget, false);
				}
			}
			
			// Without a saved layout, the current container's structure is kept when it is a
			// portal container, so only the column layouts change.
			if(container== null){
				container= new PortalStructureWidgetsViewContainer();
				if(dashboard.getContainer() instanceof PortalStructureWidgetsViewContainer){
					container.setStructure(((PortalStructureWidgetsViewContainer) dashboard.getContainer()).getStructure());
				}
			}
			container.setLayouts(layouts);
			dashboard.setContainer(container);
		}catch(Exception e){
			log.error("Failed to updateDashboardWithMetaView "+dashboard.getName()+" ("+dashboard.getId()+")",e);
		}
		return dashboard;
	}
	
	/**
	 * Sets timeFrame.state.defaultKey to the dashboard's time frame unless it is "default".
	 * Otherwise it uses the app's, and when that is missing or "default" too, the
	 * "widgets.defaultTimeRange" property, falling back to "last#last24hours". Text is filled in
	 * only when none exists.
	 */
	public static void updateJsonTimeFrameWithParent(AppConfig app, WidgetsView dashboard, JSONObject jsonObject){
		JSONObject obj= (JSONObject) jsonObject.get("timeFrame");
		if(obj!= null){
			JSONObject stateObj= (JSONObject) obj.get("state");
			if(stateObj!= null){
				String parentTimeFrame= dashboard!= null && dashboard.getWidgetsInfo()!= null ?
						dashboard.getWidgetsInfo().getTimeFrame() : null;
				
				if(parentTimeFrame!= null && parentTimeFrame.equals("default")){
					parentTimeFrame= null;
				}
				if(parentTimeFrame== null){
					parentTimeFrame= app== null ? null : app.getTimeFrame();
					if(parentTimeFrame== null || parentTimeFrame.equals("default")){
						parentTimeFrame=  Configuration.getInstance().getPropertiesManager().getProperty("widgets.defaultTimeRange", "last#last24hours");
					}	
				}
				stateObj.put("defaultKey", parentTimeFrame);
				if(stateObj.get("text")== null || ((String)stateObj.get("text")).length()==0){
					stateObj.put("text", AppsManager.getInstance().getTimeTextFromKey(parentTimeFrame));
				}
			}
		}
	}
	
	/**
	 * Result of gadget creation: the gadget plus error maps keyed by user pref name or chart UI
	 * option key; a null or empty map means that kind of pref had no errors.
	 */
	public static class PortalGadgetWrapper{
		protected PortalGadget portalGadget;
		protected HashMap<String, String> userPrefsErrors;
		protected HashMap<String, String> uiPrefsErrors;
		
		
		public boolean hasErrors(){
			return hasUserPrefsErrors() || hasUiPrefsErrors();
		}
		
		public boolean hasUserPrefsErrors(){
			return userPrefsErrors!= null && userPrefsErrors.size()>0;
		}
		
		public boolean hasUiPrefsErrors(){
			return uiPrefsErrors!= null && uiPrefsErrors.size()>0;
		}
		
		/**
		 * Builds [{"name","error"}] from the user pref errors, or null when there are none; order
		 * follows HashMap iteration, not the order of the submitted prefs.
		 */
		public JSONArray getUserPrefsErrorsObj(){
			JSONArray userPrefsErrorsArr= null;
			if(hasUserPrefsErrors()){
				userPrefsErrorsArr= new JSONArray();
				Iterator<Map.Entry<String, String>> it= userPrefsErrors.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, String> entry= it.next();
					String userPrefName= entry.getKey();
					String userPrefError= entry.getValue();
					
					JSONObject userPrefErrorObj= new JSONObject();
					userPrefErrorObj.put("name", userPrefName);
					userPrefErrorObj.put("error", userPrefError);
					userPrefsErrorsArr.add(userPrefErrorObj);
				}
			}
			return userPrefsErrorsArr;
		}
		
		/**
		 * Same as getUserPrefsErrorsObj but keyed by "chartUIOptionKey".
		 */
		public JSONArray getUiPrefsErrorsObj(){
			JSONArray uiPrefsErrorsArr= null;
			if(hasUiPrefsErrors()){
				uiPrefsErrorsArr= new JSONArray();
				Iterator<Map.Entry<String, String>> it= uiPrefsErrors.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, String> entry= it.next();
					String uiOptionKey= entry.getKey();
					String uiPrefError= entry.getValue();
					
					JSONObject uiPrefErrorObj= new JSONObject();
					uiPrefErrorObj.put("chartUIOptionKey", uiOptionKey);
					uiPrefErrorObj.put("error", uiPrefError);
					uiPrefsErrorsArr.add(uiPrefErrorObj);
				}
			}
			return uiPrefsErrorsArr;
		}

		public PortalGadget getPortalGadget() {
			return portalGadget;
		}

		public void setPortalGadget(PortalGadget portalGadget) {
			this.portalGadget = portalGadget;
		}

		public HashMap<String, String> getUserPrefsErrors() {
			return userPrefsErrors;
		}

		public void setUserPrefsErrors(HashMap<String, String> userPrefsErrors) {
			this.userPrefsErrors = userPrefsErrors;
		}

		public HashMap<String, String> getUiPrefsErrors() {
			return uiPrefsErrors;
		}

		public void setUiPrefsErrors(HashMap<String, String> uiPrefsErrors) {
			this.uiPrefsErrors = uiPrefsErrors;
		}
	}
	
	/**
	 * Servlet form that takes the environment and user properties from the request.
	 */
	public static JSONObject getNewAppDeploysToView(HttpServletRequest request){
		UserEnvironment env = UserEnvironment.getUserEnvironment(request);
		UserProperties userProp = UserEnvironment.getUserProp(request);
		return getNewAppDeploysToView(env, userProp);
	}
	
	/**
	 * returns the dashboards of an app that a user can see.
	 * when the app has dashboard groups, each display name is prefixed by its selected group names,
	 * joined by the configured separator
	 */
	public static List<ThinDashboard> getDashboardsAsDisplayValueList(AppDeploy appDeploy, UserAppsManager userAppsManager) {
		// The separator joins group names and dashboard names and defaults to ".".
		String separator = Configuration.getInstance().getPropertiesManager().getProperty("widgets.drillDown.toDashboard.separator", ".");
		List<ThinDashboard> resultsList = new ArrayList<>();
		List<DashboardsGroup> dashboardsGroups = appDeploy.getConfig().getDashboardsGroups();
		ArrayList<WidgetsView> dashboardsList = getVisibleDashboards(appDeploy.getConfig(), userAppsManager);

		// No groups, or only the single group named "DASHBOARDS", gives the visible dashboards
		// with their plain names.
		if(dashboardsGroups== null || dashboardsGroups.isEmpty() || (dashboardsGroups.size() == 1 && "DASHBOARDS".equals(dashboardsGroups.get(0).getName()))){
			return dashboardsList.stream().map(widgetsView -> new ThinDashboard(widgetsView.getId(), widgetsView.getName())).collect(Collectors.toList());
		}
		
		Map<String, String> idToName = new HashMap<>();

		// Only visible dashboards enter this map, so group items the user may not see are left out
		// of the result.
		for(WidgetsView widgetsView: dashboardsList){
			idToName.put(widgetsView.getId(), widgetsView.getName());
		}

		for(DashboardsGroup dashboardsGroup: dashboardsGroups){
			if (dashboardsGroup.isSeleceted()) {
				// A top-level group with one item adds no prefix; with group "Ops" holding "CPU"
				// and "Disk" and separator ".", the names become "Ops.CPU" and "Ops.Disk".
				String prefix = (dashboardsGroup.getItems() != null && dashboardsGroup.getItems().size() == 1) ? "" : dashboardsGroup.getName() + separator;
				appendDashboardGroupToList(dashboardsGroup, prefix, separator, idToName, resultsList);
			}
		}
		return resultsList;
	}
	
	/**
	 * Appends a group's dashboards depth first with the accumulated prefix; a selected subgroup
	 * "Net" under "Ops" yields "Ops.Net.Latency". Unselected subgroups are skipped with all their
	 * contents.
	 */
	private static void appendDashboardGroupToList(DashboardsGroup group, String prefix, String separator, Map<String, String> idToName, List<ThinDashboard> resultsList){
		if (group.getItems() == null) {
			return;
		}
		for (DashboardsGroupItem item : group.getItems()) {
			// A group item with null items is not recursed into; it is treated like a dashboard
			// and looked up by its id.
			if (item instanceof DashboardsGroup && ((DashboardsGroup) item).getItems() != null) {
				DashboardsGroup dashboardsGroup = (DashboardsGroup) item;
				if (dashboardsGroup.isSeleceted()) {
					appendDashboardGroupToList(dashboardsGroup, prefix + dashboardsGroup.getName() + separator, separator, idToName, resultsList);
				}
			} else {
				String id = item.getId();
				String name = idToName.get(id);
				if (name != null) {
					resultsList.add(new ThinDashboard(id, prefix + name));
				}
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static JSONObject getNewAppDeploysToView(UserEnvironment env, UserProperties userProp) {
		UserAppsManager userAppsManager = env.getUserAppsManager();
		long lastDontShowTod = 0;
		boolean isFirstLogIn = true;
		String userName = null;

		if (userProp != null) {
			// Without user properties, the dismiss time is 0 and the first-login flag stays true,
			// and because nothing is persisted, demo apps appear on every call.
			lastDontShowTod = userProp.getPropertyAsLong("home.dontShowNewAppsTimeStamp", 0L);
			isFirstLogIn = userProp.getPropertyAsBoolean("home.isFirstLogIn", true);
			if (env.getUserContext() != null) {
				userName = env.getUserContext().getUserName();
			}
		}

		// The flag is saved before the lists are built, so only this first call shows demo apps,
		// even if building the reply fails afterwards.
		if(isFirstLogIn && userProp != null){
			userProp.setProperty("home.isFirstLogIn", "false");
			userProp.saveProperties();
		}
		
		JSONObject result = new JSONObject();
		AppDeploy deploys[] = userAppsManager.getNewAppDeploysToView(lastDontShowTod, userName);
			if(deploys!= null && deploys.length>0){
			JSONArray jsonArray = new JSONArray();
			for(int i= 0; i< deploys.length; i++){
				AppDeploy appDeploy= deploys[i];
				JSONObject obj = appDeploy.toJsonObject();
				if(obj!= null){
					jsonArray.add(obj);
				}
			}
			result.put("newApps", jsonArray);
		}
		if(isFirstLogIn){
			// demo apps are to be shown only if this is first login
			deploys = userAppsManager.getDemoAppsToView(lastDontShowTod);
			if(deploys!= null && deploys.length>0){
				JSONArray jsonArray = new JSONArray();
				for(int i= 0; i< deploys.length; i++){
					AppDeploy appDeploy= deploys[i];
					JSONObject obj = appDeploy.toJsonObject();
					if(obj!= null){
						jsonArray.add(obj);
					}
				}
				result.put("demoApps", jsonArray);
			}
		}
		
		// Templates are listed whether or not this is the first login, using the same dismiss time
		// as the app lists.
		List<AppTemplate>templates = userAppsManager.getNotDeployedAppsToView(lastDontShowTod);
		if (templates != null && templates.size() > 0) {
			JSONArray jsonArray = new JSONArray();
			Iterator itr = templates.iterator();
			while(itr.hasNext()){
				AppTemplate tempTemplate = (AppTemplate) itr.next();
				jsonArray.add(tempTemplate.toJsonObject());
			}
			result.put("availableTemplates", jsonArray);
		}
		return result;
	}
	
}
