/*
 * Describes a data store by its directory and the set of file names belonging to it.
 */
package zalmerio.eye.data.store.file;

import java.io.File;
import java.util.HashSet;

import zalmerio.eye.data.store.ZalmerioDataInfoDescriptor;

public class ZalmerioFilesInfoDescriptor extends ZalmerioDataInfoDescriptor {
	protected File directory;
	protected HashSet<String> files = new HashSet<String>();
	
	/**
	 * True only when the file set is non-null and holds at least one name.
	 */
	protected boolean descriptorOk() {
		return files != null && files.size() > 0;
	}

	public File getDirectory() {
		return directory;
	}
	public void setDirectory(File directory) {
		this.directory = directory;
	}
	public HashSet<String> getFiles() {
		return files;
	}
	public void setFiles(HashSet<String> files) {
		this.files = files;
	}
}
