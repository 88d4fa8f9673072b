/*
 * Turns the records of a file data source into one line of text that a Lucene query-parser
 * tokenizer reads through CharStream, one block at a time. updateBuffer pulls records from the
 * LinearRecordBuilder until readingBlock bytes of reader progress or the file end, and
 * updateFromRecord writes each record as column markers, values and a closing xplgrecend word. A
 * record whose date opens a new readingBlockTimespan step ends the block and is held in
 * lastLogRecord, to be replayed first by the next refill. The caller reads until (char) 65535,
 * then calls resetEob and update to load the next block.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.inputs.io.LinearFileDynamicByteReader;
import zalmerio.eye.data.inputs.io.LinearFileReader;
import zalmerio.eye.data.inputs.io.LinearWinEventFileReader;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.log.files.FileDataReference;
import zalmerio.eye.data.log.files.FileDataSource;
import zalmerio.eye.data.masks.MaskColumn;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

public class ZalmerioRecordCharStream extends RecordCharStream implements
		CharStream {

	protected FileDataSource ds = null;
	protected LinearFileReader reader = null;
	/**
	 * Buffer index where the current token began; GetImage reads the buffer from here up to
	 * pointer.
	 */
	protected int tokenStart = 0;
	protected int readerBufferLength = ZalmerioSimpleCharStream.READER_BUFFER_LENGTH;
	protected long fileLength;
	/**
	 * Budget per block measured in reader positions; init replaces it with a configured value,
	 * default 100, when the reader is a LinearWinEventFileReader.
	 */
	protected int readingBlock = ZalmerioSimpleCharStream.MAX_BLOCK_LENGTH;
	protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;
	protected LinearRecordBuilder builder = null;
	protected boolean isError = false;

	protected StringBuilder buffer;
	protected long indexedBytes = 0;
	/**
	 * Capacity hint for each new buffer, kept by updateBuffer as a running average of filled
	 * buffer lengths.
	 */
	protected int bufferInitialSize = readingBlock;
	/**
	 * counter is the number of buffers averaged into bufferInitialSize since its last reset.
	 */
	protected int bufferLength, counter;
	protected int pointer;
	/**
	 * pointer value at the last resetEob; updateBuffer refuses to refill once pointer -
	 * lastPointer reaches bufferLength.
	 */
	protected long lastPointer;
	protected String startRefKey;
	protected long startReaderPosition;
	protected long endReaderPosition;
	protected long dataSourceWindowlength; // current pointer -
											// startReaderPosition
	protected long startTime = -1; // time of the first record in the window
	/**
	 * Record held back for the next block because it opened a new time step; lastFileDataRef holds
	 * its reference.
	 */
	protected LogRecord lastLogRecord = null;
	/**
	 * Latest record that is not an unparsed record and has a date; getEndTime falls back to it.
	 */
	protected LogRecord lastDateLogRecord = null;
	protected FileDataReference lastFileDataRef = null;
	protected long lastRecordTime = -1;
	protected RecordMask mask;
	/**
	 * Upper bound on the records updateStartTime scans to find a dated one.
	 */
	protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 1000;
	
	protected Logger log = org.apache.log4j.Logger.getLogger(this.getClass());

	public ZalmerioRecordCharStream() {
	}

	public ZalmerioRecordCharStream(LinearRecordBuilder builder, FileDataSource ds, RecordMask mask, boolean writeNullValues)
			throws Exception {
		init(builder, ds, mask, writeNullValues);
	}

	public void init(LinearRecordBuilder builder, FileDataSource ds, RecordMask mask, boolean writeNullValues)
			throws Exception {
		setLinearRecordBuilder(builder);
		this.ds = ds;
		this.mask = mask;
		this.writeNullValues = writeNullValues;
		buffer = null;
		indexedBytes = 0;
		reader = ds.getLinearFileReader();
		reader.setForwardReading(true);

		// For byte readers the reader's own block size caps readerBufferLength, and the reader is
		// then set to that value so the two agree.
		if (reader instanceof LinearFileDynamicByteReader) {
			LinearFileDynamicByteReader byteReader = (LinearFileDynamicByteReader) reader;
			if (byteReader.getReadingBlock() < readerBufferLength)
				readerBufferLength = byteReader.getReadingBlock();
			byteReader.setReadingBlock(readerBufferLength);
		} else if (reader instanceof LinearWinEventFileReader) {
			readingBlock = Configuration.getInstance()
					.getPropertiesManager()
					.getPropertyAsInt(
							"ZalmerioWinEventCharStream.maxBlockLength", 100);
		}

		fileLength = reader.length();
		// Both calls read the builder's current reference, so the builder and data source must be
		// set first.
		updateStartRefKey();
		updateStartTime();
	}

	protected void updateStartTime() {
		if (mask == null)
			return;
		try {
			LogRecord record = null;
			// While a held-back record is being replayed it is the first candidate, since the
			// builder is already past it.
			if (useLastRecord && lastLogRecord != null)
				record = lastLogRecord;
			DataReference dataRef = builder.getCurrentReference();
			for (int i = 0; i < NUMBER_RECORDS_TO_SEARCH_FOR_DATE; i++) {
				record = record != null ? record
						: (LogRecord) builder.buildNextRecord();
				if (record == null) {
					break;
				}
				int dateColumnIndex = mask.getDateColumnIndex(record);
				long recordDate = record.getDate(dateColumnIndex);
				if (recordDate != -1) {
					startTime = recordDate;
					break;
				}
				record = null;
			}
			// Rewinds to the reference taken before scanning, so the records peeked here are built
			// again by updateBuffer; if no date turns up within the limit, startTime keeps its
			// previous value.
			if (dataRef != null) {
				builder.reset();
				builder.getLinearDataSource().goToByRef(dataRef);
			}
		} catch (Exception e) {
			log.error("Failed to update document time, current ref maybe corrupted", e);
		}
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		// A pending held-back record with a known time later than startTime gives that time;
		// otherwise the date of the last dated record is used, or -1 if there is none.
		if (lastLogRecord != null && lastRecordTime != -1 && lastRecordTime > startTime)
			return lastRecordTime;
		if (lastDateLogRecord == null)
			return -1;
		int dateColumnIndex = mask.getDateColumnIndex(lastDateLogRecord);
		return lastDateLogRecord.getDate(dateColumnIndex);
	}

	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void backup(int amount) {
		// Only moves the buffer index back; the block's text stays in buffer for re-reading.
		this.pointer -= amount;
	}

	@Override
	public char BeginToken() throws IOException {
		tokenStart = pointer;
		return readChar();
	}

	public void Done() {
	}

	@Override
	public int getBeginColumn() {
		return tokenStart;
	}

	/**
	 * Each line getter returns 1: the whole block is one line and columns are buffer indexes.
	 */
	public int getBeginLine() {
		return 1;
	}

	public int getColumn() {
		return pointer;
	}

	@Override
	public int getEndColumn() {
		return pointer;
	}

	public int getEndLine() {
		return 1;
	}

	@Override
	public String GetImage() {
		return buffer.substring(tokenStart, pointer);
	}

	public int getLine() {
		return 1;
	}

	public char[] GetSuffix(int len) {
		return buffer.substring(pointer - len, pointer).toCharArray();
	}

	@Override
	public char readChar() throws IOException {
		// A loaded, non-empty buffer is served until pointer reaches its length, then (char) 65535
		// marks the end of the block without refilling; a missing or empty buffer is filled first.
		if (buffer != null && bufferLength > 0) {
			if (pointer >= bufferLength) {
				return (char) 65535;
			}
		} else {
			updateBuffer();
		}
		char b = (buffer != null && bufferLength > 0) ? buffer.charAt(pointer)
				: '\0';
		// An empty block, or a NUL char in the text, is reported as an IOException after the
		// pointer moves past it within bounds.
		if (b == '\0') {
			if (pointer < bufferLength)
				pointer++;
			throw new IOException("read past end of block content");
		} else {
			pointer++;
			return b;
		}
	}

	protected LogRecord getNextBuilder() {
		return (LogRecord) builder.buildNextRecord();
	}

	protected void updateBuffer() throws IOException {
		Calendar cal = Calendar.getInstance();
		// Without resetEob the refill is refused, e.g. pointer 5000, lastPointer 0 and
		// bufferLength 5000; after resetEob lastPointer equals pointer and the difference is 0.
		if (bufferLength != 0 && (pointer - lastPointer >= bufferLength)) {
			throw new IOException("read past buffer length");
		}
		try {
			// Setting useLastRecord before updateStartRefKey, updateStartTime and getReaderPointer
			// makes the block's start key, start time and start position come from the held-back
			// record.
			if (lastLogRecord != null) {
				useLastRecord = true;
			}
			// Capacity is the running average size plus 20%.
			buffer = new StringBuilder((int) (bufferInitialSize * 1.2));
			indexedBytes = 0;
			pointer = 0;
			lastPointer = 0;
			tokenStart = 0;
			updateStartRefKey();
			updateStartTime();
			startReaderPosition = getReaderPointer();
			dataSourceWindowlength = 0;
			this.recordNumber = 0;
			// The budget counts reader positions: readingBlock 500000 from position 1200000 keeps
			// adding records while the reader is below 1700000.
			while ((getReaderPointer() - startReaderPosition < readingBlock && getReaderPointer() < fileLength)) {
				LogRecord record = null;
				// Replaying clears the held-back record, so it is placed only once.
				if (useLastRecord && lastLogRecord != null) {
					record = lastLogRecord;
					clearLastLogRecord();
				} else {
					record = getNextBuilder();
				}

				if (record == null)
					break; // no more records

				// special type 2: unparsed record
				if (this.isIgnoreUnparsedRecords()
						&& record.isSpecialType(2)) {
					continue;
				}

				boolean isMulti = (record.getType() != null && record.getType()
						.equals("MultiLogRecord"));
				boolean needToBreak = false;
				boolean blockEnds = false;

				// Parts of a multi-record go in one at a time; a break at the first part holds the
				// whole record back, while a break at a later part keeps that part here and ends
				// the block.
				if (isMulti) {
					Record[] recs = ((MultiLogRecord) record).getRecords();
					for (int i = 0; i < recs.length; i++) {
						needToBreak = updateFromRecord((LogRecord) recs[i], cal);
						if (needToBreak && i > 0) {
							// Part of the record is already in this block, so the rest stays here too
							updateFromRecord((LogRecord) recs[i], cal);
							needToBreak = false;
							blockEnds = true;
							continue;
						}
						if (needToBreak) {
							break;
						}

					}
				} else {
					needToBreak = updateFromRecord(record, cal);
				}
				// The whole record is held back for the next block. Its reference becomes the
				// resume position.
				if (needToBreak) {
					lastLogRecord = record;
					lastFileDataRef = (FileDataReference) record
							.getDataReference();
					break;
				}
				if (blockEnds)
					break;

			}
			dataSourceWindowlength = getReaderPointer() - startReaderPosition;
			endReaderPosition = getReaderPointer();
			bufferLength = buffer.length();

			// Example: bufferInitialSize 500000, counter 1 and bufferLength 300000 give (500000 +
			// 300000) / 2 = 400000, kept because it is below readingBlock * 1.2; a zero or too
			// large average resets to readingBlock and restarts the count.
			int newBufferInitialSize = (bufferInitialSize * counter + bufferLength) / (counter + 1);
			if (newBufferInitialSize > 0
					&& newBufferInitialSize < (readingBlock * 1.2))
				bufferInitialSize = newBufferInitialSize;
			else {
				bufferInitialSize = readingBlock;
				counter = 0;
			}
			counter++;

			// No reader progress while the file still has data marks the stream as failed.
			if (dataSourceWindowlength == 0 && startReaderPosition < fileLength) {
				// error
				isError = true;
			}
		} catch (Exception e) {
			isError = true;
			log.error("Failed to update buffer", e);
			throw new IOException("read past end of block content");
		}

		// Replay ends with this refill, so getReaderPointer goes back to the data source's
		// reference.
		this.useLastRecord = false;

	}

	/**
	 * Returns true without appending when the record's date opens a readingBlockTimespan step
	 * different from the last one in this block; otherwise appends its fields to buffer and
	 * returns false.
	 */
	protected boolean updateFromRecord(LogRecord record, Calendar cal) {
		long startTimeByStep = -1;

		if (!record.isSpecialType(2)
				&& record.getDate(mask.getDateColumnIndex(record)) != -1)
			lastDateLogRecord = record;

		if (this.readingBlockTimespan > 0) {
			int dateColumnIndex = mask.getDateColumnIndex(record);
			long recordDate = record.getDate(dateColumnIndex);
			if (recordDate != -1) {
				if (lastStartTimeByStep != -1
						&& (recordDate - startTimeByStep < readingBlockTimespan)) {
					startTimeByStep = lastStartTimeByStep;
				} else {
					startTimeByStep = DateUtil.getStartTimeByStep(recordDate,
							readingBlockTimespan, cal);
					if (startTimeByStep != -1
							&& startTimeByStep != lastStartTimeByStep) {
						// The first dated record of a block only sets the step; only a later
						// different step asks for a break.
						boolean needToBreak = (lastStartTimeByStep != -1);
						lastStartTimeByStep = startTimeByStep;
						if (needToBreak) {
							return true;
						}
					}
				}
				lastRecordTime = recordDate;
			}
		}

		Object[] fields = record.getAllFields();

		StringBuilder sb = new StringBuilder(4096);

		String token = null;

		String v = null;

		for (int i = 0; i < fields.length; i++) {

			if (sb.length() > 0) {
				sb.append(" ");
				indexedBytes++;
			}
			sb.append(DefaultIndexingHelper.XPLG_COL_START);
			Object o = fields[i];
			if (o != null) {
				MaskColumn columnMask = mask.getMaskColumn(i);

				if (mask != null && columnMask != null) {
					boolean addToIndexedBytes = true;
					if (!record.isSpecialType(2)) {
						o = columnMask.format(o);
						v = o.toString();
						// Columns not indexed, and date columns when the search config ignores
						// dates, are left out of the text but still counted in indexedBytes as
						// value plus separator.
						if (!columnMask.isUseIndex()
								|| (this.searchConfig.isIgnoreDates() && "date".equals(columnMask.getType()))) {
							indexedBytes += (v.length() + 1);
							continue;

						}
					} else {
						v = o.toString();
					}

					// Blank values are dropped, or written as the word xplgnull when
					// writeNullValues is set; that word is not counted in indexedBytes.
					if (v == null || v.trim().length() == 0) {
						if (!writeNullValues) {
							indexedBytes++;
							continue;
						} else {
							v = "xplgnull";
							addToIndexedBytes = false;
						}
					}

					sb.append(" ");
					indexedBytes++;
					token = v;
					sb.append(token);
					if (addToIndexedBytes)
						indexedBytes += token.length();

				} else if (o instanceof String) {
					boolean addToIndexedBytes = true;
					v = (String) o;
					if (v == null || v.trim().length() == 0) {
						if (!writeNullValues) {
							indexedBytes++;
							continue;
						} else {
							v = "xplgnull";
							addToIndexedBytes = false;
						}
					}
					sb.append(" ");
					indexedBytes++;
					token = v;
					sb.append(token);
					if (addToIndexedBytes)
						indexedBytes += token.length();
				}
			}
		}

		// Example: string fields "GET" and "" with writeNullValues off and no mask column give
		// "<XPLG_COL_START> GET <XPLG_COL_START> xplgrecend"; column markers and xplgrecend are
		// not added to indexedBytes.
		if (sb.length() > 0) {
			sb.append(" ");
			indexedBytes++;
		}
		sb.append("xplgrecend");
		if (buffer.length() > 0) {
			buffer.append(" ");
			indexedBytes++;
		}
		buffer.append(sb.toString());
		this.recordNumber++;
		return false;

	}

	/**
	 * Joins positions with 'p', e.g. {3, 10, 7} gives "3p10p7" and an empty array gives an empty
	 * string.
	 */
	protected String getColumnPositionsAsString(int colPositions[]) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < colPositions.length; i++) {
			int pos = colPositions[i];
			if (sb.length() > 0)
				sb.append("p");
			sb.append(String.valueOf(pos));
		}
		return sb.toString();
	}

	protected void clearLastLogRecord() {
		lastLogRecord = null;
		lastFileDataRef = null;
		lastRecordTime = -1;
	}

	/**
	 * While replaying, the start key is the held-back record's reference, else the builder's
	 * current one; a failure is logged and the old key stays.
	 */
	public void updateStartRefKey() {
		try {
			if (useLastRecord && lastLogRecord != null
					&& lastFileDataRef != null)
				startRefKey = lastFileDataRef.getKey();
			else
				startRefKey = builder.getCurrentReference().getKey();
		} catch (Exception e) {
			log.error("Failed to update start ref key", e);
		}
	}

	/**
	 * A pending held-back record's reference wins over the builder's position; null if the lookup
	 * fails.
	 */
	public String getRefKey() {
		try {
			if (lastLogRecord != null && lastFileDataRef != null)
				return lastFileDataRef.getKey();
			return builder.getCurrentReference().getKey();
		} catch (Exception e) {
			log.error("Failed to get ref key", e);
		}
		return null;
	}

	public String getStartRefKey() {
		return startRefKey;
	}

	@Override
	public long getDataSourceLength() {
		return dataSourceWindowlength;
	}

	public File getFile() {
		return reader.getFile();
	}

	public long getPosition() {
		// Before any char of the block is read the window start is reported, afterwards its end.
		return pointer == 0 ? this.startReaderPosition : this.endReaderPosition;
	}

	@Override
	public void resetEob() {
		// Must come before update at a block end; clearing the step also stops the next block's
		// first dated record from causing a break.
		lastPointer = pointer;
		lastStartTimeByStep = -1;
	}

	@Override
	public void update() {
		try {
			updateBuffer();
		} catch (IOException e) {
			log.error("Failed to update", e);
		}
	}

	@Override
	public boolean isEof() {
		try {
			// End when the file has shrunk below the length seen at init, or the position,
			// counting a pending held-back record's reference, reaches that length; failures count
			// as end.
			return ((reader.length() < fileLength) || (getReaderPointer(true) >= fileLength));
		} catch (Exception e) {
		}
		return true;
	}

	public boolean isError() {
		return isError;
	}

	protected long getReaderPointer() {
		return getReaderPointer(false);
	}

	/**
	 * Prefers the held-back record's reference when replaying or when asked to ignore the flag,
	 * then the data source's reference, then the raw reader pointer; -1 on failure.
	 */
	protected long getReaderPointer(boolean ignoreUseLastRecord) {
		long pointer = -1;
		try {
			FileDataReference ref = null;
			if (ignoreUseLastRecord || useLastRecord) {
				if (lastLogRecord == null || lastFileDataRef == null)
					ref = (FileDataReference) this.ds.getRef();
				else
					ref = lastFileDataRef;
			} else
				ref = (FileDataReference) this.ds.getRef();
			if (ref != null)
				return ref.getPointer();
			return reader.getPointer();
		} catch (Exception e) {
			log.error("Failed to get reader pointer", e);
		}
		return pointer;
	}

	@Override
	public int getNumberOfColumns() {
		return mask.getCulomnsNumber();
	}

	public int getBufferInitialSize() {
		return bufferInitialSize;
	}

	@Override
	public long getAvgDocSize() {
		// Reports the running buffer-size average kept by updateBuffer.
		return (long) bufferInitialSize;
	}

	@Override
	public long getIndexedBytes() {
		return indexedBytes;
	}

}
