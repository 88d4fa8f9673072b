/*
 * Accepts tasks whose type equals the report task type key.
 */
package zalmerio.eye.automation.tasks.logic.report;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ReportTaskFilter implements TaskFilter {

	public boolean isAccepted(XpoTask task) {
		return task.getType().equals(ReportTask.TYPE_REPORT_TASK );
	}
}
