/*
 * Holds, as a serializable bean, what is known about one synced log file: where it is, its size
 * and modification time, its block list, read position and checksum, plus when it was last
 * updated, a numeric state and its failure record. Every field goes through a plain getter and
 * setter with no checks, so callers must keep the fields consistent with each other.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

import zalmerio.eye.data.inputs.io.BlockInfo;

public class SyncLogsFileMeta implements Serializable {
	private static final long serialVersionUID = -4002676771534230591L;

	protected String filePath = "";
	protected String fileName = null;
	/**
	 * The -1 defaults here and in lastModified and readPos let a caller tell a value that was
	 * never set from a real zero size, time or offset.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	/**
	 * The array is stored and returned as the same reference, so changes made through either the
	 * caller's copy or the getter show up here; the checksum array behaves the same way.
	 */
	protected BlockInfo[] blocks = null;
	protected String fileType;
	protected long readPos = -1;
	protected byte[] checksum = null;
	
	/**
	 * lastUpdated also starts at -1 to mean unset, state starts at 0, and failureInfo stays null
	 * until a setter supplies one.
	 */
	protected long lastUpdated = -1;
	protected int state = 0;
	protected SyncLogsMetaFailureInfo failureInfo = null;
	
	public String getFilePath() {
		return filePath;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public long getLength() {
		return length;
	}
	
	public long getLastModified() {
		return lastModified;
	}
	
	public BlockInfo[] getBlocks() {
		return blocks;
	}
	
	public String getFileType() {
		return fileType;
	}
	
	public long getReadPos() {
		return readPos;
	}

	public byte[] getChecksum() {
		return checksum;
	}
	
	public long getLastUpdated() {
		return lastUpdated;
	}
	
	public int getState() {
		return state;
	}
	
	public SyncLogsMetaFailureInfo getFailureInfo() {
		return failureInfo;
	}
	
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setLength(long length) {
		this.length = length;
	}
	
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public void setBlocks(BlockInfo[] blocks) {
		this.blocks = blocks;
	}
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	public void setReadPos(long readPos) {
		this.readPos = readPos;
	}

	public void setChecksum(byte[] checksum) {
		this.checksum = checksum;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public void setFailureInfo(SyncLogsMetaFailureInfo failureInfo) {
		this.failureInfo = failureInfo;
	}
}
