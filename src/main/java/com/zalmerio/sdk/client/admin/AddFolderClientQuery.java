package com.zalmerio.sdk.client.admin;

/**
 * Query to create a folder, or with overwriteFolder to update an existing one, given by id or by
 * name and path, optionally bound to an application (id and display name).
 */
public class AddFolderClientQuery
{
	protected String folderId = null;
	protected String folderName = null;
	protected String folderPath = null;
	protected String appId = null;
	protected String appName = null;
	protected boolean overwriteFolder = false;

	public AddFolderClientQuery()
	{
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public boolean isOverwriteFolder() {
		return overwriteFolder;
	}

	public void setOverwriteFolder(boolean overwriteFolder) {
		this.overwriteFolder = overwriteFolder;
	}

}
