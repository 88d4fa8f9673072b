/*
 * Accepts exactly those tasks whose getType() equals the URL task type "url".
 */
package zalmerio.eye.automation.tasks.url;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class URLTaskFilter implements TaskFilter
{

	@Override
	public boolean isAccepted(XpoTask task)
	{
		return task.getType().equals(URLTask.TYPE_URL);
	}

}
