/*
 * Iterates over an array of transaction events and expands each
 * SearchDataModelMultiTransactionsSegmentEvent into its inner transactions. The outer position,
 * index, moves past a multi event only after its last inner transaction has been returned. When
 * the events are used up, next returns null instead of throwing. For example, with [A, M(x, y), B]
 * the calls return A, x, y, B, and then null.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.Iterator;
import java.util.List;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

public class MultiTransactionEventIterator implements Iterator<SearchDataModelTransactionEvent> {

	protected SearchDataModelTransactionEvent[] transactions = null;
	protected List<SearchDataModelTransactionEvent> innerTransactions = null;
	
	protected int index = 0;
	protected int innerIndex = 0;
	
	public MultiTransactionEventIterator(SearchDataModelTransactionEvent[] transactions) {
		this.transactions = transactions;
	}
	
	@Override
	public boolean hasNext() {
		// Only the outer position is checked here. This holds because a multi event with pending
		// inner items still has index pointing at it.
		if(transactions != null && index < transactions.length) {
			return true;
		}
		return false;
	}

	@Override
	public SearchDataModelTransactionEvent next() {
		if(!hasNext()) {
			return null;
		}
		SearchDataModelTransactionEvent result = null;
		if(innerTransactions != null) {
			result = getInnerTransaction();
		}
		if(result != null) {
			return result;
		}
		result = transactions[index];
		
		// The inner list is captured before resetMultiEvents is called, and innerIndex restarts at
		// 0. An empty or null list advances past the multi event and recurses, so the next real
		// event is returned.
		if(result instanceof SearchDataModelMultiTransactionsSegmentEvent) {
			SearchDataModelMultiTransactionsSegmentEvent multiEvent = (SearchDataModelMultiTransactionsSegmentEvent)result;
			innerTransactions = multiEvent.getTransactions();
			
			multiEvent.resetMultiEvents();
			innerIndex = 0;
			
			if(innerTransactions == null || innerTransactions.isEmpty()) {
				innerTransactions = null;
				index += 1;
				return next();
			} else {
				result = getInnerTransaction();
			}
			
		} else {
			index += 1;
		}
		return result;
	}

	/**
	 * Returns the current inner item. After returning the last one, it clears the inner list and
	 * advances index, so the next call reads the following outer event.
	 */
	protected SearchDataModelTransactionEvent getInnerTransaction() {
		SearchDataModelTransactionEvent result = innerTransactions.get(innerIndex);
		innerIndex += 1;
		if(innerIndex >= innerTransactions.size()) {
			innerIndex = 0;
			innerTransactions = null;
			index += 1;
		}
		return result;
	}

}
