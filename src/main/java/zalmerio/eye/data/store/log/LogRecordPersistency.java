/*
 * Stores one log line as a persistable record and converts it to and from the store's stream
 * formats. The main write path emits a version byte, a special-type byte, the line text, a time
 * offset, an optional compact source key and an optional list of expression values, and it reports
 * size and time totals to a post-commit collector. readVersion1 reads the same fields back in the
 * same order, so both sides must agree on whether source keys and expressions are present. The
 * time offset is relative to a base time: updateTimeOffset derives it from the date, and
 * updateDate rebuilds the date from it and converts between time zones.
 */
package zalmerio.eye.data.store.log;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.meta.DataSourceMetaData;
import zalmerio.eye.data.store.data.PersistableReadRequest;
import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.data.PostCommitInfo;
import zalmerio.eye.data.store.file.FilePersistable;
import zalmerio.eye.data.store.file.StoreOutput;
import zalmerio.eye.data.util.functions.DataExpression;
import zalmerio.eye.util.DateUtil;

public class LogRecordPersistency extends FilePersistable {
	private static final long serialVersionUID = 6515555653988102812L;
	/**
	 * The log line text; when it is null, every write method writes nothing and returns null.
	 */
	protected String data = null;
	protected int recordSpecialType = 0;
	/**
	 * Milliseconds timestamp; -1 means unset, and updateTimeOffset then leaves the offset alone.
	 */
	protected long date = -1;
	/**
	 * Milliseconds relative to a base time supplied by the caller; this, not date, is what gets
	 * written.
	 */
	protected int timeOffset = -1;
	protected DataReference dataReference;
	protected DataReference sourceDataReference;
	protected DataSourceMetaData sourceMetaData;
	protected LbmPersistencyInfo lbmPersistencyInfo;
	protected DataExpressionsPersistency expressionsPersistency;
	protected boolean isLast = false;
	/**
	 * Compact source id written instead of the full source key; fullSourceKey is resolved from it
	 * on read.
	 */
	protected int sourceKey = 0;
	protected String fullSourceKey = null;
	
	protected HashMap<String,DataExpression> dataExpressions = null;
	
	public static final byte LOG_RECORD_PERSISTENCY_VERSION_1 = 1;
	public static final byte LOG_RECORD_PERSISTENCY_CURRENT_VERSION = LOG_RECORD_PERSISTENCY_VERSION_1;
	
	
	/**
	 * Turns on console output in updateTimeOffset for records whose offset comes out negative.
	 */
	protected boolean print = false;
	
	
	
	public LogRecordPersistency() {
		super();
		
	}
	
	/**
	 * Sets the inherited timeZone field together with the line text.
	 */
	public LogRecordPersistency(String data, String timeZone) {
		super();
		this.data = data;
		this.timeZone = timeZone;
	}
	
	
	/**
	 * Sets the inherited version field to 1; read compares the version it reads against the same
	 * constant.
	 */
	protected void setCurrentVersion() {
		version = LOG_RECORD_PERSISTENCY_CURRENT_VERSION;
	}

	/**
	 * Field order here must match readVersion1: version, type, text, offset, then the source key
	 * and the expression values only when the request asks for them. Returns null and writes
	 * nothing when data is null.
	 */
	@Override
	public PersistentDataInfo write(ObjectOutputStream out, PersistableWriteRequest request) throws Exception {
		if (data != null) {
			writeVersion(out);
			out.writeByte(recordSpecialType);
			out.writeObject(data);
			out.writeInt(timeOffset);
			
			// write source
			boolean writeSourceKey =  (request instanceof LogPersistableWriteRequest) && ((LogPersistableWriteRequest)request).isWriteSourceKeys();
			
			// Keys 0..254 take one byte; larger and negative keys write the 0xFF marker then a full int, e.g.
			// 300 becomes 0xFF plus four bytes. 255 itself takes the long form so the marker stays
			// unambiguous.
			if (writeSourceKey) {
				if (sourceKey > 254 || sourceKey < 0) {
					out.writeByte(0xFF);
					out.writeInt(sourceKey);
				} else {
					out.writeByte(sourceKey);
				}
				
			}
			
			
			// Writes a one-byte count followed by one string per expression; a null entry or null
			// value is written as an empty string, so the reader still gets one value per counted
			// slot.
			if (request != null && request.isWriteExtraData()) {
				
				if (expressionsPersistency == null) {
					out.writeByte(0);
				} else {
					DataExpressionPersistency[] expressionPersistencies = expressionsPersistency.getExpressionPersisetencies();
					
					if (expressionPersistencies == null || expressionPersistencies.length == 0) {
						out.writeByte(0);
					} else {
						out.writeByte(expressionPersistencies.length);
						
						for (int i = 0; i < expressionPersistencies.length; i++) {
							String expressionValue = (expressionPersistencies[i] != null) ? expressionPersistencies[i].getExpressionValue():null;
							if (expressionValue == null) {
								expressionValue ="";
							}
							out.writeObject(expressionValue);
						}
					}
				}
				
			}
			
			
			
			PostCommitInfo logDataPostCommitInfo = null;
			long logDataPostCommitMaxTime = -1;
			
			if (request instanceof LogPersistableWriteRequest) {
				logDataPostCommitInfo = ((LogPersistableWriteRequest)request).getPostCommitInfo();
				logDataPostCommitMaxTime = ((LogPersistableWriteRequest)request).getPostCommitMaxTime();
				
			}
			
			// Start and end time are both this record's date, and the length is the character
			// count of the text.
			PersistentDataInfo persistentDataInfo=new PersistentDataInfo(getReadTime(), null, data.length(), date, date);
			// Only when getOrgBlockId() returns -1 does the record count as new data and feed the
			// post-commit totals.
			if (getOrgBlockId() == -1) {
				long dataLength = data.length();
				persistentDataInfo.setNewDataLength(dataLength);
				
				// Builds a one-record summary: size is the text length, count is 1, and min, max
				// and average time are all this date; special type 2 also adds 1 to the second
				// count.
				if (logDataPostCommitInfo != null) {
					LogDataPostCommitInfo persistencyPostCommitInfo = new LogDataPostCommitInfo();
					persistencyPostCommitInfo.setDataSize(dataLength);
					persistencyPostCommitInfo.setDataCount(1);
					
					if (getRecordSpecialType() == 2) {
						persistencyPostCommitInfo.setDataCount2(1);
					}
					
					persistencyPostCommitInfo.setMinTime(date);
					persistencyPostCommitInfo.setMaxTime(date);
					persistencyPostCommitInfo.setAverageTime(date);
					
					// The time-range fields are set only when a max time was given and this date
					// is later. For example, with max 1,000 and date 1,200 the range becomes
					// 1,200..1,200 with count 1; a date of 900 leaves them unset.
					if (logDataPostCommitMaxTime != -1 && date > logDataPostCommitMaxTime) {
						persistencyPostCommitInfo.setTimeRangeMax(date);
						persistencyPostCommitInfo.setTimeRangeMin(date);
						persistencyPostCommitInfo.setTimeRangeCount(1);
					}
					logDataPostCommitInfo.updateFromCommitInfo(persistencyPostCommitInfo);
				}
				
			}
			
		
			
			return persistentDataInfo;
			
		}
		return null;
	}
	
	
	
	
	
	/**
	 * Writes only type, text and offset, with no version byte, source key or expressions.
	 */
	public PersistentDataInfo write(StoreOutput out) throws Exception {
		if (data != null) {
			out.writeByte((byte)recordSpecialType);
			out.writeString(data);
			out.writeInt(timeOffset);
			return new PersistentDataInfo(getReadTime(), null, data.length(), date, date);
		}
		return null;
	}
	
	/**
	 * Builds a GZIP-compressed byte image holding version, type, text and offset, and returns it
	 * inside the data info. The text goes through writeUTF here rather than writeObject.
	 */
	public PersistentDataInfo write() throws Exception {
		if (data != null) {
		
			ObjectOutputStream bytesObjectOut=null;
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			
			try {
				bytesObjectOut = new ObjectOutputStream(new GZIPOutputStream(bytesOut));
				
				writeVersion(bytesObjectOut);
				bytesObjectOut.writeByte(recordSpecialType);
				bytesObjectOut.writeUTF(data);
				bytesObjectOut.writeInt(timeOffset);
				
				
			} catch (Exception e) {
				log.error("Failed to write data",e);
				throw e;
				
			} finally {
				// Closing the object stream also finishes the GZIP trailer, so toByteArray below
				// must run after this.
				if (bytesObjectOut!=null) {
					try {
						bytesObjectOut.close();
					} catch (Exception e) {
						//ignore
					}
				}
			}
			
			byte[] bytes=bytesOut.toByteArray();
			if (bytes!=null) {
				return new PersistentDataInfo(getReadTime(), bytes, data.length(), date, date);
			}
			
		}
		return null;
	}
	
	/**
	 * Only version 1 has a decoder; any other version is read and nothing else is consumed from
	 * the stream.
	 */
	public void read(ObjectInputStream in, PersistableReadRequest request) throws Exception {
		
		readVersion(in);
		 
		if (version == LOG_RECORD_PERSISTENCY_VERSION_1) {

			readVersion1(in, request);
		}

	}
	

	/**
	 * The request must be a LogRecordsPersistencyReadRequest, or the cast throws
	 * ClassCastException. Reads mirror the write order, so a source-key byte is expected exactly
	 * when the request holds a non-empty source map.
	 */
	protected void readVersion1(ObjectInputStream in, PersistableReadRequest request)
			throws Exception {
		
		LogRecordsPersistencyReadRequest logRecordsPersistencyReadRequest = (LogRecordsPersistencyReadRequest)request;
		
		updateFromReadRequest(request);
		
		setRecordSpecialType(in.readByte());
		setData((String)in.readObject());
		
		int timeOffset = in.readInt();
		setTimeOffset(timeOffset);
		
		if (logRecordsPersistencyReadRequest.isReadSourceKeys()) {
			// a 0xFF marker byte means the key follows as a full int
			byte b = in.readByte();
			int sourceKey = 0;
			if (b == (byte)0xFF) {
				sourceKey = in.readInt();
			} else {
				// Masking turns the signed byte back into 0..254; for example, byte 0x96 reads as
				// 150.
				sourceKey = b & 0xFF;
			}
			setSourceKey(sourceKey);
			setFullSourceKey(logRecordsPersistencyReadRequest.getSourceByKey(sourceKey));
		}
			
		
		// Each record takes the request's current uid, and the request's counter advances for the
		// next record.
		setUid(request.getUidAndIncrement());
		
		LbmPersistencyInfo requestLbmPersistencyInfo = logRecordsPersistencyReadRequest.getLbmPersistencyInfo();
		
		// The shared LbmPersistencyInfo is attached only to writeable reads.
		if (request.isWriteable()) {
			setLbmPersistencyInfo(requestLbmPersistencyInfo);
		}
		
		if (requestLbmPersistencyInfo != null) {
			
			int[] storeTransformerColumns = requestLbmPersistencyInfo.getStoreDataTransformersColumns();
			
			// Expressions are read when transformer columns exist and this is not a retry, or when
			// there are none and it is a retry.
			boolean readExpressions = storeTransformerColumns != null ^ logRecordsPersistencyReadRequest.isRetry();
			
			if (readExpressions) {
				
				// read() returns the count as one unsigned byte, 0..255.
				int len = in.read();
				
				
				DataExpressionsPersistency expressionsPersistency = new DataExpressionsPersistency();
				DataExpressionPersistency[] expressionPersistencies = new DataExpressionPersistency[len]; 
				expressionsPersistency.setExpressionPersisetencies(expressionPersistencies);
				
				// Every value is read to keep the stream aligned, but only slots with a matching
				// transformer column get an object. For example, with 3 values and columns {4, 7},
				// slots 0 and 1 map to columns 4 and 7, and slot 2 stays null.
				for (int i = 0; i < expressionPersistencies.length; i++) {
					String expressionValue = (String)in.readObject();
					if (storeTransformerColumns != null && i < storeTransformerColumns.length) {
						expressionPersistencies[i] = new DataExpressionPersistency(storeTransformerColumns[i], expressionValue);
					}
				}
				this.expressionsPersistency = expressionsPersistency;
			}

		}
	
		
	}

	
	
	@Override
	public long getDataSize() {
		// Counts characters, not encoded bytes; 0 when there is no text.
		return (data != null)?data.length():0;
	}
	
	
	
	/**
	 * Resets text, type, date and references; time offset, source keys, expressions and
	 * LbmPersistencyInfo keep their values.
	 */
	public void clear() {
		data = null;
		recordSpecialType = 0;
		date = -1;
		dataReference = null;
		sourceDataReference = null;
		sourceMetaData = null;
		
	}

	

	/**
	 * The offset is date minus base, and the int cast keeps the low 32 bits. For example, date
	 * 10,500 and base 10,000 give 500.
	 */
	protected void updateTimeOffset(long base) {
		
		if (date != -1) {
		
			setTimeOffset((int)(date - base));
			
			if (print && timeOffset < 0) {
				System.out.println("Time offset of record "+data+" is "+timeOffset+"(date = "+date+", base = "+base+")");
			}
			
		}
		
	}
	
	

	
	
	
	/**
	 * Rebuilds the date as base plus offset, so base 10,000 and offset 500 give 10,500, and then
	 * lets DateUtil shift it from the stored zone to the runtime zone. A writeable read also
	 * records the runtime zone's id.
	 */
	protected void updateDate(long base, PersistableReadRequest request) {
		long date = base + timeOffset;
		
		TimeZone storedTimeZone = request.getStoredTimeZone();
		TimeZone runtimeTimeZone = request.getRuntimeTimeZone();
	
		date = DateUtil.adjustTimestampToTimezone(runtimeTimeZone,storedTimeZone,date);
		
		setDate(date);
		
		if (request.isWriteable() && runtimeTimeZone != null) {
			setTimeZone(runtimeTimeZone.getID());
		}
	}
	
	
	
	
	
	
	
	/**
	 * A null column or expression is ignored, the map is created on first use, and a repeated
	 * column replaces its earlier expression.
	 */
	public void setDataExpression(String column, DataExpression dataExpression) {
		if (column != null && dataExpression != null) {
			
			if (this.dataExpressions == null) {
				this.dataExpressions = new HashMap<String,DataExpression>();
			}
			
			dataExpressions.put(column, dataExpression);
		}
	}
	
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public int getRecordSpecialType() {
		return recordSpecialType;
	}
	public void setRecordSpecialType(int recordSpecialType) {
		this.recordSpecialType = recordSpecialType;
	}
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	
	public int getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}

	public DataReference getDataReference() {
		return dataReference;
	}
	public void setDataReference(DataReference dataReference) {
		this.dataReference = dataReference;
	}
	public DataReference getSourceDataReference() {
		return sourceDataReference;
	}
	public void setSourceDataReference(DataReference sourceDataReference) {
		this.sourceDataReference = sourceDataReference;
	}
	
	public DataSourceMetaData getSourceMetaData() {
		return sourceMetaData;
	}

	public void setSourceMetaData(DataSourceMetaData sourceMetaData) {
		this.sourceMetaData = sourceMetaData;
	}

	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	public DataExpressionsPersistency getExpressionsPersistency() {
		return expressionsPersistency;
	}

	public void setExpressionsPersistency(
			DataExpressionsPersistency expressionsPersistency) {
		this.expressionsPersistency = expressionsPersistency;
	}

	public boolean isLast() {
		return isLast;
	}

	public void setLast(boolean isLast) {
		this.isLast = isLast;
	}

	public int getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(int sourceKey) {
		this.sourceKey = sourceKey;
	}

	public String getFullSourceKey() {
		return fullSourceKey;
	}

	public void setFullSourceKey(String fullSourceKey) {
		this.fullSourceKey = fullSourceKey;
	}

	public HashMap<String, DataExpression> getDataExpressions() {
		return dataExpressions;
	}

	public void setDataExpressions(HashMap<String, DataExpression> dataExpressions) {
		this.dataExpressions = dataExpressions;
	}


}
