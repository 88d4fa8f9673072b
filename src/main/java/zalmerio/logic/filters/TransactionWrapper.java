package zalmerio.logic.filters;

import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;

/**
 * Class for transport transaction and DataSessionRuntime,
 * which used for filter condition checking
 **/
public class TransactionWrapper {
	
	/**
	 * loaded transaction
	 */
	private Transaction transaction;
	
	/**
	 * referenced DataSessionRuntime object for given transaction 
	 */
	private DataSessionRuntime dsr;
	
	
	/**
	 * @param transaction
	 * @param dsr
	 */
	public TransactionWrapper(Transaction transaction,
			DataSessionRuntime dsr) {
		// Holds a transaction together with the DataSessionRuntime it was loaded in, so that
		// filters can check conditions against both.
		super();
		// The transaction may be null; StatusTransactionFilter rejects such wrappers.
		this.transaction = transaction;
		this.dsr = dsr;
	}
	/**
	 * @return Returns the transaction.
	 */
	public Transaction getTransaction ()
	{
		return transaction;
	}
	/**
	 * @param transaction The transaction to set.
	 */
	public void setTransaction (Transaction transaction)
	{
		this.transaction = transaction;
	}
	/**
	 * @return Returns the dsr.
	 */
	public DataSessionRuntime getDsr ()
	{
		return dsr;
	}
	/**
	 * @param dsr The dsr to set.
	 */
	public void setDsr (DataSessionRuntime dsr)
	{
		this.dsr = dsr;
	}

}
