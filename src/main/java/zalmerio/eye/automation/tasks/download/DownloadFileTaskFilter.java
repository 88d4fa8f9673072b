/*
 * Accepts a task only when it is non-null and its type equals the downloadFile type.
 */
package zalmerio.eye.automation.tasks.download;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class DownloadFileTaskFilter implements TaskFilter{

	public boolean isAccepted(XpoTask task) {
		if(task == null)return false;
		return (task.getType().equals(DownloadFileTask.TYPE_DOWNLOAD_FILE));
	}

	
}
