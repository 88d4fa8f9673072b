/*
 * Holds four serializable settings with these defaults: no per-node event cap (-1), adding nodes
 * to the transaction turned on, and time ordering and basic conversion turned off. Each is read
 * and written only through a plain getter and setter.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;

public class TransactionAddNodePolicy implements Serializable {

    private static final long serialVersionUID = -3956254996940420235L;


    /**
     * -1 is the initial value, and the setter accepts any int without a range check.
     */
    protected int maxEventsPerNode = -1;

    protected boolean addNodeToTransaction = true;

    protected boolean orderByTime = false;

    protected boolean convertToBasic = false;

    public int getMaxEventsPerNode() {
        return maxEventsPerNode;
    }

    public void setMaxEventsPerNode(int maxEventsPerNode) {
        this.maxEventsPerNode = maxEventsPerNode;
    }

    public boolean isAddNodeToTransaction() {
        return addNodeToTransaction;
    }

    public void setAddNodeToTransaction(boolean addNodeToTransaction) {
        this.addNodeToTransaction = addNodeToTransaction;
    }

    public boolean isOrderByTime() {
        return orderByTime;
    }

    public void setOrderByTime(boolean orderByTime) {
        this.orderByTime = orderByTime;
    }

    public boolean isConvertToBasic() {
        return convertToBasic;
    }

    public void setConvertToBasic(boolean convertToBasic) {
        this.convertToBasic = convertToBasic;
    }
}
