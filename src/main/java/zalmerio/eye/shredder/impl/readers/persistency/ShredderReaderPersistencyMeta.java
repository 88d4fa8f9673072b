/*
 * Serializable locator for one saved blob, holding its relative file path, byte offset, length,
 * save time and a compress flag; saveData produces it and readData consumes it.
 */
package zalmerio.eye.shredder.impl.readers.persistency;

import java.io.Serializable;

/**
 * Basic Meta information for {@link ShredderReaderPersistency}
 */
public class ShredderReaderPersistencyMeta implements Serializable {

	/**
	 * Fixed so that metas serialized earlier still deserialize after this class is recompiled.
	 */
	private static final long serialVersionUID = 1477410251070358798L;
	
	protected String relativePath = null;
	/**
	 * A value of -1 in pos, len or savedTime means the field has not been set.
	 */
	protected long pos = -1L;
	protected int len = -1;
	protected long savedTime = -1;
	
	/**
	 * Reading always gunzips; convertToSerialize does not check this flag.
	 */
	protected boolean compress = true;
	
	public ShredderReaderPersistencyMeta() {
		
	}
	
	/**
	 * Leaves savedTime at -1 and compress at true.
	 */
	public ShredderReaderPersistencyMeta(String relativePath, long pos, int len) {
		this.relativePath = relativePath;
		this.pos = pos;
		this.len = len;
	}

	
	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public long getPos() {
		return pos;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

	public int getLen() {
		return len;
	}

	public void setLen(int len) {
		this.len = len;
	}

	public long getSavedTime() {
		return savedTime;
	}

	public void setSavedTime(long savedTime) {
		this.savedTime = savedTime;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	@Override
	public String toString() {
		return "ShredderReaderPersistencyMeta{" +
				"relativePath='" + relativePath + '\'' +
				", pos=" + pos +
				", len=" + len +
				", savedTime=" + savedTime +
				", compress=" + compress +
				'}';
	}
}
