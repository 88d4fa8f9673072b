/*
 * Base for readers that move a pointer through a file byte by byte and in lines, forwards and
 * backwards, and that notice when the file has been rewritten rather than only appended to.
 * Subclasses supply the byte-level pointer operations (readByte, seek, getPointer, length, read).
 * Line reading is handed to a LinearFileLineReader that is built once and reads its bytes back
 * through this object. Change detection compares the stored timestamp and length first, and only
 * then byte samples taken at the start and end of the file. The current and last line numbers are
 * cached here so seekToLine can jump to a nearby known position before walking line by line.
 */
package zalmerio.eye.data.inputs.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.log4j.Logger;

import zalmerio.config.ClassResourceManager;
import zalmerio.config.Configuration;
import zalmerio.eye.data.inputs.io.line.DefaultLinearFileLineReader;
import zalmerio.eye.data.inputs.io.line.LinearFileLineReader;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderConfig;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderRequest;
import zalmerio.eye.data.inputs.io.line.LinearLineReaderResponse;
import zalmerio.eye.util.ZalmerioI18nUtil;

public abstract  class LinearFileReader implements LinearLineBytesReader {
	static Logger log = Logger.getLogger(LinearFileReader.class);
	protected File file;
	// last file modified
	protected long lastModified;
	// blocks of file for compare
	protected BlockInfo []blocks;
	/**
	 * Set after each attempt to build the whole-file blocks, even a failed one, so getBlocks(-1,
	 * -1) builds them lazily at most once.
	 */
	protected boolean updatedBlocks = false;
	/**
	 * Size in bytes of each compare sample; files longer than twice this get two samples, shorter
	 * ones a single sample of the whole file.
	 */
	protected int blockSize = 50;	
	protected long lastLength;
	/**
	 * Zero-based index of the last line found by updateLastLineNumber; -1 until a count has run.
	 */
	protected int lastLineNumber = -1;
	// last file length - for faster getLastLineNumber
	protected long lastLineNumberLength = -1;	
	/**
	 * -1 means unknown; readLine and prevLine update it only while updateLines is on.
	 */
	protected int currentLineNumber = -1;
	protected String enc;
	// bom chars  - for UTF encodings
	protected int bomChars = -1;
	protected boolean updateLines = true;
	protected int dataViewMode = 0;
	protected int lastDataViewMode = -1;
	protected int totalReaders = 1;
	protected boolean forwardReading = false;
	protected boolean keepCompareInfo = true;
	protected boolean isError = false;
	protected boolean isUTF16LE = false;
	protected boolean isEBCDIC = false;
	protected boolean bufferUpdated = false;
	protected boolean updateBufferFinishedOk = false;
	/**
	 * -1 means no extra EBCDIC line terminator was configured; setEBCDIC sets it from
	 * configuration.
	 */
	protected byte endOfLine = -1; 
	protected LinearLineReaderConfig lineReaderConfig = null;
	protected LinearLineReaderRequest lineRequest = null; 
	protected LinearLineReaderResponse lineResponse = null;; 
	protected LinearFileLineReader lineReader = null;	
	
	/**
	 * Passed to the line reader only when not null.
	 */
	protected Boolean forceLineChars = null;
	public LinearFileReader() {
		super();
		// Starts with no compare blocks, so isCompareInfoDone stays false until updateBlocksInfo
		// runs.
		blocks = new BlockInfo[0];
	}
	public LinearFileReader(File f) {
		this();
		setFile(f);
	}
	
	public File getFile() {
		return file;
	}
	public void dispose() {
		
	}
	
	/**
	 * Close errors are ignored so cleanup in finally blocks never masks the result or the original
	 * failure.
	 */
	protected void closeFile(RandomAccessFile racf) {
		if(racf != null) {
			try {
				racf.close();
			} catch (Exception e) {
			}
		}
	}
	
	public void setFile(File f) {
		setFile(f, null);
	}	
	/**
	 * Records the timestamp and length that later change checks compare against. Compare blocks
	 * are built only when none exist yet and the view mode allows it; the encoding is cleared
	 * afterwards, so it must be set again for the new file.
	 */
	public void setFile(File f, String type) {
		file = f;
		lastModified = file.lastModified();
		lastLength = f.length();
		if (isCompareInfoNeedsChanged()) {
			updateCompareInfo();			
		}
		// each file can be in own encoding - reset chatset
		enc = null;
	}
	
	public void updateFile(File f) {
		updateFile(f, null);
	}	
	
	/**
	 * Moves the baseline to the file's current timestamp and length without rebuilding compare
	 * blocks or clearing the encoding, so later changes are measured from now.
	 */
	public void updateFile(File f, String type) {
		file = f;
		lastModified = file.lastModified();
		lastLength = f.length();
	}
	
	/**
	 * An end-of-line byte is taken from configuration only when it is 0 or more. The default
	 * charset is applied only if no encoding was set, so a call from setEncoding keeps the
	 * encoding just given.
	 */
	public void setEBCDIC() {
		setEBCDIC(true);
		int num = Configuration.getInstance()
		.getPropertiesManager().getPropertyAsInt(
				"dataSource.inputs.io.FileReader.ebcdicEndOfLine", -1);
		if (num >= 0) {
			endOfLine = (byte) num;
		}
		isEBCDIC = true;
		if (enc == null) {
			enc = Configuration.getInstance()
			.getPropertiesManager().getProperty(
					"dataSource.inputs.io.FileReader.ebcdicDefaultChatset", "IBM1047");			
		}
 
	}
	
	protected boolean isCompareInfoNeedsChanged(){
		// Blocks are built only with a file, compare tracking on, no blocks yet and a view mode
		// other than 1 or 7.
		return file != null && keepCompareInfo && !isCompareInfoDone() && getDataViewMode() != 1 && getDataViewMode() != 7;
	}
	
	protected void updateCompareInfo()  {
		// overriding in direct access
		updateBlocksInfo();
	}
	protected boolean isCompareInfoDone() {
		return blocks != null && blocks.length > 0;
	}

	
	
	/**
	 * UTF-16LE only raises its flag. Other names are looked up in a comma-separated configured
	 * list; a trailing comma is added so the last entry can be matched with a comma like the
	 * others, e.g. "IBM1047,IBM037" becomes "IBM1047,IBM037," and "IBM037" is found as "IBM037,",
	 * which switches the reader into EBCDIC mode.
	 */
	public void setEncoding(String enc) {
		this.enc = enc;
		if (enc != null) {
			if (enc.equals("UTF-16LE")) {
				isUTF16LE = true;
			} else {
				String EBCDIC_ENCODES = Configuration.getInstance()
				.getPropertiesManager().getProperty(
						"dataSource.inputs.io.FileReader.ebcdicEncodes", "IBM1047");
				
				if (EBCDIC_ENCODES != null && EBCDIC_ENCODES.length() > 0) {
					if (!EBCDIC_ENCODES.endsWith(",")) {
						EBCDIC_ENCODES = EBCDIC_ENCODES + ",";
					}
					if (EBCDIC_ENCODES.indexOf(enc + ",") >= 0) {
						setEBCDIC();
					}
				}
			}
		}
	}
	
	public String getEncoding() {
		return enc;
	}
	public void setTotalReaders(int totalReaders) {
		this.totalReaders = totalReaders;
	}

	/**
	 * Samples the file for later change checks. With the default size of 50, a 1000-byte file
	 * gives 50-byte blocks at offsets 0 and 950, while an 80-byte file gives one block of all 80
	 * bytes. Appended data leaves both samples unchanged, while a rewrite touching either sampled
	 * range alters it.
	 */
	public void updateBlocksInfo() {
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(file, "r");
			byte [] bytes;
			long p;
			if (racf.length() > blockSize * 2) {
				blocks = new BlockInfo[2];
				// creating two block ON begin and end of file
				// read first block
				bytes = new byte[blockSize];
				racf.read(bytes);
				blocks[0] = new BlockInfo(0, bytes);
				// read end block
				p = racf.length() - blockSize;
				racf.seek(p);
				bytes = new byte[blockSize];
				racf.read(bytes);
				blocks[1] = new BlockInfo(p, bytes);
			} else {
				// creating one block for the whole file
				blocks = new BlockInfo[1];
				bytes = new byte[(int) racf.length()];
				racf.read(bytes);
				blocks[0] = new BlockInfo(0, bytes);
			}
			// update bomChars - must be updated only for firstBlock
			bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);
			// mark UTF-16LE encoding
			if (enc != null && enc.equals("UTF-16LE")) {
				isUTF16LE = true; 
			}
		} catch (Exception e) {
			log.error("Failed to update block info", e);
		} finally {
			closeFile(racf);
		}
		// Set outside the try, so a failed read still counts as done and getBlocks(-1, -1) does
		// not retry it.
		updatedBlocks = true;
	}

	public byte[] read(long pos, int len) {
		return read(pos, len, false);
	}
 	/**
 	 * Opens a separate handle per call and closes it afterwards. The array always has len bytes,
 	 * with any bytes not read left zero; errors are logged, and null comes back only when opening
 	 * or seeking failed before the array was made.
 	 */
 	public byte[] read(long pos, int len, boolean deflate) {
		RandomAccessFile randomAccessFile = null;
		byte[] bytes = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "r");
			randomAccessFile.seek(pos);
			bytes = new byte[len];
			randomAccessFile.read(bytes);
		} catch (Exception e) {
			log.error("Failed to read file", e);
		} finally {
			closeFile(randomAccessFile);
		}
		return bytes;
	}

	/**
	 * checking equals for blocks
	 */ 
	public boolean checkEquals(File f) {
		// A shorter file cannot be the same file grown by appending, so it counts as different at
		// once.
		if (lastLength > f.length()) {
			return false;
		}
		// Without compare tracking, any file at least as long as before is treated as unchanged.
		if (!isKeepCompareInfo())
			return true;
		boolean result = true;
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(f, "r");
			byte[] bytes = null;
			// Each stored sample is reread at its own offset; the loop stops at the first
			// mismatch.
			for (int i = 0; result && i < blocks.length; i++) {
				// check that we can read from current length
				if ((racf.length() - blocks[i].point) >= blocks[i].bytes.length) {
					racf.seek(blocks[i].point);
					bytes = new byte[blocks[i].bytes.length];
					racf.read(bytes);
					result = Arrays.equals(blocks[i].bytes, bytes);
				} else {
					// it mean than file was modified
					result = false;
				}

			}
		} catch (Exception ex) {
			result = false;
			log.error("Failed to check equals file ", ex);
		} finally {
			closeFile(racf);
		}
		return result;
	}

	/**
	 * calls checkEquals if result false - file modified - direct access should re-read all info
	 * @return
	 */
	public boolean checkChanged() {
		// checking if equals case that only write was adding to end - so we
		// doing only read
		boolean result = checkEquals(file);
		// Unchanged samples mean data was only appended, so the baseline moves to the current
		// timestamp and length; true is returned only for a rewrite.
		if (result) {
			lastModified = file.lastModified();
			// remember last length - file can appending
			lastLength = file.length();
		}
		return !result;
	}

	/**
	 * The byte comparison runs only when the timestamp or length differs from the baseline, so an
	 * untouched file costs two metadata calls.
	 */
	public boolean isChanged() {
		boolean isModified = isModified(); 
		boolean isLengthChanged = isLengthChanged();
		if(!isModified && !isLengthChanged) {
			return false;
		}
		
		return checkChanged();
	}

	public boolean isLengthChanged() {
		try {
			return file.length() != lastLength;
		} catch(Exception e) {
			log.error("Failed to get length ", e);
			// A length that cannot be read is reported as unchanged.
			return false;
		}
	}

	public boolean isModified() {
		return file.lastModified() != lastModified;
	}

	/**
	 * called for check - it file was changed
	 * @return
	 */
	public boolean isFileChanged() {
		// Checks only after a buffer update has been flagged, and clears the flag, so each update
		// is checked once.
		if(!isBufferUpdated()) {
			return false;
		}
		boolean result = isChanged();
		// reset flag for next
		setBufferUpdated(false);
		return result;
	}
	
	

	/**
	 * Reads the byte just before the pointer and steps back, so the pointer rests on that byte's
	 * offset and repeated calls walk backwards as long as readByte advances by one; at offset 0 it
	 * returns -1 without moving.
	 */
	public byte prevByte() throws IOException {
		long point = getPointer() - 1;
		if (point >= 0) {
			seek(point);
			byte b = readByte();
			// jump to last char before read
			seek(getPointer() - 1);
			return b;
		}
		return -1;
	}
	
	public void seekToEnd() throws IOException {
		seek(length());
		// Jumping to the end makes the cached last line the current one, counting lines first if
		// the length changed.
		if(updateLines) {
			setCurrentLineNumber(getLastLineNumber());
		}
	}



	public void seek(long pos, int lineNumber) throws IOException {
		seek(pos);
		if (updateLines) {
			setCurrentLineNumber(lineNumber);
		}
	}

	public abstract byte readByte() throws IOException;

	public abstract byte readByte0() throws IOException;

	public abstract void seek(long pos) throws IOException;
 
	public abstract long getPointer() throws IOException;

	public abstract long length() throws IOException;

	public abstract int read(byte[] bytes) throws IOException;

	public String readLine() throws IOException {
		return readLine(false);
	}
	/**
	 * Only a non-empty source counts as ok; a file of length 0 returns false.
	 */
	public boolean isDataSourceOk() throws Exception {
		long length = length();
		if(length > 0) {
			// file exists 
			return true;
		}
		return false;
	}
	
	/**
	 * return size of file if type is file
	 * length resolved from access file
	 */
	public long getSize() throws Exception {
		return length();
	}

	public int getUpdatedBomChars(boolean forwardReadingOnly) {
		// -1 means not measured yet; after one measurement, or a failure that stores 0, the stored
		// value is returned.
		if (bomChars == -1) {
			updateBomLength(forwardReadingOnly);
		}
		return bomChars;
	}

	/**
	 * Reads up to the first three bytes from offset 0 (only two for a 2-byte file), hands them to
	 * the BOM check and seeks back to the caller's position. readByte0 replaces readByte when
	 * forwardReadingOnly is set.
	 */
	protected void updateBomLength(boolean forwardReadingOnly) {
		if (bomChars != -1) {
			return;
		}
		try {
			long pointer = getPointer();
			if (pointer > 0) {
				seek(0);
			}
			// read bytes
			long len = length();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte c;
			if (len > 0) {
				c = forwardReadingOnly ? readByte0() : readByte();
				out.write(c);
			}

			if (len > 1) {
				c = forwardReadingOnly ? readByte0() : readByte();
				out.write(c);
			}

			if (len > 2) {
				c = forwardReadingOnly ? readByte0() : readByte();
				out.write(c);
			}
			byte[] bomBytes = out.toByteArray();
			bomChars = ZalmerioI18nUtil.getBomBytesCount(bomBytes);
			// mark UTF-16LE encoding
			if (enc != null && enc.equals("UTF-16LE")) {
				isUTF16LE = true; 
			}
			// return to last position
			seek(pointer);
		} catch (Exception e) {
			// A failure records 0, so no BOM is assumed and the measurement is not retried.
			bomChars = 0;
		}
	}


	public String readLine(boolean forwardReadingOnly) throws IOException {
		return readLine(forwardReadingOnly, false);
	}
	
	protected boolean isEndOfEBCDICLine(byte b) {
		// Besides bytes 0x15 and 0x25, the configured end-of-line byte ends a line when one was
		// set.
		return b == 0x15 || b == 0x25 
		|| (endOfLine >= 0 && b == endOfLine);
	}

	protected boolean isEndOfLine(byte b) {
		if (isEBCDIC()) {
			return isEndOfEBCDICLine(b);
		} else {
			// Outside EBCDIC only '\n' ends a line; a lone '\r' does not.
			return b == (byte)'\n';
		}
	}
	
	

	protected void initLineReader() {
		// The reader, request and response are built once and reused for every call, so
		// createLineReaderRequest sees the encoding and EBCDIC settings in force at the first line
		// operation.
		if(lineReader == null) {
			lineReader = createLineReader();
			lineRequest = createLineReaderRequest();
			lineResponse = createLineReaderResponse();
			
		}
	}
	
	protected LinearFileLineReader createLineReader() {
		LinearFileLineReader result = null;
		if(lineReaderConfig != null) {
			if(lineReaderConfig.getLineReaderClass() != null && lineReaderConfig.getLineReaderClass().length() > 0) {
				try {
					// A configured class is instantiated by name and given its parameters; any
					// failure is logged and the default reader is used instead.
					result = (LinearFileLineReader)ClassResourceManager.createObject(lineReaderConfig.getLineReaderClass());
					if(result != null) {
						result.initParameters(lineReaderConfig.getLineReaderParameters());
					}
				} catch(Exception e) {
					log.error("Failed to create Linear Line Reader "
			+ " for class " + lineReaderConfig.getLineReaderClass()
			+ " , and parameters " + lineReaderConfig.getLineReaderParameters(), e);
				}
			}
			
		}
		if(result == null) {
			// default reader
			result = new DefaultLinearFileLineReader();
		}
		// The line reader pulls bytes back through this object's LinearLineBytesReader methods, so
		// it moves the same pointer as readByte and seek.
		result.setBytesReader(this);
		if(getForceLineChars() != null) {
			result .setForceLineChars(getForceLineChars());
		}
		return result;
	}
	
	protected LinearLineReaderRequest createLineReaderRequest() {
		LinearLineReaderRequest  request = new LinearLineReaderRequest();
		request.setEBCDIC(isEBCDIC());
		request.setEnc(getEncoding());
		request.setEndOfLine(endOfLine);
		request.setUTF16LE(isUTF16LE);
		return request;
	}
	protected LinearLineReaderResponse createLineReaderResponse() {
		return new LinearLineReaderResponse();
	}
	
 
	/**
	 * reading line 
	 */
	public String readLine(boolean forwardReadingOnly, boolean keepTerminatingChars) throws IOException {
		// Fills the per-call fields of the shared request, lets the line reader move the pointer
		// and fill the response, then copies out the text and error flag. The line number is taken
		// only while updateLines is on and the reader reports 0 or more; the response is reset in
		// finally so a failed call leaves nothing for the next one.
		isError = false;	
		initLineReader();
		String result = null;
		if(lineReader != null) {
			lineRequest.setCurrentLineNumber(currentLineNumber);
			lineRequest.setForwardReadingOnly(forwardReadingOnly);
			lineRequest.setKeepTerminatingChars(keepTerminatingChars);
			try {
				lineReader.readLine(lineRequest, lineResponse);
				result = lineResponse.getResult();
				isError = lineResponse.isError();
				if(isUpdateLines() && lineResponse.getLineNumber() >= 0) {
					currentLineNumber = lineResponse.getLineNumber();
				}
			} finally {
				lineResponse.reset();
			}
			
		}
		return result;
		
	}

	public long getLastLength() {
		return lastLength;
	}

	public String prevLine() throws IOException {
		isError = false;
		initLineReader();
		String result = null;
		if(lineReader != null) {
			// Only the line number is set here, so the forward-only and keep-terminator settings
			// stay as the last readLine left them.
			lineRequest.setCurrentLineNumber(currentLineNumber);
			try {
				lineReader.prevLine(lineRequest, lineResponse);
				result = lineResponse.getResult();
				isError = lineResponse.isError();
				if(isUpdateLines() && lineResponse.getLineNumber() >= 0) {
					currentLineNumber = lineResponse.getLineNumber();
				}
			} finally {
				lineResponse.reset();
			}
		}
		return result;
	}

	/**
	 * goto Next line without reading of input
	 */
	public boolean goNextLine() throws IOException {
		initLineReader();
		if(lineReader != null) {
			return lineReader.goNextLine(lineRequest);
		}
		return false;
	}

	/**
	 * goto previous line without reading of input
	 */
	
	public boolean goPrevLine() throws IOException {
		initLineReader();
		if(lineReader != null) {
			return lineReader.goPrevLine(lineRequest);
		}
		return false;
	}

	public long getBeginOfLine(long pointer) throws IOException {
		initLineReader();
		if(lineReader != null) {
			return lineReader.getBeginOfLine(lineRequest, pointer);
		}
		return pointer;
	}

	public int getCurrentLineNumber() {
		return currentLineNumber;
	}

	public void setCurrentLineNumber(int lineNumber) {
		currentLineNumber = lineNumber;
	}
	

	public int getLastLineNumber() {
		try {
			long len = length();
			// Counts again only when line tracking is on and the length differs from
			// lastLineNumberLength; with tracking off the cached value, possibly -1, is returned.
			if(updateLines && (lastLineNumberLength == -1 || lastLineNumberLength != len)) {
				// file changes 
				updateLastLineNumber(length());
			} 
			
		} catch (Exception e) {
			log.error("Failed in update Last line number", e);
			// -1 signals that the length or the count could not be read.
			return -1;
		}
		return lastLineNumber;
	}


	/**
	 * Finds the zero-based index of the last line starting before pointer and that line's start
	 * offset, counting with RandomAccessFile.readLine, which ends lines at \n, \r or \r\n. If
	 * pointer is beyond an earlier result, counting resumes at that line's start instead of offset
	 * 0.
	 */
	protected void updateLastLineNumber(long pointer) throws IOException {
		int result = 0;
		long len = 0;
		RandomAccessFile racf = null;
		try {
			racf = new RandomAccessFile(file, "r");
			if(pointer > lastLineNumberLength && lastLineNumberLength >= 0) {
				// start from lastLineNumberLength 
				racf.seek(lastLineNumberLength);
				len = lastLineNumberLength;
				result = lastLineNumber;
			} else {
				// begin from 0
				racf.seek(0);
			}
			int currLine = result;
			String t = racf.readLine();
			long fileLength = len;
			while(t != null && fileLength < pointer) {
				len = fileLength;
				result = currLine;
				currLine ++;
				fileLength = racf.getFilePointer();
				t = racf.readLine();
			}
			// The stored offset is the start of the last line, so a later resume rereads that line
			// and gets the same index; an empty file leaves 0 and 0.
			lastLineNumberLength = len;
			lastLineNumber = result;
		} finally {
			if(racf != null) {
				try {
					racf.close();
				} catch (Exception e) {
				}
			}
		}
	}


	public void seekToLine(int lineNumber) throws IOException {
		if(!updateLines) {
			return;
		}
		int line = getCurrentLineNumber();
		boolean isForward = true;
		if(lineNumber > line) {
			// The last-line shortcut is used only once a count exists; a target past it starts
			// from that last line and reads forward.
			if(lastLineNumber >= 0) {
				// check from end or from current line - for large files
				if(lineNumber > lastLineNumber) {
					seek(lastLineNumberLength, lastLineNumber);
				} else if(lastLineNumber - lineNumber < lineNumber - line) {
					isForward = false;
					seek(lastLineNumberLength, lastLineNumber);
				}
			}
		} else if(line - lineNumber  >= lineNumber) {
			// rewind to begin
			seek(0, 0);
		} else {
			// reading line by line backward
			isForward = false;
		}
		goToLine(lineNumber, isForward);
	}

	protected void goToLine(int lineNumber, boolean isForward) throws IOException {

		// Stops on reaching the target or when no further line can be read; it relies on readLine
		// and prevLine updating currentLineNumber.
		while(currentLineNumber != lineNumber) {
			if((isForward ? readLine() : prevLine()) == null) {
				break;
			}
		}
	}

	public boolean isUpdateLines() {
		return updateLines;
	}


	public void setUpdateLines(boolean updateLines) {
		this.updateLines = updateLines;
		// Turning tracking off drops the current line number, since reads no longer update it.
		if(!this.updateLines) {
			currentLineNumber = -1;
		}
	}
	
	public int getDataViewMode() {
		return dataViewMode;
	}
	public void setDataViewMode(int dataViewMode) {
		// Blocks are rebuilt only when the mode really changes; updateByDataViewMode runs on every
		// call.
		boolean change = this.dataViewMode != dataViewMode; 
		this.dataViewMode = dataViewMode;
		if(change && isCompareInfoNeedsChanged()) {
			updateCompareInfo();
		}
		updateByDataViewMode();
	}
	
	protected abstract void updateByDataViewMode(); 
	
	public BlockInfo[] getBlocks() {
		return getBlocks(false);
	}	
	
	public BlockInfo[] getBlocks(boolean readActualData) {
		return blocks;
	}	
	
	/**
	 * get blocks by range
	 * @param start
	 * @param end
	 * @return
	 */
	public BlockInfo[] getBlocks(long start, long end) {
		return getBlocks(start, end, blockSize);
	}
	public BlockInfo[] getBlocks(long start, long end, int metaDataBlockSize) {
		// -1 for both bounds asks for the whole-file blocks, built lazily once; any other range is
		// sampled fresh by getBlocks0.
		if(start == -1 && end == -1) {
			if(!updatedBlocks) {
				updateBlocksInfo();
			}
			return blocks;
		} 
		return getBlocks0(start, end, metaDataBlockSize);		
	}	
	
	/**
	 * Samples a range the same way as updateBlocksInfo, with -1 meaning the start or the end of
	 * the file. With size 50, the range 0 to 500 gives 50 bytes from 0 and 50 bytes from 450
	 * recorded at 450; a range ending at 100 or below gives one block of end minus start bytes. It
	 * also refreshes bomChars from the first block and returns null if the file cannot be opened.
	 */
	protected BlockInfo[] getBlocks0(long start, long end, int metaDataBlockSize) {
		RandomAccessFile racf = null;
		BlockInfo[] result = null;
		try {
			racf = new RandomAccessFile(file, "r");
			byte [] bytes;
			long p;

			if(start == -1) {
				start = 0;
			}
			
			if(end == -1) {
				end = racf.length();
			}
			
			if (end > metaDataBlockSize * 2) {
				result = new BlockInfo[2];
				// creating two block ON begin and end of file
				// read first block
				bytes = new byte[metaDataBlockSize];
				racf.seek(start);
				racf.read(bytes);
				result[0] = new BlockInfo(0, bytes);
				// read end block
				p = end - metaDataBlockSize;
				racf.seek(p);
				bytes = new byte[metaDataBlockSize];
				racf.read(bytes);
				result[1] = new BlockInfo(p, bytes);
			} else {
				// creating one block for the whole range
				result = new BlockInfo[1];
				// The single block holds the bytes from start to end.
				bytes = new byte[(int) (end - start)];
				racf.seek(start);
				racf.read(bytes);
				result[0] = new BlockInfo(0, bytes);
			}
			// update bomChars - must be updated only for firstBlock
			bomChars = ZalmerioI18nUtil.getBomBytesCount(result[0].bytes);
		} catch (Exception e) {
			log.error("Failed to read block info", e);
		} finally {
			closeFile(racf);
		}
		return result;
	}


		public void readAndUpdateLineNumber(long pointer) throws IOException {
		// override thru subclasses
		
	}
	public boolean isForwardReading() {
		return forwardReading;
	}
	public void setForwardReading(boolean forwardReading) {
		this.forwardReading = forwardReading;
	}
	
	
	public boolean isKeepCompareInfo() {
		return keepCompareInfo;
	}
	public void setKeepCompareInfo(boolean keepCompareInfo) {
		// Switching tracking on with a file set rebuilds the blocks at once, even if some exist,
		// so later checks compare against the current content.
		if(this.keepCompareInfo != keepCompareInfo && file != null && keepCompareInfo) {
			this.keepCompareInfo = keepCompareInfo;
			updateCompareInfo();
		} else {
			this.keepCompareInfo = keepCompareInfo;
		}
	}
	
	public boolean isError() {
		return isError;
	}
	public void setError(boolean isError) {
		this.isError = isError;
	}
	 
	public boolean isBufferUpdated() {
		return bufferUpdated;
	}
	public void setBufferUpdated(boolean bufferUpdated) {
		this.bufferUpdated = bufferUpdated;
	}
	public boolean isUpdateBufferFinishedOk() {
		return updateBufferFinishedOk;
	}
	public void setUpdateBufferFinishedOk(boolean updateBufferFinishedOk) {
		this.updateBufferFinishedOk = updateBufferFinishedOk;
	}
	
	public boolean isEBCDIC() {
		return isEBCDIC;
	}
	public void setEBCDIC(boolean isEBCDIC) {
		this.isEBCDIC = isEBCDIC;
	}
	public LinearLineReaderConfig getLineReaderConfig() {
		return lineReaderConfig;
	}
	public void setLineReaderConfig(LinearLineReaderConfig lineReaderConfig) {
		this.lineReaderConfig = lineReaderConfig;
	}
	public Boolean getForceLineChars() {
		return forceLineChars;
	}
	public void setForceLineChars(Boolean forceLineChars) {
		this.forceLineChars = forceLineChars;
	}
}
