/*
 * Carries the arguments for QueryOptimizer.getQueryOptimizerForLbm: a LogBrowsingManager or its
 * id, and a clone flag.
 */
package zalmerio.eye.shredder.impl.optimize;

import zalmerio.eye.LogBrowsingManager;

public class GetQueryOptimizerForLbmRequest
{
    /**
     * Defaults to false; createQueryOptimizer also sets it to false explicitly.
     */
    protected boolean shouldClone = false;
    protected LogBrowsingManager lbm = null;
    protected String lbmId = null;
    
    /**
     * Leaves both lbm and lbmId null, as createQueryOptimizer does when it has no lbm.
     */
    public GetQueryOptimizerForLbmRequest() {}
    
    /**
     * Each one-argument constructor sets one identifier and leaves the other null.
     */
    public GetQueryOptimizerForLbmRequest(String lbmId)
    {
        this.lbmId = lbmId;
    }
    
    public GetQueryOptimizerForLbmRequest(LogBrowsingManager lbm)
    {
        this.lbm = lbm;
    }

    public boolean isShouldClone() {
        return shouldClone;
    }

    public void setShouldClone(boolean shouldClone) {
        this.shouldClone = shouldClone;
    }

    public LogBrowsingManager getLbm() {
        return lbm;
    }

    public void setLbm(LogBrowsingManager lbm) {
        this.lbm = lbm;
    }

    public String getLbmId() {
        return lbmId;
    }

    public void setLbmId(String lbmId) {
        this.lbmId = lbmId;
    }
    
}
