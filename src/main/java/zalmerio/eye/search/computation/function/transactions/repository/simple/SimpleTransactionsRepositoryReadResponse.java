/*
 * Collects the segments produced by a repository read, together with an optional multi-segment.
 * The segment list comes from createSegmentsList, which picks a large-scale list or a plain
 * ArrayList from a configuration flag, and addSegment uses the same factory when it trims the
 * list. A configured maxSegmentsLimit, read once per instance, bounds growth in addSegment by
 * dropping the older part of the list.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.util.ArrayList;
import java.util.List;

import zalmerio.config.Configuration;
import zalmerio.eye.persistancy.XPLGLargeScaleCollectionsFactory;

public class SimpleTransactionsRepositoryReadResponse
{
	protected SimpleTransactionsMultiSegment multiSegment = null;
	protected List<SimpleTransactionsSegment> segmentsList = null;
	/**
	 * The default of -1, or any value of 0 or less, turns trimming off, because addSegment trims
	 * only when the limit is positive.
	 */
	protected int maxSegmentsLimit = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("complexQuery.computation.search.transaction.repository.segments.maxSegmentsLimit", -1);
	
	public SimpleTransactionsRepositoryReadResponse() {
		segmentsList = createSegmentsList(); 
	}
	
	public SimpleTransactionsMultiSegment getMultiSegment()
	{
		return multiSegment;
	}
	public void setMultiSegment(SimpleTransactionsMultiSegment multiSegment)
	{
		this.multiSegment = multiSegment;
	}
	public List<SimpleTransactionsSegment> getSegmentsList()
	{
		return segmentsList;
	}
	public void setSegmentsList(List<SimpleTransactionsSegment> segmentsList)
	{
		this.segmentsList = segmentsList;
	}

	/**
	 * Trimming happens only here; setSegmentsList can install a list of any size. Example with
	 * limit 10: at 16 entries, 16 > 15, so entries from index 8 onward are kept (8 entries), and
	 * the new segment makes 9. At 15 entries nothing is trimmed, so the list reaches 16.
	 */
	public void addSegment(SimpleTransactionsSegment segment) {
		if (maxSegmentsLimit > 0) {
			int size = segmentsList.size();
			// once the list grows well past the limit, keep only its newer half
			if (size > maxSegmentsLimit && size > maxSegmentsLimit * 1.5) {
				List<SimpleTransactionsSegment> list = createSegmentsList();
				list.addAll(segmentsList.subList((int) (size * 0.5), segmentsList.size()));
				segmentsList = list;	
			}
		}
		segmentsList.add(segment);
	}
	
	/**
	 * The flag is read on every call, so a configuration change affects lists made after it,
	 * including the replacement list built while trimming.
	 */
	protected List<SimpleTransactionsSegment> createSegmentsList() {
		if(Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("complexQuery.computation.search.transaction.repository.segments.list.largeScale.enabled", false))
		{
			return XPLGLargeScaleCollectionsFactory.createLargeScaleList();
		}
		else
		{
			return new ArrayList<SimpleTransactionsSegment> ();
		}
	}

	public int getMaxSegmentsLimit() {
		return maxSegmentsLimit;
	}

	public void setMaxSegmentsLimit(int maxSegmentsLimit) {
		this.maxSegmentsLimit = maxSegmentsLimit;
	}

	
}
