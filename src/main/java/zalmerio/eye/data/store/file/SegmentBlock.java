/*
 * Block that also carries a segment id, which copy transfers along with the base block data.
 */
package zalmerio.eye.data.store.file;

public class SegmentBlock extends Block {
	protected String segmentId;

	public SegmentBlock() {
		super();
	}

	public SegmentBlock(String segmentId) {
		this.segmentId = segmentId;
	}

	@Override
	public void copy(Block block) {
		super.copy(block);
		// A plain Block source leaves this block's existing segment id unchanged.
		if (block instanceof SegmentBlock) {
			setSegmentId(((SegmentBlock) block).getSegmentId());
		}
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}
}
