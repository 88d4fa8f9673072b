/*
 * Stores new layout metadata for a dashboard, applies it to the deployed dashboard in the caller's
 * app runtime, and returns the refreshed dashboard JSON. The metadata is written first. It is then
 * read back through getDashboardViewMetaData, merged into the WidgetsView and pushed with
 * updateDashboard. The JSON is built last, by reusing GetDashboardDetailsBEExecuter on the same
 * request. When any lookup finds nothing, the method returns null, but the metadata write has
 * already run.
 */
package zalmerio.middleware.bl.applications.appAdminActions.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.DashboardViewMetaData;
import zalmerio.eye.apps.runtime.AppRuntime;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.widgets.view.WidgetsView;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.pojo.input.UpdateDashboardLayoutInput;
import zalmerio.middleware.bl.applications.getData.executers.GetDashboardDetailsBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.input.GetDataGenericInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

public class UpdateDashboardLayoutBEExecuter extends AppFatherBEExecuter<UpdateDashboardLayoutInput>
{

	public UpdateDashboardLayoutBEExecuter(HttpServletRequest request)
	{
		super(request);
	}

	@Override
	protected JSONObject innerExecute() throws MiddlewareException, ParseException
	{
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();

		UserAppsManagerHelper.updateDashboardsLayoutViewMetaData(input, userAppsManager);

		String appId = input.getAppDeployId();
		String dashboardId = input.getDashboardId();
		AppRuntime appRuntime = userAppsManager.getAppRuntime(appId);

		if (appRuntime != null)
		{
			AppConfig appConfig = appRuntime.getAppDeploy().getConfig();

			if (appConfig != null)
			{
				WidgetsView dashboard = appConfig.getDashboardById(dashboardId);
				if (dashboard != null)
				{	
					DashboardViewMetaData dashViewMetaData = userAppsManager.getDashboardViewMetaData(dashboardId, false);

					if (dashViewMetaData != null)
					{
						dashboard = UserAppsManagerHelper.updateDashboardWithMetaView(dashboard, dashViewMetaData);
						if (dashboard != null)
						{
							userAppsManager.updateDashboard(appId, dashboard);
							
							// The nested executer is built on the same request and given an input
							// carrying the same dashboard and deploy ids before its methods are
							// called directly.
							GetDataGenericInput getDataGenericInput = new GetDataGenericInput();
							getDataGenericInput.setDashboardId(dashboardId);
							getDataGenericInput.setAppDeployId(appId);
							
							GetDashboardDetailsBEExecuter beExecuter = new GetDashboardDetailsBEExecuter(request);
							beExecuter.setInput(getDataGenericInput);
							
							JSONObject dashboardObj = null;
							
							// The merged WidgetsView and the current appConfig are passed in, so
							// the JSON is built from the updated layout. The two true flags are
							// forwarded as they are.
							dashboardObj = beExecuter.getInitialDataWithoutGadgetId(appId, dashboardId, userContext, userAppsManager, true, true, appConfig, dashboard);			
							if (dashboardObj != null)
							{								
								// Extra parameters are added only when the JSON was built; a null
								// dashboardObj is returned as null.
								beExecuter.addAdditionalParamsToDashboard(appId, dashboardId, null, userAppsManager, false, appConfig, dashboardObj);
							}
							
							return dashboardObj;
						}
					}
				}
			}
		}
		// Reached when the runtime, its config, the dashboard, its stored metadata or the merged
		// dashboard is null.
		return null;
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
