/*
 * Reads a plain file, a zip entry or a gzip file as bytes behind one movable pointer, serving them
 * from an in-memory window that is refilled around the pointer whenever the pointer leaves it.
 * setFile picks a FileHandler for the format and then sizes the window with calculateBlocksLimit.
 * updateBuffer fills the window through the handler and reuses any overlap with the previous
 * window. readByte, prevByte and read consume the window while currentLineNumber is kept in step.
 * Compressed handlers can only skip forward, so moving backward reopens the stream, and in some
 * data view modes or while stayOpen is set the stream is kept open between refills.
 */
package zalmerio.eye.data.inputs.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

import zalmerio.config.Configuration;
import zalmerio.eye.data.util.InnerZipFile;
import zalmerio.eye.performance.PerformanceValidationManager;
import zalmerio.eye.performance.PerformanceValidationRequest;
import zalmerio.eye.performance.PerformanceValidationUnit;
import zalmerio.eye.util.FileUtil;
import zalmerio.eye.util.ZalmerioI18nUtil;
import zalmerio.eye.util.ZalmerioUtil;

/**
 * Holds the window as buffer covering absolute file offsets startBuffer inclusive to endBuffer
 * exclusive, and pointer as an absolute offset that may lie outside it until the next read
 * triggers a refill.
 */
public class LinearFileDynamicByteReader extends LinearFileReader {
	static Logger log = Logger.getLogger(LinearFileDynamicByteReader.class);

	/**
	 * Window size bounds, all read from configuration: the window is normally a tenth of the file
	 * (the divisor is MIN_PERCENT_READ_BLOCK), clamped between a minimum and MAX_READ_BLOCK shared
	 * among readers.
	 */
	public static final int MIN_READ_BLOCK = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minReadBlock",1000000);
	public static final int MIN_PERCENT_READ_BLOCK = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minPercentBlock",10);
	public static final int MAX_READ_BLOCK= Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.maxReadBlock",10000000);
	public static final int ADMIN_READ_BLOCK= Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.adminReadBlock",10000);
	public static final int MIN_DIVISION_BLOCK = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.minDivisionBlock",10000);
	/**
	 * Upper bound on skip calls a zip seek makes, since InputStream.skip may skip fewer bytes than
	 * asked.
	 */
	public static final int MAX_ZIP_RESEEK= Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.maxZipReseek",1000);
	
	/**
	 * Added once per estimated wrap of the 32-bit gzip trailer size in readGzipLength.
	 */
	public static final long MAX_UNCOMPRESSED_SIZE=0xFFFFFFFFL;
	protected byte[]buffer;
	protected long startBuffer,endBuffer;
	protected long pointer;
	/**
	 * Window size in bytes used by updateBuffer; recomputed by calculateBlocksLimit on file,
	 * reader count or view mode changes.
	 */
	protected int readingBlock=MIN_READ_BLOCK;
	/**
	 * Cached result of the last length() call; -1 until length() has run for the current file, and
	 * readByte0 and seek compare against it without re-querying.
	 */
	protected long lastLength=-1;
	protected FileHandler fileHandler;
	/**
	 * In forward reading, the most bytes kept behind the pointer when the window is refilled, so
	 * short steps back stay inside the window.
	 */
	protected int bufferBackOffest = Configuration.getInstance().
			getPropertiesManager().getPropertyAsInt("dataSource.inputs.io.dynamiicBteReader.bufferBackOffest",5000);
	
	/**
	 * When true, bytes of value 0xFF are returned as 0 by readByte and readByte0; setEBCDIC turns
	 * this off.
	 */
	protected boolean ignoreTerminatingChar = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.dynamicByteReader.ignoreTerminatingChar",true);
	protected boolean measurePerformance = false;
	protected PerformanceValidationUnit performanceValidationUnit;
	

	public LinearFileDynamicByteReader(){
		
	}
	
	public LinearFileDynamicByteReader(File f){
		super(f);
		fileHandler = new RandomAccessFileHandler();
	}
	
	/**
	 * Releases the buffer and the handler's streams when the object is collected, in case dispose
	 * was not called.
	 */
	public void finalize()throws Throwable{
		super.finalize();
		dispose();
	}
	
	public void updateFile(File f,String type){
		super.updateFile(f, type);
		
	}
	
	/**
	 * setFile0 must run before calculateBlocksLimit because the block size is derived from the new
	 * handler's getSize; all position, line and cached length state is reset so nothing from the
	 * previous file is reused.
	 */
	public void setFile(File f,String type){
		super.setFile(f,type);
		 setFile0( f, type);
		 
		 this.pointer=0;
		 this.currentLineNumber=updateLines?0:-1;
		 lastLength=-1;

		 clearBuffer();
		 calculateBlocksLimit();
		
	}
	
	/**
	 * Chooses the FileHandler. An InnerZipFile reads its own entry. With no type, the lowercased
	 * name's extension decides, and plain files are further tested for EBCDIC. Opening and closing
	 * a ZipFile only checks that the archive can be opened; any exception here, including a bad
	 * zip or an unreadable gzip trailer, falls back to plain random access.
	 */
	protected void setFile0(File f,String type){
		try{
			
			if (f instanceof InnerZipFile) {
				InnerZipFile innerF = (InnerZipFile)f;
				fileHandler = new ZipFileHandler(innerF.getEntry());
			} else
			if (type==null){
				String name =f.getName().toLowerCase();
				
				if(name.endsWith(".gz")){
						fileHandler = new GZipFileHandler();
				}else
					if(name.endsWith(".zip")){
						ZipFile z = new ZipFile(f,ZipFile.OPEN_READ);
						z.close();
						fileHandler = new ZipFileHandler();
					}else {
						fileHandler = new RandomAccessFileHandler();
						
						// EBCDIC detection first tries the comma-separated suffix list, then, if
						// none matched, the comma-separated regular expressions against the whole
						// lowercased name.
						boolean ebcdicSufiixEnabled = Configuration.getInstance().
								getPropertiesManager().getPropertyAsBoolean("dataSource.inputs.io.FileReader.ebcdicFilesSuffixEnabled",true);
						if(ebcdicSufiixEnabled){
							boolean isEbcdic = false;
							String ebcdicSufiix = Configuration.getInstance().
									getPropertiesManager().getProperty("dataSource.inputs.io.FileReader.ebcdicFilesSuffix",".ebc");
							
							if(ebcdicSufiix!=null && ebcdicSufiix.length()>0){
								String[] suffixes=ebcdicSufiix.split(",");
								for (int i=0;i<suffixes.length;i++) {
									if(name.endsWith(suffixes[i])){
										isEbcdic = true;
										break;
									}
								}								
							}
							
							//try to match the file name against the configured patterns
							if(!isEbcdic){
								String ebcdicSufiixPatterns = Configuration.getInstance().
										getPropertiesManager().getProperty("dataSource.inputs.io.FileReader.ebcdicFilesSuffixPattern","");
								
								if(ebcdicSufiixPatterns!=null && ebcdicSufiixPatterns.length()>0){
									String[] suffixes=ebcdicSufiixPatterns.split(",");
									for (int i=0;i<suffixes.length;i++) {
										// A malformed pattern is logged and skipped so the
										// remaining patterns are still tried.
										try{
											if (name.matches(suffixes[i])) {
												isEbcdic = true;
												break;
											}
										}catch (Exception e) {
											log.error("Failed to match ebcdic patterns",e);
										}
									}
								}
							}
							
							if(isEbcdic){
								setEBCDIC();
							}
						}
					}
		
			}else
				if(type.equals("zip")){
					ZipFile z = new ZipFile(f,ZipFile.OPEN_READ);
					z.close();
					fileHandler =  new ZipFileHandler();
				}else
					if(type.equals("gzip")){
						fileHandler = new GZipFileHandler();
						// Computing the gzip length eagerly means a file that cannot be read as
						// gzip throws here and ends up with the random-access handler.
						fileHandler.length();
					}else
						fileHandler =  new RandomAccessFileHandler();			
			}catch(Exception e){
						fileHandler =  new RandomAccessFileHandler();
			
			}
	}
	
	/**
	 * EBCDIC data may legitimately contain 0xFF bytes, so they are no longer mapped to 0.
	 */
	public void setEBCDIC(){
		super.setEBCDIC();
		ignoreTerminatingChar=false;
	}
	
	/**
	 * The block size depends on the view mode, so it is recomputed only when the mode actually
	 * changes.
	 */
	public void setDataViewMode(int dataViewMode){
		boolean change=this.dataViewMode != dataViewMode;
		super.setDataViewMode(dataViewMode);		
		if (change)
			calculateBlocksLimit();
	}
	
	/**
	 * With the default settings and one reader, a 50,000,000-byte file gives 50,000,000 / 10 =
	 * 5,000,000, inside the bounds 1,000,000 to 10,000,000. With four readers the maximum becomes
	 * 10,000,000 / 4 = 2,500,000 and the minimum drops to MIN_DIVISION_BLOCK, so the block is
	 * 2,500,000. A totalReaders of zero throws ArithmeticException, which is logged and leaves
	 * readingBlock unchanged.
	 */
	protected void calculateBlocksLimit(){		
		try{			
			// View mode 1 always uses the small fixed admin block, whatever the file size.
			if(getDataViewMode() == 1){
				readingBlock = ADMIN_READ_BLOCK;
				return;
			}
			
			// With a single reader and equal bounds the size is fixed, so the file size is not
			// queried.
			if (totalReaders==1 && MIN_READ_BLOCK == MAX_READ_BLOCK){
				readingBlock = MIN_READ_BLOCK;
				return;
			}
			
			long fLength = getSize();
			int maxBlock = MAX_READ_BLOCK / totalReaders;

			int minBlock = totalReaders > 1 ? MIN_DIVISION_BLOCK : MIN_READ_BLOCK; 
			if (maxBlock < minBlock)
				maxBlock = minBlock;
			
			readingBlock = (int)(fLength / MIN_PERCENT_READ_BLOCK);			
			readingBlock = readingBlock < minBlock ? minBlock : readingBlock > maxBlock ? maxBlock : readingBlock; 
		}catch (Exception e) {
			log.error("Failed to calculate reading block",e);
		}
		
	}
	
	public void setTotalReaders( int totalReaders){
		super.setTotalReaders(totalReaders);
		
		// calculateBlocksLimit reads the file size, so it is skipped until a file is set.
		if (file != null)
			calculateBlocksLimit();
	}
	
	/**
	 * Rebuilds the window around pointer. A negative length leaves an empty window, which makes
	 * the byte readers return -1. The window is set in place only after a successful read, and the
	 * handler is closed in finally, which stream handlers may ignore while stayOpen is set or in
	 * their streaming view modes.
	 */
	public void updateBuffer()throws IOException{
		PerformanceValidationRequest performanceValidationRequest = null;
		performanceValidationRequest = PerformanceValidationManager.getInstance().
			createPerformanceValidationRequest("linearFileDynamicByteReader", "readData", "Log", "", "", "performance.validation.dataStoreCollection.readData", -1);
		if (measurePerformance && performanceValidationUnit==null){
			performanceValidationUnit = PerformanceValidationManager.getInstance().createPerformanceValidationUnit(performanceValidationRequest);
		}
		if(performanceValidationUnit!=null){
			performanceValidationUnit.start();
		}
		
		long fLength = length();
		
		if (fLength == -1){
			clearBuffer();
			return;
		}
		
		try{
			// A file no longer than readingBlock fits in one window.
			int len = fLength > readingBlock ? readingBlock : (int)fLength;
			int num =len/2;

			// Window placement example with a 5,000,000-byte file, a 1,000,000-byte block and
			// backward reading: at pointer 2,000,000 the window is 1,500,000 to 2,500,000; at
			// pointer 4,800,000 only 200,000 bytes remain, so the back part grows to 800,000 and
			// the window is 4,000,000 to 5,000,000; at pointer 100,000 the window becomes 0 to
			// 1,000,000.
			long lastPart = fLength - pointer;
			long firstPart = pointer;
				
			int copyLen=num;
			int copyLen1=num;
			
			// reading buffer is forward
			boolean forward=forwardReading||getDataViewMode()==6||getDataViewMode()==7;
			
			// Forward reading keeps at most bufferBackOffest bytes behind the pointer, for example
			// 5,000 behind and 500,000 ahead, and never reads past the end.
			if (forward){
				copyLen=(bufferBackOffest>copyLen)?copyLen:bufferBackOffest;
				if (copyLen1+pointer>fLength) copyLen1=(int) (fLength-pointer); 
			}
			
			//calculate copyLen - bytes back, copyLen1 bytes forward
			if (lastPart<copyLen1){
				if(!forward){
					copyLen=len-(int)lastPart;
					copyLen=copyLen>firstPart?(int)firstPart:copyLen;
				}
				copyLen1=(int)lastPart;
			}else if(firstPart<copyLen){
				copyLen1=len-(int)firstPart;
				copyLen1=copyLen1 > lastPart ? (int)lastPart : copyLen1;
				copyLen=(int)firstPart;
			}
			
			len = copyLen+copyLen1;
			long startCopy = pointer - copyLen;
			long endCopy = pointer + copyLen1;
			
			byte[]bytes = new byte[len];
			
			// The new window starts inside the old one: the overlap is copied and only the tail
			// beyond endBuffer is read from the file.
			if(startCopy >= startBuffer && startCopy <  endBuffer){
				//start pointer is in buffer
				long readLen0 = (int)(endBuffer-startCopy); 
				int readLen = readLen0 > len ? len : (int)readLen0; 
				System.arraycopy(buffer, (int)(startCopy -startBuffer), bytes, 0,readLen);
				
				if(len > readLen){
					//read from file
					int readLen1 = len - readLen;
					fileHandler.open();			
					fileHandler.seek(endBuffer);
					
					fileHandler.read(bytes,readLen, readLen1);	
				}
									
			}else if (startCopy < startBuffer){
				//start pointer is before buffer
				fileHandler.open();			
				fileHandler.seek(startCopy);
				long readLen0 = startBuffer-startCopy;
				int readLen = readLen0 > len ? len : (int)readLen0;
				
				fileHandler.read(bytes, 0, readLen);
				
				if (len > readLen){
					//copy the next part from the buffer
					int readLen1 = (int)(endBuffer-startBuffer);
					int len1 = len - readLen;
					readLen1 = readLen1 > len1 ? len1 : readLen1;
					System.arraycopy(buffer, 0, bytes, readLen,readLen1);				

					if(len1 > readLen1){
						//read rest from the file
						int readLen2 = len1 - readLen1;
						fileHandler.seek(endBuffer);						
						fileHandler.read(bytes, readLen + readLen1, readLen2);
					}
				}
				
			}else{
				//start pointer is after buffer
				fileHandler.open();
				fileHandler.seek(startCopy);
				fileHandler.read(bytes, 0, len);
			}
			
			startBuffer = startCopy;
			endBuffer = endCopy;
			buffer = bytes;			
			setBufferUpdated(true);
					
		}finally{
			if(fileHandler!=null)
				fileHandler.close();
		
		}		
		if(performanceValidationUnit!=null){
			performanceValidationUnit.stop();
		}
		
	}

	/**
	 * Empty window at offset 0, so any pointer is outside it and the next read refills.
	 */
	public void clearBuffer(){
		buffer = new byte[0];
		startBuffer=0;
		endBuffer=0;
		
	}
	
	public void dispose(){
		super.dispose();
		clearBuffer();
		if (fileHandler != null)
			fileHandler.dispose();
	}
	
	/**
	 * Like readByte, but it also advances currentLineNumber at end-of-line bytes when line
	 * updating is on, and it checks the end against the cached lastLength rather than calling
	 * length().
	 */
	public byte readByte0() throws IOException{
		if (pointer >= lastLength) return -1;
		
		if (pointer<startBuffer || pointer>=endBuffer){
			updateBuffer();
		}
		
		if (buffer.length == 0)
			return -1;
		
		byte b = buffer[(int)(pointer -startBuffer)];

		pointer++;
		
		if (isEndOfLine(b) && isUpdateLines()){
			currentLineNumber++;
		}
		
		//replace 0xFF bytes with 0 if ignoreTerminatingChar
		if (ignoreTerminatingChar && b == -1)
			b = 0;
		return b;
	}	
	
	/**
	 * Steps back one byte at a time so the line counter drops for each end-of-line byte crossed; a
	 * failure is logged and leaves the pointer wherever it stopped.
	 */
	public void goBack(int amount) {
		try {
			for (int i = amount; i > 0; i--) {
				byte b = prevByte();
				if (isEndOfLine(b) && isUpdateLines()) {
					currentLineNumber--;
				}
			}
		} catch (Exception e) {
			log.error("failed to go back - pointer=" + pointer
					+ "; amount=" + amount + "; startBuffer=" + startBuffer, e);
		}
	}
	
	public byte readByte() throws IOException{
		// The length is checked only on a window miss, so reads inside the window cost no length
		// query.
		if (pointer<startBuffer || pointer>=endBuffer){			
			if ( pointer >= length())
				return -1;				
			
			updateBuffer();
		}
		
		if (buffer.length==0)
			return -1;
	
		byte b = buffer[(int)(pointer -startBuffer)];		
		if (ignoreTerminatingChar && b == -1)
			b = 0;
		pointer++;
		return b;
	}
	
	/**
	 * The pointer is decremented before the window check, so the byte just before the old position
	 * is returned; unlike readByte it applies no 0xFF mapping and leaves line numbers alone.
	 */
	public byte prevByte() throws IOException{

		if (pointer == 0) return -1;
			
			pointer--;

			if (pointer<startBuffer || pointer>=endBuffer)
				updateBuffer();
			
			if (buffer.length==0)
				return -1;
			
			return buffer[(int)(pointer -startBuffer )];		
	}
	
	/**
	 * Copies up to bytes.length bytes, clamped to the remaining length, and returns the count; at
	 * or past the end it returns 0. The window is refilled unless the whole range lies strictly
	 * inside it.
	 */
	public int read(byte[]bytes)throws IOException{
		if (getPointer() >= length()) return 0;  

		int num = bytes.length;
		if(pointer + bytes.length > length()){
			num = (int)(length() - pointer);
		}
		
		if (pointer<startBuffer || pointer+num >=endBuffer)			
			updateBuffer();
		
		System.arraycopy(buffer, (int)(pointer - startBuffer), bytes, 0, num);
		
		pointer += num; 
		return num;
	}
	
	public long getPointer() throws IOException{
		return pointer;
	}

	public long getLastLength(){
		return lastLength;
	}
	
	public long length()throws IOException{
		if (file == null) return -1;
		try{
			lastLength = fileHandler.length(); 
		}catch(Exception e){
			log.error("Failed to get length from file handler for file " + getFile(),e);
			return -1;
		}
		return lastLength;
	}
	
	public long getSize()throws Exception{
		if (file == null) return -1;
		try{
			return fileHandler.getSize();
		}catch(Exception e){
			log.error("Failed to get size from file handler for file " + getFile(),e);
			return -1;
		}
	}
	
	public void seek(long pos) throws IOException{
		// Negative positions are ignored. length() is only re-queried when pos exceeds the cached
		// lastLength, and a position past the real length is ignored, so pos may equal the length.
		if (pos<0 || pos > lastLength && pos > length())
			return;		
		
		pointer = pos;
	}
	
	/**
	 * Walks backward until a byte from checkBytes is found, leaving the pointer on it, or until
	 * prevByte returns -1; a null checkBytes steps back exactly one byte.
	 */
	public byte prevByte(byte[]checkBytes)throws IOException{

		byte b = prevByte();
		
		if (checkBytes==null) return b;
		
		while(b != -1){
			for (int i = 0;i < checkBytes.length;i++)
				if (b == checkBytes[i])
					return b;
					
			b = prevByte();
		}
	
		return b;
	}
	
	/**
	 * Finds the line containing offset pointer and caches its number and start in lastLineNumber
	 * and lastLineNumberLength. The scan resumes from the cached line when the target lies beyond
	 * it, otherwise from offset 0. The caller's position is restored at the end.
	 */
	protected void updateLastLineNumber(long pointer) throws IOException{
		int result = 0;
		long len=0;
		
		long currPointer=getPointer();

		if (pointer>lastLineNumberLength && lastLineNumberLength>=0){
			seek(lastLineNumberLength);
			len = lastLineNumberLength;
			result=lastLineNumber;
		}else
			seek(0);
		
		long fileLength=len;
		int currLine = result;
		
		boolean not_eof=false;
		
		// Keeps the handler open between the many window refills of the scan, so a stream need not
		// be reopened and skipped each time; it is released explicitly afterwards.
		fileHandler.setStayOpen(true);
		
		// goNextLine is evaluated before the bound, so the last step may move past the target.
		// result and len always hold the line before fileLength, which is the one containing the
		// target once fileLength reaches it.
		while((not_eof=goNextLine())&&fileLength<pointer){
			
			result=currLine;
			len = fileLength;
			
			currLine ++;
			fileLength = getPointer();
		}
		
		fileHandler.setStayOpen(false);
		fileHandler.close();
		
		// Reaching end of file means the target lies in or after the last line reached, so that
		// line is taken.
		if (!not_eof){
			result=currLine;
			len = fileLength;
		}
		
		seek(currPointer);
		
		lastLineNumberLength = len;
		lastLineNumber = result;
		
	}
	
	/**
	 * Moves a line at a time toward lineNumber and stops early at either end of the file;
	 * currentLineNumber ends as the line actually reached.
	 */
	protected void goToLine(int lineNumber,boolean isForward)throws IOException{
		
		int currLine = currentLineNumber;
		while(currLine!=lineNumber )
		if (!(isForward ? goNextLine(): goPrevLine()))
            break;
        else
            if (isForward)
                currLine++;
            else
            	currLine--;	
		currentLineNumber=currLine;
        
	}
	
	public int findLineNumber(long len){
		try{
			// Calls the superclass implementation, not the override above, then returns the line
			// number that it cached.
			super.updateLastLineNumber(pointer + len);
		}catch(Exception e){
			log.error("error retreiving line number",e);
		}
		return lastLineNumber;
	}
	
	public void setUpdateLines(boolean updateLines){
		super.setUpdateLines(updateLines);
		
		if (updateLines)
			currentLineNumber = 0;
	}
	
	/**
	 * The target is clamped to the file length. Movement is by whole lines, so going forward the
	 * pointer can end past goToPointer, at the start of the next line.
	 */
	public void readAndUpdateLineNumber(long goToPointer)throws IOException{
		long len = length();
		
		if(goToPointer>len)
			goToPointer = len;
		
		if(pointer<=goToPointer)
		while(pointer<goToPointer && readLine()!=null);
		else 
			while(pointer>goToPointer && prevLine()!=null);
	}	

	public int getReadingBlock() {
		return readingBlock;
	}

	public void setReadingBlock(int readingBlock) {
		this.readingBlock = readingBlock;
	}
	
	public void closeFileHandler()throws Exception{
		fileHandler.close();
	}
	
	/**
	 * absOffest is an absolute file offset and must lie, together with len, inside the current
	 * window; the bytes are decoded with the platform default charset.
	 */
	public String getStringFromBuffer(int absOffest,int len){
		return new String(buffer,absOffest-(int)startBuffer,len);
	}
	
	/**
	 * Format-specific access used by updateBuffer: open, seek, read, then close. stayOpen tells
	 * close to keep the resource so consecutive refills share it.
	 */
	abstract class FileHandler{
		protected boolean stayOpen=false;
		public abstract void seek(long pos)throws IOException;
		
		public abstract void read(byte[]bytes,int off,int len)throws IOException;
		
		public abstract void open()throws IOException;
		public abstract void close()throws IOException;
		
		/**
		 * Default length is the on-disk size, which is also the data size only for plain files.
		 */
		public long length() throws IOException{
			return file.length();
		}

		public long getSize() throws Exception{
			return length();
		}

		public void setStayOpen(boolean stayOpen) {
			this.stayOpen = stayOpen;
		}
		
		protected String getFilePath(){
			return file == null ? "N/A" : file.getAbsolutePath();
		}
		
		public void dispose(){
			
		}
		
		public void updateByDataViewMode(){
			
		}
		
	}
	
	/**
	 * Opens the file lazily on the first open after a close, and closes it on every close unless
	 * stayOpen is set.
	 */
	class RandomAccessFileHandler extends FileHandler{
		RandomAccessFile racf = null;

		public void close()throws IOException{
			if(racf!=null && !stayOpen){
				closeFile(racf);
				racf = null;
			}
		}
		
		public void open()throws IOException{
			if(racf==null)
				racf = new RandomAccessFile(file,"r");
		}
		
		public void read(byte[]bytes,int off,int len)throws IOException{
			racf.read(bytes,off,len);
		}
		
		public void seek(long pos) throws IOException{
			racf.seek(pos);
		}
	}
	
	/**
	 * Reads one zip entry through a forward-only stream, tracking currPos so forward seeks become
	 * skips. The stream is kept open across close calls in view modes 2, 3, 4, 6 and 7 unless a
	 * stream error occurred.
	 */
	class ZipFileHandler extends FileHandler{
		
		long len=-1;
		BufferedInputStream is = null;
		ZipFile zipFile = null;
		long currPos = 0;
		ZipEntry entry = null;
		boolean isStreamError = false;
		
		public ZipFileHandler(){

		}
		
		public ZipFileHandler(ZipEntry entry){
			this.entry = entry;
		}
		
		public void close()throws IOException{
			if (is != null && !stayOpen &&
					( (LinearFileDynamicByteReader.this.getDataViewMode() != 3 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 4 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 6 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 2 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 7) || 
					isStreamError)
				){
				
				close0();
				
			}
		
		}
		
		/**
		 * Closes the stream and archive unconditionally and resets currPos, so the next open
		 * starts at offset 0.
		 */
		public void close0()throws IOException{
			if (is!=null)
				is.close();
			if (zipFile != null)
				zipFile.close();
				
			is = null;
			zipFile = null;
			currPos=0;
				
		}
		
		public void open()throws IOException{
			if (is == null) {
				isStreamError = false;
				try {
					ZipEntry entry = getZipEntry();
					if (zipFile == null)
						zipFile = new ZipFile(file, ZipFile.OPEN_READ);					
					is = new BufferedInputStream(zipFile.getInputStream(entry));
				} catch (IOException e) {
					isStreamError = true;
					log.error("Failed to open zip file " + getFilePath(), e);
					throw e;
				}
			}
		}
		
		/**
		 * Without a given entry, the first non-directory entry of the archive is used and then
		 * kept for later calls.
		 */
		protected ZipEntry getZipEntry()throws IOException{
			if(entry!=null)
				return entry;
			if (zipFile == null)
				zipFile = new ZipFile(file, ZipFile.OPEN_READ);		
			Enumeration e = zipFile.entries();			
			while(e.hasMoreElements()){			
				entry = (ZipEntry)e.nextElement();
				if(!entry.isDirectory())
					break;
			}
			
			return entry;
		}
		
		public void read(byte[]bytes,int off,int len)throws IOException{
			
			try{
				int bRead = is.read(bytes,off,len);
				currPos+=bRead;
			}catch(IOException e){
				isStreamError = true;
				log.error("Failed to read zip file " + getFilePath(), e);
				throw e;
			}
		}
		
		/**
		 * Backward seeks reopen the entry and skip from 0, since the stream cannot rewind. Skips
		 * are repeated while they make progress, at most MAX_ZIP_RESEEK times. currPos is then set
		 * to pos either way.
		 */
		public void seek(long pos) throws IOException{
			try{
				if (pos == currPos)
					return;
				
				if (pos > currPos){
					long currSkip = is.skip( pos - currPos);
					int count = 0;
					while(currSkip > 0 && count<MAX_ZIP_RESEEK){
						count++;
						currPos += currSkip;
						
						if (pos <= currPos)
							break;
						currSkip = is.skip( pos - currPos);
						
					}
					
				}else{
					close0();
					open();
					currPos=0;
					long currSkip = is.skip(pos);
					int count = 0;
					while(currSkip > 0 && count<MAX_ZIP_RESEEK){
						count++;
						currPos += currSkip;
						
						if (pos <= currPos)
							break;
						currSkip = is.skip( pos - currPos);
					}
				}
				currPos=pos;
			}catch(IOException e){
				isStreamError = true;
				log.error("Failed to seek zip file " + getFilePath(), e);
				throw e;
			}
		}
		
		/**
		 * The uncompressed entry size is cached after the first call; ZipEntry.getSize returns -1
		 * when the size is unknown, and then nothing is cached. An archive opened only for this
		 * lookup is closed again.
		 */
		public long length() throws IOException{
			
			if (len >= 0)
				return len;
			
			ZipEntry entry = getZipEntry();
			
			len = entry.getSize();
			
			if (is == null && zipFile != null){
				zipFile.close();
				zipFile = null;
			}
			
			return len;
		}
		
		public synchronized void dispose(){
			super.dispose();
			try{
				close0();				
			}catch(Exception e){
				
			}
		}
	}

	/**
	 * Reads a gzip file through a forward-only stream, with the same keep-open rule as
	 * ZipFileHandler; the length comes from the gzip trailer rather than the file size.
	 */
	class GZipFileHandler extends FileHandler{
		
		long len=-1;
		long size=-1;
		BufferedInputStream is = null;
		ZipFile zipFile = null;
		long currPos = 0;
		ZipEntry entry = null;
		boolean isStreamError = false;

		public GZipFileHandler(){
		}
		
		public void close()throws IOException{
			if (is != null && !stayOpen &&
					(( LinearFileDynamicByteReader.this.getDataViewMode() != 3 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 4 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 6 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 2 &&
					LinearFileDynamicByteReader.this.getDataViewMode() != 7) || 
					isStreamError)
					)
					{
				
				close0();
				
			}
		
		}

		protected void close0() throws IOException{
			if (is != null)
				is.close();
			is=null;
			currPos=0;
		}
		
		public synchronized void dispose(){
			super.dispose();
			
			if(is!=null){
				try{
					is.close();				
				}catch(Exception e){
					
				}
				is=null;
				currPos=0;
			}
		}

		public void open()throws IOException{
			if (is == null) {
				isStreamError = false;
				try {
					is = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
				} catch (IOException e) {
					isStreamError = true;
					log.error("Failed to open gzip file " + getFilePath(), e);
					throw e;
				}
			}
		
		}
		
		/**
		 * A short read before the cached length is reached means the trailer-based estimate was
		 * too large, so both the handler's length and the reader's lastLength shrink to the real
		 * end.
		 */
		public void read(byte[]bytes,int off,int len)throws IOException{
			try{
				int bRead = is.read(bytes,off,len);
				currPos+=bRead;
				
				if (bRead<len && this.len > 0 && currPos < this.len){
					this.len = currPos;					
					if (lastLength > 0)
						lastLength = this.len;
				}
			}catch(IOException e ){
				isStreamError = true;
				log.error("Failed to read gzip file " + getFilePath(), e);
				throw e;
			}
		}
		
		/**
		 * A forward skip that falls short, or any backward move, reopens the stream and skips from
		 * the start.
		 */
		public void seek(long pos) throws IOException{
			try{				
				if (pos == currPos)
					return;
				
				if (pos > currPos){
					long l = is.skip( pos - currPos);
					if (l<pos - currPos){
						close0();
						open();							
						is.skip(pos);
					}
				}else{
					close0();
					open();	
					is.skip(pos);
				}
				
				currPos=pos;
			
			}catch(IOException e){
				isStreamError = true;
				log.error("Failed to seek gzip file " + getFilePath(), e);
				throw e;
			}
		}
		
		public long getSize() throws Exception{
			return length();			
		}
		
		/**
		 * Tries the trailer estimate first. If it is negative, the whole stream is decompressed
		 * once by skipping to its end, and the number of bytes skipped becomes the length.
		 */
		public long length() throws IOException{
			if (len >= 0)
				return len;
			
			if (file.length() == 0){
				len = 0;
			}
			
			try{
				len = readGzipLength(file);
			}catch (Exception e) {
				log.error("Failed to read gzip length", e);
			}
			
			if (len < 0){
				BufferedInputStream isTmp = new BufferedInputStream(new GZIPInputStream(new FileInputStream(file)));
				len = isTmp.skip(Long.MAX_VALUE);
				isTmp.close();
			}
				
			return len;
		}
		
		/**
		 * Every view mode except 4 asks for the stream to be released, although close still keeps
		 * it in modes 2, 3, 6 and 7.
		 */
		public void updateByDataViewMode(){
			if(LinearFileDynamicByteReader.this.getDataViewMode() != 4){
				try {
					close();
				} catch (IOException e) {
					log.error("Failed to close reader",e);
				}
			}
		}
	}
	
	/**
	 * The last four bytes of a gzip file are its uncompressed size modulo 2^32. The file size
	 * times 20 is taken as the expected uncompressed size to count wraps. For example, a
	 * 500,000,000-byte file expects 10,000,000,000, and MAX_UNCOMPRESSED_SIZE is subtracted twice
	 * before that drops below it, so two of them are added to the trailer value.
	 */
	private static final long readGzipLength(File file) throws IOException {
		byte[] tmp = new byte[4];
		RandomAccessFile f = null;
		long len=0;
		try {
			f = new RandomAccessFile(file, "r");
			
			long fLen = file.length();
			// A file shorter than the four-byte trailer is reported as empty.
			if(fLen<4) return 0;
			f.seek(fLen - 4);
			
			f.read(tmp);
			long uncompressedLength = read4(tmp, 0);
			
			long compressedLength = file.length();
			long expectedUncompressedLength = compressedLength * 20L;

			//the gzip trailer holds the size modulo 2^32, add the wraps expected from the compressed size
			while( expectedUncompressedLength > MAX_UNCOMPRESSED_SIZE ) {
				uncompressedLength += MAX_UNCOMPRESSED_SIZE;
				expectedUncompressedLength -= MAX_UNCOMPRESSED_SIZE;
			}
			
			len=uncompressedLength;
		}finally{
			if (f != null)
				f.close();			
		}
		
		return len;
	}
	
	/**
	 * Read four little-endian bytes from an array into a long.
	 * 
	 * @param buf
	 *            the byte array
	 * @param offset
	 *            the index where to start the read
	 */
	protected static final long read4(byte[] buf, int offset) throws IOException {
		// Masking with 0xFFL keeps each byte unsigned, so four 0xFF bytes give 4294967295, not -1.
		return ((buf[offset + 3] & 0xFFL) << 24) + ((buf[offset + 2] & 0xFFL) << 16) + ((buf[offset + 1] & 0xFFL) << 8) + (buf[offset] & 0xFFL);
	}

	/**
	 * Lets the active handler react to a view mode change, for example by releasing a gzip stream.
	 */
	protected void updateByDataViewMode(){		
		if(fileHandler!=null)
			fileHandler.updateByDataViewMode();
	}

    /**
     * Reads numBytes at the pointer and renders them as hex, after reversing their order when
     * reverse is set.
     */
    public String readHex(boolean reverse,int numBytes) throws Exception {
        byte[] bytes = new byte[numBytes];
        int read = 	read(bytes);
        if (read == -1)
            return null;
        
		if (reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
        
        return ZalmerioUtil.bytesToHex(bytes);
    }
    
	/**
	 * Fewer than four bytes left gives -1.
	 */
	public int readInt(boolean reverse) throws Exception {
		byte[] bytes = new byte[4];
		int read = 	read(bytes);
        if (read < bytes.length)
        	return -1;
		
		if (reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		
        return FileUtil.readInt(bytes);
	}
	
	public long readLong(boolean reverse) throws Exception {
		byte[] bytes = new byte[8];
		int read = 	read(bytes);
        if (read == -1)
        	return -1;
		
		if (reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		
        return FileUtil.readLong(bytes);
	}
	
	public long readInt64(boolean reverse) throws Exception {
		byte[] bytes = new byte[8];
		int read = 	read(bytes);
        if (read == -1)
        	return -1;
		
		if (reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		
        return ToInt64(bytes,0);
	}
	
	/**
	 * Unsigned little-endian 32-bit value: bytes 01 00 00 00 give 1.
	 */
	public static long ToInt32(byte[] data, int offset)
	{
		long x = (data[offset + 1] & 0xFFL) << 8;
		long y = (data[offset + 2] & 0xFFL) << 16;
		long z = (data[offset + 3] & 0xFFL) << 24;
		long a = data[offset] & 0xFFL;
		a =  a + x + y + z;
		return a;
	}

	/**
	 * Low word first: bytes 00 00 00 00 01 00 00 00 give 1 << 32 = 4294967296.
	 */
	public static long ToInt64(byte[] data, int offset)
	{
		long a = ToInt32(data, offset);
		long b = ToInt32(data, offset + 4);
		return a + (b << 32);
	}

	
	public int readShort(boolean reverse) throws Exception {
		byte[] bytes = new byte[2];
		int read = 	read(bytes);
        if (read == -1)
        	return -1;
		
		if (reverse)
			bytes = FileUtil.updateReverseBytes(bytes);
		
        return FileUtil.readShort(bytes);
	}
	
	@Override
	public byte[] read(long pos, int len, boolean deflate) {
		byte[] bytes = null;

		if (deflate && fileHandler instanceof GZipFileHandler) {
			GZipFileHandler fh = null;
			try {	
				fh = new GZipFileHandler();
				fh.open();
				fh.seek(pos);
				bytes = new byte[len];
				fh.read(bytes, 0, len);				
			} catch (Exception e) {
				log.error("Failed to read gzip file", e);
			} finally {
				if(fh != null){
					try {
						fh.close0();
					} catch (IOException e) {
						log.error("Failed to close gzip file", e);
					}
				}
			}
		} else if (deflate && fileHandler instanceof ZipFileHandler) {

			ZipFileHandler fh = null;
			try {
				fh = new ZipFileHandler(((ZipFileHandler) fileHandler).entry);
								
				fh.open();
				// Caches the entry's length in the new handler before seeking.
				fh.length();
				fh.seek(pos);
				bytes = new byte[len];
				fh.read(bytes, 0, len);

			} catch (Exception e) {
				log.error("Failed to read zip file", e);
			} finally {
				if(fh != null){
					try {
						fh.close0();
					} catch (IOException e) {
						log.error("Failed to close zip file", e);
					}
				}
			}
			
		} else {
			RandomAccessFile racf = null;
			try {
				racf = new RandomAccessFile(file, "r");
				racf.seek(pos);
				bytes = new byte[len];
				racf.read(bytes);
			} catch (Exception e) {
				log.error("Failed to read file",e);
			} finally {
				closeFile(racf);
			}
		}

		return bytes;
	}
	
	@Override
	public BlockInfo[] getBlocks(boolean readActualData) {
		if(!readActualData){
			return super.getBlocks(readActualData);
		}

		BlockInfo[] blocks = null;
		try{
			if (file.length() > blockSize*2){
				blocks = new BlockInfo[2];
				
				byte[] bytes = read(0, blockSize);
				blocks[0]= new BlockInfo(0, bytes);
				
				long p = file.length() - blockSize;
				bytes = read(p, blockSize);				
				blocks[1]= new BlockInfo(p, bytes);					
			}else{
				blocks = new BlockInfo[1];
				byte[] bytes = read(0, (int)file.length());
				blocks[0]= new BlockInfo(0, bytes);				
			}
			
			bomChars = ZalmerioI18nUtil.getBomBytesCount(blocks[0].bytes);			
			
			if(enc!=null && enc.equals("UTF-16LE")){
				isUTF16LE=true;
			}
			
		}catch(Exception e){
			log.error("Failed to update block info",e);
		}
		return blocks;
	}

	public PerformanceValidationUnit getPerformanceValidationUnit() {
		return performanceValidationUnit;
	}

	public void setPerformanceValidationUnit(
			PerformanceValidationUnit performanceValidationUnit) {
		this.performanceValidationUnit = performanceValidationUnit;
	}
	
	/**
	 * Reads at most ten lines with the IBM1047 encoding, discarding them, and then exits the JVM.
	 */
	public static final void main(String[] args)throws Exception{		
		try{
			LinearFileDynamicByteReader reader = new LinearFileDynamicByteReader();
            
			reader.setFile(new File("C:/workspace/customers/acme/131028/131028_020310_SystemErr_log.ebc"));
			reader.setEncoding("IBM1047");
			
			String line = null;
			int i=0;
			while(true){
				line = reader.readLine();
				if (line == null)
					break;
				i++;
				if (i >= 10)
					break;
			}
		}catch(Throwable e ){
			e.printStackTrace();
		}
		System.exit(0);
	}
}
