package zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input;

/**
 * Request holder for a dashboard import: the dashboard action fields (name, target appDeployId,
 * refId) plus the path of the exported dashboard file to import.
 */
public class ImportDashboardInput extends DashboardActionInput {

    String filePath;

    /**
     * @return the filePath
     */
    public String getFilePath() {
        return filePath;
    }
    /**
     * @param filePath the filePath to set
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
