package zalmerio.eye.shredder.impl.handler.models;

import java.util.List;

import zalmerio.eye.data.log.LogRecord;

/**
 * Input model of a shredder flow: the log records of one consumer run. The records are not
 * serialized and are dropped by clean.
 */
public class ShredderDataLogRecordsModel extends ShredderDataModel
{
	private static final long serialVersionUID = 6048217345933208614L;

	protected transient List<LogRecord> records = null;

	public ShredderDataLogRecordsModel()
	{
	}

	public List<LogRecord> getRecords()
	{
		return records;
	}

	public void setRecords(List<LogRecord> records)
	{
		this.records = records;
	}

	@Override
	public void clean()
	{
		super.clean();
		records = null;
	}
}
