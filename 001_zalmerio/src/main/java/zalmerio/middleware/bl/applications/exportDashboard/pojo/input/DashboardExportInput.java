package zalmerio.middleware.bl.applications.exportDashboard.pojo.input;

/**
 * Input for exporting a dashboard, or one gadget of it, to a CSV or Excel file.
 */
public class DashboardExportInput {

	private String dashboardId = null;
	private String gadgetId = null;
	private String runtimeKey = null;
	private String baseUrl = null;
	private String externalParams = null;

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
