/*
 * Collects the menu actions declared by the user's app templates into one flat JSON array, but
 * only when the caller's last update time shows its copy is stale. The input is that time. The
 * reply says whether the list was rebuilt and, if so, carries the actions.
 */
package zalmerio.middleware.bl.applications.getData.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppTemplate;
import zalmerio.eye.apps.config.MenuAction;
import zalmerio.eye.apps.config.MenuActions;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.getData.pojo.output.GetAppsActionsListOutput;

public class GetAppsActionListBEExecuter extends AppFatherBEExecuter<Long>
{
	public GetAppsActionListBEExecuter(HttpServletRequest request)
	{
		super(request);
	}
	
	@Override
	protected Collection<Object> getMandatoryFields()
	{
		// No mandatory fields are listed here; a null input is handled in innerExecute as -1.
		return null;
	}
	
	@Override
	protected GetAppsActionsListOutput innerExecute()
	{
		UserAppsManager userAppsManager = env.getUserAppsManager();
		GetAppsActionsListOutput appListObj = new GetAppsActionsListOutput();
		// A null input becomes -1, which always forces a rebuild.
		long lastUpdateTime = input == null ? -1L : input;
		long userAppsManagerLastUpdateTime = userAppsManager.getLastUpdateTime(true);
		
		// check for no updates
		boolean updatedAppsList = false;
		
		// Example: a client time of 100 against a server time of 150 rebuilds the list. A client
		// time of 150 against 150 leaves updatedAppsList false and sets no actions list.
		if (lastUpdateTime < userAppsManagerLastUpdateTime || lastUpdateTime == -1L)
		{
			updatedAppsList = true;
			JSONArray menuActionsArray = new JSONArray();
			List<AppTemplate> appTemplates = userAppsManager.getAppTemplatesList();
			
			if(appTemplates != null)
			{
				for (int i = 0; i < appTemplates.size(); i++)
				{
					AppTemplate appTemplate = appTemplates.get(i);
					// Templates without a config or without menu actions add nothing. Actions keep
					// template order, then their order of declaration within each template.
					MenuActions menuActions = appTemplate.getConfig() != null ? appTemplate.getConfig().getMenuActions() : null;
					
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
				}
			}
			
			appListObj.setAppsActionsList(menuActionsArray);
		}
		
		appListObj.setUpdatedAppsList(updatedAppsList);
		
		return appListObj;
	}
}
