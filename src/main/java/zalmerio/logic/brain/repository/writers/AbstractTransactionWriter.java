/*
 * Base for transaction writers: keeps the session repository that subclasses read their handlers
 * and account from, and gives a dispose that does nothing unless overridden.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.TransactionWrapper;

public abstract class AbstractTransactionWriter implements TransactionWriter {
	
	protected BrainSessionDataRepository rep;

	public abstract void writeTransaction(TransactionWrapper tranWrapper);

	public BrainSessionDataRepository getRep() {
		return rep;
	}

	public void setRep(BrainSessionDataRepository rep) {
		this.rep = rep;
	}
	
	public void dispose(){};
	
}
