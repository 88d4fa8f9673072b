/*
 * Moves a dashboard from one deployed app to another. It first adds a duplicate under the target
 * app, then removes the source dashboard from its original app. The response carries the original
 * app's new default dashboard, the serialized new dashboard and the last update time. If no
 * wrapper is built, or the target id is null, no change is made and only the error model is added
 * to the response.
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

public class MoveDashboardBEExecuter extends AppFatherBEExecuter<DashboardActionInput>
{
	public MoveDashboardBEExecuter(HttpServletRequest request)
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
		AppsAdminHelper.WidgetsViewWrapper dashboardWrapper = AppsAdminHelper.duplicateWidgetsView(input, errorModel, userContext);
		if(dashboardWrapper != null)
		{
			String targetAppDeployId = input.getTargetAppDeployId();
			if(targetAppDeployId != null)
			{
				// The copy is made before the removal. If duplicateDashboard throws, the source
				// dashboard is never removed.
				WidgetsView dashboard = userAppsManager.duplicateDashboard(targetAppDeployId, dashboardWrapper, "move", ", target app=" + targetAppDeployId);
				String appDeployId = input.getAppDeployId();
				String sourceId = input.getSourceId();
				// The removed dashboard returned by the manager is not inspected, so a missing
				// source id or app id does not stop the response from being built.
				userAppsManager.removeDashboard(appDeployId, sourceId);
				// The default is read for the original app after the removal, because the moved
				// dashboard may have been its default.
				String newDefId = userAppsManager.getDefaultDashboard(appDeployId);
				if(newDefId != null)
				{
					resultObj.put("newDefualtDashboard", newDefId);
				}
				DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
				dashboardJsonObjectRequest.setUserAppsManager(userAppsManager);
				dashboardJsonObjectRequest.setDashboard(dashboard);
				dashboardJsonObjectRequest.setAdminAction(true);
				dashboardJsonObjectRequest.setActive(false);
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				JSONObject dashboardObj = UserAppsManagerHelper.getDashboardJsonObject(dashboardJsonObjectRequest);
				resultObj.put("newDashboard", dashboardObj);
			}
		}
		// Whatever duplicateWidgetsView recorded in the error model reaches the caller through
		// this call.
		addErrorModelToResponse(resultObj, errorModel);
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// Only the input object itself is listed. The app id and source id used for the removal
		// are not listed here.
		return Arrays.asList(input);
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
