/*
 * Builds task models for a user, optionally limited to data-sync tasks, and records a permission
 * role for each task in a map read back through getRoles. Each task is converted by a converter
 * class named on the task, or by this class's own convert when the task names none.
 */
package zalmerio.middleware.bl.manager.administration.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.eye.automation.tasks.GenericTaskFilter;
import zalmerio.eye.automation.tasks.TaskFilter;
import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.eye.site.UserContext;
import zalmerio.eye.util.Configurator;
import zalmerio.eye.util.StringUtil;
import zalmerio.middleware.bl.manager.administration.Tasks.pojo.TaskModel;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;

public class TasksHelper implements XpoTaskModelConverter {

    /**
     * Only this exact filter value selects the "syncLogs" generic filter; any other value, null
     * included, passes a null filter to the task manager.
     */
    protected String dataSyncFilterName = "data-sync-tasks";

    /**
     * Created on the first buildModel call and kept across calls, so roles for ids from earlier
     * calls remain; it is null until then.
     */
    protected Map<String, PermissionRole[]> roles = null;

    public TasksHelper() {

    }

    public List<TaskModel> buildModel( UserContext userContext, String filter) throws Exception {
        List<TaskModel> result = new ArrayList<>();

        TaskFilter taskFilter = null;
        if (dataSyncFilterName.equals(filter)) {
            taskFilter = new GenericTaskFilter("syncLogs");
        }

        List<XpoTask> xpoTasks = XpoTaskManager.getInstance().getXpoTasksByFilter(taskFilter, userContext);

        if (roles == null) {
            roles = new HashMap<>();
        }

        for (XpoTask xpoTask : xpoTasks) {
            String id = xpoTask.getId();
            // An entry can be null when a named converter class yields no instance.
            result.add(convertModel(xpoTask));
            // Editable tasks get EDIT_VIEW, and all other tasks get VIEW.
            if (userContext.isTaskEditable(id)) {
                roles.put(id, StaticRoles.EDIT_VIEW);
            } else {
                roles.put(id, StaticRoles.VIEW);
            }
        }

        return result;
    }

    /**
     * Asks Configurator for a new converter instance on every call; an instance of the wrong type
     * would fail the cast with a ClassCastException.
     */
    public TaskModel convertModel(XpoTask xpoTask) {
        String classKey = xpoTask.getModelConverterClass();
        if (StringUtil.isNotEmpty(classKey)) {
            XpoTaskModelConverter converter = (XpoTaskModelConverter) Configurator.createInstance(classKey);
            if (converter != null) {
                return converter.convert(xpoTask);
            } else {
                return null;
            }
        } else {
            return this.convert(xpoTask);
        }
    }

    public Map<String, PermissionRole[]> getRoles() {
        return roles;
    }

	@Override
	public TaskModel convert(XpoTask xpoTask) {
        // Uses the display form of the task type and the current status from the task's status
        // object; the fifth argument is left null.
        TaskModel taskModel = new TaskModel(xpoTask.getId(), xpoTask.getName(), xpoTask.getDescription(), xpoTask.getTypeForDisplay(), null, xpoTask.getStatus().getCurrentStatus());
        return taskModel;
	}
}
