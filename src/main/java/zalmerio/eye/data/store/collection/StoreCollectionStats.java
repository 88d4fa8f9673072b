/*
 * Holds per-log collection statistics for JSON output, with null String fields omitted by the
 * Jackson NON_NULL rule. Primitive longs are never null, so they are always written. The time
 * fields hold milliseconds (they are passed to Date), and -1 marks unset. The derived getters
 * treat any non-positive value as unset. updateFromWriterStats refreshes the event figures from
 * writer statistics.
 */
package zalmerio.eye.data.store.collection;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import zalmerio.eye.util.DateUtil;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StoreCollectionStats {
	protected String logId=null;
	protected String logName=null;
	protected String logPath=null;
	protected String host=null;
	/**
	 * A value of -1 means no event has been seen, and getMinEventDate and getDiffFromMinEvent then
	 * report empty or -1.
	 */
	protected long minEventTime=-1;
	protected long maxEventTime=-1;
	protected long createdTime=-1;
	protected long eventsCount=0;
	protected long eventsDataSize=0;
	protected String lastRef=null;
	protected long readingTime=0;
	protected long parsingTime=0;
	protected long writingTime=0;
	/**
	 * A value of -1 means nothing has been committed yet, so the diff getters measure against the
	 * current clock instead.
	 */
	protected long lastCommitTime=-1;
	public long getMinEventTime() {
		return minEventTime;
	}
	public void setMinEventTime(long minEventTime) {
		this.minEventTime = minEventTime;
	}
	public long getMaxEventTime() {
		return maxEventTime;
	}
	public void setMaxEventTime(long maxEventTime) {
		this.maxEventTime = maxEventTime;
	}
	public long getEventsCount() {
		return eventsCount;
	}
	public void setEventsCount(long eventsCount) {
		this.eventsCount = eventsCount;
	}
	public long getEventsDataSize() {
		return eventsDataSize;
	}
	public void setEventsDataSize(long eventsDataSize) {
		this.eventsDataSize = eventsDataSize;
	}
	public String getLastRef() {
		return lastRef;
	}
	public void setLastRef(String lastRef) {
		this.lastRef = lastRef;
	}
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public String getLogName() {
		return logName;
	}
	public void setLogName(String logName) {
		this.logName = logName;
	}
	public String getLogPath() {
		return logPath;
	}
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	/**
	 * Jackson also serializes this getter. An empty string, not null, is returned when unset, so
	 * the property is still written.
	 */
	public String getMinEventDate()
	{
		if(minEventTime>0)
		{
			return DateUtil.transformDateToString(new Date(minEventTime));
		}
		return "";
	}
	public String getMaxEventDate()
	{
		if(maxEventTime>0)
		{
			return DateUtil.transformDateToString(new Date(maxEventTime));
		}
		return "";
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	/**
	 * The age of the oldest event is measured at the last commit, or at the current time if none.
	 * For example, min=1000 and commit=5000 give 4000. Min=1000 and commit=-1 give now minus 1000.
	 * Min=0 gives -1.
	 */
	public long getDiffFromMinEvent()
	{
		if(minEventTime>0)
		{
			return lastCommitTime>0 ? (lastCommitTime-minEventTime) :(System.currentTimeMillis()-minEventTime);
		}
		return -1;
	}
	public long getDiffFromMaxEvent()
	{
		if(maxEventTime>0)
		{
			// Before a commit, this value keeps growing on every call because it uses
			// System.currentTimeMillis.
			return lastCommitTime>0 ? (lastCommitTime-maxEventTime) :(System.currentTimeMillis()-maxEventTime);
		}
		return -1;
	}
	public long getLastCommitTime() {
		return lastCommitTime;
	}
	public void setLastCommitTime(long lastCommitTime) {
		this.lastCommitTime = lastCommitTime;
	}
	public long getReadingTime() {
		return readingTime;
	}
	public void setReadingTime(long readingTime) {
		this.readingTime = readingTime;
	}
	public long getParsingTime() {
		return parsingTime;
	}
	public void setParsingTime(long parsingTime) {
		this.parsingTime = parsingTime;
	}
	public long getWritingTime() {
		return writingTime;
	}
	public void setWritingTime(long writingTime) {
		this.writingTime = writingTime;
	}
	/**
	 * Event times, count, size and commit time are overwritten each call. lastRef changes only
	 * when the writer has a ref, so the previous ref survives a null one. Created, reading,
	 * parsing and writing times are left untouched.
	 */
	public void updateFromWriterStats(StroeCollectionWriterStats stats)
	{
		setMinEventTime(stats.getMinEventTime());
		setMaxEventTime(stats.getMaxEventTime());
		setEventsCount(stats.getCount());
		setEventsDataSize(stats.getDataSize());
		if(stats.getRef()!=null)
		{
			setLastRef(stats.getRef().getKey());
		}
		setLastCommitTime(stats.getLastCommitTime());
	}
}
