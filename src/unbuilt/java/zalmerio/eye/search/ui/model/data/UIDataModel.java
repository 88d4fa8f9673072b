/*
 * Serializable base for UI data that stores a last-updated value, which is -1 by default.
 */
package zalmerio.eye.search.ui.model.data;

import java.io.Serializable;

public class UIDataModel implements Serializable{
	private static final long serialVersionUID = -1623441206217282372L;
	
	protected long lastUpdated = -1;

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
