/*
 * Task filter that accepts only tasks whose type is the SSH exe type.
 */
package zalmerio.eye.automation.tasks.exe;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class SshExeTaskFilter implements TaskFilter {

	public boolean isAccepted(XpoTask t) {
		return t.getType().equals(ExeTask.TYPE_SSH_EXE);
	}

}
