/*
 * Represents a file reported by a media source rather than the local disk. Length, last-modified
 * time and the directory flag are values stored by callers, while existence, read, write, delete
 * and rename return fixed answers. Paths use forward slashes, and getName yields the path relative
 * to a common prefix directory when one is set.
 */
package zalmerio.eye.data.log.external;

import java.io.File;

import zalmerio.eye.data.util.FileExtend;

public class MediaFile extends FileExtend {

	private static final long	serialVersionUID	= -2908477523809953033L;

	private long				length;

	private long				lastModified;

	private boolean				isDirectory;

	/*
	 * It's a commun path prefix to all medias files, i.e: the common parent directory
	 * it is used to remove the prefix from the name in normalName() 
	 */
	protected String			prefixDir;

	/**
	 * Name is the name used by ZalmeRio
	 */
	protected String			name;

	public MediaFile(String path) {
		super(path);
	}
	
	public MediaFile(String parent, String child) {
		super(parent, child);
	}
	
	public String getPath() {
		// replace all \ by /
		return super.getPath().replaceAll("\\\\", "/");
	}
	
	/**
	 * Returns the whole path when it contains no "/", where File.getParent would return null.
	 */
	public String getParent() {
		String parent = getPath();

		int index = parent.lastIndexOf("/");
		if (index > -1) {
			parent = parent.substring(0, index);
		}

		return parent;
	}

	public File getParentFile() {
		String parent = getPath();

		int index = parent.lastIndexOf("/");
		if (index > -1) {
			parent = parent.substring(0, index);
		}

		return new MediaFile(parent);
	}

	/**
	 * A name stored by setName or updateName wins; otherwise the last path segment, or "/" itself,
	 * goes through normalName.
	 */
	public String getName() {
		if (name != null) {
			return name;
		}

		String path = getPath();

		String name = path;
		if (!path.equals("/")) {
			name = path.substring(path.lastIndexOf("/") + 1);
		}

		return normalName(name);
	}

	protected String normalName(String name) {
		if (name == null)
			return name;
		
		String prefDir = getPrefixDir();
		

		// Means that the prefix dir was not found
		if(prefDir != null && prefDir.equals("noCommonDir")) {
			return name;
		}

		// The prefix is stripped from the full path, not from name; e.g. prefix "logs" and path
		// "/logs/a/b.txt" give "/logs", then "a/b.txt". A path that does not start with the prefix
		// keeps its plain name.
		if (name != null && prefDir != null && prefDir.length() > 0) {
			String fileStr = getPath();

			if (fileStr.startsWith("/") && !prefDir.startsWith("/"))
				prefDir = "/" + prefDir;

			if (fileStr != null && fileStr.startsWith(prefDir)) {
				if (prefDir.endsWith("/") || prefDir.endsWith("\\"))
					name = fileStr.substring(prefDir.length());
				else if (fileStr.length() > prefDir.length())
					name = fileStr.substring(prefDir.length() + 1);
			}

			name = name.replaceAll("\\\\", "/");
		}

		return name;
	}

	public void updateName() {
		// Stores the normalised name, falling back to the superclass name, so later getName calls
		// return it directly.
		name = normalName(name != null ? name : super.getName());
	}

	public long length() {
		return length;
	}

	public long lastModified() {
		return lastModified;
	}

	public void close() {
	}

	public boolean canRead() {
		return true;
	}

	public boolean canWrite() {
		return false;
	}

	public boolean delete() {
		return false;
	}

	public boolean exists() {
		return true;
	}

	public boolean isDirectory() {
		return isDirectory;
	}
	
	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
	
	public boolean renameTo(File dest) {
		return false;
	}

	public boolean setLength(long length) {
		this.length = length;
		return true;
	}

	public boolean setLastModified(long time) {
		lastModified = time;
		return true;
	}

	public boolean setReadOnly(long time) {
		return false;
	}

	public String getPrefixDir() {
		return prefixDir;
	}

	public void setPrefixDir(String prefixDir) {
		this.prefixDir = prefixDir;
	}

	public void setName(String name) {
		this.name = name;
	}
}
