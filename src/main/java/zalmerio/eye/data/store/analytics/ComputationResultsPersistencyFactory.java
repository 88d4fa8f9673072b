/*
 * Supplies the computation-results storage with its parts: each getter returns a new instance of
 * the matching writer, block header, persistable, read request, block info, file info or file
 * handler. The only state is objectType, which is passed to each multi-persistable it creates, so
 * it should be set before getMultiPersistable is called.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.BlockInfo;
import zalmerio.eye.data.store.file.DataObjectInformation;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileWriter;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;

public class ComputationResultsPersistencyFactory extends FilePersistencyFactory {
	/**
	 * Null until set; copied into each multi-persistable at creation, so later changes do not
	 * reach instances already made.
	 */
	protected String objectType;

	public ZalmerioFileWriter getDataWriter() {
		// The writer is given this factory so it can create the matching pieces for what it
		// writes.
		return new ComputationResultsFileWriter(this);
	}
	
	public BlockHeader getBlockHeader() {
		return new MultiComputationResultsBlockHeader();
	}
	
	public Persistable getPersistable() {
		return new LogComputationResultsPersistency();
	}

	public MultiPersistable getMultiPersistable() {
		return new MultiLogComputationResultsPersistency(objectType);
	}
	
	/**
	 * The requested version is passed through so the request matches the layout being read.
	 */
	public PersistableReadRequest getPersistableReadRequest(byte version) {
		return new ComputationResultsPersistencyReadRequest(version);
	}
	
	public BlockInfo getBlockInfo() {
		return new ComputationResultsBlockInfo();
	}

	public DataObjectInformation getDataObjectInformation() {
		return new DataObjectInformation();
	}

	public ZalmerioFilesInfo getFilesInfo() {
		return new ComputationResultsFileDataInfo();
	}
	
	public ZalmerioFileHandler getZalmerioFileHandler() {
		return new ComputationResultsFileHandler();
	}	
	
	/**
	 * @return the objectType
	 */
	public String getObjectType() {
		return objectType;
	}

	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
