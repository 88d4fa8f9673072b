/*
 * Converts an XpoTask into a TaskModel; TasksHelper picks an implementation per task by class
 * name.
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;

public interface XpoTaskModelConverter {
    TaskModel convert(XpoTask xpoTask);
}
