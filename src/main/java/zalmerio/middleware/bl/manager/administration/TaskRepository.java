/*
 * Lists every task from the XpoTaskManager as a TaskModel with its display type and current
 * status. On filter, each cached task is marked selected or not by its id.
 */
package zalmerio.middleware.bl.manager.administration;

import java.util.ArrayList;
import java.util.List;

import zalmerio.eye.automation.tasks.XpoTask;
import zalmerio.eye.automation.tasks.XpoTaskManager;
import zalmerio.middleware.bl.commons.LoadingQuery;
import zalmerio.middleware.bl.commons.ModelRepository;
import zalmerio.middleware.bl.commons.UserData;
import zalmerio.middleware.bl.commons.modelFilters.ModelFilter;
import zalmerio.middleware.bl.manager.administration.pojo.TaskModel;
import zalmerio.middleware.common.ZalmeRioResponse;

public class TaskRepository extends ModelRepository<List<TaskModel>>{

    private static final String CACHE_KEY = "tasksCache";

    public TaskRepository(UserData userData) {
        super(userData,CACHE_KEY);
    }

    @Override
    public List<TaskModel> buildModel() throws Exception {
        List<TaskModel> result = new ArrayList<>();
        List<XpoTask> xpoTasks = XpoTaskManager.getInstance().getAllXpoTasks();
        for(XpoTask xpoTask: xpoTasks){
            // One TaskModel per task, in the manager's order, with none skipped.
            result.add(convertModel(xpoTask));
        }

        return result;
    }

    private TaskModel convertModel(XpoTask xplgModel) {
        return new TaskModel(xplgModel.getId(),xplgModel.getName(),xplgModel.getDescription(),xplgModel.getTypeForDisplay(),null,xplgModel.getStatus().getCurrentStatus());
    }

    @Override
    public Object filter(List<ModelFilter> filters, ZalmeRioResponse response, LoadingQuery query) {
        // A null model is returned as null, and every task's selected flag is overwritten on each
        // call.
        if(model!=null) {
            for (TaskModel task : model) {
                task.setSelected(runFilters(filters, task.getId()));
            }
        }
        return model;
    }
}
