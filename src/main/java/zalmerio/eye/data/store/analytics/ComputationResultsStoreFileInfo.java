/*
 * Store file metadata for computation results. It holds a block time span that decides which
 * results may be appended to the file, and it passes that span on to read requests. The span
 * starts at -1 and may be set by ComputationResultsStoreFilesInfo when it creates the entry.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.StoreFileInfo;

public class ComputationResultsStoreFileInfo extends StoreFileInfo {

	private static final long serialVersionUID = 4832182377430925280L;
	/**
	 * Stays -1 until set. canWrite compares it by exact equality, so results written with an unset
	 * span match only data that also reports -1.
	 */
	protected long computationResultsBlockTimeSpan = -1;
	
	public ComputationResultsStoreFileInfo(byte version, byte fileBlocksInfoVersion, int seqId, String fileName, long startPosition, long endPosition, long minBlock, 
			long maxBlock, boolean keepFileBlocksInfo, byte state, long maxUid, PersistentDataInfo dataInfo) {
		super(version, fileBlocksInfoVersion, seqId, fileName, startPosition, endPosition, minBlock, maxBlock, keepFileBlocksInfo, state, maxUid, dataInfo);
	}
	
	/**
	 * Only MultiLogComputationResultsPersistency data is checked. It is refused when its read
	 * block time span differs from this file's, for example 60000 against 3600000. Any other kind
	 * of data is accepted.
	 */
	public boolean canWrite(FilePersistable data) {
		if (data instanceof MultiLogComputationResultsPersistency) {
			MultiLogComputationResultsPersistency multiLogComputationResultsPersistency = (MultiLogComputationResultsPersistency) data;
			if (multiLogComputationResultsPersistency.getComputationResultsReadBlockTimeSpan() != computationResultsBlockTimeSpan) {
				//cannot write - different time span
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Copies the span into computation results read requests, where readVersion1 applies it to the
	 * persistency being read. Other request types are left unchanged.
	 */
	public void updatePersistableReadRequest(PersistableReadRequest readRequest) {
		if (readRequest instanceof ComputationResultsPersistencyReadRequest) {
			ComputationResultsPersistencyReadRequest computationResultsPersistencyReadRequest = (ComputationResultsPersistencyReadRequest) readRequest;
			computationResultsPersistencyReadRequest.setComputationResultsBlockTimeSpan(computationResultsBlockTimeSpan);
		}
	}
	
	public long getComputationResultsBlockTimeSpan() {
		return computationResultsBlockTimeSpan;
	}
	
	public void setComputationResultsBlockTimeSpan(long computationResultsBlockTimeSpan) {
		this.computationResultsBlockTimeSpan = computationResultsBlockTimeSpan;
	}
	
}
