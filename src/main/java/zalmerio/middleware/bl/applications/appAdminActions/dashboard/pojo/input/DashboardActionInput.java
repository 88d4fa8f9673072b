package zalmerio.middleware.bl.applications.appAdminActions.dashboard.pojo.input;

/**
 * Plain request holder for dashboard actions; every field is a raw string as received and is not
 * validated here.
 */
public class DashboardActionInput {

    /**
     * Fields are package-private, so classes in this package can read or set them without the
     * accessors.
     */
    String appDeployId;
    String appTemplateId;
    String targetAppDeployId;
    String name;
    String sourceId;
    String refId;
    String visibleTo;
    String dashboardId;
    /**
     * @return the appDeployId
     */
    public String getAppDeployId() {
        return appDeployId;
    }
    /**
     * @param appDeployId the appDeployId to set
     */
    public void setAppDeployId(String appDeployId) {
        this.appDeployId = appDeployId;
    }
    /**
     * @return the appTemplateId
     */
    public String getAppTemplateId() {
        return appTemplateId;
    }
    /**
     * @param appTemplateId the appTemplateId to set
     */
    public void setAppTemplateId(String appTemplateId) {
        this.appTemplateId = appTemplateId;
    }
    /**
     * @return the targetAppDeployId
     */
    public String getTargetAppDeployId() {
        return targetAppDeployId;
    }
    /**
     * @param targetAppDeployId the targetAppDeployId to set
     */
    public void setTargetAppDeployId(String targetAppDeployId) {
        this.targetAppDeployId = targetAppDeployId;
    }
    /**
     * @return the sourceId
     */
    public String getSourceId() {
        return sourceId;
    }
    /**
     * @param sourceId the sourceId to set
     */
    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
    /**
     * @return the refId
     */
    public String getRefId() {
        return refId;
    }
    /**
     * @param refId the refId to set
     */
    public void setRefId(String refId) {
        this.refId = refId;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    /**
     * @return the visibleTo
     */
    public String getVisibleTo() {
        return visibleTo;
    }
    /**
     * @param visibleTo the visibleTo to set
     */
    public void setVisibleTo(String visibleTo) {
        this.visibleTo = visibleTo;
    }
    /**
     * @return the dashboardId
     */
    public String getDashboardId() {
        return dashboardId;
    }
    /**
     * @param dashboardId the dashboardId to set
     */
    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }
    
    
    
    
}
