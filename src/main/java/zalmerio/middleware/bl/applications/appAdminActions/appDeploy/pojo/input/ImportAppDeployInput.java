package zalmerio.middleware.bl.applications.appAdminActions.appDeploy.pojo.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The import app request: the path of the uploaded app archive and the name of the new app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportAppDeployInput {

    String filePath;
    String name;

    public String getFilePath() {
        return filePath;
    }
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
}
