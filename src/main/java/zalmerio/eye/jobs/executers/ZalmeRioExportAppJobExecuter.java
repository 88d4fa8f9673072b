/*
 * Runs one task of a deployed app. It renders the app's dashboards to PDF, CSV and/or Excel files,
 * copies them to export folders where the task asks, then queues the task's follow-up tasks with
 * the joined attachment paths. execute checks the app id and reads the index, filter and external
 * widget requests. doExport checks system health and then resolves the deploy, its config and the
 * task by index. Response 1 comes back only after the tasks are queued. A missing deploy or config
 * gives 2 with a message, a missing task or dashboard list gives a bare 2, and dispose runs in a
 * finally.
 */
package zalmerio.eye.jobs.executers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppTask;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.AppsManagerHelper;
import zalmerio.eye.automation.TasksExecutionManager;
import zalmerio.eye.automation.tasks.TaskData;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.jobs.core.ZalmeRioJobTaskResponse;
import zalmerio.eye.jobs.core.ZalmeRioQueueJobExecuter;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.eye.site.widgets.data.WidgetDataRequest;
import zalmerio.eye.site.widgets.data.WidgetsDataHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.eye.system.health.SystemHealthStatusException;
import zalmerio.eye.system.health.ZalmeRioSystemHealth;

public class ZalmeRioExportAppJobExecuter extends ZalmeRioQueueJobExecuter {
	public static final String APP_ID_ATT = "appId";
	public static final String INDEX_ATT = "index";
	public static final String DATA_FILTER_ATT = "dataFilter";
	public static final String EXT_WIDGET_DATA_REQUESTS_ATT = "extWidgetDataRequests";
	
	protected AppDeploy appDeploy = null;
	
	@Override
	public ZalmeRioJobTaskResponse execute() throws Exception {
		String appId = (String) getDetailsData(APP_ID_ATT);

		if ((appId != null) && (appId.length() != 0)) {
			int index = 0;
			try
			{
				// Unboxing a null throws NullPointerException and a non-Integer throws
				// ClassCastException. Both are swallowed, so the index defaults to 0.
				index = (Integer) getDetailsData(INDEX_ATT);
			} catch (Exception e)
			{
				// index stays 0 when missing or not an integer
			}
			WidgetDataFilter dataFilter = (WidgetDataFilter) getDetailsData(DATA_FILTER_ATT);
			// The cast is unchecked, so entry types are not verified here.
			HashMap<String, WidgetDataRequest> extWidgetDataRequests = (HashMap<String, WidgetDataRequest>) getDetailsData(EXT_WIDGET_DATA_REQUESTS_ATT);
			
			return doExport(appId, index, dataFilter, extWidgetDataRequests);
		}
		return new ZalmeRioJobTaskResponse(2, "No app id was supplied");
	}
	
	
	private ZalmeRioJobTaskResponse doExport(String appId, int index, WidgetDataFilter dataFilter, HashMap<String, WidgetDataRequest> extWidgetDataRequests) throws Exception {
		try {
			// When configuration is not OK, a SystemHealthStatusException is thrown below and
			// caught by the Throwable handler, giving response 2.
			boolean isConfigurationOK = ZalmeRioSystemHealth.getInstance().getSystemHealthStatus().isConfigurationOK(); 
			if (isConfigurationOK) {
				AppsManager appsManager = AppsManager.getInstance();
				
				AppDeploy appDeploy = appsManager.getAppDeploy(appId);
				if (appDeploy == null)
				{
					log.error("Can not run job since app does not exist - " + appId);
					return new ZalmeRioJobTaskResponse(2, "No app found " + appId);
				}
				
				AppConfig appConfig = appDeploy.getConfig();
				
				if (appConfig == null)
				{
					log.error("No configuration found for app " + appDeploy.getName() + " (" + appDeploy.getId() + ")");
					return new ZalmeRioJobTaskResponse(2, "No app configuration found for app " + appDeploy.getName() + " (" + appDeploy.getId() + ")");
				}
				
				this.status.addStatus("Exporting app " + appDeploy.getName() + " with id " + appDeploy.getId());

				AppTasks appTasks = appDeploy.getAppTasks();
				
				// A null task skips everything and falls through to the bare response 2 at the end
				// of the method.
				AppTask appTask = appTasks.getAppTaskByIndex(index);
				if (appTask != null) {
					boolean shouldExportToPDF = false;
					List<WidgetsView> dashboards = appConfig.getDashboardsList();
					HashSet<String> dashboardsToExport = appTask.getDashboards();
					// A format is generated when it is either attached to email or exported, so
					// attach-only formats are still rendered here.
					if (appTask.isAttachPDFToEmail() || appTask.isExportToPDF()) {
						shouldExportToPDF = true;
					}
					boolean shouldExportToCSV = false;
					if (appTask.isAttachCSVToEmail() || appTask.isExportToCSV()) {
						shouldExportToCSV = true;
					}
					
					boolean shouldExportToExcel = false;
					if (appTask.isAttachExcelToEmail() || appTask.isExportToExcel()) {
						shouldExportToExcel = true;
					}
					String attachmentPath = null;
					
					WidgetsView view;
					if (dashboards != null) {
						for (int j = 0; j < dashboards.size(); j++) {
							view = dashboards.get(j);
							// A null dashboard set means every dashboard is processed. Otherwise
							// only dashboards whose id is in the set are processed.
							if (dashboardsToExport != null) {
								if (!dashboardsToExport.contains(view.getId())) {
									continue;
								}
							}
							String attachmentPathPDF = null;
							if (shouldExportToPDF) {
								attachmentPathPDF = WidgetsDataHelper.createWidgetsViewPDFAttachment(view, appTask, dataFilter, extWidgetDataRequests);
							}
							String attachmentPathCSV = null;
							if (shouldExportToCSV) {
								// Unlike the PDF call, the CSV and Excel calls get the task index
								// instead of the task, and do not get dataFilter.
								attachmentPathCSV = WidgetsDataHelper.createWidgetsViewCSVAttachment(null, view, index, null, extWidgetDataRequests, true);
							}
							String attachmentPathExcel = null;
							if (shouldExportToExcel) {
								attachmentPathExcel = WidgetsDataHelper.createWidgetsViewExcelAttachment(null, view, index, null, extWidgetDataRequests, true);
							}
							// The block runs when at least one requested format produced a path,
							// even if another requested format failed.
							if ((shouldExportToPDF && attachmentPathPDF != null) || 
									(shouldExportToCSV && attachmentPathCSV != null) ||
									(shouldExportToExcel && attachmentPathExcel != null))
							{
								// Copying happens only for formats flagged for export. A copy that
								// returns false or throws is logged and the loop carries on.
								if (appTask.isExportToPDF()) {
									try {
										String path = WidgetsDataHelper.getAppDeployExportToPDFPath(appDeploy, appTask);
										boolean copied = WidgetsDataHelper.copyWidgetsViewPDF(attachmentPathPDF, view, appTask, path);
										if (!copied)
										{
											log.error("Failed to export dashboard " + view.getName() + " to PDF");
										}
									} catch (Exception e) {
										log.error("Failed to export dashboard " + view.getName() + " to PDF", e);
									}
								}
								if (appTask.isExportToCSV()) {
									try {
										String path = WidgetsDataHelper.getAppDeployExportToCSVPath(appDeploy, appTask);
										boolean copied = WidgetsDataHelper.copyWidgetsViewCSV(attachmentPathCSV, view, appTask, path);
										if (!copied)
										{
											log.error("Failed to export dashboard " + view.getName() + " to CSV");
										}
									} catch (Exception e) {
										log.error("Failed to export dashboard " + view.getName() + " to CSV", e);
									}
								}
								
								if (appTask.isExportToExcel()) {
									try {
										String path = WidgetsDataHelper.getAppDeployExportToExcelPath(appDeploy, appTask);
										boolean copied = WidgetsDataHelper.copyWidgetsViewExcel(attachmentPathExcel, view, appTask, path);
										if (!copied)
										{
											log.error("Failed to export dashboard " + view.getName() + " to Excel");
										}
									} catch (Exception e) {
										log.error("Failed to export dashboard " + view.getName() + " to Excel", e);
									}
								}
								
								// Paths are joined with "---" in PDF, CSV, Excel order and build
								// up across dashboards. For example, two dashboards with PDF only
								// give "d1.pdf---d2.pdf". A blank-only accumulated value is
								// replaced rather than appended to.
								if (attachmentPathPDF != null) {
									if ((attachmentPath != null) && (attachmentPath.trim().length() > 0)) {
										attachmentPath = attachmentPath + "---";
										attachmentPath = attachmentPath + attachmentPathPDF;
									} else {
										attachmentPath = attachmentPathPDF;
									}
								}
								if (attachmentPathCSV != null) {
									if ((attachmentPath != null) && (attachmentPath.trim().length() > 0)) {
										attachmentPath = attachmentPath + "---";
										attachmentPath = attachmentPath + attachmentPathCSV;
									} else {
										attachmentPath = attachmentPathCSV;
									}
								}
								if (attachmentPathExcel != null) {
									if ((attachmentPath != null) && (attachmentPath.trim().length() > 0)) {
										attachmentPath = attachmentPath + "---";
										attachmentPath = attachmentPath + attachmentPathExcel;
									} else {
										attachmentPath = attachmentPathExcel;
									}
								}
							}
							else
							{
								// When none of the requested formats produced a path, each missing
								// one is logged and this dashboard adds no attachment.
								if (shouldExportToPDF && attachmentPathPDF == null)
								{
									log.error("Cannot export dashboard " + ((view == null) ? "" : view.getName()) + " to PDF when attachment path is NULL");
								}
								if (shouldExportToCSV && attachmentPathCSV == null)
								{
									log.error("Cannot export dashboard " + ((view == null) ? "" : view.getName()) + " to CSV when attachment path is NULL");
								}
								if (shouldExportToExcel && attachmentPathExcel == null)
								{
									log.error("Cannot export dashboard " + ((view == null) ? "" : view.getName()) + " to Excel when attachment path is NULL");
								}
							}
						}					
						// The task data is built once, after all dashboards, from the joined path,
						// which stays null if nothing was produced. It is set on every follow-up
						// task only when it is non-null.
						TaskData data = AppsManagerHelper.createTaskData(appDeploy, attachmentPath);
						
						List tasks = appTask.getTasks();
						XpoTask task;
						// The tasks list must be non-null here, and every element must be an
						// XpoTask or the cast throws into the catch.
						for (int j = 0; j < tasks.size(); j++) {
							task = (XpoTask) tasks.get(j);
							if (data != null) {
								task.setTaskData(data);
							}
							TasksExecutionManager.getInstance().addTaskToExecution(task);
						}
						return new ZalmeRioJobTaskResponse(1);
					}
				}
			} else {
				throw new SystemHealthStatusException("System Health Error: Widgets Generation is not allowed to run");
			}
		} catch (Throwable e) {
			log.error("Failed to execute export app job " + ((appDeploy==null)?"":appDeploy.getName()) +  "(" + appId + ")", e);
			return new ZalmeRioJobTaskResponse(2, "Failed to execute export app job " + ((appDeploy==null)?"":appDeploy.getName()) + "(" + appId + ")");
		} finally {
			dispose();
		}
		// Reached when the task index has no task or the app has no dashboard list.
		return new ZalmeRioJobTaskResponse(2);
	}

	
	@Override
	public void stop() throws Exception {
	}
	
	@Override
	public void dispose() throws Exception {
		appDeploy = null;
	}
	
	/**
	 * Runs doExport directly with a fixed id, index 0 and no filter or external requests, then
	 * exits the JVM. The status is set first because doExport writes progress to it.
	 */
	public static void main(String[] args) {
		String viewId = "Bar_1315291618854";
		
		ZalmeRioExportAppJobExecuter executer = new ZalmeRioExportAppJobExecuter();
		executer.setStatus(new JobStatus());
		
		try {
			executer.doExport(viewId, 0, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		System.exit(0);		
	}
}
