/*
 * Builds JSON summaries of the apps the user has deployed, skipping any whose id contains
 * "homePageApp". The list is returned only when the caller's last update time is stale. The
 * server's last update time is always set on the output, and updatedAppsList tells whether the
 * list was rebuilt.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.MenuAction;
import zalmerio.eye.apps.config.MenuActions;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.output.GetAppsListOutput;

public class GetAppsListBEExecuter extends AppFatherBEExecuter<Long>
{
	public GetAppsListBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		return null;
	}
	
	@Override
	protected GetAppsListOutput innerExecute()
	{
		UserAppsManager userAppsManager = env.getUserAppsManager();
		GetAppsListOutput appListObj = new GetAppsListOutput();
		// A null input becomes -1, which always forces a rebuild, as does a client time older than
		// the server's.
		long lastUpdateTime = input == null ? -1L : input;
		long userAppsManagerLastUpdateTime = userAppsManager.getLastUpdateTime(true);
		appListObj.setLastUpdateTime(userAppsManagerLastUpdateTime);
		
		// check for no updates
		boolean updatedAppsList = false;
		
		if (lastUpdateTime < userAppsManagerLastUpdateTime || lastUpdateTime == -1L)
		{
			updatedAppsList = true;
			List<AppDeploy> appDeploys = userAppsManager.getAppDeploysList();
			
			// When the manager returns no list, updatedAppsList is still true but no apps list is
			// set.
			if(appDeploys != null)
			{
				JSONArray array = new JSONArray();
				JSONArray menuActionsArray = new JSONArray();
				
				for (int i = 0; i < appDeploys.size(); i++)
				{
					AppDeploy appDeploy = appDeploys.get(i);
					
					// The match is by substring, so any id containing "homePageApp" is left out.
					if(!appDeploy.getId().contains("homePageApp"))
					{
						// Metadata is fetched for each app and passed into that app's JSON
						// summary.
						AppDeployMetaData appDeployMetaData = userAppsManager.getAppDeployMetaData(appDeploy.getId(), true);
						
						MenuActions menuActions = appDeploy.getConfig().getMenuActions();
						
						if (menuActions != null)
						{
							ArrayList<MenuAction> actions = menuActions.getActions();
							
							if(actions != null)
							{
								for (int j = 0; j < actions.size(); j++)
								{
									MenuAction menuAction = actions.get(j);
									JSONObject menuActionJsonObj = menuAction.toJsonObject();
									menuActionsArray.add(menuActionJsonObj);
								}
							}
						}
						
						AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
						jsonObjectRequest.setUserAppsManager(userAppsManager);
						jsonObjectRequest.setAppDeploy(appDeploy);
						jsonObjectRequest.setAppDeployMetaData(appDeployMetaData);
						// Summaries are kept light: inactive, not renameable, without dashboards
						// and without the full info.
						jsonObjectRequest.setActive(false);
						jsonObjectRequest.setAllowRename(false);
						jsonObjectRequest.setIncludeDashboards(false);
						jsonObjectRequest.setAllInfo(false);
						
						JSONObject obj = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
						// The time frame is updated with null for both parent arguments before the
						// summary is added, so summaries follow the manager's list order.
						UserAppsManagerHelper.updateJsonTimeFrameWithParent(null, null, obj);
						array.add(obj);
					}
				}
				
				appListObj.setAppsList(array);
			}
		}
		
		appListObj.setUpdatedAppsList(updatedAppsList);
		
		return appListObj;
	}
}
