/*
 * Keeps an ordered list of segment references inside a DataConsumerRef. Each reference added,
 * singly or as a whole list, is also passed to the inherited updateWithOtherRef, in list order.
 */
package zalmerio.eye.data.consumers;

import java.util.ArrayList;
import java.util.List;

public class SegmentsDataConsumerRef extends DataConsumerRef {
	
	private static final long serialVersionUID = -5226041602745061888L;

	protected List<DataConsumerRef> segmentsRefs = new ArrayList<DataConsumerRef>();

	public List<DataConsumerRef> getSegmentsRefs() {
		return segmentsRefs;
	}

	/**
	 * The given list object itself becomes the field, so later changes to it by the caller show
	 * through here.
	 */
	public void setSegmentsRefs(List<DataConsumerRef> segmentsRefs) {
		this.segmentsRefs = segmentsRefs;
		for (DataConsumerRef ref : segmentsRefs) {
			updateWithOtherRef(ref);
		}
	}
	
	public void addSegmentRef(DataConsumerRef ref) {
		this.segmentsRefs.add(ref);
		
		updateWithOtherRef(ref);
	}
	
	
}
