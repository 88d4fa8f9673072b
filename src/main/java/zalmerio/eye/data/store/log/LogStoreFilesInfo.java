/*
 * Creates log-aware store file infos: each file info built here is a LogStoreFileInfo seeded with
 * the persistency info carried by the file's data info. After a serialized read, it stamps the log
 * id from the info map onto each of them.
 */
package zalmerio.eye.data.store.log;

import java.util.HashMap;

import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.GZipPersistentDataInfo;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;

public class LogStoreFilesInfo extends StoreFilesInfo {
	private static final long serialVersionUID = 671704662039621549L;
	public static final String LBM_ID_PROP = "lbmId";	
	
	/**
	 * The block-info version is fixed at 2. A MultiLogPersistentDataInfo supplies both time zone
	 * and persistency info, a GZipPersistentDataInfo supplies only the info stored under
	 * LBM_PERSISTENCY_INFO_KEY, and any other data info supplies neither.
	 */
	@Override
	protected StoreFileInfo createStoreFileInfo(
			byte storeFileInfoVersion, int seqId,
			String fileName, long startPosition, long endPosition, long minBlock,
			long maxBlock, boolean keepFileBlocksInfo, 
			byte state, long maxUid, PersistentDataInfo dataInfo) {
		LogStoreFileInfo logStoreFileInfo = new LogStoreFileInfo(
			storeFileInfoVersion, (byte) 2,
			seqId, fileName, startPosition, endPosition, 
			minBlock, maxBlock, keepFileBlocksInfo, 
			state, maxUid, dataInfo);
		if(dataInfo instanceof MultiLogPersistentDataInfo){
			MultiLogPersistentDataInfo multiLogPersistentDataInfo =  
					(MultiLogPersistentDataInfo) dataInfo;
			logStoreFileInfo.setTimeZoneId(multiLogPersistentDataInfo.getTimeZone());
			logStoreFileInfo.setLbmPersistencyInfo(multiLogPersistentDataInfo.getLbmPersistencyInfo());
		}
		else if(dataInfo instanceof GZipPersistentDataInfo){
			GZipPersistentDataInfo gZipPersistentDataInfo = (GZipPersistentDataInfo) dataInfo;
			LbmPersistencyInfo lbmPersistencyInfo = (LbmPersistencyInfo) 
					gZipPersistentDataInfo.getExtraData(LogStoreFileInfo.LBM_PERSISTENCY_INFO_KEY);
			if(lbmPersistencyInfo!=null)
				logStoreFileInfo.setLbmPersistencyInfo(lbmPersistencyInfo);
		}
		return logStoreFileInfo;
	}

	/**
	 * Only file infos that are LogStoreFileInfo receive the id; a null map, a missing id or an
	 * empty file list changes nothing.
	 */
	@Override
	public void postReadSerializable(HashMap infoMap) {
		super.postReadSerializable(infoMap);
		String lbmId = infoMap!=null ? (String)infoMap.get(LogStoreFilesInfo.LBM_ID_PROP) : null;
		if(lbmId!=null){
			StoreFileInfo[] allStoreFileInfos =
					getAllStoreFileInfos();
			if(allStoreFileInfos!=null && allStoreFileInfos.length>0){
				for(int i=0;i<allStoreFileInfos.length;i++){
					StoreFileInfo storeFileInfo = 
							allStoreFileInfos[i];
					if(storeFileInfo instanceof LogStoreFileInfo){
						((LogStoreFileInfo)storeFileInfo).setLbmId(lbmId);
					}
				}
			}
		}
		
	}
	
}
