/*
 * Feeds a query-parser tokenizer with text built from the records of an online database source,
 * one block at a time. readChar calls updateBuffer whenever the buffer is spent. updateBuffer
 * pulls records until a count or size limit, or until a record's date enters a new time step, and
 * serializes each record's fields behind column markers, ending with "xplgrecend". The record that
 * crossed the step is held in lastLogRecord and replayed first in the next block, which is why the
 * start key, reader pointer and end time all check it. init must run before reading because it
 * sets the builder, source and mask.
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
import zalmerio.eye.data.log.db.OnlineDBDataReference;
import zalmerio.eye.data.log.db.OnlineDBDataSource;
import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.util.DateUtil;

public class ZalmerioOnlineDBCharStream extends RecordCharStream implements CharStream{
	
	protected OnlineDBDataSource ds = null;
	

	protected int tokenStart=0;

	/**
	 * Once at least minReadingBlock records are in, a block closes when the buffer reaches this
	 * many characters.
	 */
	protected int readerBufferLength = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioOnlineDBCharStream.readerBufferLength", 100000);
	protected int readingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioOnlineDBCharStream.maxBlockLength", 1000);
	/**
	 * When positive, records are grouped into time steps of this span, and a block ends at the
	 * first record of a new step.
	 */
	protected int readingBlockTimespan = ZalmerioSimpleCharStream.MAX_BLOCK_TIMESPAN;
	protected int minReadingBlock = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("zalmerioOnlineDBCharStream.minBlockLength", 100);
	protected boolean includeDate = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("zalmerioOnlineDBCharStream.includeDate", true);
	
	protected LinearRecordBuilder builder = null;
	
	protected boolean isError = false;
	
	protected StringBuilder buffer;
	protected long indexedBytes = 0;
	/**
	 * Running average of built buffer lengths; it pre-sizes the next StringBuilder and is reported
	 * by getAvgDocSize.
	 */
	protected int bufferInitialSize = readingBlock;
	protected int bufferLength;
	protected int counter;
	protected int pointer;
	/**
	 * Position marked by resetEob; updateBuffer refuses a second refill until the pointer has been
	 * marked again.
	 */
	protected long lastPointer;
	protected String startRefKey;
	protected long startReaderPosition;
	protected long endReaderPosition;
	protected long dataSourceWindowlength;
	protected long startTime = 0;
	
	protected LogRecord lastLogRecord = null;
	/**
	 * Latest record not of special type 2; getEndTime reads its date.
	 */
	protected LogRecord lastDateLogRecord = null;
	protected long lastRecordTime = -1;
	
	
	protected OnlineDBDataReference lastDbDataRef = null;
	protected RecordMask mask;
	protected SearchEngineConfiguration searchConfig = SearchEngineManager.getInstance().getConfiguration();
	
	protected int NUMBER_RECORDS_TO_SEARCH_FOR_DATE = 100;
	
	protected File file;
	protected Logger log = Logger.getLogger(this.getClass());
	
	
	public ZalmerioOnlineDBCharStream(){
	}
	
	public ZalmerioOnlineDBCharStream(LinearRecordBuilder builder, OnlineDBDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception{
		init (builder, ds, mask, writeNullValues);
	}
	
	/**
	 * The builder must be set before updateStartRefKey and updateStartTime, which both read from
	 * it.
	 */
	public void init(LinearRecordBuilder builder, OnlineDBDataSource ds, RecordMask mask, boolean writeNullValues) throws Exception{
		setLinearRecordBuilder(builder);
		this.ds = ds;
		this.mask = mask;
		this.writeNullValues = writeNullValues;
		buffer = null;
		indexedBytes = 0;
		file = new File(ds.getName());
		updateStartRefKey();
		if (includeDate)
			updateStartTime();
	}
	
	/**
	 * Scans up to NUMBER_RECORDS_TO_SEARCH_FOR_DATE records, starting with a held-back one, and
	 * stores the first date other than -1 in startTime. The builder is then reset and moved back
	 * to the reference captured before the scan, so the scan consumes nothing. With no dated
	 * record, startTime keeps its prior value.
	 */
	protected void updateStartTime(){
		
		if (mask == null)
			return;
		
		try{
			
			LogRecord record = null;
			
			// reuse the record held back from the previous block
			if (useLastRecord && lastLogRecord != null){
				record = lastLogRecord;
			}
			
			DataReference dataRef = builder.getCurrentReference();
		
			for (int i = 0; i < NUMBER_RECORDS_TO_SEARCH_FOR_DATE; i++){
				
				record = record != null ? record :  (LogRecord)builder.buildNextRecord();
				if (record == null)
					break;
				
				int index = mask.getDateColumnIndex(record);
				
				long logRecordDate = record.getDate(index);
			
				if (logRecordDate != -1){
					startTime = logRecordDate;
					break;
				}
				
				// Forces the next pass to build a fresh record rather than recheck this one.
				record = null;
			}
			
			if (dataRef != null){
				builder.reset();
				builder.getLinearDataSource().goToByRef(dataRef);
			}
		}catch (Exception e){
			log.error("Failed to update document time, current ref maybe corrupted", e);
		}
	}
	
	@Override
	public long getStartTime(){
		return startTime;
	}
	
	/**
	 * Uses lastRecordTime when a record is held back and that time is after startTime. Otherwise
	 * returns the date of the last record not of special type 2: -1 if none has been seen, 0 if it
	 * has no date.
	 */
	@Override
	public long getEndTime(){
		if (lastLogRecord != null && lastRecordTime != -1 && lastRecordTime > startTime)
			return lastRecordTime;
		
		if (lastDateLogRecord == null)
			return -1;
		
		int dateColumnIndex = mask.getDateColumnIndex(lastDateLogRecord);
		long recordDate = lastDateLogRecord.getDate(dateColumnIndex);
		
		if (recordDate != -1)
			return recordDate;
		
		return 0;
	}
	
	
	protected void setLinearRecordBuilder (LinearRecordBuilder builder){
		this.builder = builder;
	}
	
	/**
	 * Steps the read position back so the tokenizer re-reads the last amount characters; no bounds
	 * are checked.
	 */
	@Override
	public void backup(int amount) {

    	pointer -= amount;
  	}

  @Override
  public char BeginToken()
    throws IOException
  {
    // The token start is marked before its first character is read, so GetImage covers the span
    // from here to the current pointer.
    this.tokenStart = this.pointer;
    return readChar();
  }

  public void Done()
  {
  }

  @Override
  public int getBeginColumn()
  {
    return this.tokenStart;
  }

  /**
   * The whole block counts as one line, and column values are offsets into buffer.
   */
  public int getBeginLine() {
    return 1;
  }

  public int getColumn() {
    return this.pointer;
  }

  @Override
  public int getEndColumn() {
    return this.pointer;
  }

  public int getEndLine() {
    return 1;
  }

  @Override
  public String GetImage() {
    return this.buffer.substring(this.tokenStart, this.pointer);
  }

  public int getLine() {
    return 1;
  }

  public char[] GetSuffix(int len) {
    return this.buffer.substring(this.pointer - len, this.pointer).toCharArray();
  }
  
  @Override
  public char readChar()
    throws IOException
  {
    // A refill that leaves the buffer empty keeps ch at zero, so the IOException below reports the
    // end of the block to the tokenizer.
    if ((this.buffer == null) || (this.bufferLength <= 0) || (this.pointer >= this.bufferLength)) {
      updateBuffer();
    }
    	char ch = '\000';
    	if(buffer !=null && bufferLength > 0)
    		ch = this.buffer.charAt(this.pointer);

    	if (ch == 0) {
    		if (this.pointer < this.bufferLength)
    			this.pointer += 1;
    		throw new IOException("read past end of block content");
    	}
    	this.pointer += 1;
    	return ch;
  }
    
  protected LogRecord getNextBuilder () {
		return (LogRecord)builder.buildNextRecord();
	}
  
  
  protected void updateBuffer()
    throws IOException
  {

    // Right after a refill lastPointer is 0, so using up a buffer of, say, 500 characters (pointer
    // 500) throws here unless resetEob moved lastPointer first.
    if ((this.bufferLength != 0) && (this.pointer - this.lastPointer >= this.bufferLength)) {
      throw new IOException("read past buffer length");
    }

  	try{

  		if (lastLogRecord != null)
  			useLastRecord = true;
  		
  		this.buffer = new StringBuilder((int)(bufferInitialSize*1.2));
  		indexedBytes = 0;
  		this.pointer = 0;
  		this.lastPointer = 0;
  		this.tokenStart = 0;

  		updateStartRefKey();

  		startReaderPosition = 0;

  		dataSourceWindowlength = 0;

  		int count = 0;

  		long startTimeByStep = -1;
  		recordNumber = 0;

  		// Reads at most readingBlock records; the size limit only stops the loop once count
  		// reaches minReadingBlock. With defaults, that means 1000 records or 100000 characters
  		// after the first 100 records.
  		while (((count++) < this.readingBlock) && (((this.buffer.length() < this.readerBufferLength)) || (count < minReadingBlock))) {


  			LogRecord record = null;

  			
  			if (useLastRecord && lastLogRecord != null){
  				record = lastLogRecord;
  				clearLastLogRecord();
  			}
  			else{
  				record = getNextBuilder();
  			}
			if (record == null) break;

			// Records of special type 2 are dropped when ignoreUnparsedRecords is set; otherwise
			// they skip date tracking and mask formatting.
			if(isIgnoreUnparsedRecords() && record.isSpecialType(2)){
				continue;
			}
			if(!record.isSpecialType(2)){
				lastDateLogRecord = record;
			}
			if (readingBlockTimespan > 0 && !record.isSpecialType(2) && mask.getDateColumnIndex(record) != -1){

				int dateColumnIndex = mask.getDateColumnIndex(record);
				long logRecordDate = record.getDate(dateColumnIndex);
				
				if (logRecordDate != -1)
				{
					startTimeByStep = DateUtil.getStartTimeByStep(logRecordDate, readingBlockTimespan);
					// The first step seen in a block only records lastStartTimeByStep. A later
					// change of step holds this record and its reference back unserialized, so the
					// next block starts with it.
					if (startTimeByStep != -1 && startTimeByStep != lastStartTimeByStep){
						boolean needToBreak = lastStartTimeByStep != -1;
						lastStartTimeByStep = startTimeByStep;  
						if (needToBreak){
							lastLogRecord = record;
							lastDbDataRef = (OnlineDBDataReference)record.getDataReference();
							break;
						}
					}
					lastRecordTime = logRecordDate;
				}

			}

			// Every field gets a column marker; null fields and unmasked non-String fields leave
			// only the marker. For example, unmasked string fields "a" and "" with writeNullValues
			// off give "M a M xplgrecend", where M is the marker. Columns that are not indexed,
			// and dates when dates are ignored, add their length to indexedBytes but add no text.
			Object[] fields = record.getAllFields();
			StringBuffer sb = new StringBuffer();
			String token = null;
			String text = null;
			for (int i = 0; i < fields.length; i++) {

				if (sb.length() > 0) {
					sb.append(" ");
					indexedBytes +=1;
				}

				sb.append(DefaultIndexingHelper.XPLG_COL_START);
				Object field = fields[i];
				if (field == null) {
					continue;
				}

				if ((mask != null) && (mask.getMaskColumn(i) != null)){
					boolean addToIndexedBytes = true;
					
					if(!record.isSpecialType(2)){
						field = mask.getMaskColumn(i).format(field);
						text = field.toString();
						if (!mask.getMaskColumn(i).isUseIndex() || (searchConfig.isIgnoreDates() && "date".equals(mask.getMaskColumn(i).getType()))){
							indexedBytes+=text.length()+1;
							continue;
						}
					}else{
						text = field.toString();
					}
					
					if (text == null || text.trim().length() == 0)
					{
						if (!writeNullValues){
							indexedBytes+=1;
							continue;
						}
						else {
							// The placeholder is written but not counted in indexedBytes.
							text = "XPLGNULL";
							addToIndexedBytes = false;
						}
					}
					sb.append(" ");
					indexedBytes+=1;
					
					token = text;
					sb.append(token);
					if (addToIndexedBytes)
						indexedBytes+=token.length();
				}
				else if ((field instanceof String)){
					boolean addToIndexedBytes = true;
					text = (String)field;
					if (text ==null || text.trim().length() == 0)
					{
						if (!writeNullValues){
							indexedBytes+=1;
							continue;
						}
						else {
							text = "XPLGNULL";
							addToIndexedBytes = false;
						}
					}
					sb.append(" ");
					indexedBytes+=1;
					
					token = text;
					sb.append(token);
					if (addToIndexedBytes)
						indexedBytes+=token.length();
				}
			}
			
			if (sb.length() > 0)
				sb.append(" ");
			sb.append("xplgrecend");
			
			if (this.buffer.length() > 0){
				this.buffer.append(" ");
				indexedBytes+=1;
			}
			
			this.buffer.append(sb.toString());

			recordNumber ++;
		}

  		// count-1 leaves out the increment from the last loop test. A break leaves count one
  		// behind, so zero (for example when the first build returns null) marks the stream as in
  		// error.
  		dataSourceWindowlength = (count-1);
  		endReaderPosition = count;

  		bufferLength = this.buffer.length();

  		//updating buffer size
  		int newBufferInitialSize = (bufferInitialSize*counter + bufferLength)/(counter+1);
  		if (newBufferInitialSize > 0 && newBufferInitialSize < (readingBlock * 1.2))
  			bufferInitialSize = newBufferInitialSize;
  		else
  		{
  			bufferInitialSize = readingBlock;
  			counter = 0;
  		}
  		counter++;

  		if (dataSourceWindowlength == 0)
  			isError = true;

  	}catch (Exception e){
  		isError = true;
  		log.error("Failed to update buffer", e);
  		// Any failure reaches readChar's caller as an end-of-block IOException.
  		throw new IOException("read past end of block content");
  	}
  	useLastRecord = false;
  }
  
  protected void clearLastLogRecord(){
	  lastLogRecord = null;
	  lastDbDataRef = null;
	  lastRecordTime = -1;
  }
  
  
  public void updateStartRefKey(){
	  try{

  			if (useLastRecord && lastLogRecord != null && lastDbDataRef!= null)
  				startRefKey = lastDbDataRef.getKey();
  			else
  				startRefKey = builder.getCurrentReference().getKey();
		
	  }catch (Exception e){
		  log.error("Failed to update start ref key", e);
	  }
  }
	
  
  /**
   * Unlike updateStartRefKey, ignores useLastRecord: any pending held-back reference wins.
   */
  @Override
  public String getRefKey(){
	try{
		  
		  if (lastLogRecord != null && lastDbDataRef != null)
				return lastDbDataRef.getKey();
		  
		  return builder.getCurrentReference().getKey();
		  
	  }catch (Exception e){
		  log.error("Failed to update start ref key", e);
	  }
	  
	  return null;
  }
  
    @Override
	public String getStartRefKey(){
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

  	@Override
	public long getPosition() {
		// startReaderPosition is always 0 here, so this is 0 before the first character of a block
		// is read and the block's count afterwards.
		return (pointer == 0 ? startReaderPosition : endReaderPosition);
	}

  	/**
  	 * Marks the read position to allow the next refill, and forgets the time step so that block's
  	 * first dated record does not end it.
  	 */
  	@Override
	public void resetEob(){
		lastPointer = pointer;
		lastStartTimeByStep = -1;
	}

  	@Override
	public void update(){
		try {
			updateBuffer();
		} catch (IOException e) {
			log.error("Failed to update", e);
		}
	}

  	/**
  	 * A null source or reference, or any exception, counts as end. For type 4 the builder is
  	 * probed by building one record and stepping back, and the stream ends only if none comes;
  	 * otherwise only type 3 ends it.
  	 */
  	@Override
	public boolean isEof() {
		try{
			
			if (ds == null)
				return true;
			
			OnlineDBDataReference ref = (OnlineDBDataReference)ds.getRef();
			if (ref == null)
				return true;
			
			if (ref.getType() == 4){
				if (builder.buildNextRecord() == null) return true;
				builder.buildPrevRecord();
			}
		
			return ref.getType() == 3;
			
		}catch(Exception e){
			return true;
		}
	}

  	@Override
	public boolean isError() {
  		
  		return isError;
	}

  	protected long getReaderPointer(){
  		return getReaderPointer(false);
  	}
  	
  	/**
  	 * Passing true uses a pending held-back reference even when useLastRecord is false. A null
  	 * reference or an exception yields -1.
  	 */
  	protected long getReaderPointer(boolean ignoreUseLastRecord) {
  		
		long pointer = -1;

			try{
				
				OnlineDBDataReference ref = null;
				if ((ignoreUseLastRecord || useLastRecord) && lastLogRecord != null && lastDbDataRef != null)
				{
					ref = lastDbDataRef;
				}
				else{
					ref = (OnlineDBDataReference)ds.getRef();
				}
				
				if (ref == null)
					return -1;
				
				return ref.getAbsoluteRef();
			}catch (Exception e){
				log.error("Failed to get reader pointer", e);
			}
			
			return pointer;
	}
  	
  	@Override
  	public int getNumberOfColumns() {
  		return  mask.getCulomnsNumber();
  	}

    @Override
  	public long getAvgDocSize() {
  		return  bufferInitialSize;
  	}

    @Override
  	public long getIndexedBytes() {
  		return indexedBytes;
  	}
  
}
