/*
 * Supplies the list view of data sync policies: getListModel reads every policy from the shared
 * DataSyncManager instance and hands them to the ListViewBEExecuter base as a plain object list,
 * while getAuditMessage files the request as a VIEW action in the DATA_SYNC audit context.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSyncPolicy;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.executers.ListViewBEExecuter;

public class DataSyncPolicyTableViewExecuter extends ListViewBEExecuter {

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("View data sync policies", AuditActionType.VIEW, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected List<Object> getListModel() {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();
        Collection<DataSyncPolicy> dataSyncPolicies = dataSyncManager.getDataSyncPolicies();
        // Copying into a new ArrayList<Object> widens the element type to match the list type that
        // the base class expects.
        return new ArrayList<Object>(dataSyncPolicies);
    }
}
