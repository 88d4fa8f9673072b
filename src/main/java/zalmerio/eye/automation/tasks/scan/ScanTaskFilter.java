/*
 * Accepts only tasks whose type is exactly the case-sensitive string "scan".
 */
package zalmerio.eye.automation.tasks.scan;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class ScanTaskFilter implements TaskFilter
{
    public boolean isAccepted(XpoTask task)
    {
        return task.getType().equals("scan");
    }
}
