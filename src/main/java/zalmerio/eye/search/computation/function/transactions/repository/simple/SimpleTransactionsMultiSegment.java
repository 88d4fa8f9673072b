/*
 * Keeps segments twice: in insertion order in a list and by id in a map, so callers can take the
 * newest segment or look one up by id. addSegment updates both collections together, while each
 * setter replaces only one of them and leaves the other as it was.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A multi segments repository. Managing a list of segments and
 * adding a segment id map.
 */
public class SimpleTransactionsMultiSegment {

	protected ArrayList<SimpleTransactionsSegment> segmentsList = new ArrayList<>();
	protected HashMap<String, SimpleTransactionsSegment> segmentsMap = new HashMap<>();

	public SimpleTransactionsMultiSegment() {
		super();
	}

	public SimpleTransactionsSegment getLastSegment() {
		// Returns null when no segment has been added.
		return segmentsList.size() == 0 ? null : segmentsList.get(segmentsList.size() - 1);
	}

	public SimpleTransactionsSegment getSegmentWithId(String segId) {
		return segmentsMap.get(segId);
	}

	public void addSegment(SimpleTransactionsSegment segment) {
		segmentsList.add(segment);
		// A segment whose id is already mapped replaces the earlier map entry, but both stay in
		// the list.
		segmentsMap.put(segment.getId(), segment);
	}

	public ArrayList<SimpleTransactionsSegment> getSegmentsList() {
		return segmentsList;
	}

	public void setSegmentsList(ArrayList<SimpleTransactionsSegment> segmentsList) {
		this.segmentsList = segmentsList;
	}

	public HashMap<String, SimpleTransactionsSegment> getSegmentsMap() {
		return segmentsMap;
	}

	public void setSegmentsMap(HashMap<String, SimpleTransactionsSegment> segmentsMap) {
		this.segmentsMap = segmentsMap;
	}
}
