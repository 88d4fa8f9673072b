/*
 * Creates a new dashboard inside a deployed app for an admin and returns it as JSON. The parent
 * app id is checked first. AppsAdminHelper.createWidgetsView then builds the dashboard, and
 * UserAppsManager registers it unless a template id was supplied. Finally the dashboard and its
 * metadata are serialized, along with the manager's last update time and the caller's refId.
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
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input.DashboardActionInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class CreateDashboardBEExecuter extends AppFatherBEExecuter<DashboardActionInput>
{
	public CreateDashboardBEExecuter(HttpServletRequest request)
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
		// The parent app id and its error text go to the base-class isExists check before any
		// dashboard is built.
		isExists(input.getAppDeployId(), "Parent app was not specified");
		WidgetsView dashboard = AppsAdminHelper.createWidgetsView(input, errorModel, userContext);
		if(dashboard != null)
		{
			String appDeployId = input.getAppDeployId();
			String appTemplateId = input.getAppTemplateId();
			if(appDeployId != null)
			{
				// The dashboard is registered under the app here only when the template id is null
				// or empty. With a template id such as "t1", this call is skipped and the code
				// goes straight to fetching metadata for the built dashboard.
				if(appTemplateId == null || appTemplateId.length() == 0)
				{
					userAppsManager.addNewDashboard(appDeployId, dashboard, true);
				}
				
				// Metadata is fetched by the new dashboard's id and attached to the serialization
				// request. The copy, duplicate and move executers attach none.
				DashboardMetaData dashboardMetaData = userAppsManager.getDashboardMetaData(dashboard.getId(), true);
				DashboardJsonObjectRequest dashboardJsonObjectRequest = new DashboardJsonObjectRequest();
				dashboardJsonObjectRequest.setUserAppsManager(userAppsManager);
				dashboardJsonObjectRequest.setDashboard(dashboard);
				dashboardJsonObjectRequest.setDashboardMetaData(dashboardMetaData);
				dashboardJsonObjectRequest.setAdminAction(true);
				dashboardJsonObjectRequest.setActive(false);
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				String refId = input.getRefId();
				// The request's refId is echoed back unchanged, or null if it was absent, so the
				// caller can pair this response with its request.
				resultObj.put("refId", refId);
				JSONObject dashboardObj = UserAppsManagerHelper.getDashboardJsonObject(dashboardJsonObjectRequest);
				// Flags the serialized dashboard as one created by this call.
				dashboardObj.put("isNewDashboard", true);
				resultObj.put("newDashboard", dashboardObj);
			}
			else
			{
				errorModel.addError("Parent app was not specified");
			}
		}
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// Only the name is listed. The parent app id is checked separately by isExists in
		// innerExecute.
		return Arrays.asList(input.getName());
	}
	
	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
