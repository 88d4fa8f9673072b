/*
 * Makes a second copy of a dashboard inside the same deployed app for an admin.
 * AppsAdminHelper.duplicateWidgetsView builds the copy, and UserAppsManager.duplicateDashboard
 * adds it under the app, also receiving the source id. The new dashboard is then serialized with
 * the last update time and the caller's refId. If no wrapper is built, or the app id is null, an
 * empty JSON object is returned.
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

public class DuplicateDashboardBEExecuter extends AppFatherBEExecuter<DashboardActionInput>
{
	public DuplicateDashboardBEExecuter(HttpServletRequest request)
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
		// When this returns null, nothing is created and the result stays empty.
		AppsAdminHelper.WidgetsViewWrapper dashboardWrapper = AppsAdminHelper.duplicateWidgetsView(input, errorModel, userContext);
		if(dashboardWrapper != null)
		{
			String appDeployId = input.getAppDeployId();
			if(appDeployId != null)
			{
				// The copy goes into the same app it came from, unlike the copy executer's target
				// app. This is the only duplicateDashboard call here that also passes the source
				// id.
				WidgetsView dashboard = userAppsManager.duplicateDashboard(appDeployId, dashboardWrapper, "duplicate", ", new dashboard name=" + dashboardWrapper.getName(), input.getSourceId());
				DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
				dashboardJsonObjectRequest.setUserAppsManager(userAppsManager);
				dashboardJsonObjectRequest.setDashboard(dashboard);
				dashboardJsonObjectRequest.setAdminAction(true);
				dashboardJsonObjectRequest.setActive(false);
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				String refId = input.getRefId();
				// The caller's refId is echoed back unchanged, or null when absent.
				resultObj.put("refId", refId);
				JSONObject dashboardObj = UserAppsManagerHelper.getDashboardJsonObject(dashboardJsonObjectRequest);
				// Marks the serialized dashboard as a duplicate rather than a new one.
				dashboardObj.put("isDuplicateDashboard", true);
				resultObj.put("newDashboard", dashboardObj);
			}
		}
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// The source id, app id and name are all listed. The null check on the app id inside
		// innerExecute still guards the call.
		return Arrays.asList(input.getSourceId(), input.getAppDeployId(), input.getName());
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
