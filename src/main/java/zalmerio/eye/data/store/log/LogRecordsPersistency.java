/*
 * Holds the log-record persistencies of one file block, keeps running totals (data size, unparsed
 * count, start, end and read times) as records are added, and serializes or restores them. Each
 * write path writes a base time (the block's data start time) and the record count, has every
 * record rebase its date to that base and write itself, and sums the per-record results into one
 * LogRecordsPersistencyDataInfo with commit metadata. readVersion1 reverses the layout and re-adds
 * each record through addLogRecordPersistency, so the totals are rebuilt. prepareData merges
 * records from several sources in date order, fills unverified dates from neighbouring records,
 * maps source keys to ids, and may reorder trailing wrapper records by host or time.
 */
package zalmerio.eye.data.store.log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.LogInfo;
import zalmerio.eye.LogsManager;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.MappedMultiDataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.source.meta.MultiDataSourceMetaData;
import zalmerio.eye.data.store.data.Persistable;
import zalmerio.eye.data.store.data.PersistableDetailsMap;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.StoreOutput;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.util.hosts.HostsManager;

public class LogRecordsPersistency extends FilePersistable {

	private static final long serialVersionUID = -4827673844926808702L;
	protected static final Logger log = Logger.getLogger(LogRecordsPersistency.class);

	protected static final String NULL_STRING = new String(new byte[] {1,2});
	
	public static final String LOG_RECORDS_PERSISTENCY_TYPE = "LogRecordsPersistencyType";

	public static final byte LOG_RECORDS_PERSISTENCY_VERSION_1 = 1;
	
	/**
	 * Stored into the inherited version field by setCurrentVersion and written by writeVersion;
	 * read dispatches only on version 1.
	 */
	public static final byte LOG_RECORDS_PERSISTENCY_CURRENT_VERSION = LOG_RECORDS_PERSISTENCY_VERSION_1;
	
	/**
	 * Key in the details map under which prepareData stores a record date as a decimal string; a
	 * later prepareData reads it when the newest record needs date verification.
	 */
	public static final String LAST_RECORD_DATE_ATT = "lastRecordDate";
	
	/**
	 * Both flags are read once, when the class loads; by default blocks are organized by host and
	 * not by time. When both are on, time ordering wins in orderRecentVirtualEventsByHostOrTime.
	 */
	public static boolean SHOULD_ORGANIZE_BLOCKS_BY_HOST = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("virtualhost.shouldOrganizeBlocksByHost", true);
	public static boolean SHOULD_ORGANIZE_BLOCKS_BY_TIME = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("virtualhost.shouldOrganizeBlocksByTime", false);

	/**
	 * Insertion order until prepareData replaces or reorders the list.
	 */
	protected List<LogRecordPersistency> logRecordPersistencies = new ArrayList<LogRecordPersistency>();

	/**
	 * Sum of getDataSize of every record added through addLogRecordPersistency; reset only by
	 * clear.
	 */
	protected long dataSize = 0;
	
	/**
	 * Transient, so it is false again after Java deserialization of this object.
	 */
	protected transient boolean hasNewData = false;
	/**
	 * Counts records whose special type is 2; clear does not reset it.
	 */
	protected int numberOfUnparsedRecords = 0;
	
	protected boolean internStrings = true;
	/**
	 * Sticky: set when any added wrapper needs date verification and never reset by adding
	 * records.
	 */
	protected boolean needToValidateDates = false;
	
	/**
	 * When true, addLogRecordPersistency prints a message if a record carries a file name that
	 * differs from the block's.
	 */
	protected boolean print = false;
	
	public LogRecordsPersistency() {
	}
	
	/**
	 * The given list is stored as is, not copied, and no totals (size, dates, unparsed count) are
	 * computed from it.
	 */
	public LogRecordsPersistency(List logRecordPersistencies) {
		this.logRecordPersistencies = logRecordPersistencies;
	}

	@Override
	protected void setCurrentVersion() {
		this.version = LOG_RECORDS_PERSISTENCY_CURRENT_VERSION;
	}
	
	/**
	 * Stream layout: version byte, base long, record count int, then each record's own data.
	 * Returns null and writes nothing when the list is empty. The metadata and reference come from
	 * the last record that has both, the expressions from the last record that has any, and with
	 * source keys these are merged into multi-source containers.
	 */
	@Override
	public PersistentDataInfo write(ObjectOutputStream out,
			PersistableWriteRequest request) throws Exception {
		if (this.logRecordPersistencies != null && this.logRecordPersistencies.size() > 0) {
			LogRecordPersistency logRecordPersistency = null;
			
			long totalDataLength = 0;
			long newDataLength = 0;
			int totalDataCount = 0;
			
			long lastReadTime = 0;
			
			// The base is the block's earliest date; readVersion1 reads it back and passes it to
			// updateDate to turn stored offsets into absolute dates again.
			long base = getDataStartTime();
		
			writeVersion(out);
			out.writeLong(base);
			out.writeInt(this.logRecordPersistencies.size());
			
			DataSourceMetaData metaData = null;
			DataReference dataRef = null;
			
			HashMap<String, DataExpression> dataExpressions = null;
			
			MultiDataSourceMetaData multiMetaData = null;
			MappedMultiDataReference multiDataRef = null;
			
			String source = null;
			
			for (int i = 0; i < this.logRecordPersistencies.size(); i++) {
				logRecordPersistency = this.logRecordPersistencies.get(i);
				// Must run before the record writes itself, so its date is encoded as an offset
				// from base.
				logRecordPersistency.updateTimeOffset(base);
				
				if (logRecordPersistency.getSourceMetaData() != null && logRecordPersistency.getSourceDataReference() != null) {
					metaData = logRecordPersistency.getSourceMetaData();
					dataRef = logRecordPersistency.getSourceDataReference();
				}
				
				if (logRecordPersistency.getDataExpressions() != null) {
					dataExpressions = logRecordPersistency.getDataExpressions();
				}
				
				// metaData carries over from an earlier record when this one has none, so that
				// earlier source is registered again under the same key, which only overwrites the
				// same entry.
				if (metaData != null) {
					source = metaData.getSourceKey();
					if (source != null) {
						if (multiMetaData == null) {
							multiMetaData = new MultiDataSourceMetaData();
						}
						if (multiDataRef == null) {
							multiDataRef = new MappedMultiDataReference();
						}
						
						multiMetaData.setDataSourceMetaData(source, metaData);
						multiDataRef.setDataReference(source, dataRef);
					}
				}
				
				if (logRecordPersistency.getReadTime() > lastReadTime) {
					lastReadTime = logRecordPersistency.getReadTime();
				}
				
				PersistentDataInfo info = logRecordPersistency.write(out, request);
				totalDataLength += info.getDataLength();
				newDataLength += info.getNewDataLength();
				totalDataCount += info.getDataCount();
			}

			// With at least one source key seen, the multi-source containers replace the single
			// metadata and reference of the last record.
			if (multiMetaData != null && multiDataRef != null) {
				dataRef = multiDataRef;
				metaData = multiMetaData;
			}
			
			LogCommitDataInfo commitDataInfo = new LogCommitDataInfo(dataRef, metaData);
			commitDataInfo.setDataExpressions(dataExpressions);
			
			// The byte payload is null because the data went straight to the caller's stream.
			LogRecordsPersistencyDataInfo persistentDataInfo = new LogRecordsPersistencyDataInfo(lastReadTime, null, totalDataLength, getDataStartTime(), getDataEndTime(), commitDataInfo);
			persistentDataInfo.setNewDataLength(newDataLength);
			persistentDataInfo.setDataCount(totalDataCount);
			persistentDataInfo.setNumberOfUnparsedRecords(this.numberOfUnparsedRecords);
			return persistentDataInfo;
		}
		
		return null;
	}

	/**
	 * Same layout as the stream variant minus the version header; it merges no multi-source
	 * metadata and sums only the total data length, leaving the new-data length and count unset.
	 */
	@Override
	public PersistentDataInfo write(StoreOutput out) throws Exception {
		if (this.logRecordPersistencies != null && this.logRecordPersistencies.size() > 0) {
			LogRecordPersistency logRecordPersistency = null;
			
			long totalDataLength = 0;
			
			long lastReadTime = 0;
			
			long base = getDataStartTime();
		
			out.writeLong(base);
			out.writeInt(this.logRecordPersistencies.size());
			
			DataSourceMetaData metaData = null;
			DataReference dataRef = null;
			
			HashMap<String, DataExpression> dataExpressions = null;
			
			for (int i = 0; i < this.logRecordPersistencies.size(); i++) {
				logRecordPersistency = this.logRecordPersistencies.get(i);
				logRecordPersistency.updateTimeOffset(base);
				
				if (logRecordPersistency.getSourceMetaData() != null && logRecordPersistency.getSourceDataReference() != null) {
					metaData = logRecordPersistency.getSourceMetaData();
					dataRef = logRecordPersistency.getSourceDataReference();
				}
				
				if (logRecordPersistency.getDataExpressions() != null) {
					dataExpressions = logRecordPersistency.getDataExpressions();
				}
				
				if (logRecordPersistency.getReadTime() > lastReadTime) {
					lastReadTime = logRecordPersistency.getReadTime();
				}
				
				PersistentDataInfo info = logRecordPersistency.write(out);
				totalDataLength += info.getDataLength();
			}
			
			LogCommitDataInfo commitDataInfo = new LogCommitDataInfo(dataRef, metaData);
			commitDataInfo.setDataExpressions(dataExpressions);
			
			LogRecordsPersistencyDataInfo persistentDataInfo = new LogRecordsPersistencyDataInfo(lastReadTime, null, totalDataLength, getDataStartTime(), getDataEndTime(), commitDataInfo);
			persistentDataInfo.setNumberOfUnparsedRecords(this.numberOfUnparsedRecords);
			
			return persistentDataInfo;
		}
		
		return null;
	}

	/**
	 * Writes the whole block into an in-memory GZIP-compressed object stream and returns the bytes
	 * inside the info. Start and end times come from the per-record data start times rather than
	 * from the block's fields, and the count is one per record rather than the sum of per-record
	 * counts.
	 */
	@Override
	public PersistentDataInfo write() throws Exception {
		if (this.logRecordPersistencies != null && this.logRecordPersistencies.size() > 0) {
			ObjectOutputStream bytesObjectOut = null;
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

			long totalDataLength = 0;
			int totalDataCount = 0;
						
			long lastReadTime = 0, startTime = -1, endTime = -1;
			
			byte[] bytes = null;
			
			DataSourceMetaData metaData = null;
			DataReference dataRef = null;
			
			HashMap<String, DataExpression> dataExpressions = null;
			// Stays null, so each record is written with a null request.
			PersistableWriteRequest request = null;
			
			try {
				bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
				
				LogRecordPersistency logRecordPersistency = null;
				
				long base = getDataStartTime();
				
				writeVersion(bytesObjectOut);
				bytesObjectOut.writeLong(base);
				bytesObjectOut.writeInt(this.logRecordPersistencies.size());
				
				for (int i = 0; i < this.logRecordPersistencies.size(); i++) {
					logRecordPersistency = this.logRecordPersistencies.get(i);
					logRecordPersistency.updateTimeOffset(base);
					
					if (logRecordPersistency.getSourceMetaData() != null && logRecordPersistency.getSourceDataReference() != null) {
						metaData = logRecordPersistency.getSourceMetaData();
						dataRef = logRecordPersistency.getSourceDataReference();
					}
					
					if (logRecordPersistency.getDataExpressions() != null) {
						dataExpressions = logRecordPersistency.getDataExpressions();
					}
					
					if (logRecordPersistency.getReadTime() > lastReadTime) {
						lastReadTime = logRecordPersistency.getReadTime();
					}
					PersistentDataInfo info = logRecordPersistency.write(bytesObjectOut, request);
					long recordTime = info.getDataStartTime();
					// Example: record start times 500, 300, 800 give startTime 300 and endTime
					// 800.
					if (startTime == -1 || recordTime < startTime) {
						startTime = recordTime;
					}
					if (recordTime > endTime) {
						endTime = recordTime;
					}
					
					totalDataLength += info.getDataLength();
					totalDataCount++;
				}

				// Closing finishes the GZIP stream and writes its trailer into bytesOut, which
				// must happen before toByteArray; the finally block closes again only to cover the
				// exception path and swallows its errors.
				bytesObjectOut.close();
				
			} finally {
				if (bytesObjectOut != null) {
					try { bytesObjectOut.close(); } catch (Exception e) {}
				}
			}
			
			bytes = bytesOut.toByteArray();
			if (bytes != null) {
				LogCommitDataInfo commitDataInfo = new LogCommitDataInfo(dataRef, metaData);
				commitDataInfo.setDataExpressions(dataExpressions);
			
				LogRecordsPersistencyDataInfo persistentDataInfo = new LogRecordsPersistencyDataInfo(lastReadTime, bytes, totalDataLength, startTime, endTime, commitDataInfo);
				persistentDataInfo.setDataCount(totalDataCount);
				persistentDataInfo.setNumberOfUnparsedRecords(this.numberOfUnparsedRecords);
				return persistentDataInfo;
			}
		}
		
		return null;
	}
	
	/**
	 * Synchronized together with getLogRecordPersistency and getLength. Besides appending, it adds
	 * the record's size, counts unparsed records, marks the block as needing date validation,
	 * adopts the first non-null record file name (later differing names are ignored) and widens
	 * the block's date range.
	 */
	protected synchronized void addLogRecordPersistency(LogRecordPersistency logRecordPersistency) {
		this.logRecordPersistencies.add(logRecordPersistency);
		this.dataSize += logRecordPersistency.getDataSize();
		
		// Special type 2 marks an unparsed record
		if (logRecordPersistency.getRecordSpecialType() == 2) {
			this.numberOfUnparsedRecords++;
		}
		
		if (!isNeedToValidateDates() && logRecordPersistency instanceof LogRecordPersistencyWrapper && ((LogRecordPersistencyWrapper)logRecordPersistency).isNeedToVerifyDate()) {
			setNeedToValidateDates(true);
		}

		String tempStoreFileName = logRecordPersistency.getFileName();
		if (tempStoreFileName != null) {
			String currTempStoreFileName = getFileName();
			if (currTempStoreFileName == null) {
				setFileName(tempStoreFileName);
			} else if (this.print && !currTempStoreFileName.equalsIgnoreCase(tempStoreFileName)) { 
				System.out.println(getClass().getName() + " - Log records persistency already has source file name set (" + currTempStoreFileName + "). Can't set different file name (" + tempStoreFileName + ")");
			}
		}
		
		updateDateInfo(logRecordPersistency);
	}

	/**
	 * Widens the block's start and end to include the record's date and raises the read time; a
	 * start of -1 means unset. Example: start -1, dates 1000 then 900 give start 900, and the end
	 * becomes 1000 if it was lower.
	 */
	protected void updateDateInfo(LogRecordPersistency logRecordPersistency) {
		long recordDate = logRecordPersistency.getDate();
		if (getDataStartTime() == -1 || recordDate < getDataStartTime()) {
			setDataStartTime(recordDate);
		}
		if (recordDate > getDataEndTime()) {
			setDataEndTime(recordDate);
		}
		
		long recordReadTime = logRecordPersistency.getReadTime();
		if (recordReadTime > getReadTime()) {
			setReadTime(recordReadTime);
		}
	}
	
	/**
	 * An index past the end returns null instead of throwing.
	 */
	public synchronized LogRecordPersistency getLogRecordPersistency(int index) {
		if (index >= this.logRecordPersistencies.size()) {
			return null;
		}
		
		return this.logRecordPersistencies.get(index);
	}
	
	public synchronized int getLength() {
		return this.logRecordPersistencies.size();
	}
	
	@Override
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		readVersion(in);
		
		// Any other version is ignored and the list stays unchanged.
		if (this.version == LOG_RECORDS_PERSISTENCY_VERSION_1) {
			readVersion1(in, request);
		}
	}
	
	/**
	 * Reads the base, sets it as the data start time, then reads the count and that many records.
	 * updateDate turns each stored offset back into an absolute date using base; the id is the
	 * record's position and the read time comes from the request. Adding through
	 * addLogRecordPersistency recomputes size, unparsed count, file name and dates.
	 */
	public void readVersion1(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		long base = in.readLong();
		setDataStartTime(base);
		
		int len = in.readInt();
		
		LogRecordPersistency logRecordPersistency = null;
		
		for (int i = 0; i < len; i++) {
			logRecordPersistency = new LogRecordPersistency();
			logRecordPersistency.read(in, request);
			logRecordPersistency.updateDate(base, request);
			
			logRecordPersistency.setId(i);
			logRecordPersistency.setReadTime(request.getReadTime());
			
			addLogRecordPersistency(logRecordPersistency);
		}
	}

	@Override
	public long getDataSize() {
		return this.dataSize;
	}
	
	@Override
	public void clear() {
		this.logRecordPersistencies.clear();
		this.dataSize = 0;
	}
	
	@Override
	public void setFileName(String fileName) {
		super.setFileName(fileName);
		
		if (this.logRecordPersistencies != null && this.logRecordPersistencies.size() > 0) {
			LogRecordPersistency logRecordPersistency = null;
			
			for (int i = 0; i < this.logRecordPersistencies.size(); i++) {
				logRecordPersistency = this.logRecordPersistencies.get(i);
				logRecordPersistency.setFileName(fileName);				
			}
		}
	}
	
	@Override
	public void setOrgBlockId(long blockId) {
		
		super.setOrgBlockId(blockId);
		
		if (this.logRecordPersistencies != null && this.logRecordPersistencies.size() > 0) {
			LogRecordPersistency logRecordPersistency = null;
			
			for (int i = 0; i < this.logRecordPersistencies.size(); i++) {
				logRecordPersistency = this.logRecordPersistencies.get(i);
				logRecordPersistency.setOrgBlockId(blockId);				
			}
		}
	}
	
	@Override
	public void prepareData(PersistableDetailsMap detailsMap) {
		Persistable.PersistableTimeInfo lastTimeInfo = this.timeInfo;
		clearTimeInfo();
		
		HashSet<String> sources = new HashSet<String>();
		
		// May return the same list object when no merging is needed.
		this.logRecordPersistencies = organizeMultiSourcesList();
		
		if (this.logRecordPersistencies != null && this.logRecordPersistencies.size() > 0) {
			LogRecordPersistency logRecordPersistency = null;
			LogRecordPersistencyWrapper logRecordPersistencyWrapper = null;
			
			long lastDateFromRecord = -1;
			
			// The newest record is handled on its own because, if it needs verification, no newer
			// record exists to take a date from.
			int i = this.logRecordPersistencies.size() - 1;
			logRecordPersistency = this.logRecordPersistencies.get(i--);

			String fullSourceKey = logRecordPersistency.getFullSourceKey();
			if (fullSourceKey != null && fullSourceKey.length() > 0) {
				sources.add(fullSourceKey);
				
				//Set source id;
				Integer sourceId = detailsMap.getSourceId(fullSourceKey);
				if (sourceId != null) {
					logRecordPersistency.setSourceKey(sourceId);
				}
			}
			
			// A newest wrapper needing verification takes the date stored by a previous call under
			// LAST_RECORD_DATE_ATT; with no stored date or an unparsable one, the old time info is
			// restored and the method returns before any older record gets its source id or date.
			if (logRecordPersistency instanceof LogRecordPersistencyWrapper) {
				logRecordPersistencyWrapper = (LogRecordPersistencyWrapper)logRecordPersistency; 
				if (!logRecordPersistencyWrapper.isNeedToVerifyDate()) {
					lastDateFromRecord = logRecordPersistencyWrapper.getDate();
					updateDateInfo(logRecordPersistencyWrapper);
				} else {
					String lastRecordDateStr = (String)detailsMap.getData(LAST_RECORD_DATE_ATT);
					if (lastRecordDateStr != null && lastRecordDateStr.length() > 0) {
						try {
							lastDateFromRecord = Long.parseLong(lastRecordDateStr);
						} catch (Throwable e) {
							log.error("Failed to parse last date from record " + lastRecordDateStr, e);
							
							this.timeInfo = lastTimeInfo;
							return;
						}
					}
					
					if (lastDateFromRecord == -1) {
						// No valid date is known for the last record - keep the previous time info
						this.timeInfo = lastTimeInfo;
						return;
					} else {
						logRecordPersistencyWrapper.setDate(lastDateFromRecord);
						updateDateInfo(logRecordPersistencyWrapper);
					}
				}
			} else {
				updateDateInfo(logRecordPersistency);
			}
			
			// Walking backwards, a wrapper needing verification inherits the date of the nearest
			// newer trusted record. Example: dates 10, ?, ?, 40 with ? unverified: from 40 the two
			// ? become 40, then 10 becomes the current date.
			for (; i >= 0; i--) {
				logRecordPersistency = this.logRecordPersistencies.get(i);
				
				fullSourceKey = logRecordPersistency.getFullSourceKey();
				if (fullSourceKey != null && fullSourceKey.length() > 0) {
					sources.add(fullSourceKey);
					
					//Set source id;
					Integer sourceId = detailsMap.getSourceId(fullSourceKey);
					if (sourceId != null) {
						logRecordPersistency.setSourceKey(sourceId);
					}
				}
				
				if (logRecordPersistency instanceof LogRecordPersistencyWrapper) {
					logRecordPersistencyWrapper = (LogRecordPersistencyWrapper)logRecordPersistency;
					if (!logRecordPersistencyWrapper.isNeedToVerifyDate()) {
						lastDateFromRecord = logRecordPersistencyWrapper.getDate();
					} else if (lastDateFromRecord != -1) {
						// No need to check date validity - take from prev. record
						logRecordPersistencyWrapper.setDate(lastDateFromRecord);
					}
					updateDateInfo(logRecordPersistencyWrapper);
				} else {
					updateDateInfo(logRecordPersistency);
				}
			}
			
			// Holds the date of the lowest-index trusted wrapper (or the date the newest wrapper
			// received); -1 means nothing is stored for the next call.
			if (lastDateFromRecord != -1) {
				detailsMap.setData(LAST_RECORD_DATE_ATT, String.valueOf(lastDateFromRecord));
			}

			// Reordering needs virtual hosts enabled, one of the two flags on and at least three
			// records.
			if(HostsManager.isVirtualHostEnabled() && (SHOULD_ORGANIZE_BLOCKS_BY_TIME || SHOULD_ORGANIZE_BLOCKS_BY_HOST))
			{
				if(logRecordPersistencies.size() > 2)
				{
					orderRecentVirtualEventsByHostOrTime();
				}
			}
		}
	}

	//	reorder the trailing wrapper records by host or by time
	private void orderRecentVirtualEventsByHostOrTime()
	{
		// Reads the virtual-host column index from the log info found through the second-to-last
		// record's lbm id, then finds where the trailing run of wrappers starts and reorders that
		// tail. Any exception is logged and the list is left in whatever order it reached.
		try
		{
			//get one of the latest events and find what is it the host and derive the index
			LogRecordPersistency origPercistancy = logRecordPersistencies.get(logRecordPersistencies.size() - 2);

			if(origPercistancy instanceof  LogRecordPersistencyWrapper)
			{
				LogRecordPersistencyWrapper logRecordPersistencyWrapper2 = (LogRecordPersistencyWrapper)origPercistancy;
				LogRecord record = logRecordPersistencyWrapper2.getRecord();
				if(record != null)
				{
					String lbmId = logRecordPersistencyWrapper2.getLbmPersistencyInfo().getLbmId();
					LogInfo logInfo = LogsManager.getInstance().getLogInfo(lbmId);
					if(logInfo != null)
					{
						int sourceKeyIndex = logInfo.getVirtualHostColumnIndex();
						if(sourceKeyIndex >= 0)
						{
							// If the first record is a wrapper the run is taken to start at 0;
							// otherwise the scan goes back from the end. Example: P, W, W, W stops
							// at index 0 and the increment gives 1; if the last record is not a
							// wrapper the start equals the size and the range is empty.
							int firstWrapperIndex = logRecordPersistencies.size() - 1;
							if(logRecordPersistencies.get(0) instanceof  LogRecordPersistencyWrapper)
							{
								//all were virtuals
								firstWrapperIndex = 0;
							}
							else
							{
								while (logRecordPersistencies.get(firstWrapperIndex) instanceof  LogRecordPersistencyWrapper)
								{
									--firstWrapperIndex;
								}
								++firstWrapperIndex;//we stopped at the first non wrapper
							}

							if(SHOULD_ORGANIZE_BLOCKS_BY_TIME)
							{
								reOrderWarppersByTime(logRecordPersistencies, firstWrapperIndex);
							}
							else
							{
								reOrderWarppersByHost(sourceKeyIndex, firstWrapperIndex, logRecordPersistencies);
							}

						}
					}
				}
			}
		} catch (Exception e) {
			log.error("failed during ordering on evens " , e);
		}
	}

	/**
	 * Sorts the sublist view in place, ascending by date; Collections.sort is stable, so equal
	 * dates keep their original order.
	 */
	private void reOrderWarppersByTime(List<LogRecordPersistency> logRecordPersistencies, int startIndex)
	{
		List<LogRecordPersistency> subList = (logRecordPersistencies.subList(startIndex, this.logRecordPersistencies.size()));
		Collections.sort(subList, new LogRecordPersistenciesComparator());
		for (int i = 0; i < subList.size(); i++)
		{
			logRecordPersistencies.set(startIndex + i, subList.get(i));
		}
	}

	/**
	 * Groups the tail by the value in the virtual-host column, keeping each group's original
	 * order, orders the groups by the date of their first record and writes them back from
	 * firstWrapperIndex. Example: a@1, b@2, a@3 becomes a@1, a@3, b@2. Groups whose first dates
	 * tie come out in HashMap order.
	 */
	private void reOrderWarppersByHost(int sourceKeyIndex, int firstWrapperIndex, List<LogRecordPersistency> logRecordPersistencies) throws Exception
	{
		LogRecordPersistencyWrapper logRecordPersistency;
		Map<Object, List<SortingWrapper>> keyToMidSortObjectArray = new HashMap<>();
		SortingWrapper obj;
		for (int i = firstWrapperIndex; i < logRecordPersistencies.size(); i++)
		{
			// A non-wrapper in the range throws ClassCastException, which the caller catches and
			// logs.
			logRecordPersistency = (LogRecordPersistencyWrapper) logRecordPersistencies.get(i);
			obj = convertWrapperToSortingWrapper(logRecordPersistency, sourceKeyIndex, i);
			if(logRecordPersistency.getRecord() == null)
			{
				log.error("LogRecordPersistencyWrapper has no record for file name : " + logRecordPersistency.getFileName());
			}
			// HashMap accepts a null key, so records without fields all fall into one group.
			keyToMidSortObjectArray.computeIfAbsent(obj.key, val -> new LinkedList<>())
										.add(obj);

		}

		List<SortingWrapper> correctOrder = keyToMidSortObjectArray.values().stream()
				.sorted(Comparator.comparingLong(eventsOfHost -> eventsOfHost.get(0).time))
				.flatMap(Collection::stream).collect(Collectors.toList());

		for (int i = 0; i < correctOrder.size(); i++)
		{
			logRecordPersistencies.set(i + firstWrapperIndex, correctOrder.get(i).recordWrapper);
		}

	}

	/**
	 * The key is left null when the record or its fields are missing; an out-of-range column index
	 * throws.
	 */
	private SortingWrapper convertWrapperToSortingWrapper(LogRecordPersistencyWrapper logRecordPersistency, int sourceKeyIndex, int index)
	{
		SortingWrapper ret = new SortingWrapper();
		ret.recordWrapper = logRecordPersistency;
		ret.originalIndex = index;
		if(logRecordPersistency != null)
		{
			ret.time = logRecordPersistency.getDate();
			if(logRecordPersistency.record != null && logRecordPersistency.record.getAllFields() != null)
			{
				ret.key = logRecordPersistency.record.getAllFields()[sourceKeyIndex];
			}
		}
		return ret;
	}

	/**
	 * Pairs a wrapper with its grouping key, date and original position for reOrderWarppersByHost.
	 */
	static class SortingWrapper
	{
		int originalIndex;
		Object key;
		long time;
		LogRecordPersistencyWrapper recordWrapper;
	}

	/**
	 * Merges records from different sources into one list by date, k-way: each round takes the
	 * oldest head among the sources, and each source keeps its own order. Example: A dates 1 and
	 * 5, B date 3 give 1, 3, 5. Records without a key share the EMPTY_SOURCE_KEY bucket and are
	 * merged as one more source. The original list is returned when no key appears or only one
	 * source exists.
	 */
	protected List<LogRecordPersistency> organizeMultiSourcesList() {
		List<LogRecordPersistency> result = new ArrayList<LogRecordPersistency>();
		
		boolean useSourceKeys = false;
		
		HashMap<String, List<LogRecordPersistency>> sourcesRecordPersistencies = new HashMap<String, List<LogRecordPersistency>>();
		
		LogRecordPersistency logRecordPersistency = null;
		for (int i = 0; i < this.logRecordPersistencies.size(); i++) {
			logRecordPersistency = this.logRecordPersistencies.get(i);
			
			String fullSourceKey = logRecordPersistency.getFullSourceKey();
			if (fullSourceKey == null || fullSourceKey.length() == 0) {
				fullSourceKey = "EMPTY_SOURCE_KEY";
			} else {
				useSourceKeys = true;
			}
			
			List<LogRecordPersistency> sourceRecordPersistencies = sourcesRecordPersistencies.get(fullSourceKey);
			if (sourceRecordPersistencies == null) {
				sourceRecordPersistencies = new ArrayList<LogRecordPersistency>();
				sourcesRecordPersistencies.put(fullSourceKey, sourceRecordPersistencies);
			}
			sourceRecordPersistencies.add(logRecordPersistency);
			
			// Gives up once 52 records (index 51) have been seen without any source key.
			if (i > 50 && !useSourceKeys) {
				// First records have no sources, leaving.
				return this.logRecordPersistencies;
			}
		}
		
		Set<String> sources = sourcesRecordPersistencies.keySet();
		if (useSourceKeys && sources.size() > 1) {
			HashMap<String, LogRecordPersistency> currentSourceRecordPersistencies = new HashMap<String, LogRecordPersistency>();
			
			String fullSourceKey = null;
			List<LogRecordPersistency> sourcePersistencies = null;
			LogRecordPersistency sourcePersistency = null;
			
			Iterator<Map.Entry<String, List<LogRecordPersistency>>> it = sourcesRecordPersistencies.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, List<LogRecordPersistency>> entry = it.next();
				fullSourceKey = entry.getKey();
				sourcePersistencies = entry.getValue();
				if (sourcePersistencies.size() > 0) {
					// Each source list is consumed from its front, so removing heads keeps that
					// source's order.
					sourcePersistency = sourcePersistencies.remove(0);
					currentSourceRecordPersistencies.put(fullSourceKey, sourcePersistency);
				}
			}
			
			while (currentSourceRecordPersistencies.size() > 0) {
				String nextSource = null;
				LogRecordPersistency nextPersistency = null;
				
				Iterator<Map.Entry<String, LogRecordPersistency>> currentPersistenciesIterator = currentSourceRecordPersistencies.entrySet().iterator();
				while (currentPersistenciesIterator.hasNext()) {
					Map.Entry<String, LogRecordPersistency> currentPersistenciesEntry = currentPersistenciesIterator.next();
					fullSourceKey = currentPersistenciesEntry.getKey();
					sourcePersistency = currentPersistenciesEntry.getValue();
					
					// Strict less-than, so on equal dates the source met first in HashMap
					// iteration wins.
					if (nextPersistency == null || sourcePersistency.getDate() < nextPersistency.getDate()) {
						nextSource = fullSourceKey;
						nextPersistency = sourcePersistency;
					}
				}
				
				if (nextPersistency != null) {
					result.add(nextPersistency);
				}
				
				sourcePersistencies = sourcesRecordPersistencies.get(nextSource);
				if (sourcePersistencies == null || sourcePersistencies.size() == 0) {
					currentSourceRecordPersistencies.remove(nextSource);
				} else {
					currentSourceRecordPersistencies.put(nextSource, sourcePersistencies.remove(0));
				}
			}
		} else {
			return this.logRecordPersistencies;
		}
		
		return result;
	}
	
	/**
	 * Ascending by date; comparing instead of subtracting the longs avoids overflow on far-apart
	 * dates.
	 */
	protected class LogRecordPersistenciesComparator implements Comparator<LogRecordPersistency> {
		@Override
		public int compare(LogRecordPersistency o1, LogRecordPersistency o2) {
			long date1 = o1.getDate();
			long date2 = o2.getDate();

			if (date1 == date2) {
				return 0;
			} else if (date1 > date2) {
				return 1;
			}
        	
			return -1;
        }
    }

	/**
	 * Returns the live list, not a copy.
	 */
	public List<LogRecordPersistency> getLogRecordPersistencies() {
		return logRecordPersistencies;
	}

	public void setLogRecordPersistencies(
			List<LogRecordPersistency> logRecordPersistencies) {
		this.logRecordPersistencies = logRecordPersistencies;
	}

	public boolean hasNewData() {
		return hasNewData;
	}

	public void setHasNewData(boolean hasNewData) {
		this.hasNewData = hasNewData;
	}

	public int getNumberOfUnparsedRecords() {
		return numberOfUnparsedRecords;
	}

	public void setNumberOfUnparsedRecords(int numberOfUnparsedRecords) {
		this.numberOfUnparsedRecords = numberOfUnparsedRecords;
	}

	public boolean isNeedToValidateDates() {
		return needToValidateDates;
	}

	public void setNeedToValidateDates(boolean needToValidateDates) {
		this.needToValidateDates = needToValidateDates;
	}
}
