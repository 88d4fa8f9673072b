/*
 * Removes a dashboard from a deployed app. It reports back the app's resulting default dashboard
 * and the manager's last update time. Both ids must be present, and the manager must return the
 * removed dashboard; otherwise the response is an empty JSON object.
 */
package zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.DashboardActionInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class DeleteDashboardBEExecuter extends AppFatherBEExecuter<DashboardActionInput>
{
	public DeleteDashboardBEExecuter(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	protected Object innerExecute() throws Exception
	{
		UserAppsManager userAppsManager = env.getUserAppsManager();
		JSONObject resultObj = new JSONObject();
		String appDeployId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		if(appDeployId != null && dashboardId != null)
		{
			// A null return means nothing was removed, and in that case no keys are written to the
			// result.
			WidgetsView dashboard = userAppsManager.removeDashboard(appDeployId, dashboardId);
			if(dashboard != null)
			{
				// The default is read after the removal because the deleted dashboard may have
				// been the default. When the manager reports none, the key is left out.
				String newDefId = userAppsManager.getDefaultDashboard(appDeployId);
				if(newDefId != null)
				{
					resultObj.put("newDefualtDashboard", newDefId);
				}
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				resultObj.put("appDeployId", appDeployId);
				// The ids are echoed back so the caller can identify what was removed.
				resultObj.put("dashboardId", dashboardId);
			}
		}
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// Both ids are listed here, and innerExecute also checks each one for null before calling
		// the manager.
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId());
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
