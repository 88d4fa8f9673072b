package zalmerio.logic.brain.algorithm;

import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * This class is the interface of the main creation process of tranasctions from
 * routines and oder transactions.
 * 
 * this can also be used to create dummy or non existint transactions.
 */
public abstract class TransactionCorrelatorAlgorithm {

	/**
	 * Returns the transaction the routine was correlated into, or null when no key or paradigm
	 * could be found.
	 */
	public abstract Transaction updateTransaction(Routine routine);

}
