/*
 * Builds a list of name-and-id models, one for each application deployed for the user, in the
 * order the user's apps manager lists them.
 */
package zalmerio.middleware.bl.applications.application;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.site.UserEnvironment;
import zalmerio.middleware.bl.applications.application.pojo.ApplicationModel;

public class ApplicationsHandler {

	
	/**
	 * Returns an empty list, never null, when the user has no apps manager or its deploy list is
	 * null. A null environment throws before either check is reached.
	 */
	public List<Object> getApplications(UserEnvironment userEnvironment){
		
		UserAppsManager userAppsManager = userEnvironment.getUserAppsManager();
		List<Object> result = new ArrayList<Object>();
		if(userAppsManager != null){
			
			List<AppDeploy> appDeploys = userAppsManager.getAppDeploysList();
			if(appDeploys != null){
				for(int i = 0; i < appDeploys.size();i++){ 
					AppDeploy appDeploy = appDeploys.get(i);
					ApplicationModel model = new ApplicationModel();
					model.setName(appDeploy.getName());
					model.setId(appDeploy.getId());
					result.add(model);
				}
				
			}
			
		}
		return result;
	}
}
