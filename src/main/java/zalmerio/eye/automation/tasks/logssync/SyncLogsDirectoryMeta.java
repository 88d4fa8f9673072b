package zalmerio.eye.automation.tasks.logssync;

/**
 * This class groups meta information about a directory associated with
 * a syncing task.
 * <br></br>The syncing meta information for directories is the same as the one
 * used for files.
 */
public class SyncLogsDirectoryMeta extends SyncLogsFileMeta {
		
	/**
	 * Adds nothing; directories carry the same meta data as files.
	 */
	private static final long serialVersionUID = 873660010974098904L;
	
}
