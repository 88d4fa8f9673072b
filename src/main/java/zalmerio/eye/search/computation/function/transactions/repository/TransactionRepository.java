/*
 * Declares the abstract base for a serializable store of transaction events. Subclasses supply
 * lookup by key, add, update, remove, trauncate and retrieval, with the last two selecting events
 * through a TransactionRepositoryFilter. The base class holds a cache directory, a policy and a
 * change counter behind plain accessors. Its default serialization hooks treat the repository
 * object itself as its serialized form, and restoring from one does nothing.
 */
package zalmerio.eye.search.computation.function.transactions.repository;

import java.io.Serializable;

import org.apache.log4j.Logger;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;
import zalmerio.eye.search.data.impl.transactions.TransactionInfo;

public abstract class TransactionRepository implements Serializable{

	private static final long serialVersionUID = 9108316694227835644L;
	/**
	 * Because the logger is transient, it is not written out, and after deserialization it is
	 * null.
	 */
	protected transient Logger log = Logger.getLogger(getClass());
	protected String cacheBaseDirectory = null;
	protected TransactionRepositoryPolicy policy = null;
	/**
	 * The base class only stores this value through its accessors and never changes it on its own.
	 */
	protected int changeCounter = 0;

	
	
	public abstract SearchDataModelTransactionEvent getTransactionEventByKey(String key);

	public abstract void addTransaction(SearchDataModelTransactionEvent tran);
	
	public abstract void updateTransaction(SearchDataModelTransactionEvent tran);
	
	public abstract void removeTransaction(SearchDataModelTransactionEvent tran);
	
	public abstract void trauncate(TransactionRepositoryFilter filter);
	
	public abstract SearchDataModelTransactionEvent[] getTransactions(TransactionRepositoryFilter filter);
	

	public Serializable getRepositorySerialiaze() throws Exception {
		return this;
	}

	public void updateFromFunctionSerialiaze(Serializable ser) throws Exception {
		
	}
	
	public String getCacheBaseDirectory() {
		return cacheBaseDirectory;
	}


	public void setCacheBaseDirectory(String cacheBaseDirectory) {
		this.cacheBaseDirectory = cacheBaseDirectory;
	}

	/**
	 * By default there is no transaction info, so this returns null and the setter below discards
	 * its argument unless a subclass overrides both.
	 */
	public TransactionInfo getTransactionInfo() {
		return null;
	}

	public void setTransactionInfo(TransactionInfo transactionInfo) {
	}

	public TransactionRepositoryPolicy getPolicy() {
		return policy;
	}

	public void setPolicy(TransactionRepositoryPolicy policy) {
		this.policy = policy;
	}


	public int getChangeCounter() {
		return changeCounter;
	}


	public void setChangeCounter(int changeCounter) {
		this.changeCounter = changeCounter;
	}


	

}
