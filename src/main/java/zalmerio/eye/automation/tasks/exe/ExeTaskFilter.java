/*
 * Task filter that accepts only tasks whose type is the local exe type.
 */
package zalmerio.eye.automation.tasks.exe;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ExeTaskFilter implements TaskFilter {

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(ExeTask.TYPE_EXE);
	}

}
