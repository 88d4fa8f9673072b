package zalmerio.flux.tasks.upstream;

import zalmerio.eye.automation.tasks.logssync.SyncLogsDirectoryRunner;

/**
 * Used for running upstream sync tasks
 *
 */
public class UpstreamSyncLogsDirectoryRunner extends SyncLogsDirectoryRunner {

}
