/*
 * Base type for mergeable result entries: merge does nothing here and getMemorySize counts 4, so
 * the subclasses call super for both and add their own part.
 */
package zalmerio.eye.data.common.prepared;

import java.io.Serializable;

public abstract class PreparedDataResult implements Serializable, Cloneable {
	private static final long serialVersionUID = 4002917053319636977L;

	public PreparedDataResult() {
	}

	@Override
	public PreparedDataResult clone() throws CloneNotSupportedException {
		return (PreparedDataResult)super.clone();
	}
	
	public void merge(PreparedDataResult result) {
	}
	
	public long getMemorySize() {
		return 4;
	}
}
