/*
 * A java.io.File whose behaviour comes from subclasses for files on external media, with nearly
 * every query and operation left abstract. Permission setters always report false, getTotalSpace
 * and getUsableSpace report -1, and isHidden reports false. The filtered list and listFiles forms
 * are built here on the unfiltered abstract list() and listFiles(), applying the filter in memory.
 * A subclass therefore supplies only the plain listings.
 */
package zalmerio.eye.media.ext;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class ExternalFile extends File {

	private static final long serialVersionUID = 3701502800243004477L;

	public ExternalFile(AbstractExternalMedia media, File parent, String child) {
		// The File constructor only composes the path from parent and child; no file system access
		// happens here.
		super(parent, child);
	}

	public ExternalFile(AbstractExternalMedia media, String parent, String child) {
		super(parent, child);
	}

	public ExternalFile(AbstractExternalMedia media, String pathname) {
		super(pathname);
	}

	public ExternalFile(AbstractExternalMedia media, URI uri) {
		super(uri);
	}

	@Override
	public abstract boolean canExecute();

	@Override
	public abstract boolean canRead();

	@Override
	public abstract boolean canWrite();

	@Override
	public abstract int compareTo(File pathname);

	@Override
	public abstract boolean createNewFile() throws IOException;

	@Override
	public abstract boolean delete();

	@Override
	public abstract void deleteOnExit();

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract boolean exists();

	@Override
	public abstract File getAbsoluteFile();

	@Override
	public abstract String getAbsolutePath();

	@Override
	public abstract File getCanonicalFile() throws IOException;

	@Override
	public abstract String getCanonicalPath() throws IOException;

	@Override
	public abstract long getFreeSpace();

	@Override
	public abstract String getName();

	@Override
	public abstract String getParent();

	@Override
	public abstract File getParentFile();

	@Override
	public abstract String getPath();

	/**
	 * Fixed at -1, unlike getFreeSpace, which subclasses must supply.
	 */
	@Override
	public long getTotalSpace() {
		return -1;
	}

	@Override
	public long getUsableSpace() {
		return -1;
	}

	@Override
	public abstract int hashCode();

	@Override
	public abstract boolean isAbsolute();

	@Override
	public abstract boolean isDirectory();

	@Override
	public abstract boolean isFile();

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public abstract long lastModified();

	@Override
	public abstract long length();

	@Override
	public abstract String[] list();

	/**
	 * Only entries accepted by the filter are returned; a null filter accepts every entry.
	 */
	@Override
	public String[] list(FilenameFilter filter) {
		// A null listing or null filter is passed straight back; otherwise names keep list()
		// order, so [a.log, b.txt] with a filter for .log gives [a.log].
		String[] names = list();
		if (names == null || filter == null) {
			return names;
		}
		List<String> accepted = new ArrayList<String>();
		for (String name : names) {
			// The filter receives this file as the directory, as java.io.File does.
			if (filter.accept(this, name)) {
				accepted.add(name);
			}
		}
		return accepted.toArray(new String[accepted.size()]);
	}

	@Override
	public abstract File[] listFiles();

	/**
	 * The filter is applied here too, so only accepted children of an ExternalFile directory
	 * are returned.
	 */
	@Override
	public File[] listFiles(FileFilter filter) {
		// Same null handling as list(FilenameFilter); each child File object is handed to the
		// filter.
		File[] files = listFiles();
		if (files == null || filter == null) {
			return files;
		}
		List<File> accepted = new ArrayList<File>();
		for (File file : files) {
			if (filter.accept(file)) {
				accepted.add(file);
			}
		}
		return accepted.toArray(new File[accepted.size()]);
	}

	@Override
	public File[] listFiles(FilenameFilter filter) {
		File[] files = listFiles();
		if (files == null || filter == null) {
			return files;
		}
		List<File> accepted = new ArrayList<File>();
		for (File file : files) {
			// Only the child's name is tested, paired with this file as the parent directory.
			if (filter.accept(this, file.getName())) {
				accepted.add(file);
			}
		}
		return accepted.toArray(new File[accepted.size()]);
	}

	@Override
	public abstract boolean mkdir();

	@Override
	public abstract boolean mkdirs();

	@Override
	public abstract boolean renameTo(File dest);

	/**
	 * This and the other permission setters below change nothing and report failure.
	 */
	@Override
	public boolean setExecutable(boolean executable, boolean ownerOnly) {
		return false;
	}

	@Override
	public boolean setExecutable(boolean executable) {
		return false;
	}

	@Override
	public abstract boolean setLastModified(long time);

	@Override
	public boolean setReadable(boolean readable, boolean ownerOnly) {
		return false;
	}

	@Override
	public boolean setReadable(boolean readable) {
		return false;
	}

	@Override
	public boolean setReadOnly() {
		return false;
	}

	@Override
	public boolean setWritable(boolean writable, boolean ownerOnly) {
		return false;
	}

	@Override
	public boolean setWritable(boolean writable) {
		return false;
	}

	@Override
	public abstract String toString();

	@Override
	public abstract URI toURI();

}
