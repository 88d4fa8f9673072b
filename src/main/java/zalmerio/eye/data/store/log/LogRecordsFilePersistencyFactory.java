/*
 * Supplies the log-specific pieces of the file store: handler, writers, block header, single and
 * multi persistables, block and file info, read requests and handler requests. Each getter returns
 * a new instance. Writers and multi persistables receive the LbmPersistencyInfo held when they are
 * created, so setLbmPersistencyInfo has to be called before they are requested. Writers are capped
 * at a configurable block size.
 */
package zalmerio.eye.data.store.log;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.BlockInfo;
import zalmerio.eye.data.store.file.DataObjectInformation;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileReader;
import zalmerio.eye.data.store.file.ZalmerioFileWriter;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class LogRecordsFilePersistencyFactory extends FilePersistencyFactory {
	

	protected LbmPersistencyInfo lbmPersistencyInfo;	
	public static final String LOG_RECORDS_FILE_PERSISTENCY_FACTORY= "LOG_RECORDS_FILE_PERSISTENCY_FACTORY";
	/**
	 * Read once per factory instance from the property data.store.maxLogRecordsBlockSize, falling
	 * back to the inherited MAX_BLOCK_SIZE when the property is not set.
	 */
	protected long MAX_LOG_RECORDS_BLOCK_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.maxLogRecordsBlockSize",MAX_BLOCK_SIZE);	
	
	public ZalmerioFileHandler getZalmerioFileHandler() {
		return new LogFileHandler();
	}
	
	public ZalmerioFileWriter getDataWriter() {
		LogFileWriter dataWriter = new LogFileWriter(this,lbmPersistencyInfo);
		dataWriter.setMaxBlockDataSize(MAX_LOG_RECORDS_BLOCK_SIZE);
		return dataWriter;
	}
	
	public ZalmerioFileWriter getDataWriter(ZalmerioFileReader reader) {
		LogFileWriter dataWriter = new LogFileWriter(this,reader,lbmPersistencyInfo);
		dataWriter.setMaxBlockDataSize(MAX_LOG_RECORDS_BLOCK_SIZE);
		return dataWriter;
	}
	
	public BlockHeader getBlockHeader() {
		return new MultiLogBlockHeader();
	}
	
	public Persistable getPersistable() {
		return new LogRecordsPersistency();
	}
	
	public MultiPersistable getMultiPersistable() {
		return new MultiLogRecordsPersistency(lbmPersistencyInfo);
	}

	public BlockInfo getBlockInfo() {
		return new BlockInfo();
	}
	

	public DataObjectInformation getDataObjectInformation() {
		DataObjectInformation dataObjectInfo = new DataObjectInformation();
		// Log blocks are marked as not traversable in reverse.
		dataObjectInfo.setAllowReverseTraversing(false);
		return dataObjectInfo;
	}

	public ZalmerioFilesInfo getFilesInfo() {
		return new LogFileDataInfo();
	}

	
	/**
	 * The version is passed through to the request unchanged.
	 */
	public PersistableReadRequest getPersistableReadRequest(byte version) {
		return new LogRecordsPersistencyReadRequest(version);
	}
	

	public FileHandlerRequest getFileHandlerRequest() {
		return new LogFileHandlerRequest();
	}
	
	/**
	 * Returns null when no LbmPersistencyInfo has been set.
	 */
	public int[] getStoreDataTransformersColumns() {
		return (lbmPersistencyInfo != null)?lbmPersistencyInfo.getStoreDataTransformersColumns():null;
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}
	
	
}
