/*
 * Accepts only tasks whose type equals the log sync type constant.
 */
package zalmerio.eye.automation.tasks.logssync;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SyncLogsTaskFilter implements TaskFilter{

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(SyncLogsTask.TYPE_SYNC_LOGS);
	}

}
