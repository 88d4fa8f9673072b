/*
 * Runs one log's records, batch by batch, through a set of data consumer runners and periodically
 * saves a progress reference so that a later run resumes where this one stopped. run checks the
 * enabled flag, opens an offline log browsing manager, sets logId and logName, and takes an
 * in-process lock keyed by the log id (plus a file lock in cluster mode) before calling execute.
 * execute picks the runners, initializes them from the last stored reference, positions the linear
 * data source, then loops reading batches, letting DataConsumerCommitVerification decide when
 * every runner's postRun is called and a new reference is stored. execute relies on run having set
 * lbm, logId and logName, which the status, audit and lock helpers also read.
 */
package zalmerio.eye.data.consumers;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.audit.event.LogSystemAuditEvent;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.consumers.exceptions.DataConsumerCantSaveRefException;
import zalmerio.eye.data.consumers.repository.DataConsumerRepository;
import zalmerio.eye.data.consumers.requests.DataConsumerInitRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerPostRunRequest;
import zalmerio.eye.data.consumers.requests.DataConsumerRunRequest;
import zalmerio.eye.data.consumers.requests.MultiDataConsumerRequest;
import zalmerio.eye.data.consumers.responses.DataConsumerResponse;
import zalmerio.eye.data.linear.LinearDataBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.site.SystemUserConext;
import zalmerio.eye.system.ZalmeRioSystemMnager;
import zalmerio.eye.system.ZalmeRioSystemProcess;
import zalmerio.eye.system.ZalmeRioSystemProcessInfo;
import zalmerio.eye.util.ZalmerioFileLock;
import zalmerio.eye.util.resource.ResourceConsumer;
import zalmerio.eye.util.resource.ResourceConsumptionInfo;

public class MultiDataConsumerRunner implements ResourceConsumer, ZalmeRioSystemProcess {

	protected static Logger log = Logger.getLogger(MultiDataConsumerRunner.class);

	protected static final DecimalFormat decFormat = new DecimalFormat("#.##");
	
	/**
	 * Maps a lock id to its monitor object; an entry exists while a run for that id is in progress
	 * in this JVM, and all access synchronizes on the map itself.
	 */
	protected static final HashMap executionLocks = new HashMap();

	/**
	 * Batch size for each getNextEntries call, read once when the class loads (default 100), so
	 * later configuration changes are not seen.
	 */
	private static int NUM_OF_RECORDS_TO_READ_AT_ONCE = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataConsumer.numOfRecordsToRead", 100);

	protected MultiDataConsumerRequest multiDataConsumerRequest;
	
	protected LogBrowsingManager lbm;

	/**
	 * Set by dispose; the read loop checks it, so stop ends processing after the current batch.
	 */
	protected boolean disposed = false;
	
	protected JobStatus jobStatus = new JobStatus();
	
	protected ZalmeRioSystemProcessInfo processInfo;
	
	/**
	 * Reset at the start of run and recomputed by every doPostRun; true only when every runner's
	 * latest postRun reported success.
	 */
	protected boolean isAllSuccessful = false;
	
	/**
	 * Counts every record handed to runners in this execute; unlike numOfEvents it is not reset at
	 * commits, which is why the read cap is checked against it.
	 */
	protected long readCount = 0;
	
	protected DataConsumerRepository repository = null;
	
	protected String logName = null;
	
	protected String logId = null;

	/**
	 * Registers this runner with the system manager under a fresh id so its jobStatus can be
	 * watched; execute calls it after the runners are initialized and removes it in its finally
	 * block.
	 */
	public void addProcessInfo(Set<String> logTypesForRunners) {
		String name = "Data Consumer";
		String id = ZalmeRioSystemMnager.getInstance().getNextId();
		String desc = "Data Consumer for log " + multiDataConsumerRequest.getLogId() + "and logTypes " + StringUtils.join(logTypesForRunners, ", ");

		processInfo = ZalmeRioSystemProcessInfo.createProcessInfo("DATA_CONSUMER", id, name, desc, this, SystemUserConext.getSystemUserContext(), jobStatus, null, lbm);
		// A null process info means nothing is registered, and removeProcessInfo then has nothing
		// to remove.
		if (processInfo != null) {
			ZalmeRioSystemMnager.getInstance().addSystemProcess(processInfo);
		}
	}
	
	public void removeProcessInfo() {
		if(processInfo != null) {
			ZalmeRioSystemMnager.getInstance().removedSystemProcess(processInfo);
		}
		processInfo = null;
	}
	
	@Override
	public void run(ResourceConsumptionInfo info) throws Exception {
		
		// Cleared before any early return, so a disabled or failed run never reports an earlier
		// run's success.
		isAllSuccessful = false;

		boolean dataConsumerEnabled = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.consumer.enabled", true);
		if(!dataConsumerEnabled) {
			return;
		}
		
		String lbmId = multiDataConsumerRequest.getLogId();
		try {
			LbmRequest lbmRequest = LogsManager.getInstance().getLoadOfflineLbmRequest();
			lbmRequest.setLbmId(lbmId);
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId, lbmRequest);
		} catch(Exception e) {
			log.error("Failed to create new lbm in run of class" + this.getClass().getName(), e);
			return;
		}
		if(lbm == null) {
			log.error("was not able to create lbm for lmbId = " + lbmId);
			return;
		}
		// Must be set before the lock id, lock file path and audit texts are built, since
		// getObjectId and getObjectName return these fields.
		this.logId = lbmId;
		this.logName = lbm.getName();
		
        // A request that names its own consumer directory gets no lock file, so the cluster file
        // lock below is skipped; otherwise createLockFile also creates the main path directory.
        String lockFile = multiDataConsumerRequest.getDataConsumerDirectory() != null ? null : createLockFile();
		ZalmerioFileLock zalmerioFileLock = null;
		boolean isCluster = Configuration.getInstance().isCluster();
		
		String lockId = getFullObjectId();
		// Null means another run for the same id already holds the map entry in this JVM, so this
		// run returns without executing and without releasing that entry.
		Object lock = aquireLock(lockId);
		if(lock == null) {
        	auditWrite("Already computing " + getObjectName() + " (" + getObjectId() + ") - returning - [" + toString() + "]");
        	return;
		}
		boolean doWriteAudit = false;
		
		try {
			// Only the file-lock attempt is inside this block; its early returns still pass
			// through the finally, which drops the map entry, and execute runs after the block
			// exits.
			synchronized (lock) {
				try {
					if(isCluster && lockFile != null) {
						zalmerioFileLock = new ZalmerioFileLock(lockFile);
						// When the file lock is held elsewhere, the handle is released and nulled
						// so that the finally does not delete a lock file owned by another
						// process.
						if(!zalmerioFileLock.createFileLock()) {
							zalmerioFileLock.releaseFileLock();
							zalmerioFileLock = null;
							jobStatus.setCurrentStatus(getObjectName() + "(" + getObjectId() + ") is currently being computed by another process");
							auditWrite("Already computing " + getObjectName() + " (" + getObjectId() + ") - returning - [" + toString() + "]");
							return;
						}
					}
				} catch(Exception e) {
					log.error("Failed to create lock file for " + getObjectName() + "(" + getObjectId() + ")", e);
					jobStatus.setCurrentStatus("Failed to created lock file for " + getObjectName() + "(" + getObjectId() + ") - returning");
					auditWrite("Failed to created lock file for " + getObjectName() + "(" + getObjectId() + ") - returning - [" + toString() + "]");
					return;
				}
			}
			execute();
		} finally {
			// The in-process entry is dropped first; the lock file is deleted only when this run
			// actually created the file lock.
			releaseLock(lockId);
			if(zalmerioFileLock != null) {
				zalmerioFileLock.releaseFileLock();
				File f = new File(lockFile);
				if(!f.delete()) {
					log.error("Failed to delete lock file for " + getObjectName() + "(" + getObjectId() + ")");
				}
			}
		}
	}
	
	public void execute() throws Exception {
		String lbmId = logId;
		List<String> thisLogsLogTypes = new ArrayList<String>();

		List<String> logTypes = DataConsumerHelper.getLogTypes(lbm);
		if(logTypes != null) {
			thisLogsLogTypes.addAll(logTypes);
		}
		// The wildcard type lets consumers registered for any log type join the run.
		thisLogsLogTypes.add("*");
		
		// Records then carry their original data, which the read loop uses to measure data volume.
		lbm.setAddOrigDataToResult(true);
		RecordMask recordMask = lbm.getRecordMask();
		
		Set<String> allPossibleConsumerLogTypes = DataConsumerManager.getInstance().getConsumerLogTypes();
		
		// Keeps only types that have consumers, e.g. log types A and B plus "*" against consumer
		// types B, "*" and C give B and "*".
		Set<String> logTypesForRunners = new HashSet<String>();
		for(String thisLogsLogType : thisLogsLogTypes) {
			if(allPossibleConsumerLogTypes.contains(thisLogsLogType)) {
				logTypesForRunners.add(thisLogsLogType);
			}
		}
		List<DataConsumerRunner> dataConsumerRunners = new LinkedList<DataConsumerRunner>();
		
		// Runners supplied by the request replace the registry lookup entirely; the computed log
		// types still feed the process description.
		if(multiDataConsumerRequest.getExtDataConsumerRunners() != null) {
			for(DataConsumerRunner extDataConsumerRunner : multiDataConsumerRequest.getExtDataConsumerRunners()) {
				dataConsumerRunners.add(extDataConsumerRunner);
			}
		} else {
			for(String logType : logTypesForRunners) {
				List<DataConsumerRunner> runners = DataConsumerManager.getInstance().getDataConsumerRunner(logType);
				if(runners != null) {
					for(DataConsumerRunner dataConsumerRunner : runners) {
						dataConsumerRunners.add(dataConsumerRunner);
					}
				}
			}
			
		}
		
		LinearDataBuilder linearDataBuilder = lbm.getLinearDataBuilder();
		if(linearDataBuilder == null) {
			log.error("was not able to create linearDataBuilder for lmbId = " + lbmId);
			return;
		}
		
		LinearDataSource linearDataSource = linearDataBuilder.getLinearDataSource();
		if(linearDataSource == null) {
			log.error("was not able to create linearDataSource for lmbId = " + lbmId);
			return;
		}
		linearDataSource.setDataViewMode(6);
		
		DataConsumerInitRequest initReq = new DataConsumerInitRequest(recordMask, "*", lbmId, lbm);
		File consumerDirectory = null;
		// A non-null but empty directory leaves consumerDirectory null, so no repository exists
		// and the run starts from an empty DataConsumerRef; a non-empty one resolves to that
		// directory plus lbmId/consumer.
		if(multiDataConsumerRequest.getDataConsumerDirectory() != null) {
			if(multiDataConsumerRequest.getDataConsumerDirectory().length() > 0) {
				consumerDirectory = new File(new File(multiDataConsumerRequest.getDataConsumerDirectory()), lbmId + "/consumer");
			}
		} else {
			consumerDirectory = DataConsumerManager.getInstance().getDataConsumerMainPath(lbmId);
		}
		
		// With force-run-from-start, this first call deletes all stored references before loading.
		initRepository(consumerDirectory, initReq, true);
		DataConsumerRef dataConsumerRef = null;
		if(repository != null) {
			dataConsumerRef = repository.getLastDataConsumerRef();
		} else {
			dataConsumerRef = new DataConsumerRef(null);
		}
		// Must precede the runners' init calls so every runner starts from the same stored
		// reference.
		initReq.setInitDataConsumerRef(dataConsumerRef);
		
		for(DataConsumerRunner dataConsumerRunner : dataConsumerRunners) {
			dataConsumerRunner.init(initReq);
		}

		addProcessInfo(logTypesForRunners);
		
		try {
			String lastRefKey = dataConsumerRef.getLastDataRefKey();
			DataReference lastRef = null;
			if(lastRefKey != null) {
				lastRef = DataReference.createInstanceFromKey(lastRefKey);
			}
			// Refreshes the source before positioning, so goEnd below reaches the current end.
			linearDataSource.update();
			DataReference firstRef = null;
			// The first reference is captured before goEnd moves the cursor; it is passed only to
			// the first postRun of this execute.
			if(multiDataConsumerRequest.isRunMaintenance()) {
				// execute maintenance code
				linearDataSource.goStart();
				firstRef = linearDataSource.getRef();
			}
			linearDataSource.goEnd();
			DataReference goEndRef = linearDataSource.getRef();
			// Stepping back one from the end gives the last record's reference; for store
			// references its uid becomes maxPosition for the percentage, while other references
			// give -1 and status shows an event count instead.
			linearDataSource.prev();
			DataReference endRef = linearDataSource.getRef();
			long maxPosition = getPositionFromRef(endRef);
			if(multiDataConsumerRequest.isForceRunFromStart()) {
				linearDataSource.goStart();
				lastRefKey = null;
			} else {
				// Without a stored reference the configuration chooses the start point, defaulting
				// to the end rather than the beginning.
				if(lastRefKey == null) {
					boolean goToStart = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataConsumer.noPrevResult.goStart", false);
					if(goToStart) {
						linearDataSource.goStart();
					} else {
						linearDataSource.goEnd();
					}
				} else {
					linearDataSource.goToByRef(lastRef);
				}
			}
				
			// Outside maintenance, a stored reference equal to the end reference means nothing new
			// was written, so execute returns and the finally removes the process info.
			if(!multiDataConsumerRequest.isRunMaintenance()) {
				if(lastRef != null && goEndRef != null && lastRef.equals(goEndRef)) {
					return;
				}
			}
			// data consumer call
			// update numbers
			// rinse and repeat
			String message = "Starting data consumer";
			updateStatus(message);
			long startPosition = -1;
			boolean isFirst = true;
			// Marks the start of the current commit segment; after each commit it moves to the
			// last committed key.
			String firstRefkey = lastRefKey;
			RecordsMaskTableModel model = lbm.getNextEntries(NUM_OF_RECORDS_TO_READ_AT_ONCE);
			int numOfEvents = 0;
			readCount = 0;
			long dataVolume = 0;
			long minTime = -1;
			long maxTime = -1;
			boolean runLast = true;
			long startTime = System.currentTimeMillis();
			long fullStartTime = startTime;
			boolean doMaintenance = multiDataConsumerRequest.isRunMaintenance();
			
			DataConsumerCommitVerification commitVerification = new DataConsumerCommitVerification(multiDataConsumerRequest);
			// An empty batch means the source is exhausted: its current key is recorded and the
			// loop ends, leaving the final commit below to save it.
			while(model != null && !disposed) {
				List<LogRecord> records = model.getRecords();
				if(records != null) {
					if(records.isEmpty()) {
						lastRefKey = linearDataSource.getRef().getKey();
						break;
					}
					for(DataConsumerRunner runner : dataConsumerRunners) {
						runner.run(new DataConsumerRunRequest(records));
					}
					numOfEvents += records.size();
					readCount += records.size();
					// Minimum and maximum record times cover the current segment only; -1 means no
					// record has been seen yet.
					for(LogRecord record : records) {
						long time = record.getRecordDate();
						if(minTime == -1 || time < minTime) {
							minTime = time;
						}
						if(maxTime == -1 || time > maxTime) {
							maxTime = time;
						}
						Object originalData = record.getOriginalData();
						if(originalData == null) {
							dataVolume += record.getTotalLength();
						} else {
							// Original data is treated as a String and its character count is used
							// as the volume.
							dataVolume += ((String)originalData).length();
						}
					}
				}
				DataReference tmpRef = linearDataSource.getRef();
				lastRefKey = tmpRef.getKey();
				// The first batch fixes the start position, e.g. position 1100 after 100 records
				// gives 1000; with maxPosition 2000, a later position 1500 reports 50 %.
				long tmpPos = getPositionFromRef(tmpRef);
				if(isFirst) {
					startPosition = tmpPos - numOfEvents;
					if(startPosition < 0) {
						startPosition = 0;
					}
					isFirst = false;
				}
				updateStatusPercent("Data consumer processing ", startPosition, maxPosition, tmpPos, readCount);
				if(!disposed) {
					// After dispose no further batch is fetched and the loop condition ends the
					// run.
					model = lbm.getNextEntries(NUM_OF_RECORDS_TO_READ_AT_ONCE);
				}
				// lastRefKey was taken before the next batch was fetched, so when the cap breaks
				// out here the final commit saves the position of the last processed batch, not
				// the unprocessed one.
				if(multiDataConsumerRequest.getMaxLogRead() > 0) { 
					if(readCount >= multiDataConsumerRequest.getMaxLogRead()) {
						break;
					}
				}
				
				long now = System.currentTimeMillis();
				long diff = now - startTime;
				long fullDiff = now - fullStartTime;

				// A null model makes the loop condition fail, skipping the commit checks and going
				// to the final commit.
				if(model == null) {
					continue;
				}
				// Compares time since the loop began, not since the last commit, against the stop
				// limit.
				boolean shouldStop = commitVerification.shouldStop(fullDiff);
				
				// A runner whose postRun fails makes doPostRun throw, which ends execute through
				// the catch below; after a successful commit, a due stop exits with runLast false
				// so nothing is committed twice.
				if(commitVerification.shouldCommit(numOfEvents, diff, dataVolume)) {
					updateStatusPercent("Data consumer saving ", startPosition, maxPosition, tmpPos, readCount);
					DataConsumerRef ref = createDataConsumerRef(dataConsumerRef, firstRefkey, lastRefKey, minTime, maxTime);
					DataConsumerPostRunRequest postRunReq = new DataConsumerPostRunRequest(ref);
					if(doMaintenance) {
						postRunReq.setMainetenanceFirstRef(firstRef);
						postRunReq.setDoMaintenance(true);
						doMaintenance = false;
					}
					doPostRun(dataConsumerRunners, lbmId, lastRefKey, postRunReq);
					if(!isAllSuccessful() || shouldStop) {
						runLast = false;
						break;
					}
					// Starts a new segment: counters reset and runners are reinitialized from the
					// reference just saved.
					minTime = -1;
					maxTime = -1;
					numOfEvents = 0;
					dataVolume = 0;
					startTime = System.currentTimeMillis();
					firstRefkey = lastRefKey;
					
					dataConsumerRef = ref;
					initReq.setInitDataConsumerRef(dataConsumerRef);
					for(DataConsumerRunner dataConsumerRunner : dataConsumerRunners) {
						dataConsumerRunner.reinit(initReq);
					}
				} else {
					// Stopping when no commit is due leaves runLast true, so the final commit
					// still saves the progress.
					if(shouldStop) {
						break;
					}
				}
			}
			updateStatus("Finishing data consumer");
			// Commits the remaining segment even when it has no events, in which case both times
			// stay -1.
			if(runLast) {
				DataConsumerRef ref = createDataConsumerRef(dataConsumerRef, firstRefkey, lastRefKey, minTime, maxTime);
				DataConsumerPostRunRequest postRunReq = new DataConsumerPostRunRequest(ref);
				if(doMaintenance) {
					postRunReq.setMainetenanceFirstRef(firstRef);
					postRunReq.setDoMaintenance(true);
					doMaintenance = false;
				}
				doPostRun(dataConsumerRunners, lbmId, lastRefKey, postRunReq);
			}
		} catch(Throwable t) {
			log.error("Error occurred while data consumer running", t);
		} finally {
			removeProcessInfo();
		}
	}
	
	/**
	 * Store references give their uid as a numeric position; any other reference gives -1, which
	 * disables percentage reporting.
	 */
	protected long getPositionFromRef(DataReference ref) {
		if(ref instanceof StoreDataReference) {
			StoreDataReference storeRef = (StoreDataReference)ref;
			return storeRef.getUid();
		}
		return -1;
	}

	
	/**
	 * Example: start -1 becomes 0, end 2000 and current 500 give 25 %; a non-positive range
	 * reports 100 and larger values are capped at 100.
	 */
	protected void updateStatusPercent(String message, long start, long end, long current, long readCount) {
    	if(end > 0 && current != -1) {
    		if(start == -1) {
    			start = 0;
    		}
    		long maxDiff = end - start;
    		long diff = current - start;
	        double percent = maxDiff <= 0 ? 100 : Math.min((diff * 100.0)/maxDiff, 100);
	        jobStatus.setCurrentPercent(percent);
			jobStatus.setCurrentStatus(logName + " (" + logId + ") " + message + "    (" + decFormat.format(percent) + " %)");
    	} else {
			jobStatus.setCurrentStatus(logName + " (" + logId + ") " + message + "    (" + readCount + " events)");
    	}
	}
	
	protected void updateStatus(String message) {
		jobStatus.setCurrentStatus(logName + " (" + logId + ") " + message);
	}
	
	
	/**
	 * Does nothing for a null directory, leaving repository as it was; the first flag limits
	 * deletion to the initial call.
	 */
	protected void initRepository(File consumerDirectory, DataConsumerInitRequest initReq, boolean first) throws Exception {
		if(consumerDirectory != null) {
			repository = new DataConsumerRepository(consumerDirectory);
			repository.init();
			if(multiDataConsumerRequest.isForceRunFromStart() && first) {
				repository.deleteAll();
			}
			repository.load();
			initReq.setRepository(repository);
		}
	}
	
	/**
	 * The clone keeps the previous reference's other fields, with the id raised by one and the
	 * segment id copied over.
	 */
	protected DataConsumerRef createDataConsumerRef(DataConsumerRef dataConsumerRef, String firstRefkey, String lastRefKey, long minTime, long maxTime) throws Exception {
		DataConsumerRef ref = dataConsumerRef.clone();
		ref.setStartDataRefKey(firstRefkey);
		ref.setLastDataRefKey(lastRefKey);
		ref.setId(dataConsumerRef.getId() + 1);
		ref.setCreatedTime(System.currentTimeMillis());
		
		ref.setMinTime(minTime);
		ref.setMaxTime(maxTime);
		ref.setSegmentId(dataConsumerRef.getSegmentId());
		return ref;
		
	}
	
	/**
	 * Every runner's postRun is called even after an earlier one fails, because the call happens
	 * before the result is combined.
	 */
	protected void doPostRun(List<DataConsumerRunner> dataConsumerRunners, String lbmId, String lastRefKey, DataConsumerPostRunRequest postRunReq) throws Exception {
		isAllSuccessful = true;

		for(DataConsumerRunner runner : dataConsumerRunners) {
			DataConsumerResponse dataConsumerResponse = runner.postRun(postRunReq);
			isAllSuccessful &= dataConsumerResponse.isSuccessful();
		}
		if(isAllSuccessful) {
			// The log manager is told about the new position only when the repository stores the
			// reference; without a repository nothing is saved and the next run has no stored
			// reference.
			if(repository != null) {
				if(repository.store(postRunReq.getConsumerRef())) {
					LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
					if(logManager != null) {
						logManager.updateDataConsumerInfo(lastRefKey);
					}
				}
			}
		} else {
			throw new DataConsumerCantSaveRefException("one of the runners was unable to perform a postRun action");
		}
	}
	
	@Override
	public void stop() {
		dispose();
	}

	/**
	 * Repeated calls do nothing; the first one releases the browsing manager and marks the runner
	 * disposed.
	 */
	@Override
	public void dispose() {
		if(disposed) {
			return;
		}
		if(lbm != null) {
			lbm.dispose();
			lbm = null;
		}
		disposed = true;
	}
	
	public MultiDataConsumerRequest getMultiDataConsumerRequest() {
		return multiDataConsumerRequest;
	}

	public void setMultiDataConsumerRequest(MultiDataConsumerRequest multiDataConsumerRequest) {
		this.multiDataConsumerRequest = multiDataConsumerRequest;
	}

	public boolean isAllSuccessful() {
		return isAllSuccessful;
	}

	public long getReadCount() {
		return readCount;
	}

	public void setReadCount(long readCount) {
		this.readCount = readCount;
	}

	/**
	 * Decides when a batch run should commit and when it should stop, from configured limits that
	 * a limit below zero disables.
	 */
	static class DataConsumerCommitVerification {
		long timeToCommit = -1;
		long timeToStop = -1;
		int minEventsToCommit = -1;
		int maxEventsToCommit = -1;
		int minDataToCommit = -1;
		int maxDataToCommit = -1;
		long timeToRecheck = -1;
		long start = System.currentTimeMillis();
		MultiDataConsumerRequest multiDataConsumerRequest = null;
		
		public DataConsumerCommitVerification(MultiDataConsumerRequest multiDataConsumerRequest) {
			this.multiDataConsumerRequest = multiDataConsumerRequest;
			init();
		} 
		
		protected void init() {
			// Defaults commit every 60 seconds with all other limits off; the request's time and
			// event limits override these when zero or more.
			timeToCommit = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("dataConsumer.timeToCommit", 60 * 1000);
			timeToStop = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("dataConsumer.timeToStop", -1);
			minEventsToCommit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataConsumer.minEventsToCommit", -1);
			maxEventsToCommit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataConsumer.maxEventsToCommit", -1);
			minDataToCommit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataConsumer.minDataToCommit", -1);
			maxDataToCommit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataConsumer.maxDataToCommit", -1);
			timeToRecheck = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("dataConsumer.timeToRecheck", -1);
			
			if(multiDataConsumerRequest != null) {
				if(multiDataConsumerRequest.getMaxTimeToCommit() >= 0) {
					timeToCommit = multiDataConsumerRequest.getMaxTimeToCommit();
				}
				if(multiDataConsumerRequest.getMaxLogReadToCommit() >= 0) {
					maxEventsToCommit = multiDataConsumerRequest.getMaxLogReadToCommit();
				}
			}
			
		}
		
		/**
		 * Any reached trigger (events, time or volume) asks for a commit, then either minimum can
		 * veto it; e.g. max events 1000 and min data 5000 with 1200 events and 4000 bytes give
		 * false.
		 */
		public boolean shouldCommit(int eventsCount, long timeDiff, long dataVolume) {
			// With a positive recheck interval, configuration and request overrides are reloaded
			// once that interval has passed.
			if(timeToRecheck > 0) {
				if(System.currentTimeMillis() - start > timeToRecheck) {
					start = System.currentTimeMillis();
					init();
				}
			}
			boolean result = false;
			if(eventsCount > 0 && maxEventsToCommit >= 0 && eventsCount >= maxEventsToCommit) {
				result = true;
			} 
			if(timeDiff >= 0 && timeToCommit >= 0 && timeDiff >= timeToCommit) {
				result = true;
			}
			if(dataVolume > 0 && maxDataToCommit >= 0 && dataVolume >= maxDataToCommit) {
				result = true;
			}
			
			if(result) {
				if(minEventsToCommit >= 0 && eventsCount < minEventsToCommit) {
					result = false;
				}
				if(minDataToCommit >= 0 && dataVolume < minDataToCommit) {
					result = false;
				}
			}
			
			return result;
		}
		
		/**
		 * True once total elapsed time reaches a non-negative timeToStop; with the default -1 it
		 * never stops the loop.
		 */
		public boolean shouldStop(long fullTimeDiff) {
			if(fullTimeDiff >= 0 && timeToStop >= 0 && fullTimeDiff >= timeToStop) {
				return true;
			}
			return false;
		}
	}
	
	protected void auditWrite(String message) {
		// Audits at basic level under the system user, tied to the current browsing manager, which
		// may still be null in early paths.
		AuditManager.getInstance().write(new LogSystemAuditEvent(AuditConstants.BASIC_AUDIT_LEVEL, SystemUserConext.getSystemUserContext(), "CHANGE", "Data Consumer", "DATA_CONSUMER", message, lbm));
	}
	
	protected String getObjectId() {
		return logId;
	}
	
	protected String getObjectName() {
		return logName;
	}
	
	protected String getFullObjectId() {
		return getObjectId();
	}
	
	/**
	 * Creates the consumer main directory if needed and returns its absolute path joined with the
	 * full object id and a .lock suffix.
	 */
	protected String createLockFile() {
		File dataConsumerMainPath = DataConsumerManager.getInstance().getDataConsumerMainPath(logId);
		if(!dataConsumerMainPath.exists()) {
			dataConsumerMainPath.mkdirs();
		}
		return dataConsumerMainPath.getAbsolutePath() + "/" + getFullObjectId() + ".lock";
	}

    /**
     * Not reentrant: a second request for the same id returns null until releaseLock runs, even
     * from the same thread.
     */
    public Object aquireLock(String lockId) {
        synchronized (executionLocks) {
            Object lock = executionLocks.get(lockId);
            if (lock == null) {
                lock = new Object();
                executionLocks.put(lockId, lock);
                return lock;
            } else {
            	return null;
            }
        }
    }

    /**
     * Returns the removed monitor, or null when no entry existed for that id.
     */
    public Object releaseLock(String lockId) {
        synchronized (executionLocks) {
            return executionLocks.remove(lockId);
        }
    }

}
