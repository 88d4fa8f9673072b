package zalmerio.middleware.bl.manager.addata.logparams;

/**
 * Tracks which system, subsystem and wizard a log was created from, plus the id of the resulting
 * log.
 */
public class SystemLogParams implements Cloneable{

	// system id
	protected String systemId;
	
	// wizard id
	protected String wizardId;
	
	// version
	protected String version;
	
	// subsystem id 
	protected String subSystemId;

	//the log created
	protected String logId;
	
	// flag - open windows
	protected boolean openWindows = false;
	
	/**
	 * @return the systemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * @param systemId the systemId to set
	 */
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * @return the wizardId
	 */
	public String getWizardId() {
		return wizardId;
	}

	/**
	 * @param wizardId the wizardId to set
	 */
	public void setWizardId(String wizardId) {
		this.wizardId = wizardId;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the subSystemId
	 */
	public String getSubSystemId() {
		return subSystemId;
	}

	/**
	 * @param subSystemId the subSystemId to set
	 */
	public void setSubSystemId(String subSystemId) {
		this.subSystemId = subSystemId;
	}

	/**
	 * @return the logId
	 */
	public String getLogId() {
		return logId;
	}

	/**
	 * @param logId the logId to set
	 */
	public void setLogId(String logId) {
		this.logId = logId;
	}

	/**
	 * @return the openWindows
	 */
	public boolean isOpenWindows() {
		return openWindows;
	}

	/**
	 * @param openWindows the openWindows to set
	 */
	public void setOpenWindows(boolean openWindows) {
		this.openWindows = openWindows;
	}


	/**
	 * A shallow field copy; all fields are Strings or a boolean, so copies share no changeable
	 * state.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
