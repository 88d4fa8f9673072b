/*
 * Factory for store file metadata that builds ComputationResultsStoreFileInfo entries, so
 * computation results files get the block time span check. The file blocks info version is fixed
 * at 2. Time zone and block time span are copied only from
 * MultiComputationResultsPersistentDataInfo; for any other data info the span stays at -1.
 */
package zalmerio.eye.data.store.analytics;

import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;

public class ComputationResultsStoreFilesInfo extends StoreFilesInfo {

	private static final long serialVersionUID = 8909131277723320811L;
	
	protected StoreFileInfo createStoreFileInfo(byte storeFileInfoVersion, int seqId, String fileName, long startPosition, long endPosition, long minBlock, 
			long maxBlock, boolean keepFileBlocksInfo, byte state, long maxUid, PersistentDataInfo dataInfo) {
		ComputationResultsStoreFileInfo computationResultsStoreFileInfo = new ComputationResultsStoreFileInfo(
				storeFileInfoVersion, (byte) 2, seqId, fileName, startPosition, endPosition, minBlock, 
			     maxBlock, keepFileBlocksInfo, state, maxUid, dataInfo);
		
		// Copying the span here lets canWrite later refuse results whose span differs from the one
		// the file was created with.
		if (dataInfo instanceof MultiComputationResultsPersistentDataInfo) {
			MultiComputationResultsPersistentDataInfo multiComputationResultsPersistentDataInfo = (MultiComputationResultsPersistentDataInfo) dataInfo;
			computationResultsStoreFileInfo.setTimeZoneId(multiComputationResultsPersistentDataInfo.getTimeZone());
			computationResultsStoreFileInfo.setComputationResultsBlockTimeSpan(multiComputationResultsPersistentDataInfo.getComputationResultsBlockTimeSpan());
		}
		
		return computationResultsStoreFileInfo;
	}

}
