/*
 * Serializable base for repository metadata whose getters return -1 or null as "not set" defaults,
 * which subclasses replace with real values.
 */
package zalmerio.eye.search.computation.store;

import java.io.Serializable;

public abstract class SearcComputationSharedMeta implements Serializable {
	private static final long serialVersionUID = 1088898010888047233L;

	public long getStartTime() {
		return -1;
	}
	public long getEndTime() {
		return -1;
	}
	public long getStep() {
		return -1;
	}
	public String getSource(){
		return null;
	}
}
