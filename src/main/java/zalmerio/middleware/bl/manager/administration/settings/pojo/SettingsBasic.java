package zalmerio.middleware.bl.manager.administration.settings.pojo;

import java.io.Serializable;

/**
 * The general settings page: where the configuration lives, cluster and agent mode, the server
 * ports, business hours, the user time zone mode and the cleaning of unused folders and logs.
 * A null unusedDataGraceTime goes with keepEmptyFoldersAndLogs.
 */
public class SettingsBasic implements Serializable {

	private static final long serialVersionUID = 5180376214859307452L;

	private boolean useExternalConfDir;
	private String confFullPath;
	private boolean clusterMode;
	private boolean agentMode;
	private Integer httpPort;
	private Integer sslPort;
	private boolean showPorts;
	private boolean useHttp;
	private boolean businessHoursEnabled;
	private int[] businessDays;
	private int hourFrom;
	private int minFrom;
	private int hourTo;
	private int minTo;
	private String timezoneMode;
	private String systemTimeZoneName;
	private Long unusedDataGraceTime;
	private boolean keepEmptyFoldersAndLogs;
	private boolean includeDeletionOfEmptyFolders;

	public boolean isUseExternalConfDir() {
		return useExternalConfDir;
	}

	public void setUseExternalConfDir(boolean useExternalConfDir) {
		this.useExternalConfDir = useExternalConfDir;
	}

	public String getConfFullPath() {
		return confFullPath;
	}

	public void setConfFullPath(String confFullPath) {
		this.confFullPath = confFullPath;
	}

	public boolean isClusterMode() {
		return clusterMode;
	}

	public void setClusterMode(boolean clusterMode) {
		this.clusterMode = clusterMode;
	}

	public boolean isAgentMode() {
		return agentMode;
	}

	public void setAgentMode(boolean agentMode) {
		this.agentMode = agentMode;
	}

	public Integer getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer httpPort) {
		this.httpPort = httpPort;
	}

	public Integer getSslPort() {
		return sslPort;
	}

	public void setSslPort(Integer sslPort) {
		this.sslPort = sslPort;
	}

	public boolean isShowPorts() {
		return showPorts;
	}

	public void setShowPorts(boolean showPorts) {
		this.showPorts = showPorts;
	}

	public boolean isUseHttp() {
		return useHttp;
	}

	public void setUseHttp(boolean useHttp) {
		this.useHttp = useHttp;
	}

	public boolean isBusinessHoursEnabled() {
		return businessHoursEnabled;
	}

	public void setBusinessHoursEnabled(boolean businessHoursEnabled) {
		this.businessHoursEnabled = businessHoursEnabled;
	}

	public int[] getBusinessDays() {
		return businessDays;
	}

	public void setBusinessDays(int[] businessDays) {
		this.businessDays = businessDays;
	}

	public int getHourFrom() {
		return hourFrom;
	}

	public void setHourFrom(int hourFrom) {
		this.hourFrom = hourFrom;
	}

	public int getMinFrom() {
		return minFrom;
	}

	public void setMinFrom(int minFrom) {
		this.minFrom = minFrom;
	}

	public int getHourTo() {
		return hourTo;
	}

	public void setHourTo(int hourTo) {
		this.hourTo = hourTo;
	}

	public int getMinTo() {
		return minTo;
	}

	public void setMinTo(int minTo) {
		this.minTo = minTo;
	}

	public String getTimezoneMode() {
		return timezoneMode;
	}

	public void setTimezoneMode(String timezoneMode) {
		this.timezoneMode = timezoneMode;
	}

	public String getSystemTimeZoneName() {
		return systemTimeZoneName;
	}

	public void setSystemTimeZoneName(String systemTimeZoneName) {
		this.systemTimeZoneName = systemTimeZoneName;
	}

	public Long getUnusedDataGraceTime() {
		return unusedDataGraceTime;
	}

	public void setUnusedDataGraceTime(Long unusedDataGraceTime) {
		this.unusedDataGraceTime = unusedDataGraceTime;
	}

	public boolean isKeepEmptyFoldersAndLogs() {
		return keepEmptyFoldersAndLogs;
	}

	public void setKeepEmptyFoldersAndLogs(boolean keepEmptyFoldersAndLogs) {
		this.keepEmptyFoldersAndLogs = keepEmptyFoldersAndLogs;
	}

	public boolean isIncludeDeletionOfEmptyFolders() {
		return includeDeletionOfEmptyFolders;
	}

	public void setIncludeDeletionOfEmptyFolders(boolean includeDeletionOfEmptyFolders) {
		this.includeDeletionOfEmptyFolders = includeDeletionOfEmptyFolders;
	}
}
