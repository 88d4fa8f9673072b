/*
 * Carries one read of transactions split into three arrays: a start cache, the current window and
 * an end cache. It also holds cursor integers and filter state for paging through them. The
 * boundary getters check for null and empty before indexing, so they return null instead of
 * throwing. startIndex is set either directly or by looking up a transaction id in the window, and
 * getCurrentTransactionInCurrentWindow clamps it to the window's last slot.
 */
package zalmerio.logic.ui;

import zalmerio.eye.data.filters.FilterCollection;
import zalmerio.logic.transaction.data.Transaction;

/**
 * represents the transaction result, from the data base read of the transactions
 *
 */
public class TransactionsResult {
	
	private Transaction[] transactions;
	
	private Transaction[] startTransactions;
	
	private Transaction[] endTransactions;
	
	public Transaction getFirstTransaction(){
		
		if (startTransactions != null && startTransactions.length > 0){
			return startTransactions[0];
		}
		
		return null;
	}
	
	/**
	 * Falls back to the end of the current window, then the end of the start cache, when the end
	 * cache is null or empty, so this returns null only if all three are empty.
	 */
	public Transaction getLastTransaction(){
		
		if (endTransactions != null && endTransactions.length > 0){
			return endTransactions[endTransactions.length - 1];
		}
		
		if (transactions != null && transactions.length > 0){
			return transactions[transactions.length - 1];
		}
		
		return getLastTransactionInStartCache();
	}
	
	public Transaction getCurrentTransactionInCurrentWindow(){
		
		if (transactions != null && transactions.length > 0){
			// Math.min clamps a startIndex past the end, e.g. startIndex 7 with 5 transactions
			// reads index 4.
			return transactions[Math.min(startIndex, transactions.length - 1)];
		}
		
		return null;
	}
	
	public Transaction getFirstTransactionInCurrentWindow(){
		
		if (transactions != null && transactions.length > 0){
			return transactions[0];
		}
		
		return null;
	}
	
	public Transaction getLastTransactionInStartCache(){
		
		if (startTransactions != null && startTransactions.length > 0){
			return startTransactions[startTransactions.length - 1];
		}
		
		return null;
	}
	
	public Transaction getFirstTransactionInEndCache(){
		
		if (endTransactions != null && endTransactions.length > 0){
			return endTransactions[0];
		}
		
		return null;
	}
	
	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	private int startIndex = 0;
	
	private int endIndex = 0;

	public Transaction[] getTransactions() {
		return transactions;
	}

	public void setTransactions(Transaction[] transactions) {
		this.transactions = transactions;
	}

	public Transaction[] getEndTransactions() {
		return endTransactions;
	}

	public void setEndTransactions(Transaction[] endTransactions) {
		this.endTransactions = endTransactions;
	}

	public Transaction[] getStartTransactions() {
		return startTransactions;
	}

	public void setStartTransactions(Transaction[] startTransactions) {
		this.startTransactions = startTransactions;
	}

	/**
	 * Unlike getTotalNumberOfTransactions, this reads the array without a null check, so
	 * transactions must be set first.
	 */
	public int getResultLength(){
		return transactions.length;
	}
	
	public FilterCollection getFilterCollection() {
			return fc;
	}

	public void setFilterCollection(FilterCollection fc) {
			this.fc = fc;
	}

	private FilterCollection fc = null;
	
	private boolean discard = false;

	public boolean isDiscard() {
		return this.discard;
	}

	public void setDiscard(boolean discard) {
		this.discard = discard;
	}

	/**
	 * get the total number of transactions
	 * 
	 * @return the total number of transactions 
	 */
	public int getTotalNumberOfTransactions (){
		
		int result = 0;
		
		// A null window counts as zero transactions.
		if ( getTransactions() != null ) {
			
			result = getTransactions().length;
			
		}
		return result;
	}

	public void setStartIndexFromTransactionId(String tranId) {
		
		// Stores -1 when the id is not found in the current window.
		this.startIndex = getTransactionIdIndex(tranId);
		
	} 

	/**
	 * Linear scan comparing ids with equals, which needs a non-null window and non-null ids; the
	 * first match's position is returned, so duplicate ids resolve to the earliest, and -1 when
	 * none match.
	 */
	public int getTransactionIdIndex(String tranId){
		int index = 0;
		for ( int i = 0 ; i < transactions.length; i++){
			if ( transactions[i].getId().equals(tranId)){
				return index;
			}
			index++;
		}
		return -1;
	}
	
	
	int currentPos = 0;
	
	public int getCurrentPos() {
		return currentPos;
	}

	public void setCurrentPos(int currentPos) {
		this.currentPos = currentPos;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	int offset = 0;

	protected Transaction getLastInspectedTransaction() {
		return lastInspectedTransaction;
	}

	protected void setLastInspectedTransaction(Transaction lastInspectedTransaction) {
		this.lastInspectedTransaction = lastInspectedTransaction;
	}

	Transaction lastInspectedTransaction = null;
	
}
