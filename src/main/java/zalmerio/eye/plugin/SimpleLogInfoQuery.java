/*
 * Answers column lookups for one log record by matching names against its record mask. It also
 * collects charset, pattern, template and timezone settings into a SimpleLogBuilderCreatorInfo,
 * which getSimpleLogBuilderCreatorInfo hands back. The log name is kept separately and is not set
 * by the constructor.
 */
package zalmerio.eye.plugin;

import com.zalmerio.plugins.common.interfaces.LogInfoQuery;

import zalmerio.eye.admin.builders.SimpleLogBuilderCreatorInfo;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.log.LogRecord;
import zalmerio.eye.data.masks.MaskColumn;

public class SimpleLogInfoQuery implements LogInfoQuery {
	private LogRecord record;
	private RecordMask recordMask;
	private String logName;
	private SimpleLogBuilderCreatorInfo simpleLogBuilderCreatorInfo;
	
	public SimpleLogInfoQuery(LogRecord record, RecordMask recordMask){
		this.record = record;
		this.recordMask = recordMask;
		this.simpleLogBuilderCreatorInfo = new SimpleLogBuilderCreatorInfo();
	}
	
	/**
	 * Column i of the mask is taken to describe field i of the record, and names are compared
	 * case-insensitively. With columns [Time, Level], the query "level" returns
	 * record.getFieldAt(1). The first match wins, and null comes back when the mask has no columns
	 * or none match.
	 */
	@Override
	public Object getColumnValue(String columnName) {
		MaskColumn[] columns = recordMask.getMaskColumns();
		if(columns != null){
			for(int i=0; i<columns.length; i++)
				if(columns[i].getName().toLowerCase().equals(columnName.toLowerCase()))
					return record.getFieldAt(i);
		}
		
		return null;
	}

	@Override
	public void setCharset(String charset) {
		simpleLogBuilderCreatorInfo.setCharset(charset);
	}

	@Override
	public void setPattern(String pattern) {
		simpleLogBuilderCreatorInfo.setPattern(pattern);
	}

	@Override
	public void setTemplateId(String templateId) {
       simpleLogBuilderCreatorInfo.setTemplateId(templateId);		
	}

	@Override
	public void setTimezoneId(String timezoneId) {
		simpleLogBuilderCreatorInfo.setTimezoneId(timezoneId);	
	}
	
	public SimpleLogBuilderCreatorInfo getSimpleLogBuilderCreatorInfo() {
		return simpleLogBuilderCreatorInfo;
	}

	@Override
	public void setLogName(String logName) {
		this.logName = logName;
	}

	@Override
	public String getLogName() {
		return logName;
	}
	
}
