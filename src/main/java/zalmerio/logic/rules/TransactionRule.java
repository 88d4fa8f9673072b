package zalmerio.logic.rules;

import zalmerio.logic.transaction.data.Transaction;

/**
 * <p>
 * Title: TransactionRule
 * </p>
 * 
 * <p>
 * Description: represents a model rule that is executed on a transaction
 * </p>
 * 
 */
public interface TransactionRule extends LogicRule {
	/**
	 * Runs this rule against a transaction.
	 */
	public void execute(Transaction transaction);
}
