package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request body for creating a new, empty app: its name and the refId echoed back to the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateAppDeployInput {
    
    String name;
    String refId;
    
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getRefId() {
        return refId;
    }
    public void setRefId(String refId) {
        this.refId = refId;
    }

}
