/*
 * Stores and loads serialized search data under a base directory, one file per request group and
 * key, and keeps computed search results in the shared CacheManager memory cache with an optional
 * local-file copy. Each load passes through up to three layers of coordination: a JVM-wide map of
 * per-key monitors in readWriteLocks, a per-key LockWrapper whose repository slot elects one
 * producer while other instances register as listeners and poll, and, in a cluster, lock files
 * beside the group directory. getCacheRep decides whether a cached result still fits a request by
 * comparing end time, start time and step against a freshness window chosen per execute mode, and
 * storeSearchComputationSer is its write counterpart. Marker files in the base directory record
 * completion, stop, last completion and search start time. The static maps are shared by every
 * instance in the JVM.
 */
package zalmerio.eye.search.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.cache.CacheManager;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.search.computation.SearchComputationSerialiaze;
import zalmerio.eye.site.SerializedDataRepository;
import zalmerio.eye.site.SerializedDataRequest;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.site.widgets.ZalmeRioWidgetsConfiguration;
import zalmerio.eye.site.widgets.data.handler.WidgetDataHandlerRequest;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.JSONUtil;
import zalmerio.eye.util.ZalmerioFileLock;

/**
 * Each instance can act as a producer for a key or, through dataReady, as a listener on the
 * instance currently producing the same key.
 */
public class SearchDataRepository implements SearchDataRepositoryListener {
	/**
	 * Base directory from which every request file, marker file and memory-cache key is derived,
	 * so setPath or updateFromPersistency moves all of them at once.
	 */
	protected File path;
	/**
	 * When not null, prepended to the request key in file names; with prefix "p_" and key "k" the
	 * file is named "p_k" in the group directory.
	 */
	protected String filesPrefix;
	/**
	 * Instance flags with accessors only; the locking in loadDataSynchronously is driven by the
	 * request's read-only flag, not by these.
	 */
	protected boolean writeOnly = false;
    protected boolean readOnly = false;
	/**
	 * Checked in loadDataSynchronously before each election pass and once after the loop; a load
	 * already inside loadData0 runs to its end.
	 */
	protected boolean cancel = false;
	/**
	 * Once true, addListener refuses new listeners; among the shown methods only setDataReady
	 * changes it.
	 */
	protected boolean dataReady = false;
	/**
	 * Set true by waitForData and cleared by dataReady; the polling loop in waitForData ends when
	 * it turns false.
	 */
	protected boolean waitForData = false;
	/**
	 * Instances waiting on this one as producer; informListeners walks them in insertion order
	 * while holding lock.
	 */
	protected List listeners = new LinkedList();
	/**
	 * Result handed over by the producer's event and returned by waitForData after it wakes.
	 */
	protected Serializable externalData;
	
	/**
	 * -1 means not yet read; getSearchStartTime then reads searchStartTime.txt once and keeps the
	 * value, falling back to 0.
	 */
	protected long searchStartTime = -1;
	
	/**
	 * Progress text for callers; every path through loadDataSynchronously ends with
	 * setFinish(true) in its finally block.
	 */
	protected JobStatus status = new JobStatus();
	protected SearchDataCacheComputationWrapper searchCacheWrapper = null;
	/**
	 * Built by the first getPerformanceQuery call and reused for every later request on this
	 * instance.
	 */
	protected String performanceQuery = null;
	
	/**
	 * JVM-wide map from key to lock object, created on demand under the map's own monitor:
	 * LockWrapper for data-file paths, SearchLockWrapper for "running_" keys.
	 */
	protected static final HashMap requestsLocks = new HashMap();
	protected static final HashMap runningHandlers = new HashMap();

	/**
	 * Guards listeners and dataReady in addListener and informListeners.
	 */
	protected Object lock = new Object();
	
	/**
	 * JVM-wide map from a data file's absolute path to the monitor used for it; an entry means a
	 * load or store in this process holds that key, which is what waitForDataFromCluster polls.
	 */
	protected static final HashMap readWriteLocks = new HashMap();
		
	/**
	 * Default 300000 ms (5 minutes); bounds the listener wait, the cluster poll and each lock-file
	 * acquisition loop.
	 */
	protected long DATA_REQUEST_TIMEOUT = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("searchDataRepository.dataRequestTimeout", 1000L * 60 * 5);
	/**
	 * Default 5; because the check is counter++ < MAX_COUNTER, the election loop makes at most 6
	 * passes (counter 0 to 5) before giving up on the producer slot.
	 */
	protected int MAX_COUNTER = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("searchDataRepository.maxDataGenerationAttempts", 5);
	/**
	 * Read only by isExecuteLockRepository.
	 */
	protected boolean DISTINCT_KEY_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.distinctCacheKey", true);
	protected boolean KEEP_RESULTS_IN_MEMORY_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory", true);
	/**
	 * Default 570000 ms (9 min 30 s); the freshness window getCacheRep starts from when no execute
	 * mode chooses another.
	 */
	protected long MEMORY_RESULTS_TIME_TO_BE_USED = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.timeToBeUsed", 9 * 60 * 1000L + 30000L);
	/**
	 * Default 500000 ms (8 min 20 s); any positive value makes getCacheRep delegate to
	 * getCacheRepOld, which also uses it as the memory-UI gadget window.
	 */
	protected long PREDEFINED_MEMORY_RESULTS_TIME_TO_BE_USED = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.predefinedTimeToBeUsed", 8L * 60 * 1000L + 20000L);
	/**
	 * Default 120000 ms; window for writable gadget requests, and the amount subtracted from a
	 * widget frequency in memory-UI mode.
	 */
	protected long MEMORY_GADGET_RESULTS_TIME_TO_BE_USED = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.gadgetTimeToBeUsed", 2L * 60 * 1000 + 0L);	
	/**
	 * Default 1200000 ms; window for reuse requests that carry no cache rep of their own.
	 */
	protected long MEMORY_GADGET_REUSE_RESULTS_TIME_TO_BE_USED = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.gadgetReuseTimeToBeUsed", 20L * 60 * 1000 + 0L);
	/**
	 * This flag and the file flags below decide whether cached results are also written to and
	 * read from the "cache" group files "output" or "obj" while the CacheManager is not connected.
	 */
	protected boolean MEMORY_GADGET_REUSE_IGNORE_LOCAL_CACHE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.gadgetIgnoreLocalCache", true);
	protected boolean MEMORY_GADGET_WRITE_LOCAL_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.writeLocalFile", false);
	protected boolean PRINT_PERFORMANCE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.printPerformance", false);
	/**
	 * When true, a cached result must start exactly at the request's start time, except for global
	 * read-only requests.
	 */
	protected boolean CHECK_FOR_UNFIT_TIME_RANGE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.checkForTimeRangeUnfit", true);
	protected boolean MEMORY_GADGET_WRITE_FUNCTION_LOCAL_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.writeLocalFile.function", true);
	protected boolean MEMORY_GADGET_WRITE_OUTPUT_LOCAL_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.writeLocalFile.output", true);
	protected boolean MEMORY_GADGET_READ_OUTPUT_LOCAL_FILE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.readLocalFile.output", true);
	
	
	/**
	 * These names are appended after a "." to the group directory's absolute path, so lock files
	 * sit beside that directory; a group directory /d/g gets /d/g.read.lck.
	 */
	public static final String READ_LOCK_FILE_NAME = "read.lck";
    public static final String READ_WRITE_LOCK_FILE_NAME = "readWrite.lck";
    public static final String IN_PROCESS_FILE_NAME = "running";
	

	protected static final Logger log = Logger.getLogger(SearchDataRepository.class);
	
	/**
	 * Only the base directory is set; every other field keeps its default.
	 */
	public SearchDataRepository(File path) {
		this.path = path;
	}

	/**
	 * The path is taken from the persistency; no other state is restored.
	 */
	public SearchDataRepository(SearchDataRepositoryPersistency persistency) {
		this.updateFromPersistency(persistency);
	}
	
	/**
	 * Returns the loaded data, or null when attempts fail, are cancelled or time out; a wrapper
	 * still marked useCachedResult after the third attempt also yields null, since it carries no
	 * data.
	 */
	public Serializable loadData(SearchDataRepositoryRequest request) {
		DataWrapper dataWrapper = null;
		// At most three attempts. A retry happens only when the previous attempt reported that
		// another process refreshed the cached result or released the key, so the next attempt can
		// read the file instead of waiting again.
		for (int i = 0; i < 3; i++) {
			dataWrapper = loadDataSynchronously(request);
			if (dataWrapper == null || (!dataWrapper.useCachedResult))
				break;
		}
		return dataWrapper != null ? dataWrapper.data : null;
	}
	
	/**
	 * Runs one load under both an in-process guard and, in a cluster, file locks beside the data
	 * directory. Returns null on cancel, on a lock failure or on a wait error. The returned
	 * wrapper has useCachedResult set when another process wrote a newer cached result, or the load
	 * or store it waited for released the key, while this call waited; it then holds no data.
	 */
	public DataWrapper loadDataSynchronously(SearchDataRepositoryRequest request) {
		// The data file's absolute path is the key for readWriteLocks, requestsLocks and the
		// timestamp checks.
		File requestDataPath = getRequestDataPath(request);
		File requestDataParent = requestDataPath.getParentFile();
		// Baseline taken before any waiting so waitForDataFromCluster can tell whether another
		// writer replaced the file meanwhile; -1 when the file is absent, so any new file counts
		// as newer.
		long lastCachedResultTimestamp = requestDataPath.exists() ? requestDataPath.lastModified() : -1;
		// Both lock files depend only on the group directory, so every key in one group contends
		// for the same two files.
		String readLockFile = requestDataParent.getAbsolutePath() + "." + READ_LOCK_FILE_NAME;
		String readWriteLockFile = requestDataParent.getAbsolutePath() + "." + READ_WRITE_LOCK_FILE_NAME;
		ZalmerioFileLock zalmerioFileReadLock = null;
		ZalmerioFileLock zalmerioFileReadWriteLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		String key = requestDataPath.getAbsolutePath();
		Serializable result = null;
		// Shared by every instance loading the same key in this JVM; its repository field is the
		// producer slot.
		LockWrapper requestLock = getLockWrapper(key);
		Object readWriteLock = null;
		// True only when this instance won the producer slot; the finally block clears the slot
		// only in that case.
		boolean runningWithLock = false;
		
		boolean fileReadLockCreated = false;
		boolean fileReadWriteLockCreated = false;
		
		try {
			boolean waitForWriter = false;		
			// The first caller for a key registers the key string itself as the monitor. A later
			// non-read-only caller that finds an entry already there does not compute; it polls
			// the file for a newer timestamp or the key's release instead. Read-only callers go on
			// and take the same monitor below.
			synchronized (readWriteLocks) {
				readWriteLock = readWriteLocks.get(key);
				if (readWriteLock == null) {
					readWriteLock = key;
					readWriteLocks.put(readWriteLock, readWriteLock);
				} else {
                    if(!request.isReadOnly()) {
                        waitForWriter = true;
                    }
				}
			}
			// Returns whatever the cluster wait yields, a reload marker or null on timeout; if
			// that wait throws, the error is logged and the code falls through to the election
			// loop.
			if (waitForWriter) {
				try {
					status.setCurrentStatus("Waiting for data for request " + key + " that is currently being generated by another process");
					try {
						return waitForDataFromCluster(request, lastCachedResultTimestamp);
					} catch (Exception e) {
						log.error("Failed to wait for result from cluster using key " + key, e);	
					}					
				} catch (Exception e) {
					log.error("Failed to create lock file " + readLockFile + " for search data request " + key, e);
					status.setCurrentStatus("Failed to create lock file for search data request " + key);
					return null;
				}
			}
			// Producer election: take the free slot, or register with the current producer and
			// wait for its result, retrying up to MAX_COUNTER times.
			int counter = 0;
			for(;;) {
				if (!isCancel()) {
					boolean wait = false;
					synchronized (requestLock) {
						// The first instance to find the slot empty becomes producer and leaves
						// the loop without waiting.
						if (requestLock.repository == null) {
							requestLock.repository = this;
							runningWithLock = true;
							break;
						}
						// addListener returns false when the producer has already reported ready;
						// no wait happens and the next pass retries the slot.
						wait = requestLock.repository.addListener(this);
					}
					if (wait) {
						try {
							// Blocks up to DATA_REQUEST_TIMEOUT, polling every 500 ms, and yields
							// the producer's data, or null on timeout or when the producer
							// finished with null.
							result = waitForData();
						} catch(Exception e) {
							log.error("Failed to create data for key " + key, e);
							return null;
						}
						// A null result does not end the call; the loop goes around and tries to
						// take the slot, since the producer clears it before notifying.
						if (result != null) {
							return new DataWrapper(result);
						}
					}
					if (counter++ < MAX_COUNTER)
						continue;
				}
				break;
			}
			// When the passes run out without winning the slot, the code still goes on to load the
			// file below, only without the read lock file.
			if (isCancel())
				return null;
			// Only the slot holder, in a cluster and for a writable request, competes for the read
			// lock file; read-only requests skip straight to the read/write lock.
			if (isCluster && runningWithLock && !request.isReadOnly()) {
				try {
					zalmerioFileReadLock = new ZalmerioFileLock(readLockFile);
					fileReadLockCreated = zalmerioFileReadLock.createFileLock();
					// Failure to create the file means another node is producing; this call
					// releases its handle and waits for the file to change or the key to be freed.
					if (!fileReadLockCreated) {
						zalmerioFileReadLock.releaseFileLock();
						status.setCurrentStatus("Waiting for data for request " + key + " that is currently being generated by another process");
						try {
							DataWrapper dataWrapper = waitForDataFromCluster(request, lastCachedResultTimestamp);
							// A wrapper from waitForDataFromCluster carries no data, so result
							// stays null and the code continues to read the refreshed file itself.
							if (dataWrapper != null)
								result = dataWrapper.data;
						} catch (Exception e) {
							log.error("Failed to wait for result from cluster using key " + key, e);	
						}
						if (result != null)
							return new DataWrapper(result);
					}
				} catch (Exception e) {
					log.error("Failed to create lock file " + readLockFile + " for search data request " + key, e);
					status.setCurrentStatus("Failed to create lock file for search data request " + key);
					return null;
				}
			}	
			// Start of the read/write lock-file wait, measured against DATA_REQUEST_TIMEOUT.
			long startTime = System.currentTimeMillis();	
			// The key string from readWriteLocks is the monitor, so loads and stores of one key in
			// this JVM run one at a time from here on.
			synchronized(readWriteLock) {
				if (isCluster) {
					try {
						boolean firstTime = true;
						// The first attempt happens at once, later ones every 500 ms; with the
						// 300000 ms default that is about 600 attempts before giving up.
						while (System.currentTimeMillis() - startTime <= DATA_REQUEST_TIMEOUT) {
							try {
								if (!firstTime)
									Thread.sleep(500);
								firstTime = false;
								zalmerioFileReadWriteLock = new ZalmerioFileLock(readWriteLockFile);
								fileReadWriteLockCreated = zalmerioFileReadWriteLock.createFileLock();
								if (!fileReadWriteLockCreated) {
									status.setCurrentStatus("Waiting for access for request from " + key + " that is currently being access by another process");
									continue;
								} 									
								break;						
							} catch (InterruptedException e) {		
							}
						}
					} catch (Exception e) {
						log.error("Failed to created read/write lock file " + readWriteLockFile + " for search data request " + key, e);	
						status.setCurrentStatus("Failed to created read/write lock file for search data request " + key);
					} finally {
						// Runs on timeout and on any exception from the loop; the return inside
						// finally also discards that exception and makes the call return null.
						if (!fileReadWriteLockCreated) {
							status.setCurrentStatus("Failed to store cached search data to " + key + ". Location is locked by another process");
							log.error("Timeout exceeded while waiting to access data from " + key + ". Location is locked by another process", new Throwable());
							return null;
						}
					}
				}
				// Runs under the key monitor and, in a cluster, under the read/write lock file.
				result = loadData0(request);
			}
		} finally {
			// Cleanup order matters. The key entry and the producer slot are cleared first, then
			// waiting listeners are woken with the result. A null result wakes them too, so they
			// retry at once. File locks are released last.
			synchronized (readWriteLocks) {
				// Removing the entry marks the key free, which ends the polling of any
				// waitForDataFromCluster call for this key in this JVM.
				readWriteLocks.remove(readWriteLock);
			}
			
			// The slot is cleared only if this instance still owns it, so a later producer's slot
			// is never released by mistake.
			if (runningWithLock) {
				synchronized (requestLock) {
					if (requestLock.repository == this)
						requestLock.repository = null;
				}
			}
			
			// Runs on every exit, so listeners are woken even after a failure or timeout, with
			// null in that case.
			this.informListeners(result);
			try {
				// The read lock file is released and deleted only when this call created it;
				// deletion errors are logged and do not change the result.
				if (zalmerioFileReadLock != null && fileReadLockCreated) {
					zalmerioFileReadLock.releaseFileLock();
					File f = new File(readLockFile);
					try {
						FileUtil.deleteFile(f);
					} catch (IOException e) {
						log.error("Failed to delete lock file " + f + " for cached search data " + key);
						status.setCurrentStatus("Failed to delete lock file for cached search data " + key);
					}
				}				
			} catch (Exception e) {
				log.error("Error occurred during fetch of cached search data " + key, e);
			}
			try {
				// Same release-and-delete step for the read/write lock file.
				if (zalmerioFileReadWriteLock != null && fileReadWriteLockCreated) {
					zalmerioFileReadWriteLock.releaseFileLock();
					File f = new File(readWriteLockFile);
					try {
						FileUtil.deleteFile(f);
					} catch (IOException e) {
						log.error("Failed to delete lock file " + f + " for cached search data " + key);
						status.setCurrentStatus("Failed to delete lock file for cached search data " + key);
					}
				}				
			} catch (Exception e) {
				log.error("Error occurred during fetch of cached search data " + key, e);
			}
            status.setFinish(true);
		}
		// Reached only after loadData0 ran; the wrapper holds its result, which may be null.
		return new DataWrapper(result);
	}	
	
	/**
	 * Reads through SerializedDataRepository without taking any lock itself; callers such as
	 * loadDataSynchronously provide the coordination.
	 */
	public Serializable loadData0(SearchDataRepositoryRequest request) {
		SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
		SerializedDataRequest serDataRequest = new SerializedDataRequest();
		File groupPath = path;
		String group = request.getGroup();
		if (group != null && group.length() > 0)
			groupPath = new File(path, group);
		serDataRequest.setDataParentPath(groupPath.getAbsolutePath());
		// Parent directory and name are built the same way as in getRequestDataPath.
		serDataRequest.setDataName(getFilesPrefix() == null ? request.getKey() : getFilesPrefix() + request.getKey());
		return serRepository.load(serDataRequest);
	}
	
	/**
	 * A null or empty group means the base directory itself; base /d, group "g", prefix "p_" and
	 * key "k" give /d/g/p_k.
	 */
	protected File getRequestDataPath(SearchDataRepositoryRequest request) {
		File groupPath = path;
		String group = request.getGroup();
		if (group != null && group.length() > 0)
			groupPath = new File(path, group);
		String name = request.getKey();
		return new File(groupPath, getFilesPrefix() == null ? name : getFilesPrefix() + name);
	}	
	
	/**
	 * Returns one shared LockWrapper per key, created on first use under the requestsLocks
	 * monitor.
	 */
	protected static LockWrapper getLockWrapper(String requestKey) {
		synchronized (requestsLocks) {
			LockWrapper wrapper = (LockWrapper) requestsLocks.get(requestKey);
			if (wrapper == null) {
				wrapper = new LockWrapper(requestKey);
				requestsLocks.put(requestKey, wrapper);
			}
			return wrapper;
		}
	}

    /**
     * One wrapper per repository directory per JVM, keyed "running_" plus the path, stored in the
     * same map as the load keys.
     */
    public SearchLockWrapper getRunningLockWrapper() {
		synchronized (requestsLocks) {
            String requestKey = "running_"+getPath();
			SearchLockWrapper wrapper = (SearchLockWrapper) requestsLocks.get(requestKey);
			if (wrapper == null) {
					wrapper = new SearchLockWrapper(requestKey);
					requestsLocks.put(requestKey, wrapper);
			}
			return wrapper;
		}
	}    
	
	/**
	 * Returns true only when the serialized store reported success; false on lock timeout or any
	 * exception. It takes no producer slot and informs no listeners.
	 */
	public boolean storeData(SearchDataRepositoryRequest request) {		
		File requestDataPath = getRequestDataPath(request);		
		File requestDataParent = requestDataPath.getParentFile();
		String lockFile = requestDataParent.getAbsolutePath() + "." + READ_WRITE_LOCK_FILE_NAME;
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();		
		boolean fileLockCreated = false;		
		String key = requestDataPath.getAbsolutePath();
		long startTime = System.currentTimeMillis();
		boolean result = false;
		Object readWriteLock = null;
		// Registering the key makes concurrent loads in this JVM see it as in use until the
		// finally block removes it.
		synchronized (readWriteLocks) {
			readWriteLock = readWriteLocks.get(key);
			if (readWriteLock == null) {
				readWriteLock = key;
				readWriteLocks.put(readWriteLock, readWriteLock);
			}
		}		
		try {
			synchronized(readWriteLock) {
				if (isCluster) {
					try {
						// Unlike the load path, each failed attempt releases its handle and sleeps
						// 500 ms while time remains, with no immediate first retry.
						while (System.currentTimeMillis() - startTime <= DATA_REQUEST_TIMEOUT) {
							try {								
								zalmerioFileLock = new ZalmerioFileLock(lockFile);
								fileLockCreated = zalmerioFileLock.createFileLock();
								if (!fileLockCreated) {
									zalmerioFileLock.releaseFileLock();
									status.setCurrentStatus("Waiting for access for request from " + key + " that is currently being access by another process");
									if (System.currentTimeMillis() - startTime <= DATA_REQUEST_TIMEOUT)
										Thread.sleep(500);
									continue;
								} 
								break;						
							} catch (InterruptedException e) {		
							}
						}
					} catch (Exception e) {
						log.error("Failed to created lock file " + lockFile + " for search data request " + key, e);	
						status.setCurrentStatus("Failed to created lock file for search data request " + key);
					} finally {
						// On timeout or error, the return inside finally ends the call with false
						// and discards any exception.
						if (!fileLockCreated) {
							status.setCurrentStatus("Failed to store cached search data to " + key + ". Location is locked by another process");
							log.error("Failed to store cached search data to " + key + ". Location is locked by another process", new Throwable());
							return result;
						}
					}
				}
				SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
				SerializedDataRequest serDataRequest = new SerializedDataRequest();
				// Same directory as the parent of getRequestDataPath, so the stored file is the
				// one loads look for.
				String groupPath = getRepositoryPath(request);
				serDataRequest.setDataParentPath(groupPath);
				serDataRequest.setDataName(getFilesPrefix() == null ? request.getKey() : getFilesPrefix() + request.getKey());
				serDataRequest.setData(request.getData());
				result = serRepository.store(serDataRequest);				
			}
		} catch (Exception e) {
			log.error("Failed to store data to " + requestDataPath, e);	
			return result;
		} finally {
			// The key entry is removed on every exit, including early returns, so waiting loads
			// stop polling.
			synchronized (readWriteLocks) {
				readWriteLocks.remove(readWriteLock);
			}
			try {
				if (zalmerioFileLock != null && fileLockCreated) {
					zalmerioFileLock.releaseFileLock();
					File f = new File(lockFile);
					try {
						FileUtil.deleteFile(f);
					} catch (IOException e) {
						log.error("Failed to delete lock file " + f + " for cached search data " + key);
						status.setCurrentStatus("Failed to delete lock file for cached search data " + key);
					}
				}				
			} catch (Exception e) {
				log.error("Error occurred while storing cached search data " + key, e);
			}
		}
		return result;
	}	
	
	/**
	 * repository is the current producer for the key, or null when no load in this JVM holds it;
	 * callers read and write it while synchronized on the wrapper.
	 */
	static class LockWrapper {
		String key;
		SearchDataRepository repository = null;
		
		public LockWrapper(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Polls the flag every 500 ms, so a ready signal is noticed up to half a second late; returns
	 * null on timeout.
	 */
	public Serializable waitForData() throws Exception {
		setWaitForData(true);
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime <= DATA_REQUEST_TIMEOUT && isWaitForData()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ignored) {
			}
		}			
		// A cleared flag means dataReady ran, so the handed-over data is returned even when it is
		// null.
		if (!isWaitForData())
			return getExternalData();
		return null;				
	}
	
	/**
	 * Null events are ignored, so a waiter keeps polling. An event with null data wakes the waiter,
	 * which then gets null.
	 */
	@Override
	public void dataReady(SearchDataRepositoryDataReadyEvent event) {
		if (event != null) {
			setExternalData(event.getData());
			setWaitForData(false);
		}
	}	
	
	/**
	 * -1 when the data file does not exist.
	 */
	public long getLastUpdateTime(SearchDataRepositoryRequest request) {
		File requestDataPath = getRequestDataPath(request);
		return requestDataPath.exists() ? requestDataPath.lastModified() : -1L;
	}

    /**
     * Treats the request path as a directory and returns the largest size among its plain files
     * modified within the last lastTime ms; lastTime -2 yields -1 at once and any other negative
     * value considers every file.
     */
    public long getMaxFileSize(SearchDataRepositoryRequest request, long lastTime) {
        if(lastTime == -2) {
            return -1L;
        }
        File requestDataPath = getRequestDataPath(request);
        if(requestDataPath.exists() && requestDataPath.isDirectory()) {
            File[] files = requestDataPath.listFiles();
            if(files != null) {
                // A start of 0 lets every file pass; with lastTime 60000 only files changed in the
                // last minute count.
                long startTime = 0L;
                if(lastTime >= 0L) {
                    startTime = System.currentTimeMillis() - lastTime;
                }
                long max = -1L;
                for(File file : files) {
                    if(file.isFile()) {
                        if(file.lastModified() >= startTime) {
                            long len = file.length();
                            if(max == -1L || len > max) {
                                max = len;
                            }
                        }
                    }
                }
                // Still -1 when no plain file passed the time check.
                return max;
            }
        }
        // -1 when the path is missing, is not a directory or cannot be listed.
        return -1L;
    }
	
	/**
	 * Reports only that the data file became newer than the baseline, or that no load or store of
	 * this process holds the key any more, within the timeout, polling every 500 ms. It never reads
	 * the file; the caller reloads. Returns null on timeout.
	 */
	public DataWrapper waitForDataFromCluster(SearchDataRepositoryRequest request, long lastCachedResultTimestamp) throws Exception {
		long startTime = System.currentTimeMillis();
		boolean cachedResultUpdated = false;
		File requestDataPath = getRequestDataPath(request);
		while (System.currentTimeMillis() - startTime <= DATA_REQUEST_TIMEOUT) {
			try {
				Thread.sleep(500);
				long currentResultLastModified = requestDataPath.exists() ? requestDataPath.lastModified() : -1;
				boolean keyInUse;
				synchronized (readWriteLocks) {
					// Only loads and stores in this JVM are visible here; another node's activity
					// shows up only as a newer file timestamp.
					keyInUse = readWriteLocks.containsKey(requestDataPath.getAbsolutePath());
				}
				// Polling goes on only while the file is not newer and the key is still held; with
				// baseline -1, the file appearing ends the wait.
				if (currentResultLastModified <= lastCachedResultTimestamp && keyInUse)
					continue;
				cachedResultUpdated = true;
				break;
			} catch (InterruptedException e) {
			}
		}
		if (cachedResultUpdated) {
			DataWrapper result = new DataWrapper();
			result.useCachedResult = true;
			return result;
		}
		return null;
	}	
	
	/**
	 * data null with useCachedResult set means the caller should reload from the file; data null
	 * without it means nothing was loaded.
	 */
	static class DataWrapper implements Serializable {
		private static final long serialVersionUID = -3622187289542490323L;
		Serializable data;
		boolean useCachedResult = false;
		
		public DataWrapper(){};
		
		public DataWrapper(Serializable data) {
			this.data = data;
		}
	}	
	
	/**
	 * Returns false when this producer already reported ready, telling the caller not to wait.
	 */
	public boolean addListener(SearchDataRepositoryListener listener) {
		synchronized (lock) {
			if (dataReady)
				return false;
			listeners.add(listener);
			return true;
		}
	}
	
	/**
	 * One shared event goes to each listener while lock is held, so addListener calls on this
	 * instance block until all are notified.
	 */
	public void informListeners(Serializable data) {
		synchronized (lock) {
			if (listeners != null && listeners.size() > 0) {
				SearchDataRepositoryDataReadyEvent event = new SearchDataRepositoryDataReadyEvent(data);
				SearchDataRepositoryListener listener = null;
				for (int i = 0; i < listeners.size(); i++) {
					listener = (SearchDataRepositoryListener) listeners.get(i);
					listener.dataReady(event);
				}
			}
		}
	}	
	
	public boolean isWriteOnly() {
		return writeOnly;
	}

	public void setWriteOnly(boolean writeOnly) {
		this.writeOnly = writeOnly;
	}


	/**
	 * Absolute path of the group directory, or of the base directory when the group is null or
	 * empty.
	 */
	public String getRepositoryPath(SearchDataRepositoryRequest request) {
		File groupPath = path;
		String group = request.getGroup();
		if (group != null && group.length() > 0)
			groupPath = new File(path, group);
		return groupPath.getAbsolutePath();
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isDataReady() {
		return dataReady;
	}

	public void setDataReady(boolean dataReady) {
		this.dataReady = dataReady;
	}

	public boolean isWaitForData() {
		return waitForData;
	}

	public void setWaitForData(boolean waitForData) {
		this.waitForData = waitForData;
	}

	public List getListeners() {
		return listeners;
	}

	public void setListeners(List listeners) {
		this.listeners = listeners;
	}

	public Serializable getExternalData() {
		return externalData;
	}

	public void setExternalData(Serializable externalData) {
		this.externalData = externalData;
	}

	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}
	
	/**
	 * Reads the first line of searchStartTime.txt once; a missing, empty or unparsable file yields
	 * 0, which is kept, so later changes to the file are not seen.
	 */
	public long getSearchStartTime() {
		if (searchStartTime == -1) {
			searchStartTime = 0;
			File f = new File(getPath(), "searchStartTime.txt");
			if (f.exists()) {
				InputStreamReader in = null;
				try {
					in = new InputStreamReader(new FileInputStream(f));
					BufferedReader reader = new BufferedReader(in);
					String line = reader.readLine();
					line = line == null ? null : line.trim();
					if (line != null && line.length() > 0)
						searchStartTime = Long.parseLong(line);
				} catch (Exception e) {
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}
		}
		return searchStartTime;
	}
	
	/**
	 * The value is kept in memory even when writing the file fails, since write errors are
	 * ignored.
	 */
	public void setSearchStartTime(long searchStartTime) {
		this.searchStartTime = searchStartTime;
		File f = new File(getPath(), "searchStartTime.txt");
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(f);
			writer.println(String.valueOf(searchStartTime));
		} catch (Exception e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Creates the "completed" marker if absent; creation errors are ignored and isCompleted only
	 * tests for the file.
	 */
	public void updateCompleted() {
		File f = new File(getPath(), "completed");
		try {
		if (!f.exists())				
				f.createNewFile();
		} catch (IOException e) {
		}
	}
	
	public boolean isCompleted() {
		File f = new File(getPath(), "completed");
		return f.exists();
	}

	/**
	 * Marks the stored data as coming from a run stopped at its time limit, with a marker file as
	 * updateCompleted does; clearStopped removes the mark after a run that ended within the limit.
	 */
	public void updateStopped() {
		File f = new File(getPath(), "stopped");
		try {
			if (!f.exists())
				f.createNewFile();
		} catch (IOException e) {
		}
	}

	/**
	 * The result of delete is not checked.
	 */
	public void clearStopped() {
		File f = new File(getPath(), "stopped");
		if (f.exists())
			f.delete();
	}
	
	/**
	 * The marker's modification time is the recorded time: a new file gets it at creation, an
	 * existing one is touched.
	 */
	public void updateLastCompletedTime() {
		File f = new File(getPath(), "last_completed");
		try {
		if (!f.exists())				
				f.createNewFile();
			else
				f.setLastModified(System.currentTimeMillis());
		} catch (IOException e) {
		}
	}
	
	/**
	 * -1 when no completion was ever recorded.
	 */
	public long getLastCompletedTime() {
		File f = new File(getPath(), "last_completed");
		if (f.exists())				
			return f.lastModified();
		return -1;
	}
	
	/**
	 * Key for the memory cache; for a global read-only request with step 7200000 under /d it is
	 * "repository_/d_3600000", since getSearchComputationSerStep rounds the step.
	 */
	protected String getSearchComputationSerWrapperKey(SearchDataRequest request) {
		String memoryKey = "repository_" + getPath().getAbsolutePath();		
		if (request != null && request.isGlobalCacheReadOnly() && request.getStep() > 0) {
			long step = getSearchComputationSerStep(request);
			memoryKey += "_" + step;
		}
		return memoryKey;
	}	

    public void writeShredderReadingInfo(Object shredderInfo) {
        if(shredderInfo == null) {
            return;
        }
        File f = new File(getPath(), "shredderReadingInfo.json");
        try {
            JSONUtil.writeObjectToJsonFile(shredderInfo, f.getAbsolutePath());
        } catch (Exception e) {
        }
    }

    public Object readShredderReadingInfo(Class type) {
        File f = new File(getPath(), "shredderReadingInfo.json");
        try {
            if(!f.exists()) {
                return null;
            }
           return JSONUtil.parseJSONWithMapper(type, f.getAbsolutePath());
        }
        catch (Exception e) {
        }
        return null;
    }    
	
	/**
	 * For read-only global requests the step rounds down to one day, one hour or five minutes;
	 * 5400000 becomes 3600000, 600000 becomes 300000 and 180000 stays.
	 */
	protected long getSearchComputationSerStep(SearchDataRequest request) {
		long step = request.getStep();
		if (request.isReadOnly() && request.isGlobalCache() && (request.getStep() > 0)) {
			if (step >= 24 * 3600L * 1000)
				step = 24 * 3600L * 1000;
			else if (step >= 3600L * 1000)
				step = 3600L * 1000;
			else if (step >= 5 * 60L * 1000)
				step = 5 * 60L * 1000;
		}
		
		// Live requests cap the step at the configured live value, default 10000 ms, so a step of
		// 60000 becomes 10000.
		if (request.getLiveStartTime() > 0) {
			long liveStep = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.liveTimeToBeUsed", 10 * 1000L);
			if (step > liveStep)
				step = liveStep;
		}		
		return step;
	}
	
	public SearchDataCacheComputationWrapper getSearchComputationSerWrapper(SearchDataRequest request) {
		return getSearchComputationSerWrapper(request, -1L);
	}
	
	/**
	 * A span of -1 means a plain CacheManager lookup; otherwise span is passed to CacheManager.get
	 * as the time window.
	 */
	public SearchDataCacheComputationWrapper getSearchComputationSerWrapper(SearchDataRequest request, long span) {
		String memoryKey = getSearchComputationSerWrapperKey(request);
		return span == -1 ? (SearchDataCacheComputationWrapper) CacheManager.getInstance().get(memoryKey) : 
			(SearchDataCacheComputationWrapper) CacheManager.getInstance().get(memoryKey, span);
	}
	
	/**
	 * Null when getCacheRep finds no fitting cached result.
	 */
	public SearchComputationSerialiaze getSearchComputationSer(SearchDataRequest request) {
		SearchDataCacheRep cacheRep = getCacheRep(request);
		if (cacheRep != null)
			return cacheRep.getComputationSer();
		return null;
	}
	
	public IndexSearchResults getSearchIndexResults(SearchDataRequest request) {
		SearchDataCacheRep cacheRep = getCacheRep(request);
		if (cacheRep != null)
			return cacheRep.getIndexResults();
		return null;
	}	
	
	/**
	 * Returns a cached result usable for the request, or null. A cache rep already on the request
	 * with index results wins at once; otherwise a freshness window is chosen, the memory wrapper
	 * fetched, possibly replaced by a local-file load, and accepted only if step matches, the
	 * start matches when checked, and the request end lies less than the window after the cached
	 * end.
	 */
	public SearchDataCacheRep getCacheRep(SearchDataRequest request) {
		SearchDataCacheComputationWrapper wrapper = null;
		try {
			if (request.getCacheRep() != null && request.getCacheRep().getIndexResults() != null)
				return request.getCacheRep();
			if (!isKeepResultsInMemory())
				return null;
			// With the default setting this branch is always taken, so the rules below apply only
			// when the predefined window is set to zero or less.
			if (PREDEFINED_MEMORY_RESULTS_TIME_TO_BE_USED > 0)
				return getCacheRepOld(request);
				
			long timeDiff = MEMORY_RESULTS_TIME_TO_BE_USED;
			boolean fitTimeRange = true;
			boolean checkForUnfit = CHECK_FOR_UNFIT_TIME_RANGE;
			boolean checkStep = false;
			boolean checkForLocal = false;
            boolean isDrillDown = request.isGadgetDrillDownReadOnly();
            
            ZalmeRioWidgetsConfiguration widgetsConf = null;
			WidgetDataHandlerRequest widgetRequest = null;
			
			// Memory-UI gadgets, requester type 2 in mode 2, and drill-downs skip the start-time
			// check and may read the local file when the cache manager is not connected.
			if (request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_GADGETS_MEMORY_UI || (request.getRequesterType() == 2
                        && request.getExecuteMode() == 2) || isDrillDown) {
				// Builds and caches the performance string from this request now.
				getPerformanceQuery(request);
				checkForUnfit = false;
				checkForLocal = MEMORY_GADGET_REUSE_IGNORE_LOCAL_CACHE && MEMORY_GADGET_WRITE_LOCAL_FILE && !CacheManager.getInstance().isConnected();
				// With the processor-only setting, a request that may switch to remote and runs on
				// a node that is neither master nor processor does not read the local file.
				if (checkForLocal && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.useLocal.processorOnly", false) && request.isChangeToRemoteIfNoCache() && !Configuration.getInstance().isAllowedMasterOrProcessor())
					checkForLocal = false;
	        	if (request.getStartTime() > 0 && request.getEndTime() > 0) {
	        		widgetsConf = ZalmeRioWidgetsConfiguration.getInstance();        		
	            	widgetRequest = new WidgetDataHandlerRequest();            	
	    	    	String fixedInterval = request.getFixedInterval();
	    	    	if (fixedInterval != null && fixedInterval.length() > 0) {
	    	    		int index = fixedInterval.indexOf("#");
	    	    		if (index > 0)
	    	    			fixedInterval = fixedInterval.substring(index + 1);
	    	    		widgetRequest.addParam("xplg_timeRange", request.getFixedInterval());
	    	    	}
	            	// The widget's execution frequency becomes the window; frequency 600000 in
	            	// memory-UI mode with the 120000 default gives 480000.
	            	long expirationPeriod = widgetsConf.getExecutionFrequencyFromConfiguration(widgetRequest, true);
					if (expirationPeriod > 0) {
						timeDiff = expirationPeriod;
						if (request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_GADGETS_MEMORY_UI && timeDiff > MEMORY_GADGET_RESULTS_TIME_TO_BE_USED)
							timeDiff -= MEMORY_GADGET_RESULTS_TIME_TO_BE_USED;
						checkStep = false;
	    	    	}
	        	}
			} else if (request.getRequesterType() == 2 && request.getExecuteMode() != 2 && !request.isReadOnly()
					&& getPath().getAbsolutePath().indexOf("usrgdt") == -1) {
				if (request.isReuse() && request.getCacheRep() == null)
					timeDiff = MEMORY_GADGET_REUSE_RESULTS_TIME_TO_BE_USED;
				else
					timeDiff = MEMORY_GADGET_RESULTS_TIME_TO_BE_USED;
				checkForUnfit = true;
			} else if (request.isGlobalCache() && request.isReadOnly()) {
				timeDiff = 60L * 60L * 1000L;
			}

			// The window is also the span of the memory lookup.
			wrapper = getSearchComputationSerWrapper(request, timeDiff);			
			if (widgetsConf != null && widgetRequest != null && request.getRequesterType() == 2
					&& (request.getExecuteMode() == 2 || request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_GADGETS_MEMORY_UI || isDrillDown)) {
				// When this setting is on, the window may grow to the configured period, or to the
				// widget's query expiration period when that is not positive, never shrink; it
				// affects only the end-time check below, since the lookup already ran.
				boolean useExpiration = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.userGadgetUseLocalCacheExpiration", false);
				if (useExpiration) {
					useExpiration = request.isForceUseGlobalCacheOnly() || !Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.userGadgetUseLocalCacheExpiration.useGlobalOnly", false);
					request.isForceUseGlobalCacheOnly();
					long expiration = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.userGadgetUseLocalCacheExpiration.period", -1L);
					long eTime = expiration > 0 ? expiration : widgetsConf.getQueryExpirationPeriod(widgetRequest, true);
					if (eTime > timeDiff)
						timeDiff = eTime;
				}
			}
			// A memory wrapper stored before the local file's last change is dropped so the newer
			// file is loaded below.
			if (wrapper != null && checkForLocal && request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_GADGETS_MEMORY_UI && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.memoryGadgetUseLocalCacheExpiration.checkForChange", true)) {
				SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
				SerializedDataRequest serDataRequest = new SerializedDataRequest();
				String fileName = MEMORY_GADGET_READ_OUTPUT_LOCAL_FILE ? "output" : "obj";
				SearchDataRepositoryRequest dataRequest = new SearchDataRepositoryRequest("cache", fileName);
				String groupPath = getRepositoryPath(dataRequest);
				serDataRequest.setDataParentPath(groupPath);
				serDataRequest.setDataName(fileName);
				File file = serRepository.getFileName(serDataRequest);
				if (file != null && file.exists()) {
					long storeTime = wrapper.getStoreTime();
					if (storeTime > 0) {
						long mod = file.lastModified();
						if (mod > 0 && mod > storeTime) {
							wrapper = null;
						}
					}
				}
			}			
			// Without a usable memory wrapper, the local "output" file is read, or "obj" when only
			// that one exists and both file flags allow it.
			if (wrapper == null && checkForLocal ) {
				try {
					SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
					SerializedDataRequest serDataRequest = new SerializedDataRequest();
					String fileName = MEMORY_GADGET_READ_OUTPUT_LOCAL_FILE ? "output" : "obj";
					SearchDataRepositoryRequest dataRequest = new SearchDataRepositoryRequest("cache", fileName);
					String groupPath = getRepositoryPath(dataRequest);
					serDataRequest.setDataParentPath(groupPath);
					serDataRequest.setDataName(fileName);
					
					File file = serRepository.getFileName(serDataRequest);
					boolean fileExists = file != null && file.exists();
					if (!fileExists && MEMORY_GADGET_READ_OUTPUT_LOCAL_FILE && MEMORY_GADGET_WRITE_FUNCTION_LOCAL_FILE) {
						serDataRequest.setDataName("obj");
						File f = serRepository.getFileName(serDataRequest);
						fileExists = f != null && f.exists();
						if (fileExists) {
							dataRequest.setKey("obj");
						} else {
							serDataRequest.setDataName("output");
						}
					}					
					if (!isDrillDown && fileExists) {						
						// Locking this instance and repeating the lookup lets concurrent callers
						// on it load the file once and share the cached wrapper.
						synchronized(this) {
							wrapper = getSearchComputationSerWrapper(request, timeDiff);
							if (wrapper == null) {
								long startTime = System.currentTimeMillis();
								SearchDataCacheRep ser = (SearchDataCacheRep) serRepository.load(serDataRequest);
								long endTime = System.currentTimeMillis();
								if (ser != null) {
									if (wrapper == null)
										wrapper = new SearchDataCacheComputationWrapper();
									wrapper.setCacheRep(ser);
									wrapper.updateStoreTime();
									if (!isDrillDown) {
                                        if(request.isGlobalCacheReadOnly()) {
											// Global read-only results go to long-term storage,
											// others to short-term, under the same key that
											// lookups use.
											CacheManager.getInstance().addLongTerm(getSearchComputationSerWrapperKey(request), wrapper, true, false);
                                        } else {
											CacheManager.getInstance().addShortTerm(getSearchComputationSerWrapperKey(request), wrapper, true, false);
                                        }
                                    }
									if (PRINT_PERFORMANCE) {
										String info = getPerformanceQuery(request);
										if (info != null) {
											StringBuilder builder = new StringBuilder();
											builder.append(info);
											
											builder.append(", data=").append(ser);
											File f = serRepository.getFileName(serDataRequest);
											builder.append(", path=").append(f.getName());
											builder.append(", length=").append(f.length());
											
											builder.append(", serRepositoryLoad=").append(endTime - startTime);
											info = builder.toString();
											AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
														"Repository Complex Search", "SEARCH_ENGINE", "Get Cache repository data store in memory " + info));
										}
									}		
								}
							}
						}
					} else { 
						// For drill-downs, a memory wrapper is kept only for files over
						// maxSizeToReload bytes and only if stored at least timeDiffToReload after
						// the file's last update; a file updated at t with the wrapper stored at
						// t+40000 keeps it, at t+10000 it reloads.
						boolean memoryCacheUtilization = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.drillDown.memoryCacheUtilization", false);
						if (isDrillDown && memoryCacheUtilization) {
							long maxSizeToReload = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.drillDown.maxSizeToReload", 200000L);
							long timeDiffToReload = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("complexQuery.computation.cache.keepResultsInMemory.drillDown.timeDiffToReload", 30000L);
							SerializedDataRepository.FileStateObject stateForObject = serRepository.getStateForObject(serDataRequest);
							if (stateForObject != null && stateForObject.getFileSize() > -1 && stateForObject.getLastUpdateDate() > -1 && stateForObject.getFileSize() > maxSizeToReload) {
								wrapper = getSearchComputationSerWrapper(request, timeDiff);
								if (wrapper != null && ((stateForObject.getLastUpdateDate() + timeDiffToReload) > wrapper.getStoreTime()))
									wrapper = null;
							}
						}
						if (!isDrillDown || wrapper == null) {
							long startTime = System.currentTimeMillis();
							SearchDataCacheRep ser = (SearchDataCacheRep) serRepository.load(serDataRequest);
							long endTime = System.currentTimeMillis();
							
							if (ser != null) {
								if (wrapper == null)
									wrapper = new SearchDataCacheComputationWrapper();
								wrapper.setCacheRep(ser);
								wrapper.updateStoreTime();
								// Drill-down loads are returned without being put into the memory
								// cache.
								if (!isDrillDown) {
                                    if(request.isGlobalCacheReadOnly()) {
										CacheManager.getInstance().addLongTerm(getSearchComputationSerWrapperKey(request), wrapper, true, false);
                                    } else {
										CacheManager.getInstance().addShortTerm(getSearchComputationSerWrapperKey(request), wrapper, true, false);
                                    }
                                }
								if (PRINT_PERFORMANCE) {
									String info = getPerformanceQuery(request);
									if (info != null) {
										StringBuilder builder = new StringBuilder();
										builder.append(info);
										
										builder.append(", data=").append(ser);
										File f = serRepository.getFileName(serDataRequest);
										builder.append(", path=").append(f.getName());
										builder.append(", length=").append(f.length());
										
										builder.append(", serRepositoryLoad=").append(endTime - startTime);
										info = builder.toString();
										AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
													"Repository Complex Search", "SEARCH_ENGINE", "Get Cache repository data store in memory " + info));
									}
								}									
							}
						}
					}
				} catch (Exception e) {
					// Any failure here leaves wrapper as it was, usually null, so the call ends
					// below with null.
					log.error("Failed to save repository cache in repository " + getPath());
				}
			}			
			if (wrapper == null) {
				if (PRINT_PERFORMANCE) {
					String info = getPerformanceQuery(request);
					if (info != null) {
						StringBuilder builder = new StringBuilder();
						builder.append(info);
						
						builder.append(", timeDiff=").append(timeDiff);
						builder.append(", requestStartTime=").append(new Date(request.getStartTime()));
						builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
						builder.append(", requestStep=").append(request.getStep());
						
						info = builder.toString();
						AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
									"Repository Complex Search", "SEARCH_ENGINE", "Get Cache repository no cache key " + info));
					}
				}					
				return null;
			}
			SearchDataCacheRep cacheRep = wrapper.getCacheRep();
			if (cacheRep.getOutputResultDataModel() != null) {
				// Results read through the local-file path are returned without the time checks;
				// the file timestamp check above stands in for them.
				if (checkForLocal) {
					wrapper.updateAccessTime();
					return cacheRep;
				}				
				if (request.getStartTime() > 0 && cacheRep.getStartTime() > 0) {
					// diff is how far the request end lies past the cached end, clamped at 0 in
					// both branches; request end 10:05 against cached 10:00 gives 300000, a hit
					// under the 570000 default.
					long diff = request.getEndTime() - cacheRep.getEndTime();
					if (request.isGlobalCache() && request.isReadOnly()) {
						if (diff < 0)
							diff = 0;
					} else if (diff < 0) {
						diff = 0;
					}
					
					if (checkForUnfit && (!request.isGlobalCache() || !request.isReadOnly())) {
						fitTimeRange = cacheRep.getStartTime() == request.getStartTime();
					}
					
					long step = getSearchComputationSerStep(request);
					// The comparison uses the rounded step, so a request step of 5400000 matches a
					// cached step of 3600000 for global read-only requests.
					if (fitTimeRange && cacheRep.getStep() == step) {
						if (checkStep && request.getStep() > 0 && request.getStep() <= timeDiff)
							timeDiff = request.getStep();
						if (PRINT_PERFORMANCE) {
							String info = getPerformanceQuery(request);
							if (info != null) {
								StringBuilder builder = new StringBuilder();
								builder.append(info);
								
								builder.append(", diff=").append(diff);
								builder.append(", timeDiff=").append(timeDiff);
								builder.append(", resultEndTime=").append(new Date(cacheRep.getEndTime()));
								builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
								builder.append(", data=").append(timeDiff > 0 && diff >= 0  && diff < timeDiff ? cacheRep.toString() : "");
								
								info = builder.toString();
								AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
										"Repository Complex Search", "SEARCH_ENGINE", "Get Cache repository data output " + info));
							}
						}						
						if (timeDiff > 0 && diff >= 0  && diff < timeDiff) {							
							wrapper.updateAccessTime();
							return cacheRep;
						}
					}
				}
			}
			// Reached when the output model is absent or failed its checks; the computation result
			// is then checked with the same rules.
			if (cacheRep == null || cacheRep.getComputationSer() == null)
				return null;			
			SearchComputationSerialiaze result = wrapper.getCacheRep().getComputationSer();
			long diff = request.getEndTime() - result.getEndTime();
			if (request.isGlobalCache() && request.isReadOnly()) {
				if (diff < 0)
					diff = 0;
			} else if (diff < 0) {
				diff = 0;
			}
			
			if (checkForUnfit && (!request.isGlobalCache() || !request.isReadOnly())) {
				fitTimeRange = result.getStartTime() == request.getStartTime();
			}
			
			long step = getSearchComputationSerStep(request);
			// A wrong start time or step rejects the cached result outright, whatever its age.
			if (!fitTimeRange || result.getStep() != step) {
				if (PRINT_PERFORMANCE) {
					String info = getPerformanceQuery(request);
					if (info != null) {
						StringBuilder builder = new StringBuilder();
						builder.append(info);
						
						builder.append(", timeDiff=").append(timeDiff);
						builder.append(", resultStartTime=").append(new Date(result.getStartTime()));
						builder.append(", requestStartTime=").append(new Date(request.getStartTime()));
						builder.append(", resultEndTime=").append(new Date(result.getEndTime()));
						builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
						builder.append(", resultStep=").append(result.getStep());
						builder.append(", requestStep=").append(request.getStep());
						builder.append(", requestKeyStep=").append(step);
						
						info = builder.toString();
						AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
									"Repository Complex Search", "SEARCH_ENGINE", "Get Cache repository unfit time range " + info));
					}
				}					
				return null;
			}
			if (checkStep && request.getStep() > 0 && request.getStep() <= timeDiff)
				timeDiff = request.getStep();
			if (PRINT_PERFORMANCE) {
				String info = getPerformanceQuery(request);
				if (info != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(info);
					
					builder.append(", diff=").append(diff);
					builder.append(", timeDiff=").append(timeDiff);
					builder.append(", resultEndTime=").append(new Date(result.getEndTime()));
					builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
					builder.append(", data=").append(timeDiff > 0 && diff >= 0  && diff < timeDiff ? cacheRep.toString() : "");
					
					info = builder.toString();
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
								"Repository Complex Search", "SEARCH_ENGINE", "Get Cache repository data " + info));
				}
			}					
			
			// A zero or negative window rejects every cached result.
			if (timeDiff > 0 && diff >= 0  && diff < timeDiff) {
				wrapper.updateAccessTime();
				return cacheRep;
			}				
		} catch (Throwable e) {
			// Any Throwable drops the wrapper's cached rep, so the next call does not reuse a
			// result that failed here.
			log.error("Failed to load cache rep for " + getPath(), e);
			if (wrapper != null)
				wrapper.setCacheRep(null);
		} 
		return null;
	}
	
	/**
	 * Older acceptance rules used whenever the predefined window is positive: the wrapper is
	 * fetched without a span and its computation result checked for range, step and age.
	 */
	public SearchDataCacheRep getCacheRepOld(SearchDataRequest request) {
		SearchDataCacheComputationWrapper wrapper = null;
		try {
			if (!isKeepResultsInMemory())
				return null;
			wrapper = getSearchComputationSerWrapper(request);
			if (wrapper == null)
				return null;
			SearchDataCacheRep cacheRep = wrapper.getCacheRep();
			if (cacheRep == null || cacheRep.getComputationSer() == null)
				return null;
			
			SearchComputationSerialiaze result = wrapper.getCacheRep().getComputationSer();
			
			boolean unfitTimeRange = true;
			if (CHECK_FOR_UNFIT_TIME_RANGE && (!request.isGlobalCache() || !request.isReadOnly())) {
				// Despite its name, unfitTimeRange stays true when the result passes: same start
				// time and an end no later than the request's.
				unfitTimeRange = result.getStartTime() == request.getStartTime() && result.getEndTime() <= request.getEndTime();
			}
			
			long step = getSearchComputationSerStep(request);
			if (!unfitTimeRange || result.getStep() != step) {
				if (PRINT_PERFORMANCE) {
					String info = getPerformanceQuery(request);
					if (info != null) {
						StringBuilder builder = new StringBuilder();
						builder.append(info);
						
						builder.append(", resultStartTime=").append(new Date(result.getStartTime()));
						builder.append(", requestStartTime=").append(new Date(request.getStartTime()));
						builder.append(", resultEndTime=").append(new Date(result.getEndTime()));
						builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
						builder.append(", resultStep=").append(result.getStep());
						builder.append(", requestStep=").append(request.getStep());
						builder.append(", requestKeyStep=").append(step);
						
						info = builder.toString();
						AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
									"Complex Search", "SEARCH_ENGINE", "Get Cache repository unfit time range " + info));
					}
				}					
				return null;
			}
			// diff is clamped at 0 only in the global read-only branch below; elsewhere a result
			// ending after the request end gives a negative diff and is rejected.
			long diff = request.getEndTime() - result.getEndTime();
			
			long timeDiff = MEMORY_RESULTS_TIME_TO_BE_USED;
			// Memory-UI gadgets use the predefined window, writable requests outside "usrgdt"
			// paths the gadget window, global read-only requests one hour, the rest the default.
			if (request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_GADGETS_MEMORY_UI) {
				timeDiff = PREDEFINED_MEMORY_RESULTS_TIME_TO_BE_USED;
			} else if (getPath().getAbsolutePath().indexOf("usrgdt") == -1 && !request.isReadOnly()) {
				timeDiff = MEMORY_GADGET_RESULTS_TIME_TO_BE_USED;
			} else if (request.isGlobalCache() && request.isReadOnly()) {
				timeDiff = 60L * 60L * 1000L;
				if (diff < 0)
					diff = 0;
			}
			// A positive step no larger than the window replaces it; step 60000 with window 500000
			// leaves 60000, so a result one full step behind, diff 60000, is refused.
			if (request.getStep() > 0 && request.getStep() <= timeDiff)
				timeDiff = request.getStep();
			if (PRINT_PERFORMANCE) {
				String info = getPerformanceQuery(request);
				if (info != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(info);
					
					builder.append(", diff=").append(diff);
					builder.append(", timeDiff=").append(timeDiff);
					builder.append(", resultEndTime=").append(new Date(result.getEndTime()));
					builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
					builder.append(", data=").append(timeDiff > 0 && diff >= 0  && diff < timeDiff ? cacheRep.toString() : "");
					
					info = builder.toString();
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
								"Complex Search", "SEARCH_ENGINE", "Get Cache repository data " + info));
				}
			}					
			
			if (timeDiff > 0 && diff >= 0  && diff < timeDiff) {
				wrapper.updateAccessTime();
				return cacheRep;
			}
		} catch (Throwable e) {
			log.error("Failed to load cache rep for " + getPath(), e);
			if (wrapper != null)
				wrapper.setCacheRep(null);
		} 
		return null;
	}	
	
	/**
	 * Sends a computed result to up to three places: the request's own cache rep, a local file in
	 * the "cache" group, and the CacheManager memory cache.
	 */
	public void storeSearchComputationSer(SearchDataCacheRep ser, SearchDataRequest request) {
		// Search-monitor requests with their own rep only get the computation updated, or cleared
		// when an output model is being saved, and nothing else is stored.
		if (request.getCacheRep() != null &&
				request.getExecuteMode() == SearchDataRequest.EXECUTE_MODE_SEARCH_MONITOR) {
			if (ser.getOutputResultDataModel() != null)
				request.getCacheRep().setComputationSer(null);
			else
				request.getCacheRep().setComputationSer(ser.getComputationSer());
			return;
		}
		boolean doReturn = false;
		boolean isOutputSaving = ser.getOutputResultDataModel() != null;		
		IndexSearchResults basicResults = null;
		
		// Function results are copied into the request's rep, with index results reduced to their
		// basic form when a computation is present and the setting allows.
		if (request.getCacheRep() != null && !isOutputSaving) {			
			IndexSearchResults indexResults = ser.getIndexResults();
			if (indexResults != null && ser.getComputationSer() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.basicIndexResults", true)) {
				indexResults = indexResults.cloneBasic();
			}
			request.getCacheRep().setIndexResults(indexResults);
			request.getCacheRep().setComputationSer(ser.getComputationSer());
			if (request.getCacheRep().isKeepOutputModel())
				request.getCacheRep().setSearchResultDataModel(ser.getSearchResultDataModel());
			else
				request.getCacheRep().setSearchResultDataModel(null);
			if (PRINT_PERFORMANCE) {
				String info = getPerformanceQuery(request);
				if (info != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(info);
					
					builder.append(", requestStartTime=").append(new Date(request.getStartTime()));
					builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
					builder.append(", requestStep=").append(request.getStep());
					
					info = builder.toString();
					AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
								"Repository Complex Search", "SEARCH_ENGINE", "Store Cache repository data in memory  " + info));
				}
			}				
			
			// When the local file is the only store, doReturn ends the call after the file write
			// and skips the memory cache.
			if (MEMORY_GADGET_REUSE_IGNORE_LOCAL_CACHE && !CacheManager.getInstance().isConnected() && request.isAllowRepRepWriteToFile())
				doReturn = true;
		}
		if (MEMORY_GADGET_REUSE_IGNORE_LOCAL_CACHE && !CacheManager.getInstance().isConnected() && request.isAllowRepRepWriteToFile()) {
			if (MEMORY_GADGET_WRITE_LOCAL_FILE && ser.isAllowWriteToFile() &&
					((MEMORY_GADGET_WRITE_FUNCTION_LOCAL_FILE && !isOutputSaving) ||
							(MEMORY_GADGET_WRITE_OUTPUT_LOCAL_FILE && isOutputSaving)	))  {
				try {
					SerializedDataRepository serRepository = SerializedDataRepository.getInstance();
					SerializedDataRequest serDataRequest = new SerializedDataRequest();
					String fileName = isOutputSaving ? "output" : "obj";
					SearchDataRepositoryRequest dataRequest = new SearchDataRepositoryRequest("cache", fileName);
					String groupPath = getRepositoryPath(dataRequest);
					serDataRequest.setDataParentPath(groupPath);
					serDataRequest.setDataName(fileName);
					try {
						// Working on a clone keeps trimming the index and dropping the computation
						// from changing the caller's object; if either step throws, the exception
						// is ignored and whatever ser holds then is written.
						ser = (SearchDataCacheRep) ser.clone();
						IndexSearchResults indexResults = ser.getIndexResults();												
						if (ser.getComputationSer() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.cache.keepResultsInMemory.writeLocalFile.basicIndexResults", true) && !indexResults.isBasic()) {
							if (basicResults != null)
								indexResults = basicResults;
							else if (indexResults != null) {							 
								indexResults = indexResults.cloneBasic();
							}
						}
						
						ser.setIndexResults(indexResults);
						if (isOutputSaving)
							ser.setComputationSer(null);
					} catch (Exception ignored) {
					}						
					serDataRequest.setData(ser);
					serRepository.store(serDataRequest);
					if (PRINT_PERFORMANCE) {
						String info = getPerformanceQuery(request);
						if (info != null) {
							StringBuilder builder = new StringBuilder();
							builder.append(info);
							
							builder.append(", requestStartTime=").append(new Date(request.getStartTime()));
							builder.append(", requestEndTime=").append(new Date(request.getEndTime()));
							builder.append(", requestStep=").append(request.getStep());
							File f = serRepository.getFileName(serDataRequest);
							builder.append(", path=").append(f.getName());
							builder.append(", length=").append(f.length());
							
							info = builder.toString();
							AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
										"Repository Complex Search", "SEARCH_ENGINE", "Store Cache repository data to file  " + info));
						}
					}
				} catch (Exception e) {
					log.error("Failed to save repository cache in repository " + getPath());
				}			
			} 	
			if (doReturn)
				return;
		}
		// Output results are never put into the memory cache.
		if (isOutputSaving)
			return;
		
		// An existing wrapper for the key is reused and refilled; its store time is refreshed so
		// later newer-file checks compare against this write.
		SearchDataCacheComputationWrapper wrapper = getSearchComputationSerWrapper(request);
		if (wrapper == null)
			wrapper = new SearchDataCacheComputationWrapper();
		wrapper.setCacheRep(ser);
		wrapper.updateStoreTime();
		if (request.isGlobalCacheReadOnly()) {			
			CacheManager.getInstance().addLongTerm(getSearchComputationSerWrapperKey(request), wrapper, true, false);
		} else {
			CacheManager.getInstance().addShortTerm(getSearchComputationSerWrapperKey(request), wrapper, true, false);
		}
		if (PRINT_PERFORMANCE) {
			String info = getPerformanceQuery(request);
			if (info != null) {
				StringBuilder builder = new StringBuilder();
				builder.append(info);
				
				builder.append(", data=").append(ser);
				
				info = builder.toString();
				AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "VIEW",
							"Repository Complex Search", "SEARCH_ENGINE", "Store Cache repository data " + info));
			}
		}				
	}

	/**
	 * True when either the distinct-key setting or the in-memory results setting is on.
	 */
	public boolean isExecuteLockRepository() {
		return DISTINCT_KEY_CACHE || KEEP_RESULTS_IN_MEMORY_CACHE;
	}

	public boolean isKeepResultsInMemory() {
		return KEEP_RESULTS_IN_MEMORY_CACHE;
	}
	
	/**
	 * The string reflects the first request passed to this instance; later calls return it
	 * unchanged even for other requests.
	 */
	protected String getPerformanceQuery(SearchDataRequest req) {
		if (performanceQuery == null) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("executeMode=").append(req.getExecuteMode());
			buffer.append(", requesterType=").append(req.getRequesterType());
			buffer.append(", isGlobalCache=").append(req.isGlobalCache());
			buffer.append(", isRequestReadOnly=").append(req.isReadOnly());
			buffer.append(", isExternalModel=").append(req.getExternalDataModel() != null);
			buffer.append(", isUsingPreviousModel=").append(req.getCacheRep() != null ? (req.getCacheRep().getSearchResultDataModel() != null || req.getCacheRep().getOutputResultDataModel() != null) : false);
			buffer.append(", repositoryPath=").append(getPath());
			String query = "";
			if (req.getComplexQuery() != null)
				query = req.getComplexQuery().getQueryString();
			buffer.append(", query=").append(query);
			performanceQuery = buffer.toString();
		}
		return performanceQuery;
	}

	public String getFilesPrefix() {
		return filesPrefix;
	}

	public void setFilesPrefix(String filesPrefix) {
		this.filesPrefix = filesPrefix;
	}

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

	/**
	 * Only the base path is persisted; prefix, flags and cached times are not.
	 */
	public SearchDataRepositoryPersistency getPersistency() {
		String path = this.path.getPath();
		return new SearchDataRepositoryPersistency(path);
	}
	
	/**
	 * Replaces the base path, which also changes every derived file and cache key.
	 */
	public void updateFromPersistency(SearchDataRepositoryPersistency persistency) {
		this.path = new File(persistency.getPath());
	}
}
