package com.zalmerio.logcollection.data.writers;

import java.util.List;

/**
 * Metadata of an archive zip writer: besides the file target, the archive path prefix in use
 * (currentPath) and the earlier prefixes whose folders may still hold archive files.
 */
public class ArchiveWriterMetaData extends FileWriterMetaData {

	private static final long serialVersionUID = 5436870297142035917L;

	protected String currentPath;

	protected List<String> previousPaths;

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public List<String> getPreviousPaths() {
		return previousPaths;
	}

	public void setPreviousPaths(List<String> previousPaths) {
		this.previousPaths = previousPaths;
	}

	@Override
	public String toString() {
		return super.toString() + ", currentPath: " + currentPath + ", previousPaths: " + previousPaths;
	}
}
