/*
 * Serializable record of timing data for a directory scan: three long timestamps that stay -1
 * until set and a map from folder string to a long value, all read and written through getters and
 * setters.
 */
package zalmerio.eye.automation.tasks.logssync;

import java.io.Serializable;
import java.util.HashMap;

public class SyncLogsDirectoryScanMeta implements Serializable {

	private static final long serialVersionUID = -8352533453546704970L;

	protected long mostUpdateFolderTime = -1;
	protected long logsSyncTime = -1;
	protected long logsSyncChangeTime = -1;
	protected HashMap<String,Long> foldersTimestamps = new HashMap<String, Long>();
	
	public long getMostUpdateFolderTime() {
		return mostUpdateFolderTime;
	}
	public void setMostUpdateFolderTime(long mostUpdateFolderTime) {
		this.mostUpdateFolderTime = mostUpdateFolderTime;
	}
	public long getLogsSyncTime() {
		return logsSyncTime;
	}
	public void setLogsSyncTime(long logsSyncTime) {
		this.logsSyncTime = logsSyncTime;
	}
	public long getLogsSyncChangeTime() {
		return logsSyncChangeTime;
	}
	public void setLogsSyncChangeTime(long logsSyncChangeTime) {
		this.logsSyncChangeTime = logsSyncChangeTime;
	}
	/**
	 * Returns the stored map itself, so callers change the kept timestamps directly.
	 */
	public HashMap<String, Long> getFoldersTimestamps() {
		return foldersTimestamps;
	}
	public void setFoldersTimestamps(HashMap<String, Long> foldersTimestamps) {
		this.foldersTimestamps = foldersTimestamps;
	}
	
	
	
}
