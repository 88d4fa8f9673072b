/*
 * Describes one file handler operation: its action code, where it applies (directory, key, file
 * name and suffix, store file info), what it carries (one persistable, an array of them, or raw
 * bytes), and options for reading, writing and deleting. The caller picks the action with
 * setWrite, setRead or setDelete and fills only the fields it needs. clone returns a copy that
 * shares every reference field with this request except the block filter.
 */
package zalmerio.eye.data.store.file;

import java.io.FilenameFilter;
import java.util.HashMap;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.data.PersistableWriteRequest;

public class FileHandlerRequest implements Cloneable
{
	/**
	 * setAction accepts any int, so with ACTION_NA or an unknown code isWrite, isRead and isDelete
	 * all return false.
	 */
	public static final int ACTION_NA				= 0;
	public static final int ACTION_WRITE			= 1;
	public static final int ACTION_READ				= 2;
	public static final int ACTION_DELETE			= 3;
	
	// Members
	protected int action 			= ACTION_NA;
	protected String directory;
	protected String key;				
	protected StoreFileInfo storeFileInfo;
	protected String fileName;
	protected String fileNameSuffix;
	
	/**
	 * data, datas and bytes are independent fields; nothing here stops more than one of them being
	 * set.
	 */
	protected FilePersistable data;
	
	protected FilePersistable[] datas;
	
	protected byte[] bytes; 
	
	protected FilePersistencyFactory persistentDataFileFactory;
	
	/**
	 * Reading data is on by default; keeping the file open is off.
	 */
	protected boolean readData 		= true;
	protected boolean keepOpen		= false;
	
	/**
	 * Stays null until setExtraData first stores a value.
	 */
	protected HashMap extraDetails = null;
	
	/**
	 * These read fields and uidBase default to 0, while the block range bounds, writePosition and
	 * the deletion bounds default to -1.
	 */
	protected long readPosition;
	protected long readEndPosition;
	
	protected long readBlockId;
	
	protected long uidBase;
	protected long minBlockToRead = -1;
	protected long maxBlockToRead = -1;
	protected int numberOfBlocksToRead;
	protected BlockFilter blockFilter;
	
	protected String timeZoneId;
	
	protected boolean loadWriteInfo = false;
	
	protected int dataViewMode = 0;
	
	protected boolean forwardReading = false;
	
	protected boolean keepBytesPersistable = false;
	
	protected String extraKeys;
	
	protected FilenameFilter filenameFilter;
	protected FilenameFilter extraKeysFilenameFilter;
	
	protected boolean deflateDataBytes = false;
	protected boolean getReadPositions = false;
	
	protected boolean retry = false;
	
	protected long writePosition = -1;
	protected boolean openNewFile = false;
	protected boolean writeToTempFile = false;
	
	protected boolean commitAfterWrite = false;
	
	/**
	 * Deletion bounds come in pairs of a block id and an inner block within it, one pair for the
	 * first block and one for the last, each -1 until set.
	 */
	protected long firstBlockToDelete = -1;
	protected int  firstInnerBlockOfFirstBlock = -1;

	protected long lastBlockToDelete = -1;
	protected int  lastInnerBlockOfLastBlock = -1;
	
	protected boolean ignoreBlockDelete = false;
	/**
	 * Shared by all requests; only clone logs through it.
	 */
	protected static final Logger log = Logger.getLogger( FileHandlerRequest.class );
	
	public FileHandlerRequest()
	{
		super();
	}
	
	/**
	 * Leaves the action at ACTION_NA, so the caller still has to choose one.
	 */
	public FileHandlerRequest(FilePersistable data)
	{
		super();
		
		this.data = data;
	}
	
	public FileHandlerRequest(FilePersistencyFactory persistentDataFileFactory)
	{
		super();
		
		this.persistentDataFileFactory = persistentDataFileFactory;
	}
	
	/**
	 * Builds a new PersistableWriteRequest with its no-argument constructor on each call; no field
	 * of this request is copied into it.
	 */
	public PersistableWriteRequest createWriteRequest()
	{
		return new PersistableWriteRequest();
	}
	
	public boolean isWrite()
	{
		return action == ACTION_WRITE;
	}
	
	public void setWrite()
	{
		setAction(ACTION_WRITE);
	}
	
	public boolean isRead()
	{
		return action == ACTION_READ;
	}
	
	public void setRead()
	{
		setAction(ACTION_READ);
	}
	
	public boolean isDelete()
	{
		return action == ACTION_DELETE;
	}
	
	public void setDelete()
	{
		setAction(ACTION_DELETE);
	}
	
	public Object clone()
	{
		FileHandlerRequest result = null;
		
		try
		{
			// Object.clone copies every field shallowly, so the copy shares the data, datas and
			// bytes, the extraDetails map, the filename filters and the store file info with this
			// request.
			result = (FileHandlerRequest)super.clone();
			result.persistentDataFileFactory = this.persistentDataFileFactory;
			
			// Only the block filter is cloned, so changing the copy's filter leaves this request's
			// filter untouched.
			if(this.blockFilter!=null)
				result.blockFilter = (BlockFilter)this.blockFilter.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Reached only if Object.clone refuses the copy; the caller then receives null.
			log.error("Failed to clone FileHandlerRequest " + this, e);
		}
		
		return result;
	}
	
	public Object getExtraData(String key)
	{
		// Returns null both when no value was stored under the key and when the map was never
		// created.
		return (extraDetails == null ? null : extraDetails.get(key));
	}
	
	public void setExtraData(String key, Object value)
	{
		// The map is created on first use, and a repeated key replaces its earlier value.
		if (extraDetails == null)
		{
			extraDetails = new HashMap();
		}
		
		extraDetails.put(key, value);
	}
	
	public String getKey()
	{
		return key;
	}
	public void setKey(String key)
	{
		this.key = key;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public String getDirectory() {
		return directory;
	}
	public void setDirectory(String directory) {
		this.directory = directory;
	}
	
	public StoreFileInfo getStoreFileInfo() {
		return storeFileInfo;
	}
	public void setStoreFileInfo(StoreFileInfo storeFileInfo) {
		this.storeFileInfo = storeFileInfo;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileNameSuffix() {
		return fileNameSuffix;
	}
	public void setFileNameSuffix(String fileNameSuffix) {
		this.fileNameSuffix = fileNameSuffix;
	}
	public FilePersistable getData() {
		return data;
	}
	public void setData(FilePersistable data) {
		this.data = data;
	}

	public FilePersistable[] getDatas()
	{
		return datas;
	}

	public void setDatas(FilePersistable[] datas)
	{
		this.datas = datas;
	}
	public byte[] getBytes() 
	{
		return bytes;
	}
	public void setBytes(byte[] bytes) 
	{
		this.bytes = bytes;
	}	

	public FilePersistencyFactory getPersistentDataFileFactory() {
		return persistentDataFileFactory;
	}

	public void setPersistentDataFileFactory(
			FilePersistencyFactory persistentDataFileFactory) {
		this.persistentDataFileFactory = persistentDataFileFactory;
	}

	public boolean isReadData() {
		return readData;
	}

	public void setReadData(boolean readData) {
		this.readData = readData;
	}

	public boolean isKeepOpen() {
		return keepOpen;
	}

	public void setKeepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
	}

	public HashMap getExtraDetails() {
		return extraDetails;
	}

	/**
	 * Replaces the map by reference, so later setExtraData calls write into the caller's map;
	 * passing null makes the next setExtraData create a fresh one.
	 */
	public void setExtraDetails(HashMap extraDetails) {
		this.extraDetails = extraDetails;
	}

	public long getReadPosition() {
		return readPosition;
	}
	
	public void setReadPosition(long readPosition) {
		this.readPosition = readPosition;
	}

	public long getUidBase()
	{
		return uidBase;
	}

	public long getReadEndPosition() {
		return readEndPosition;
	}

	public void setReadEndPosition(long readEndPosition) {
		this.readEndPosition = readEndPosition;
	}

	public long getReadBlockId() {
		return readBlockId;
	}

	public void setReadBlockId(long readBlockId) {
		this.readBlockId = readBlockId;
	}

	public void setUidBase(long uidBase) {
		this.uidBase = uidBase;
	}

	public long getMinBlockToRead()
	{
		return minBlockToRead;
	}

	public void setMinBlockToRead(long minBlockToRead)
	{
		this.minBlockToRead = minBlockToRead;
	}

	public long getMaxBlockToRead()
	{
		return maxBlockToRead;
	}

	public void setMaxBlockToRead(long maxBlockToRead)
	{
		this.maxBlockToRead = maxBlockToRead;
	}

	public int getNumberOfBlocksToRead()
	{
		return numberOfBlocksToRead;
	}

	public void setNumberOfBlocksToRead(int numberOfBlocksToRead)
	{
		this.numberOfBlocksToRead = numberOfBlocksToRead;
	}

	public BlockFilter getBlockFilter()
	{
		return blockFilter;
	}

	public void setBlockFilter(BlockFilter blockFilter)
	{
		this.blockFilter = blockFilter;
	}

	public String getTimeZoneId()
	{
		return timeZoneId;
	}

	public void setTimeZoneId(String timeZoneId)
	{
		this.timeZoneId = timeZoneId;
	}

	public boolean isLoadWriteInfo() {
		return loadWriteInfo;
	}

	public void setLoadWriteInfo(boolean loadWriteInfo) {
		this.loadWriteInfo = loadWriteInfo;
	}
	
	public int getDataViewMode() {
		return dataViewMode;
	}

	public void setDataViewMode(int dataViewMode)
	{
		this.dataViewMode = dataViewMode;
	}

	public boolean isKeepBytesPersistable() {
		return keepBytesPersistable;
	}

	public void setKeepBytesPersistable(boolean keepBytesPersistable) {
		this.keepBytesPersistable = keepBytesPersistable;
	}

	public String getExtraKeys()
	{
		return extraKeys;
	}

	public void setExtraKeys(String extraKeys)
	{
		this.extraKeys = extraKeys;
	}

	public FilenameFilter getFilenameFilter()
	{
		return filenameFilter;
	}

	public void setFilenameFilter(FilenameFilter filenameFilter)
	{
		this.filenameFilter = filenameFilter;
	}

	/**
	 * @return the extraKeysFilenameFilter
	 */
	public FilenameFilter getExtraKeysFilenameFilter()
	{
		return extraKeysFilenameFilter;
	}

	/**
	 * @param extraKeysFilenameFilter the extraKeysFilenameFilter to set
	 */
	public void setExtraKeysFilenameFilter(FilenameFilter extraKeysFilenameFilter)
	{
		this.extraKeysFilenameFilter = extraKeysFilenameFilter;
	}
	
	public boolean isDeflateDataBytes() {
		return deflateDataBytes;
	}

	public void setDeflateDataBytes(boolean deflateDataBytes) {
		this.deflateDataBytes = deflateDataBytes;
	}

	public boolean isGetReadPositions() {
		return getReadPositions;
	}

	public void setGetReadPositions(boolean getReadPositions) {
		this.getReadPositions = getReadPositions;
	}

	public boolean isRetry() {
		return retry;
	}

	public void setRetry(boolean retry) {
		this.retry = retry;
	}

	public void setForwardReading(boolean forwardReading)
	{
		this.forwardReading = forwardReading;
	}

	/**
	 * @see setForwardReading
	 * 
	 * @return
	 */
	public boolean isForwardReading()
	{
		return forwardReading;
	}
	/**
	 * Has the same effect as setForwardReading; both write forwardReading.
	 */
	public void setForward(boolean forwardReading)
	{
		this.forwardReading = forwardReading;
	}

	public long getWritePosition()
	{
		return writePosition;
	}

	public void setWritePosition(long writePosition)
	{
		this.writePosition = writePosition;
	}

	public boolean isOpenNewFile()
	{
		return openNewFile;
	}

	public void setOpenNewFile(boolean openNewFile)
	{
		this.openNewFile = openNewFile;
	}

	public boolean isWriteToTempFile() {
		return writeToTempFile;
	}

	public void setWriteToTempFile(boolean writeToTempFile) {
		this.writeToTempFile = writeToTempFile;
	}

	/**
	 * @return the commitAfterWrite
	 */
	public boolean isCommitAfterWrite()
	{
		return commitAfterWrite;
	}

	/**
	 * @param commitAfterWrite the commitAfterWrite to set
	 */
	public void setCommitAfterWrite(boolean commitAfterWrite)
	{
		this.commitAfterWrite = commitAfterWrite;
	}

	public long getFirstBlockToDelete()
	{
		return firstBlockToDelete;
	}

	public void setFirstBlockToDelete(long firstBlockToDelete)
	{
		this.firstBlockToDelete = firstBlockToDelete;
	}

	public int getFirstInnerBlockOfFirstBlock()
	{
		return firstInnerBlockOfFirstBlock;
	}

	public void setFirstInnerBlockOfFirstBlock(int firstInnerBlockOfFirstBlock)
	{
		this.firstInnerBlockOfFirstBlock = firstInnerBlockOfFirstBlock;
	}

	public long getLastBlockToDelete()
	{
		return lastBlockToDelete;
	}

	public void setLastBlockToDelete(long lastBlockToDelete)
	{
		this.lastBlockToDelete = lastBlockToDelete;
	}

	public int getLastInnerBlockOfLastBlock()
	{
		return lastInnerBlockOfLastBlock;
	}

	public void setLastInnerBlockOfLastBlock(int lastInnerBlockOfLastBlock)
	{
		this.lastInnerBlockOfLastBlock = lastInnerBlockOfLastBlock;
	}

	public boolean isIgnoreBlockDelete() {
		return ignoreBlockDelete;
	}

	public void setIgnoreBlockDelete(boolean ignoreBlockDelete) {
		this.ignoreBlockDelete = ignoreBlockDelete;
	}
	
}
