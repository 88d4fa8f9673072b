package zalmerio.eye;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serialized form of the ModuleMemberManager module cache: the module id to
 * module map and the last modification time of the members it was built from.
 */
public class ModuleMemberManagerCache implements Serializable {

	private static final long serialVersionUID = 1L;

	protected HashMap hash;

	/**
	 * -1 means no modification time was set
	 */
	protected long lastModified = -1;

	public HashMap getHash() {
		return hash;
	}

	public void setHash(HashMap hash) {
		this.hash = hash;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
