package zalmerio.eye.search.computation.function.transactions;

import java.io.Serializable;
import java.util.Date;

/**
 * Marks the last transaction reference already handled; the fill handler treats segments whose
 * last node id is below this id as deleted.
 */
public class SearchDataComputationTransactionLastRef implements Serializable {

    private static final long serialVersionUID = 2806912008226610339L;
    protected String transactionId = null;
    /**
     * -1 means no start time set; toString still renders it as a Date just before the epoch.
     */
    protected long transactionStartTime = -1;

    public SearchDataComputationTransactionLastRef() {
    }

    public SearchDataComputationTransactionLastRef(String transactionId, long transactionStartTime) {
        super();
        this.transactionId = transactionId;
        this.transactionStartTime = transactionStartTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public long getTransactionStartTime() {
        return transactionStartTime;
    }

    public void setTransactionStartTime(long transactionStartTime) {
        this.transactionStartTime = transactionStartTime;
    }

    @Override
    public String toString() {
        return "SearchDataComputationTransactionLastRef{" +
                "transactionId='" + transactionId + '\'' +
                ", transactionStartTime=" + new Date(transactionStartTime) +
                '}';
    }
}
