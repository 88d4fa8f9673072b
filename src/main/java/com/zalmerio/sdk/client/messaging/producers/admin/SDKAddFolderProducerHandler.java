/*
 * Builds an "addFolder" request from folder and application fields and stores the server's reply
 * on the same object. getRequest sends each non-empty string field plus overwriteFolder, and
 * responseArrived replaces folderId and isNew with what the server returned.
 */
package com.zalmerio.sdk.client.messaging.producers.admin;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKAddFolderProducerHandler extends MessageProducerHandler 
{
	protected String folderId = null;
	protected String folderPath = null;
	protected String folderName = null;
	/**
	 * Defaults to true, so the request carries overwriteFolder="true" unless
	 * setOverwriteFolder(false) was called.
	 */
	protected boolean overwriteFolder = true;
	protected String appId          = null;
	protected String appName        = null;
	/**
	 * Starts as true before any reply; responseArrived overwrites it with the reply's "new" value,
	 * passing false as the fallback.
	 */
	protected boolean isNew       	= true;
	
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("addFolder");
		if(folderId != null && folderId.length() > 0)
			msg.setProperty("folderId", folderId);
		if(folderPath != null && folderPath.length() > 0)
			msg.setProperty("folderPath", folderPath);
		if(folderName != null && folderName.length() > 0)
			msg.setProperty("folderName", folderName);
		if(appName != null && appName.length() > 0)
			msg.setProperty("appName", appName);
		if(appId != null && appId.length() > 0)
			msg.setProperty("appId", appId);
		msg.setProperty("overwriteFolder", String.valueOf(overwriteFolder));
		return msg;
	}
	
	/**
	 * The data payload is cast to String, so the folder id the caller supplied is replaced by the
	 * server's id, or by null if the payload is null.
	 */
	protected void responseArrived(ZalmeRioMessage response)
	{
		updateError(response);	
		folderId = (String)response.getData();
		isNew = response.getProperty("new", false);
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	

	public boolean isOverwriteFolder() {
		return overwriteFolder;
	}

	public void setOverwriteFolder(boolean overwriteFolder) {
		this.overwriteFolder = overwriteFolder;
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

	public boolean isNew() {
		return isNew;
	}


	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	

}
