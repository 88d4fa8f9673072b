/*
 * Holds one optional action, the pre-write action, which stays null until set.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple.actions;

public class TransactionRepositoryActions {

	/**
	 * Null means no pre-write action is configured.
	 */
	protected TransactionRepositoryAction preWriteAction = null;

	/**
	 * @return the preWriteAction
	 */
	public TransactionRepositoryAction getPreWriteAction() {
		return preWriteAction;
	}

	/**
	 * @param preWriteAction the preWriteAction to set
	 */
	public void setPreWriteAction(TransactionRepositoryAction preWriteAction) {
		this.preWriteAction = preWriteAction;
	}

}
