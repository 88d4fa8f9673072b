/*
 * Wraps a log record as a data message, copying the record's original data into the message text
 * when constructed.
 */
package zalmerio.eye.data.forwarders;

import com.zalmerio.plugins.common.interfaces.forwarders.DataMessage;

import zalmerio.eye.data.log.LogRecord;

public class LogRecordDataMessage extends DataMessage {
	protected LogRecord record;
	
	public LogRecordDataMessage(LogRecord record ) {
		this.record = record;
		if (record != null) {
			message = (String)record.getOriginalData();
		}
	}

	public LogRecord getRecord() {
		return record;
	}
	
	/**
	 * Replaces only the record; the message text set by the constructor stays unchanged.
	 */
	public void setRecord(LogRecord record) {
		this.record = record;
	}
}
