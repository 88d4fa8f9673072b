/*
 * Serializable reference to one transaction by id and start time, which can be held in
 * SearchDataComputationTransactionSer's lastRefSer slot. The no-argument constructor leaves both
 * unset.
 */
package zalmerio.eye.search.computation.function.transactions;

import java.io.Serializable;

public class SearchDataComputationTransactionLastRef implements Serializable
{
    private static final long serialVersionUID = 2806912008226610339L;
    
    protected String transactionId = null;
    /**
     * -1 marks an unset start time, as a null transactionId marks an unset id.
     */
    protected long transactionStartTime = -1L;
    
    public SearchDataComputationTransactionLastRef(){}
    
    public SearchDataComputationTransactionLastRef(String transactionId, long transactionStartTime)
    {
        super();
        this.transactionId = transactionId;
        this.transactionStartTime = transactionStartTime;
    }
    
    public String getTransactionId()
    {
        return transactionId;
    }
    
    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }
    
    public long getTransactionStartTime()
    {
        return transactionStartTime;
    }
    
    public void setTransactionStartTime(long transactionStartTime)
    {
        this.transactionStartTime = transactionStartTime;
    }

}
