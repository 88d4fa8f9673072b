/*
 * Carries license details as a plain bean made of strings, two int limits and two flags, filled
 * through setters and read through getters. Nothing here is validated, converted or derived, so
 * unset strings read as null, the limits as 0 and the flags as false.
 */
package zalmerio.middleware.bl.manager.administration.settings.pojo;

public class LicensePage {
	private String licenseType;
	private String components;
	private String version;
	/**
	 * Expiry is kept as text, so any date format or parsing has to happen outside this class.
	 */
	private String expires;
	private int maxLogs;
	private int maxDataSources;
	private String dataVolume;
	private String dataTimeFrame;
	private String serverKey;
	/**
	 * The boolean accessors drop the "is" prefix of their fields: the pairs are isPermanent with
	 * setPermanent and isDemo with setDemo.
	 */
	private boolean isPermanent;
	private boolean isDemo;
	public String getLicenseType() {
		return licenseType;
	}
	public String getComponents() {
		return components;
	}
	public String getVersion() {
		return version;
	}
	public String getExpires() {
		return expires;
	}
	public int getMaxLogs() {
		return maxLogs;
	}
	public int getMaxDataSources() {
		return maxDataSources;
	}
	public String getDataVolume() {
		return dataVolume;
	}
	public String getDataTimeFrame() {
		return dataTimeFrame;
	}
	public String getServerKey() {
		return serverKey;
	}
	public boolean isPermanent() {
		return isPermanent;
	}
	public boolean isDemo() {
		return isDemo;
	}
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}
	public void setComponents(String components) {
		this.components = components;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setExpires(String expires) {
		this.expires = expires;
	}
	public void setMaxLogs(int maxLogs) {
		this.maxLogs = maxLogs;
	}
	public void setMaxDataSources(int maxDataSources) {
		this.maxDataSources = maxDataSources;
	}
	public void setDataVolume(String dataVolume) {
		this.dataVolume = dataVolume;
	}
	public void setDataTimeFrame(String dataTimeFrame) {
		this.dataTimeFrame = dataTimeFrame;
	}
	public void setServerKey(String serverKey) {
		this.serverKey = serverKey;
	}
	public void setPermanent(boolean isPermanent) {
		this.isPermanent = isPermanent;
	}
	public void setDemo(boolean isDemo) {
		this.isDemo = isDemo;
	}
}
