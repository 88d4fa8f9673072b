/*
 * Presents a Windows event log file as a line-oriented source, where each event record built by a
 * WinEventRecordBuilder over a WinEventDataSource becomes one tab-separated text line. setFile
 * must run before any other call, because it creates the data source and builder that every read,
 * seek and size method goes through. Positions returned by getPointer and accepted by the seek
 * methods are line indexes of the data source input, not byte offsets. prevLine and readLine move
 * through the records, and the remaining navigation is delegated to the data source input.
 */
package zalmerio.eye.data.inputs.io;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.builders.WinEventLogBuilder;
import zalmerio.eye.data.Record;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogDataSourceResult;
import zalmerio.eye.data.log.winevent.WinEventDataSource;
import zalmerio.eye.data.log.winevent.WinEventRecordBuilder;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * A windows event input file reader. 
 */
public class LinearWinEventFileReader extends LinearFileReader {

	static Logger log = Logger.getLogger(LinearFileDynamicByteReader.class);

	public static final int MIN_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minReadBlock", 1000000); 
	public static final int MIN_PERCENT_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minPercentBlock", 10); 
	public static final int MAX_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.maxReadBlock", 10_000_000); 
	public static final int ADMIN_READ_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.adminReadBlock", 10000); 
	public static final int MIN_DIVISION_BLOCK = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minDivisionBlock", 10_000);
	/**
	 * 4294967295 is 2^32 - 1, the largest unsigned 32-bit value.
	 */
	public static final long MAX_UNCOMPRESSED_SIZE = 4294967295L; //4 gb

	
	protected byte[] buffer; // buffer for bytes (cache)
	protected long startBuffer; // buffer start position in a data source
	protected long endBuffer; // buffer end position in a data source
	/**
	 * Reset to 0 by setFile.
	 */
	protected long pointer;
	/**
	 * Starts at MIN_READ_BLOCK and changes only through setReadingBlock.
	 */
	protected int readingBlock = MIN_READ_BLOCK;
	/**
	 * Reset to -1 by setFile.
	 */
	protected long lastLength = -1;
	
	protected WinEventRecordBuilder winEventRecordBuilder;
	protected WinEventDataSource winEventDs;
	
	/**
	 * Null until setColIndexesInUse is called.
	 */
	protected int[] colIndexesInUse = null;	
	protected RecordMask recordMask;	
	/**
	 * Renders Date fields with milliseconds in getStringFromRecord and
	 * getStringFromLogDataSourceResult.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");

	public LinearWinEventFileReader() { super(); }
	public LinearWinEventFileReader(File f) {  super(f);  }
	@Override public void finalize() throws Throwable { super.finalize(); dispose(); }
 
	@Override
	public void setFile(File f, String type) {
		super.setFile(f, type);
				
		// The lower-cased short name is used only to detect the log type, and signatures are
		// lower-cased too when matched.
		String fn = f.getName().toLowerCase();
		// The full absolute path, not the lower-cased short name, is what the data source is
		// opened with.
		String fileName = new File(f.getParentFile(), f.getName()).getAbsolutePath();		
		int index = fileName.indexOf("?");
		if (index != -1) f = new File(fileName.substring(0, index));
		// Only the short name is matched, so a signature appearing in a parent directory name does
		// not affect the log type.
		String logType = getLogType(fn);		
		winEventDs = new WinEventDataSource();
		// Records are turned into text later by getStringFromRecord, which formats Date values
		// itself.
		winEventDs.setTransformDataToString(false);
		winEventDs.setInputSource("", fileName, logType);
				
		winEventRecordBuilder = new WinEventRecordBuilder();
		winEventRecordBuilder.setDataSource(winEventDs);
		// The builder parses with a seconds-precision date pattern and a tab separator, matching
		// the tab joins used when rendering records.
		winEventRecordBuilder.setZalmerioPattern(WinEventLogBuilder.createDefaultPattern("MM/dd/yyyy HH:mm:ss", "{tab}"));
		pointer = 0;
		// Line counting starts at 0 when line tracking is on; -1 marks it as off.
		currentLineNumber = updateLines ? 0 : -1;
		lastLength = -1;
	}
	
	/**
	 * Log type: Application, Security or System
	 */
	protected String getLogType(String fileName) {
		// Types are tried in the order Application, System, Security, and the first match wins,
		// with Application as the fallback. With default properties, "system.evtx" does not
		// contain "application" but does contain "system", so it yields System.
		String logType = "Application";

		String fileSignature = Configuration.getInstance().getPropertiesManager().getProperty("winevent.applicationFileNameSignature", logType);
		if (isFileNameOfLogType(fileName, fileSignature, logType)) return logType;
		
		logType = "System";
		fileSignature = Configuration.getInstance().getPropertiesManager().getProperty("winevent.systemFileNameSignature", logType);
		if (isFileNameOfLogType(fileName, fileSignature, logType)) return logType;
		
		logType = "Security";
		fileSignature = Configuration.getInstance().getPropertiesManager().getProperty("winevent.securityFileNameSignature", logType);
		if (isFileNameOfLogType(fileName, fileSignature, logType)) return logType;
		
		return "Application";		
	}
	
	/**
	 * The signature list is split on commas, and each entry is lower-cased and searched for as a
	 * substring. A null or empty list gives false. The fileName must already be lower-case, and
	 * entries are not trimmed, so "app, sys" looks for " sys" with a leading space.
	 */
	protected boolean isFileNameOfLogType(String fileName, String fileSignature, String logType) {
		if (fileSignature != null && fileSignature.length() > 0) {
			String[] signatures = fileSignature.split(",");
			for (int i=0;i<signatures.length;i++) {
				if (fileName.indexOf(signatures[i].toLowerCase()) != -1) return true; 
			}
		}
		return false;
	}
	
	/**
	 * Reads the prev line.
	 *
	 * @return the string
	 */
	@Override
	public String prevLine() throws IOException {
		// Navigation is by records, so one step back means one event, and null is returned when
		// the builder returns no record.
		Record record = winEventRecordBuilder.buildPrevRecord();
		if (record != null) { return getStringFromRecord(record); }
		return null;
	}

	/**
	 * Reads the next line.
	 *
	 * @param forwardReadingOnly the forward reading only
	 * @return the string
	 */
	@Override
	public String readLine(boolean forwardReadingOnly, boolean keepTerminatingChars) throws IOException {
		// Both flags are ignored, since lines come from whole records rather than bytes.
		Record record = winEventRecordBuilder.buildNextRecord();
		if (record != null) { return getStringFromRecord(record); }
		return null;
	}

	/**
	 * The fields of the result value are joined with tabs, with Date values formatted through sdf.
	 * For example, ["Information", 7036] gives "Information\t7036". A null fields array gives
	 * null.
	 */
	protected String getStringFromLogDataSourceResult(LogDataSourceResult logDsResult) { 
		StringBuffer sb = new StringBuffer();
		Object[] fields = (Object[])logDsResult.getValue();
		if (fields == null) return null;
		
		for (int i=0;i<fields.length;i++) {
			String s = "";
			if (fields[i] instanceof Date)  s = sdf.format((Date)fields[i]); 
			else s = fields[i].toString();
			if (i > 0) sb.append("\t");
			sb.append(s);
		}
		return sb.toString();			
	}	
	
	/**
	 * Uses the same joining rule as getStringFromLogDataSourceResult, applied to all fields of a
	 * record.
	 */
	protected String getStringFromRecord(Record record) { 
		StringBuffer sb = new StringBuffer();
		Object[] fields = record.getAllFields();
		if (fields == null) return null;
		
		for (int i=0;i<fields.length;i++) {
			String s = "";
			if (fields[i] instanceof Date)  s = sdf.format((Date)fields[i]); 
			else s = fields[i].toString();
			if (i > 0) sb.append("\t");
			sb.append(s);
		}
		return sb.toString();			
	}	
	
	/**
	 * Disposes the file descriptors.
	 */
	@Override
	public void dispose() {
		super.dispose();
		// The null check covers dispose being called before setFile has created the data source.
		if (winEventDs != null) winEventDs.dispose(); 
	}


	@Override
	public byte readByte0() throws IOException { return -1; }

	/**
	 * Goes back.
	 */
	public void goBack(int amount) { 
		// Steps back amount bytes through prevByte and lowers the line count for each '\n' when
		// tracking is on. An amount of 0 or less does nothing. Errors are logged rather than
		// thrown, so the position may end up only partly moved.
		try {
			for (int i=amount;i>0;i--) { 
				byte b = prevByte();
				if (((char)b) == '\n' && isUpdateLines()) currentLineNumber--;
			}
		} catch (Exception e) { 
			log.error("failed to go back - pointer="+pointer+"; amount="+amount+"; startBuffer="+startBuffer, e); 
		} 
	} 

	@Override
	public byte readByte() throws IOException { return -1; }
	@Override
	public int read(byte[] bytes) throws IOException { return -1; } 
	

	@Override
	public long getPointer() throws IOException {
		// Returns a line index, which is the same unit that seek(long) accepts.
		return getCurrentLineNumber();
	}

	/**
	 * Seek to line.
	 */
	@Override
	public void seekToLine(int lineNumber) throws IOException { 
		winEventDs.getInput().seekToLine(lineNumber); 
	} 

	/**
	 * Seek to line.
	 */
	@Override
	public void seek(long pos, int lineNumber) throws IOException {
		// pos takes precedence and is used as a line index when it is non-negative. Otherwise
		// lineNumber is used, and if both are negative the position does not change. The cast
		// keeps only the low 32 bits of pos.
		if (pos >= 0) winEventDs.getInput().seekToLine((int)pos);
		else if (lineNumber >= 0) winEventDs.getInput().seekToLine(lineNumber);
	}

	/**
	 * Gets the current line number.
	 *
	 * @return the current line number
	 */
	@Override
	public int getCurrentLineNumber() {
		return winEventDs.getInput().getLineNumber();   
	}


	/**
	 * Gets the length of a data.
	 * @return the length
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	@Override
	public long length() throws IOException { return winEventDs.getSize(); }

	/**
	 * File system size length of a data.
	 * @return the data size
	 * @throws Exception the exception
	 */
	@Override
	public long getSize() throws Exception {  return winEventDs.getSize();  }
	

	@Override
	public void seek(long pos) throws IOException { 
		// seek(long) and seekToEnd connect the data source media before moving; seekToLine and
		// seek(long, int) do not.
		winEventDs.connectAuthMedia();
		winEventDs.getInput().seekToLine((int)pos); 
	} 

	@Override
	public void seekToEnd() throws IOException { 
		winEventDs.connectAuthMedia();
		winEventDs.getInput().goToEnd(); 
	} 

	public int getReadingBlock() {
		return readingBlock;
	}
	
	public void setReadingBlock(int readingBlock) {
		this.readingBlock = readingBlock;
	}	
	
	public String getStringFromBuffer(int absOffest, int len) {
		// absOffest is a position in the data source, and subtracting startBuffer turns it into a
		// buffer index. With startBuffer 1000, absOffest 1010 and len 5, buffer[10..14] is
		// decoded.
		return new String(buffer, absOffest - (int)startBuffer, len);
	}
	
 
	@Override
	protected void updateByDataViewMode() { } 
	
	/**
	 * Reads numBytes through read, optionally reverses their order, and returns them as hex; a
	 * read result of -1 gives null.
	 */
	public String readHex(boolean reverse, int numBytes) throws Exception {
		byte[]  bytes = new byte[numBytes]; 	
		int read = read(bytes);
		if (read == -1) return null;
		if (reverse) bytes = FileUtil.updateReverseBytes(bytes);
		return ZalmerioUtil.bytesToHex(bytes);
	}
	
	public int readInt(boolean reverse) throws Exception { 
		byte[]  bytes = new byte[4];  
		int read = read(bytes);
		// A stored value of -1 cannot be told apart from the end-of-data result.
		if (read == -1) return -1;
		if (reverse) bytes = FileUtil.updateReverseBytes(bytes);
		return FileUtil.readInt(bytes);
	}
	
	public long readLong(boolean reverse) throws Exception { 
		byte[]  bytes = new byte[8];  
		int read = read(bytes);
		if (read == -1) return -1;
		if (reverse) bytes = FileUtil.updateReverseBytes(bytes);
		return FileUtil.readLong(bytes);
	}
	
	public int readShort(boolean reverse) throws Exception { 
		byte[]  bytes = new byte[2];  
		int read = read(bytes);
		if (read == -1) return -1;
		if (reverse) bytes = FileUtil.updateReverseBytes(bytes);
		return FileUtil.readShort(bytes);
	}
	

	public int[] getColIndexesInUse() {
		return colIndexesInUse;
	}

	public void setColIndexesInUse(int[] colIndexesInUse) {
		this.colIndexesInUse = colIndexesInUse;
	}
}
