/*
 * Turns syncing on or off for whole data syncs or for single accounts inside them. Each input id
 * is either a plain sync id, which sets every source and destination account, or the
 * "syncId@accountId" form built by the tree view, which sets only the matching account. The
 * changed sync is then saved through DataSyncManager under the caller's UserContext.
 */
package zalmerio.flux.middleware.rest.resources.administration.sync.executer;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;

import zalmerio.flux.DataSyncManager;
import zalmerio.flux.model.DataSync;
import zalmerio.middleware.bl.commons.MultipleIdsInput;
import zalmerio.middleware.bl.commons.audit.AuditActionContext;
import zalmerio.middleware.bl.commons.audit.AuditActionType;
import zalmerio.middleware.bl.commons.audit.AuditMessage;
import zalmerio.middleware.bl.commons.core.BEExecuter;
import zalmerio.middleware.bl.exceptions.MiddlewareException;

@Getter
@AllArgsConstructor
public class EnableDisableDataSyncExecuter extends BEExecuter {

    @NonNull
    private Boolean enable;

    @NonNull
    private MultipleIdsInput dataSyncIds;

    @Override
    public AuditMessage getAuditMessage() {
        return new AuditMessage("Execute data syncs", AuditActionType.EXECUTE, AuditActionContext.DATA_SYNC);
    }

    @Override
    protected Object executeProcess() throws MiddlewareException {
        DataSyncManager dataSyncManager = DataSyncManager.getInstance();

        for (String id : CollectionUtils.emptyIfNull(dataSyncIds.getIds())) {
            // An id made only of '@' characters splits into zero tokens and is skipped. An id with
            // two or more '@' separators gives three or more tokens and passes the lookup, but it
            // matches neither branch below and is not saved.
            String[] tokens = id.split("@");
            if (tokens.length == 0) {
                continue;
            }

            String dataSyncId = tokens[0];
            DataSync dataSync = dataSyncManager.get(dataSyncId);
            if (dataSync == null){
                // An unknown id aborts the whole request with status 400, and syncs already saved
                // earlier in the loop stay changed.
                throw new MiddlewareException("Invoked with non-existing id: " + dataSyncId, 400);
            }

            // All
            if (tokens.length == 1) {
                dataSync.getSourceAccounts().forEach(account -> account.setEnabled(enable));
                dataSync.getDestinationAccounts().forEach(account -> account.setEnabled(enable));
                dataSyncManager.save(dataSync, getUserContext());
            }
            // Single account
            else if (tokens.length == 2) {
                String accountId = tokens[1];
                // The account id is looked up in both the source and the destination lists, so it
                // is set wherever it appears; if neither list holds it, the sync is still saved
                // unchanged.
                dataSync.getSourceAccount(accountId).ifPresent(account -> account.setEnabled(enable));
                dataSync.getDestinationAccount(accountId).ifPresent(account -> account.setEnabled(enable));
                dataSyncManager.save(dataSync, getUserContext());
            }
        }

        return null;
    }
}
