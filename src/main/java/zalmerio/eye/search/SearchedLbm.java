/*
 * Pairs a log id with its LogBrowsingManager and two millisecond timestamps. The disposer compares
 * lastUsageTimestamp against an inactivity interval to decide when to evict the entry.
 */
package zalmerio.eye.search;

import zalmerio.eye.LogBrowsingManager;

public class SearchedLbm{
	protected String logId;
	protected LogBrowsingManager lbm;
	protected long lastUsageTimestamp;
	protected long lastUpdateTimestamp;
	
	public SearchedLbm(String logId, LogBrowsingManager lbm){
		this.logId = logId;
		this.lbm = lbm;
		
		// Takes one clock reading so that both timestamps start out equal.
		long now = System.currentTimeMillis();
		lastUsageTimestamp = now;
		lastUpdateTimestamp = now;		
	}
	
	public String getLogId() {
		return logId;
	}
	public void setLogId(String logId) {
		this.logId = logId;
	}
	public LogBrowsingManager getLbm() {
		return lbm;
	}
	public void setLbm(LogBrowsingManager lbm) {
		this.lbm = lbm;
	}
	public long getLastUsageTimestamp() {
		return lastUsageTimestamp;
	}
	public void setLastUsageTimestamp(long lastUsageTimestamp) {
		this.lastUsageTimestamp = lastUsageTimestamp;
	}
	public long getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}
	public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}	
}
