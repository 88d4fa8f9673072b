package zalmerio.logic.transaction.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import zalmerio.logic.brain.BrainConfigurationRepository;
import zalmerio.logic.brain.BrainSessionConfigurationRepository;
import zalmerio.logic.common.DataModel;
import zalmerio.logic.common.NodeModelParadigm;
import zalmerio.logic.common.NodeRuntimeInstance;
import zalmerio.logic.routine.data.Routine;
import zalmerio.logic.transaction.model.TransactionModel;

/**
 * This class represents a transaction instance, created from a {@link TransactionParadigm}.
 *
 */
public class Transaction extends NodeRuntimeInstance {

	static final long serialVersionUID = -6453896509631444628L;
	public static final String TRANSACTION_ENTITY_TYPE = "Transaction";
	
	// note: this is the paradigm id that this transaction instance was initiated from.
	protected String transactionParadigmID;
	
	// cached paradigm, resolved lazily by the paradigm id.
	protected transient TransactionParadigm transactionParadigm;
	
	protected long lastModified;
	
	protected String applicationName;
	
	//these routines are disposed in dispose().
	protected ArrayList unusedRoutines = new ArrayList();
	protected ArrayList unusedTransactions = new ArrayList();
	
	protected boolean isCreated=false;
	//has reference to transaction model and its one level submodels - 
	protected TransactionModel transactionModel=null;
	protected boolean isSubTransaction=false;
	/**
	 * indicates if the instance is a dummy
	 */
	protected boolean isDummy=false;
	
	public String getTransactionParadigmID() {
		return transactionParadigmID;
	}
	

	public void setTransactionParadigmID(String transactionParadigmID) {
		this.transactionParadigmID = transactionParadigmID;
	}
	
	public NodeModelParadigm getParadigm() {
		return getTransactionParadigm();
	}
	
	public void setParadigm(NodeModelParadigm paradigm){
		if(paradigm instanceof TransactionParadigm){
			setTransactionParadigm((TransactionParadigm)paradigm);
		}
	}
	
	public TransactionStatus getStatusByType(String type){
		return (TransactionStatus) statusMap.get(type);
	}
	
	public void setStatusForType(String type, TransactionStatus status){
		//check if exists and override
		statusMap.put(type, status);
	}

	/**
	 * @return the lastModified
	 */
	public long getLastModified() {
		return lastModified;
	}
	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	public TransactionParadigm getTransactionParadigm() {
		// Cached after the first lookup, so a later change to the paradigm id is ignored.
		if(transactionParadigm != null){
			return transactionParadigm;
		}
		String id = getTransactionParadigmID();
		transactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
		return transactionParadigm;
	}
	
	public TransactionParadigm getTransactionParadigm(BrainSessionConfigurationRepository rep) {
		if(transactionParadigm != null){
			return transactionParadigm;
		}
		String id = getTransactionParadigmID();
		transactionParadigm = rep.getTransactionParadigmById(id);
		// Falls back to the global repository when the session repository has no paradigm for this
		// id.
		if (transactionParadigm==null){
			transactionParadigm = BrainConfigurationRepository.getRepository().getTransactionParadigmById(id);
		}
		return transactionParadigm;
	}

	public void setTransactionParadigm(TransactionParadigm transactionParadigm) {
		this.transactionParadigm = transactionParadigm;
	}
	
	
	public boolean isNew(){
		// New means the system state is still zero.
		return(systemState == 0);
	}


	public String getApplicationName() {
		return applicationName;
	}


	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	
	
	public int hashCode(){
		// Requires a non-null id, or hashing and equality throw.
		return getId().hashCode();
	}
	
	public boolean equals(Object obj){
		return (obj instanceof Transaction &&
				getId().equals(((Transaction)obj).getId()));
	}
	
	public HashMap getStatusMap(){
		return statusMap;
	}
	
	public void addUnusedRoutine(Routine routine){
		unusedRoutines.add(routine);
	}
	
	public List getUnusedRoutines(){
		return unusedRoutines;
	}
	
	
	public void addUnusedTransaction(Transaction tran){
		unusedTransactions.add(tran);
	}
	
	public List getUnusedTransactions(){
		return unusedTransactions;
	}
	
	
	/*
	 called if you are no longer using the transaction to free resources.
	 */
	public void dispose(){
		// Children are disposed before the lists are cleared, and nested transactions are disposed
		// recursively.
		for (int i = 0; i < unusedRoutines.size(); i++) {
			Routine routine  = (Routine) unusedRoutines.get(i);
			routine.dispose();
		}
		unusedRoutines.clear();
		
		
		for (int i = 0; i < unusedTransactions.size(); i++) {
			Transaction tran  = (Transaction) unusedTransactions.get(i);
			tran.dispose();
		}
		unusedTransactions.clear();
		
		
		
		// Clears the model's data but keeps the reference to the model.
		if(transactionModel!=null){
			transactionModel.clear();
		}
		
	}

	
	/**
	 * flag indicating whether or not this transaction was created
	 */
	public boolean isCreated(){
		return isCreated;		
	}
	/**
	 * @param isCreated
	 */
	public void setCreated(boolean isCreated){
		this.isCreated=isCreated;
	}


	public TransactionModel getTransactionModel() {
		return transactionModel;
	}


	public void setTransactionModel(TransactionModel transactionModel) {
		this.transactionModel = transactionModel;
	}


	public void addToModel(NodeModelParadigm paradigm, DataModel dataModel) {
		// not supported for transactions
	}


	public DataModel getDataModel() {
		if(transactionModel != null){
			return transactionModel.getDataModel();
		}
		return null;
	}


	public String getNodeType() {
		return TRANSACTION_ENTITY_TYPE;
	}


	/**
	 * @return the isDummy
	 */
	public boolean isDummy() {
		return isDummy;
	}


	/**
	 * @param isDummy the isDummy to set
	 */
	public void setDummy(boolean isDummy) {
		this.isDummy = isDummy;
	}


	/**
	 * @return the isSubTransaction
	 */
	public boolean isSubTransaction() {
		// True either when a parent transaction exists or when the flag is set explicitly.
		return getParentTransaction()!=null||isSubTransaction;
	}


	/**
	 * @param isSubTransaction the isSubTransaction to set
	 */
	public void setSubTransaction(boolean isSubTransaction) {
		this.isSubTransaction = isSubTransaction;
	}
}
