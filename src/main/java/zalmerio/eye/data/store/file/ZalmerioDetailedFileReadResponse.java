package zalmerio.eye.data.store.file;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * This class keeps the details of the reader's current position over time.<br/>
 * This class keeps the start and end position of the last block that was read (if one was read at all).
 * 
 * During its read->process cycle the ZalmerioFileReader's {@link #startReadingBlock(RandomAccessFile)} and
 * {@link #finishReadingBlock(RandomAccessFile)} methods are being called which makes it possible
 * to track the current position of the reader while the response is being populated with data.
 * 
 *
 */
public class ZalmerioDetailedFileReadResponse extends ZalmerioFileReadResponse {
	
	/**
	 * -1 means no block start has been recorded, either because startReadingBlock was never called
	 * or because the position could not be read.
	 */
	protected long blockStartPosition=-1;
	protected long blockEndPosition=-1;
	
	protected static final Logger log = Logger.getLogger(ZalmerioDetailedFileReadResponse.class);

	/**
	 * Records the reader's file pointer when a block begins. A null stream or an IOException
	 * leaves the previous start value in place, so the start can be stale rather than -1.
	 */
	@Override
	public void startReadingBlock(RandomAccessFile in) {
		if(in!=null) {
	    	try {
				long position=in.getFilePointer();
				
				setBlockStartPosition(position);
				
			} catch (IOException e) {
				log.error("Failed to get file position from "+in,e);
			}	    
		}
	}
	
	/**
	 * Records the file pointer when a block ends. As with the start, a failure keeps the old end
	 * value, so start and end may come from different blocks.
	 */
	@Override
	public void finishReadingBlock(RandomAccessFile in) {
		if(in!=null) {
	    	try {
				long position=in.getFilePointer();
				
				setBlockEndPosition(position);
				
			} catch (IOException e) {
				log.error("Failed to get file position from "+in,e);
			}	    
		}
	}
	
	public long getBlockStartPosition() {
		return blockStartPosition;
	}

	public void setBlockStartPosition(long blockStartPosition) {
		this.blockStartPosition = blockStartPosition;
	}

	public long getBlockEndPosition() {
		return blockEndPosition;
	}

	public void setBlockEndPosition(long blockEndPosition) {
		this.blockEndPosition = blockEndPosition;
	}

}
