/*
 * Declares no fields or methods, so an instance carries no state.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

public class SimpleTransactionsRepositoryWriteResponse {

}
