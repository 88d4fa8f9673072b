package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Request body for duplicating an app: the id of the source app, the name of the copy and the
 * refId echoed back to the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DuplicateAppDeployInput {
    
    String sourceId;
    String name;
    String refId;
    
    public String getSourceId() {
        return sourceId;
    }
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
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
