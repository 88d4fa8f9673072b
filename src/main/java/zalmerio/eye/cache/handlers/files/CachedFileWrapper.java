package zalmerio.eye.cache.handlers.files;

import java.io.Serializable;

/**
 * A file's content as held in a memory cache, with the time it was last modified (in
 * milliseconds). The time is compared with the file's own lastModified to tell whether the cached
 * content or the file is newer.
 */
public class CachedFileWrapper<T> implements Serializable {
	private static final long serialVersionUID = 2316029417326655062L;

	private T content;

	private long lastModified;

	public CachedFileWrapper(T content, long lastModified) {
		this.content = content;
		this.lastModified = lastModified;
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public String toString() {
		return String.valueOf(content);
	}
}
