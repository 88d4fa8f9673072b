/*
 * Fetches a single DataSync by id from DataSyncManager and returns it as the result, setting an
 * error on the executer when no sync matches; its audit message files the request as a VIEW in the
 * TASKS context.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import zalmerio.eye.util.StringUtil;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

@RequiredArgsConstructor
public class GetDataSyncExecuter extends BEExecuter {

    @NonNull
    private final String dataSyncId;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("View tasks", AuditActionType.VIEW, AuditActionContext.TASKS);
    }

    @Override
    protected DataSync executeProcess() {
        // An empty id skips the lookup silently and returns null without setting an error.
        if (StringUtil.isNotEmpty(dataSyncId)) {
            DataSyncManager dataSyncManager = DataSyncManager.getInstance();
            DataSync dataSync = dataSyncManager.get(dataSyncId);
            if (dataSync != null) {
                return dataSync;
            } else {
                String message = "Could not find Data Sync with id = " + dataSyncId;
                log.error(message);
                setError(message);
            }
        }
        // Null is returned both for an empty id and for an unknown id; only the unknown id sets an
        // error.
        return null;
    }
}
