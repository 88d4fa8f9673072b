/*
 * Creates transaction writers; MultiTransactionWriters asks for one per worker thread.
 */
package zalmerio.logic.brain.repository.writers;

public interface TransactionWriterFactory {

	public TransactionWriter createTransactionWriter();
	
}
