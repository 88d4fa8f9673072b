package zalmerio.middleware.bl.applications.exportDashboard.pojo.input;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The dashboard export request: the dashboard (and, for one gadget, the gadget) to export, the
 * runtime key of its loaded data, the base url of the site and the dashboard's external params.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DashboardExportInput {

    String dashboardId;
    String gadgetId;
    String runtimeKey;
    String baseUrl;
    String externalParams;

    public String getDashboardId() {
        return dashboardId;
    }
    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }
    public String getGadgetId() {
        return gadgetId;
    }
    public void setGadgetId(String gadgetId) {
        this.gadgetId = gadgetId;
    }
    public String getRuntimeKey() {
        return runtimeKey;
    }
    public void setRuntimeKey(String runtimeKey) {
        this.runtimeKey = runtimeKey;
    }
    public String getBaseUrl() {
        return baseUrl;
    }
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    public String getExternalParams() {
        return externalParams;
    }
    public void setExternalParams(String externalParams) {
        this.externalParams = externalParams;
    }
}
