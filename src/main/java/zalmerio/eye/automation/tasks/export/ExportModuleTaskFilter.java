/*
 * Accepts a task only when its type string equals the export-module type constant.
 */
package zalmerio.eye.automation.tasks.export;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ExportModuleTaskFilter implements TaskFilter
{

	public boolean isAccepted(XpoTask task)
	{
		return task.getType().equals(ExportModuleTask.TYPE_EXPORT_MODULE);
	}
}
