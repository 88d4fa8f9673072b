/*
 * Backend executer that copies an existing app deploy into a new one. A helper builds a deploy
 * request from the input, recording problems in a local ErrorModel. When a request comes back, it
 * is marked to create metadata and deployed through the user's apps manager. The response carries
 * the last update time, the echoed refId, and the new deploy as "newApp" flagged isDuplicateApp.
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
import zalmerio.eye.apps.util.AppsAdminHelperRest;
import zalmerio.eye.error.ErrorModel;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.DuplicateAppDeployInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class DuplicateAppDeployBEExecuter extends AppFatherBEExecuter<DuplicateAppDeployInput> {
	
	public DuplicateAppDeployBEExecuter(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	protected Object innerExecute() throws Exception {
		UserContext userContext = getUserContext();
		UserAppsManager userAppsManager = env.getUserAppsManager();
		
		JSONObject resultObj = new JSONObject();
		ErrorModel errorModel = new ErrorModel();
		DeployAppRequest deployRequest = AppsAdminHelperRest.createDuplicateAppRequest(this.input, errorModel, userContext);
		// A null request or a null deploy leaves the result empty; the local ErrorModel is not
		// written into the response, so its errors do not reach the caller.
		if(deployRequest != null) {
			deployRequest.setCreateMetaData(true);
			AppDeploy appDeploy = userAppsManager.deployNewApp(deployRequest);
			if(appDeploy != null) {
				// Unlike create and import, no metadata object is attached to the serialization
				// request here.
				AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
				jsonObjectRequest.setUserAppsManager(userAppsManager);
				jsonObjectRequest.setAppDeploy(appDeploy);
				jsonObjectRequest.setActive(false);
				
				resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
				String refId = this.input.getRefId();
				resultObj.put("refId", refId);
				
				JSONObject appDeployObj = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
				appDeployObj.put("isDuplicateApp", true);
				resultObj.put("newApp", appDeployObj); 
			}
		}
		return resultObj;
	}
	
	@Override
	protected Collection<Object> getMandatoryFields() {
			// Both name and sourceId must be non-null, and non-blank when they are strings.
			return Arrays.asList(new Object[] {
					this.input.getName(),
					this.input.getSourceId()
			});
	}
	
	@Override
	public AuditMessage getAuditMessage() {
		return NO_AUDIT;
	}
	
}
