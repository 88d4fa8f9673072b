/*
 * Backend executer that applies changes to an existing app deploy. A helper builds an updated
 * deploy from the input and records problems in an ErrorModel. On errors, the messages are joined
 * with commas and passed to setError; otherwise the updated config and tasks are saved through the
 * user's apps manager. The saved deploy, with metadata and dashboards, is returned inactive under
 * "newApp"; no last update time or refId is included.
 */
package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.config.AppTasks;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.eye.apps.util.AppsAdminHelperRest;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.UpdateAppDeployInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class UpdateAppDeployBEExecuter extends AppFatherBEExecuter<UpdateAppDeployInput> {
	
	public UpdateAppDeployBEExecuter(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	protected Object innerExecute() throws Exception {
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		
		JSONObject resultObj = new JSONObject();
		
		ErrorModel errorModel = new ErrorModel();
		
		AppDeploy updatedApp = AppsAdminHelperRest.updateApp(this.input, errorModel, userAppsManager, userContext);
		
		// With errors, resultObj is returned empty and updatedApp is not used.
		if (errorModel.getErrorCount() > 0) {
			if (errorModel.getErrorCount() > 0) {
				// Example: errors "a" and "b" give setError("a,b").
				setError(String.join(",", errorModel.getErrors()));
			}
		} else {
			// Only the config and tasks of the helper's result are passed on; the deploy returned
			// by updateAppDeploy is what gets serialized, and a null return leaves the result
			// empty.
			AppConfig appConfig = updatedApp.getConfig();
			AppTasks appTasks = updatedApp.getAppTasks();
			AppDeploy appDeploy = userAppsManager.updateAppDeploy(appConfig, appTasks);
			if(appDeploy != null) {
				AppDeployMetaData appDeployMetaData = userAppsManager.getAppDeployMetaData(appDeploy.getId(), true);
				AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
				jsonObjectRequest.setUserAppsManager(userAppsManager);
				jsonObjectRequest.setAppDeploy(appDeploy);
				jsonObjectRequest.setAppDeployMetaData(appDeployMetaData);
				jsonObjectRequest.setActive(false);
				// Of these executers, only the update asks for dashboards in the serialized
				// deploy.
				jsonObjectRequest.setIncludeDashboards(true);
				
				JSONObject appDeployObj = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
				resultObj.put("newApp", appDeployObj); 
			}
		}
		
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields() {
		// Only the name is required, even though the update targets an existing deploy.
		return Arrays.asList(new Object[] {
				this.input.getName()
		});
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}
	
}
