/*
 * Builds an "addLog" request from template, naming, host, account, file-path, policy and filter
 * fields, and stores the server's reply in logId and isNew. getRequest reads the fields to build
 * the message. responseArrived overwrites logId with the response data, so after a round trip
 * getLogId returns the server's id rather than the one the caller set.
 */
package com.zalmerio.sdk.client.messaging.producers.admin;

import zalmerio.common.messaging.MessageProducerHandler;
import zalmerio.common.messaging.ZalmeRioMessage;

public class SDKAddLogProducerHandler extends MessageProducerHandler 
{
	/**
	 * Sent under the property key "template", not "templateName".
	 */
	protected String templateName = null;
	protected String templateLogId = null;
	protected String logPath = null;
	protected String logName = null;
	protected String host = null;
	protected String accountId = null;
	protected String accountName = null;
	/**
	 * Defaults to false, so the request carries overwriteLog="false" unless setOverwriteLog(true)
	 * was called.
	 */
	protected boolean overwriteLog = false;
	protected String filesPath = null;
	protected String collectionPolicy = null;
	protected String dataFilterQuery = null;
	protected String logId    = null;
	protected boolean isNew = false;
	
	/**
	 * String fields are added only when they are non-null and non-empty. The exception is
	 * dataFilterQuery, which only has to be non-null, so an empty query is still sent as "".
	 * overwriteLog is always sent. For example, with only logName="app" set and overwriteLog left
	 * false, the message carries logName="app" and overwriteLog="false" and nothing else.
	 */
	protected ZalmeRioMessage getRequest()
	{
		ZalmeRioMessage msg = new ZalmeRioMessage();
		msg.setHandlerKey("addLog");
		if(templateName != null && templateName.length() > 0)
			msg.setProperty("template", templateName);
		if(templateLogId != null && templateLogId.length() > 0)
			msg.setProperty("templateLogId", templateLogId);
		
		
		if(logPath != null && logPath.length() > 0)
			msg.setProperty("logPath", logPath);
		
		if(logName != null && logName.length() > 0)
			msg.setProperty("logName", logName);
		
		if(logId != null && logId.length() > 0)
			msg.setProperty("logId", logId);
		
		if(filesPath != null && filesPath.length() > 0)
			msg.setProperty("filesPath", filesPath);
		
		if(host != null && host.length() > 0)
			msg.setProperty("host", host);
		if(accountId != null && accountId.length() > 0)
			msg.setProperty("accountId", accountId);
		if(accountName != null && accountName.length() > 0)
			msg.setProperty("accountName", accountName);
		if(collectionPolicy != null && collectionPolicy.length() > 0)
			msg.setProperty("collectionPolicy", collectionPolicy);	
		if(dataFilterQuery != null)
			msg.setProperty("dataFilterQuery", dataFilterQuery);	
		msg.setProperty("overwriteLog", String.valueOf(overwriteLog));
		return msg;
	}
	
	/**
	 * updateError is applied to the response before its fields are read. The payload is cast to
	 * String into logId, and the "new" property goes to isNew with false passed as the fallback.
	 */
	protected void responseArrived(ZalmeRioMessage response)
	{
		updateError(response);	
		logId = (String)response.getData();
		isNew = response.getProperty("new", false);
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

	
	public String getTemplateName() {
		return templateName;
	}

	
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	
	public String getTemplateLogId() {
		return templateLogId;
	}

	
	public void setTemplateLogId(String templateLogId) {
		this.templateLogId = templateLogId;
	}

	
	public String getLogName() {
		return logName;
	}

	
	public void setLogName(String logName) {
		this.logName = logName;
	}

	
	public String getHost() {
		return host;
	}

	
	public void setHost(String host) {
		this.host = host;
	}

	
	public String getAccountId() {
		return accountId;
	}

	
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	
	public String getAccountName() {
		return accountName;
	}

	
	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	
	public boolean isOverwriteLog() {
		return overwriteLog;
	}

	
	public void setOverwriteLog(boolean overwriteLog) {
		this.overwriteLog = overwriteLog;
	}

	
	public String getFilesPath() {
		return filesPath;
	}

	
	public void setFilesPath(String filesPath) {
		this.filesPath = filesPath;
	}

	
	public String getCollectionPolicy() {
		return collectionPolicy;
	}

	
	public void setCollectionPolicy(String collectionPolicy) {
		this.collectionPolicy = collectionPolicy;
	}

	
	public String getDataFilterQuery() {
		return dataFilterQuery;
	}


	public void setDataFilterQuery(String dataFilterQuery) {
		this.dataFilterQuery = dataFilterQuery;
	}


}
