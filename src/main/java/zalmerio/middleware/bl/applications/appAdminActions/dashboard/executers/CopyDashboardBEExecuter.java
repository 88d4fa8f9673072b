/*
 * Copies an existing dashboard into a different deployed app for an admin. innerExecute builds a
 * duplicate of the source with AppsAdminHelper.duplicateWidgetsView and registers it under the
 * target app through UserAppsManager.duplicateDashboard. It then serializes the new dashboard
 * together with the manager's last update time. If no wrapper is built, or the target app id is
 * null, an empty JSON object is returned.
 */
package zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.DashboardJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.DashboardActionInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class CopyDashboardBEExecuter extends AppFatherBEExecuter<DashboardActionInput>
{
	public CopyDashboardBEExecuter(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	protected Object innerExecute() throws Exception
	{
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		ErrorModel errorModel = new ErrorModel();
		JSONObject resultObj = new JSONObject();
		// A null wrapper skips all further work, so the response stays an empty object.
		AppsAdminHelper.WidgetsViewWrapper dashboardWrapper = AppsAdminHelper.duplicateWidgetsView(input, errorModel, userContext);
		if(dashboardWrapper != null)
		{
			String targetAppDeployId = input.getTargetAppDeployId();
			if(targetAppDeployId != null)
			{
				// The copy goes under the target app, not the source app. The "copy" label and its
				// detail text, for example ", target app=A2, new dashboard name=Sales", travel
				// with the wrapper.
				WidgetsView dashboard = userAppsManager.duplicateDashboard(targetAppDeployId, dashboardWrapper, "copy", ", target app=" + targetAppDeployId + ", new dashboard name=" + dashboardWrapper.getName());
				DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
				dashboardJsonObjectRequest.setUserAppsManager(userAppsManager);
				dashboardJsonObjectRequest.setDashboard(dashboard);
				dashboardJsonObjectRequest.setAdminAction(true);
				dashboardJsonObjectRequest.setActive(false);
				// This is read after duplicateDashboard, so the timestamp reflects the state once
				// the copy has been added.
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				JSONObject dashboardObj = UserAppsManagerHelper.getDashboardJsonObject(dashboardJsonObjectRequest);
				resultObj.put("newDashboard", dashboardObj);
			}
		}
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// Only the input object itself is listed. The target app id is not returned here and is
		// guarded instead by the null check in innerExecute.
		return Arrays.asList(input);
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		// No audit record is produced for this action.
		return NO_AUDIT;
	}
}
