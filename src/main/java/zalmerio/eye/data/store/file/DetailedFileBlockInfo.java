package zalmerio.eye.data.store.file;

import zalmerio.eye.data.store.data.PersistentDataInfo;

/**
 * Has all of the information about the block
 * 
 */
public class DetailedFileBlockInfo extends FileBlockInfo {
	private static final long serialVersionUID = 893389337599572850L;
	
	/**
	 * The size of the data stored in the block
	 */
	protected int dataSize;
	/**
	 * The number of data units stored in the block
	 */
	protected int dataCount;
	/**
	 * The second data unit count of the block
	 */
	protected int dataCount2;
	/**
	 * The last time the data was read from the block
	 */
	protected long readTime;

	public DetailedFileBlockInfo() {
		super();
	}
	
	public DetailedFileBlockInfo(long blockId, int position, long startTime,
			long endTime, byte state) {
		super(blockId, position, startTime, endTime, state);
	}
	
	/**
	 * A null persistentDataInfo leaves size, counts and read time at zero.
	 */
	public DetailedFileBlockInfo(long blockId, int position, long startTime,
			long endTime, byte state, PersistentDataInfo persistentDataInfo) {
		super(blockId, position, startTime, endTime, state);
		
		if (persistentDataInfo != null) {
			updateFromPersistentDataInfo(persistentDataInfo);
		}
	}
	
	public void updateFromPersistentDataInfo(PersistentDataInfo persistentDataInfo) {
		if (persistentDataInfo != null) {
			// The data length is narrowed to int, so lengths above Integer.MAX_VALUE wrap around.
			setDataSize((int) persistentDataInfo.getDataLength());
			setDataCount(persistentDataInfo.getDataCount());
			setDataCount2(persistentDataInfo.getDataCount2());
			
			setReadTime(persistentDataInfo.getLastReadTime());
		}
	}
	
	/**
	 * Copies only the base FileBlockInfo fields. Size, counts and read time are dropped.
	 */
	protected FileBlockInfo createSimpleFileBlockInfo() {
		FileBlockInfo simpleFileBlockInfo = new FileBlockInfo();
		
		simpleFileBlockInfo.updateFromFileBlockInfo(this);
		
		return simpleFileBlockInfo;
	}
	
	/**
	 * @return the dataSize
	 */
	public int getDataSize() {
		return dataSize;
	}

	/**
	 * @param dataSize the dataSize to set
	 */
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * @return the dataCount
	 */
	public int getDataCount() {
		return dataCount;
	}

	/**
	 * @param dataCount the dataCount to set
	 */
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	/**
	 * @return the dataCount2
	 */
	public int getDataCount2() {
		return dataCount2;
	}

	/**
	 * @param dataCount2 the dataCount2 to set
	 */
	public void setDataCount2(int dataCount2) {
		this.dataCount2 = dataCount2;
	}

	/**
	 * @return the readTime
	 */
	public long getReadTime() {
		return readTime;
	}

	/**
	 * @param readTime the readTime to set
	 */
	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

}
