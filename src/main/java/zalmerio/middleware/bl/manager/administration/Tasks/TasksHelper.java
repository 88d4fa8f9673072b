/*
 * Builds the list of tasks a user can see, and a map from task id to permission roles. buildModel
 * picks a filter, fetches the tasks, converts each one to a TaskModel and records EDIT_VIEW or
 * VIEW for it. The map is kept on the helper, so getRoles only has data once buildModel has run.
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTask;
import zalmerio.eye.automation.tasks.logssync.SyncLogsTaskFilter;
import zalmerio.eye.site.UserContext;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;
import zalmerio.middleware.bl.manager.administration.datasynctasks.DataSyncTasksHandler;

public class TasksHelper {

    /**
     * Only this exact value selects a SyncLogsTaskFilter; any other filter value, including null,
     * passes a null filter to the task manager.
     */
    protected String dataSyncFilterName = "data-sync-tasks";
    /**
     * Created on the first buildModel call. Later calls on the same helper reuse it and overwrite
     * entries by task id.
     */
    protected Map<String, PermissionRole[]> roles = null;

    public List<TaskModel> buildModel(UserContext userContext, String filter) throws Exception {
        List<TaskModel> result = new ArrayList<>();

        TaskFilter taskFilter = null;
        // Calling equals on the constant lets a null filter fall through without an exception.
        if (dataSyncFilterName.equals(filter)){
            taskFilter = new SyncLogsTaskFilter();
        }
        List<XpoTask> xpoTasks = XpoTaskManager.getInstance().getXpoTasksByFilter(taskFilter, userContext);

        if (roles == null){
            roles = new HashMap<>();
        }

        for (XpoTask xpoTask : xpoTasks) {
            String id = xpoTask.getId();
            result.add(convertModel(xpoTask));

            if (userContext.isTaskEditable(id)){
                roles.put(id, StaticRoles.EDIT_VIEW);
            }else{
                roles.put(id, StaticRoles.VIEW);
            }
        }

        return result;
    }

    /**
     * Sync-log tasks are converted by DataSyncTasksHandler. Any other task is built from its own
     * fields, with null as the fifth constructor argument.
     */
    public TaskModel convertModel(XpoTask xpoTask) {

        DataSyncTasksHandler handler = new DataSyncTasksHandler();

        if (xpoTask instanceof SyncLogsTask){
            return handler.convertDataSyncTask((SyncLogsTask)xpoTask);
        }else {
            return new TaskModel(
                    xpoTask.getId(),
                    xpoTask.getName(),
                    xpoTask.getDescription(),
                    xpoTask.getTypeForDisplay(),
                    null,
                    xpoTask.getStatus().getCurrentStatus());
        }
    }

    public Map<String, PermissionRole[]> getRoles() {
        return roles;
    }

}
