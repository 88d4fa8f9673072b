package com.zalmerio.sdk.client.log;

/**
 * Query to create the storage log that collects a log: the collected log (by id, or by name and
 * path), the collection's id and name, the id of the filter applied while collecting and the
 * collection policy. With ignoreIfLogCollected an already collected log is left as it is.
 */
public class LogCollectionClientCreateQuery
{
	protected String logId = null;
	protected String logName = null;
	protected String logPath = null;
	protected String collectionId = null;
	protected String collectionName = null;
	protected String filterId = null;
	protected String collectionPolicy = null;
	protected boolean ignoreIfLogCollected = false;

	public LogCollectionClientCreateQuery()
	{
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

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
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

	public boolean isIgnoreIfLogCollected() {
		return ignoreIfLogCollected;
	}

	public void setIgnoreIfLogCollected(boolean ignoreIfLogCollected) {
		this.ignoreIfLogCollected = ignoreIfLogCollected;
	}

}
