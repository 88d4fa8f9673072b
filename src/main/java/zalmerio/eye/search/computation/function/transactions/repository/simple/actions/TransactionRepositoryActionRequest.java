/*
 * Carries the transaction wrappers for a repository action, plus a flag about wrappers of unload
 * events that defaults to false. The collection is stored by reference, so later changes the
 * caller makes to it are visible through getWrappers.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple.actions;

import java.util.Collection;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;

public class TransactionRepositoryActionRequest
{
	protected Collection<SimpleTransactionWrapper> wrappers = null;
	/**
	 * Nothing in this class reads the flag; it is only carried to whoever handles the request.
	 */
	protected boolean ignoreUnloadEventsWrappers = false;
	
	public TransactionRepositoryActionRequest(Collection<SimpleTransactionWrapper> wrappers)
	{
		this.wrappers = wrappers;
	}
	
	// set/get
	public Collection<SimpleTransactionWrapper> getWrappers()
	{
		return wrappers;
	}

	public void setWrappers(Collection<SimpleTransactionWrapper> wrappers)
	{
		this.wrappers = wrappers;
	}

	public boolean isIgnoreUnloadEventsWrappers()
	{
		return ignoreUnloadEventsWrappers;
	}

	public void setIgnoreUnloadEventsWrappers(boolean ignoreUnloadEventsWrappers)
	{
		this.ignoreUnloadEventsWrappers = ignoreUnloadEventsWrappers;
	}
}
