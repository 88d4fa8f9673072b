/*
 * Extends SearchForm with settings for a gadget: a time span given as an int amount and a string
 * unit, a chart flag, and the target app and dashboard, each described by a flag, a name and an
 * id.
 */
package zalmerio.middleware.bl.search.pojo.forms;

public class Gadget extends SearchForm {
	

	private static final long serialVersionUID = 5882699482968445313L;
	
    public static final String ACCOUNT_KEY = "gadget";
	
	/**
	 * Because the accessors are isLast/setLast and so on, bean tools see these booleans as the
	 * properties last, chart, existingApp and existingDashboard, without the is prefix.
	 */
	private boolean isLast;
	private int time;
	private String timeUnit;
	private boolean isChart;
	
	/**
	 * Name and id are both stored for the app and the dashboard; nothing here checks which of them
	 * is filled for a given flag value.
	 */
	private boolean isExistingApp;
	private boolean isExistingDashboard;
	private String appName;
	private String appId;
	private String dashboardName;
	private String dashboardId;

	public boolean isLast() {
		return isLast;
	}
	public void setLast(boolean last) {
		isLast = last;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public String getTimeUnit() {
		return timeUnit;
	}
	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}
	public boolean isChart() {
		return isChart;
	}
	public void setChart(boolean chart) {
		isChart = chart;
	}
	public boolean isExistingApp() {
		return isExistingApp;
	}
	public void setExistingApp(boolean existingApp) {
		isExistingApp = existingApp;
	}
	public boolean isExistingDashboard() {
		return isExistingDashboard;
	}
	public void setExistingDashboard(boolean existingDashboard) {
		isExistingDashboard = existingDashboard;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getDashboardName() {
		return dashboardName;
	}
	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getDashboardId() {
		return dashboardId;
	}
	public void setDashboardId(String dashboardId) {
		this.dashboardId = dashboardId;
	}
}
