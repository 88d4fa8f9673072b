/*
 * Holds one chunk of serialized data together with the metadata a store needs to place it in a
 * block: the payload bytes or multiBytes, lengths, a count, the time range it covers, a read time
 * and a time zone. createBlockHeader copies the time range, read time and time zone into a new
 * BlockHeader, while updateHeader refreshes only the time range on an existing one. Building a
 * DataCommit is handed to an optional CommitDataInfo, and without one no commit is produced.
 * getPostCommitInfo, getDataCount2 and merge return fixed values or do nothing at this level, and
 * createBlockHeader0 is the protected hook a subclass can override to make a different header
 * type.
 */
package zalmerio.eye.data.store.data;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;

import zalmerio.eye.data.store.DataCommit;
import zalmerio.eye.data.store.file.BlockHeader;

public class PersistentDataInfo implements Serializable {

	private static final long serialVersionUID = -1688079529702412738L;

	/**
	 * Starts at -1 until setBlockId assigns a block.
	 */
	protected long blockId = -1;

	protected byte[] bytes;

	protected long dataLength;

	protected long newDataLength;

	/**
	 * Defaults to 1, so an instance counts as one data item unless a caller sets another count.
	 */
	protected int dataCount = 1;

	protected long dataStartTime;

	protected long dataEndTime;

	protected long lastReadTime;

	protected boolean gzipped = true;

	protected boolean ordered = true;

	protected CommitDataInfo commitDataInfo;

	protected long uid;

	protected String timeZone;
	
	/**
	 * Kept apart from bytes: getBytesLength does not count it.
	 */
	protected byte[][] multiBytes = null;

	protected static final Logger log = Logger.getLogger(PersistentDataInfo.class);

	public PersistentDataInfo() {

	}

	public PersistentDataInfo(long dataLength) {

		this.dataLength = dataLength;
	}


	/**
	 * Delegates with a null CommitDataInfo, so createDataCommit returns null until
	 * setCommitDataInfo supplies one.
	 */
	public PersistentDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime) {

		this(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime, null);

	}

	public PersistentDataInfo(long lastReadTime, byte[] bytes, long dataLength, long dataStartTime, long dataEndTime,
			CommitDataInfo commitDataInfo) {

		this.lastReadTime = lastReadTime;
		// The array is stored as given, not copied, so later changes by the caller show through
		// here.
		this.bytes = bytes;
		this.dataLength = dataLength;
		this.dataStartTime = dataStartTime;
		this.dataEndTime = dataEndTime;
		this.commitDataInfo = commitDataInfo;
	}

	public PersistentDataInfo(byte[] bytes) {

		this.bytes = bytes;
	}

	public BlockHeader createBlockHeader(long blockId) {

		// Going through createBlockHeader0 means a subclass's header type still receives the four
		// fields set below.
		BlockHeader header = createBlockHeader0(blockId);
		header.setDataStartTime(dataStartTime);
		header.setDataEndTime(dataEndTime);
		// The header's last-modified value is taken from lastReadTime.
		header.setLastModified(lastReadTime);
		header.setTimeZone(timeZone);
		return header;
	}
	
	public PostCommitInfo getPostCommitInfo() {
		
		// Always null at this level, so callers must handle a null result.
		return null;
	}

	protected BlockHeader createBlockHeader0(long blockId) {

		return new BlockHeader(blockId);
	}

	/**
	 * Unlike createBlockHeader, this touches only the start and end times; the header's
	 * last-modified value and time zone stay as they were.
	 */
	public void updateHeader(BlockHeader header) {

		header.setDataStartTime(dataStartTime);
		header.setDataEndTime(dataEndTime);
	}

	public int getBytesLength() {

		// A null array counts as length 0.
		return bytes != null ? bytes.length : 0;
	}

	public DataCommit createDataCommit() {

		return createDataCommit(null);
	}

	public DataCommit createDataCommit(DataCommit lastDataCommit) {

		// Passes the previous commit through to CommitDataInfo; with no commitDataInfo the result
		// is null, and so is the result of the no-argument overload.
		if(commitDataInfo != null) {
			
			return commitDataInfo.createDataCommit(lastDataCommit);
		}
		
		return null;
	}
	
	/**
	 * Does nothing here, so the overwrite flag has no effect at this level.
	 */
	public void merge(PersistentDataInfo persistentDataInfo, boolean overwrite) {
		
	}

	/**
	 * @return the blockId
	 */
	public long getBlockId() {
		return blockId;
	}

	/**
	 * @param blockId
	 *            the blockId to set
	 */
	public void setBlockId(long blockId) {
		this.blockId = blockId;
	}

	/**
	 * @return the bytes
	 */
	public byte[] getBytes() {
		return bytes;
	}

	/**
	 * @param bytes
	 *            the bytes to set
	 */
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return the dataLength
	 */
	public long getDataLength() {
		return dataLength;
	}

	/**
	 * @param dataLength
	 *            the dataLength to set
	 */
	public void setDataLength(long dataLength) {
		this.dataLength = dataLength;
	}

	public long getNewDataLength() {

		return newDataLength;
	}

	public void setNewDataLength(long newDataLength) {

		this.newDataLength = newDataLength;
	}

	/**
	 * @return the dataCount
	 */
	public int getDataCount() {
		return dataCount;
	}

	/**
	 * @param dataCount
	 *            the dataCount to set
	 */
	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getDataCount2() {
		// Always -1 here, unlike getDataCount, which returns the stored field.
		return -1;
	}

	/**
	 * @return the dataStartTime
	 */
	public long getDataStartTime() {
		return dataStartTime;
	}

	/**
	 * @param dataStartTime
	 *            the dataStartTime to set
	 */
	public void setDataStartTime(long dataStartTime) {
		this.dataStartTime = dataStartTime;
	}

	/**
	 * @return the dataEndTime
	 */
	public long getDataEndTime() {
		return dataEndTime;
	}

	/**
	 * @param dataEndTime
	 *            the dataEndTime to set
	 */
	public void setDataEndTime(long dataEndTime) {
		this.dataEndTime = dataEndTime;
	}

	/**
	 * @return the lastReadTime
	 */
	public long getLastReadTime() {
		return lastReadTime;
	}

	/**
	 * @param lastReadTime
	 *            the lastReadTime to set
	 */
	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}


	/**
	 * @return the commitDataInfo
	 */
	public CommitDataInfo getCommitDataInfo() {
		return commitDataInfo;
	}

	/**
	 * @param commitDataInfo the commitDataInfo to set
	 */
	public void setCommitDataInfo(CommitDataInfo commitDataInfo) {
		this.commitDataInfo = commitDataInfo;
	}

	/**
	 * @return the ordered
	 */
	public boolean isOrdered() {
		return ordered;
	}

	/**
	 * @param ordered the ordered to set
	 */
	public void setOrdered(boolean ordered) {
		this.ordered = ordered;
	}

	public long getUid() {

		return uid;
	}

	public void setUid(long uid) {

		this.uid = uid;
	}

	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {
		return timeZone;
	}
	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the multiBytes
	 */
	public byte[][] getMultiBytes() {
	
		return multiBytes;
	}

	/**
	 * @param multiBytes the multiBytes to set
	 */
	public void setMultiBytes(byte[][] multiBytes) {
	
		this.multiBytes = multiBytes;
	}

	public String toString() {

		// Date.toString formats in the JVM default time zone, not in the timeZone field.
		return "block id = " + blockId + ", data start " + new Date(dataStartTime) + ", data end "
				+ new Date(dataEndTime);
	}

}
