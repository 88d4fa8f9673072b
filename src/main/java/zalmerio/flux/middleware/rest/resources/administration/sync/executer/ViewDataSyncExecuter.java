/*
 * Lists every data sync for a view screen and tags each one with the roles the current user holds
 * on it. getListModel reads all syncs from the DataSyncManager singleton and picks edit-and-view
 * or view-only roles for each sync id from the user context. It then converts the syncs into the
 * generic list model and registers the role map with the base executer before returning the list.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;
import zalmerio.middleware.bl.manager.administration.Users.pojo.PermissionRole;
import zalmerio.middleware.bl.manager.administration.Users.pojo.StaticRoles;

public class ViewDataSyncExecuter extends ListViewBEExecuter {

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("View data syncs", AuditActionType.VIEW, AuditActionContext.DATA_SYNC);
    }


    @Override
    protected List<Object> getListModel() {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();

        List<DataSync> items = dataSyncManager.listAll();
        Map<String, PermissionRole[]> roles = new HashMap<>();
        for (DataSync item : items) {
            String id = item.getId();
            // Roles are keyed by sync id, so if two syncs share an id only the roles for the later
            // one are kept.
            if (getUserContext().isTaskEditable(id)) {
                roles.put(id, StaticRoles.EDIT_VIEW);
            } else {
                roles.put(id, StaticRoles.VIEW);
            }
        }
        List<Object> list = convert(items, new Object());
        setRoles(roles);
        return list;
    }
}
