/*
 * Accepts only non-null tasks whose type equals the JMS task type key.
 */
package zalmerio.eye.automation.tasks.jms;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class JMSTaskFilter implements TaskFilter {

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * zalmerio.eye.automation.tasks.TaskFilter#isAccepted(zalmerio.eye.automation
	 * .tasks.XpoTask)
	 */
	public boolean isAccepted(XpoTask task) {
		// A null task is rejected here rather than failing on getType.
		if (task == null) {
			return false;
		}
		return task.getType().equals(JMSTask.TYPE_JMS_TASK);
	}

}
