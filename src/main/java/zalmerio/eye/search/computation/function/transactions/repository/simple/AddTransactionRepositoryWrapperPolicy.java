/*
 * Options passed to a repository when a transaction wrapper is added: whether to override a
 * transaction that already exists, and whether to ignore key updates. Both default to false, and
 * the setters return this so they can be chained.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class AddTransactionRepositoryWrapperPolicy {

	protected boolean overrideExistsTransaction = false;
	
	protected boolean ignoreKeyUpdate = false;
	
	public AddTransactionRepositoryWrapperPolicy() {
	}
	

	public boolean isOverrideExistsTransaction() {
		return overrideExistsTransaction;
	}

	public AddTransactionRepositoryWrapperPolicy setOverrideExistsTransaction(boolean overrideExistsTransaction) {
		this.overrideExistsTransaction = overrideExistsTransaction;
		return this;
	}


	public AddTransactionRepositoryWrapperPolicy setIgnoreKeyUpdate(boolean ignoreKeyUpdate) {
		this.ignoreKeyUpdate = ignoreKeyUpdate;
		return this;
	}


	public boolean isIgnoreKeyUpdate() {
		return ignoreKeyUpdate;
	}


}
