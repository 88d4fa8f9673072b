/*
 * Backend executer that removes an app deploy, given its id string as input, through the current
 * user's apps manager. When the manager returns the removed deploy, the result holds the last
 * update time and the removed id; otherwise it is an empty JSON object.
 */
package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.executers;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collection;

import org.json.simple.JSONObject;

import zalmerio.eye.apps.deploy.AppDeploy;
import zalmerio.eye.apps.manager.UserAppsManager;
import zalmerio.middleware.bl.applications.AppFatherBEExecuter;
import zalmerio.middleware.bl.commons.audit.AuditMessage;

public class DeleteAppDeployBEExecuter extends AppFatherBEExecuter<String> {
    
    public DeleteAppDeployBEExecuter(HttpServletRequest request) {
        super(request);
    }
    
    @Override
    protected Object innerExecute() throws Exception {
        getUserContext();
        UserAppsManager userAppsManager = env.getUserAppsManager();
        
        JSONObject resultObj = new JSONObject();
        
        AppDeploy appDeploy = userAppsManager.removeAppDeploy(this.input);
        if(appDeploy != null) {
            resultObj.put("lastUpdateTime", userAppsManager.getLastUpdateTime());
            // The id echoed is the input string, not one read back from the removed deploy.
            resultObj.put("appDeployId", this.input);
        }
        
        return resultObj;
    }
    
    @Override
    protected Collection<Object> getMandatoryFields() {
        // The id string is the only mandatory value; null, empty or whitespace-only ids are
        // rejected before removal is attempted.
        return Arrays.asList(new Object[] {
                this.input
        });
    }
    
    @Override
    public AuditMessage getAuditMessage() {
        return NO_AUDIT;
    }
    
}
