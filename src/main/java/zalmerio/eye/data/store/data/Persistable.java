/*
 * Base for serializable stored objects, holding version, uid, read time and time zone, plus data
 * start and end times kept in a lazily created inner PersistableTimeInfo. Time fields use -1 for
 * unset: getters return -1 while that object does not exist, and setters create it on first use.
 * Times can be stored as int offsets from a base with updateTimeOffsets and restored with
 * updateStartAndEndTime.
 */
package zalmerio.eye.data.store.data;

import java.io.Serializable;

import zalmerio.eye.data.store.file.StoreOutput;
import zalmerio.eye.util.DateUtil;

public abstract class Persistable implements Serializable
{
	private static final long serialVersionUID = 8463019247394551853L;

	protected byte version;
	
	/**
	 * Defaults to -1; MultiPersistable takes the largest value among its children.
	 */
	protected long readTime = -1;
	protected long uid;
	protected String timeZone;
	
	/**
	 * Created on demand by getTimeInfo, so an object that never sets a time carries none.
	 */
	protected PersistableTimeInfo timeInfo;
	
	public abstract long getDataSize();
	
	public abstract void clear();
	
    public void prepareData(PersistableDetailsMap detailsMap) 
    {
       
    }
    
    public boolean canAddData(Persistable persistable)
    {
		// Only time zones are compared, through DateUtil.timeZoneMatches on this object's zone and
		// the other's.
		final String persistableTimeZone = persistable.getTimeZone();
		
		return DateUtil.timeZoneMatches(this.getTimeZone(), persistableTimeZone); 
    }
    
    public void updateTimeOffsets(long base)
    {
    	// Offsets are the time minus base, cast to int, and unset times are skipped; start 1000
    	// with base 400 stores 600.
    	if(this.getDataStartTime() != -1)
    	{
    		this.setTimeOffsetOfDataStartTime((int) (this.getDataStartTime() - base));
    	}
    	
    	if(this.getDataEndTime() != -1)
    	{
    		this.setTimeOffsetOfDataEndTime((int) (this.getDataEndTime() - base));
    	}
    }
    
    public void updateStartAndEndTime(long base)
    {
    	// Reverses updateTimeOffsets: base 400 plus offset 600 restores 1000, and an offset of -1
    	// counts as unset.
    	if(this.getTimeOffsetOfDataStartTime() != -1)
    	{
    		this.setDataStartTime(base+this.getTimeOffsetOfDataStartTime());
    	}
    	
    	if(this.getTimeOffsetOfDataEndTime() != -1)
    	{
    		this.setDataEndTime(base+this.getTimeOffsetOfDataEndTime());
    	}
    }
    
    protected void updateFromReadRequest(PersistableReadRequest request)
    {
        // The request's persistency time zone replaces this object's, even when it is null.
        String timeZone = request.getPersistencyTimeZone();
        
        this.setTimeZone(timeZone);
    }
    
    protected class PersistableTimeInfo implements Serializable
    {
    	private static final long serialVersionUID = 337580931146155726L;
    	
    	/**
    	 * Every field starts at -1, the unset marker that the outer getters and MultiPersistable
    	 * check.
    	 */
    	protected long dataStartTime = -1;
        protected long dataEndTime = -1;
        
        protected long readTime = -1;

    	protected int timeOffsetOfDataStartTime = -1;
		protected int timeOffsetOfDataEndTime = -1;

    }

    protected PersistableTimeInfo getTimeInfo()
    {
    	if(this.timeInfo == null)
    	{
    		// The second null check under the lock keeps two threads from creating separate
    		// instances.
    		synchronized(this)
    		{
    			if(this.timeInfo == null)
    			{
    				this.timeInfo = new PersistableTimeInfo();
    			}
    		}
    	}
    	
    	return this.timeInfo;
    }


    protected void clearTimeInfo()
    {
		synchronized(this)
		{
				// A fresh instance puts every time and offset back to -1.
				this.timeInfo = new PersistableTimeInfo();
		}
    }
   
	public boolean isWritable()
	{
		return true;
	}
    
    public PersistableWriteRequest createWriteRequest()
    {
        return new PersistableWriteRequest();
    }
    
    public PersistentDataInfo write(StoreOutput storeOutput) throws Exception
    {
        // The base version writes nothing.
        return null;
    }

    public byte getVersion()
    {
    	return this.version;
    }

	public void setVersion(byte version)
    {
    	this.version = version;
    }

	public int getTimeOffsetOfDataStartTime()
    {
		// Reading never creates the time info; only the setters do.
		if(this.timeInfo == null)
		{
			return -1;
		}
		
		return this.timeInfo.timeOffsetOfDataStartTime;
    }

	public void setTimeOffsetOfDataStartTime(int timeOffsetOfDataStartTime)
    {
		PersistableTimeInfo timeInfo = getTimeInfo();
		
		timeInfo.timeOffsetOfDataStartTime = timeOffsetOfDataStartTime;
	    
    }

	public int getTimeOffsetOfDataEndTime()
    {
		if(this.timeInfo == null)
		{
			return -1;
		}
		
		return this.timeInfo.timeOffsetOfDataEndTime;
    }

	public void setTimeOffsetOfDataEndTime(int timeOffsetOfDataEndTime)
    {
		PersistableTimeInfo timeInfo = getTimeInfo();
		
		timeInfo.timeOffsetOfDataEndTime = timeOffsetOfDataEndTime;
	    
    }
	
    public long getDataStartTime()
    {
		if(this.timeInfo == null)
		{
			return -1;
		}
		
		return this.timeInfo.dataStartTime;
    }
    
	public void setDataStartTime(long dataStartTime)
    {
		PersistableTimeInfo timeInfo = getTimeInfo();
		
		timeInfo.dataStartTime = dataStartTime;
    }

	public long getDataEndTime()
    {
		if(this.timeInfo == null)
		{
			return -1;
		}
		
		return this.timeInfo.dataEndTime;
    }
	
	public void setDataEndTime(long dataEndTime)
    {
		PersistableTimeInfo timeInfo = getTimeInfo();
		
		timeInfo.dataEndTime = dataEndTime;
    }

	public long getReadTime()
    {
    	// The outer field backs these accessors, not the readTime inside PersistableTimeInfo.
    	return this.readTime;
    }

	public void setReadTime(long readTime)
    {
    	this.readTime = readTime;
	    
    }

	public long getUid()
    {
    	return this.uid;
    }

	public void setUid(long uid)
    {
    	this.uid = uid;
	    
    }

	public String getTimeZone()
    {
    	return this.timeZone;
    }

	public void setTimeZone(String timeZone)
    {
    	this.timeZone = timeZone;
	    
    }

}
