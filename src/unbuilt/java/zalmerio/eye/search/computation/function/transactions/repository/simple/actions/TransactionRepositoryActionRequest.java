/*
 * Carries a collection of transaction wrappers to a repository action.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple.actions;

import java.util.Collection;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;

public class TransactionRepositoryActionRequest {

	/**
	 * Holds the caller's collection reference as given, and setWrappers replaces it.
	 */
	protected Collection<SimpleTransactionWrapper> wrappers = null;

	public TransactionRepositoryActionRequest(Collection<SimpleTransactionWrapper> wrappers) {
		this.wrappers = wrappers;
	}

	/**
	 * @return the wrappers
	 */
	public Collection<SimpleTransactionWrapper> getWrappers() {
		return wrappers;
	}

	/**
	 * @param wrappers the wrappers to set
	 */
	public void setWrappers(Collection<SimpleTransactionWrapper> wrappers) {
		this.wrappers = wrappers;
	}
}
