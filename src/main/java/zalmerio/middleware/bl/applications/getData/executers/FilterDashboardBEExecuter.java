/*
 * Applies or clears a data filter on one deployed dashboard for the current user and reports
 * progress. It builds a filter from the input. A filter yields a new dashboard runtime and an
 * audit entry, while no filter removes the existing runtime. The reply always carries operation,
 * resultState and runtimeKey, and adds dashboard and app deployment progress only while those are
 * known and not COMPLETED.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.deploy.status.AppDeployStatus;
import zalmerio.eye.apps.deploy.status.AppDeployStatusType;
import zalmerio.eye.apps.deploy.status.DashboardDeployStatus;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.runtime.DashboardRuntime;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.data.WidgetDataFilter;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;

public class FilterDashboardBEExecuter extends AppFatherBEExecuter<GetDataGenericInput>
{
	public FilterDashboardBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(new Object[] {
				input.getAppDeployId(),
				input.getDashboardId(),
				input.getDataFilter() });
	}
	
	@Override
	protected JSONObject innerExecute()
	{
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		String appId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		JSONObject resultObject = new JSONObject();
		
		// A null filter here is what selects the remove branch below; it is not treated as an
		// error.
		WidgetDataFilter widgetDataFilter = UserAppsManagerHelper.getWidgetDataFilter(userContext, input, null);
		// These defaults stand when a branch leaves them alone, so a failed runtime creation
		// replies with operation "", resultState "error" and runtimeKey "".
		String operation = "";
		String resultState = "ok";
		String runtimeKey = "";
		String error = "";
		
		if (widgetDataFilter != null)
		{
			DashboardRuntime runtime = userAppsManager.createDashboardRuntime(appId, dashboardId, widgetDataFilter);
			
			if(runtime != null)
			{
				// The audit text falls back to "N/A" when the runtime has no dashboard, and
				// appends the filter only when the runtime has one.
				AuditManager.getInstance().write(
						AuditConstants.BASIC_AUDIT_LEVEL,
						userContext,
						"VIEW",
						"filter dashboard",
						"APPS",
						"filtered the dashboard " + (runtime.getDashboard() == null
								? "N/A"
								: runtime.getDashboard().getName() + " [id:" + runtime.getDashboard().getId() + "]"
										+ (runtime.getDataFilter() == null ? "" : ", filter:" + runtime.getDataFilter().toString())));
				
				operation = "create";
				runtimeKey = runtime.getRuntimeKey();
			}
			else
			{
				resultState = "error";
			}
		}
		else
		{
			// Example: with no filter the reply starts as
			// {"operation":"remove","resultState":"ok","runtimeKey":""}.
			userAppsManager.removeDashboardRuntime(appId, dashboardId);
			operation = "remove";
		}
		
		resultObject.put("operation", operation);
		resultObject.put("resultState", resultState);
		resultObject.put("runtimeKey", runtimeKey);
		
		AppsManager appsManager = AppsManager.getInstance();
		AppDeployStatus appStatus = appsManager.getAppDeployStatus(appId);
		
		if (appStatus != null)
		{
			DashboardDeployStatus dashStatus = appStatus.getDashboard(dashboardId);
			if (dashStatus != null)
			{
				// When no filter was built, the dashboard status is looked up with a null time
				// range.
				String timeRange = null;
				
				if (widgetDataFilter != null)
				{
					timeRange = widgetDataFilter.getTimeRange();
				}

				AppDeployStatusType status = dashStatus.getStatus(timeRange);
				
				if (status != null && status != AppDeployStatusType.COMPLETED)
				{
					JSONObject processStatus = new JSONObject();
					processStatus.put("status", status.toString());
					// Dashboard progress always carries a fixed percent of -1, and only its status
					// type is reported.
					processStatus.put("percent", -1);
					resultObject.put("processStatus", processStatus);
				}
			}
			
			AppDeployStatusType status = appStatus.getFullStatus();
			
			if (status != null && status != AppDeployStatusType.COMPLETED)
			{
				// NOT_INIT reports 0.0 without asking for a percent, and any other unfinished
				// status uses the app's full progress percent.
				double percent = status == AppDeployStatusType.NOT_INIT
						? 0.0D
						: appStatus.getFullProgressPercent();
				
				JSONObject processStatus = new JSONObject();
				processStatus.put("status", status.toString());
				processStatus.put("percent", percent);
				resultObject.put("appProcessStatus", processStatus);
			}
		}
		
		return resultObject;
	}
}
