/*
 * Serializable failure tracker that counts errors and records when the first and latest failures
 * happened, plus a read-type flag and a last-notification time that only callers set.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;

public class SyncLogsMetaFailureInfo implements Serializable {

	private static final long serialVersionUID = -6775762594453114641L;
	
	protected int count = 0;
	protected long firstFailureTime = -1;
	protected long lastFailureTime = -1;
	
	protected boolean readType = true;
	
	protected long lastNotificationTime = -1;
	
	/**
	 * Each call raises count and sets the last time to now; the first time is set only while it is
	 * 0 or less. Calls at 1000 and 5000 ms give count 2, first 1000 and last 5000.
	 */
	public void increaseError()
	{
		count++;
		long now = System.currentTimeMillis();
		if(firstFailureTime <= 0) 
		{
			this.setFirstFailureTime(now);			
		}
		this.setLastFailureTime(now);
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public long getFirstFailureTime() {
		return firstFailureTime;
	}
	public void setFirstFailureTime(long firstFailureTime) {
		this.firstFailureTime = firstFailureTime;
	}
	public long getLastFailureTime() {
		return lastFailureTime;
	}
	public void setLastFailureTime(long lastFailureTime) {
		this.lastFailureTime = lastFailureTime;
	}
	public boolean isReadType() {
		return readType;
	}
	public void setReadType(boolean readType) {
		this.readType = readType;
	}
	public long getLastNotificationTime() {
		return lastNotificationTime;
	}
	public void setLastNotificationTime(long lastNotificationTime) {
		this.lastNotificationTime = lastNotificationTime;
	}
	
	
}
