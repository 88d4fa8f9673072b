package zalmerio.eye.search.computation.store.file;

import java.io.Serializable;

/**
 * One block of a shared data file: length bytes starting at startPos.
 */
public class SearcComputationSharedFileBlockMeta implements Serializable {
	private static final long serialVersionUID = 4920385137702658213L;
	protected long startPos;
	protected int length;

	public SearcComputationSharedFileBlockMeta(long startPos, int length) {
		this.startPos = startPos;
		this.length = length;
	}

	public long getStartPos() {
		return startPos;
	}

	public int getLength() {
		return length;
	}
}
