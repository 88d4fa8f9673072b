/*
 * Collects the outcome of a file read: a status, the blocks read, error details, and the lowest
 * and highest block indices read. Readers fill it with setBlock or addBlock, and add merges a
 * partial result into this one. Each error setter sets the status and an error type together, and
 * each is...Error check tests both. startReadingBlock and finishReadingBlock are hooks for the
 * start and end of a block read; they do nothing here, and a subclass can override them to track
 * file positions.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class ZalmerioFileReadResponse {
	public static final int STATUS_OK=0;
	public static final int STATUS_ERROR=1;
	
	public static final int ERROR_NA=0;
	public static final int ERROR_FILE_DOES_NOT_EXIST=1;
	public static final int ERROR_POSITION_EXCEEDS_FILE_LENGTH=2;
	public static final int ERROR_UNEXPECTED_EOF=3;
	
	/**
	 * Defaults to 0, which is STATUS_OK, so a new response reports no error until a setter marks
	 * it.
	 */
	protected int status;
	protected List<Block> blocks;
	protected int errorType = ERROR_NA;
	protected File errorFile = null;
	protected String errorMessage;
	
	/**
	 * -1 means no index has been recorded; add relies on this when merging.
	 */
	protected int firstBlockRead=-1;
	protected int lastBlockRead=-1;
	
	protected boolean isTempBlock = false; 
	
	
	public boolean hasData() {
		return blocks!=null && blocks.size()>0; 
	}
	
	
	/**
	 * Replaces any blocks already held with exactly this one, so getBlock then returns it;
	 * addBlock appends instead.
	 */
	public void setBlock(Block block) {
		if(blocks==null) {
			blocks=new ArrayList<Block>();
		}else{
			blocks.clear();
		}
		
		blocks.add(block);
	}
	
	
	public void addBlock(Block block) {
		if(blocks==null) {
			blocks=new ArrayList<Block>();
		}
		
		blocks.add(block);
	}
	
	
	public void add(ZalmerioFileReadResponse response) {
		if(response!=null) {
			// Indices of a response with no blocks are ignored, because the merge only happens
			// inside this check.
			if(response.blocks!=null && response.blocks.size()>0) {
				if(blocks==null) {
					blocks=new ArrayList<Block>();
				}
				blocks.addAll(response.blocks);
				
				// Keeps the smaller first index: if this holds 5 and the merged response holds 3,
				// the result is 3, and a -1 here is replaced by any recorded value.
				if(response.firstBlockRead!=-1 && (firstBlockRead==-1 || response.firstBlockRead<firstBlockRead)) {
					firstBlockRead=response.firstBlockRead;
				}
				
				// Keeps the larger last index; -1 is below any recorded index, so this side needs
				// no separate sentinel check.
				if(response.lastBlockRead!=-1 && response.lastBlockRead>lastBlockRead) {
					lastBlockRead=response.lastBlockRead;
				}
			}
		}
	}
	
	
	/**
	 * Returns null both when there are no blocks and when there are several, so callers reading
	 * more than one block must use getBlocks.
	 */
	public Block getBlock() {
		if(blocks!=null && blocks.size()==1) {
			return blocks.get(0);
		}
		
		return null;
	}
	
	
	public void setFileNotFoundError(File file) {
		setStatus(STATUS_ERROR);
		setErrorType(ERROR_FILE_DOES_NOT_EXIST);
		setErrorFile(file);
		setErrorMessage(file+" does not exist");
	}
	
	
	public boolean isFileNotFoundError() {
		return isError() && getErrorType()==ERROR_FILE_DOES_NOT_EXIST;
	}
	
	
	public void setPositionExceedsFilesLengthError(File file) {
		setStatus(STATUS_ERROR);
		setErrorType(ERROR_POSITION_EXCEEDS_FILE_LENGTH);
		setErrorFile(file);
		setErrorMessage("Block end position exceeds file's length");
	}
	
	
	public boolean isPositionExceedsFilesLengthError() {
		return isError() && getErrorType()==ERROR_POSITION_EXCEEDS_FILE_LENGTH;
	}
	
	
	/**
	 * Unlike the other error setters, this sets no file or message, so those keep any earlier
	 * values.
	 */
	public void setUnexpectedEOFExecption() {
		setStatus(STATUS_ERROR);
		setErrorType(ERROR_UNEXPECTED_EOF);
	}
	
	
	public boolean isUnexpectedEOFExecption() {
		return isError() && getErrorType()==ERROR_UNEXPECTED_EOF;
	}
	
	
	public void setError(String errorMessage) { 
		setError();
		setErrorMessage(errorMessage);
	}
	
	
	public boolean isError() { 
		return getStatus()==STATUS_ERROR;
	}
	
	
	public void setError() { 
		setStatus(STATUS_ERROR);
	}
	
	
	public void startReadingBlock(RandomAccessFile in) {
		//DO nothing by default...
	}
	
	
	public void finishReadingBlock(RandomAccessFile in) {
		//DO nothing by default...
	}
	
	
	public int getStatus() {
		return status;
	}
	
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	public List<Block> getBlocks() {
		return blocks;
	}
	
	
	public void setBlocks(List<Block> blocks) {
		this.blocks = blocks;
	}
	
	
	public int getErrorType() {
		return errorType;
	}
	
	
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	
	
	public File getErrorFile() {
		return errorFile;
	}
	
	
	public void setErrorFile(File errorFile) {
		this.errorFile = errorFile;
	}
	
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	
	public int getFirstBlockRead() {
		return firstBlockRead;
	}
	
	
	public void setFirstBlockRead(int firstBlockRead) {
		this.firstBlockRead = firstBlockRead;
	}
	
	
	public int getLastBlockRead() {
		return lastBlockRead;
	}
	
	
	public void setLastBlockRead(int lastBlockRead) {
		this.lastBlockRead = lastBlockRead;
	}
	
	
	public int getNumberOfBlocksRead() {
		return blocks!=null ? blocks.size() : 0;
	}
	
	
	public boolean isTempBlock() {
		return isTempBlock;
	}
	
	
	public void setTempBlock(boolean tempBlock) {
		isTempBlock = tempBlock;
	}
}
