package zalmerio.eye.data.store.file;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * This class will apply an 'action' for the {@link ZalmerioFileWriter} to perform.<br/>
 * There are several types of actions that the writer will/may perform.<br/>
 * They all are resulted by the values of the properties listed in this class.
 * 
 *
 */
public class ZalmerioFileWriteRequest implements Cloneable {
	
	protected int action=0;
	
	protected boolean openNewFile=false;
	
	protected boolean writeToTempFile=false;
	
	protected boolean commitAfterWrite=false;
	
	protected boolean deleteAll=false;
	
	/**
	 * -1 means no block is selected. The inner-block fields use the same value for unset.
	 */
	protected long firstBlockToDelete=-1L;
	protected int firstInnerBlockOfFirstBlock=-1;
	
	protected long lastBlockToDelete=-1L;
	protected int lastInnerBlockOfLastBlock=-1;
	
	//TODO: improve the way this is handled, maybe a simple file write request (keep the for the log4j appender) and
	//a 'val blockReader' (i.e. a DataFileReader object which can be used in 'iteration manner' to delete or commit blocks)
	protected boolean ignoreBlockDelete=false;
	
	/**
	 * The logger is registered under ZalmerioFileReadRequest's class, so output from this class
	 * appears under that name.
	 */
	protected static final Logger log = Logger.getLogger(ZalmerioFileReadRequest.class);


	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public boolean isOpenNewFile() {
		return openNewFile;
	}

	public void setOpenNewFile(boolean openNewFile) {
		this.openNewFile = openNewFile;
	}

	public boolean isWriteToTempFile() {
		return writeToTempFile;
	}

	public void setWriteToTempFile(boolean writeToTempFile) {
		this.writeToTempFile = writeToTempFile;
	}

	public boolean isCommitAfterWrite() {
		return commitAfterWrite;
	}

	public void setCommitAfterWrite(boolean commitAfterWrite) {
		this.commitAfterWrite = commitAfterWrite;
	}

	public boolean isDeleteAll() {
		return deleteAll;
	}

	public void setDeleteAll(boolean deleteAll) {
		this.deleteAll = deleteAll;
	}

	public long getFirstBlockToDelete() {
		return firstBlockToDelete;
	}

	public void setFirstBlockToDelete(long firstBlockToDelete) {
		this.firstBlockToDelete = firstBlockToDelete;
	}

	public int getFirstInnerBlockOfFirstBlock() {
		return firstInnerBlockOfFirstBlock;
	}

	public void setFirstInnerBlockOfFirstBlock(int firstInnerBlockOfFirstBlock) {
		this.firstInnerBlockOfFirstBlock = firstInnerBlockOfFirstBlock;
	}

	public long getLastBlockToDelete() {
		return lastBlockToDelete;
	}

	public void setLastBlockToDelete(long lastBlockToDelete) {
		this.lastBlockToDelete = lastBlockToDelete;
	}

	public int getLastInnerBlockOfLastBlock() {
		return lastInnerBlockOfLastBlock;
	}

	public void setLastInnerBlockOfLastBlock(int lastInnerBlockOfLastBlock) {
		this.lastInnerBlockOfLastBlock = lastInnerBlockOfLastBlock;
	}

	public boolean isIgnoreBlockDelete() {
		return ignoreBlockDelete;
	}

	public void setIgnoreBlockDelete(boolean ignoreBlockDelete) {
		this.ignoreBlockDelete = ignoreBlockDelete;
	}
}
