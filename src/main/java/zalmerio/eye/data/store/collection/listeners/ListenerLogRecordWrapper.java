/*
 * Carries one record received by a listener, together with its routing details: type, host, source
 * id, log name, process id, application tags and log key. It also holds optional builder info and
 * a multi-line waiting time, all as plain mutable fields with getters and setters.
 */
package zalmerio.eye.data.store.collection.listeners;

import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.log.LogRecord;

public class ListenerLogRecordWrapper {

	/**
	 * Raw text of the record, exactly as passed to the constructor.
	 */
	protected String data;
	/**
	 * Not set by either constructor; stays null until setRecord is called.
	 */
	protected LogRecord record;
	protected String type;
	protected String host;
	protected String sourceId;
	protected String logName;
	protected String procId = null;
	protected String appTags = null;
	
	/**
	 * Separate from logName and null until setLogKey is called.
	 */
	protected String logKey = null;
	
	/**
	 * Null unless set explicitly.
	 */
	protected SimpleLogBuilderCreatorInfo builderCreatorInfo = null;
	
	/**
	 * Starts at -2 until setMultiLineWaitingTime sets it.
	 */
	protected long multiLineWaitingTime = -2;
	
	/**
	 * Delegates with null application tags.
	 */
	public ListenerLogRecordWrapper(String data, String type, String host, String sourceId, String logName, String procId) {
		this(data, type, host, sourceId, logName, procId, null);
	}
	
	public ListenerLogRecordWrapper(String data, String type, String host, String sourceId, String logName,
			String procId, String appTags) {
		this.data = data;
		this.type = type;
		this.host = host;
		this.sourceId = sourceId;
		this.logName = logName;
		this.procId = procId;
		this.appTags = appTags;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public LogRecord getRecord() {
		return record;
	}

	public void setRecord(LogRecord record) {
		this.record = record;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public SimpleLogBuilderCreatorInfo getBuilderCreatorInfo() {
		return builderCreatorInfo;
	}

	public void setBuilderCreatorInfo(SimpleLogBuilderCreatorInfo builderCreatorInfo) {
		this.builderCreatorInfo = builderCreatorInfo;
	}

	public String getProcId() {
		return procId;
	}

	public void setProcId(String procId) {
		this.procId = procId;
	}
	
	public String getAppTags() {
		return this.appTags;	
	}
	
	public void setAppTags(String appTags) {
		this.appTags = appTags;	
	}
	
	public String getLogKey() {
		return logKey;
	}

	public void setLogKey(String logKey) {
		this.logKey = logKey;
	}

	public long getMultiLineWaitingTime() {
		return multiLineWaitingTime;
	}

	public void setMultiLineWaitingTime(long multiLineWaitingTime) {
		this.multiLineWaitingTime = multiLineWaitingTime;
	}

}
