package zalmerio.eye.search.data.impl.system.datastore;

import zalmerio.eye.data.store.file.DetailedFileBlockInfo;
import zalmerio.eye.data.store.file.FileBlockInfo;
import zalmerio.eye.search.data.SearchDataMetaQuery;
import zalmerio.eye.search.data.SearchDataModelEvent;

/**
 * These are the events returned by the data store search result model. 
 * 
 * One of the available parameters is the {@link FileBlockInfo} the event came from. 
 * 
 * The available simple columns are:
 * <p>  
 * <li> blockId : Internal identifier of the block. 
 * <li> dataStartTime,dataEndTime : Start and end times of the block. 
 * <li> dataReadTime : Read time of the block, only available for detailed block info (0 otherwise). 
 * <li> dataVolume: Data volume of the block, only available for detailed block info (0 otherwise). 
 * <li> eventsCount: Number of events in the block. 
 * <li>  unparsedEventsCount: Number of events in the block that could not be parsed.
 * <li> timeFromLastBlock:  Time passed from the end of the previous block. 
 * <li> errorsCount: 1 when the block starts before the previous block ended, 0 otherwise.
 * </p> 
 */

public class SearchDataModelDataStoreEvent extends SearchDataModelEvent
{

	private static final long serialVersionUID = -4537837508336056432L;
	
	/*==================== Members =============================*/
	/**
	 * The event from the block  
	 */
	protected FileBlockInfo fileBlockEvent = null;
	/**
	 * Time from the end of the previous block
	 */
	protected long timeFromPreviousEnd = 0;
	/**
	 * Time from the start of the previous block
	 */
	protected long timeFromPreviousStart = 0;

	/*==================== Getters & Setters =============================*/
	/**
	 * @return the fileBlockEvent
	 */
	public FileBlockInfo getFileBlockEvent()
	{
		return fileBlockEvent;
	}

	/**
	 * @param fileBlockEvent the fileBlockEvent to set
	 */
	public void setFileBlockEvent(FileBlockInfo fileBlockEvent)
	{
		this.fileBlockEvent = fileBlockEvent;
	}

	@Override
	public Object getDataBySimpleMeta(SearchDataMetaQuery metaQuery)
	{
		// A null query or an empty column name yields null rather than an error, so callers must
		// treat null as "no such column".
		String key = metaQuery == null ? null : metaQuery.getColumnName(); 
		if((key == null) || key.length() == 0) return null;

		Object result = null;
		
		// Keys starting with "ext." are looked up first on the event itself and, if absent there,
		// in the log's meta data; every other key goes to the block fields.
		if(key.startsWith("ext."))/* If it is extra data  */
		{
			result = getExtEventData(key);
			if(result == null)
			{/* If the extra data is not event data look at the meta data */
				if(meta != null)
				{
					// This lookup passes the full column name, including the "ext." prefix, to the
					// meta data.
					result = meta.getExtraInfoValue(metaQuery.getColumnName()); 
				}
			}
			
		}else
		{/* no .ext  use the 'internal name' */
			result = getValueFromBlock(key);
		}
		return result;
	}

	protected Object getValueFromBlock(String key)
	{
		// With no block attached, every simple column is null, including timeFromLastBlock and
		// errorsCount.
		if(fileBlockEvent == null ) return null;
		
		// Keys are matched ignoring case, so "blockId" and "BLOCKID" both hit this branch; numeric
		// columns always come back as Double, even the long ids and counts.
		if(key.equalsIgnoreCase("blockid"))
		{
			return new Double(fileBlockEvent.getBlockId());
		}else if(key.equalsIgnoreCase("dataStartTime"))
		{
			return new Double(fileBlockEvent.getStartTime());
		}else if(key.equalsIgnoreCase("dataEndTime"))
		{
			return new Double(fileBlockEvent.getEndTime());
		}else if(key.equalsIgnoreCase("dataReadTime"))
		{
			if(fileBlockEvent instanceof DetailedFileBlockInfo)
			{
				return new Double(((DetailedFileBlockInfo)fileBlockEvent).getReadTime());
			}else
			{
				return new Double(0);
			}
			 
		}else if(key.equalsIgnoreCase("dataVolume"))
		{
			if(fileBlockEvent instanceof DetailedFileBlockInfo)
			{
				return new Double(((DetailedFileBlockInfo)fileBlockEvent).getDataSize());
			}else
			{
				return new Double(0);
			}
			 
		}else if(key.equalsIgnoreCase("eventsCount"))
		{
			// eventsCount and unparsedEventsCount are 0 for a plain block, not only the read time
			// and volume.
			if(fileBlockEvent instanceof DetailedFileBlockInfo)
			{
				return new Double(((DetailedFileBlockInfo)fileBlockEvent).getDataCount());
			}else
			{
				return new Double(0);
			}
		}else if(key.equalsIgnoreCase("unparsedEventsCount"))
		{
			if(fileBlockEvent instanceof DetailedFileBlockInfo)
			{
				return new Double(((DetailedFileBlockInfo)fileBlockEvent).getDataCount2());
			}else
			{
				return new Double(0);
			}
		}else if(key.equalsIgnoreCase("timeFromLastBlock"))
		{
			// This is the block's start minus the previous block's end, e.g. a start of 1000 after
			// an end of 1200 gives -200.
			return new Double(timeFromPreviousEnd);			 
		}else if(key.equalsIgnoreCase("errorscount"))
		{
			// A negative gap means this block starts before the previous one ended, e.g. the -200
			// above yields 1; a gap of exactly 0 yields 0.
			return timeFromPreviousEnd < 0 ? new Double(1):new Double(0);			 
		}
		return null;
	}

	/**
	 * @return the timeFromPreviousEnd
	 */
	public long getTimeFromPreviousEnd()
	{
		return timeFromPreviousEnd;
	}

	/**
	 * @param timeFromPreviousEnd the timeFromPreviousEnd to set
	 */
	public void setTimeFromPreviousEnd(long timeFromPreviousEnd)
	{
		this.timeFromPreviousEnd = timeFromPreviousEnd;
	}

	/**
	 * @return the timeFromPreviousStart
	 */
	public long getTimeFromPreviousStart()
	{
		return timeFromPreviousStart;
	}

	/**
	 * @param timeFromPreviousStart the timeFromPreviousStart to set
	 */
	public void setTimeFromPreviousStart(long timeFromPreviousStart)
	{
		this.timeFromPreviousStart = timeFromPreviousStart;
	}

}
