/*
 * Wraps a file path with optional caching of its attributes. When switched offline, the
 * modification time, name and length are read once and then served from fields. Names become paths
 * relative to a prefix directory with forward slashes, or the absolute path for the "noCommonDir"
 * prefix. The full-argument constructor fills every attribute up front and marks it read, while
 * resetAttributes, tryToUpdateAttributes and setOffline decide when cached values are read again.
 */
package zalmerio.eye.data.util;

import java.io.File;
import java.io.FileFilter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;

public class ZalmeRioFileWrapper extends FileExtend {

	static final long serialVersionUID = 4939420157310757349L;

	/**
	 * -1 means not read yet; while offline, a non-negative value is served without touching the
	 * file.
	 */
	protected long lastModified = -1;

	protected String name;

	/**
	 * -1 means not read yet; while offline, a non-negative value is served as cached.
	 */
	protected long len = -1;

	/**
	 * -1 means not read yet, -2 means the creation time is unavailable.
	 */
	protected long createdTime = -1;

	protected boolean offline = false;

	protected boolean offlineInit = false;

	protected String preffixDir;

	protected boolean isDirectory = false;
	protected boolean isFile = false;

	protected boolean isNameInit = false;
	protected boolean isModifiedInit = false;
	protected boolean isLengthInit = false;
	protected boolean isDirectoryInit = false;
	protected boolean isFileInit = false;

	public ZalmeRioFileWrapper(String path) {
		super(path);
	}

	public ZalmeRioFileWrapper(File file) {
		this(file, null);
	}

	public ZalmeRioFileWrapper(File file, String preffixDir) {
		this(file, preffixDir, false);
	}

	protected ZalmeRioFileWrapper(File file, boolean disableWin) {
		this(file, null, disableWin);
	}

	/**
	 * offline is still false at this point, so init reads nothing; caching starts only with
	 * setOffline(true).
	 */
	protected ZalmeRioFileWrapper(File file, String preffixDir, boolean disableWin) {
		super(file.getAbsolutePath());
		setPreffixDir(preffixDir);
		init();
	}

	public ZalmeRioFileWrapper(String path, String name, long lastModified, long len, boolean offline, boolean isDirectory) {
		super(path);
		this.name = name;
		this.lastModified = lastModified;
		this.len = len;
		this.isDirectory = isDirectory;
		this.isFile = !isDirectory;
		this.offline = offline;
		isDirectoryInit = true;
		isFileInit = true;
		this.offlineInit = true;
	}

	/**
	 * In offline mode, caches the file attributes.
	 */
	public void init() {
		// If the first reads throw, they are repeated once, and a second failure propagates to the
		// caller.
		if (offline) {
			try {
				lastModified = super.lastModified();
				name = normalName(super.getName());
				len = super.length();
			}
			catch (Exception exc) {
				lastModified = super.lastModified();
				name = normalName(super.getName());
				len = super.length();
			}
			offlineInit = true;
		}
	}

	@Override
	public long lastModified() {
		try {
			// After a reset to -1 the time is read and cached again while offline. Any other
			// negative value sends every call to the file system.
			if (offline && lastModified == -1) {
				return lastModified = super.lastModified();
			}
			else if (offline && lastModified >= 0) {
				return lastModified;
			}
			else {
				return super.lastModified();
			}
		}
		catch (Exception exc) {
			return super.lastModified();
		}
	}

	@Override
	public String getName() {
		if (offline && !offlineInit && name == null) {
			name = normalName(super.getName());
		}
		// Online, an unset name is normalised on every call without being stored.
		return (!offline && name == null)
				? normalName(super.getName())
				: name
				;
	}

	/**
	 * Returns the path relative to the prefix directory, or the absolute path
	 * when the prefix directory is "noCommonDir".
	 */
	protected String normalName(String name) {
		if (name == null) {
			return name;
		}
		if (preffixDir != null && preffixDir.equals("noCommonDir")) {
			return getAbsolutePath();
		}
		// Prefix /data and file /data/logs/a.txt give logs/a.txt. Prefix /dat does not match
		// /data/x, because the character after the prefix must be a separator unless the prefix
		// already ends in one.
		if (name != null && preffixDir != null && preffixDir.length() > 0) {
			File preffixFile = new File(preffixDir);
			String preffixStr = preffixFile.getAbsolutePath();
			String fileStr = getAbsolutePath();
			if (fileStr.startsWith(preffixStr) && fileStr.length() > preffixStr.length()
					&& (preffixStr.endsWith("/") || preffixStr.endsWith("\\")
							|| fileStr.charAt(preffixStr.length()) == '/'
							|| fileStr.charAt(preffixStr.length()) == '\\')) {
				name = fileStr.substring(
						preffixStr.length()
						+ (preffixStr.endsWith("/") || preffixStr.endsWith("\\")
								? 0 : 1
								));
			}
			// Runs whether or not the prefix matched, so an unmatched name keeps its own text but
			// with forward slashes.
			name = name.replaceAll("\\\\", "/");
		}
		return name;
	}

	public void updateName() {
		name = normalName((name != null) ? name : super.getName());
	}

	@Override
	public long length() {
		try {
			// After resetAttributes, offlineInit stays true, so a len of -1 skips this branch and
			// the length is read live on every call, unlike lastModified.
			if (offline && !offlineInit && len == -1) {
				return len = super.length();
			}
			else if (offline && len >= 0) {
				return len;
			}
			return super.length();
		}
		catch (Exception exc) {
			return super.length();
		}
	}

	@Override
	public boolean isDirectory() {
		// Read once and never cleared, not even by resetAttributes; isFile follows the same rule.
		if (!isDirectoryInit) {
			isDirectory = super.isDirectory();
			isDirectoryInit = true;
		}
		return isDirectory;
	}

	@Override
	public boolean isFile() {
		if (!isFileInit) {
			isFile = super.isFile();
			isFileInit = true;
		}
		return isFile;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		setOffline(offline, true);
	}

	public void setOffline(boolean offline, boolean offlineInit) {
		boolean changed = this.offline != offline;
		this.offline = offline;
		// init runs only when the state actually changes and offlineInit is true; switching to
		// online makes init do nothing.
		if (changed && offlineInit) {
			init();
		}
	}

	public String getPreffixDir() {
		return preffixDir;
	}

	public void setPreffixDir(String preffixDir) {
		this.preffixDir = preffixDir;
	}

	@Override
	public File[] listFiles() {
		return super.listFiles();
	}

	@Override
	public File[] listFiles(FileFilter filter) {
		return super.listFiles(filter);
	}

	public void setExtLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public void resetAttributes() {
		lastModified = -1;
		len = -1;
	}

	/**
	 * Reads one byte from the file, then drops the cached attributes.
	 */
	public void tryToUpdateAttributes() {
		try (RandomAccessFile rac = new RandomAccessFile(this, "r")) {
			rac.read();
		}
		catch (Exception exc) {
		}
		resetAttributes();
	}

	/**
	 * Returns the creation time, or the last modified time if it is unavailable.
	 */
	public long getCreatedTime() {
		// A failed read stores -2 so the attribute view is not queried again; setCreatedTime(-1)
		// forces a new attempt.
		if (createdTime == -1) {
			try {
				BasicFileAttributes view = Files.getFileAttributeView(
						toPath(),
						BasicFileAttributeView.class).readAttributes();
				if (view != null) {
					FileTime time = view.creationTime();
					if (time != null) {
						createdTime = time.toMillis();
					}
				}
			}
			catch (Exception exc) {
			}
			if (createdTime == -1) {
				createdTime = -2;
			}
		}
		if (createdTime == -2) {
			return lastModified();
		}
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

}
