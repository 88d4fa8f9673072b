/*
 * Answers whether a dashboard with a given name exists in an app deployment and can also return
 * that dashboard's id. The name check goes through AppsAdminHelper. The id lookup reads the
 * deployed app config from AppsManager. Only the name is a mandatory field, and the executer's
 * audit message is NO_AUDIT.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Collections;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.AppsManager;
import zalmerio.eye.apps.util.AppsAdminHelper;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.AppAdminActionsGenericInput;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.output.IsDashboardNameExistsOutput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class IsDashboardNameExistsBEExecuter extends AppFatherBEExecuter<AppAdminActionsGenericInput>
{
	public IsDashboardNameExistsBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Object innerExecute()
	{
		IsDashboardNameExistsOutput output = new IsDashboardNameExistsOutput();
		
		boolean exists = false;
		// When no deploy id is sent, the app id is used in its place, so callers may pass either
		// one.
		String appDeployId = input.getAppDeployId();
		if (appDeployId == null)
		{
			appDeployId = input.getAppId();
		}
		String name = input.getName();
		// A null or whitespace-only name skips the lookup and reports exists=false; for example "
		// " trims to length 0.
		if (name != null && name.trim().length() > 0)
		{
			exists = AppsAdminHelper.isDashboardExists(appDeployId, name);
		}
		
		if (exists)
		{
			String getDashboardIdStr = input.getGetDashboardId();
			// Only the exact string "true" requests the id, so "TRUE" or "yes" leave it unset.
			boolean getDashboardId = (getDashboardIdStr != null && getDashboardIdStr.equals("true"));
			if (getDashboardId)
			{
				AppDeploy appDeploy = AppsManager.getInstance().getAppDeploy(appDeployId);
				boolean dashboardExists = false;
				// If the deployment, its config or a dashboard with that name cannot be found, the
				// output still says exists=true but carries no dashboard id.
				if (appDeploy != null && appDeploy.getConfig() != null)
				{
					WidgetsView dashboard = appDeploy.getConfig().getDashboardByName(name);
					if (dashboard != null)
					{
						output.setDashboardId(dashboard.getId());
					}
				}
			}
		}
		
		output.setExists(exists);
		return output;
	}

	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Collections.singletonList(input.getName());
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
