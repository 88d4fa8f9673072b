/*
 * Persistency for complex events, which differs from its superclass only by creating a
 * ComplexEventRepository as its default repository.
 */
package zalmerio.eye.search.computation.function.complexevent;

import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepository;
import zalmerio.eye.search.computation.function.transactions.repository.simple.SimpleTransactionRepositoryPersistency;

public class ComplexEventRepositoryPersistency extends SimpleTransactionRepositoryPersistency {

	private static final long serialVersionUID = 677439725555472335L;

	@Override
	protected SimpleTransactionRepository createDefaultRepository() {
		ComplexEventRepository result = new ComplexEventRepository();

		return result;
	}

}
