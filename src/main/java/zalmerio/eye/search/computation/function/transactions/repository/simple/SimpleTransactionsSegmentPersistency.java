/*
 * Carries the four location fields of a segment that the segment itself marks transient: file
 * path, segment start, data start and full length. This lets them be serialized separately. The
 * copying constructor reads them from a segment, and updateSegmentFromPersistency writes them
 * back. Both skip a null segment, so the object keeps its defaults of 0 and null.
 */
package zalmerio.eye.search.computation.function.transactions.repository.simple;

import java.io.Serializable;

public class SimpleTransactionsSegmentPersistency  implements Serializable
{
	private static final long serialVersionUID = -1713666102559476545L;
	
	protected long startSegmentPosition = 0;
	protected long startDataPosition = 0;
	protected String filePath = null;
	protected long fullSegmentLength = 0;
	
	/**
	 * Leaves both positions and the length at 0 and the path null until set.
	 */
	public SimpleTransactionsSegmentPersistency() {
		
	}
	
	public SimpleTransactionsSegmentPersistency(SimpleTransactionsSegment segment) {
		if (segment != null) {
			setFilePath(segment.getFilePath());
			setStartSegmentPosition(segment.getStartSegmentPosition());
			setStartDataPosition(segment.getStartDataPosition());
			setFullSegmentLength(segment.getFullSegmentLength());
		}
	}
	
	/**
	 * Overwrites only the four location fields in place; the segment's header, state and wrappers
	 * are untouched.
	 */
	public void updateSegmentFromPersistency(SimpleTransactionsSegment segment) {
		if (segment != null) {
			segment.setFilePath(getFilePath());
			segment.setStartSegmentPosition(getStartSegmentPosition());
			segment.setStartDataPosition(getStartDataPosition());
			segment.setFullSegmentLength(getFullSegmentLength());
		}
	}
	
	public long getStartSegmentPosition()
	{
		return startSegmentPosition;
	}
	public void setStartSegmentPosition(long startSegmentPosition)
	{
		this.startSegmentPosition = startSegmentPosition;
	}
	public long getStartDataPosition()
	{
		return startDataPosition;
	}
	public void setStartDataPosition(long startDataPosition)
	{
		this.startDataPosition = startDataPosition;
	}
	public String getFilePath()
	{
		return filePath;
	}
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	public long getFullSegmentLength()
	{
		return fullSegmentLength;
	}
	public void setFullSegmentLength(long fullSegmentLength)
	{
		this.fullSegmentLength = fullSegmentLength;
	}
	
	
}
