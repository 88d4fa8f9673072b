/*
 * Holds the state shared by UI data models: a last-updated value that starts at -1L, meaning never
 * set, and a completed flag that starts false; clone is a shallow field copy that subclasses and
 * this package can call.
 */
package zalmerio.eye.search.ui.model.data;

import java.io.Serializable;

public class UIDataModel implements Serializable, Cloneable {
	private static final long serialVersionUID = -1623441206217282372L;

	protected long lastUpdated = -1L;
	protected boolean completed  = false;

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Protected here so UIDataModelManager, in the same package, can clone stored models.
	 */
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}
	
	
}
