/*
 * Deletes one or more data syncs by id and returns a boolean outcome. For each id it looks the
 * sync up in DataSyncManager, deletes it under the caller's UserContext, removes its cron schedule
 * through SchedulerHelper and writes an audit record. A missing id or any exception marks only
 * that id as failed, so the remaining ids are still processed. All failures are then reported
 * together in one error.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Logger;

import zalmerio.eye.audit.AuditConstants;
import zalmerio.eye.audit.AuditManager;
import zalmerio.eye.site.UserContext;
import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;

@Getter
@AllArgsConstructor
public class DeleteDataSyncExecuter extends BEExecuter {

    private static final Logger log = Logger.getLogger(DeleteDataSyncExecuter.class);

    @NonNull
    private MultipleIdsInput dataSyncIds;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Delete Data Sync", AuditActionType.DELETE, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected Object executeProcess() {
        boolean success = true;
        List<String> ids = dataSyncIds.getIds();
        List<String> failedIds = new ArrayList<>();
        UserContext userContext = getUserContext();

        // A null or empty id list is rejected at the start, with an error and a false result.
        if (CollectionUtils.isNotEmpty(ids)) {
            DataSyncManager dataSyncManager = DataSyncManager.getInstance();

            for (String id : ids) {
                DataSync dataSync = dataSyncManager.get(id);
                if (dataSync != null) {
                    String name = dataSync.getName();
                    try {
                        dataSyncManager.delete(id, userContext);
                        // The schedule is removed only after the manager delete returns without
                        // throwing; if delete throws, both the schedule and the audit entry are
                        // left untouched.
                        SchedulerHelper.remove(dataSync.getId());
                        AuditManager.getInstance().write(AuditConstants.BASIC_AUDIT_LEVEL, userContext, "CHANGE", "Delete data sync", "ACCOUNTS", "Delete data sync " + name);
                    } catch (Exception e) {
                        log.error("Failed to delete data sync " + name + " with id " + id, e);
                        failedIds.add(id);
                        success = false;
                    }
                } else {
                    log.error("Failed to find data sync with id " + id);
                    failedIds.add(id);
                    success = false;
                }
            }

            // One message lists every failed id. For example, ids [a,b,c] with b missing give
            // "Failed to handle Data Sync with ids: b", while a and c remain deleted.
            if (!success) {
                setError("Failed to handle Data Sync with ids: " + String.join(",", failedIds));
            }
        } else {
            String msg = "No ids provided, please try again";
            log.error(msg);
            setError(msg);
            success = false;
        }

        // True only when the list was non-empty and every id was both found and deleted.
        return success;
    }
}
