/*
 * Groups incoming log records into a list of LogRecordsPersistency blocks and writes them as one
 * versioned unit. addLogRecordPersistency opens a new block when a record's date gives a different
 * step start from the previous record, or lies more than the event-date span away from the block's
 * minimum date. canAddLogRecordPersistency refuses records whose LBM info does not match, or whose
 * read-time step differs from the step of the earliest read time. write() builds a gzip-compressed
 * stream in memory, encrypts it when the LBM info asks for it, and returns it in a
 * MultiLogPersistentDataInfo; read() rebuilds the block list. Wrappers that are not writable never
 * enter a block; they are kept only to supply commit info.
 */
package zalmerio.eye.data.store.log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import zalmerio.config.Configuration;
import zalmerio.eye.LogManager;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.data.MultiPersistable;
import zalmerio.eye.data.store.data.MultiPersistentDataInfo;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableDetailsMap;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.data.PostCommitInfo;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.log.issues.LogDataInfoIssuesHelper;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.system.alerts.SystemAlert;
import zalmerio.eye.system.alerts.SystemAlertsManager;
import zalmerio.eye.util.DateUtil;
import zalmerio.eye.util.crypto.DataEncryptionFactory;
import zalmerio.eye.util.crypto.DataEncryptionImpl;
import zalmerio.eye.util.crypto.DataEncryptionInfo;

public class MultiLogRecordsPersistency extends MultiPersistable {

	private static final long serialVersionUID = -8510938315637925627L;
	
	/**
	 * Either given to the constructor or taken from the first record that carries one; matched in
	 * canAddLogRecordPersistency, passed to write requests and data infos, and the source of the
	 * encryption settings.
	 */
	protected LbmPersistencyInfo lbmPersistencyInfo;
	
	/**
	 * Recomputed from firstReadTime on each canAddLogRecordPersistency call; while it stays -1 the
	 * read-time check is skipped.
	 */
	protected long firstRecordReadBlockStartTime = -1;
	/**
	 * Step start taken from the date of the last writable record; when the next record's step
	 * start differs, a new block is opened.
	 */
	protected long lastRecordReadBlockStartTime = -1;
	
	protected long firstRecordEventDateStartTime = -1;
	protected long lastRecordEventDateBlockStartTime = -1;
	
	protected long lastRecordBlockStartTimeForUnorderedRecords = -1;
	
	/**
	 * Counts stored records whose special type is 2; copied into the data info by
	 * updatePersistentDataInfo.
	 */
	protected int numberOfUnparsedRecords = 0;
	
	/**
	 * Transient, so it is not carried by Java serialization; it is filled through
	 * updateFromPersistables or the setter, and inverted to id-to-source when the info is built.
	 */
	protected transient HashMap<String, Integer> sourcesToIds = null; 
	
	/**
	 * Shared by all step computations. Because it is transient it is null after deserialization,
	 * so the methods below re-create it lazily before use.
	 */
	protected transient Calendar cal;
	
	/**
	 * Descriptive spans read from configuration, with defaults "1d" and "10d"; the constructor
	 * turns them into numeric intervals through DateUtil.
	 */
	protected String LOG_RECORDS_READ_BLOCK_TIME_SPAN_STR = Configuration.getInstance().getPropertiesManager().getProperty("data.store.logRecordsReadBlockTimeSpan", "1d");
	protected String LOG_RECORDS_EVENT_DATE_BLOCK_TIME_SPAN_STR = Configuration.getInstance().getPropertiesManager().getProperty("data.store.logRecordsEventDateBlockTimeSpan", "10d");
	protected boolean SPLIT_BLOCKS_BY_EVENTS_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("data.store.splitBlocksByEventsTime", false);
	
	/**
	 * The value -1 disables the early-record limit. It is only consulted when
	 * STOP_COLLECTION_BY_EARLY_RECORD is true, and that field starts as false.
	 */
	protected long MAX_ALLOWED_PERIOD_OF_EARILER_EVENTS = Configuration.getInstance().getPropertiesManager().getPropertyAsLong("dataSourceResultsParser.maxAllowedPeriodOfEarlierEvents", -1);
	protected boolean STOP_COLLECTION_BY_EARLY_RECORD = false;
	/**
	 * 
	 *  version 1:
	 *      - written as Persistable object - meaning with version prefix
	 */
	public static final byte MULTI_LOG_RECORDS_PERSISTENCY_VERSION_1 = 1;
	/**
	 * Written by writeVersion; read() parses the body only when the stored version equals version
	 * 1.
	 */
	public static final byte MULTI_LOG_RECORDS_PERSISTENCY_CURRENT_VERSION = MULTI_LOG_RECORDS_PERSISTENCY_VERSION_1;
	
	/**
	 * Stays -1 only if the configured string is null; otherwise set in the constructor.
	 */
	protected long logRecordsReadBlockTimeSpan = -1;
	protected long logRecordsEventDateBlockTimeSpan = -1;
	
	protected long maxLogRecordsBlockTimeSpanForUnorderedRecords = -1;
	
	/**
	 * Earliest read time of any record offered, including wrappers that are not writable;
	 * canAddLogRecordPersistency derives the block's read step from it.
	 */
	protected long firstReadTime = -1;
	/**
	 * Lowest event date in the current block; set to the first record's date when a block opens,
	 * and -1 before any record arrives.
	 */
	protected long minRecordDate = -1;
	
	/**
	 * Set when any offered record, stored or not, reports isLast; adding records never clears it.
	 */
	protected boolean isLast = false;
	
	protected boolean needToVerifyDate = false;
	
	/**
	 * Latest wrapper that was not writable; write() and createPersistentDataInfo turn its source
	 * reference, metadata and expressions into commit info.
	 */
	protected transient LogRecordPersistencyWrapper lastNonAccecptedRecordPersistencyWrapper = null;
	
	protected boolean print = false;
	
	/**
	 * Creates the calendar and converts both configured spans; the block-splitting tests in
	 * addLogRecordPersistency compare against these intervals.
	 */
	public MultiLogRecordsPersistency() {
		this.cal = Calendar.getInstance();
		if (LOG_RECORDS_READ_BLOCK_TIME_SPAN_STR != null) {
			this.logRecordsReadBlockTimeSpan = DateUtil.getDescriptiveTimeInterval(LOG_RECORDS_READ_BLOCK_TIME_SPAN_STR);
		}
		if (LOG_RECORDS_EVENT_DATE_BLOCK_TIME_SPAN_STR != null) {
			this.logRecordsEventDateBlockTimeSpan = DateUtil.getDescriptiveTimeInterval(LOG_RECORDS_EVENT_DATE_BLOCK_TIME_SPAN_STR);
		}
	}
	/**
	 * Runs the default constructor first, so the spans are ready before the LBM info is stored.
	 */
	public MultiLogRecordsPersistency(LbmPersistencyInfo lbmPersistencyInfo) {
		this();
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	@Override
	protected void setCurrentVersion() {
		this.version = MULTI_LOG_RECORDS_PERSISTENCY_CURRENT_VERSION;
	}

	@Override
	public void addData(Persistable data) {
		if (data instanceof LogRecordPersistency) {
			addLogRecordPersistency((LogRecordPersistency)data);
		}
	}

	/**
	 * Event-date example with a span of 500: the block's minimum is 1000, so a record dated 1600
	 * gives 600 > 500 and opens a new block with minimum 1600; a record dated 900 gives 100, stays
	 * in the block and lowers the minimum to 900.
	 */
	public void addLogRecordPersistency(LogRecordPersistency logRecordPersistency) {
		if (this.cal == null) {
			this.cal = Calendar.getInstance();
		}
		long recordReadTime = logRecordPersistency.getReadTime();
		if (logRecordPersistency instanceof LogRecordPersistencyWrapper) {
			LogRecordPersistencyWrapper logRecordPersistencyWrapper = (LogRecordPersistencyWrapper) logRecordPersistency;
			// A wrapper that is not writable is not stored. It only updates firstReadTime, the
			// last flag and the commit wrapper, then returns.
			if (!logRecordPersistencyWrapper.isWritable()) {
				this.setLastNonAccecptedRecordPersistencyWrapper(logRecordPersistencyWrapper);
				if (this.firstReadTime == -1 || recordReadTime < this.firstReadTime) {
					this.firstReadTime = recordReadTime;
				}
				if (((LogRecordPersistencyWrapper) logRecordPersistency).isLast()) {
					setLast(true);
				}
				return;
			}
		}
		long recordDate = logRecordPersistency.getDate();
		// The step start comes from the record's event date, not its read time, even though it
		// uses the read-block span.
		long recordReadBlockStartTime = DateUtil.getStartTimeByStep(recordDate, logRecordsReadBlockTimeSpan, cal);
		// On the first record current is null, so a block is always opened before anything is
		// stored.
		if (current == null || recordReadBlockStartTime != lastRecordReadBlockStartTime 
				|| (recordDate - minRecordDate > logRecordsEventDateBlockTimeSpan) 
				|| (minRecordDate - recordDate > logRecordsEventDateBlockTimeSpan)) {
			if (print && this.current != null && (
					(recordDate - minRecordDate > logRecordsEventDateBlockTimeSpan) 
					|| (minRecordDate - recordDate > logRecordsEventDateBlockTimeSpan))
					) {
				System.out.println("Current record date " + new Date(recordDate) + " of record " +
				                    logRecordPersistency.getData() + " exceeds " + LOG_RECORDS_EVENT_DATE_BLOCK_TIME_SPAN_STR + 
				                    " from first record date " + new Date(minRecordDate));
			}
			// The new block is appended through addPersistable. currentDataSize restarts so it
			// measures only this block, while dataSize keeps growing across all blocks.
			current = new LogRecordsPersistency();
			addPersistable(current);	
			currentDataSize = 0;
			minRecordDate = recordDate;
		}
		// The first non-null file name is kept; a later, different name is ignored and at most
		// printed.
		String tempStoreFileName = logRecordPersistency.getFileName();
		if (tempStoreFileName != null) {
			String currTempStoreFileName = getFileName();
			if (currTempStoreFileName == null) {
				setFileName(tempStoreFileName);
			} else {
				// Cannot set source file name
				if (print && !currTempStoreFileName.equalsIgnoreCase(tempStoreFileName)) {
					System.out.println(this.getClass().getName() + " - Log records persistency already has source file name set (" + currTempStoreFileName + ")." +
				" Can't set different file name (" + tempStoreFileName + ")");
				}
			}
		}
		// A record with null data still updates the step start, dates, times and flags below, but
		// it is neither stored nor counted in the sizes.
		if (logRecordPersistency.getData() != null) {
			((LogRecordsPersistency)current).addLogRecordPersistency(logRecordPersistency);
			// Size is the length() of the record's data, added to both the block total and the
			// overall total.
			long logRecordPersistencySize = logRecordPersistency.getData().length();
			currentDataSize += logRecordPersistencySize;
			dataSize += logRecordPersistencySize;
			// record special type 2: unparsed record
			if (logRecordPersistency.getRecordSpecialType() == 2) {
				++numberOfUnparsedRecords;
			}
		}
		lastRecordReadBlockStartTime = recordReadBlockStartTime;
		// Right after a block opens, minRecordDate already equals recordDate, so this branch only
		// acts for earlier records inside an existing block.
		if (minRecordDate == -1 || recordDate < minRecordDate) {
			// Example: with minimum 5000, a limit of 1000 and a record dated 3500, the gap is 1500
			// > 1000, so an alert may be raised.
			if (this.STOP_COLLECTION_BY_EARLY_RECORD && minRecordDate != -1 && this.MAX_ALLOWED_PERIOD_OF_EARILER_EVENTS != -1 && (minRecordDate - recordDate > this.MAX_ALLOWED_PERIOD_OF_EARILER_EVENTS)) {
				String lbmId = (lbmPersistencyInfo != null? lbmPersistencyInfo.getLbmId() : "NA");
				LogManager logManager = LogsManager.getInstance().getLogManager(lbmId);
				// Collection is switched off right after the alert, so further early records do
				// not raise another alert while collection stays disallowed.
				if (logManager.isCollectionAllowed()) {
					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
					String key = "dataStore_earlyEvent_" + lbmId;
					String policyId = "monitor_jobs_policy";
					String subject = "Early record in collection of " + lbmId;
					String message = "Record from " + sdf.format(new Date(recordDate)) + " is earlier than record from last collection from date " + sdf.format(new Date(minRecordDate));
					SystemAlert alert = new SystemAlert(
							9, 
							key, 
							policyId, 
							"DefaultSystemAlertsTemplate", 
							2, 
							"DATA_STORE_COLLECTION", 
							message);
					HashMap<String, Object> extraData = new HashMap<String, Object>();
					extraData.put("ALERT_SUBJECT", subject);
					extraData.put("ALERT_CONTENT", message);
					alert.setExtraData(extraData);
					SystemAlertsManager.getInstance().addAlert(alert);
					logManager.setCollectionAllowed(false);
				}
			}
			minRecordDate = recordDate;
		}
		// The last record's time zone replaces any earlier one; canWriteToSameFile compares
		// against it.
		this.timeZone = logRecordPersistency.getTimeZone();
		// Keeps the largest org block id seen; write() copies it into the info when it is not -1.
		if (logRecordPersistency.getOrgBlockId() > getOrgBlockId()) {
			setOrgBlockId(logRecordPersistency.getOrgBlockId());
		}
		if (firstReadTime == -1 || recordReadTime < firstReadTime) {
			this.firstReadTime = recordReadTime;
		}
		if (logRecordPersistency.isLast()) {
			setLast(true);
		}
	}
	@Override
	public boolean canAddData(Persistable data) {
		boolean canAddData = super.canAddData(data);
		if (data instanceof LogRecordPersistency) {
			if (canAddData) {
				canAddData = canAddLogRecordPersistency((LogRecordPersistency)data);
			}
			return canAddData;
		}
		return canAddData;
	}
	/**
	 * Package-visible switch, true by default; when false, the read-time step check below is
	 * skipped and only the LBM info must match.
	 */
	boolean limitBlockTimeInterval = true;
	/**
	 * Accepts a record only if its LBM info matches this object's and, when the read step is
	 * known, its read time falls in the same step as firstReadTime.
	 */
	protected boolean canAddLogRecordPersistency(LogRecordPersistency logRecordPersistency) {
		LbmPersistencyInfo recordLbmPersistencyInfo = logRecordPersistency.getLbmPersistencyInfo();
		LbmPersistencyInfo currentLbmPersistencyInfo = getLbmPersistencyInfo();
		// This adoption is a side effect that stays in place even if the read-time check below
		// then rejects the record.
		if (currentLbmPersistencyInfo == null && recordLbmPersistencyInfo != null) {
			// Setting current lbmPersistencyInfo 
			this.setLbmPersistencyInfo(recordLbmPersistencyInfo);
			// retrieving current as added
			currentLbmPersistencyInfo = getLbmPersistencyInfo();
		}
		if (!LbmPersistencyInfo.infosMatch(recordLbmPersistencyInfo, currentLbmPersistencyInfo)) {
			return false;
		}
		if (this.limitBlockTimeInterval) {
			long logRecordPersistencyReadStartTime = -1;
			if (cal == null) {
				cal = Calendar.getInstance();
			}
			// Recomputed on each call because firstReadTime can move earlier as records arrive.
			if (this.firstReadTime != -1) {
				firstRecordReadBlockStartTime = DateUtil.getStartTimeByStep(this.firstReadTime, logRecordsReadBlockTimeSpan, cal);
			}
			if (firstRecordReadBlockStartTime != -1) {
				long logRecordPersistencyReadTime = logRecordPersistency.getReadTime();
				logRecordPersistencyReadStartTime = DateUtil.getStartTimeByStep(logRecordPersistencyReadTime, logRecordsReadBlockTimeSpan, cal);
				// Example: when firstReadTime and the record's read time fall in different
				// read-span steps, their step starts differ and the record is refused.
				if (logRecordPersistencyReadStartTime != firstRecordReadBlockStartTime) {
					if (print) {
						System.out.println("Cannot add log record persistency: block read time start = " + new Date(firstRecordReadBlockStartTime) + 
								", record read time = " + new Date(logRecordPersistencyReadStartTime) + ", data size = " + this.getDataSize());
					}
					return false;
				}
			}
		}
		return true;
	}
	@Override
	public boolean canWriteToSameFile(PersistentDataInfo lastPersistableDataInfo) {
		if (lastPersistableDataInfo instanceof MultiLogPersistentDataInfo) {
			MultiLogPersistentDataInfo multiLogPersistentDataInfo = (MultiLogPersistentDataInfo)lastPersistableDataInfo;
			String lastTimeZone = multiLogPersistentDataInfo.getTimeZone();
			return DateUtil.timeZoneMatches(this.getTimeZone(), lastTimeZone);
		}
		return true;
	}	
	@Override
	protected MultiPersistentDataInfo createMultiPersistentDataInfo(long lastReadTime, byte[] bytes, long totalDataLength,
			long startTime, long endTime) {
		return new MultiLogPersistentDataInfo(lastReadTime, bytes, totalDataLength, startTime, endTime);
	}
	@Override
	protected void updatePersistentDataInfo(PersistentDataInfo persistentDataInfo) {
		super.updatePersistentDataInfo(persistentDataInfo);
		if (persistentDataInfo instanceof MultiLogPersistentDataInfo) {
			MultiLogPersistentDataInfo multiPersistentDataInfo = (MultiLogPersistentDataInfo) persistentDataInfo;
			multiPersistentDataInfo.setNumberOfUnparsedRecords(this.numberOfUnparsedRecords);
			multiPersistentDataInfo.setLbmPersistencyInfo(this.lbmPersistencyInfo);
			HashMap<String, Integer> sourcesToIds = getSourcesToIds();
			if (sourcesToIds != null && sourcesToIds.size() > 0) {
				HashMap<Integer, String> sources = new HashMap<Integer, String>();
				for (Iterator<Map.Entry<String,Integer>> it = sourcesToIds.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Integer> entry = it.next();
					String source = entry.getKey();
					Integer id = entry.getValue();
					sources.put(id, source);
				}
				multiPersistentDataInfo.setSources(sources);
			}
		}
		
	}
	@Override
	public FilePersistable getPersistable() {
		return new LogRecordsPersistency();
	}
	
	@Override
	public PersistableWriteRequest createWriteRequest() {
		LogPersistableWriteRequest writeRequest = new LogPersistableWriteRequest();
		writeRequest.setLbmPersistencyInfo(this.lbmPersistencyInfo);
		// check if need to write extra data
		if (this.lbmPersistencyInfo != null) {
			int[] storeCols = this.lbmPersistencyInfo.getStoreDataTransformersColumns();
			if (storeCols != null && storeCols.length > 0) {
				writeRequest.setWriteExtraData(true);
			}
		}
		if (this.sourcesToIds != null && this.sourcesToIds.size() > 0) {
			writeRequest.setWriteSourceKeys(true);
		}
		// post-commit info
		writeRequest.setPostCommitInfo(createPostCommitInfo());
		writeRequest.setPostCommitMaxTime(System.currentTimeMillis() + LogDataInfoIssuesHelper.MAX_TIME_RANGE);
		return writeRequest;
	}
	@Override
	public PostCommitInfo createPostCommitInfo() {
		LogDataPostCommitInfo lodDataPostCommitInfo = new LogDataPostCommitInfo();
		// Hands this object's own Calendar instance to the post-commit info instead of creating a
		// new one.
		lodDataPostCommitInfo.setCal(cal);
		return lodDataPostCommitInfo;
	}
	@Override
	public boolean isWritable() {
		return this.persistables != null && this.persistables.size() > 0;
	}
	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		if (this.persistables == null || this.persistables.size() <= 0) {
			return null;
		}
		FilePersistable persistable = null;
		long totalDataLength = 0;
		long newDataLength = 0;
		long lastReadTime = 0;
		long startTime = -1;
		long endTime = -1;
		writeVersion(out);
		out.writeInt(this.persistables.size());
		ArrayList infos = new ArrayList();
		for (int i = 0; i < this.persistables.size(); ++i) {
			persistable = this.persistables.get(i);
			if (persistable.getReadTime() > lastReadTime) {
				lastReadTime = persistable.getReadTime();
			}
			PersistentDataInfo info = persistable.write(out, request);
			infos.add(info);
			long time = info.getDataStartTime();
			if (startTime == -1 || time < startTime) {
				startTime = time;
			}
			if (time > endTime) {
				endTime = time;
			}
			totalDataLength += info.getDataLength();
			newDataLength += info.getNewDataLength();
   		}
		MultiPersistentDataInfo multiInfo = createMultiPersistentDataInfo(lastReadTime,
				null, totalDataLength, 
				startTime, endTime);
		multiInfo.setNewDataLength(newDataLength);
		multiInfo.setInfos(infos);
		if (this.getOrgBlockId() != -1) {
			multiInfo.setBlockId(this.getOrgBlockId());
		}
		if (!this.isOrdered()) {
			multiInfo.setOrdered(false);
		}
		updatePersistentDataInfo(multiInfo);
		return multiInfo;
	}
	@Override
	public PersistentDataInfo write() throws Exception {
		if (this.persistables == null || this.persistables.size() <= 0) {
			return null;
		}
		ObjectOutputStream bytesObjectOut = null;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		long totalDataLength = 0;
		long newDataLength = 0;
		int totalDataCount = 0;
		long lastReadTime = 0;
		byte[] bytes = null;
		ArrayList infos = new ArrayList();
		LogPersistableWriteRequest request = (LogPersistableWriteRequest) createWriteRequest();
		try {
		    bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
		    writeVersion(bytesObjectOut);
		    bytesObjectOut.writeInt(this.persistables.size());
		    for (int i = 0; i < this.persistables.size(); ++i) {
				FilePersistable persistable = this.persistables.get(i);
				if (persistable.getReadTime() > lastReadTime) {
					lastReadTime = persistable.getReadTime();
				}
				PersistentDataInfo info = persistable.write(bytesObjectOut, request);
				infos.add(info);
				totalDataLength += info.getDataLength();
				newDataLength += info.getNewDataLength();
				totalDataCount += info.getDataCount();
	    	}
		} finally {
		   // Closing finishes the GZIP stream, so the byte array is taken only afterwards; an
		   // error during close is swallowed.
		   if(bytesObjectOut != null) try{ bytesObjectOut.close(); } catch(Exception ignore){}
		}
		bytes = bytesOut.toByteArray();
        // Encrypt data if needed
		if (this.lbmPersistencyInfo != null) {
			DataEncryptionInfo dataEncryptionInfo = this.lbmPersistencyInfo.getDataEncryptionInfo();
			if (dataEncryptionInfo != null) {
				DataEncryptionFactory dataEncryptionFactory = DataEncryptionFactory.getInstance();
				DataEncryptionImpl dataEncryptionImpl = dataEncryptionFactory.getDataEncryptionImpl(dataEncryptionInfo.getDataEncryptionKey());
				if (dataEncryptionImpl != null) {
					bytes = dataEncryptionImpl.encrypt(bytes);
				}
			}
		}
		// Start and end come from this object's own data start and end times, unlike write(out,
		// request), which derives them from the block infos.
		MultiLogPersistentDataInfo multiInfo = (MultiLogPersistentDataInfo) createMultiPersistentDataInfo(lastReadTime,
				bytes, totalDataLength, 
				getDataStartTime(), getDataEndTime());
		multiInfo.setNewDataLength(newDataLength);
		multiInfo.setDataCount(totalDataCount);
		updatePersistentDataInfo(multiInfo);
		multiInfo.setInfos(infos);
		multiInfo.setLastReadTime(lastReadTime);
		if (this.getOrgBlockId() != -1) {
			multiInfo.setBlockId(this.getOrgBlockId());
		}
		if (!this.isOrdered()) {
			multiInfo.setOrdered(false);
		}
		// Commit info is attached only when the last non-writable wrapper has both a data
		// reference and metadata.
		if (this.lastNonAccecptedRecordPersistencyWrapper != null) {
			DataReference dataRef = this.lastNonAccecptedRecordPersistencyWrapper.getSourceDataReference();
			DataSourceMetaData metaData = this.lastNonAccecptedRecordPersistencyWrapper.getSourceMetaData();
			HashMap<String, DataExpression> dataExpressions = this.lastNonAccecptedRecordPersistencyWrapper.getDataExpressions();
			if (dataRef != null && metaData != null) {
				LogCommitDataInfo logCommitDataInfo = new LogCommitDataInfo(dataRef, metaData);
				logCommitDataInfo.setDataExpressions(dataExpressions);
				multiInfo.setCommitDataInfo(logCommitDataInfo);
			}
		}
		// This is the post-commit info of the request created above, the same request passed to
		// every block write.
		multiInfo.setLogDataPostCommitDataInfo(request.getPostCommitInfo());
		return multiInfo;
	}
	@Override
	public void updateFromPersistables(PersistableDetailsMap detailsMap) {
		super.updateFromPersistables(detailsMap);
		HashMap<String, Integer> sourcesMap = detailsMap.getSourcesToIds();
		if (sourcesMap != null) {
			this.setSourcesToIds(sourcesMap);
		}
	}
	@Override
	public PersistentDataInfo createPersistentDataInfo() {
		if (this.lastNonAccecptedRecordPersistencyWrapper != null) {
			MultiPersistentDataInfo multiInfo = new MultiPersistentDataInfo();
			multiInfo.setLastReadTime(lastNonAccecptedRecordPersistencyWrapper.getReadTime());
			DataReference dataRef = lastNonAccecptedRecordPersistencyWrapper.getSourceDataReference();
			DataSourceMetaData metaData = lastNonAccecptedRecordPersistencyWrapper.getSourceMetaData();
			HashMap<String, DataExpression> dataExpressions = lastNonAccecptedRecordPersistencyWrapper.getDataExpressions();
			if (dataRef != null && metaData != null) {
				LogCommitDataInfo logCommitDataInfo = new LogCommitDataInfo(dataRef, metaData);
				logCommitDataInfo.setDataExpressions(dataExpressions);
				multiInfo.setCommitDataInfo(logCommitDataInfo);
			}
			return multiInfo;
		}
		return null;
	}
	@Override
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		updateFromReadRequest(request);
		readVersion(in);
		if (this.version == MULTI_LOG_RECORDS_PERSISTENCY_VERSION_1) {
			this.readVersion1(in, request); 
		}
	}
	/**
	 * Reads the block count, then each block in order with ids 0 to len-1, widening the data start
	 * and end times. The new list and the last block become persistables and current together
	 * inside a synchronized block, so later adds continue the last block; a count of 0 gives an
	 * empty list and a null current.
	 */
	public void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		ArrayList list = new ArrayList();
		long startTime;
		long endTime;
		FilePersistable lastPersistable = null;
		int len = in.readInt();
		for (int i = 0; i < len; ++i) {
			FilePersistable persistable = getPersistable();
			persistable.read(in, request);
			persistable.setId(i);
			if (i == len - 1) {
				lastPersistable = persistable;
			}
			list.add(persistable);
			startTime = persistable.getDataStartTime();
			if (getDataStartTime() == -1 || startTime < getDataStartTime()) { 
				setDataStartTime(startTime);
			}
			endTime = persistable.getDataEndTime();
			if (endTime > getDataEndTime()) {
				setDataEndTime(endTime);
			}
		}
		synchronized (this) {
			persistables = list;
			current = lastPersistable;
		}
	}
	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}
	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}
	public long getLastRecordBlockStartTimeForUnorderedRecords() {
		return lastRecordBlockStartTimeForUnorderedRecords;
	}
	public void setLastRecordBlockStartTimeForUnorderedRecords(long lastRecordBlockStartTimeForUnorderedRecords) {
		this.lastRecordBlockStartTimeForUnorderedRecords = lastRecordBlockStartTimeForUnorderedRecords;
	}
	public boolean isLast() {
		return isLast;
	}
	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}
	public boolean isNeedToVerifyDate() {
		return needToVerifyDate;
	}
	public void setNeedToVerifyDate(boolean needToVerifyDate) {
		this.needToVerifyDate = needToVerifyDate;
	}
	public LogRecordPersistencyWrapper getLastNonAccecptedRecordPersistencyWrapper() {
		return lastNonAccecptedRecordPersistencyWrapper;
	}
	public void setLastNonAccecptedRecordPersistencyWrapper(LogRecordPersistencyWrapper lastNonAccecptedRecordPersistencyWrapper) {
		this.lastNonAccecptedRecordPersistencyWrapper = lastNonAccecptedRecordPersistencyWrapper;
	}
	public HashMap<String, Integer> getSourcesToIds() {
		return sourcesToIds;
	}
	/**
	 * Stores the given map object itself, so later changes to it by the caller are seen here.
	 */
	public void setSourcesToIds(HashMap<String, Integer> sourcesToIds) {
		this.sourcesToIds = sourcesToIds;
	}
	
}
