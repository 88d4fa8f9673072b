/*
 * Holds a last-modified time for stored metadata, which is -1 until set.
 */
package zalmerio.eye.search.computation.store;

public class SearchComputationSharedMetaInfo {
	protected long lastModified=-1;

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
}
