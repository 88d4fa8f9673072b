/*
 * Accepts a task only when its type string equals the sync-logs type.
 */
package zalmerio.eye.automation.tasks.logssync;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SyncLogsTaskFilter implements TaskFilter{

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(SyncLogsTask.TYPE_SYNC_LOGS);
	}

}
