/*
 * Contract for transaction writers: set the repository, write wrapper trees, then dispose to
 * release held resources.
 */
package zalmerio.logic.brain.repository.writers;

import zalmerio.logic.brain.BrainSessionDataRepository;
import zalmerio.logic.brain.TransactionWrapper;

public interface TransactionWriter {

	public void writeTransaction(TransactionWrapper tranWrapper);

	public void setRep(BrainSessionDataRepository rep);
	
	public void dispose();
	
}
