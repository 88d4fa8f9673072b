/*
 * Holds what an about page shows: a website string, the installed version text, an up-to-date flag
 * and two untyped tables, one for nodes and one for remote nodes. Each field has a plain getter
 * and setter with no checks.
 */
package zalmerio.middleware.bl.manager.administration.about.pojo;

public class AboutPage {

	private String website;
	private String installedVersion;
	/**
	 * Defaults to false until setUpToDate is called.
	 */
	private boolean isUpToDate;
	private Object nodesTable;
	private Object remoteNodesTable;
	


	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public String getInstalledVersion() {
		return installedVersion;
	}

	public void setInstalledVersion(String installedVersion) {
		this.installedVersion = installedVersion;
	}

	public boolean isUpToDate() {
		return isUpToDate;
	}

	public void setUpToDate(boolean isUpToDate) {
		this.isUpToDate = isUpToDate;
	}

	public Object getNodesTable() {
		return nodesTable;
	}

	public void setNodesTable(Object nodes) {
		nodesTable = nodes;
	}

	public void setRemoteNodesTable(Object remoteNodesTable) {
		this.remoteNodesTable = remoteNodesTable;
	}

	public Object getRemoteNodesTable() {
		return remoteNodesTable;
	}

	
	

}
