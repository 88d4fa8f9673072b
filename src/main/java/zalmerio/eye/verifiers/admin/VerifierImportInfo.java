/*
 * Plain holder of the settings used when importing verifiers for one application: data sources,
 * app name, recipient address, parent id, and the ids of verifiers already attached to the app,
 * with a membership check over those ids.
 */
package zalmerio.eye.verifiers.admin;

import zalmerio.eye.util.datasources.ZalmerioDataSources;

public class VerifierImportInfo {
	private ZalmerioDataSources zalmerioDataSources;
	private String appName;
	private String toEmail;
	private String[] verifiersAttachedToApp;
	private String parentId;
	
	public ZalmerioDataSources getZalmerioDataSources() {
		return zalmerioDataSources;
	}
	public void setZalmerioDataSources(ZalmerioDataSources zalmerioDataSources) {
		this.zalmerioDataSources = zalmerioDataSources;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getToEmail() {
		return toEmail;
	}
	public void setToEmail(String toEmail) {
		this.toEmail = toEmail;
	}
	public String[] getVerifiersAttachedToApp() {
		return verifiersAttachedToApp;
	}
	public void setVerifiersAttachedToApp(String[] verifiersAttachedToApp) {
		this.verifiersAttachedToApp = verifiersAttachedToApp;
	}
	
	/**
	 * Linear scan that returns false when no ids are set. With ["a", "b"], an input of "b" gives
	 * true. A null verifierId throws NullPointerException once the array is non-empty, while null
	 * entries in the array are simply skipped as non-matches.
	 */
	public boolean isVerifierAttachedToApp(String verifierId) {
		if(this.verifiersAttachedToApp != null) {
			for(String appVerifierId : verifiersAttachedToApp) {
				if(verifierId.equals(appVerifierId)) {
					return true;
				}
			}
		}
		
		return false;
	}
	public String getParentId() {
		return parentId;
	}
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
	
	
}
