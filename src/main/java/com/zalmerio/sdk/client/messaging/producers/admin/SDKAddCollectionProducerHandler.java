/*
 * Builds an "addLogCollection" request from the log, collection, filter and policy fields the
 * caller sets, and reads the server's answer back into the same object. getRequest turns the
 * fields into message properties. responseArrived later overwrites collectionId, isNew and
 * storageLogId from the reply, so those getters hold server results only after a response has
 * arrived. One handler instance therefore carries both the input and the output of one request.
 */
package com.zalmerio.sdk.client.messaging.producers.admin;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKAddCollectionProducerHandler extends MessageProducerHandler 
{
	protected String logId        = null;
	protected String logPath      = null;
	protected String logName      = null;
	protected String collectionName    = null;
	protected String collectionId  = null;
	protected String  filterId  = null;	
	protected String collectionPolicy  = null;
	protected boolean ignoreIfLogCollected  = false;
	/**
	 * Filled from the reply's "targetLogId" property; getRequest never sends it.
	 */
	protected String storageLogId = null;
	protected boolean isNew       = false;
	

	
	/**
	 * Each string field becomes a property only when it is non-null and non-empty, so an unset
	 * field and "" are both left out. ignoreIfLogCollected is always sent, as "true" or "false".
	 */
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("addLogCollection");
		if(logId != null && logId.length() > 0)
			msg.setProperty("logId", logId);
		if(logPath != null && logPath.length() > 0)
			msg.setProperty("logPath", logPath);
		if(logName != null && logName.length() > 0)
			msg.setProperty("logName", logName);	
		if(collectionName != null && collectionName.length() > 0)
			msg.setProperty("collectionName", collectionName);
		if(collectionId != null && collectionId.length() > 0)
			msg.setProperty("collectionId", collectionId);	
		if(filterId != null && filterId.length() > 0)
			msg.setProperty("filterId", filterId);	
		if(collectionPolicy != null && collectionPolicy.length() > 0)
			msg.setProperty("collectionPolicy", collectionPolicy);			
		msg.setProperty("ignoreIfLogCollected", String.valueOf(ignoreIfLogCollected));
				
		return msg;
	}
	
	/**
	 * updateError runs on the response first. The data payload is then cast to String and stored
	 * as collectionId, replacing any id the caller set, and a non-String payload raises
	 * ClassCastException here. isNew reads "new" with false passed as the fallback, and
	 * storageLogId reads "targetLogId" with null passed as the fallback.
	 */
	protected void responseArrived(ZalmeRioMessage response)
	{
		updateError(response);	
		collectionId = (String)response.getData();
		isNew = response.getProperty("new", false);
		storageLogId = response.getPropertyStr("targetLogId", null);
	}
	 
	
	public String getLogId() {
		return logId;
	}


	public void setLogId(String logId) {
		this.logId = logId;
	}


	public boolean isNew() {
		return isNew;
	}


	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}
	

	public String getLogPath() {
		return logPath;
	}


	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	
	public String getLogName() {
		return logName;
	}


	public void setLogName(String logName) {
		this.logName = logName;
	}

	
	public String getStorageLogId() {
		return storageLogId;
	}


	public void setStorageLogId(String storageLogId) {
		this.storageLogId = storageLogId;
	}


	public String getCollectionName() {
		return collectionName;
	}


	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}


	public String getCollectionId() {
		return collectionId;
	}


	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}


	public boolean isIgnoreIfLogCollected() {
		return ignoreIfLogCollected;
	}


	public void setIgnoreIfLogCollected(boolean ignoreIfLogCollected) {
		this.ignoreIfLogCollected = ignoreIfLogCollected;
	}


	public String getFilterId() {
		return filterId;
	}


	public void setFilterId(String filterId) {
		this.filterId = filterId;
	}
 

	public String getCollectionPolicy() {
		return collectionPolicy;
	}
	
	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}


 
}
