/*
 * Tracks repeated failures for a synced file: a count, the first and latest failure times, a
 * read-type flag and a last notification time; only increaseError changes the count and times on
 * its own, and the rest is changed only through setters.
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
	 * Each call adds one and stamps lastFailureTime with the current time, while firstFailureTime
	 * is set only while it is still 0 or negative, so the first stamp is kept; failures at 100 and
	 * 250 leave count 2, first 100 and last 250.
	 */
	public void increaseError() {
		count++;
		long now = System.currentTimeMillis();
		if(firstFailureTime <= 0) {
			setFirstFailureTime(now);
		}
		setLastFailureTime(now);
	}

	public int getCount() {
		return count;
	}
	
	public long getFirstFailureTime() {
		return firstFailureTime;
	}
	
	public long getLastFailureTime() {
		return lastFailureTime;
	}
	
	public boolean isReadType() {
		return readType;
	}
	
	public long getLastNotificationTime() {
		return lastNotificationTime;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setFirstFailureTime(long firstFailureTime) {
		this.firstFailureTime = firstFailureTime;
	}
	
	public void setLastFailureTime(long lastFailureTime) {
		this.lastFailureTime = lastFailureTime;
	}
	
	public void setReadType(boolean readType) {
		this.readType = readType;
	}
	
	public void setLastNotificationTime(long lastNotificationTime) {
		this.lastNotificationTime = lastNotificationTime;
	}
}
