/*
 * Carries the inputs for building a log view: a request parameter map and the user's context. It
 * can also carry the user environment, with a flag asking that a log already open in a tab be
 * reused.
 */
package zalmerio.eye.site.helpers;

import java.util.HashMap;
import java.util.Map;

import zalmerio.eye.site.UserContext;
import zalmerio.eye.site.UserEnvironment;

public class LogCreationRequest {
    protected Map parameters = new HashMap();
    protected UserContext userContext = null;
    protected UserEnvironment env  = null;
    /**
     * Takes effect only together with a non-null env. SiteLogHelper.crateLog then looks for an
     * open LogViewTab holding the log before asking SiteManagment.
     */
    protected boolean loadFromTabModel  = false;
    
    public LogCreationRequest() {
        
    }
    

    /**
     * Leaves env null and loadFromTabModel false, so tab reuse is off.
     */
    public LogCreationRequest( Map parameters, UserContext userContext ) {
         this.parameters = parameters;
         this.userContext = userContext;
         
    }
    
    public LogCreationRequest( Map parameters, UserContext userContext, UserEnvironment env, boolean loadFromTabModel  ) {
        this.parameters = parameters;
        this.userContext = userContext;
        this.env = env;
        this.loadFromTabModel = loadFromTabModel;
    }
    public Map getParameters() {
        return parameters;
    }
    public void setParameters(Map parameters) {
        this.parameters = parameters;
    }
    public UserContext getUserContext() {
        return userContext;
    }
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }




    public UserEnvironment getEnv() {
        return env;
    }




    public void setEnv(UserEnvironment env) {
        this.env = env;
    }




    public boolean isLoadFromTabModel() {
        return loadFromTabModel;
    }




    public void setLoadFromTabModel(boolean loadFromTabModel) {
        this.loadFromTabModel = loadFromTabModel;
    }
    
    
    
    
   
}
