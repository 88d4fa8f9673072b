package zalmerio.middleware.rest.messages;

/**
 * Deploy payload with public fields and no validation; nested objects such as timeFrame and
 * sources stay null when unset.
 */
public class DeployAppData {
	/**
	 * @uml.property  name="name"
	 */
	public String name;
	
	/**
	 * @uml.property  name="desc"
	 */
	public String desc;
	
	/**
	 * @uml.property  name="timeFrame"
	 */
	public TimeSelector timeFrame;
	
	/**
	 * @uml.property  name="interval"
	 */
	public String interval;
	
	/**
	 * @uml.property  name="dashboards"
	 */
	public DeployAppDashboardData[] dashboards;
	
	/**
	 * @uml.property  name="sources"
	 */
	public AppSources sources;
	
	/**
	 * @uml.property  name="editAppImageFilePath"
	 */
	public String editAppImageFilePath;
	
	/**
	 * @uml.property  name="toEmail"
	 */
	public String[] toEmail;
	
	/**
	 * @uml.property  name="defaultDashboard"
	 */
	public String defaultDashboard;
	
}
