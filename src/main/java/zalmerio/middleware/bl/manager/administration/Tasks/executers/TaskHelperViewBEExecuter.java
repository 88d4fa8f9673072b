/*
 * Serves the task list for the current user. It passes filterType to TasksHelper and hands the
 * helper's role map to the base executer.
 */
package zalmerio.middleware.bl.manager.administration.Tasks.executers;

import java.util.List;

import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Tasks.TasksHelper;

public class TaskHelperViewBEExecuter extends ListViewBEExecuter {

    private String filterType = null;
    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
    }

    @Override
    protected List<Object> getListModel() throws Exception {

        TasksHelper helper = new TasksHelper();
        List<Object> list = convert(helper.buildModel(getUserContext(), filterType), new Object());
        // This must follow buildModel, because the helper only fills its role map there; called
        // earlier it would pass null.
        setRoles(helper.getRoles());

        return list;
    }

    public void setFilterType(String filterType) {
        this.filterType = filterType;
    }
}
