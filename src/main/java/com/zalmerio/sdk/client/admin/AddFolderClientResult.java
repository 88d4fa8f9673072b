package com.zalmerio.sdk.client.admin;

/**
 * Add Folder result hold the zalmerio folder create/ update result
 * 
 *
 */
public class AddFolderClientResult
{
	/**
	 * Stays null until set, and ZalmeRioLogsAdminClient treats a null or empty id as a failed folder
	 * create or update.
	 */
	protected String folderId = null;
	protected boolean isNew = false;
	
	public AddFolderClientResult()
	{
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	/**
	 * is folder new or existing
	 * @return true if the folder was newly created
	 */
	public boolean isNew() {
		return isNew;
	}
	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

}
