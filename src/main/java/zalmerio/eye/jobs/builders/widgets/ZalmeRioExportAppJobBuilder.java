/*
 * Builds the queue job that exports an app's dashboards, as either one online job or an offline
 * group job holding one data generation job per gadget. Callers must set appId, may set index and
 * an AppDeploy, then call createZalmeRioQueueJob. That method reads the app task at index, and a
 * non-default time frame there becomes a WidgetDataFilter. An offline app, or any filter, sends
 * control to createOfflineQueueJob. It walks the selected dashboards and their gadgets, turns each
 * gadget's data request into a handler request, and wraps each one in a child job from
 * ZalmeRioWidgetDataJobBuilder that carries the group job's id.
 */
package zalmerio.eye.jobs.builders.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioExportAppJobExecuter;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

/**
 * ZalmeRioQueueJob builder common for zalmerio online and offline 
 */
public class ZalmeRioExportAppJobBuilder extends ZalmeRioJobBuilder
{
	/**
	 * Required: createZalmeRioQueueJob throws IllegalArgumentException when it is null or empty,
	 * and the online job's id and name are built from it.
	 */
	protected String appId = null;
	/**
	 * Picks the app task and is appended to job ids, register ids and export keys, so each index
	 * of one app gets its own ids.
	 */
	protected int index = 0;
	/**
	 * When set, it is used as is and AppsManager is not asked to load the app by id.
	 */
	protected AppDeploy appDeploy = null;

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.jobs.builders.ZalmeRioJobBuilder#createZalmeRioQueueJob()
	 */
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		if(appId == null || appId.length() == 0) {
			throw new IllegalArgumentException("No app id was supplied");
		}
		AppsManager appsManager = AppsManager.getInstance();
		//use the app deploy set on the builder, otherwise load it by id
		AppDeploy tmpAppDeploy = appDeploy != null ? appDeploy : appsManager.getAppDeploy(appId); 
		if(tmpAppDeploy == null) {
			throw new IllegalArgumentException("No app exists for id " + appId);
		}
		WidgetDataFilter dataFilter = null;
		AppTasks appTasks = tmpAppDeploy.getAppTasks();
		if(appTasks != null) {
			AppTask appTask = appTasks.getAppTaskByIndex(index);
			if(appTask != null) {
				String timeFrame = appTask.getTimeFrame();
				// A missing time frame, or one equal to "default", leaves dataFilter null. So does
				// a time frame for which GadgetsHelper returns no DateFilter.
				if(timeFrame != null && !timeFrame.equals("default")) {
					DateFilter dateFilter = GadgetsHelper.getDateFilterFromTimeRange(null, null, timeFrame, -1L);					
					if(dateFilter != null) {
						dataFilter = new WidgetDataFilter();
						dataFilter.setDateFilter(dateFilter);
						dataFilter.setTimeRange(timeFrame);
					}					
				}
			}
		}		
		// The online path is taken only for an app that is not offline and has no filter. For
		// example, an online app whose task has a usable non-default time frame still gets an
		// offline group job.
		if(!tmpAppDeploy.isOffline() && dataFilter == null) {
			return createOnlineQueueJob(tmpAppDeploy);
		} else {
			return createOfflineQueueJob(tmpAppDeploy, dataFilter);
		}		
	}

	
/**
 * Builds an offline group job generating the data of the app's dashboards
 * @param appDeploy the app to export
 * @param dataFilter filter applied to the gadgets, may be null
 * @return the group job
 * @throws Exception
 */	
private ZalmeRioQueueJob createOfflineQueueJob(AppDeploy appDeploy, WidgetDataFilter dataFilter) throws Exception
{	
	ArrayList list = new ArrayList();

	// The health check runs before any job is built, so a failing configuration yields an
	// exception and no job.
	boolean isSystemHealthConfigurationOK = ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isConfigurationOK();
	if(!isSystemHealthConfigurationOK) {
		 throw new SystemHealthStatusException("System Health Error: App Dashboards Generation is not allowed to run"); 
	}
	String name = appDeploy.getName();
	// For app id "a1" and index 2 the group job id is "app_a1_2Group".
	ZalmeRioQueueJobDetails jobDetails = new ZalmeRioQueueJobDetails("app_" + appDeploy.getId() +  "_" + index + "Group", "widget", "Offline App Data Generation Group " + name + " (" + index + ")");
	jobDetails.setShortJobName(name);
	jobDetails.setExtraData("appId", appId);
	jobDetails.setExtraData("index", index);
	if(dataFilter != null) {
		jobDetails.setExtraData("dataFilter", dataFilter, false);
	}	
	jobDetails.setExecuterClass((ZalmeRioExportAppJobExecuter.class).getName());
	ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(jobDetails);
	// The builder's own group id becomes this job's parent group, while the new job's own id, read
	// next, becomes the group id of every child job.
	jobDetails.setGroupJobId(getGroupId());
	String groupId = multiJob.getJobId();
	
	List<WidgetsView> dashboards = appDeploy.getDashboardsList();
	AppTasks appTasks = appDeploy.getAppTasks();
	// With no app task at this index, no dashboard is walked and the group job gets an empty child
	// list.
	AppTask appTask = appTasks != null ? appTasks.getAppTaskByIndex(index) : null;
	//appTask can be null
	if(appTask != null) {
		// A null set exports every dashboard; otherwise only dashboards whose id is in the set are
		// exported.
		HashSet<String> dashboardsToExport = appTask.getDashboards(); 
		if(dashboards != null) {
			// One map serves all dashboards and is keyed by gadget id, so a gadget id found in two
			// dashboards keeps the request from the later one.
			HashMap<String, WidgetDataRequest> extWidgetDataRequests = new HashMap<String, WidgetDataRequest>();				
			for(int j = 0; j < dashboards.size(); j++) {
				WidgetsView view = dashboards.get(j);
				if(dashboardsToExport != null && !dashboardsToExport.contains(view.getId())) {
					continue;
				}	
				List<WidgetDataHandlerRequest> widgetDataHandlerRequests = new ArrayList<WidgetDataHandlerRequest>();
				PortalGadget[] allGadgets = view.getAllGadgets();				
				if(allGadgets != null) {
					for(int i = 0; i < allGadgets.length; i++) {
						PortalGadget gadget = allGadgets[i];										
						WidgetDataRequest widgetDataRequest = gadget.getWidgetDataRequest();						
						if(widgetDataRequest == null) {							
							continue;
						}
						// For gadget "g7" and index 2 the register id is "g7_2".
						String registerId = gadget.getId() + "_" + index; 
						widgetDataRequest.setRegisterId(registerId);
						WidgetDataFilter dashboardFilter = null;
						if(dataFilter != null) {
							// Each gadget gets its own clone, so giving it this dashboard's UI
							// inputs does not change dataFilter for the dashboards that follow.
							// Inputs already present on dataFilter take precedence over the
							// dashboard's.
							dashboardFilter = dataFilter.clone();
							if(dataFilter.getUiInputs() == null) {
								dashboardFilter.setUiInputs(view.getUiInputs());
							}
						}
						widgetDataRequest.setUserDataFilter(dashboardFilter);
						String timeRange = dataFilter != null ? dataFilter.getTimeRange() : null;
						// The time range parameter is added only for a non-empty range other than
						// "default".
						if(timeRange != null && timeRange.length() > 0 && !timeRange.equals("default")) {
							widgetDataRequest.addParam("xplg_timeRange", timeRange);	
						}
						widgetDataRequest.setExportKey("Export_" + appDeploy.getId() + "_" + index);
						extWidgetDataRequests.put(gadget.getId(), widgetDataRequest);
						// Gadgets with no handler, or whose handler builds no request, stay in the
						// map but get no child job.
						WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
						if(widgetDataHandler != null) {
							WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
							if(widgetDataHandlerRequest != null) {
								widgetDataHandlerRequest.setHandlerKey(widgetDataHandler.getClass().getName());
								// Child requests always force data generation and a gadget image,
								// and carry the current time as their request time.
								widgetDataHandlerRequest.setForceDataGeneration(true);
								widgetDataHandlerRequest.setGenerateGadgetImage(true);
								widgetDataHandlerRequest.setRequestTime(System.currentTimeMillis());
								widgetDataHandlerRequests.add(widgetDataHandlerRequest);
							}
						}
					} 
				}
				// This runs after each exported dashboard with the same growing map, so the last
				// call passes the gadgets of every dashboard walked.
				jobDetails.setExtraData("extWidgetDataRequests", extWidgetDataRequests);
				for(int k = 0; k < widgetDataHandlerRequests.size(); k++) {
					WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandlerRequests.get(k);
					// A failure while building one child job is logged and skipped, so the group
					// can hold fewer children than there are handler requests.
					try {								
						ZalmeRioWidgetDataJobBuilder widgetDataJobBuilder = new ZalmeRioWidgetDataJobBuilder();
						widgetDataJobBuilder.setWidgetDataHandlerRequest(widgetDataHandlerRequest);
						widgetDataJobBuilder.setGroupId(groupId);
						widgetDataJobBuilder.setDataGenerationType("scheduled");
						widgetDataJobBuilder.setIndex(index);										
						widgetDataJobBuilder.setUser(getUser());
						widgetDataJobBuilder.setCpuLimit(getCpuLimit());
						//Force High priority job
						boolean highPriority = Configuration.getInstance().getPropertiesManager()
													.getPropertyAsBoolean("apps.gadgets.export.highPriority", false);
						// The property is read again for each child and defaults to false, which
						// keeps the builder's normal priority.
						if(highPriority) {
							widgetDataJobBuilder.setPriority(JobExecutionPolicy.HIGH_PRIORITY);
						}
						ZalmeRioQueueJob widgetDataJob =  widgetDataJobBuilder.createZalmeRioQueueJob();
						if(widgetDataJob != null) {
							list.add(widgetDataJob);
						}
					} catch(Exception ex) {
						log.error("Failed to add widget data generation job for request " + widgetDataHandlerRequest.getKey());
					}
				}
			}
		}
	}
	// The children are attached only after all of them are built; updateJobDefaults is then
	// applied to the group job.
	multiJob.setJobsList(list);
	updateJobDefaults(multiJob);

	return multiJob;
}
	
/**
 * builds an online data generation job
 * @param appDeploy the app to export
 * @return the job
 */
private ZalmeRioQueueJob createOnlineQueueJob(AppDeploy appDeploy)
{	
	String name = appDeploy.getName();		
	// For appId "a1" and index 2 the id is "widget_a1_2". This job has no children and carries
	// only the app id and the index for the executer.
	ZalmeRioQueueJobDetails jobDetails = new ZalmeRioQueueJobDetails("widget_" + appId + "_" + index, "widget", "App " + name + " (" + appId + ", " + index + ")");
	jobDetails.setShortJobName(name);
	jobDetails.setExtraData("appId", appId);
	jobDetails.setExtraData("index", index);
	jobDetails.setExecuterClass((ZalmeRioExportAppJobExecuter.class).getName());
	ZalmeRioQueueJob job = new ZalmeRioQueueJob(jobDetails);
	updateJobDefaults(job);
	return job;
}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the appDeploy
	 */
	public AppDeploy getAppDeploy() {
		return appDeploy;
	}

	/**
	 * @param appDeploy the appDeploy to set
	 */
	public void setAppDeploy(AppDeploy appDeploy) {
		this.appDeploy = appDeploy;
	}

	
}
