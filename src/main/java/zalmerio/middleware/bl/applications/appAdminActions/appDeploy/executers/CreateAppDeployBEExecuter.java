/*
 * Backend executer that creates a new app deploy for the current user from just a name. It builds
 * an app config from the input name and asks the user's apps manager to add it as a deploy. It
 * then fetches the deploy's metadata and returns the manager's last update time, the echoed refId,
 * and the deploy serialized as "newApp" flagged with isNewApp. If the manager returns no deploy,
 * the result is an empty JSON object with no error fields.
 */
package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.config.AppConfig;
import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.deploy.AppDeployJsonObjectRequest;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.eye.apps.manager.UserAppsManagerHelper;
import zalmerio.eye.apps.metadata.AppDeployMetaData;
import zalmerio.eye.apps.util.AppsAdminHelperRest;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input.CreateAppDeployInput;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class CreateAppDeployBEExecuter extends AppFatherBEExecuter<CreateAppDeployInput> {
    
    public CreateAppDeployBEExecuter(HttpServletRequest request) {
        super(request);
    }
    
    @Override
    protected Object innerExecute() throws Exception {
        // getUserContext is inherited; env was set by initLocalVariables before innerExecute runs.
        UserContext userContext = getUserContext();
        UserAppsManager userAppsManager = env.getUserAppsManager();
        
        JSONObject resultObj = new JSONObject();
        
        AppConfig appConfig = AppsAdminHelperRest.createAppConfig(this.input.getName(), userContext);
        AppDeploy appDeploy = userAppsManager.addNewDeploy(appConfig);
        if(appDeploy != null) {
            AppDeployMetaData appDeployMetaData = userAppsManager.getAppDeployMetaData(appDeploy.getId(), true);
            AppDeployJsonObjectRequest jsonObjectRequest = new AppDeployJsonObjectRequest();
            jsonObjectRequest.setUserAppsManager(userAppsManager);
            jsonObjectRequest.setAppDeploy(appDeploy);
            jsonObjectRequest.setAppDeployMetaData(appDeployMetaData);
            // The new deploy is serialized as inactive.
            jsonObjectRequest.setActive(false);
            
            resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
            // refId is echoed back unchanged; it is not in the mandatory list and may be null.
            String refId = this.input.getRefId();
            resultObj.put("refId", refId);
            JSONObject appDeployObj = UserAppsManagerHelper.getAppDeployJsonObject(jsonObjectRequest);
            appDeployObj.put("isNewApp", true);
            resultObj.put("newApp", appDeployObj); 
            
        }
         
        return resultObj;
    }
    
    @Override
    protected Collection<Object> getMandatoryFields() {
        // Only the name is required; input must be set before executeProcess or this call throws
        // NullPointerException.
        return Arrays.asList(new Object[] {
                this.input.getName()
        });
    }
    
    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
    
}
