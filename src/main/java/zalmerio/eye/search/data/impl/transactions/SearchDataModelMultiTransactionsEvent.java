/*
 * Groups a list of transaction events under one event and sums over it: counts of closed
 * transactions and totals of their times. The list is set from outside and held by reference.
 * Every aggregate returns -1 when no list is set and 0 for an empty list, so callers can tell the
 * two apart.
 */
package zalmerio.eye.search.data.impl.transactions;

import java.util.List;

public class SearchDataModelMultiTransactionsEvent extends SearchDataModelTransactionEvent {
	
	private static final long serialVersionUID = 4241752879733574453L;
	
	/**
	 * Null until setTransactions is called; null means no list at all, which is different from an
	 * empty one.
	 */
	protected List<SearchDataModelTransactionEvent> transactions = null;
	
	
	public SearchDataModelMultiTransactionsEvent() {
		super();
	}


	public List<SearchDataModelTransactionEvent> getTransactions() {
		return transactions;
	}


	public void setTransactions(List<SearchDataModelTransactionEvent> transactions) {
		this.transactions = transactions;
	}
	
	public int getTransactionsCount() {
		return this.transactions == null ? 0 : this.transactions.size();
	}
	
	
	public void resetMultiEvents() {
		
	}
	
	/**
	 * Counts transactions that are closed and have a non-negative time; e.g. closed ones with
	 * times 4 and 0 plus an open one at -1 give 2.
	 */
	public int getTransactionsCloseCount() {
		int total = -1;
		if (transactions != null) {
			total = 0;
			
			SearchDataModelTransactionEvent tranEvent;
			for (int i = 0; i < transactions.size(); i++) {
				tranEvent = transactions
						.get(i);
	
				if (
						(tranEvent.isClosed()) //if not closed, then time in this event will be -1
						&&
						(tranEvent.getTransactionTime() >= 0)
				){
					total++;
				}
				
			}
		}
		
		return total;
	}
	
	/**
	 * Adds every transaction's time, open or closed, with -1 taken as 0; e.g. times 5, -1 and 3
	 * give 8.
	 */
	public long getTotalTransactionsTime() {
		long total = -1;
		if (transactions != null) {
			total = 0;
			
			SearchDataModelTransactionEvent tranEvent;
			for (int i = 0; i < transactions.size(); i++) {
				tranEvent = transactions
						.get(i);
	
				total += tranEvent.getTransactionTime() == -1 ? 0 : tranEvent.getTransactionTime() ;
				
			}
		}
		
		return total;
	}

	/**
	 * Unlike getTotalTransactionsTime, adds only closed transactions with a non-negative time, so
	 * an open one never contributes.
	 */
	public long getTotalCloseTransactionsTime() {
		long total = -1;
		if (transactions != null) {
			total = 0;
			
			SearchDataModelTransactionEvent tranEvent;
			for (int i = 0; i < transactions.size(); i++) {
				tranEvent = transactions
						.get(i);
	
				if (
						(tranEvent.isClosed()) //if not closed, then time in this event will be -1
						&&
						(tranEvent.getTransactionTime() >= 0)
				){
					total += tranEvent.getTransactionTime();
				}
				
			}
		}
		
		return total;
	}

}
