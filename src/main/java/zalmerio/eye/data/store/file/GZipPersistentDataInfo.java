package zalmerio.eye.data.store.file;

import java.util.HashMap;

import zalmerio.eye.data.store.data.PersistentDataInfo;

/**
 * Persistent data info whose block id, times and time zone come from the held block header when
 * there is one.
 */
public class GZipPersistentDataInfo extends PersistentDataInfo
{
	private static final long     serialVersionUID = -8719439175497494167L;
	protected BlockHeader         blockHeader      ;
	protected HashMap<String,Object>        extraData      ; // this is a general key-value map blocks may use for various purpose. It is caller responsibility to cast the values to their appropriate types
	protected int                   dataCount2     ;
	
	/**
	 * The blockId argument is ignored; the same held header, possibly null, is returned on every
	 * call.
	 */
	@Override
	public BlockHeader createBlockHeader(long blockId)
	{
		// returns the block header held by this info
		return this.blockHeader;
	}
	
	@Override
	public long getBlockId()
	{
		// -1 is returned when no header is held, so callers can tell it from a real block id.
		return (this.blockHeader != null ? this.blockHeader.getBlockId() : -1);
	}
	
	@Override
	public long getDataStartTime()
	{
		return (this.blockHeader != null ? this.blockHeader.getDataStartTime() : super.getDataStartTime());
	}
	
	@Override
	public long getDataEndTime()
	{
		return (this.blockHeader != null ? this.blockHeader.getDataEndTime() : super.getDataEndTime());
	}
	
	@Override
	public long getLastReadTime()
	{
		// The last read time reported here is the header's last modified time.
		return (this.blockHeader != null ? this.blockHeader.getLastModified() : super.getLastReadTime());
	}

	@Override
	public String getTimeZone()
	{
		return (this.blockHeader != null ? this.blockHeader.getTimeZone() : super.getTimeZone());
	}
	
	public void addExtraData(String key, Object data)
	{
		if (extraData == null)
		{
			extraData = new HashMap<String,Object>();
		}
		
		extraData.put(key, data);
	}
	
	public Object getExtraData(String key)
	{
		Object result = null;
		
		if (this.extraData != null)
		{
			result = extraData.get(key);
		}
		
		return result;
	}

	/**
	 * @return the blockHeader
	 */
	public BlockHeader getBlockHeader()
	{
		return this.blockHeader;
	}

	/**
	 * @param blockHeader the blockHeader to set
	 */
	public void setBlockHeader(BlockHeader blockHeader)
	{
		this.blockHeader = blockHeader;
	}

	/**
	 * @return the extraData
	 */
	public HashMap<String,Object> getExtraData()
	{
		return this.extraData;
	}

	/**
	 * @param extraData the extraData to set
	 */
	public void setExtraData(HashMap<String, Object> extraData)
	{
		this.extraData = extraData;
	}
	
	/**
	 * @return the dataCount2
	 */
	@Override
	public int getDataCount2()
	{
		return this.dataCount2;
	}

	/**
	 * @param dataCount2 the dataCount2 to set
	 */
	public void setDataCount2(int dataCount2)
	{
		this.dataCount2 = dataCount2;
	}
}
