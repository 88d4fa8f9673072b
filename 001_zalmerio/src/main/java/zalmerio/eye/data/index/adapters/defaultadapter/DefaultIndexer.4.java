package zalmerio.eye.data.index.adapters.defaultadapter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.Directory;

import zalmerio.config.Configuration;
import zalmerio.eye.LinearBrowsingManager;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.IndexAdapter;
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.log.files.ZipMultiFilesDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioFileLock;

public class DefaultIndexer extends IndexAdapter {

	public boolean INDEX_EMPTY_LOGS = Configuration.getInstance()
		.getPropertiesManager()
		.getPropertyAsBoolean(
			"index.adapters.defaultadapter.indexEmptyLogs", true);
	
	/** Whether to mark the index for maintenance when it is already being indexed elsewhere */
	public boolean MARK_INDEX_FOR_MAINTENANCE = Configuration.getInstance()
	.getPropertiesManager()
	.getPropertyAsBoolean(
		"index.adapters.defaultadapter.markForMaintenance", true);

	public static final long REMOVE_INDEX_FILE_CHECK_INTERVAL = Configuration
			.getInstance().getPropertiesManager().getPropertyAsLong(
					"index.adapters.defaultadapter.removeIndexFileCheckInterval",
					1000L);
	
	protected static int UPDATE_INDEX_RESULT_OK = 0;
	protected static int UPDATE_INDEX_RESULT_INDEX_READER_ERROR = 1;
	protected static int UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR = 2;
	
	protected static final Logger log = Logger.getLogger(DefaultIndexer.class);
	protected LinearBrowsingManager lbm;
	protected IndexWriter indexWriter;
	protected MetaDataWrapper lastFileDataSourceMetaWrapper;
	protected VersionFileNamesMapper fileNamesMapper;

	protected int numDocs = 0;
	protected int numDeletedDocs = 0;

	/** should we create a new index */
	protected boolean create = false;
	protected FileDataSource currentFileDs = null;
	protected FileDataSourceMetaData currentFileDsMeta;
	/** the multi files data source being indexed, if any */
	protected MultiFilesDataSource mfds = null;
	protected LinearDataSource generalDS;
	protected ZalmerioCharStream charStream = null;
	protected long dataSourceTotalSize;
	protected long metaDataTotalSize = 0;
	protected String maxRefKey;

	protected boolean isIndexWriter = true;
	protected boolean isMainIndexer = true;
	protected boolean updateDataSource = true;
	protected boolean updateIndex = true;

	protected DataReference minCsDataRef = null;

	protected DataReference maxCsDataRef = null;

	protected boolean cancel = false;
	protected double cpuLimit = -1;

	protected String actionByCorruptedIndex = Configuration.getInstance()
			.getPropertiesManager().getProperty(
					"index.adapters.defaultadapter.actionByCorruptedIndex",
					"fix");
	protected IndexingInfo indexingInfo = null;
	protected boolean indexFixRan = false;

	/** per-log locks of the indexing runs in this process */
	protected static final HashMap locksLogs = new HashMap<>();
	
	protected IndexingInfo index0() {
		
		if (indexingInfo == null) {
			indexingInfo = createIndexingInfo();
		}
		else {
			indexingInfo.clear();
			fileNamesMapper = indexingInfo.getFileNamesMapper();
		}
		
		if (lbm == null) {
			return indexingInfo;
		}
		
		String lbmId = lbm.getId();
		// The lock file sits beside the index directory, not inside it, so it survives removal of
		// the index directory and guards against other processes indexing the same log.
		String lockFile = directory + ".index.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		LogIndexingRequest indexingRequest = (LogIndexingRequest) request;
		
		dataSourceTotalSize = lbm.getLinearDataBuilder().getLinearDataSource().getSize();
		
		// A zero-size source is indexed only when it reports itself empty and empty logs are
		// enabled; a zero size from a non-empty source is skipped.
		if (dataSourceTotalSize == 0 && (!lbm.getLinearDataBuilder().getLinearDataSource().dsEmpty() || !INDEX_EMPTY_LOGS)) {
			return indexingInfo;
		}
		
		indexingInfo.setDataSourceTotalSize(dataSourceTotalSize);
		
		cancel = false;
		boolean isFinished = false;
		Object lock = new Object();
		
		// Only the main indexer takes the per-log entry; other indexers keep a fresh private
		// monitor and are never blocked by or registered in locksLogs.
		synchronized (locksLogs) {
			if (isMainIndexer()) {
				lock = locksLogs.get(lbm.getId());
				if (lock == null) {
					// The log id itself is the map key and the monitor, so a second main indexer
					// of the same log finds the same object and waits on it in the block below
					// when waitIfIndexing is set.
					lock = lbm.getId();
					locksLogs.put(lock, lock);
				}
				else if (!(request.isWaitIfIndexing())) {
					// this log is already being indexed
					
					if (request.isDoDelete() && MARK_INDEX_FOR_MAINTENANCE) {
						File maintainIndexFile = getIndexMaintenanceFile();
						try {
							maintainIndexFile.createNewFile();
						} catch (IOException e) {
						}
					}
					
					AuditManager
							.getInstance()
							.write(
									new LogSystemAuditEvent(
											10,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"Index",
											"SEARCH_ENGINE",
											getIndexNameAndId()
													+ " is currently being indexed by another process - returning",
											lbm));
					indexingInfo.errorMessage = getIndexNameAndId()
							+ " is currently being indexed by another process - returning";
					return indexingInfo;
				}
			}
		}
		
		synchronized (lock) {
			// creating lock file
			if (isMainIndexer()) {
				try {
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					// The in-process lock covers this JVM; the file lock covers other processes.
					// If it cannot be taken the run returns without touching the index.
					if (!zalmerioFileLock.createFileLock()) {
						// Releasing here is harmless when nothing was held and frees any partial
						// state left by the failed attempt.
						zalmerioFileLock.releaseFileLock(); // just in case
						try {
							if (request.isDoDelete() && MARK_INDEX_FOR_MAINTENANCE) {
								File maintainIndexFile = getIndexMaintenanceFile();
								try {
									maintainIndexFile.createNewFile();
									AuditManager
									.getInstance()
									.write(
											new LogSystemAuditEvent(
													10,
													SystemUserConext.getSystemUserContext(),
													"CHANGE",
													"Index",
													"SEARCH_ENGINE",
													getIndexNameAndId()
															+ " is currently being indexed by another process - mark maintenance and returning",
													lbm));
								} catch (IOException e) {
								}
							}
							
							clear();
						} catch (Exception e) {
						}
						log.error(
								"Failed to created lock file for log "
										+ getIndexNameAndId(),
								new Throwable());
						status
								.setCurrentStatus("Failed to created lock file for log "
										+ getIndexName());
						indexingInfo.errorMessage = "Failed to created lock file for log "
								+ getIndexNameAndId();
						return indexingInfo;
					}
				} catch (Exception e) {
					log.error("Failed to created lock file for log "
							+ getIndexNameAndId(), e);
					status
							.setCurrentStatus("Failed to created lock file for log "
									+ getIndexName());
					indexingInfo.errorMessage = "Failed to created lock file for log "
							+ getIndexNameAndId();
					return indexingInfo;
				}
			}

			create = indexingRequest.isCreate();
			// A missing index forces a full build even when the request asks for an update.
			if (!isIndexed(createIndexedObject(lbm))) {
				create = true;
			}
			
			File inProcessFile = null;
			boolean runFixIndex = false;
			File removeIndexFile = getIndexDeletionFile();
			// Recorded now so the cleanup in finally can tell a deletion requested before this run
			// from one requested during it.
			boolean removeFileExistsBeforeIndex = removeIndexFile.exists();
			try {
				if (isMainIndexer()) {
					inProcessFile = new File(directory, "indexing");
					
					// remove a process file left over from an earlier run
					if (inProcessFile.exists()) {
						try {
							FileUtil.deleteFile(inProcessFile);
						} catch (Exception e) {}
					}
					
					if (inProcessFile.getParentFile() != null
							&& (!inProcessFile.getParentFile().exists() && !inProcessFile
									.getParentFile().mkdirs())) {
						log
								.error("Failed to created process file for log "
										+ getIndexNameAndId());
						status
								.setCurrentStatus("Failed to created process file for log "
										+ getIndexName());
						setIndexingInfoError("Failed to created process file for log "
								+ getIndexNameAndId());
						return indexingInfo;
					}
					
					// The "created" marker is best effort; failing to write it is logged but does
					// not stop indexing.
					File createdFile = new File(directory, "created");
					if (!createdFile.exists()) {
						try {
							createdFile.createNewFile();
						}
						catch (Exception e) {
							log.error("Failed to create index created file "
									+ createdFile + " for log "
									+ getIndexNameAndId(), e);
						}
					}
					if (!inProcessFile.exists()) {
						if (!inProcessFile.createNewFile()) {
							log
									.error("Failed to created process file for log "
											+ getIndexNameAndId());
							status
									.setCurrentStatus("Failed to created process file for log "
											+ getIndexName());
							setIndexingInfoError("Failed to created process file for log "
									+ getIndexNameAndId());
							return indexingInfo;
						}
					}
					// The background thread keeps the in-process file current while indexing runs;
					// it is stopped in finally before the file is deleted.
					startProcessingFileUpdateThread(inProcessFile);
	
					if (mfds != null) {
						mfds.setDataViewMode(3);
						mfds.setUpdateLines(true);
						updateDataSource();
					}
					else {
						generalDS
								.setDataViewMode(3);
					}
				}
				if (isIndexWriter()) {
					initIndexWriter();
				}
				// Incremental runs first sync the existing index; any non-OK result ends the run
				// here, after the corrupted-index action for reader errors.
				if (!create) {
					int updateIndexResult = updateIndex();
					if (updateIndexResult != UPDATE_INDEX_RESULT_OK) {
						if (updateIndexResult == UPDATE_INDEX_RESULT_INDEX_READER_ERROR) {
							// The corrupted-index action runs at most once per indexer, and
							// non-writer indexers only act when the action is "fulldelete".
							if (indexFixRan || actionByCorruptedIndex == null
									|| (!isIndexWriter() && !actionByCorruptedIndex
											.equals("fulldelete"))) {
							}
							else {
								AuditManager
										.getInstance()
										.write(
												new LogSystemAuditEvent(
														10,
														SystemUserConext.getSystemUserContext(),
														"CHANGE",
														"Index",
														"SEARCH_ENGINE",
														getIndexNameAndId()
																+ " is unable to update index , currently fix is "
																+ actionByCorruptedIndex,
														lbm));
								if (actionByCorruptedIndex.equals("fix")) {
									try {
										checkIndex();
										indexingInfo.indexFixed = true;
									} catch (Exception e) {
										log
												.error(
														"Failed to run check index on log "
																+ getIndexNameAndId(),
														e);
									}
									indexFixRan = true;
								}
								else if (actionByCorruptedIndex.equals("delete")
										|| actionByCorruptedIndex.equals("fulldelete")) {
									if (lbm.getId() != null) {
										SearchEngineManager.getInstance()
												.releaseDefaultSearcher(
														lbm.getId());
									}
									removeIndex(createIndexedObject(lbm));
									indexingInfo.indexDeleted = true;
									
									SystemAlert alert = new SystemAlert(
											0, "IndexProblem", null, null,
											2,
											"SEARCH_ENGINE", "Failed to update index "
													+ getIndexNameAndId()
													+ " , action = "
													+ actionByCorruptedIndex);
									alert.setSendAlert(false);
									Logger systemAlertsLog = Logger.getLogger("systemalerts");
									systemAlertsLog.error(alert.toString());
									
									log
											.error("Failed to update index "
													+ getIndexNameAndId()
													+ " , action = "
													+ actionByCorruptedIndex);
								}
							}
						}
						else if (updateIndexResult == UPDATE_INDEX_RESULT_DATA_SOURCE_MAPPING_ERROR) {
							setIndexingInfoError("Failed to update data source mapping for " + getIndexNameAndId());
							return indexingInfo;
						}
						return indexingInfo;
					}
				}
				else {
					lastFileDataSourceMetaWrapper = indexingInfo.getLastFileDataSourceMetaWrapper();
				}
				
				if (cancel) {
					indexingInfo.canceled = true;
					return indexingInfo;
				}
				
				// A delta of -1 means unknown: first ask the log info for events missing between
				// the min and max references, else fall back to source size minus size already
				// recorded in metadata, e.g. 5000 - 3200 = 1800.
				long delta = getDelta();
				if (delta == -1) {
					if (minCsDataRef != null || maxCsDataRef != null) {
						LogInfo logInfo = LogsManager.getInstance()
								.getLogInfo(lbmId);
						if (logInfo != null) {
							delta = logInfo
									.getMissingIndexedEventsNumber(
											(StoreFileDataReference) minCsDataRef,
											(StoreFileDataReference) maxCsDataRef);
						}
					}
					if (delta == -1) {
						delta = dataSourceTotalSize - metaDataTotalSize;
					}
				}
				
				// Database sources count rows past the stored maxRefKey instead; an empty key
				// counts from the start, and a negative count is clamped to 0.
				if (generalDS != null && generalDS instanceof OnlineDBDataSource) {
					Properties prop = getIndexProperties();
					String maxRefKey = null;
					if (prop != null) {
						maxRefKey = prop.getProperty("maxRefKey");
					}
					DataReference ref = (maxRefKey != null && maxRefKey
							.length() != 0) ? OnlineDBDataReference
							.createOnlineDbDataReference(maxRefKey) : null;
					delta = ((OnlineDBDataSource) generalDS).count(ref, null);
					if (delta < 0) {
						delta = 0;
					}
				}

				updatePreviousMaxRef();

				updatePreviousLogInfo();
				if (cpuLimit == -1) {
					cpuLimit = (searchEngineConfig == null) ? -1
							: searchEngineConfig.getCpuLimit();
				}
				// Repeats the process-file setup for create runs in case the index directory was
				// removed while the index was being reset.
				if (create && isMainIndexer() && inProcessFile != null) {
					if (inProcessFile.getParentFile() != null
							&& (!inProcessFile.getParentFile().exists() && !inProcessFile
									.getParentFile().mkdirs())) {
						log
								.error("Failed to created process file for log "
										+ getIndexNameAndId());
						status
								.setCurrentStatus("Failed to created process file for log "
										+ getIndexName());
						setIndexingInfoError("Failed to created process file for log "
								+ getIndexNameAndId());
						return indexingInfo;
					}
					if (!inProcessFile.exists()) {
						if (!inProcessFile.createNewFile()) {
							log
									.error("Failed to created process file for log "
											+ getIndexNameAndId());
							status
									.setCurrentStatus("Failed to created process file for log "
											+ getIndexName());
							setIndexingInfoError("Failed to created process file for log "
									+ getIndexNameAndId());
							return indexingInfo;
						}
					}
				}
				
				indexingInfo.numberOfDocumentsBeforeIndexing = numDocs;
				// A deletion requested before indexing starts skips indexing; the finally block
				// then removes the index.
				if (removeIndexFile.exists()) {
					return indexingInfo;
				}
				
				IndexingProgressInfo indexingProgress = indexingInfo.getIndexingProgressInfo();
				if (indexingProgress == null) {
					indexingProgress = new IndexingProgressInfo(inProcessFile, removeIndexFile, delta);
					indexingInfo.setIndexingProgressInfo(indexingProgress);
				}
				else {
					indexingProgress.clear();
					indexingProgress.setInProcessFile(inProcessFile);
					indexingProgress.setRemoveIndexFile(removeIndexFile);
				}
				FileDataSource lastFileDs = null;
				
				index1(indexingInfo);
				
				if (indexingInfo.failToIndex) {
					if (isMainIndexer() && indexingInfo.isFailed()) {
						// After a failed run only "fulldelete" triggers an action here; the "fix"
						// and "delete" branches below are reached only under that same condition.
						if (indexFixRan || actionByCorruptedIndex == null
								|| !actionByCorruptedIndex.equals("fulldelete")) {
						}
						else {
							AuditManager
									.getInstance()
									.write(
											new LogSystemAuditEvent(
													10,
													SystemUserConext.getSystemUserContext(),
													"CHANGE",
													"Index",
													"SEARCH_ENGINE",
													getIndexNameAndId()
															+ " is unable to run index , currently fix is "
															+ actionByCorruptedIndex,
													lbm));
							if (actionByCorruptedIndex.equals("fix")) {
								try {
									checkIndex();
									indexingInfo.indexFixed = true;
								} catch (Exception e) {
									log
											.error(
													"Failed to run check index on log "
															+ getIndexNameAndId(),
													e);
								}
								indexFixRan = true;
							}
							else if (actionByCorruptedIndex.equals("delete")
									|| actionByCorruptedIndex.equals("fulldelete")) {
								if (lbm.getId() != null) {
									SearchEngineManager.getInstance()
											.releaseDefaultSearcher(lbm.getId());
								}
								removeIndex(createIndexedObject(lbm));
								indexingInfo.indexDeleted = true;
								
								SystemAlert alert = new SystemAlert(
										0, "IndexProblem", null, null,
										2,
										"SEARCH_ENGINE", "Failed to run index "
												+ getIndexNameAndId()
												+ " , action = "
												+ actionByCorruptedIndex);
								alert.setSendAlert(false);
								Logger systemAlertsLog = Logger.getLogger("systemalerts");
								systemAlertsLog.error(alert.toString());
								log.error("Failed to run index "
												+ getIndexNameAndId()
												+ " , action = "
												+ actionByCorruptedIndex);
							}
						}
					}
					return indexingInfo;
				}
				
				// A deletion marker that appeared during indexing skips metadata and normal
				// finalization; finally handles the removal.
				if (REMOVE_INDEX_FILE_CHECK_INTERVAL > 0
						&& removeIndexFile.exists()) {
					return indexingInfo;
				}
				// Metadata of the file being read is saved when the run was canceled mid-file or
				// moved past the last recorded file, using the stream position as its indexed
				// length.
				if (isWriteMetaData()
						&& ((cancel && currentFileDs != null) || (lastFileDs != currentFileDs
								&& currentFileDs != null && charStream != null))) {
					currentFileDsMeta.setLength(charStream.getPosition());
					updateFileNamesMapperWithMetaData(currentFileDsMeta);
				}
				if (cancel && isIndexWriter()) {
					log.debug("Indexing operation stopped.");
					// A canceled writer may leave the Lucene write lock behind, so it is forced
					// open before closing.
					Directory dir = indexWriter.getDirectory();
					IndexWriter.unlock(dir);
				}
				
				indexingInfo.numberOfDocumentsAfterIndexing = numDocs;
				indexingInfo.numberOfDeletedDocuments = numDeletedDocs;
				try {
					// The cached searcher is released before the writer closes so later searches
					// open a reader on the new segments.
					if (lbmId != null) {
						SearchEngineManager.getInstance()
								.releaseDefaultSearcher(lbmId);
					}
					if (indexWriter != null) {
						status
								.setCurrentStatus("Finalizing indexing process of "
										+ getIndexName());
						indexWriter.close();
						indexWriter = null;
					}
				} catch (Exception e) {
					log.error("Error occurred while closing indexer for log "
							+ getIndexNameAndId(), e);
					indexingInfo.addErrorMessage("Error occurred while closing indexer for log " + getIndexNameAndId());
					status
							.setCurrentStatus("Error occurred while closing indexer for log "
									+ getIndexName());
					// A non-main indexer with "fulldelete" marks the whole run failed instead of
					// scheduling a fix.
					if (actionByCorruptedIndex.equals("fulldelete")
							&& !isMainIndexer()) {
						indexingInfo.setFailed();
						indexingInfo.setFailToIndex(true);
						return indexingInfo;
					}
					runFixIndex = true;
				}
				
				// Set before the save steps so finally does not close the writer a second time.
				isFinished = true;
				create = false;
				updateSaveMaxRef();
	
				saveLogInfo();
	
				if (mfds instanceof ZipMultiFilesDataSource) {
					File indexStaticFile = new File(directory, "indexStatic");
					if (indexStaticFile.exists()) {
						FileUtil.deleteFile(indexStaticFile);
					}
				}
				isIndexedCompleted = true;
				if (isMainIndexer()) {
					status.setCurrentStatus("Indexing successfully completed");
				}
			}
			catch (Throwable t) {
				log.error("Error occurred during indexing of "
						+ getIndexNameAndId(), t);
				indexingInfo.addErrorMessage("Error occurred during indexing of " + getIndexNameAndId());
				status.setCurrentStatus("Indexing failed");
				runFixIndex = true;
				try {
					if (indexWriter != null) {
						indexWriter.close();
						indexWriter = null;
					}
				} catch (IOException e) {
					log.error("Failed to close index writer for log "
							+ getIndexNameAndId(), e);
				}
				indexWriter = null;
			}
			finally {
				// Reached when an early return or exception left the writer open; close failures
				// here also schedule the corrupted-index action.
				if (!isFinished && indexWriter != null) {
					// closing on an unfinished run
					if (lbmId != null) {
						try {
							SearchEngineManager.getInstance()
									.releaseDefaultSearcher(lbmId);
						} catch (Throwable t) {
						}
					}
					if (indexWriter != null) {
						try {
							status
									.setCurrentStatus("Finalizing indexing process of "
											+ getIndexName());
							indexWriter.close();
							indexWriter = null;
						} catch (Throwable t) {
							log.error("Failed to close index writer for log "
									+ getIndexNameAndId(), t);
							runFixIndex = true;
						}
					}
				}
				
				if (runFixIndex && !indexFixRan && actionByCorruptedIndex != null) {
					if (actionByCorruptedIndex.equals("fix")) {
						try {
							checkIndex();
							indexingInfo.indexFixed = true;
						} catch (Exception e) {
							log
									.error(
											"Failed to run check index on log "
													+ getIndexNameAndId(),
											e);
						}
						indexFixRan = true;
					}
					else if (actionByCorruptedIndex.equals("delete")
							|| (actionByCorruptedIndex.equals("fulldelete") && isMainIndexer() && request.isDoDelete())) {
						removeIndex(createIndexedObject(lbm));
					}
				}
				
				// Deletion requested during or before the run is carried out while this indexer
				// still holds the locks.
				if (removeIndexFile.exists()) {
					AuditManager
							.getInstance()
							.write(
									new LogSystemAuditEvent(
											10,
											SystemUserConext.getSystemUserContext(),
											"CHANGE",
											"Index",
											"SEARCH_ENGINE",
											"Deleting index of log "
													+ getIndexNameAndId()
													+ " during indexing", lbm));
					removeIndex0(directory, lbm.getId(), lbm.getName());
					String indexDirectoryStr = DefaultIndexingHelper.getIndexDirectory(lbm.getId());
					File indexDirectory = new File(indexDirectoryStr);
					if (indexDirectory.exists()) {
						log
								.error("Failed to remove index directory "
										+ indexDirectoryStr + ", keeping "
										+ removeIndexFile
										+ " for future delete");
						setIndexingInfoError("Failed to remove index directory "
								+ indexDirectoryStr
								+ ", keeping "
								+ removeIndexFile + " for future delete");
						// If the directory could not be removed and the marker predates this run,
						// each remaining file gets a ".del" marker and the marker is dropped, so
						// the next run does not loop on the same failed delete.
						if (removeFileExistsBeforeIndex) {
							File[] files = indexDirectory.listFiles();
							if (files != null) {
								for (int i = 0; i < files.length; i++) {
									File file = files[i];
									try {
										new File(indexDirectory, file.getName()
												+ ".del").createNewFile();
									} catch (IOException e) {
									}
								}
							}
							removeIndexFile.delete();
						}
					}
					else {
						if (!removeIndexFile.delete()) {
							log
									.error("Failed to delete index deletion file "
											+ removeIndexFile
											+ " for log "
											+ getIndexNameAndId());
							setIndexingInfoError("Failed to delete index deletion file "
									+ removeIndexFile
									+ " for log "
									+ getIndexNameAndId());
						}
						else {
							indexingInfo.setIndexDeleted(true);
						}
					}
				}
				
				/**
				 * release lock files
				 */
				if (isMainIndexer()) {

					stopProcessingFileUpdateThread();
					if (lbmId != null) {
						try {
							// Gives the progress-update thread time to stop before its file is
							// deleted, so it does not recreate it.
							Thread.sleep(200);
						} catch (InterruptedException e) {
						}
					}
					try {
						FileUtil.deleteFile(inProcessFile);
					} catch (Exception e) {
					}
					
					// Removing the entry lets the next main indexer of this log register a new
					// monitor; it must follow the in-process file cleanup.
					synchronized (locksLogs) {
						locksLogs.remove(lock);
					}
				}
				
				try {
					if (zalmerioFileLock != null) {
						zalmerioFileLock.releaseFileLock();
						File f = new File(lockFile);
						FileUtil.deleteFile(f);
						if (f.exists()) {
							log
									.error("Failed to delete lock file for log "
											+ getIndexNameAndId());
							status
									.setCurrentStatus("Failed to delete lock file for log "
											+ getIndexName());
							setIndexingInfoError("Failed to delete lock file for log "
									+ getIndexNameAndId());
						}
					}
					
					if (isMainIndexer()) {
						clear();
					}
				} catch (Exception e) {
				}
				// Finish is signalled on every path that reached the indexing monitor, including
				// failures.
				status.setFinish(true);
			}
		}
		return indexingInfo;
	}
}
