/*
 * Pairs a transaction event with the segment that holds it, and is serializable with standard Java
 * serialization.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

/**
 * Contain a transaction and a segment link
 */
public class SimpleTransactionWrapper implements Serializable {
	private static final long serialVersionUID = 8938245383960261439L;
	protected SearchDataModelTransactionEvent tranEvent = null;
	protected SimpleTransactionsSegment segment = null;

	public SimpleTransactionWrapper() {
		
	}
	
	public SimpleTransactionWrapper(SearchDataModelTransactionEvent tranEvent) {
		this.tranEvent = tranEvent;
	}
	public SearchDataModelTransactionEvent getTranEvent() {
		return tranEvent;
	}
	public void setTranEvent(SearchDataModelTransactionEvent tranEvent) {
		this.tranEvent = tranEvent;
	}
	public SimpleTransactionsSegment getSegment() {
		return segment;
	}
	public void setSegment(SimpleTransactionsSegment segment) {
		this.segment = segment;
		// Detaching from a segment with null calls clean() on the event. Attaching a non-null
		// segment, or having no event, leaves the event untouched.
		if ((tranEvent != null) && (segment == null)) {
			tranEvent.clean();
		}
	}
}
