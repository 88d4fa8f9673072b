/*
 * Turns incoming log records into a LogDataStreamWrapper holding time-stamped LogDataStream
 * entries. processEvent runs three steps in order. It creates the wrapper on first use and tracks
 * the first and last reference keys. It adds a stream stamped with the first record's time. It
 * then calls a per-record hook that subclasses override. The factory methods createWrapper and
 * createLogDataStream let subclasses supply their own stream types.
 */
package zalmerio.eye.data.consumers.impl.datastreams.handlers;

import zalmerio.eye.data.consumers.impl.datastreams.common.LogDataStreamConsumerInfo;
import zalmerio.eye.data.consumers.impl.datastreams.pojo.LogDataStream;
import zalmerio.eye.data.consumers.impl.datastreams.pojo.LogDataStreamWrapper;
import zalmerio.eye.data.log.LogRecord;

public abstract class LogDataStreamHandler {

	protected LogDataStreamConsumerInfo consumerInfo = null;
	protected LogDataStreamWrapper wrapper = null;
	protected String logId = null;
	
	/**
	 * Set once, on the first record, and never reset in this class, so every later record feeds
	 * this same stream.
	 */
	protected LogDataStream currentDataStream = null;
	
	public LogDataStreamWrapper getWrapper() {
		return wrapper;
	}
	public void setWrapper(LogDataStreamWrapper wrapper) {
		this.wrapper = wrapper;
	}
	public LogDataStreamConsumerInfo getConsumerInfo() {
		return consumerInfo;
	}
	public void setConsumerInfo(LogDataStreamConsumerInfo consumerInfo) {
		this.consumerInfo = consumerInfo;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	
	/**
	 * The order matters: updateCurrentDataStrem calls wrapper.addLogDataStream, so updateWrapper
	 * must run first to make sure the wrapper exists.
	 */
	public void processEvent (LogRecord record) {
		
		updateWrapper(record);
		
		updateCurrentDataStrem(record);
		
		processEventData(record);
		
	}

	/**
	 * The first record fixes both start and end key. Each later record with a reference only moves
	 * the end key. For example, keys "a", "b", "c" give start "a" and end "c". A record without a
	 * reference leaves the keys untouched.
	 */
	protected void updateWrapper(LogRecord record) {
		
		if (wrapper == null) {
			wrapper = createWrapper();
			
			if (record.getDataReference() != null) {
				wrapper.setStartRefKey(record.getDataReference().getKey());
				wrapper.setEndRefKey(wrapper.getStartRefKey());
			}
		} else {
			if (record.getDataReference() != null) {
				wrapper.setEndRefKey(record.getDataReference().getKey());
			}
		}
		
	}

	protected void updateCurrentDataStrem(LogRecord record) {
		
		// The stream time is the record's own date, not rounded to any aggregate unit.
		long time = record.getRecordDate(); // TODO aggregateUnit !!!

		if (currentDataStream == null) {
			
			LogDataStream dataStream = createLogDataStream();
			dataStream.setTime(time);
			
			wrapper.addLogDataStream(dataStream);
			
			currentDataStream = dataStream;
		}
	}
	
	protected void processEventData(LogRecord record) {
		
	}
	
	public void mergeLogDataStreamWrapper(LogDataStreamWrapper wrapper) {
		
	}

	protected void mergeLogDataStream(LogDataStream stream) {
	
	}
	
	/**
	 * The new wrapper takes this handler's current logId and the wall-clock time of its creation.
	 */
	protected LogDataStreamWrapper createWrapper() {
		LogDataStreamWrapper result = new LogDataStreamWrapper();
		result.setLogId(getLogId());
		
		result.setCreatedTime(System.currentTimeMillis());
		
		return result;
	}
	
	protected LogDataStream createLogDataStream() {
		return new LogDataStream();
	}
}
