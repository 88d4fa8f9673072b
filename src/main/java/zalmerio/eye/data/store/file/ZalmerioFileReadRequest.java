package zalmerio.eye.data.store.file;

import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.data.filters.DateFilter;

/**
 * 
 * 
 * This class will aggregate the read request into an object.<br/>
 * The object that will be passed inside of it to the {@link ZalmerioFileHandler} will determine exactly
 * which data should it read from {@link ZalmerioFileReader}.
 * 
 *
 */
public class ZalmerioFileReadRequest implements Cloneable {
	/**
	 * -1 is the default used by the no-arg constructor.
	 */
	protected long blockId=-1; 
	/**
	 * The default of 0 equals REQUESTED_BLOCK, so a new request reads the block named by blockId
	 * until another fetch type is set.
	 */
	protected int fetchType=0;
	protected long fromBlockId; 
	protected long toBlockId;
	/**
	 * -1 is the initial value and means no count has been set.
	 */
	protected int numberOfBlocksToRead=-1;
	protected FilePersistencyFactory factory;
	protected boolean headersOnly=false; 
	protected BlockFilter blockFilter;
	protected boolean keepOpen=false; 
	//this should be set to one valid value of the IDataEntityProvider object
	//which is implemented by the DataEntity object:
	protected int dataViewMode=0;
	protected DateFilter dateFilter;
	protected boolean forward=true;
	protected TimeZone runtimeTimeZone;
	protected boolean retry=false;
	
	/**
	 * 
	 * This property will direct the reader to read a block by its ID.<br/>
	 * It will only return the requested block only if it exists.<br/>
	 * {@code However, it may return ANOTHER block if this block's ID is only close to the requested ID's.} 
	 */
	public static final int REQUESTED_BLOCK=0;
	/**
	 * 
	 * This property request will direct the reader to read a Block in an 'Iterator manner'<br/>
	 * The next block will be read, from <i>the beginning of the current block's file!</i><br/>
	 * It will return NULL if the next block does not exist.
	 */
	public static final int NEXT_BLOCK=1;
	/**
	 * 
	 * Similar to {@link #NEXT_BLOCK} this property will direct the reader to read a Block 
	 * in an 'Iterator manner' backwards now<br/>
	 * Again, the previous block will be read, from <i>the beginning of the current block's file!</i><br/>
	 * It will return NULL if the previous block does not exist.
	 *
	 */
	public static final int PREVIOUS_BLOCK=2;
	/**
	 * 
	 * This property will direct the Reader to read the first block ever created for the object,
	 * regardless of its date / timestamp.
	 */
	public static final int FIRST_BLOCK=3;
	/**
	 * 
	 * This property will direct the reader to read the <i>last data entry</i> which was persisted
	 * for the object.<br/>
	 * The block will be returned and the last data entry could be picked.
	 * 
	 */
	public static final int LAST_BLOCK=4;
	/**
	 * 
	 * This property will direct the reader to read the next available log file<br/>
	 * and return the FIRST block(s) available for reading, from that file.
	 * 
	 * If there's no next file, nothing will be read--NULL will be returned.
	 */
	public static final int NEXT_FILE=5;
	
	protected static final Logger log = Logger.getLogger(ZalmerioFileReadRequest.class);
		
	

	public ZalmerioFileReadRequest(){
		
	}
	
	
	public ZalmerioFileReadRequest(long blockId, FilePersistencyFactory factory){
		this.blockId=blockId;
		this.factory=factory;
	}
	
	
	/**
	 * The copy is shallow. The factory, filters and time zone are shared with the original.
	 * Returns null and logs if cloning fails, which should not happen because the class implements
	 * Cloneable.
	 */
	@Override
	public Object clone(){
		ZalmerioFileReadRequest request=null;
		
		try {
			request=(ZalmerioFileReadRequest) super.clone();
		} catch (CloneNotSupportedException e) {
			log.error("Failed to clone ZalmerioFileReaderRequest (block id: "+blockId+", fetch type: "+fetchType,e);
		}
		
		return request;
	}
	
	
	public FilePersistencyFactory getFactory() {
		return factory;
	}
	
	
	/**
	 * Tests for REQUESTED_BLOCK. The name says "current" but the constant it checks is
	 * REQUESTED_BLOCK.
	 */
	public boolean isCurrentBlock() {
		return fetchType==REQUESTED_BLOCK;
	}
	
	
	public void setCurrentBlock() {
		setFetchType(REQUESTED_BLOCK);
	}
	
	
	public boolean isNextBlock() {
		return fetchType==NEXT_BLOCK;
	}
	
	
	public void setNextBlock() {
		setFetchType(NEXT_BLOCK);
	}
	
	
	public boolean isPreviousBlock() {
		return fetchType==PREVIOUS_BLOCK;
	}
	
	
	public void setPreviousBlock() {
		setFetchType(PREVIOUS_BLOCK);
	}
	
	
	public boolean isFirstBlock() {
		return fetchType==FIRST_BLOCK;
	}
	
	
	public void setFirstBlock() {
		setFetchType(FIRST_BLOCK);
	}
	
	
	public boolean isLastBlock() {
		return fetchType==LAST_BLOCK;
	}
	
	
	public void setLastBlock() {
		setFetchType(LAST_BLOCK);
	}
	
	
	public void setFactory(FilePersistencyFactory factory) {
		this.factory = factory;
	}
	
	
	public long getBlockId() {
		return blockId;
	}
	
	
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}
	
	
	public int getFetchType() {
		return fetchType;
	}
	
	
	/**
	 * No range check is made. Any int is stored, including values that match none of the
	 * constants, and then every isXxx test returns false. NEXT_FILE has no isXxx/setXxx pair and
	 * can only be set here.
	 */
	public void setFetchType(int fetchType) {
		this.fetchType = fetchType;
	}
	
	
	public long getFromBlockId() {
		return fromBlockId;
	}
	
	
	public void setFromBlockId(long fromBlockId) {
		this.fromBlockId = fromBlockId;
	}
	
	
	public long getToBlockId() {
		return toBlockId;
	}
	
	
	public void setToBlockId(long toBlockId) {
		this.toBlockId = toBlockId;
	}
	
	
	public int getNumberOfBlocksToRead() {
		return numberOfBlocksToRead;
	}
	
	
	public void setNumberOfBlocksToRead(int numberOfBlocksToRead) {
		this.numberOfBlocksToRead = numberOfBlocksToRead;
	}
	
	
	public boolean isHeadersOnly() {
		return headersOnly;
	}
	
	
	public void setHeadersOnly(boolean headersOnly) {
		this.headersOnly = headersOnly;
	}
	
	
	public BlockFilter getBlockFilter() {
		return blockFilter;
	}
	
	
	public void setBlockFilter(BlockFilter blockFilter) {
		this.blockFilter = blockFilter;
	}
	
	
	public boolean isKeepOpen() {
		return keepOpen;
	}
	
	
	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}


	public int getDataViewMode() {
		return dataViewMode;
	}


	public void setDataViewMode(int dataViewMode) {
		this.dataViewMode = dataViewMode;
	}


	public DateFilter getDateFilter() {
		return dateFilter;
	}


	public void setDateFilter(DateFilter dateFilter) {
		this.dateFilter = dateFilter;
	}


	public boolean isForward() {
		return forward;
	}


	public void setForward(boolean forward) {
		this.forward = forward;
	}
	
	
	public TimeZone getRuntimeTimeZone() {
		return runtimeTimeZone;
	}
	
	
	public void setRuntimeTimeZone(TimeZone runtimeTimeZone) {
		this.runtimeTimeZone = runtimeTimeZone;
	}
	
	
	public boolean isRetry() {
		return retry;
	}
	
	
	public void setRetry(boolean retry) {
		this.retry = retry;
	}
}
