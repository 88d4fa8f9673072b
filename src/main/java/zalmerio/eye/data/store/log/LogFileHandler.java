/*
 * Extends the base file handler for log data. It keeps the handler in step with a shared
 * LogDataInfo, decrypts the bytes read for log records, and rebuilds fbi data by scanning store
 * files block by block. init and getActualLastDataCommit copy the LbmPersistencyInfo from
 * logDataInfo, and updateIfNecessary later compares its data version with the current one.
 * isDataUpdated goes through updateIfNecessary, which can reinit the handler. createDataCommit
 * stamps the source extra data onto each new LogFileDataCommit.
 */
package zalmerio.eye.data.store.log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;

import zalmerio.config.Configuration;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.Block;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioDetailedFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFileDataRequest;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileHandlerInitRequest;
import zalmerio.eye.data.store.file.ZalmerioFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.crypto.DataEncryptionFactory;
import zalmerio.eye.util.crypto.DataEncryptionImpl;
import zalmerio.eye.util.crypto.DataEncryptionInfo;

public class LogFileHandler extends ZalmerioFileHandler {

	/**
	 * createDataCommit compares against this sentinel by reference, so only this instance clears
	 * the commit's source extra data; a different String object with the same text is stored as
	 * is.
	 */
	public static final Serializable NO_SOURCE_EXTRA_DATA = "NO_SOURCE_EXTRA_DATA";

	protected LogDataInfo logDataInfo;
	
	/**
	 * Snapshot of logDataInfo's LbmPersistencyInfo, taken in init and getActualLastDataCommit;
	 * updateIfNecessary compares its data version with the one logDataInfo holds now.
	 */
	protected LbmPersistencyInfo lbmPersistencyInfo = null;
	/**
	 * Cleared once a data version mismatch is found, after which updateIfNecessary does nothing
	 * and returns false.
	 */
	protected boolean doUpdateIfNecessary = true;

	protected Serializable sourceExtraData = null;

	/**
	 * Cache for updateBytes: the encryption implementation is fetched again only when the key from
	 * the read request changes.
	 */
	protected String lastDataEncryptionKey = null;
	protected DataEncryptionImpl dataEncryptionImpl = null;

	@Override
	protected DataCommit getActualLastDataCommit() {
		// When logDataInfo is set, its last commit wins over lastCommit, and the
		// LbmPersistencyInfo snapshot is refreshed as a side effect.
		if (logDataInfo != null) {
			lbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo();
			
			return logDataInfo.getLastDataCommit();
		}
		
		return lastCommit;
	}
	

	@Override
	public synchronized boolean init(ZalmerioFileHandlerInitRequest initRequest, boolean forceInit) {
		boolean result = super.init(initRequest, forceInit);

		// Only writable handlers do this: after the base init, the shared logDataInfo is aligned
		// with the commit this handler loaded.
		if (result && !isReadOnly() && logDataInfo != null) {
			lbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo(); 

			DataCommit prevCommit = logDataInfo.getLastDataCommit();
			
			// Acts only when logDataInfo holds a commit and this handler's commit is missing or
			// has another id. With no loaded commit the shared info is reset. Otherwise it is
			// refilled from the commit's own LogDataInfo when that commit is a LogFileDataCommit;
			// other commit types leave it unchanged.
			if (prevCommit != null && 
					(lastCommit == null || lastCommit.getCommitId() != prevCommit.getCommitId())) {
				if (lastCommit == null) {
					logDataInfo.reset();
				}
				else if (lastCommit instanceof LogFileDataCommit) {
					logDataInfo.updateFromLogDataInfo(((LogFileDataCommit) lastCommit).getLogDataInfo());
				}
			}
		}
		
		return result;
	}	


	@Override
	public synchronized boolean isDataUpdated() {
		// Reports true only when updateIfNecessary has just reinitialized the handler.
		return updateIfNecessary();
	}

	
	@Override
	protected boolean canReconstructFbi() {
		return true;
	}

	/**
	 * @param dataRequest
	 * 
	 * reconstruct fbi's of specified files in dataRequest
	 * 
	 * @return true: data committed, false: data not
	 */
	@Override
	public boolean reconstructFbis(ZalmerioFileDataRequest dataRequest) {
		ZalmerioFilesInfo filesInfo = getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		
		boolean needToCommit = false;
		HashSet<String> fbisToReconstruct = dataRequest.getFbisToReconstruct();
		// Nothing happens unless names were requested and the store files info exists.
		if (fbisToReconstruct != null && fbisToReconstruct.size() > 0 && storeFilesInfo != null) {

			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			String dir = this.getDirectory();
			File directory = new File(dir);
			DataCommits dataCommits = getDataCommits();
			String dataCommitId = null;
			if (dataCommits != null) {
				// The last commit id, as a string, tags the extra data saved for each rebuilt
				// file; it stays null when there are no data commits.
				dataCommitId = String.valueOf(dataCommits.getLastCommitId());
			}
			
			if (storeFileInfos != null && storeFileInfos.length > 0) {
				for(int i=0; i<storeFileInfos.length; i++) {
					StoreFileInfo storeFileInfo = storeFileInfos[i];
					if (storeFileInfo == null) {
						continue;						
					}

					String storeFileInfoName = storeFileInfo.getFileName();
					// Store files are matched by file name against the requested set; requested
					// names with no matching store file are ignored.
					if (fbisToReconstruct.contains(storeFileInfoName)) {
						reconstructFbi(storeFileInfo);
						
						// After the scan, the file's FileBlocksInfo is reset and stamped again
						// with the store file's fbi version and end position.
						FileBlocksInfo fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
						if (fileBlocksInfo != null) {
							fileBlocksInfo.reset();
							fileBlocksInfo.setVersion(storeFileInfo.getFileBlocksInfoVersion());
							fileBlocksInfo.setStoreFileInfoEndPosition(storeFileInfo.getEndPosition());
						}
						
						// Any old "<name>.fbi" file in the handler directory is deleted. A failed
						// delete returns false at once, so later files in the loop are not
						// processed.
						File file = new File(directory, storeFileInfo.getFileName() + ".fbi");
						if (file.exists()) {
							try {
								FileUtil.deleteFile(file);
							}
							catch (IOException e) {
								log.error("Failed to save file " + file, e);

								if (print && printLog.isDebugEnabled()) {
									printLog.error(getObjectId() + " - Failed to save file " + file, e);
								}
								
								return false;
							}
						}

						storeFileInfo.saveExtraData(directory, dataCommitId);
					}
				}
			}
		}
		
		return needToCommit;
	}
	

	/**
	 * Reads the file from position 0 block by block and passes the id, byte range, uid and written
	 * data info of each MultiLogRecordsPersistency block to updateStoreFileInfo. It always returns
	 * 0. Errors are logged, not thrown, and close() runs in every case.
	 */
	protected int reconstructFbi(StoreFileInfo storeFileInfo) {

		if (storeFileInfo != null) {
			FileHandlerRequest readRequest = null;
			Block block = null;
			ZalmerioFileReadResponse response = null;

			try {
				long startPosition = 0;
				long blockStartPosition = -1;
				long blockEndPosition = -1;

				readRequest = createFileHandlerRequest(storeFileInfo, startPosition , -1L, 0L, 1, false, null, true, 6);
				// The loop takes the block start and end positions from detailed responses.
				readRequest.setGetReadPositions(true);
				readRequest.setDataViewMode(0);

				initFile(readRequest);
				
				while(true) {
					readRequest.setReadPosition(startPosition);
					response = read(readRequest);
					// A response of another type ends the scan, as do a null block and an exception.
					if (!(response instanceof ZalmerioDetailedFileReadResponse)) {
						break;
					}

					ZalmerioDetailedFileReadResponse detailedResponse = (ZalmerioDetailedFileReadResponse) response;
					
					block = response.getBlock();
					if (block != null) {
						long blockId = block.getBlockId();
						FilePersistable data = block.getData();
						// From the second read on, -1 is passed as the read position instead of an
						// explicit offset.
						startPosition = -1;
						// Blocks holding other data types are not recorded, but the scan goes on.
						if (data instanceof MultiLogRecordsPersistency) {
							
							MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency) data; 
							PersistentDataInfo dataInfo = multiLogRecordsPersistency.write();

							long uid = multiLogRecordsPersistency.getUid();

							blockStartPosition = detailedResponse.getBlockStartPosition();
							blockEndPosition = detailedResponse.getBlockEndPosition();
							
							storeFileInfo.updateStoreFileInfo(blockId, blockStartPosition, blockEndPosition, (byte) 2, uid, dataInfo);
						}
					}
					else {
						break;
					}
				}
				
			} catch (Throwable e) {
				log.error("Failed to optimize " + storeFileInfo.getFileName(), e);

				if (print && printLog.isDebugEnabled()) {
					printLog.error(getObjectId() + " - Failed to optimize " + storeFileInfo.getFileName(), e);
				}
			}
			finally {
				close();
			}
		}
		
		return 0;			
	}	

	
	@Override
	protected boolean updateIfNecessary() {
		// Runs only while checks are still enabled and both logDataInfo and a loaded commit exist.
		if (doUpdateIfNecessary && logDataInfo != null && lastCommit != null) {
			
			DataCommit dataInfoLastCommit;

			LbmPersistencyInfo dataInfoLbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo();
			
			if (dataInfoLbmPersistencyInfo != null && lbmPersistencyInfo != null) {
				
				int lbmDataVersion = lbmPersistencyInfo.getDataVersion();
				int dataInfoLbmDataVersion = dataInfoLbmPersistencyInfo.getDataVersion();
				
				// A data version mismatch turns on file validation and disables this method for
				// later calls, unless the ignoreVersionsCheck property is true. The reinit check
				// below still runs on this call.
				if (dataInfoLbmDataVersion != lbmDataVersion && !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.updateIfNecessary.ignoreVersionsCheck", false)) {
					doUpdateIfNecessary = false; /* no need to check again */
					
					this.setValidateFiles(true);
				}				
			}
			
			/* reinit when the data info holds a different commit object than this handler */
			dataInfoLastCommit = logDataInfo.getLastDataCommit();
			if (dataInfoLastCommit != null && dataInfoLastCommit != lastCommit) {
				
				ZalmerioFileHandlerInitRequest initRequest = new ZalmerioFileHandlerInitRequest();
				initRequest.setInitCurrentMainFile(true);
				reinit(initRequest);
				
				return true;
			}
		}
		
		return false;
	}
	

	@Override
	protected boolean saveBackupCommitExtraData(DataCommit backupCommit) {
		
		// The temp file is copied to the backup directory only when the backup commit's info is a
		// LogFileDataInfo with exactly one temp file; zero or several temp files copy nothing. The
		// method returns true in every case.
		if (backupCommit != null) {
			
			ZalmerioDataInfo zalmerioDataInfo = backupCommit.getDataInfo();
			if (zalmerioDataInfo instanceof LogFileDataInfo) {
				
				LogFileDataInfo logFileDataInfo = (LogFileDataInfo) zalmerioDataInfo;
				StoreFilesInfo sfi = logFileDataInfo.getStoreFilesInfo();
				if (sfi != null) {
					StoreFileInfo[] tfis = sfi.getAllTempFileInfos();
					if (tfis != null && tfis.length == 1) {
						StoreFileInfo tfi = tfis[0];
						
						String fileName = tfi.getFileName();
						
						dataMgr.copyToBackupDirectory(fileName);
					}
				}
			}
		}
		
		return true;
	}	
	
	
	@Override
	protected byte[] updateBytes(byte[] bytes, PersistableReadRequest readRequest) {
		
		// Only log-record read requests are decrypted; bytes for any other request come back
		// unchanged.
		if (readRequest instanceof LogRecordsPersistencyReadRequest) {
			LbmPersistencyInfo lbmPersistencyInfo = ((LogRecordsPersistencyReadRequest) readRequest).getLbmPersistencyInfo();
			
			if (lbmPersistencyInfo != null) {
				DataEncryptionInfo dataEncryptionInfo = lbmPersistencyInfo.getDataEncryptionInfo();
				
				if (dataEncryptionInfo != null) {
					String dataEncryptionKey = dataEncryptionInfo.getDataEncryptionKey();
					
					// The reference check skips the equals test when the key is the same String
					// object. When the keys differ, a new implementation is fetched, also when the
					// new key is null.
					if (dataEncryptionKey != lastDataEncryptionKey) {
					
						if (dataEncryptionKey == null || lastDataEncryptionKey == null || !dataEncryptionKey.equals(lastDataEncryptionKey)) {
							this.dataEncryptionImpl = DataEncryptionFactory.getInstance().getDataEncryptionImpl(dataEncryptionKey);
							this.lastDataEncryptionKey = dataEncryptionKey;
						}
					}
				}
				
				// If decryption throws, the error is logged and the bytes are returned as read.
				if (dataEncryptionImpl != null) {
					try {
						bytes = dataEncryptionImpl.decrypt(bytes);
					}
					catch (Exception e) {
						log.error("Failed to decrypt data for log " + lbmPersistencyInfo.getLbmId(), e);
						
						if (print && printLog.isDebugEnabled()) {
							printLog.error(getObjectId() + " - Failed to decrypt data for log " + lbmPersistencyInfo.getLbmId(), e);
						}
					}
				}				
			}
		}
		
		return bytes;
	}
	

	public LogDataInfo getLogDataInfo() {
		return logDataInfo;
	}

	public void setLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}

	public Serializable getSourceExtraData() {
		return sourceExtraData;
	}
	
	public void setSourceExtraData(Serializable sourceExtraData) {
		this.sourceExtraData = sourceExtraData;
	}
	
	@Override
	protected DataCommit createDataCommit(DataCommit.DataCommitRequest commitRequest) {
		DataCommit result = super.createDataCommit(commitRequest);
		
		// Only LogFileDataCommit results are changed, and only when source extra data is set. With
		// null, the commit keeps the value the base class gave it; the sentinel clears it.
		if (result instanceof LogFileDataCommit) {
			if (this.getSourceExtraData() != null) {
				
				LogFileDataCommit logFileDataCommit = (LogFileDataCommit) result;

				if (this.getSourceExtraData() == NO_SOURCE_EXTRA_DATA) {
					logFileDataCommit.setSourceExtraData(null);
				}
				else {
					logFileDataCommit.setSourceExtraData(this.getSourceExtraData());
				}
			}
		}
		
		return result;
	}
}
