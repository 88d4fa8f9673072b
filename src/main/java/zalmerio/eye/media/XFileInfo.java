package zalmerio.eye.media;

import java.io.Serializable;

/**
 * A file or folder as a media lists it: its name, the directory it was listed from, whether it is
 * a directory, its size in bytes and its last update time in milliseconds.
 */
public class XFileInfo implements Serializable {
	private static final long serialVersionUID = -2203785216396245823L;

	protected String name = null;

	protected String directory = null;

	protected boolean isDirectory = false;

	protected long size = 0;

	protected long lastupdate = 0;

	public XFileInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(long lastupdate) {
		this.lastupdate = lastupdate;
	}

	public String toString() {
		return (directory == null ? "" : directory + "/") + name + (isDirectory ? " [dir]" : " (" + size + " bytes)");
	}
}
