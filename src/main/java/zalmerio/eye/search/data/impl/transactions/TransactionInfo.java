/*
 * Holds serializable settings for a transaction search: the node list, a unique-id flag, a time
 * limit, a per-node event cap and time-frame support. The nodes array starts empty rather than
 * null, but setNodes can store null, so readers such as SearchResultTransactionsModel still check
 * for null.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;

public class TransactionInfo implements Serializable {

    private static final long serialVersionUID = -4243523211524270028L;

    protected TransactionNodeInfo[] nodes = new TransactionNodeInfo[0];

    protected boolean isUniqueId = false;

    /**
     * limitTime and maxEventsPerNode both start at -1, and no setter here checks or clamps them.
     */
    protected long limitTime = -1;

    protected int maxEventsPerNode = -1;

    protected boolean supportTimeFrames = false;

    public TransactionNodeInfo[] getNodes() {
        return nodes;
    }

    public void setNodes(TransactionNodeInfo[] nodes) {
        this.nodes = nodes;
    }

    public boolean isUniqueId() {
        return isUniqueId;
    }

    public void setUniqueId(boolean isUniqueId) {
        this.isUniqueId = isUniqueId;
    }

    public long getLimitTime() {
        return limitTime;
    }

    public void setLimitTime(long limitTime) {
        this.limitTime = limitTime;
    }

    public int getMaxEventsPerNode() {
        return maxEventsPerNode;
    }

    public void setMaxEventsPerNode(int maxEventsPerNode) {
        this.maxEventsPerNode = maxEventsPerNode;
    }

    public boolean isSupportTimeFrames() {
        return supportTimeFrames;
    }

    public void setSupportTimeFrames(boolean supportTimeFrames) {
        this.supportTimeFrames = supportTimeFrames;
    }

}
