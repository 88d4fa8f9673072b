/*
 * Holds commit log extra data for one stored record: a log id, a source key, a
 * LogRecordPersistency and a time. It is filled by the full constructor or by the setters.
 */
package zalmerio.eye.data.store.collection;

import zalmerio.eye.data.store.log.CommitLogSourceExtraData;
import zalmerio.eye.data.store.log.LogRecordPersistency;

public class StoreCollectionCommitLogExtraData extends CommitLogSourceExtraData
{
	private static final long serialVersionUID = 2161198088783118535L;
	
	protected String sourceKey = null;
	protected String logId = null;
	protected LogRecordPersistency logRecordPersistency = null;
	/**
	 * -1 marks a time that has not been set.
	 */
	protected long time = -1;
	
	
	public StoreCollectionCommitLogExtraData()
	{
	}
	

	public StoreCollectionCommitLogExtraData(String logId, String sourceKey, LogRecordPersistency logRecordPersistency, long time)
	{
		this.sourceKey = sourceKey;
		this.logId = logId;
		this.logRecordPersistency = logRecordPersistency;
		this.time = time;
	}


	public String getLogId()
	{
		return logId;
	}
	
	public void setLogId(String logId)
	{
		this.logId = logId;
	}
	
	public String getSourceKey()
	{
		return sourceKey;
	}
	
	public void setSourceKey(String sourceKey)
	{
		this.sourceKey = sourceKey;
	}


	public LogRecordPersistency getLogRecordPersistency()
	{
		return logRecordPersistency;
	}


	public void setLogRecordPersistency(LogRecordPersistency logRecordPersistency)
	{
		this.logRecordPersistency = logRecordPersistency;
	}


	public long getTime()
	{
		return time;
	}


	public void setTime(long time)
	{
		this.time = time;
	}
	
	/**
	 * Copies through super.clone; the LogRecordPersistency reference is not duplicated here. If
	 * CloneNotSupportedException is thrown, the same instance is returned, so the result may be
	 * shared with the original.
	 */
	public StoreCollectionCommitLogExtraData clone()
	{
		StoreCollectionCommitLogExtraData result = null;
		try
		{
			result = (StoreCollectionCommitLogExtraData)super.clone();
			return result;
		}
		catch (CloneNotSupportedException e)
		{}
		
		return this;
	}
}
