/*
 * Reads a log's collection data source record by record and groups the packets into
 * DataPacketsWrapper batches, closing a batch once its buffered text passes a size limit. Each
 * closed batch goes either to dsResultsQueue or to a StoreDataSourceReaderResponse. collect() runs
 * a one-shot pass through collect1(): it takes a per-log local lock and, in a cluster, a lock
 * file, resumes from the last commit's meta data, reads the data sources in turn and pushes
 * batches to the queue. In the stepwise path, after setCollectionRequest, initCollection builds a
 * StoreDataSourceReaderState holding locks, progress delta and resume point. Repeated nextWrapper
 * calls then each return up to the requested number of batches, and finalizeCollection releases
 * the locks. Both paths read through getNextPacket, which sends a closed batch to the response
 * when currentState exists and to the queue otherwise, while the static createLocalLock and
 * removeLocalLock keep one entry per log key in the shared locksLogs map.
 */
package zalmerio.eye.data.store.collection;

import com.zalmerio.logcollection.collection.AdapterCollectionRequest;
import com.zalmerio.logcollection.collection.adapters.ReaderAdapter;
import com.zalmerio.logcollection.data.DataPacket;
import com.zalmerio.logcollection.data.writers.ArchiveWriterMetaData;
import com.zalmerio.logcollection.data.writers.PacketWriter;
import com.zalmerio.logcollection.sourcedatahandlers.SourceFilesHandlingConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.files.FileDataSourceMetaData;
import zalmerio.eye.data.log.files.MultiFilesDataReference;
import zalmerio.eye.data.log.files.MultiFilesDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSource;
import zalmerio.eye.data.source.DataSourceResult;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.LinearMultiDataSourceManager;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.MultiDataSource;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MetaDataWrapper;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.ZalmerioDataStoreManager;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;
import zalmerio.eye.data.store.collection.engine.StoreCollectionRunnable;
import zalmerio.eye.data.store.log.LogDataInfo;
import zalmerio.eye.data.store.log.LogDataStoreHelper;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.logcollection.adapters.ZalmerioDataSourceReader;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.logcollection.data.MetaDataDataSourceWrapper;
import zalmerio.eye.logcollection.datasources.DataSourceRequest;
import zalmerio.eye.logcollection.datasources.ZalmeRioCollectionDataSource;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDSMetaData;
import zalmerio.eye.logcollection.datasources.ZalmerioCollectionDsRequest;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.security.ZalmerioLicenseManager;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.StringUtil;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.ZalmerioUtil;

public class StoreDataSourceReader extends ZalmerioDataSourceReader  {

	public static final String LISTENER_READER_TYPE = "listener";
	protected String executionId;
	/**
	 * Last commit of this log's store; update() reads its source meta data, data reference, force
	 * flag and store modification time from it.
	 */
	protected LogFileDataCommit dataCommit;
	/**
	 * Receives wrappers when no currentState exists (collect1 mode), and always receives the final
	 * wrapper pushed by addLastWrapper.
	 */
	protected StoreCollectionBlockingQueue dsResultsQueue;
	/**
	 * Batch currently being filled by getNextPacket; replaced by a fresh wrapper each time it is
	 * handed on, so code holding the old reference must not add to it.
	 */
	protected DataPacketsWrapper wrapper;
	/**
	 * Sum of the string lengths of the packets added to the current wrapper; isOverflowResult
	 * compares it with DS_RESULTS_BUFFER_SIZE, and it is reset to 0 whenever the wrapper is handed
	 * on.
	 */
	protected long dsResultsLength = 0;
	protected boolean isNewDataSource = false;
	protected boolean isInitialized = false;
	protected boolean collectionInterrupted = false;
	/**
	 * Post-incremented by both createDataPacketsWrapper overloads, so wrappers of one reader get
	 * ids 0, 1, 2 … in creation order, including empty status-only wrappers.
	 */
	protected long wrapperSeqId = 0;
	protected boolean isIndependent = false;
	/**
	 * Set by nextWrapper when no data source is left or the collection was cancelled; it triggers
	 * the final wrapper and the finished status at the end of that call.
	 */
	protected boolean allDataRead = false;
	protected boolean isProxy = false;
	/**
	 * Source key of the data source nextWrapper read last; a different key on the next data source
	 * ends the current call with sourceKeyChanged set.
	 */
	protected String lastSourceKey = null;
	/**
	 * -1 until the first limited-license check in nextWrapper, which only records the time; the
	 * volume check itself runs once DATA_VOLUME_CHECK_INTERVAL has passed since then.
	 */
	protected long lastVolumeCheckTime = -1;
	/**
	 * When set, update() narrows multi-source commit meta data to this key, and nextWrapper stops
	 * tracking per-data-source keys; when null, nextWrapper takes each data source's own key.
	 */
	protected String sourceKey = null;
	protected boolean recollect = false;
	protected boolean useOnlineDataSourceToRecollect = false;
	/**
	 * initCollection positions at the start when true, otherwise at the end and one step back;
	 * collect1 ignores it and always starts at the beginning.
	 */
	protected boolean startFromBeginning = true;
	/**
	 * Store modification time from the last commit, filled by update() and passed to the data
	 * source request as its reference time.
	 */
	protected long lastCollectionTime = -1;
	protected SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration = null;
	
	/**
	 * Lock file path set by initCollection before zalmerioFileLock can be assigned there, so
	 * close() can rely on it being set whenever zalmerioFileLock is non-null.
	 */
	String lockFile = null;
	ZalmerioFileLock zalmerioFileLock = null;
	protected boolean createFileLock = true;
	/**
	 * Created by initCollection; nextWrapper and addWrapperToResponse dereference it without a
	 * null check, so initCollection must run first. Its presence also makes getNextPacket send
	 * batches to the response instead of the queue.
	 */
	protected StoreDataSourceReaderState currentState;
	/**
	 * Created lazily on the first getNextPacket call and started and stopped around every packet
	 * read; readTimeout compares its current running time with the per-type timeout.
	 */
	protected PerformanceValidationUnit performanceValidationUnit;
	protected StoreCollectionRunnable storeCollectionRunnable;
	/**
	 * Enables console tracing of pushed wrappers and of reading progress.
	 */
	protected boolean print = false;
	
	/**
	 * Character limit of one wrapper's buffered text, read once per instance; initParameters can
	 * replace it with a positive per-reader-type value.
	 */
	protected long DS_RESULTS_BUFFER_SIZE = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.maxDsResultsBufferSize", 512000L);
	/**
	 * Only when above 1 does an overflowing wrapper also need at least this many packets before it
	 * is handed on.
	 */
	protected int DS_RESULTS_MIN_PACKETS = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("storeDataSourceReader.dsResultsMinPackets", 1);
	/**
	 * Default limit for a single packet read; readTimeout swaps in one of the following limits for
	 * DB, SSH, remote and plugin log types.
	 */
	protected long PACKET_READ_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.packetReadTimeout", 10000L);
	protected long SSH_PACKET_READ_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.sshPacketReadTimeout", 20000L);
	protected long DB_PACKET_READ_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.dbPacketReadTimeout", 60000L);
	protected long REMOTE_PACKET_READ_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.remotePacketReadTimeout", 60000L);
	protected long PLUGIN_PACKET_READ_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.pluginPacketReadTimeout", 600000L);
	/**
	 * Minimum milliseconds between data volume checks in nextWrapper under a limited license.
	 */
	protected long DATA_VOLUME_CHECK_INTERVAL = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader.dataVolumeCheckInterval", 60000L);
	protected boolean LOG_INITIALIZATION_ERRORS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeDataSourceReader.logInitializationErrors", false);
	/**
	 * With a cluster, non-proxy, file-locking reader, makes initCollection treat an existing local
	 * lock for the same log as collection by another process.
	 */
	protected boolean STOP_COLLECTING_LOCAL_LOCK_EXISTS = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeDataSourceReader.stopCollectingLocalLockExists", true);
	/**
	 * Minimum milliseconds between pushes of progress into the shared LogInfo job status.
	 */
	protected long logInfoStatusUpdateInterval = 10000;

	/**
	 * Resets the buffered batch before taking the adapter, CPU limit and collection data source
	 * from the request, then starts a new JobStatus with cancel cleared. The result is always
	 * true.
	 */
	public boolean setCollectionRequest(AdapterCollectionRequest request) {
		clear();
		this.request = request;
		this.cpuLimit = request.getCpuLimit();
		this.ca = (ReaderAdapter) request.getAdapter();
		updateLogInfo();
		collectionDs = (ZalmeRioCollectionDataSource) request.getDs();
		this.status = new JobStatus();
		cancel = false;
		wrapper = createDataPacketsWrapper();
		return true;
	}


	/**
	 * Per-type keys are built as storeDataSourceReader.<type>.<name>; for a type "listener" the
	 * buffer key is storeDataSourceReader.listener.maxDsResultsBufferSize. The current value is
	 * the default, and only positive results replace it.
	 */
	protected void initParameters() {
		String readerType = getReaderType();
		if (readerType != null) {
			long bufferSize = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("storeDataSourceReader." 
					+ readerType + ".maxDsResultsBufferSize" , DS_RESULTS_BUFFER_SIZE);
			if (bufferSize > 0) {
				DS_RESULTS_BUFFER_SIZE = bufferSize;
			}
			
			int minPackets = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("storeDataSourceReader." 
					+ readerType + ".dsResultsMinPackets" , DS_RESULTS_MIN_PACKETS);
			if (minPackets > 0) {
				DS_RESULTS_MIN_PACKETS = minPackets;
			}
		}
	}
	
	
	/**
	 * With a null type initParameters leaves the global limits unchanged; a subclass overrides
	 * this to get its own limits.
	 */
	protected String getReaderType() {
		return null;
	}
	
	
	/**
	 * Starts a new empty wrapper with a new sequence id and zeroes the buffered length after the
	 * superclass reset.
	 */
	public void clear() {		
		super.clear();
		wrapper = createDataPacketsWrapper();
		dsResultsLength = 0;
	}
	

	/**
	 * Marks the reader cancelled and drops the current batch without handing it on, then releases
	 * and deletes the cluster lock file if initCollection took one.
	 */
	public void close() {
		super.close();
		cancel = true;
		dsResultsLength = 0;
		wrapper = null;
		if (zalmerioFileLock != null) {
			zalmerioFileLock.releaseFileLock();
			File f = new File(lockFile);
			if (!f.delete()) {
				// The new Exception records the caller's stack in the log entry.
				log.error("Failed to delete lock file " + f + " for " + getLbmNameAndId(), new Exception());
			}
			// Released here, so finalizeCollection does not release or delete it again.
			if (currentState != null) {
				currentState.zalmerioFileLock = null;
			}
		}
		zalmerioFileLock = null;
	}


	/**
	 * Carries the request's filter collection and, once update() has built lastDsMetaDataWrapper,
	 * the last committed data source meta data.
	 */
	@Override
	protected ZalmerioCollectionDsRequest createCollectionDsRequest() {
		FilterCollection fc = request.getFilterCollection();
		ZalmerioCollectionDsRequest dsRequest = new ZalmerioCollectionDsRequest();
		dsRequest.setFilterCollection(fc);
		
		if (lastDsMetaDataWrapper != null) {
			DataSourceMetaData lastDsMetaData = lastDsMetaDataWrapper.getDsMeta();
			dsRequest.setLastDsMetaData(lastDsMetaData);
		}
		return dsRequest;
	}


	/**
	 * Wraps collect1 between a start and a finish audit entry; any Throwable is logged and
	 * swallowed, and the finish entry only includes the formatted size when collect1 returned.
	 */
	public void collect() {		
		AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(),
				"CHANGE", "Log Data Store Collection", "DATA_STORE", "Start collecting "
						+ lbmName + " (" + lbmId + ") - [" + toString() + "]");
		
		String collectedSize = null;
		try {
			long totalSizeCollected = collect1();
			collectedSize = ZalmerioUtil.formatSize(totalSizeCollected);
		} catch (Throwable t) {
			log.error("Failed to execute log data source collection for " + getReaderInfo(), t);
		} finally {
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection",
					"DATA_STORE", "Finished collecting " + lbmName + " (" + lbmId + "). " 
							+ (collectedSize != null ? "collected: " + collectedSize + "." : "")
							+ " - [" + toString() + "]");											
		}						
	}
	
	
	/**
	 * Without a request, initCollection builds one on demand if it has to look up the last
	 * committed data source.
	 */
	public StoreDataSourceReaderResponse initCollection() {
		return initCollection(null);
	}

	
	/**
	 * Prepares stepwise collection: loads the last commit, opens the data sources, decides whether
	 * anything changed, computes the progress delta and takes the locks. The locks and resume
	 * point are stored in currentState for nextWrapper and finalizeCollection.
	 */
	public StoreDataSourceReaderResponse initCollection(DataSourceRequest dsRequest) {	
		currentState = new StoreDataSourceReaderState();	
		currentState.startCollecting = System.currentTimeMillis();
		StoreDataSourceReaderResponse response = new StoreDataSourceReaderResponse();
		// Early returns set status 2, both for nothing to collect and for failures; a lock
		// conflict keeps the OK status and only sets an error text.
		response.setStatus(StoreDataSourceReaderResponse.STATUS_OK);
		currentState.response = response;
		isInitialized = true;
		status.reset();
		// The same path is released and deleted by close() or finalizeCollection.
		lockFile = getLogDataDirectoryDirectory() + ".collect.lck";
		boolean isCluster = Configuration.getInstance().isCluster();
		boolean stopCollectionOnExists = this.STOP_COLLECTING_LOCAL_LOCK_EXISTS
				&& isCluster && !isProxy() && this.isCreateFileLock();
		cancel = false;
		// createLocalLock gives null only when stopCollectionOnExists is true and the log key is
		// already registered.
		Object lock = createLocalLock(lbmId, stopCollectionOnExists);	
		boolean logIsLockedByAnotherProcess = lock == null;
		// On a conflict the existing lock object is still fetched, so the synchronized block below
		// has a monitor; the conflict itself is reported inside that block without creating a lock
		// file.
		if (logIsLockedByAnotherProcess) {
			lock = createLocalLock(lbmId, false);
		}
		currentState.lock = lock;
		File successFile = null;
		String logInfo = getReaderInfo();
		try {
			// Must run before the change check, because it fills lastDsMetaDataWrapper,
			// metaDataTotalSize, forceCollectionNeeded and lastCollectionTime.
			update();
			int dsStatus = initDs();
			// initDs result 1 continues and 3 returns status 2 quietly; any other value is audited
			// as an initialization failure.
			if (dsStatus != 1) {
				if (dsStatus == 3) {
					response.setStatus(2);
					return response;
				}
				String dsError = collectionDs.getErrorMessage();
				if (LOG_INITIALIZATION_ERRORS) {
					log.error("Failed to initialize data for " + logInfo + (dsError != null ? ". Cause: " + dsError : ""));
				}
				status.setCurrentStatus("Failed to initialize data for " + logInfo + " - returning");		
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection", "DATA_STORE", 
						"Failed to initialize data for " + logInfo + (dsError != null ? ". Cause: " + dsError : "") + " - returning - [" + toString() + "]");
				response.setError("Failed to initialize data for " + logInfo);
				return response;
			}
			// The live and history data sources get the same view mode and complete reference info
			// before they are positioned.
			collectionDs.setDataViewMode(7);
			collectionDs.setCompleteDataRefInfo();
			if (historyCollectionDs != null) {
				historyCollectionDs.setDataViewMode(7);
				historyCollectionDs.setCompleteDataRefInfo();
			}
			if (isStartFromBeginning()) {
				collectionDs.gotoStart();	
				if (historyCollectionDs != null) {
					historyCollectionDs.gotoStart();	
				}
			} else {
				collectionDs.gotoEnd();
				collectionDs.prev();
				if (historyCollectionDs != null) {
					historyCollectionDs.gotoEnd();	
					historyCollectionDs.prev();	
				}
			}
			successFile = new File(getLogDataDirectoryDirectory(), "collectionComplete");
			currentState.successFile = successFile;
			
			// Only changes anything for proxy readers with proxy linear meta data; see
			// updateLastDsMetaData.
			if (lastDsMetaDataWrapper != null) {	
				updateLastDsMetaData(lastDsMetaDataWrapper);
			}
			
			MetaDataDataSourceWrapper lastMdDataSourceWrapper = null;
			DataSource lastMdDataSource = null;			
			boolean useLastMdRefKey = true;
			boolean isLastDataSourceChanged = true;
			long lastDsMetaDataPos = -1;
			if (lastDsMetaDataWrapper != null) {
				DataSourceMetaData lastDsMetaData = lastDsMetaDataWrapper.getDsMeta();
				if (lastDsMetaData != null) {
					// Committed size of the last data source, used as the start offset for the
					// per-source delta below.
					lastDsMetaDataPos = lastDsMetaData.getSize();
				}
				isLastDataSourceChanged = collectionDs.isLastDataSourceChanged(lastDsMetaData);	
				// A forced collection is one-shot: the flag is cleared once it has turned an
				// unchanged source into a changed one.
				if (!isLastDataSourceChanged && this.forceCollectionNeeded) {
					isLastDataSourceChanged = true;
					forceCollectionNeeded = false;
				}
				if (isLastDataSourceChanged) {
					if (writeToDebugLog) {
						writeDebugLog("Last meta data source was changed");
					}
					
					// Up to three lookups of the data source matching the last committed meta
					// data, stopping at the first non-null result. The request is built once, with
					// the source file handling configuration and last collection time, and any
					// exception aborts with status 2.
					for (int i = 0; lastMdDataSource == null && i < 3; i++) {
						try {
							if (dsRequest == null) {
								dsRequest = getDsRequest();
								dsRequest.setSourceFilesHandlingConfiguration(getSourceFilesHandlingConfiguration());
								dsRequest.setReferenceTime(lastCollectionTime);
							}
							lastMdDataSourceWrapper = collectionDs.getDataSourceByMetaData(lastDsMetaData, dsRequest, mappedDataSources);
							if (lastMdDataSourceWrapper != null) {	
								lastMdDataSource = lastMdDataSourceWrapper.getDataSource();
								useLastMdRefKey = lastMdDataSourceWrapper.isUseMetaDataRefKey();
							}
						} catch (Exception e) {
							log.error("Failed to initialize collection " + getReaderInfo(), e);
							response.setStatus(2);
							return response;
						}
					}	
					if (writeToDebugLog) {
						writeDebugLog("Last meta data source is " + lastMdDataSource);
					}
				} else {
					if (writeToDebugLog) {
						writeDebugLog("Last meta data source was not changed");
					}
				}
			} else {
				if (writeToDebugLog) {
					writeDebugLog("Last meta data wrapper is null");
				}
			}
			
			// The delta is the amount of new data, used as the percent denominator. It comes from
			// the matched data source and committed offset, else from the committed meta data
			// alone, else from total size minus committed size: 10,000 minus 4,000 gives 6,000.
			if (isLastDataSourceChanged) {
				long delta = -1;
				
				if (lastMdDataSource != null && lastDsMetaDataPos != -1) {
					delta = collectionDs.getDelta(lastMdDataSource, lastDsMetaDataPos);
				}
				
				if (delta == -1 && lastDsMetaDataWrapper != null) {
					delta = collectionDs.getDelta(lastDsMetaDataWrapper.getDsMeta());
				}
				
				if (delta == -1) {
					dataSourceTotalSize = collectionDs.getDataSource().getSize();
					delta = dataSourceTotalSize - metaDataTotalSize;
				}
				
				currentState.delta = delta;

				// A lock file is only involved for cluster, non-proxy, file-locking readers, or
				// when the local lock showed a conflict.
				synchronized (lock) {
					try {
						if (logIsLockedByAnotherProcess 
								|| (isCluster && !isProxy() && this.isCreateFileLock())) {					
							if (!logIsLockedByAnotherProcess) {
								zalmerioFileLock = new ZalmerioFileLock(lockFile);
							}
							// When the local lock already conflicted, the short-circuit skips the
							// file lock, whose field is still null in that case.
							if (logIsLockedByAnotherProcess || !zalmerioFileLock.createFileLock()) {									
								status.setCurrentStatus(lbmName + " (" + lbmId + ") is currently being collected by another process");		
								AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
										SystemUserConext.getSystemUserContext(), "CHANGE", 
										"Log Data Store Collection", "DATA_STORE", "Already collecting " + logInfo + " - returning - [" + toString() +  "]");
								if (writeToDebugLog) {
									writeDebugLog("Already collecting - returning - [" + toString() +  "]");
								}		

								try {
									clear();
								} catch (Exception e) {
									log.error("Failed to clear " + (logIsLockedByAnotherProcess ? "local" : zalmerioFileLock), e);
								}
								zalmerioFileLock = null;
								response.setError("Already collecting " + logInfo);
								return response;
							}
							// Recording the lock in the state lets finalizeCollection release it;
							// close() clears this reference when it releases the lock first.
							currentState.zalmerioFileLock = zalmerioFileLock;
							currentState.lockFile = lockFile;
						}
					} catch (Exception e) {
						log.error("Failed to create lock file for " + getReaderInfo(), e);	
						status.setCurrentStatus("Failed to created lock file for " + logInfo + " - returning");		
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection",
								"DATA_STORE", "Failed to created lock file for " + logInfo + " - returning - [" + toString() +  "]");
						zalmerioFileLock = null;
						response.setError("Failed to created lock file for " + logInfo);
						return response;
					}
				}
				
				// Refreshes the latest data source only when there is something to collect.
				collectionDs.updateLatestDs();
			} else {
				// An unchanged source collects nothing; the state still gets the fields below.
				response.setStatus(2);
				if (writeToDebugLog) {
					writeDebugLog("Nothing to collect");
				}
			}
			
			// These three values drive how nextWrapper positions the data source it fetches first.
			currentState.lastMdDataSource = lastMdDataSource;
			currentState.useLastMdDataSourceRef = useLastMdRefKey;
			currentState.isLastDataSourceChanged = isLastDataSourceChanged;
		} catch (Exception e) {
			log.error("Failed to initialize collection " + getReaderInfo(), e);
			response.setStatus(2);
			return response;
		} 
		return response;
	}
	
	
	/**
	 * Rewrites a proxy reader's last meta data in place when its type is the proxy linear data
	 * source and its ref key decodes to a MultiFilesDataReference with at least one member. The
	 * meta data becomes file meta data compared by file name only, and the key becomes the first
	 * member's key. Returns true only when it rewrote.
	 */
	protected boolean updateLastDsMetaData(MetaDataWrapper metaDataWrapper) {
		if (!isProxy() || metaDataWrapper == null) {
			return false;
		}
		DataSourceMetaData lastDsMetaData = metaDataWrapper.getDsMeta();
		String refKey = metaDataWrapper.getRefkey();
		if (lastDsMetaData == null || refKey == null) {
			return false;
		}
		String type = lastDsMetaData.getType();
		if (type == null || !type.equals("zalmerio.eye.remote.ProxyLinearDataSource")) {
			return false;
		}
		DataReference dataRef = DataReference.createInstanceFromKey(refKey);
		if (!(dataRef instanceof MultiFilesDataReference)) {
			return false;
		}
		MultiFilesDataReference multiFilesDataRef = (MultiFilesDataReference) dataRef;
		String fileName = multiFilesDataRef.getFileName();
		FileDataSourceMetaData fileDsMetaData = new FileDataSourceMetaData();
		fileDsMetaData.setDsName(fileName);
		fileDsMetaData.setFileName(fileName);
		fileDsMetaData.setCompareDataSourceByFileNameOnly(true);

		int dataRefCount = multiFilesDataRef.getDataReferenceCount();
		if (dataRefCount > 0) {
			FileDataReference fileDataRef = (FileDataReference) multiFilesDataRef.getDataReferenceAt(0);
			metaDataWrapper.setFdsMeta(fileDsMetaData);
			metaDataWrapper.setRefkey(fileDataRef.getKey());
			return true;
		}	
		return false;
	}	
	


	/**
	 * Used as the lock file prefix and as the parent of the collecting and collectionComplete
	 * marker files.
	 */
	protected String getLogDataDirectoryDirectory() {
		return ZalmerioDataStoreManager.getInstance().getZalmerioLogDataDirectory(lbmId);
	}


	/**
	 * Ends a stepwise collection. An independent reader first pushes its final wrapper to the
	 * queue and disposes the current data source. Then the success file is touched, a held cluster
	 * lock file is released and deleted, the batch is reset and the local lock key removed. The
	 * result is null unless the reader is independent.
	 */
	public StoreDataSourceReaderResponse finalizeCollection() {
		StoreDataSourceReaderResponse response = null;
		if (isIndependent) {	
			response = currentState.response;
			if (response == null) {		
				response = new StoreDataSourceReaderResponse();
				currentState.response = response;
			}
			addLastWrapper(currentState.previousDs, currentState.previousDsMetaData);		
			if (currentDs != null) {
				currentDs.dispose();
			}				
		}		
		boolean isCluster = Configuration.getInstance().isCluster();
		if (currentState != null) {
			synchronized (currentState.lock) {			
				if (currentState.createSuccess && currentState.successFile != null) {
					try {
						// setLastModified fails when the file does not exist, in which case it is
						// created; creation errors are ignored.
						if (!currentState.successFile.setLastModified(System.currentTimeMillis())) {
							try {
								currentState.successFile.createNewFile();
							} catch (IOException e) {}
						}
						isCollectionCompleted = true;
					} catch (Exception e) {
						log.error("Failed to create success file for " + getReaderInfo(), e);
						try {
							currentState.successFile.createNewFile();
						} catch (IOException e1) {}
					}
				}
				try {
					// The state's lock is null when close() already released it, so the lock file
					// is not released or deleted twice.
					if (isCluster && currentState.zalmerioFileLock != null) {
						currentState.zalmerioFileLock.releaseFileLock();
						zalmerioFileLock = null;
						File f = new File(currentState.lockFile);
						if (!f.delete()) {
							log.error("Failed to delete lock file for " + getReaderInfo());
						}						
					}
					clear();
				} catch (Exception e) {
					if (writeToDebugLog) {
						writeDebugLog("1. Failed to delete lock file for " + getReaderInfo());
					}
				}
				removeLocalLock(currentState.lock);
			}	
		}
		status.setFinish(true);
		
		return response;
	}


	/**
	 * Runs a complete collection in one call and returns the amount collected, or -1 when a lock
	 * could not be taken or the data source could not be initialized. Batches go to dsResultsQueue
	 * while currentState is null.
	 */
	protected long collect1() {
		status.reset();
		String collectLockSuffix =  Configuration.getInstance().getPropertiesManager().getProperty("storeDataSourceReader.collect.stopCollectingLocalLockExists", "");
		// A non-empty value gets a leading dot and sits before .collect.lck, so a value x gives
		// <log data dir>.x.collect.lck.
		if (StringUtil.isNotEmpty(collectLockSuffix)) {
			collectLockSuffix = "." + collectLockSuffix;
		}
		String lockFile = getLogDataDirectoryDirectory() + collectLockSuffix + ".collect.lck";
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		File inProcessFile;
		File successFile;
		boolean createSuccess = true;
		long startCollecting = System.currentTimeMillis();
		// Unless this check is on in a cluster, an existing local lock is shared rather than
		// treated as a conflict.
		boolean checkForLocalLock = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeDataSourceReader.collect.stopCollectingLocalLockExists", false) && isCluster;
		cancel = false;
		Object lock = createLocalLock(lbmId, checkForLocalLock);
		long startPosition = 0;
		long currDsSizeCollected = 0;
		long totalSizeCollected = 0;
		long collectedWithoutGc = 0;
		float percent = 0;
		String logInfo = getReaderInfo();
		if (lock == null) {								
			status.setCurrentStatus(lbmName + " (" + lbmId + ") is currently being local collected by another process");		
			AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
					SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection",
					"DATA_STORE", "Already local collecting " + logInfo + " - returning - [" + toString() +  "]");
			if (writeToDebugLog) {
				writeDebugLog("Already local collecting - returning - [" + toString() +  "]");
			}		

			try {
				clear();
			} catch (Exception e) {
				log.error("Failed to clear " + zalmerioFileLock, e);
			}

			return -1;
		}
		// In a cluster the lock file must also be created; failure resets the batch, removes the
		// local lock key and returns -1.
		synchronized (lock) {
			try {
				if (isCluster) {
					zalmerioFileLock = new ZalmerioFileLock(lockFile);
					if (!zalmerioFileLock.createFileLock()) {
						status.setCurrentStatus(lbmName + " (" + lbmId + ") is currently being collected by another process");		
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
								SystemUserConext.getSystemUserContext(), "CHANGE", 
								"Log Data Store Collection", "DATA_STORE", "Already collecting " + logInfo + " - returning - [" + toString() +  "]");
						if (writeToDebugLog) {
							writeDebugLog("Already collecting - returning - [" + toString() +  "]");
						}		

						try {
							clear();
						} catch (Exception e) {
							log.error("Failed to clear " + zalmerioFileLock, e);
						}
						removeLocalLock(lock);
						return -1;
					}
				}
			} catch (Exception e) {
				log.error("Failed to create lock file for " + getReaderInfo(), e);	
				status.setCurrentStatus("Failed to created lock file for " + logInfo + " - returning");		
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection",
						"DATA_STORE", "Failed to created lock file for " + lbmName + " (" + lbmId + ") - returning - [" + toString() +  "]");
				removeLocalLock(lock);
				return -1;
			}
			inProcessFile = null;
			successFile = null;
		}	

		LinearDataSource previousDs = null;
		DataSourceMetaData previousDsMetaData = null;

		try {
			// Returning here or below still runs the finally block, which pushes a
			// complete-with-errors wrapper (previousDs is still null) and releases both locks.
			if (initDs() != 1) {
				String dsError = collectionDs.getErrorMessage();
				log.error("Failed to initialize data for " + logInfo + (dsError != null ? ". Cause: " + dsError : ""));		
				status.setCurrentStatus("Failed to initialize data for " + logInfo + " - returning");		
				AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL,
						SystemUserConext.getSystemUserContext(), "CHANGE", "Log Data Store Collection", "DATA_STORE",
						"Failed to initialize data for " + logInfo + " - returning - [" + toString() +  "]");
				return -1;
			}		

			// The collecting marker exists only while this run reads; the finally block deletes
			// it.
			inProcessFile = new File(getLogDataDirectoryDirectory(), "collecting");
			if (!createFile(inProcessFile)) {
				return -1;
			}
			collectionDs.setDataViewMode(7);
			collectionDs.setCompleteDataRefInfo();

			// Unlike initCollection, a one-shot run always starts at the beginning.
			collectionDs.gotoStart();
			update();
			// Writers are restored from the last commit's archive writer meta data before any
			// packet is read.
			initWritersWithLastMetaData();

			// delete success file because we are building new data source  
			successFile = new File(getLogDataDirectoryDirectory(), "collectionComplete");
			if (successFile.exists()) {
				try {
					FileUtil.deleteFile(successFile);
				} catch (Exception e) {
					log.error("Failed to create success file " + successFile + " for " +  getReaderInfo());							
				}				
			}

			// Same delta fallback as initCollection, without the per-source offset step.
			long delta = -1;

			if (lastDsMetaDataWrapper != null) {	
				delta = collectionDs.getDelta(lastDsMetaDataWrapper.getDsMeta());				
			}

			if (delta == -1) {
				dataSourceTotalSize = collectionDs.getDataSource().getSize();
				delta = dataSourceTotalSize - metaDataTotalSize;
			}

			totalSizeCollected = 0;
			MetaDataDataSourceWrapper lastMdDataSourceWrapper = null;
			DataSourceMetaData currentDsMetaData = null;
			DataSource lastMdDataSource = null;			
			boolean useLastMdRefKey = true;
			MetaDataWrapper mdWrapper = null;
			boolean isLastDataSourceChanged = true;
			DataPacket dp = null;
			if (lastDsMetaDataWrapper != null) {	
				DataSourceMetaData lastDsMetaData = lastDsMetaDataWrapper.getDsMeta();
				isLastDataSourceChanged = collectionDs.isLastDataSourceChanged(lastDsMetaData);				
				if (isLastDataSourceChanged) {
					if (writeToDebugLog) {
						writeDebugLog("Last meta data source was changed");
					}
					// Unlike initCollection, a lookup exception here is not caught locally; it
					// reaches the outer catch, which marks the run failed.
					for (int i = 0; lastMdDataSource == null && i < 3; i++) {
						lastMdDataSourceWrapper = collectionDs.getDataSourceByMetaData(lastDsMetaData, getDsRequest(), mappedDataSources);
						if (lastMdDataSourceWrapper != null) {	
							lastMdDataSource = lastMdDataSourceWrapper.getDataSource();
							useLastMdRefKey = lastMdDataSourceWrapper.isUseMetaDataRefKey();
						}
					}				
					if (writeToDebugLog) {
						writeDebugLog("Last meta data source is " + lastMdDataSource);
					}
				} 
			} else {
				if (writeToDebugLog) {
					writeDebugLog("Last meta data wrapper is null");
				}
			}

			if (isLastDataSourceChanged) {
				collectionDs.updateLatestDs();
			}

			if (isLastDataSourceChanged) {
				// Each pass reads one data source to its end; the loop ends on cancel, on running
				// out of data sources or on invalid meta data.
				while ((!cancel) && ((currentDs = collectionDs.getNextDataSource()) != null)) {		
					currentDsMetaData = currentDs.getMetaData();

					if (!isMetaDataValid(currentDsMetaData)) {
						break;
					}

					collectionDs.setDataViewMode(7);					
					currDsSizeCollected = 0;

					// Identity comparison: only the data source matched to the last commit resumes
					// from the stored reference, and every other data source is counted from
					// position 0.
					if (currentDs == lastMdDataSource) {
						mdWrapper = lastDsMetaDataWrapper;
						String refKey = mdWrapper.getRefkey();	
						if ((refKey != null) && useLastMdRefKey) {
							DataReference dsRef = DataReference.createInstanceFromKey(refKey);

							if (dsRef != null) {
								currentDs.goToByRef(dsRef);
								// Counting from the committed size keeps already stored data out
								// of the total: committed 4,000 and packet position 4,500 count
								// 500.
								startPosition = mdWrapper.getDsMeta().getSize();
								if (writeToDebugLog) {
									writeDebugLog("Go to ref " + dsRef + ", start position = " + startPosition);
								}
							} else {
								if (writeToDebugLog) {
									writeDebugLog("Failed to create data reference from key " + refKey);
								}
							}						
						} else {								
							currentDs.goStart();
							if (writeToDebugLog) {
								writeDebugLog("Go to start");
							}
							if (refKey != null && !useLastMdRefKey) {
								writeDebugLog("Do not use data ref " + refKey);
							} else {
								writeDebugLog("Failed to create data reference from key " + refKey);
							}
						}
						if (writeToDebugLog) {
							writeDebugLog("mdWrapper " + mdWrapper + " is set to lastDsMetaDataWrapper");
						}
					} else {
						mdWrapper = null;
						startPosition = 0;
						if (writeToDebugLog) {
							writeDebugLog("mdWrapper " + mdWrapper + " is set to null");
						}
					}

					dp = getNextPacket(currentDsMetaData);
					
					// A data source without packets is skipped and does not become previousDs.
					if (dp == null) {
						continue;
					}
					long lastTotal = totalSizeCollected;
					long pos = 0;
					try {					
						for (int i = 0; !cancel ; i++) {
							
							if ((auditInterval > 0) && (System.currentTimeMillis() - startCollecting > auditInterval)) {
								AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
										"Log Data Store Collection", "DATA_STORE", "Collecting " + getReaderInfo() + ". Collected so far " + totalSizeCollected);
								startCollecting = System.currentTimeMillis();
							}
							
							pos = dp.getPosition();
							// A position of -1 means the packet has no offset, so one unit is
							// counted per packet instead.
							if (pos != -1) {
								currDsSizeCollected = dp.getPosition() - startPosition;
							} else {
								currDsSizeCollected++;
							}
							// lastTotal is the total before this data source, so newTotal is
							// recomputed from it per packet; diff is the growth since the previous
							// packet and feeds the garbage collection counter.
							long newTotal = lastTotal + currDsSizeCollected;
							long diff = newTotal - totalSizeCollected;
							totalSizeCollected = newTotal;
							// A gcSizeInterval of -1 disables forced collections; otherwise one
							// runs each time that much data has been read since the last one.
							if (gcSizeInterval != -1) {
								collectedWithoutGc += diff;
								if (collectedWithoutGc >= gcSizeInterval) {
									if (log.isDebugEnabled()) {
										log.debug("Running garbage collection on data store collection " + getReaderInfo() + " after " + totalSizeCollected);
									}
									Runtime.getRuntime().gc();
									collectedWithoutGc = 0;
								}
							}
							
							// Progress is published on packets 0, 100, 200 …; 3,000 collected of a
							// 6,000 delta gives 50%, the value is capped at 100, and a zero delta
							// divides by 100 instead.
							if (i % 100 == 0) {
								percent = Math.min((totalSizeCollected * 100)/(delta != 0 ? delta : 100), 100);	
								String collectingStr = "Collecting ";
								if (isRecollect()) {
									if (isUseOnlineDataSourceToRecollect()) {
										collectingStr = "Re-collecting ";
									} else {
										collectingStr = "Reconstructing ";
									}
								}
								String statusMessage =  collectingStr + currentDs.getName() + " (" + (int) percent + "%)";
								status.setCurrentStatus(statusMessage);		
								updateLogInfoStatus(statusMessage, percent);
							}
	
							dp = getNextPacket(currentDsMetaData);
							
							if (dp == null) {
								break;
							}
						}
					} catch (Exception e) {					
						// A read failure ends this run's loop but leaves createSuccess true.
						log.error("Failed to read next packet", e);
						break;					
					}

					lastTotal += currDsSizeCollected;

					// The previous data source is disposed once the next one has been read, and
					// left alone after a cancel.
					if (!cancel && previousDs != null) {					
						previousDs.dispose();
					}

					previousDs = currentDs;
					previousDsMetaData = currentDsMetaData;
				}
				if (cancel) {
					status.setCurrentStatus("Collection stopped");
					log.debug("Collection stopped");							
				}
			}
		} catch (Exception e) {
			log.error("Error occurred during collection of " + getReaderInfo(), e);		
			status.setCurrentStatus("Collection failed");
			createSuccess = false;

		} finally {
			// Always hands one final wrapper to the queue, with an OK or error status depending on
			// whether the last data source still matches its meta data.
			addLastWrapper(previousDs, previousDsMetaData);			
			if (currentDs != null) {
				currentDs.dispose();
			}
			synchronized (lock) {			
				// The success marker is written only when no exception reached the outer catch and
				// the marker path was reached.
				if (createSuccess && successFile != null) {
					try {
						successFile.createNewFile();							
						isCollectionCompleted = true;
					} catch (Exception e) {
						log.error("Failed to create success file for " + getReaderInfo(), e);
					}
				} 
				try {
					FileUtil.deleteFile(inProcessFile);
				} catch (Exception e) {
					log.error("Failed to delete in processFile " + inProcessFile, e);
				}
				
				try {
					if (isCluster && zalmerioFileLock != null) {
						zalmerioFileLock.releaseFileLock();
						File f = new File(lockFile);
						if (!f.delete()) {
							log.error("Failed to delete lock file for " + getReaderInfo());
						}						
					}
					clear();
				} catch (Exception e) {
					if (writeToDebugLog) {
						writeDebugLog("1. Failed to delete lock file for " + getReaderInfo());
					}
				}
				
				removeLocalLock(lock);				
			}		
			
			status.setFinish(true);
		}
		return totalSizeCollected;

	}

	/**
	 * Applies each ArchiveWriterMetaData entry to every writer of the adapter, so two entries and
	 * three writers make six updateFromMetaData calls.
	 */
	private void initWritersWithLastMetaData() {
		// nothing to restore when no previous collection meta data exists
		if (lastDsMetaDataWrapper == null) {
			return;
		}
		DataSourceMetaData dsMeta = lastDsMetaDataWrapper.getDsMeta();
		if (dsMeta instanceof ZalmerioCollectionDSMetaData) {
			HashMap writersMetaData = ((ZalmerioCollectionDSMetaData)dsMeta).getWritersMetaData();
			for (Object value : writersMetaData.values()) {
				if (value instanceof ArchiveWriterMetaData) {
					for (Object writer : ca.getWriters()) {
						((PacketWriter)writer).updateFromMetaData((ArchiveWriterMetaData)value);
					}
				}
			}
		}
	}
	
	/**
	 * Time of the last progress push to the LogInfo job status.
	 */
	protected long lastLogInfoStatusUpdate = 0;
	
	/**
	 * Pushes the status text and percent into the log's shared job status at most once per
	 * logInfoStatusUpdateInterval, creating that status when missing. In a cluster the LogInfo is
	 * also published when it needs data verification.
	 */
	protected void updateLogInfoStatus(String statusMessage, float percent) {
		long current = System.currentTimeMillis();
		if (current - lastLogInfoStatusUpdate > logInfoStatusUpdateInterval) {
			LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
			JobStatus logInfoStatus = logInfo.getJobStatus();
			if (logInfoStatus == null) {
				logInfoStatus = new JobStatus();
				logInfo.setJobStatus(logInfoStatus);
			}
			logInfoStatus.setCurrentPercent(percent);
			logInfoStatus.setCurrentStatus(statusMessage);
			if (logInfo.isNeedToVerifyData() && Configuration.getInstance().isCluster()) {
				LogDataStoreHelper.publishLogInfo(logInfo, false);	
			}
			lastLogInfoStatusUpdate = current;
		}
	}

	
	/**
	 * Turns the last commit into lastDsMetaDataWrapper and metaDataTotalSize, and takes
	 * lastCollectionTime from its LogDataInfo. Nothing changes without a commit or while its meta
	 * data or reference is missing.
	 */
	protected void update() {		
		if (dataCommit != null) {
			DataSourceMetaData meta = dataCommit.getSourceMetaData();
			DataReference ref = dataCommit.getSourceDataRef();
			if (meta != null && ref != null) {	
				// A forced collection is only requested when the commit asks for it and the
				// multiline property is enabled.
				if (dataCommit.isForceCollectionNeeded()
						&& Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeDataSourceReader.multiline.enabled", false)) {
					forceCollectionNeeded = true;
				}
				if ((ref instanceof MappedMultiDataReference) && (meta instanceof MultiDataSourceMetaData)) {
					MappedMultiDataReference multiRef = (MappedMultiDataReference) ref;
					MultiDataSourceMetaData multiMeta = (MultiDataSourceMetaData) meta;
					// With a fixed source key only that member's meta data and reference are used;
					// if the key has no member, meta becomes null and the previous wrapper and
					// total stay as they were.
					if (sourceKey != null) {
						meta = multiMeta.getDataSourceMetaData(sourceKey);
						ref = multiRef.getDataReference(sourceKey);
						if (meta != null && ref != null) {
							if (meta.isUnusableForLastDsChangeCheck()) {
								meta.updateFromDataRef(ref);
							}
							lastDsMetaDataWrapper = new MetaDataWrapper(meta, ref.getKey());
						}
					} else {
						// Without a source key the whole multi meta data is kept, and the wrapper
						// gets the reference object rather than its key.
						if (meta.isUnusableForLastDsChangeCheck()) {
							meta.updateFromDataRef(ref);
						}
						lastDsMetaDataWrapper = new MetaDataWrapper(meta, ref);
					}
				} else {
					// Meta data unfit for the change check is refreshed from the reference first.
					if (meta.isUnusableForLastDsChangeCheck()) {
						meta.updateFromDataRef(ref);
					}
					lastDsMetaDataWrapper = new MetaDataWrapper(meta, ref.getKey());
				}
				if (meta != null) {
					metaDataTotalSize = meta.getSize();
				}	
			}
			LogDataInfo logDataInfo = dataCommit.getLogDataInfo();
			if (logDataInfo != null) {
				lastCollectionTime = logDataInfo.getStoreLastModified();
			}
		}
	}	


	protected String getReaderInfo() {
		return lbmName + " (" + lbmId + ")";
	}


	/**
	 * Reads one packet, timed by the performance unit, and buffers non-empty string results in the
	 * current wrapper. If the wrapper already overflowed, it is closed first, ending at this
	 * packet's reference, and the packet starts the next wrapper. Packets of other types are
	 * returned without being buffered.
	 */
	protected DataPacket getNextPacket(DataSourceMetaData currentDsMetaData) throws Exception {
		if (performanceValidationUnit == null) {
			PerformanceValidationRequest performanceValidationRequest = (PerformanceValidationManager.getInstance()
					.createPerformanceValidationRequest("dataStoreCollection", "readData", "Log", lbmId, lbmName,
							"performance.validation.dataStoreCollection.readData", -1L));
			performanceValidationUnit = PerformanceValidationManager.getInstance()
					.createPerformanceValidationUnit(performanceValidationRequest);		
		}

		performanceValidationUnit.start();

		DataPacket dp = getNextPacket();
		DataSourceResult dsResult =  null; 
		String dsStringValue = null;
		if (dp != null && dp instanceof DataSourceResultDataPacket) {
			((DataSourceResultDataPacket) dp).setDsMetaData(currentDsMetaData);			
			dsResult = ((DataSourceResultDataPacket) dp).getDataSourceResult();
			dsStringValue = (String) dsResult.getValue();
			if (dsStringValue != null && dsStringValue.length() > 0) {
				if (isOverflowResult()) {
					// Before a full wrapper is handed on, the data source must still match its
					// meta data (quick check, then full check); otherwise a failed-status wrapper
					// is emitted and the read throws.
					if (!currentDs.quickMetaDataMatches(currentDsMetaData)) {
						if (!currentDs.metaDataMatches(currentDsMetaData)) {
							DataPacketsWrapper failedWrapper = createDataPacketsWrapper(DataPacketsWrapper.READER_FAILED_STATUS);
							if (currentState != null) {
								currentState.response.addDataPacketsWrapper(failedWrapper);
							} else {
								dsResultsQueue.push(failedWrapper);
							}
							throw new Exception("Data source " + currentDs + " has changed during store collection");						
						}					
					}
					wrapper.setEndRef(dsResult.getDataReference());
					if (currentState != null) {
						currentState.response.addDataPacketsWrapper(wrapper);
					} else {							
						dsResultsQueue.push(wrapper);
						printFirstDataPacket();
					}
					wrapper = createDataPacketsWrapper();
					dsResultsLength = 0;
				}			
				wrapper.addDataPacket(dp);
				// The start reference is taken from the data source's current position when the
				// first packet enters a wrapper.
				if (wrapper.getStartRef() == null) {
					wrapper.setStartRef(currentDs.getRef());
				}
				dsResultsLength += dsStringValue.length();	
			}			
		}

		performanceValidationUnit.stop();
		return dp;
	}


	/**
	 * Overflow means strictly more buffered characters than the limit; with a limit of 1,000 and a
	 * minimum of 3 packets, 1,200 characters in 2 packets is not yet an overflow.
	 */
	protected boolean isOverflowResult() {	
		boolean result = dsResultsLength > DS_RESULTS_BUFFER_SIZE;
		if (wrapper != null && result && DS_RESULTS_MIN_PACKETS > 1) {
			result = wrapper.getSize() >= DS_RESULTS_MIN_PACKETS;
		}
		return result;
	}


	/**
	 * Pushes exactly one wrapper to dsResultsQueue. The current one goes with its end reference
	 * and OK status when the last data source's reference can be read and it still matches its
	 * meta data; otherwise a new empty complete-with-errors wrapper replaces it, and the buffered
	 * packets are not pushed.
	 */
	protected void addLastWrapper(LinearDataSource lastDs, DataSourceMetaData lastDsMetaData) {
		DataReference lastDsRef = null;
		try {
			lastDsRef =  lastDs != null ? lastDs.getRef() : null;
		} catch (Exception e) {
			log.error("Failed to get dat reference from current data source of " + getReaderInfo() + " - " + lastDs, e);
		}				
		if (writeToDebugLog) {
			writeDebugLog("Finished reading with ref " + lastDsRef);
		}
		if (lastDsRef != null && lastDsMetaData != null && lastDs.metaDataMatches(lastDsMetaData)) {						
			wrapper.setEndRef(lastDsRef);
			wrapper.setReaderCompleteOkStatus();
			dsResultsQueue.push(wrapper);
			printFirstDataPacket();
			dsResultsLength = 0;
		} else {
			wrapper = createDataPacketsWrapper(DataPacketsWrapper.READER_COMPLETE_WITH_ERRORS_STATUS);
			dsResultsQueue.push(wrapper);
		}
	}


	/**
	 * Each wrapper is tagged with this log's id and the next sequence id.
	 */
	protected DataPacketsWrapper createDataPacketsWrapper() {
		DataPacketsWrapper wrapper = new DataPacketsWrapper(lbmId);
		wrapper.setSeqId(wrapperSeqId++);
		return wrapper;
	}
	
	
	protected DataPacketsWrapper createDataPacketsWrapper(int status) {
		DataPacketsWrapper wrapper = new DataPacketsWrapper(lbmId, status);
		wrapper.setSeqId(wrapperSeqId++);
		return wrapper;
	}

	
	public static class ExternalLock {
		
	}


	public String getExecutionId() {
		return executionId;
	}


	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}


	public LogFileDataCommit getDataCommit() {
		return dataCommit;
	}


	public void setDataCommit(LogFileDataCommit dataCommit) {
		this.dataCommit = dataCommit;
	}



	public StoreCollectionBlockingQueue getDsResultsQueue() {
		return dsResultsQueue;
	}


	public void setDsResultsQueue(StoreCollectionBlockingQueue dsResultsQueue) {
		this.dsResultsQueue = dsResultsQueue;
	}
	
	
	/**
	 * Reads the first packet's value of the current wrapper and prints it only when print is set.
	 */
	protected void printFirstDataPacket() {
		if (wrapper.getSize() > 0) {
			DataPacket dp = wrapper.getDataPacket(0);
			if (dp instanceof DataSourceResultDataPacket) {
				LogDataSourceResult dsResult = ((DataSourceResultDataPacket) dp).getDataSourceResult();
				String dsStringValue = (String) dsResult.getValue();
				if (print) {
					System.out.print("Pushing data packets wrapper with first data " + dsStringValue);
				}
				return;
			}
		}
		if (print) {
			System.out.println("No data from wrapper");
		}
	}


	/**
	 * Fills the state's response with up to the requested number of wrappers and returns it;
	 * repeated calls continue where the previous one stopped. initCollection must have created
	 * currentState.
	 */
	public StoreDataSourceReaderResponse nextWrapper(StoreDataSourceReaderRequest readRequest) throws Exception {
		StoreDataSourceReaderResponse response = currentState.response;
		if (response == null) {		
			response = new StoreDataSourceReaderResponse();
			currentState.response = response;
		}
		// The response object is reused, so its list is emptied and each call returns only
		// wrappers produced during it.
		response.clearWrappersList();
		
		// With a limited license the data volume is checked at most once per interval: at 60,000
		// ms, a call at 0 only records the time and a call at 61,000 checks and may cancel.
		if (ZalmerioLicenseManager.getInstance().isLimitedLicense()) {
			long curr = System.currentTimeMillis();
			if (lastVolumeCheckTime == -1) {
				lastVolumeCheckTime = curr;
			}
			if ((curr - lastVolumeCheckTime) > DATA_VOLUME_CHECK_INTERVAL) {
				lastVolumeCheckTime = curr;
				if (SiteManagment.getInstance().getZalmerioManagment().isDataVolumeExceeded()) {
					cancel();
				}
			}
		}
		
		// A cancelled or force-disposed read returns one stopped wrapper and the finished status.
		if (cancel || readRequest.isForceDispose()) {
			interruptCollection(response);
			return response;		
		}
		int numWrappersToCreate =  readRequest.getPacketsWrappersToCreate();
		int wrappersCreated = 0;
		// wrappersCreated is increased whenever the current wrapper reference differs from this
		// one, which getNextPacket causes by closing a batch.
		DataPacketsWrapper lastWrapper = wrapper;
		String readerInfo = getReaderInfo();
		DataPacket dp = null;
		boolean fetchNextDataSource = currentDs == null;
		boolean nextDataSourceFetched = false;
		response.setStatus(StoreDataSourceReaderResponse.STATUS_COLLECTING);
		// History data is read first; when it runs out it is closed and reading continues with the
		// live collection data source.
		ZalmeRioCollectionDataSource currentCollectionDs = historyCollectionDs != null ? historyCollectionDs : collectionDs;
		while (!cancel && wrappersCreated < numWrappersToCreate) {		
			try {	
				if (fetchNextDataSource) {
					currentDs = currentCollectionDs.getNextDataSource();
					nextDataSourceFetched = true;
				}
				if (currentDs == null && fetchNextDataSource) {
					if (historyCollectionDs == null) {
						allDataRead = true;
						break;
					}
					historyCollectionDs.close();
					historyCollectionDs = null;
					currentCollectionDs = collectionDs;
					currentDs = currentCollectionDs.getNextDataSource();
				}
				// Per-data-source keys are only tracked when no fixed source key is configured.
				String sourceKey = this.sourceKey == null ? currentDs.getSourceKey() : null;
				currentState.currentDsMetaData = currentDs.getMetaData();
	
				// Invalid meta data stops this call with an error but does not cancel.
				if (!isMetaDataValid(currentState.currentDsMetaData)) {
					response.setError("Meta data of data source " + currentDs + " of data store collection " + readerInfo + " is not valid");
					break;
				}
				currentCollectionDs.setDataViewMode(7);	
				// Positioning happens only when a new data source was fetched or the previous call
				// stopped on a source key change.
				if (nextDataSourceFetched || currentState.sourceKeyChanged) {
					currentState.currDsSizeCollected = 0;
					if (currentState.sourceKeyChanged) {
						currentState.sourceKeyChanged = false;
					}
					MultiDataSource multiDataSource = null;
					DataSource lastMdDataSource = currentState.lastMdDataSource;
					// For a multi data source the committed member with this key is used, and it
					// is removed from the multi data source once it is reached.
					if (sourceKey != null && lastMdDataSource instanceof MultiDataSource) {
						multiDataSource = (MultiDataSource) lastMdDataSource;
						lastMdDataSource = multiDataSource.getDataSource(sourceKey);
					}
					if (currentDs == lastMdDataSource) {
						if (multiDataSource != null) {
							multiDataSource.removeDataSource(sourceKey);
						}
						currentState.mdWrapper = lastDsMetaDataWrapper;
						String refKey = currentState.mdWrapper.getRefkey();	
						// A wrapper built from a reference object has no key, so the key is taken
						// from the mapped member for this source key.
						if (refKey == null && sourceKey != null) {
							DataReference dataRef = currentState.mdWrapper.getRef();
							if (dataRef instanceof MappedMultiDataReference) {
								dataRef = ((MappedMultiDataReference) dataRef).getDataReference(sourceKey);
							}
							if (dataRef != null) {
								refKey = dataRef.getKey();
							}
						}
						
						if ((refKey != null) && currentState.useLastMdDataSourceRef) {
							DataReference dsRef = DataReference.createInstanceFromKey(refKey);
	
							if (dsRef != null) {	
								currentDs.goToByRef(dsRef);
								// Delta and start position are refined relative to the stored
								// reference; without a position the committed size becomes the
								// start offset.
								long delta = currentCollectionDs.getDelta(lastMdDataSource, dsRef);
								if (delta != -1) {
									currentState.delta = delta;
								}
								long startPosition = currentCollectionDs.getDataRefPosition(lastMdDataSource, dsRef);
								if (startPosition == -1) {
									startPosition = currentState.mdWrapper.getDsMeta().getSize();
								}
								currentState.startPosition = startPosition;			
								if (writeToDebugLog) {
									writeDebugLog("Go to ref " + dsRef + ", start position = " + currentState.startPosition);
								}
							} else {
								if (writeToDebugLog) {
									writeDebugLog("Failed to create data reference from key " + refKey);
								}
							}						
						} else {														
							currentDs.goStart();
							if (writeToDebugLog) {
								if (!currentState.useLastMdDataSourceRef) {
									writeDebugLog("Go to start");
								} else {
									writeDebugLog("No refKey for meta data found");
								}
							}
						}
						if (writeToDebugLog) {
							writeDebugLog("mdWrapper " + currentState.mdWrapper + " is set to lastDsMetaDataWrapper");
						}
					} else {
						currentState.mdWrapper = null;
						currentState.startPosition = 0;
						if (writeToDebugLog) {
							writeDebugLog("mdWrapper " + currentState.mdWrapper + " is set to null");
						}
						// Another data source carrying the committed member's source key is
						// skipped without reading it.
						if (sourceKey != null) {
							if (currentDs != null && (lastMdDataSource instanceof LinearDataSource)) {
								String lastMdDsSourceKey = ((LinearDataSource)lastMdDataSource).getSourceKey();
								if (lastMdDsSourceKey != null && lastMdDsSourceKey.equals(sourceKey)) {
									lastSourceKey = sourceKey;
									continue;
								}
							}
						}
					}
				}
			
				// A new source key ends this call before reading; the current wrapper is closed
				// for the old key and the next call positions the new data source.
				if (sourceKey != null && lastSourceKey != null
						&& !sourceKey.equals(lastSourceKey)) {
					lastSourceKey = null;
					currentState.sourceKeyChanged = true;
					break;
				} else {
					lastSourceKey = sourceKey;
				}
			} catch (Exception e) {
				fetchNextDataSource = false;
				log.error("Failed to get next wrapper for " + readerInfo, e);
				response.setError("Failed to get next wrapper for " + readerInfo);		
				cancel = true;
				break;
			}
			
			try {
				dp = getNextPacket(currentState.currentDsMetaData);
			} catch (Exception e) {
				fetchNextDataSource = false;
				log.error("Failed to read next packet for " + readerInfo, e);
				response.setError("Failed to read next packet for " + readerInfo);
				cancel = true;
				break;					
			}
			
			// An exhausted data source makes the next pass fetch another one.
			if (dp == null) {
				fetchNextDataSource = true;
				continue;
			}
			
			if (cancel || readRequest.isForceDispose()) {
				interruptCollection(response);
				return response;				
			}
			
			if (wrapper != lastWrapper) {
				wrappersCreated++;
			}
			if (wrappersCreated == numWrappersToCreate) {
				break;
			}
			// Totals in a pass build on the total at its start, so a pass split across calls does
			// not count earlier data twice.
			currentState.prevTotalSizeCollected = currentState.totalSizeCollected;
			long pos = 0;
			
			try {	
				while (!cancel) {
					if ((auditInterval > 0) && (System.currentTimeMillis() - currentState.startCollecting > auditInterval)) {
						AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE",
								"Log Data Store Collection", "DATA_STORE", "Collecting " + readerInfo + ". Collected so far " + currentState.totalSizeCollected);
						currentState.startCollecting = System.currentTimeMillis();
					}
					
					// A changed collection data source is refreshed once; if it is still changed,
					// the call ends with an error and the finished status.
					if (currentCollectionDs.dsChanged()) {
						currentCollectionDs.updateDs();
						if (currentCollectionDs.dsChanged()) {
							log.error("Data sources changed after update in " + readerInfo);
							response.setError("Data sources changed after update in " + readerInfo);
							response.setStatus(StoreDataSourceReaderResponse.STATUS_FINISHED_COLLECTING);
							return response;
						}
					}	
					
					// Counting matches collect1: positions relative to the start offset, or one
					// unit per packet without a position.
					pos = dp.getPosition();
					if (pos != -1) {
						currentState.currDsSizeCollected = dp.getPosition() - currentState.startPosition;
					} else {
						currentState.currDsSizeCollected++;
					}
					
					long newTotal = currentState.prevTotalSizeCollected + currentState.currDsSizeCollected;	
					long diff = newTotal - currentState.totalSizeCollected;
					currentState.totalSizeCollected = newTotal;
					if (gcSizeInterval != -1) {
						currentState.collectedWithoutGc += diff;
						if (currentState.collectedWithoutGc >= gcSizeInterval) {
							if (log.isDebugEnabled()) {
								log.debug("Running garbage collection on data store collection " + readerInfo + " after " + currentState.totalSizeCollected);
							}
							Runtime.getRuntime().gc();
							currentState.collectedWithoutGc = 0;
						}
					}
					
					// Progress is published on every packet here; 1,500 of a 6,000 delta gives
					// 25%.
					currentState.percent = Math.min((currentState.totalSizeCollected * 100)/(currentState.delta != 0 ? currentState.delta : 100), 100);	
					String collectingStr = "Collecting ";
					if (isRecollect()) {
						if (isUseOnlineDataSourceToRecollect()) {
							collectingStr = "Re-collecting ";
						} else {
							collectingStr = "Reconstructing ";
						}
					}
					String statusMessage = collectingStr + currentDs.getName() + " (" + (int) currentState.percent + "%)";
					status.setCurrentStatus(statusMessage);	
					updateLogInfoStatus(statusMessage, currentState.percent);
					
					dp = getNextPacket(currentState.currentDsMetaData);
					
					if (cancel || readRequest.isForceDispose()) {
						interruptCollection(response);
						return response;				
					}
					
					if (wrapper != lastWrapper) {
						wrappersCreated++;
					}					
					
					if (wrappersCreated == numWrappersToCreate) {
						break;
					}	
					
					if (dp == null) {
						fetchNextDataSource = true;
						break;
					}
				}
			} catch (Exception e) {					
				fetchNextDataSource = false;
				log.error("Failed to read next packet for " + readerInfo + ". Stopping collection", e);
				response.setError("Failed to read next packet for " + readerInfo);
				cancel = true;
			}
			// The last counted position becomes the next pass's start offset: a pass ending at
			// 5,000 with total 1,000 gives 1,300 when the next packet is at 5,300.
			currentState.startPosition = pos;

			// The previous data source is disposed only when a different one has taken its place
			// and the collection was not cancelled.
			if (!cancel && currentState.previousDs != null && currentState.previousDs != currentDs) {					
				currentState.previousDs.dispose();
			}

			currentState.previousDs = currentDs;
			currentState.previousDsMetaData = currentState.currentDsMetaData;
		}
		// A cancel is treated as the end of the data, so the final wrapper and finished status are
		// still produced.
		if (cancel) {
			status.setCurrentStatus("Collection stopped");
			if (log.isDebugEnabled()) {
				log.debug("Collection stopped");
			}
			allDataRead = true;			
		}
		// After the end of the data the final wrapper is emitted and the reader's wrapper
		// reference is dropped.
		if (allDataRead) {
			addLastWrapperToResponse(response);
			response.addDataPacketsWrapper(wrapper);
			response.setStatus(StoreDataSourceReaderResponse.STATUS_FINISHED_COLLECTING);
			wrapper = null;
		} else if (currentState.sourceKeyChanged) {
			addWrapperToResponse(response, false);
			wrapper = createDataPacketsWrapper();
		}
		if (print) {
			System.out.println("All data read for " + readerInfo + ": " + allDataRead);
		}
		return response;
	}
	
	
	/**
	 * Disposes both collection data sources and replaces the current batch, whose packets are not
	 * sent, with a stopped-status wrapper; the finished status and interrupted flag tell the
	 * caller reading ended early.
	 */
	protected void interruptCollection(StoreDataSourceReaderResponse response) {
		collectionDs.dispose();
		if (historyCollectionDs != null) {
			historyCollectionDs.dispose();
		}
		wrapper = createDataPacketsWrapper(DataPacketsWrapper.READER_STOPPED_STATUS);
		response.addDataPacketsWrapper(wrapper);
		response.setStatus(StoreDataSourceReaderResponse.STATUS_FINISHED_COLLECTING);
		this.setCollectionInterrupted(true);
	}
	
	
	protected void addLastWrapperToResponse(StoreDataSourceReaderResponse response) {
		addWrapperToResponse(response, true);
	}
	

	/**
	 * Adds the current wrapper to the response with the last data source's reference as its end.
	 */
	protected void addWrapperToResponse(StoreDataSourceReaderResponse response, boolean isLast) {
		LinearDataSource lastDs = currentState.previousDs;
		DataSourceMetaData lastDsMetaData = currentState.previousDsMetaData;
		DataReference lastDsRef = null;
		try {
			lastDsRef =  lastDs != null ? lastDs.getRef() : null;
		} catch (Exception e) {
			log.error("Failed to get dat reference from current data source of " + getReaderInfo() + " - " + lastDs, e);
		}				
		if (writeToDebugLog) {
			writeDebugLog("Finished reading with ref " + lastDsRef);
		}
		// With both checks before it, this branch runs exactly when reference and meta data exist
		// and the data source no longer matches its meta data. A missing reference goes to the
		// other branch with a null end reference.
		if (lastDsRef != null && lastDsMetaData != null && (lastDsRef == null || lastDs == null || lastDsMetaData == null || !lastDs.metaDataMatches(lastDsMetaData))) {
			if (print) {
				System.out.println("Finished reading " + lbmName + " (" + lbmId + ") - reader complete with errors");
			}
			// On a cancel the buffered packets are discarded before the error wrapper replaces the
			// current one.
			if (cancel) {
				if (wrapper != null) {
					wrapper.clear();
				}
			}
			wrapper = createDataPacketsWrapper(DataPacketsWrapper.READER_COMPLETE_WITH_ERRORS_STATUS);
			response.addDataPacketsWrapper(wrapper);
		} else {
			if (wrapper != null) {
				wrapper.setEndRef(lastDsRef);
				if (isLast) {
					wrapper.setReaderCompleteOkStatus();
				}
				// Cancel overrides the OK status set just before: packets are cleared and the
				// wrapper is marked stopped.
				if (cancel) {
					wrapper.clear();
					wrapper.setReaderStopped();
				}
				if (print) {
					System.out.println("Finished reading " + lbmName + " (" + lbmId + ")");
				}
			}
			response.addDataPacketsWrapper(wrapper);
			dsResultsLength = 0;
		}	
		// Only the last wrapper marks the response as finished reading.
		if (isLast) {
			response.setFinishedReading();
		}
	}


	/**
	 * Sums the reader running time of each member file data source when the collection source is a
	 * multi-file data source; for any other source, or none, the result is 0.
	 */
	public long getTotalRunningTimeOfReaders() {
		long total = 0;
		LinearDataSource lds = collectionDs != null ? collectionDs.getDataSource() : null;
		FileDataSource fds = null;
		MultiFilesDataSource ds = null;
		if (lds instanceof MultiFilesDataSource) {
			ds = (MultiFilesDataSource) lds;
			LinearMultiDataSourceManager mgr = ds.getDataSourceManager();
			if (mgr != null && mgr.getDataSourceCount() > 0) {
				for (int i = 0; i < mgr.getDataSourceCount(); i++) {
					fds = (FileDataSource) mgr.getDataSourceAt(i);
					total += fds.getReaderRunningTime();
				}
			}
		}		
		return total;
	}


	public boolean isInitialized() {
		return isInitialized;
	}


	public void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}


	public boolean isCollectionInterrupted() {
		return collectionInterrupted;
	}


	public void setCollectionInterrupted(boolean collectionInterrupted) {
		this.collectionInterrupted = collectionInterrupted;
	}


	public PerformanceValidationUnit getPerformanceValidationUnit() {
		return performanceValidationUnit;
	}


	public void setPerformanceValidationUnit(PerformanceValidationUnit performanceValidationUnit) {
		this.performanceValidationUnit = performanceValidationUnit;
	}


	public StoreCollectionRunnable getStoreCollectionRunnable() {
		return storeCollectionRunnable;
	}


	public void setStoreCollectionRunnable(StoreCollectionRunnable storeCollectionRunnable) {
		this.storeCollectionRunnable = storeCollectionRunnable;
	}
	
	
	/**
	 * Per-collection progress and locking state created by initCollection and read by nextWrapper,
	 * addWrapperToResponse, finalizeCollection and getTotalSizeCollected. Its presence also routes
	 * getNextPacket's batches to response.
	 */
	class StoreDataSourceReaderState {
		
		String lockFile;
		ZalmerioFileLock zalmerioFileLock;
		long startCollecting;
		boolean createSuccess = true;
		Object lock;
		/**
		 * Position subtracted from packet positions to get the size read from the current data
		 * source.
		 */
		long startPosition = 0;
		long currDsSizeCollected = 0;
		long totalSizeCollected = 0;
		/**
		 * Total at the start of the current pass through a data source.
		 */
		long prevTotalSizeCollected = 0;
		long collectedWithoutGc = 0;
		float percent = 0;
		File successFile = null;
		LinearDataSource previousDs = null;
		DataSourceMetaData previousDsMetaData = null;
		/**
		 * Amount of new data expected, used as the percent denominator; nextWrapper may refine it
		 * from the stored reference.
		 */
		long delta;
		DataSourceMetaData currentDsMetaData = null;
		DataSource lastMdDataSource = null;			
		boolean useLastMdDataSourceRef = true;
		MetaDataWrapper mdWrapper = null;
		boolean isLastDataSourceChanged = true;
		/**
		 * Set when nextWrapper stopped on a new source key, so the next call positions the new
		 * data source first.
		 */
		boolean sourceKeyChanged = false;
		StoreDataSourceReaderResponse response;
	}


	/**
	 * True when the packet read in progress has run longer than the limit for this log type, for
	 * example 25,000 ms on an SSH log with the 20,000 ms default. False before the first read.
	 */
	public boolean readTimeout() {
		if (performanceValidationUnit != null) {
			long packetReadTimeout = PACKET_READ_TIMEOUT;
			if (this.lbmType != null) {
				if (lbmType.equals("ONLINE_DB_LOG_TYPE") || lbmType.equals("DB_LOG_TYPE")) {
					packetReadTimeout = DB_PACKET_READ_TIMEOUT;
				} else if (lbmType.equals("SSH_LOG_TYPE")) {
					packetReadTimeout = SSH_PACKET_READ_TIMEOUT;
				} else if (lbmType.equals("REMOTE_LOG_TYPE")) {
					packetReadTimeout = REMOTE_PACKET_READ_TIMEOUT;
				} else if (lbmType.equals("PLUGIN_LOG_TYPE")) {
					packetReadTimeout = PLUGIN_PACKET_READ_TIMEOUT;
				}
			}
			if (performanceValidationUnit.getCurrentRunningTime() > packetReadTimeout) {
				return true;
			}
		}		
		return false;
	}


	/**
	 * -1 until initCollection has created the state.
	 */
	public long getTotalSizeCollected() {
		if (currentState != null) {
			return currentState.totalSizeCollected;
		}
		return -1;
	}


	public boolean isAllDataRead() {
		return allDataRead;
	}


	public void setAllDataRead(boolean allDataRead) {
		this.allDataRead = allDataRead;
	}


	public boolean isProxy() {
		return isProxy;
	}


	public void setProxy(boolean isProxy) {
		this.isProxy = isProxy;
	}


	public String getSourceKey() {
		return sourceKey;
	}


	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}


	public boolean isCreateFileLock() {
		return createFileLock;
	}


	public void setCreateFileLock(boolean createFileLock) {
		this.createFileLock = createFileLock;
	}


	public boolean isRecollect() {
		return recollect;
	}


	public void setRecollect(boolean recollect) {
		this.recollect = recollect;
	}


	public boolean isUseOnlineDataSourceToRecollect() {
		return useOnlineDataSourceToRecollect;
	}


	public void setUseOnlineDataSourceToRecollect(boolean useOnlineDataSourceToRecollect) {
		this.useOnlineDataSourceToRecollect = useOnlineDataSourceToRecollect;
	}


	public boolean isStartFromBeginning() {
		return startFromBeginning;
	}


	public void setStartFromBeginning(boolean startFromBeginning) {
		this.startFromBeginning = startFromBeginning;
	}


	public SourceFilesHandlingConfiguration getSourceFilesHandlingConfiguration() {
		return sourceFilesHandlingConfiguration;
	}


	public void setSourceFilesHandlingConfiguration(SourceFilesHandlingConfiguration sourceFilesHandlingConfiguration) {
		this.sourceFilesHandlingConfiguration = sourceFilesHandlingConfiguration;
	}
	
	
	/**
	 * The key string itself becomes the lock and is stored as both key and value, so a later
	 * caller with an equal key gets the first caller's instance and both synchronize on one
	 * object. With returnEmptyIfExists an existing entry gives null instead.
	 */
	public static Object createLocalLock(String key, boolean returnEmptyIfExists) {
		Object lock = new Object();
		synchronized (locksLogs) {
			lock = locksLogs.get(key);
			if (lock == null) {
				lock = key;
				locksLogs.put(lock, lock);
			} else {
				if (returnEmptyIfExists) {
					return null;
				}
			}
		}
		return lock;
	}
	
	
	/**
	 * Since the lock is the key string, any equal key removes the entry.
	 */
	public static void removeLocalLock(Object lock) {
		synchronized (locksLogs) {
			locksLogs.remove(lock);
		}
	}
}
