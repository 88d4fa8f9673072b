/*
 * Holds the persistence summary for a block of log records and adds a count of records that could
 * not be parsed. When a block header is created, it carries this count and the time zone into a
 * LogBlockHeader. The count is also reported as the second data count.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.data.CommitDataInfo;
import zalmerio.eye.data.store.data.PersistentDataInfo;
import zalmerio.eye.data.store.file.BlockHeader;

public class LogRecordsPersistencyDataInfo extends PersistentDataInfo {
	private static final long serialVersionUID = -939757796904650378L;
	protected int numberOfUnparsedRecords = 0;
	
	public LogRecordsPersistencyDataInfo() {
	}

	public LogRecordsPersistencyDataInfo(byte[] bytes) {
		super(bytes);
	}

	public LogRecordsPersistencyDataInfo(long lastReadTime, byte[] bytes,
			long dataLength, long dataStartTime, long dataEndTime,
			CommitDataInfo commitDataInfo) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime, commitDataInfo);
		
	}

	public LogRecordsPersistencyDataInfo(long lastReadTime, byte[] bytes,
			long dataLength, long dataStartTime, long dataEndTime) {
		super(lastReadTime, bytes, dataLength, dataStartTime, dataEndTime);
	}

	public LogRecordsPersistencyDataInfo(long dataLength) {
		super(dataLength);
		
	}

	/**
	 * Relies on the inherited createBlockHeader returning a LogBlockHeader, which
	 * createBlockHeader0 below provides, and then stamps the time zone and unparsed count onto it.
	 */
	public BlockHeader createBlockHeader(long blockId) {
		LogBlockHeader header = (LogBlockHeader)super.createBlockHeader(blockId);
		header.setTimeZone(this.timeZone);
		header.setNumberOfUnparsedRecords(numberOfUnparsedRecords);
		return header;
	}
	
	protected BlockHeader createBlockHeader0(long blockId) {
		return new LogBlockHeader(blockId);
	}
	
	/**
	 * The second data count is the number of unparsed records.
	 */
	public int getDataCount2() {
		return getNumberOfUnparsedRecords();
	}
	

	public int getNumberOfUnparsedRecords() {
		return numberOfUnparsedRecords;
	}

	public void setNumberOfUnparsedRecords(int numberOfUnparsedRecords) {
		this.numberOfUnparsedRecords = numberOfUnparsedRecords;
	}
	
}
