/*
 * Source of routine node events for a multi-routine event: it reads and writes the routine list
 * and can be updated from a transaction wrapper. Being serializable, it travels with the event.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.io.Serializable;
import java.util.List;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionWrapper;

public interface SearchDataModelRoutinesEventsLoader extends Serializable {

	public void updateWithTransactionWrapper(
			SimpleTransactionWrapper transactionWrapper);
	
	public List<SearchDataModelNodeEvent> getRoutines() throws Exception;
	public void writeRoutines(List<SearchDataModelNodeEvent> routines) throws Exception;

}
