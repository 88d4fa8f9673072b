/*
 * Carries the parameters of one read: format version, block id, a running uid counter, read time,
 * optional block filter, time zones and flags. Persistable.updateFromReadRequest takes its time
 * zone from the persistency time zone held here.
 */
package zalmerio.eye.data.store.data;

import java.util.TimeZone;

import zalmerio.eye.data.store.file.BlockFilter;
import zalmerio.eye.data.store.file.FileHandlerRequest;

public class PersistableReadRequest
{

	protected int version;
	
	protected long blockId;
	
	/**
	 * Next uid to hand out; getUidAndIncrement advances it.
	 */
	protected long currUid = 0;
	
	protected long readTime = 0;
	
	protected BlockFilter blockFilter = null;
	
	protected String persistencyTimeZone;
	
	protected TimeZone storedTimeZone;
	
	protected TimeZone runtimeTimeZone;
	
	protected boolean writeable;

	/**
	 * Defaults are: child persistables read, no retry, not writeable, no block filter.
	 */
	protected boolean readChildPersistables = true;

	protected boolean retry = false;

	
	/**
	 * Block id, uid counter and read time stay at 0.
	 */
	public PersistableReadRequest(int version)
	{
		this.version = version;
	}

	public PersistableReadRequest(int version, long blockId, long currUid, long readTime)
	{
		this.version = version;
		this.blockId = blockId;
		this.currUid = currUid;
		this.readTime = readTime;
	}
	
	/**
	 * Does nothing here; the request argument is ignored.
	 */
	public void updateFromFileHandlerRequest(FileHandlerRequest request)
    {
	    
    }
	
	public long getUidAndIncrement()
	{
		// Post-increment: with currUid 0 the call returns 0 and leaves 1, so the next call returns
		// 1.
		return this.currUid++;
	}
	
	public int getVersion()
	{
    	return this.version;
	}

	public void setVersion(int version)
	{
    	this.version = version;
	    
	}
	
	public long getBlockId()
    {
    	return this.blockId;
    }

	public void setBlockId(long blockId)
    {
    	this.blockId = blockId;
	    
    }

	public long getCurrUid()
    {
    	return this.currUid;
    }

	public void setCurrUid(long currUid)
    {
    	// Sets which uid getUidAndIncrement returns next.
    	this.currUid = currUid;
	    
    }

	public long getReadTime()
    {
    	return this.readTime;
    }

	public void setReadTime(long readTime)
    {
    	this.readTime = readTime;
	    
    }

	public BlockFilter getBlockFilter()
    {
    	return this.blockFilter;
    }

	public void setBlockFilter(BlockFilter blockFilter)
    {
    	this.blockFilter = blockFilter;
	    
    }

	
    public String getPersistencyTimeZone()
    {
        return this.persistencyTimeZone;
    }
    
    /**
     * Held as a string, unlike the two TimeZone objects below.
     */
    public void setPersistencyTimeZone(String persistencyTimeZone)
    {
        this.persistencyTimeZone = persistencyTimeZone;
    }
    
    public TimeZone getStoredTimeZone()
    {
        return this.storedTimeZone;
    }
    
    public void setStoredTimeZone(TimeZone storedTimeZone)
    {
        this.storedTimeZone = storedTimeZone;
    }
    
    public TimeZone getRuntimeTimeZone()
    {
        return this.runtimeTimeZone;
    }
    
    public void setRuntimeTimeZone(TimeZone runtimeTimeZone)
    {
        this.runtimeTimeZone = runtimeTimeZone;
    }

	public boolean isWriteable()
    {
    	return this.writeable;
    }

	public void setWriteable(boolean writeable)
    {
    	this.writeable = writeable;
	    
    }

	public boolean isReadChildPersistables()
    {
    	return this.readChildPersistables;
    }

	public void setReadChildPersistables(boolean readChildPersistables)
    {
    	this.readChildPersistables = readChildPersistables;
	    
    }

	public boolean isRetry()
    {
    	return this.retry;
    }

	public void setRetry(boolean retry)
    {
    	this.retry = retry;
	    
    }
}
