/*
 * Pulls batches of log record persistencies, queued by a producer, and feeds them one record at a
 * time into a LogFileWriter that it gets from a LogDataManager, then commits them. setRequest must
 * run before init(), which resolves the manager, the file writer, an optional LogDataHandler and
 * the create-mode flag. write() or run() then drain records through nextLogRecordPersistency(),
 * which walks the current wrapper by position and takes the next wrapper from either the internal
 * blocking queue or the synchronized list. Shared flags (hasNewData, parserComplete,
 * allDataConsumed, cancel, commited) decide whether write() reports completion and whether
 * commit() really writes. close() hands the update manager back to the LogManager.
 */
package zalmerio.eye.data.store.collection;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LbmRequest;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.DataCommitFilter;
import zalmerio.eye.data.store.DataCommits;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.log.LogDataHandler;
import zalmerio.eye.data.store.log.LogDataManager;
import zalmerio.eye.data.store.log.LogDataUpdater;
import zalmerio.eye.data.store.log.LogFileWriter;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordPersistencyWrapper;
import zalmerio.eye.data.store.log.LogRecordsFilePersistencyFactory;
import zalmerio.eye.entities.ZalmerioUser;
import zalmerio.eye.jobs.core.ZalmeRioQueueJob;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;

public class StoreCollectionWriter implements LogDataUpdater {

	protected WriterRequest request;

	protected String directory;

	protected StoreCollectionBlockingQueue logRecordPersistenciesQueue;

	/**
	 * Used as a FIFO: pushLogRecordPersistenciesWrapper adds at the head and
	 * getLastLogRecordPersistenciesWrapper removes from the tail, so wrappers come out in the
	 * order they were added.
	 */
	protected LinkedList<LogRecordPersistenciesWrapper> logRecordPersistenciesList = new LinkedList<LogRecordPersistenciesWrapper>();

	protected LogRecordsFilePersistencyFactory factory;

	protected LogDataManager logDataManager;

	protected LogFileWriter logFileWriter;

	protected String lbmId;

	protected String lbmName;

	protected String key;

	protected String executionId;

	/**
	 * The wrapper being consumed now; position is the index of its next record to hand out.
	 */
	protected LogRecordPersistenciesWrapper logRecordPersistenciesWrapper;

	protected Serializable sourceExtraData = null;

	protected int position = 0;

	/**
	 * Copied from each newly fetched wrapper, and set to true on a parser-stopped wrapper; it
	 * decides whether running out of records means all data was consumed.
	 */
	protected boolean parserComplete = false;

	protected boolean parserCompleteWithErrors = false;

	/**
	 * Turns true once any fetched wrapper reports new data, and only the setter clears it;
	 * commit() and run() write nothing while it is false.
	 */
	protected boolean hasNewData = false;

	/**
	 * Set by every non-cancelled commit() call, even one that wrote nothing, so later calls log a
	 * warning instead of committing again.
	 */
	protected boolean commited = false;

	protected boolean allDataConsumed = false;

	protected boolean completed = false;

	/**
	 * Set asynchronously through cancel(); it stops the write() loop and makes commit() return
	 * false.
	 */
	protected boolean cancel = false;

	/**
	 * Static, so all writers share one counter, which keeps keys distinct when two are made in the
	 * same millisecond.
	 */
	protected static AtomicLong atomicLong = new AtomicLong();

	/**
	 * When true, wrappers come from logRecordPersistenciesQueue, otherwise from
	 * logRecordPersistenciesList.
	 */
	protected boolean useInternalQueues = false;

	protected boolean print = false;

	protected PerformanceValidationUnit performanceValidationUnit;

	protected boolean createMode = false;

	/**
	 * Set by write() once it passes at least one record to the file writer; isIgnoreEmptyCommit
	 * checks it.
	 */
	protected boolean newDataWrote = false;

	protected StroeCollectionWriterStats stats = null;

	protected final static Logger log = Logger.getLogger(StoreCollectionWriter.class);

	/**
	 * With a non-live request this enables attaching a LogDataHandler to the file writer; defaults
	 * to true.
	 */
	public boolean runDataConsumersByCommit = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.collection.runDataConsumersByCommit", true);

	public boolean writeDataStats = Configuration.getInstance().getPropertiesManager()
			.getPropertyAsBoolean("data.store.collection.writeDataStats", true);

	/**
	 * Returns false, leaving the writer unusable, when there is no request, no manager, no file
	 * writer, or when any step throws.
	 */
	public boolean init() {

		if (request == null) {
			return false;
		}

		lbmId = request.getLbmId();

		factory = new LogRecordsFilePersistencyFactory();
		try {

			initLogDataManager();

			if (logDataManager == null) {
				log.warn("No log data manager for log " + lbmId);
				return false;
			}

			logFileWriter = logDataManager.getLogFileWriter();
			if (logFileWriter == null) {
				log.warn("No log file writer for log " + lbmId);
				return false;
			}

			// Runs only after logFileWriter is known, because the handler and the deletion flag
			// are set on it.
			updateLogFileWriter();

			// Create mode means nothing is stored yet: for example, no last commit and
			// dataExists() false gives true, and either one present gives false.
			setCreateMode(logDataManager.getLastDataCommit() == null && !dataExists());

			return true;

		} catch (Exception e) {
			log.error("Failed to initialize store collection writer of lbm " + lbmId, e);
			return false;
		}

	}

	/**
	 * Normal writes borrow the shared update manager registered for this writer, which close()
	 * later releases; rewrites and dedicated writers get a fresh manager built from a
	 * non-read-only LbmRequest.
	 */
	protected void initLogDataManager() {

		LogManager logMgr = LogsManager.getInstance().getLogManager(lbmId);

		if (!request.isRewrite() && !request.isUseDedicatedWriter()) {
			logDataManager = logMgr.getLogDataUpdateManager(this);
		} else {
			LbmRequest lbmRequest = new LbmRequest();
			lbmRequest.setReadOnly(false);

			logDataManager = logMgr.createLogDataManager(lbmRequest);
		}

		if (logDataManager != null) {
			logDataManager.setExtraDetails(request.getExtraDetails());

			// The manager is initialized before forceRewrite so the rewrite acts on a ready
			// manager.
			logDataManager.init();

			if (request.isRewrite()) {
				logDataManager.forceRewrite(request.isUseOnlineDataSourceForRewrite());
			}
		}

	}

	/**
	 * Returns null when consumers are not run by commit or the request is live. Otherwise it
	 * copies the optional job user, level, priority, rerun flag and collection job from the
	 * request's extra data, skipping each one that is absent.
	 */
	protected LogDataHandler createLogDataHandler() {

		if (runDataConsumersByCommit && !request.isLive()) {
			LogDataHandler logDataHandler = new LogDataHandler(lbmId);

			logDataHandler.setLogDataInfo(logFileWriter.getLogDataInfo());

			ZalmerioUser jobUser = (ZalmerioUser) request.getExtraData("jobUser");
			if (jobUser != null) {
				logDataHandler.setJobUser(jobUser);
			}

			Integer jobLevel = (Integer) request.getExtraData("jobLevel");
			if (jobLevel != null) {
				logDataHandler.setJobLevel(jobLevel);
			}

			Integer jobPriority = (Integer) request.getExtraData("jobPriority");
			if (jobPriority != null) {
				logDataHandler.setJobPriority(jobPriority);
			}

			Boolean isRerunDataConsumers = (Boolean) request.getExtraData("rerunDataConsumers");
			if (isRerunDataConsumers != null && isRerunDataConsumers) {
				logDataHandler.setRerunDataConsumers(true);
			}

			ZalmeRioQueueJob job = (ZalmeRioQueueJob) request.getExtraData("collectionJob");
			if (job != null) {
				logDataHandler.setCollectionJob(job);
			}

			return logDataHandler;

		}

		return null;
	}

	/**
	 * Applies only jobLevel again, and only to a handler that already exists under the same
	 * conditions that created it.
	 */
	public void reupdateFromRequest() {

		if (logFileWriter != null && logFileWriter.getLogDataHandler() != null && request != null && runDataConsumersByCommit && !request.isLive()) {
			LogDataHandler logDataHandler = logFileWriter.getLogDataHandler();

			Integer jobLevel = (Integer) request.getExtraData("jobLevel");
			if (jobLevel != null) {
				logDataHandler.setJobLevel(jobLevel);
			}

		}

	}

	protected void updateLogFileWriter() {
		if (logFileWriter != null) {

			if (isCreateLogDataHandler()) {

				LogDataHandler logDataHandler = createLogDataHandler();

				// The handler may be null here, which happens whenever createLogDataHandler
				// declines to build one.
				logFileWriter.setLogDataHandler(logDataHandler);
			}

			// Applied only when the request carries this key; otherwise the file writer keeps its
			// own setting.
			Boolean isAllowDataPatternUpdate = (Boolean) request.getExtraData("allowDataLbmFileDeletion");
			if (isAllowDataPatternUpdate != null) {
				logFileWriter.setAllowDataLbmFileDeletion(isAllowDataPatternUpdate);
			}

		}
	}

	/**
	 * Hook for overriding classes to stop a handler being attached.
	 */
	protected boolean isCreateLogDataHandler() {
		return true;
	}

	/**
	 * Built lazily once and then reused, in the form "<class name>-<millis>-<counter>", for
	 * example "...-0" for the first key made in the process.
	 */
	@Override
	public String getKey() {

		if (key == null) {
			key = getClass().getName() + "-" + String.valueOf(System.currentTimeMillis() + "-" + atomicLong.getAndIncrement());
		}

		return key;

	}

	public void releaseLogDataUpdateManager() {

		LogManager logMgr = LogsManager.getInstance().getLogManager(lbmId);

		if (logMgr != null) {
			logMgr.releaseLogDataUpdateManager(this);
		}

	}

	/**
	 * Drains every available record without checking cancel, then commits directly through the
	 * file writer if new data was seen. Unlike commit(), it does not set commited or completed.
	 */
	public void run() throws Exception {

		LogRecordPersistency logRecordPersistency = null;
		while ((logRecordPersistency = nextLogRecordPersistency()) != null) {
			logFileWriter.addData(logRecordPersistency);
		}

		if (hasNewData) {
			logFileWriter.commit();
		}

		if (print) {
			System.out.println("Finished writing " + lbmName + " (" + lbmId + ")");
		}

	}

	public StoreCollectionWriterResponse write(StoreCollectionWriterRequest writeRequest) throws Exception {

		// The performance unit is created on the first call and then timed again on each later
		// call.
		if (performanceValidationUnit == null) {

			PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager.getInstance().createPerformanceValidationRequest("dataStoreCollection", "writeData", "Log", lbmId,
					lbmName, "performance.validation.dataStoreCollection.writeData", -1L);

			performanceValidationUnit = PerformanceValidationManager.getInstance().createPerformanceValidationUnit(performanceValidationRequest);
		}

		performanceValidationUnit.start();

		LogRecordPersistency logRecordPersistency = null;

		// Reset so each call decides completion afresh from the records it finds.
		allDataConsumed = false;

		StoreCollectionWriterResponse response = new StoreCollectionWriterResponse();

		response.setWriting();

		while (!cancel) {

			logRecordPersistency = nextLogRecordPersistency();

			// A null record means either no wrapper is waiting or the parser stopped. The writer
			// counts as done only if the parser had finished; otherwise the response stays WRITING
			// and the caller can call again later.
			if (logRecordPersistency == null) {
				allDataConsumed = parserComplete;
				break;
			}

			if (writeDataStats) {

				// Only LogRecordPersistencyWrapper records feed the stats; the stats object is
				// created on the first such record.
				if (logRecordPersistency instanceof LogRecordPersistencyWrapper) {

					long time = logRecordPersistency.getDate();
					long dataSize = logRecordPersistency.getDataSize();
					DataReference dataReference = logRecordPersistency.getDataReference();

					if (stats == null) {
						stats = new StroeCollectionWriterStats();
					}

					stats.addNewEvent(time, dataSize);

					if (dataReference != null) {
						stats.setRef(dataReference);
					}
				}

			}

			newDataWrote = true;
			logFileWriter.addData(logRecordPersistency);

		}

		// Completion is reported when all data was consumed or the writer was cancelled, and
		// becomes an error if any wrapper reported parser errors.
		if (allDataConsumed || cancel) {

			if (parserCompleteWithErrors) {
				response.setError("Parsed completed with errors");
			} else {
				response.setFinishedWriting();
			}

			completed = true;

			if (print) {
				System.out.println("Finished writing " + lbmName + " (" + lbmId + ")");
			}

		}

		performanceValidationUnit.stop();

		return response;

	}

	public boolean isCompleted() {
		return completed;
	}

	/**
	 * True when a new-data wrapper was seen but write() passed no record on, in create mode with
	 * source extra data, neither cancelled nor committed, and the property allows it (default
	 * true).
	 */
	public boolean isIgnoreEmptyCommit() {

		if (!cancel && !commited && hasNewData && !isNewDataWrote() && isCreateMode() && getSourceExtraData() != null && Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean(
				"data.store.collection.sourceExtraData.ignoreCommitEmptyResult", true)) {
			return true;
		}

		return false;
	};

	public boolean commit() throws Exception {

		if (cancel) {
			return false;
		}

		boolean commitOk = false;

		// The file writer commits at most once, and only when new data arrived; otherwise a
		// warning is logged and the call still counts as success.
		if (!commited && hasNewData && logFileWriter != null) {

			logFileWriter.setSourceExtraData(getSourceExtraData());

			commitOk = logFileWriter.commit();

		} else {
			log.warn("Commit is not running for log " + lbmId + " - " + commited + " , " + hasNewData + " , " + logFileWriter);
			commitOk = true;
		}

		// Marked even when the file writer's commit returned false, so a second call does not
		// retry.
		commited = true;

		if (stats != null && commitOk) {
			stats.setLastCommitTime(System.currentTimeMillis());
		}

		return commitOk;
	}

	/**
	 * Requires logDataManager, so it works only after initLogDataManager has set it.
	 */
	public boolean dataExists() {
		return logDataManager.dataExists();
	}

	public void close() {
		releaseLogDataUpdateManager();
	}

	public void addLogRecordPersistenciesWrapper(LogRecordPersistenciesWrapper logRecordPersistenciesWrapper) {
		pushLogRecordPersistenciesWrapper(logRecordPersistenciesWrapper);
	}

	/**
	 * Synchronized with getLastLogRecordPersistenciesWrapper, so a producer thread can push while
	 * the writer drains.
	 */
	public synchronized void pushLogRecordPersistenciesWrapper(LogRecordPersistenciesWrapper logRecordPersistenciesWrapper) {
		logRecordPersistenciesList.addFirst(logRecordPersistenciesWrapper);
	}

	protected synchronized LogRecordPersistenciesWrapper getLastLogRecordPersistenciesWrapper() {
		if (logRecordPersistenciesList.size() > 0) {
			return logRecordPersistenciesList.removeLast();
		}

		return null;
	}

	/**
	 * Returns the next record, or null when nothing is waiting or the parser stopped. Callers
	 * treat null as "pause" unless parserComplete is set.
	 */
	public LogRecordPersistency nextLogRecordPersistency() {

		// Move to the next wrapper once the current one is exhausted
		if (logRecordPersistenciesWrapper == null || position == logRecordPersistenciesWrapper.getSize()) {

			if (useInternalQueues) {
				logRecordPersistenciesWrapper = (LogRecordPersistenciesWrapper) logRecordPersistenciesQueue.pop();
			} else {
				logRecordPersistenciesWrapper = getLastLogRecordPersistenciesWrapper();
			}

			if (logRecordPersistenciesWrapper == null) {
				return null;
			}

			// Checked before hasNewData is updated, so a stopped wrapper never marks new data, and
			// its records are not handed out.
			if (logRecordPersistenciesWrapper.isParserStopped()) {
				parserComplete = true;

				logFileWriter.setInterrupted(true);

				return null;
			}

			parserComplete = logRecordPersistenciesWrapper.isParserComplete();

			position = 0;
		}

		if (logRecordPersistenciesWrapper != null) {

			// Checked per call, not only on fetch, so a wrapper can raise the flag while it is
			// being read.
			if (!hasNewData) {
				if (logRecordPersistenciesWrapper.isHasNewData()) {
					hasNewData = true;
				}
			}

			if (position < logRecordPersistenciesWrapper.getSize()) {

				// The position is incremented before the check below, so it compares the next
				// index with size.
				LogRecordPersistency logRecordPersistency = logRecordPersistenciesWrapper.getLogRecordPersistency(position++);
				// Example: a completed wrapper of size 3 gives out index 2, position becomes 3,
				// equal to size, and that record is marked last.
				if (logRecordPersistency != null && logRecordPersistenciesWrapper.isParserComplete()) {
					if (position == logRecordPersistenciesWrapper.getSize()) {
						
						logRecordPersistency.setLast(true);
						
					}
				}
				
				return logRecordPersistency;
			} else if (parserComplete) {
				if (logRecordPersistenciesWrapper.isParserCompleteWithErrors()) {
					parserCompleteWithErrors = true;
				}
			}
		}

		return null;
	}

	public void updateLastPersistable() {
		if (logFileWriter != null) {
			logFileWriter.updateLastPersistable();
		}
	}

	/**
	 * The first two properties only switch lazy loading on or off. With the defaults, a
	 * non-cluster node gets -1, so lazy loading is off. A cluster master or processor gets 0, so
	 * lazy loading is on, with the delay taken from data.store.loadDataCommit (default 60000 ms).
	 */
	public DataCommit loadDataCommit(String commitId) throws Exception {
		if (logDataManager != null) {

			long dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.dataLazyTime", -1);

			if (Configuration.getInstance().isCluster() && Configuration.getInstance().isAllowedMasterOrProcessor(true)) {
				dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.processorDataLazyTime", 0);
			}

			if (dataLazyTime >= 0) {

				dataLazyTime = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("data.store.loadDataCommit", 1000 * 60);
			} else {
				dataLazyTime = -1;
			}

			return logDataManager.loadDataCommit(commitId, false, dataLazyTime >= 0, dataLazyTime);
		} else {
			return null;
		}
	}

	/**
	 * These delegates need logFileWriter, which init() or setLogFileWriter provides.
	 */
	public DataCommits getDataCommits() {
		return logFileWriter.getDataCommits();
	}

	public DataCommit getLastDataCommit() {
		return getLastDataCommit(null);
	}

	public DataCommit getLastDataCommit(DataCommitFilter dataCommitFilter) {
		return logFileWriter.getLastDataCommit(dataCommitFilter);
	}

	public Persistable getLastPersistableFromTempFile() throws Exception {
		return logFileWriter.getLastPersistableFromTempFile();
	}

	public DataCommit getLastTempDataCommit() {
		return logFileWriter.getLastTempDataCommit();
	}

	@Override
	public void cancel() {
		this.cancel = true;
	}

	@Override
	public String getConsumerDescription() {
		return "Store collection writer for " + lbmName + " (" + lbmId + ")";
	}

	public WriterRequest getRequest() {
		return request;
	}

	public void setRequest(WriterRequest request) {
		this.request = request;
	}

	public StoreCollectionBlockingQueue getLogRecordPersistenciesQueue() {
		return logRecordPersistenciesQueue;
	}

	public void setLogRecordPersistenciesQueue(StoreCollectionBlockingQueue logRecordPersistenciesQueue) {
		this.logRecordPersistenciesQueue = logRecordPersistenciesQueue;
	}

	public void setLogFileWriter(LogFileWriter logFileWriter) {
		this.logFileWriter = logFileWriter;
	}

	public boolean isHasNewData() {
		return hasNewData;
	}

	public void setHasNewData(boolean hasNewData) {
		this.hasNewData = hasNewData;
	}

	public String getLbmId() {
		return lbmId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public void setExecutionId(String executionId) {
		this.executionId = executionId;
	}

	public boolean isAllDataConsumed() {
		return allDataConsumed;
	}

	public void setAllDataConsumed(boolean allDataConsumed) {
		this.allDataConsumed = allDataConsumed;
	}

	public PerformanceValidationUnit getPerformanceValidationUnit() {
		return performanceValidationUnit;
	}

	public void setPerformanceValidationUnit(PerformanceValidationUnit performanceValidationUnit) {
		this.performanceValidationUnit = performanceValidationUnit;
	}

	/**
	 * The base writer collects no adapters and returns null.
	 */
	public Collection<StoreCollectionAdapter> getCollectedAdapters() {
		return null;
	}

	public Serializable getSourceExtraData() {
		return sourceExtraData;
	}

	public void setSourceExtraData(Serializable sourceExtraData) {
		this.sourceExtraData = sourceExtraData;
	}

	public boolean isCreateMode() {
		return createMode;
	}

	public void setCreateMode(boolean createMode) {
		this.createMode = createMode;
	}

	public boolean isNewDataWrote() {
		return newDataWrote;
	}

	public void setNewDataWrote(boolean newDataWrote) {
		this.newDataWrote = newDataWrote;
	}

	public StroeCollectionWriterStats getStats() {
		return stats;
	}

	public void setStats(StroeCollectionWriterStats stats) {
		this.stats = stats;
	}
	
	

}
