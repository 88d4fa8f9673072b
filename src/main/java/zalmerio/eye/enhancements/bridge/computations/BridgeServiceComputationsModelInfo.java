package zalmerio.eye.enhancements.bridge.computations;

import java.io.Serializable;

/**
 * Freshness of a computations model: when its source was last modified and when the model was
 * last updated from it; -1 means unknown.
 */
public class BridgeServiceComputationsModelInfo implements Serializable {

	private static final long serialVersionUID = -6617335478392157316L;

	protected long lastModified = -1;
	protected long lastUpdated = -1;

	public BridgeServiceComputationsModelInfo() {

	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
