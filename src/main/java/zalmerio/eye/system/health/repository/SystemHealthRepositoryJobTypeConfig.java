/*
 * Holds the settings for one job type: the type, a display name, a group flag, three severity
 * levels for abnormal, ignored and error cases, and a thresholds configuration. Each severity
 * starts at -1 until it is set. The thresholds reference is transient, so it is not serialized and
 * reads back as null after deserialization.
 */
package zalmerio.eye.system.health.repository;

import java.io.Serializable;

import zalmerio.eye.system.health.SystemHealthThresholdsConfiguration;

public class SystemHealthRepositoryJobTypeConfig implements Serializable {

	private static final long serialVersionUID = -4785450226240039383L;

	/**
	 * severityAbnormal
	 */
	protected int abnormalSeverity = -1;

	/**
	 * ignoreSeverity
	 */
	protected int ignoreSeverity = -1;

	/**
	 * errorSeverity
	 */
	protected int errorSeverity = -1;

	/**
	 * job type
	 */
	protected String type = "";

	/**
	 * name
	 */
	protected String name = null;

	/**
	 * isGroup
	 */
	protected boolean isGroup = false;

	/**
	 * thresholdsConfig
	 */
	protected transient SystemHealthThresholdsConfiguration thresholdsConfig = null;

	/**
	 * @see SystemHealthRepositoryJobTypeConfig#SystemHealthRepositoryJobTypeConfig(String)
	 */
	public SystemHealthRepositoryJobTypeConfig() {
		super();
	}

	/**
	 * @see SystemHealthRepositoryJobTypeConfig#SystemHealthRepositoryJobTypeConfig(String)
	 */
	public SystemHealthRepositoryJobTypeConfig(String type) {
		// Only the type is set, so the name stays null and getName reports the type.
		this.type = type;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void setGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}

	public String getName() {
		// A null name falls back to the type. getName returns the type until setName receives a
		// non-null value, and setting null again restores the fallback.
		return name == null ? type : name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SystemHealthThresholdsConfiguration getThresholdsConfig() {
		return thresholdsConfig;
	}

	public void setThresholdsConfig(SystemHealthThresholdsConfiguration thresholdsConfig) {
		this.thresholdsConfig = thresholdsConfig;
	}

	public int getAbnormalSeverity() {
		return abnormalSeverity;
	}

	public void setAbnormalSeverity(int abnormalSeverity) {
		this.abnormalSeverity = abnormalSeverity;
	}

	public int getIgnoreSeverity() {
		return ignoreSeverity;
	}

	public void setIgnoreSeverity(int ignoreSeverity) {
		this.ignoreSeverity = ignoreSeverity;
	}

	public int getErrorSeverity() {
		return errorSeverity;
	}

	public void setErrorSeverity(int errorSeverity) {
		this.errorSeverity = errorSeverity;
	}

}
