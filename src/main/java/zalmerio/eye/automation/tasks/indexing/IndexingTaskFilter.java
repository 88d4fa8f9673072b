/*
 * Accepts only tasks whose type string equals the indexing task type constant.
 */
package zalmerio.eye.automation.tasks.indexing;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class IndexingTaskFilter implements TaskFilter
{
	public boolean isAccepted(XpoTask task)
	{
		return task.getType().equals(IndexingTask.TYPE_INDEXING);
	}
}
