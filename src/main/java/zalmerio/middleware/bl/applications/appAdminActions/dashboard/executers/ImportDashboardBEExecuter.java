/*
 * Imports a dashboard from a file into a deployed app. AppsAdminHelper.importDashboard reads the
 * input into a wrapper, and UserAppsManager.duplicateDashboard adds it under the app with the
 * "import" label. The new dashboard is serialized with its metadata, the last update time and the
 * caller's refId. A failed import is reported through the error model attached to the response.
 */
package zalmerio.middleware.bl.applications.appAdminActions.dashboard.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.DashboardJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardMetaData;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.ImportDashboardInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class ImportDashboardBEExecuter extends AppFatherBEExecuter<ImportDashboardInput>
{
	public ImportDashboardBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Object innerExecute() throws Exception
	{
		UserAppsManager userAppsManager = env.getUserAppsManager();
		ErrorModel errorModel = new ErrorModel();
		JSONObject resultObj = new JSONObject();
		// A null wrapper is treated as a failed import and produces the error added in the else
		// branch.
		AppsAdminHelper.WidgetsViewWrapper dashboardWrapper = AppsAdminHelper.importDashboard(input, errorModel);
		if(dashboardWrapper != null)
		{
			String appDeployId = input.getAppDeployId();
			if(appDeployId != null)
			{
				// An empty detail string is passed, unlike the copy and move executers, which
				// describe the target.
				WidgetsView dashboard = userAppsManager.duplicateDashboard(appDeployId, dashboardWrapper, "import", "");
				// The metadata is fetched for the id of the dashboard just added, not for the
				// file's original dashboard.
				DashboardMetaData dashboardMetaData = userAppsManager.getDashboardMetaData(dashboard.getId(), true);
				DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
				dashboardJsonObjectRequest.setUserAppsManager(userAppsManager);
				dashboardJsonObjectRequest.setDashboard(dashboard);
				dashboardJsonObjectRequest.setDashboardMetaData(dashboardMetaData);
				dashboardJsonObjectRequest.setAdminAction(true);
				dashboardJsonObjectRequest.setActive(false);
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				String refId = input.getRefId();
				// The caller's refId is echoed back unchanged, or null when absent.
				resultObj.put("refId", refId);
				JSONObject dashboardObj = UserAppsManagerHelper.getDashboardJsonObject(dashboardJsonObjectRequest);
				dashboardObj.put("isNewDashboard", true);
				resultObj.put("newDashboard", dashboardObj);
			}
		}
		else
		{
			errorModel.addError("Failed to import dashboard");
		}
		// The error model is attached whether or not the import succeeded.
		addErrorModelToResponse(resultObj, errorModel);
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// The name, file path and target app id are all listed for the import.
		return Arrays.asList(input.getName(), input.getFilePath(), input.getAppDeployId());
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
