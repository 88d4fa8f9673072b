package zalmerio.eye.cache.handlers.custom;

import java.io.Serializable;

/**
 * Base of the values kept by CommitMemoryCacheHandler: the id of the commit whose state is held in
 * memory. A cached wrapper is used only while its commit id equals the one asked for.
 */
public class MemoryCommitWrapper implements Serializable {
	private static final long serialVersionUID = -3342217455409514937L;

	protected String commitId = null;

	public MemoryCommitWrapper() {
	}

	public MemoryCommitWrapper(String commitId) {
		this.commitId = commitId;
	}

	public String getCommitId() {
		return commitId;
	}

	public void setCommitId(String commitId) {
		this.commitId = commitId;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[commitId=" + commitId + "]";
	}
}
