/*
 * Parameters handed to the extra-data save, load and delete calls: the target commit id, a
 * detailed flag, a lazy-loading flag with its time value (-1 when not set) and a raw info map. The
 * class is abstract, so callers use subclasses.
 */
package zalmerio.eye.data.store;

import java.util.HashMap;

public abstract class DataCommitExtraDataInfo {
	protected String dataCommitId;
	protected boolean detailed = false;
	protected boolean allowLazyLoading = false;
	protected long dataLazyTime = -1;
	protected HashMap infoMap;
	
	public String getDataCommitId() {
		return dataCommitId;
	}

	public void setDataCommitId(String dataCommitId) {
		this.dataCommitId = dataCommitId;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public void setDetailed(boolean detailed) {
		this.detailed = detailed;
	}
	
	public boolean isAllowLazyLoading() {
		return allowLazyLoading;
	}

	public void setAllowLazyLoading(boolean allowLazyLoading) {
		this.allowLazyLoading = allowLazyLoading;
	}

	public HashMap getInfoMap() {
		return infoMap;
	}

	public void setInfoMap(HashMap infoMap) {
		this.infoMap = infoMap;
	}

	public long getDataLazyTime() {
		return dataLazyTime;
	}

	public void setDataLazyTime(long dataLazyTime) {
		this.dataLazyTime = dataLazyTime;
	}
}
