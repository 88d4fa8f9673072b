/*
 * Groups child FilePersistables into one persistable. Children are appended in order and each gets
 * its list index as id, while the parent's org block id and data start and end times are widened
 * to cover them. writeToStoreOutput serializes every child into one GZIP-compressed byte array and
 * returns a MultiPersistentDataInfo holding the per-child infos. A file name or org block id set
 * on the parent is pushed down to every child, and updateFromPersistables recomputes the parent's
 * time range after each child has prepared its data.
 */
package zalmerio.eye.data.store.data;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.StoreOutputStream;

public abstract class MultiPersistable extends FilePersistable
{
	private static final long serialVersionUID = 3523422878535701204L;

	/**
	 * Children in insertion order; a child's index here is the id addPersistable gives it.
	 */
	protected List<FilePersistable> persistables = new ArrayList<FilePersistable>();

	protected FilePersistable current = null;
	
	protected long dataSize = 0;
	protected long currentDataSize = 0;
	
	/**
	 * Marked transient, so Java serialization leaves it out and a deserialized instance starts
	 * with false.
	 */
	protected transient boolean hasNewData = false;
	
	/**
	 * Defaults to true; writeToStoreOutput copies only a false value onto the info it builds.
	 */
	protected boolean ordered = true;
	
	public static final byte MULTI_PERSISTABLE_VERSION_1 = 1;

	public static final byte MULTI_PERSISTABLE_CURRENT_VERSION = MULTI_PERSISTABLE_VERSION_1;
	
    protected void setCurrentVersion()
    {
        this.version = MULTI_PERSISTABLE_CURRENT_VERSION;
    }
    
	/**
	 * Factory hook so subclasses can return their own info type; writeToStoreOutput calls it once
	 * per write.
	 */
	protected MultiPersistentDataInfo createMultiPersistentDataInfo(long lastReadTime, byte[] bytes, long totalDataLength, long startTime, long endTime)
    {
	    return new MultiPersistentDataInfo(lastReadTime, bytes, totalDataLength, startTime, endTime);
    }

	/**
	 * Runs last in writeToStoreOutput; the base version copies this object's time zone onto the
	 * info.
	 */
	protected void updatePersistentDataInfo(PersistentDataInfo persistentDataInfo) 
	{
		persistentDataInfo.setTimeZone(this.getTimeZone());
    }
	
    public PersistentDataInfo writeToStoreOutput() throws Exception 
	{
		// With no children nothing is written and null is returned.
		if (this.persistables != null && this.persistables.size() > 0)
		{
			StoreOutputStream storeOut = null;
			ObjectOutputStream bytesObjectOut = null;
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

			PersistentDataInfo info;
			
			long totalDataLength = 0;
			long lastReadTime = 0;
			
			byte[] bytes = null;
			
			MultiPersistentDataInfo multiInfo;
			
			ArrayList infos = new ArrayList();
			
			try
			{
				// Children go through a GZIP stream wrapped in an ObjectOutputStream into memory,
				// preceded by their count.
				bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
				storeOut = new StoreOutputStream(bytesObjectOut);
				
				storeOut.writeInt(this.persistables.size());
				
				FilePersistable persistable;
				
				for(int i=0; i<this.persistables.size(); i++)
				{
					persistable = this.persistables.get(i);
					
					// Read times default to -1 and lastReadTime starts at 0, so only positive read
					// times count; children at -1, 5 and 3 give 5, and all -1 gives 0.
					if(persistable.getReadTime() > lastReadTime)
					{
						lastReadTime = persistable.getReadTime();
					}
					
					info = persistable.write(storeOut);
					
					infos.add(info);
					
					// Sums the children's reported data lengths; this total is kept apart from the
					// length of the compressed byte array.
					totalDataLength += info.getDataLength();
				}
					
			}
			finally
			{
				if(storeOut != null)
				{
					// Errors from close are swallowed, while an exception from a child's write
					// still propagates after the close and no info is built.
					try
					{
						storeOut.close();
					}
					catch (Exception exc)
					{
						
					}
				}
			}
			
			
			// The buffer is read only after storeOut has been closed in the finally block.
			bytes = bytesOut.toByteArray(); 
			
			multiInfo = this.createMultiPersistentDataInfo(lastReadTime, bytes, totalDataLength, this.getDataStartTime(), this.getDataEndTime());

			multiInfo.setInfos(infos);
			
			multiInfo.setLastReadTime(lastReadTime);
			
			// -1 means no org block id has been set, and the info then keeps its own block id.
			if(this.getOrgBlockId() != -1)
			{
				multiInfo.setBlockId(this.getOrgBlockId());
			}
			
			if(!isOrdered())
			{
				multiInfo.setOrdered(false);
			}
			
			this.updatePersistentDataInfo(multiInfo);
			
			return multiInfo;
		}
	    return null;
    }

	public synchronized void addPersistable(FilePersistable persistable)
    {
		if(persistable != null)
		{
			final boolean added = this.persistables.add(persistable);
			// ArrayList.add returns true, so the id is the new child's index, e.g. 0 for the first
			// child.
			if(added)
			{
				persistable.setId(this.persistables.size()-1);     
			}    
			
			// This goes through the override of setOrgBlockId below, so every child already in the
			// list also gets the new, larger org block id.
			if(persistable.getOrgBlockId() > this.getOrgBlockId())
			{
				this.setOrgBlockId(persistable.getOrgBlockId());
			}
			
			final long persistableDataStartTime = persistable.getDataStartTime();
			final long persistableDataEndTime = persistable.getDataEndTime();
			// The parent's start time defaults to -1, and no valid time is below that, so an unset
			// start time is taken from the child directly; a child whose start is -1 is skipped.
			if(persistableDataStartTime != -1 && (this.getDataStartTime() == -1 || persistableDataStartTime < this.getDataStartTime()))
			{
				this.setDataStartTime(persistableDataStartTime);
			}
			// The parent's end defaults to -1, so any child end of 0 or more replaces an unset
			// end.
			if(persistableDataEndTime > this.getDataEndTime())
			{
				this.setDataEndTime(persistableDataEndTime);
			}
		}
    }
	
	public FilePersistable getFirstPersistable()
	{
		if(this.persistables.size() > 0)
		{
			return this.persistables.get(0);
		}
		
		return null;
	}

	public FilePersistable getLastPersistable()
	{
		if(this.persistables.size() > 0)
		{
			return this.persistables.get(this.persistables.size()-1);
		}
		
		return null;
	}
	
	public synchronized FilePersistable getPersistable(int index)
	{
		// Only an index at or past the end is turned into null.
		if(index >= this.persistables.size())
		{
			return null;
		}

		return this.persistables.get(index);
	}

	public synchronized boolean setPersistable(int index, FilePersistable filePersistable)
	{
		if(index >= this.persistables.size())
		{
			return false;
		}

		// The replacement child gets no id, and the parent's times are not updated.
		this.persistables.set(index, filePersistable);
		
		return true;
	}


	public synchronized int getLength()
	{
		return this.persistables.size();
	}

	@Override
    public void clear() 
    {
		// Times, org block id and currentDataSize are left unchanged.
		this.persistables.clear();
		this.current = null;
		this.dataSize = 0;
    }
	
	public void setFileName(String fileName)
	{
		// The name is then copied onto every child, overwriting their own.
		super.setFileName(fileName);
		

		if ((this.persistables != null) && (this.persistables.size() > 0))
		{
			FilePersistable persistable = null;
		
			for(int i=0; i<this.persistables.size(); i++)
			{
				persistable = this.persistables.get(i);
				
				persistable.setFileName(fileName);
			}
		}
	}
	
	public void setOrgBlockId(long blockId)
	{
		// The id is then copied onto every child; addPersistable relies on this when it raises the
		// parent's id.
		super.setOrgBlockId(blockId);
		

		if ((this.persistables != null) && (this.persistables.size() > 0))
		{
			FilePersistable persistable = null;
		
			for(int i=0; i<this.persistables.size(); i++)
			{
				persistable = this.persistables.get(i);
				
				persistable.setOrgBlockId(blockId);
			}
		}
	}
	
	public abstract FilePersistable getPersistable(); 
	
	public long getDataSize()
	{
		return this.dataSize;
	}

	public List<FilePersistable> getPersistables()
	{
		// Returns the live list, so changes made through it skip the id and time bookkeeping of
		// addPersistable.
		return this.persistables;
	}
	
	public void setPersistables(List<FilePersistable> persistables) 
	{
		// Children of the new list keep the ids and times they carry; the parent's range changes
		// only when updateFromPersistables runs.
		this.persistables = persistables;
    }

	public boolean hasNewData()
	{
		return this.hasNewData;
	}

	public void setHasNewData(boolean hasNewData)
	{
		this.hasNewData = hasNewData;
	}

	
	
	
	
	public boolean isOrdered()
    {
    	return this.ordered;
    }


	public void setOrdered(boolean ordered)
    {
    	this.ordered = ordered;
    }


	public void postRead()
	{

	}

	public abstract void addData(Persistable persistable);
	
	public void prepareData(PersistableDetailsMap detailsMap)
	{
	    this.updateFromPersistables(detailsMap);
	}
	
	public void updateFromPersistables(PersistableDetailsMap detailsMap)
	{
		long startTime = -1;
		long endTime = -1;
		long persistableStartTime = -1;
		long persistableEndTime = -1;
		
		if ((this.persistables != null) && (this.persistables.size() > 0))
		{
			FilePersistable persistable = null;
		
			// Walks children from last to first, calling prepareData on each before reading its
			// times, so the times used are those left after preparation.
			for(int i=this.persistables.size()-1; i>=0; i--)
			{
				persistable = this.persistables.get(i);
				
				persistable.prepareData(detailsMap);
				
				persistableStartTime = persistable.getDataStartTime();
				persistableEndTime = persistable.getDataEndTime();
				
				// The -1 check on startTime is needed because -1 would otherwise win every
				// minimum; a child whose start is -1 is skipped.
				if(persistableStartTime != -1 && (startTime == -1 ||  (persistableStartTime < startTime)))
				{
					startTime = persistableStartTime;
				}
				
				if(persistableEndTime > endTime)
				{
					endTime = persistableEndTime;
				}
			}
		}
		
		// With no children, or only children whose times are -1, the parent keeps its times;
		// children (10,20), (-1,-1) and (5,15) give start 5 and end 20.
		if(startTime != -1)
		{
			this.setDataStartTime(startTime);
		}
		
		if(endTime != -1)
		{
			this.setDataEndTime(endTime);
		}
	}
}
