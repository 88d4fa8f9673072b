/*
 * Ties one log store file to a log's persistency info and keeps that info in step with the
 * LogManager that owns it. The info is looked up by lbmId and dataVersion. The info is transient:
 * it arrives through setLbmPersistencyInfo when the file info is built, or is fetched later from
 * the LogManager registered for lbmId by loadLbmPersistencyInfo. canWrite refuses log records
 * whose info does not match the file's, and on a mismatch it raises the incoming data version and
 * copies it into the file's info and the manager's info. Saves push the info back to the manager,
 * and read requests receive the info and a runtime time zone.
 */
package zalmerio.eye.data.store.log;

import java.io.File;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.FileDataCommitExtraDataInfo;
import zalmerio.eye.data.store.file.FileDataPosition;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.GZipBytesArrayPersistency;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.util.DateUtil;

public class LogStoreFileInfo extends StoreFileInfo{
	private static final long serialVersionUID = 894988438919270691L;
	
	/**
	 * Key under which the info is attached to gzip extra data;
	 * LogStoreFilesInfo.createStoreFileInfo reads it back under the same key.
	 */
	public static final String LBM_PERSISTENCY_INFO_KEY = "LBM_PERSISTENCY_INFO";	  
	/**
	 * lbmId and dataVersion are the keys for fetching the info from the log manager, and unlike
	 * the transient fields below they are kept when the object is serialized.
	 */
	protected String lbmId;
	protected int dataVersion;
	protected transient LogBrowsingManager lbm;
	protected transient LbmPersistencyInfo lbmPersistencyInfo;
	/**
	 * Records that a fetch was attempted, whatever it returned; after Java deserialization it
	 * comes back false, so the info is fetched again.
	 */
	protected transient boolean lbmPersistencyInfoLoaded = false;
	protected transient Logger debugLog = Logger.getLogger(LogStoreFileInfo.class);
	/**
	 * Read from configuration once per instance, at construction; it only controls the mismatch
	 * logging in canWrite.
	 */
	protected transient boolean writeToDebugLog = 
			Configuration.getInstance().
				getPropertiesManager().
				getPropertyAsBoolean("data.store.file.ZalmerioFileHandler.writeToDebugLog", false);
	

	public LogStoreFileInfo(byte version, byte fileBlocksInfoVersion, 
			int seqId, String fileName, long startPosition, 
			long endPosition, long minBlock, long maxBlock, boolean keepFileBlocksInfo, 
			byte state, long maxUid, PersistentDataInfo dataInfo) {
		super(version, fileBlocksInfoVersion, seqId, fileName, 
			startPosition, endPosition, minBlock, maxBlock, keepFileBlocksInfo, 
			state, maxUid, dataInfo);
	}
	
 	/**
 	 * Only MultiLogRecordsPersistency data is checked, and every other persistable is accepted.
 	 * Log records are accepted only when LbmPersistencyInfo.infosMatch accepts the data's info
 	 * against this file's info.
 	 */
 	@Override
	public boolean canWrite(FilePersistable data) {
		if(data instanceof MultiLogRecordsPersistency){
			MultiLogRecordsPersistency multiLogRecordsPersistency =
					(MultiLogRecordsPersistency) data;
			LbmPersistencyInfo dataLbmPersistencyInfo = 
					multiLogRecordsPersistency.getLbmPersistencyInfo();
			if(!LbmPersistencyInfo.infosMatch(dataLbmPersistencyInfo, lbmPersistencyInfo)){
				if(writeToDebugLog){
					if(dataLbmPersistencyInfo!=null && lbmPersistencyInfo!=null)
						debugLog.error("LogStoreFilesInfo: can't write data - file persistency infos don't match: dataLbmPersistencyInfo = "+
							dataLbmPersistencyInfo.getSummary()+", lbmPersistencyInfo = "+lbmPersistencyInfo.getSummary());
					else if(dataLbmPersistencyInfo!=null)
						debugLog.error("LogStoreFilesInfo: can't write data - lbmPersistencyInfo is NULL");
					else if(lbmPersistencyInfo!=null)
						debugLog.error("dataLbmPersistencyInfo is NULL");
					else
						debugLog.error("LogStoreFilesInfo: can't write data - lbmPersistencyInfo and dataLbmPersistencyInfo are NULL");
				}
				// The data's version is raised. With updateIfBigger on, data version 3 against
				// file version 5 becomes 5; otherwise it becomes 3+1 = 4, even when the file's
				// version is higher.
				if(dataLbmPersistencyInfo!=null){
					int version = dataLbmPersistencyInfo.getDataVersion();
					if(lbmPersistencyInfo!=null && lbmPersistencyInfo.getDataVersion()>version &&
						Configuration.getInstance().
							getPropertiesManager().
							getPropertyAsBoolean("data.store.canWrite.lbmPersistencyInfo.updateIfBigger", false))
						dataLbmPersistencyInfo.setDataVersion(lbmPersistencyInfo.getDataVersion());
					else
						dataLbmPersistencyInfo.setDataVersion(version+1);
					// The raised info goes back into the persistable, into this file's info and
					// into the log manager's info for this file's dataVersion; each update is
					// skipped when its target is null.
					multiLogRecordsPersistency.setLbmPersistencyInfo(dataLbmPersistencyInfo);
					LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
					if(lbmPersistencyInfo!=null)
						lbmPersistencyInfo.updateFromLbmPersistencyInfo(dataLbmPersistencyInfo);
					if(logManager!=null){
						LbmPersistencyInfo logLbmPersistencyInfo = 
								logManager.getLbmPersistencyInfo(dataVersion);
						if(logLbmPersistencyInfo!=null)
							logLbmPersistencyInfo.updateFromLbmPersistencyInfo(dataLbmPersistencyInfo);
					}
				}
				// A mismatch always refuses the write, even after the versions were reconciled
				// above.
				return false;
			}
		}
		return true;
	}

	@Override
	public void updatePersistableReadRequest(PersistableReadRequest readRequest) {
		// Only log record read requests get the persistency info; the time zone step below applies
		// to every request whose log is known.
		if(readRequest instanceof LogRecordsPersistencyReadRequest){
			LogRecordsPersistencyReadRequest logRecordsPersistencyReadRequest = 
					(LogRecordsPersistencyReadRequest)readRequest;
			logRecordsPersistencyReadRequest.setLbmPersistencyInfo(lbmPersistencyInfo);
		}
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
		if(logInfo!=null){
			TimeZone storedTimeZone = readRequest.getStoredTimeZone();
			String storedTimeZoneId = storedTimeZone!=null?storedTimeZone.getID():null;
			String runtimeTimeZoneId = logInfo.getTimeZone();
			TimeZone runtimeTimeZone = null;
			// The == test covers both ids being null; when the ids agree the stored TimeZone
			// object is reused, otherwise the zone is looked up by the runtime id.
			if(
				runtimeTimeZoneId==storedTimeZoneId || 
				(runtimeTimeZoneId!=null && storedTimeZoneId!=null && runtimeTimeZoneId.equals(storedTimeZoneId))
			)
				runtimeTimeZone = storedTimeZone;
			else
				runtimeTimeZone = DateUtil.getTimeZone(runtimeTimeZoneId);
			readRequest.setRuntimeTimeZone(runtimeTimeZone);
		}
	}
	
	/**
	 * After a successful base save, the current info is handed to the log manager for lbmId. A
	 * failed save, a missing id or info, or no registered manager skips this step; the base
	 * response is returned either way.
	 */
	@Override
	public StoreFileInfoSaveResponse saveExtraData(File dir, String dataCommitId) {
		StoreFileInfoSaveResponse response = super.saveExtraData(dir, dataCommitId);
		if(response.isOk() && lbmId!=null && lbmPersistencyInfo!=null){
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			if(logManager!=null)
				logManager.saveLbmPersistencyInfo(lbmPersistencyInfo);
		}
		return response;
	}

	
	/**
	 * Same follow-up as saveExtraData, applied to the response built from this file info.
	 */
	@Override
	protected StoreFileInfoSaveResponse createSaveResponseFromStoreFileInfo(
			File dir, String dataCommitId) {
		StoreFileInfoSaveResponse response = super.createSaveResponseFromStoreFileInfo(dir, dataCommitId);
		if(response.isOk() && lbmId!=null && lbmPersistencyInfo!=null){
			LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
			if(logManager!=null)
				logManager.saveLbmPersistencyInfo(lbmPersistencyInfo);
		}
		return response;
	}

	/**
	 * The loaded flag makes this variant fetch the info at most once per instance; the result is
	 * false when the base load fails or no log manager is registered.
	 */
	@Override
	public boolean loadExtraData(File dir, boolean triggerDataCheck) {
		boolean result = super.loadExtraData(dir, triggerDataCheck);		
		if(result && lbmId!=null && !lbmPersistencyInfoLoaded)
			result = loadLbmPersistencyInfo();
		return result;
	}
	
	/**
	 * Sets the loaded flag even when the manager returns null, so a null result still counts as
	 * loaded. Returns false only when no manager exists for lbmId, and then leaves the cached info
	 * untouched.
	 */
	protected boolean loadLbmPersistencyInfo(){
		LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
		if(logManager!=null){
			lbmPersistencyInfo = logManager.getLbmPersistencyInfo(dataVersion);
			lbmPersistencyInfoLoaded = true;
			return true;
		}
		return false;
	}

	/**
	 * Passes when the base check passes, or when no load has been attempted and the info is still
	 * null.
	 */
	@Override
	public boolean verifyExtraData() {
		return super.verifyExtraData() || 
			(lbmPersistencyInfo==null && !lbmPersistencyInfoLoaded);
	}

	/**
	 * Unlike the directory variant, this fetches the info again on every call and replaces any
	 * cached value.
	 */
	@Override
	public boolean loadExtraData() {
		boolean result = super.loadExtraData();
		if(result)
			return loadLbmPersistencyInfo();
		return result;
	}

	/**
	 * The writer gets a clone, so in-place changes such as those in canWrite land on the clone and
	 * not on the object the log manager returned.
	 */
	@Override
	public boolean loadExtraDataForWriter() {
		boolean result = loadExtraData();
		if(result && lbmPersistencyInfo!=null)
			lbmPersistencyInfo = (LbmPersistencyInfo) lbmPersistencyInfo.clone();
		return result;
	}

	/**
	 * With forWriter true the info is fetched even when the base load fails, but the result is
	 * true only when both loads succeed.
	 */
	@Override
	public boolean loadExtraData(boolean forWriter) {
		boolean result = super.loadExtraData();
		boolean lbmPeristencyInfoLoad = false;
		if(result || forWriter)
			lbmPeristencyInfoLoad = loadLbmPersistencyInfo();
		return result && lbmPeristencyInfoLoad;
	}

	/**
	 * Loads the info if it is absent and attaches it under LBM_PERSISTENCY_INFO_KEY; if it is
	 * still null, nothing is added.
	 */
	@Override
	public void updateGZipBytesArrayPersistency(
			GZipBytesArrayPersistency gZipBytesArrayPersistency) {
		LbmPersistencyInfo lbmPersistencyInfo = getLbmPersistencyInfo();
		if(lbmPersistencyInfo==null){
			loadLbmPersistencyInfo();
			lbmPersistencyInfo = getLbmPersistencyInfo();
		}
		if(lbmPersistencyInfo!=null)
			gZipBytesArrayPersistency.addExtraData(LBM_PERSISTENCY_INFO_KEY, lbmPersistencyInfo);
	}

	/**
	 * Takes lbmId from the commit's info map under LogStoreFilesInfo.LBM_ID_PROP; a missing map or
	 * entry keeps the current id.
	 */
	@Override
	public void updateFromDataCommitExtraDataInfo(
			FileDataCommitExtraDataInfo dataCommitExtraDataInfo){
		super.updateFromDataCommitExtraDataInfo(dataCommitExtraDataInfo);
		HashMap infoMap = dataCommitExtraDataInfo.getInfoMap();
		String lbmId = infoMap!=null ? (String)infoMap.get(LogStoreFilesInfo.LBM_ID_PROP) : null;
		if(lbmId!=null)
			setLbmId(lbmId);
	}

	/**
	 * Stamps the base position with this file's data version; a null position is returned as is.
	 */
	@Override
	public FileDataPosition getLastFileDataPosition(){
		FileDataPosition fileDataPosition = super.getLastFileDataPosition();
		if(fileDataPosition!=null)
			fileDataPosition.setDataVersion(dataVersion);
		return fileDataPosition;
	}

	public String getLbmId(){
		return lbmId;
	}

	public void setLbmId(String lbmId){
		this.lbmId = lbmId;
	}

	public int getDataVersion(){
		return dataVersion;
	}

	public void setDataVersion(int dataVersion){
		this.dataVersion = dataVersion;
	}
	
	public LogBrowsingManager getLbm() {
		return lbm;
	}

	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	/**
	 * Also copies the info's lbmId and data version into this file, so the lookup keys agree with
	 * the info; null clears only the info and keeps both keys.
	 */
	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
		if(lbmPersistencyInfo!=null){
			setLbmId(lbmPersistencyInfo.getLbmId());
			setDataVersion(lbmPersistencyInfo.getDataVersion());
		}
	}
}
