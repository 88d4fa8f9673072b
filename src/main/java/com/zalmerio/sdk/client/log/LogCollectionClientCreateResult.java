package com.zalmerio.sdk.client.log;

/**
 * Result of creating a log collection: the id of the storage log and of the collection, both null
 * until set, and whether they were newly created.
 */
public class LogCollectionClientCreateResult
{
	protected String storageLogId = null;
	protected String collectionId = null;
	protected boolean isNew = false;

	public LogCollectionClientCreateResult()
	{
	}

	public String getStorageLogId() {
		return storageLogId;
	}

	public void setStorageLogId(String storageLogId) {
		this.storageLogId = storageLogId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

}
