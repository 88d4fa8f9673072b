package zalmerio.logic.brain;

import zalmerio.logic.brain.algorithm.SimpleTransactionCorrelatorAlgorithm;
import zalmerio.logic.brain.algorithm.TransactionCorrelatorAlgorithm;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.data.Transaction;

/**
 * Responsible for deciding which routine belongs to which transaction.
 * The decision is delegated to an exchangeable algorithm.
 */
public class TransactionCorrelator extends CortexComponent {

	/**
	 * May be null when built with the algorithm constructor; updateTransaction then returns null
	 * instead of failing.
	 */
	protected TransactionCorrelatorAlgorithm algorithm;
	
	/**
	 * The constructor will use SimpleTransactionCorrelatorAlgorithm with given parameters
	 * @param brainDataSessionRepository the session data repository
	 * @param cleaner the cleaner manager
	 */
	public TransactionCorrelator(
			BrainSessionDataRepository brainDataSessionRepository,
			CleanerManager cleaner) {
		
	this.algorithm = new SimpleTransactionCorrelatorAlgorithm(brainDataSessionRepository,cleaner);
	}
	
	public TransactionCorrelator(TransactionCorrelatorAlgorithm algorithm){
		this.algorithm = algorithm;
	}

	/**
	 * Returns whatever the algorithm decides for this routine, or null if no algorithm is set.
	 */
	public Transaction updateTransaction(Routine routine) {
		Transaction tran = null; 
		if (algorithm != null){
			tran = algorithm.updateTransaction(routine);
		}
		return tran;
	}

	
	
}
