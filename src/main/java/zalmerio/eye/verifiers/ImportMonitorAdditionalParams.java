/*
 * Carries the options for an import: whether to delete the file, whether to suspend, and the
 * optional app-link names and context. The five-argument constructor delegates the two flags to
 * the two-argument one and then sets the link fields, which otherwise stay null. The
 * isFromAppDeployment flag is set by neither constructor; it stays false until
 * setFromAppDeployment is called.
 */
package zalmerio.eye.verifiers;

public class ImportMonitorAdditionalParams {
	/**
	 * Both constructors assign this, so the initializer value is always replaced.
	 */
	private boolean deleteFile = true;
	private boolean isSuspend = false;

	private String appLinkName = null;
	private String origAppLinkName = null;
	private String appLinkContext = null;
	private boolean isFromAppDeployment = false;

	public ImportMonitorAdditionalParams(boolean deleteFile, boolean isSuspend, String appLinkName, String origAppLinkName, String appLinkContext) {
		this(deleteFile, isSuspend);
		this.appLinkName = appLinkName;
		this.appLinkContext = appLinkContext;
		this.origAppLinkName = origAppLinkName;
	}
	
	public ImportMonitorAdditionalParams(boolean deleteFile, boolean isSuspend) {
		this.deleteFile = deleteFile;
		this.isSuspend = isSuspend;
	}

	public boolean isDeleteFile() {
		return deleteFile;
	}
	public void setDeleteFile(boolean deleteFile) {
		this.deleteFile = deleteFile;
	}
	public boolean isSuspend() {
		return isSuspend;
	}
	public void setSuspend(boolean isSuspend) {
		this.isSuspend = isSuspend;
	}

	public String getAppLinkName() {
		return appLinkName;
	}

	public void setAppLinkName(String appLinkName) {
		this.appLinkName = appLinkName;
	}

	public String getOrigAppLinkName() {
		return origAppLinkName;
	}

	public void setOrigAppLinkName(String origAppLinkName) {
		this.origAppLinkName = origAppLinkName;
	}

	public String getAppLinkContext() {
		return appLinkContext;
	}

	public void setAppLinkContext(String appLinkContext) {
		this.appLinkContext = appLinkContext;
	}

	public boolean isFromAppDeployment() {
		return isFromAppDeployment;
	}

	public void setFromAppDeployment(boolean isFromAppDeployment) {
		this.isFromAppDeployment = isFromAppDeployment;
	}

}
