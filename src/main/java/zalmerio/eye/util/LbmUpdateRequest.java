/*
 * Holds the parameters of an update for one log browsing manager: a processing type, the manager's
 * id, the manager object and a last-execution time. Only the time is required at construction; the
 * other three stay null until set.
 */
package zalmerio.eye.util;

import zalmerio.eye.LogBrowsingManager;

public class LbmUpdateRequest {
    protected String procType;
    protected String lbmId;
    protected LogBrowsingManager lbm;
    protected long lastExecution;

    public LbmUpdateRequest(long lastExecution) {
        this.lastExecution = lastExecution;
    }

    public String getProcType() {
        return this.procType;
    }

    public void setProcType(String procType) {
        this.procType = procType;
    }

    public String getLbmId() {
        return this.lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }

    public LogBrowsingManager getLbm() {
        return this.lbm;
    }

    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }

    public long getLastExecution() {
        return this.lastExecution;
    }

    public void setLastExecution(long lastExecution) {
        this.lastExecution = lastExecution;
    }
}
