/*
 * Keeps an in-memory index of a session's transactions: transactionsMap holds every transaction by
 * id, realTransactionsMap holds only those that are not sub-transactions, and
 * tranParadigmToTransactionsMap maps a paradigm id to a key index. In that key index each value is
 * a single transaction, or a list once several transactions share a key. Subclasses supply
 * persistence through the abstract methods, while this class builds and tears down the indexes. It
 * also cascades deletion of dummy nodes along the StartLogicEdge and InnerLogicEdge edges of a
 * BrainSessionDataRepository. Some methods are synchronized on the handler, but the maps are plain
 * HashMaps.
 */
package zalmerio.logic.brain.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.edge.InnerLogicEdge;
import zalmerio.logic.edge.NodeLogicEdge;
import zalmerio.logic.edge.StartLogicEdge;
import zalmerio.logic.routine.data.DummyRoutine;
import zalmerio.logic.transaction.data.DummyTransaction;
import zalmerio.logic.transaction.data.Transaction;
import zalmerio.logic.transaction.data.TransactionParadigm;
import zalmerio.logic.transaction.data.TransactionStatus;
import zalmerio.logic.ui.ctrl.DataSessionRuntime;
import zalmerio.logic.ui.log.data.transactions.TransactionQuery;

public abstract class TransactionHandler extends RepositoryHandler{
	
	protected static Object tranLock = new Object();
	
	/**
	 * Orders newest first by comparing the sign of the long difference, so nothing is truncated by
	 * an int cast; for example, lastModified 200 against 100 gives a difference of 100 and returns
	 * -1, which puts the 200 transaction first.
	 */
	protected static final Comparator LAST_MODIFIED_COMPARATOR = new Comparator(){
		public int compare(Object o1, Object o2){
			Transaction tran1 = (Transaction)o1;
			Transaction tran2 = (Transaction)o2;
			long compareDate = tran1.getLastModified() - tran2.getLastModified();			
			return compareDate > 0 ? -1 : compareDate < 0 ? 1 : 0;			
		}
	};
	
	/**
	 * maps a transaction paradigm to all its transactions by
	 * key - the map is a transaction_paradigm to (key to transaction(s)) map
	 */
	protected HashMap tranParadigmToTransactionsMap = new HashMap(); 
	
	/**
	 * Maps id to transaction, sub-transactions included; getTransactionById, getAllTransactions
	 * and getLastModifiedTransactions read from it.
	 */
	protected HashMap transactionsMap = new HashMap();
	
	/**
	 * Holds only transactions that are not sub-transactions, so its size is what
	 * getTransactionsCount reports.
	 */
	protected HashMap realTransactionsMap = new HashMap();
	
	protected boolean writeNewTransaction = true;
	
	/**
	 * When true, addTransactionKey prints each key it indexes to standard output.
	 */
	protected boolean writeToConsole = false;	
	
	public TransactionHandler(DataSessionRuntime _dataSessionRuntime){
		super(_dataSessionRuntime);
	}
	
	public TransactionHandler(DataSessionRuntime _dataSessionRuntime, BrainSessionConfigurationRepository sessionConfigRep){
		super(_dataSessionRuntime, sessionConfigRep);
	}
	
	/**
	 * Dropping the outer paradigm map also discards every per-paradigm key index it held.
	 */
	public synchronized void clear(){
		tranParadigmToTransactionsMap.clear();
		transactionsMap.clear();
		realTransactionsMap.clear();	
	}
	
	public int getTransactionsCount(){
		return realTransactionsMap.size();		
	}
	
	/**
	 * A second transaction with the same id replaces the first; a sub-transaction can be found by
	 * id but is not counted.
	 */
	protected void addTransaction(Transaction tran){
		transactionsMap.put(tran.getId(), tran);
		
		if(!tran.isSubTransaction()){
			realTransactionsMap.put(tran.getId(), tran);
		}
	}
	
	/**
	 * Removes only the id entries and leaves the key index alone; deleteTransaction handles the
	 * key index for sub-transactions.
	 */
	protected void removeTransaction(String id){
		transactionsMap.remove(id);
		realTransactionsMap.remove(id);
	}
	
	public Transaction getTransactionById(String id){
		return (Transaction)transactionsMap.get(id);
	}
		
	public Transaction[] getAllTransactions(){
		Collection col = transactionsMap.values();
		// The array is a snapshot in HashMap iteration order, which is unspecified.
		return (Transaction[])col.toArray(new Transaction[col.size()]);
	}
	
	public abstract void updateTransactionStatus(Transaction transaction, String details, TransactionStatus newStatus, boolean keepLastModified);
	
	public abstract void updateTarnsactionLastModified(Transaction transaction, long lastModified);
	
	public abstract void updateTransaction(Transaction transaction, String parentTransaction);
	
	public abstract void createNewTransaction(Transaction transaction, boolean updateForParentTransaction);
	
	protected abstract void setTransactionState(Transaction transaction, int newState);
	
	public abstract void setTransactionApplicationName(Transaction transaction, String applicationName);
	
	public abstract void cleanTransaction(Transaction transaction);	
	
	public abstract Transaction getTransactionFromRepositoryById(String transactionId);
	
	public abstract Transaction[] getTransactionFromRepositoryByStatus(TransactionQuery query, String includeStatuses,
			HashSet excludeServiceIds, HashSet excludeParadigmIds, boolean includeUpdateTrans, long timeWindow);
	
	public abstract Transaction[] getTransactionFromRepositoryByParadigmId(String paradigmId);
	
	public abstract String getParentTransactionIdByTransactionKey(String transactionKeyId);
	
	public abstract void updateTransactionState(Transaction transaction, int newState);
	
	/**
	 * A transaction without a parent is ignored; otherwise the call goes to the abstract
	 * two-argument overload with the parent's id.
	 */
	public synchronized void updateTransaction(Transaction transaction){
		if(transaction.getParentTransaction() == null) return;
		
		updateTransaction(transaction, transaction.getParentTransaction().getId());
	}	
	
	public void setTransactionAsUsed(Transaction transaction){
		// state 2 marks the transaction as used
		setTransactionState(transaction, 2);
		// Mirrors the stored state on the object, so a later deleteTransaction(Transaction) passes
		// 2 back to setTransactionState.
		transaction.setSystemState(2);
	}	
	
	public void deleteTransaction(Transaction transaction){
		// Reuses whatever system state the object currently carries as the state to store.
		deleteTransaction(transaction, transaction.getSystemState());
	}

	public void loadRepository(){
	}	
		
	public Transaction[] getTransactionFromRepository(){
		return getTransactionFromRepositoryByParadigmId(null);
	}
	
	public boolean isWriteNewTransaction() {
		return writeNewTransaction;
	}

	public void setWriteNewTransaction(boolean writeNewTransaction) {
		this.writeNewTransaction = writeNewTransaction;
	}
	
	/**
	 * The parameter is any NodeRuntimeInstance; it is indexed only when it has a primary key, and
	 * the start and end timestamps bracket the work.
	 */
	public void createNewDummyTransaction(NodeRuntimeInstance transaction, String parentTransactionParadigmId){
		triggerTimeStamp("createNewDummyTransaction", true); 
		String key = transaction.getKey();
		if(key != null) addTransactionKey(parentTransactionParadigmId, transaction);
		
		triggerTimeStamp("createNewDummyTransaction", false);
	}
	
	/**
	 * A null key returns before any per-paradigm map is created; otherwise the map is created on
	 * first use with an initial capacity of 111.
	 */
	public void addTransactionKey(String transactionParadigmId, String key, Transaction transaction){
		if(key == null) return;
		
		HashMap map = (HashMap)tranParadigmToTransactionsMap.get(transactionParadigmId);
		if(map == null){
			map = new HashMap(111);
			tranParadigmToTransactionsMap.put(transactionParadigmId, map);
		}
		
		addTransactionKey(key, transaction, map);
	}
	
	/**
	 * Promotes a single value to a list on the second distinct transaction. Adding A under "k"
	 * stores A, adding A again changes nothing, and adding B stores [A, B]. Adding C then gives
	 * [A, B, C], and adding B again is skipped by the contains check.
	 */
	protected void addTransactionKey(String key, NodeRuntimeInstance transaction, HashMap map){
		if(writeToConsole) System.out.println("adding key " + key + " for transaction " + transaction);
		Object obj = map.get(key);
		if(obj == null){
			map.put(key, transaction);
		}else{				
			if(obj instanceof Transaction){				
				if(obj == transaction) return;				
				ArrayList list = new ArrayList();
				list.add(obj);
				list.add(transaction);
				map.put(key, list);
			}else{
				List list = (List)obj;
				if(!list.contains(transaction))
					list.add(transaction);
			}
		}
	}
	
	/**
	 * The null check looks at getKey(), but indexing uses every entry of getKeys(). The paradigm
	 * map is created even when getKeys() returns null.
	 */
	public void addTransactionKey(String parentTransactionParadigmId, NodeRuntimeInstance transaction){
		if(transaction.getKey() == null) return;		
				
		HashMap map = (HashMap)tranParadigmToTransactionsMap.get(parentTransactionParadigmId);
		if(map == null){
			map = new HashMap(111);
			tranParadigmToTransactionsMap.put(parentTransactionParadigmId, map);
		}
		
		String[] keys = transaction.getKeys();
		if(keys != null)
			for(int i = 0; i < keys.length; i++)
				addTransactionKey(keys[i], transaction, map);											
	}
	
	/**
	 * Returns null for an unknown paradigm, a missing key or an empty list; when several
	 * transactions share a key, the first one added wins.
	 */
	public Transaction getTransactionByKey(String key, String transactionParadigmId){
		HashMap map = (HashMap)tranParadigmToTransactionsMap.get(transactionParadigmId);
		if(map == null) return null;
		
		Object obj = map.get(key);
		
		if(obj != null){
			if(obj instanceof Transaction){
				return (Transaction)obj;
			}else{
				List list = (List)obj;
				if(list.size() > 0){					
					return (Transaction)list.get(0);							
				}
			}
		}
		
		return null;
	}
	
	/**
	 * A single mapped transaction is removed under the key; a list loses only origTransaction, and
	 * the key is dropped once that list becomes empty.
	 */
	public void removeDummyTransaction(String key, String parentTransactionParadigmId, NodeRuntimeInstance origTransaction){
		HashMap map = (HashMap)tranParadigmToTransactionsMap.get(parentTransactionParadigmId);
		if(map == null) return;
		
		Object obj = map.get(key);
		
		if(obj != null){
			if(obj instanceof Transaction){
				map.remove(key);
			}else{
				List list = (List)obj;
				list.remove(origTransaction);				
				if(list.size() == 0) map.remove(key);
			}
		}		
	}
	
	public void setDummyTransactionKey(DummyTransaction tran){
		triggerTimeStamp("setDummyTransactionKey", true);		
		
		String key = tran.getKey();
		if(key == null) return;
		
		// Needs a parent transaction with a paradigm, because the key goes into the parent
		// paradigm's index.
		addTransactionKey(tran.getParentTransaction().getTransactionParadigm().getId(), tran);
				
		triggerTimeStamp("setDummyTransactionKey", false);
	}
	
	public synchronized void deleteDummyTransaction(Transaction tran, 
			BrainSessionDataRepository dataRepository){
				
		// The parent transaction must be non-null here, since its paradigm id is read before
		// delegating.
		deleteDummyTransaction(tran, 
				tran.getParentTransaction().getTransactionParadigmID(), dataRepository);		
	}
	
	public synchronized void deleteDummyTransaction(Transaction tran, String parentTransactionParadigmId,
			BrainSessionDataRepository dataRepository){
		
		// Child dummies reached through StartLogicEdge are deleted first, then this transaction's
		// keys are removed from the parent paradigm's index, and finally the timestamp hook runs;
		// a null edge list skips only the first step.
		List edges = dataRepository.outgoingEdgesOf(tran);
		if(edges != null){
			for(int i = 0; i < edges.size(); i++){
				NodeLogicEdge nodeEdge = (NodeLogicEdge)edges.get(i);
				if(nodeEdge instanceof StartLogicEdge){
					StartLogicEdge edge = (StartLogicEdge)nodeEdge;
					deleteDummyNodeForStartEdge(edge, dataRepository);
				}
			}
		}
		
		String[] keys = tran.getKeys();
		if(keys != null)
			for(int i = 0; i < keys.length; i++){
				removeDummyTransaction(keys[i], parentTransactionParadigmId, tran);
			}
		
		// Passes the paradigm id of this transaction, the parent paradigm id and the primary key
		// to the overload that records timestamps.
		deleteDummyTransaction(tran.getParadigm().getId(), parentTransactionParadigmId, tran.getKey());
	}
	
	public void deleteDummyNodeForStartEdge(StartLogicEdge startEdge, BrainSessionDataRepository dataRepository){
		// Visits the InnerLogicEdge descendants depth first before looking at the target itself,
		// so the deepest dummies are deleted first.
		NodeRuntimeInstance node = startEdge.getTargetNode();
		List edges = dataRepository.outgoingEdgesOf(node);
		if(edges != null){
			for(int i = 0; i < edges.size(); i++){
				NodeLogicEdge nodeEdge = (NodeLogicEdge)edges.get(i);
				if(nodeEdge instanceof InnerLogicEdge){
					InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
					deleteDummyNodeForInnerEdge(edge, dataRepository);
				}
			}
		}
		// Only dummy nodes whose type string is "Transaction" or "Routine" are deleted; other
		// nodes stay, though their descendants were still visited.
		if(node.getNodeType().equals("Transaction")){
			if(node.isDummy()){
				deleteDummyTransaction((Transaction)node, dataRepository);
			}
		}else if(node.getNodeType().equals("Routine")){
			if(node.isDummy()){
				dataRepository.getRoutineHandler().deleteDummyRoutine((DummyRoutine)node);
			}
		}		
	}
	
	/**
	 * Works like deleteDummyNodeForStartEdge but follows only InnerLogicEdge, so recursion depth
	 * grows with the length of the inner-edge chain.
	 */
	public void deleteDummyNodeForInnerEdge(InnerLogicEdge innerEdge, BrainSessionDataRepository dataRepository){
		NodeRuntimeInstance node = innerEdge.getTargetNode();
		List edges = dataRepository.outgoingEdgesOf(node);
		if(edges != null){
			for(int i = 0; i < edges.size(); i++){
				NodeLogicEdge nodeEdge = (NodeLogicEdge)edges.get(i);
				if(nodeEdge instanceof InnerLogicEdge){
					InnerLogicEdge edge = (InnerLogicEdge)nodeEdge;
					deleteDummyNodeForInnerEdge(edge, dataRepository);
				}
			}
		}
		if(node.getNodeType().equals("Transaction")){
			if(node.isDummy()){
				deleteDummyTransaction((Transaction)node, dataRepository);
			}
		}else if(node.getNodeType().equals("Routine")){
			if(node.isDummy()){
				dataRepository.getRoutineHandler().deleteDummyRoutine((DummyRoutine)node);
			}
		}
	}
	
	/**
	 * Records only the start and end timestamps and deletes nothing itself.
	 */
	public void deleteDummyTransaction(String routineParadigmId, String transactionId, String key){
		triggerTimeStamp("deleteDummyTransaction", true);
				
		triggerTimeStamp("deleteDummyTransaction", false);
	}		
		
	public synchronized void setUnusedTransaction(Transaction tran){
		// state 4 marks the transaction as unused
		updateTransactionState(tran, 4);
		
		// The parent, when present, is told about the unused child after the state update.
		if(tran.getParentTransaction() != null){
			tran.getParentTransaction().addUnusedTransaction(tran);
		}
	}
	
	/**
	 * Stores the state first, then drops the id entries, then removes key-index entries. Key-index
	 * entries are removed only for a sub-transaction whose parent and parent paradigm exist; a
	 * top-level transaction keeps its key-index entries.
	 */
	public synchronized void deleteTransaction(Transaction tran, int systemState){
		setTransactionState(tran, systemState);
		
		removeTransaction(tran.getId());
		String[] keys = tran.getKeys();
		if(tran.isSubTransaction()){
			Transaction parentTransaction = tran.getParentTransaction();
			if(parentTransaction != null){
				TransactionParadigm parentTransactionParadigm = parentTransaction.getTransactionParadigm();
				if(parentTransactionParadigm != null && keys != null)
					for(int i = 0; i < keys.length; i++){
						removeDummyTransaction(keys[i], parentTransactionParadigm.getId(), tran);
					}
			}
		}
	}
	
	/**
	 * Sorts a snapshot of all transactions newest first and keeps the first count of them. With 5
	 * transactions and count 3, the 3 newest come back; a count of 5 or more returns the whole
	 * sorted array. A count of 0 gives an empty array, and a negative count makes the array
	 * allocation throw NegativeArraySizeException.
	 */
	public Transaction[] getLastModifiedTransactions(int count){
		Collection col = transactionsMap.values();
		Transaction[] trans = (Transaction[])col.toArray(new Transaction[col.size()]);
		Arrays.sort(trans, LAST_MODIFIED_COMPARATOR);
		
		if(count >= trans.length) return trans;
		
		Transaction[] result = new Transaction[count];
		System.arraycopy(trans, 0, result, 0, count);
		return result;
	}
	
	
}
