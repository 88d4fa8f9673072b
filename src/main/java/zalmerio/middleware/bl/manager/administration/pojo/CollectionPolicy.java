/*
 * Carries a collection policy's storage path, usage, scheduling, retention, archive, assigned
 * instance and mode as strings, plus the id, name and description from PlainModel. The default
 * flag is kept as a boolean and read as text through getDefaultStr.
 */
package zalmerio.middleware.bl.manager.administration.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import zalmerio.middleware.bl.commons.PlainModel;

public class CollectionPolicy extends PlainModel{

	private static final long serialVersionUID = -7263494095121198671L;
	private String storagePath;
	private String usage;
	private String scheduling;
	private String retention;
	private String archive;
	private String assignedInstance;
	private String mode;
	private String defaultStr;

	/**
	 * This is the flag behind both isDefault() and getDefaultStr, and it is marked for Jackson to
	 * skip.
	 */
	@JsonIgnore
	private boolean isDefault;

	public CollectionPolicy(){}

	public CollectionPolicy(String id, String name, String description) {
		super(id, name, description);
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public String getScheduling() {
		return scheduling;
	}

	public void setScheduling(String scheduling) {
		this.scheduling = scheduling;
	}

	public String getRetention() {
		return retention;
	}

	public void setRetention(String retention) {
		this.retention = retention;
	}

	public String getArchive() {
		return archive;
	}

	public void setArchive(String archive) {
		this.archive = archive;
	}

	public String getAssignedInstance() {
		return assignedInstance;
	}

	public void setAssignedInstance(String assignedInstance) {
		this.assignedInstance = assignedInstance;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Derived only from isDefault and never from defaultStr, so after setDefault(true) this
	 * returns "Yes" whatever setDefaultStr received.
	 */
	public String getDefaultStr() {
		return isDefault ? "Yes" : "No";
	}

	/**
	 * Stores the text only and does not change isDefault.
	 */
	public void setDefaultStr(String defaultStr) {
		this.defaultStr = defaultStr;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getStoragePath() {
		return storagePath;
	}

	public void setStoragePath(String storagePath) {
		this.storagePath = storagePath;
	}

}
