/*
 * Serves log records from a store data source to a Lucene query-parser CharStream as one flat line
 * of text, built a block at a time. init records the data source's last reference as an upper
 * bound and then seeks to the builder's current reference, or to the start. readChar refills the
 * buffer through updateBuffer, which pulls records from the LinearRecordBuilder and renders each
 * one with updateFromRecord. A block ends on a time-step change, on running out of records, on
 * reaching maxIndexDataRef, or on size limits. A record that ends a block on a time-step change is
 * held in lastLogRecord and replayed first in the next block. Callers must call resetEob between
 * blocks, because updateBuffer refuses to refill while pointer minus lastPointer has reached the
 * buffer length.
 */
package zalmerio.eye.data.index.adapters.defaultadapter.io;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.queryparser.flexible.standard.parser.CharStream;

import zalmerio.config.Configuration;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.index.SearchEngineConfiguration;
import zalmerio.eye.data.index.SearchEngineManager;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultIndexingHelper;
import zalmerio.eye.data.index.adapters.defaultadapter.DefaultSearcherHelper;
import zalmerio.eye.data.linear.LinearRecordBuilder;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.log.MultiLogRecord;
import zalmerio.eye.data.log.store.StoreDataReference;
import zalmerio.eye.data.log.store.StoreDataSource;
import zalmerio.eye.data.log.store.StoreFileDataReference;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

public class ZalmerioStoreCharStream extends RecordCharStream implements CharStream {

    protected StoreDataSource ds = null;
    /**
     * Buffer index where the current token began; GetImage and getBeginColumn read it.
     */
    protected int tokenStart = 0;

    /**
     * Soft character limit: the block loop keeps adding records only while the buffer is shorter
     * than this, unless fewer than minReadingBlock iterations have run.
     */
    protected int readerBufferLength = ZalmerioSimpleCharStream.READER_BUFFER_LENGTH;
    
    /**
     * Hard cap on loop iterations per block (default 1000); it is also the reset value for
     * bufferInitialSize.
     */
    protected int readingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("storeCharStream.maxBlockLength", 1000);
    /**
     * Step passed to DateUtil.getStartTimeByStep; a record whose step start differs from the
     * previous dated record's step ends the block.
     */
    protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;
    protected int minReadingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("storeCharStream.minBlockLength", 100);
    
    protected boolean includeDate =  Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeCharStream.includeDate", true);
    protected boolean printDebug = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("storeCharStream.printDebug", false);
    /**
     * When set and printDebug is on, an empty block is logged as an error; isError is set for an
     * empty block in both cases.
     */
    public boolean STOP_ON_CHARSTREAM_FAILURE = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.stopOnStreamError", false);

    protected LinearRecordBuilder builder = null;
    protected boolean isError = false;
    
    /**
     * Guards init, so a repeated call only resets the start time and recompiles the pattern
     * without moving the data source.
     */
    protected boolean initialized = false;
    protected StringBuilder buffer;
    /**
     * Character count for the current block, reset on each refill; it counts separators and real
     * values but not column markers, null placeholders or the time-diff suffix.
     */
    protected long indexedBytes = 0;
    /**
     * Capacity hint for the next block's StringBuilder, kept as a running average of block lengths
     * over counter blocks.
     */
    protected int bufferInitialSize = readingBlock;
    protected int bufferLength;
    protected int counter;
    protected int pointer;
    /**
     * Pointer value at the last resetEob; updateBuffer compares pointer against it to detect
     * reading past a block.
     */
    protected long lastPointer;
    protected String startRefKey;
    protected long startReaderPosition;
    protected long endReaderPosition;
    protected long dataSourceWindowlength;
    /**
     * Earliest record date in the current block; 0 means no dated record yet.
     */
    protected long startTime = 0, startTimeByDocTimeSpan = 0;

    /**
     * A record that ended the previous block on a time-step change; it is replayed at the start of
     * the next block.
     */
    protected LogRecord lastLogRecord = null;
    protected LogRecord lastDateLogRecord = null;
    /**
     * Latest record date seen, or -1 when none; clearLastLogRecord resets it.
     */
    protected long lastRecordTime = -1l;
    /**
     * Reference one past the last event of the data source, computed in init; isEof uses it when
     * maxIndexDataRef is null.
     */
    protected StoreDataReference maxStoreDataRef = null;
    protected StoreDataReference lastStoreDataRef = null;
    /**
     * Optional bound: records whose block id is not below this one's end the block.
     */
    protected StoreFileDataReference maxIndexDataRef = null;
    protected RecordMask mask;
    protected SearchEngineConfiguration searchConfig = SearchEngineManager.getInstance().getConfiguration();

    protected String inputBlockExpression = Configuration.getInstance().getPropertiesManager().getProperty("index.adapters.defaultadapter.indexInputBlockExpression", null);
    protected Pattern inputBlockPattern = null;
    /**
     * When false, indexed masked values pass through
     * DefaultSearcherHelper.updateStringWithInputIpBlocks.
     */
    protected boolean splitIpTokens = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.splitIpTokens", false);
    /**
     * When true, blank values become XPLGNULL followed by the column index, so each column gets
     * its own null token.
     */
    protected boolean optimizeNullSearch = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("index.adapters.defaultadapter.optimizeNullSearch", false);
    protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;
    protected File file;
    protected Logger log = Logger.getLogger(getClass());

    public ZalmerioStoreCharStream() {
    }

    public ZalmerioStoreCharStream(LinearRecordBuilder builder, StoreDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
        init(builder, ds, mask, writeNullValues);
    }

    public ZalmerioStoreCharStream(LinearRecordBuilder builder, StoreDataSource ds, RecordMask mask, boolean writeNullValues, DataReference maxIndexDataRef) throws Exception {
        init(builder, ds, mask, writeNullValues, maxIndexDataRef);
    }

    public void init(LinearRecordBuilder builder, StoreDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception {
        init(builder, ds, mask, writeNullValues, null);
    }

    /**
     * The builder's reference is read before goEnd and prevLogResult move the data source, so the
     * stream can seek back to it afterwards.
     */
    public void init(LinearRecordBuilder builder, StoreDataSource ds, RecordMask mask, boolean writeNullValues, DataReference maxIndexDataRef) throws Exception {
        if (!initialized) {
            setLinearRecordBuilder(builder);
            this.ds = ds;
            this.mask = mask;
            this.writeNullValues = writeNullValues;
            this.maxIndexDataRef = (StoreFileDataReference) maxIndexDataRef;
            this.buffer = null;
            indexedBytes = 0;

            file = new File(ds.getName());

            DataReference ref = builder.getCurrentReference();
            updateStartRefKey();
            ds.goEnd();
            ds.prevLogResult();
            this.maxStoreDataRef = (StoreDataReference) ds.getRef();
            if (maxStoreDataRef instanceof StoreFileDataReference) {
                StoreFileDataReference storeFileDataRef = (StoreFileDataReference) maxStoreDataRef;
                // Bumping the event id puts the bound just past the last event, so a position on
                // the last event still compares below it in isEof; for a last event id of 41 the
                // bound is 42.
                storeFileDataRef.setEventId(storeFileDataRef.getEventId() + 1);
            }
            if (ref != null) {
                ds.goToByRef(ref);
            } else {
                ds.goStart();
            }
        }
        // Runs on every call, including calls made after initialization.
        resetStartTime();

        if (inputBlockExpression != null && inputBlockExpression.length() > 0) {
            inputBlockPattern = Pattern.compile(inputBlockExpression);
        }

        this.initialized = true;

    }

    protected void resetStartTime() {
        startTime = 0;
        startTimeByDocTimeSpan = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Returns the latest date while a record is held; otherwise the date of the last non-skipped
     * record, 0 if that record has no date, or -1 if no record was read.
     */
    public long getEndTime() {
        if(lastLogRecord != null && lastRecordTime != -1)
            return lastRecordTime;
        else if (lastDateLogRecord == null)
            return -1;
        
        int dateColumnIndex = mask.getDateColumnIndex(lastDateLogRecord);
        long recordDate = lastDateLogRecord.getDate(dateColumnIndex);
        if (recordDate != -1) {
            return recordDate;
        }
        return 0;
    }

    protected void setLinearRecordBuilder(LinearRecordBuilder builder) {
        this.builder = builder;
    }

    /**
     * Only pointer moves back; tokenStart and the buffer are left unchanged.
     */
    public void backup(int amount) {
        pointer -= amount;
    }

    public char BeginToken() throws IOException {
        tokenStart = pointer;
        return readChar();
    }

    public void Done() {
    }

    public int getBeginColumn() {
        return tokenStart;
    }

    /**
     * The whole block is treated as a single line, so column values are plain buffer offsets.
     */
    public int getBeginLine() {
        return 1;
    }

    public int getColumn() {
        return pointer;
    }

    public int getEndColumn() {
        return pointer;
    }

    public int getEndLine() {
        return 1;
    }

    public String GetImage() {
        return buffer.substring(tokenStart, pointer);
    }

    public int getLine() {
        return 1;
    }

    /**
     * Returns the len characters just before pointer; a len greater than pointer makes
     * StringBuilder.substring throw.
     */
    public char[] GetSuffix(int len) {
        return buffer.substring(pointer - len, pointer).toCharArray();
    }

    /**
     * Refills when there is no buffer, it is empty, or every character has been read; an empty
     * block or a NUL character ends with an IOException, which the parser treats as end of input.
     */
    public char readChar() throws IOException {
        if (buffer == null || bufferLength <= 0 || pointer >= bufferLength) {
            updateBuffer();
        }
        char b = (buffer != null && bufferLength > 0) ? buffer.charAt(pointer) : '\0';
        if (b == '\0') {
            if (pointer < bufferLength)
                pointer++;
            throw new IOException("read past end of block content");
        }
        pointer++;
        return b;
    }

    protected LogRecord getNextBuilder() {
        return (LogRecord) builder.buildNextRecord();
    }

    /**
     * Example: with bufferLength 500, lastPointer 0 and pointer 500 this throws; after resetEob
     * sets lastPointer to 500 the difference is 0, and the refill proceeds.
     */
    protected void updateBuffer() throws IOException {
        if (bufferLength != 0 && pointer - lastPointer >= bufferLength) {
            throw new IOException("read past buffer length");
        }
        try {
            // A held record makes updateStartRefKey take its key and makes the loop replay it
            // first.
            if (lastLogRecord != null) {
                this.useLastRecord = true;
            }
            // Sized at 1.2 times the running average block length to limit regrowth.
            buffer = new StringBuilder((int) (bufferInitialSize * 1.2));

            indexedBytes = 0;
            pointer = 0;
            lastPointer = 0;
            tokenStart = 0;
            updateStartRefKey();
            resetStartTime();
            startReaderPosition = 0;
            dataSourceWindowlength = 0;
            // count is incremented in the loop test, so count - 1 is the number of records taken.
            // For example, with readingBlock 3 and no break, count ends at 4 and the window is 3;
            // a break on the third record leaves count 3 and a window of 2.
            int count = 0;
            long startTimeByStep = -1;
            recordNumber = 0;
            String warn = null;
            // the block ends on a time step change, a missing record or a record beyond the max index reference
            while (count++ < readingBlock && (buffer.length() < readerBufferLength || count < this.minReadingBlock)) {

                LogRecord record = null;
                if(useLastRecord && lastLogRecord != null) {
                    record = lastLogRecord;
                    clearLastLogRecord();
                } else record = getNextBuilder();
                
                if (record != null) {
                    // Unparsed records (special type 2) are dropped when configured, but they
                    // still count toward the block's iterations.
                    if (this.isIgnoreUnparsedRecords() && record.isSpecialType(2)) {
                        if (printDebug && count == 1)
                            warn = "ZalmerioStoreStream skip unparsed records " + builder.getCurrentReference().getKey()
                                    + " , last record ref " + (lastDateLogRecord == null ? "N/A" : lastDateLogRecord.getDataReference());
                        continue;
                    }
                    lastDateLogRecord = record;
                    long logRecordDate = -1;
                    int recordSecondsDiff = 0;
                    boolean needToBreak = false;
                    int dateColumnIndex = mask.getDateColumnIndex(record);
                    logRecordDate = record.getDate(dateColumnIndex);
                    StoreFileDataReference recordRef;
                    // recordRef is assigned only when a bound exists; the else branch reads it for
                    // its warning.
                    if (maxIndexDataRef == null
                            || ((recordRef = (StoreFileDataReference) record.getDataReference()).getBlockId() < this.maxIndexDataRef.getBlockId())) {
                        if (logRecordDate != -1) {
                            startTimeByStep = DateUtil.getStartTimeByStep(logRecordDate, readingBlockTimespan);

                            // The first dated record after a reset only records its step; a later
                            // change of step holds the record back and ends the block, and
                            // lastStartTimeByStep already holds the new step when it is replayed.
                            if (startTimeByStep != -1 && (startTimeByStep != lastStartTimeByStep)) {
                                needToBreak = (lastStartTimeByStep != -1);
                                lastStartTimeByStep = startTimeByStep;
                                if (needToBreak) {
                                    lastLogRecord = record;
                                    lastStoreDataRef = (StoreDataReference) record.getDataReference();
                                    if (printDebug && count == 1)
                                        warn = "ZalmerioStoreStream need to be break because of date " + lastStoreDataRef +
                                                " , start time by step " + startTimeByStep + " and current key is " +
                                                builder.getCurrentReference().getKey();
                                    break;
                                }
                            }


                            if (startTime == 0 || (logRecordDate < startTime)) {
                                startTime = logRecordDate;
                            }
                            
                            if (logRecordDate > lastRecordTime) {
                                lastRecordTime = logRecordDate;
                            }
                        }

                        if (logRecordDate > 0) {
                            // Whole seconds from the step start. For example, a date of 75,450 ms
                            // with a step start of 60,000 gives (75,450 - 450 - 60,000) / 1000 =
                            // 15.
                            recordSecondsDiff = (int) (logRecordDate -logRecordDate % 1000L - startTimeByStep)/1000;
                        }
                        // Each sub-record of a multi-record is rendered as its own entry with the
                        // same seconds offset.
                        if(record instanceof MultiLogRecord) {
                            Record[] recs = ((MultiLogRecord)record).getRecords();
                            for(int i = 0; i < recs.length; i++) {
                                updateFromRecord((LogRecord) recs[i], recordSecondsDiff);
                            }
                        } else updateFromRecord(record, recordSecondsDiff);
                    } else {
                        if (printDebug && count == 1)
                            warn = "ZalmerioStoreStream data " + recordRef + " is bigger from  " + maxIndexDataRef +
                                    " and current key is " + builder.getCurrentReference().getKey();
                        break;
                    }
                } else {
                    if (printDebug && count == 1)
                        warn = "ZalmerioStoreStream no new data found on update buffer " + builder.getCurrentReference().getKey()
                                + " , last record ref " + (lastDateLogRecord == null ? "N/A" : lastDateLogRecord.getDataReference());
                    break;
                }

            }
            dataSourceWindowlength = count - 1;
            endReaderPosition = count;

            bufferLength = buffer.length();
            // Running average of block lengths. For example, size 1000 with counter 1 and a new
            // length of 400 gives (1000 + 400) / 2 = 700; a result outside (0, 1.2 × readingBlock)
            // restarts the average at readingBlock.
            int newBufferInitialSize = (bufferInitialSize * counter + bufferLength)/(counter + 1);
            if(newBufferInitialSize <= 0 || newBufferInitialSize >= readingBlock*1.2) {
                bufferInitialSize = readingBlock;
                counter = 0;
            } else bufferInitialSize = newBufferInitialSize;
            counter++;
            // A block with no records taken marks the stream as failed.
            if (dataSourceWindowlength == 0) {
                if (STOP_ON_CHARSTREAM_FAILURE) {
                    if (printDebug)
                        log.error("ZalmerioStoreStream no events found" + (warn != null ? " - " + warn : ""));
                    isError = true;
                } else {
                    isError = true;
                }
            } else if (printDebug && bufferLength == 0)
                log.error("ZalmerioStoreStream no data in buffer" + (warn != null ? " - " + warn : ""));
        } catch (Exception e) {
            // Any failure surfaces as the same IOException message as the end of content, after
            // isError is set.
            isError = true;
            log.error("Failed to update buffer", e);
            throw new IOException("read past end of block content");
        }
        useLastRecord = false;
    }

    /**
     * Renders one record as a column marker per field followed by its value, then the time-diff
     * marker, the seconds and xplgrecend. Null fields and unmasked non-String fields leave only
     * the marker. Masked columns that are not indexed, or date columns while dates are ignored,
     * add to indexedBytes only.
     */
    protected void updateFromRecord(LogRecord record, int recordSecondsDiff) {
        Object[] fields = record.getAllFields();
        StringBuffer sb = new StringBuffer();
        String token = null;
        String v = null;
        for (int i = 0; i < fields.length; i++) {
            if (sb.length() > 0) {
                sb.append(" ");
                indexedBytes++;
            }
            sb.append(DefaultIndexingHelper.XPLG_COL_START);
            Object o = fields[i];
            if (o == null)
                continue;
            if (mask != null && mask.getMaskColumn(i) != null) {
                boolean addToIndexedBytes = true;
                // Unparsed records keep their raw text and skip the mask's format.
                if (!record.isSpecialType(2)) {
                    o = mask.getMaskColumn(i).format(o);
                    v = o.toString();
                    if (mask.getMaskColumn(i).isUseIndex() && !(searchConfig.isIgnoreDates() && "date".equals(mask.getMaskColumn(i).getType()))) {
                        if (!splitIpTokens)
                            v = DefaultSearcherHelper.updateStringWithInputIpBlocks(v);
                    } else {
                        indexedBytes += v.length() + 1;
                        continue;
                    }
                } else
                    v = o.toString();

                // A blank value is dropped unless writeNullValues is set; in that case it is
                // written as a null placeholder, and its length is not counted.
                if (v == null || v.trim().length() == 0) {
                    if (!writeNullValues) {
                        indexedBytes++;
                        continue;
                    }
                    if (optimizeNullSearch) {
                        v = "XPLGNULL" + i;
                    } else
                        v = "XPLGNULL";

                    addToIndexedBytes = false;
                }
                sb.append(" ");
                indexedBytes++;
                token = v;
                sb.append(token);
                if (addToIndexedBytes)
                    indexedBytes += token.length();
            } else if (o instanceof String) {

                boolean addToIndexedBytes = true;
                v = o.toString();
                if (v == null || v.trim().length() == 0) {
                    if (!writeNullValues) {
                        indexedBytes++;
                        continue;
                    }
                    v = "XPLGNULL";
                    addToIndexedBytes = false;
                }
                sb.append(" ");
                indexedBytes++;
                token = v;
                sb.append(token);
                if (addToIndexedBytes)
                    indexedBytes += token.length();
            }
        }

        // Records dated before the step start are clamped to 0.
        if (recordSecondsDiff < 0)
            recordSecondsDiff = 0;

        if (sb.length() > 0) {
            sb.append(" ");
        }
        sb.append(DefaultIndexingHelper.XPLG_RECORD_TIME_DIFF).append(" ").append(String.valueOf(recordSecondsDiff)).append(" ").append("xplgrecend");
        // Records in the block are separated by a single space.
        if (this.buffer.length() > 0) {
            this.buffer.append(" ");
            indexedBytes++;
        }
        this.buffer.append(sb.toString());
        recordNumber++;
    }

    /**
     * Releases the held record together with its reference and the latest-date marker.
     */
    protected void clearLastLogRecord() {
        lastLogRecord = null;
        lastStoreDataRef = null;
        lastRecordTime = -1l;
    }
    
    /**
     * Takes the held record's key while it is about to be replayed; otherwise it takes the
     * builder's current key. Failures are logged and leave the previous key in place.
     */
    public void updateStartRefKey() {
        try {
            if(useLastRecord && lastLogRecord != null && lastStoreDataRef != null) {
                startRefKey = lastStoreDataRef.getKey();
            } else {
                startRefKey = builder.getCurrentReference().getKey();
            }
        } catch (Exception e) {
            log.error("Failed to update start ref key", e);
        }
    }

    @Override
    public String getRefKey() {
        try {
            if(lastLogRecord != null && lastStoreDataRef != null) {
                return lastStoreDataRef.getKey();
            } else return builder.getCurrentReference().getKey();
        } catch (Exception e) {
            log.error("Failed to update start ref key", e);
        }
        return null;
    }
    
    public String getStartRefKey() {
        return startRefKey;
    }

    public long getDataSourceLength() {
        return dataSourceWindowlength;
    }

    public File getFile() {
        return file;
    }

    /**
     * Reports 0 before any character of the block is read, and the loop count after that.
     */
    public long getPosition() {
        return (pointer == 0) ? startReaderPosition : endReaderPosition;
    }

    /**
     * Marks the current pointer as the block end, so the next refill passes the guard in
     * updateBuffer. It also clears the step, so the first record of the next block cannot trigger
     * a break.
     */
    public void resetEob() {
        lastPointer = pointer;
        lastStartTimeByStep = -1;
    }

    /**
     * Refills the buffer and only logs an IOException.
     */
    public void update() {
        try {
            updateBuffer();
        } catch (IOException e) {
            log.error("Failed to update", e);
        }
    }
    
    /**
     * The stream is at its end when the held record, or else the data source position, is at or
     * past the bound. maxIndexDataRef is preferred over maxStoreDataRef; any failure counts as
     * end.
     */
    public boolean isEof() {
        try {
            if(ds==null)
                return true;
            StoreDataReference ref = null;
            if(lastLogRecord != null && lastStoreDataRef != null) {
                ref = lastStoreDataRef;
            } else {
                ref = (StoreDataReference) ds.getRef();
            }
            if(ref == null)
                return true;
            StoreDataReference maxDataRef = (maxIndexDataRef != null) ? maxIndexDataRef : maxStoreDataRef; 
            return ds.getDataRefComparator().compare(ref, maxDataRef) >= 0;
        } catch (Exception e) {
            return true;
        }
    }

    public boolean isError() {
        return isError;
    }

    public int getNumberOfColumns() {
        return mask.getCulomnsNumber();
    }
    
    /**
     * Returns the current block's indexedBytes, the same value as getIndexedBytes.
     */
    @Override
    public long getAvgDocSize() {
        return indexedBytes;
    }
    
    @Override
    public long getIndexedBytes() {
        return indexedBytes;
    }

    public StoreFileDataReference getMaxIndexDataRef() {
        return maxIndexDataRef;
    }

    public void setMaxIndexDataRef(StoreFileDataReference maxIndexDataRef) {
        this.maxIndexDataRef = maxIndexDataRef;
    }
}
