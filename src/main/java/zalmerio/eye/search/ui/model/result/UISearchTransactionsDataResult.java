/*
 * Transactions result type that adds nothing to the base search result.
 */
package zalmerio.eye.search.ui.model.result;

public class UISearchTransactionsDataResult  extends UISearchDataResult{

	private static final long serialVersionUID = 3923604719071491270L;
	
}
