/*
 * Correlates an incoming routine with a transaction in the session data graph, then repeats the
 * correlation for each level of parent transaction paradigms. updateTransaction(Routine) resolves
 * the routine's paradigm and transaction paradigm from the session configuration, computes the
 * routine key and looks up a routine already stored under it. It then swaps out a placeholder,
 * handles a duplicate according to duplicateLogic, or correlates the routine as new. The resulting
 * transaction goes to the recursive updateTransaction(Transaction, ...), which applies the same
 * lookup, switch, merge or create pattern against every parent paradigm. The currRoutine field is
 * set at the start of each routine call and is read by mergeTransactions, so merges rely on that
 * call having run first.
 */
package zalmerio.logic.brain.algorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import zalmerio.logic.atomic.data.ZalmeRioAtomicTableData;
import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.CleanerManager;
import zalmerio.logic.brain.computation.KeysComputationUnit;
import zalmerio.logic.brain.computation.RoutineHelperComputationUnit;
import zalmerio.logic.brain.computation.TransactionHelperComputationUnit;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.NodesEdgeParadigm;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.routine.data.RoutineParadigm;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;

public class SimpleTransactionCorrelatorAlgorithm extends TransactionCorrelatorAlgorithm {
	/**
	 * Values for duplicateLogic, compared in the switch statements of both updateTransaction
	 * methods and of addTransaction.
	 */
	public static final int ADD_DUPLICATE_TO_EXISTS = 1;
	public static final int USE_DUPLICATE_AS_NEW = 2;
	public static final int IGNORE_DUPLICATE = 3;
	
	protected BrainSessionDataRepository dataRepository = null;
	protected BrainConfigurationRepository confRepository = BrainConfigurationRepository.getRepository();
	protected CleanerManager cleaner;
	
	protected KeysComputationUnit keysUnit;
	protected RoutineHelperComputationUnit routineUnit;
	protected TransactionHelperComputationUnit tranUnit;
	
	protected BrainSessionConfigurationRepository sessionConfigRep = null;
	
	/**
	 * Chooses how an already stored routine or transaction with the same key is treated; with
	 * ADD_DUPLICATE_TO_EXISTS it also enables the history lookup in updateNewRoutine and
	 * updateNewTransaction.
	 */
	protected int duplicateLogic = ADD_DUPLICATE_TO_EXISTS;
	
	/**
	 * Passed as the default to the paradigm's "checkInHistory" property lookup when deciding
	 * whether to search stored keys for an earlier transaction id.
	 */
	protected boolean checkInHistory = true; 
	/**
	 * When true, the correlation steps print trace messages to standard output.
	 */
	protected boolean writeToConsole = false;
	
	/**
	 * Routine handled by the latest updateTransaction(Routine) call; mergeTransactions reads it,
	 * so it holds state across calls.
	 */
	protected Routine currRoutine = null;
	
	/**
	 * Builds its own computation units; the transaction unit receives the same routine and keys
	 * units, so all three share one set of helpers and the repository.
	 */
	public SimpleTransactionCorrelatorAlgorithm(BrainSessionDataRepository brainDataSesRepository, CleanerManager cleaner) {
		this.dataRepository = brainDataSesRepository;
		this.sessionConfigRep = brainDataSesRepository.getSessionConfigRep();
		this.cleaner = cleaner;
		
		this.keysUnit = new KeysComputationUnit();
		this.routineUnit = new RoutineHelperComputationUnit(dataRepository);
		this.tranUnit = new TransactionHelperComputationUnit(brainDataSesRepository, routineUnit, keysUnit, cleaner);
	}
	
	/**
	 * Takes ready-made computation units, for callers that want the units shared with other code.
	 */
	public SimpleTransactionCorrelatorAlgorithm(BrainSessionDataRepository dataRepository, CleanerManager cleaner, 
			KeysComputationUnit keysUnit, RoutineHelperComputationUnit routineUnit, TransactionHelperComputationUnit tranUnit) {
		this.dataRepository = dataRepository;
		this.sessionConfigRep = dataRepository.getSessionConfigRep();
		this.cleaner = cleaner;
		
		this.keysUnit = keysUnit;
		this.routineUnit = routineUnit;
		this.tranUnit = tranUnit;
	}
	
	@Override
	public Transaction updateTransaction(Routine routine) {
		// Stored before any branch below can call mergeTransactions, which needs the routine
		// currently being correlated.
		currRoutine = routine;

		RoutineParadigm routineParadigm = routine.getRoutineParadigm();
		if(routineParadigm == null)
			return null;
		
		// Replaces the routine's paradigm with the instance held by the session configuration,
		// looked up by id; null when there is no session configuration or the id is unknown.
		routineParadigm = getRoutineParadigmFromSessionRepository(routineParadigm);
		if(routineParadigm == null)
			return null;
		
		ZalmeRioAtomicTableData model = (ZalmeRioAtomicTableData) routine.getDataModel();
		String transactionParadigmID = routineParadigm.getTransactionParadigmId();
		TransactionParadigm transactionParadigm = getTransactionParadigmFromSessionRepository(transactionParadigmID);
		// Besides resolving, the transaction paradigm must be a vertex of the session data graph,
		// otherwise the routine is not correlated.
		if(transactionParadigm == null || !dataRepository.containsVertex(transactionParadigm))
			return null;

		if(routineParadigm.getName().equalsIgnoreCase("User Login")) {
			int i = 1;
		}
		
		// Only the first line of the model data is kept, and only for the trace message; for
		// example "a\nb" becomes "a".
		String dataStr = model.getData();
		int index = -1;
		if((index = dataStr.indexOf("\n")) != -1) {
			dataStr = dataStr.substring(0, index);
		}
		
		if(this.writeToConsole)
			System.out.println("\nupdateTransaction with routine " + routineParadigm.getName() + ". data = " + dataStr);

		Transaction transaction = null;
		
		// A null key is not stored on the routine, but it is still passed to the lookup below.
		String routineKey = keysUnit.getKeyForRoutine(routine, routineParadigm, sessionConfigRep);
		if(routineKey != null)
			routine.setKey(routineKey);
		
		// Routine already registered under this key for the transaction paradigm; null when the
		// key is new.
		Routine oldRoutine = routineUnit.getDummyRoutine(routineKey, transactionParadigm);
		
		boolean ignoreRoutine = false;
		
		// A stored routine without an id is a placeholder: the new routine takes its place and
		// inherits its parent transaction.
		if(oldRoutine != null && oldRoutine.getId() == null) {
			transaction = this.switchRoutineWithDummy(oldRoutine, routine);
		}
		else if(oldRoutine != null){
			switch (this.duplicateLogic) {
				case ADD_DUPLICATE_TO_EXISTS:
					// For non-single logic, any outgoing edge of logic type 1L whose target
					// already has a real node in the old routine's transaction marks the new
					// routine as ignored.
					if(!routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)) {
						
						List outgoingEdges = sessionConfigRep.outgoingEdgesOf(routineParadigm);
						for (int j = 0; j < outgoingEdges.size(); j++) {
							NodesEdgeParadigm edge = (NodesEdgeParadigm) outgoingEdges.get(j);
							if(!edge.isLogicFromType(1L))
								continue;
							
							NodeModelParadigm target = edge.getTargetParadigm();
							NodeRuntimeInstance r = dataRepository.getNodeForTransaction(oldRoutine.getParentTransaction(), 
									target.getNodeType(), target.getId());
							if(r != null && r.getId() != null) {
								ignoreRoutine = true;
								break;
							}
						}
						
						// An ignored routine that opens transactions discards the old transaction
						// and starts afresh; otherwise transaction stays null and the method
						// returns null.
						if(ignoreRoutine) {
							if(routineParadigm.isTransactionOpener()) {
								tranUnit.removeOldTransaction(oldRoutine);
								transaction = this.updateNewRoutine(routine, transactionParadigm, routineParadigm);
							}
							break;
						}
						// No blocking successor was found, so the routine joins the old routine's
						// transaction as a repeat.
						transaction = this.addDuplicateRoutineToTransaction(oldRoutine, routine);
					}
					else {
						// For single logic, an opener removes the old transaction (with the extra
						// true flag) and correlates anew; a routine of a sub-transaction paradigm
						// correlates anew without removal; otherwise nothing is linked and null is
						// returned.
						if(routineParadigm.isTransactionOpener()) {
							tranUnit.removeOldTransaction(oldRoutine, true);
							transaction = this.updateNewRoutine(routine, transactionParadigm, routineParadigm);
						}
						else if(transactionParadigm.isSubTransaction()) {
							transaction = this.updateNewRoutine(routine, transactionParadigm, routineParadigm);
						}
					}
				break;
				
				case USE_DUPLICATE_AS_NEW:
					// The old transaction is discarded and the routine is handled as if no
					// duplicate existed.
					tranUnit.removeOldTransaction(oldRoutine);
					transaction = this.updateNewRoutine(routine, transactionParadigm, routineParadigm);
					
				break;
			}
		}
		else {
			// No routine holds the key, so a transaction is found or created for it.
			transaction = this.updateNewRoutine(routine, transactionParadigm, routineParadigm);
		} 
		
		if(transaction != null) {
			// A placeholder transaction becomes real once a routine lands in it, and takes that
			// routine's creation time.
			if(transaction.isDummy()) {
				transaction.setCreatedTimeStamp(routine.getCreatedTimeStamp());
				transaction.setDummy(false);
			}
			
			dataRepository.getTransactionHandler().updateTarnsactionLastModified(transaction, System.currentTimeMillis());
			
			routineUnit.updateRoutineApplicationName(transactionParadigm, transaction, routine);
			
			// Climbs the parent paradigms; the result is the transaction itself when its paradigm
			// has no parents, otherwise whatever the walk up yields, which can be null.
			transaction = this.updateTransaction(transaction, routineParadigm, ignoreRoutine, routine);
			
			return transaction;
		}
		else
			return null;
	}
	
	/**
	 * Recursive step: for each parent paradigm id of tran's paradigm, finds or creates the parent
	 * transaction that tran belongs to, then recurses on that parent. Returns tran unchanged when
	 * no parents are configured; otherwise the last value assigned to parentTransaction, possibly
	 * null.
	 */
	protected Transaction updateTransaction(Transaction tran, RoutineParadigm routineParadigm, boolean ignoreRoutine, Routine routine) {
		TransactionParadigm tranParadigm = tran.getTransactionParadigm();
		if(tranParadigm == null)
			return tran;
		
		tranParadigm = getTransactionParadigmFromSessionRepository(tranParadigm);
		if(tranParadigm == null)
			return tran;
		
		HashSet parentTransactions = tranParadigm.getParentTransactions();
		if(parentTransactions == null || parentTransactions.size() == 0)
			return tran;
		
		Iterator it = parentTransactions.iterator();
		String parentTransactionParadigmId = null;
		
		// The transaction model is updated once, before any parent paradigm is examined.
		tranUnit.updateTransactionModel(tran, true);
		
		Transaction parentTransaction = null; // parent transaction
		
		while(it.hasNext()) {
			if(this.writeToConsole){
				System.out.println("\nupdateTransaction with transaction " + tran);
			}
			
			// Parent paradigm ids are kept as strings and resolved one by one against the session
			// configuration.
			parentTransactionParadigmId = (String) it.next();

			TransactionParadigm parentTransactionParadigm = getTransactionParadigmFromSessionRepository(parentTransactionParadigmId);
			// A parent paradigm that is unknown or absent from the data graph is skipped, leaving
			// parentTransaction as it was.
			if(parentTransactionParadigm == null || !dataRepository.containsVertex(parentTransactionParadigm))
				continue;
			
			String tranKey = keysUnit.getKeyForTransaction(tran, tranParadigm);
			if(tranKey != null)
				tran.setKey(tranKey);
			
			// Transaction already registered under tran's key for this parent paradigm; may be a
			// placeholder, a real duplicate or tran itself.
			Transaction oldTran = tranUnit.getDummyTransaction(tranKey, parentTransactionParadigm);
			
			if(oldTran != null) {
				if(oldTran.isDummy()) {
					// A placeholder is replaced by tran unless the lookup returned tran itself.
					if(!oldTran.equals(tran))
						parentTransaction = this.switchTransactionWithDummy(parentTransactionParadigm.getId(), oldTran, tran);
				}
				else {
					if(!oldTran.equals(tran)) {
						switch (this.duplicateLogic) {
							case ADD_DUPLICATE_TO_EXISTS:
								if(!routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)) {
									// Same ignore rule as at routine level: an opener replaces the
									// old transaction, any other routine leaves the parent
									// unchanged.
									if(ignoreRoutine) {
										if(routineParadigm.isTransactionOpener()) {
											tranUnit.removeOldTransaction(oldTran);
											parentTransaction = this.updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
										}
										break;
									}
									
									// Merging needs two distinct stored transactions; tran's
									// contents move into oldTran and oldTran's parent becomes the
									// one to walk up from.
									if(oldTran.getId() != null && tran.getId() != null && !oldTran.getId().equals(tran.getId())) {
										parentTransaction = oldTran.getParentTransaction();
										mergeTransactions(tranParadigm, oldTran, tran);
									}
								}
								else {
									if(routineParadigm.isTransactionOpener()) {
										tranUnit.removeOldTransaction(oldTran);
										parentTransaction = this.updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
									}
									else if(routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)) {
										cleaner.cleanTransaction(tran, false);
										cleaner.deleteTransactionOnly(tran);
										cleaner.cleanTransactionLifeCycle(tran);
									}
								}
							break;
							
							case USE_DUPLICATE_AS_NEW:
								tranUnit.removeOldTransaction(oldTran);
								parentTransaction = this.updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
							break;
						}
					}
				}
			}
			else {
				// No transaction holds the key under this parent paradigm, so a parent is searched
				// for or created.
				parentTransaction = this.updateNewTransaction(tran, parentTransactionParadigm, tranParadigm, routineParadigm, ignoreRoutine);
			} 
			
			// A found parent gets its modified time and application name refreshed before the
			// recursion reaches its own parents.
			if(parentTransaction != null) {
				dataRepository.getTransactionHandler().updateTarnsactionLastModified(parentTransaction, System.currentTimeMillis());
				
				routineUnit.updateRoutineApplicationName(parentTransactionParadigm, parentTransaction, routine);
				
				parentTransaction = this.updateTransaction(parentTransaction, routineParadigm, ignoreRoutine, routine);
			}
		}
		
		return parentTransaction;
	}
	
	/**
	 * Puts routine in the place of a placeholder: the parent transaction is taken from the
	 * placeholder, links are transferred, then the placeholder is deleted from the repository, the
	 * new routine's key is registered and the placeholder is disposed last, after every call that
	 * uses it. Returns the placeholder's transaction.
	 */
	protected Transaction switchRoutineWithDummy(Routine oldRoutine, Routine routine) {
		if(this.writeToConsole){
			System.out.println("start switching routine " + routine + " with dummy " + oldRoutine);
		}
		
		Transaction transaction = oldRoutine.getParentTransaction();
		
		routineUnit.switchRoutineWithDummy(routine, oldRoutine, transaction, dataRepository);
		
		dataRepository.getRoutineHandler().updateRoutine(routine);
		dataRepository.getRoutineHandler().deleteDummyRoutine(oldRoutine);
		dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
		
		oldRoutine.dispose();
		
		if(this.writeToConsole){
			System.out.println("finished switching routine " + routine + " with dummy " + oldRoutine);
		}
		
		return transaction;
	}
	
	/**
	 * Like switchRoutineWithDummy but passes false to the routine unit, takes the transaction from
	 * the new routine and neither deletes nor disposes the old one; mergeTransactions uses it to
	 * relink a clone of currRoutine.
	 */
	protected Transaction switchRoutineWithOldRoutine(Routine oldRoutine, Routine routine) {
		if(this.writeToConsole){
			System.out.println("start switching routine " + routine + " with dummy " + oldRoutine);
		}
		
		Transaction transaction = routine.getParentTransaction();
		
		routineUnit.switchRoutineWithDummy(routine, oldRoutine, transaction, dataRepository, false);
		
		dataRepository.getRoutineHandler().updateRoutine(routine);
		dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
		
		if(this.writeToConsole){
			System.out.println("finished switching routine " + routine + " with dummy " + oldRoutine);
		}
		
		return transaction;
	}
	
	/**
	 * Replaces the placeholder oldTran with tran: oldTran's contents are merged into tran, tran is
	 * attached to oldTran's parent, stored and keyed under the parent paradigm, and oldTran is
	 * disposed. oldTran must have a parent transaction, which is read again after the merge.
	 * Returns that parent.
	 */
	protected Transaction switchTransactionWithDummy(String parentTransactionParadigmId, Transaction oldTran, Transaction tran) {
		if(this.writeToConsole){
			System.out.println("start switching transaction " + tran + " with dummy " + oldTran);
		}
		
		Transaction transaction = oldTran.getParentTransaction();
		
		this.mergeTransactions(tran.getTransactionParadigm(), tran, oldTran);
		this.addTransactionToParentTransaction(oldTran.getParentTransaction(), tran, tran.getTransactionParadigm(), oldTran.getParentTransaction().getTransactionParadigm());
		
		dataRepository.getTransactionHandler().updateTransaction(tran);

		dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigmId, tran);
		
		oldTran.dispose();
		
		if(this.writeToConsole){
			System.out.println("finished switching transaction " + tran + " with dummy " + oldTran);
		}
		
		return transaction;
	}
	
	/**
	 * Attaches routine as a repeat of oldRoutine: it takes oldRoutine's parent transaction (its
	 * own when oldRoutine is null), is marked unused and stored. When the key splits into several
	 * keys, each part not yet registered is mapped to oldRoutine; for example parts "a" and "b"
	 * with only "a" found map "b" to oldRoutine as an extra key.
	 */
	protected Transaction addDuplicateRoutineToTransaction(Routine oldRoutine, Routine routine) {
		Transaction transaction = (oldRoutine == null ? routine.getParentTransaction() : oldRoutine.getParentTransaction());
		routine.setParentTransaction(transaction);
		
		dataRepository.getRoutineHandler().setUnusedRoutine(routine);
		dataRepository.getRoutineHandler().updateRoutine(routine);
		
		if(routine.getKeyHandler() != null && oldRoutine != null) {
			String[] keys = routine.getKeyHandler().createKeysFromKey(routine.getKey());
			if(keys != null) {
				Routine r = null;
				if(keys.length > 1) {
					for(int i = 0; i < keys.length; i++) {
						r = routineUnit.getDummyRoutine(keys[i], routine.getRoutineParadigm().getTransactionParadigmId());
						if(r == null) {
							dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), keys[i], oldRoutine);
							oldRoutine.addExtraKey(keys[i]);
						}
					}
				}
			}
		}
		
		// The repeat count on oldRoutine's edges is updated only while oldRoutine is still a
		// vertex of the graph.
		if(oldRoutine != null && dataRepository.containsVertex(oldRoutine))
			routineUnit.updateEdgeRepeatCount(dataRepository, oldRoutine);
		
		return transaction;
	}
	
	/**
	 * Finds the transaction for a routine with no stored duplicate. Returns null when an earlier
	 * transaction id is found through the key history, or when no transaction is found and the
	 * routine may not open one.
	 */
	protected Transaction updateNewRoutine(Routine routine, TransactionParadigm transactionParadigm, RoutineParadigm routineParadigm) {
		Transaction transaction = null;
		
		String tranId = null;
		
		// History lookup runs only under ADD_DUPLICATE_TO_EXISTS, with a key, and when the
		// paradigm's checkInHistory property allows it.
		if(this.duplicateLogic == SimpleTransactionCorrelatorAlgorithm.ADD_DUPLICATE_TO_EXISTS && routine.getKey() != null) {
			boolean history = transactionParadigm.getTransactionInfo().getProperty("checkInHistory", this.checkInHistory);
			if(history)
				tranId = dataRepository.getRoutineHandler().getTransactionIdByRoutineKey(routine.getKey());
		}
		
		if(tranId == null) {
			if(this.isReversablePath()){
				// Searches the graph for transactions matching the atomic data model, starting
				// with an empty visited set.
				Transaction[] transactions = tranUnit.scanForTransaction(routineParadigm, transactionParadigm, 
						routine.getAtomic().getDataModel(), new HashSet<String>(), true);
				if(transactions == null || transactions.length == 0) {
					// With no match, a routine allowed to open a transaction creates one, with
					// placeholders for its other nodes, and is keyed into it.
					if(routineUnit.isRoutineShouldOpenTransaction(routineParadigm, transactionParadigm)) {
						transaction = tranUnit.createNewTransaction(transactionParadigm, routine);
						tranUnit.createDummiesAndInsertNode(transaction, transactionParadigm, routine, routineParadigm);
						
						if(transaction.isSubTransaction()) {
							tranUnit.updateTransactionModel(transaction, true);
						}
						
						tranUnit.computeKeysForNodeRuntimeInstance(routine, transaction);
						dataRepository.getRoutineHandler().updateRoutine(routine);
						dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
					}
					else {
						// Neither found nor allowed to open: the routine is stored as unused
						// without a transaction id.
						dataRepository.getRoutineHandler().setUnusedRoutine(routine);
						dataRepository.getRoutineHandler().updateRoutine(routine, tranId);
					}
				}
				else {
					// Every other match is merged into the first; mergeTransactions returns its
					// first argument, so for matches t0, t1, t2 the result is t0 holding all
					// three.
					if(transactions.length > 1) {
						for(int i = 1; i < transactions.length; i++) {
							transaction = this.mergeTransactions(transactionParadigm, transactions[0], transactions[i]);
						}
					}
					else
						transaction = transactions[0];
					
					this.addRoutineToTransaction(transaction, routine, routineParadigm, transactionParadigm);
				}
				
				// A transaction without a key handler inherits the routine's.
				if(transaction != null && transaction.getKeyHandler() == null && routine.getKeyHandler() != null)
					transaction.setKeyHandler(routine.getKeyHandler());
			}
		}
		else {
			dataRepository.getRoutineHandler().setUnusedRoutine(routine);
			dataRepository.getRoutineHandler().updateRoutine(routine, tranId);
		}
		
		return transaction;
	}
	
	/**
	 * Transaction-level counterpart of updateNewRoutine: finds or creates the parent of tran under
	 * parentTransactionParadigm. When nothing matches and no parent may be opened, tran itself is
	 * deleted through the cleaner; null is returned in that case and when a history id is found.
	 */
	protected Transaction updateNewTransaction(Transaction tran, TransactionParadigm parentTransactionParadigm, 
			TransactionParadigm tranParadigm, RoutineParadigm routineParadigm, boolean ignoreRoutine) {
		Transaction parentTransaction = null;
		
		String parentTransactionId = null;
		
		if(this.duplicateLogic == SimpleTransactionCorrelatorAlgorithm.ADD_DUPLICATE_TO_EXISTS && tran.getKey() != null) {
			boolean history = parentTransactionParadigm.getTransactionInfo().getProperty("checkInHistory", this.checkInHistory);
			if(history)
				parentTransactionId = dataRepository.getTransactionHandler().getParentTransactionIdByTransactionKey(tran.getKey());
		}
		
		if(parentTransactionId == null) {
			if(this.isReversablePath()){
				Transaction[] transactions = tranUnit.scanForTransaction(tranParadigm, parentTransactionParadigm, 
						tran.getTransactionModel().getDataModel(), new HashSet<String>(), true);
				if(transactions == null || transactions.length == 0) {
					if(tranUnit.isTransactionShouldOpenTransaction(tranParadigm, parentTransactionParadigm, routineParadigm)) {
						parentTransaction = tranUnit.createNewTransaction(parentTransactionParadigm, tran);
						tranUnit.createDummiesAndInsertNode(parentTransaction, parentTransactionParadigm, tran, tranParadigm);
						tranUnit.computeKeysForNodeRuntimeInstance(tran, parentTransaction);
						
						dataRepository.getTransactionHandler().updateTransaction(tran);
						dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);
					}
					else {
						cleaner.cleanTransaction(tran, false);
						cleaner.deleteTransactionOnly(tran);
						cleaner.cleanTransactionLifeCycle(tran);
					}
				}
				else {
					if(transactions.length > 1) {
						for(int i = 1; i < transactions.length; i++) {
							parentTransaction = this.mergeTransactions(parentTransactionParadigm, transactions[0], transactions[i]);
						}
					}
					else
						parentTransaction = transactions[0];
					
					this.addTransaction(parentTransaction, parentTransactionParadigm, tranParadigm, tran, routineParadigm, ignoreRoutine);
				}
			}
		}
		else {
			// A parent id from history only records the link; the caller receives null and stops
			// climbing.
			dataRepository.getTransactionHandler().updateTransaction(tran, parentTransactionId);
		}
		
		return parentTransaction;
	}
	
	/**
	 * Places tran in an existing parent transaction. If the parent already holds a child of tran's
	 * paradigm that contains a routine of the current routine paradigm, tran is a duplicate and
	 * duplicateLogic decides; otherwise tran is attached.
	 */
	protected void addTransaction(Transaction parentTransaction, TransactionParadigm parentTransactionParadigm,
			TransactionParadigm tranParadigm, Transaction tran, RoutineParadigm routineParadigm, boolean ignoreRoutine) {
		
		NodeRuntimeInstance runtimeInstance = dataRepository.getNodeRuntimeInstanceByTranAndParadigmId(parentTransaction, tran.getTransactionParadigmID());
		if(runtimeInstance != null) {
			Transaction t = (Transaction) runtimeInstance;
			Routine routine = (Routine)dataRepository.getNodeRuntimeInstanceByTranAndParadigmId(t, routineParadigm.getId());
			if(routine == null) {
				this.addTransactionToParentTransaction(parentTransaction, tran, tranParadigm, parentTransactionParadigm);
			}
			else {
				switch (this.duplicateLogic) {
					case ADD_DUPLICATE_TO_EXISTS:
						if(!routineParadigm.isLogicFromType(NodeModelParadigm.SINGLE_LOGIC_TYPE)) {
							if(ignoreRoutine) 
								break;
							// Merging keeps the existing child t and moves tran's contents into
							// it, unless the routine is ignored.
							mergeTransactions(tranParadigm, t, tran);
						}
					break;
					
					case USE_DUPLICATE_AS_NEW:
						this.addTransactionToParentTransaction(parentTransaction, tran, tranParadigm, parentTransactionParadigm);
					break;
				}
			}
		}
		else {
			this.addTransactionToParentTransaction(parentTransaction, tran, tranParadigm, parentTransactionParadigm);
		}
		
	}
	
	/**
	 * Attaches tran to parentTransaction. When keys are not computed and no placeholder exists
	 * under tran's default key, tran merges into the first child of its paradigm or is stored as a
	 * new child. Otherwise tran merges into an existing real child, or is stored and its
	 * sub-transaction built.
	 */
	protected void addTransactionToParentTransaction(Transaction parentTransaction, Transaction tran, 
			TransactionParadigm tranParadigm, TransactionParadigm parentTransactionParadigm) {
		if(this.writeToConsole)
			System.out.println("start adding tran " + tran + " to parent transaction " + parentTransaction);
		
		tran.setParentTransaction(parentTransaction);
		
		boolean doDuplicate = false;
		if(!tranUnit.isComputeKeys()) {
			Transaction dummy = tranUnit.getDummyTransaction(keysUnit.createKeyDefaultDummyKey(tran), parentTransactionParadigm);
			if(dummy == null)
				doDuplicate = true;
		}
		
		if(doDuplicate) {
			Transaction t = tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			if(t != null) {
				t = this.mergeTransactions(tranParadigm, t, tran);
			}
			else {
				dataRepository.getTransactionHandler().updateTransaction(tran);
				dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);

				tranUnit.buildSubTransaction(tran, tranParadigm, parentTransactionParadigm, parentTransaction, tran.getDataModel(), new HashMap());
			}
		}
		else {
			Transaction t = tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			if(t != null && !t.isDummy()) {
				tran = this.mergeTransactions(tranParadigm, t, tran);
				// Returns before the finishing trace message once tran has been merged.
				return;
			}
			else {
				dataRepository.getTransactionHandler().updateTransaction(tran);
				dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);

				tranUnit.buildSubTransaction(tran, tranParadigm, parentTransactionParadigm, parentTransaction, tran.getDataModel(), new HashMap());
			}
		}
		
		if(this.writeToConsole)
			System.out.println("finished adding tran " + tran + " to parent transaction " + parentTransaction);
	}
	
	/**
	 * Routine counterpart of addTransactionToParentTransaction: without computed keys and without
	 * a placeholder under the default key, the routine becomes a repeat of the first routine of
	 * its paradigm; otherwise it is stored, keyed and its sub-transaction built.
	 */
	protected void addRoutineToTransaction(Transaction transaction, Routine routine, RoutineParadigm routineParadigm, TransactionParadigm transactionParadigm) {
		if(this.writeToConsole)
			System.out.println("start adding routine " + routine + " to transaction " + transaction);
		
		routine.setParentTransaction(transaction);
		
		boolean doDuplicate = false;
		if(!tranUnit.isComputeKeys()) {
			Routine dummy = routineUnit.getDummyRoutine(keysUnit.createKeyDefaultDummyKey(routine), transactionParadigm);
			if(dummy == null)
				doDuplicate = true;
		}
		
		if(doDuplicate) {
			Routine dummy = tranUnit.getFirstRoutineFromTransaction(transaction, routineParadigm.getId());
			this.addDuplicateRoutineToTransaction(dummy, routine);
		}
		else {
			dataRepository.getRoutineHandler().updateRoutine(routine);
			dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);

			tranUnit.buildSubTransaction(routine, routineParadigm, transactionParadigm, transaction, routine.getDataModel(), new HashMap());
		}
		
		if(this.writeToConsole)
			System.out.println("finished adding routine " + routine + " to transaction " + transaction);
	}
	
	/**
	 * Used while merging: with no computed keys and no placeholder, the routine repeats the first
	 * routine of its paradigm; a found placeholder is replaced by it; otherwise it is attached
	 * only when the first routine of its paradigm is a placeholder, and left unstored if not.
	 */
	protected void addMergeRoutineToTransaction(Transaction transaction, Routine routine, RoutineParadigm routineParadigm, TransactionParadigm transactionParadigm) {
		routine.setParentTransaction(transaction);
		
		Routine dummy = routineUnit.getDummyRoutine(keysUnit.createKeyDefaultDummyKey(routine), transactionParadigm);
		
		boolean doDuplicate = false;
		if(!tranUnit.isComputeKeys()) {
			if(dummy == null)
				doDuplicate = true;
		}
		
		if(doDuplicate) {
			dummy = tranUnit.getFirstRoutineFromTransaction(transaction, routineParadigm.getId());
			this.addDuplicateRoutineToTransaction(dummy, routine);
		}
		else if(dummy != null) {
			dataRepository.getRoutineHandler().updateRoutine(routine);
			dataRepository.getRoutineHandler().addRoutineKey(routine.getRoutineParadigm().getTransactionParadigmId(), routine);
			
			this.switchRoutineWithDummy(dummy, routine);
		}
		else {
			dummy = tranUnit.getFirstRoutineFromTransaction(transaction, routineParadigm.getId());
			if(dummy != null && dummy.isDummy())
				this.addDuplicateRoutineToTransaction(dummy, routine);
		}
	}
	
	/**
	 * Transaction counterpart used while merging; unlike the routine version, the last branch
	 * attaches to the first child of the paradigm whether or not it is a placeholder.
	 */
	protected void addMergeTransactionToParentTransaction(Transaction parentTransaction, Transaction tran,
			TransactionParadigm tranParadigm, TransactionParadigm parentTransactionParadigm) {
		tran.setParentTransaction(parentTransaction);
		
		Transaction dummy = tranUnit.getDummyTransaction(keysUnit.createKeyDefaultDummyKey(tran), parentTransactionParadigm);
		
		boolean doDuplicate = false;
		
		if(!tranUnit.isComputeKeys()) {
			if(dummy == null)
				doDuplicate = true;
		}
		
		if(doDuplicate) {
			dummy = tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			this.addDuplicateTransactionToParentTransaction(dummy, tran, parentTransactionParadigm.getId());
		}
		else if(dummy != null) {
			dataRepository.getTransactionHandler().updateTransaction(tran);
			dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigm.getId(), tran);
			
			this.switchTransactionWithDummy(parentTransactionParadigm.getId(), dummy, tran);
		}
		else {
			dummy = tranUnit.getFirstTransactionFromParentTransaction(parentTransaction, tranParadigm.getId());
			if(dummy != null)
				this.addDuplicateTransactionToParentTransaction(dummy, tran, parentTransactionParadigm.getId());
		}
	}
	
	/**
	 * Moves the contents of tran2 into tran1 and deletes tran2, returning tran1. Real routines of
	 * tran2 are cloned, marked moved and re-added to tran1, followed by currRoutine; its child
	 * transactions are cloned before tran2 is deleted, so the copies survive, and are re-added to
	 * tran1 after the deletion.
	 */
	public Transaction mergeTransactions(TransactionParadigm transactionParadigm, Transaction tran1, Transaction tran2) {
		Routine currRoutineCloned = null;
		// A copy is taken while currRoutine still has its earlier parent, before it is added to
		// tran1 below.
		if(this.currRoutine != null && currRoutine.getParentTransaction() != null) {
			try {
				currRoutineCloned = (Routine)currRoutine.clone();
			}
			catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		
		if(this.writeToConsole)
			System.out.println("start merging transactions " + tran1 + " and " + tran2);
		
		ArrayList routines = new ArrayList();
		Routine[] allRoutine = tranUnit.getAllRealRoutinesFromTransaction(tran2);
		for(int i = 0; i < allRoutine.length; i++) {
			// currRoutine is skipped here by identity because it is added separately, and routines
			// without an id are placeholders left behind.
			if(allRoutine[i] != currRoutine && allRoutine[i].getId() != null) {
				try {
					Routine routine = (Routine)allRoutine[i].clone();
					allRoutine[i].setMovedRoutine(true);
					routines.add(routine);
				}
				catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		
		for(int i = 0; i < routines.size(); i++) {
			Routine routine = (Routine) routines.get(i);
			routine.clearFunctions();
			this.addMergeRoutineToTransaction(tran1, routine, routine.getRoutineParadigm(), transactionParadigm);
		}
		// currRoutine is added to tran1 even when it was not part of tran2.
		this.addMergeRoutineToTransaction(tran1, currRoutine, currRoutine.getRoutineParadigm(), transactionParadigm);
		
		ArrayList trans = new ArrayList();
		Transaction[] allTrans = tranUnit.getAllRealTransactionsFromParentTransaction(tran2);
		for(int i = 0; i < allTrans.length; i++) {
			if(allTrans[i].getId() != null) {
				try {
					Transaction tran = (Transaction)allTrans[i].clone();
					allTrans[i].setMovedRoutine(true);
					trans.add(tran);
				}
				catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(currRoutineCloned != null) {
			currRoutineCloned.clearFunctions();
			// The copy taken earlier is relinked in place of currRoutine, using the parent
			// transaction the copy still holds.
			this.switchRoutineWithOldRoutine(currRoutine, currRoutineCloned);
		}
		
		cleaner.cleanTransaction(tran2, false);
		cleaner.deleteTransactionOnly(tran2);
		cleaner.cleanTransactionLifeCycle(tran2);
		
		for(int i = 0; i < trans.size(); i++) {
			Transaction tran = (Transaction) trans.get(i);
			tran.clearFunctions();
			this.addMergeTransactionToParentTransaction(tran1, tran, tran.getTransactionParadigm(), transactionParadigm);
		}
		
		if(this.writeToConsole)
			System.out.println("finished merging transactions " + tran1 + " and " + tran2);
		
		return tran1;
	}

	/**
	 * Returns true, so the scan and create branches run; a subclass returning false makes the
	 * new-routine and new-transaction paths store nothing and return null.
	 */
	protected boolean isReversablePath(){
		return true;
	}
	
	public boolean isCheckInHistory() {
		return checkInHistory;
	}

	public void setCheckInHistory(boolean checkInHistory) {
		this.checkInHistory = checkInHistory;
	}
	
	public int getDuplicateLogic() {
		return duplicateLogic;
	}
	
	public void setDuplicateLogic(int duplicateLogic) {
		this.duplicateLogic = duplicateLogic;
	}
	
	/**
	 * Transaction counterpart of addDuplicateRoutineToTransaction, with oldRoutine and routine
	 * holding transactions: the new one joins the old one's parent, is marked unused and stored,
	 * and unregistered key parts are mapped to the old one under the parent paradigm id.
	 */
	protected Transaction addDuplicateTransactionToParentTransaction(Transaction oldRoutine, Transaction routine,
			String parentTransactionParadigmId) {
		Transaction transaction = (oldRoutine == null ? routine.getParentTransaction() : oldRoutine.getParentTransaction());
		routine.setParentTransaction(transaction);
		
		dataRepository.getTransactionHandler().setUnusedTransaction(routine);
		dataRepository.getTransactionHandler().updateTransaction(routine);
		
		if(routine.getKeyHandler() != null && oldRoutine != null) {
			String[] keys = routine.getKeyHandler().createKeysFromKey(routine.getKey());
			if(keys != null) {
				Routine r = null;
				if(keys.length > 1) {
					for(int i = 0; i < keys.length; i++) {
						r = routineUnit.getDummyRoutine(keys[i], parentTransactionParadigmId);
						if(r == null) {
							dataRepository.getTransactionHandler().addTransactionKey(parentTransactionParadigmId, keys[i], oldRoutine);
							oldRoutine.addExtraKey(keys[i]);
						}
					}
				}
			}
		}
		
		if(oldRoutine != null && dataRepository.containsVertex(oldRoutine))
			routineUnit.updateEdgeRepeatCount(dataRepository, oldRoutine);
		
		return transaction;
	}
	
	/**
	 * Resolves by id, so the session configuration's own instance is used; null for a null
	 * argument.
	 */
	protected RoutineParadigm getRoutineParadigmFromSessionRepository(RoutineParadigm repRoutineParadigm) {
		if(repRoutineParadigm != null)
			return this.getRoutineParadigmFromSessionRepository(repRoutineParadigm.getId());
		else
			return null;
	}
	
	/**
	 * Null when there is no session configuration or it has no paradigm with this id.
	 */
	protected RoutineParadigm getRoutineParadigmFromSessionRepository(String repRoutineParadigmId) {
		if(this.sessionConfigRep != null)
			return this.sessionConfigRep.getRoutineParadigmById(repRoutineParadigmId);
		else
			return null;
	}
	
	/**
	 * Resolves by id against the session configuration; null for a null argument.
	 */
	protected TransactionParadigm getTransactionParadigmFromSessionRepository(TransactionParadigm repTranParadigm) {
		if(repTranParadigm != null)
			return this.getTransactionParadigmFromSessionRepository(repTranParadigm.getId());
		else
			return null;
	}
	
	/**
	 * Null when there is no session configuration or the id is unknown to it.
	 */
	protected TransactionParadigm getTransactionParadigmFromSessionRepository(String repTranParadigmId) {
		if(this.sessionConfigRep != null)
			return this.sessionConfigRep.getTransactionParadigmById(repTranParadigmId);
		else
			return null;
	}
}
