package zalmerio.eye.media;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

import zalmerio.eye.data.util.FileFilterConfiguration;

/**
 * This class is a root class (extension point) for all remote medias.
 * 
 */
public abstract class AbstractRemoteMedia extends AbstractMedia {

	/**
	 * The account this media works against; it stays null until setAccount is called, and
	 * subclasses such as RemoteXplgMedia dereference it without a null check.
	 */
	protected Account account;
	/**
	 * Defaults to false; only setAdminMode changes it.
	 */
	protected boolean isAdminMode = false;

	/**
	 * Connect to remote device
	 * @return true/false
	 */
	public abstract boolean connect();

	/**
	 * is connected to remote device.
	 * @return true/false
	 */
	public abstract boolean isConnected();

	/**
	 * get home directory
	 * @return directory
	 */
	public abstract String getHomeDir();

	/**
	 * get file type 
	 * @param unixStylePath path
	 * @return file type
	 */
	public abstract int getFileType(String unixStylePath);

	/**
	 * get file type
	 * @param unixStylePath path
	 * @param fileTypes file types
	 * @return file type
	 */
	public abstract int getFileType(String unixStylePath, HashMap fileTypes);

	/**
	 * create local file object
	 * @param dir directory
	 * @param fileName file name
	 * @return created file
	 */
	public abstract File createFile(String dir, XFileInfo fileName);

	/**
	 * getFileList
     * @param directory 
     * @param mode
     * @param filter
     * @param config the filter configuration
	 * @return List of files
	 */
	public abstract XFileInfo[] getList(String directory, int mode, FileFilter filter, FileFilterConfiguration config);
	
	/**
	 * getFileList
     * @param directory 
     * @param mode
	 * @return List of files
	 */
	public XFileInfo[] getList(String directory, int mode) {
		// Passing null for both the filter and the filter configuration asks the subclass for an
		// unfiltered listing, so every override of the four-argument form must accept null in both
		// places.
		return getList(directory, mode, null, null);
	}
	
	/**
	 * get account.
	 * @return account
	 */
	public Account getAccount() {
		return account;
	}

	/**
	 * is adminMode?
	 * @return true/false
	 */
	public boolean isAdminMode() {
		return isAdminMode;
	}

	/**
	 * set account.
	 * @param account account
	 */
	public void setAccount(Account account) {
		this.account = account;
	}

	/**
	 * set admin mode.
	 * @param isAdminMode adminMode
	 */
	public void setAdminMode(boolean isAdminMode) {
		this.isAdminMode = isAdminMode;
	}

}
