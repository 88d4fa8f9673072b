/*
 * Turns Windows event log records into text for a Lucene query-parser CharStream, one block at a
 * time. updateBuffer pulls records from the LinearRecordBuilder and flattens each record's fields
 * into space-separated text that ends with "xplgrecend". readChar then hands out that text by a
 * pointer until it runs out, and the next block is built. A block ends when the event-ID distance
 * from its start reaches readingBlock, when the log end is reached, or when a record's date falls
 * into a new time step. In that last case the record is held in lastLogRecord and replayed first
 * in the next block, and the position and key getters report its reference while it is held. init
 * must run before any reading, since it sets the builder, mask, data source and file length.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.winevent.WinEventDataReference;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

public class ZalmerioWinEventCharStream extends RecordCharStream implements
		CharStream {

	/**
	 * Read once from the configuration when the class loads, with 50 as the default.
	 */
	public static final int READING_BLOCK_EXTENSION = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("ZalmerioWinEventCharStream.extendedReadBlock", 50);

	/**
	 * Default for readingBlock, a distance in reader positions (event IDs), not in characters.
	 */
	public static final int MAX_BLOCK_LENGTH = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("ZalmerioWinEventCharStream.maxBlockLength", 100);

	public static final int READER_BUFFER_LENGTH = Configuration
			.getInstance()
			.getPropertiesManager()
			.getPropertyAsInt("ZalmerioWinEventCharStream.readerBufferLength",
					500000);

	protected WinEventDataSource ds = null;

	/**
	 * Text of the current block, rebuilt by each updateBuffer and indexed by pointer and
	 * tokenStart.
	 */
	protected StringBuilder buffer;
	protected int tokenStart = 0;

	protected int readerBufferLength = READER_BUFFER_LENGTH;

	protected long fileLength;

	protected int readingBlock = MAX_BLOCK_LENGTH;

	/**
	 * When positive, records are grouped by DateUtil.getStartTimeByStep of their date with this
	 * step, so one block does not span two steps.
	 */
	protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;

	protected LinearRecordBuilder builder = null;

	protected boolean isError = false;

	/**
	 * Characters the current block accounts for, including separators and columns left out of the
	 * text; reset for every block.
	 */
	protected long indexedBytes = 0;
	/**
	 * Running average of block text length, used to size the next StringBuilder with 20% headroom
	 * and reported by getAvgDocSize.
	 */
	protected int bufferInitialSize = readingBlock;
	protected int bufferLength;

	/**
	 * Number of blocks folded into the bufferInitialSize average since it was last reset.
	 */
	protected int counter;

	protected int pointer;

	/**
	 * Pointer saved by resetEob; updateBuffer refuses to refill once a whole block has been read
	 * past it.
	 */
	protected long lastPointer;

	protected String startRefKey;

	protected long startReaderPosition;

	protected long endReaderPosition;

	/**
	 * Reader-position distance covered by the last block.
	 */
	protected long dataSourceWindowlength;

	/**
	 * Stays -1 until updateStartTime finds a dated record.
	 */
	protected long startTime = -1;

	protected RecordMask mask;

	protected SearchEngineConfiguration searchConfig = SearchEngineManager
			.getInstance().getConfiguration();

	/**
	 * Limit on how many records updateStartTime examines when looking for a date.
	 */
	protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;

	public ZalmerioWinEventCharStream() {
	}

	public ZalmerioWinEventCharStream(LinearRecordBuilder builder,
			WinEventDataSource ds, RecordMask mask, boolean writeNullValues)
			throws Exception {
		init(builder, ds, mask, writeNullValues);
	}

	protected File file;

	/**
	 * Measures the log length by seeking the data source to its end, then seeks back to the
	 * builder's current reference so reading resumes where it was.
	 */
	public void init(LinearRecordBuilder builder, WinEventDataSource ds,
			RecordMask mask, boolean writeNullValues) throws Exception {
		setLinearRecordBuilder(builder);

		this.ds = ds;
		this.mask = mask;
		this.writeNullValues = writeNullValues;

		buffer = null;
		indexedBytes = 0;

		file = new File(ds.getLogName());

		// Taken before goEnd moves the data source, so the start position can be restored.
		DataReference ref = this.builder.getCurrentReference();

		this.updateStartRefKey();

		ds.goEnd();
		fileLength = getReaderPointer();
		// -1 means no position could be read and is kept as is; otherwise the last event ID
		// becomes an exclusive bound, e.g. last ID 499 gives fileLength 500.
		fileLength = fileLength == -1 ? fileLength : fileLength + 1;

		ds.goToByRef(ref);

		updateStartTime();

	}

	/**
	 * Looks ahead for the first record with a date in the mask's date column and stores that date
	 * as startTime, then resets and repositions the builder so the look-ahead consumes nothing; if
	 * no dated record is found, startTime keeps its earlier value.
	 */
	protected void updateStartTime() {
		if (mask == null)
			return;

		try {
			LogRecord record = null;

			// A held-back record will open the next block, so it is checked first.
			if (useLastRecord && lastLogRecord != null) {

				record = lastLogRecord;

			}

			DataReference dataRef = this.builder.getCurrentReference();

			for (int i = 0; i < NUMBER_RECORDS_TO_SEARCH_FOR_DATE; i++) {

				// The held record is used only on the first pass; record is cleared at the end of
				// each pass, so later passes build new records.
				record = record != null && true ? record : (LogRecord) this.builder
						.buildNextRecord();

				if (record == null)
					break;

				int dateColumnIndex = mask.getDateColumnIndex(record);

				long recordDate = record.getDate(dateColumnIndex);

				if (recordDate != -1) {

					startTime = recordDate;

					break;
				}
				record = null;
			}

			if (dataRef != null) {
				this.builder.reset();
				this.builder.getLinearDataSource().goToByRef(dataRef);
			}

		} catch (Exception e) {
			log
					.error(
							"Failed to update document time, current ref maybe corrupted",
							e);
		}
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	/**
	 * While a record is held back and lastRecordTime is later than startTime, that time is
	 * returned; otherwise the date of lastDateLogRecord is returned, or -1 when none has been
	 * seen.
	 */
	@Override
	public long getEndTime() {

		if (lastLogRecord != null && lastRecordTime != -1) {

			if (lastRecordTime > startTime)
				return lastRecordTime;

		}

		if (lastDateLogRecord == null)
			return -1;

		int dateColumnIndex = mask.getDateColumnIndex(lastDateLogRecord);

		return lastDateLogRecord.getDate(dateColumnIndex);

	}

	protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
		this.builder = builder;
	}

	/**
	 * No bounds check; amount must not exceed the characters read from this block.
	 */
	@Override
	public void backup(int amount) {
		pointer -= amount;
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

	/**
	 * len must not exceed pointer.
	 */
	public char[] GetSuffix(int len) {

		return buffer.substring(pointer - len, pointer).toCharArray();
	}

	/**
	 * Refills on an empty or exhausted buffer; a char value of 0, which is also what an empty
	 * block yields, ends the stream with an IOException.
	 */
	@Override
	public char readChar() throws IOException {

		if (buffer == null || bufferLength <= 0 || pointer >= bufferLength) {
			updateBuffer();
		}

		char ch = buffer != null && bufferLength > 0 ? buffer.charAt(pointer)
				: 0;
		if (ch == 0) {
			if (pointer < bufferLength) {
				pointer++;
			}
			throw new IOException("read past end of block content");
		} else {
			pointer++;
			return ch;
		}

	}

	protected LogRecord getNextBuilder() {
		return (LogRecord) this.builder.buildNextRecord();
	}

	protected Logger log = Logger.getLogger(getClass());

	/**
	 * Fills the buffer with the next block of records. The error flag is set
	 * when the block could not be read or no data was consumed.
	 * 
	 * @throws IOException
	 */
	protected void updateBuffer() throws IOException {
		// Ends the document at a block boundary: once the parser has read a whole block since the
		// last resetEob, no refill happens until resetEob is called.
		if (bufferLength != 0 && (pointer - lastPointer >= bufferLength)) {
			throw new IOException("read past buffer length");
		}

		try {
			if (lastLogRecord != null) {
				useLastRecord = true;
			}

			this.buffer = new StringBuilder((int) (bufferInitialSize * 1.2));

			indexedBytes = 0;

			this.pointer = 0;
			this.lastPointer = 0;
			this.tokenStart = 0;

			// Both are taken before this block reads any record, so they describe its first
			// record, which may be the held one.
			this.updateStartRefKey();
			this.updateStartTime();

			this.startReaderPosition = getReaderPointer();
			dataSourceWindowlength = 0;

			long startTimeByStep = -1;

			this.recordNumber = 0;

			// E.g. with readingBlock 100 and a start at event ID 1000, records are read until the
			// reader reaches 1100.
			while ((getReaderPointer() - startReaderPosition) < readingBlock) {

				if (getReaderPointer() >= fileLength) {
					break;
				}

				LogRecord record = null;

				if (useLastRecord && lastLogRecord != null) {

					record = lastLogRecord;

					// Cleared at once so the held record is written only once.
					clearLastLogRecord();

				} else {
					record = getNextBuilder();
				}

				if (record == null)
					break;

				// These records are skipped entirely and add nothing to the text or to
				// indexedBytes.
				if (this.isIgnoreUnparsedRecords() && record.isSpecialType(2)) {
					continue;
				}

				if (!record.isSpecialType(2)
						&& record.getDate(mask.getDateColumnIndex(record)) != -1) {
					lastDateLogRecord = record;
				}

				// The first dated record only stores its step; a later record with a different
				// step is held back with its reference, and the block ends before that record is
				// written. After resetEob, lastStartTimeByStep is -1, so the first step seen does
				// not break.
				if (this.readingBlockTimespan > 0
						&& mask.getDateColumnIndex(record) != -1) {

					int dateColumnIndex = mask.getDateColumnIndex(record);

					long logRecordDate = record.getDate(dateColumnIndex);

					if (logRecordDate != -1) {

						startTimeByStep = DateUtil.getStartTimeByStep(
								logRecordDate, this.readingBlockTimespan);

						if (startTimeByStep != -1) {

							if (startTimeByStep != lastStartTimeByStep) {

								boolean needToBreak = lastStartTimeByStep != -1;

								lastStartTimeByStep = startTimeByStep;

								if (needToBreak) {

									lastLogRecord = record;

									lastFileDataRef = (WinEventDataReference) record
											.getDataReference();
									break;
								}

							}

						}

						// Only records that go into this block update lastRecordTime.
						lastRecordTime = logRecordDate;

					}

				}

				// Each field becomes XPLG_COL_START followed, if it is written, by a space and its
				// text; column markers are not counted in indexedBytes.
				Object[] fields = record.getAllFields();

				int i;

				StringBuffer sb = new StringBuffer();

				String token = null;	

				String text = null;
				
				for (i = 0; i < fields.length; i++) {

					if (sb.length() > 0) {
						sb.append(" "); // separator

						indexedBytes += 1;
					}

					sb.append(DefaultIndexingHelper.XPLG_COL_START);

					Object value = fields[i];

					// A null field leaves only its marker.
					if (value == null)
						continue;

					if (mask != null && mask.getMaskColumn(i) != null) {						

						boolean addToIndexedBytes = true;

						if (!record.isSpecialType(2)) {

							value = mask.getMaskColumn(i).format(value);

							text = (value).toString();

							// Columns that are not indexed, and date columns when the search
							// configuration ignores dates, are counted (text plus one separator)
							// but not written.
							if (!mask.getMaskColumn(i).isUseIndex()
									|| (searchConfig.isIgnoreDates() && "date"
											.equals(mask.getMaskColumn(i)
													.getType()))) {
								indexedBytes += text.length() + 1;
								continue;
							}
						} else {
							text = value.toString();
						}

						// A blank value is skipped with one counted byte, or, with
						// writeNullValues, written as XPLGNULL whose length is not counted.
						if (text == null || text.trim().length() == 0) {
							if (!writeNullValues) {
								indexedBytes += 1;
								continue;
							} else {
								text = "XPLGNULL";

								addToIndexedBytes = false;
							}
						}

						sb.append(" "); // separator

						indexedBytes += 1;

						token = text;

						sb.append(token);

						if (addToIndexedBytes) {
							indexedBytes += token.length();
						}
					} else if (value instanceof String) {

						boolean addToIndexedBytes = true;

						text = value.toString();

						if (text == null || text.trim().length() == 0) {
							if (!writeNullValues) {
								indexedBytes += 1;
								continue;
							} else {
								text = "XPLGNULL";

								addToIndexedBytes = false;
							}
						}

						sb.append(" "); // separator

						indexedBytes += 1;

						token = text;

						sb.append(token);

						if (addToIndexedBytes) {
							indexedBytes += token.length();
						}
					}
				}

				if (sb.length() > 0) {
					sb.append(" ");
					indexedBytes += 1;
				}

				sb.append("xplgrecend");

				if (buffer.length() > 0) {
					buffer.append(" "); // separator between records
					indexedBytes += 1;
				}

				buffer.append(sb.toString());

				recordNumber++;

			} // End while

			dataSourceWindowlength = getReaderPointer() - startReaderPosition;

			endReaderPosition = getReaderPointer();

			bufferLength = buffer.length();

			// E.g. an average of 100 over 3 blocks and a new block of 140 chars gives
			// (100*3+140)/4 = 110, which is kept while it is below readingBlock*1.2.
			int newBufferInitialSize = (bufferInitialSize * counter + bufferLength)
					/ (counter + 1);

			if (newBufferInitialSize > 0
					&& newBufferInitialSize < readingBlock * 1.2) {
				bufferInitialSize = newBufferInitialSize;
			} else {
				bufferInitialSize = readingBlock;
				counter = 0;
			}

			counter++;

			// No progress while data remains sets the error flag, but the block is still returned.
			if (dataSourceWindowlength == 0 && startReaderPosition < fileLength) {
				isError = true;

			}

		} catch (Exception e) {
			// Any failure is reported as the same IOException readChar uses for the end of a
			// block.
			this.isError = true;

			this.log.error("Failed to update buffer", e);

			throw new IOException("read past end of block content");
		}

		useLastRecord = false;
	}

	protected void clearLastLogRecord() {
		lastLogRecord = null;
		lastFileDataRef = null;
		lastRecordTime = -1;
	}

	/**
	 * Record that crossed into a new time step, held to open the next block.
	 */
	protected LogRecord lastLogRecord = null;

	/**
	 * Last record written whose date column held a date, used by getEndTime.
	 */
	protected LogRecord lastDateLogRecord = null;

	protected WinEventDataReference lastFileDataRef = null;

	protected long lastRecordTime = -1;

	/**
	 * While a held record will be replayed, the block starts at that record's reference rather
	 * than at the builder's position, which is already past it.
	 */
	public void updateStartRefKey() {
		try {
			if (useLastRecord && lastLogRecord != null && lastFileDataRef!=null) {
				startRefKey = lastFileDataRef.getKey();
			} else {
				startRefKey = this.builder.getCurrentReference().getKey();
			}
		} catch (Exception e) {
			this.log.error("Failed to update start ref key", e);
		}
	}

	/**
	 * Unlike updateStartRefKey, this does not need useLastRecord, so between blocks it reports the
	 * held record's key; it returns null on failure.
	 */
	@Override
	public String getRefKey() {
		try {
			if (lastLogRecord != null && lastFileDataRef != null) {
				return lastFileDataRef.getKey();
			} else {
				return this.builder.getCurrentReference().getKey();
			}
		} catch (Exception e) {
			this.log.error("Failed to update start ref key", e);
			return null;
		}
	}

	@Override
	public String getStartRefKey() {
		return startRefKey;
	}

	@Override
	public long getDataSourceLength() {
		return dataSourceWindowlength;
	}

	@Override
	public File getFile() {
		return file;
	}

	/**
	 * Start position before any character of the block is read, end position after.
	 */
	@Override
	public long getPosition() {
		return pointer==0 ? startReaderPosition : endReaderPosition;
	}

	/**
	 * Lets updateBuffer refill again and clears the time step, so the next block does not break on
	 * its first dated record.
	 */
	@Override
	public void resetEob() {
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
	
	/**
	 * Uses the held record's position whenever one is held; fileLength 1 means the last event ID
	 * read was 0. Any exception counts as end of file.
	 */
	@Override
	public boolean isEof() {
		try{
			return fileLength == 1
					|| getReaderPointer(true) + 1 >= fileLength;
		} catch (Exception e) {
			return true;
		}
	}

	@Override
	public boolean isError() {
		return isError;
	}

	protected long getReaderPointer() {
		return getReaderPointer(false);
	}
	
	/**
	 * The position is an event ID: the held record's when one is held and useLastRecord or
	 * ignoreUseLastRecord is set, otherwise the data source's current one. It is -1 when there is
	 * no reference or reading fails.
	 */
	protected long getReaderPointer(boolean ignoreUseLastRecord) {
		long pointer = -1;
		try {
			WinEventDataReference ref = null;

			if((!ignoreUseLastRecord && !useLastRecord) || lastLogRecord==null || lastFileDataRef==null){
				ref = (WinEventDataReference) ds.getRef();
			} else {
				ref = this.lastFileDataRef;
			}
			
			if (ref == null)
				return -1;

			pointer = ref.getEventID();
		} catch (Exception e) {
			this.log.error("Failed to get reader pointer", e);
		}

		return pointer;
	}

	@Override
	public int getNumberOfColumns() {
		return mask.getCulomnsNumber();
	}

	@Override
	public long getAvgDocSize() {
		return bufferInitialSize;
	}

	@Override
	public long getIndexedBytes() {
		return indexedBytes;
	}

}
