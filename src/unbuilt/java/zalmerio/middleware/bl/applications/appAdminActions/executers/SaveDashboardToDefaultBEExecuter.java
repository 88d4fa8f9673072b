/*
 * Stores dashboard view metadata for the caller through updateDashboardsViewMetaData. When the app
 * runtime, its config, the dashboard and the stored metadata are all found, it merges that
 * metadata into the deployed WidgetsView and saves it with updateDashboard. The steps match the
 * layout update, but no dashboard JSON is built or returned.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.DashboardMetadataInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class SaveDashboardToDefaultBEExecuter extends AppFatherBEExecuter<DashboardMetadataInput>
{
	public SaveDashboardToDefaultBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Boolean innerExecute()
	{
		getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		
		UserAppsManagerHelper.updateDashboardsViewMetaData(input, userAppsManager);
		
		String appId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		
		AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);
		if(appRuntime != null)
		{
			AppConfig appConfig = appRuntime.getAppDeploy().getConfig();
			if (appConfig != null)
			{
				WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
				if(dashboard != null)
				{
					DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, false);
					if(dashViewMetaData != null)
					{
						// The merged dashboard replaces the local reference; a null merge result
						// skips updateDashboard and leaves the deployed dashboard as it was.
						dashboard = UserAppsManagerHelper.updateDashboardWithMetaView(dashboard, dashViewMetaData);
						if(dashboard != null)
						{
							userAppsManager.updateDashboard(appId, dashboard);
						}
					}
				}
			}
		}
		
		// True is returned on every path that does not throw, including those where a lookup finds
		// nothing and no dashboard is updated.
		return true;
	}

	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return Arrays.asList(input.getAppDeployId(), input.getDashboardId());
	}

	@Override
	public AuditMessage getAuditMessage()
	{
		return NO_AUDIT;
	}
}
