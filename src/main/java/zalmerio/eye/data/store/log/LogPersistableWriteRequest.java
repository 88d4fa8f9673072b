/*
 * A write request for log data. It holds the log's LbmPersistencyInfo, a flag for whether source
 * keys are written, and post-commit info with a maximum time. The class only stores these values
 * for the code that handles the write; it reads none of them itself.
 */
package zalmerio.eye.data.store.log;

import zalmerio.eye.data.store.data.PersistableWriteRequest;
import zalmerio.eye.data.store.data.PostCommitInfo;

public class LogPersistableWriteRequest extends PersistableWriteRequest {
	
	protected LbmPersistencyInfo lbmPersistencyInfo;	
	/**
	 * Defaults: source keys are not written and there is no post-commit info. postCommitMaxTime
	 * starts at 0, the default for a Java long field.
	 */
	protected boolean writeSourceKeys = false;
	protected PostCommitInfo postCommitInfo = null;
	protected long postCommitMaxTime;
	
	public LbmPersistencyInfo getLbmPersistencyInfo() {
		return lbmPersistencyInfo;
	}

	public void setLbmPersistencyInfo(LbmPersistencyInfo lbmPersistencyInfo) {
		this.lbmPersistencyInfo = lbmPersistencyInfo;
	}

	public boolean isWriteSourceKeys() {
		return writeSourceKeys;
	}

	public void setWriteSourceKeys(boolean writeSourceKeys) {
		this.writeSourceKeys = writeSourceKeys;
	}

	public PostCommitInfo getPostCommitInfo() {
		return postCommitInfo;
	}

	public void setPostCommitInfo(PostCommitInfo postCommitInfo) {
		this.postCommitInfo = postCommitInfo;
	}

	public long getPostCommitMaxTime() {
		return postCommitMaxTime;
	}

	public void setPostCommitMaxTime(long postCommitMaxTime) {
		this.postCommitMaxTime = postCommitMaxTime;
	}
}
