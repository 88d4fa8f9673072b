/*
 * Serializable, cloneable holder for one flag telling whether forced collection is needed; clone
 * is a plain field copy.
 */
package zalmerio.eye.data.store.log;

import java.io.Serializable;

public class CommitLogSourceExtraData implements Serializable, Cloneable {
	private static final long serialVersionUID = -9147596953538858250L;
	
	protected boolean forceCollectionNeeded = false;

	public boolean isForceCollectionNeeded() {
		return forceCollectionNeeded;
	}

	public void setForceCollectionNeeded(boolean forceCollectionNeeded) {
		this.forceCollectionNeeded = forceCollectionNeeded;
	}
	
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
