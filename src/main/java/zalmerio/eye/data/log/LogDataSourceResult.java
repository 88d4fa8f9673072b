/*
 * Carries one result read from a log data source. It records line number, position and length,
 * total position and total length, a date and a read time, source name, key and times, the header,
 * and values keyed by column index. Most numeric fields start at -1 to mean not set, while the two
 * totals start at 0, which affects the percent getters.
 */
package zalmerio.eye.data.log;

import java.util.HashMap;

import zalmerio.eye.data.source.DataReference;
import zalmerio.eye.data.source.DataSourceResult;

/**
 * Log data source result
 */
public class LogDataSourceResult extends DataSourceResult {
	
	private static final long serialVersionUID = 867048961692910502L;
	
	protected int lineNumber=-1;
	
	protected long position=-1;
	
	protected long length=-1;
	
	protected long totalLength=0;
	
	protected long totalPosition=0;
	
	protected LogDataSourceHeader header;
	
	protected HashMap<Integer, Object> dataTransformerValues;
	
	protected long date=-1;
	
	protected long readTime=-1;
	
	protected boolean fullRecordResult = false;
	
	protected String sourceName = null;
	
	protected String sourceKey = null;
	
	protected long sourceLastModified=-1;
	
	protected long sourceDate=-1;

	public LogDataSourceResult() {
	}

	public LogDataSourceResult(String id, DataReference dataRef, Object value, Object externalInfo) {
		super(id, dataRef, value, externalInfo);
	}
	

	/**
	 * Writes this result's line number, position, length, totals and header into the given result,
	 * only when that result is a LogDataSourceResult. Transformer values, date, read time, the
	 * full-record flag and the source fields are not copied.
	 */
	public void copy(DataSourceResult result) {
		super.copy(result);
		if(result instanceof LogDataSourceResult) {
			LogDataSourceResult logDsResult=(LogDataSourceResult)result;
			logDsResult.setLineNumber(getLineNumber());
			logDsResult.setPosition(getPosition());
			logDsResult.setLength(getLength());
			logDsResult.setTotalLength(getTotalLength());
			logDsResult.setTotalPosition(getTotalPosition());
			logDsResult.setHeader(getHeader());			
		}
	}
	
	/**
	 * Returns a LogDataSourceResult, so instances made through this hook have the log type.
	 */
	protected DataSourceResult createInstance() {
		return new LogDataSourceResult();
	}



	/**
	 * Creates the map on first use; adding the same column again replaces the earlier value.
	 */
	public void addDataTransformerValue(int col,Object value)
	{
		if(dataTransformerValues==null)
			dataTransformerValues=new HashMap<Integer, Object>();
		dataTransformerValues.put(Integer.valueOf(col),value);
	}
	
	/**
	 * Returns null both when nothing was added for the column and when the map was never created.
	 */
	public Object getDataTransformerValue(int col)
	{
		if(dataTransformerValues!=null)
			return dataTransformerValues.get(Integer.valueOf(col));
		return null;
	}

	/**
	 * @param lineNumber The lineNumber to set.
	 */
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	/**
	 * @return Returns the lineNumber.
	 */
	public int getLineNumber() {
		return lineNumber;
	}
	
	public void setPosition(long position) {
		this.position=position;
	}
	
	public long getPosition() {
		return position;
	}
	
	public void setLength(long length) {
		this.length=length;
	}

	public long getLength() {
		return length;
	}
	
	public void setTotalLength(long _totalLength) {
		totalLength=_totalLength;
	}
	
	public void setTotalPosition(long _totalPosition) {
		totalPosition=_totalPosition;
	}

	public long getTotalLength() {
		return totalLength;
	}
	
	public long getTotalPosition() {
		return totalPosition;
	}
	
	/**
	 * Returns -1 if either total is negative, 0 if totalLength is 0, and otherwise the percentage:
	 * 250 of 1000 gives 25.0. With the default totals of 0 it returns 0. The value is not clamped
	 * to 100.
	 */
	public double getTotalPrecent() {
		return ((totalPosition>=0)&&(totalLength>=0))?((totalLength==0)?0:(totalPosition*100.0)/totalLength):-1d;
	}
	
	/**
	 * Uses the same rule on position and length, so 50 of 200 gives 25.0; with their defaults of
	 * -1 it returns -1.
	 */
	public double getPercent() {
		return ((position>=0)&&(length>=0))?((length==0)?0:(position*100.0)/length):-1d;
	}

	public LogDataSourceHeader getHeader() {
		return header;
	}

	public void setHeader(LogDataSourceHeader header) {
		this.header = header;
	}

	/**
	 * Returns the live map, which is null until a value is added or a map is set.
	 */
	public HashMap<Integer, Object> getDataTransformerValues() {
		return dataTransformerValues;
	}

	public void setDataTransformerValues(
			HashMap<Integer, Object> dataTransformerValues) {
		this.dataTransformerValues = dataTransformerValues;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public long getReadTime() {
		return readTime;
	}

	public void setReadTime(long readTime) {
		this.readTime = readTime;
	}

	public boolean isFullRecordResult() {
		return fullRecordResult;
	}

	public void setFullRecordResult(boolean fullRecordResult) {
		this.fullRecordResult = fullRecordResult;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getSourceKey() {
		return sourceKey;
	}

	public void setSourceKey(String sourceKey) {
		this.sourceKey = sourceKey;
	}

	public long getSourceLastModified() {
		return sourceLastModified;
	}

	public void setSourceLastModified(long sourceLastModified) {
		this.sourceLastModified = sourceLastModified;
	}

	public long getSourceDate() {
		return sourceDate;
	}

	public void setSourceDate(long sourceDate) {
		this.sourceDate = sourceDate;
	}
	
	
}
