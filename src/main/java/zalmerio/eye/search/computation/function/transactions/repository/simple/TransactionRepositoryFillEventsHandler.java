/*
 * Single-method callback: an implementation fills the given repository according to the read
 * request and may throw any exception.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public interface TransactionRepositoryFillEventsHandler {
	
	public void fillTransactionsInRepository(SimpleTransactionRepository transactionRepository, SimpleTransactionsRepositoryReadRequest readRequest) throws Exception;

}
