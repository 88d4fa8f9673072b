/*
 * Holds the file-specific part of a data commit: the directory, the closed store files keyed by
 * file name, and the one file still open. addStoreFileInfo fills the closed-file map, and
 * copyDataCommit extends the superclass copy with these three fields after casting that copy to
 * FileDataCommit, the type createDataCommit returns.
 */
package zalmerio.eye.data.store.file;

import java.util.HashMap;

import zalmerio.eye.data.store.DataCommit;

public class FileDataCommit extends DataCommit
{
	private static final long serialVersionUID = 1741653201121424454L;
	
	protected String directory;
	/**
	 * Stays null until the first addStoreFileInfo call that passes a file info with a non-null
	 * file name.
	 */
	protected HashMap<String, StoreFileInfo> closedFiles;
	protected StoreFileInfo openFile;
	
	
	public FileDataCommit()
	{
		super();
	}
	
	public void addStoreFileInfo(StoreFileInfo storeFileInfo)
	{
		String fileName = (storeFileInfo != null ? storeFileInfo.getFileName() : null);
		if (fileName != null)
		{
			// The map is created here when absent; a null info or null file name is
			// ignored, and a second info with the same name replaces the first.
			if (closedFiles == null)
			{
				closedFiles = new HashMap<String, StoreFileInfo>();
			}
			closedFiles.put(fileName, storeFileInfo);
		}
	}
	public DataCommit copyDataCommit()
	{
		FileDataCommit result = (FileDataCommit)super.copyDataCommit();
		result.setDirectory(getDirectory());	
		
		// The map reference is shared rather than copied: once the map exists, an info added
		// through either commit shows up in both.
		result.setClosedFiles(getClosedFiles());
		result.setOpenFile(getOpenFile());
		
		return result;
	}
	
	protected DataCommit createDataCommit()
	{
		return new FileDataCommit();
	}
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public HashMap<String, StoreFileInfo> getClosedFiles() {
		return closedFiles;
	}

	public void setClosedFiles(HashMap<String, StoreFileInfo> closedFiles) {
		this.closedFiles = closedFiles;
	}

	public StoreFileInfo getOpenFile() {
		return openFile;
	}

	public void setOpenFile(StoreFileInfo openFile) {
		this.openFile = openFile;
	}
	

}
