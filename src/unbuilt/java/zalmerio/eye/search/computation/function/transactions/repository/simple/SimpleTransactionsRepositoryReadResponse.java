/*
 * Collects the result of a read: an optional multi-segment, null by default, and a list of
 * segments that starts empty.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

public class SimpleTransactionsRepositoryReadResponse {

	
	protected SimpleTransactionsMultiSegment multiSegment=null;

	protected List<SimpleTransactionsSegment> segmentsList=new ArrayList<>();
	
	public SimpleTransactionsMultiSegment getMultiSegment() {
		return multiSegment;
	}


	public void setMultiSegment(SimpleTransactionsMultiSegment multiSegment) {
		this.multiSegment = multiSegment;
	}


	public List<SimpleTransactionsSegment> getSegmentsList() {
		return segmentsList;
	}


	public void setSegmentsList(List<SimpleTransactionsSegment> segmentsList) {
		this.segmentsList = segmentsList;
	}


	/**
	 * Appends to whichever list is current, including one given through setSegmentsList; it fails
	 * if that list was set to null.
	 */
	public void addSegment(SimpleTransactionsSegment segment) {
		this.segmentsList.add(segment);
	}

}
