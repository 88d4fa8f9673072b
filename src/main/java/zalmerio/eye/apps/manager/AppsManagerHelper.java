/*
 * Links deployed apps and their dashboards to scheduling, cluster messaging, search and per-user
 * storage, using only static members. The export-scheduler methods collect each task's schedule
 * operations into one flat list, optionally rebuilding them first, and then replace everything
 * registered under a prefixed id in the scheduling manager. The query helpers stack app and
 * dashboard data sources onto a search query, and the template helpers follow a dashboard's
 * template id back to its app template. Dashboard metadata is stored and loaded with Java
 * serialization under one shared lock, and the deploy data-limit method turns daily log sizes into
 * a cut-off time.
 */
package zalmerio.eye.apps.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.apps.config.AppContainer;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.MenuAction;
import zalmerio.eye.apps.config.MenuActions;
import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.metadata.DashboardsViewMetaData;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataInfoStatistics;
import zalmerio.eye.scheduler.MultiScheduledOperation;
import zalmerio.eye.scheduler.SchedulingMgr;
import zalmerio.eye.scheduler.ZalmeRioScheduleFactory;
import zalmerio.eye.scheduler.XpoScheduledOperation;
import zalmerio.eye.search.SearchQueryParseResponse;
import zalmerio.eye.search.SearchUtil;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.ExportAppJobBuilder;
import zalmerio.eye.site.widgets.view.ExportWidgetsViewJobBuilder;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.XMLUtil;
import zalmerio.eye.util.ZalmerioUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.ClusterConfigurationWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateClusterConfigurationProducerHandler;
import zalmerio.eye.util.datasources.ZalmerioDataSources;
import zalmerio.middleware.bl.applications.marketplace.MarketplaceRequestsHelper;

public class AppsManagerHelper {
	/**
	 * Operation name and property key that publishAppDeploy writes into the cluster configuration
	 * message.
	 */
	public static final String UPDATE_APP_DEPLOY_OP = "updateAppDeploy";
	public static final String UPDATE_DASHBOARD_OP = "updateDashboard";
	public static final String APP_DEPLOY_ID_PROP = "appDeployId";
	public static final String DASHBOARD_ID_PROP = "dashboardId";
     
	private static final String DASHBOARDS_VIEW_META_DATA_FILE_NAME = "dashboardsViewMetaData.ser";
	/**
	 * Shared by the store and load methods, so a read never overlaps a write of the same
	 * serialized metadata file.
	 */
	private static final Object appsMetaDataLock = new Object();
      
	 private static final Logger log = Logger.getLogger(
	            AppsManagerHelper.class); 
	 public static void updateExportWidgetsViewScheduler(WidgetsView widgetsView)
	 {
		 updateExportWidgetsViewScheduler(widgetsView, false); 
	 }
	
	 /**
	  * With buildSchedOp false, the existing operations are collected as they are. With true, each
	  * one is passed through ExportWidgetsViewJobBuilder and written back to its task or
	  * multi-operation before it is collected. A null view does nothing at all, so it does not
	  * clear an earlier registration.
	  */
	 public static void updateExportWidgetsViewScheduler(WidgetsView widgetsView, boolean buildSchedOp)
	 {
		 if(widgetsView == null) return;
		 List scheduledOpsList = new ArrayList();
		WidgetsViewTasks widgetsViewTasks = widgetsView.getWidgetsViewTasks();
		if(widgetsViewTasks != null)
		{
			List<WidgetsViewTask> widgetsViewTasksList = widgetsViewTasks.getWidgetsViewTasksList();
			if(widgetsViewTasksList != null)
			{
				for(int i =0; i < widgetsViewTasksList.size(); i++)
				{
					WidgetsViewTask widgetsViewTask = widgetsViewTasksList.get(i);
					// Tasks without a schedule operation add nothing, so a view whose tasks have
					// none ends up registering an empty list.
					if(widgetsViewTask.getSchedOp() != null)
					{
						XpoScheduledOperation op = widgetsViewTask.getSchedOp();
						
						// A multi-operation is never registered itself; only its inner operations
						// go into the flat list.
						if(op instanceof MultiScheduledOperation)
						{
							MultiScheduledOperation multi = (MultiScheduledOperation)op;
							List schedOps = multi.getSchedOps();
							if(schedOps != null)
							{
								if(buildSchedOp)
								{
	 								 // Records where this multi-operation's rebuilt ops begin in
	 								 // the shared list, so the subList below picks up only this
	 								 // task's entries.
	 								 int start = scheduledOpsList.size();
	 								 for(int j =0; j < schedOps.size(); j++)
									 {
										 op = (XpoScheduledOperation) schedOps.get(j);
										 ExportWidgetsViewJobBuilder jobBuilder = new ExportWidgetsViewJobBuilder(op);
										 // The index is the task's position i in the view, not j,
										 // so every op rebuilt from one multi-operation carries
										 // the same task index.
										 jobBuilder.setIndex(i);
										 jobBuilder.updateFromOp();
										 op = jobBuilder.buildXpoSchedOp(true);
										 scheduledOpsList.add(op);
									 }
									 // The multi-operation receives a copy of only its own
									 // rebuilt ops.
									 multi.setSchedOps(new ArrayList(scheduledOpsList.subList(start, scheduledOpsList.size())));
								}
								else
									scheduledOpsList.addAll(schedOps);
							}
						}
						else
						{
							  if(buildSchedOp)
							  {
								  ExportWidgetsViewJobBuilder jobBuilder = new ExportWidgetsViewJobBuilder(op);
								  // Here updateFromOp runs before setIndex, which is the reverse
								  // of the order used in the multi-operation branch.
								  jobBuilder.updateFromOp();
								  jobBuilder.setIndex(i);
								  op = jobBuilder.buildXpoSchedOp(true);
								  widgetsViewTask.setSchedOp(op); 
							  }
							  scheduledOpsList.add(op);
	 					}
					}
				}
			}
		}
		// Registers the collected list for the whole view in one call, so ops from an earlier call
		// that are missing from this list are dropped from the schedule.
		updateExportWidgetsViewScheduler(widgetsView.getId(), scheduledOpsList);
	 }
	 
	 /**
	  * An empty list clears every schedule registered for the view.
	  */
	 protected static void removeExportWidgetsViewScheduler(String viewId)
	 {
		 updateExportWidgetsViewScheduler(viewId, new ArrayList());
	 }
	   
	 protected static void updateExportWidgetsViewScheduler(String viewId, List scheduledOpsList)
	 {
		 // The "Widget-" prefix keeps view schedules apart from app schedules ("App-" prefix) in
		 // the same scheduling manager, even when the ids are equal.
		 String id = "Widget-" + viewId;
		 SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
 		 mgr.setScheduledOps(id, scheduledOpsList);
	 }
	 
	 public static void updateExportAppDeployScheduler(AppDeploy appDeploy)
	 {
		 updateExportAppDeployScheduler(appDeploy, false); 
	 }		
 
	/**
	 * Mirrors the widget-view version for an app's tasks, using ExportAppJobBuilder and the "App-"
	 * key. Here setIndex is always called before updateFromOp.
	 */
	public static void updateExportAppDeployScheduler(AppDeploy appDeploy, boolean buildSchedOp) {
		if (appDeploy == null)
			return;
		List scheduledOpsList = new ArrayList();
		AppTasks appTasks = appDeploy.getAppTasks();
		if (appTasks != null) {
			List<AppTask> appTasksList = appTasks.getAppTasksList();
			if (appTasksList != null) {
				for (int i = 0; i < appTasksList.size(); i++) {
					AppTask appTask = appTasksList.get(i);
					if (appTask.getSchedOp() != null) {
						XpoScheduledOperation op = appTask.getSchedOp();

						if (op instanceof MultiScheduledOperation) {
							MultiScheduledOperation multi = (MultiScheduledOperation) op;
							List schedOps = multi.getSchedOps();
							if (schedOps != null) {
								if (buildSchedOp) {
									int start = scheduledOpsList.size();
									for (int j = 0; j < schedOps.size(); j++) {
										op = (XpoScheduledOperation) schedOps.get(j);
										ExportAppJobBuilder jobBuilder = new ExportAppJobBuilder(op);
										jobBuilder.setIndex(i);
										jobBuilder.updateFromOp();
										op = jobBuilder.buildXpoSchedOp(true);
										scheduledOpsList.add(op);
									}
									// As with the widget version, the multi-operation receives a
									// copy of only its own rebuilt ops.
									multi.setSchedOps(new ArrayList(scheduledOpsList.subList(start, scheduledOpsList.size())));
								} else
									scheduledOpsList.addAll(schedOps);
							}
						} else {
							if (buildSchedOp) {
								ExportAppJobBuilder jobBuilder = new ExportAppJobBuilder(op);
								jobBuilder.setIndex(i);
								jobBuilder.updateFromOp();
								op = jobBuilder.buildXpoSchedOp(true);
								appTask.setSchedOp(op);
							}
							scheduledOpsList.add(op);
						}
					}

				}
			}
		}
		AppsManagerHelper.updateExportAppScheduler(appDeploy.getId(), scheduledOpsList);
	}
	 
	 protected static void removeExportAppScheduler(String viewId)
	 {
		 updateExportAppScheduler(viewId, new ArrayList());
	 }
	   
	 protected static void updateExportAppScheduler(String appId, List scheduledOpsList)
	 {
		 // For example, app id "42" is registered under "App-42", which removeExportAppScheduler
		 // clears by passing an empty list.
		 String id = "App-" + appId;
		 SchedulingMgr mgr = ZalmeRioScheduleFactory.getSchdulingManager();
 		 mgr.setScheduledOps(id, scheduledOpsList);
	 }
	 
	 
 
	/**
	 * Sends an update for one app deploy through cluster messaging, as an "Apps" configuration
	 * wrapper holding the operation name and the deploy id. If the handler builds no message,
	 * nothing is sent.
	 */
	public static void publishAppDeploy(String appDeployId) {
		ClusterConfigurationWrapper config = new ClusterConfigurationWrapper("Apps");
		config.setProperty("operation", UPDATE_APP_DEPLOY_OP);
		config.setProperty(APP_DEPLOY_ID_PROP, appDeployId);
		UpdateClusterConfigurationProducerHandler handler = new UpdateClusterConfigurationProducerHandler(config);
		ZalmeRioMessage message = handler.getMessageRequest();
		if (message != null)
			ClusterMessagingManager.getInstance().sendMessage(message);
	}
	
	/**
	 * Fills the placeholder properties used by an app export task: app id, app name, the current
	 * time and, if given, the attachment path. appDeploy must be non-null.
	 */
	public static TaskData createTaskData(AppDeploy appDeploy, String attachmentPath)
	{
		TaskData taskData = new TaskData();
		Properties prop = new Properties();
		prop.setProperty("[ZalmeRioAppId]", appDeploy.getId()); 
		prop.setProperty("[APP_NAME]", appDeploy.getName());
		// The time format comes from the "htmlInputDateFormat" property and falls back to
		// "MM/dd/yyyy HH:mm:ss" when that property is not set.
		String dateFormatStr  =Configuration.getInstance().getPropertiesManager().getProperty("htmlInputDateFormat", "MM/dd/yyyy HH:mm:ss");
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatStr);
		prop.setProperty("[EXPORTED_TIME]", dateFormat.format(new Date(System.currentTimeMillis())));
		// A null or empty path leaves [ATTACHMENT_PATH] unset rather than setting it to an empty
		// value.
		if(attachmentPath != null && attachmentPath.length() > 0)
				prop.setProperty("[ATTACHMENT_PATH]", attachmentPath);
		taskData.setTaskDataProperties(prop);
		return taskData;
	}
	
	/**
	 * Returns true only when the dashboard maps to a deployed app whose task set is scheduled and
	 * whose tasks also include this dashboard. Any missing link yields false.
	 */
	public static boolean isDashboardScheduledWithApp(String dashboardId)
	{
		boolean isDashboardScheduledWithApp = false;
		 AppsManager appsManager = AppsManager.getInstance();
		 String appId = appsManager.getAppIdForDashboard(dashboardId);
		 if(appId != null)
		 {
			 AppDeploy appDeploy = appsManager.getAppDeploy(appId);
			 if(appDeploy != null)
			 {
				 AppTasks appTasks= appDeploy.getAppTasks();
				 if(appTasks != null && appTasks.isScheduled())
				 {
					 isDashboardScheduledWithApp = appTasks.isDashboardScheduledWithApp(dashboardId);
				 }
			 }
		 }
		 return isDashboardScheduledWithApp;
	}
	
	/**
	 * The dashboard is offline exactly when its owning app deploy is offline. A dashboard that
	 * belongs to no app is never reported offline.
	 */
	public static boolean isDashboardOfflineByApp(String dashboardId)
	{
		boolean isDashboardOfflineByApp = false;
		 AppsManager appsManager = AppsManager.getInstance();
		 String appId = appsManager.getAppIdForDashboard(dashboardId);
		 if(appId != null)
		 {
			 AppDeploy appDeploy = appsManager.getAppDeploy(appId);
			 if(appDeploy != null)
				 isDashboardOfflineByApp = appDeploy.isOffline();
		 }
		 return isDashboardOfflineByApp;
	}

	public static String updateSearchQueryBySources(String searchQuery, String appId, String dashboardId) {
		return updateSearchQueryBySources(searchQuery, appId, dashboardId, null);
	}

	
	/**
	 * Narrows a search query by data sources in layers: first the app's sources, then the
	 * dashboard's. A dashboard that overrides data sources drops the app layer. A gadget that
	 * overrides drops both layers, so for example app, dashboard and gadget ids with the gadget
	 * overriding return the query unchanged. A null appId, or an app that is not deployed, also
	 * returns the query unchanged.
	 */
	public static String updateSearchQueryBySources(String searchQuery, String appId, String dashboardId,
			String gadgetId) {
		if (appId != null) {
			AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appId);
			if (appDeploy != null) {
				boolean isGadgetOverridesDataSources = false;
				// appDeploy.getConfig() is used without a null check, so a deployed app is
				// expected to always have a configuration.
				ZalmerioDataSources appDataSources = appDeploy.getConfig().getDataSources();
				WidgetsView dashboard = null;
				if (dashboardId != null) {
					dashboard = appDeploy.getDashboard(dashboardId);
					if (dashboard != null) {
						if (dashboard.isOverrideDataSources())
							appDataSources = null;
						if (gadgetId != null) {
							PortalGadget gadget = dashboard.getGadgetById(gadgetId);
							if (gadget != null && gadget.isOverrideDataSources()) {
								isGadgetOverridesDataSources = true;
								appDataSources = null;
							}

						}
					}
				}

				// The app layer is applied first, so the dashboard's updateSearchQuery receives
				// the query already narrowed by the app's sources.
				if (appDataSources != null)
					searchQuery = appDataSources.updateSearchQuery(searchQuery);
				if (dashboard != null) {
					ZalmerioDataSources dashboardDataSources = dashboard.getDataSources();
					if (isGadgetOverridesDataSources)
						dashboardDataSources = null;
					if (dashboardDataSources != null) {
						searchQuery = dashboardDataSources.updateSearchQuery(searchQuery);
					}

				}
			}
		}
		return searchQuery;

	}
	
	/**
	 * Follows the dashboard's template id to its app template and to the template's copy of the
	 * dashboard. It returns true only when that copy names a non-empty gadget template id. The
	 * dashboard and its widgets info must be non-null.
	 */
	public static boolean isUsingGadgetTemplate(WidgetsView dashboard)
	{
		String templateId = dashboard.getWidgetsInfo().getTemplateId();
		if(templateId != null)
		{
			 AppsManager appsManager = AppsManager.getInstance();
			 String appTemplateId = appsManager.getAppTemplateIdForDashboard(templateId);
			 if(appTemplateId != null)
			 {
				 AppTemplate appTemplate = appsManager.getAppTemplate(appTemplateId);
				 if(appTemplate != null)
				 {
					 WidgetsView dashboardTemplate = appTemplate.getDashboard(templateId);
					 if(dashboardTemplate != null)
					 {
						 String gadgetTemplateId =  dashboardTemplate.getWidgetsInfo().getGadgetTemplateId();
						 return (gadgetTemplateId != null && gadgetTemplateId.length() > 0);
					 }
					 
				 }
			 }
		}
		return false;
	}
	
	/**
	 * Builds a fresh gadget from the template gadget named by the dashboard's template. Returns
	 * null when either id is null, when any lookup in the chain finds nothing, or when copying
	 * fails.
	 */
	public static PortalGadget getGadgetFromTemplate(String appId, String dashboardId)
	{
		PortalGadget portalGadget = null;
		if(appId == null || dashboardId == null) return portalGadget;
 		 AppsManager appsManager = AppsManager.getInstance();
		 AppDeploy appDeploy = appsManager.getAppDeploy(appId);
		 if(appDeploy != null)
		 {     
			 WidgetsView dashboard = appDeploy.getDashboard(dashboardId);
			 if(dashboard != null)
			 {
				 String templateId = dashboard.getWidgetsInfo().getTemplateId();
				 if(templateId != null)
				 {
					 String appTemplateId = appsManager.getAppTemplateIdForDashboard(templateId);
					 if(appTemplateId != null)
					 {
						AppTemplate appTemplate = appsManager.getAppTemplate(appTemplateId);
						 if(appTemplate != null)
						 {
							WidgetsView dashboardTemplate = appTemplate.getDashboard(templateId);
							 if(dashboardTemplate != null)
							 {
								 String gadgetTemplateId =  dashboardTemplate.getWidgetsInfo().getGadgetTemplateId();
 								 // Only null is checked here, so an empty gadget template id still
 								 // reaches getGadgetById.
 								 if(gadgetTemplateId != null)
								 {
									 PortalGadget portalGadgetTemplate = dashboardTemplate.getGadgetById(gadgetTemplateId);
									 if(portalGadgetTemplate != null)
									 {
										 try
										 {
											 ///duplicate gadget
											 org.w3c.dom.Document doc = XMLUtil.buildXml();
											 // The copy is made by writing the template gadget's
											 // configuration to an XML element and loading it into
											 // a new PortalGadget. The template object itself is
											 // never changed.
											 Element elem  = portalGadgetTemplate.getConfiguration(doc);
											 portalGadget = new PortalGadget();
											 portalGadget.setConfiguration(elem);
											 // The id is cleared so the copy does not carry the
											 // template gadget's id; any new id has to be set
											 // elsewhere.
											 portalGadget.setId(null);
 										 }catch (Exception e)
										 {
											Log.error("Failed to duplicate gadget " + portalGadgetTemplate.getId(), e); 
											return null;
										 }
									 }
								 }
							 }
						 }
					 }
				 }
			}
		  }
		 return portalGadget;
	}
	
	/**
	 * Looks up the "addQuickDashboard" action in the menu actions of the template the app was
	 * deployed from. Returns null when the app, its template or the template's menu actions cannot
	 * be found.
	 */
	public static MenuAction getQuickDashboardMenuAction(String appId)
	{
		MenuAction ret = null;
		
		if(appId == null) return ret;
 		

		 AppsManager appsManager = AppsManager.getInstance();
		 AppDeploy appDeploy = appsManager.getAppDeploy(appId);
		 if(appDeploy != null)
		 {     
			 String  appTemplateId =  appDeploy.getConfig().getAppTemplateId();
			 if(appTemplateId != null)
			 {
				 AppTemplate appTemplate = appsManager.getAppTemplate(appTemplateId);
				 if(appTemplate != null)
				 {
					 MenuActions menuActions = appTemplate.getConfig().getMenuActions();
					 if(menuActions != null)
					 {
						 ret = menuActions.getMenuAction("addQuickDashboard");
					 }
				 }
			 }
		 }
		  return ret;	
	}
	
	/**
	 * Expands "*" through the app's data sources and parses the result for this user. The app
	 * counts as having log types only when the parse maps at least one source to a query.
	 */
	public static boolean isLogTypesAvailableForApp(UserContext userContext, AppDeploy app) {
		if (app == null || app.getConfig() == null || app.getConfig().getDataSources() == null)
			return false;
		ZalmerioDataSources dataSources = app.getConfig().getDataSources();
		String query = dataSources.updateSearchQuery("*");
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, query);
		if (response != null) {
			HashMap sourcesToQueries = response.getSourcesToQueries();
			if (sourcesToQueries != null && sourcesToQueries.size() > 0)
				return true;

		}
		return false;
	}
 	/**
 	 * Same test as the app version, but it parses the template's full data-sources query directly.
 	 */
 	public static boolean isLogTypesAvailableForTemplate(UserContext userContext, AppTemplate template) {
		if (template == null || template.getFullDataSourcesQuery()== null)  
			return false;
 		String query = template.getFullDataSourcesQuery();
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, query);
		if (response != null) {
			HashMap sourcesToQueries = response.getSourcesToQueries();
			if (sourcesToQueries != null && sourcesToQueries.size() > 0)
				return true;

		}
		return false;
	}
	
	/**
	 * Collects the numbers that follow the last underscore in each source name from the template's
	 * app data-source query. For example, a key "logA_12345" gives 12345.
	 */
	public static List<Long> getTemplateLogTypesCreationTime(UserContext userContext, AppTemplate template) {
 		List<Long> retVal =  new ArrayList<Long>();
 		// The guard checks the full data-sources query, while the query actually parsed below is
 		// getAppDataSourceQuery.
 		if (template == null || template.getFullDataSourcesQuery()== null) 
 			return retVal;

 		String query = template.getAppDataSourceQuery();
		SearchQueryParseResponse response = SearchUtil.getSearchQueryParseResponse(userContext, query);
		if (response != null) {
			HashMap sourcesToQueries = response.getSourcesToQueries();
			// This if statement has no braces, so the whole for loop below is its body and runs
			// only for a non-empty map.
			if (sourcesToQueries != null && sourcesToQueries.size() > 0)
				
			for(Object obj : sourcesToQueries.keySet()){
 				String log = (String)obj;
 				// A key with no underscore gives lastIndexOf of -1, so the whole key is parsed.
 				// Since substring never returns null, the null check below always passes.
 				String timeStr = log.substring(log.lastIndexOf("_") + 1);
 				if(timeStr != null){
 					// Suffixes that are not numbers are skipped silently by the empty catch, so
 					// the list can be shorter than the number of sources.
 					try{
					retVal.add(Long.parseLong(timeStr)); 					
 					}catch(Exception e){
 					}
				}
			}
		}
		 	return retVal;

	}
	
	/**
	 * Overwrites the user's serialized metadata file. If the user's apps folder cannot be
	 * provided, this does nothing and raises no error.
	 */
	public static void storeDashboardsViewMetaData(UserContext userContext,
			DashboardsViewMetaData dashboardsViewMetaData) throws Exception
	{
		File userAppsMetaDataFolder = getUserAppsMetaDataFolder(userContext);
		if(userAppsMetaDataFolder != null)
		{
			 File metaDataFile = new File(userAppsMetaDataFolder, DASHBOARDS_VIEW_META_DATA_FILE_NAME);
			 synchronized(appsMetaDataLock)
			 {
				 FileOutputStream fos = null;
				 ObjectOutputStream out = null;
			      try{
			    	  fos = new FileOutputStream(metaDataFile);
			    	  out = new ObjectOutputStream(fos);
			    	  out.writeObject(dashboardsViewMetaData);
			      }catch(Exception e)
			      {
			    	throw e;  
			      }
			      finally
			      {
			    	  // Closing the object stream also closes the file stream under it. The file
			    	  // stream is closed directly only when the object stream was never created.
			    	  // Close failures are ignored here.
			    	  if(out != null)
					try {
						out.close();
					} catch (IOException e) {
						
					}
			    	  else if(fos != null)
			    		  try
			    		  {
			    			 fos.close(); 
			    		  }catch (IOException e1 ) {
							
						}
			      }
			         
			}
		}
	}
	
	private static synchronized File getUserAppsMetaDataFolder(UserContext userContext)
	{
		String username = "noSecurity";
 		if(userContext != null && userContext.getUserName() != null)	
			username = userContext.getUserName();
 		String userEnvFolderPath = ZalmerioUtil.getUserEnvFolderForUsername(username);
 		File userAppsMetaDataFolder = new File(userEnvFolderPath, "apps");
		if(!userAppsMetaDataFolder.exists())
		{
			// A failed mkdirs is logged and turned into null, which the store and load methods
			// treat as having no folder.
			if(!userAppsMetaDataFolder.mkdirs())
			{
				log.error("Failed to create apps metadata directory for user " + username +", path: " + userEnvFolderPath);
				return null;
			}
		} 
		return userAppsMetaDataFolder;
	}
	
	/**
	 * Returns null when the folder is unavailable or the file has not been written yet. Read, cast
	 * and close errors are passed to the caller.
	 */
	public static DashboardsViewMetaData loadDashboardsViewMetaData(UserContext userContext) throws Exception
	{
		File userAppsMetaDataFolder = getUserAppsMetaDataFolder(userContext);
		if(userAppsMetaDataFolder != null)
		{
			 File metaDataFile = new File(userAppsMetaDataFolder, DASHBOARDS_VIEW_META_DATA_FILE_NAME);
			 // The existence check runs before the lock is taken, so the file is only guarded
			 // while it is being read.
			 if(metaDataFile.exists())
			 {
				 synchronized(appsMetaDataLock)
				 {
					 FileInputStream fis = null;
					 ObjectInputStream in = null;
				      try{
				         fis = new FileInputStream(metaDataFile);
				         in = new ObjectInputStream(fis);
				         return (DashboardsViewMetaData) in.readObject();
				      }catch(Exception e)
				      {
				    	  throw e;
				      }
				      finally
				      {
				    	  if(in != null)
				    		in.close();
				    	 else if(fis != null)
				    		 fis.close();
				      }
				         
				}
			 }
		}
		return null;
	}
	
	/**
	 * Caps how far back a deploy reads data. Daily log sizes are summed from the most recent day
	 * backwards, and the data-limit time is set to where the running total would pass
	 * "apps.deploy.dataLimit". The default of -1 turns the feature off. Any failure is logged and
	 * leaves the request unchanged.
	 */
	public static void updateDeployDataLimit(DeployAppRequest req, AppContainer template)
	{
		long dataLimit =  Configuration.getInstance().getPropertiesManager().getPropertyAsLong("apps.deploy.dataLimit", -1);
 		if(dataLimit == -1) return;
 		String sources = req.getSources();
 		if(sources == null || sources.length() == 0)
 			sources = "*";
 		else
 			sources = "* in " + sources;
		try
		{
			
			ArrayList<Object> logsList = MarketplaceRequestsHelper.getInstance().getLogsListByQuery(req.getUserContext(), sources, true, null, null);
			if(logsList == null || logsList.isEmpty()) return;
			String[] timeFrames = WidgetsDataHelper.getAllPredefinedTimeFrames(template);
			if(timeFrames == null || timeFrames.length == 0) return;
			long minTimeFrames = -1;
			// The default minimum is now minus one day, rounded by getStartTimeByStep with a step
			// of one day. Only time frames reaching further back than this can trigger a limit.
			long defaultMinDate = DateUtil.getStartTimeByStep(System.currentTimeMillis() - DateUtil.DAY, DateUtil.DAY);
			for(String timeFrame : timeFrames)
			{    
				if(DateUtil.isTimeFrameKey(timeFrame))
				{
					DateFilter dateFilter = DateUtil.getDateFilterFromTimeFrameKey(timeFrame, GadgetsHelper.MS_TO_ROUND, true, true);
					if(dateFilter != null)
					{
						dateFilter.updateMinTime();
 						long minDate = dateFilter.getMinDate() == null ? -1 : dateFilter.getMinDate().getTime();
 						// Keeps the earliest minimum date among the template's predefined time
 						// frames that start before the default minimum.
 						if(minDate < defaultMinDate && (minTimeFrames == -1 || minTimeFrames > minDate))
							minTimeFrames = minDate;
					} 
   				}
			} 
			if(minTimeFrames != -1 && minTimeFrames < defaultMinDate )
			{
				// For example, a minimum exactly three days back gives (3 days / DAY) + 1 = 4
				// slots. The integer division drops any partial day before the extra slot is
				// added.
				int numOfDays = (int) ((System.currentTimeMillis() - minTimeFrames) / DateUtil.DAY) + 1;
 				long[] days = new long[numOfDays];
				LogsManager mgr = LogsManager.getInstance();
				for(Object obj : logsList)
				{
					String logId = obj.toString();
					LogInfo info = mgr.getLogInfo(logId);
					if(info != null)
					{
						LogDataInfo dataInfo = info.getLogDataInfo();
						if(dataInfo != null)
						{
							LogDataInfoStatistics stat = dataInfo.getStatistics();
							if(stat != null)
							{
								LogDataInfoStatistics.AbstractSizesList sizes = stat.getDailyList();
								if(sizes != null)
								{
									long[] logDays = sizes.toLongArr();
									// Adds each log's daily sizes into the shared array slot by
									// slot. Values beyond the array length are ignored, as are any
									// logs that have no info or statistics.
									for(int i = 0; i < logDays.length && i < days.length ; i ++)
										days[i] += logDays[i];
								}
							}
						}
					}
 				}
				long data = 0;
				int day = -1;
				// For example, with a limit of 100 and days [40, 50, 30] the running totals are
				// 40, 90 and 120. The total first passes the limit at i = 2, so day becomes 1 and
				// the last day that fits is kept.
				for(int i = 0; i < days.length; i ++)
				{
					data += days[i];
					if(data > dataLimit)
					{
						day = i == 0 ? 0 : i-1;
						break;
					}
					
				}
 				if(day != -1)
				{
					// If the very first day already passes the limit, day is raised to 1 so that
					// at least one day back is still allowed.
					if(day == 0) day = 1;
					// The cut-off treats slot i as i days before now, then rounds it with
					// getStartTimeByStep to a day step.
					long start = System.currentTimeMillis() - (day * DateUtil.DAY);
					start = DateUtil.getStartTimeByStep(start, DateUtil.DAY);
					// A cut-off at or before the earliest time frame would limit nothing, so it is
					// discarded and the request keeps no data-limit time.
					if(start <= minTimeFrames)
						start = -1;
 					if(start > 0)
					{
 		 				req.setDataLimitTime(start);
					}   
				}
			}
		}catch(Exception e)
		{
			// The exception itself is not passed to the logger; only the app name and the source
			// query are recorded.
			log.error("Failed to calculate data for deploy application " + req.getName() + " with sources " + sources);
		}
		
		
	}
	
	 
}
