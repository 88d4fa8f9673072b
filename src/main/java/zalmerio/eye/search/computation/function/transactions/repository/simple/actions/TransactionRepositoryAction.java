/*
 * Contract for a callback that receives a request carrying transaction wrappers.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple.actions;

public interface TransactionRepositoryAction {

	void apply(TransactionRepositoryActionRequest request);
}
