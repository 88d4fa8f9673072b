/*
 * A LogRecord of type MULTI_LOG_RECORD_TYPE that holds nested LogRecords in the order they were
 * added.
 */
package zalmerio.eye.data.log;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Title: MultiLogRecord
 * </p>
 * <p>
 * Description: record contains nested records
 * </p>
 */
public class MultiLogRecord extends LogRecord
{
	private static final long serialVersionUID = -2447013532755357714L;
	public static final String MULTI_LOG_RECORD_TYPE = "MultiLogRecord";
	/**
	 * setRecords can replace this list with null, so the read methods check for null first.
	 */
	protected ArrayList records = new ArrayList();

	public MultiLogRecord()
	{
		super();
	}

	public void addRecord(LogRecord record)
	{
		this.records.add(record);
	}

	public int getRecordsCount()
	{
		if (records == null)
			return 0;
		return records.size();
	}

	/**
	 * Returns the live list, so changes made through it change this record.
	 */
	public List getRecrodsList()
	{
		return records;
	}

	/**
	 * An index outside 0 to size minus 1, or a null list, gives null instead of an exception.
	 */
	public LogRecord getRecordAt(int i)
	{
		if (records != null && i >= 0 && i < records.size())
			return (LogRecord) records.get(i);

		return null;
	}

	public String getType()
	{
		return MULTI_LOG_RECORD_TYPE;
	}

	public LogRecord[] getRecords()
	{
		return (LogRecord[]) records.toArray(new LogRecord[records.size()]);
	}

	/**
	 * Keeps the given list as it is, which may be null.
	 */
	public void setRecords(ArrayList records)
	{
		this.records = records;
	}
}
