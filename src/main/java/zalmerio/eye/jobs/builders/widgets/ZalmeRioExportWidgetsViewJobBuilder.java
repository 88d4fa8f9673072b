/*
 * Builds the queue job that exports one dashboard, as either one online job or an offline group
 * job holding one data generation job per gadget. Callers must set viewId, may set index and a
 * WidgetsView, then call createZalmeRioQueueJob. That method reads the dashboard task at index,
 * whose valued UI inputs and non-default time frame become a WidgetDataFilter. An offline
 * dashboard, or any filter, sends control to createOfflineQueueJob. It prepares each gadget's data
 * request with that filter and wraps each handler request in a child job from
 * ZalmeRioWidgetDataJobBuilder that carries the group job's id.
 */
package zalmerio.eye.jobs.builders.widgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.config.Configuration;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.data.filters.DateFilter;
import zalmerio.eye.jobs.builders.ZalmeRioJobBuilder;
import zalmerio.eye.jobs.core.JobExecutionPolicy;
import zalmerio.eye.jobs.core.ZalmeRioQueueGroupJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobDetails;
import zalmerio.eye.jobs.executers.ZalmeRioExportWidgetsViewJobExecuter;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandler;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.site.widgets.gadgets.GadgetsHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTask;
import zalmerio.eye.site.widgets.view.common.WidgetsViewTasks;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInput;
import zalmerio.eye.site.widgets.view.common.uiinputs.WidgetsViewUIInputs;
import zalmerio.eye.site.widgets.view.portal.PortalGadget;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

/**
 * ZalmeRioQueueJob builder common for zalmerio online and offline 
 */
public class ZalmeRioExportWidgetsViewJobBuilder extends ZalmeRioJobBuilder
{
	/**
	 * Required: createZalmeRioQueueJob throws IllegalArgumentException when it is null or empty,
	 * and the online job's id, the name and the extra data of both paths use it.
	 */
	protected String viewId = null;
	/**
	 * Picks the dashboard task and is appended to job ids, names, register ids and export keys.
	 */
	protected int index = 0;
	/**
	 * When set, it is used as is and AppsManager is not asked to load the dashboard by id.
	 */
	protected WidgetsView view = null;

	
	/* (non-Javadoc)
	 * @see zalmerio.eye.jobs.builders.ZalmeRioJobBuilder#createZalmeRioQueueJob()
	 */
	@Override
	public ZalmeRioQueueJob createZalmeRioQueueJob() throws Exception 
	{
		if(viewId == null || viewId.length() == 0) {
			throw new IllegalArgumentException("No dashboard id was supplied");
		}
		AppsManager appsManager = AppsManager.getInstance();
		//use the view set on the builder, otherwise load it by id
		WidgetsView tmpView = view != null ? view : appsManager.getDashboard(viewId); 
		if(tmpView == null) {
			throw new IllegalArgumentException("No dashboard exists for id " + viewId);
		}
		WidgetDataFilter dataFilter = null;
		WidgetsViewTasks widgetsTasks = tmpView.getWidgetsViewTasks();
		if(widgetsTasks != null) {
			WidgetsViewTask widgetsTask = widgetsTasks.getWidgetsViewTaskByIndex(index);
			if(widgetsTask != null) {
				WidgetsViewUIInputs uiInputs = null;
				JSONArray inputsArr = widgetsTask.getInputsArr();
				String timeFrame = widgetsTask.getTimeFrame();
				// Only inputs that have a value are kept. uiInputs is created with the first such
				// input, so it stays null when no input has a value.
				if(inputsArr != null && inputsArr.size() > 0) {
					for(int i = 0; i < inputsArr.size(); i++) {
						JSONObject inputObj = (JSONObject) inputsArr.get(i);
						WidgetsViewUIInput rtUiInput = new WidgetsViewUIInput();
						rtUiInput.updateFromJsonObject(inputObj, false);
						Object value = rtUiInput.getValue();							
						if(value != null) {
							if(uiInputs == null) {
								uiInputs = new WidgetsViewUIInputs();
							}
							uiInputs.addUIInput(rtUiInput);
						}
					}
				}
				// A filter is made when at least one input has a value or the time frame is set to
				// something other than "default". With no task, no valued input and no such time
				// frame, dataFilter stays null.
				if(uiInputs != null || (timeFrame != null && !timeFrame.equals("default"))) {
					dataFilter = new WidgetDataFilter();
					if(uiInputs != null) {
						dataFilter.setUiInputs(uiInputs);
					}
					// This checks only for null, so when valued inputs made the filter and the
					// time frame is "default", the date lookup is still called with "default". The
					// filter keeps no date filter or time range only if that call returns null.
					if(timeFrame != null) {
						DateFilter dateFilter = GadgetsHelper.getDateFilterFromTimeRange(null, null, timeFrame, -1L);					
						if(dateFilter != null) {
							dataFilter.setDateFilter(dateFilter);
							dataFilter.setTimeRange(timeFrame);
						}
					}
				}
			}
		}		 
		
		// The online path is taken only for a dashboard that is not offline and has no filter. A
		// task with even one valued input therefore gives an offline group job.
		if(!tmpView.isOffline() && dataFilter == null) {
			return createOnlineQueueJob(tmpView);
		} else {
			return createOfflineQueueJob(tmpView, dataFilter);
		}		
	}

	
/**
 * Builds an offline group job generating the data of the dashboard's gadgets
 * @param view the dashboard to export
 * @param dataFilter filter applied to the gadgets, may be null
 * @return the group job
 * @throws Exception
 */	
private ZalmeRioQueueJob createOfflineQueueJob(WidgetsView view, WidgetDataFilter dataFilter) throws Exception
{	
	ArrayList list = new ArrayList();

	// The health check runs before any job is built, so a failing configuration yields an
	// exception and no job.
	boolean isSystemHealthConfigurationOK = ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isConfigurationOK();
	if(!isSystemHealthConfigurationOK) {
		 throw new SystemHealthStatusException("System Health Error: Widgets Generation is not allowed to run"); 
	}
	// The name carries the index: dashboard "Sales" with index 3 gives "Sales_3" and the display
	// name "Offline Widget Data Generation Group Sales_3 (3)".
	String name = view.getName() + "_" + index;
	ZalmeRioQueueJobDetails jobDetails = new ZalmeRioQueueJobDetails("widget_" + view.getId() +  "_" + index + "Group", "widget", "Offline Widget Data Generation Group " + name + " (" + index + ")");
	jobDetails.setShortJobName(name);
	jobDetails.setExtraData("viewId", viewId);
	jobDetails.setExtraData("index", index);
	if(dataFilter != null) {
		jobDetails.setExtraData("dataFilter", dataFilter, false);
	}	
	jobDetails.setExecuterClass((ZalmeRioExportWidgetsViewJobExecuter.class).getName());
	ZalmeRioQueueGroupJob multiJob = new ZalmeRioQueueGroupJob(jobDetails);
	// The builder's group id becomes this job's parent group, while the new job's own id becomes
	// the group id of every child job.
	jobDetails.setGroupJobId(getGroupId());
	String groupId = multiJob.getJobId();
	
	HashMap<String, WidgetDataRequest> extWidgetDataRequests = new HashMap<String, WidgetDataRequest>();				
	List<WidgetDataHandlerRequest> widgetDataHandlerRequests = new ArrayList<WidgetDataHandlerRequest>();
	PortalGadget[] allGadgets = view.getAllGadgets();				
	if(allGadgets != null) {
		for(int i = 0; i < allGadgets.length; i++) {
			PortalGadget gadget = allGadgets[i];										
			WidgetDataRequest widgetDataRequest = gadget.getWidgetDataRequest();						
			if(widgetDataRequest == null) {							
				continue;
			}
			// For gadget "g7" and index 3 the register id is "g7_3".
			String registerId = gadget.getId() + "_" + index; 
			widgetDataRequest.setRegisterId(registerId);
			// Every gadget is given the same filter object, or null when there is none.
			widgetDataRequest.setUserDataFilter(dataFilter);
			String timeRange = dataFilter != null ? dataFilter.getTimeRange() : null;
			// The time range parameter is added only for a non-empty range other than "default".
			if(timeRange != null && timeRange.length() > 0 && !timeRange.equals("default")) {
				widgetDataRequest.addParam("xplg_timeRange", timeRange);	
			}
			widgetDataRequest.setExportKey("Export_" + view.getId() + "_" + index);
			extWidgetDataRequests.put(gadget.getId(), widgetDataRequest);
			// Gadgets with no handler, or whose handler builds no request, stay in the map but get
			// no child job.
			WidgetDataHandler widgetDataHandler = WidgetDataHandler.getWidgetDataHandler(widgetDataRequest);
			if(widgetDataHandler != null) {
				WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandler.createWidgetDataHandlerRequest(widgetDataRequest);
				if(widgetDataHandlerRequest != null) {
					widgetDataHandlerRequest.setHandlerKey(widgetDataHandler.getClass().getName());
					// Child requests always force data generation and a gadget image, and carry
					// the current time as their request time.
					widgetDataHandlerRequest.setForceDataGeneration(true);
					widgetDataHandlerRequest.setGenerateGadgetImage(true);
					widgetDataHandlerRequest.setRequestTime(System.currentTimeMillis());
					widgetDataHandlerRequests.add(widgetDataHandlerRequest);
				}
			}
		} 
	}
	// The map holds every gadget with a data request and is keyed by gadget id, so a repeated id
	// keeps only the last request.
	jobDetails.setExtraData("extWidgetDataRequests", extWidgetDataRequests);
	for(int i = 0; i < widgetDataHandlerRequests.size(); i++) {
		WidgetDataHandlerRequest widgetDataHandlerRequest = widgetDataHandlerRequests.get(i);
		// A failure while building one child job is logged and skipped, so the group can hold
		// fewer children than there are handler requests.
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
			// The property is read again for each child and defaults to false, which keeps the
			// builder's normal priority.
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
	// The children are attached only after all of them are built; updateJobDefaults is then
	// applied to the group job.
	multiJob.setJobsList(list);
	updateJobDefaults(multiJob);

	return multiJob;
}
	
/**
 * builds an online data generation job
 * @param view the dashboard to export
 * @return the job
 */
private ZalmeRioQueueJob createOnlineQueueJob(WidgetsView view)
{	
	String name = view.getName();		
	// For viewId "d1" and index 3 the id is "widget_d1_3". This job has no children and carries
	// only the view id and the index for the executer.
	ZalmeRioQueueJobDetails jobDetails = new ZalmeRioQueueJobDetails("widget_" + viewId + "_" + index, "widget", "Dashboard " + name + " (" + viewId + ", " + index + ")");
	jobDetails.setShortJobName(name);
	jobDetails.setExtraData("viewId", viewId);
	jobDetails.setExtraData("index", index);
	jobDetails.setExecuterClass((ZalmeRioExportWidgetsViewJobExecuter.class).getName());
	ZalmeRioQueueJob job = new ZalmeRioQueueJob(jobDetails);
	updateJobDefaults(job);
	return job;
}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * @return the view
	 */
	public WidgetsView getView() {
		return view;
	}

	/**
	 * @param view the view to set
	 */
	public void setView(WidgetsView view) {
		this.view = view;
	}

}
