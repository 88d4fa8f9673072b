/*
 * Accepts only non-null tasks whose type equals the REST API type that RestApiTask's constructor
 * sets.
 */
package zalmerio.eye.automation.tasks.restapi;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;

public class RestApiTaskFilter implements TaskFilter  {

    public boolean isAccepted(XpoTask task) {
        if (task == null)
            return false;
        return task.getType().equals(RestApiTask.TYPE_REST_API_TASK);
    }
}
