package zalmerio.eye.automation.tasks.logssync;

/**
 * A SyncLogsDirectoryResult object groups a result (could be also
 * a failure) associated with the syncing process for a log directory. 
 */
public class SyncLogsDirectoryResult extends SyncLogsAbstractFileResult {
		
	private static final long serialVersionUID = -991790001830415245L;
	
	/**
	 * The cast fails if the stored meta object is not a SyncLogsDirectoryMeta.
	 */
	public SyncLogsDirectoryMeta getDirectoryMeta() {
		return (SyncLogsDirectoryMeta) getFileMeta();
	}

}
