/*
 * Base class for handlers that read a remote file through a window of byte positions. Subclasses
 * implement navigation and reads that return SshFileHandlerResult, while this class holds shared
 * state: length, window bounds, open and online flags, status, path and options. initSession
 * reports success, and close, clearInput and dispose do nothing here. adjustResult trims a result
 * to a requested sub-range.
 */
package zalmerio.eye.media.telsh;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

import zalmerio.eye.common.DataStatus;

public abstract class SshFileHandler {
	protected Logger log = Logger.getLogger(this.getClass());

	protected long length;
	protected boolean isOpened = false;
	protected DataStatus dataStatus = null;
	protected boolean isOnline;

	/**
	 * Window bounds are set only by subclasses; this class just exposes them.
	 */
	protected long windowStart = 0L;
	protected long windowEnd = 0L;

	protected String filePath = null;
	
	protected boolean isCancel = false;
	
	protected boolean fastForward = false;
	
	protected boolean proxyAllowed = false;

	public abstract SshFileHandlerResult goToBeginning() throws IOException;

	public abstract SshFileHandlerResult goToEnd() throws IOException;

	public abstract SshFileHandlerResult getCurrentWindow() throws IOException;

	public abstract SshFileHandlerResult backwardOneWindow() throws IOException;

	public abstract SshFileHandlerResult forwardOneWindow() throws IOException;

	public abstract SshFileHandlerResult open(String path, boolean isOnline) 
	throws IOException;

	public abstract SshFileHandlerResult reOpen(String path, boolean isOnline) 
	throws IOException;

	public abstract SshFileHandlerResult read(long position, int size);

	public abstract boolean canBeUsed();
	
	public abstract long getInnerGzipLength(File gzipFile);
	
	public abstract SshFileHandler createProxyHandler();
	
	public long getWindowStart() {
		return windowStart;
	}

	public long getWindowEnd() {
		return windowEnd;
	}

	public void setLength(long pathLength) {
		this.length = pathLength;
	}

	public long getLength() {
		return length;
	}

    /**
     * Default implementation does nothing and reports success.
     */
    public boolean initSession(TelShManager media) throws IOException {
    	return true;
    }


	public void close() throws IOException {
	}

	public void clearInput(boolean emptyQueue) {
	}

	public void dispose() {
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void setOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public void clearStatus(){
		this.dataStatus=null;
	}

	public DataStatus getStatus(){
		return this.dataStatus;
	}
	
	public void setStatus(DataStatus iStatus){
		this.dataStatus=iStatus;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	/**
	 * Example: start 1000 with 500 bytes, startPos 1200 and count 100 give startCopy 200,
	 * remainder 300 and copyLength 100, so the result becomes bytes 1200 to 1300. A count above
	 * the remainder takes the bytes up to the result's end.
	 */
	public void adjustResult(SshFileHandlerResult result, long startPos, int count) {
		// startPos must lie within the result's byte range: below the start, arraycopy throws
		// IndexOutOfBoundsException, and past the end, a negative remainder makes the array
		// allocation throw NegativeArraySizeException.
		int startCopy = (int)(startPos - result.getStartPosition()); 
		int remainder = result.getLength() - startCopy;

		int copyLength = ((remainder > count)?count:remainder);

		byte[] bytes = new byte[copyLength];
		System.arraycopy(result.getBytes(), startCopy, bytes, 0, bytes.length);
		result.setStartPosition(startPos);
		result.setEndPosition(startPos + bytes.length);
		// Middle is set to the new end, so any earlier middle position is dropped.
		result.setMiddlePosition(result.getEndPosition());
		result.setBytes(bytes);		
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isFastForward() {
		return fastForward;
	}

	public void setFastForward(boolean fastForward) {
		this.fastForward = fastForward;
	}

	public boolean isProxyAllowed() {
		return proxyAllowed;
	}

	public void setProxyAllowed(boolean proxyAllowed) {
		this.proxyAllowed = proxyAllowed;
	}
}
