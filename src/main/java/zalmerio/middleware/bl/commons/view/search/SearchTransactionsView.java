/*
 * A deprecated search result view holding a list of transactions and an average duration kept as a
 * string. It reports its type as "transactions".
 */
package zalmerio.middleware.bl.commons.view.search;

import java.util.ArrayList;
import java.util.List;

import zalmerio.middleware.bl.commons.view.common.ZalmerioView;
import zalmerio.middleware.bl.search.pojo.eventtable.SearchTransaction;

@Deprecated
public class SearchTransactionsView implements ZalmerioView, SearchView {

	
	/**
	 * Starts empty, but setTransactions may replace it with null.
	 */
	private List<SearchTransaction> transactions = new ArrayList<SearchTransaction>();
	private String avgDuration;
	
	public SearchTransactionsView() {
		
	}

	public List<SearchTransaction> getTransactions() {
		return transactions;
	}

	public void setTransactions(List<SearchTransaction> transactions) {
		this.transactions = transactions;
	}

	
	/**
	 * Recreates the list when it was set to null, so appending always has a list to add to.
	 */
	public void addTransaction(SearchTransaction searchTransaction){ 
		if(transactions == null){
			transactions = new ArrayList<SearchTransaction>();
		}
		transactions.add(searchTransaction);
	}
	
	public String getAvgDuration() {
		return avgDuration;
	}

	public void setAvgDuration(String avgDuration) {
		this.avgDuration = avgDuration;
	}
	
	@Override
	public String getType() {
		return "transactions";
	}
}
