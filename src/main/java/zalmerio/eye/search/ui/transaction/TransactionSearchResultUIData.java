/*
 * Transaction-specific subtype of the search result UI data, adding no state of its own.
 */
package zalmerio.eye.search.ui.transaction;

import zalmerio.eye.search.ui.SearchResultUIData;

public class TransactionSearchResultUIData extends SearchResultUIData {

	private static final long serialVersionUID = 4080633444624307339L;

}
