/*
 * Mutable holder pairing a segment id with a StoreFileInfo, passing both as one value; the
 * constructor stores both as given and each can be replaced later through its setter.
 */
package zalmerio.eye.data.store.file;

public class StoreSegmentFileInfoWrapper {
	protected String segmentId;
	protected StoreFileInfo storeFileInfo;

	public StoreSegmentFileInfoWrapper(String segmentId, StoreFileInfo storeFileInfo) {
		super();
		this.segmentId = segmentId;
		this.storeFileInfo = storeFileInfo;
	}

	public String getSegmentId() {
		return segmentId;
	}

	public void setSegmentId(String segmentId) {
		this.segmentId = segmentId;
	}

	public StoreFileInfo getStoreFileInfo() {
		return storeFileInfo;
	}

	public void setStoreFileInfo(StoreFileInfo storeFileInfo) {
		this.storeFileInfo = storeFileInfo;
	}

}
