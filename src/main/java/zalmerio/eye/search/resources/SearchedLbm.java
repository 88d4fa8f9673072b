/*
 * Entry stored by SearchLogsResourcesManager for one log id, holding the LogBrowsingManager, an
 * in-use flag used as a checkout marker, and timestamps in epoch milliseconds. The constructor
 * sets last usage and last update to the same current time, so a fresh entry is not yet idle for
 * the disposer. The fields carry no locking of their own; the manager changes them inside blocks
 * synchronized on its map.
 */
package zalmerio.eye.search.resources;

import zalmerio.eye.LogBrowsingManager;

public class SearchedLbm {
    protected String logId;
    protected LogBrowsingManager lbm; //LogBrowsingManager object
    protected long lastUsageTimestamp;
    /**
     * Set together with lastUsageTimestamp by the manager's update taking a manager, but left
     * alone by the overload taking a log id and timestamp.
     */
    protected long lastUpdateTimestamp;
    /**
     * Not set by the constructor, so it starts at 0.
     */
    protected long lastUpdateLogInfo;
    protected boolean isInUse = false;
    /**
     * Defaults to true; only the setter here changes it.
     */
    protected boolean fastMode = true;

    public boolean isFastMode() {
        return fastMode;
    }

    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    public SearchedLbm(String logId,LogBrowsingManager lbm){
        this.logId = logId;
        this.lbm = lbm;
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

    public boolean isInUse() {
        return isInUse;
    }

    public void setInUse(boolean isInUse) {
        this.isInUse = isInUse;
    }

    public long getLastUpdateLogInfo() {
        return lastUpdateLogInfo;
    }

    public void setLastUpdateLogInfo(long lastUpdateLogInfo) {
        this.lastUpdateLogInfo = lastUpdateLogInfo;
    }
}
