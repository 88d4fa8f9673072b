package zalmerio.eye.data.consumers.requests;

import java.util.List;

import zalmerio.eye.data.log.LogRecord;

/**
 * The records one data consumer run handles.
 */
public class DataConsumerRunRequest
{
	protected List<LogRecord> records;

	public DataConsumerRunRequest(List<LogRecord> records)
	{
		this.records = records;
	}

	public List<LogRecord> getRecords()
	{
		return records;
	}

	public void setRecords(List<LogRecord> records)
	{
		this.records = records;
	}
}
