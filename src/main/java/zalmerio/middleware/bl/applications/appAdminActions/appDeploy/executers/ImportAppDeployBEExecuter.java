/*
 * Backend executer that deploys an app from a file path and name given in the input. A helper
 * turns the input into a deploy request, and the user's apps manager deploys it. The new deploy,
 * with its metadata, is serialized as inactive under "newApp" with isNewApp, alongside the last
 * update time. Any failure adds "Failed to import app" to a local ErrorModel, which is written
 * into the response as status and errorMessages.
 */
package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.deploy.DeployAppRequest;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.eye.apps.util.AppsAdminHelperRest;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.ImportAppDeployInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class ImportAppDeployBEExecuter extends AppFatherBEExecuter<ImportAppDeployInput> {
	
	public ImportAppDeployBEExecuter(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	protected Object innerExecute() throws Exception {
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		
		JSONObject resultObj = new JSONObject();
		ErrorModel errorModel = new ErrorModel();
		// errorModel is passed in, so any errors the helper records also end up in the response.
		DeployAppRequest deployRequest = AppsAdminHelperRest.createImportAppRequest(this.input, errorModel, userContext);
		if(deployRequest != null) {
			AppDeploy appDeploy = userAppsManager.deployNewApp(deployRequest);
			if(appDeploy != null) {
				AppDeployMetaData appDeployMetaData = userAppsManager.getAppDeployMetaData(appDeploy.getId(), true);
				AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
				jsonObjectRequest.setUserAppsManager(userAppsManager);
				jsonObjectRequest.setAppDeploy(appDeploy);
				jsonObjectRequest.setAppDeployMetaData(appDeployMetaData);
				jsonObjectRequest.setActive(false);
				
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				
				JSONObject appDeployObj = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
				appDeployObj.put("isNewApp", true);
				resultObj.put("newApp", appDeployObj); 
			} else {
				// A null request and a null deploy add the same message, so the response does not
				// show which step failed.
				errorModel.addError("Failed to import app");
			}
		} else {
			errorModel.addError("Failed to import app");
		}
		
		// Example: when the deploy fails, the result is {status: "error", errorMessages:
		// [{message: "Failed to import app"}]} with no newApp.
		addErrorModelToResponse(resultObj, errorModel);
		
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields() {
		return Arrays.asList(new Object[] {
				this.input.getFilePath(),
				this.input.getName()
		});
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}
	
}
