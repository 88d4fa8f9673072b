package zalmerio.eye.data.store.file;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;

/**
 * Holds a GZip compressed byte array of block data together with its block header,
 * data counts and data size.
 */
public class GZipBytesArrayPersistency extends FilePersistable
{
	private static final long     serialVersionUID                   = 1441675791187823927L;
	public  static final String   GZIP_BYTES_ARRAY_PERSISTENCY_TYPE  = "GZipBytesArrayPersistencyType";
	public  static final byte     GZIP_BYTES_ARRAY_VERSION_1         = 1;
	public  static final byte     GZIP_BYTES_ARRAY_CURRENT_VERSION   = GZIP_BYTES_ARRAY_VERSION_1;
	
	protected byte[]              dataBytes                          = null;
	protected long                blockId                            ;
	protected int                 totalBlockLength                   ;
	protected int                 blockHeaderLength                  ;
	protected int                 dataSize                           ;
	protected int                 dataCount                          ;
	protected int                 dataCount2                         ;
	protected byte                version                            ;
	protected BlockHeader         blockHeader                        ;
	protected byte[][]            multiBytes                         ;
	protected HashMap<String,Object>        extraData                ; // this is a general key-value map blocks may use for various purpose. It is caller responsibility to cast the values to their appropriate types
	
	/**
	 * A non-null header is called back at once so it can fill fields of this object; blockHeader
	 * is already assigned by then, so the callback may read it.
	 */
	public GZipBytesArrayPersistency(byte[] dataBytes, BlockHeader blockHeader)
	{
		this.dataBytes     = dataBytes ;
		this.blockHeader   = blockHeader;
		
		if (blockHeader != null)
		{
			blockHeader.updateGZipBytesArrayPersistency(this);
		}
	}
	
	/**
	 * Stream writing is not used by this persistable; always returns null.
	 */
	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest persistWriteRequest) throws Exception
	{
		return null;
	}

	/**
	 * Returns a GZip persistent data info holding the bytes, block header, counts, size and extra data of this object.
	 */
	@Override
	public PersistentDataInfo write() throws Exception
	{
		// The arrays, header and extra data map are passed as references, so later changes to this
		// object's arrays or map are seen through the returned info.
		GZipPersistentDataInfo info = new GZipPersistentDataInfo();
		
		info.setBytes(this.dataBytes);
		info.setMultiBytes(this.multiBytes);
		info.setBlockHeader(this.blockHeader);
		info.setDataCount(dataCount);
		info.setDataCount2(dataCount2);
		info.setDataLength(dataSize);
		info.setExtraData(extraData);
		
		return info;
	}
	
	/**
	 * Copies the block id, data size and data count from the given block information.
	 */
	public void updateFromBlockInfo(BlockInfo blockInfo)
	{
		if (blockInfo != null)
		{
			this.setBlockId(blockInfo.getBlockId());
			this.setDataSize(blockInfo.getDataSize());
			this.setDataCount(blockInfo.getDataCount());
		}
	}

	
	/**
	 * Reading from a stream leaves this object unchanged.
	 */
	@Override
	public void read(ObjectInputStream in, PersistableReadRequest persistentReadRequest) throws Exception
	{
	}


	@Override
	protected void setCurrentVersion()
	{
	}


	@Override
	public long                      getDataSize                              ()
	{
		return this.dataSize;
	}

	@Override
	public void clear()
	{
	}
	
	/**
	 * The map is created on first use, so getExtraData() returns null until a key has been added.
	 */
	public void addExtraData(String key, Object data)
	{
		if (extraData == null)
		{
			extraData = new HashMap<String,Object>();
		}
		
		// A repeated key replaces the earlier value.
		extraData.put(key, data);
	}
	
	/**
	 * Returns null both when the key is absent and when no extra data was ever added.
	 */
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
	 * @return the dataBytes
	 */
	public byte[] getDataBytes()
	{
		return this.dataBytes;
	}

	/**
	 * @param dataBytes the dataBytes to set
	 */
	public void setDataBytes(byte[] dataBytes)
	{
		this.dataBytes = dataBytes;
	}

	/**
	 * @return the blockId
	 */
	public long getBlockId()
	{
		return this.blockId;
	}

	/**
	 * @param blockId the blockId to set
	 */
	public void setBlockId(long blockId)
	{
		this.blockId = blockId;
	}

	/**
	 * @return the totalBlockLength
	 */
	public int getTotalBlockLength()
	{
		return this.totalBlockLength;
	}

	/**
	 * @param totalBlockLength the totalBlockLength to set
	 */
	public void setTotalBlockLength(int totalBlockLength)
	{
		this.totalBlockLength = totalBlockLength;
	}

	/**
	 * @return the blockHeaderLength
	 */
	public int getBlockHeaderLength()
	{
		return this.blockHeaderLength;
	}

	/**
	 * @param blockHeaderLength the blockHeaderLength to set
	 */
	public void setBlockHeaderLength(int blockHeaderLength)
	{
		this.blockHeaderLength = blockHeaderLength;
	}

	/**
	 * @return the dataCount
	 */
	public int getDataCount()
	{
		return this.dataCount;
	}

	/**
	 * @param dataCount the dataCount to set
	 */
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
	}

	/**
	 * @return the dataCount2
	 */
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

	/**
	 * @return the version
	 */
	@Override
	public byte getVersion()
	{
		return this.version;
	}

	/**
	 * @param version the version to set
	 */
	@Override
	public void setVersion(byte version)
	{
		this.version = version;
	}

	/**
	 * @param dataSize the dataSize to set
	 */
	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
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
	 * @return the multiBytes
	 */
	public byte[][] getMultiBytes()
	{
		return this.multiBytes;
	}

	/**
	 * @param multiBytes the multiBytes to set
	 */
	public void setMultiBytes(byte[][] multiBytes)
	{
		this.multiBytes = multiBytes;
	}

	/**
	 * @return the extraData
	 */
	public HashMap<String, Object> getExtraData()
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
}
