/*
 * Extends the default data flow event with the log record it was built from and that record's
 * metadata; both fields are transient, so Java serialization leaves them out.
 */
package zalmerio.eye.data.dataflow.util;

import com.zalmerio.plugins.common.interfaces.dataflow.event.DefaultDataFlowEvent;

import zalmerio.eye.data.log.LogRecord;

public class RecordDataFlowEvent extends DefaultDataFlowEvent {
	protected transient LogRecord logRecord = null;
	protected transient RecordDataFlowEventMeta recordMeta = null;

	public LogRecord getLogRecord() {
		return logRecord;
	}

	public void setLogRecord(LogRecord logRecord) {
		this.logRecord = logRecord;
	}

	public RecordDataFlowEventMeta getRecordMeta() {
		return recordMeta;
	}

	public void setRecordMeta(RecordDataFlowEventMeta recordMeta) {
		this.recordMeta = recordMeta;
	}
}
