package zalmerio.eye.data.store.file;

/**
 * Files info of one data segment: block ids are handed out per segment, and the segment id it
 * belongs to is kept with it.
 */
public class ZalmerioDataSegmentFilesInfo extends ZalmerioFilesInfo {

	private static final long serialVersionUID = 4127735118022460591L;

	protected String segmentId;

	public ZalmerioDataSegmentFilesInfo(String segmentId) {
		super();
		this.segmentId = segmentId;
	}

	public String getSegmentId() {
		return segmentId;
	}

}
