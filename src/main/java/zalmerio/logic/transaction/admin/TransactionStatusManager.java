/*
 * Declares an empty class with no fields or methods.
 */
package zalmerio.logic.transaction.admin;

public class TransactionStatusManager {
}
