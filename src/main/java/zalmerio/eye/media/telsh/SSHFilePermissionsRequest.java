/*
 * Describes which checks to perform on a path: existence, read permission and write permission.
 */
package zalmerio.eye.media.telsh;

public class SSHFilePermissionsRequest {

	protected String path;

	/**
	 * Existence is checked by default, while the read and write flags default to false.
	 */
	protected boolean checkExists = true;
	protected boolean checkReadPermissions;
	protected boolean checkWritePermissions;

	/**
	 * Constructor requesting only existance, 
	 * read and write permissions are not checked
	 * @param path
	 */
	public SSHFilePermissionsRequest(String path) {
		// The read and write checks keep their false defaults here.
		this.path = path;
		this.checkExists = true;
	}

	/**
	 * Lets any mix of the three checks be requested, including none at all.
	 */
	public SSHFilePermissionsRequest(String path, 
			boolean checkExists, 
			boolean checkReadPermissions, 
			boolean checkWritePermissions) {
		this.path = path;
		this.checkExists = checkExists;
		this.checkReadPermissions = checkReadPermissions;
		this.checkWritePermissions = checkWritePermissions;
	}	

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isCheckExists() {
		return checkExists;
	}

	public void setCheckExists(boolean checkExists) {
		this.checkExists = checkExists;
	}

	public boolean isCheckReadPermissions() {
		return checkReadPermissions;
	}

	public void setCheckReadPermissions(boolean checkReadPermissions) {
		this.checkReadPermissions = checkReadPermissions;
	}

	public boolean isCheckWritePermissions() {
		return checkWritePermissions;
	}

	public void setCheckWritePermissions(boolean checkWritePermissions) {
		this.checkWritePermissions = checkWritePermissions;
	}

}
