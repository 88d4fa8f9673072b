package zalmerio.eye.data.store.collection;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;

import zalmerio.eye.LogBrowsingManager;
import zalmerio.eye.SiteManagment;
import zalmerio.eye.common.JobStatus;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.eye.data.linear.DefaultLinearDataBuilder;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.linear.MultiLinearRecordBuilder;
import zalmerio.eye.data.log.LogDataSource;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.LogRecordBuilder;
import zalmerio.eye.data.log.MultiLogDataSource;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataReferenceBuilder;
import zalmerio.eye.data.source.LinearDataSource;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.collection.core.StoreCollectionBlockingQueue;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.log.LbmPersistencyInfo;
import zalmerio.eye.data.store.log.LogDataManager;
import zalmerio.eye.data.store.log.LogFileDataCommit;
import zalmerio.eye.data.store.log.LogRecordPersistency;
import zalmerio.eye.data.store.log.LogRecordPersistencyWrapper;
import zalmerio.eye.data.xml.XMLElementDataSource;
import zalmerio.eye.data.xml.XMLRecordBuilder;
import zalmerio.eye.logcollection.data.DataSourceResultDataPacket;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;

/**
 * Middle stage of a store collection: takes the batches of raw data packets produced by the
 * reader (DataPacketsWrapper), runs them through the log's record builder and hands the built
 * records on to the writer as batches of log record persistencies.
 * The record builder of the log is rewired to read from a DataPacketsDataSource, which serves
 * the pushed packets in arrival order.
 */
public class DataSourceResultsParser {

	protected final static Logger log = Logger.getLogger(DataSourceResultsParser.class);

	protected ParserRequest request;

	protected String lbmId;
	protected String lbmName;
	protected String executionId;
	protected LogBrowsingManager lbm;
	protected FilterCollection filterCollection;
	protected boolean allowDataPatternUpdate = false;
	protected boolean createMode = false;

	protected LbmPersistencyInfo lbmPersistencyInfo;

	protected LinearRecordBuilder linearRecordBuilder;
	protected LogRecordBuilder logRecordBuilder;
	protected DataPacketsDataSource dataPacketsDs;
	protected LogDataManager logDataManager;

	protected int dateColumnIndex = -1;
	protected String timeZone = TimeZone.getDefault().getID();

	/**
	 * Reader batches not yet parsed, oldest first.
	 */
	protected LinkedList<DataPacketsWrapper> dataPacketsWrappers = new LinkedList<DataPacketsWrapper>();

	/**
	 * Status of the reader batch parsed last; -1 marks the end of the data pushed by an owner
	 * parser.
	 */
	protected int readerStatus = DataPacketsWrapper.READER_OK_STATUS;

	protected boolean readerComplete = false;
	protected boolean allDataConsumed = false;
	protected boolean completed = false;
	protected boolean cancel = false;

	protected DataReference lastPacketDataRef = null;
	protected DataSourceMetaData lastPacketMetaData = null;
	protected MappedMultiDataReference lastMultiDataRef = null;
	protected MultiDataSourceMetaData lastMultiMetaData = null;

	protected StoreCollectionCommitLogExtraData lastCommitExtraData = null;

	/**
	 * Records restored before parsing started (a record held back by the last commit); they are
	 * put in front of the first wrapper this parser returns.
	 */
	protected LogRecordPersistenciesWrapper initialWrapper = null;

	protected PerformanceValidationUnit performanceValidationUnit;

	/**
	 * Used when the parser runs on its own thread (run()): reader batches are taken from the
	 * first queue and the built wrappers are pushed to the second.
	 */
	protected StoreCollectionBlockingQueue dsResultsQueue;
	protected StoreCollectionBlockingQueue logRecordPersistenciesQueue;

	protected boolean print = false;

	public DataSourceResultsParser() {
	}

	/**
	 * Reads the request and sets up the record builder. Returns false when there is no request,
	 * no such log or the builder cannot be set up.
	 */
	public boolean init() {
		if (request == null) {
			return false;
		}

		lbmId = request.getLbmId();
		executionId = request.getExecutionId();
		filterCollection = request.getFilterCollection();
		allowDataPatternUpdate = request.isAllowDataPatternUpdate();

		try {
			lbm = SiteManagment.getInstance().getLogBrowserManager(lbmId);
		} catch (Exception e) {
			log.error("Failed to load log " + lbmId + " for store collection parser", e);
			return false;
		}
		if (lbm == null) {
			log.warn("No log found for store collection parser of " + lbmId);
			return false;
		}

		lbmName = lbm.getName();

		try {
			initLogRecordBuilder();
		} catch (Exception e) {
			log.error("Failed to initialize record builder of log " + lbmName + " (" + lbmId + ")", e);
			return false;
		}

		if (linearRecordBuilder == null || dataPacketsDs == null) {
			log.warn("No record builder to parse collected data of log " + lbmName + " (" + lbmId + ")");
			return false;
		}

		RecordMask recordMask = lbm.getRecordMask();
		if (recordMask != null) {
			dateColumnIndex = recordMask.getDateColumnIndex();
		}

		return true;
	}

	/**
	 * Takes the log's own record builder and makes it read from the pushed packets, keeping the
	 * original text in each record.
	 */
	protected void initLogRecordBuilder() throws Exception {
		linearRecordBuilder = ((DefaultLinearDataBuilder) lbm.getDefaultLinearDataBuilder()).getLinearRecordsBuilder().getLinearRecordBuilder();
		if (linearRecordBuilder instanceof MultiLinearRecordBuilder) {
			MultiLinearRecordBuilder multiLinearRecordBuilder = (MultiLinearRecordBuilder) linearRecordBuilder;
			linearRecordBuilder = multiLinearRecordBuilder.getStoreRecordBuilder();
		}

		if (linearRecordBuilder instanceof LogRecordBuilder) {
			logRecordBuilder = (LogRecordBuilder) linearRecordBuilder;

			// The store behind the builder is taken before the builder is pointed at the packets.
			LinearDataSource lds = logRecordBuilder.getLinearDataSource();
			if (lds instanceof StoreDataSource storeDataSource) {
				logDataManager = storeDataSource.getLogDataManager();
			} else if (lds instanceof MultiLogDataSource multiLogDs) {
				StoreDataSource multiStoreDs = multiLogDs.getStoreDataSource();
				if (multiStoreDs != null) {
					logDataManager = multiStoreDs.getLogDataManager();
				}
			}

			dataPacketsDs = new DataPacketsDataSource();
			logRecordBuilder.setDataSource(dataPacketsDs);
			logRecordBuilder.setAddOrigDataToResult(true);
		} else if (linearRecordBuilder instanceof XMLRecordBuilder) {
			XMLRecordBuilder xmlRecordBuilder = (XMLRecordBuilder) linearRecordBuilder;
			XMLElementDataSource xmlDs = xmlRecordBuilder.getDataSource();
			dataPacketsDs = new DataPacketsDataSource();
			xmlDs.setDataSource(dataPacketsDs);
			xmlRecordBuilder.setAddOrigDataToResult(true);
		}
	}

	/**
	 * Restores the state kept by the last commit: its source extra data goes through
	 * updateSourceExtraData, and a record held back by it is queued to be written first.
	 */
	public void initQueue(Persistable lastPersistable, DataCommit lastDataCommit) throws Exception {
		if (lastDataCommit instanceof LogFileDataCommit) {
			LogFileDataCommit logFileDataCommit = (LogFileDataCommit) lastDataCommit;
			Serializable sourceExtraData = logFileDataCommit.getSourceExtraData();
			if (sourceExtraData != null) {
				updateSourceExtraData(sourceExtraData);
			}
		}

		if (lastCommitExtraData != null) {
			LogRecordPersistency heldBack = lastCommitExtraData.getLogRecordPersistency();
			if (heldBack != null) {
				if (heldBack instanceof LogRecordPersistencyWrapper) {
					((LogRecordPersistencyWrapper) heldBack).setReload(true);
				}
				initialWrapper = createLogRecordPersistenciesWrapper(lbmId);
				initialWrapper.addLogRecordPersistency(heldBack, true, this, null);
			}
		}

		if (print && lastPersistable != null) {
			System.out.println("Last persisted data of " + lbmName + " (" + lbmId + "): " + lastPersistable);
		}
	}

	/**
	 * Keeps commit extra data of this parser's own kind.
	 */
	protected void updateSourceExtraData(Serializable sourceExtraData) {
		if (sourceExtraData instanceof StoreCollectionCommitLogExtraData) {
			lastCommitExtraData = (StoreCollectionCommitLogExtraData) sourceExtraData;
		}
	}

	/**
	 * Queues a reader batch; it is parsed by the next call of nextWrapper.
	 */
	public synchronized void addDataPacketsWrapper(DataPacketsWrapper dataPacketsWrapper) {
		if (dataPacketsWrapper != null) {
			dataPacketsWrappers.addLast(dataPacketsWrapper);
		}
	}

	protected synchronized DataPacketsWrapper nextDataPacketsWrapper() {
		if (dataPacketsWrappers.isEmpty()) {
			return null;
		}
		return dataPacketsWrappers.removeFirst();
	}

	/**
	 * Pushes one packet straight to the packet source, as an owner parser does for the logs it
	 * routes data to. A null packet only passes the status; a complete or negative status ends
	 * the data.
	 */
	public void pushDataPacket(DataSourceResultDataPacket dataPacket, String sourceId, int readerStatus) {
		if (dataPacket != null && dataPacketsDs != null) {
			dataPacketsDs.addDataPacket(dataPacket);
		}

		this.readerStatus = readerStatus;

		if (readerStatus < 0 || isReaderCompleteStatus(readerStatus)) {
			readerComplete = true;
			allDataConsumed = true;
		}
	}

	protected boolean isReaderCompleteStatus(int status) {
		return status == DataPacketsWrapper.READER_COMPLETE_OK_STATUS ||
			status == DataPacketsWrapper.READER_COMPLETE_WITH_ERRORS_STATUS ||
			status == DataPacketsWrapper.READER_STOPPED_STATUS;
	}

	/**
	 * Parses every packet received so far into one wrapper. A wrapper without records is
	 * returned only once the data ended (so the writer can finish), or on failure or stop.
	 */
	public DataSourceResultsParserResponse nextWrapper(DataSourceResultsParserRequest parseRequest) {
		DataSourceResultsParserResponse response = new DataSourceResultsParserResponse();

		if (performanceValidationUnit == null) {
			PerformanceValidationRequest performanceValidationRequest = PerformanceValidationManager.getInstance().createPerformanceValidationRequest("dataStoreCollection", "parseData", "Log", lbmId,
					lbmName, "performance.validation.dataStoreCollection.parseData", -1L);
			performanceValidationUnit = PerformanceValidationManager.getInstance().createPerformanceValidationUnit(performanceValidationRequest);
		}

		performanceValidationUnit.start();

		LogRecordPersistenciesWrapper wrapper = createLogRecordPersistenciesWrapper(lbmId);
		boolean failed = false;
		boolean completeWithErrors = false;
		boolean stopped = cancel;

		try {
			if (initialWrapper != null) {
				wrapper.add(initialWrapper);
				initialWrapper = null;
			}

			response.setParsing();

			DataPacketsWrapper dataPacketsWrapper = null;
			while (!cancel && (dataPacketsWrapper = nextDataPacketsWrapper()) != null) {
				readerStatus = dataPacketsWrapper.getStatus();

				List dataPackets = dataPacketsWrapper.getDataPackets();
				if (dataPackets != null) {
					for (int i = 0; i < dataPackets.size(); i++) {
						Object dataPacket = dataPackets.get(i);
						if (dataPacket instanceof DataSourceResultDataPacket) {
							dataPacketsDs.addDataPacket((DataSourceResultDataPacket) dataPacket);
						}
					}
				}

				if (dataPacketsWrapper.isReaderFailed()) {
					failed = true;
					wrapper.setErrorMessage(dataPacketsWrapper.getErrorMessage());
				} else if (dataPacketsWrapper.isReaderStopped()) {
					stopped = true;
				} else if (dataPacketsWrapper.isReaderCompleteWithErrors()) {
					completeWithErrors = true;
				}

				if (dataPacketsWrapper.isReaderComplete()) {
					readerComplete = true;
					allDataConsumed = true;
				}
			}

			if (!failed && !stopped) {
				parseAvailableData(wrapper);
			}
		} catch (Exception e) {
			log.error("Failed to parse collected data of log " + lbmName + " (" + lbmId + ")", e);
			failed = true;
			wrapper.setErrorMessage(e.getMessage());
		}

		if (cancel || stopped) {
			wrapper.setParserStoppedStatus();
			completed = true;
		} else if (failed) {
			wrapper.setParserFailedStatus();
			response.setError("Failed to parse collected data of log " + lbmId);
			completed = true;
		} else if (allDataConsumed) {
			if (completeWithErrors) {
				wrapper.setParserCompleteWithErrorsStatus();
			} else {
				wrapper.setParserCompleteOkStatus();
			}
			completed = true;
		}

		updateWrapper(wrapper);

		if (!isWrapperEmpty(wrapper) || completed) {
			response.addLogRecordPersistenciesWrapper(wrapper);
		}

		if (completed) {
			if (!response.isError()) {
				response.setStatus(DataSourceResultsParserResponse.STATUS_FINISHED_PARSING);
			}
		} else if (response.getLogRecordPersistenciesWrappers().isEmpty()) {
			response.setWaitingForDataToParse();
		}

		performanceValidationUnit.stop();

		return response;
	}

	/**
	 * Builds records until the packet source runs dry and adds each accepted one to the wrapper.
	 * Once all data is consumed, the record the builder still holds (its last lines, read while
	 * looking for the next record's start) is built too.
	 */
	protected void parseAvailableData(LogRecordPersistenciesWrapper wrapper) throws Exception {
		while (!cancel && (dataPacketsDs.hasData() || allDataConsumed)) {
			Record record = linearRecordBuilder.buildNextRecord();
			if (!(record instanceof LogRecord)) {
				break;
			}

			LogRecord logRecord = (LogRecord) record;
			updateRecord(logRecord);

			if (filterCollection != null && !filterCollection.isRecordAccepted(logRecord)) {
				// Taking the rejected record's position lets the next record start its own.
				dataPacketsDs.getRecordSourceRef();
				continue;
			}

			LogRecordPersistencyWrapper logRecordPersistency = getLogRecordPersistency(logRecord, dataPacketsDs.getRecordSourceRef(),
					dataPacketsDs.getRecordSourceMetaData());
			if (logRecordPersistency != null) {
				wrapper.addLogRecordPersistency(logRecordPersistency, true, this, logRecord);
			}
		}
	}

	/**
	 * Hook to change a built record before it is stored; the base parser only stamps the read
	 * time on records that have none.
	 */
	protected void updateRecord(LogRecord logRecord) {
		if (logRecord.getRecordReadTime() <= 0) {
			logRecord.setRecordReadTime(System.currentTimeMillis());
		}
	}

	/**
	 * Parses on the calling thread until the data ends or the parser is cancelled: each reader
	 * batch popped from the input queue is parsed, and every wrapper built is pushed to the output
	 * queue.
	 */
	public void run() {
		if (dsResultsQueue == null || logRecordPersistenciesQueue == null) {
			log.warn("No queues set for store collection parser of " + lbmId);
			return;
		}

		DataSourceResultsParserRequest parserRequest = new DataSourceResultsParserRequest();
		while (!cancel && !completed) {
			DataPacketsWrapper dataPacketsWrapper = (DataPacketsWrapper) dsResultsQueue.pop();
			if (dataPacketsWrapper == null) {
				// The queue was cancelled.
				break;
			}
			try {
				addDataPacketsWrapper(dataPacketsWrapper);
				DataSourceResultsParserResponse response = nextWrapper(parserRequest);
				List<LogRecordPersistenciesWrapper> wrappers = response.getLogRecordPersistenciesWrappers();
				if (wrappers != null) {
					for (int i = 0; i < wrappers.size(); i++) {
						logRecordPersistenciesQueue.push(wrappers.get(i));
					}
				}
			} finally {
				dsResultsQueue.releaseData(dataPacketsWrapper);
			}
		}

		if (cancel && !completed) {
			LogRecordPersistenciesWrapper wrapper = createLogRecordPersistenciesWrapper(lbmId);
			wrapper.setParserStoppedStatus();
			completed = true;
			logRecordPersistenciesQueue.push(wrapper);
		}
	}

	/**
	 * Turns a built record into the persistency the writer stores, dated by the log's date
	 * column and tied to the source position it was read from.
	 */
	public LogRecordPersistencyWrapper getLogRecordPersistency(LogRecord record, DataReference sourceReference,
			DataSourceMetaData sourceMetaData) throws Exception {
		Object originalData = record.getOriginalData();
		String data = originalData == null ? null : originalData.toString();

		LogRecordPersistencyWrapper logRecordPersistency = createLogRecordPersistencyWrapper(record, data, timeZone);

		int dateIndex = dateColumnIndex;
		if (lbm != null && lbm.getRecordMask() != null) {
			dateIndex = lbm.getRecordMask().getDateColumnIndex(record);
		}
		logRecordPersistency.setDate(record.getDate(dateIndex));
		logRecordPersistency.setDataReference(record.getDataReference());
		logRecordPersistency.setSourceDataReference(sourceReference);
		logRecordPersistency.setSourceMetaData(sourceMetaData);
		logRecordPersistency.setLbmPersistencyInfo(lbmPersistencyInfo);
		logRecordPersistency.setRecord(record);
		logRecordPersistency.setCreatedTime(System.currentTimeMillis());
		logRecordPersistency.setReadTime(record.getRecordReadTime());

		return logRecordPersistency;
	}

	protected LogRecordPersistencyWrapper createLogRecordPersistencyWrapper(LogRecord record, String data, String timeZone) throws Exception {
		return new LogRecordPersistencyWrapper(data, timeZone);
	}

	protected LogRecordPersistenciesWrapper createLogRecordPersistenciesWrapper(String lbmId) {
		LogRecordPersistenciesWrapper wrapper = new LogRecordPersistenciesWrapper(lbmId);
		wrapper.setExecutionId(executionId);
		return wrapper;
	}

	protected boolean isWrapperEmpty(LogRecordPersistenciesWrapper wrapper) {
		return wrapper.isEmpty();
	}

	/**
	 * Called on each wrapper before it is returned: once all data is consumed, its last record is
	 * marked as the last one.
	 */
	protected void updateWrapper(LogRecordPersistenciesWrapper wrapper) {
		if (allDataConsumed && wrapper.getSize() > 0) {
			LogRecordPersistency lastPersistency = wrapper.getLogRecordPersistency(wrapper.getSize() - 1);
			if (lastPersistency != null) {
				lastPersistency.setLast(true);
			}
		}
	}

	public void cancel() {
		cancel = true;
	}

	/**
	 * Drops unparsed batches and releases the packet source.
	 */
	public boolean close() {
		synchronized (this) {
			dataPacketsWrappers.clear();
		}
		if (dataPacketsDs != null) {
			dataPacketsDs.dispose();
		}
		return true;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isReaderComplete() {
		return readerComplete;
	}

	public boolean isAllDataConsumed() {
		return allDataConsumed;
	}

	public ParserRequest getRequest() {
		return request;
	}

	public void setRequest(ParserRequest request) {
		this.request = request;
	}

	public String getLbmId() {
		return lbmId;
	}

	public String getExecutionId() {
		return executionId;
	}

	public FilterCollection getFilterCollection() {
		return filterCollection;
	}

	public boolean isAllowDataPatternUpdate() {
		return allowDataPatternUpdate;
	}

	public boolean isCreateMode() {
		return createMode;
	}

	public void setCreateMode(boolean createMode) {
		this.createMode = createMode;
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	public StoreCollectionCommitLogExtraData getLastCommitExtraData() {
		return lastCommitExtraData;
	}

	public void setLastCommitExtraData(StoreCollectionCommitLogExtraData lastCommitExtraData) {
		this.lastCommitExtraData = lastCommitExtraData;
	}

	public LogRecordPersistenciesWrapper getInitialWrapper() {
		return initialWrapper;
	}

	public void setInitialWrapper(LogRecordPersistenciesWrapper initialWrapper) {
		this.initialWrapper = initialWrapper;
	}

	public PerformanceValidationUnit getPerformanceValidationUnit() {
		return performanceValidationUnit;
	}

	public StoreCollectionBlockingQueue getDsResultsQueue() {
		return dsResultsQueue;
	}

	public void setDsResultsQueue(StoreCollectionBlockingQueue dsResultsQueue) {
		this.dsResultsQueue = dsResultsQueue;
	}

	public StoreCollectionBlockingQueue getLogRecordPersistencisQueue() {
		return logRecordPersistenciesQueue;
	}

	public void setLogRecordPersistencisQueue(StoreCollectionBlockingQueue logRecordPersistenciesQueue) {
		this.logRecordPersistenciesQueue = logRecordPersistenciesQueue;
	}

	/**
	 * Log source over the packets pushed to the parser, served once each in arrival order. It
	 * remembers where the packet being read came from, so records keep their source position.
	 */
	public class DataPacketsDataSource extends LogDataSource {

		private static final long serialVersionUID = -3260829912446532187L;

		protected LinkedList<DataSourceResultDataPacket> packets = new LinkedList<DataSourceResultDataPacket>();
		protected DataSourceResultDataPacket currentPacket;
		protected DataReference recordSourceRef;
		protected DataSourceMetaData recordSourceMetaData;
		protected boolean recordStarted = false;

		public synchronized void addDataPacket(DataSourceResultDataPacket dataPacket) {
			packets.addLast(dataPacket);
		}

		public synchronized boolean hasData() {
			return !packets.isEmpty();
		}

		/**
		 * Source position of the first packet read for the record built last, or of the last
		 * packet when the packets ran out while it was built.
		 */
		public DataReference getRecordSourceRef() {
			recordStarted = false;
			return recordSourceRef;
		}

		public DataSourceMetaData getRecordSourceMetaData() {
			return recordSourceMetaData;
		}

		@Override
		public synchronized LogDataSourceResult nextLogResult() throws Exception {
			if (packets.isEmpty()) {
				// The lines read so far end the record being built, so it resumes after the last
				// of them.
				if (currentPacket != null) {
					recordSourceRef = currentPacket.getDsRef();
					recordSourceMetaData = currentPacket.getDsMetaData();
				}
				return null;
			}

			currentPacket = packets.removeFirst();

			DataReference dsRef = currentPacket.getDsRef();
			DataSourceMetaData dsMetaData = currentPacket.getDsMetaData();

			if (dsRef instanceof MappedMultiDataReference) {
				if (lastMultiDataRef == null) {
					lastMultiDataRef = new MappedMultiDataReference();
				}
				lastMultiDataRef.merge((MappedMultiDataReference) dsRef, true);
			} else if (dsRef != null) {
				lastPacketDataRef = dsRef;
			}

			if (dsMetaData instanceof MultiDataSourceMetaData) {
				if (lastMultiMetaData == null) {
					lastMultiMetaData = new MultiDataSourceMetaData();
				}
				lastMultiMetaData.merge((MultiDataSourceMetaData) dsMetaData, true);
			} else if (dsMetaData != null) {
				lastPacketMetaData = dsMetaData;
			}

			if (!recordStarted) {
				recordSourceRef = dsRef;
				recordSourceMetaData = dsMetaData;
				recordStarted = true;
			}

			return currentPacket.getDataSourceResult();
		}

		/**
		 * Packets are served once; there is no way back.
		 */
		@Override
		public LogDataSourceResult prevLogResult() throws Exception {
			return null;
		}

		@Override
		public DataReference getRef() throws Exception {
			if (currentPacket != null && currentPacket.getDataSourceResult() != null) {
				return currentPacket.getDataSourceResult().getDataReference();
			}
			return null;
		}

		/**
		 * Positioning is not possible over pushed packets; the source stays where it is.
		 */
		@Override
		public void goToByRef(DataReference ref) throws Exception {
			if (print) {
				System.out.println("Ignoring positioning of packets source of " + lbmId + " to " + ref);
			}
		}

		@Override
		public DataReference getMedianRef(DataReference ref1, DataReference ref2) throws Exception {
			return ref1;
		}

		@Override
		public synchronized void goStart() throws Exception {
			currentPacket = null;
		}

		@Override
		public synchronized void goEnd() throws Exception {
			packets.clear();
		}

		@Override
		public Comparator getDataRefComparator() {
			return new FileDataSource().getDataRefComparator();
		}

		@Override
		public DataReferenceBuilder getDataReferenceBuilder() {
			return new FileDataSource().getDataReferenceBuilder();
		}

		@Override
		public JobStatus getJobStatus() {
			return null;
		}

		@Override
		public synchronized long getSize() {
			return packets.size();
		}

		@Override
		public File[] getDataAsFiles() {
			return new File[0];
		}

		@Override
		public String getID() {
			return "DataPacketsDataSource-" + lbmId;
		}

		@Override
		public String getName() {
			return "DataPacketsDataSource";
		}

		@Override
		public synchronized void dispose() {
			packets.clear();
			currentPacket = null;
		}

		@Override
		public boolean metaDataMatches(DataSourceMetaData prevMeta) {
			return true;
		}
	}
}
