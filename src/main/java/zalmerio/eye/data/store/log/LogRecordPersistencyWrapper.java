/*
 * Extends the log record persistable with per-record handling state: whether the date still needs
 * checking, whether the record may be written (true by default), the log name, the parsed
 * LogRecord, a creation time (-1 until set) and a reload flag. None of the serialization methods
 * are overridden, so the written and read fields are the same as in the base record.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.log.LogRecord;

public class LogRecordPersistencyWrapper extends LogRecordPersistency {
	private static final long serialVersionUID = 1789489546198490253L;
	protected boolean needToVerifyDate = false;
	protected boolean writable = true;
	protected String logName;
	protected LogRecord record;
	protected long createdTime = -1;
	protected boolean reload = false;
	
	public LogRecordPersistencyWrapper() {
		super();
	}

	public LogRecordPersistencyWrapper(String data, String timeZone) {
		super(data, timeZone);
	}
	
	
	
	/**
	 * Same as the two-argument form, but also sets whether the date still needs verifying.
	 */
	public LogRecordPersistencyWrapper(String data, String timeZone, boolean needToVerifyDate) {
		super(data, timeZone);
		this.needToVerifyDate = needToVerifyDate;
	}

	public boolean isNeedToVerifyDate() {
		return needToVerifyDate;
	}

	public void setNeedToVerifyDate(boolean needToVerifyDate) {
		this.needToVerifyDate = needToVerifyDate;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean writable) {
		this.writable = writable;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public LogRecord getRecord() {
		return record;
	}

	public void setRecord(LogRecord record) {
		this.record = record;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public boolean isReload() {
		return reload;
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}
	
	
}
