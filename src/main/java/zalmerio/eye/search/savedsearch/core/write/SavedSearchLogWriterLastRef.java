package zalmerio.eye.search.savedsearch.core.write;

import zalmerio.eye.search.savedsearch.data.computation.modules.common.PerisistencyResultInfo;

/**
 * Last file written by the log writer: its path relative to the saved search repository, its
 * modification time and its length at that time.
 */
public class SavedSearchLogWriterLastRef extends PerisistencyResultInfo {

	private static final long serialVersionUID = -4218810567103950624L;

	public static final String TYPE = "log_last_ref";

	protected String filePath = null;

	protected long lastModified = -1;

	protected long length = 0;

	public SavedSearchLogWriterLastRef() {
		this.type = TYPE;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}
}
