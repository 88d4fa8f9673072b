/*
 * Writes log data into the store through the inherited writer flow and keeps the log's LogDataInfo
 * in step with each flush and commit. postFlush adds newly written source bytes to the daily and
 * running totals. preCommit attaches the LogDataInfo, the collected issues and the source extra
 * data to the commit data. postCommit either keeps a copy of the lbm xml for a temp commit or, for
 * a final commit, removes old lbm and temp files, grows the data slot size and passes the commit
 * to a LogDataHandler or the cluster. A second path rebuilds store files: reconstructData rewrites
 * the blocks of each file into new files, and reconstructFbis re-reads files to rebuild their
 * block index data.
 */
package zalmerio.eye.data.store.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import zalmerio.common.messaging.ZalmeRioMessage;
import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.ZalmerioDataInfo;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.data.PostCommitInfo;
import zalmerio.eye.data.store.file.Block;
import zalmerio.eye.data.store.file.BlockHeader;
import zalmerio.eye.data.store.file.DeletionResponse;
import zalmerio.eye.data.store.file.FileBlocksInfo;
import zalmerio.eye.data.store.file.FileHandlerRequest;
import zalmerio.eye.data.store.file.FileHandlerResponse;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.FilePersistencyFactory;
import zalmerio.eye.data.store.file.GZipBytesArrayPersistency;
import zalmerio.eye.data.store.file.StoreFileInfo;
import zalmerio.eye.data.store.file.StoreFilesInfo;
import zalmerio.eye.data.store.file.ZalmerioDetailedFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFileDataRequest;
import zalmerio.eye.data.store.file.ZalmerioFileHandler;
import zalmerio.eye.data.store.file.ZalmerioFileReadResponse;
import zalmerio.eye.data.store.file.ZalmerioFileReader;
import zalmerio.eye.data.store.file.ZalmerioFileWriter;
import zalmerio.eye.data.store.file.ZalmerioFilesInfo;
import zalmerio.eye.data.store.log.issues.LogDataInfoIssuesHelper;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.cluster.com.ClusterMessagingManager;
import zalmerio.eye.util.cluster.com.client.producers.data.LogFileDataCommitWrapper;
import zalmerio.eye.util.cluster.com.client.producers.data.UpdateLogDataInfoProducerHandler;

public class LogFileWriter extends ZalmerioFileWriter {

	/**
	 * Identifies the log; getId returns it, and postCommit builds the lbm xml path as "<logs base
	 * dir>/<lbmId>.xml" from it.
	 */
	protected String lbmId;
	/**
	 * Copied into every write request by createWriteRequest; verifyCommits replaces it with the
	 * one held by logDataInfo.
	 */
	protected LbmPersistencyInfo lbmPersistencyInfo;
	protected long lastRecordDate;
	protected String timeZone;
	protected LogDataHandler logDataHandler;
	protected LogDataInfo logDataInfo;
	/**
	 * Sum of new source bytes counted by postFlush since the last final commit; postCommit adds it
	 * to the data slot index size and sets it back to 0.
	 */
	protected long totalSourceDataLength = 0;
	protected PostCommitInfo commitInfo = null;
	protected Serializable sourceExtraData = null;
	/**
	 * When false, a final commit keeps the previous lbm xml file instead of deleting it.
	 */
	protected boolean allowDataLbmFileDeletion = true;
	/**
	 * Shared by every postFlush call to pick the day that the flushed size is booked under.
	 */
	protected Calendar cal = Calendar.getInstance();

	public static final String ADD_DATA_SIZE_PARAM = "addDataSize";
	/**
	 * Returned by getType as this writer's type label.
	 */
	protected static final String LOG_FILE_WRITER_TYPE = "Log data";

	public LogFileWriter(FilePersistencyFactory filePersistencyFactory, LbmPersistencyInfo lbmPersistencyInfo) {
		super(filePersistencyFactory);
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}
	public LogFileWriter(FilePersistencyFactory filePersistencyFactory, ZalmerioFileReader reader, LbmPersistencyInfo lbmPersistencyInfo) {
		super(filePersistencyFactory, reader);
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}
	
	/**
	 * In case LogFileWriter was interrupted or its exiting with exception and the 
	 * commit was not saved successfully make sure the LogInfo have the logDataInfo matching last data commit  
	 * 
	 * */
	public void verifyCommits() {
		
		// Nothing is checked until logDataInfo is set and holds a recorded commit. When the
		// handler's last commit is missing, logDataInfo is reset. When that commit has another id
		// and is a LogFileDataCommit, logDataInfo copies the LogDataInfo saved with that commit. A
		// commit of another type leaves logDataInfo as it is.
		if(logDataInfo != null) {
			// Taken before the checks so that later write requests carry the persistency info of
			// logDataInfo, even when the commits match.
			lbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo();
			DataCommit prevCommit = logDataInfo.getLastDataCommit();
			
			DataCommit lastCommit = fileHandler.getLastCommit();
			
			if(prevCommit != null) {
				if(lastCommit == null || lastCommit.getCommitId() != (prevCommit.getCommitId())) {
					//last commit is missing or its different from logDataInfo commit
					
					if(lastCommit == null) {
						logDataInfo.reset();
					} else {
						if(lastCommit instanceof LogFileDataCommit) {
							logDataInfo.updateFromLogDataInfo(((LogFileDataCommit)lastCommit).getLogDataInfo());
						}
					}
				}
			}
		}
	}

	/**
	 * Makes sure the size reset for an online-source rewrite happens only on the first flush of
	 * this writer; later flushes add onto the zeroed size.
	 */
	protected boolean logDataInfoSizeResetByRecollect = false;

	@Override
	protected void postFlush() {
		if(response != null && logDataInfo != null) {
			
			// Example: during a rewrite from the online source, the first flush sets the size to 0
			// and then adds 500 bytes, and a second flush adds 300, which books 800 in total.
			if (isRewrite() && isUseOnlineDataSourceForRewrite()) {
				//use online data for rewrite so the full data for the log in store must be read
				//so if the size have not been reset this is the first flush - so reset size
				if (!logDataInfoSizeResetByRecollect) {
					logDataInfo.setSize(0);
					logDataInfoSizeResetByRecollect = true;
				}
			}

			if (!isRewrite() || isUseOnlineDataSourceForRewrite()) {
				//if rewrite and not use online data source then there is no change of the size but only the order
				//so dont count it
				long sourceDataLength = response.getNewSourceDataLength();
				logDataInfo.addDailyDataSizeToCurrentDate(sourceDataLength, cal);
				totalSourceDataLength += sourceDataLength;
			}
			// Set on every flush that has a response, even when the size was not counted.
			logDataInfo.setStoreLastModified(System.currentTimeMillis());
		}
	}

	@Override
	protected void preCommit() {
		
		// The first branch needs both a last persistable data info and a response. The second
		// branch runs only when that branch does not, and only when the handler is a
		// LogFileHandler.
		PersistentDataInfo lastPersistableDataInfo = fileHandler.getLastPersistableDataInfo();
		if(lastPersistableDataInfo != null && response != null) {
			PostCommitInfo logDataPostCommitInfo = response.getPostCommitInfo();
			if(logDataPostCommitInfo instanceof LogDataPostCommitInfo) {
				LogDataInfoIssuesHelper.addLogDataIssues(logDataInfo, (LogDataPostCommitInfo)logDataPostCommitInfo);
				// Reset after merging so the same issues are not added to logDataInfo again at the
				// next commit.
				logDataPostCommitInfo.reset();
			}
			CommitDataInfo commitDataInfo = lastPersistableDataInfo.getCommitDataInfo();
			if(commitDataInfo instanceof LogCommitDataInfo) {
				LogCommitDataInfo logCommitDataInfo = (LogCommitDataInfo)commitDataInfo; 
				logCommitDataInfo.setLogDataInfo(logDataInfo);
				logCommitDataInfo.setSourceExtraData(getSourceExtraData());
				// For an interrupted write, the source metadata is marked as unusable for the last
				// data source change check.
				if(isInterrupted()) {
					DataSourceMetaData dsMetaData = logCommitDataInfo.getSourceMetaData();
					if(dsMetaData != null) {
						dsMetaData.setUnusableForLastDsChangeCheck(true);
					}
				}
			}
		} else if(fileHandler instanceof LogFileHandler) {
			LogFileHandler logFileHandler = (LogFileHandler)fileHandler;
			// A null source extra data is passed to the handler as
			// LogFileHandler.NO_SOURCE_EXTRA_DATA instead of null.
			if(getSourceExtraData() == null) {
				logFileHandler.setSourceExtraData(LogFileHandler.NO_SOURCE_EXTRA_DATA);
			} else {
				logFileHandler.setSourceExtraData(getSourceExtraData());
			}
		}
	}
	@Override
	protected void postCommit(DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		// A null commit does nothing.
		if(dataCommit != null) {
			// For a temp commit, the base lbm xml is copied to "<log data dir>/temp/<lbmId>.xml".
			// The copy is made only when the source exists, the temp directory exists and no copy
			// is there yet, so the first copy is kept across later temp commits. A failed copy is
			// only logged.
			if(dataCommit.isTemp()) {
				String prevLbmFilePath = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId).getAbsolutePath() + "/" + lbmId + ".xml";
				File f = new File(prevLbmFilePath);
				if(f.exists()) {
					String tempCommitsPath = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId) + "/temp";
					File tempCommitsDir = new File(tempCommitsPath);
					if(tempCommitsDir.exists()) {
						String tempLbmFilePath = tempCommitsPath + "/" + lbmId + ".xml";
						File tempLbmFile = new File(tempLbmFilePath);
						if(!tempLbmFile.exists()) {
							try {
								FileUtil.copy(f, tempLbmFile, false);
							} catch (IOException e) {
								log.error("Failed to copy lbm file " + f + " to " + tempLbmFile, e);
							}
						}
					}
				}
			} else {
				if(logDataInfo != null) {
					
					// Final commit: the previous lbm xml is removed unless deletion has been
					// turned off. A failed delete is logged and the commit goes on.
					if(allowDataLbmFileDeletion) {
						String prevLbmFilePath = ZalmerioDataStoreManager.getInstance().getZalmerioDataLogsBaseDirectory(lbmId).getAbsolutePath() + "/" + lbmId + ".xml";
						File f = new File(prevLbmFilePath);
						if(f.exists()) {
							try {
								FileUtil.deleteFile(f);
							} catch (IOException e) {
								log.error("Failed to delete previous data version lbm file " + f, e);
							}
						}
					}
					
					// The whole temp commits directory is removed once a final commit has been
					// saved.
					String tempCommitsPath = ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId) + "/temp";
					File tempCommitsDir = new File(tempCommitsPath);
					if(tempCommitsDir.exists()) {
						try {
							FileUtil.deleteFile(tempCommitsDir);
						} catch (IOException e) {
							log.error("Failed to delete temp commits directory " + tempCommitsDir, e);
						}
					}
					
					// The slot size grows only when this node may run collection jobs, but the
					// running total is cleared in either case so the next commit starts from 0.
					if(Configuration.canRunCollectionJobs()) {
						SiteManagment.getInstance().getZalmerioManagment().increaseCurrentDataSlotIndexSize(totalSourceDataLength);
					}
					totalSourceDataLength = 0;
					// Without a handler, this writer updates the commit itself. updateDataCommit
					// must run before setLastDataCommit because it reads the previous commit from
					// logDataInfo to reuse its block infos.
					if(logDataHandler == null) {
						updateDataCommit(dataCommit);
						logDataInfo.setLastDataCommit(dataCommit);
						LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
						LogInfo logInfo = logManager.getLogInfo();
						if(logInfo != null) {
							logInfo.updateLogDataInfo(logDataInfo);
						}
					}
					
				}
				
				// Runs for every final commit, even when logDataInfo is null. The handler gets the
				// commit and its save response; otherwise the cluster is notified.
				if(logDataHandler != null) {
					LogDataHandlerRequest logDataHandlerRequest = new LogDataHandlerRequest(dataCommit, dataCommitSaveResponse);
					logDataHandler.process(logDataHandlerRequest);
				} else {
					updateClusterActivity(dataCommit, dataCommitSaveResponse);
				}
			}
		}
	}

	protected void updateDataCommit(DataCommit dataCommit) {
		
		// Gets block infos of the previous commit, if it was file based, so files that did not
		// change can reuse them.
		DataCommit logDataInfoDataCommit = logDataInfo.getLastDataCommit();
		StoreFilesInfo logDataInfoStoreFilesInfo = null;
		if(logDataInfoDataCommit != null) {
			ZalmerioDataInfo zalmerioDataInfo = logDataInfoDataCommit.getDataInfo();
			if(zalmerioDataInfo instanceof ZalmerioFilesInfo) {
				ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo;
				logDataInfoStoreFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			}
		}
		ZalmerioDataInfo zalmerioDataInfo = dataCommit.getDataInfo();
		if(zalmerioDataInfo instanceof ZalmerioFilesInfo) {
			// The commit gets a clone of its files info; the store file infos changed below are
			// those reached through that clone.
			ZalmerioFilesInfo zalmerioFilesInfo = (ZalmerioFilesInfo)zalmerioDataInfo.clone();
			dataCommit.setDataInfo(zalmerioFilesInfo);
			StoreFilesInfo storeFilesInfo = zalmerioFilesInfo.getStoreFilesInfo();
			if(storeFilesInfo != null) {
				StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
				if(storeFileInfos != null) {
					StoreFileInfo storeFileInfo;
					for(int i=0; i<storeFileInfos.length; i++) {
						storeFileInfo = storeFileInfos[i];
						
						// Loaded block info is replaced with its detailed form. Otherwise it is
						// taken from the same-named file of the previous commit, but only if
						// storeFileInfoEquals matches and that file's block info was loaded, so
						// unchanged files keep their index without reading it again.
						if(storeFileInfo.isFilesBlocksInfoLoaded() && storeFileInfo.getFileBlocksInfo() != null) {
							storeFileInfo.replaceDetailedFileBlockInfos();
						} else if(logDataInfoStoreFilesInfo != null) {
							StoreFileInfo logDataInfoStoreFileInfo = logDataInfoStoreFilesInfo.getStoreFileInfo(storeFileInfo.getFileName());
							if(logDataInfoStoreFileInfo != null && storeFileInfo.storeFileInfoEquals(logDataInfoStoreFileInfo) && logDataInfoStoreFileInfo.isFilesBlocksInfoLoaded()) {
								storeFileInfo.setFileBlocksInfo(logDataInfoStoreFileInfo.getFileBlocksInfo());
								storeFileInfo.setFilesBlocksInfoLoaded(true);
							}
						}
					}
				}
			}
		}
	}
	protected void updateClusterActivity(DataCommit dataCommit, DataCommit.DataCommitSaveResponse dataCommitSaveResponse) {
		//data in store is ready
		if(Configuration.getInstance().isCluster() && dataCommit instanceof LogFileDataCommit) {
			LogFileDataCommit logFileDataCommit = (LogFileDataCommit)dataCommit;
			LogFileDataCommitWrapper dataCommitWrapper = new LogFileDataCommitWrapper(lbmId, logDataInfo, logFileDataCommit, dataCommitSaveResponse);
			UpdateLogDataInfoProducerHandler producerHandler = new UpdateLogDataInfoProducerHandler(dataCommitWrapper);
			ZalmeRioMessage message = producerHandler.getMessageRequest();
			ClusterMessagingManager.getInstance().sendMessage(message);
		}
	}	
	@Override
	protected FileHandlerRequest createWriteRequest() {
		// The cast requires the inherited createWriteRequest to build a LogFileHandlerRequest; any
		// other type throws ClassCastException here.
		LogFileHandlerRequest writeRequest = (LogFileHandlerRequest)super.createWriteRequest();
		writeRequest.setLbmPersistencyInfo(lbmPersistencyInfo);
		return writeRequest;
	}
	@Override
	protected boolean writeToTempFile(FilePersistable persistable, int i) {
		// Persistables that are not MultiLogRecordsPersistency count as last.
		boolean isLast = true;
		if(persistable instanceof MultiLogRecordsPersistency) {
			isLast = ((MultiLogRecordsPersistency)persistable).isLast(); 
		}
		// All three must hold. Example with maxBlockDataSize 1000 and three persistables: index 2
		// marked last with 400 bytes goes to the temp file; the same item with 1000 bytes, or
		// index 1, does not. updateLastPersistable sets the last flag this check reads.
		if(isLast && i==(persistables.size()-1) && persistable.getDataSize()<maxBlockDataSize) {
			//write to temp file
			return true;
		}
		return false;
	}
	@Override
	public void updateFromDeletionResponse(DeletionResponse deletionResponse, boolean recompute) {
		//in case this LogFileWriter was activated for deletion action refresh the logInfo logDataInfo
		long dataSize = getDataSize();
		// A null response counts as 0 bytes deleted.
		long deletedData = deletionResponse != null ? deletionResponse.getDataSizeDeleted() : 0;
		if(logDataInfo != null) {
			// With recompute, the size is set to the handler's current data size. Otherwise a
			// positive deleted amount is passed on. Example: 1200 bytes deleted calls
			// updateSizeAfterDeletion(1200). The same rule is applied below to the LogDataInfo of
			// the handler's last LogFileDataCommit so the two stay in step.
			if(recompute) {
				logDataInfo.setSize(dataSize);
			} else if(deletionResponse != null && deletedData > 0) {
				logDataInfo.updateSizeAfterDeletion(deletedData);
			}
		}
		if(fileHandler != null) {
			DataCommit lastCommit = fileHandler.getLastCommit();
			if(lastCommit instanceof LogFileDataCommit) {
				LogFileDataCommit logFileDataCommit = (LogFileDataCommit)lastCommit;
				LogDataInfo lastCommitLogDataInfo = logFileDataCommit.getLogDataInfo();
				if(lastCommitLogDataInfo != null) {
					if(recompute) {
						lastCommitLogDataInfo.setSize(dataSize);
					} else if(deletionResponse != null && deletedData > 0) {
						lastCommitLogDataInfo.updateSizeAfterDeletion(deletedData);
					}
				}
			}
		}
	}

	/**
	 * State carried across the per-file reconstructData calls. previousBlockId is the last block
	 * id kept or assigned. Once usePreviousBlockId is set, every later block is renumbered in
	 * sequence. totalSize and totalDataCount sum the record data of fully read files. writeData
	 * starts true and decides whether blocks are written. prevFileHandlerInfo holds the open merge
	 * target, if any.
	 */
	static class DataInfoWrapper {
		protected long previousBlockId;
		protected boolean usePreviousBlockId = false;
		protected long totalSize = 0;
		protected int totalDataCount = 0;
		protected boolean writeData = true;
		protected PrevFileHandlerInfo prevFileHandlerInfo = null;
	}
	/**
	 * A write request being filled while files are merged, the bytes written to it so far and the
	 * time zone of the files it holds.
	 */
	static class PrevFileHandlerInfo {
		protected long blocksSize = 0;
		protected String timezoneId = null;
		protected FileHandlerRequest writeRequest = null;

		public boolean sameTimeZoneId(String otherTimezoneId) {
			// Equal references, including both null, match. A null own id against a non-null one
			// does not match. Otherwise ids are compared ignoring case, so "UTC" matches "utc".
			if(this.timezoneId == otherTimezoneId) {
				return true;
			}
			if(this.timezoneId == null) {
				return false;
			}
			return this.timezoneId.equalsIgnoreCase(otherTimezoneId);
		}
	}

	@Override
	public boolean reconstruct(ZalmerioFileHandler fileHandler, ZalmerioFileDataRequest dataRequest) {
		// Data reconstruction takes priority over block index reconstruction. A null request, or
		// one asking for neither, returns false.
		if(dataRequest != null) {
			if(dataRequest.isReconstructData()) {
				return reconstructData(fileHandler, dataRequest);
			} else if(dataRequest.isReconstructFbis()) {
				return reconstructFbis(fileHandler, dataRequest);
			}
		}
		return false;
	}

	public boolean reconstructData(ZalmerioFileHandler fileHandler, ZalmerioFileDataRequest dataRequest) {
		
		DataInfoWrapper dataInfoWrapper = new DataInfoWrapper();
		ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		
		boolean needToCommit = false;
		boolean updateLastSeqId = false;
		LogCommitDataInfo logCommitDataInfo = null;
		if(storeFilesInfo != null) {
			// The handler is updated before its store file infos are read.
			fileHandler.update();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			
			// With no recorded store files, infos are built from the data files on disk and the
			// commit id comes from the newest ".cmt" file. Without any commit file the method
			// returns false before anything is written.
			if(storeFileInfos == null || storeFileInfos.length == 0) {
				//build store files info from the files in the directory
				String dir = fileHandler.getDirectory();
				File directory = new File(dir);
				storeFileInfos = createStoreFileInfosFromDataFiles(storeFilesInfo, directory);
				updateLastSeqId = true;
				//create a logCommitDataInfo
				String lastCommitId = getLastCommitId(directory);
				if(lastCommitId == null) {
					return false;
				}
				DataCommits dataCommits = fileHandler.getDataCommits();
				if(dataCommits != null) {
					// The commit file name must parse as an int; otherwise parseInt throws
					// NumberFormatException, which this method does not catch.
					dataCommits.setLastCommitId(Integer.parseInt(lastCommitId));
				}
				// Also sets this writer's logDataInfo from that commit's saved file.
				logCommitDataInfo = createLogCommitDataInfo(directory, lastCommitId);
			}
			if(storeFileInfos != null && storeFileInfos.length > 0) {
				int totalNumberOfNewlyCreatedFiles = 0;
				StoreFileInfo storeFileInfo;
				int numberOfNewlyCreatedFiles;
				// -1, the default, turns merging off so each file is written to its own new file.
				long maxBlocksSizeForMerge = getMaxBlocksSizeForMerge(dataRequest);

				for(int i=0; i<storeFileInfos.length; i++) {
					storeFileInfo = storeFileInfos[i];
					if(storeFileInfo == null) {
						continue;
					}
					// The index for new file names is offset by the files created so far. Example:
					// at i = 2 with two files created before, index 4 is used.
					numberOfNewlyCreatedFiles = reconstructData(fileHandler, storeFileInfo, i + totalNumberOfNewlyCreatedFiles, dataInfoWrapper, maxBlocksSizeForMerge);
					if(dataInfoWrapper.writeData) {
						// A file that failed returns 0, so its name is not marked unused and it
						// stays in place.
						if(numberOfNewlyCreatedFiles > 0) {
							//keep deleted file from being picked by mistake 
							addUnusedFileName(fileHandler, storeFileInfo.getFileName());
						}
						totalNumberOfNewlyCreatedFiles += numberOfNewlyCreatedFiles;
						
						// When infos were rebuilt from disk, the seq id counter is advanced once
						// for each rewritten file.
						if(updateLastSeqId) {
							storeFilesInfo.getNextStoreFileInfoSeqId();
						}
					}
					// Set for every non-null file, including one whose rewrite failed.
					needToCommit = true;
				}
				// The next block id is one past the last id kept or assigned, and uids become 1 to
				// the total record count. Example: last block 41 and 300 records give current
				// block 42 and uids 1 to 300.
				filesInfo.setCurrentBlockId(dataInfoWrapper.previousBlockId + 1);
				filesInfo.setMinUid(1L);
				filesInfo.setMaxUid(dataInfoWrapper.totalDataCount);
			}
			
			// Only in the rebuilt-from-disk case, the loaded LogDataInfo takes the summed record
			// data size as its size.
			if(logCommitDataInfo != null) {
				LogDataInfo logDataInfo = logCommitDataInfo.getLogDataInfo();
				if(logDataInfo != null) {
					//set total size
					logDataInfo.setSize(dataInfoWrapper.totalSize);
				}
			}
		}
		
		PersistentDataInfo lastDataInfo = fileHandler.getLastPersistableDataInfo();
		// Attaches the rebuilt commit data info to the handler's last persistable data info.
		if(lastDataInfo != null && logCommitDataInfo != null) {
			lastDataInfo.setCommitDataInfo(logCommitDataInfo);
		}
		
		return needToCommit;
	}
	private long getMaxBlocksSizeForMerge(ZalmerioFileDataRequest dataRequest) {
		long maxBlocksSizeForMerge = -1;
		if(dataRequest != null && dataRequest.getExtraData() != null) {
			// A Long is used as it is; any other value is parsed from its string form. Example:
			// "1048576" gives 1048576, and "abc" falls back to -1.
			Object maxBlocksSizeForMergeObj = dataRequest.getExtraData().get("maxBlocksSizeForMerge");
			if(maxBlocksSizeForMergeObj != null) {
				try {
					if(maxBlocksSizeForMergeObj instanceof Long) {
						maxBlocksSizeForMerge = (Long)maxBlocksSizeForMergeObj;
					} else {
						maxBlocksSizeForMerge = Long.parseLong(String.valueOf(maxBlocksSizeForMergeObj));
					}
				} catch(Exception e) {
					maxBlocksSizeForMerge = -1;
				}
			}
		}
		return maxBlocksSizeForMerge;
	}
	

	protected StoreFileInfo[] createStoreFileInfosFromDataFiles(StoreFilesInfo storeFilesInfo, File directory) {
		
		// A null listing, for example when the directory is missing, returns null.
		File[] dataFiles = directory.listFiles(ZalmerioFileHandler.ZALMERIO_STORAGE_FILES_FILTER);
		if(dataFiles == null) {
			return null;
		}
		//sort the files to create in seq order
		Arrays.sort(dataFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                //last modified time ascending order
                long ts1 = o1.lastModified();
                long ts2 = o2.lastModified();
                if(ts1 > ts2) {
                    return 1;
                } else if(ts1 < ts2) {
                    return -1;
                }
                return 0;
            }
        });
		
		int seqId;
		LogStoreFileInfo storeFileInfo;
		File dataFile;
		File deletedFile;
		String fileName;
		String deletedFileName;
		boolean isTempFile = false;
		LbmPersistencyInfo lbmPersistencyInfo;

		// Persistency info comes from the log's LogInfo, or is null when the log is not known.
		LogInfo logInfo = LogsManager.getInstance().getLogInfo(getId());
		lbmPersistencyInfo = logInfo != null ? logInfo.getLbmPersistencyInfo() : null;
		
		List<StoreFileInfo> list = new ArrayList<StoreFileInfo>();
		File lastTempFile = null;
		seqId = 0;
		// One PersistentDataInfo with the default time zone is shared by every info built here.
		PersistentDataInfo dataInfo = new PersistentDataInfo();
		dataInfo.setTimeZone(TimeZone.getDefault().getID());
		if(dataFiles != null) {
			for(int i=0; i<dataFiles.length; i++) {
				dataFile = dataFiles[i];
				fileName = dataFile.getName();
				deletedFileName = fileName + ".del";
				deletedFile = new File(directory, deletedFileName);
				isTempFile = fileName.endsWith(".xtf");
				// A file with a ".del" sibling is skipped. Each other non-".xtf" file gets the
				// next seq id.
				if(!deletedFile.exists()) {
					if(!isTempFile) {
						seqId++;
		 				storeFileInfo = new LogStoreFileInfo((byte)1, (byte)2, seqId, fileName, 0, dataFile.length(), 0, 0, true, (byte)2, 0, dataInfo);
						storeFileInfo.setVersion((byte)1);
						storeFileInfo.setLbmPersistencyInfo(lbmPersistencyInfo);
		 				// Block info is loaded from the ".fbi" sibling file, with the loaded flag
		 				// cleared first.
		 				File file = new File(directory, fileName + ".fbi");
		 				storeFileInfo.setFilesBlocksInfoLoaded(false);
		 				storeFileInfo.loadExtraData(file, true);
		 				list.add(storeFileInfo);
					} else {
						if(lastTempFile == null) {
							lastTempFile = dataFile;
						} else {
							// Only the newest ".xtf" file is kept; with equal times the first one
							// seen wins. Example: a.xsf at t1, b.xtf at t2, c.xsf at t3 and d.xtf
							// at t4 give a seq 1, c seq 2 and d seq 3.
							if(dataFile.lastModified() > lastTempFile.lastModified()) {
								lastTempFile = dataFile;
							}
						}
					}
				}
			}
			
			if(lastTempFile != null) {
				fileName = lastTempFile.getName();
				seqId++;
 				storeFileInfo = new LogStoreFileInfo((byte)1, (byte)2, seqId, fileName, 0, lastTempFile.length(), 0, 0, true, (byte)2, 0, dataInfo);
				storeFileInfo.setVersion((byte)1);
				storeFileInfo.setLbmPersistencyInfo(lbmPersistencyInfo);
 				File file = new File(directory, fileName + ".fbi");
 				storeFileInfo.setFilesBlocksInfoLoaded(false);
 				storeFileInfo.loadExtraData(file, true);
 				list.add(storeFileInfo);
			}
		}
		
		return list.toArray(new StoreFileInfo[list.size()]);
	}
	protected String getLastCommitId(File directory) {
		File[] commitFiles = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".cmt");
			}
		});
		if(commitFiles != null && commitFiles.length > 0) {
			// The commit id is taken from the last file in DATA_COMMITS_FILE_COMPARATOR order,
			// with ".cmt" removed, so "17.cmt" gives "17". Null comes back when the listing fails
			// or there are no commit files.
			Arrays.sort(commitFiles,DataCommits.DATA_COMMITS_FILE_COMPARATOR);
			File lastCommit = commitFiles[ commitFiles.length - 1];
			if(lastCommit != null) {
				String commitId = lastCommit.getName();
				if(commitId != null) {
					return commitId.substring(0, commitId.length() - ".cmt".length());
				}
			}
		}
		
		return null;
	}

	protected LogDataInfo loadLogDataInfo(File directory, String dataCommitId) {

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		GZIPInputStream gzis = null;
		LogDataInfo logDataInfo;
		// The file holds one gzip-compressed, Java-serialized LogDataInfo.
		File logDataInfoFile = new File(directory, dataCommitId + "_logDataInfo.ser");
		try {
			fis = new FileInputStream(logDataInfoFile);
			gzis = new GZIPInputStream(fis);
			ois = new ObjectInputStream(gzis);
			logDataInfo = (LogDataInfo)ois.readObject();
			
			if(logDataInfo != null) {
				LbmPersistencyInfo lbmPersistencyInfo = logDataInfo.getLbmPersistencyInfo();
				if(lbmPersistencyInfo != null) {
					//reset it to force load it again with the convention namePrefixId to avoid case in which record mask structure from different lbm we reference and is not in sync
					lbmPersistencyInfo.setRecordMask(null);
				}
			}
		} catch (Exception e) {
			// On any read failure, a fresh LogDataInfo for this lbm with the persistency info of
			// its LogInfo is returned instead. So null is returned only when the file holds a null
			// object.
			log.error("Failed to load log data info from file " + logDataInfoFile, e);
			logDataInfo = new LogDataInfo(getId());
			logDataInfo.setLbmId(getId());
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(getId());
			LbmPersistencyInfo lbmPersistencyInfo = logInfo != null ? logInfo.getLbmPersistencyInfo() : null;
			logDataInfo.setLbmPersistencyInfo(lbmPersistencyInfo);
		} finally {
			// Closing the object stream also closes the gzip and file streams under it; the file
			// stream is closed directly only when the object stream was never built.
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for log data info file " + logDataInfoFile, e);
				}
			} else if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for log data info file " + logDataInfoFile, e);
				}
			}
		}
		return logDataInfo;
	}

	protected Object[] loadSourceInfo(File directory, String dataCommitId) {
		File logSourceInfoFile = new File(directory, dataCommitId + "_sourceInfo.ser");
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		GZIPInputStream gzis = null;
		DataSourceMetaData sourceMetaData = null;
		DataReference sourceDataRef = null;
		DataExpressionStatesPersistency dataExpressionStatesPersistency = null;
		try {
			fis = new FileInputStream(logSourceInfoFile);
			gzis = new GZIPInputStream(fis);
			ois = new ObjectInputStream(gzis);
			// Two layouts are accepted: a DataSourceMetaData followed by a DataReference, or a
			// single LogStateInfo that also carries expression states. Any other first object
			// yields null.
			Object obj = ois.readObject();
			if(obj instanceof DataSourceMetaData) {
				sourceMetaData = (DataSourceMetaData)obj;
				sourceDataRef = (DataReference)ois.readObject();
			} else  if(obj instanceof LogStateInfo) {
				LogStateInfo logStateInfo = (LogStateInfo)obj;
				sourceMetaData = logStateInfo.getSourceMetaData();
				sourceDataRef = logStateInfo.getSourceDataRef();				
				dataExpressionStatesPersistency = logStateInfo.getDataExpressionStatesPersistency();
			} 
		} catch (Exception e) {
			log.error("Failed to read source info file " + logSourceInfoFile, e);
		} finally {
			if(ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for source info file " + logSourceInfoFile, e);
				}
			} else if(fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					log.error("Failed to close input stream for source info file " + logSourceInfoFile, e);
				}
			}
		}
		
		// Returns three elements, where the third may be null, only when both metadata and
		// reference were read. Read errors are logged and give null.
		if(sourceMetaData != null && sourceDataRef != null) {
			return new Object[] {sourceMetaData, sourceDataRef, dataExpressionStatesPersistency};
		}
		
		return null;
	}

	
	protected int reconstructData(ZalmerioFileHandler fileHandler, StoreFileInfo storeFileInfo, int index, DataInfoWrapper dataInfoWrapper, long maxBlocksSizeForMerge) {
		
		int numberOfNewlyCreatedFiles = 0;
		ZalmerioFilesInfo zalmerioFilesInfo = fileHandler.getFilesInfo();
		if(storeFileInfo != null) {
			FileHandlerRequest readRequest = null;
			FileHandlerRequest writeRequest;
			
			PrevFileHandlerInfo prevFileHandlerInfo = dataInfoWrapper.prevFileHandlerInfo;
			boolean hasPrevInfo = prevFileHandlerInfo != null;

			// When merging, a write request kept from the previous file is reused. A new one is
			// made when none is kept, when the bytes written to it exceed the limit, or when the
			// time zone differs. Example with a 10 MB limit and 4 MB files in one zone: file 1
			// opens a target (4), file 2 reuses it (8), file 3 reuses it (12), file 4 sees 12 > 10
			// and opens a new one. The check comes before adding, so a target can pass the limit.
			writeRequest = hasPrevInfo ? prevFileHandlerInfo.writeRequest : null;
			if(writeRequest == null || (prevFileHandlerInfo.blocksSize > maxBlocksSizeForMerge) || !prevFileHandlerInfo.sameTimeZoneId(storeFileInfo.getTimeZoneId())) {
				writeRequest = createReconstructFileHandlerRequest(fileHandler, index, storeFileInfo);
				// With the limit at 0 or below, nothing is kept and each file gets its own write
				// request.
				if(maxBlocksSizeForMerge > 0) {
					//use and keep a file handler for next storeFileInfo
					prevFileHandlerInfo = new PrevFileHandlerInfo();
					prevFileHandlerInfo.writeRequest = writeRequest;
					prevFileHandlerInfo.timezoneId = storeFileInfo.getTimeZoneId();
					
					dataInfoWrapper.prevFileHandlerInfo = prevFileHandlerInfo;
					hasPrevInfo = true;
				}
			}
			// Counted before the read. A failed read returns 0 so the source file is kept.
			numberOfNewlyCreatedFiles++;
			
			Block block = null;
			ZalmerioFileReadResponse response = null;
			long totalDataSize = 0;
			int totalDataCount = 0;
			long minBlockId = -1;
			long maxBlockId = -1;

			try {
				long startPosition = 0;
				// Only the first read is placed at position 0; later reads in the loop pass -1.
				readRequest = createFileHandlerRequest(storeFileInfo, startPosition, -1, 0, 1, false, null, true, 6);
				readRequest.setKeepBytesPersistable(true);
				initFile(fileHandler,readRequest);
		
				while(true) {
					readRequest.setReadPosition(startPosition);
					response = read(readRequest);
					// A read error ends this file with 0, so its source is kept; the finally block
					// still closes the handler.
					if(response != null && response.isError()) {
						return 0;
					}
					block = response != null ? response.getBlock() : null;
					// A missing block or block data ends the file normally.
					if(block == null || block.getData() == null) {
						break;
					}
					
					FilePersistable data = block.getData();
					startPosition = -1;
					if(data instanceof GZipBytesArrayPersistency) {
						GZipBytesArrayPersistency gzBytes = (GZipBytesArrayPersistency)data;
						
						BlockHeader blockHeader = gzBytes.getBlockHeader();
						long dataSize = gzBytes.getDataSize();
						int dataCount = gzBytes.getDataCount();

						if(blockHeader != null) {
							long blockId = blockHeader.getBlockId();
							totalDataSize += dataSize;
							totalDataCount += dataCount;
							// Bytes counted toward the merge limit are the compressed bytes when
							// present, else the data size.
							if(hasPrevInfo) {
								if(gzBytes.getDataBytes() != null && gzBytes.getDataBytes().length > 0) {
									prevFileHandlerInfo.blocksSize += gzBytes.getDataBytes().length;
								} else {
									prevFileHandlerInfo.blocksSize += dataSize;
								}
							}
							// set block id
							if(!hasPrevInfo && (dataInfoWrapper.usePreviousBlockId || blockId < dataInfoWrapper.previousBlockId)) {
								blockId = ++dataInfoWrapper.previousBlockId;
								dataInfoWrapper.usePreviousBlockId = true;
								blockHeader.setBlockId(blockId);
							} else {
								dataInfoWrapper.previousBlockId = blockId;
							}
							if(minBlockId == -1 || (blockId < minBlockId)) {
								minBlockId = blockId;
							}
							if(blockId > maxBlockId) {
								maxBlockId = blockId;
							}
							// The files info's current block id is raised to the highest id seen.
							if(zalmerioFilesInfo.getCurrentBlockId() < blockId) {
								zalmerioFilesInfo.setCurrentBlockId(blockId);
							}
						}
					}
					
					if(dataInfoWrapper.writeData) {
						writeRequest.setData(data);
						FileHandlerResponse writeResponse = fileHandler.writePersistableData(writeRequest);
						if(writeResponse != null && writeResponse.isError()) {
							return 0;
						}
					}
				}
				// Totals are added only after the whole file was read and written. The source file
				// info gets the block range, which stays -1 to -1 for a file with no blocks, and
				// uids 1 to its record count.
				dataInfoWrapper.totalSize += totalDataSize;
				dataInfoWrapper.totalDataCount += totalDataCount;
				storeFileInfo.setMinBlock(minBlockId);
				storeFileInfo.setMaxBlock(maxBlockId);
				storeFileInfo.setMinUid(1L);
				storeFileInfo.setMaxUid(totalDataCount);
				return numberOfNewlyCreatedFiles;
			} catch(Throwable e) {
				log.error("Failed to optimize " + storeFileInfo.getFileName(), e);
				return 0;
			} finally {
				fileHandler.close();
			}
		}
		return numberOfNewlyCreatedFiles;
	}
	
	protected FileHandlerRequest createReconstructFileHandlerRequest(ZalmerioFileHandler fileHandler, int index, StoreFileInfo storeFileInfo) {
		String fileName = storeFileInfo.getFileName();
		// A ".xtf" source keeps the ".xtf" type; any other file is written as ".xsf".
		String type = ".xsf";
		if(fileName != null && fileName.endsWith(".xtf")) {
			type = ".xtf";
		}
		String writeFileName = fileHandler != null ? createDataStoreFileName(fileHandler, type, index) : null;
		FileHandlerRequest writeRequest = new FileHandlerRequest();
		// The directory comes from this writer's current request; a null handler leaves the file
		// name null.
		writeRequest.setDirectory(request.getDirectory());
		writeRequest.setFileName(writeFileName);
		//begin with keep file open
		writeRequest.setKeepOpen(true);
		writeRequest.setDataViewMode(6);
		return writeRequest;
	}
	
	protected LogCommitDataInfo createLogCommitDataInfo(File directory, String commitId) {
		
		// Side effect: on success this writer's logDataInfo becomes the loaded one. Null comes
		// back when the source info cannot be read.
		LogDataInfo logDataInfo = loadLogDataInfo(directory, commitId);
		if(logDataInfo != null) {
			Object[] sourceMetaDataAndRef = loadSourceInfo(directory, commitId);
			if(sourceMetaDataAndRef != null) {
				DataSourceMetaData sourceMetaData = (DataSourceMetaData)sourceMetaDataAndRef[0];
				DataReference sourceDataRef = (DataReference)sourceMetaDataAndRef[1];
				LogCommitDataInfo logCommitDataInfo = new LogCommitDataInfo(sourceDataRef, sourceMetaData);
				// loadSourceInfo always returns three elements, so only the null check on the
				// third decides whether expression states are added.
				if(sourceMetaDataAndRef.length == 3) {
					//we have dataExpressionStatesPersistency
					DataExpressionStatesPersistency dataExpressionStatesPersistency = (DataExpressionStatesPersistency)sourceMetaDataAndRef[2];
					if(dataExpressionStatesPersistency != null) {
						logCommitDataInfo.addExtraData("DataExpressionStatesPersistency", dataExpressionStatesPersistency);
					}
				}
				logCommitDataInfo.setLogDataInfo(logDataInfo);
				this.logDataInfo = logDataInfo; 
				return logCommitDataInfo;
			}
		}
		return null;
	}
	
	public boolean reconstructFbis(ZalmerioFileHandler fileHandler, ZalmerioFileDataRequest dataRequest) {
		
		// Buffering is turned off on the handler before any file is read.
		fileHandler.setUseBuffer(false);

		DataInfoWrapper dataInfoWrapper = new DataInfoWrapper();
		ZalmerioFilesInfo filesInfo = fileHandler.getFilesInfo();
		StoreFilesInfo storeFilesInfo = filesInfo.getStoreFilesInfo();
		
		boolean needToCommit = false;
				
		HashSet<String> fbisToReconstruct = dataRequest.getFbisToReconstruct();
		// A null or empty set of names does nothing. Only store files whose names are in the set
		// are read again.
		if(fbisToReconstruct != null && fbisToReconstruct.size() > 0 && storeFilesInfo != null) {
			fileHandler.update();
			StoreFileInfo[] storeFileInfos = storeFilesInfo.getAllStoreFileInfos();
			String dir = fileHandler.getDirectory();
			File directory = new File(dir);
			
			DataCommits dataCommits = fileHandler.getDataCommits();
			String dataCommitId = null;
			if(dataCommits != null) {
				// Block index data is saved under the last commit id; with no DataCommits the id
				// passed is null.
				dataCommitId = String.valueOf(dataCommits.getLastCommitId());
			}
			
			if(storeFileInfos != null && storeFileInfos.length > 0) {
				int totalNumberOfNewlyCreatedFiles = 0;
				StoreFileInfo storeFileInfo;
				String storeFileInfoName;
				
				for(int i=0; i<storeFileInfos.length; i++) {
					storeFileInfo = storeFileInfos[i];
					
					if(storeFileInfo == null) {
						continue;
					}
					storeFileInfoName = storeFileInfo.getFileName();
					
					if(!fbisToReconstruct.contains(storeFileInfoName)) {
						continue;
					}
					
					reconstructFbi(fileHandler, storeFileInfo, i + totalNumberOfNewlyCreatedFiles, dataInfoWrapper);
					FileBlocksInfo fileBlocksInfo = storeFileInfo.getFileBlocksInfo();
					// The rebuilt block info takes the store file's block info version and end
					// position, and its own end position is set to 0.
					if(fileBlocksInfo != null) {
						fileBlocksInfo.setVersion(storeFileInfo.getFileBlocksInfoVersion());
						fileBlocksInfo.setEndPosition(0);
						fileBlocksInfo.setStoreFileInfoEndPosition(storeFileInfo.getEndPosition());
					}
					storeFileInfo.saveExtraData(directory, dataCommitId);
				}
			}
		}
		
		// Returns false in every case.
		return needToCommit;

	}

	protected int reconstructFbi(ZalmerioFileHandler fileHandler, StoreFileInfo storeFileInfo, int index, DataInfoWrapper dataInfoWrapper) {
		
		if(storeFileInfo != null) {
			FileHandlerRequest readRequest = null;
			Block block = null;
			ZalmerioFileReadResponse response = null;
			try {
				long startPosition = 0;
				long blockStartPosition = -1;
				long blockEndPosition = -1;
				readRequest = createFileHandlerRequest(storeFileInfo, startPosition, -1, 0, 1, false, null, true, 6);
				// Read positions are requested so that each block's start and end in the file can
				// be recorded.
				readRequest.setGetReadPositions(true);
				readRequest.setDataViewMode(0);
				initFile(fileHandler,readRequest);
				ZalmerioDetailedFileReadResponse detailedResponse;
				
				while(true) {
					readRequest.setReadPosition(startPosition);
					response = read(readRequest);
					// Reading stops at the first response that is not a detailed response or has
					// no block.
					if(response instanceof ZalmerioDetailedFileReadResponse) {
						detailedResponse = (ZalmerioDetailedFileReadResponse)response;
					} else {
						break;
					}
					block = response.getBlock();
					if(block == null) {
						break;
					}
					long blockId = block.getBlockId();
					
					FilePersistable data = block.getData();
					
					startPosition = -1;
					// Only MultiLogRecordsPersistency blocks update the store file info, using the
					// data info from write(), the uid and the block positions; other blocks are
					// read past.
					if(data instanceof MultiLogRecordsPersistency) {
	
						MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)data;
						PersistentDataInfo dataInfo = multiLogRecordsPersistency.write();
	
						long uid = multiLogRecordsPersistency.getUid();
	
						blockStartPosition = detailedResponse.getBlockStartPosition();
						blockEndPosition = detailedResponse.getBlockEndPosition();
						storeFileInfo.updateStoreFileInfo(blockId, blockStartPosition, blockEndPosition, (byte)2, uid, dataInfo);
					}
				}
			} catch(Throwable e) {
				// Errors are logged and the block info stays as far as it was built; the method
				// always returns 0.
				log.error("Failed to optimize " + storeFileInfo.getFileName(), e);
			} finally {
				fileHandler.close();
			}
		}
		return 0;
	}
	

	protected long getDataSize() {
		// 0 when no handler is set.
		if(fileHandler != null) {
			return fileHandler.getDataSize();
		}
		return 0;
	}
	public void setAllowWrite(boolean allowWrite) {
		// Does nothing when no handler is set.
		if(fileHandler != null) {
			fileHandler.setAllowWrite(allowWrite);
		}
	}
	public void setLastDataCommit(DataCommit lastCommit) {
		// Does nothing when no handler is set.
		if(fileHandler != null) {
			fileHandler.setLastCommit(lastCommit);
		}
	}
	
	public void updateLastPersistable() {
		// Marks the current item as last so that writeToTempFile can send it to the temp file;
		// other item types are left as they are.
		if(current instanceof MultiLogRecordsPersistency) {
			MultiLogRecordsPersistency multiLogRecordsPersistency = (MultiLogRecordsPersistency)current;
			multiLogRecordsPersistency.setLast(true);			
		}
	}

	@Override
	protected String getId() {
		// Used as the lbm id for directory paths and LogInfo lookups in this class.
		return lbmId;
	}
	
	@Override
	protected String getType() {
		return LOG_FILE_WRITER_TYPE;
	}
	//getters and setters
	public String getLbmId() {
		return lbmId;
	}
	public void setLbmId(String lbmId) {
		this.lbmId = lbmId;
	}

	
	public LogDataInfo getLogDataInfo() {
		return logDataInfo;
	}
	public void setLogDataInfo(LogDataInfo logDataInfo) {
		this.logDataInfo = logDataInfo;
	}
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public LogDataHandler getLogDataHandler() {
		return logDataHandler;
	}
	public void setLogDataHandler(LogDataHandler logDataHandler) {
		this.logDataHandler = logDataHandler;
	}
	public boolean isAllowDataLbmFileDeletion() {
		return allowDataLbmFileDeletion;
	}
	public void setAllowDataLbmFileDeletion(boolean allowDataLbmFileDeletion) {
		this.allowDataLbmFileDeletion = allowDataLbmFileDeletion;
	}
	public Serializable getSourceExtraData() {
		return sourceExtraData;
	}
	public void setSourceExtraData(Serializable sourceExtraData) {
		this.sourceExtraData = sourceExtraData;
	}
	
}
