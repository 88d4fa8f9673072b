package zalmerio.logic.brain.algorithm;

import java.util.HashSet;
import java.util.Iterator;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

/**
 * Correlator that files each routine or transaction under the key computed from its function
 * edges, reuses the transaction already filed under that key, and then walks up the parent
 * transaction paradigms recursively.
 */
public class SingleTransactionCorrelatorAlgorithm extends
		SimpleTransactionCorrelatorAlgorithm {

	/**
	 * When true, lookups use the shared scope "0" instead of the paradigm id, so equal keys match
	 * across all transaction paradigms.
	 */
	protected boolean keyForAll = false;

	public SingleTransactionCorrelatorAlgorithm(
			BrainSessionDataRepository brainDataSesRepository,
			CleanerManager cleaner) {
		super(brainDataSesRepository, cleaner);
	}

	public SingleTransactionCorrelatorAlgorithm(
			BrainSessionDataRepository dataRepository, CleanerManager cleaner,
			KeysComputationUnit keysUnit,
			RoutineHelperComputationUnit routineUnit,
			TransactionHelperComputationUnit tranUnit) {
		super(dataRepository, cleaner, keysUnit, routineUnit, tranUnit);
	}

	// main interface
	@Override
	public Transaction updateTransaction(Routine routine) {

		// 1. get routine paradigm
		RoutineParadigm routineParadigm = routine.getRoutineParadigm();
		// A routine with no paradigm cannot be correlated, so null is returned and nothing is
		// cached.
		if (routineParadigm == null) {
			return null;
		}
		// using cached value:
		routineParadigm = getRoutineParadigmFromSessionRepository(routineParadigm);
		if (routineParadigm == null) {
			return null;
		}
		// 2. get transaction paradigm - start with a transaction and get out of
		// it all the parent transactions that than we can check for keys!
		// the keys would be in the outgoing functions of the transaction and
		// the routine paradigm!
		String transactionParadigmID = routineParadigm
				.getTransactionParadigmId();
		TransactionParadigm transactionParadigm = getTransactionParadigmFromSessionRepository(transactionParadigmID);
		// The paradigm must also be a vertex of the repository graph; otherwise null is returned
		// before any key is set on the routine.
		if (transactionParadigm == null
				|| !dataRepository.containsVertex(transactionParadigm)) {
			return null;
		}

		// 3. compute the new transaction
		Transaction transaction = null;
		// and if it has key - then remove lookup the transaction in the cache
		String routineKey = routineUnit.getRoutineApplicationName(
				transactionParadigm, routine);
		// A null key means some function edge could not be computed; the routine is left untouched
		// and no transaction is created.
		if (routineKey == null) {// we failed to create the key do nothing??
			return null;
		}
		// else - get the transaction from the cache!
		routine.setKey(routineKey);
		/**
		 * which ever we are going to get - dummy or real - this is it the
		 * transaction we are looking for!
		 */
		Routine oldRoutine = routineUnit.getDummyRoutine(routineKey,
				this.isKeyForAll() ? "0" : transactionParadigm.getId());
		// A routine already cached under the same key and scope means this routine joins that
		// routine's parent transaction instead of starting a new one.
		if (oldRoutine != null) {// there is a cached transaction - so get it!
			/**
			 * If this is a dummy routine - we will have duplicate keys in the
			 * output of the session. it seems that this is not exactly what we
			 * want - the real interest is in the duplicate of the parents.
			 * eventually need to fix this!
			 */
			transaction = addDuplicateRoutineToTransaction(oldRoutine, routine);
		} else {// create the transaction automatically from the parent
			// The routine is registered under its key only after the new transaction and its
			// dummies exist, so later routines with the same key find a complete transaction.
			transaction = tranUnit.createNewTransaction(transactionParadigm,
					routine);
			tranUnit.createDummiesAndInsertNode(transaction,
					transactionParadigm, routine, routineParadigm);

			// append the transaction to the cache
			dataRepository.getRoutineHandler().updateRoutine(routine);
			// The key is filed under the same scope that is used for the lookup above.
			dataRepository
					.getRoutineHandler()
					.addRoutineKey(
							this.isKeyForAll() ? "0" : routine.getRoutineParadigm()
									.getTransactionParadigmId(), routine);
		}

		// The last modified time is set before the upward recursion, so the routine's own
		// transaction is stamped even when no parent paradigm applies.
		if (transaction != null) {
			// this is a simple transaction
			// 0. update transaction dates
			dataRepository.getTransactionHandler().updateTarnsactionLastModified(
					transaction, System.currentTimeMillis());

			// cache is done before we recurse upward in the transaction
			// 1. update routine application name
			routineUnit.updateRoutineApplicationName(transactionParadigm,
					transaction, routine);

			// 2. set the application name was generated for this transaction
			// we need tehre to update all the parents!
			transaction = updateTransaction(transaction, routine);

			// The printed edges belong to the transaction returned by the recursion, which may be
			// a parent rather than the routine's own transaction.
			if (writeToConsole) {
				System.out.println("Outging edges of " + transaction
						+ " after routine: " + routine + ": "
						+ dataRepository.outgoingEdgesOf(transaction));
			}
		}
		return transaction;
	}

	@Override
	protected Transaction addDuplicateRoutineToTransaction(
			Routine oldRoutine, Routine routine) {
		// The reused transaction is the parent of the cached routine; the new routine is attached
		// to it and marked unused, and no upward recursion happens for it.
		Transaction transaction = oldRoutine.getParentTransaction();
		// this will cause
		// repetitive parents to be connected only to the routine
		// overide parent - to get all the transactions that contain the
		// routine you need first to get the routine's parent and that is all!
		routine.setParentTransaction(transaction); // TODO check if this is ok
		// now we are left with the keys that needs to be add to the transaction
		dataRepository.getRoutineHandler().setUnusedRoutine(routine);
		dataRepository.getRoutineHandler().updateRoutine(routine);
		// we now know that indeed we have a transaction but no super transaction
		// at all - so little to do we can also exit
		return transaction;

	}

	public boolean isKeyForAll() {
		return keyForAll;
	}

	public void setKeyForAll(boolean keyForAll) {
		this.keyForAll = keyForAll;
	}

	/**
	 * we updating a transaction after it was created.
	 * 
	 * we know the routine that was added - but we now can have a transaction
	 * that use this as source ofm functions that can be of two sources. either
	 * relasted to the routine or to the transaction itself. to see what can
	 * happen we must now lookup all the outgoing dges of this tranaction and see
	 * where this transaction is used. as there have been a change in the outs
	 * shell each function that contains the parent transaction data wil be
	 * re-calsulated and a new transaction or a a transaction that is it self a
	 * dummy / or allready exists will be added.
	 * 
	 * @param tran
	 */
	protected Transaction updateTransaction(Transaction tran, Routine routine) {
		// now we need to get the parents - for each of the parents we should
		// check to validate that they listen by input to transaction paradigm
		// represent by key of tran
		TransactionParadigm tranParadigm = tran.getTransactionParadigm();
		if (tranParadigm == null) {
			return tran;
		}
		tranParadigm = getTransactionParadigmFromSessionRepository(tranParadigm);
		if (tranParadigm == null) {
			return tran;
		}

		HashSet parentTransactions = tranParadigm.getParentTransactions();
		if (parentTransactions == null || parentTransactions.size() == 0) {
			return tran;
		}
		// while recuslivly going up it is possible that we may need to edit a
		// tran
		// that allrwady has a key for it
		// we here try to compute the current key if possible
		Iterator it = parentTransactions.iterator();
		String parentTransactionParadigmId = null;
		// now update this transaction
		tranUnit.updateTransactionModel(tran, true);
		Transaction parentTransaction = null;
		while (it.hasNext()) {
			parentTransactionParadigmId = (String) it.next();
			TransactionParadigm parentTransactionParadigm = getTransactionParadigmFromSessionRepository(parentTransactionParadigmId);
			if (parentTransactionParadigm == null
					|| !dataRepository.containsVertex(parentTransactionParadigm)) {
				continue;
			}

			// The key is recomputed on every iteration; a null key is not stored but is still
			// passed to the dummy lookup.
			String tranKey = keysUnit.getKeyForTransaction(tran, tranParadigm);
			if (tranKey != null) {
				tran.setKey(tranKey);
			}

			Transaction oldTran = tranUnit
					.getDummyTransaction(tranKey,
							this.isKeyForAll() ? "0" : parentTransactionParadigmId);
			if (oldTran != null) {
				parentTransaction = addDuplicateTransactionToParentTransaction(
						oldTran, tran, parentTransactionParadigmId);
			} else {
				parentTransaction = tranUnit.createNewTransaction(
						parentTransactionParadigm, tran);
				// The new parent is passed as the node to insert, under the parent paradigm.
				tranUnit.createDummiesAndInsertNode(parentTransaction,
						parentTransactionParadigm, tran, tranParadigm);
				// we now need to add this node to the list of keys
				dataRepository.getTransactionHandler().updateTransaction(tran);
				dataRepository.getTransactionHandler()
						.addTransactionKey(this.isKeyForAll() ? "0" : parentTransactionParadigmId, tran);
			}
			if (parentTransaction != null) {
				dataRepository.getTransactionHandler()
						.updateTarnsactionLastModified(parentTransaction,
								System.currentTimeMillis());
				// Each parent is stamped and then recursed, so one routine can update a whole
				// chain of ancestors.
				parentTransaction = updateTransaction(parentTransaction,
						routine);
			}
		}
		return parentTransaction != null ? parentTransaction : tran;

	}
}
