/*
 * Carries the directory that a cache backup is written into.
 */
package zalmerio.eye.data.index.cache;

import java.io.File;

public class CacheDataBackupRequest {
	protected File backupDir;

	public CacheDataBackupRequest(File backupDir) {
		super();
		this.backupDir = backupDir;
	}

	public File getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(File backupDir) {
		this.backupDir = backupDir;
	}
}
