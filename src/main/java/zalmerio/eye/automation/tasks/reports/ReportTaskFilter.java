/*
 * Accepts only tasks whose type equals the reports task type, selecting report tasks.
 */
package zalmerio.eye.automation.tasks.reports;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ReportTaskFilter implements TaskFilter{
	
    public boolean isAccepted(XpoTask task){
        return task.getType().equals(ReportTask.TYPE_REPORT_TASK);
    }
}
