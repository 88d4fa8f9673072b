/*
 * Wraps one log record and renders it as the bytes of the record's original data text. When a date
 * format is set, the first match of that format in the text is replaced by the record's date field
 * as the record mask formats it. A mask must therefore be set whenever a date format is. setData
 * accepts only log records or null.
 */
package zalmerio.eye.logcollection.data;

import com.zalmerio.logcollection.data.DataPacket;

import java.util.Date;

import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.util.DateUtil;

public class LogRecordDataPacket extends DataPacket {

	private static final long serialVersionUID = -3635086117633607565L;
	
	protected LogRecord logRecord;
	protected RecordMask recordMask;
	protected String dateFormat;

	@Override
	public byte[] getBytes(){
		Object origData = null;
		if(logRecord == null || (origData = logRecord.getOriginalData()) == null)
			return null;
		String origDataStr = origData.toString();
		// replace the first date written in dateFormat with the date as the mask column formats it
		if(dateFormat != null) {
			String datePatternRegExp = DateUtil.convertDatePatternToRegExp(dateFormat);
			if(datePatternRegExp != null) {
				// -1 means the mask finds no date column for this record, so the text is left as
				// it is.
				int index = recordMask.getDateColumnIndex(logRecord);
				if(index != -1){
					Object dateObj = logRecord.getFieldAt(index);
					// A field in that column that is not a Date also leaves the text unchanged.
					if(dateObj instanceof Date) {
						String formattedDate = (String)recordMask.getMaskColumn(index).format(dateObj);
						// Only the first match is rewritten: if the text holds two dates in that
						// format, the second keeps its original form.
						origDataStr = origDataStr.replaceFirst(datePatternRegExp, formattedDate); 
					}
				}
			}
		}
			
	    // Encodes with the platform default charset.
	    return origDataStr.getBytes();
	}
	
	@Override
	public Object getData() {
		return getLogRecord();
	}

	@Override
	public void setData(Object data) {
		if(data == null || data instanceof LogRecord)
			setLogRecord((LogRecord)data);
	}

	public LogRecord getLogRecord() {
		return logRecord;
	}

	public void setLogRecord(LogRecord logRecord) {
		this.logRecord = logRecord;
	}

	public RecordMask getRecordMask() {
		return recordMask;
	}

	public void setRecordMask(RecordMask recordMask) {
		this.recordMask = recordMask;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

}
