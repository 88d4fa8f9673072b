/*
 * Builds a table title from the first record's source id, adding its percent in parentheses when
 * that percent is known.
 */
package zalmerio.eye.data.log;

import zalmerio.eye.CustomizationManager;
import zalmerio.eye.data.RecordMask;
import zalmerio.eye.data.RecordsMaskTableModel;
import zalmerio.eye.data.RecordsResult;
import zalmerio.eye.data.filters.FilterManager;

/**
 * 
 * <p>Title:  LogRecordsMaskTableModel </p>
 * <p>Description: extends RecordsMaskTableModel with logging-depending functionality</p>
 * 
 *
*/
public class LogRecordsMaskTableModel extends RecordsMaskTableModel
{
	public LogRecordsMaskTableModel(RecordsResult recResult,
											RecordMask masking, 
											CustomizationManager _custom,
											FilterManager filterManager)
	{
		super( recResult, masking, _custom,filterManager);
	}
	
	/**
	 * Uses only the first record, cast to LogRecord; gives null when there are no records or that
	 * record has no source id, otherwise e.g. source id "app.log" with a known percent becomes
	 * "app.log (<formatted>%)".
	 */
	public String getTitle()
	{
		String result = null;
		if(records != null && records.size()>0)
		{
			LogRecord rec = (LogRecord) records.get(0);
			result = rec.getSourceID();
			if(result != null)
			{
				String str = getPercentStr(rec);
				// An empty string means the percent is negative, so the title is left as the bare
				// source id.
				if(str.length()>0)
					result += " (" + str + "%)";
			}
		}
		return result;
	}

	/**
	 * Returns the percent formatted by dc when it is zero or more, and an empty string for any
	 * negative value.
	 */
	public String getPercentStr(LogRecord rec)
	{
		double percent = rec.getPercent();
		if (percent >= 0)
			return dc.format(percent);
		else
			return "";
	}
	
}
