package com.zalmerio.sdk.client.log;

/**
 * Query to create a log, or with overwriteLog to update an existing one: its template (by name or
 * by the id of a template log), name, folder path, host, account, files path, collection policy
 * and data filter query. Values left null are not sent to the server.
 */
public class LogClientCreateQuery
{
	protected String templateName = null;
	protected String templateLogId = null;
	protected String logId = null;
	protected String logName = null;
	protected String logPath = null;
	protected String host = null;
	protected String accountId = null;
	protected String accountName = null;
	protected String filesPath = null;
	protected String collectionPolicy = null;
	protected String dataFilterQuery = null;
	protected boolean overwriteLog = false;

	public LogClientCreateQuery()
	{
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

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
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

	public boolean isOverwriteLog() {
		return overwriteLog;
	}

	public void setOverwriteLog(boolean overwriteLog) {
		this.overwriteLog = overwriteLog;
	}

}
